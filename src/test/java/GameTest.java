/*
 * Plays TableFootball through its screens the way a player would, from the splash screen to the
 * exit. Most tests drive the canvas one update at a time through Game. Each key is pressed for one
 * update, and the test checks the screen id it leads to. The tests built with live() run the
 * MIDlet's own frame loop instead, and wait on real time through Phone. A menu screen's rows come
 * from the shared option table at index id minus one. Canvas fields are read and written by
 * reflection, so renaming a canvas field makes these lookups throw NoSuchFieldException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The game's jobs, from the splash screen to the exit, as a player works them. */
public class GameTest {
    /**
     * The key codes Game sends, so the presses read as a player's; BACK is the left soft key.
     */
    private static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT,
            FIRE = Game.FIRE, BACK = Game.BACK;

    /** TableFootball as the phone starts it, with its own frame loop. */
    private static GameCanvas live() throws Exception {
        // Unlike Game.start, this returns the canvas TableFootball built for itself, which its own
        // loop updates, so tests on it wait with Phone.waitFor rather than calling update.
        return ((TableFootball) Phone.start("TableFootball")).canvas;
    }

    @Test
    public void startShowsTheSplashThenTheTitleThenOnAnyKeyTheMainMenu() throws Exception {
        GameCanvas canvas = live();
        assertEquals(1, canvas.id);
        // The title arrives on the loop's own timing; a key can be lost to an update, so Phone.key
        // presses again until the main menu shows.
        Phone.waitFor(() -> canvas.id == 2);
        Phone.key('1', () -> canvas.id == 3);
        assertArrayEquals(new String[] {"Mac yap", "Secenekler", "Yardim", "Cikis"}, Game.options(canvas, 3));
    }

    @Test
    public void friendlySetUpReachesThePreviewEveryWayAndGoesBack() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        Game.teams(canvas, 0, FIRE, FIRE);
        // England's Premier Bolum: up wraps to its last team, the twentieth
        Game.step(canvas, 10, UP, FIRE);
        // teamNames holds the list on screen, so index 19 is the team UP then FIRE just chose as
        // home.
        String home = ((String[]) Game.get(canvas, "teamNames"))[19];
        Game.step(canvas, 15, FIRE);
        Game.step(canvas, 15, UP, FIRE);
        Game.step(canvas, 11, DOWN, FIRE);
        // Preview rows: row 0 is the home team chosen above and row 2 the away team, here the
        // list's first entry.
        String[] preview = Game.options(canvas, 11);
        assertEquals(home, preview[0]);
        assertEquals(((String[]) Game.get(canvas, "teamNames"))[0], preview[2]);
        // same country: England's divisions; another team: the country screens
        Game.step(canvas, 10, BACK, BACK);
        Game.step(canvas, 13, DOWN, FIRE);
        Game.step(canvas, 11, DOWN, FIRE, FIRE);
        // awayTeam counts across every country's teams: 20 here, and 92 + 18 + 2 = 112 for the
        // pick made through the country screens below.
        assertEquals(20, Game.integer(canvas, "awayTeam"));
        Game.step(canvas, 13, BACK, BACK);
        Game.step(canvas, 10, BACK);
        Game.step(canvas, 12, DOWN, DOWN, FIRE);
        Game.step(canvas, 14, DOWN, FIRE);
        Game.step(canvas, 11, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(92 + 18 + 2, Game.integer(canvas, "awayTeam"));
        Game.step(canvas, 15, BACK);
        Game.step(canvas, 14, BACK);
        Game.step(canvas, 12, BACK);
        Game.step(canvas, 10, BACK);
        Game.step(canvas, 11, UP, FIRE);
        assertNotEquals(19, Game.integer(canvas, "awayTeam"));
        Game.step(canvas, 0, FIRE);
        // From the match, BACK opens the pause menu, whose third row leaves to the main menu, as
        // the pause test also checks.
        Game.step(canvas, 3, BACK, DOWN, DOWN, FIRE);
        // back along the way to the main menu
        Game.teams(canvas, 0, FIRE, FIRE);
        // Each BACK goes one screen up the set-up chain: 9, 7, 6, 5, 4 and then 3.
        Game.step(canvas, 7, BACK);
        Game.step(canvas, 6, BACK);
        Game.step(canvas, 5, BACK);
        Game.step(canvas, 4, BACK);
        Game.step(canvas, 3, BACK);
    }

