import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

/**
 * Builds the game's canvas as TableFootball does, on a phone that has started TableFootball, and
 * drives it one update at a time, as the frame loop and the phone's keys do.
 */
final class Game {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
            BACK = Phone.SOFT_LEFT;

    private Game() {
    }

    /** A new phone with TableFootball started, and a canvas built as it builds its own. */
    static GameCanvas start() throws Exception {
        return canvas((TableFootball) Phone.start("TableFootball"));
    }

    /** The canvas as TableFootball builds it, on the splash screen. */
    static GameCanvas canvas(TableFootball midlet) {
        GameCanvas canvas = new GameCanvas(midlet);
        canvas.setScreen(1, -1);
        return canvas;
    }

    /** From the splash screen: the title, then any key to the main menu. */
    static GameCanvas mainMenu() throws Exception {
        GameCanvas canvas = start();
        updates(canvas, 60);
        step(canvas, 3, FIRE);
        return canvas;
    }

    static void updates(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            canvas.update();
        }
    }

    /** Presses each key for one update and releases it. */
    static void press(GameCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.update();
            canvas.keyReleased(key);
        }
    }

    /** Presses the keys, which must lead to this screen. */
    static void step(GameCanvas canvas, int screen, int... keys) {
        press(canvas, keys);
        assertEquals("screen", screen, canvas.id);
    }

    /** Mac yap, Amator, then the game type on row type, up to the team list. */
    static void teams(GameCanvas canvas, int type, int... countryKeys) {
        step(canvas, 5, FIRE, FIRE);
        for (int i = 0; i < type; i++) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
        press(canvas, countryKeys);
        assertEquals("screen", 9, canvas.id);
    }

    /** A friendly between the first two French teams, started. */
    static GameCanvas friendly() throws Exception {
        GameCanvas canvas = mainMenu();
        teams(canvas, 0, DOWN, DOWN, FIRE);
        step(canvas, 15, FIRE, FIRE);
        step(canvas, 11, DOWN, FIRE);
        step(canvas, 0, FIRE);
        return canvas;
    }

    /** A cup of this type (1 to 3) for the first team its screens offer, at its first preview. */
    static GameCanvas cup(int type) throws Exception {
        GameCanvas canvas = mainMenu();
        if (type == 3) {
            teams(canvas, type);
        } else {
            teams(canvas, type, FIRE);
        }
        step(canvas, 11, FIRE);
        return canvas;
    }

    /** From the preview: plays the match, which one goal decides, to the result screen. */
    static void playOneGoal(GameCanvas canvas, boolean humanScores) throws Exception {
        step(canvas, 0, FIRE);
        shoot(canvas, 60, humanScores);
        endTime(canvas);
        assertEquals("screen", 16, canvas.id);
    }

    static Object get(GameCanvas canvas, String field) throws Exception {
        return Phone.get(canvas, field);
    }

    static int integer(GameCanvas canvas, String field) throws Exception {
        return ((Number) get(canvas, field)).intValue();
    }

    static void set(GameCanvas canvas, String field, Object value) throws Exception {
        Phone.set(canvas, field, value);
    }

    static int[] score(GameCanvas canvas) throws Exception {
        return (int[]) get(canvas, "score");
    }

    /** Sends a free ball over the top goal line (the human scores there) or the bottom one at pixel x. */
    static void shoot(GameCanvas canvas, int x, boolean up) throws Exception {
        set(canvas, "ballHeld", false);
        set(canvas, "ballX", x << 8);
        set(canvas, "ballY", up ? 800 : 41100);
        set(canvas, "ballDX", 0);
        set(canvas, "ballDY", up ? -512 : 512);
        canvas.update();
    }

    /** Waits out any goal message, runs the match clock out and waits out the message that follows. */
    static void endTime(GameCanvas canvas) throws Exception {
        while ((Boolean) get(canvas, "showMessage")) {
            canvas.update();
        }
        set(canvas, "timeLeft", 0);
        set(canvas, "tickCounter", 1);
        updates(canvas, 42);
    }

    /** The option rows that a menu screen shows, from the canvas's shared table. */
    static String[] options(GameCanvas canvas, int screen) throws Exception {
        return ((String[][]) get(canvas, "OPTIONS"))[screen - 1];
    }

    /** The canvas as a frame shows it. */
    static int[] paint(GameCanvas canvas) {
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }
}
