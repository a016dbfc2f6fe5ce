/*
 * Checks the match and cup rules on canvases that Game sets up, placing the ball by reflection and
 * running updates one at a time. Ball positions and speeds are in 1/256 pixel, so a shot at pixel
 * x sets ballX to x << 8. Rod positions in rodX use units of 32 of those, an eighth of a pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules a match and a cup rest on: goals, golden goal, the cup draw and a pass's aim. */
public class MatchRulesTest {
    private static final int FIRE = Game.FIRE;

    @Test
    public void goalCountsOnlyInTheMouthAndShowsOnTheScoreLine() throws Exception {
        GameCanvas canvas = Game.friendly();
        // x = 30 hits the end wall and bounces back; 45 is still outside the mouth and 46 inside,
        // so the mouth's left edge lies between them.
        Game.shoot(canvas, 30, true);
        assertArrayEquals(new int[2], Game.score(canvas));
        assertTrue("bounced", Game.integer(canvas, "ballDY") > 0);
        Game.shoot(canvas, 45, true);
        assertArrayEquals(new int[2], Game.score(canvas));
        Game.shoot(canvas, 46, true);
        // The human's goal at the top counts in score[1].
        assertArrayEquals(new int[] {0, 1}, Game.score(canvas));
        assertEquals("SKOR@7\\6", Game.get(canvas, "scoreText"));
        // The goal message lasts 40 updates; on the next update the ball restarts from y = 20992,
        // which is pixel 82.
        Game.updates(canvas, 40);
        assertTrue((Boolean) Game.get(canvas, "goalScored"));
        canvas.update();
        assertEquals("kick-off heads for the side that conceded", -512, Game.integer(canvas, "ballDY"));
        assertEquals(20992, Game.integer(canvas, "ballY"));
        // With score[0] at 9, a CPU goal at the bottom makes it 10, and scoreText changes with it.
        Game.set(canvas, "score", new int[] {9, 1});
        Game.shoot(canvas, 74, false);
        assertEquals("SKOR@7\\76", Game.get(canvas, "scoreText"));
        // Here the shot's update plus 41 more bring the kick-off, this time heading down at 512.
        Game.updates(canvas, 41);
        assertEquals(512, Game.integer(canvas, "ballDY"));
    }

    @Test
    public void drawnCupMatchGoesToGoldenGoalButADrawnFriendlyEnds() throws Exception {
        GameCanvas friendly = Game.friendly();
        // A 0-0 friendly goes straight to the result after endTime, with the replay row.
        Game.endTime(friendly);
        assertEquals(16, friendly.id);
        assertEquals("Tekrar Oyna", Game.options(friendly, 16)[2]);

        GameCanvas canvas = Game.cup(1);
        Game.step(canvas, 0, FIRE);
        // A drawn cup match stays on screen 0 after endTime's 42 updates, with the golden-goal
        // clock text and no message left.
        Game.endTime(canvas);
        assertEquals("play goes on after the golden-goal message", 0, canvas.id);
        assertEquals("ALTIN@GOL", Game.get(canvas, "timeText"));
        assertFalse((Boolean) Game.get(canvas, "showMessage"));
        Game.updates(canvas, 20);
        assertEquals(0, canvas.id);
        // A goal now sets goldenGoal instead of goalScored, and 41 updates later the result offers
        // "Ileri".
        Game.shoot(canvas, 60, true);
        assertTrue("golden-goal message", (Boolean) Game.get(canvas, "goldenGoal"));
        assertFalse((Boolean) Game.get(canvas, "goalScored"));
        Game.updates(canvas, 41);
        assertEquals(16, canvas.id);
        assertEquals("Ileri", Game.options(canvas, 16)[2]);

        canvas = Game.cup(1);
        // A CPU goal ends the cup: the result row reads "Eleme", and FIRE returns to the main
        // menu.
        Game.playOneGoal(canvas, false);
        assertEquals("Eleme", Game.options(canvas, 16)[2]);
        Game.step(canvas, 3, FIRE);
    }

    @Test
    public void passBendsOntoTheNearestTeammateOnTheRodAhead() throws Exception {
        GameCanvas canvas = Game.friendly();
        Game.updates(canvas, 12);
        // accuracy 100 gives the widest bend, 8 pixels, with no random part
        for (int[] player : (int[][]) Game.get(canvas, "playerStats")) {
            player[2] = 100;
        }
        // rod 6 holds the ball; rod 7's second man waits 7 pixels right of its straight path
        int[] rodX = (int[]) Game.get(canvas, "rodX");
        // Works back from the wanted man: the second man sits 44 pixels right of rodX[7] << 5, so
        // the rod is set to put him 7 pixels right of the ball; the >> 5 truncation loses less
        // than an eighth of a pixel.
        rodX[7] = (Game.integer(canvas, "ballX") + 7 * 256 - 44 * 256) >> 5;
        int teammateX = (rodX[7] << 5) + 44 * 256;
        Game.press(canvas, FIRE);
        for (int i = 0; i < 20 && (Boolean) Game.get(canvas, "ballHeld"); i++) {
            canvas.update();
        }
        // Extends the ball's straight path to y = ROD_BALL_Y[7] plus 1792 (7 pixels) and requires
        // it to cross within one pixel (256) of the teammate.
        int lineY = ((int[]) Game.get(canvas, "ROD_BALL_Y"))[7] + 1792;
        int ballY = Game.integer(canvas, "ballY");
        int crossX = Game.integer(canvas, "ballX")
                + (lineY - ballY) * Game.integer(canvas, "ballDX") / Game.integer(canvas, "ballDY");
        assertTrue(crossX + " within a pixel of " + teammateX, Math.abs(crossX - teammateX) < 256);
    }

    @Test
    public void eachCupDrawsThirtyOneDistinctOpponentsFromItsPool() throws Exception {
        // Each pool is [first, end): 92, 42 and 32 teams, so cup 3's pool is exactly its 32-team
        // draw.
        int[][] pools = {{0, 92}, {92, 134}, {210, 242}};
        for (int type = 1; type <= 3; type++) {
            GameCanvas canvas = Game.cup(type);
            int[] draw = ((int[][]) Game.get(canvas, "cupTeams"))[0];
            // The human team is the pool's first team and sits at draw index 0; the first opponent
            // is draw[1].
            assertEquals(pools[type - 1][0], draw[0]);
            Set<Integer> teams = new HashSet<>();
            for (int team : draw) {
                assertTrue(team + " in cup " + type, team >= pools[type - 1][0] && team < pools[type - 1][1]);
                teams.add(team);
            }
            assertEquals(32, teams.size());
            assertEquals(draw[1], Game.integer(canvas, "awayTeam"));
        }
    }
}