    @Test
    public void matchRodsMoveKickAndSwitchTheCpuPlaysTheClockRunsDownToTheResult() throws Exception {
        GameCanvas canvas = Game.friendly();
        // Read once: the later checks on rodX[6] rely on the canvas moving its rods in this same
        // array.
        int[] rodX = (int[]) Game.get(canvas, "rodX");
        // the kick-off comes down to the human rods; auto select picks rod 6, which stops it
        Game.updates(canvas, 12);
        assertEquals(6, Game.integer(canvas, "selectedRod"));
        assertTrue((Boolean) Game.get(canvas, "ballSettled"));
        // one second of match time every 16 updates
        Game.set(canvas, "timeLeft", 180);
        Game.set(canvas, "tickCounter", 16);
        Game.updates(canvas, 16);
        assertEquals("SURE@8\\;?", Game.get(canvas, "timeText"));
        // UP selects the rod above without leaving the match; DOWN returns to rod 6.
        Game.step(canvas, 0, UP);
        assertEquals(7, Game.integer(canvas, "selectedRod"));
        Game.press(canvas, DOWN);
        assertEquals(6, Game.integer(canvas, "selectedRod"));
        int start = rodX[6];
        canvas.keyPressed(RIGHT);
        Game.updates(canvas, 3);
        canvas.keyReleased(RIGHT);
        // Held for three updates, RIGHT moves the rod 8, then 12, then 16, so its speed grows by 4
        // with each update; LEFT for three updates mirrors the same steps back to the start.
        assertEquals(start + 8 + 12 + 16, rodX[6]);
        canvas.keyPressed(LEFT);
        Game.updates(canvas, 3);
        canvas.keyReleased(LEFT);
        assertEquals(start, rodX[6]);
        // FIRE kicks: within five updates the ball leaves rod 6 moving up the table, towards the
        // top goal where the human scores.
        Game.press(canvas, FIRE);
        Game.updates(canvas, 5);
        assertFalse((Boolean) Game.get(canvas, "ballHeld"));
        assertTrue(Game.integer(canvas, "ballDY") < 0);
        Game.press(canvas, DOWN);
        assertEquals("auto select follows the ball up, and no switching while it is free", 7,
                Game.integer(canvas, "selectedRod"));
        // the CPU takes the ball and plays it back down the table
        boolean cpuHeld = false;
        // Runs at most 2000 updates and stops once the CPU has held the ball and let it go again;
        // cpuHeld keeps any update in which it held.
        for (int i = 0; i < 2000 && !(cpuHeld && !(Boolean) Game.get(canvas, "ballHeld")); i++) {
            canvas.update();
            cpuHeld |= (Boolean) Game.get(canvas, "cpuHasBall");
        }
        assertTrue(cpuHeld);
        assertEquals(0, canvas.id);
        Game.endTime(canvas);
        assertEquals(16, canvas.id);
        int[] score = Game.score(canvas);
        String[] result = Game.options(canvas, 16);
        // The result lists score[1] first; a goal in the top mouth counts in score[1], so the
        // human side's line is the first one.
        assertTrue(result[0], result[0].startsWith(score[1] + " : "));
        assertTrue(result[1], result[1].startsWith(score[0] + " : "));
        assertEquals("Tekrar Oyna", result[2]);
        // Row 2 replays with both scores back at zero; DOWN then FIRE on the next result leaves to
        // the main menu.
        Game.step(canvas, 0, FIRE);
        assertArrayEquals(new int[2], Game.score(canvas));
        Game.endTime(canvas);
        Game.step(canvas, 3, DOWN, FIRE);
    }

    @Test
    public void pauseResumesTurnsTheSoundOffAndLeavesToTheMainMenu() throws Exception {
        GameCanvas canvas = Game.friendly();
        // KEY_7 pauses, and the ball must stay still over five paused updates.
        Game.press(canvas, Phone.KEY_7);
        assertTrue((Boolean) Game.get(canvas, "paused"));
        int ballY = Game.integer(canvas, "ballY");
        Game.updates(canvas, 5);
        assertEquals(ballY, Game.integer(canvas, "ballY"));
        // Row 1 of the pause menu toggles sound, and the options record's second char is 0 at
        // once, so the change is saved while still paused.
        Game.press(canvas, DOWN, FIRE);
        assertEquals("Ses - Kapali", ((String[]) Game.get(canvas, "pauseItems"))[1]);
        assertEquals(0, Phone.record("options").charAt(1));
        // Row 0 resumes, and a single update moves the ball again, still travelling from the
        // kick-off.
        Game.press(canvas, UP, FIRE);
        assertFalse((Boolean) Game.get(canvas, "paused"));
        canvas.update();
        assertNotEquals(ballY, Game.integer(canvas, "ballY"));
        // BACK pauses too; its third row leaves to the main menu.
        Game.press(canvas, BACK);
        assertTrue((Boolean) Game.get(canvas, "paused"));
        Game.step(canvas, 3, DOWN, DOWN, FIRE);
    }

