import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Loading both teams of a match from team.dat and stats.dat. The two French teams that
 * Game.friendly picks are Hartwick FC at home (home kit 8 0 0, trim flag 2; keeper: control 64,
 * accuracy 94, strength 66; row 2 plays slot 3: 41, 75, 65; row 7 plays slot 6: 70, 72, 53) and
 * Fernford FC away (home kit A 5 0, away kit 0 C F, trim flag 2; keeper 65, 63, 89; row 2 plays
 * slot 2: 54, 41, 94).
 */
public class TeamDataTest {

    private static short[] kit(GameCanvas canvas, int side, int shade) throws Exception {
        return ((short[][][]) Game.get(canvas, "kitColors"))[side][shade];
    }

    private static int[] stats(GameCanvas canvas, int player) throws Exception {
        return ((int[][]) Game.get(canvas, "playerStats"))[player];
    }

    private static int shirt(GameCanvas canvas, int player) throws Exception {
        int[] pixel = new int[1];
        ((Image[]) Game.get(canvas, "playerImages"))[player].getRGB(pixel, 0, 1, 6, 8, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void squadsTakeTheirSlotsAndTheCpuSideIsScaledByDifficulty() throws Exception {
        GameCanvas canvas = Game.friendly();
        assertEquals("Hartwick FC", ((String[]) Game.get(canvas, "teamNames"))[134]);
        // control, strength, accuracy
        assertArrayEquals(new int[] {64, 66, 94}, stats(canvas, 9));
        assertArrayEquals(new int[] {41, 65, 75}, stats(canvas, 9 + 3));
        assertArrayEquals(new int[] {70, 53, 72}, stats(canvas, 9 + 6));
        // Amator halves the CPU's stats
        assertArrayEquals(new int[] {32, 44, 31}, stats(canvas, 0));
        assertArrayEquals(new int[] {27, 47, 20}, stats(canvas, 2));
    }

    @Test
    public void clashingKitsSwitchToTheAwayKitThenToTheDefaultsAndTrimFollowsTheFlag() throws Exception {
        GameCanvas canvas = Game.friendly();
        assertArrayEquals(new short[] {128, 0, 0}, kit(canvas, 1, 3));
        assertArrayEquals("away kit, as the home kits clash", new short[] {0, 192, 240}, kit(canvas, 0, 3));
        assertArrayEquals(new short[] {144, 16, 16}, kit(canvas, 1, 0));
        assertArrayEquals(new short[] {112, 0, 0}, kit(canvas, 1, 1));
        assertArrayEquals("white trim on a dark shirt", new short[] {255, 255, 255}, kit(canvas, 1, 2));
        assertArrayEquals(new short[] {255, 255, 255}, kit(canvas, 1, 4));
        assertArrayEquals(new short[] {128, 0, 0}, kit(canvas, 1, 5));
        assertArrayEquals("black trim on a light shirt", new short[] {0, 0, 0}, kit(canvas, 0, 2));
        assertEquals(0x800000, shirt(canvas, 9));
        assertEquals(0x00c0f0, shirt(canvas, 0));

        // Fernford FC at home against Dalham FC, whose home and away kits both clash with it
        canvas = Game.mainMenu();
        Game.teams(canvas, 0, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.step(canvas, 10, Game.DOWN, Game.FIRE);
        Game.step(canvas, 15, Game.FIRE);
        Game.press(canvas, Game.UP, Game.UP);
        Game.step(canvas, 11, Game.FIRE);
        Game.step(canvas, 0, Game.FIRE);
        assertArrayEquals(new short[] {214, 0, 0}, kit(canvas, 1, 3));
        assertArrayEquals(new short[] {0, 86, 214}, kit(canvas, 0, 3));
    }
}
