import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds the game's canvas as TableFootball does, on a phone that has started TableFootball, and
 * drives it as the frame loop and the phone's keys do, one update at a time.
 */
final class Game {
    private Game() {
    }

    /** A new phone with TableFootball started, and a canvas built as it builds its own. */
    static GameCanvas start() throws Exception {
        GameCanvas canvas = new GameCanvas((TableFootball) Phone.start("TableFootball"));
        canvas.setScreen(1, -1);
        return canvas;
    }

    static void updates(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            canvas.update();
        }
    }

    /** Presses a key for one update and releases it. */
    static void press(GameCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.update();
            canvas.keyReleased(key);
        }
    }

    static int screen(GameCanvas canvas) {
        return canvas.id;
    }

    static int integer(GameCanvas canvas, String field) throws Exception {
        return ((Number) Phone.get(canvas, field)).intValue();
    }

    /** The canvas as a frame shows it. */
    static int[] paint(GameCanvas canvas) {
        Image image = Image.createImage(128, 128);
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }
}