    @Test
    public void cupIsWonRoundByRoundWithTheOtherTiesPlayedOutToTheChampionsScreen() throws Exception {
        GameCanvas canvas = Game.cup(1);
        // cupTeams[0] is the draw of 32, and cupTeams[r] holds the winners after round r, with the
        // human team kept at index 0 and its next opponent at index 1.
        int[][] cupTeams = (int[][]) Game.get(canvas, "cupTeams");
        String[] rounds = {"Ikinci Bolum", "Ceyrek Final", "Yari Final", "Final"};
        // Five wins take a team through 32: four rounds here, each ending on bracket screen 19
        // titled for the coming round, then the final after the loop.
        for (int round = 1; round <= 4; round++) {
            Game.playOneGoal(canvas, true);
            assertEquals("Ileri", Game.options(canvas, 16)[2]);
            Game.step(canvas, 19, FIRE);
            assertEquals(rounds[round - 1], ((String[]) Game.get(canvas, "titles"))[18]);
            assertEquals(cupTeams[0][0], cupTeams[round][0]);
            // Round r leaves 32 >> r winners, and each other tie t was played between the previous
            // round's entries 2t and 2t+1; for example, tie 3 of round 1 is between draw entries 6
            // and 7.
            for (int tie = 1; tie < 32 >> round; tie++) {
                int winner = cupTeams[round][tie];
                assertTrue(winner == cupTeams[round - 1][2 * tie] || winner == cupTeams[round - 1][2 * tie + 1]);
            }
            int white = 0;
            // Counts the pure white pixels of the painted 128 x 128 frame, ignoring alpha.
            for (int pixel : Game.paint(canvas)) {
                white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
            }
            assertTrue("the bracket's names in the bitmap font", white > 100);
            Game.step(canvas, 11, FIRE);
            // The next preview takes its opponent from the new pairing of entries 0 and 1.
            assertEquals(cupTeams[round][1], Game.integer(canvas, "awayTeam"));
        }
        Game.playOneGoal(canvas, true);
        Game.step(canvas, 21, FIRE);
        assertEquals("!! Sampiyonlar !!", Game.options(canvas, 21)[0]);
        Game.step(canvas, 3, FIRE);
    }

    @Test
    public void optionsChangeBothWaysRoundAreSavedAndLoadedOnANewStart() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        Game.step(canvas, 17, DOWN, FIRE);
        assertEquals("Sure (sn) - 180", Game.options(canvas, 17)[0]);
        // Three FIREs turn the match length round from 180 to 60; BACK then LEFT go the other way,
        // wrapping past 60 to 240.
        Game.press(canvas, FIRE, FIRE, FIRE);
        assertEquals("Sure (sn) - 60", Game.options(canvas, 17)[0]);
        Game.press(canvas, BACK, LEFT);
        assertEquals("Sure (sn) - 240", Game.options(canvas, 17)[0]);
        // FIRE on row 1 turns sound off, and BACK on row 2 turns auto select off, so both keys
        // change a row.
        Game.press(canvas, DOWN, FIRE, DOWN, BACK);
        assertEquals("Ses - Kapali", Game.options(canvas, 17)[1]);
        assertEquals("Oto - Kapali", Game.options(canvas, 17)[2]);
        Game.step(canvas, 3, DOWN, FIRE);
        // Row 3 left to the main menu; a new canvas on the same MIDlet reads back what was saved,
        // with option 4 for the 240 setting.
        GameCanvas next = Game.canvas((TableFootball) MIDletBridge.getCurrentMIDlet());
        assertEquals(4, Game.integer(next, "option"));
        assertFalse((Boolean) Game.get(next, "soundOn"));
        assertFalse((Boolean) Game.get(next, "autoSelect"));
    }

    @Test
    public void helpShowsItsLinesAndGoesBack() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        // Main menu row 2 opens help; FIRE keeps it open and BACK returns to the menu.
        Game.step(canvas, 18, DOWN, DOWN, FIRE);
        assertEquals("5e basarak topa vurun", Game.options(canvas, 18)[3]);
        Game.step(canvas, 18, FIRE);
        Game.step(canvas, 3, BACK);
    }

    @Test
    public void exitAsksThenShowsTheCreditsAndEndsTheMidlet() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        TableFootball midlet = (TableFootball) MIDletBridge.getCurrentMIDlet();
        // UP from row 0 wraps to the last row; on the exit question, the second row returns to the
        // menu, and the first goes on to the credits, screen 22.
        Game.step(canvas, 20, UP, FIRE);
        Game.step(canvas, 3, DOWN, FIRE);
        Game.step(canvas, 20, UP, FIRE);
        Game.step(canvas, 22, FIRE);
        // The credits keep the MIDlet running for 39 updates, and the 40th ends it; the emulator
        // then shows its launcher, which waitFor catches.
        Game.updates(canvas, 39);
        assertTrue(midlet.running > 0);
        canvas.update();
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void gameGoesOnWhenThePhoneResumesThePausedMidlet() throws Exception {
        GameCanvas canvas = live();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // pauseApp stops the MIDlet's own loop, so screenTicks stays put for 300 ms; after
        // startApp the splash screen goes on to the title.
        access.pauseApp();
        int ticks = Game.integer(canvas, "screenTicks");
        Thread.sleep(300);
        assertEquals(ticks, Game.integer(canvas, "screenTicks"));
        access.startApp();
        Phone.waitFor(() -> canvas.id == 2);
    }
}
