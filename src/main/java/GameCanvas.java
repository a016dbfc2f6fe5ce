/*
 * Runs a table-football game on a full-screen canvas: a chain of menu screens picks difficulty,
 * match type and teams, then a match is played on eight rods against a computer opponent.
 * setScreen switches the screen, loads or frees images and, for a match, builds both teams and
 * resets the ball. update advances one tick, either menu navigation or the match (clock, keys, CPU
 * state machine, ball movement and catches), and paint draws whatever screen id names. Screen id 0
 * is the match and ids 1 to 22 are menus, whose per-screen tables are indexed by id - 1. Positions
 * are fixed point, the ball in 1/256 pixel and the rods in 1/8 pixel. Team records come from
 * /dat/team.dat, squads from /dat/stats.dat, and three match options persist in a record store
 * named options.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class acts as both a menu system and main game.
 */
public class GameCanvas extends FullCanvas
{
    /**
     * Set once the golden-goal banner has run, so a draw after time is announced only once; play
     * then continues with the clock below zero until a goal breaks the tie.
     */
    private boolean goldenGoalDone = false;
    private String text = "";
    private int width;
    private int hwidth;
    private int height;
    private int hheight;
    /**
     * Vertical translation for all match drawing, kept by update between yOffset and 0 so the ball
     * stays near mid-screen.
     */
    private int scrollY;
    /**
     * Equals height - 172, so its negative is how far a 172-pixel-tall match area overflows the
     * screen; it bounds the scroll.
     */
    private int yOffset;
    private TableFootball midlet;
    private boolean ready;
    /**
     * Current screen: 0 is the match, 1 to 22 are menus, and screenIndex (id - 1) indexes the
     * per-screen tables.
     */
    public int id;
    /**
     * Pending input as a small code rather than a key code: 0 up, 1 right, 2 down, 3 left, 5
     * select or kick, 6 a soft key, 7 the 7 key, 126 any other key and 127 nothing. Menus clear it
     * every update, while in play left and right stay set until release so a held key keeps moving
     * the rod.
     */
    public byte key = 127;
    private int heldKeyCode;
    /**
     * Counts updates while a banner shows; after 41 updates the banner ends, and paint hides the
     * caption while this is 4 to 7, giving one blink.
     */
    private int messageTimer = 0;
    /**
     * Clock seconds since the last kick; more than 12 restarts play from the centre.
     */
    private int idleSeconds = 0;
    private boolean showMessage = false;
    private boolean fullTime = false;
    private boolean goldenGoal = false;
    private boolean cupMatch = false;
    private boolean goalScored = false;
    /**
     * score[0] counts goals for the away team, which the CPU plays on rods 0 to 3, and score[1]
     * for the home team on rods 4 to 7.
     */
    private int[] score = new int[2];
    /**
     * Direction of the ball at a restart: true sends it down with ballDY 512, false up. A goal
     * sets it to whether the away side scored, and an idle restart flips it.
     */
    private boolean kickOffDown = false;
    /**
     * 0 plain ball, 1 fireball with trail, 2 ball with a sideways streak, 3 raised ball;
     * ballStyleTimer picks the streak side for style 2 and counts painted frames left for style 3.
     */
    private int ballStyle = 0;
    private int ballStyleTimer = 0;
    /**
     * Match seconds left; it goes below zero once time is up, which the golden-goal logic tests.
     */
    private int timeLeft;
    /**
     * Index into MATCH_LENGTHS, so 3 gives 180 seconds; saved as the first byte of the options
     * record.
     */
    private byte option = 3;
    private static final int[] MATCH_LENGTHS = {60, 90, 120, 180, 240, 360};
    /**
     * Updates left in the current clock second; 16 updates make one second.
     */
    private int tickCounter = 16;
    private boolean paused = false;
    private int pauseIndex = 0;
    private boolean soundOn = true;
    /**
     * The bitmap font: 840 pixels (105 bytes times 8 bits) forming a 168 by 5 strip of 4-pixel
     * glyphs in 16-bit ARGB, -1 where a bit is set and 0, drawn transparent, elsewhere.
     */
    private short[] fontPixels;
    private String timeText;
    /**
     * CRC-32 lookup table, used to recompute the PNG chunk CRC after the player images' palette
     * bytes are changed.
     */
    private long[] crcTable;
    /**
     * Per team a 6-shade palette of RGB triples: shade 3 is the shirt colour, 0 and 1 are 16
     * lighter and darker, and 2, 4 and 5 are either trim or the shirt colour. Index 0 is the away
     * (CPU) team and 1 the home team, matching players_0 and players_1.
     */
    private short[][][] kitColors;
    /**
     * Fallback shirt colours for team index 0 and 1, used when the kits still clash after trying
     * the away kit.
     */
    private static final short[][] DEFAULT_KITS = {{0, 86, 214}, {214, 0, 0}};
    /**
     * Five hair colours of three shades each, written to palette bytes 113 to 115 and 119 to 124;
     * a hair value of 5 or more uses skin shades instead.
     */
    private static final short[][][] HAIR_COLORS = {
            {{0, 0, 0}, {49, 47, 47}, {96, 94, 94}},
            {{123, 63, 23}, {140, 78, 37}, {156, 98, 59}},
            {{255, 66, 0}, {251, 91, 35}, {250, 119, 74}},
            {{96, 94, 94}, {131, 130, 130}, {176, 175, 175}},
            {{255, 222, 0}, {250, 226, 62}, {249, 232, 118}}};
    /**
     * Seven skin colours of two shades each, written to palette bytes 125 to 130.
     */
    private static final short[][][] SKIN_COLORS = {{{238, 155, 100}, {255, 179, 128}},
            {{225, 130, 66}, {241, 155, 96}}, {{225, 171, 66}, {255, 212, 128}}, {{191, 152, 67}, {226, 187, 103}},
            {{145, 88, 35}, {188, 108, 34}}, {{84, 47, 11}, {114, 66, 22}}, {{50, 46, 42}, {63, 51, 40}}};
    /**
     * Rod whose catch band the loose ball is in, set by checkCatch, or 99 for none; paint
     * highlights it.
     */
    private int ballRow = 99;
    /**
     * Human rod under control, kept between 4 and 7: 4 is the keeper rod and 7 the front rod.
     */
    private int selectedRod = 4;
    /**
     * CPU rod being driven, 0 to 3, set by the CPU state machine.
     */
    private int cpuRod = 0;
    /**
     * When on, a fast-moving ball selects the human rod by its position, and a human catch selects
     * the catching rod.
     */
    private boolean autoSelect = true;
    /**
     * Rod speed per controller in 1/8 pixel per update: slot 0 for the human, 1 for the CPU, 2 for
     * the CPU keeper returning to its start during a block.
     */
    private int[] rodSpeed = new int[3];
    /**
     * Sprite frame per rod, an index into a strip of 13-pixel-wide frames; 2 is the resting frame.
     */
    private int[] rodFrame = {2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Kick progress per rod: it starts at 2, rises by 2 each update and the kick ends at 27 or
     * more, so a kick lasts 13 updates.
     */
    private int[] kickTimer = new int[8];
    public boolean[] kicking = new boolean[8];
    /**
     * Current cup round: 0 is the 32-team draw and 4 the final.
     */
    private int cupRound;
    /**
     * cupTeams[r] lists the team indexes still in the cup after round r, in bracket order; slot 0
     * holds the human's team and slot 1 its next opponent, and the winner of slots 2t and 2t+1
     * goes to slot t of the next round.
     */
    private int[][] cupTeams = new int[5][32];
    /**
     * id - 1 while a menu is shown; indexes itemCount, titles, OPTIONS and the per-screen flag
     * tables.
     */
    private int screenIndex;
    /**
     * Cursor position among the current menu's items.
     */
    private int menuIndex;
    private int homeTeam;
    /**
     * Updates since the screen opened; splash and credits screens time out on it.
     */
    private int screenTicks;
    /**
     * Set when leaving a splash screen so the next menu discards the splash picture held in
     * background.
     */
    private boolean refreshBackground;
    private boolean blink;
    /**
     * Group index 0 to 10 of the human's team; opponentGroup plays the same part for the opponent
     * list.
     */
    private int teamGroup;
    /**
     * The back-screen fields record where back should lead, set as the user moves forward, because
     * several screens can be reached from more than one place.
     */
    private int typeBackScreen;
    private int groupBackScreen;
    private int opponentGroup;
    private int awayTeam;
    private int matchBackScreen;
    private int opponentBackScreen;
    private int opponentTeamBackScreen;
    // per-screen flags, indexed by screen id - 1
    private static final boolean[] HAS_CURSOR = {false, false, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, false, false, true, false, false};
    private static final boolean[] HAS_SCROLL = {false, false, false, false, false, true, false, false, true, false,
            false, true, false, false, true, false, false, false, false, false, false, false};
    private static final boolean[] HAS_BACK = {false, false, false, true, true, true, true, true, true, true, true,
            true, true, true, true, false, false, true, false, true, false, false};
    private static final boolean[] HAS_NEXT = {false, false, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, false, false, true, false, true, false};
    /**
     * True from a catch until a kick releases the ball; holder names who has it.
     */
    private boolean ballHeld = false;
    /**
     * holder[0] is the rod and holder[1] the man on that rod (0 to 2) holding the ball.
     */
    private int[] holder = {0, 1};
    /**
     * Ball position in 1/256 pixel; ballPixelX and ballPixelY are the same values shifted right by
     * 8.
     */
    private int ballX;
    private int ballY;
    private int ballPixelX;
    private int ballPixelY;
    /**
     * Ball velocity per update in 1/256 pixel; positive y runs down the screen towards the home
     * goal.
     */
    private int ballDX = 0;
    private int ballDY = 512;
    private int ballFrame = 0;
    /**
     * Set when a caught ball has finished gliding to targetX, targetY; CPU play from a held ball
     * waits for it.
     */
    private boolean ballSettled = false;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Updates left in the glide of a caught ball.
     */
    private int settleSteps = 0;
    /**
     * Scratch lists for aimOffset holding the points of up to 8 teammates on the rods ahead.
     */
    private int[] targetXs = new int[9];
    private int[] targetYs = new int[9];
    private int[] playerRodSkill = {100, 50, 50, 100};
    private int playerSkill = 80;
    /**
     * Average of the three stats of the CPU men on each rod 0 to 3; a lower value lengthens the
     * CPU reaction delay and makes a mirrored block prediction likelier.
     */
    private int[] cpuRodSkill = {100, 50, 50, 100};
    /**
     * Only used for dribbleLimit, where cpuSkill / 75 is 1 at the value 80.
     */
    private int cpuSkill = 80;
    /**
     * CPU state machine position, acted on by updateCpu; 99 clears the CPU flags and moves to the
     * idle state 0.
     */
    private int cpuState = 99;
    /**
     * While true the CPU makes no new decision; cpuKick sets it when a CPU kick starts and clears
     * it once the ball is loose or not the CPU's.
     */
    private boolean cpuBusy = true;
    /**
     * True while a CPU man holds the ball; cleared when a kick makes contact.
     */
    private boolean cpuHasBall = false;
    /**
     * Updates the CPU waits; the state action runs only once this falls below zero.
     */
    private int cpuDelay = 0;
    private int cpuHoldTimer = 0;
    private boolean cpuFlag = false;
    /**
     * Range of left-edge pixels of the holding CPU man that still touch the ball, from
     * computeReach; the CPU tries every aim in it.
     */
    private int[] aimRange = new int[2];
    /**
     * Left-edge limits of the holding CPU man over the rod's whole travel.
     */
    private int[] reachRange = new int[2];
    private int cpuManX;
    /**
     * Aims chosen by the CPU states, 99 meaning none.
     */
    private int dribbleTarget = 99;
    private int passTarget = 99;
    private int shotTarget = 99;
    /**
     * Smallest receiver distance found by findPass, in 1/256 pixel.
     */
    private int bestPassDistance = 999999;
    private boolean canMoveRight = false;
    private boolean canMoveLeft = false;
    /**
     * Dribble touches since the last full kick; above dribbleLimit the CPU kicks instead.
     */
    private int dribbleCount = 0;
    private int dribbleLimit = 2;
    /**
     * Set when the CPU front rod cannot dribble further, so the next loose ball first sends rod 3
     * back to its start.
     */
    private boolean resetAttackRod = false;
    /**
     * Updates until cpuAimSign is drawn again.
     */
    private int cpuMoodTimer = 20;
    /**
     * 1 or -1; -1 makes cpuBlock predict a kick mirrored left to right, so the CPU lines up on the
     * wrong side.
     */
    private int cpuAimSign = 1;
    /**
     * Menu choice 0 to 2; difficultyScale[difficulty] divides the CPU men's stats, so 200 halves
     * them and 100 leaves them.
     */
    private int difficulty = 0;
    private int[] difficultyScale = {200, 150, 100};
    /**
     * Number of teammate points aimOffset checks per rod: 8 from a keeper, 5 from a back rod, 2
     * from a middle rod and none from a front rod.
     */
    private static final int[] TARGET_COUNT = {8, 5, 2, 0, 8, 5, 2, 0};
    private static final int[] KEYPAD_ORDER = {7, 8, 4, 5, 6, 1, 2, 3, 0};
    /**
     * Index of the first man of each rod in the 18-man arrays, the running sums of MEN_PER_ROD.
     */
    private static final int[] FIRST_PLAYER = {0, 1, 4, 7, 9, 10, 13, 16};
    /**
     * Per man: [0] catching skill, [1] kick strength, [2] aiming accuracy; CPU values are scaled
     * by difficulty.
     */
    private int[][] playerStats = new int[18][3];
    /**
     * KICK_DX and KICK_DY give a kick direction for each contact offset 0 to 22, each pair about
     * 100 long; offset 11 is straight ahead and lower offsets send the ball left.
     */
    private static final int[] KICK_DY = {57, 64, 70, 76, 81, 86, 90, 93, 96, 98, 99, 100, 99, 98, 96, 93, 90, 86,
            81, 76, 70, 64, 57};
    private static final int[] KICK_DX = {-82, -76, -70, -64, -57, -49, -42, -34, -25, -17, -8, 0, 8, 17, 25, 34,
            42, 49, 57, 64, 70, 76, 82};
    /**
     * Men on rods 0 to 7: rods 0 to 3 are the CPU's keeper, back, middle and front rods, and 4 to
     * 7 the human's in the same order.
     */
    private static final int[] MEN_PER_ROD = {1, 3, 3, 2, 1, 3, 3, 2};
    /**
     * Sprite frame for each third of the kick timer.
     */
    private static final int[] KICK_FRAMES = {2, 3, 4, 3, 2, 1, 0, 1, 2};
    private String[] teamNames;
    /**
     * Byte offset of each team's squad in /dat/stats.dat; teams with equal values read the same
     * squad.
     */
    private short[] teamIds;
    /**
     * Position in /dat/team.dat just after each team's leading byte, starting at 1.
     */
    private short[] teamOffsets;
    /**
     * Teams per group; GROUPS holds their running start indexes in the 242-team list, so group g
     * is teams GROUPS[g] to GROUPS[g] + GROUP_SIZES[g] - 1.
     */
    private static final int[] GROUP_SIZES = {20, 24, 24, 24, 18, 24, 20, 18, 18, 20, 32};
    private static final int[] GROUPS = {0, 20, 44, 68, 92, 110, 134, 154, 172, 190, 210};
    /**
     * Base strength added to a random 0 to 99 when the other cup ties are played out.
     */
    private static final int[] GROUP_STRENGTH = {100, 85, 70, 50, 100, 85, 100, 100, 100, 100, 110};
    /**
     * Items per screen, indexed by id - 1; entries 8 and 14 are set to the chosen group's size
     * before the team lists open.
     */
    private int[] itemCount = {0, 0, 4, 3, 4, 7, 4, 2, 0, 4, 4, 7, 4, 2, 0, 4, 4, 5, 0, 2, 0, 0};
    /**
     * Menu item texts per screen; entries 10, 15 and 16 are rewritten at run time with team names,
     * scores and option values.
     */
    private static final String[][] OPTIONS = {{""}, {"Bir tusa basin"}, {"Mac yap", "Secenekler", "Yardim", "Cikis"},
            {"Amator", "Yari-Pro", "Pro"}, {"Dostluk", "Ingiliz Kupasi", "Italyan Kupasi", "Avrupa Kupasi"},
            {"Ingiltere", "Iskocya", "Fransa", "Almanya", "Italya", "Ispanya", "Avrupa"},
            {"Premier Bolum", "Ilk Bolum", "Ikinic Bolum", "Ucuncu Bolum"}, {"Premier Bolum", "Ilk Bolum"}, {""},
            {"Ayni Bolum", "Ayni Ulke", "Ayni Takim", "Rasgele takim"}, {"", "v", "", "Oyna"},
            {"Ingiltere", "Iskocya", "Fransa", "Almanya", "Italya", "Ispanya", "Avrupa"},
            {"Premier Bolum", "Ilk Bolum", "Ikinic Bolum", "Ucuncu Bolum"}, {"Premier Bolum", "Ilk Bolum"}, {""},
            {"", "", "", "Ana menuye don"}, {"", "", "", "Ana menuye don"},
            {"Sol-4 & Sag 6 kullan", "bar i kaydirmak icin", "topu durdurmak icin", "5e basarak topa vurun",
            "7e basarak durdurun"}, {""}, {"Evet", "Hayir"}, {"!! Sampiyonlar !!"}, {""}};
    /**
     * Screen titles; entry 18 is replaced by the current cup round name.
     */
    private String[] titles = {"", "", "Ana Menu", "Zorluk", "Oyun Tipi", "Ulke", "Bolum", "Bolum", "Takim", "Rakip",
            "Oyna", "Ulke", "Bolum", "Bolum", "Takim", "Sonuc", "Secenekler", "Yardim", "", "Cikis", "Sampiyonlar",
            ""};
    /**
     * Pause menu; the middle entry is set to the sound state each time the menu opens.
     */
    private String[] pauseItems = {"Devam Et", "", "Cikis"};
    private static final String[] ROUND_NAMES = {"Birinci Bolum", "Ikinci Bolum", "Ceyrek Final", "Yari Final",
            "Final"};
    /**
     * Score line in bitmap-font codes, with each digit stored as its value + 54.
     */
    private String scoreText = "SKOR@0@0";
    /**
     * 30 squad rows of 7 values as unpacked by loadSquad: rows 0 to 14 are the away team and 15 to
     * 29 the home team; value 0 is the position, 1 skin, 2 hair and 3 to 5 the stats.
     */
    private int[][] squad;
    private byte[] hairColor;
    private byte[] skinColor;
    /**
     * Left edge of each rod in pixels, always rodX >> 3.
     */
    private int[] rodPixelX;
    /**
     * Rod position in 1/8 pixel, clamped to ROD_LIMITS.
     */
    private int[] rodX;
    private byte[] music;
    /**
     * sound[0] plays the data read from /wav/music.dat and sound[1] to sound[7] the SOUND_DATA
     * entries.
     */
    private Sound[] sound;
    private static final byte[][] SOUND_DATA = {
            {2, 74, 58, 69, -52, 4, 0, 19, 26, -54, -22, 45, 66, -76, 35, 68, -104, -96, 0},
            {2, 74, 58, 69, -104, 4, 0, 15, 26, -54, -26, 40, -94, -44, 35, 64, 0},
            {2, 74, 58, 69, -120, 4, 0, 17, 26, -54, -22, 35, 68, -104, -95, 106, 0, 0},
            {2, 74, 58, 69, -112, 4, 0, 15, 36, -54, -22, 35, 68, -104, -96, 0},
            {2, 74, 58, 69, -44, 4, 0, 13, 36, -54, -26, 40, -94, 52, 0},
            {2, 74, 58, 69, -84, 4, 0, 9, 32, -54, -28, 104, 0},
            {2, 74, 58, 69, -100, 4, 0, 23, 38, -54, -25, 32, -94, 112, 73, -56, 40, -100, 12, 48, 0}};
    private Image pitch;
    private Image barArrow;
    private Image football;
    private Image fireball;
    private Image sideBall;
    private Image highBall;
    private Image background;
    private Image menuScroll;
    private Image menuNext;
    private Image menuBack;
    private Image cupSmall;
    private Image cup;
    /**
     * 18 recoloured player strips, one per man in rod order.
     */
    private Image[] playerImages;
    /**
     * Score-board backdrop, then the full time, goal and golden goal captions.
     */
    private Image[] scoreImages;
    private static final Random RANDOM = new Random();
    /**
     * Exact byte lengths of players_0 and players_1, so each is read whole into one buffer.
     */
    private static final int[] PLAYER_IMAGE_SIZES = {484, 480};
    private static final int[] MENU_X = {8, 7, 9, 9};
    private static final int[] MENU_Y = {79, 60, 97, 41, 22};
    private static final int[] ROD_Y = {6, 26, 70, 120, 162, 142, 98, 48};
    private static final int[] ROD_LINE_TOP = {7, 27, 71, 121, 163, 143, 99, 49};
    private static final int[] ROD_LINE_BOTTOM = {8, 28, 72, 122, 164, 144, 100, 50};
    /**
     * Travel of each rod in 1/8 pixel; rods with three men get the narrowest range.
     */
    private static final int[][] ROD_LIMITS = {{352, 568}, {56, 256}, {56, 256}, {136, 480}, {352, 568}, {56, 256},
            {56, 256}, {136, 480}};
    /**
     * Ball y thresholds for autoSelectRod, row 0 for a ball moving up and row 1 for one moving
     * down.
     */
    private static final int[][] ROD_SWITCH_Y = {{151, 131, 87}, {148, 104, 54}};
    /**
     * Ball y thresholds for cpuRodForBall, row 0 for a ball moving up and row 1 for one moving
     * down.
     */
    private static final int[][] CPU_ROD_Y = {{115, 65, 21}, {76, 32, 12}};
    /**
     * Starting rod positions in 1/8 pixel.
     */
    private static final int[] ROD_START = {464, 160, 160, 312, 464, 160, 160, 312};
    /**
     * Gap in pixels added before each man on a rod, putting the men at 0, 38 and 76 pixels.
     */
    private static final int[][] MAN_SPACING = {{0, 0, 0}, {0, 38, 38}, {0, 38, 38}, {0, 38, 38}, {0, 0, 0},
            {0, 38, 38}, {0, 38, 38}, {0, 38, 38}};
    /**
     * Vertical step from one rod to the next when drawing; paint never undoes the y steps, so the
     * running sums 0, 20, 64, 114, 156, 136, 92 and 42 are each rod's sprite top.
     */
    private static final int[] ROD_STEP_Y = {0, 20, 44, 50, 42, -20, -44, -50};
    /**
     * Top of the selection arrows for each rod.
     */
    private static final int[] ARROW_Y = {1, 21, 65, 115, 157, 137, 93, 43};
    /**
     * Top of each rod's catch band in 1/256 pixel; the band is 16 pixels tall, and the line
     * through the men is found by adding 1792, or 7 pixels.
     */
    private static final int[] ROD_BALL_Y = {-1280, 3840, 15104, 28416, 38656, 33536, 22272, 9472};
    // drawn with the bitmap font: '@' is a space, digits and brackets are shifted
    private static final String[] CREDITS = {"TABLE@FOOTBALL@866:@IS@COPYRIGHT", "NORTHWIND@GAMES@^C_@8669]",
            "THIS@IS@FOOTBALL@866:@IS@A", "TRADEMARK@OF@BLUEFIELD", "MEDIA@HOLDINGS]", "PLAYSTATION@^R_@8@IS@A",
            "REGISTERED@TRADEMARK@OF@BLUEFIELD", "MEDIA@HOLDINGS]", "ALL@RIGHTS@RESERVED]"};

    /**
     * Sets up screen metrics and arrays, then loads sounds, the font, the team list and any saved
     * options; the CRC table must exist before a match builds player images.
     */
    public GameCanvas(TableFootball midlet) {
        try {
            this.midlet = midlet;
            ready = false;
            refreshBackground = false;
            width = getWidth();
            hwidth = width >> 1;
            height = getHeight();
            hheight = height >> 1;
            yOffset = -(172 - height);
            crcTable = new long[256];
            buildCrcTable();
            kitColors = new short[2][6][3];
            playerImages = new Image[18];
            scoreImages = new Image[4];
            hairColor = new byte[18];
            skinColor = new byte[18];
            squad = new int[30][7];
            rodPixelX = new int[8];
            rodX = new int[8];
            teamNames = new String[242];
            teamIds = new short[242];
            teamOffsets = new short[242];
            // Sound loading has its own catch, so a failed sound leaves the rest of the set-up
            // running.
            try {
                sound = new Sound[8];
                music = readResource("/wav/music.dat", 254);
                sound[0] = new Sound(music, 1);
                sound[0].init(music, 1);
                // Sounds 1 to 7 take the tone tables in SOUND_DATA, shifted by one because sound 0
                // is the music.
                for (int i = 1; i < 8; i++) {
                    sound[i] = new Sound(SOUND_DATA[i - 1], 1);
                    sound[i].init(SOUND_DATA[i - 1], 1);
                }
            } catch (Exception e) {}
            loadFont();
            loadTeams();
            // Saved options replace the field defaults only when the record store exists.
            if (optionsExist()) {
                loadOptions();
            }
        } catch (Exception e) {}
    }

    /**
     * Switches to screen id screen and plays sound soundIndex, -1 meaning none. Menus free the
     * match images and load menu artwork; the match frees menu artwork, resets score and clock,
     * builds both teams and resets the ball. ready stays false meanwhile so paint draws nothing
     * half-built.
     */
    public void setScreen(int screen, int soundIndex) {
        try {
            ready = false;
            id = screen;
            // Drops any key still pending so the new screen does not act on it.
            key = 127;
            playSound(soundIndex);
            System.gc();
            if (id != 0) {
                fireball = null;
                sideBall = null;
                highBall = null;
                pitch = null;
                barArrow = null;
                // Leaving the match drops its images; menu images are kept across menu screens.
                for (int i = 0; i < 18; i++) {
                    playerImages[i] = null;
                    if (i < 4) {
                        scoreImages[i] = null;
                    }
                }
                screenIndex = id - 1;
                // The fixture screen 11 opens on its fourth item and the result screen 16 on its
                // third; all others on the first.
                if (id != 11 && id != 16) {
                    menuIndex = 0;
                } else if (id == 11) {
                    menuIndex = 3;
                    // Items 0 and 2 of the fixture screen show the two team names, cut to 15
                    // characters plus two dots when longer than 16.
                    OPTIONS[10][0] = teamNames[homeTeam];
                    OPTIONS[10][2] = teamNames[awayTeam];
                    if (OPTIONS[10][0].length() > 16) {
                        OPTIONS[10][0] = OPTIONS[10][0].substring(0, 15) + "..";
                    }
                    if (OPTIONS[10][2].length() > 16) {
                        OPTIONS[10][2] = OPTIONS[10][2].substring(0, 15) + "..";
                    }
                } else {
                    menuIndex = 2;
                    // Result lines show the home then the away score; in a cup the third item
                    // depends on whether the home side won, otherwise it offers a replay.
                    OPTIONS[15][0] = score[1] + " : " + teamNames[homeTeam];
                    OPTIONS[15][1] = score[0] + " : " + teamNames[awayTeam];
                    if (OPTIONS[15][0].length() > 16) {
                        OPTIONS[15][0] = OPTIONS[15][0].substring(0, 15) + "..";
                    }
                    if (OPTIONS[15][1].length() > 16) {
                        OPTIONS[15][1] = OPTIONS[15][1].substring(0, 15) + "..";
                    }
                    if (cupMatch) {
                        if (score[1] > score[0]) {
                            OPTIONS[15][2] = "Ileri";
                        } else {
                            OPTIONS[15][2] = "Eleme";
                        }
                    } else {
                        OPTIONS[15][2] = "Tekrar Oyna";
                    }
                }
                // The options screen shows the current values of the three saved options.
                if (id == 17) {
                    OPTIONS[16][0] = "Sure (sn) - " + MATCH_LENGTHS[option];
                    if (soundOn) {
                        OPTIONS[16][1] = "Ses - Acik";
                    } else {
                        OPTIONS[16][1] = "Ses - Kapali";
                    }
                    if (autoSelect) {
                        OPTIONS[16][2] = "Oto - Acik";
                    } else {
                        OPTIONS[16][2] = "Oto - Kapali";
                    }
                }
                screenTicks = 0;
                try {
                    // Each menu image is loaded only when not already held.
                    if (football == null) {
                        football = Image.createImage("/png/football.png");
                    }
                    if (menuScroll == null) {
                        menuScroll = Image.createImage("/png/menu_scroll.png");
                    }
                    if (menuNext == null) {
                        menuNext = Image.createImage("/png/menu_next.png");
                    }
                    if (menuBack == null) {
                        menuBack = Image.createImage("/png/menu_back.png");
                    }
                    if (cupSmall == null) {
                        cupSmall = Image.createImage("/png/cup_s40.png");
                    }
                    if (cup == null) {
                        cup = Image.createImage("/png/cup.png");
                    }
                    // Splash screens 1 and 2 draw their own picture into background;
                    // refreshBackground makes the next menu screen drop it and build the plain
                    // menu background, and reaching the main menu ends this.
                    if (refreshBackground) {
                        if (id == 3) {
                            refreshBackground = false;
                        }
                        background = null;
                    }
                    // Screens 1 and 2 get a black backdrop with picture menu_0 or menu_1 and a
                    // second image at per-screen offsets; screen 1 also draws a third picture.
                    if (id < 3) {
                        background = Image.createImage(width, height);
                        Graphics graphics = background.getGraphics();
                        Image image = Image.createImage("/png/menu_" + screenIndex + "_s40.png");
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, width, height);
                        graphics.drawImage(image, MENU_X[screenIndex], MENU_Y[screenIndex],
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Image.createImage("/png/tif_s40.png"), MENU_X[screenIndex + 2],
                                MENU_Y[screenIndex + 3], Graphics.TOP | Graphics.LEFT);
                        if (id == 1) {
                            graphics.drawImage(Image.createImage("/png/digital_s40.png"), hwidth, MENU_Y[2],
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (background == null) {
                        background = Image.createImage(width, height);
                        Graphics graphics = background.getGraphics();
                        Image header = Image.createImage("/png/menu_2_s40.png");
                        Image footer = Image.createImage("/png/menu_2a_s40.png");
                        graphics.setColor(-11444377);
                        graphics.fillRect(0, 0, width, height);
                        graphics.drawImage(header, hwidth, 1, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(footer, hwidth, 118, Graphics.TOP | Graphics.HCENTER);
                    }
                } catch (IOException e) {}
            } else {
                // Entering the match frees the menu images, which a later menu screen reloads.
                background = null;
                menuScroll = null;
                menuNext = null;
                menuBack = null;
                cupSmall = null;
                cup = null;
                messageTimer = 0;
                showMessage = false;
                goalScored = false;
                fullTime = false;
                goldenGoal = false;
                goldenGoalDone = false;
                score[0] = 0;
                score[1] = 0;
                // The clock starts at the chosen length; tickCounter 16 gives a full second before
                // the first decrement.
                timeLeft = MATCH_LENGTHS[option];
                tickCounter = 16;
                idleSeconds = 0;
                // Clock text is the minutes, a separator, then two second digits, each coded as
                // value + 54 for drawText. Example: 180 seconds gives 3, 0 and 0.
                StringBuffer buffer = new StringBuffer();
                buffer.append("SURE@");
                buffer.append((char) (timeLeft / 60 + 54));
                buffer.append('\\');
                buffer.append((char) (timeLeft % 60 / 10 + 54));
                buffer.append((char) (timeLeft % 60 % 10 + 54));
                timeText = buffer.toString();
                paused = false;
                pauseIndex = 0;
                // The first kick-off of a match sends the ball down.
                kickOffDown = true;
                StringBuffer scoreBuffer = new StringBuffer();
                scoreBuffer.append("SKOR@");
                scoreBuffer.append((char) (score[1] + 54));
                scoreBuffer.append('\\');
                scoreBuffer.append((char) (score[0] + 54));
                scoreText = scoreBuffer.toString();
                // Home players go to squad rows 15 to 29 and away players to 0 to 14; setupTeams
                // then picks the lineup and kits, which buildPlayerImages needs, so this order
                // matters.
                loadSquad(teamIds[homeTeam], 15);
                loadSquad(teamIds[awayTeam], 0);
                setupTeams();
                buildPlayerImages();
                System.gc();
                try {
                    if (fireball == null) {
                        fireball = Image.createImage("/png/fireball.png");
                    }
                    if (sideBall == null) {
                        sideBall = Image.createImage("/png/sideball.png");
                    }
                    if (highBall == null) {
                        highBall = Image.createImage("/png/highball.png");
                    }
                    if (barArrow == null) {
                        barArrow = Image.createImage("/png/bararrow.png");
                    }
                    if (pitch == null) {
                        pitch = Image.createImage("/png/pitch_s40.png");
                    }
                    for (int i = 0; i < 4; i++) {
                        if (scoreImages[i] == null) {
                            scoreImages[i] = Image.createImage("/png/score_" + i + "_s40.png");
                        }
                    }
                } catch (IOException e) {}
                // Puts the ball at the centre and every rod at its start.
                resetBall();
            }
            ready = true;
        } catch (Exception e) {}
    }

    /**
     * Draws nothing until setScreen has finished. Screen 0 draws the pitch, ball, rod highlights,
     * men and any banner or pause box, all shifted by scrollY; menus draw background, title,
     * icons, cursor and the screen's items. Each layer has its own catch, so one failing part
     * leaves the rest drawn.
     */
    public void paint(Graphics graphics) {
        try {
            if (ready) {
                int screen = id;
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                graphics.setClip(0, 0, width, height);
                if (screen == 0) {
                    graphics.translate(0, scrollY);
                    if (pitch != null) {
                        graphics.drawImage(pitch, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    try {
                        // Score and clock are drawn in pitch coordinates, so they scroll with the
                        // field.
                        drawText(directGraphics, scoreText, 6, 78);
                        drawText(directGraphics, timeText, 6, 88);
                    } catch (Exception e) {}
                    try {
                        switch (ballStyle) {
                            case 0:
                                graphics.translate(ballPixelX, ballPixelY);
                                graphics.setClip(0, 0, 8, 8);
                                if (football != null) {
                                    graphics.drawImage(football, -(ballFrame << 3), 0, Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 1:
                                {
                                    // fireball with two trailing frames
                                    graphics.translate(ballPixelX, ballPixelY);
                                    // The two trail images sit one full step and then half a step
                                    // behind the ball (velocity >> 8 and >> 9 pixels), showing
                                    // frames ballFrame + 1 and + 2 of the 4-frame cycle.
                                    graphics.translate(-(ballDX >> 8), -(ballDY >> 8));
                                    graphics.setClip(0, 0, 8, 8);
                                    int trailFrame = ballFrame + 1 & 3;
                                    if (fireball != null) {
                                        graphics.drawImage(fireball, -(trailFrame << 3), 0,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    graphics.translate(ballDX >> 9, ballDY >> 9);
                                    graphics.setClip(0, 0, 8, 8);
                                    int nextFrame = trailFrame + 1 & 3;
                                    if (fireball != null) {
                                        graphics.drawImage(fireball, -(nextFrame << 3), 0,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    graphics.translate(ballDX >> 9, ballDY >> 9);
                                    graphics.setClip(0, 0, 8, 8);
                                    if (fireball != null) {
                                        graphics.drawImage(fireball, -(ballFrame << 3), 0,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                                }
                            case 2:
                                graphics.translate(ballPixelX, ballPixelY);
                                graphics.setClip(0, 0, 8, 8);
                                if (football != null) {
                                    graphics.drawImage(football, -(ballFrame << 3), 0, Graphics.TOP | Graphics.LEFT);
                                }
                                // The 15-pixel streak is drawn right of the ball for timer 0 and
                                // left of it for timer 1, using that frame of sideBall.
                                if (ballStyleTimer == 0) {
                                    graphics.translate(8, 0);
                                } else {
                                    graphics.translate(-15, 0);
                                }
                                graphics.setClip(0, 0, 15, 8);
                                if (sideBall != null) {
                                    graphics.drawImage(sideBall, -(ballStyleTimer * 15), 0,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 3:
                                // The raised ball is 11 pixels, drawn one pixel up and left so it
                                // stays centred on the 8-pixel ball.
                                graphics.translate(ballPixelX - 1, ballPixelY - 1);
                                graphics.setClip(0, 0, 11, 11);
                                if (highBall != null) {
                                    graphics.drawImage(highBall, -(ballFrame * 11), 0, Graphics.TOP | Graphics.LEFT);
                                }
                                // This timer counts painted frames, not updates; once below zero
                                // the ball returns to plain style.
                                ballStyleTimer--;
                                if (ballStyleTimer < 0) {
                                    ballStyle = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {}
                    // Undoes the ball translation and clip, then applies the scroll again.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(0, 0, width, height);
                    graphics.translate(0, scrollY);
                    try {
                        int row = ballRow;
                        // The rod whose band the loose ball is in gets a two-line highlight
                        // coloured by side, unless it is the selected rod, which is drawn next in
                        // its own colours.
                        if (row != 99 && row != selectedRod) {
                            if (row < 4) {
                                graphics.setColor(-5609916);
                            } else {
                                graphics.setColor(-4473925);
                            }
                            graphics.drawLine(3, ROD_LINE_TOP[row], 124, ROD_LINE_TOP[row]);
                            if (row < 4) {
                                graphics.setColor(-11193583);
                            } else {
                                graphics.setColor(-7763575);
                            }
                            graphics.drawLine(3, ROD_LINE_BOTTOM[row], 124, ROD_LINE_BOTTOM[row]);
                        }
                    } catch (Exception e) {}
                    try {
                        graphics.setColor(15400704);
                        graphics.drawLine(3, ROD_LINE_TOP[selectedRod], 124, ROD_LINE_TOP[selectedRod]);
                        graphics.setColor(10859521);
                        graphics.drawLine(3, ROD_LINE_BOTTOM[selectedRod], 124, ROD_LINE_BOTTOM[selectedRod]);
                    } catch (Exception e) {}
                    try {
                        // barArrow holds a left and a right 8-pixel half; the left half goes at x
                        // -2 and the right at 122.
                        graphics.translate(-2, ARROW_Y[selectedRod]);
                        graphics.setClip(0, 0, 8, 13);
                        if (barArrow != null) {
                            graphics.drawImage(barArrow, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.translate(124, 0);
                        graphics.setClip(0, 0, 8, 13);
                        if (barArrow != null) {
                            graphics.drawImage(barArrow, -8, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        graphics.setClip(0, 0, width, height);
                        graphics.translate(0, scrollY);
                    } catch (Exception e) {}
                    // man counts through all 18 men in rod order, matching playerImages.
                    try {
                        int man = 0;
                        for (int rod = 0; rod < 8; rod++) {
                            // Only x is reset after each rod, so the ROD_STEP_Y values add up to
                            // each rod's height.
                            graphics.translate(rodPixelX[rod], ROD_STEP_Y[rod]);
                            for (int i = 0; i < MEN_PER_ROD[rod]; i++) {
                                // MAN_SPACING adds up along the rod, 38 pixels per man.
                                graphics.translate(MAN_SPACING[rod][i], 0);
                                graphics.setClip(0, 0, 13, 16);
                                if (playerImages[man] != null) {
                                    graphics.drawImage(playerImages[man], -(13 * rodFrame[rod]), 0,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                man++;
                            }
                            graphics.translate(-graphics.getTranslateX(), 0);
                        }
                    } catch (Exception e) {}
                    try {
                        // The caption blinks once, hidden while messageTimer is 4 to 7; full time
                        // takes priority over a goal, then golden goal.
                        if (showMessage) {
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            graphics.setClip(0, 0, width, height);
                            if (scoreImages[0] != null) {
                                graphics.drawImage(scoreImages[0], hwidth, hheight,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (messageTimer >> 2 != 1) {
                                if (fullTime) {
                                    if (scoreImages[1] != null) {
                                        graphics.drawImage(scoreImages[1], hwidth, hheight,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } else if (goalScored) {
                                    if (scoreImages[2] != null) {
                                        graphics.drawImage(scoreImages[2], hwidth, hheight,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } else if (goldenGoal && scoreImages[3] != null) {
                                    graphics.drawImage(scoreImages[3], hwidth, hheight,
                                            Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    } catch (Exception e) {}
                    try {
                        // The pause box is 80 by 61 and centred, while the highlight row and item
                        // texts use fixed positions 20 pixels apart.
                        if (paused) {
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            graphics.setClip(0, 0, width, height);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            graphics.setColor(-13417387);
                            graphics.fillRect(width - 80 >> 1, height - 60 >> 1, 80, 61);
                            graphics.setColor(-1);
                            graphics.drawRect(width - 80 >> 1, height - 60 >> 1, 80, 61);
                            graphics.setColor(-4473925);
                            graphics.fillRect((width - 80 >> 1) + 1, 35 + pauseIndex * 20, 79, 20);
                            graphics.setColor(-1);
                            for (int i = 0; i < 3; i++) {
                                graphics.drawString(pauseItems[i], 44, 41 + i * 20, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.translate(31, 41 + pauseIndex * 20);
                            graphics.setClip(0, 0, 8, 8);
                            if (football != null) {
                                graphics.drawImage(football, -(ballFrame << 3), 0, Graphics.TOP | Graphics.LEFT);
                            }
                            // While paused, the cursor ball turns here, since update no longer
                            // moves the ball.
                            ballFrame++;
                            ballFrame &= 3;
                            return;
                        }
                    } catch (Exception e) {}
                } else {
                    try {
                        int index = screenIndex;
                        if (background != null) {
                            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        try {
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            graphics.setColor(0);
                            graphics.drawString(titles[index], 24, 4, Graphics.TOP | Graphics.LEFT);
                            if (HAS_NEXT[index] && menuNext != null) {
                                graphics.drawImage(menuNext, 96, 118, Graphics.TOP | Graphics.LEFT);
                            }
                            if (HAS_BACK[index] && menuBack != null) {
                                graphics.drawImage(menuBack, 9, 118, Graphics.TOP | Graphics.LEFT);
                            }
                        } catch (Exception e) {}
                        try {
                            // Cursor rows past the fourth stay on the fourth row, because lists
                            // show four items and scroll beneath it.
                            if (HAS_CURSOR[index]) {
                                int row = menuIndex;
                                if (menuIndex > 2) {
                                    row = 3;
                                }
                                graphics.setColor(-4473925);
                                graphics.fillRect(5, 31 + row * 20, 118, 20);
                                graphics.translate(11, 31 + row * 20 + 6);
                                graphics.setClip(0, 0, 8, 8);
                                if (football != null) {
                                    graphics.drawImage(football, -(ballFrame << 3), 0, Graphics.TOP | Graphics.LEFT);
                                }
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                graphics.setClip(0, 0, width, height);
                            }
                        } catch (Exception e) {}
                        graphics.setColor(-1);
                        switch (screen) {
                            case 2:
                                graphics.drawString(OPTIONS[index][0], hwidth, height - 16,
                                        Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 11:
                            case 13:
                            case 14:
                            case 16:
                            case 17:
                            case 20:
                                // Plain lists draw itemCount items from the top at 20-pixel
                                // spacing.
                                for (int i = 0; i < itemCount[index]; i++) {
                                    graphics.drawString(OPTIONS[index][i], 24, 37 + i * 20,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 6:
                            case 12:
                                {
                                    // Scrolling lists show four items; once the cursor passes row
                                    // 3 the first shown is menuIndex - 3, keeping the cursor on
                                    // the last row. Example: menuIndex 5 shows items 2 to 5.
                                    int first = 0;
                                    if (menuIndex > 2) {
                                        first = menuIndex - 3;
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        graphics.drawString(OPTIONS[index][first + i], 24, 37 + i * 20,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                                }
                            case 9:
                            case 15:
                                {
                                    int first = 0;
                                    if (menuIndex > 2) {
                                        first = menuIndex - 3;
                                    }
                                    // Team lists read names straight from the chosen group: the
                                    // human's group on screen 9 and the opponent's on screen 15.
                                    int group = teamGroup;
                                    if (screen == 15) {
                                        group = opponentGroup;
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        String name = teamNames[GROUPS[group] + (first + i)];
                                        if (name.length() > 16) {
                                            graphics.drawString(name.substring(0, 15) + "..", 24, 37 + i * 20,
                                                    Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.drawString(name, 24, 37 + i * 20, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    break;
                                }
                            case 18:
                                for (int i = 0; i < itemCount[index]; i++) {
                                    graphics.drawString(OPTIONS[index][i], 12, 37 + i * 20 - 10,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 19:
                                {
                                    // cup bracket: winners on the right, the pair that played on the left
                                    int count = 4;
                                    int top = 0;
                                    // Rounds before the final show four ties with the human's at
                                    // the top; the final shows two rows, moved down 23 pixels.
                                    if (cupRound == 4) {
                                        count = 2;
                                        top = 23;
                                    }
                                    for (int i = 0; i < count; i++) {
                                        if (cupSmall != null) {
                                            graphics.drawImage(cupSmall, hwidth, top + 26 + i * 23,
                                                    Graphics.TOP | Graphics.HCENTER);
                                        }
                                        String winner;
                                        // Names longer than 10 characters keep 10 and gain two
                                        // font codes; the text is then upper-cased and space and
                                        // brackets mapped to font codes, since drawText draws only
                                        // codes 54 to 95.
                                        if (teamNames[cupTeams[cupRound][i]].length() > 10) {
                                            winner = teamNames[cupTeams[cupRound][i]].substring(0, 10) + "]]";
                                        } else {
                                            winner = teamNames[cupTeams[cupRound][i]];
                                        }
                                        drawText(directGraphics,
                                                winner.toUpperCase().replace(' ', '@').replace('(', '^').replace(')', '_'),
                                                74, 7 + top + 26 + i * 23);
                                        String first;
                                        // The left column shows the two teams that met in the
                                        // previous round, slots 2i and 2i + 1.
                                        if (teamNames[cupTeams[cupRound - 1][i << 1]].length() > 10) {
                                            first = teamNames[cupTeams[cupRound - 1][i << 1]].substring(0, 10) + "]]";
                                        } else {
                                            first = teamNames[cupTeams[cupRound - 1][i << 1]];
                                        }
                                        drawText(directGraphics,
                                                first.toUpperCase().replace(' ', '@').replace('(', '^').replace(')', '_'),
                                                9, 2 + top + 26 + i * 23);
                                        String second;
                                        if (teamNames[cupTeams[cupRound - 1][(i << 1) + 1]].length() > 10) {
                                            second = teamNames[cupTeams[cupRound - 1][(i << 1) + 1]].substring(0, 10)
                                                    + "]]";
                                        } else {
                                            second = teamNames[cupTeams[cupRound - 1][(i << 1) + 1]];
                                        }
                                        drawText(directGraphics,
                                                second.toUpperCase().replace(' ', '@').replace('(', '^').replace(')', '_'),
                                                9, 12 + top + 26 + i * 23);
                                    }
                                    break;
                                }
                            case 21:
                                if (cup != null) {
                                    graphics.drawImage(cup, hwidth, 37, Graphics.TOP | Graphics.HCENTER);
                                }
                                graphics.drawString(OPTIONS[index][0], hwidth, 87, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 22:
                                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                for (int i = 0; i < 2; i++) {
                                    drawText(directGraphics, CREDITS[i], 6, 27 + i * 10 - 2);
                                }
                                for (int i = 2; i < 5; i++) {
                                    drawText(directGraphics, CREDITS[i], 6, 27 + i * 10);
                                }
                                for (int i = 5; i < 9; i++) {
                                    drawText(directGraphics, CREDITS[i], 6, 27 + i * 10 + 2);
                                }
                                break;
                            default:
                                break;
                        }
                        // An up arrow shows when items are hidden above (menuIndex over 3) and a
                        // down arrow while the cursor is not on the last item; menuScroll holds
                        // both 5-pixel halves.
                        if (HAS_SCROLL[index]) {
                            graphics.translate(60, 16);
                            graphics.setClip(0, 0, 7, 5);
                            if (menuIndex > 3 && menuScroll != null) {
                                graphics.drawImage(menuScroll, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.translate(0, 104);
                            graphics.setClip(0, 0, 7, 5);
                            if (menuIndex < itemCount[index] - 1 && menuScroll != null) {
                                graphics.drawImage(menuScroll, 0, -5, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Advances one tick. In a match it runs the clock, keys, CPU, ball and catch while play is
     * live, the banner countdown while a goal, full time or golden goal shows, or the pause menu;
     * other screens go to updateMenu.
     */
    public void update() {
        try {
            if (id == 0) {
                if (!paused) {
                    if (!goalScored && !fullTime && !goldenGoal) {
                        // While time remains the clock runs; once below zero only the end-of-match
                        // test runs each update.
                        if (timeLeft >= 0) {
                            tickCounter--;
                            // Every 16 updates one second passes; going below zero ends the match,
                            // except that a drawn cup match starts golden goal once.
                            if (tickCounter <= 0) {
                                timeLeft--;
                                tickCounter = 16;
                                idleSeconds++;
                                if (timeLeft < 0) {
                                    if (cupMatch) {
                                        // Golden goal is announced only once and only on a draw;
                                        // if the draw stands after it, neither branch fires and
                                        // play goes on until a goal.
                                        if (!goldenGoalDone && score[0] == score[1]) {
                                            timeText = "ALTIN@GOL";
                                            goldenGoal = true;
                                            showMessage = true;
                                        } else if (score[0] != score[1]) {
                                            fullTime = true;
                                            showMessage = true;
                                        }
                                    } else {
                                        fullTime = true;
                                        showMessage = true;
                                    }
                                } else {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append("SURE@");
                                    buffer.append((char) (timeLeft / 60 + 54));
                                    buffer.append('\\');
                                    buffer.append((char) (timeLeft % 60 / 10 + 54));
                                    buffer.append((char) (timeLeft % 60 % 10 + 54));
                                    timeText = buffer.toString();
                                    // restart play when the ball has not been kicked for a while
                                    if (idleSeconds > 12) {
                                        idleSeconds = 0;
                                        kickOffDown = !kickOffDown;
                                        resetBall();
                                    }
                                }
                            }
                        } else if (cupMatch) {
                            // With the clock already below zero, the same test repeats every
                            // update, so a golden-goal draw keeps play going.
                            if (!goldenGoalDone && score[0] == score[1]) {
                                timeText = "ALTIN@GOL";
                                goldenGoal = true;
                                showMessage = true;
                            } else if (score[0] != score[1]) {
                                fullTime = true;
                                showMessage = true;
                            }
                        } else {
                            fullTime = true;
                            showMessage = true;
                        }
                        // Auto-selection runs before the keys, so a manual rod change in the same
                        // update wins.
                        if (autoSelect) {
                            autoSelectRod();
                        }
                        if (key != 127) {
                            switch (key) {
                                case 0:
                                    // Up and down change the human rod only while some rod holds
                                    // the ball, and the key is consumed so one press moves one
                                    // rod.
                                    if (selectedRod < 7 && ballHeld) {
                                        selectedRod++;
                                    }
                                    rodSpeed[0] = 0;
                                    key = 127;
                                    break;
                                case 1:
                                    // Right and left leave the key set, so the rod accelerates
                                    // every update until release.
                                    moveRod(selectedRod, 1, 0);
                                    break;
                                case 2:
                                    if (selectedRod > 4 && ballHeld) {
                                        selectedRod--;
                                    }
                                    rodSpeed[0] = 0;
                                    key = 127;
                                    break;
                                case 3:
                                    moveRod(selectedRod, 3, 0);
                                    break;
                                case 5:
                                    // A kick cannot restart before the previous one on that rod
                                    // has ended.
                                    if (!kicking[selectedRod]) {
                                        kicking[selectedRod] = true;
                                        kickTimer[selectedRod] = 2;
                                    }
                                    key = 127;
                                    break;
                                case 6:
                                case 7:
                                    paused = !paused;
                                    if (soundOn) {
                                        pauseItems[1] = "Ses - Acik";
                                    } else {
                                        pauseItems[1] = "Ses - Kapali";
                                    }
                                    key = 127;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Order matters: the CPU moves its rods, moveBall lets the holding rod
                        // kick with the current kick timer, then the kick timers advance.
                        updateCpu();
                        moveBall();
                        for (int i = 0; i < 8; i++) {
                            if (kicking[i]) {
                                kickTimer[i] += 2;
                                if (kickTimer[i] >= 27) {
                                    kickTimer[i] = 0;
                                    kicking[i] = false;
                                }
                                rodFrame[i] = KICK_FRAMES[kickTimer[i] / 3];
                            }
                        }
                        // A loose ball may be caught; a caught ball glides for settleSteps
                        // updates, then snaps to its target and stops.
                        if (!ballHeld) {
                            checkCatch();
                        } else if (!ballSettled) {
                            if (settleSteps < 1) {
                                ballSettled = true;
                                ballDX = 0;
                                ballDY = 0;
                                ballX = targetX;
                                ballY = targetY;
                                ballPixelX = ballX >> 8;
                                ballPixelY = ballY >> 8;
                            } else {
                                settleSteps--;
                            }
                        }
                        // keep the ball centred vertically
                        int scroll = ballPixelY + 4 - hheight;
                        if (scroll < 0) {
                            scroll = 0;
                        }
                        if (scroll > -yOffset) {
                            scroll = -yOffset;
                        }
                        scrollY = -scroll;
                        return;
                    }
                    // A banner is up and play is frozen: after 41 updates a goal restarts from the
                    // centre, full time opens the result screen, and golden goal either ends the
                    // match or lets play continue.
                    messageTimer++;
                    if (messageTimer > 40) {
                        showMessage = false;
                        messageTimer = 0;
                        if (goalScored) {
                            goalScored = false;
                            resetBall();
                        } else if (fullTime) {
                            fullTime = false;
                            setScreen(16, -1);
                        } else {
                            // goldenGoalDone stops the announcement repeating; when the
                            // golden-goal banner came from a goal the scores differ and the match
                            // ends.
                            goldenGoalDone = true;
                            goldenGoal = false;
                            if (score[0] != score[1]) {
                                setScreen(16, -1);
                            }
                        }
                        goalScored = false;
                        fullTime = false;
                        goldenGoal = false;
                    }
                    // The soft key and 7 still pause while a banner shows.
                    if (key == 7 || key == 6) {
                        paused = !paused;
                        if (soundOn) {
                            pauseItems[1] = "Ses - Acik";
                        } else {
                            pauseItems[1] = "Ses - Kapali";
                        }
                    }
                    key = 127;
                } else if (key != 127) {
                    switch (key) {
                        case 0:
                            playSound(5);
                            pauseIndex--;
                            if (pauseIndex < 0) {
                                pauseIndex = 2;
                            }
                            break;
                        case 1:
                        case 3:
                        case 5:
                            switch (pauseIndex) {
                                case 0:
                                    playSound(1);
                                    paused = !paused;
                                    break;
                                case 1:
                                    {
                                        soundOn = !soundOn;
                                        if (soundOn) {
                                            playSound(1);
                                            pauseItems[1] = "Ses - Acik";
                                        } else {
                                            pauseItems[1] = "Ses - Kapali";
                                        }
                                        // Toggling sound from the pause menu saves the options at
                                        // once.
                                        saveOptions();
                                        break;
                                    }
                                case 2:
                                    // Left does not quit; only right or select leave for the main
                                    // menu.
                                    if (key != 3) {
                                        setScreen(3, 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            playSound(4);
                            pauseIndex++;
                            if (pauseIndex > 2) {
                                pauseIndex = 0;
                            }
                            break;
                        case 6:
                            playSound(1);
                            paused = !paused;
                            break;
                        default:
                            break;
                    }
                    key = 127;
                }
            } else {
                updateMenu();
            }
        } catch (Exception e) {}
    }

    /**
     * Moves the cursor with wrap-around: up on the first item goes to the last, down on the last
     * goes to the first.
     */
    private void moveMenuCursor() {
        try {
            if (key == 0) {
                playSound(5);
                if (menuIndex == 0) {
                    menuIndex = itemCount[screenIndex] - 1;
                } else {
                    menuIndex--;
                }
            } else if (key == 2) {
                playSound(4);
                if (menuIndex < itemCount[screenIndex] - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Handles one menu tick: splash timing, cursor movement, then select (right or the select key)
     * or back (left or the soft key) for the current screen. The key is cleared at the end so a
     * held key acts once.
     */
    private void updateMenu() {
        try {
            screenTicks++;
            // The cursor ball turns every second update.
            blink = !blink;
            if (blink) {
                ballFrame++;
                ballFrame &= 3;
            }
            switch (id) {
                case 1:
                    // The first splash moves on by itself after 60 updates.
                    if (screenTicks >= 60) {
                        refreshBackground = true;
                        setScreen(2, 0);
                    }
                    break;
                case 2:
                    if (key != 127) {
                        refreshBackground = true;
                        setScreen(3, 2);
                    }
                    break;
                case 22:
                    {
                        // The credits screen closes the game on any key or after 40 updates,
                        // stopping sounds and setting the midlet's paused and running fields.
                        if (screenTicks < 40 && key == 127) {
                            break;
                        }
                        ready = false;
                        try {
                            for (int i = 0; i < 8; i++) {
                                if (sound[i].getState() == 0) {
                                    sound[i].stop();
                                }
                            }
                        } catch (Exception e) {}
                        midlet.paused = true;
                        midlet.running = -1;
                        break;
                    }
                default:
                    {
                        // Screens 11 and 18 have no moving cursor, and screen 16 only cycles
                        // between its items 2 and 3.
                        if (id != 11 && id != 16 && id != 18) {
                            moveMenuCursor();
                        } else if (id == 16) {
                            if (key == 0) {
                                playSound(5);
                                menuIndex--;
                                if (menuIndex < 2) {
                                    menuIndex = 3;
                                }
                            } else if (key == 2) {
                                playSound(4);
                                menuIndex++;
                                if (menuIndex > 3) {
                                    menuIndex = 2;
                                }
                            }
                        }
                        boolean select = false;
                        if (key == 1 || key == 5) {
                            select = true;
                        }
                        // Any other key is ignored here; it is still cleared below.
                        if (!select && key != 6 && key != 3) {
                            break;
                        }
                        switch (id) {
                            case 3:
                                if (select) {
                                    switch (menuIndex) {
                                        case 0:
                                            setScreen(4, 2);
                                            break;
                                        case 1:
                                            setScreen(17, 2);
                                            break;
                                        case 2:
                                            setScreen(18, 2);
                                            break;
                                        case 3:
                                            setScreen(20, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                if (select) {
                                    // difficulty is the cursor row: 0, 1 or 2.
                                    difficulty = menuIndex;
                                    setScreen(5, 2);
                                    break;
                                }
                                setScreen(3, 3);
                                break;
                            case 5:
                                if (select) {
                                    // typeBackScreen remembers whether the league pickers 7 and 8
                                    // were reached from the type screen or the country screen.
                                    typeBackScreen = 5;
                                    switch (menuIndex) {
                                        case 0:
                                            cupMatch = false;
                                            setScreen(6, 2);
                                            break;
                                        case 1:
                                            cupMatch = true;
                                            setScreen(7, 2);
                                            break;
                                        case 2:
                                            cupMatch = true;
                                            setScreen(8, 2);
                                            break;
                                        case 3:
                                            cupMatch = true;
                                            groupBackScreen = 5;
                                            // The fourth match type is a cup over group 10, the
                                            // 32-team group, with no country screen.
                                            teamGroup = 10;
                                            itemCount[8] = GROUP_SIZES[teamGroup];
                                            setScreen(9, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                setScreen(4, 3);
                                break;
                            case 6:
                                if (select) {
                                    typeBackScreen = 6;
                                    switch (menuIndex) {
                                        case 0:
                                            setScreen(7, 2);
                                            break;
                                        case 1:
                                            setScreen(8, 2);
                                            break;
                                        default:
                                            // Items 2 to 6 are single-group countries, groups 6 to
                                            // 10; items 0 and 1 open the division pickers for
                                            // groups 0 to 3 and 4 to 5.
                                            teamGroup = 4 + menuIndex;
                                            itemCount[8] = GROUP_SIZES[teamGroup];
                                            groupBackScreen = 6;
                                            setScreen(9, 2);
                                            break;
                                    }
                                    break;
                                }
                                setScreen(5, 3);
                                break;
                            case 7:
                                if (select) {
                                    groupBackScreen = 7;
                                    teamGroup = menuIndex;
                                    itemCount[8] = GROUP_SIZES[teamGroup];
                                    setScreen(9, 2);
                                    break;
                                }
                                setScreen(typeBackScreen, 3);
                                break;
                            case 8:
                                if (select) {
                                    groupBackScreen = 8;
                                    teamGroup = 4 + menuIndex;
                                    itemCount[8] = GROUP_SIZES[teamGroup];
                                    setScreen(9, 2);
                                    break;
                                }
                                setScreen(typeBackScreen, 3);
                                break;
                            case 9:
                                if (select) {
                                    // homeTeam indexes the 242-team list, and the human always
                                    // plays it.
                                    homeTeam = GROUPS[teamGroup] + menuIndex;
                                    if (cupMatch) {
                                        // draw 31 distinct cup opponents from the matching pool
                                        cupRound = 0;
                                        cupTeams[cupRound][0] = homeTeam;
                                        int first;
                                        int end;
                                        // The pool is the whole country: group 10 alone (32
                                        // teams), groups 0 to 3 (92 teams) or groups 4 and 5 (42
                                        // teams). Filling 31 distinct slots needs at least 32
                                        // teams in the pool, which each of these holds.
                                        if (teamGroup == 10) {
                                            first = GROUPS[teamGroup];
                                            end = 242;
                                        } else if (teamGroup < 4) {
                                            first = GROUPS[0];
                                            end = GROUPS[4];
                                        } else {
                                            first = GROUPS[4];
                                            end = GROUPS[6];
                                        }
                                        int range = end - first;
                                        int slot = 1;
                                        // Rejection sampling: a candidate is drawn again until it
                                        // sits in no earlier slot, including slot 0, the home
                                        // team.
                                        while (slot < 32) {
                                            while (true) {
                                                int candidate = first + random(range);
                                                boolean unique = true;
                                                for (int k = 0; k < slot; k++) {
                                                    if (cupTeams[cupRound][k] == candidate) {
                                                        unique = false;
                                                        break;
                                                    }
                                                }
                                                if (unique) {
                                                    cupTeams[cupRound][slot] = candidate;
                                                    slot++;
                                                    break;
                                                }
                                            }
                                        }
                                        // The first opponent is slot 1, the home side's partner in
                                        // the bracket.
                                        awayTeam = cupTeams[cupRound][1];
                                        matchBackScreen = 9;
                                        setScreen(11, 2);
                                        break;
                                    }
                                    setScreen(10, 2);
                                    break;
                                }
                                setScreen(groupBackScreen, 3);
                                break;
                            case 10:
                                if (select) {
                                    opponentBackScreen = 10;
                                    switch (menuIndex) {
                                        case 0:
                                            opponentTeamBackScreen = 10;
                                            opponentGroup = teamGroup;
                                            // The team list's item count becomes the group's size
                                            // before it opens.
                                            itemCount[14] = GROUP_SIZES[opponentGroup];
                                            setScreen(15, 2);
                                            break;
                                        case 1:
                                            // For groups 6 to 10 a country is a single group, so
                                            // same country means same group; otherwise the
                                            // division picker of the home group's country opens.
                                            if (teamGroup > 5) {
                                                opponentTeamBackScreen = 10;
                                                opponentGroup = teamGroup;
                                                itemCount[14] = GROUP_SIZES[opponentGroup];
                                                setScreen(15, 2);
                                                break;
                                            }
                                            if (teamGroup < 4) {
                                                setScreen(13, 2);
                                                break;
                                            }
                                            setScreen(14, 2);
                                            break;
                                        case 2:
                                            setScreen(12, 2);
                                            break;
                                        case 3:
                                            // A random opponent is drawn again until its index
                                            // differs from the home team's.
                                            awayTeam = homeTeam;
                                            while (awayTeam == homeTeam) {
                                                awayTeam = random(242);
                                            }
                                            matchBackScreen = 10;
                                            setScreen(11, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                setScreen(9, 3);
                                break;
                            case 11:
                                if (select) {
                                    // Play starts the match; setScreen(0) loads squads and images
                                    // for homeTeam and awayTeam.
                                    setScreen(0, 1);
                                    break;
                                }
                                // Back returns to whichever screen opened the fixture.
                                setScreen(matchBackScreen, 3);
                                break;
                            case 12:
                                if (select) {
                                    opponentBackScreen = 12;
                                    switch (menuIndex) {
                                        case 0:
                                            setScreen(13, 2);
                                            break;
                                        case 1:
                                            setScreen(14, 2);
                                            break;
                                        default:
                                            opponentGroup = 4 + menuIndex;
                                            itemCount[14] = GROUP_SIZES[opponentGroup];
                                            opponentTeamBackScreen = 12;
                                            setScreen(15, 2);
                                            break;
                                    }
                                    break;
                                }
                                setScreen(10, 3);
                                break;
                            case 13:
                                if (select) {
                                    opponentTeamBackScreen = 13;
                                    opponentGroup = menuIndex;
                                    itemCount[14] = GROUP_SIZES[opponentGroup];
                                    setScreen(15, 2);
                                    break;
                                }
                                setScreen(opponentBackScreen, 3);
                                break;
                            case 14:
                                if (select) {
                                    opponentTeamBackScreen = 14;
                                    opponentGroup = 4 + menuIndex;
                                    itemCount[14] = GROUP_SIZES[opponentGroup];
                                    setScreen(15, 2);
                                    break;
                                }
                                setScreen(opponentBackScreen, 3);
                                break;
                            case 15:
                                if (select) {
                                    // A team whose squad offset equals the home team's is refused,
                                    // and the screen stays open.
                                    if (teamIds[GROUPS[opponentGroup] + menuIndex] != teamIds[homeTeam]) {
                                        awayTeam = GROUPS[opponentGroup] + menuIndex;
                                        matchBackScreen = 15;
                                        setScreen(11, 2);
                                    }
                                    break;
                                }
                                setScreen(opponentTeamBackScreen, 3);
                                break;
                            case 16:
                                if (select) {
                                    switch (menuIndex) {
                                        case 2:
                                            if (cupMatch) {
                                                // A cup win advances: after the final (round 4) the
                                                // trophy screen opens, otherwise the other ties are
                                                // played out and the bracket shown.
                                                if (score[1] > score[0]) {
                                                    if (cupRound == 4) {
                                                        setScreen(21, 2);
                                                        break;
                                                    }
                                                    // play out the other cup ties of this round
                                                    cupRound++;
                                                    // Slot 0 carries the human side forward. Round r
                                                    // holds 32 >> r teams, and tie t pairs slots 2t and
                                                    // 2t + 1 of round r - 1. Example: moving to round 1,
                                                    // ties 1 to 15 are played from the 32 drawn teams.
                                                    cupTeams[cupRound][0] = cupTeams[cupRound - 1][0];
                                                    for (int tie = 1; tie < 2 << (4 - cupRound); tie++) {
                                                        int first = cupTeams[cupRound - 1][tie << 1];
                                                        int second = cupTeams[cupRound - 1][(tie << 1) + 1];
                                                        // Each side scores random 0 to 99 plus its group
                                                        // strength, and equal totals pick either side at
                                                        // random. Example: a group 0 side (100) against a
                                                        // group 3 side (50) wins unless the weaker side's
                                                        // roll beats its own by more than 50.
                                                        int firstScore = random(100) + GROUP_STRENGTH[groupOf(first)];
                                                        int secondScore = random(100) + GROUP_STRENGTH[groupOf(second)];
                                                        if (firstScore > secondScore) {
                                                            cupTeams[cupRound][tie] = first;
                                                        } else if (firstScore == secondScore) {
                                                            cupTeams[cupRound][tie] =
                                                                    cupTeams[cupRound - 1][(tie << 1) + random(2)];
                                                        } else {
                                                            cupTeams[cupRound][tie] = second;
                                                        }
                                                    }
                                                    titles[18] = ROUND_NAMES[cupRound];
                                                    setScreen(19, 2);
                                                    break;
                                                }
                                                // A cup loss returns to the main menu, while a
                                                // friendly replays at once.
                                                setScreen(3, 2);
                                                break;
                                            }
                                            setScreen(0, 1);
                                            break;
                                        case 3:
                                            setScreen(3, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 17:
                                // On the options screen right and select step forward and left
                                // steps back through the match lengths, wrapping at both ends; the
                                // other items toggle on any of these keys, and item 3 saves and
                                // leaves.
                                switch (menuIndex) {
                                    case 0:
                                        playSound(1);
                                        if (select) {
                                            option++;
                                            if (option > 5) {
                                                option = 0;
                                            }
                                        } else {
                                            option--;
                                            if (option < 0) {
                                                option = 5;
                                            }
                                        }
                                        OPTIONS[16][0] = "Sure (sn) - " + MATCH_LENGTHS[option];
                                        break;
                                    case 1:
                                        soundOn = !soundOn;
                                        if (soundOn) {
                                            playSound(1);
                                            OPTIONS[16][1] = "Ses - Acik";
                                            break;
                                        }
                                        OPTIONS[16][1] = "Ses - Kapali";
                                        break;
                                    case 2:
                                        playSound(1);
                                        autoSelect = !autoSelect;
                                        if (autoSelect) {
                                            OPTIONS[16][2] = "Oto - Acik";
                                            break;
                                        }
                                        OPTIONS[16][2] = "Oto - Kapali";
                                        break;
                                    case 3:
                                        {
                                            saveOptions();
                                            setScreen(3, 3);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 18:
                                // Help leaves on back only.
                                if (!select) {
                                    setScreen(3, 3);
                                }
                                break;
                            case 19:
                                if (select) {
                                    // After the bracket, the next opponent is slot 1 of the new
                                    // round.
                                    awayTeam = cupTeams[cupRound][1];
                                    matchBackScreen = 19;
                                    setScreen(11, 2);
                                }
                                break;
                            case 20:
                                if (select) {
                                    switch (menuIndex) {
                                        case 0:
                                            // Confirming exit opens the credits screen, which ends
                                            // the game.
                                            setScreen(22, 1);
                                            break;
                                        case 1:
                                            setScreen(3, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                setScreen(3, 3);
                                break;
                            case 21:
                                if (select) {
                                    setScreen(3, 3);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
            }
            key = 127;
        } catch (Exception e) {}
    }

    /**
     * Moves the CPU rod one step so the holding man's left edge heads for pixel x, and returns
     * true only when it is exactly there. A reversal drops the speed to zero for one update and
     * restarts at 1 pixel, so an overshoot closes in by small steps.
     */
    private boolean moveCpuManTo(int x) {
        try {
            int man = holder[1];
            // MAN_SPACING[rod][man] * man works because all gaps on a rod are equal, giving 0, 38
            // or 76 pixels.
            int manX = (rodX[cpuRod] >> 3) + MAN_SPACING[cpuRod][man] * man;
            if (x == manX) {
                return true;
            }
            if (manX > x) {
                moveRod(cpuRod, 3, 1);
            } else if (manX < x) {
                moveRod(cpuRod, 1, 1);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the contact offset of a ball held by the human: the first man on rod holder[0] whose
     * 13-pixel sprite overlaps the 8-pixel ball gives ballPixelX - manX + 8, from 1 (ball at the
     * man's left) to 20, and 99 means no man touches it. Example: a ball at manX + 3 gives 11, a
     * straight kick.
     */
    private int hitOffset() {
        try {
            int ballRight = ballPixelX + 7;
            int rod = holder[0];
            int manX = rodX[rod] >> 3;
            for (int man = 0; man < MEN_PER_ROD[rod]; man++) {
                manX += MAN_SPACING[rod][man];
                if (ballRight >= manX && ballPixelX <= manX + 12) {
                    int offset = ballPixelX - (manX - 7);
                    offset++;
                    return offset;
                }
            }
            return 99;
        } catch (Exception e) {
            return 99;
        }
    }

    /**
     * While the human holds the ball, predicts where a kick at the current contact offset would
     * cross the CPU rod the ball is heading for, and slides that rod so the nearest man's point
     * meets it. Once aligned, cpuSelectRod resets the reaction delay, so the rod waits before
     * moving again. Power and aim are left out, since only the direction sets the crossing point.
     */
    private void cpuBlock() {
        try {
            int rod = cpuRodForBall();
            int offset = hitOffset();
            if (offset == 99) {
                return;
            }
            int dx = cpuAimSign * KICK_DX[offset];
            // The human kicks upward, so dy is negative; a cpuAimSign of -1 mirrors the predicted
            // x.
            int dy = -KICK_DY[offset];
            int best = 0;
            int bestDistance = 9999;
            // The prediction is made 7 pixels into the rod's band and converted to pixels.
            int target = projectX(ROD_BALL_Y[rod] + 1792, dx, dy) >> 8;
            // Each man's point is the rod's left edge plus 4 pixels plus the running spacing.
            int manX = (rodX[rod] >> 3) + 4;
            for (int man = 0; man < MEN_PER_ROD[rod]; man++) {
                manX += MAN_SPACING[rod][man];
                int distance = target - manX;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = manX;
                }
            }
            if (best == target) {
                cpuSelectRod(rod);
                return;
            }
            if (best < target) {
                moveRod(rod, 1, 1);
                return;
            }
            if (best > target) {
                moveRod(rod, 3, 1);
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Returns the group holding team index team, found by the first group start above it; indexes
     * from 210 up are group 10. Example: 100 is below GROUPS[5] = 110, so group 4.
     */
    private int groupOf(int team) {
        for (int i = 1; i < 11; i++) {
            if (team < GROUPS[i]) {
                return i - 1;
            }
        }
        return 10;
    }

    /**
     * Tries every aim in aimRange and keeps the one whose kick passes the human rod in front and
     * lands nearest to a man on the next CPU rod; it returns false when every aim is blocked.
     */
    private boolean findPass() {
        try {
            int targetRod = cpuRod + 1;
            // Human rod 6 is checked for kicks from CPU rods 2 and 3, and human rod 7 for kicks
            // from rods 0 and 1.
            int blockerRod = 6;
            if (cpuRod < 2) {
                blockerRod++;
            }
            passTarget = 99;
            bestPassDistance = 999999;
            for (int x = aimRange[0]; x < aimRange[1] + 1; x++) {
                // Contact offset for a holding man whose left edge is at x, as in hitOffset: ball
                // - x + 8.
                int offset = ballPixelX - (x - 7);
                offset++;
                int dx = KICK_DX[offset];
                int dy = KICK_DY[offset];
                int blockX = projectX(ROD_BALL_Y[blockerRod] + 1792, dx, dy);
                boolean blocked = false;
                // Man points in 1/256 pixel: rodX << 5 converts from 1/8 pixel and 1024 adds 4
                // pixels.
                int manX = (rodX[blockerRod] << 5) + 1024;
                for (int man = 0; man < MEN_PER_ROD[blockerRod]; man++) {
                    manX += MAN_SPACING[blockerRod][man] << 8;
                    // A kick is blocked when it crosses less than 4800 (about 18.8 pixels) left of
                    // a man's point or less than 4000 (about 15.6 pixels) right of it.
                    if (blockX < manX) {
                        if (manX - blockX < 4800) {
                            blocked = true;
                            break;
                        }
                    } else if (blockX - manX < 4000) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    int nearest = 999999;
                    int receiveX = projectX(ROD_BALL_Y[targetRod] + 1792, dx, dy);
                    // Receiver points sit 6 pixels into the rod (1536).
                    int receiverX = (rodX[targetRod] << 5) + 1536;
                    for (int man = 0; man < MEN_PER_ROD[targetRod]; man++) {
                        receiverX += MAN_SPACING[targetRod][man] << 8;
                        int distance = receiverX - receiveX;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        if (distance < nearest) {
                            nearest = distance;
                        }
                    }
                    // On equal distances the earlier aim stays, since only a strictly nearer
                    // receiver replaces it.
                    if (bestPassDistance > nearest) {
                        passTarget = x;
                        bestPassDistance = nearest;
                    }
                }
            }
            if (bestPassDistance == 999999) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Fills reachRange with the holding man's left-edge limits over the rod's travel, and aimRange
     * with the part of it where the man still touches the ball, left edges from ball - 12 to ball
     * + 7. Example: a ball at 60 with reach 30 to 80 gives aims 48 to 67.
     */
    private void computeReach() {
        try {
            int left = ballPixelX - 12;
            int right = ballPixelX + 7;
            int min = ROD_LIMITS[cpuRod][0] >> 3;
            int max = ROD_LIMITS[cpuRod][1] >> 3;
            int man = holder[1];
            int shift = MAN_SPACING[cpuRod][man] * man;
            reachRange[0] = min + shift;
            reachRange[1] = max + shift;
            if (reachRange[1] < right) {
                right = reachRange[1];
            }
            if (reachRange[0] > left) {
                left = reachRange[0];
            }
            aimRange[0] = left;
            aimRange[1] = right;
        } catch (Exception e) {}
    }

    /**
     * Looks for an aim whose kick crosses the goal line at pixels 43 to 77 and clears the human
     * rod 5 men and keeper. It returns the first such aim. When the human keeper is at or right of
     * its start position, aims are scanned from the right end first.
     */
    private boolean findShot() {
        try {
            int man = holder[1];
            int keeperX = rodX[4] >> 3;
            int keeperStart = ROD_START[4] >> 3;
            shotTarget = 99;
            for (int x = aimRange[0]; x < aimRange[1] + 1; x++) {
                int aim = x;
                // At exactly its start, the reversed scan applies only when the rod's first man
                // holds the ball.
                if (keeperX >= keeperStart && (man == 0 || keeperX > keeperStart)) {
                    aim = aimRange[1] - (x - aimRange[0]);
                }
                int offset = ballPixelX - (aim - 7);
                offset++;
                int dx = KICK_DX[offset];
                int dy = KICK_DY[offset];
                // 41216 is the bottom wall, where the home goal is tested.
                int goalX = projectX(41216, dx, dy);
                if (goalX > 11008 && goalX < 19712) {
                    int manX = (rodX[5] << 5) + 1024;
                    int defenderX = projectX(ROD_BALL_Y[5] + 1792, dx, dy);
                    boolean blocked = false;
                    for (int m = 0; m < 3; m++) {
                        manX += MAN_SPACING[5][m] << 8;
                        if (defenderX < manX) {
                            // Rod 5 blocks within 3500 (about 13.7 pixels) left of a man's point
                            // or 2300 (about 9 pixels) right of it; the keeper below blocks within
                            // 2048 (8 pixels) left or 1792 (7 pixels) right.
                            if (manX - defenderX < 3500) {
                                blocked = true;
                                break;
                            }
                        } else if (defenderX - manX < 2300) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        manX = (rodX[4] << 5) + 1024;
                        int keeperBallX = projectX(ROD_BALL_Y[4] + 1792, dx, dy);
                        if (keeperBallX < manX) {
                            if (manX - keeperBallX < 2048) {
                                blocked = true;
                            }
                        } else if (keeperBallX - manX < 1792) {
                            blocked = true;
                        }
                        if (!blocked) {
                            shotTarget = aim;
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the holding CPU man's left edge in pixels.
     */
    private void updateCpuManX() {
        try {
            int man = holder[1];
            cpuManX = (rodX[cpuRod] >> 3) + MAN_SPACING[cpuRod][man] * man;
        } catch (Exception e) {}
    }

    /**
     * Called when the ball reaches an end wall; it counts only between 11520 and 19200 (45 to 75
     * pixels), otherwise moveBall bounces the ball. A goal after time in a drawn cup match raises
     * the golden-goal banner instead of the goal banner. awayScored is true for the bottom wall.
     */
    private void checkGoal(boolean awayScored) {
        try {
            if (ballX > 11520 && ballX < 19200) {
                if (timeLeft < 0 && cupMatch && score[0] == score[1]) {
                    goldenGoal = true;
                    showMessage = true;
                } else {
                    goalScored = true;
                    showMessage = true;
                }
                playSound(7);
                if (awayScored) {
                    score[0]++;
                } else {
                    score[1]++;
                }
                // After an away goal the restart goes down, towards the home rods, and after a
                // home goal up.
                kickOffDown = awayScored;
                StringBuffer buffer = new StringBuffer();
                buffer.append("SKOR@");
                // A tens digit is added from 10 goals up; single digits keep the short form.
                if (score[1] > 9) {
                    buffer.append((char) (score[1] / 10 + 54));
                }
                buffer.append((char) (score[1] % 10 + 54));
                buffer.append('\\');
                if (score[0] > 9) {
                    buffer.append((char) (score[0] / 10 + 54));
                }
                buffer.append((char) (score[0] % 10 + 54));
                scoreText = buffer.toString();
            }
        } catch (Exception e) {}
    }

    /**
     * Picks the CPU rod that should play the ball from its y and direction: 3 when y is over the
     * first threshold, then 2, then 1, and 0 nearest the CPU goal. Example: a ball at y 100 moving
     * up is not over 115 but is over 65, so rod 2.
     */
    private int cpuRodForBall() {
        try {
            int direction = 0;
            int rod = 3;
            if (ballDY > 0) {
                direction = 1;
            }
            for (int i = 0; i < 3; i++) {
                if (ballPixelY > CPU_ROD_Y[direction][i]) {
                    return rod;
                }
                rod--;
            }
            return rod;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds the catch band the ball's y is in, then tests each man on that rod with a 3 by 3 pixel
     * box widened by his catching skill; the first man hit takes the ball, which glides to its
     * held spot over 2 to 5 updates. A ball in no band, or missing every man, stays loose.
     */
    private void checkCatch() {
        try {
            ballRow = 99;
            for (int i = 0; i < 8; i++) {
                if (ballY > ROD_BALL_Y[i] && ballY < ROD_BALL_Y[i] + 4096) {
                    ballRow = i;
                    break;
                }
            }
            if (ballRow == 99) {
                return;
            }
            int player = FIRST_PLAYER[ballRow];
            for (int man = 0; man < MEN_PER_ROD[ballRow]; man++) {
                // reach is control / 25 pixels, plus 1 with chance (control % 25) / 25, and 100
                // never gets the extra. Example: control 60 gives 2, or 3 two times in five.
                int control = playerStats[player][0];
                int left = (rodX[ballRow] >> 3) + MAN_SPACING[ballRow][man] * man + 5;
                int right = left + 2;
                int top = (ROD_BALL_Y[ballRow] >> 8) + 11;
                // CPU men's boxes start 1 pixel lower.
                if (player < 9) {
                    top++;
                }
                int bottom = top + 2;
                int reach = control / 25;
                if (control != 100 && random(25) < control % 25) {
                    reach++;
                }
                // True when the 8-pixel ball overlaps the widened box.
                if (ballPixelX > left - reach - 7 && ballPixelX <= right + reach && ballPixelY > top - reach - 7
                        && ballPixelY <= bottom + reach) {
                    holder[0] = ballRow;
                    holder[1] = man;
                    ballSettled = false;
                    // A CPU catch holds the ball 17 pixels into the band, below the man; a human
                    // catch holds it 1 pixel in, above him.
                    if (ballRow < 4) {
                        cpuHasBall = true;
                        cpuHoldTimer = 40;
                        targetY = ROD_BALL_Y[ballRow] + 4352;
                    } else {
                        if (autoSelect && ballRow >= 0 && ballRow < 8) {
                            selectedRod = ballRow;
                        }
                        targetY = ROD_BALL_Y[ballRow] + 256;
                    }
                    ballHeld = true;
                    ballStyle = 0;
                    resetAttackRod = false;
                    // The held x is the man's left edge plus 3 pixels, in 1/256 pixel.
                    targetX = (rodX[ballRow] + (MAN_SPACING[ballRow][man] * man << 3) << 5) + 768;
                    // Better control shortens the glide to 2 + 3 - (control >> 5) updates.
                    // Example: control 70 gives 3 and control 20 gives 5.
                    settleSteps = 2 + (3 - (playerStats[player][0] >> 5));
                    ballDX = (targetX - ballX) / settleSteps;
                    ballDY = (targetY - ballY) / settleSteps;
                    return;
                }
                player++;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Compares the two shirt colours by the sum of absolute RGB differences, where 160 or less
     * counts as a clash. Example: (240, 0, 0) against (208, 32, 0) differs by 64, a clash.
     */
    private boolean kitsClash() {
        try {
            if (Math.abs(kitColors[0][3][0] - kitColors[1][3][0]) + Math.abs(kitColors[0][3][1] - kitColors[1][3][1])
                    + Math.abs(kitColors[0][3][2] - kitColors[1][3][2]) > 160) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a kick on the CPU rod if it holds the ball and is not already kicking, and marks the
     * CPU busy; busy is dropped as soon as the ball is loose or not the CPU's.
     */
    private void cpuKick() {
        try {
            if (!kicking[cpuRod] && cpuHasBall) {
                kicking[cpuRod] = true;
                kickTimer[cpuRod] = 2;
                cpuBusy = true;
            }
            if (!ballHeld || !cpuHasBall) {
                cpuBusy = false;
            }
        } catch (Exception e) {}
    }

    /**
     * Runs the CPU each update in two halves: when not busy it picks a state from who holds the
     * ball and which rod it is near, then, once cpuDelay is below zero, it performs that state's
     * action. States 1 to 3 defend a loose or human ball, 11 to 13 shoot, 14 to 20 dribble, 25 to
     * 27 pass and 30 returns the front rod.
     */
    private void updateCpu() {
        try {
            if (cpuHoldTimer > 0) {
                cpuHoldTimer--;
            }
            int rod = cpuRodForBall();
            cpuMoodTimer--;
            // Every 41 updates the aim sign is drawn again: -1 when a random 0 to 100 exceeds the
            // rod's skill. Example: skill 70 gives -1 with chance 30/101.
            if (cpuMoodTimer < 0) {
                cpuMoodTimer = 40;
                cpuAimSign = 1;
                if (random(101) > cpuRodSkill[rod]) {
                    cpuAimSign = -1;
                }
            }
            if (!cpuBusy) {
                if (!ballHeld) {
                    // Loose ball: the keeper tracks it in state 1 while the ball is near rod 0,
                    // other rods track it in state 2, with a reaction delay only on first picking
                    // a rod; a pending front-rod reset goes first.
                    if (cpuState != 1) {
                        if (cpuState == 2) {
                            if (rod == 0) {
                                cpuState = 1;
                                cpuDelay = 0;
                                cpuRod = rod;
                            }
                            if (cpuRod != rod) {
                                cpuDelay = 0;
                                cpuRod = rod;
                            }
                        } else if (resetAttackRod) {
                            cpuState = 30;
                            cpuRod = rod;
                        } else {
                            cpuState = 2;
                            cpuSelectRod(rod);
                        }
                    } else if (rod > 0) {
                        cpuState = 2;
                        cpuSelectRod(rod);
                    }
                } else if (cpuHasBall) {
                    // CPU ball, settled: the front rod tries a shot, other rods except the keeper
                    // dribble one time in three, and the rest pass. Plans already in states 11 to
                    // 28 are left to finish.
                    if (ballSettled) {
                        if (rod == 3) {
                            if (cpuState < 11 || cpuState > 28) {
                                cpuState = 11;
                                cpuDelay = 0;
                                cpuRod = rod;
                            }
                        } else if (cpuState < 14 || cpuState > 28) {
                            if (random(6) < 2 && rod != 0) {
                                cpuState = 15;
                                cpuDelay = 0;
                                cpuRod = rod;
                            } else {
                                cpuState = 25;
                                cpuDelay = 0;
                                cpuRod = rod;
                            }
                        }
                    } else {
                        // The ball is still gliding; state 4 has no action and waits.
                        cpuState = 4;
                        cpuDelay = 0;
                        cpuRod = rod;
                    }
                } else {
                    // The human holds the ball, so the CPU blocks.
                    cpuState = 3;
                }
            }
            cpuDelay--;
            if (cpuDelay < 0) {
                switch (cpuState) {
                    case 1:
                        {
                            // keeper follows the ball's line
                            int keeperX = (rodX[0] << 5) + 1024;
                            // Compares the keeper's point with the ball's crossing 10 pixels into
                            // its band and moves one step towards it.
                            int ballAtKeeper = projectX(ROD_BALL_Y[0] + 2560, ballDX, ballDY);
                            if (keeperX < ballAtKeeper) {
                                moveRod(cpuRod, 1, 1);
                                break;
                            }
                            if (keeperX > ballAtKeeper) {
                                moveRod(cpuRod, 3, 1);
                            }
                            break;
                        }
                    case 2:
                        {
                            int bestDistance = 9999;
                            int best = 0;
                            // Tracks the loose ball by its projected crossing of the rod and moves
                            // the nearest man towards it. Example: a rod at 20 pixels gives points
                            // 24, 62 and 100, and a crossing at 70 picks 62 and moves right.
                            int target = projectX(ROD_BALL_Y[cpuRod] + 1792, ballDX, ballDY) >> 8;
                            int manX = (rodX[cpuRod] >> 3) + 4;
                            for (int man = 0; man < MEN_PER_ROD[cpuRod]; man++) {
                                manX += MAN_SPACING[cpuRod][man];
                                int distance = target - manX;
                                if (distance < 0) {
                                    distance = -distance;
                                }
                                if (distance < bestDistance) {
                                    bestDistance = distance;
                                    best = manX;
                                }
                            }
                            if (best < target) {
                                moveRod(cpuRod, 1, 1);
                                break;
                            }
                            if (best > target) {
                                moveRod(cpuRod, 3, 1);
                            }
                            break;
                        }
                    case 3:
                        {
                            cpuBlock();
                            // After blocking, the keeper drifts back to its start using speed slot
                            // 2.
                            int distance = (rodX[0] >> 3) - (ROD_START[0] >> 3);
                            if (distance != 0) {
                                if (distance > 0) {
                                    moveRod(0, 3, 2);
                                    break;
                                }
                                moveRod(0, 1, 2);
                            }
                            break;
                        }
                    case 11:
                        shotTarget = 99;
                        computeReach();
                        // No clear shot, so the CPU dribbles instead.
                        if (!findShot()) {
                            cpuState = 15;
                            break;
                        }
                        cpuState = 12;
                        break;
                    case 12:
                        if (moveCpuManTo(shotTarget)) {
                            cpuState = 13;
                        }
                        break;
                    case 13:
                        cpuKick();
                        break;
                    case 14:
                        // A random aim inside aimRange; from the front rod it becomes a shot,
                        // elsewhere a plain kick.
                        passTarget = aimRange[0] + random(aimRange[1] - aimRange[0]);
                        cpuState = 27;
                        if (rod == 3) {
                            cpuState = 12;
                            shotTarget = passTarget;
                        }
                        break;
                    case 15:
                        // Enough dribbles: pick an aim and kick.
                        if (dribbleCount > dribbleLimit) {
                            cpuState = 14;
                            break;
                        }
                        updateCpuManX();
                        computeReach();
                        canMoveRight = false;
                        canMoveLeft = false;
                        // The man can go left if his left edge can reach 15 pixels left of the
                        // ball, and right if it can reach 8 pixels right of it.
                        if (reachRange[0] < ballPixelX - 15) {
                            canMoveLeft = true;
                        }
                        if (reachRange[1] > ballPixelX + 8) {
                            canMoveRight = true;
                        }
                        // The first man on a rod prefers the left; if he cannot go there, the
                        // front rod marks itself for reset and goes right, while other rods kick
                        // from 2 pixels right of the ball.
                        if (holder[1] == 0) {
                            if (!canMoveLeft) {
                                if (rod == 3) {
                                    resetAttackRod = true;
                                    cpuState = 18;
                                    break;
                                }
                                cpuState = 20;
                                dribbleTarget = ballPixelX + 2;
                                break;
                            }
                            cpuState = 16;
                            break;
                        }
                        // A middle man, or the front rod's first man, picks a side at random when
                        // both are open, else the open one, going left when neither is.
                        if (holder[1] != 2 && (rod != 3 || holder[1] != 1)) {
                            if (canMoveRight) {
                                if (canMoveLeft) {
                                    cpuState = 16 + 2 * random(2);
                                    break;
                                }
                                cpuState = 18;
                                break;
                            }
                            cpuState = 16;
                            break;
                        }
                        // The last man on a rod prefers the right; if he cannot go there, the
                        // front rod goes left and marks itself for reset, while other rods kick
                        // from 8 pixels left of the ball.
                        if (!canMoveRight) {
                            if (rod == 3) {
                                resetAttackRod = true;
                                cpuState = 16;
                                break;
                            }
                            cpuState = 20;
                            dribbleTarget = ballPixelX - 8;
                            break;
                        }
                        cpuState = 18;
                        break;
                    case 16:
                        updateCpuManX();
                        // State 16 parks the man's left edge 15 pixels left of the ball, clear of
                        // it; state 17 starts the kick and, past timer 12, slides the rod right so
                        // the man meets the ball while moving and updateKick flicks it. States 18
                        // and 19 mirror this from the right.
                        if (moveCpuManTo(ballPixelX - 15)) {
                            cpuState = 17;
                            dribbleCount++;
                        }
                        break;
                    case 17:
                        cpuKick();
                        if (kickTimer[cpuRod] > 12) {
                            moveRod(cpuRod, 1, 1);
                        }
                        break;
                    case 18:
                        updateCpuManX();
                        if (moveCpuManTo(ballPixelX + 8)) {
                            cpuState = 19;
                            dribbleCount++;
                        }
                        break;
                    case 19:
                        cpuKick();
                        if (kickTimer[cpuRod] > 12) {
                            moveRod(cpuRod, 3, 1);
                        }
                        break;
                    case 20:
                        // Moves to dribbleTarget, then makes an ordinary kick in state 27.
                        if (moveCpuManTo(dribbleTarget)) {
                            cpuState = 27;
                        }
                        break;
                    case 25:
                        passTarget = 99;
                        computeReach();
                        // With no open pass the CPU kicks from where it stands.
                        if (!findPass()) {
                            cpuState = 27;
                            break;
                        }
                        cpuState = 26;
                        break;
                    case 26:
                        if (moveCpuManTo(passTarget)) {
                            cpuState = 27;
                        }
                        break;
                    case 27:
                        cpuKick();
                        break;
                    case 30:
                        {
                            // Brings the front rod back to its start, and the reset flag clears
                            // once it is there.
                            int distance = (rodX[3] >> 3) - (ROD_START[3] >> 3);
                            if (distance != 0) {
                                if (distance > 0) {
                                    moveRod(3, 3, 1);
                                    break;
                                }
                                moveRod(3, 1, 1);
                                break;
                            }
                            resetAttackRod = false;
                            break;
                        }
                    case 99:
                        // Clears the CPU flags and idles in state 0, which has no action.
                        cpuBusy = false;
                        cpuHasBall = false;
                        cpuState = 0;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Returns a sideways correction to add to KICK_DX[offset] for a kick by man player from rod
     * rod. A front-rod kick that would just miss the goal mouth is bent in, and other kicks are
     * bent towards the nearest teammate on the rods ahead, by at most 2 pixels per 25 accuracy and
     * never past that teammate.
     */
    private int aimOffset(int offset, int player, int power, int rod) {
        try {
            int direction = 1;
            if (player < 9) {
                direction = -1;
            }
            int accuracy = playerStats[player][2];
            // error is accuracy / 25, plus 1 with chance (accuracy % 25) / 25, and maxShift is
            // that many 2-pixel steps in 1/256 pixel. Example: accuracy 80 gives 3, or 4 one time
            // in five, so 6 or 8 pixels.
            int error = accuracy / 25;
            if (accuracy != 100 && random(25) < accuracy % 25) {
                error++;
            }
            int maxShift = error << 9;
            int dx = KICK_DX[offset];
            // dy is positive for the home side and negative for the CPU, matching the sign of
            // distance below, so distance * dx / dy is the sideways travel to the target line.
            int dy = KICK_DY[offset] * direction;
            int count = TARGET_COUNT[rod];
            // line is 0 for a keeper rod up to 3 for a front rod; side is 0 for CPU rods and 4 for
            // home rods.
            int line = rod & 3;
            int side = rod >> 2 << 2;
            if (line == 3) {
                // striker: bend the shot towards the goal mouth
                int distance;
                // Home front rods aim at the top wall (768) and CPU front rods at the bottom wall
                // (41216).
                if (side == 4) {
                    distance = ballY - 768;
                } else {
                    distance = ballY - 41216;
                }
                int shift = distance * dx / dy;
                int goalX = ballX + shift;
                // Adding dy * maxShift / distance to dx moves the crossing by exactly maxShift, so
                // a kick landing left of 45 pixels but within reach of 46 is bent in; the right
                // edge mirrors this. Example: maxShift 1536 (6 pixels) moves a crossing at 42
                // pixels to 48.
                if (goalX < 11520 && goalX + maxShift > 11776) {
                    return dy * maxShift / distance;
                }
                if (goalX > 19200 && goalX - maxShift < 19456) {
                    return dy * maxShift * -1 / distance;
                }
                return 0;
            }
            int perRod = 2;
            int filled = 0;
            // Targets are the men on the rods ahead, front rod first with its two men, then three
            // per rod; each point is 6 pixels into a man and 7 pixels into the band.
            for (int r = 3; r > 0; r--) {
                if (line < r) {
                    for (int m = 0; m < perRod; m++) {
                        targetXs[filled] = (rodX[r + side] << 5) + (MAN_SPACING[r + side][m] * m + 6 << 8);
                        targetYs[filled] = ROD_BALL_Y[r + side] + 1792;
                        filled++;
                    }
                    perRod = 3;
                }
            }
            int sign = 1;
            int nearest = 99999;
            int nearestDistance = 9999;
            // Only the first TARGET_COUNT[rod] entries belong to this rod; the nearest crossing
            // wins and sign bends the kick towards it.
            for (int t = 0; t < count; t++) {
                int distance = ballY - targetYs[t];
                int shift = distance * dx / dy;
                int miss = ballX + shift - targetXs[t];
                int abs = Math.abs(miss);
                if (abs < nearest) {
                    nearest = abs;
                    if (miss < 0) {
                        sign = 1;
                    } else {
                        sign = -1;
                    }
                    nearestDistance = distance;
                }
            }
            // The correction never goes past the chosen teammate.
            if (nearest < maxShift) {
                maxShift = nearest;
            }
            return dy * (sign * maxShift) / nearestDistance;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Picks the human rod for a ball moving up or down faster than 50 (about 0.2 pixels per
     * update): 4, the keeper rod, when y is over the first threshold, else 5, 6 or 7. Slower
     * balls, including sideways flicks whose dy is exactly 50, keep the selection. Example: moving
     * up at y 120 is not over 151 or 131 but is over 87, so rod 6.
     */
    private void autoSelectRod() {
        try {
            int direction = 0;
            if (ballDY > 50) {
                direction = 1;
            } else if (ballDY >= -50) {
                return;
            }
            selectedRod = 4;
            for (int i = 0; i < 3; i++) {
                if (ballPixelY > ROD_SWITCH_Y[direction][i]) {
                    return;
                }
                selectedRod++;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Soft keys and the '5' and '7' keys are mapped first. A game action for the same code
     * overrides them. heldKeyCode remembers the raw code so that only releasing this key clears it.
     */
    public void keyPressed(int keyCode) {
        try {
            heldKeyCode = keyCode;
            // -6 and -7 are the FullCanvas soft-key codes; -6 becomes 6 (back or pause) and -7
            // becomes 5 (select or kick).
            if (keyCode == -6) {
                key = 6;
            } else if (keyCode == -7) {
                key = 5;
            }
            switch (keyCode) {
                case KEY_NUM5:
                    key = 5;
                    break;
                case KEY_NUM7:
                    key = 7;
                    break;
                default:
                    break;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 0;
                    break;
                case LEFT:
                    key = 3;
                    break;
                case RIGHT:
                    key = 1;
                    break;
                case DOWN:
                    key = 2;
                    break;
                case FIRE:
                    key = 5;
                    break;
                default:
                    break;
            }
            // 126 records an unmapped key: the title and credits screens react to any key, while
            // the match and menu switches ignore it.
            if (key == 127) {
                key = 126;
            }
        } catch (Exception e) {}
    }

    /**
     * Clears the pending key only for the key last pressed, and stops the human rod's acceleration
     * so the next press starts slow.
     */
    public void keyReleased(int keyCode) {
        try {
            if (keyCode == heldKeyCode) {
                key = 127;
                rodSpeed[0] = 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Resolves a kick by the holding rod once its timer passes 10: the first man overlapping the
     * ball sets the contact offset, and the ball leaves in the KICK_DX and KICK_DY direction, with
     * speed from the man's strength and aim from aimOffset. If the rod is moving while the timer
     * is past 12 the kick becomes a sideways flick. With no overlap nothing happens and the test
     * repeats next update.
     */
    private void updateKick(int rod) {
        try {
            int direction = 1;
            int side = 0;
            // CPU rods kick down (direction -1) and read the CPU speed slot.
            if (rod < 4) {
                direction = -1;
                side = 1;
            }
            int spin = 0;
            if (kicking[rod] && rod == holder[0]) {
                if (kickTimer[rod] > 12 && kicking[rod]) {
                    if (rodSpeed[side] < 0) {
                        spin = -1;
                    } else if (rodSpeed[side] > 0) {
                        spin = 1;
                    }
                }
                if (kickTimer[rod] > 10) {
                    int power = 0;
                    int offset = 99;
                    int aim = 0;
                    int player = FIRST_PLAYER[rod];
                    int manX = rodX[rod] >> 3;
                    int ballLeft = ballPixelX;
                    int ballRight = ballLeft + 7;
                    int man = 0;
                    while (man < MEN_PER_ROD[rod]) {
                        // power is 2 * (4 + bonus + 0 or 1), where bonus is strength / 20 plus 1
                        // with chance (strength % 20) / 20. Example: strength 70 gives 14 to 18.
                        int strength = playerStats[player][1];
                        int bonus = strength / 20;
                        if (strength != 100 && random(20) < strength % 20) {
                            bonus++;
                        }
                        power = 2 * (4 + bonus + random(2));
                        manX += MAN_SPACING[rod][man];
                        // Skips men whose 13 pixels miss the 8-pixel ball.
                        if (ballRight < manX || ballLeft > manX + 12) {
                            player++;
                            man++;
                            continue;
                        }
                        offset = ballLeft - (manX - 7);
                        offset++;
                        // Contact ends CPU possession before the ball moves.
                        cpuHasBall = false;
                        if (rod > 3) {
                            aim = aimOffset(offset, player, power, selectedRod);
                        } else {
                            aim = aimOffset(offset, player, power, cpuRod);
                        }
                        break;
                    }
                    if (offset != 99) {
                        if (spin == 0) {
                            // A kick's forward speed is power * KICK_DY in 1/256 pixel. Example:
                            // power 16 at offset 11 gives dy -1600 for the home side, 6.25 pixels
                            // per update up.
                            ballDY = -(direction * power * KICK_DY[offset]);
                            ballDX = power * KICK_DX[offset];
                            ballDX += power * aim;
                            // Strikers (men 7, 8, 16 and 17) make a fireball one time in three;
                            // otherwise the kick becomes a raised ball one time in five, for 4 to
                            // 11 painted frames.
                            if (player != 7 && player != 8 && player <= 15 || random(3) != 0) {
                                if (random(5) == 0) {
                                    ballStyle = 3;
                                    ballStyleTimer = 4 + random(8);
                                }
                            } else {
                                ballStyle = 1;
                            }
                            ballHeld = false;
                            playSound(6);
                            idleSeconds = 0;
                            dribbleCount = 0;
                            // A full kick resets dribbling and draws a new limit of random(4) +
                            // cpuSkill / 75, 1 to 4 at the default 80.
                            dribbleLimit = random(4) + cpuSkill / 75;
                            return;
                        }
                        // a moving rod flicks the ball sideways
                        if (player != 0 && player != 7 && player != 8 && player != 9 && player < 16
                                && random(3) == 0) {
                            ballStyle = 2;
                            if (spin == -1) {
                                ballStyleTimer = 0;
                            } else {
                                ballStyleTimer = 1;
                            }
                        }
                        // The flick nearly stops forward travel (50 in 1/256 pixel) and sends the
                        // ball sideways at 100 * power. Example: power 16 gives 1600, 6.25 pixels
                        // per update.
                        ballDY = 50 * direction;
                        ballDX = 100 * spin * power;
                        ballHeld = false;
                        playSound(6);
                        idleSeconds = 0;
                    }
                    return;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Draws s with the bitmap font: each byte 54 to 95 selects glyph byte - 54 at x offset 4 *
     * index in the 168-pixel strip, drawn as 4 by 5 ARGB 4444 pixels with transparency, and other
     * bytes are skipped without moving. Most glyphs advance 4 pixels; three codes advance 2 and
     * five advance 5.
     */
    private void drawText(DirectGraphics graphics, String s, int x, int y) {
        try {
            if (s.length() > 0) {
                byte[] bytes = s.getBytes();
                for (int i = 0; i < s.length(); i++) {
                    if (bytes[i] > 53 && bytes[i] < 96) {
                        graphics.drawPixels(fontPixels, true, bytes[i] - 54 << 2, 168, x, y, 4, 5, 0, 4444);
                        x += 4;
                        // narrow and wide glyphs
                        switch (bytes[i]) {
                            case 64:
                            case 73:
                            case 93:
                                x -= 2;
                                break;
                            case 77:
                            case 78:
                            case 81:
                            case 86:
                            case 87:
                                x++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
        } catch (Exception e) {}
    }

    /**
     * Unpacks 105 bytes, most significant bit first, into the 840-pixel font strip: set bits
     * become -1 (all channels full) and clear bits stay 0, drawn transparent.
     */
    private void loadFont() {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/dat/font_s40.png");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            fontPixels = new short[840];
            byte[] bits = new byte[105];
            stream.read(bits);
            stream.close();
            int pixel = 0;
            for (int i = 0; i < 105; i++) {
                for (int bit = 7; bit >= 0; bit--) {
                    if ((bits[i] & 1 << bit) != 0) {
                        fontPixels[pixel] = -1;
                    }
                    pixel++;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Builds the standard reflected CRC-32 table for polynomial 0xEDB88320, as PNG chunk CRCs use.
     */
    private void buildCrcTable() {
        try {
            for (int i = 0; i < 256; i++) {
                long value = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1L) == 1L) {
                        value = 0xedb88320L ^ value >> 1;
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[i] = value;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Speed is in 1/8 pixel per update, kept separately for each side (0 human, 1 CPU, 2 the CPU
     * keeper going back to its start while another CPU rod blocks). It goes 8, 12, 16, 20, 24,
     * then rises by 2 to a cap of 56, which is 1 to 7 pixels. Reversing first
     * drops it to 0 for one update. Hitting a limit clamps the rod and stops it.
     */
    private void moveRod(int rod, int direction, int side) {
        try {
            switch (direction) {
                case 1:
                    if (rodSpeed[side] < 0) {
                        rodSpeed[side] = 0;
                    } else {
                        if (rodSpeed[side] < 24) {
                            if (rodSpeed[side] == 0) {
                                rodSpeed[side] = 8;
                            } else {
                                rodSpeed[side] = rodSpeed[side] + 4;
                            }
                        } else {
                            rodSpeed[side] = rodSpeed[side] + 2;
                        }
                        if (rodSpeed[side] > 56) {
                            rodSpeed[side] = 56;
                        }
                    }
                    rodX[rod] = rodX[rod] + rodSpeed[side];
                    if (rodX[rod] > ROD_LIMITS[rod][1]) {
                        rodX[rod] = ROD_LIMITS[rod][1];
                        rodSpeed[side] = 0;
                    }
                    // rodPixelX follows every move, for drawing and hit tests.
                    rodPixelX[rod] = rodX[rod] >> 3;
                    break;
                case 3:
                    if (rodSpeed[side] > 0) {
                        rodSpeed[side] = 0;
                    } else {
                        if (rodSpeed[side] > -24) {
                            if (rodSpeed[side] == 0) {
                                rodSpeed[side] = -8;
                            } else {
                                rodSpeed[side] = rodSpeed[side] - 4;
                            }
                        } else {
                            rodSpeed[side] = rodSpeed[side] - 2;
                        }
                        if (rodSpeed[side] < -56) {
                            rodSpeed[side] = -56;
                        }
                    }
                    rodX[rod] = rodX[rod] + rodSpeed[side];
                    if (rodX[rod] < ROD_LIMITS[rod][0]) {
                        rodX[rod] = ROD_LIMITS[rod][0];
                        rodSpeed[side] = 0;
                    }
                    rodPixelX[rod] = rodX[rod] >> 3;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    // recolours the player PNG palettes for each man and fixes the palette CRC
    private void buildPlayerImages() {
        try {
            for (int team = 0; team < 2; team++) {
                InputStream resourceAsStream = new Object().getClass()
                        .getResourceAsStream("/png/players_" + team + "_s40.png");
                // Each team's PNG is read whole into a buffer that is patched and decoded nine
                // times, once per man; team 0 gives men 0 to 8 and team 1 men 9 to 17.
                byte[] data = new byte[PLAYER_IMAGE_SIZES[team]];
                resourceAsStream.read(data, 0, PLAYER_IMAGE_SIZES[team]);
                // Kit shades 0 and 1 go to bytes 107 to 112 and shades 2 to 5 to bytes 131 to 142,
                // the same for all nine men of a team.
                int pos = 107;
                for (int shade = 0; shade < 2; shade++) {
                    for (int c = 0; c < 3; c++) {
                        data[pos++] = (byte) kitColors[team][shade][c];
                    }
                }
                int pos2 = 131;
                for (int shade = 2; shade < 6; shade++) {
                    for (int c = 0; c < 3; c++) {
                        data[pos2++] = (byte) kitColors[team][shade][c];
                    }
                }
                for (int player = team * 9; player < team * 9 + 9; player++) {
                    // Each man's two skin shades overwrite bytes 125 to 130.
                    int skinPos = 125;
                    for (int shade = 0; shade < 2; shade++) {
                        for (int c = 0; c < 3; c++) {
                            data[skinPos++] = (byte) SKIN_COLORS[skinColor[player]][shade][c];
                        }
                    }
                    if (hairColor[player] < 5) {
                        data[113] = (byte) HAIR_COLORS[hairColor[player]][0][0];
                        data[114] = (byte) HAIR_COLORS[hairColor[player]][0][1];
                        data[115] = (byte) HAIR_COLORS[hairColor[player]][0][2];
                        int hairPos = 119;
                        for (int shade = 1; shade < 3; shade++) {
                            for (int c = 0; c < 3; c++) {
                                data[hairPos++] = (byte) HAIR_COLORS[hairColor[player]][shade][c];
                            }
                        }
                    } else {
                        // Hair values 5 and up copy skin shade 0 into the first hair slot and skin
                        // shade 1 into the other two.
                        data[113] = data[125];
                        data[114] = data[126];
                        data[115] = data[127];
                        data[119] = data[122] = data[128];
                        data[120] = data[123] = data[129];
                        data[121] = data[124] = data[130];
                    }
                    // PNG chunk CRC over bytes 97 to 148 (chunk type and data), written big-endian
                    // to bytes 149 to 152; the sign extension of data[i] does not matter because
                    // only the low 8 bits index the table.
                    long crc = 4294967295L;
                    for (int i = 97; i < 149; i++) {
                        crc = crcTable[(int) ((crc ^ data[i]) & 0xffL)] ^ crc >> 8;
                    }
                    long value = crc ^ 0xffffffffL;
                    data[149] = (byte) ((value & 0xff000000L) >> 24);
                    data[150] = (byte) ((value & 0xff0000L) >> 16);
                    data[151] = (byte) ((value & 0xff00L) >> 8);
                    data[152] = (byte) (value & 0xffL);
                    // Each man's image is decoded from the buffer as patched for him.
                    playerImages[player] = Image.createImage(data, 0, PLAYER_IMAGE_SIZES[team]);
                }
                resourceAsStream.close();
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Chooses nine men per side from the loaded squads, fills playerStats, skin and hair, averages
     * the CPU rod skills, then reads both teams' kit records from /dat/team.dat and settles shirt,
     * trim and shade colours, avoiding a clash.
     */
    private void setupTeams() {
        try {
            // lineup[i] is the squad row for man i, and 255 marks a slot not yet filled; men 0, 7
            // and 8 (away) and 9, 16 and 17 (home) come from fixed rows.
            int[] defaults = {0, 2, 3, 4, 7, 8, 9, 12, 13, 15, 19, 18, 17, 24, 23, 22, 28, 27};
            int[] lineup = {0, 255, 255, 255, 255, 255, 255, 12, 13, 15, 255, 255, 255, 255, 255, 255, 28, 27};
            // Two passes place three squad players per side: rows 2 to 4 into slots 1 to 3, then
            // rows 7 to 9 into slots 4 to 6. The first takes the slot named by his position; the
            // second takes his own slot if free, else the one before or the middle slot, and the
            // third the first free of the three, else the last.
            for (int i = 0; i < 2; i++) {
                int rowShift = i * 3;
                int squadShift = i * 5;
                for (int team = 0; team < 2; team++) {
                    int base = team * 9;
                    int squadBase = team * 15;
                    lineup[base + squad[squadBase + 2 + squadShift][0]] = squadBase + 2 + squadShift;
                    if (lineup[base + squad[squadBase + 3 + squadShift][0]] == 255) {
                        lineup[base + squad[squadBase + 3 + squadShift][0]] = squadBase + 3 + squadShift;
                    } else if (squad[squadBase + 3 + squadShift][0] >= 2 + rowShift) {
                        lineup[base + squad[squadBase + 3 + squadShift][0] - 1] = squadBase + 3 + squadShift;
                    } else {
                        lineup[base + 2 + rowShift] = squadBase + 3 + squadShift;
                    }
                    if (lineup[base + 1 + rowShift] == 255) {
                        lineup[base + 1 + rowShift] = squadBase + 4 + squadShift;
                    } else if (lineup[base + 2 + rowShift] == 255) {
                        lineup[base + 2 + rowShift] = squadBase + 4 + squadShift;
                    } else {
                        lineup[base + 3 + rowShift] = squadBase + 4 + squadShift;
                    }
                }
            }
            // Slots still empty take default rows.
            for (int i = 0; i < 18; i++) {
                if (lineup[i] == 255) {
                    lineup[i] = defaults[i];
                }
            }
            // Only the away side's two three-man rods have their outer men swapped, reversing
            // their left-to-right order.
            for (int i = 0; i < 2; i++) {
                int rowShift = i * 3;
                int swap = lineup[1 + rowShift];
                lineup[1 + rowShift] = lineup[3 + rowShift];
                lineup[3 + rowShift] = swap;
            }
            for (int i = 0; i < 9; i++) {
                skinColor[i] = (byte) squad[lineup[i]][1];
                hairColor[i] = (byte) squad[lineup[i]][2];
                // CPU stats are scaled by difficulty while the home side keeps raw values.
                // Example: 90 becomes 45 on the first level and 60 on the second.
                playerStats[i][0] = (byte) (squad[lineup[i]][3] * 100 / difficultyScale[difficulty]);
                playerStats[i][1] = (byte) (squad[lineup[i]][5] * 100 / difficultyScale[difficulty]);
                playerStats[i][2] = (byte) (squad[lineup[i]][4] * 100 / difficultyScale[difficulty]);
            }
            // Rod skills are plain averages over the rod's men and their three stats.
            cpuRodSkill[0] = (playerStats[0][0] + playerStats[0][1] + playerStats[0][2]) / 3;
            cpuRodSkill[1] = (playerStats[1][0] + playerStats[1][1] + playerStats[1][2] + playerStats[2][0]
                    + playerStats[2][1] + playerStats[2][2] + playerStats[3][0] + playerStats[3][1]
                    + playerStats[3][2]) / 9;
            cpuRodSkill[2] = (playerStats[4][0] + playerStats[4][1] + playerStats[4][2] + playerStats[5][0]
                    + playerStats[5][1] + playerStats[5][2] + playerStats[6][0] + playerStats[6][1]
                    + playerStats[6][2]) / 9;
            cpuRodSkill[3] = (playerStats[7][0] + playerStats[7][1] + playerStats[7][2] + playerStats[8][0]
                    + playerStats[8][1] + playerStats[8][2]) / 6;
            for (int i = 9; i < 18; i++) {
                skinColor[i] = (byte) squad[lineup[i]][1];
                hairColor[i] = (byte) squad[lineup[i]][2];
                playerStats[i][0] = squad[lineup[i]][3];
                playerStats[i][1] = squad[lineup[i]][5];
                playerStats[i][2] = squad[lineup[i]][4];
            }
            playerRodSkill[0] = (playerStats[9][0] + playerStats[9][1] + playerStats[9][2]) / 3;
            playerRodSkill[1] = (playerStats[10][0] + playerStats[10][1] + playerStats[10][2] + playerStats[11][0]
                    + playerStats[11][1] + playerStats[11][2] + playerStats[12][0] + playerStats[12][1]
                    + playerStats[12][2]) / 9;
            playerRodSkill[2] = (playerStats[13][0] + playerStats[13][1] + playerStats[13][2] + playerStats[14][0]
                    + playerStats[14][1] + playerStats[14][2] + playerStats[15][0] + playerStats[15][1]
                    + playerStats[15][2]) / 9;
            playerRodSkill[3] = (playerStats[16][0] + playerStats[16][1] + playerStats[16][2] + playerStats[17][0]
                    + playerStats[17][1] + playerStats[17][2]) / 6;
            short[][] homeKit = new short[2][3];
            short[][] awayKit = new short[2][3];
            int[] trim = new int[2];
            try {
                InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/dat/team.dat");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                int team = 0;
                // Records are read in file order: skip to the earlier team's leading byte, read
                // six bytes, then skip forward to the later one. homeKit and awayKit index 0 is
                // the home team and 1 the away team, while trim is indexed the other way, 1 for
                // home.
                if (teamOffsets[homeTeam] > teamOffsets[awayTeam]) {
                    team = 1;
                    stream.skip(teamOffsets[awayTeam] - 1);
                } else {
                    stream.skip(teamOffsets[homeTeam] - 1);
                }
                for (int i = 0; i < 2; i++) {
                    // Record layout: a leading trim byte, the two-byte squad offset, then three
                    // bytes holding six 4-bit colour values, home kit RGB then away kit RGB, each
                    // scaled by 16.
                    trim[team + 1 & 1] = stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    int colors1 = stream.readUnsignedByte();
                    homeKit[team][0] = (short) (colors1 & 0xf0);
                    homeKit[team][1] = (short) ((colors1 & 0xf) << 4);
                    int colors2 = stream.readUnsignedByte();
                    homeKit[team][2] = (short) (colors2 & 0xf0);
                    awayKit[team][0] = (short) ((colors2 & 0xf) << 4);
                    int colors3 = stream.readUnsignedByte();
                    awayKit[team][1] = (short) (colors3 & 0xf0);
                    awayKit[team][2] = (short) ((colors3 & 0xf) << 4);
                    if (team == 0) {
                        team++;
                        // Six bytes were just read, so this skip lands on the other record's
                        // leading byte.
                        stream.skip(teamOffsets[awayTeam] - teamOffsets[homeTeam] - 6);
                    } else {
                        team--;
                        stream.skip(teamOffsets[homeTeam] - teamOffsets[awayTeam] - 6);
                    }
                }
                stream.close();
            } catch (Exception e) {}
            // Kit index 1 gets the home team's colour and 0 the away team's, matching the player
            // strips.
            for (int i = 0; i < 3; i++) {
                kitColors[1][3][i] = homeKit[0][i];
                kitColors[0][3][i] = homeKit[1][i];
            }
            // switch to the away kit, then to default kits, if the colours are too close
            if (kitsClash()) {
                for (int i = 0; i < 3; i++) {
                    kitColors[0][3][i] = awayKit[1][i];
                }
                if (kitsClash()) {
                    for (int team = 1; team >= 0; team--) {
                        for (int c = 0; c < 3; c++) {
                            kitColors[team][3][c] = DEFAULT_KITS[team][c];
                        }
                    }
                }
            }
            // A trimmed kit gets black trim on a light shirt (RGB sum over 384) and white on a
            // dark one; trim 1 colours shades 2 and 5, trim 2 shades 2 and 4.
            int trimColor = 0;
            for (int team = 0; team < 2; team++) {
                if (trim[team] > 0) {
                    if (kitColors[team][3][0] + kitColors[team][3][1] + kitColors[team][3][2] > 384) {
                        trimColor = 0;
                    } else {
                        trimColor = 255;
                    }
                }
                for (int c = 0; c < 3; c++) {
                    if (trim[team] > 0) {
                        kitColors[team][2][c] = (short) trimColor;
                    } else {
                        kitColors[team][2][c] = kitColors[team][3][c];
                    }
                    if (trim[team] == 2) {
                        kitColors[team][4][c] = (short) trimColor;
                    } else {
                        kitColors[team][4][c] = kitColors[team][3][c];
                    }
                    if (trim[team] == 1) {
                        kitColors[team][5][c] = (short) trimColor;
                    } else {
                        kitColors[team][5][c] = kitColors[team][3][c];
                    }
                    // Shades 0 and 1 are the shirt colour plus and minus 16, held within 0 to 255.
                    if (kitColors[team][3][c] + 16 < 256) {
                        kitColors[team][0][c] = (short) (kitColors[team][3][c] + 16);
                    } else {
                        kitColors[team][0][c] = 255;
                    }
                    if (kitColors[team][3][c] - 16 >= 0) {
                        kitColors[team][1][c] = (short) (kitColors[team][3][c] - 16);
                    } else {
                        kitColors[team][1][c] = 0;
                    }
                }
            }
            return;
        } catch (Exception e) {}
    }

    // x position of the ball when it reaches line y moving along (dx, dy)
    private int projectX(int y, int dx, int dy) {
        try {
            int shift = (y - ballY) * dx / dy;
            return ballX + shift;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A random number from 0 to range - 1: shifting left then unsigned right clears the sign bit. A
     * range of 0 throws ArithmeticException, which each caller's catch swallows.
     */
    public static int random(int range) {
        return (RANDOM.nextInt() << 1 >>> 1) % range;
    }

    /**
     * Reads up to size bytes of resource name into a new array; any failure returns null.
     */
    private byte[] readResource(String name, int size) {
        byte[] data;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(name);
            data = new byte[size];
            resourceAsStream.read(data, 0, size);
            resourceAsStream.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Restarts play: the ball at pixel (60, 82) moving 2 pixels per update in the kick-off
     * direction, every rod at its start and idle, the CPU state cleared and human control on rod
     * 6.
     */
    private void resetBall() {
        try {
            ballX = 15360;
            ballY = 20992;
            ballPixelX = ballX >> 8;
            ballPixelY = ballY >> 8;
            targetX = ballX;
            targetY = ballY;
            settleSteps = 0;
            ballDX = 0;
            ballStyle = 0;
            if (kickOffDown) {
                ballDY = 512;
            } else {
                ballDY = -512;
            }
            cpuState = 0;
            cpuHasBall = false;
            ballHeld = false;
            ballSettled = false;
            dribbleCount = 0;
            dribbleLimit = 2;
            cpuMoodTimer = 20;
            cpuAimSign = 1;
            cpuBusy = false;
            for (int i = 0; i < 8; i++) {
                rodX[i] = ROD_START[i];
                rodPixelX[i] = rodX[i] >> 3;
                rodFrame[i] = 2;
                kickTimer[i] = 0;
                kicking[i] = false;
            }
            selectedRod = 6;
            rodSpeed[0] = 0;
            rodSpeed[1] = 0;
            return;
        } catch (Exception e) {}
    }

    /**
     * Gives the CPU a new rod with a reaction delay of (100 - rod skill) / 3 plus 0 to 11 updates,
     * and stops its speed. Example: skill 70 waits 10 to 21 updates.
     */
    private void cpuSelectRod(int rod) {
        try {
            cpuDelay = (100 - cpuRodSkill[rod]) / 3 + random(12);
            cpuRod = rod;
            rodSpeed[1] = 0;
        } catch (Exception e) {}
    }

    /**
     * Reads 15 players of five bytes each from /dat/stats.dat at offset into squad rows first to
     * first + 14; if the first byte is 16 or more, nothing is read.
     */
    private void loadSquad(long offset, int first) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/dat/stats.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skip(offset);
            int count = 0;
            int value = stream.readUnsignedByte();
            if (value < 16) {
                int row = first;
                while (count < 15) {
                    // Byte 0 holds the position in bits 0 to 2 and skin bit 2 in bit 3; bytes 1
                    // and 2 hold skin bits 1 and 0 over stats 3 and 4; byte 3 holds hair bit 2
                    // over stat 5; byte 4 holds hair bits 1 and 0 over a 6-bit value. Example:
                    // bytes 0x0A, 0x80, 0x00 give position 2 and skin 4 + 2 = 6.
                    squad[row][0] = value & 7;
                    squad[row][1] = (value & 8) >> 1;
                    int value1 = stream.readUnsignedByte();
                    squad[row][1] = squad[row][1] + ((value1 & 0x80) >> 6);
                    squad[row][3] = value1 & 0x7f;
                    int value2 = stream.readUnsignedByte();
                    squad[row][1] = squad[row][1] + ((value2 & 0x80) >> 7);
                    squad[row][4] = value2 & 0x7f;
                    int value3 = stream.readUnsignedByte();
                    squad[row][2] = (value3 & 0x80) >> 5;
                    squad[row][5] = value3 & 0x7f;
                    int value4 = stream.readUnsignedByte();
                    squad[row][2] = squad[row][2] + ((value4 & 0xc0) >> 6);
                    squad[row][6] = value4 & 0x3f;
                    // The next player's first byte is read here, at the end of this one.
                    value = stream.readUnsignedByte();
                    count++;
                    row++;
                }
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Reads 242 team records from /dat/team.dat: a leading byte below 16, a two-byte big-endian
     * squad offset, three colour bytes, then the name as bytes above 15 up to the next record's
     * leading byte. teamOffsets keeps each record's position after its leading byte for
     * setupTeams.
     */
    private void loadTeams() {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/dat/team.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int first = stream.readUnsignedByte();
            short offset = 1;
            if (first < 16) {
                for (int i = 0; i < 242; i++) {
                    teamOffsets[i] = offset;
                    int high = stream.readUnsignedByte();
                    teamIds[i] = (short) (high << 8);
                    int low = stream.readUnsignedByte();
                    teamIds[i] = (short) (teamIds[i] + low);
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    StringBuffer buffer = new StringBuffer();
                    int c = stream.readUnsignedByte();
                    // 6 covers the two offset bytes, three colour bytes and the first name byte,
                    // and each further name byte adds 1. Example: a 7-letter name in a record at 1
                    // puts the next record at 14.
                    offset = (short) (offset + 6);
                    while (c > 15) {
                        buffer.append((char) c);
                        c = stream.readUnsignedByte();
                        offset++;
                    }
                    teamNames[i] = buffer.toString();
                }
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Plays sound index when sound is on and index is 0 to 7, first stopping any sound reporting
     * state 0; -1 plays nothing.
     */
    private void playSound(int index) {
        try {
            if (index >= 0 && soundOn && index < 8) {
                try {
                    for (int i = 0; i < 8; i++) {
                        if (sound[i] != null && sound[i].getState() == 0) {
                            sound[i].stop();
                        }
                    }
                    sound[index].play(1);
                    return;
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Lets the holding rod try its kick, then moves the ball one step and reflects it off the side
     * walls at 3 and 117 pixels and the end walls at 3 and 161 pixels, unless checkGoal counts a
     * goal there. The spin frame advances only while both velocity parts are non-zero.
     */
    private void moveBall() {
        try {
            if (ballHeld) {
                if (cpuHasBall) {
                    updateKick(cpuRod);
                } else {
                    updateKick(selectedRod);
                }
            }
            ballX += ballDX;
            ballY += ballDY;
            if (ballX < 768) {
                playSound(6);
                ballStyle = 0;
                // Reflection keeps the distance travelled past the wall. Example: ballX 700
                // becomes 836.
                ballX = 768 + (768 - ballX);
                ballDX = -ballDX;
            } else if (ballX > 29952) {
                playSound(6);
                ballStyle = 0;
                ballX = 29952 + (29952 - ballX);
                ballDX = -ballDX;
            }
            // The top wall tests for a home goal and the bottom wall for an away goal.
            if (ballY < 768) {
                checkGoal(false);
                // A scored goal leaves the ball unreflected, and play freezes under the banner
                // until resetBall; a golden goal sets goldenGoal instead and the ball still
                // reflects.
                if (!goalScored) {
                    playSound(6);
                    ballStyle = 0;
                    ballY = 768 + (768 - ballY);
                    ballDY = -ballDY;
                }
            } else if (ballY > 41216) {
                checkGoal(true);
                if (!goalScored) {
                    playSound(6);
                    ballStyle = 0;
                    ballY = 41216 + (41216 - ballY);
                    ballDY = -ballDY;
                }
            }
            ballPixelX = ballX >> 8;
            ballPixelY = ballY >> 8;
            if (ballDX != 0 && ballDY != 0) {
                ballFrame++;
            }
            ballFrame &= 3;
        } catch (Exception e) {}
    }

    /**
     * Deletes and recreates the options store, then writes one three-byte record: the match length
     * index, the sound flag and the auto-select flag. Recreating the store keeps the record at id
     * 1, which loadOptions reads.
     */
    private boolean saveOptions() {
        try {
            String name = "options";
            boolean result = true;
            if (optionsExist()) {
                deleteOptions();
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {} finally {
                try {
                    byte[] data = new byte[3];
                    data[0] = option;
                    data[1] = 0;
                    if (soundOn) {
                        data[1] = 1;
                    }
                    data[2] = 0;
                    if (autoSelect) {
                        data[2] = 1;
                    }
                    store.addRecord(data, 0, 3);
                } catch (Exception e) {}
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the options store and returns false if that fails.
     */
    private boolean deleteOptions() {
        try {
            String name = "options";
            boolean result = true;
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
                result = false;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads record 1 of the options store into option, soundOn and autoSelect, where a flag byte
     * other than 1 means off.
     */
    private boolean loadOptions() {
        try {
            String name = "options";
            boolean result = true;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {}
            try {
                byte[] data = new byte[3];
                store.getRecord(1, data, 0);
                option = data[0];
                soundOn = false;
                if (data[1] == 1) {
                    soundOn = true;
                }
                autoSelect = false;
                if (data[2] == 1) {
                    autoSelect = true;
                }
            } catch (Exception e) {}
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                result = false;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the options store without creating it; only RecordStoreNotFoundException makes the
     * result false.
     */
    private boolean optionsExist() {
        try {
            String name = "options";
            boolean result = true;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (RecordStoreNotFoundException e) {
                result = false;
            } catch (Exception e) {} finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }
}
