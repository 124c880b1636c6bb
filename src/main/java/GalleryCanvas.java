/*
 * Runs a full-screen shooting-gallery game, along with its menus, settings, birthday-based daily
 * fortune, item collection and help screens, all on one canvas driven by a single thread. run
 * calls gameLoop. Each frame, gameLoop takes one queued key, calls the handle method of the
 * current procedure id (0 to 13), repaints through paint and drawProcedure, and calls that
 * procedure's leave method when a switch is pending. Procedures change only through
 * switchProcedure, which sets procStep to -1; enterProcedure applies the switch at the top of the
 * next frame. Options, birth date, fortune state and game progress live in four record stores, and
 * item data, texts and sounds are read from bundled resources. Key events arrive on the system
 * thread and reach the loop through a small queue and static bit masks.
 */
import com.nokia.mid.ui.DeviceControl;
import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Also the Runnable whose run method holds the whole game loop. The constructor does not start it;
 * run must be executed on a thread before anything is loaded or drawn.
 */
class GalleryCanvas extends FullCn implements Runnable
{
    /**
     * fontSmall is the one used for almost every label, and it also measures the dialog line
     * widths in showDialog.
     */
    Font fontSmall = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL );
    Font fontPlain = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
    Font fontLarge = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_LARGE );

    /**
     * Set by run when gameLoop throws. From then on paint shows drawError with errorText instead
     * of the game.
     */
    private boolean failed ;
    private String errorText ;

    /**
     * Matched as substrings of the microedition.platform property. detectPlatform stores the index
     * of the first match, or 2 when none matches, and isPlatform(0) selects the two-line title
     * prompt.
     */
    private final String[] platforms = new String[] {
        "Nokia3650",
        "NokiaN-Gage",
    };
    private int platformIndex ;

    /**
     * Drawable game area: the full canvas width, and the canvas height less the 19-pixel soft-key
     * bar that drawSoftKeys paints at the bottom.
     */
    private int playWidth ;
    private int playHeight ;

    /**
     * Labels for the soft keys. setCommands replaces them and sets softKeysDirty, so the bar is
     * repainted once on the next frame. Presses reach the handlers as keyMask bits 0x001 and
     * 0x002, not through these objects.
     */
    protected boolean softKeysDirty ;
    protected Command leftCommand ;
    protected Command middleCommand ;
    protected Command rightCommand ;

    /**
     * Bit masks built from keyMask. keysDown holds every key now down and is kept by the key
     * callbacks. keysPressed is the one press taken from the queue this frame. keysHit is that
     * press, or an auto-repeat of keysDown after a key has been held.
     */
    static int keysDown ;
    static int keysPressed ;
    static int keysHit ;

    /**
     * Ring buffer of pending press masks. Its indexes stay in 0..3 by masking with 3, and queueKey
     * refuses a press once two are waiting, so a fast burst loses its extra presses.
     */
    private static int[] keyQueue = new int[ 4 ];
    private static int queueHead ;
    private static int queueTail ;
    /**
     * holdTicks counts the frames the same key set has stayed down, and prevKeys is the set seen
     * last frame; together they drive auto-repeat in updateKeyState.
     */
    private static int holdTicks ;
    private static int prevKeys ;

    /**
     * Backlight and vibration switches. They are saved with the sound settings in record 0 and
     * restored by loadRecord(0).
     */
    protected boolean lightsOn = true ;
    protected boolean vibrateOn = true ;

    /**
     * When true, the fortune screen steps through every fortune text with left and right, and each
     * finished game unlocks the next item index in order instead of the items that were hit.
     */
    boolean debugMode = false ;

    // next item unlocked per round in debug mode
    int scanIndex ;

    /**
     * Created in initGame. Every random pick takes nextInt masked to a non-negative value and
     * reduces it with %.
     */
    Random random ;

    /**
     * Set by hideNotify and cleared by showNotify; waitWhileHidden stalls the loop while it is
     * true.
     */
    public static boolean hidden = false ;

    /**
     * Owner whose quit method ends the application after a failure or an exit.
     */
    private ShootingGallery gallery ;

    /**
     * Target length of one loop frame in milliseconds; each handler sets its own value in step 0.
     */
    private long frameDelay ;
    /**
     * painting is true only while redrawFrame waits for its repaint, so paint ignores repaints the
     * system asks for at other times. drawing stops a second drawProcedure from starting while one
     * is running.
     */
    private boolean painting ;
    private boolean drawing ;
    /**
     * Set after the canvas is shown again or a pause ends. After the current frame is painted,
     * drawStep goes back to 0, so the next frame repaints the whole screen.
     */
    private boolean needsRedraw ;
    /**
     * Current procedure: 0 pause, 1 loading, 2 title, 3 main menu, 4 settings, 5 birthday, 6
     * fortune, 7 series list, 8 collection grid, 9 item detail, 10 help list, 11 help page, 12
     * game, 13 menu opened from the game. It is -1 until gameLoop enters procedure 1.
     */
    private int procedure = -1 ;
    /**
     * Procedure requested by switchProcedure; gameLoop enters it at the top of the next frame.
     */
    private int nextProcedure ;
    /**
     * procTick counts the frames since the procedure was entered and drives blinking and
     * animation. procStep is the handler's own step, and -1 there means a switch is pending and
     * the leave method is due.
     */
    private int procTick ;
    private int procStep ;
    /**
     * Drawing step of the current screen. Step 0 paints the whole screen and later steps repaint
     * only parts of it; handlers lower drawStep to force a partial redraw.
     */
    private int drawStep ;

    /**
     * Set by hideNotify so that gameLoop parks the running procedure in procedure 0. handlePause
     * clears it when a soft key or select is pressed.
     */
    private boolean paused = false ;
    /**
     * Snapshot of the procedure, its step, frame delay, tick and soft keys, taken when a pause
     * begins and put back when it ends.
     */
    private int savedProcedure ;
    private int savedStep ;
    private long savedFrameDelay ;
    private int savedTick ;
    private Command savedLeft ;
    private Command savedMiddle ;
    private Command savedRight ;

    /**
     * Set by stopGame. It ends the while loop in gameLoop, after which run calls finish.
     */
    private boolean stopped = false ;

    /**
     * Software clip rectangle held as left, top, right, bottom. setClipRegion sets it (handleGame
     * also sets it directly), and intersectClip applies it to every drawSprite call.
     */
    private int[] clipRect = new int[ 4 ];

    /**
     * Yes/no dialog state: its lines, the box that showDialog places, and the soft keys it
     * replaced, which closeDialog(true) restores.
     */
    private boolean dialogShown ;
    private String[] dialogLines ;
    private int dialogLineCount ;
    private int dialogX ;
    private int dialogY ;
    private int dialogW ;
    private int dialogH ;
    private Command dialogLeft ;
    private Command dialogMiddle ;
    private Command dialogRight ;

    /**
     * menuSel is the group (a row of menuTables) chosen by setGroup, and -1 until one is chosen.
     * menuTable holds that row once beginMenu loads it.
     */
    private int menuSel = -1 ;
    private int[] menuTable ;
    /**
     * selIndex and lastSelIndex are positions in menuTable, and scrollTop is the first visible
     * position. renderPhase tells drawList how much to repaint: 0 frame and rows, 1 rows only, 2
     * only the change of selection.
     */
    private int selIndex ;
    private int lastSelIndex ;
    private int scrollTop ;
    private int renderPhase ;

    /**
     * List panel geometry set by setupList. The scroll bar is placed 8 pixels from the right edge
     * of the play area.
     */
    private int panelX ;
    private int panelY ;
    private int panelW ;
    private int panelH ;
    private int labelOffset ;
    private int rowOffset ;
    private int visibleRows ;
    private int scrollX ;
    private int scrollY ;
    private int scrollW ;
    private int scrollH ;

    /**
     * Item ids for each list group: 0 main menu (rebuilt by handleMainMenu each time it opens), 1
     * settings from the title menu, 2 settings from the game, 3 help topics, 4 collection series.
     * Each id indexes menuLabels and is also the value the handlers switch on.
     */
    static final int[][] menuTables = new int[][] {
                { -1 },
                { 8, 9, 10, 12, 13, 14 },
                { 8, 9, 10, 13 },
                { 15, 16, 17, 18, 19 },
                { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 },
    };
    /**
     * Labels indexed by item id. Ids 20 to 32 name the thirteen collection series, so series n has
     * label 20 + n.
     */
    static final String[] menuLabels = new String[] {
                "\u5f00\u59cb\u6e38\u620f",
                "\u7ee7\u7eed\u6e38\u620f",
                "\u9009\u9879",
                "\u4eca\u5929\u7684\u8fd0\u6c14",
                "\u6211\u7684\u6536\u85cf",
                "\u5e2e\u52a9",
                "\u83dc\u5355",
                "\u9000\u51fa",
                "\u97f3\u4e50",
                "\u97f3\u6548",
                "\u9707\u52a8",
                "Backlight",
                "\u751f\u65e5",
                "\u9ed8\u8ba4\u8bbe\u7f6e",
                "\u91cd\u7f6e\u6e38\u620f",
                "\u6e38\u620f\u8bf4\u660e",
                "\u89c4\u5219",
                "\u63d0\u793a",
                "\u64cd\u4f5c",
                "\u6c49\u5316\u8bf4\u660e",
                "\u73a9\u5177\u718a",
                "\u96d5\u50cf",
                "\u6606\u866b\u7c7b",
                "\u6050\u9f99\u7c7b",
                "\u7269\u6599",
                "\u6f06\u5668",
                "\u573a\u6240",
                "\u9c9c\u82b1",
                "\u4ea4\u901a\u5de5\u5177",
                "\u73cd\u85cf\u54c1",
                "\u6c34\u679c",
                "\u96f6\u98df",
                "\u4e50\u5668",
        };

    /**
     * soundType is the mode that soundManager was built with.
     */
    private static int soundType ;
    /**
     * Created by initSound; every sound call in this class goes through it.
     */
    private static SoundManager soundManager ;

    // Static so that MidiPlayer reads the same fact.
    static boolean soundEnabled = true ;
    /**
     * Playback volume from 0 to 100. Settings change it in steps of 10, and it is saved in record
     * 0.
     */
    private static int volume ;
    /**
     * Last music id passed to playMusic, which resumeSound replays. playEffect sets it to -1, so
     * resumeSound replays nothing after an effect.
     */
    private static int currentMusic = -1 ;

    /**
     * Shared sprite sheets loaded during procedure 1. pecottImage holds the two-frame list cursor,
     * objParts the frame, arrow, star and panel pieces, and itemImage the 36-pixel item cells.
     */
    private Image pecottImage ;
    private Image bgImage ;
    private Image objParts ;
    private Image itemImage ;
    private Image copyrightImage ;

    /**
     * Soft-key labels passed to setCommands; drawSoftKeys reads only getLabel from them.
     */
    private Command blankCmd = new Command( " " , Command.SCREEN , 1 );
    private Command blankRightCmd = new Command( " " , Command.SCREEN , 1 );
    private Command yesCmd = new Command( "\u662f" , Command.SCREEN , 1 );
    private Command noCmd = new Command( "\u5426" , Command.SCREEN , 1 );
    private Command exitCmd = new Command( "\u9000\u51fa" , Command.SCREEN , 1 );
    private Command backCmd = new Command( "\u8fd4\u56de" , Command.SCREEN , 1 );
    private Command startCmd = new Command( "\u5f00\u59cb" , Command.SCREEN , 1 );
    private Command selectCmd = new Command( "\u9009\u62e9" , Command.SCREEN , 1 );
    private Command continueCmd = new Command( "\u7ee7\u7eed" , Command.SCREEN , 1 );
    private Command menuCmd = new Command( "\u83dc\u5355" , Command.SCREEN , 1 );
    private Command returnCmd = new Command( "\u8fd4\u56de" , Command.SCREEN , 1 );
    private Command returnCmd2 = new Command( "\u8fd4\u56de" , Command.SCREEN , 1 );
    private Command menuRightCmd = new Command( "\u83dc\u5355" , Command.SCREEN , 1 );
    private Command retryCmd = new Command( "\u91cd\u8bd5" , Command.SCREEN , 1 );
    private Command shootCmd = new Command( "\u5c04\u51fb" , Command.SCREEN , 1 );

    /**
     * Dialog texts for showDialog; each string becomes one centred line.
     */
    private String[] exitPrompt = new String[] {
                "\u9000\u51fa\u6e38\u620f?"
        };

    private String[] restorePrompt = new String[] {
                "\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e?"
        };

    private String[] resetPrompt = new String[] {
                "\u91cd\u7f6e\u8bb0\u5f55?"
    };

    /**
     * Two-line prompt shown before leaving the in-game menu for the title.
     */
    private String[] clearPrompt = new String[] {
                "\u5f53\u524d\u7684\u8bb0\u5f55\u4f1a\u88ab\u6e05\u9664",
                "\u7ee7\u7eed?"
        };

    /**
     * Progress units for the loading bar. handleLoading raises it to 10, the total that
     * drawLoading passes to LoadingScreen.paint.
     */
    private int loadCount ;

    /**
     * Title artwork, loaded when the title is entered and dropped in leaveTitle.
     */
    private Image titleImage ;
    private Image soundGuideImage ;

    /**
     * Prompt that blinks on the title. The two-line variant's second entry is a single space, and
     * it counts as a line because its length is one.
     */
    private String[] currentPrompt ;
    static final String[] anyKeyPrompt = {
        "\u6309 \u4efb \u4f55 \u952e"
    };

    static final String[] anyKeyPromptSpaced = {
        "\u6309 \u4efb \u4f55 \u952e" , " "
    };

    /**
     * Set when any option changes in settings, so that leaveSettings writes record 0 once.
     */
    private boolean settingsChanged ;

    /**
     * List position saved before the birthday editor is opened from settings. beginMenu restores
     * it when settings is entered again.
     */
    private int settingsSel ;
    private int settingsTop ;

    /**
     * Stored birth date. Each field is -1 until a date is saved, and the month is zero-based.
     */
    private int birthYear ;
    private int birthMonth ;
    private int birthDay ;
    /**
     * Procedure to return to when the birthday editor is left.
     */
    private int birthdayReturn ;
    /**
     * Working copy of the date. editField selects 0 day, 1 month, 2 year or 3 the confirm line, in
     * the same order as dateLabels.
     */
    private int editField ;
    private int editYear ;
    private int editMonth ;
    private int editDay ;

    /**
     * Days per month. handleBirthday and daysSince1900 rewrite element 1 to 28 or 29, so each
     * reader sets it for its own year first.
     */
    static final int[] monthDays = new int[] {
                31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };

    static final String[] dateLabels = new String[] {
                "\u65e5",
                "\u6708",
                "\u5e74",
                "\u786e\u5b9a"
        };

    /**
     * Pixel widths of the day, month and year boxes, each centred at x 93. The confirm line has no
     * box.
     */
    static final int[] dateFieldWidths = new int[] {
                18, 18, 34, 0
        };

    /**
     * Date of the last fortune refresh, in Calendar's fields with a zero-based month.
     */
    private int savedYear ;
    private int savedMonth ;
    private int savedDay ;
    /**
     * zodiacIndex indexes colorNames and colorValues and is compared with item elements.
     * luckNumber is the lucky number shown on the fortune screen.
     */
    private int zodiacIndex ;
    private int luckNumber ;
    /**
     * Three ratings of 1 to 5 stars once a fortune is drawn. They are 0 after refreshDate starts a
     * new day.
     */
    private int[] luckStars ;
    /**
     * Index of today's fortune text in /f.bin, from 0 to 104, or -1 when none is chosen.
     */
    private int pickedItem ;
    private int[] recentItems ;
    /**
     * Rolling average of game scores, kept between 500 and 3000 by adjustRating. The fortune
     * compares the last score against it.
     */
    private int luckRating ;
    /**
     * True once today's fortune is computed. It also adds the fortune entry to the main menu, and
     * it makes a finished game offer retry instead of leading to the fortune.
     */
    private boolean dailyDone ;
    private int fortuneReturn ;
    private String fortuneText ;
    /**
     * Fortune info panel page: 0 lucky colour and number, 1 star ratings. In debug mode it is the
     * index of the text being viewed.
     */
    private int infoPage ;

    /**
     * Colour names in step with colorValues; both are indexed by zodiacIndex or by an item
     * element.
     */
    static final String[] colorNames = new String[] {
                "\u7ea2\u8272",
                "\u7c89\u7ea2\u8272\r\n",
                "\u9ec4\u8272",
                "\u6a59\u8272",
                "\u5170\u8272",
                "\u6de1\u5170\u8272",
                "\u7eff\u8272",
                "\u7d2b\u8272",
                "\u8910\u8272",
                "\u767d\u8272",
                "\u9ed1\u8272",
                "\u6de1\u7eff\u8272"
        };

    static final int[] colorValues = new int[] {
                0xff0000, 0xff40b0, 0xffff00, 0xff9020, 0x1050ff, 0x00ffff,
                0x10a050, 0xd030ff, 0x805010, 0xfff0e0, 0x606060, 0x90ff40
        };

    /**
     * Three cyclic tables of 23, 28 and 33 values between -99 and 99. handleFortune indexes each
     * by the days between today and the birth date, modulo the table's length, and turns the value
     * into 1 to 5 stars.
     */
    static final int[] luckTableA = new int[] {
                13,  39,  63,  81,  94,  99, 97,
                88,  73,  51,  26,   0, -26, -51,
               -73, -88, -97, -99, -94, -81, -63,
               -39, -13
        };

    static final int[] luckTableB = new int[] {
                11,  33,  53,  70,  84,  94,  99,  99,  94,  84,  70,
                53,  33,  11, -11, -33, -53, -70, -84, -94, -99, -99,
               -94, -84, -70, -53, -33, -11
        };

    static final int[] luckTableC = new int[] {
                 9,  28,  45,  61,  75,  86, 94, 98,
                99,  97,  90,  81,  69,  54, 37, 18,
                 0, -18, -37, -54, -69, -81, -90, -97,
               -99, -98, -94, -86, -75, -61, -45, -28,
                -9
        };

    /**
     * Heading over the fortune text, chosen by pickedItem / 35 because each category holds 35
     * texts.
     */
    static final String[] categoryTitles = new String[] {
                "\u5173\u4e8e\u5065\u5eb7:",
                "\u7231\u5fc3\u871c\u8bed:",
                "\u5173\u4e8e\u91d1\u94b1:"
    };

    /**
     * Collection browsing state: the procedure to return to, the list position to restore, the
     * chosen series, the absolute index of its first item, the grid cell under the cursor, the
     * item names, and the item covering each of the 12 grid cells.
     */
    private int collectionReturn ;
    private int savedIndex ;
    private int savedScroll ;
    private int categoryIndex ;
    private int categoryOffset ;
    private int cursor ;
    private String[] itemNames ;
    private int[] slotIndex ;

    /**
     * Absolute index of the item shown in detail, its texts, and whether another collected item
     * exists to cycle to.
     */
    private int selectedItem ;
    private String itemName ;
    private String itemInfo ;
    private boolean canCycle ;

    /**
     * Help state: the return procedure, the remembered list position, the page number used in the
     * /help resource name, and the title.
     */
    private int helpReturn ;
    private int helpSel ;
    private int helpIndex ;
    private String helpTitle ;

    /**
     * Per-item data from /id0.bin, indexed by absolute item index: element (a colorValues index),
     * rarity (0 marks the special items), sheet cell id, and width in 36-pixel cells.
     */
    private int itemCount ;
    private byte[] itemElement ;
    private byte[] itemRarity ;
    private short[] itemImageIds ;
    private byte[] itemSize ;

    /**
     * Game state machine. gameState is 0 intro, 1 play, 2 stage cleared, 3 game over, and
     * pendingState is applied at the start of the next update. subStep and stateTick run inside a
     * state, and layerMask selects what drawGame paints.
     */
    private int stage ;
    private int highScore ;
    private int gameState ;
    private int pendingState ;
    private int subStep ;
    private int stateTick ;
    private boolean gameDirty ;
    /**
     * Soft keys the game wants. handleGame passes them to setCommands when gameDirty is set.
     */
    private Command gameLeft ;
    private Command gameMiddle ;
    private Command gameRight ;
    /**
     * Top-left of the 176 by 189 board in canvas coordinates; drawGame translates by it.
     */
    private int boardX ;
    private int boardY ;
    private int layerMask ;
    private String resultText ;
    /**
     * Result panel data for state 3. resultData[0] selects the panel (-1 none, 0 game over, 1 new
     * item, 2 series done, 3 score), and resultData[1] holds the item, the series, or the
     * new-record flag.
     */
    private int[] resultData ;
    private Image gameImage ;
    private Image floorImage ;
    private Image numberImage1 ;
    private Image numberImage2 ;
    private Image gameStrImage ;
    private byte[] levelData ;

    /**
     * Play state: balls left in the stage, the launcher's position, the cumulative score, and the
     * ball in flight (shotState 1) with its position.
     */
    private int ballsLeft ;
    private int paddleX ;
    private int paddleY ;
    private int score ;
    private int shotState ;
    private int shotX ;
    private int shotY ;
    /**
     * Target slots, 32 after allocGame: item id, alive flag, centre, speed in pixels per frame,
     * and type (the row 0-2, or -1 for a bonus target).
     */
    private int targetCount ;
    private int[] targetIds ;
    private int[] targetAlive ;
    private int[] targetX ;
    private int[] targetY ;
    private int[] targetSpeed ;
    private int[] targetType ;
    /**
     * Bit sets: collected items (128 bits), completed series (16 bits), and bonus ids already used
     * this game (128 bits).
     */
    private byte[] collected ;
    private byte[] seriesDone ;
    /**
     * Frames until each row spawns its next target.
     */
    private int[] spawnTimers ;
    /**
     * +1 or -1. startLevel flips it each stage, and the spawn side alternates from it row by row.
     */
    private int dir ;
    private byte[] bonusUsed ;
    /**
     * pendingBonus is -1 when no bonus is queued, an item id while one waits to spawn, and -2
     * while the bonus target is on screen. bonusItem keeps that id, and bonusCooldown delays its
     * spawn.
     */
    private int pendingBonus ;
    private int bonusItem ;
    private int bonusCooldown ;
    /**
     * Offset and frame of the marker drawn over the bonus target; they change every third frame.
     */
    private int shakeX ;
    private int shakeY ;
    private int shakeFrame ;
    /**
     * Last hit: its position, the frames since it (4 means the popup is over), the points and
     * element bonus shown, and whether it was the bonus target.
     */
    private int hitX ;
    private int hitY ;
    private int hitAge ;
    private int hitScore ;
    private int bonusScore ;
    private boolean lastWasBonus ;
    /**
     * History of every ball this game, one entry per ball: the item hit, the horizontal offset of
     * the hit, and the row type. A miss stores 16777215 in all three. Twenty entries cover four
     * stages of five balls.
     */
    private int shotCount ;
    private int[] shotIds ;
    private int[] shotDist ;
    private int[] shotType ;

    /**
     * Items per series. Series are stored one after another, so series n starts at the sum of the
     * earlier counts; there are 113 items in all.
     */
    static final int[] itemCounts = new int[] {
                12, 6, 6, 6, 10, 6, 12, 12, 12, 6, 12, 7, 6
        };

    // min and max spawn delay for each row
    static final int[] spawnRanges = new int[] {
                22, 26, 22, 26, 22, 32
        };

    /**
     * Target speed in pixels per frame for rows 0, 1 and 2.
     */
    static final int[] targetSpeeds = new int[] {
                7, 5, 4
        };

    /**
     * Points per row for a centred hit; scoreFor multiplies them by up to 10.
     */
    static final int[] basePoints = new int[] {
                30, 20, 10
        };

    /**
     * Cumulative score needed to clear each stage. The last entry can never be reached, so stage 3
     * always ends in game over.
     */
    static final int[] stageGoals = new int[] {
                500, 1500, 3000, Integer.MAX_VALUE
        };

    static final String[] hitPraise = new String[] {
                "\u5f88 \u68d2 !", "\u592a\u68d2\u4e86 !", "\u5f88\u597d \uff01", ""
        };

    /**
     * Time of the last frame with a key down, used by bonus 12, and whether the launcher has
     * touched each end. startLevel resets all three.
     */
    private long lastInputTime ;
    private boolean hitLeftEdge ;
    private boolean hitRightEdge ;
    /**
     * Record store names for record 0 options, 1 birth date, 2 fortune, 3 game progress.
     */
    private String[] recordNames = new String[] {
                "ShootingGalleryOptions",
                "ShootingGalleryBirth",
                "ShootingGalleryLastBootLog",
                "ShootingGalleryGame"
        };
    /**
     * Wrapped lines of the current text (up to 256) and how many are in use.
     */
    private String[] lines ;
    private int lineCount ;

    /**
     * Text box layout shared by the fortune, item detail and help screens: size, wrap width, line
     * height, lines that fit, scroll bar width, and last scroll position.
     */
    private static int textAreaWidth ;
    private static int textAreaHeight ;
    private static int textMaxWidth ;
    private static int lineHeight ;
    private static int visibleLines ;
    private static int scrollBarWidth ;
    private static int maxScroll ;

    /**
     * First line shown, and how many lines one scroll step moves.
     */
    private int scrollPos ;
    private int scrollStep ;

    private static Font textFont ;

    /**
     * Game thread body: runs gameLoop until stopGame. Any exception is caught here and shown on
     * the error screen, and the application quits after a 50-second wait.
     */
    public void run()
    {
        try
        {
            gameLoop();
        }
        catch( Exception e )
        {
            System.out.println( "Exception : " + e );
            // paint reads errorText and failed, and the forced repaint shows them at once.
            errorText = "" + e ;
            failed = true ;
            repaint();
            serviceRepaints();
        }
        // Keeps the error screen up long enough to be read before quitting.
        if ( failed )
        {
            try
            {
                Thread.sleep( 50000L );
            }
            catch( Exception e )
            {
            }
            releaseSound();
            gallery.quit();
        }
        // Normal exit: gameLoop returned because stopGame was called.
        if ( stopped )
        {
            finish();
        }
    }

    /**
     * Outside redrawFrame nothing is drawn, because paintFrame checks the painting flag.
     */
    public void paint( Graphics graphics )
    {
        if ( failed )
        {
            drawError( graphics );
        }
        else
        {
            paintFrame( graphics );
        }
    }

    /**
     * Shows the exception text together with the procedure and step values at the moment of
     * failure.
     */
    public void drawError( Graphics graphics )
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, getWidth(), getHeight() );
        graphics.setFont( fontSmall );
        graphics.setColor( 0xffffff );
        graphics.drawString( errorText, 0, 4, Graphics.TOP | Graphics.LEFT );
        graphics.drawString( "Procedure : " + procedure, 0, 24, Graphics.TOP | Graphics.LEFT );
        graphics.drawString( "ProcStep : " + procStep, 0, 44, Graphics.TOP | Graphics.LEFT );
        graphics.drawString( "DrawStep : " + drawStep, 0, 64, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Looks for each platform string in the system property; the first hit wins.
     */
    private int detectPlatform()
    {
        platformIndex = 2 ;
        String platform = System.getProperty( "microedition.platform" );
        for ( int index = 0 ; index < platforms.length ; index ++ )
        {
            if ( -1 != platform.indexOf( platforms[ index ] ) )
            {
                platformIndex = index ;
                break;
            }
        }
        return platformIndex ;
    }

    protected boolean isPlatform( int index )
    {
        return index == platformIndex ;
    }

    /**
     * Reserves 19 pixels at the bottom: the 18-pixel bar and its 1-pixel separator line.
     */
    private void updateSize()
    {
        playWidth = getWidth();
        playHeight = getHeight() - 19 ;
    }

    public int getPlayWidth()
    {
        return playWidth ;
    }

    public int getPlayHeight()
    {
        return playHeight ;
    }

    /**
     * Synchronized with the key callbacks; the bar is redrawn on the next drawSoftKeys.
     */
    synchronized void setCommands( Command left, Command middle, Command right )
    {
        leftCommand = left ;
        middleCommand = middle ;
        rightCommand = right ;
        softKeysDirty = true ;
    }

    /**
     * Repaints the bar only when softKeysDirty is set, so frames with unchanged keys skip it. The
     * left label is aligned left and the right label aligned right.
     */
    void drawSoftKeys( Graphics graphics )
    {
        if ( softKeysDirty )
        {
            softKeysDirty = false ;
            graphics.setClip( 0, 0, getWidth(), getHeight() );
            graphics.setColor( 0xffffff );
            graphics.fillRect( 0, getHeight() - 18, getWidth(), 18 );
            graphics.setColor( 0x808080 );
            graphics.fillRect( 0, getHeight() - 19, getWidth(), 1 );
            graphics.setFont( fontSmall );
            graphics.setColor( 0x000000 );
            if ( null != leftCommand )
            {
                graphics.drawString( leftCommand.getLabel(), 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT );
            }
            if ( null != rightCommand )
            {
                graphics.drawString( rightCommand.getLabel(), getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT );
            }
        }
    }

    /**
     * Key callbacks run on the system thread. A press sets its bits in keysDown and queues the
     * mask, so it becomes keysPressed for one frame.
     */
    protected synchronized void keyPressed( int keyCode )
    {
        int mask = keyMask( keyCode );
        keysDown |= mask ;
        queueKey( mask );
    }

    /**
     * A release clears only that key's bits; a press already queued stays.
     */
    protected synchronized void keyReleased( int keyCode )
    {
        keysDown &= ~keyMask( keyCode );
    }

    // Nokia soft keys and joystick use negative key codes
    protected synchronized int keyMask( int keyCode )
    {
        int mask = 0 ;
        if ( -6 == keyCode )
        {
            mask |= 0x001 ;
        }
        else if ( -7 == keyCode )
        {
            mask |= 0x002 ;
        }
        else if ( -5 == keyCode )
        {
            mask |= 0x208 ;
        }
        else if ( -10 == keyCode )
        {
            mask |= 0x208 ;
        }
        else if ( -1 == keyCode )
        {
            mask |= 0x020 ;
        }
        else if ( -2 == keyCode )
        {
            mask |= 0x040 ;
        }
        else if ( -3 == keyCode )
        {
            mask |= 0x080 ;
        }
        else if ( -4 == keyCode )
        {
            mask |= 0x100 ;
        }

        // The digit keys form a second chain, so one code can add bits from both chains. Digits 2,
        // 4, 6 and 8 give the same bits as the directions.
        if ( KEY_NUM5 == keyCode )
        {
            mask |= 0x208 ;
        }
        else if ( KEY_STAR == keyCode )
        {
            mask |= 0x004 ;
        }
        else if ( KEY_NUM2 == keyCode )
        {
            mask |= 0x020 ;
        }
        else if ( KEY_NUM4 == keyCode )
        {
            mask |= 0x080 ;
        }
        else if ( KEY_NUM6 == keyCode )
        {
            mask |= 0x100 ;
        }
        else if ( KEY_NUM8 == keyCode )
        {
            mask |= 0x040 ;
        }
        else if ( KEY_NUM1 == keyCode )
        {
            mask |= 0x400 ;
        }
        else if ( KEY_NUM3 == keyCode )
        {
            mask |= 0x400 ;
        }
        else if ( KEY_NUM7 == keyCode )
        {
            mask |= 0x400 ;
        }
        else if ( KEY_NUM9 == keyCode )
        {
            mask |= 0x400 ;
        }
        else if ( KEY_NUM0 == keyCode )
        {
            mask |= 0x400 ;
        }
        else if ( KEY_POUND == keyCode )
        {
            mask |= 0x400 ;
        }
        return mask ;
    }

    /**
     * Drops the held bits and every queued press by moving head to tail. Screens call it on entry
     * so that an earlier press cannot leak into them.
     */
    void clearKeys()
    {
        keysDown = 0 ;
        queueHead = queueTail ;
    }

    /**
     * Takes the oldest queued mask, or 0 when the queue is empty.
     */
    int pollKey()
    {
        if ( queueHead == queueTail )
        {
            return 0 ;
        }
        int key = keyQueue[ queueHead++ ];
        queueHead &= 3 ;
        return key ;
    }

    /**
     * Appends only when fewer than two presses are waiting. (tail - head) & 3 is the count even
     * after the indexes wrap.
     */
    void queueKey( int key )
    {
        int head = queueHead & 3 ;
        if ( ( queueTail - head & 3 ) < 2 )
        {
            keyQueue[ queueTail ] = key ;
            queueTail = queueTail + 1 & 3 ;
        }
    }

    /**
     * gameLoop calls this once per frame with delay 5 and interval 0, which is treated as 1. A new
     * press fills keysPressed and keysHit and restarts the hold count. While the same keys stay
     * down, keysHit repeats keysDown on every frame from the fifth held frame on, since holdTicks
     * 5, 6, 7 all give (holdTicks - 5) % 1 == 0. Any change in keysDown resets the count.
     */
    void updateKeyState( int repeatDelay, int repeatInterval )
    {
        int pressed = pollKey();
        keysHit = 0 ;
        keysPressed = 0 ;
        if ( 0 != pressed )
        {
            keysHit = pressed ;
            keysPressed = pressed ;
            holdTicks = 0 ;
        }
        else if ( 0 != keysDown && keysDown == prevKeys )
        {
            holdTicks++;
            if ( 0 == repeatInterval )
            {
                repeatInterval = 1 ;
            }
            if ( holdTicks >= repeatDelay && ( holdTicks - repeatDelay ) % repeatInterval == 0 )
            {
                keysHit = keysDown ;
            }
        }
        else
        {
            holdTicks = 0 ;
        }
        // Remembered so that a changed key set breaks the repeat.
        prevKeys = keysDown ;
    }

    /**
     * testPressed fires once per press, testHit also fires during auto-repeat, and testHeld is
     * true on every frame the key is down.
     */
    boolean testPressed( int mask )
    {
        return 0 != ( keysPressed & mask );
    }

    boolean testHeld( int mask )
    {
        return 0 != ( keysDown & mask );
    }

    boolean testHit( int mask )
    {
        return 0 != ( keysHit & mask );
    }

    /**
     * Uses the platform DeviceControl API: display light 0 at level 90 of 100 when on, 0 when off.
     */
    void setLights( boolean on )
    {
        lightsOn = on ;
        if ( lightsOn )
        {
            DeviceControl.setLights( 0 , 90 );
        }
        else
        {
            DeviceControl.setLights( 0 , 0 );
        }
    }

    /**
     * Vibrates for time milliseconds at strength 100 when enabled; any exception from the device
     * is ignored.
     */
    void vibrate( int time )
    {
        if ( vibrateOn )
        {
            try
            {
                DeviceControl.startVibra( 100 , time );
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Reads one sound entry: a big-endian 16-bit offset and a 16-bit length, then length bytes
     * stored at buffer[offset]. The result is buffer[0 .. offset + length), so its first offset
     * bytes are whatever earlier entries left in the shared buffer; an offset of 10 and a length
     * of 100 return 110 bytes. On a read error the result is empty.
     */
    private byte[] readAll( InputStream stream, byte[] buffer )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            int offset = ( stream.read() << 8 ) + stream.read();
            int length = ( stream.read() << 8 ) + stream.read();
            readFully( stream, buffer, offset, length );
            out.write( buffer, 0 , offset + length );
        }
        catch( Exception e )
        {
        }
        return out.toByteArray();
    }

    /**
     * Loops until length bytes have arrived or the stream ends; returns false only when read
     * throws.
     */
    public boolean readFully( InputStream stream, byte[] buffer, int offset, int length )
    {
        try
        {
            int n = 0 ;
            int read ;
            do
            {
                read = stream.read( buffer, offset + n , length - n );
                n += read ;
            }
            while ( -1 != read && n < length );
            return true ;
        }
        catch( Exception e )
        {
            return false ;
        }
    }

    /**
     * Fixes the platform and play size here; resources and sound are loaded later by the loop.
     */
    GalleryCanvas( ShootingGallery gallery )
    {
        detectPlatform();
        updateSize();
        this.gallery = gallery ;
    }

    /**
     * Called when the canvas is hidden. It stalls the loop, drops keys, requests a pause unless
     * the game is still loading, and stops sound.
     */
    public void hideNotify()
    {
        hidden = true ;
        clearKeys();
        // Procedure 1 (loading) is never parked; the loop still stalls in waitWhileHidden until
        // the canvas returns.
        if ( 1 != procedure )
        {
            paused = true ;
        }
        try
        {
            pauseSound();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Forces a full repaint and a fresh soft-key bar on return. The pause screen stays until a key
     * ends it.
     */
    public void showNotify()
    {
        clearKeys();
        markRedraw();
        softKeysDirty = true ;
        hidden = false ;
    }

    /**
     * Polls every half second; the loop does no work while the canvas is hidden or not shown.
     */
    private void waitWhileHidden()
    {
        while ( hidden || !isShown() )
        {
            try
            {
                Thread.sleep( 500L );
            }
            catch( Exception e )
            {
            }
        }
    }

    private void setFrameDelay( long delay )
    {
        frameDelay = delay ;
    }

    private void markRedraw()
    {
        needsRedraw = true ;
    }

    /**
     * Requests a repaint and waits for it with serviceRepaints, so drawing happens on the loop's
     * own schedule. A pending needsRedraw resets drawStep afterwards, which makes the next frame a
     * full redraw.
     */
    private void redrawFrame()
    {
        painting = true ;
        repaint();
        serviceRepaints();
        if ( needsRedraw )
        {
            needsRedraw = false ;
            drawStep = 0 ;
        }
        painting = false ;
    }

    /**
     * Makes next current at once and restarts its tick, handler step and drawing step; leftover
     * keys are dropped.
     */
    private void enterProcedure( int next )
    {
        clearKeys();
        nextProcedure = next ;
        procedure = next ;
        procTick = 0 ;
        procStep = 0 ;
        drawStep = 0 ;
    }

    /**
     * Requests a change. The current handler stops at step -1, gameLoop calls its leave method
     * after this frame's drawing, and the next frame enters next.
     */
    private void switchProcedure( int next )
    {
        nextProcedure = next ;
        procStep = -1 ;
    }

    private boolean isStepActive()
    {
        return -1 != procStep ;
    }

    /**
     * Enters loading, waits for the canvas, and sets up sound and options. It then runs frames
     * until stopped: apply a pending switch, handle pausing, read keys, handle, draw, leave, and
     * sleep out the rest of the frame.
     */
    void gameLoop() throws Exception
    {
        enterProcedure( 1 );
        waitWhileHidden();
        setFrameDelay( 50L );
        initGame();
        while ( !stopped )
        {
            // A switch requested last frame takes effect here; its leave method already ran.
            if ( procedure != nextProcedure )
            {
                enterProcedure( nextProcedure );
            }
            // Parks a running procedure: its state is copied and procedure 0 requested. continue
            // skips handling, drawing and leaveProcedure, so the parked procedure keeps its loaded
            // resources.
            if ( paused )
            {
                if ( 0 != procedure )
                {
                    savedProcedure = procedure ;
                    savedStep = procStep ;
                    savedFrameDelay = frameDelay ;
                    savedTick = procTick ;
                    savedLeft = leftCommand ;
                    savedMiddle = middleCommand ;
                    savedRight = rightCommand ;
                    switchProcedure( 0 );
                    lastInputTime = -1L ;
                    continue ;
                }
            }
            else if ( 0 == procedure )
            {
                // The pause has ended: the saved procedure is entered again, then the step, delay,
                // tick and soft keys that enterProcedure just reset are put back, and the screen
                // is repainted in full.
                nextProcedure = savedProcedure ;
                enterProcedure( nextProcedure );
                procStep = savedStep ;
                frameDelay = savedFrameDelay ;
                procTick = savedTick ;
                setCommands( savedLeft, savedMiddle, savedRight );
                markRedraw();
            }
            waitWhileHidden();
            // Frame start time, used to sleep out the rest of frameDelay.
            long startTime = System.currentTimeMillis();
            updateKeyState( 5 , 0 );
            handleProcedure( procedure );
            redrawFrame();
            // Runs only when the handler left procStep at -1.
            leaveProcedure( procedure );
            procTick++;
            // Remaining time of the frame, capped at frameDelay in case the clock moved back. With
            // a 70 ms delay and 25 ms of work, the loop sleeps 45 ms.
            long sleepTime = startTime + frameDelay - System.currentTimeMillis();
            if ( 0L < sleepTime )
            {
                if ( frameDelay < sleepTime )
                {
                    sleepTime = frameDelay ;
                }
                try
                {
                    Thread.sleep( sleepTime );
                }
                catch( Exception e )
                {
                }
            }
        }
    }

    /**
     * Draws only inside redrawFrame and never re-enters drawProcedure.
     */
    void paintFrame( Graphics graphics )
    {
        if ( painting && !drawing )
        {
            drawing = true ;
            drawProcedure( graphics, procedure );
            drawing = false ;
        }
    }

    private void initGame()
    {
        // initSound must run before loadRecord(0), because restoring the volume calls
        // soundManager.
        initSound();
        loadRecord( 0 );
        setLights( true );
        // Default list panel for every menu: top 25, bottom at the play height rounded down to a
        // multiple of 4 minus 3, and 12 pixels in from each side. A play height of 189 gives a
        // bottom of 185, a panelH of 158, and visibleRows (158 + 2) / 18 = 8.
        setupList( 25 , ( getPlayHeight() & ~3 ) - 3, 12, getPlayWidth() - 12, 16, 0 );
        // random is created only here, after loadRecord, so nothing earlier may call randomInt.
        random = new Random();
    }

    private void stopGame()
    {
        stopped = true ;
    }

    private void finish()
    {
        releaseSound();
        gallery.quit();
    }

    /**
     * Returns a value from min to max - 1, and max must exceed min: randomInt(22, 26) gives 22 to
     * 25.
     */
    private int randomInt( int min, int max )
    {
        return ( random.nextInt() & 0x7FFFFFFF ) % ( max - min ) + min ;
    }

    /**
     * Mixes each channel as (c1 * (255 - weight) + c2 * weight) >> 8. A weight below 1 returns c1
     * and a weight above 254 returns c2. Blending 0xffffff toward 0 at weight 128 gives 0xff * 127
     * >> 8 = 126 per channel, or 0x7e7e7e. The red product can exceed the int range, but only bits
     * 16 to 23 of the shifted value are kept, and those stay exact.
     */
    private int blendColor( int c1, int c2, int weight )
    {
        if ( 1 > weight )
        {
            return c1 ;
        }
        if ( 254 < weight )
        {
            return c2 ;
        }
        int inverse = 255 - weight ;
        return ( ( c1 & 0xff0000 ) * inverse + ( c2 & 0xff0000 ) * weight >> 8 & 0xff0000 )
             | ( ( c1 & 0x00ff00 ) * inverse + ( c2 & 0x00ff00 ) * weight >> 8 & 0x00ff00 )
             | ( ( c1 & 0x0000ff ) * inverse + ( c2 & 0x0000ff ) * weight >> 8 & 0x0000ff );
    }

    /**
     * Stores the rectangle clamped to the play area as left, top, right, bottom; it does not touch
     * the Graphics clip.
     */
    void setClipRegion( int x, int y, int w, int h )
    {
        int right = x + w ;
        int bottom = y + h ;
        clipRect[ 0 ] = 0 > x ? 0 : x ;
        clipRect[ 1 ] = 0 > y ? 0 : y ;
        clipRect[ 2 ] = getPlayWidth() < right ? getPlayWidth() : right ;
        clipRect[ 3 ] = getPlayHeight() < bottom ? getPlayHeight() : bottom ;
    }

    /**
     * Intersects a sprite rectangle with clipRect and applies the result as the Graphics clip. It
     * returns false when nothing remains, and the caller then skips drawing.
     */
    boolean intersectClip( Graphics graphics, int x, int y, int w, int h )
    {
        if ( clipRect[ 2 ] < x || clipRect[ 3 ] < y )
        {
            return false ;
        }
        if ( clipRect[ 0 ] > x )
        {
            w -= clipRect[ 0 ] - x ;
            x = clipRect[ 0 ];
        }
        if ( clipRect[ 1 ] > y )
        {
            h -= clipRect[ 1 ] - y ;
            y = clipRect[ 1 ];
        }
        if ( clipRect[ 2 ] < x + w )
        {
            w -= x + w - clipRect[ 2 ];
        }
        if ( clipRect[ 3 ] < y + h )
        {
            h -= y + h - clipRect[ 3 ];
        }
        if ( 1 > w || 1 > h )
        {
            return false ;
        }
        graphics.setClip( x, y, w, h );
        return true ;
    }

    /**
     * Draws the w by h cell at (sx, sy) of a sheet. The anchor moves (x, y) to the top-left, the
     * clip is narrowed to that cell, and the whole sheet is drawn shifted by (-sx, -sy). A 9 by 10
     * cell at (24, 62) placed at (100, 50) draws the sheet at (76, -12), clipped to 100, 50, 9,
     * 10. The clip stays narrowed afterwards, which is why callers reset it before plain fills.
     */
    boolean drawSprite( Graphics graphics, Image image, int sx, int sy, int w, int h, int x, int y, int anchor )
    {
        if ( 0 != ( anchor & Graphics.HCENTER ) )
        {
            x -= w >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.RIGHT ) )
        {
            x -= w ;
        }
        if ( 0 != ( anchor & Graphics.VCENTER ) )
        {
            y -= h >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.BOTTOM ) )
        {
            y -= h ;
        }
        boolean visible = intersectClip( graphics, x, y, w, h );
        if ( visible )
        {
            graphics.drawImage( image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT );
        }
        return visible ;
    }

    /**
     * Draws the shadow offset right, down and diagonally, then the text on top.
     */
    private void drawDropText( Graphics graphics, String text, int x, int y, int anchor, int textColor, int shadowColor )
    {
        graphics.setColor( shadowColor );
        graphics.drawString( text, x + 1, y, anchor );
        graphics.drawString( text, x, y + 1, anchor );
        graphics.drawString( text, x + 1, y + 1, anchor );
        graphics.setColor( textColor );
        graphics.drawString( text, x, y, anchor );
    }

    /**
     * Draws the outline at four one-pixel offsets, then the text.
     */
    private void drawOutlinedText( Graphics graphics, String text, int x, int y, int anchor, int textColor, int outlineColor )
    {
        graphics.setColor( outlineColor );
        graphics.drawString( text, x - 1, y, anchor );
        graphics.drawString( text, x + 1, y, anchor );
        graphics.drawString( text, x, y - 1, anchor );
        graphics.drawString( text, x, y + 1, anchor );
        graphics.setColor( textColor );
        graphics.drawString( text, x, y, anchor );
    }

    /**
     * Both colours start at baseColor and reach their own values as fade rises from 0 to 255.
     */
    private void drawFadedText( Graphics graphics, String text, int x, int y, int anchor, int baseColor, int textColor, int outlineColor, int fade )
    {
        drawOutlinedText( graphics, text, x, y, anchor, blendColor( baseColor, textColor, fade ), blendColor( baseColor, outlineColor, fade ) );
    }

    /**
     * Computes value * permille / 1000 in 16.16 fixed point. For 250 of 189: (250 << 16) / 1000 =
     * 16384, times 189 = 3096576, shifted right 16 = 47.
     */
    private int scalePermille( int value, int permille )
    {
        return ( permille << 16 ) / 1000 * value >> 16 ;
    }

    private int permilleOfHeight( int permille )
    {
        return scalePermille( getPlayHeight(), permille );
    }

    /**
     * Bit index sits in byte index >> 3 at bit index % 8, so index 13 is bit 5 of byte 1.
     */
    private void setBit( byte[] bits, int index )
    {
        bits[ index >> 3 ] |= 1 << index % 8 ;
    }

    private void clearBit( byte[] bits, int index )
    {
        bits[ index >> 3 ] &= ~( 1 << index % 8 );
    }

    private boolean isBitSet( byte[] bits, int index )
    {
        return 0 != ( bits[ index >> 3 ] & 1 << index % 8 );
    }

    /**
     * Counts the lines up to the first one of zero width and sizes the box to the widest line plus
     * 12 pixels. The box is centred, with its bottom 10% of the play height above the bar. The
     * current soft keys are saved and replaced by yes and no.
     */
    private void showDialog( String[] items )
    {
        dialogLines = items ;
        dialogLineCount = 0 ;
        int maxWidth = 0 ;
        for ( int index = 0 ; index < dialogLines.length ; index ++ )
        {
            int itemWidth = fontSmall.stringWidth( dialogLines[ index ] );
            if ( 0 >= itemWidth )
            {
                break;
            }
            if ( maxWidth < itemWidth )
            {
                maxWidth = itemWidth ;
            }
            dialogLineCount++;
        }
        dialogW = maxWidth + 12 ;
        // 14 pixels per line with 2 between lines and 12 of margin: two lines give 14 * 2 + 2 * 1
        // + 12 = 42.
        dialogH = 14 * dialogLineCount + 2 * ( dialogLineCount - 1 ) + 12 ;
        dialogX = getPlayWidth() - dialogW >> 1 ;
        dialogY = getPlayHeight() - dialogH - permilleOfHeight( 100 );
        dialogLeft = leftCommand ;
        dialogMiddle = middleCommand ;
        dialogRight = rightCommand ;
        setCommands( yesCmd, blankCmd, noCmd );
        dialogShown = true ;
    }

    /**
     * Does nothing while paused. Restoring puts back the soft keys saved by showDialog, and
     * drawStep 0 repaints the screen that was under the box.
     */
    private void closeDialog( boolean restore )
    {
        if ( dialogShown && !paused )
        {
            dialogShown = false ;
            dialogLines = null ;
            drawStep = 0 ;
            if ( restore )
            {
                setCommands( dialogLeft, dialogMiddle, dialogRight );
            }
        }
    }

    /**
     * Returns -1 when no dialog is shown, 1 for the left soft key, 2 for the right, and 0
     * otherwise; handleProcedure passes the result to the screen's dialog handler.
     */
    private int dialogKey( int keys )
    {
        if ( dialogShown && !paused )
        {
            int option = 0 ;
            if ( 0 != ( keys & 0x001 ) )
            {
                option = 1 ;
            }
            else if ( 0 != ( keys & 0x002 ) )
            {
                option = 2 ;
            }
            return option ;
        }
        return -1 ;
    }

    /**
     * drawProcedure calls this after the screen, so the box stays on top. It returns -1 when no
     * dialog is shown.
     */
    private int drawDialog( Graphics graphics )
    {
        if ( dialogShown && !paused )
        {
            graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            graphics.setColor( 0xff0000 );
            graphics.fillRoundRect( dialogX, dialogY, dialogW, dialogH, 10 , 10 );
            graphics.setColor( 0xffffff );
            graphics.fillRoundRect( dialogX + 1, dialogY + 1, dialogW - 2, dialogH - 2, 10 , 10 );
            graphics.setFont( fontSmall );
            graphics.setColor( 0 );
            int textX = dialogX + ( dialogW >> 1 );
            int textY = dialogY + 6 ;
            for ( int index = 0 ; index < dialogLineCount ; index ++ )
            {
                graphics.drawString( dialogLines[ index ], textX, textY, Graphics.TOP | Graphics.HCENTER );
                textY += 16 ;
            }
            return 0 ;
        }
        return -1 ;
    }

    private boolean isDialogOpen()
    {
        return dialogShown && !paused ;
    }

    /**
     * Panel x and width leave 2 pixels for the frame. Each row is 18 pixels, so visibleRows =
     * (panelH + 2) / 18.
     */
    private void setupList( int top, int bottom, int left, int right, int labelOff, int rowOff )
    {
        panelX = left + 2 ;
        panelY = top ;
        panelW = right - left - 2 ;
        panelH = bottom - top - 2 ;
        labelOffset = labelOff ;
        rowOffset = rowOff ;
        visibleRows = ( panelH + 2 ) / 18 ;
        scrollX = getPlayWidth() - 8 ;
        scrollY = panelY ;
        scrollW = 6 ;
        scrollH = panelH ;
    }

    /**
     * Only selects the group; beginMenu must follow to load its table.
     */
    private int setGroup( int group )
    {
        menuSel = group ;
        return -1 ;
    }

    private int getGroup()
    {
        return menuSel ;
    }

    /**
     * Loads the chosen group's table and places the selection and scroll position; returns -2 when
     * no group was set.
     */
    private int beginMenu( int index, int top )
    {
        if ( -1 == menuSel )
        {
            return -2 ;
        }
        menuTable = menuTables[ menuSel ];
        selIndex = index ;
        lastSelIndex = index ;
        scrollTop = top ;
        return -1 ;
    }

    private void setListInfo( int labelOff, int rowOff )
    {
        labelOffset = labelOff ;
        rowOffset = rowOff ;
    }

    /**
     * Returns the id under the cursor, or -2 before any menu was begun.
     */
    private int selectedItemId()
    {
        if ( null == menuTable )
        {
            return -2 ;
        }
        return menuTable[ selIndex ];
    }

    private void resetRender()
    {
        renderPhase = 0 ;
    }

    /**
     * Repaints every row on the next frame but keeps the frame. It has no effect before the first
     * full draw, while renderPhase is still 0.
     */
    private void restartRender()
    {
        if ( 0 < renderPhase )
        {
            renderPhase = 1 ;
        }
    }

    /**
     * Handles one frame of list keys. Left soft or select (mask 9) returns the selected id, up and
     * down move the selection with wrap-around and return -4, and anything else returns -3. The
     * whole list is repainted when it scrolls, or when the old or new row is one of ids 8 to 11,
     * because those rows show a value with arrows only on the selected row.
     */
    private int menuKey( int keys )
    {
        if ( null == menuTable )
        {
            return -2 ;
        }
        playMusic( 2, false );
        int result = -3 ;
        if ( 0 != ( keys & 9 ) )
        {
            result = menuTable[ selIndex ];
        }
        else if ( 0 != ( 0x20 & keys ) )
        {
            lastSelIndex = selIndex ;
            // Adding length - 1 wraps upward: from position 0 of 6 the selection moves to 5.
            selIndex = ( selIndex + menuTable.length - 1 ) % menuTable.length ;
            result = -4 ;
        }
        else if ( 0 != ( 0x40 & keys ) )
        {
            lastSelIndex = selIndex ;
            selIndex = ( selIndex + 1 ) % menuTable.length ;
            result = -4 ;
        }
        if ( -4 == result )
        {
            int current = menuTable[ selIndex ];
            int previous = menuTable[ lastSelIndex ];
            if ( 8 == current || 9 == current || 10 == current || 11 == current || 8 == previous || 9 == previous || 10 == previous || 11 == previous )
            {
                restartRender();
            }
        }
        // Keeps the selection inside the visible rows: with 8 rows and scrollTop 0, moving to
        // position 8 sets scrollTop to 1.
        if ( selIndex < scrollTop )
        {
            scrollTop = selIndex ;
            restartRender();
        }
        else if ( selIndex >= scrollTop + visibleRows )
        {
            scrollTop = selIndex - ( visibleRows - 1 );
            restartRender();
        }
        return result ;
    }

    /**
     * Draws a 17-pixel title bar with three 1-pixel lines below it, and the title outlined at its
     * bottom-left.
     */
    private void drawHeader( Graphics graphics, String title, int unused1, int unused2, int fillColor, int lineColor1, int lineColor2, int lineColor3 )
    {
        graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
        graphics.setColor( fillColor );
        graphics.fillRect( 0, 0, getPlayWidth(), 17 );
        graphics.setColor( lineColor1 );
        graphics.fillRect( 0, 17, getPlayWidth(), 1 );
        graphics.setColor( lineColor2 );
        graphics.fillRect( 0, 18, getPlayWidth(), 1 );
        graphics.setColor( lineColor3 );
        graphics.fillRect( 0, 19, getPlayWidth(), 1 );
        graphics.setFont( fontSmall );
        drawOutlinedText( graphics, title, 5, 17, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0x000000 );
    }

    /**
     * Draws in phases that fall through into each other. Phase 0 adds the frame. Phase 1 repaints
     * every visible row, their values and the scroll bar. Phase 2 repaints only the labels of the
     * old and new selection and moves the animated cursor. Later frames stay in phase 2 until
     * renderPhase is lowered.
     */
    private int drawList( Graphics graphics )
    {
        if ( null == menuTable )
        {
            return -2 ;
        }
        switch ( renderPhase )
        {
        case 0 :
            setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
            drawFrame( graphics, panelX, panelY, panelW, panelH );
            renderPhase++;
        case 1 :
            {
                graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                graphics.setColor( 0xffffff );
                graphics.fillRect( panelX + 4, panelY, panelW - 5, panelH );
                graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                graphics.setFont( fontSmall );
                // Only as many rows as fit, counted from scrollTop.
                int rows = visibleRows < menuTable.length ? visibleRows : menuTable.length ;
                for ( int row = 0 ; row < rows ; row ++ )
                {
                    drawDropText( graphics, menuLabels[ menuTable[ scrollTop + row ] ], panelX + labelOffset + 9 + 5, panelY + rowOffset + 14 + 18 * row + 2, Graphics.BOTTOM | Graphics.LEFT, 0xa0a0c0, 0x50121a );
                    String valueText = null ;
                    int valueWidth = 0 ;
                    // Ids 8 to 11 show their current value centred at panelX + 112; the selected
                    // row also gets arrows valueWidth pixels to either side.
                    switch ( menuTable[ scrollTop + row ] )
                    {
                    case 8 :
                        valueText = isSoundOn() ? "\u5f00" : "\u5173" ;
                        valueWidth = 11 ;
                        break;
                    case 9 :
                        valueText = getVolume() + "%" ;
                        valueWidth = 18 ;
                        break;
                    case 10 :
                        valueText = vibrateOn ? "\u5f00" : "\u5173" ;
                        valueWidth = 11 ;
                        break;
                    case 11 :
                        valueText = lightsOn ? "\u5f00" : "\u5173" ;
                        valueWidth = 11 ;
                        break;
                    default :
                        break;
                    }
                    if ( null != valueText )
                    {
                        int rowY = panelY + rowOffset + 18 * row + 2 ;
                        drawDropText( graphics, valueText, panelX + 18 + 94, rowY + 14, Graphics.BOTTOM | Graphics.HCENTER, scrollTop + row == selIndex ? 0xef5991 : 0xa0a0c0, 0x50121a );
                        if ( selIndex == scrollTop + row )
                        {
                            rowY += 6 ;
                            drawSprite( graphics, objParts, 24, 62, 9, 10, panelX + 18 + 94 - valueWidth, rowY, Graphics.VCENTER | Graphics.RIGHT );
                            drawSprite( graphics, objParts, 32, 62, 9, 10, panelX + 18 + 94 + valueWidth, rowY, Graphics.VCENTER | Graphics.LEFT );
                            graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                        }
                    }
                }
                graphics.setColor( 0xef5991 );
                graphics.drawString( menuLabels[ menuTable[ selIndex ] ], panelX + labelOffset + 9 + 5, panelY + rowOffset + 14 + ( 18 * ( selIndex - scrollTop ) + 2 ), Graphics.BOTTOM | Graphics.LEFT );
                if ( visibleRows < menuTable.length )
                {
                    graphics.setColor( 0x0030a0 );
                    graphics.drawRect( scrollX, scrollY, scrollW - 1, scrollH - 2 );
                    graphics.fillRect( scrollX + 1, scrollY + 1, scrollW - 2, scrollH - 3 );
                    // Thumb size in 16.16 fixed point. With scrollH 158 and 13 entries, rowStep is
                    // (154 << 16) / 13, so 8 visible rows give a 94-pixel thumb. It is offset by
                    // scrollTop rows.
                    int rowStep = ( scrollH - 4 << 16 ) / menuTable.length ;
                    int thumbHeight = rowStep * visibleRows >> 16 ;
                    if ( 2 > thumbHeight )
                    {
                        thumbHeight = 2 ;
                    }
                    graphics.setColor( 0x6ac5f7 );
                    graphics.fillRect( scrollX + 2, scrollY + 2 + ( rowStep * scrollTop >> 16 ), scrollW - 4, thumbHeight );
                }
                lastSelIndex = selIndex ;
                renderPhase++;
            }
        case 2 :
            graphics.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            if ( lastSelIndex != selIndex )
            {
                graphics.setFont( fontSmall );
                graphics.setColor( 0xa0a0c0 );
                graphics.drawString( menuLabels[ menuTable[ lastSelIndex ] ], panelX + labelOffset + 9 + 5, panelY + rowOffset + 14 + ( 18 * ( lastSelIndex - scrollTop ) + 2 ), Graphics.BOTTOM | Graphics.LEFT );
                graphics.setColor( 0xef5991 );
                graphics.drawString( menuLabels[ menuTable[ selIndex ] ], panelX + labelOffset + 9 + 5, panelY + rowOffset + 14 + ( 18 * ( selIndex - scrollTop ) + 2 ), Graphics.BOTTOM | Graphics.LEFT );
            }
            // Erases the cursor cell of the old row before the new cursor is drawn.
            graphics.setColor( 0xffffff );
            graphics.fillRect( panelX + 6, panelY + rowOffset + 18 * ( lastSelIndex - scrollTop ), 18, 18 );
            lastSelIndex = selIndex ;
            if ( !isDialogOpen() )
            {
                setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
                // The cursor alternates between the two 18-pixel cells every 8 ticks through bit 3
                // of procTick. It is not drawn while a dialog is open.
                drawSprite( graphics, pecottImage, 0 + 18 * ( ( procTick & 8 ) >> 3 ), 0, 18, 18, panelX + 6, panelY + 18 * ( selIndex - scrollTop ), Graphics.TOP | Graphics.LEFT );
            }
            break;
        default :
            break;
        }
        return -1 ;
    }

    /**
     * Builds a manager for sound type 2. If that manager reports no MIDI support, it is dropped
     * and rebuilt for type 1, with garbage collected in between.
     */
    void initSound()
    {
        soundType = getSoundType();
        soundManager = new SoundManager( soundType, 16 );
        if ( soundType == 2 && !soundManager.isMidiSupported() )
        {
            soundType = 1 ;
            soundManager = null ;
            System.gc();
            soundManager = new SoundManager( soundType, 0 );
        }
    }

    /**
     * Always type 2; initSound falls back when that type is unsupported.
     */
    private int getSoundType()
    {
        return 2 ;
    }

    /**
     * Nothing is played while sound is off. playMusic still records currentMusic, so resumeSound
     * can restart it. Bits 20 to 23 hold the group that SoundManager.play reads; playEffect sets it
     * to 1.
     */
    private void applySound( int sound )
    {
        if ( !soundEnabled )
        {
            return ;
        }
        soundManager.play( sound, volume );
    }

    /**
     * Stores the level and passes it to the manager at once.
     */
    public void setVolume( int newVolume )
    {
        volume = newVolume ;
        soundManager.setVolume( newVolume, true );
    }

    int getVolume()
    {
        return volume ;
    }

    /**
     * Stops and releases the manager; used only when the application ends.
     */
    void releaseSound()
    {
        soundManager.stop();
        soundManager.release();
    }

    void pauseSound()
    {
        soundManager.stop();
    }

    void stopSound()
    {
        soundManager.stop();
    }

    /**
     * Replays the last music after sound is switched back on.
     */
    void resumeSound()
    {
        if ( soundEnabled && currentMusic != -1 )
        {
            applySound( currentMusic );
        }
    }

    void playMusic( int music, boolean loop )
    {
        currentMusic = music ;
        applySound( music );
    }

    /**
     * Adds 0x100100 to the effect id before playing it, forgets the current music, and drops
     * queued keys.
     */
    void playEffect( int effect, int unused, boolean loop )
    {
        currentMusic = -1 ;
        applySound( effect | 0x100100 );
        clearKeys();
    }

    void setSoundOn( boolean on )
    {
        soundEnabled = on ;
    }

    boolean isSoundOn()
    {
        return soundEnabled ;
    }

    /**
     * Routes the frame's input. While a dialog is open, only the dialog handler of the title, main
     * menus or settings runs; otherwise the screen's normal handler runs. The star key then
     * toggles sound on every screen and saves record 0.
     */
    private void handleProcedure( int procId )
    {
        if ( isDialogOpen() )
        {
            int option = dialogKey( keysPressed );
            switch ( procId )
            {
            case 2 :
                handleTitleDialog( option );
                break;
            case 3 :
                handleMainMenuDialog( option );
                break;
            case 4 :
                handleSettingsDialog( option );
                break;
            case 13 :
                handleMainMenuDialog( option );
                break;
            default :
                break;
            }
        }
        else
        {
            switch ( procId )
            {
            case 0 :
                handlePause();
                break;
            case 1 :
                handleLoading();
                break;
            case 2 :
                handleTitle();
                break;
            case 3 :
                handleMainMenu();
                break;
            case 4 :
                handleSettings();
                break;
            case 5 :
                handleBirthday();
                break;
            case 6 :
                handleFortune();
                break;
            case 7 :
                handleCollectionMenu();
                break;
            case 8 :
                handleCollection();
                break;
            case 9 :
                handleItemDetail();
                break;
            case 10 :
                handleHelpMenu();
                break;
            case 11 :
                handleHelpPage();
                break;
            case 12 :
                handleGame();
                break;
            case 13 :
                handleMainMenu();
                break;
            default :
                break;
            }
        }
        if ( testPressed( 0x004 ) )
        {
            setSoundOn( !isSoundOn() );
            if ( isSoundOn() )
            {
                resumeSound();
            }
            else
            {
                pauseSound();
            }
            saveRecord( 0 );
        }
    }

    /**
     * Runs after drawing and only when a switch is pending, so a screen's cleanup happens once,
     * before the next screen is entered.
     */
    private void leaveProcedure( int procId )
    {
        if ( !isStepActive() )
        {
            switch ( procId )
            {
            case 0 :
                leavePause();
                break;
            case 1 :
                leaveLoading();
                break;
            case 2 :
                leaveTitle();
                break;
            case 3 :
                leaveMainMenu();
                break;
            case 4 :
                leaveSettings();
                break;
            case 5 :
                leaveBirthday();
                break;
            case 6 :
                leaveFortune();
                break;
            case 7 :
                leaveCollectionMenu();
                break;
            case 8 :
                leaveCollection();
                break;
            case 9 :
                leaveItemDetail();
                break;
            case 10 :
                leaveHelpMenu();
                break;
            case 11 :
                leaveHelpPage();
                break;
            case 12 :
                leaveGame();
                break;
            case 13 :
                leaveMainMenu();
                break;
            default :
                break;
            }
        }
    }

    /**
     * After the screen itself, the soft-key bar is drawn except during loading, and the dialog is
     * drawn except during pause. Before the loop starts (procedure -1), neither is drawn.
     */
    private void drawProcedure( Graphics g, int procId )
    {
        switch ( procId )
        {
        case 0 :
            drawPause( g );
            break;
        case 1 :
            drawLoading( g );
            break;
        case 2 :
            drawTitle( g );
            break;
        case 3 :
            drawMainMenu( g );
            break;
        case 4 :
            drawSettings( g );
            break;
        case 5 :
            drawBirthday( g );
            break;
        case 6 :
            drawFortune( g );
            break;
        case 7 :
            drawCollectionMenu( g );
            break;
        case 8 :
            drawCollection( g );
            break;
        case 9 :
            drawItemDetail( g );
            break;
        case 10 :
            drawHelpMenu( g );
            break;
        case 11 :
            drawHelpPage( g );
            break;
        case 12 :
            drawGame( g );
            break;
        case 13 :
            drawMainMenu( g );
            break;
        default :
            break;
        }
        if ( -1 != procedure )
        {
            if ( 1 != procedure )
            {
                drawSoftKeys( g );
            }
            if ( 0 != procedure )
            {
                drawDialog( g );
            }
        }
    }

    private void resetDrawStep()
    {
        drawStep = 0 ;
    }

    /**
     * Gregorian rule: divisible by 4, except centuries not divisible by 400. 1900 is not a leap
     * year; 2000 is.
     */
    private boolean isLeapYear( int year )
    {
        boolean leap = false ;
        if ( 0 == year % 100 )
        {
            if ( 0 == year % 400 )
            {
                leap = true ;
            }
        }
        else if ( 0 == year % 4 )
        {
            leap = true ;
        }
        return leap ;
    }

    /**
     * Tiles bgImage over the rectangle cut to the play area, shifting every other row left by half
     * a tile to give a brick pattern.
     */
    private void tileBackground( Graphics g, int x, int y, int w, int h )
    {
        int right = x + w ;
        int bottom = y + h ;
        if ( getPlayWidth() < right )
        {
            right = getPlayWidth();
        }
        if ( getPlayHeight() < bottom )
        {
            bottom = getPlayHeight();
        }
        int rowParity = 0 ;
        g.setClip( x, y, right - x, bottom - y );
        for ( int rowY = y ; rowY < bottom ; rowY += bgImage.getHeight() )
        {
            for ( int colX = x + ( 0 == rowParity ? 0 : -( bgImage.getWidth() >> 1 ) ) ; colX < right ; colX += bgImage.getWidth() )
            {
                g.drawImage( bgImage, colX, rowY, Graphics.TOP | Graphics.LEFT );
            }
            rowParity ^= 1 ;
        }
    }

    /**
     * Panel border made of fills and objParts corner pieces, with a 6-pixel strip repeated down
     * the left side.
     */
    private void drawFrame( Graphics g, int x, int y, int w, int h )
    {
        g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
        g.setColor( 0x000000 );
        g.fillRect( x, y - 3, w - 2, 1 );
        g.fillRect( x, y + h + 2, w - 2, 1 );
        g.fillRect( x + w, y, 1, h );
        g.setColor( 0xffffff );
        g.fillRect( x + 2, y - 2, w - 2, 2 );
        g.fillRect( x + 1, y + h - 2, w - 2, 4 );
        g.fillRect( x + w - 1, y + 2, 1, h - 4 );
        drawSprite( g, objParts, 44, 0, 6, 4, x - 4, y - 3, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 50, 0, 5, 5, x + w - 4, y - 3, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 44, 10, 6, 5, x - 4, y + h - 2, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 50, 10, 5, 5, x + w - 4, y + h - 2, Graphics.TOP | Graphics.LEFT );
        for ( int rowY = 0 ; rowY < h - 3 ; rowY += 6 )
        {
            drawSprite( g, objParts, 38, 4, 14, 6, x - 10, y + rowY, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Step 0 stops sound and shows only a return label. In step 1, either soft key or select
     * clears paused, and gameLoop then restores the parked procedure.
     */
    private void handlePause()
    {
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 50L );
            setCommands( returnCmd, blankCmd, blankCmd );
            try
            {
                pauseSound();
            }
            catch( Exception e )
            {
            }
            procStep++;
            break;
        case 1 :
            if ( testPressed( 11 ) )
            {
                System.out.println( "Exception : " );
                SoundManager.lastCommand = -1 ;
                paused = false ;
            }
            break;
        default :
            break;
        }
    }

    private void leavePause()
    {
    }

    /**
     * Black screen; the text blinks 8 frames on and 8 off through bit 3 of procTick.
     */
    private void drawPause( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, getPlayWidth(), getPlayHeight() );
            if ( 0 != ( procTick & 8 ) )
            {
                g.setFont( fontSmall );
                g.setColor( 0xffffff );
                drawOutlinedText( g, "\u6682 \u505c", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000 );
            }
            break;
        default :
            break;
        }
    }

    /**
     * Loads everything over several frames while the bar advances. Step 1 sets up the fortune, the
     * game arrays, the item data and three saved records in that order; loadRecord(2) and (3) fill
     * arrays that resetFortune and allocGame must create first. Steps 2 to 4 load images and step
     * 5 all sound data. Step 11 plays the opening effect and waits 20 ticks, about 2 s at 100 ms,
     * before the title.
     */
    private void handleLoading()
    {
        // Work buffer for readAll; each sound entry's offset plus length must fit within its 17200
        // bytes.
        byte[] buffer = new byte[ 17200 ];
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 1L );
            LoadingScreen.setup( getPlayWidth(), getPlayHeight(), gallery );
            LoadingScreen.invalidate();
            procStep++;
            break;
        case 1 :
            resetFortune();
            allocGame( 32 );
            loadItems( "/id0.bin" );
            loadRecord( 1 );
            loadRecord( 2 );
            loadRecord( 3 );
            // resetFortune set savedYear to -1, so this runs unless a stored record holds 0.
            // refreshDate starts a new day when the stored date is not today.
            if ( 0 != savedYear )
            {
                refreshDate();
            }
            bumpLoadCount();
            procStep++;
            break;
        case 2 :
            try
            {
                pecottImage = Image.createImage( "/pecott.png" );
                bgImage = Image.createImage( "/bg.png" );
            }
            catch( Exception e )
            {
            }
            bumpLoadCount();
            procStep++;
            break;
        case 3 :
            try
            {
                itemImage = Image.createImage( "/item.png" );
            }
            catch( Exception e )
            {
            }
            bumpLoadCount();
            procStep++;
            break;
        case 4 :
            try
            {
                objParts = Image.createImage( "/obj_parts.png" );
                copyrightImage = Image.createImage( "/copyright_118x12_176size_blue.png" );
            }
            catch( Exception e )
            {
            }
            procStep++;
            break;
        case 5 :
            try
            {
                InputStream in = getClass().getResourceAsStream( "/Sound_File.jah" );
                byte[][] soundData = new byte[ 16 ][];
                for ( int index = 0 ; index < 16 ; index ++ )
                {
                    soundData[ index ] = readAll( in, buffer );
                    // After entries 1, 5, 7 and 12 the bar is advanced and repainted within this
                    // single long step.
                    if ( index == 1 || index == 5 || index == 7 || index == 12 )
                    {
                        bumpLoadCount();
                        redrawFrame();
                    }
                }
                soundManager.setSoundData( soundData );
                in.close();
                in = null ;
                System.gc();
            }
            catch( Exception e )
            {
            }
            bumpLoadCount();
            // Skips to step 9, so steps 6 to 8 are not run from here. With one unit each in steps
            // 1 to 3, five from step 5, and one each in steps 9 and 10, loadCount reaches 10, the
            // total that drawLoading passes.
            procStep += 4 ;
            break;
        case 6 :
        case 7 :
        case 8 :
        case 9 :
        case 10 :
            bumpLoadCount();
            procStep++;
            break;
        case 11 :
            // Falls through into step 12 in the same frame. procTick restarts, so 20 ticks of 100
            // ms pass before the title.
            playEffect( 0, 1, true );
            setFrameDelay( 100L );
            procTick = 0 ;
            procStep++;
        case 12 :
            if ( 20 == procTick )
            {
                procStep = 100 ;
            }
            break;
        case 100 :
            switchProcedure( 2 );
            break;
        default :
            break;
        }
    }

    private void leaveLoading()
    {
    }

    private void drawLoading( Graphics g )
    {
        LoadingScreen.paint( g, loadCount, 10 );
    }

    private void bumpLoadCount()
    {
        loadCount++;
    }

    /**
     * Step 0 loads the title art and picks the prompt. In step 1 the right soft key opens the exit
     * dialog, and any other key goes to the main menu, except star alone, which only toggles
     * sound.
     */
    private void handleTitle()
    {
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( startCmd, startCmd, exitCmd );
            try
            {
                titleImage = Image.createImage( "/title_en.png" );
                soundGuideImage = Image.createImage( "/Title_Sound_Guide.png" );
            }
            catch( Exception e )
            {
            }
            playMusic( 1, true );
            clearKeys();
            if ( isPlatform( 0 ) )
            {
                currentPrompt = anyKeyPromptSpaced ;
            }
            else
            {
                currentPrompt = anyKeyPrompt ;
            }
            procStep++;
            break;
        case 1 :
            playMusic( 1, true );
            if ( testPressed( 0x002 ) )
            {
                showDialog( exitPrompt );
                break;
            }
            if ( keysPressed != 0 && keysPressed != 0x004 )
            {
                switchProcedure( 3 );
            }
            break;
        default :
            break;
        }
    }

    /**
     * Yes stops the game; no closes the dialog and repaints the title.
     */
    private void handleTitleDialog( int option )
    {
        playMusic( 1, true );
        switch ( option )
        {
        case 1 :
            stopGame();
            break;
        case 2 :
            closeDialog( true );
            resetDrawStep();
            break;
        default :
            break;
        }
    }

    private void leaveTitle()
    {
        soundGuideImage = null ;
        titleImage = null ;
    }

    private void drawTitle( Graphics g )
    {
        int centerX = getPlayWidth() >> 1 ;
        switch ( drawStep )
        {
        case 0 :
            {
                tileBackground( g, 0, 0, getPlayWidth(), getPlayHeight() );
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.drawImage( titleImage, centerX, scalePermille( getPlayHeight(), 250 ), Graphics.HCENTER | Graphics.VCENTER );
                int copyrightY = scalePermille( getPlayHeight(), 900 );
                setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.drawImage( copyrightImage, centerX, copyrightY + 6, Graphics.TOP | Graphics.HCENTER );
                int bannerY = scalePermille( getPlayHeight(), 700 );
                drawSprite( g, objParts, 0, 0, 19, 27, centerX - 60, bannerY, Graphics.TOP | Graphics.LEFT );
                drawSprite( g, objParts, 19, 0, 19, 27, centerX + 60, bannerY, Graphics.TOP | Graphics.RIGHT );
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setColor( 0x331144 );
                g.fillRect( centerX - 46, bannerY, 92, 1 );
                g.fillRect( centerX - 46, bannerY + 27 - 6, 92, 1 );
                g.setColor( 0xaa44cc );
                g.fillRect( centerX - 46, bannerY + 1, 92, 20 );
                g.setColor( 0xffff00 );
                g.setFont( fontSmall );
                g.drawString( "\u6700\u9ad8\u8bb0\u5f55:" + highScore, centerX, bannerY + 27 - 6 - 2, Graphics.BOTTOM | Graphics.HCENTER );
                // The prompt shows on 6 frames out of every 9.
                if ( 6 > procTick % 9 )
                {
                    // Counts the lines up to the first empty string.
                    int promptLines = 0 ;
                    for ( int index = 0 ; index < currentPrompt.length && 0 != currentPrompt[ index ].length() ; index ++ )
                    {
                        promptLines++;
                    }
                    g.setFont( fontSmall );
                    // Centres the block of lines, 14 pixels each, on 60% of the height.
                    int lineY = scalePermille( getPlayHeight(), 600 ) - ( promptLines * 14 - 2 >> 1 );
                    for ( int index = 0 ; index < promptLines ; index ++ )
                    {
                        drawOutlinedText( g, currentPrompt[ index ], centerX, lineY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x338ee0 );
                        lineY += 14 ;
                    }
                }
                break;
            }
        default :
            break;
        }
    }

    /**
     * Shared by procedure 3 (from the title) and procedure 13 (from the game). Step 0 rebuilds
     * menu group 0: start or continue, options, the fortune (only once today's is done),
     * collection, help, return to title (only from the game), exit. Step 1 acts on the chosen id,
     * and step 100 leaves on the back key.
     */
    private void handleMainMenu()
    {
        switch ( procStep )
        {
        case 0 :
            {
                clearKeys();
                setFrameDelay( 70L );
                setCommands( selectCmd, selectCmd, backCmd );
                setGroup( 0 );
                Vector options = new Vector();
                // Id 0 starts a game from the title; id 1 continues the game from procedure 13.
                options.addElement( new Integer( 3 == procedure ? 0 : 1 ) );
                options.addElement( new Integer( 2 ) );
                if ( dailyDone )
                {
                    options.addElement( new Integer( 3 ) );
                }
                options.addElement( new Integer( 4 ) );
                options.addElement( new Integer( 5 ) );
                if ( 13 == procedure )
                {
                    options.addElement( new Integer( 6 ) );
                }
                options.addElement( new Integer( 7 ) );
                int[] optionIds = new int[ options.size() ];
                for ( int index = 0 ; index < options.size() ; index ++ )
                {
                    optionIds[ index ] = ( (Integer) options.elementAt( index ) ).intValue();
                }
                // Replaces row 0 of the shared static table, so group 0 reflects the current state
                // each time the menu opens.
                menuTables[ getGroup() ] = optionIds ;
                options = null ;
                beginMenu( 0, 0 );
                playMusic( 2, false );
                clearKeys();
                procStep++;
                break;
            }
        case 1 :
            if ( testPressed( 0x002 ) )
            {
                procStep = 100 ;
                break;
            }
            switch ( menuKey( keysPressed ) )
            {
            case 0 :
                // A game needs a birth date first. The birthday editor opens and starts the game
                // itself when the date is confirmed.
                if ( -1 == birthYear )
                {
                    setBirthdayReturn( procedure );
                    switchProcedure( 5 );
                    break;
                }
                // Refreshes the day's fortune data before the new game. The half-second sleep
                // holds the loop thread.
                refreshDate();
                resetGame();
                switchProcedure( 12 );
                try
                {
                    Thread.sleep( 500L );
                }
                catch( Exception e )
                {
                }
                break;
            case 1 :
                procStep = 100 ;
                try
                {
                    Thread.sleep( 500L );
                }
                catch( Exception e )
                {
                }
                break;
            case 2 :
                settingsSel = 0 ;
                settingsTop = 0 ;
                // Group 1 offers the birthday and reset entries; group 2, used from the game,
                // leaves them out.
                setGroup( 3 == procedure ? 1 : 2 );
                switchProcedure( 4 );
                break;
            case 3 :
                setFortuneReturn( procedure );
                switchProcedure( 6 );
                try
                {
                    Thread.sleep( 500L );
                }
                catch( Exception e )
                {
                }
                break;
            case 4 :
                setCollectionReturn( procedure );
                switchProcedure( 7 );
                break;
            case 5 :
                setHelpReturn( procedure );
                switchProcedure( 10 );
                break;
            case 6 :
                showDialog( clearPrompt );
                break;
            case 7 :
                showDialog( exitPrompt );
                break;
            default :
                break;
            }
            break;
        case 100 :
            // Back from the title menu goes to the title; from the game menu it re-enters the
            // game, whose state was kept.
            switchProcedure( 3 == procedure ? 2 : 12 );
            break;
        default :
            break;
        }
    }

    /**
     * Yes on id 6 returns to the title, and drawStep -1 matches no drawing case until the switch.
     * Yes on id 7 quits. No closes the dialog and repaints.
     */
    private void handleMainMenuDialog( int option )
    {
        playMusic( 2, false );
        switch ( option )
        {
        case 1 :
            switch ( selectedItemId() )
            {
            case 6 :
                switchProcedure( 2 );
                closeDialog( false );
                drawStep = -1 ;
                return ;
            case 7 :
                stopGame();
                return ;
            default :
                return ;
            }
        case 2 :
            closeDialog( true );
            resetDrawStep();
            break;
        default :
            break;
        }
    }

    private void leaveMainMenu()
    {
    }

    /**
     * Step 0 paints the background and header and resets the list to a full draw, then falls into
     * step 1, where drawList repaints only what changed on later frames.
     */
    private void drawMainMenu( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, "\u5947\u8da3\u5c04\u51fb\u573a!", 0xffffff, 0x8f2301, 0xef5991, 0xfc0100, 0xffff00, 0x000000 );
            resetRender();
            drawStep++;
        case 1 :
            drawList( g );
            break;
        default :
            break;
        }
    }

    /**
     * Left and right change the selected option by -1 or +1. Left soft or select acts as +1 on ids
     * 8 to 11, opens the birthday editor on 12, and asks for confirmation on 13 and 14. Right soft
     * returns to the menu of the group in use. Star repaints the list, because handleProcedure
     * toggles sound after this handler.
     */
    private void handleSettings()
    {
        int delta = 0 ;
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( selectCmd, selectCmd, backCmd );
            beginMenu( settingsSel, settingsTop );
            settingsChanged = false ;
            procStep++;
            break;
        case 1 :
            if ( testPressed( 0x004 ) )
            {
                resetRender();
            }
            else if ( testPressed( 0x002 ) )
            {
                switch ( getGroup() )
                {
                case 1 :
                    switchProcedure( 3 );
                    break;
                case 2 :
                    switchProcedure( 13 );
                    break;
                default :
                    break;
                }
            }
            else if ( testPressed( 0x080 ) )
            {
                delta = -1 ;
            }
            else if ( testPressed( 0x100 ) )
            {
                delta = 1 ;
            }
            else
            {
                switch ( menuKey( keysPressed ) )
                {
                case 8 :
                case 9 :
                case 10 :
                case 11 :
                    delta = 1 ;
                    break;
                case 12 :
                    settingsSel = selIndex ;
                    settingsTop = scrollTop ;
                    setBirthdayReturn( procedure );
                    switchProcedure( 5 );
                    break;
                case 13 :
                    showDialog( restorePrompt );
                    break;
                case 14 :
                    showDialog( resetPrompt );
                    break;
                default :
                    break;
                }
            }
            // Sound and vibration ignore the sign and simply toggle. Volume moves by 10 and wraps
            // at the ends: 100 + 10 gives 0, and 0 - 10 gives 100.
            if ( 0 != delta )
            {
                settingsChanged = true ;
                restartRender();
                switch ( selectedItemId() )
                {
                case 8 :
                    setSoundOn( !isSoundOn() );
                    if ( isSoundOn() )
                    {
                        resumeSound();
                    }
                    else
                    {
                        pauseSound();
                    }
                    saveRecord( 0 );
                    break;
                case 9 :
                    {
                        int newVolume = getVolume() + 10 * delta ;
                        if ( 0 > newVolume )
                        {
                            newVolume = 100 ;
                        }
                        else if ( 100 < newVolume )
                        {
                            newVolume = 0 ;
                        }
                        setVolume( newVolume );
                        break;
                    }
                case 10 :
                    vibrateOn = !vibrateOn ;
                    // A short buzz confirms the new setting; vibrate does nothing when it was just
                    // turned off.
                    vibrate( 100 );
                    break;
                case 11 :
                    setLights( !lightsOn );
                    break;
                default :
                    break;
                }
            }
            break;
        default :
            break;
        }
    }

    /**
     * Yes on 13 restores the default options and leaves for the menu. Yes on 14 wipes the birth
     * date, fortune and game records, saves them, and returns to the title. drawStep -1 skips
     * drawing until the switch.
     */
    private void handleSettingsDialog( int option )
    {
        playMusic( 2, false );
        switch ( option )
        {
        case 1 :
            switch ( selectedItemId() )
            {
            case 13 :
                settingsChanged = true ;
                resetRecord( 0 );
                selIndex = 0 ;
                restartRender();
                switch ( getGroup() )
                {
                case 1 :
                    switchProcedure( 3 );
                    break;
                case 2 :
                    switchProcedure( 13 );
                    break;
                default :
                    break;
                }
                closeDialog( false );
                drawStep = -1 ;
                return ;
            case 14 :
                resetRecord( 1 );
                resetRecord( 2 );
                resetRecord( 3 );
                saveRecord( 1 );
                saveRecord( 2 );
                saveRecord( 3 );
                switchProcedure( 2 );
                closeDialog( false );
                drawStep = -1 ;
                return ;
            default :
                return ;
            }
        case 2 :
            closeDialog( true );
            resetDrawStep();
            break;
        default :
            break;
        }
    }

    /**
     * Writes the options once on leaving, if anything changed.
     */
    private void leaveSettings()
    {
        if ( settingsChanged )
        {
            saveRecord( 0 );
        }
    }

    private void drawSettings( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, menuLabels[ 2 ], 0xffffff, 0x8f2301, 0xef5991, 0xfc0100, 0xffff00, 0x000000 );
            resetRender();
            drawStep++;
        case 1 :
            drawList( g );
            break;
        default :
            break;
        }
    }

    /**
     * Edits day, month and year. Up and down move between the three fields and the confirm line,
     * and left and right change the value with auto-repeat. Left soft or select advances a field,
     * or saves on the confirm line. Saving resets the fortune, derives the zodiac index and lucky
     * number, and then either starts a game (when opened from the main menu) or returns to
     * settings.
     */
    private void handleBirthday()
    {
        int delta = 0 ;
        playMusic( 2, false );
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( selectCmd, selectCmd, backCmd );
            // With no saved date the editor starts from its built-in default with the day field
            // selected; otherwise it starts on the confirm line.
            if ( -1 == birthYear )
            {
                editYear = 1980 ;
                editMonth = 0 ;
                editDay = 1 ;
                editField = 0 ;
            }
            else
            {
                editYear = birthYear ;
                editMonth = birthMonth ;
                editDay = birthDay ;
                editField = 3 ;
            }
            // February's length follows the edited year.
            monthDays[ 1 ] = isLeapYear( editYear ) ? 29 : 28 ;
            procStep++;
            break;
        case 1 :
            if ( testPressed( 0x002 ) )
            {
                switchProcedure( birthdayReturn );
            }
            else if ( testPressed( 9 ) )
            {
                if ( 3 == editField )
                {
                    birthDay = editDay ;
                    birthMonth = editMonth ;
                    birthYear = editYear ;
                    saveRecord( 1 );
                    resetFortune();
                    // months are stored zero-based, the sign table counts from 1
                    computeLuck( birthYear, birthMonth + 1, birthDay );
                    switch ( birthdayReturn )
                    {
                    case 3 :
                        refreshDate();
                        resetGame();
                        switchProcedure( 12 );
                        try
                        {
                            Thread.sleep( 500L );
                        }
                        catch( Exception e )
                        {
                        }
                        break;
                    case 4 :
                        switchProcedure( birthdayReturn );
                        break;
                    default :
                        break;
                    }
                }
                else
                {
                    // Select moves to the next field; drawStep 1 repaints labels, arrows and
                    // values.
                    editField = ( editField + 1 ) % 4 ;
                    drawStep = 1 ;
                }
            }
            else if ( testPressed( 0x020 ) )
            {
                editField = ( editField + 4 - 1 ) % 4 ;
                drawStep = 1 ;
            }
            else if ( testPressed( 0x040 ) )
            {
                editField = ( editField + 1 ) % 4 ;
                drawStep = 1 ;
            }
            else if ( testHit( 0x080 ) )
            {
                delta = -1 ;
            }
            else if ( testHit( 0x100 ) )
            {
                delta = 1 ;
            }
            if ( 0 != delta && 3 != editField )
            {
                switch ( editField )
                {
                case 0 :
                    // The day wraps between 1 and the month's length.
                    editDay += delta ;
                    if ( 1 > editDay )
                    {
                        editDay = monthDays[ editMonth ];
                        break;
                    }
                    if ( monthDays[ editMonth ] < editDay )
                    {
                        editDay = 1 ;
                    }
                    break;
                case 1 :
                    editMonth += delta ;
                    if ( 0 > editMonth )
                    {
                        editMonth = 11 ;
                        break;
                    }
                    if ( 11 < editMonth )
                    {
                        editMonth = 0 ;
                    }
                    break;
                case 2 :
                    editYear += delta ;
                    // The year wraps between 1900 and 2004, and February is recomputed for it.
                    if ( 1900 > editYear )
                    {
                        editYear = 2004 ;
                    }
                    else if ( 2004 < editYear )
                    {
                        editYear = 1900 ;
                    }
                    monthDays[ 1 ] = isLeapYear( editYear ) ? 29 : 28 ;
                    break;
                default :
                    break;
                }
                // A shorter month pulls the day down: day 31 becomes 30 when the month changes to
                // one with 30 days.
                if ( monthDays[ editMonth ] < editDay )
                {
                    editDay = monthDays[ editMonth ];
                }
                // Only the value boxes need repainting.
                drawStep = 2 ;
            }
            break;
        default :
            break;
        }
    }

    private void leaveBirthday()
    {
    }

    /**
     * Step 0 draws the panel, the prompt and the empty boxes. Step 1 highlights the active label
     * and shows arrows beside the active box, erasing the others. Step 2 fills the boxes with the
     * day, the month counted from 1, and the year. The steps fall through, so a handler's drawStep
     * repaints from that step down.
     */
    private void drawBirthday( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, "\u4f60\u7684\u751f\u65e5", 0xffffff, 0x8f2301, 0xef5991, 0xfc0100, 0xffff00, 0x000000 );
            drawFrame( g, panelX, panelY, panelW, panelH );
            g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            g.fillRect( panelX + 4, panelY, panelW - 5, panelH );
            g.setFont( fontSmall );
            drawDropText( g, "\u8f93\u5165\u4f60\u7684\u751f\u65e5.", 24, 60, Graphics.BOTTOM | Graphics.LEFT, 0xa8a3b6, 0x50121a );
            for ( int index = 0 ; index < 4 ; index ++ )
            {
                drawDropText( g, dateLabels[ index ], 3 != index ? 26 : getPlayWidth() >> 1, 85 + 20 * index, ( 3 != index ? Graphics.LEFT : Graphics.HCENTER ) | Graphics.BOTTOM, 0xa8a3b6, 0x50121a );
            }
            for ( int index = 0 ; index < 3 ; index ++ )
            {
                int fieldY = 71 + 20 * index ;
                int halfW = dateFieldWidths[ index ] >> 1 ;
                g.setColor( 0x999999 );
                g.fillRect( 93 - halfW - 2, fieldY - 2, dateFieldWidths[ index ] + 3, 1 );
                g.fillRect( 93 - halfW - 2, fieldY - 1, 1, 15 );
                g.setColor( 0x000000 );
                g.fillRect( 93 - halfW - 1, fieldY - 1, dateFieldWidths[ index ] + 2, 1 );
                g.fillRect( 93 - halfW - 1, fieldY, 1, 13 );
                g.setColor( 0xcccccc );
                g.fillRect( 93 + halfW, fieldY - 1, 1, 15 );
                g.fillRect( 93 - halfW - 1, fieldY + 13, dateFieldWidths[ index ] + 2, 1 );
            }
            drawStep++;
        case 1 :
            g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            g.setFont( fontSmall );
            for ( int index = 0 ; index < 4 ; index ++ )
            {
                g.setColor( editField == index ? 0xef5991 : 0xa8a3b6 );
                g.drawString( dateLabels[ index ], 3 != index ? 26 : getPlayWidth() >> 1, 85 + 20 * index, ( 3 != index ? Graphics.LEFT : Graphics.HCENTER ) | Graphics.BOTTOM );
            }
            setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
            g.setColor( 0xffffff );
            for ( int index = 0 ; index < 3 ; index ++ )
            {
                if ( 3 != index )
                {
                    int fieldY = 71 + 20 * index ;
                    int halfW = dateFieldWidths[ index ] >> 1 ;
                    if ( editField == index )
                    {
                        drawSprite( g, objParts, 24, 62, 9, 10, 93 - halfW - 9 - 3, fieldY + 1, Graphics.TOP | Graphics.LEFT );
                        drawSprite( g, objParts, 32, 62, 9, 10, 93 + halfW + 2, fieldY + 1, Graphics.TOP | Graphics.LEFT );
                    }
                    else
                    {
                        g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                        g.fillRect( 93 - halfW - 9 - 3, fieldY + 1, 9, 10 );
                        g.fillRect( 93 + halfW + 2, fieldY + 1, 9, 10 );
                    }
                }
            }
            drawStep++;
        case 2 :
            {
                int[] values = new int[ 3 ];
                values[ 0 ] = editDay ;
                values[ 1 ] = editMonth + 1 ;
                values[ 2 ] = editYear ;
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setFont( fontSmall );
                for ( int index = 0 ; index < 3 ; index ++ )
                {
                    int fieldY = 71 + 20 * index ;
                    g.setColor( editField == index ? 0xffcc99 : 0xffffff );
                    g.fillRect( 93 - ( dateFieldWidths[ index ] >> 1 ), fieldY, dateFieldWidths[ index ], 13 );
                    g.setColor( 0x000000 );
                    g.drawString( String.valueOf( values[ index ] ), 93, fieldY + 14 + 1, Graphics.BOTTOM | Graphics.HCENTER );
                }
                drawStep++;
                break;
            }
        default :
            break;
        }
    }

    private void setBirthdayReturn( int proc )
    {
        birthdayReturn = proc ;
    }

    /**
     * Step 0 computes today's fortune once per day, then loads and wraps its text; step 1 handles
     * keys. Select or left soft goes back to the menu, or starts a new game when arriving from a
     * finished one. Right soft goes back, or to the title from a game. Left and right switch the
     * info page, and up and down scroll.
     */
    private void handleFortune()
    {
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            switch ( fortuneReturn )
            {
            case 3 :
            case 13 :
                setCommands( blankCmd, blankCmd, backCmd );
                break;
            case 12 :
                setCommands( retryCmd, retryCmd, menuRightCmd );
                break;
            default :
                break;
            }
            if ( !dailyDone )
            {
                dailyDone = true ;
                // Days between today and the birth date, both counted from the start of 1900 with
                // zero-based months; the absolute value keeps the table indexes non-negative.
                int absDays = Math.abs( daysSince1900( savedYear, savedMonth, savedDay ) - daysSince1900( birthYear, birthMonth, birthDay ) );
                // Each rating starts at 1 and rises with the table value: 60 and over gives 5, 20
                // and over 4, -19 and over 3, -59 and over 2. For 100 days, index 100 % 23 = 8
                // holds 73, so this rating is 5.
                luckStars[ 0 ] = 1 ;
                int indexA = absDays % 23 ;
                if ( luckTableA[ indexA ] >= 60 )
                {
                    luckStars[ 0 ] = 5 ;
                }
                else if ( luckTableA[ indexA ] >= 20 )
                {
                    luckStars[ 0 ] = 4 ;
                }
                else if ( luckTableA[ indexA ] >= -19 )
                {
                    luckStars[ 0 ] = 3 ;
                }
                else if ( luckTableA[ indexA ] >= -59 )
                {
                    luckStars[ 0 ] = 2 ;
                }
                luckStars[ 1 ] = 1 ;
                // The same 100 days give index 16 here, holding -53, so 2 stars.
                int indexB = absDays % 28 ;
                if ( luckTableB[ indexB ] >= 60 )
                {
                    luckStars[ 1 ] = 5 ;
                }
                else if ( luckTableB[ indexB ] >= 20 )
                {
                    luckStars[ 1 ] = 4 ;
                }
                else if ( luckTableB[ indexB ] >= -19 )
                {
                    luckStars[ 1 ] = 3 ;
                }
                else if ( luckTableB[ indexB ] >= -59 )
                {
                    luckStars[ 1 ] = 2 ;
                }
                luckStars[ 2 ] = 1 ;
                // And index 1 here, holding 28, so 4 stars.
                int indexC = absDays % 33 ;
                if ( luckTableC[ indexC ] >= 60 )
                {
                    luckStars[ 2 ] = 5 ;
                }
                else if ( luckTableC[ indexC ] >= 20 )
                {
                    luckStars[ 2 ] = 4 ;
                }
                else if ( luckTableC[ indexC ] >= -19 )
                {
                    luckStars[ 2 ] = 3 ;
                }
                else if ( luckTableC[ indexC ] >= -59 )
                {
                    luckStars[ 2 ] = 2 ;
                }
                // Shifts all three ratings by comparing the last game score with luckRating, using
                // half the rating (at most 1000) as a margin. With a rating of 1500, scores below
                // 750 give -1, 750 to 2249 give 0, and 2250 and above give +1; the results are
                // clamped to 1 to 5.
                int halfRating = luckRating / 2 ;
                if ( halfRating >= 1000 )
                {
                    halfRating = 1000 ;
                }
                int ratingAdjust = -1 ;
                if ( luckRating - halfRating <= score )
                {
                    ratingAdjust = 0 ;
                }
                if ( luckRating + halfRating <= score )
                {
                    ratingAdjust = 1 ;
                }
                for ( int index = 0 ; index < luckStars.length ; index ++ )
                {
                    luckStars[ index ] += ratingAdjust ;
                    if ( 1 > luckStars[ index ] )
                    {
                        luckStars[ index ] = 1 ;
                    }
                    if ( 5 < luckStars[ index ] )
                    {
                        luckStars[ index ] = 5 ;
                    }
                }
                // Chooses the category of the text: a random one with 5 stars if any exists, else
                // a random one with 1 star if any exists, else any of the three. The retry loops
                // end because the test before them found such a category.
                int pick ;
                if ( 5 != luckStars[ 0 ] && 5 != luckStars[ 1 ] && 5 != luckStars[ 2 ] )
                {
                    if ( 1 != luckStars[ 0 ] && 1 != luckStars[ 1 ] && 1 != luckStars[ 2 ] )
                    {
                        pick = ( random.nextInt() & 0x7FFFFFFF ) % 3 ;
                    }
                    else
                    {
                        do
                        {
                            pick = ( random.nextInt() & 0x7FFFFFFF ) % 3 ;
                        }
                        while ( 1 != luckStars[ pick ] );
                    }
                }
                else
                {
                    do
                    {
                        pick = ( random.nextInt() & 0x7FFFFFFF ) % 3 ;
                    }
                    while ( 5 != luckStars[ pick ] );
                }
                // Each category has 35 texts, 7 per star level. Category 1 with 4 stars gives 35 +
                // 21 + 0..6, that is 56 to 62.
                pickedItem = pick * 35 + ( luckStars[ pick ] - 1 ) * 7 + ( random.nextInt() & 0x7FFFFFFF ) % 7 ;
                // Keeps the last five picks, oldest first.
                for ( int index = 0 ; index < recentItems.length - 1 ; index ++ )
                {
                    recentItems[ index ] = recentItems[ index + 1 ];
                }
                recentItems[ recentItems.length - 1 ] = pickedItem ;
                // Saved so that the same fortune comes back for the rest of the day.
                saveRecord( 2 );
            }
            // Debug mode shows the text chosen by infoPage instead and rebuilds the text each
            // time.
            if ( debugMode )
            {
                pickedItem = infoPage ;
                releaseText();
                drawStep = 0 ;
            }
            else
            {
                infoPage = 0 ;
            }
            try
            {
                DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/f.bin" ) );
                // /f.bin is a sequence of UTF strings; the chosen one is reached by reading past
                // all earlier ones.
                for ( int index = 0 ; index < pickedItem ; index ++ )
                {
                    stream.readUTF();
                }
                fortuneText = stream.readUTF();
                stream.close();
                stream = null ;
                // The text box is 12 pixels narrower and 88 pixels shorter than the play area,
                // with a 5-pixel scroll bar.
                showText( fortuneText, fontSmall, getPlayWidth() - 12, getPlayHeight() - 88, 5 );
                setScroll( 0 );
            }
            catch( Exception e )
            {
            }
            playMusic( 15, true );
            clearKeys();
            procStep++;
            break;
        case 1 :
            playMusic( 15, true );
            if ( testPressed( 9 ) )
            {
                switch ( fortuneReturn )
                {
                case 3 :
                case 13 :
                    switchProcedure( fortuneReturn );
                    break;
                case 12 :
                    refreshDate();
                    resetGame();
                    switchProcedure( 12 );
                    break;
                default :
                    break;
                }
                break;
            }
            if ( testPressed( 0x002 ) )
            {
                switch ( fortuneReturn )
                {
                case 3 :
                case 13 :
                    switchProcedure( fortuneReturn );
                    break;
                case 12 :
                    switchProcedure( 2 );
                    break;
                default :
                    break;
                }
                break;
            }
            // Left or right toggles the two info pages and repaints from the panel. In debug mode
            // it instead steps through all 105 texts by running step 0 again.
            if ( testPressed( 0x180 ) )
            {
                if ( debugMode )
                {
                    infoPage++;
                    infoPage %= 105 ;
                    procStep = 0 ;
                    break;
                }
                infoPage ^= 1 ;
                drawStep = 1 ;
                break;
            }
            // Only the text box is repainted after a scroll.
            if ( scrollByKeys( keysPressed ) )
            {
                drawStep = 2 ;
            }
            break;
        default :
            break;
        }
    }

    /**
     * Frees the text before the next screen.
     */
    private void leaveFortune()
    {
        stopSound();
        releaseText();
        fortuneText = null ;
        System.gc();
    }

    /**
     * Step 0 draws the header, the text frame with its category heading, and the info box. Step 1
     * fills the info box with page 0 (colour swatch, colour name, lucky number, item picture) or
     * page 1 (a row of stars for each rating). Step 2 draws the text box.
     */
    private void drawFortune( Graphics g )
    {
        setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, menuLabels[ 3 ], 0xffffff, 0x400070, 0xb552d6, 0x333333, 0xffff00, 0x000000 );
            drawFrame( g, 10, 80, getPlayWidth() - 8, getPlayHeight() - 80 );
            g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            g.setColor( 0xffffff );
            g.fillRect( 14, 80, getPlayWidth() - 8 - 4, getPlayHeight() - 80 );
            g.setColor( 0x000000 );
            g.drawString( categoryTitles[ pickedItem / 35 ], 15, 80, Graphics.TOP | Graphics.LEFT );
            drawSprite( g, objParts, 51, 39, 6, 6, 10, 21, Graphics.TOP | Graphics.LEFT );
            drawSprite( g, objParts, 56, 39, 6, 6, 158, 21, Graphics.TOP | Graphics.LEFT );
            drawSprite( g, objParts, 51, 44, 6, 7, 10, 69, Graphics.TOP | Graphics.LEFT );
            drawSprite( g, objParts, 56, 44, 7, 7, 158, 69, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            g.setColor( 0xdd99ee );
            g.fillRect( 13, 21, 148, 2 );
            g.fillRect( 10, 24, 2, 48 );
            g.setColor( 0xaa44cc );
            g.fillRect( 13, 23, 148, 1 );
            g.fillRect( 13, 72, 148, 1 );
            g.fillRect( 12, 24, 1, 48 );
            g.fillRect( 161, 24, 1, 48 );
            g.setColor( 0x771199 );
            g.fillRect( 13, 73, 148, 2 );
            g.fillRect( 162, 24, 2, 48 );
            g.setColor( 0x000000 );
            g.fillRect( 13, 75, 148, 1 );
            g.fillRect( 164, 24, 1, 49 );
            drawSprite( g, objParts, 24, 62, 9, 10, 2, 45, Graphics.TOP | Graphics.LEFT );
            drawSprite( g, objParts, 32, 62, 9, 10, 165, 45, Graphics.TOP | Graphics.LEFT );
            drawStep++;
        case 1 :
            g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
            g.setColor( 0xaa44cc );
            g.fillRect( 13, 23, 148, 52 );
            switch ( infoPage )
            {
            case 0 :
                g.setColor( 0xffff99 );
                g.fillRect( 114, 31, 45, 38 );
                g.fillRect( 115, 30, 43, 1 );
                g.fillRect( 115, 69, 43, 1 );
                g.setColor( colorValues[ zodiacIndex ] );
                g.fillRect( 16, 40, 74, 16 );
                g.fillRect( 17, 39, 72, 1 );
                g.fillRect( 17, 56, 72, 1 );
                g.setFont( fontSmall );
                g.setColor( 0xffc0ff );
                g.drawString( "\u5e78\u8fd0\u989c\u8272", 18, 38, Graphics.BOTTOM | Graphics.LEFT );
                g.drawString( "\u5e78\u8fd0\u6570\u5b57 " + luckNumber, 18, 74, Graphics.BOTTOM | Graphics.LEFT );
                drawOutlinedText( g, colorNames[ zodiacIndex ], 53, 57, Graphics.BOTTOM | Graphics.HCENTER, 0xffc0ff, blendColor( colorValues[ zodiacIndex ], 0, 160 ) );
                drawItem( g, itemImageIds[ zodiacIndex ], itemSize[ zodiacIndex ], 1, 136, 50, Graphics.HCENTER | Graphics.VCENTER );
                break;
            case 1 :
                {
                    g.setFont( fontSmall );
                    g.setColor( 0xffc0ff );
                    g.drawString( "\u5065\u5eb7", 18, 40, Graphics.BOTTOM | Graphics.LEFT );
                    g.drawString( "\u7231\u5fc3", 18, 57, Graphics.BOTTOM | Graphics.LEFT );
                    g.drawString( "\u91d1\u94b1", 18, 74, Graphics.BOTTOM | Graphics.LEFT );
                    g.setColor( 0xffff99 );
                    g.fillRect( 96, 26, 54, 10 );
                    g.fillRect( 97, 25, 52, 1 );
                    g.fillRect( 97, 36, 52, 1 );
                    g.fillRect( 96, 43, 54, 10 );
                    g.fillRect( 97, 42, 52, 1 );
                    g.fillRect( 97, 53, 52, 1 );
                    g.fillRect( 96, 60, 54, 10 );
                    g.fillRect( 97, 59, 52, 1 );
                    g.fillRect( 97, 70, 52, 1 );
                    int starY = 25 ;
                    for ( int row = 0 ; row < luckStars.length ; row ++ )
                    {
                        int starX = 99 ;
                        for ( int star = 0 ; star < luckStars[ row ] ; star ++ )
                        {
                            // Up to five 10-pixel stars per row, with rows 17 pixels apart.
                            drawSprite( g, objParts, 41, 62, 10, 10, starX, starY, Graphics.TOP | Graphics.LEFT );
                            starX += 10 ;
                        }
                        starY += 17 ;
                    }
                    break;
                }
            default :
                break;
            }
            drawStep++;
        case 2 :
            // The box size is recomputed from the canvas size on each draw; wrapping keeps the
            // width given to showText.
            setTextArea( getWidth() - 15, getHeight() - 97 - 19 );
            drawTextBox( g, 15, 97 );
            drawStep++;
            if ( debugMode )
            {
                g.setClip( 0, 0, getWidth(), getHeight() );
                g.setColor( 0x00ff00 );
                g.drawString( String.valueOf( infoPage ), 40, 30, Graphics.TOP | Graphics.LEFT );
            }
            break;
        default :
            break;
        }
    }

    /**
     * Clears the stored day so the next refreshDate starts fresh, sets the rating to 1500, and
     * allocates the star and history arrays that loadRecord(2) reads into.
     */
    private void resetFortune()
    {
        savedYear = -1 ;
        savedMonth = -1 ;
        savedDay = -1 ;
        zodiacIndex = 0 ;
        luckNumber = 0 ;
        pickedItem = -1 ;
        luckRating = 1500 ;
        dailyDone = false ;
        luckStars = new int[ 3 ];
        recentItems = new int[ 5 ];
        for ( int index = 0 ; index < recentItems.length ; index ++ )
        {
            recentItems[ index ] = -1 ;
        }
    }

    /**
     * Called with a 1-based month when the birth date is saved. The sign ranges map the birth date
     * to a zodiacIndex. luckNumber is the digit root of the birth date's digits plus the digit
     * root of today's year + zero-based month + date: birth digits summing to 29 reduce 29 to 11
     * to 2, and with a today root of 4 luckNumber is 6.
     */
    private void computeLuck( int year, int month, int day )
    {
        Calendar calendar = Calendar.getInstance();
        int dateSum = calendar.get( Calendar.YEAR ) + calendar.get( Calendar.MONTH ) + calendar.get( Calendar.DATE );
        // Sums the four decimal digits, then sums again until one digit remains.
        int digitSum = dateSum / 1000 + dateSum / 100 % 10 + dateSum / 10 % 10 + dateSum % 10 ;
        while ( digitSum >= 10 )
        {
            digitSum = digitSum / 10 + digitSum % 10 ;
        }
        if ( month == 3 && day >= 21 || month == 4 && day <= 19 )
        {
            zodiacIndex = 0 ;
        }
        else if ( month == 4 && day >= 20 || month == 5 && day <= 20 )
        {
            zodiacIndex = 6 ;
        }
        else if ( month == 5 && day >= 21 || month == 6 && day <= 21 )
        {
            zodiacIndex = 11 ;
        }
        else if ( month == 6 && day >= 22 || month == 7 && day <= 22 )
        {
            zodiacIndex = 8 ;
        }
        else if ( month == 7 && day >= 23 || month == 8 && day <= 22 )
        {
            zodiacIndex = 3 ;
        }
        else if ( month == 8 && day >= 23 || month == 9 && day <= 22 )
        {
            zodiacIndex = 1 ;
        }
        else if ( month == 9 && day >= 23 || month == 10 && day <= 23 )
        {
            zodiacIndex = 10 ;
        }
        else if ( month == 10 && day >= 24 || month == 11 && day <= 21 )
        {
            zodiacIndex = 7 ;
        }
        else if ( month == 11 && day >= 22 || month == 12 && day <= 21 )
        {
            zodiacIndex = 2 ;
        }
        else if ( month == 12 && day >= 22 || month == 1 && day <= 19 )
        {
            zodiacIndex = 9 ;
        }
        else if ( month == 1 && day >= 20 || month == 2 && day <= 18 )
        {
            zodiacIndex = 4 ;
        }
        else if ( month == 2 && day >= 19 || month == 3 && day <= 20 )
        {
            zodiacIndex = 5 ;
        }
        int dateDigits = year / 1000 + year / 100 % 10 + year / 10 % 10 + year % 10 + month / 10 + month % 10 + day / 10 + day % 10 ;
        while ( 10 <= dateDigits )
        {
            dateDigits = dateDigits / 10 + dateDigits % 10 ;
        }
        luckNumber = dateDigits + digitSum ;
    }

    /**
     * On the first call of a new day, stores the date, clears dailyDone, the stars and pickedItem,
     * and moves zodiacIndex and luckNumber on by the digit root of year + month + date, modulo 12
     * and 10. A zodiacIndex of 11 and a root of 4 give a new index of 3. Later calls on the same
     * day change nothing.
     */
    private void refreshDate()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get( Calendar.YEAR );
        int month = calendar.get( Calendar.MONTH );
        int day = calendar.get( Calendar.DATE );
        if ( year != savedYear || month != savedMonth || day != savedDay )
        {
            dailyDone = false ;
            savedYear = year ;
            savedMonth = month ;
            savedDay = day ;
            int sum = year + month + day ;
            int digit = sum / 1000 + sum / 100 % 10 + sum / 10 % 10 + sum % 10 ;
            while ( digit >= 10 )
            {
                digit = digit / 10 + digit % 10 ;
            }
            zodiacIndex = ( zodiacIndex + digit ) % 12 ;
            luckNumber = ( luckNumber + digit ) % 10 ;
            for ( int index = 0 ; index < luckStars.length ; index ++ )
            {
                luckStars[ index ] = 0 ;
            }
            pickedItem = -1 ;
        }
    }

    private void setFortuneReturn( int proc )
    {
        fortuneReturn = proc ;
    }

    /**
     * Averages the rating with the new score as (rating + score) >> 1, clamped to 500..3000: 1500
     * and a score of 300 give 900.
     */
    private void adjustRating( int value )
    {
        luckRating = luckRating + value >> 1 ;
        if ( 500 > luckRating )
        {
            luckRating = 500 ;
        }
        else if ( 3000 < luckRating )
        {
            luckRating = 3000 ;
        }
    }

    /**
     * Adds the days of every full year since 1900, then the full months before month (zero-based),
     * then day. It leaves monthDays[1] set for year.
     */
    private int daysSince1900( int year, int month, int day )
    {
        int total = 0 ;
        for ( int index = 0 ; index < year - 1900 ; index ++ )
        {
            total += isLeapYear( 1900 + index ) ? 366 : 365 ;
        }
        monthDays[ 1 ] = isLeapYear( year ) ? 29 : 28 ;
        for ( int index = 0 ; index < month ; index ++ )
        {
            total += monthDays[ index ];
        }
        return total + day ;
    }

    /**
     * Lists the thirteen series (group 4, ids 20 to 32) with a wider label offset. Choosing one
     * stores the list position and opens its grid with category id - 20.
     */
    private void handleCollectionMenu()
    {
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( selectCmd, selectCmd, backCmd );
            setGroup( 4 );
            setListInfo( 25, 0 );
            beginMenu( savedIndex, savedScroll );
            procStep++;
            break;
        case 1 :
            if ( testPressed( 0x002 ) )
            {
                switchProcedure( collectionReturn );
                break;
            }
            // menuKey returns an id (0 or more) only when an entry is chosen.
            if ( 0 <= menuKey( keysPressed ) )
            {
                savedIndex = selIndex ;
                savedScroll = scrollTop ;
                cursor = 0 ;
                setCategoryIndex( selectedItemId() - 20 );
                switchProcedure( 8 );
            }
            break;
        default :
            break;
        }
    }

    /**
     * Restores the label offset used by the other lists.
     */
    private void leaveCollectionMenu()
    {
        setListInfo( 16, 0 );
    }

    /**
     * After the list is drawn, each row gets a completed-series badge or a small dot.
     */
    private void drawCollectionMenu( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, menuLabels[ 4 ], 0xffffff, 0x002070, 0x0099ff, 0x333333, 0xffff00, 0x000000 );
            resetRender();
            drawStep++;
        case 1 :
            {
                drawList( g );
                setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
                int rows = visibleRows < menuTable.length ? visibleRows : menuTable.length ;
                for ( int row = 0 ; row < rows ; row ++ )
                {
                    int srcX ;
                    int srcY ;
                    int srcW ;
                    int srcH ;
                    if ( isBitSet( seriesDone, menuTable[ scrollTop + row ] - 20 ) )
                    {
                        srcX = 51 ;
                        srcY = 62 ;
                        srcW = 12 ;
                        srcH = 12 ;
                    }
                    else
                    {
                        srcX = 52 ;
                        srcY = 55 ;
                        srcW = 7 ;
                        srcH = 7 ;
                    }
                    drawSprite( g, objParts, srcX, srcY, srcW, srcH, panelX + 9 + 3 + 19, panelY + 9 + 18 * row, Graphics.HCENTER | Graphics.VCENTER );
                }
                break;
            }
        default :
            break;
        }
    }

    /**
     * Entering from a menu always starts at the top of the series list.
     */
    private void setCollectionReturn( int proc )
    {
        collectionReturn = proc ;
        savedIndex = 0 ;
        savedScroll = 0 ;
    }

    /**
     * Step 0 loads the series' item names and lays its items into a 4 by 3 grid. Step 1 moves the
     * cursor, opens collected items, and returns to the series list.
     */
    private void handleCollection()
    {
        playMusic( 2, false );
        switch ( procStep )
        {
        case 0 :
            {
                clearKeys();
                setFrameDelay( 70L );
                setCommands( selectCmd, selectCmd, backCmd );
                try
                {
                    DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/id1.bin" ) );
                    // categoryOffset ends as the absolute index of the series' first item: series
                    // 2 starts after 12 + 6 = 18 items.
                    categoryOffset = 0 ;
                    for ( int group = 0 ; group < categoryIndex ; group ++ )
                    {
                        for ( int item = 0 ; item < itemCounts[ group ] ; item ++ )
                        {
                            stream.readUTF();
                        }
                        categoryOffset += itemCounts[ group ];
                    }
                    itemNames = new String[ itemCounts[ categoryIndex ] ];
                    for ( int index = 0 ; index < itemNames.length ; index ++ )
                    {
                        itemNames[ index ] = stream.readUTF();
                    }
                    stream.close();
                    stream = null ;
                }
                catch( Exception e )
                {
                }
                // Each cell names the item covering it, and a double-width item takes two cells.
                // Sizes 1, 2, 1 fill cells 0, 1, 1, 2, and the remaining cells hold -1.
                slotIndex = new int[ 12 ];
                int filled = 0 ;
                for ( int item = 0 ; item < itemCounts[ categoryIndex ] ; item ++ )
                {
                    byte size = itemSize[ categoryOffset + item ];
                    for ( int copy = 0 ; copy < size ; copy ++ )
                    {
                        if ( slotIndex.length > filled )
                        {
                            slotIndex[ filled ] = item ;
                            filled++;
                        }
                    }
                }
                for ( int index = filled ; index < slotIndex.length ; index ++ )
                {
                    slotIndex[ index ] = -1 ;
                }
                procStep++;
                break;
            }
        case 1 :
            {
                // rowCount counts the filled cells down the cursor's column and colCount those
                // across its row, so movement wraps within the filled part of the grid.
                int row = cursor / 4 ;
                int col = cursor % 4 ;
                int rowCount = 0 ;
                for ( int index = 0 ; index < 3 && -1 != slotIndex[ index * 4 + col ] ; index ++ )
                {
                    rowCount++;
                }
                int colCount = 0 ;
                for ( int index = 0 ; index < 4 && -1 != slotIndex[ row * 4 + index ] ; index ++ )
                {
                    colCount++;
                }
                boolean moved = false ;
                if ( testPressed( 0x002 ) )
                {
                    switchProcedure( 7 );
                }
                else if ( testPressed( 9 ) && isBitSet( collected, categoryOffset + slotIndex[ cursor ] ) )
                {
                    // Only collected items open in the detail screen.
                    setSelectedItem( categoryOffset + slotIndex[ cursor ] );
                    switchProcedure( 9 );
                }
                else if ( testPressed( 0x080 ) )
                {
                    moved = true ;
                    // Left moves one cell back with wrap-around, then back to the first cell of a
                    // double-width item. In a row holding items 0, 1, 1, 2, left from cell 3 lands
                    // on cell 2; that cell belongs to item 1 of width 2, so the cursor goes to
                    // cell 1.
                    int wrapped = ( col + colCount - 1 ) % colCount ;
                    cursor = row * 4 + wrapped ;
                    col = ( wrapped + colCount - ( itemSize[ categoryOffset + slotIndex[ cursor ] ] - 1 ) ) % colCount ;
                }
                else if ( testPressed( 0x100 ) )
                {
                    moved = true ;
                    // Right skips the whole width of the current item: from cell 1 of that row to
                    // cell 3.
                    col = ( col + itemSize[ categoryOffset + slotIndex[ cursor ] ] ) % colCount ;
                }
                else if ( testPressed( 0x020 ) )
                {
                    moved = true ;
                    row = ( row + rowCount - 1 ) % rowCount ;
                }
                else if ( testPressed( 0x040 ) )
                {
                    moved = true ;
                    row = ( row + 1 ) % rowCount ;
                }
                if ( moved )
                {
                    cursor = row * 4 + col ;
                    drawStep = 1 ;
                }
                break;
            }
        default :
            break;
        }
    }

    private void leaveCollection()
    {
        slotIndex = null ;
        itemNames = null ;
    }

    /**
     * Draws nothing until the grid data has been loaded. Step 0 draws the header, series badge and
     * name frame. Step 1 draws the name of the item under the cursor, or ??? when it is not
     * collected. Step 2 draws the grid and the bobbing pointer.
     */
    private void drawCollection( Graphics g )
    {
        if ( procStep == 0 )
        {
            return ;
        }
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, menuLabels[ categoryIndex + 20 ], 0xffffff, 0x802010, 0xff9966, 0x333333, 0xffff00, 0x000000 );
            if ( isBitSet( seriesDone, categoryIndex ) )
            {
                drawSprite( g, objParts, 51, 62, 12, 12, fontSmall.stringWidth( menuLabels[ categoryIndex + 20 ] ) + 24, 9, Graphics.HCENTER | Graphics.VCENTER );
            }
            drawFrame( g, 14, 166, getPlayWidth() - 14, getPlayHeight() - 144 );
            drawStep++;
        case 1 :
            {
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setColor( 0xffffff );
                g.fillRect( 18, 166, getPlayWidth() - 16 - 3, getPlayHeight() - 166 );
                int absIndex = categoryOffset + slotIndex[ cursor ];
                g.setColor( 0x000000 );
                g.setFont( fontSmall );
                if ( isBitSet( collected, absIndex ) )
                {
                    g.drawString( itemNames[ slotIndex[ cursor ] ], 20, 170, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    g.drawString( "???", 20, 170, Graphics.TOP | Graphics.LEFT );
                }
                drawStep++;
            }
        case 2 :
            {
                tileBackground( g, 0, 20, getPlayWidth(), 135 );
                setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
                int slot = 0 ;
                for ( int item = 0 ; item < itemCounts[ categoryIndex ] ; item ++ )
                {
                    int absIndex = categoryOffset + slotIndex[ slot ];
                    byte size = itemSize[ absIndex ];
                    // Centre of an item spanning size cells, 43 pixels per column: slot 0 is at x
                    // 25 for width 1 and at x 43 for width 2.
                    int cellX = 16 + ( 43 * ( slot % 4 ) - 6 ) + ( 18 * size - 3 );
                    int cellY = 52 + ( 45 * ( slot / 4 ) - 6 );
                    boolean rare = 0 == itemRarity[ absIndex ];
                    drawItemCell( g, cellX, cellY, size, rare );
                    if ( isBitSet( collected, absIndex ) )
                    {
                        drawItem( g, itemImageIds[ absIndex ], itemSize[ absIndex ], 1, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER );
                    }
                    else
                    {
                        int srcX ;
                        int srcY ;
                        int srcW ;
                        int srcH ;
                        if ( rare )
                        {
                            srcX = 22 ;
                            srcY = 27 ;
                            srcW = 22 ;
                            srcH = 24 ;
                        }
                        else
                        {
                            srcX = 0 ;
                            srcY = 27 ;
                            srcW = 22 ;
                            srcH = 24 ;
                        }
                        drawSprite( g, objParts, srcX, srcY, srcW, srcH, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER );
                    }
                    // Advances past all cells of the item, matching the layout built in
                    // handleCollection.
                    slot += size ;
                }
                int absIndex = categoryOffset + slotIndex[ cursor ];
                byte size = itemSize[ absIndex ];
                // The pointer wiggles diagonally over four positions, moving once every two ticks.
                int pointerX = 21 + ( 42 * ( cursor % 4 ) - 6 ) - ( procTick >> 1 ) % 4 ;
                int pointerY = 60 + ( 44 * ( cursor / 4 ) - 6 ) + ( procTick >> 1 ) % 4 ;
                drawSprite( g, objParts, 44, 17, 21, 22, pointerX, pointerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
        default :
            break;
        }
    }

    /**
     * Cell background 36 pixels wide per size unit, with a slanted left edge made of six 1-pixel
     * strips. Items with rarity 0 get the other palette.
     */
    private void drawItemCell( Graphics g, int x, int y, int size, boolean rare )
    {
        int halfW = 36 * size >> 1 ;
        int fullW = 36 * size ;
        g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
        g.setColor( rare ? 0x6644cc : 0xcc4455 );
        g.fillRect( x - halfW - 4, y - 20, fullW + 5, 40 );
        g.setColor( rare ? 0x7755dd : 0xdd5566 );
        g.fillRect( x - halfW + 3, y - 20, fullW - 2, 33 );
        g.setColor( rare ? 0x331199 : 0x991133 );
        for ( int layer = 0 ; layer < 6 ; layer ++ )
        {
            g.fillRect( x - halfW - layer + 2, y - 20, 1, 34 + layer );
        }
    }

    private void setCategoryIndex( int value )
    {
        categoryIndex = value ;
    }

    /**
     * Step 0 checks whether another collected item exists in the series by stepping backward from
     * the current one. Step 1 loads the name from /id1.bin and the description from /id2.bin. Step
     * 2 returns to the grid, or cycles left or right through the collected items and reloads
     * through step 1.
     */
    private void handleItemDetail()
    {
        boolean moved = false ;
        int target = selectedItem - categoryOffset ;
        playMusic( 2, false );
        switch ( procStep )
        {
        case 0 :
            {
                clearKeys();
                setFrameDelay( 70L );
                setCommands( blankCmd, blankCmd, backCmd );
                int start = target ;
                // Stops at the latest on the starting item, which is collected; getting back to it
                // means it is the only one.
                do
                {
                    target = ( target + itemCounts[ categoryIndex ] - 1 ) % itemCounts[ categoryIndex ];
                }
                while ( !isBitSet( collected, categoryOffset + target ) );
                canCycle = start != target ;
                procStep++;
            }
        case 1 :
            // Frees the previous item's text before loading another.
            leaveItemDetail();
            try
            {
                DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/id1.bin" ) );
                for ( int index = 0 ; index < selectedItem ; index ++ )
                {
                    stream.readUTF();
                }
                itemName = stream.readUTF();
                stream.close();
                stream = null ;
            }
            catch( Exception e )
            {
            }
            try
            {
                DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/id2.bin" ) );
                for ( int index = 0 ; index < selectedItem ; index ++ )
                {
                    stream.readUTF();
                }
                itemInfo = stream.readUTF();
                stream.close();
                stream = null ;
                // A description starting with '0' is replaced by a fixed sentence.
                if ( '0' == itemInfo.charAt( 0 ) )
                {
                    itemInfo = "\u51fa\u73b0\u9891\u7387\u8f83\u9ad8\u7684\u5956\u54c1." ;
                }
                showText( itemInfo, fontSmall, getPlayWidth() - 12, getPlayHeight() - 98, 5 );
                setScroll( 0 );
            }
            catch( Exception e )
            {
            }
            drawStep = 0 ;
            procStep++;
            break;
        case 2 :
            if ( testPressed( 11 ) )
            {
                cursor = 0 ;
                // Puts the grid cursor on the shown item: its cell index is the sum of the widths
                // of the items before it.
                for ( int index = 0 ; index < target ; index ++ )
                {
                    cursor += itemSize[ categoryOffset + index ];
                }
                switchProcedure( 8 );
            }
            else if ( testPressed( 0x080 ) && canCycle )
            {
                moved = true ;
                do
                {
                    target = ( target + itemCounts[ categoryIndex ] - 1 ) % itemCounts[ categoryIndex ];
                }
                while ( !isBitSet( collected, categoryOffset + target ) );
            }
            else if ( testPressed( 0x100 ) && canCycle )
            {
                moved = true ;
                do
                {
                    target = ( target + 1 ) % itemCounts[ categoryIndex ];
                }
                while ( !isBitSet( collected, categoryOffset + target ) );
            }
            else if ( scrollByKeys( keysPressed ) )
            {
                drawStep = 1 ;
            }
            if ( moved )
            {
                selectedItem = categoryOffset + target ;
                // Texts for the new item are reloaded on the next frame.
                procStep = 1 ;
            }
            break;
        default :
            break;
        }
    }

    private void leaveItemDetail()
    {
        releaseText();
        itemInfo = null ;
        itemName = null ;
        System.gc();
    }

    /**
     * Step 0 draws the name, element swatch, rare label and picture, shifted 18 pixels right for
     * double-width items. Step 1 draws the description box. Step 2, repeated every frame, draws
     * the bobbing arrows when there is something to cycle to.
     */
    private void drawItemDetail( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            {
                tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
                drawHeader( g, "\u7269\u54c1\u8be6\u60c5", 0xffffff, 0x802010, 0xff9966, 0x333333, 0xffff00, 0x000000 );
                int boxW = getPlayWidth() - 14 ;
                int boxH = getPlayHeight() - 43 - 2 ;
                drawFrame( g, 14, 43, boxW, boxH );
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setColor( 0xffffff );
                g.fillRect( 18, 43, boxW - 4, boxH );
                g.fillRect( 14, boxH + 43 - 1, boxW - 4, 1 );
                g.setColor( 0x7f7f7f );
                g.fillRect( 14, 96, boxW, 1 );
                boolean rare = 0 == itemRarity[ selectedItem ];
                int wideShift = 2 == itemSize[ selectedItem ] ? 18 : 0 ;
                g.setFont( fontSmall );
                g.setColor( 0x000000 );
                g.drawString( itemName, 15, 38, Graphics.BOTTOM | Graphics.LEFT );
                if ( rare )
                {
                    g.drawString( "Rare", 109 + wideShift, 85, Graphics.BOTTOM | Graphics.LEFT );
                }
                g.setColor( blendColor( colorValues[ itemElement[ selectedItem ] ], 0, 128 ) );
                g.fillRect( 99 + wideShift, 57, 8, 10 );
                g.fillRect( 98 + wideShift, 58, 10, 8 );
                g.setColor( colorValues[ itemElement[ selectedItem ] ] );
                g.fillRect( 99 + wideShift, 58, 8, 8 );
                setClipRegion( 0, 0, getPlayWidth(), getPlayHeight() );
                drawItemCell( g, 76, 70, itemSize[ selectedItem ], rare );
                drawItem( g, itemImageIds[ selectedItem ], itemSize[ selectedItem ], 1, 76, 70, Graphics.HCENTER | Graphics.VCENTER );
                if ( rare )
                {
                    drawSprite( g, objParts, 44, 39, 7, 13, 102 + wideShift, 77, Graphics.HCENTER | Graphics.VCENTER );
                }
                drawStep++;
            }
        case 1 :
            setTextArea( getWidth() - 20, getHeight() - 98 - 19 );
            drawTextBox( g, 20, 98 );
            drawStep++;
        case 2 :
            if ( canCycle )
            {
                g.setClip( 0, 0, getPlayWidth(), getPlayHeight() );
                g.setColor( 0xffffff );
                g.fillRect( 20, 66, 14, 12 );
                g.fillRect( 160, 66, 14, 12 );
                int bob = procTick / 3 % 3 ;
                drawSprite( g, objParts, 24, 62, 9, 10, 23 - bob, 66, Graphics.TOP | Graphics.LEFT );
                drawSprite( g, objParts, 32, 62, 9, 10, 155 + bob + 5, 66, Graphics.TOP | Graphics.LEFT );
            }
            break;
        default :
            break;
        }
    }

    private void setSelectedItem( int value )
    {
        selectedItem = value ;
    }

    /**
     * Topic ids 15 to 19 map to help pages 0 to 4; every platform branch gives page 4 for id 19.
     * The list position is kept for returning.
     */
    private void handleHelpMenu()
    {
        playMusic( 2, false );
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( selectCmd, selectCmd, backCmd );
            setGroup( 3 );
            beginMenu( helpSel, 0 );
            procStep++;
            break;
        case 1 :
            {
                if ( testPressed( 0x002 ) )
                {
                    switchProcedure( helpReturn );
                    break;
                }
                int page = -1 ;
                switch ( menuKey( keysPressed ) )
                {
                case 15 :
                    page = 0 ;
                    break;
                case 16 :
                    page = 1 ;
                    break;
                case 17 :
                    page = 2 ;
                    break;
                case 18 :
                    page = 3 ;
                    break;
                case 19 :
                    if ( isPlatform( 0 ) )
                    {
                        page = 4 ;
                        break;
                    }
                    if ( isPlatform( 1 ) )
                    {
                        page = 4 ;
                        break;
                    }
                    page = 4 ;
                    break;
                default :
                    break;
                }
                if ( -1 != page )
                {
                    helpSel = selIndex ;
                    setHelp( page, menuLabels[ selectedItemId() ] );
                    switchProcedure( 11 );
                    return ;
                }
                break;
            }
        default :
            break;
        }
    }

    private void leaveHelpMenu()
    {
    }

    private void drawHelpMenu( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            tileBackground( g, 0, 20, getPlayWidth(), getPlayHeight() - 20 );
            drawHeader( g, menuLabels[ 5 ], 0xffffff, 0x8f2301, 0xef5991, 0xfc0100, 0xffff00, 0x000000 );
            resetRender();
            drawStep++;
        case 1 :
            drawList( g );
            break;
        default :
            break;
        }
    }

    private void setHelpReturn( int proc )
    {
        helpReturn = proc ;
        helpSel = 0 ;
    }

    /**
     * Loads /help plus the page number as wrapped text below the 20-pixel header. Scrolling uses
     * auto-repeat (keysHit), unlike the fortune screen, which moves on single presses.
     */
    private void handleHelpPage()
    {
        playMusic( 2, false );
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 70L );
            setCommands( blankCmd, blankCmd, backCmd );
            // Uses the full play width and an 8-pixel scroll bar.
            showTextResource( "/help" + helpIndex, fontSmall, getPlayWidth(), getPlayHeight() - 20, 8 );
            setScroll( 0 );
            procStep++;
            break;
        case 1 :
            // Either soft key or select returns to the topic list.
            if ( testPressed( 11 ) )
            {
                switchProcedure( 10 );
                break;
            }
            if ( scrollByKeys( keysHit ) )
            {
                drawStep = 1 ;
            }
            break;
        default :
            break;
        }
    }

    private void leaveHelpPage()
    {
        releaseText();
    }

    /**
     * Draws the header once, then the text box again after every scroll.
     */
    private void drawHelpPage( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            drawHeader( g, helpTitle, 0xffffff, 0x8f2301, 0xef5991, 0xfc0100, 0xffff00, 0x000000 );
            drawStep++;
        case 1 :
            drawTextBox( g, 0, 20 );
            drawStep++;
            break;
        default :
            break;
        }
    }

    private void setHelp( int index, String title )
    {
        helpIndex = index ;
        helpTitle = title ;
    }

    /**
     * Step 0 loads the game images, centres the 176 by 189 board horizontally with its bottom at
     * the bottom of the play area, and sets clipRect in board coordinates. Step 1 runs updateGame
     * each frame and acts on its result: 1 title, 2 in-game menu, 3 fortune with return to the
     * game, 4 a new game at once.
     */
    private void handleGame()
    {
        switch ( procStep )
        {
        case 0 :
            clearKeys();
            setFrameDelay( 100L );
            try
            {
                gameImage = Image.createImage( "/game.png" );
                floorImage = Image.createImage( "/floor.png" );
                numberImage1 = Image.createImage( "/number1_en.png" );
                numberImage2 = Image.createImage( "/number2_en.png" );
                gameStrImage = Image.createImage( "/gamestr_en.png" );
            }
            catch( Exception e )
            {
            }
            // A play area of exactly 176 by 189 puts the board at 0, 0. A narrower area gives a
            // negative boardX, and the clip then starts at -boardX.
            boardX = getPlayWidth() - 176 >> 1 ;
            boardY = getPlayHeight() - 189 ;
            // Menu screens overwrite clipRect, so re-entering from the menu sets these values
            // again. drawGame does not call setClipRegion, so they stay in force while the game is
            // drawn.
            clipRect[ 0 ] = 0 > boardX ? -boardX : 0 ;
            clipRect[ 1 ] = 0 > boardY ? -boardY : 0 ;
            clipRect[ 2 ] = 176 ;
            clipRect[ 3 ] = 189 ;
            gameDirty = true ;
            procStep++;
        case 1 :
            // updateGame changes the game's soft keys; they are applied here once per change.
            if ( gameDirty )
            {
                gameDirty = false ;
                setCommands( gameLeft, gameMiddle, gameRight );
            }
            switch ( updateGame() )
            {
            case 1 :
                switchProcedure( 2 );
                break;
            case 2 :
                lastInputTime = -1L ;
                switchProcedure( 13 );
                break;
            case 3 :
                setFortuneReturn( procedure );
                switchProcedure( 6 );
                break;
            case 4 :
                refreshDate();
                resetGame();
                break;
            default :
                break;
            }
            break;
        default :
            break;
        }
    }

    /**
     * Frees the game images but keeps the game state fields, so entering procedure 12 again from
     * the menu reloads the images in step 0 and continues.
     */
    private void leaveGame()
    {
        stopSound();
        levelData = null ;
        numberImage2 = null ;
        numberImage1 = null ;
        floorImage = null ;
        gameImage = null ;
        gameStrImage = null ;
        System.gc();
    }

    /**
     * Runs one frame of the game. A state requested with setPendingState starts here with subStep
     * and stateTick set to zero. Returns 0, or on a key in the play or result states 1 title, 2
     * menu, 3 fortune, 4 restart. Within a state, break update skips the rest of that state's code
     * but not the stateTick increment at the end.
     */
    private int updateGame()
    {
        int result = 0 ;
        if ( gameState != pendingState )
        {
            setState( pendingState );
        }
        update :
        switch ( gameState )
        {
        case 0 :
            switch ( subStep )
            {
            case 0 :
                setGameCommands( blankCmd, blankCmd, blankRightCmd );
                stopSound();
                // Stages after the first start the count at 15, past the 15 frames in which the
                // intro banner is drawn, so play begins two frames later; the first stage shows
                // the banner until tick 17.
                if ( 0 < stage )
                {
                    stateTick = 15 ;
                }
                layerMask = 3 ;
                subStep++;
                break;
            case 1 :
                break;
            default :
                break update;
            }
            if ( 17 == stateTick )
            {
                playMusic( 5 + stage, false );
                clearKeys();
                setPendingState( 1 );
            }
            break;
        case 1 :
            {
                switch ( subStep )
                {
                case 0 :
                    setGameCommands( menuCmd, shootCmd, retryCmd );
                    layerMask = 7 ;
                    clearKeys();
                    subStep++;
                    break;
                case 1 :
                    break;
                default :
                    break update;
                }
                // Left soft opens the menu and right soft restarts; both return before stateTick
                // advances.
                if ( testPressed( 0x001 ) )
                {
                    return 2 ;
                }
                if ( testPressed( 0x002 ) )
                {
                    return 4 ;
                }
                playMusic( 5 + stage, false );
                // The launcher moves 6 pixels per frame while held and stays within x 16 to 160.
                if ( testHeld( 0x080 ) )
                {
                    paddleX -= 6 ;
                }
                if ( testHeld( 0x100 ) )
                {
                    paddleX += 6 ;
                }
                if ( 16 > paddleX )
                {
                    paddleX = 16 ;
                }
                else if ( 160 < paddleX )
                {
                    paddleX = 160 ;
                }
                // Fire launches a ball from the launcher when one is left and none is in flight.
                if ( 0 < ballsLeft && 0 == shotState && testPressed( 0x200 ) )
                {
                    ballsLeft--;
                    shotState = 1 ;
                    shotX = paddleX ;
                    shotY = paddleY ;
                }
                if ( 1 == shotState )
                {
                    // The ball rises 15 pixels per frame. Above y -4 it counts as a miss, recorded
                    // with 16777215 in all three history arrays.
                    shotY -= 15 ;
                    if ( -4 > shotY )
                    {
                        shotState = 0 ;
                        shotIds[ shotCount ] = 16777215 ;
                        shotDist[ shotCount ] = 16777215 ;
                        shotType[ shotCount ] = 16777215 ;
                        shotCount++;
                    }
                }
                for ( int index = 0 ; index < targetCount ; index ++ )
                {
                    if ( 1 == targetAlive[ index ] )
                    {
                        targetX[ index ] += targetSpeed[ index ];
                        // A target past x -20 or x 196 leaves. If it was the bonus target, the
                        // bonus slot is freed (-1) without the item being collected.
                        if ( -20 > targetX[ index ] || 196 < targetX[ index ] )
                        {
                            targetAlive[ index ] = 0 ;
                            if ( -1 == targetType[ index ] )
                            {
                                pendingBonus = -1 ;
                            }
                        }
                    }
                }
                // While the bonus target is on screen, a new random offset within the item's half
                // width, and within 18 pixels vertically, is chosen every third frame.
                if ( -2 == pendingBonus )
                {
                    if ( 2 == shakeFrame )
                    {
                        int rangeX = 36 * itemSize[ bonusItem ] >> 1 ;
                        shakeX = randomInt( -rangeX, rangeX );
                        int rangeY = 18 ;
                        shakeY = randomInt( -rangeY, rangeY );
                        shakeFrame = 0 ;
                    }
                    else
                    {
                        shakeFrame++;
                    }
                }
                // The score popup lasts 4 frames; after a bonus hit, the bonus slot is freed when
                // the popup ends.
                if ( 4 > hitAge )
                {
                    hitAge++;
                    if ( 4 == hitAge && lastWasBonus )
                    {
                        pendingBonus = -1 ;
                    }
                }
                if ( 1 == shotState )
                {
                    // The ball's box of ±5 is tested against each target's half width of 18 * size
                    // and half height of 18; the first overlapping target in slot order is hit.
                    int left = shotX - 5 ;
                    int top = shotY - 5 ;
                    int right = shotX + 5 ;
                    int bottom = shotY + 5 ;
                    for ( int index = 0 ; index < 32 ; index ++ )
                    {
                        if ( 1 == targetAlive[ index ] )
                        {
                            int halfW = 18 * itemSize[ targetIds[ index ] ];
                            int halfH = 18 ;
                            if ( left <= targetX[ index ] + halfW && right >= targetX[ index ] - halfW && top <= targetY[ index ] + halfH && bottom >= targetY[ index ] - halfH )
                            {
                                shotState = 0 ;
                                targetAlive[ index ] = 0 ;
                                hitX = targetX[ index ];
                                hitY = targetY[ index ];
                                hitAge = 0 ;
                                // Signed offset of the hit from the target centre, divided by the
                                // item's width in cells.
                                int hitDist = ( targetX[ index ] - shotX ) / itemSize[ targetIds[ index ] ];
                                if ( -1 == targetType[ index ] )
                                {
                                    hitScore = 300 ;
                                    lastWasBonus = true ;
                                }
                                else
                                {
                                    hitScore = scoreFor( targetType[ index ], hitDist );
                                    lastWasBonus = false ;
                                }
                                score += hitScore ;
                                // An element matching today's zodiacIndex adds 10 to 60 extra
                                // points.
                                if ( zodiacIndex == itemElement[ targetIds[ index ] ] )
                                {
                                    bonusScore = randomInt( 1, 7 ) * 10 ;
                                }
                                else
                                {
                                    bonusScore = 0 ;
                                }
                                score += bonusScore ;
                                // Every ball adds exactly one history entry, hit or miss.
                                shotIds[ shotCount ] = targetIds[ index ];
                                shotDist[ shotCount ] = hitDist ;
                                shotType[ shotCount ] = targetType[ index ];
                                shotCount++;
                                break;
                            }
                        }
                    }
                }
                // checkBonus runs every play frame, and a newly queued bonus vibrates the device.
                if ( checkBonus() )
                {
                    vibrate( 100 );
                }
                int side = dir ;
                // Rows alternate their spawn side: side starts at dir and flips for each row.
                for ( int row = 0 ; row < 3 ; row ++ )
                {
                    if ( 0 == spawnTimers[ row ] )
                    {
                        int slot = -1 ;
                        for ( int scan = 0 ; scan < 32 ; scan ++ )
                        {
                            if ( 0 == targetAlive[ scan ] )
                            {
                                slot = scan ;
                                break;
                            }
                        }
                        if ( -1 != slot )
                        {
                            // Row 0 may receive the queued bonus, whose id comes back with the top
                            // bit set.
                            int picked = pickTarget( 0 == row );
                            targetIds[ slot ] = picked & 0x7FFFFFFF ;
                            targetAlive[ slot ] = 1 ;
                            // Targets spawn just off screen at x -18 or 194, on rows at y 25, 54
                            // and 83, and move toward the other side at the row's speed.
                            targetX[ slot ] = 88 + 106 * side ;
                            targetY[ slot ] = 25 + 29 * row ;
                            targetSpeed[ slot ] = targetSpeeds[ row ] * -side ;
                            targetType[ slot ] = 0 != ( picked & 0x80000000 ) ? -1 : row ;
                        }
                        // The next spawn comes after 22 to 25 frames on rows 0 and 1, and 22 to 31
                        // on row 2.
                        spawnTimers[ row ] = spawnDelay( row );
                    }
                    else
                    {
                        spawnTimers[ row ]--;
                    }
                    side *= -1 ;
                }
                // The stage ends once no ball is left or in flight and the last popup is over. The
                // cumulative score decides between stage cleared and game over.
                if ( 0 == ballsLeft && 0 == shotState && 4 <= hitAge )
                {
                    stopSound();
                    if ( stageGoals[ stage ] <= score )
                    {
                        setPendingState( 2 );
                        break;
                    }
                    setPendingState( 3 );
                }
                break;
            }
        // Stage cleared: an effect plays, and after 5 ticks the panel and continue keys appear.
        // Select or left soft starts the next stage, keeping the score.
        case 2 :
            switch ( subStep )
            {
            case 0 :
                setGameCommands( blankCmd, blankCmd, blankRightCmd );
                playEffect( 14, 1, true );
                subStep++;
                break;
            case 1 :
                break;
            case 2 :
                if ( testPressed( 9 ) )
                {
                    stage++;
                    startLevel();
                }
                break update;
            default :
                break update;
            }
            if ( 5 == stateTick )
            {
                layerMask = 1 ;
                setGameCommands( continueCmd, continueCmd, blankCmd );
                subStep++;
            }
            break;
        // Game over: the score feeds luckRating and record 2 is saved. After 5 ticks the game-over
        // panel waits for a key (subStep 2), then subStep 3 reveals the rewards one panel at a
        // time.
        case 3 :
            switch ( subStep )
            {
            case 0 :
                setGameCommands( blankCmd, blankCmd, blankRightCmd );
                adjustRating( score );
                saveRecord( 2 );
                resultData[ 0 ] = -1 ;
                playEffect( 13, 1, true );
                subStep++;
                break;
            case 1 :
                break;
            case 2 :
                if ( testPressed( 9 ) )
                {
                    subStep = 3 ;
                }
                break update;
            case 3 :
                {
                    // Each pass awards one thing: first a newly collected item hit in this game,
                    // else a newly completed series, else the final score panel. subStep 4 waits
                    // for a key and comes back here, so every new item or series gets its own
                    // panel.
                    int resultKind = 0 ;
                    if ( !debugMode )
                    {
                        for ( int index = 0 ; index < shotCount ; index ++ )
                        {
                            int itemId = shotIds[ index ];
                            if ( 16777215 != itemId && !isBitSet( collected, itemId ) )
                            {
                                setBit( collected, itemId );
                                resultKind = 1 ;
                                resultData[ 1 ] = itemId ;
                                break;
                            }
                        }
                    }
                    else if ( scanIndex < itemCount )
                    {
                        setBit( collected, scanIndex );
                        resultKind = 1 ;
                        resultData[ 1 ] = scanIndex ;
                        scanIndex++;
                    }
                    if ( 0 == resultKind )
                    {
                        int groupStart = 0 ;
                        // Series are contiguous ranges of item indexes, and groupStart advances
                        // for every series, completed or not.
                        for ( int group = 0 ; group < itemCounts.length ; group ++ )
                        {
                            if ( !isBitSet( seriesDone, group ) )
                            {
                                boolean complete = true ;
                                for ( int item = groupStart ; item < groupStart + itemCounts[ group ] ; item ++ )
                                {
                                    complete &= isBitSet( collected, item );
                                }
                                if ( complete )
                                {
                                    setBit( seriesDone, group );
                                    resultKind = 2 ;
                                    resultData[ 1 ] = group ;
                                    break;
                                }
                            }
                            groupStart += itemCounts[ group ];
                        }
                    }
                    if ( 1 == resultKind )
                    {
                        resultData[ 0 ] = 1 ;
                        subStep = 4 ;
                        try
                        {
                            DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/id1.bin" ) );
                            for ( int index = 0 ; index < resultData[ 1 ] ; index ++ )
                            {
                                stream.readUTF();
                            }
                            resultText = stream.readUTF();
                            stream.close();
                            stream = null ;
                            break update;
                        }
                        catch( Exception e )
                        {
                            break update;
                        }
                    }
                    if ( 2 == resultKind )
                    {
                        resultData[ 0 ] = 2 ;
                        subStep = 4 ;
                        resultText = menuLabels[ 20 + resultData[ 1 ] ];
                        break update;
                    }
                    if ( score > highScore )
                    {
                        highScore = score ;
                        resultData[ 1 ] = 1 ;
                    }
                    else
                    {
                        resultData[ 1 ] = 0 ;
                    }
                    setGameCommands( blankCmd, blankCmd, blankRightCmd );
                    resultData[ 0 ] = 3 ;
                    // stateTick -1 becomes 0 at the end of this frame, so subStep 100 saves 12
                    // frames later.
                    subStep = 100 ;
                    stateTick = -1 ;
                    break update;
                }
            case 4 :
                if ( testPressed( 9 ) )
                {
                    subStep = 3 ;
                }
                break update;
            case 100 :
                if ( 12 == stateTick )
                {
                    clearKeys();
                    saveRecord( 3 );
                    // If today's fortune is already done, the player may retry or go to the menu;
                    // otherwise continue leads to the fortune.
                    if ( dailyDone )
                    {
                        setGameCommands( retryCmd, retryCmd, menuRightCmd );
                        subStep = 200 ;
                    }
                    else
                    {
                        setGameCommands( continueCmd, continueCmd, blankCmd );
                        subStep = 300 ;
                    }
                }
                break update;
            case 200 :
                if ( testPressed( 9 ) )
                {
                    result = 4 ;
                    break update;
                }
                // Right soft goes to the title, saving once more.
                if ( testPressed( 0x002 ) )
                {
                    saveRecord( 3 );
                    result = 1 ;
                }
                break update;
            case 300 :
                if ( testPressed( 9 ) )
                {
                    result = 3 ;
                }
                break update;
            default :
                break update;
            }
            if ( 5 == stateTick )
            {
                layerMask = 1 ;
                resultData[ 0 ] = 0 ;
                subStep = 2 ;
                setGameCommands( continueCmd, continueCmd, blankCmd );
            }
            break;
        default :
            break;
        }
        stateTick++;
        return result ;
    }

    /**
     * Step 0 draws the strip above the board once. Step 1 runs every frame inside the board
     * translation and draws the layers enabled in layerMask (1 background; 2 ball, launcher, balls
     * left and score; 4 targets and hit popup), then the panel of the current state.
     */
    private void drawGame( Graphics g )
    {
        switch ( drawStep )
        {
        case 0 :
            {
                int topHeight = getPlayHeight() - 189 ;
                tileBackground( g, 0, 0, getPlayWidth(), topHeight );
                g.setColor( 0xffffff );
                g.fillRect( 0, topHeight - 2, getPlayWidth(), 1 );
                g.setColor( 0xc6c6c6 );
                g.fillRect( 0, topHeight - 1, getPlayWidth(), 1 );
                drawStep++;
            }
        case 1 :
            g.translate( boardX, boardY );
            if ( 0 != ( layerMask & 1 ) )
            {
                g.setClip( 0, 0, 176, 189 );
                g.setColor( 0xceef94 );
                g.fillRect( 0, 0, 176, 30 );
                g.setColor( 0x429cde );
                g.fillRect( 0, 30, 176, 14 );
                g.fillRect( 0, 59, 176, 14 );
                g.fillRect( 0, 88, 176, 14 );
                g.setColor( 0x2173ad );
                g.fillRect( 0, 44, 176, 13 );
                g.fillRect( 0, 73, 176, 13 );
                g.fillRect( 0, 102, 176, 13 );
                g.setColor( 0x18528c );
                g.fillRect( 0, 57, 176, 2 );
                g.fillRect( 0, 86, 176, 2 );
                g.fillRect( 0, 115, 176, 2 );
                g.drawImage( floorImage, 0, 117, Graphics.TOP | Graphics.LEFT );
            }
            if ( 0 != ( layerMask & 2 ) )
            {
                if ( 1 == shotState )
                {
                    int srcX ;
                    int srcY ;
                    int srcW ;
                    int srcH ;
                    // The ball uses its larger sprite while below y 118, under the floor line at
                    // 117.
                    if ( 118 < shotY )
                    {
                        srcX = 35 ;
                        srcY = 36 ;
                        srcW = 10 ;
                        srcH = 10 ;
                    }
                    else
                    {
                        srcX = 47 ;
                        srcY = 38 ;
                        srcW = 7 ;
                        srcH = 7 ;
                    }
                    drawSprite( g, gameImage, srcX, srcY, srcW, srcH, shotX, shotY, Graphics.HCENTER | Graphics.VCENTER );
                }
                drawSprite( g, gameImage, 0, 0, 33, 48, paddleX, paddleY, Graphics.HCENTER | Graphics.VCENTER );
                for ( int index = 0 ; index < ballsLeft ; index ++ )
                {
                    drawSprite( g, gameImage, 55, 36, 7, 10, 4 + 9 * index, 182, Graphics.HCENTER | Graphics.VCENTER );
                }
                drawSprite( g, numberImage1, 120, 0, 20, 12, 156, 188, Graphics.BOTTOM | Graphics.LEFT );
                drawNumber( g, score, 153, 187, Graphics.BOTTOM | Graphics.RIGHT );
            }
            if ( 0 != ( layerMask & 4 ) )
            {
                // Shadows are drawn first, then targets row by row from the top, so lower rows
                // overlap upper ones.
                for ( int index = 0 ; index < targetCount ; index ++ )
                {
                    if ( 1 == targetAlive[ index ] )
                    {
                        int shadowW = 36 * itemSize[ targetIds[ index ] ] - 3 ;
                        int shadowX = targetX[ index ] - ( shadowW >> 1 );
                        int shadowY = targetY[ index ] + 8 ;
                        g.setClip( 0, 0, 176, 189 );
                        g.setColor( 0x18528c );
                        g.fillRect( shadowX + 1, shadowY + 2, shadowW - 3, 2 );
                        g.fillRect( shadowX, shadowY + 4, shadowW, 4 );
                        g.fillRect( shadowX + 1, shadowY + 8, shadowW - 3, 1 );
                    }
                }
                for ( int index = 0 ; index < targetCount ; index ++ )
                {
                    if ( 1 == targetAlive[ index ] && targetY[ index ] == 25 )
                    {
                        drawItem( g, itemImageIds[ targetIds[ index ] ], itemSize[ targetIds[ index ] ], 1, targetX[ index ], targetY[ index ], Graphics.HCENTER | Graphics.VCENTER );
                        if ( -1 == targetType[ index ] )
                        {
                            drawSprite( g, gameImage, 70, 0 + 12 * shakeFrame, 10, 12, targetX[ index ] + shakeX, targetY[ index ] + shakeY, Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
                }
                for ( int index = 0 ; index < targetCount ; index ++ )
                {
                    if ( 1 == targetAlive[ index ] && targetY[ index ] == 54 )
                    {
                        drawItem( g, itemImageIds[ targetIds[ index ] ], itemSize[ targetIds[ index ] ], 1, targetX[ index ], targetY[ index ], Graphics.HCENTER | Graphics.VCENTER );
                        if ( -1 == targetType[ index ] )
                        {
                            drawSprite( g, gameImage, 70, 0 + 12 * shakeFrame, 10, 12, targetX[ index ] + shakeX, targetY[ index ] + shakeY, Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
                }
                for ( int index = 0 ; index < targetCount ; index ++ )
                {
                    if ( 1 == targetAlive[ index ] && targetY[ index ] == 83 )
                    {
                        drawItem( g, itemImageIds[ targetIds[ index ] ], itemSize[ targetIds[ index ] ], 1, targetX[ index ], targetY[ index ], Graphics.HCENTER | Graphics.VCENTER );
                        if ( -1 == targetType[ index ] )
                        {
                            drawSprite( g, gameImage, 70, 0 + 12 * shakeFrame, 10, 12, targetX[ index ] + shakeX, targetY[ index ] + shakeY, Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
                }
                if ( 4 > hitAge )
                {
                    if ( 1 > hitAge )
                    {
                        drawSprite( g, gameImage, 33, 0, 35, 35, hitX, hitY, Graphics.HCENTER | Graphics.VCENTER );
                    }
                    // The popup rises one pixel per frame; the burst sprite appears only in the
                    // frame of the hit.
                    int hitYNow = hitY - hitAge ;
                    drawNumber( g, hitScore, hitX, hitYNow, Graphics.HCENTER | Graphics.VCENTER );
                    if ( 0 < bonusScore )
                    {
                        drawSprite( g, numberImage2, 23, 12, 38, 12, hitX, hitYNow - 16, Graphics.HCENTER | Graphics.VCENTER );
                        drawSprite( g, numberImage2, 16, 13, 7, 7, hitX - 7, hitYNow + 16, Graphics.HCENTER | Graphics.VCENTER );
                        drawSmallNumber( g, bonusScore, hitX + 5, hitYNow + 16, Graphics.HCENTER | Graphics.VCENTER );
                    }
                }
            }
            switch ( gameState )
            {
            case 0 :
                // The intro banner shows during the first 15 ticks of state 0.
                if ( 15 > stateTick )
                {
                    drawPanel( g, 88, 77, 146, 44, Graphics.HCENTER | Graphics.VCENTER );
                    drawSprite( g, gameStrImage, 0, 0, 144, 24, 88, 77, Graphics.HCENTER | Graphics.VCENTER );
                }
                break;
            case 2 :
                if ( 2 == subStep )
                {
                    drawPanel( g, 88, 96, 146, 114, Graphics.HCENTER | Graphics.VCENTER );
                    // The stage banner comes from row 24 + 24 * stage of the string sheet.
                    drawSprite( g, gameStrImage, 0, 24 + 24 * stage, 144, 24, 88, 55, Graphics.HCENTER | Graphics.VCENTER );
                    int ballX = 44 ;
                    for ( int index = 0 ; index < 5 ; index ++ )
                    {
                        drawSprite( g, gameImage, 55, 36, 7, 10, ballX, 96, Graphics.BOTTOM | Graphics.HCENTER );
                        ballX += 8 ;
                    }
                    g.setClip( 0, 0, 176, 189 );
                    drawOutlinedText( g, "  ", 120, 98, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                    drawOutlinedText( g, "\u5206\u6570:", 60, 125, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                    drawOutlinedText( g, String.valueOf( score ), 108, 125, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                    drawOutlinedText( g, "\u5206", 144, 125, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                    drawSprite( g, objParts, 24 + 14 * ( procTick / 3 % 2 ), 51 + procTick / 3 % 2, 14, 11, 88, 138 + procTick / 3 % 2, Graphics.HCENTER | Graphics.VCENTER );
                }
                break;
            case 3 :
                if ( -1 != resultData[ 0 ] )
                {
                    switch ( resultData[ 0 ] )
                    {
                    case 0 :
                        {
                            drawPanel( g, 88, 96, 148, 107, Graphics.HCENTER | Graphics.VCENTER );
                            g.setClip( 0, 0, 176, 189 );
                            g.setFont( fontSmall );
                            int srcX ;
                            int srcY ;
                            int srcW ;
                            int srcH ;
                            if ( 3 == stage )
                            {
                                srcX = 0 ;
                                srcY = 96 ;
                                srcW = 144 ;
                                srcH = 24 ;
                            }
                            else
                            {
                                srcX = 0 ;
                                srcY = 168 ;
                                srcW = 144 ;
                                srcH = 24 ;
                            }
                            drawSprite( g, gameStrImage, srcX, srcY, srcW, srcH, 88, 77, Graphics.HCENTER | Graphics.VCENTER );
                            break;
                        }
                    case 1 :
                        drawPanel( g, 88, 96, 148, 107, Graphics.HCENTER | Graphics.VCENTER );
                        drawSprite( g, gameStrImage, 0, 121, 144, 24, 88, 55, Graphics.HCENTER | Graphics.VCENTER );
                        g.setClip( 0, 0, 176, 189 );
                        g.setFont( fontSmall );
                        drawOutlinedText( g, resultText, 88, 126, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                        drawItem( g, itemImageIds[ resultData[ 1 ] ], itemSize[ resultData[ 1 ] ], 1, 88, 90, Graphics.HCENTER | Graphics.VCENTER );
                        break;
                    case 2 :
                        drawPanel( g, 88, 96, 148, 107, Graphics.HCENTER | Graphics.VCENTER );
                        g.setClip( 0, 0, 176, 189 );
                        g.setFont( fontSmall );
                        drawOutlinedText( g, menuLabels[ 20 + resultData[ 1 ] ], 88, 67, Graphics.BOTTOM | Graphics.HCENTER, 0xfced00, 0xb82b0a );
                        drawOutlinedText( g, "Series", 88, 85, Graphics.BOTTOM | Graphics.HCENTER, 0x73f289, 0xee5640 );
                        drawOutlinedText( g, "\u5b8c\u6210 !", 88, 112, Graphics.BOTTOM | Graphics.HCENTER, 0x73f289, 0xee5640 );
                        break;
                    case 3 :
                        drawPanel( g, 88, 17, 148, 1 == resultData[ 1 ] ? 113 : 81, Graphics.TOP | Graphics.HCENTER );
                        // Bobs between y 54 and 58: (procTick % 12 >> 1) - 4 runs from -4 to 1,
                        // giving absolute values 4, 3, 2, 1, 0, 1.
                        drawSprite( g, gameStrImage, 0, 144, 144, 24, 88, 54 + Math.abs( ( procTick % 12 >> 1 ) - 4 ), Graphics.HCENTER | Graphics.VCENTER );
                        g.setClip( 0, 0, 176, 189 );
                        g.setFont( fontSmall );
                        drawOutlinedText( g, "\u5206\u6570:", 60, 100, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                        drawOutlinedText( g, String.valueOf( score ), 108, 100, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                        drawOutlinedText( g, "\u5206", 144, 100, Graphics.BOTTOM | Graphics.HCENTER, 0x393921, 0xadad6b );
                        if ( 1 == resultData[ 1 ] )
                        {
                            // Fades from white to its colours over 8 ticks: the weight stateTick
                            // << 5 is 128 at tick 4 and 256, full colour, at tick 8.
                            drawFadedText( g, "\u65b0\u8bb0\u5f55!", 88, 134, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0x393921, 0xadad6b, stateTick << 5 );
                            int halfTextW = fontSmall.stringWidth( "\u65b0\u8bb0\u5f55!" ) + 8 >> 1 ;
                            drawSprite( g, objParts, 51, 62, 12, 12, 88 - halfTextW, 126, Graphics.VCENTER | Graphics.RIGHT );
                            drawSprite( g, objParts, 51, 62, 12, 12, 88 + halfTextW, 126, Graphics.VCENTER | Graphics.LEFT );
                        }
                        break;
                    default :
                        break;
                    }
                    switch ( resultData[ 0 ] )
                    {
                    case 0 :
                    case 1 :
                    case 2 :
                        drawSprite( g, objParts, 24 + 14 * ( procTick / 3 % 2 ), 51 + procTick / 3 % 2, 14, 11, 88, 138 + procTick / 3 % 2, Graphics.HCENTER | Graphics.VCENTER );
                        break;
                    default :
                        break;
                    }
                }
                break;
            default :
                break;
            }
            // Undoes the translation for any drawing that follows.
            g.translate( -boardX, -boardY );
            break;
        default :
            break;
        }
    }

    private void setPendingState( int value )
    {
        pendingState = value ;
    }

    /**
     * Called only from updateGame. layerMask 1 shows just the board background until the state's
     * first step enables more.
     */
    private void setState( int value )
    {
        gameState = value ;
        subStep = 0 ;
        stateTick = 0 ;
        layerMask = 1 ;
    }

    private void setGameCommands( Command left, Command middle, Command right )
    {
        gameLeft = left ;
        gameMiddle = middle ;
        gameRight = right ;
        gameDirty = true ;
    }

    /**
     * Called once during loading with 32 slots. Sizes are fixed: 128 collection bits and 128 bonus
     * bits, 16 series bits, 20 history entries.
     */
    private void allocGame( int count )
    {
        resultData = new int[ 2 ];
        targetCount = count ;
        targetIds = new int[ targetCount ];
        targetAlive = new int[ targetCount ];
        targetX = new int[ targetCount ];
        targetY = new int[ targetCount ];
        targetSpeed = new int[ targetCount ];
        targetType = new int[ targetCount ];
        collected = new byte[ 16 ];
        seriesDone = new byte[ 2 ];
        spawnTimers = new int[ 3 ];
        bonusUsed = new byte[ 16 ];
        shotIds = new int[ 20 ];
        shotDist = new int[ 20 ];
        shotType = new int[ 20 ];
    }

    /**
     * Starts a game at stage 0 with a random direction. bonusUsed is marked for every item except
     * rarity 0 items not yet collected, so only those can be queued as bonuses.
     */
    private void resetGame()
    {
        stage = 0 ;
        score = 0 ;
        // Random ±1; startLevel flips it before the first stage.
        dir = 0 == ( random.nextInt() & 0x7FFFFFFF ) % 2 ? -1 : 1 ;
        for ( int index = 0 ; index < itemCount ; index ++ )
        {
            if ( 0 == itemRarity[ index ] && !isBitSet( collected, index ) )
            {
                clearBit( bonusUsed, index );
            }
            else
            {
                setBit( bonusUsed, index );
            }
        }
        shotCount = 0 ;
        startLevel();
    }

    /**
     * Sets up a stage: five balls, the launcher centred, targets cleared, spawn timers at half a
     * normal delay so the first targets come soon, no bonus queued, no popup. gameState -1 with
     * pendingState 0 makes the next update enter state 0 afresh.
     */
    private void startLevel()
    {
        pendingState = 0 ;
        gameState = -1 ;
        setGameCommands( blankCmd, blankCmd, blankRightCmd );
        layerMask = 1 ;
        ballsLeft = 5 ;
        paddleX = 88 ;
        paddleY = 165 ;
        shotState = 0 ;
        for ( int index = 0 ; index < targetCount ; index ++ )
        {
            targetAlive[ index ] = 0 ;
        }
        for ( int index = 0 ; index < 3 ; index ++ )
        {
            spawnTimers[ index ] = spawnDelay( index ) >> 1 ;
        }
        dir *= -1 ;
        pendingBonus = -1 ;
        shakeFrame = 2 ;
        resetIdleTracking();
        hitAge = 4 ;
    }

    /**
     * spawnRanges holds a min and max pair per row; the max is exclusive in randomInt.
     */
    private int spawnDelay( int row )
    {
        int twice = row * 2 ;
        return randomInt( spawnRanges[ twice ], spawnRanges[ twice + 1 ] );
    }

    /**
     * Returns the series holding an absolute item index: the first series whose running count
     * exceeds it. Index 20 gives series 2, since the running counts are 12, then 18, then 24.
     * Misses (16777215) and negative indexes give -1.
     */
    private int itemCategoryOf( int absIndex )
    {
        int result = -1 ;
        if ( 0 <= absIndex && 16777215 != absIndex )
        {
            int running = 0 ;
            for ( int group = 0 ; group < itemCounts.length ; group ++ )
            {
                running += itemCounts[ group ];
                if ( running > absIndex )
                {
                    result = group ;
                    break;
                }
            }
            return result ;
        }
        return result ;
    }

    /**
     * Points for a hit. A bonus target gives 300. Otherwise the row's basePoints are multiplied by
     * 10 when |dist| * 3 / 4 is at most 1, else by 11 minus that value, at least 1. A top-row hit
     * with dist 4 has magnitude 3, multiplier 8, so 240 points; only top-row hits with |dist| of 2
     * or less reach 300. Misses return 16777215.
     */
    private int scoreFor( int type, int dist )
    {
        if ( 16777215 != type && dist != 16777215 )
        {
            int points ;
            if ( -1 == type )
            {
                points = 300 ;
            }
            else
            {
                int multiplier = 10 ;
                int magnitude = Math.abs( dist ) * 3 >> 2 ;
                if ( 1 < magnitude )
                {
                    multiplier = 11 - magnitude ;
                    if ( 1 > multiplier )
                    {
                        multiplier = 1 ;
                    }
                }
                points = multiplier * basePoints[ type ];
            }
            return points ;
        }
        return 16777215 ;
    }

    /**
     * The normal pick tries up to 50 random items. A rarity 0 item is accepted only if already
     * collected and the roll is above 50 (49 in 100); any other item is accepted when the roll
     * exceeds its rarity, so rarity 80 passes 19 times in 100. After 50 failures item 88 is used.
     * The queued bonus replaces this only on row 0 once the cooldown has run out.
     */
    private int pickTarget( boolean first )
    {
        int picked = -1 ;
        if ( !first || 0 > pendingBonus || 0 != bonusCooldown )
        {
            for ( int attempt = 0 ; attempt < 50 ; attempt ++ )
            {
                int candidate = ( random.nextInt() & 0x7FFFFFFF ) % itemCount ;
                int roll = ( random.nextInt() & 0x7FFFFFFF ) % 100 ;
                boolean ok = false ;
                if ( 0 == itemRarity[ candidate ] )
                {
                    if ( isBitSet( collected, candidate ) && roll > 50 )
                    {
                        ok = true ;
                    }
                }
                else if ( roll > itemRarity[ candidate ] )
                {
                    ok = true ;
                }
                if ( ok )
                {
                    picked = candidate ;
                    break;
                }
            }
            if ( -1 == picked )
            {
                picked = 88 ;
            }
            return picked ;
        }
        // the high bit marks the queued bonus target
        picked = pendingBonus | 0x80000000 ;
        bonusItem = pendingBonus ;
        pendingBonus = -2 ;
        return picked ;
    }

    private void resetIdleTracking()
    {
        lastInputTime = -1L ;
        hitLeftEdge = false ;
        hitRightEdge = false ;
    }

    /**
     * Runs every play frame: counts down the cooldown and tracks input time and launcher edges.
     * When no bonus is queued and balls remain, it tests the bonus conditions in order and queues
     * the first unused one that matches. Each condition is keyed by the item id it queues, and
     * queueBonus marks that id used for the rest of the game. Returns true when one was queued by
     * this call.
     */
    private boolean checkBonus()
    {
        if ( 0 < bonusCooldown )
        {
            bonusCooldown--;
        }
        // Any held key, or the first call after a reset, restarts the idle timer.
        if ( -1L == lastInputTime || 0 != keysDown )
        {
            lastInputTime = System.currentTimeMillis();
        }
        hitLeftEdge |= 16 == paddleX ;
        hitRightEdge |= 160 == paddleX ;
        if ( -1 == pendingBonus && 0 != ballsLeft )
        {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get( Calendar.MONTH );
            int day = calendar.get( Calendar.DATE );
            int hour = calendar.get( Calendar.HOUR );
            int minute = calendar.get( Calendar.MINUTE );
            check :
            {
                // The last ball was a 300-point hit on one specific item; each such item queues
                // its own bonus.
                if ( 0 < shotCount )
                {
                    if ( !isBitSet( bonusUsed, 36 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 37 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 36 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 42 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 7 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 42 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 50 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 40 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 50 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 53 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 27 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 53 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 57 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 31 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 57 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 108 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 29 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 108 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 112 ) )
                    {
                        int last = shotCount - 1 ;
                        if ( 17 == shotIds[ last ] && 300 == scoreFor( shotType[ last ], shotDist[ last ] ) )
                        {
                            queueBonus( 112 );
                            break check;
                        }
                    }
                }
                // Conditions on the last three balls, of which at least three exist: all from one
                // series, all of one element, all scoring exactly 100, 200 or 300, all matching
                // today's zodiac, all 30 points or less, or a zig-zag.
                if ( 2 < shotCount )
                {
                    if ( !isBitSet( bonusUsed, 26 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 3 == itemCategoryOf( shotIds[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 26 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 35 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 4 == itemCategoryOf( shotIds[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 35 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 44 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 0 == itemCategoryOf( shotIds[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 44 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 47 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            int itemId = shotIds[ shotCount - back ];
                            if ( 16777215 == itemId )
                            {
                                all = 0 ;
                                break;
                            }
                            all &= 9 == itemElement[ itemId ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 47 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 85 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 100 == scoreFor( shotType[ shotCount - back ], shotDist[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 85 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 86 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 200 == scoreFor( shotType[ shotCount - back ], shotDist[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 86 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 87 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 300 == scoreFor( shotType[ shotCount - back ], shotDist[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 87 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 90 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            int itemId = shotIds[ shotCount - back ];
                            if ( 16777215 == itemId )
                            {
                                all = 0 ;
                                break;
                            }
                            all &= zodiacIndex == itemElement[ itemId ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 90 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 107 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            all &= 30 >= scoreFor( shotType[ shotCount - back ], shotDist[ shotCount - back ] ) ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 107 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 109 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            int itemId = shotIds[ shotCount - back ];
                            if ( 16777215 == itemId )
                            {
                                all = 0 ;
                                break;
                            }
                            all &= 2 == itemElement[ itemId ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 109 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 110 ) )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 4 ; back ++ )
                        {
                            // Three top-row hits whose offsets have signs +, -, + from newest to
                            // oldest.
                            all &= 16777215 != shotDist[ shotCount - back ] && 0 == shotType[ shotCount - back ] ? 1 : 0 ;
                        }
                        if ( all != 0 && 0 < shotDist[ shotCount - 1 ] && 0 > shotDist[ shotCount - 2 ] && 0 < shotDist[ shotCount - 3 ] )
                        {
                            queueBonus( 110 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 111 ) )
                    {
                        int all = 1 ;
                        // From oldest to newest, the last three must score 100, 200 and 300 in
                        // that order.
                        int back = shotCount - 3 ;
                        int step = 1 ;
                        while ( step < 4 )
                        {
                            all &= 100 * step == scoreFor( shotType[ back ], shotDist[ back ] ) ? 1 : 0 ;
                            step++;
                            back++;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 111 );
                            break check;
                        }
                    }
                }
                // Thirty seconds without a held key queues bonus 12. Otherwise, if bonus 23 is
                // still open and the launcher has touched both ends, the final else queues bonus
                // 23.
                if ( !isBitSet( bonusUsed, 12 ) && 30000L < System.currentTimeMillis() - lastInputTime )
                {
                    queueBonus( 12 );
                }
                else if ( isBitSet( bonusUsed, 23 ) || !hitLeftEdge || !hitRightEdge )
                {
                    // Runs of misses: the last 2, 4 or 6 balls all missed.
                    if ( !isBitSet( bonusUsed, 18 ) && 1 < shotCount )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 3 ; back ++ )
                        {
                            all &= 16777215 == shotIds[ shotCount - back ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 18 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 22 ) && 3 < shotCount )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 5 ; back ++ )
                        {
                            all &= 16777215 == shotIds[ shotCount - back ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 22 );
                            break check;
                        }
                    }
                    if ( !isBitSet( bonusUsed, 28 ) && 5 < shotCount )
                    {
                        int all = 1 ;
                        for ( int back = 1 ; back < 7 ; back ++ )
                        {
                            all &= 16777215 == shotIds[ shotCount - back ] ? 1 : 0 ;
                        }
                        if ( all != 0 )
                        {
                            queueBonus( 28 );
                            break check;
                        }
                    }
                    // Month bonuses 58 to 69 each have a 1 in 199 chance per frame during their
                    // month, or are queued when the last ball hit a series already completed.
                    // Indexes 0-6 check series 0-6 and indexes 7-11 check series 8-12, skipping
                    // series 7, whose items are exactly ids 58 to 69 by itemCounts.
                    int lastSeries = 0 < shotCount ? itemCategoryOf( shotIds[ shotCount - 1 ] ) : 16777215 ;
                    for ( int index = 0 ; index < 12 ; index ++ )
                    {
                        if ( !isBitSet( bonusUsed, 58 + index ) )
                        {
                            if ( month == index && 0 == randomInt( 0, 199 ) )
                            {
                                queueBonus( 58 + index );
                                break;
                            }
                            int series = index + ( 6 < index ? 1 : 0 );
                            if ( isBitSet( seriesDone, series ) && series == lastSeries )
                            {
                                queueBonus( 58 + index );
                                break;
                            }
                        }
                    }
                    if ( -1 == pendingBonus )
                    {
                        // Score bonuses 70 to 81 need the score to equal the threshold exactly,
                        // and either the rating at index >> 2 (four bonuses per rating) at 5 stars
                        // or zodiacIndex equal to the listed sign. Index 5, for example, needs
                        // exactly 1000 points with luckStars[1] at 5 or zodiacIndex 0.
                        int[] signs = { 9, 1, 5, 7, 3, 0, 11, 6, 8, 2, 4, 10 };
                        int[] thresholds = { 300, 600, 900, 1200, 500, 1000, 1500, 2000, 800, 1600, 2400, 3200 };
                        for ( int index = 0 ; index < 12 ; index ++ )
                        {
                            if ( !isBitSet( bonusUsed, 70 + index ) && ( 5 == luckStars[ index >> 2 ] || signs[ index ] == zodiacIndex ) && thresholds[ index ] == score )
                            {
                                queueBonus( 70 + index );
                                break;
                            }
                        }
                        if ( -1 == pendingBonus )
                        {
                            // Score milestones queue 82, 83 and 84, one per check, in that order.
                            // Bonus 106 needs today to be the birth day and month, or the 12-hour
                            // clock's hour to equal the birth month counted from 1 and the minute
                            // to equal the birth day.
                            if ( !isBitSet( bonusUsed, 82 ) && 2400 <= score )
                            {
                                queueBonus( 82 );
                            }
                            else if ( !isBitSet( bonusUsed, 83 ) && 3200 <= score )
                            {
                                queueBonus( 83 );
                            }
                            else if ( !isBitSet( bonusUsed, 84 ) && 4000 <= score )
                            {
                                queueBonus( 84 );
                            }
                            else if ( !isBitSet( bonusUsed, 106 ) && ( birthMonth == month && birthDay == day || birthMonth + 1 == hour % 12 && birthDay == minute ) )
                            {
                                queueBonus( 106 );
                            }
                        }
                    }
                }
                else
                {
                    queueBonus( 23 );
                }
            }
            return -1 != pendingBonus ;
        }
        return false ;
    }

    /**
     * Marks the id used at once and blocks its spawn for 14 play frames.
     */
    private void queueBonus( int id )
    {
        pendingBonus = id ;
        setBit( bonusUsed, id );
        bonusCooldown = 14 ;
    }

    /**
     * Format: an int count, then for each item an element byte, a rarity byte, a short sheet id
     * and a size byte. Exceptions are dropped.
     */
    private void loadItems( String resourceName )
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( resourceName );
            DataInputStream stream = new DataInputStream( in );
            itemCount = stream.readInt();
            itemElement = new byte[ itemCount ];
            itemRarity = new byte[ itemCount ];
            itemImageIds = new short[ itemCount ];
            itemSize = new byte[ itemCount ];
            for ( int index = 0 ; index < itemCount ; index ++ )
            {
                itemElement[ index ] = stream.readByte();
                itemRarity[ index ] = stream.readByte();
                itemImageIds[ index ] = stream.readShort();
                itemSize[ index ] = stream.readByte();
            }
            stream = null ;
            in.close();
            in = null ;
        }
        catch( Exception e )
        {
        }
    }

    /**
     * The item sheet is a grid of 36-pixel cells, 10 per row, so id 23 sits at x 108, y 72; the
     * drawn area is cols cells wide.
     */
    private boolean drawItem( Graphics g, int imageId, int cols, int rows, int x, int y, int anchor )
    {
        return drawSprite( g, itemImage, imageId % 10 * 36, imageId / 10 * 36, 36 * cols, 36 * rows, x, y, anchor );
    }

    /**
     * Counts the digits (0 has one), applies the anchor to the total width of 12 pixels per digit,
     * then draws from the rightmost digit leftward; 305 is 36 pixels wide.
     */
    private void drawNumber( Graphics g, int value, int x, int y, int anchor )
    {
        int digits = 0 ;
        int rest = value ;
        do
        {
            digits++;
            rest /= 10 ;
        }
        while ( 0 < rest );
        int totalW = 12 * digits ;
        int numH = 12 ;
        if ( 0 != ( anchor & Graphics.HCENTER ) )
        {
            x -= totalW >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.RIGHT ) )
        {
            x -= totalW ;
        }
        if ( 0 != ( anchor & Graphics.VCENTER ) )
        {
            y -= numH >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.BOTTOM ) )
        {
            y -= numH ;
        }
        int digitX = x + totalW ;
        for ( int place = 0 ; place < digits ; place ++ )
        {
            int digit = value % 10 ;
            value /= 10 ;
            drawSprite( g, numberImage1, 0 + 12 * digit, 0, 12, 12, digitX, y, Graphics.TOP | Graphics.RIGHT );
            digitX -= 12 ;
        }
    }

    /**
     * Same scheme with 8-pixel digits from a sheet of 8 per row, so 8 and 9 come from its second
     * row.
     */
    private void drawSmallNumber( Graphics g, int value, int x, int y, int anchor )
    {
        int digits = 0 ;
        int rest = value ;
        do
        {
            digits++;
            rest /= 10 ;
        }
        while ( 0 < rest );
        int totalW = 8 * digits ;
        int numH = 12 ;
        if ( 0 != ( anchor & Graphics.HCENTER ) )
        {
            x -= totalW >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.RIGHT ) )
        {
            x -= totalW ;
        }
        if ( 0 != ( anchor & Graphics.VCENTER ) )
        {
            y -= numH >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.BOTTOM ) )
        {
            y -= numH ;
        }
        int digitX = x + totalW ;
        for ( int place = 0 ; place < digits ; place ++ )
        {
            int digit = value % 10 ;
            value /= 10 ;
            drawSprite( g, numberImage2, 0 + 8 * ( digit % 8 ), 0 + 12 * ( digit / 8 ), 8, 12, digitX, y, Graphics.TOP | Graphics.RIGHT );
            digitX -= 8 ;
        }
    }

    /**
     * w and h are the inner size. The anchor uses the outer size, with a 12-pixel border on every
     * side (w + 24 by h + 24), and the fills are clipped to the 176 by 189 board.
     */
    private void drawPanel( Graphics g, int x, int y, int w, int h, int anchor )
    {
        if ( 0 != ( anchor & Graphics.HCENTER ) )
        {
            x -= w + 24 >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.RIGHT ) )
        {
            x -= w + 24 ;
        }
        if ( 0 != ( anchor & Graphics.VCENTER ) )
        {
            y -= h + 24 >> 1 ;
        }
        else if ( 0 != ( anchor & Graphics.BOTTOM ) )
        {
            y -= h + 24 ;
        }
        drawSprite( g, objParts, 0, 51, 12, 12, x, y, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 12, 51, 12, 12, x + w + 12, y, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 0, 63, 12, 12, x, y + h + 12, Graphics.TOP | Graphics.LEFT );
        drawSprite( g, objParts, 12, 63, 12, 12, x + w + 12, y + h + 12, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, 176, 189 );
        g.setColor( 0xffd68c );
        g.fillRect( x + 12, y, w, 2 );
        g.fillRect( x + 12, y + 3, w, 7 );
        g.fillRect( x + 12, y + h + 14, w, 8 );
        g.fillRect( x, y + 12, 2, h );
        g.fillRect( x + 3, y + 12, 7, h );
        g.fillRect( x + w + 14, y + 12, 8, h );
        g.setColor( 0xffe7ad );
        g.fillRect( x + 12, y + 2, w, 1 );
        g.fillRect( x + 12, y + h + 16, w, 1 );
        g.fillRect( x + 2, y + 12, 1, h );
        g.fillRect( x + w + 16, y + 12, 1, h );
        g.setColor( 0xa57b52 );
        g.fillRect( x + 12, y + 10, w, 1 );
        g.fillRect( x + 12, y + h + 13, w, 1 );
        g.fillRect( x + 12, y + h + 22, w, 2 );
        g.fillRect( x + 10, y + 12, 1, h );
        g.fillRect( x + w + 13, y + 12, 1, h );
        g.fillRect( x + w + 22, y + 12, 2, h );
        g.setColor( 0xceb56b );
        g.fillRect( x + 12, y + 11, w, 1 );
        g.fillRect( x + 12, y + h + 12, w, 1 );
        g.fillRect( x + 11, y + 12, 1, h );
        g.fillRect( x + w + 12, y + 12, 1, h );
        g.setColor( 0xffffb5 );
        g.fillRect( x + 12, y + 12, w, h );
    }

    /**
     * Default values for one record. Used when a store is missing or unreadable, and when the
     * player resets settings or progress.
     */
    private void resetRecord( int index )
    {
        switch ( index )
        {
        case 0 :
            setSoundOn( true );
            setVolume( 50 );
            vibrateOn = true ;
            setLights( true );
            break;
        case 1 :
            birthYear = -1 ;
            birthMonth = -1 ;
            birthDay = -1 ;
            break;
        case 2 :
            resetFortune();
            break;
        case 3 :
            highScore = 0 ;
            if ( null != collected )
            {
                for ( int slot = 0 ; slot < collected.length ; slot ++ )
                {
                    collected[ slot ] = 0 ;
                }
            }
            if ( null != seriesDone )
            {
                for ( int slot = 0 ; slot < seriesDone.length ; slot ++ )
                {
                    seriesDone[ slot ] = 0 ;
                }
            }
            break;
        default :
            break;
        }
    }

    /**
     * Serializes one record into record id 1 of its store, adding it on the first save (when the
     * next id is 1) and replacing it afterwards; errors are ignored.
     */
    private void saveRecord( int index )
    {
        RecordStore store ;
        try
        {
            store = RecordStore.openRecordStore( recordNames[ index ], true );
        }
        catch( Exception e )
        {
            return ;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( out );
            switch ( index )
            {
            case 0 :
                data.writeBoolean( isSoundOn() );
                data.writeInt( getVolume() );
                data.writeBoolean( vibrateOn );
                data.writeBoolean( lightsOn );
                break;
            case 1 :
                data.writeInt( birthYear );
                data.writeInt( birthMonth );
                data.writeInt( birthDay );
                break;
            case 2 :
                data.writeInt( savedYear );
                data.writeInt( savedMonth );
                data.writeInt( savedDay );
                data.writeInt( zodiacIndex );
                data.writeInt( luckNumber );
                data.writeInt( pickedItem );
                data.writeInt( luckRating );
                data.writeBoolean( dailyDone );
                for ( int slot = 0 ; slot < luckStars.length ; slot ++ )
                {
                    data.writeInt( luckStars[ slot ] );
                }
                for ( int slot = 0 ; slot < recentItems.length ; slot ++ )
                {
                    data.writeInt( recentItems[ slot ] );
                }
                break;
            case 3 :
                // Game progress is written only after allocGame has created the bit sets.
                if ( null != collected )
                {
                    data.writeInt( highScore );
                    for ( int slot = 0 ; slot < collected.length ; slot ++ )
                    {
                        data.writeByte( collected[ slot ] );
                    }
                    for ( int slot = 0 ; slot < seriesDone.length ; slot ++ )
                    {
                        data.writeByte( seriesDone[ slot ] );
                    }
                }
                break;
            default :
                break;
            }
            data.flush();
            byte[] bytes = out.toByteArray();
            if ( 1 == store.getNextRecordID() )
            {
                store.addRecord( bytes, 0 , bytes.length );
            }
            else
            {
                store.setRecord( 1, bytes, 0 , bytes.length );
            }
            store.closeRecordStore();
            data.close();
            out.close();
        }
        catch( Exception e )
        {
        }
        synchronized( this )
        {
            store = null ;
            System.gc();
        }
    }

    /**
     * Reads record id 1 in the same field order that saveRecord writes. A missing store or any
     * read error applies resetRecord's defaults instead. Record 2 reads into luckStars and
     * recentItems, which must already exist.
     */
    private void loadRecord( int index )
    {
        RecordStore store ;
        try
        {
            store = RecordStore.openRecordStore( recordNames[ index ], false );
        }
        catch( Exception e )
        {
            resetRecord( index );
            return ;
        }
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream( store.getRecord( 1 ) );
            DataInputStream data = new DataInputStream( in );
            switch ( index )
            {
            case 0 :
                setSoundOn( data.readBoolean() );
                setVolume( data.readInt() );
                vibrateOn = data.readBoolean();
                setLights( data.readBoolean() );
                break;
            case 1 :
                birthYear = data.readInt();
                birthMonth = data.readInt();
                birthDay = data.readInt();
                break;
            case 2 :
                savedYear = data.readInt();
                savedMonth = data.readInt();
                savedDay = data.readInt();
                zodiacIndex = data.readInt();
                luckNumber = data.readInt();
                pickedItem = data.readInt();
                luckRating = data.readInt();
                dailyDone = data.readBoolean();
                for ( int slot = 0 ; slot < luckStars.length ; slot ++ )
                {
                    luckStars[ slot ] = data.readInt();
                }
                for ( int slot = 0 ; slot < recentItems.length ; slot ++ )
                {
                    recentItems[ slot ] = data.readInt();
                }
                break;
            case 3 :
                highScore = data.readInt();
                if ( null != collected )
                {
                    for ( int slot = 0 ; slot < collected.length ; slot ++ )
                    {
                        collected[ slot ] = data.readByte();
                    }
                }
                if ( null != seriesDone )
                {
                    for ( int slot = 0 ; slot < seriesDone.length ; slot ++ )
                    {
                        seriesDone[ slot ] = data.readByte();
                    }
                }
                break;
            default :
                break;
            }
            data.close();
            in.close();
        }
        catch( Exception e )
        {
            resetRecord( index );
        }
        try
        {
            store.closeRecordStore();
        }
        catch( Exception e )
        {
        }
        synchronized( this )
        {
            store = null ;
            System.gc();
        }
    }

    public void releaseText()
    {
        lines = null ;
        System.gc();
    }

    /**
     * Both entry points set the font, scroll bar width and box size before wrapping, because
     * wrapping measures with them.
     */
    public void showTextResource( String resourceName, Font font, int width, int height, int scrollBar )
    {
        textFont = font ;
        scrollBarWidth = scrollBar ;
        setTextArea( width, height );
        wrapText( loadTextResource( resourceName ) );
    }

    public void showText( String text, Font font, int width, int height, int scrollBar )
    {
        textFont = font ;
        scrollBarWidth = scrollBar ;
        setTextArea( width, height );
        wrapText( text );
    }

    /**
     * Line height is the font height plus 4, and the wrap width leaves room for the scroll bar
     * plus 10 pixels. A partly visible last line counts, so a height of 101 with 16-pixel lines
     * gives 7 visible lines.
     */
    private void setTextArea( int width, int height )
    {
        textAreaWidth = width ;
        textAreaHeight = height ;
        lineHeight = textFont.getHeight() + 4 ;
        textMaxWidth = textAreaWidth - scrollBarWidth - 10 ;
        visibleLines = textAreaHeight / lineHeight ;
        if ( textAreaHeight % lineHeight != 0 )
        {
            visibleLines++;
        }
    }

    /**
     * Strips lines that begin with // and any text after // on other lines, splits at newlines,
     * trims each part and wraps it into lines[], then sets the scroll range and step.
     */
    private void wrapText( String text )
    {
        String[] parts = new String[ 256 ];
        lines = new String[ 256 ];
        lineCount = 0 ;
        String work = text ;
        // A leading newline lets the first line match the newline-slash-slash search.
        if ( text.length() > 2 && text.charAt( 0 ) == '/' && text.charAt( 1 ) == '/' )
        {
            work = "\n" + text ;
        }
        // drop lines that start with "//"
        while ( true )
        {
            int found = work.indexOf( "\n//" );
            if ( found < 0 )
            {
                break;
            }
            int nextNl = work.indexOf( '\n', found + 1 );
            String before = work.substring( 0, found );
            if ( nextNl < 0 )
            {
                work = before ;
                break;
            }
            String after = work.substring( nextNl );
            work = before + after ;
        }
        // drop trailing "//" comments
        while ( true )
        {
            int found = work.indexOf( "//" );
            if ( found < 0 )
            {
                break;
            }
            int nextNl = work.indexOf( '\n', found + 1 );
            String before = work.substring( 0, found );
            if ( nextNl < 0 )
            {
                work = before ;
                break;
            }
            String after = work.substring( nextNl );
            work = before + after ;
        }
        int partCount = 0 ;
        int start = 0 ;
        while ( true )
        {
            int newline = work.indexOf( '\n', start );
            if ( newline < 0 )
            {
                parts[ partCount ] = work.substring( start ).trim();
                partCount++;
                for ( int index = 0 ; index < partCount ; index ++ )
                {
                    wrapLine( parts[ index ], textMaxWidth );
                }
                // maxScroll counts the lines beyond the view, plus one for a partial last line: 20
                // lines with 7 visible, one of them partial, give 14. The step is a third of the
                // view, here 2.
                maxScroll = lineCount - visibleLines ;
                if ( textAreaHeight % lineHeight != 0 )
                {
                    maxScroll++;
                }
                if ( maxScroll < 0 )
                {
                    maxScroll = 0 ;
                }
                scrollStep = 2 < visibleLines ? visibleLines / 3 : 1 ;
                parts = null ;
                System.gc();
                return ;
            }
            parts[ partCount ] = work.substring( start, newline ).trim();
            partCount++;
            start = newline + 1 ;
        }
    }

    /**
     * Greedy wrap at spaces, each word keeping its trailing space. A word wider than the box is
     * cut into pieces: each cut starts at an even share of the word and grows while the prefix
     * fits. If the next character is one of the listed punctuation characters, or the last kept
     * one is '$', the cut moves back one character.
     */
    private void wrapLine( String line, int maxWidth )
    {
        String current = "" ;
        boolean more = true ;
        int pos = 0 ;
        while ( more )
        {
            int space = line.indexOf( ' ', pos );
            String token ;
            if ( space < 0 )
            {
                token = line.substring( pos );
                more = false ;
            }
            else
            {
                token = line.substring( pos, space + 1 );
            }
            pos = space + 1 ;
            if ( textWidth( current + token ) <= maxWidth )
            {
                current = current + token ;
                continue;
            }
            if ( current != "" )
            {
                lines[ lineCount ] = current ;
                lineCount++;
                current = token ;
            }
            if ( textWidth( token ) > maxWidth )
            {
                current = "" ;
                int pieces = textWidth( token ) / maxWidth + 1 ;
                int chunk = token.length() / pieces ;
                while ( token.length() > 0 )
                {
                    int cut = chunk ;
                    while ( cut < token.length() )
                    {
                        if ( textWidth( token.substring( 0, cut + 1 ) ) <= maxWidth )
                        {
                            cut++;
                            continue;
                        }
                        if ( "\uff64\uff61.,\uff64\uff61.,".indexOf( token.charAt( cut ) ) >= 0 || token.charAt( cut - 1 ) == '$' )
                        {
                            cut--;
                        }
                        lines[ lineCount ] = token.substring( 0, cut );
                        lineCount++;
                        token = token.substring( cut );
                        break;
                    }
                    if ( cut >= token.length() && cut > 0 )
                    {
                        lines[ lineCount ] = token ;
                        lineCount++;
                        break;
                    }
                }
            }
        }
        if ( current != "" )
        {
            lines[ lineCount ] = current ;
            lineCount++;
        }
    }

    private int textWidth( String text )
    {
        return textFont.stringWidth( text );
    }

    /**
     * Reads a count byte, then joins that many UTF strings, so a text can be longer than one
     * readUTF string allows (65535 bytes). On failure the exception text is returned and shown in
     * its place.
     */
    private String loadTextResource( String resourceName )
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( resourceName );
            DataInputStream stream = new DataInputStream( in );
            String result = "" ;
            int count = stream.read();
            for ( int index = 0 ; index < count ; index ++ )
            {
                result = result + stream.readUTF();
            }
            stream.close();
            stream = null ;
            in = null ;
            System.gc();
            return result ;
        }
        catch( Exception e )
        {
            return e.toString();
        }
    }

    /**
     * Up scrolls back and down forward. Returns whether the position moved, so callers repaint
     * only then.
     */
    public boolean scrollByKeys( int keys )
    {
        boolean moved = false ;
        if ( 0 != ( keys & 0x20 ) )
        {
            moved = scrollUp();
        }
        else if ( 0 != ( keys & 0x40 ) )
        {
            moved = scrollDown();
        }
        return moved ;
    }

    public void setScroll( int value )
    {
        scrollPos = value ;
    }

    /**
     * Moves by scrollStep and stops at maxScroll.
     */
    public boolean scrollDown()
    {
        if ( scrollPos >= maxScroll )
        {
            return false ;
        }
        scrollPos += scrollStep ;
        if ( scrollPos >= maxScroll )
        {
            scrollPos = maxScroll ;
        }
        return true ;
    }

    /**
     * Moves back by a third of the view, recomputed from the current visibleLines.
     */
    public boolean scrollUp()
    {
        if ( scrollPos <= 0 )
        {
            return false ;
        }
        scrollPos -= 2 < visibleLines ? visibleLines / 3 : 1 ;
        if ( scrollPos <= 0 )
        {
            scrollPos = 0 ;
        }
        return true ;
    }

    /**
     * Clips to the box, then draws the background, the lines inset 5 by 2 pixels, and the scroll
     * bar.
     */
    public void drawTextBox( Graphics g, int x, int y )
    {
        g.setClip( x, y, textAreaWidth, textAreaHeight );
        drawTextBackground( g, x, y );
        drawTextLines( g, x + 5, y + 2 );
        drawTextScroll( g, x, y );
    }

    public void drawTextLines( Graphics g, int x, int y )
    {
        g.setFont( textFont );
        for ( int index = 0 ; index < visibleLines && index + scrollPos < lineCount ; index ++ )
        {
            g.setColor( 0x000000 );
            g.drawString( lines[ index + scrollPos ], x, y + index * lineHeight, Graphics.TOP | Graphics.LEFT );
        }
    }

    public void drawTextBackground( Graphics g, int x, int y )
    {
        g.setColor( 0xffffff );
        g.fillRect( x, y, textAreaWidth, textAreaHeight );
    }

    /**
     * Drawn only when the text is longer than the view. Thumb height is the box height scaled by
     * (visibleLines - 1) / lineCount, at least 6, and its top moves linearly with scrollPos. A
     * height of 101, 7 visible lines and 20 lines give 30 pixels; at position 7 of 14 the top is
     * (101 - 30) * 7 / 14 = 35.
     */
    public void drawTextScroll( Graphics g, int x, int y )
    {
        if ( maxScroll > 0 )
        {
            g.setColor( 0x0030a0 );
            g.fillRect( x + textAreaWidth - scrollBarWidth, y, scrollBarWidth, textAreaHeight );
            int thumbH = textAreaHeight * ( visibleLines - 1 ) / lineCount ;
            if ( thumbH < 6 )
            {
                thumbH = 6 ;
            }
            int thumbY = ( textAreaHeight - thumbH ) * scrollPos / maxScroll ;
            g.setColor( 0x6ac5f7 );
            g.fillRect( x + textAreaWidth - scrollBarWidth + 1, y + thumbY + 1, scrollBarWidth - 2, thumbH - 2 );
        }
    }
}
