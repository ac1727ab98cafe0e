import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/*
 * Main midlet: scene stack, resources, saved data and shared helpers.
 * Coordinates and scales use 20.12 fixed point.
 */
public class AppNHL2007 extends MIDlet implements Runnable {
    /**
     * Becomes true once the first updateScenes call has run loadResources; until then tick drives
     * the start-up sequence and startApp picks the first splash image.
     */
    public boolean initialized = false;
    /**
     * Loop flag for run. Clearing it from any method ends the tick thread, which then calls
     * destroyApp and notifyDestroyed unless destroyApp already ran.
     */
    public boolean running = false;
    private int[] scratch = new int[4];
    private long resumeTime;
    /* Key bits checked by handleKeys */
    private int[] activeKeyMap;
    /**
     * Number of leading entries of activeKeyMap that handleKeys scans; useMenuKeys and useGameKeys
     * switch it together with the map so the two stay matched.
     */
    private int activeKeyCount;
    private int[] menuKeyMap;
    private int menuKeyCount;
    /**
     * Entries may OR two key bits together, e.g. 65792 = 65536 | 256, so either key drives the
     * same logical entry; handleKeys compares each entry as a whole mask.
     */
    public int[] gameKeyMap;
    public int gameKeyCount;
    /* Keys currently held */
    public int keyState;
    /**
     * Nonzero once a key has arrived; during the splash any nonzero value skips the current image,
     * and a completed scene transition clears it so a press does not reach the next scene.
     */
    public int pendingKey;
    /**
     * Checked once per frame by updateScenes, which clears it and queues a main menu ahead of any
     * pending action.
     */
    public boolean mainMenuRequested;
    /**
     * True while pendingAction waits to run; it also keeps updateScenes from stopping the loop
     * while the stack is empty between closeAll and the action.
     */
    private boolean actionPending;
    /**
     * Alternates between frames so the pending action runs one frame after the garbage collection
     * that precedes it.
     */
    private boolean gcDone;
    /* Scene stack */
    public ObjectList actors = new ObjectList();
    /* Scenes waiting to be pushed */
    public ObjectList pending = new ObjectList();
    /* Scenes waiting to be removed */
    public ObjectList closing = new ObjectList();
    /* Scene currently transitioning in */
    public SceneGroup incoming;
    /**
     * Progress of incoming as returned by its activate call: 100 completes the push, -1 abandons
     * the scene, and it resets to 0 for each new transition.
     */
    public int transitionProgress;
    /**
     * Number of live scenes counted from the bottom of actors. popActor lowers it at once while
     * the popped scene stays in actors until updateScenes drains closing, so it can be smaller
     * than actors.size.
     */
    public int actorCount;
    /**
     * Asks paint to draw every scene from the bottom once; set when a scene is added or a soft key
     * is hidden, cleared by paint.
     */
    public boolean fullRepaint;
    /**
     * Set in the frame a scene finishes entering so paint skips the stack until the top scenes
     * have been updated once.
     */
    public boolean paintSuspended;
    public SoundManager sound;
    /**
     * Key bits from the previous handleKeys call; a call with identical bits returns without work.
     */
    public int lastKeys;
    public boolean destroyed;
    /**
     * Sprite2 entries whose data loadCached copies into a new instance of the same group;
     * cacheTeam and uncacheTeam manage it.
     */
    private ObjectList teamCache = new ObjectList();
    /* Image cache */
    private int[] imageIds = new int[32];
    /**
     * Parallel 32-slot cache: a slot whose id is 0 is free, and each used slot holds the image,
     * its variant and the number of loadImage calls not yet matched by releaseImage.
     */
    private int[] imageVariants = new int[32];
    private int[] imageRefCounts = new int[32];
    private Image[] images = new Image[32];
    /* String table */
    public byte[] textData;
    /**
     * Resource id of the current string table; loadResources and menu action 3 choose it from
     * settings[28], and a value of -1 makes action 3 reload the table.
     */
    public int textResourceId;
    /**
     * Milliseconds left for the current splash image. 0 means the splash is over and normal scene
     * updates run; a key press sets -1 so the next tick advances.
     */
    public int splashTimer;
    public Random random;
    public Sprite defaultFont;
    /* Characters cycled by each numeric key */
    public byte[][] keyChars = new byte[10][];
    /**
     * Label boxes on the bottom edge, created by loadResources; they draw only while flag bit 2 is
     * set, which setPrimarySoftKey and setScoreLabel toggle.
     */
    public WordWrapText primarySoftKey;
    public WordWrapText secondarySoftKey;
    /**
     * String id shown on the primary soft key while a new scene is entering after the splash.
     */
    public int defaultPrimaryLabel;
    public int defaultSecondaryLabel;
    /**
     * Singleton through which the static helpers (openResource, loadString) reach the class loader
     * and the loaded text; destroyApp sets it to null.
     */
    public static AppNHL2007 instance;
    public GameCanvas canvas = new GameCanvas(this);
    public int screenHeight;
    public int screenWidth;
    private Thread thread;
    /**
     * Milliseconds between two loop iterations, including the 10 ms sleep; passed to tick and
     * clamped to 500 by updateScenes.
     */
    private int deltaTime;
    private long lastTick = 0L;
    /**
     * Bytes of the MIDlet-Version attribute, written over the placeholder of string 153 by
     * loadString.
     */
    public static byte[] versionBytes;
    /**
     * Chooses which half of the bottom edge each soft key occupies; loadResources reads it once
     * when it creates the labels.
     */
    public static boolean primaryOnRight = true;
    /**
     * 256-entry lookup table for crc32, built once when the class loads.
     */
    private static final long[] crcTable = buildCrcTable();
    /**
     * startApp does its work only while this is true, so a later call after pauseApp does not
     * start a second thread.
     */
    public boolean firstStart = true;
    private char[] charBuffer = new char[4096];
    /**
     * Stats request state: requestStats sets the type and flag, and tick creates the prompt, waits
     * for a choice, builds the table and resets all three.
     */
    private Menu statsPrompt;
    private int statsType;
    private boolean statsRequested;
    /**
     * All-star rosters built by startAllStarGame and consumed by pending action 1, which clears
     * both references.
     */
    private CoachingAi allStarTeamA;
    private CoachingAi allStarTeamB;
    /**
     * Three player references from computeThreeStars, each with the top bit set for a home player;
     * event 1001 in notifyApp drops them.
     */
    public int[] threeStars;
    /* Action run once the scene stack is empty */
    private int pendingAction;
    /**
     * Argument of the pending action. startMatch ORs flag bits into it and notifyApp resets it to
     * 0 after every action, so bits do not carry into the next request.
     */
    private int pendingArg;
    /**
     * Team ids for pending action 0, set by startMatch and reset to -1 after the action runs.
     */
    private int pendingHome;
    private int pendingAway;
    private int iconBaseId;
    public int dataResourceId;
    public int rosterResourceId;
    public int firstRow;
    public int lastRow;
    public int backgroundColor;
    public int teamCount;
    public int divisionCount;
    public int teamsPerDivision;
    public int selection;
    public int maxItems;
    public Sprite[] icons = new Sprite[32];
    public int menuTitleStyle;
    public int menuItemStyle;
    public int menuSelectedStyle;
    public int menuDisabledStyle;
    public int menuHintStyle;
    public int menuValueStyle;
    /* Record tables of the game data (0..2) and the roster (3) */
    public int[] tableSizes = new int[4];
    /**
     * End offset of each table's last record: indexGameData sets tables 0 and 1 from the first
     * offset of the following table, and loadGameData and loadRoster set tables 2 and 3 to the
     * data size.
     */
    public int[] tableEnds = new int[4];
    /**
     * Start offset of every record, per table, read from the data's header; unloadGameData and
     * unloadRoster set the arrays back to null.
     */
    public int[][] tableOffsets = new int[4][];
    public byte[] gameData;
    public byte[] rosterData;
    /**
     * Shared output of getRecord: four length bytes then the record, so each call overwrites it
     * and at most 1020 data bytes fit.
     */
    private byte[] recordBuffer = new byte[1024];
    private boolean recordBufferFree;
    /**
     * Fixed-point factors where 4096 is 1.0; the constructor derives them once and loadResources
     * builds worldSpeed and worldReach from them.
     */
    public int halfScale;
    /**
     * 114688 is 28.0 in 20.12.
     */
    public int worldScale;
    public int speedFactor;
    /**
     * Set by loadResources as divFixed(114688, 8192) = 57344, i.e. 28.0 / 2.0 = 14.0.
     */
    public int worldSpeed;
    public int accelFactor;
    public int reachFactor;
    /**
     * Set by loadResources as divFixed(114688, 5732) = 81954 with the constructor's reachFactor.
     */
    public int worldReach;
    public int lineupSize;
    public MatchScene match;
    public TimeDisplay matchOverlay;
    public Menu matchMenu;
    public SeasonManager league;
    public boolean suspended;
    public int selectedIndex;
    public int bannerResourceId;
    public int overlayId = -1;
    public boolean hintsEnabled;
    /**
     * Percentage drawn by the splash progress bar; -1 hides the bar.
     */
    public int loadProgress;
    public int fontResourceId;
    /**
     * Splash images in display order, each shown 1600 ms on the background colour of the same
     * index; startApp and tick skip any id of -1.
     */
    public int[] splashImageIds = new int[4];
    public int[] splashColors = new int[4];
    public int splashIndex;
    public Image splashImage;
    public Image backgroundImage;
    /* All-star slots per position */
    public byte[] positionSlots = new byte[32];
    public byte[] appTitle;
    /**
     * Option bytes; only the first 64 go to options.sav, so entries 64 and above start each launch
     * with the constructor's values.
     */
    public byte[] settings = new byte[72];
    public int profileDate;
    /**
     * Holds 16 bytes, but loadOptions and saveOptions transfer only the first 11.
     */
    public byte[] userName = new byte[16];
    public byte[] homeName = new byte[16];
    public byte[] awayName = new byte[16];
    public int profileTeam;
    public int altFontResourceId;
    public Sprite altFont;
    public int menuPrimaryLabel;
    public int menuSecondaryLabel;
    public int cursor;
    public boolean seasonMode;
    /**
     * Team pair written by saveTeams and filled, or created when null, by loadTeams.
     */
    public CoachingAi savedAway;
    public CoachingAi savedHome;
    public int labelSelect;
    public int labelBack;
    public int labelCount;
    public int labelYes;
    public int labelNo;
    public int labelNone;
    public boolean soundEnabled;

    /**
     * Switches handleKeys to the menu map; loadResources selects it first and the game map
     * afterwards.
     */
    public final void useMenuKeys() {
        activeKeyMap = menuKeyMap;
        activeKeyCount = menuKeyCount;
    }

    /**
     * The game map is the one active once loadResources has finished.
     */
    public final void useGameKeys() {
        activeKeyMap = gameKeyMap;
        activeKeyCount = gameKeyCount;
    }

    public AppNHL2007() {
        instance = this;
        initSound();
        random = new Random();
        instance = this;
        splashTimer = 1600;
        dataResourceId = 20205595;
        rosterResourceId = 38195228;
        lineupSize = 11;
        splashIndex = -1;
        loadProgress = -1;
        soundEnabled = true;
        profileTeam = -1;
        selection = -1;
        recordBufferFree = true;
        worldScale = 114688;
        // (4096 << 12) / 8192 = 2048, i.e. 0.5.
        halfScale = divFixed(4096, 8192);
        // 8192000 / 4096000 is 2.0, held as 8192.
        speedFactor = divFixed(8192000, 4096000);
        // 7372800 / 4096000 is 1.8, held as 7372 after truncation; scaling by worldScale then
        // gives 7372 * 114688 >> 12 = 206416.
        accelFactor = divFixed(7372800, 4096000);
        accelFactor = mulFixed(accelFactor, worldScale);
        // reachFactor is 2.5 (10240) times worldScale / 50.0, where 204800 is 50.0 and the
        // quotient truncates to 2293; the product is 10240 * 2293 >> 12 = 5732.
        reachFactor = divFixed(10240000, 4096000);
        int scaledReach = divFixed(worldScale, 204800);
        reachFactor = mulFixed(reachFactor, scaledReach);
        divisionCount = 6;
        teamsPerDivision = 5;
        settings[0] = 1;
        settings[1] = 0;
        settings[2] = 0;
        settings[3] = 0;
        settings[4] = 0;
        settings[5] = 2;
        settings[6] = 1;
        settings[11] = 1;
        // settings[7] mirrors settings[6]; with settings[6] set to 1 just above it becomes 1.
        if (settings[6] == 0) {
            settings[7] = 0;
        } else {
            settings[7] = 1;
        }
        settings[8] = 1;
        settings[9] = 1;
        settings[10] = 0;
        settings[11] = 1;
        settings[12] = 1;
        settings[13] = 1;
        settings[14] = 1;
        settings[15] = 0;
        settings[64] = 0;
        settings[65] = 0;
        settings[66] = 1;
        settings[67] = 1;
        settings[68] = 1;
        settings[69] = 1;
        settings[70] = 0;
        labelSelect = 126;
        labelBack = 127;
        labelCount = 7;
        labelYes = 129;
        labelNo = 130;
        labelNone = 0;
        defaultPrimaryLabel = 134;
        defaultSecondaryLabel = 168;
        cursor = 0;
        // All-star places per roster kind: kinds 1 to 5 get three each, kind 6 one and kind 0
        // none; mergeAllStars uses these as its group sizes.
        positionSlots[0] = 0;
        positionSlots[1] = 3;
        positionSlots[2] = 3;
        positionSlots[3] = 3;
        positionSlots[4] = 3;
        positionSlots[5] = 3;
        positionSlots[6] = 1;
        threeStars = null;
        initKeyChars();
        // -1 matches no case in notifyApp, so no deferred action is waiting.
        pendingAction = -1;
        pendingArg = 0;
        pendingHome = -1;
        pendingAway = -1;
        // Four splash images, each paired with the background colour paint fills behind it.
        splashImageIds[0] = 83296301;
        splashColors[0] = 0;
        splashImageIds[1] = 17612846;
        splashColors[1] = 16777215;
        splashImageIds[2] = 8777772;
        splashColors[2] = 0;
        splashImageIds[3] = 7598123;
        splashColors[3] = 10528980;
        textResourceId = 42877027;
        firstRow = 4;
        lastRow = 26;
        teamCount = 30;
        iconBaseId = 3276847;
        menuTitleStyle = 13;
        menuItemStyle = 14;
        menuSelectedStyle = 15;
        menuDisabledStyle = 16;
        menuHintStyle = 17;
        menuValueStyle = 18;
        maxItems = 76;
        selectedIndex = -1;
        bannerResourceId = 3911710;
        fontResourceId = 29552662;
        menuPrimaryLabel = 134;
        menuSecondaryLabel = 168;
        altFontResourceId = 64606231;
        statsType = -1;
        statsRequested = false;
        statsPrompt = null;
        allStarTeamA = null;
        allStarTeamB = null;
        profileDate = 20000101;
        // getAppProperty returns null when the attribute is absent, so getBytes then throws and
        // the literal fallback is used.
        try {
            versionBytes = getAppProperty("MIDlet-Version").getBytes();
        } catch (Exception e) {
            versionBytes = "1.0.0".getBytes();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Set first so onPause and the exit path of run see the app as going away and do not act
        // again.
        destroyed = true;
        if (running) {
            // Clearing running lets the tick thread leave its loop; yield gives it a chance to
            // run, but nothing here waits for it to end.
            running = false;
            Thread.yield();
        }
        try {
            // Each shutdown step has its own try so a failure in one still lets the next steps,
            // sound stop and display release run.
            notifyApp(this, 1, null, 0);
        } catch (Exception e) {}
        try {
            shutdown();
        } catch (Exception e) {}
        if (sound != null) {
            sound.stop();
            sound = null;
        }
        Display.getDisplay(this).setCurrent(null);
        instance = null;
    }

    public void shutdown() {
        // Stops any running match, then writes the current options record through saveOptions.
        if (match != null) {
            match.stop();
        }
        freeCString(appTitle);
        saveOptions();
    }

    public void pauseApp() {}

    public void onPause() {
        // After destroyApp nothing is notified.
        if (destroyed) {
            return;
        }
        if (match != null) {
            // Command 131 goes to a match in progress, then event 6 to the last element of actors,
            // which can be a scene already popped but not yet drained.
            match.sendCommand(131);
        }
        SceneGroup top = null;
        if (actors != null && actors.size != 0) {
            top = (SceneGroup) actors.lastElement();
        }
        if (top != null) {
            top.handleEvent(top, 6, null, 0);
        }
    }

    public void startApp() {
        try {
            // Only the first call does anything; later calls after a pause return at once.
            if (!firstStart) {
                return;
            }
            firstStart = false;
            if (!destroyed) {
                // The display and tick thread are set up once; running must be true before start
                // so run enters its loop.
                if (thread == null) {
                    if (canvas != null) {
                        Display.getDisplay(this).setCurrent(canvas);
                    }
                    if (instance == null) {
                        instance = this;
                    }
                    running = true;
                    thread = new Thread(this);
                    thread.start();
                    lastKeys = 0;
                }
                // Key state is cleared so keys held across the start are not seen as earlier
                // presses.
                pendingKey = 0;
                lastKeys = 0;
                keyState = 0;
                SceneGroup top = null;
                if (actors != null && actors.size != 0) {
                    top = (SceneGroup) actors.lastElement();
                }
                if (top != null) {
                    top.handleEvent(top, 7, null, 0);
                }
                resumeTime = System.currentTimeMillis();
                // Before initialization, the first splash image whose id is not -1 is loaded and
                // given 1600 ms; tick moves through the rest.
                if (!this.initialized) {
                    splashIndex = 0;
                    while (splashIndex < 4 && splashImageIds[splashIndex] == -1) {
                        splashIndex++;
                    }
                    if (splashIndex < 4) {
                        splashImage = loadImage(splashImageIds[splashIndex], 0);
                        splashTimer = 1600;
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public void loadResources() {
        try {
            int index = 0;
            // Checks of running between stages let a quit requested during loading stop the work
            // early.
            if (!running) {
                return;
            }
            loadFonts();
            loadProgress = 10;
            repaint();
            if (!running) {
                return;
            }
            // Menu mode maps each of 20 single key bits to its own entry.
            menuKeyCount = 20;
            menuKeyMap = new int[menuKeyCount];
            menuKeyMap[index++] = 1;
            menuKeyMap[index++] = 2;
            menuKeyMap[index++] = 4;
            menuKeyMap[index++] = 8;
            menuKeyMap[index++] = 16;
            menuKeyMap[index++] = 32;
            menuKeyMap[index++] = 64;
            menuKeyMap[index++] = 128;
            menuKeyMap[index++] = 256;
            menuKeyMap[index++] = 512;
            menuKeyMap[index++] = 131072;
            menuKeyMap[index++] = 262144;
            menuKeyMap[index++] = 524288;
            menuKeyMap[index++] = 2048;
            menuKeyMap[index++] = 1024;
            menuKeyMap[index++] = 4096;
            menuKeyMap[index++] = 8192;
            menuKeyMap[index++] = 16384;
            menuKeyMap[index++] = 32768;
            menuKeyMap[index++] = 65536;
            useMenuKeys();
            if (defaultFont != null) {
                // right is half the screen width in 20.12 (width << 11); a 176-pixel screen gives
                // 360448, 88 pixels. Each soft key is that wide, and height is the font height
                // plus 2 pixels (8192).
                int right = getWidth() << 11;
                int height = defaultFont.getHeight() + 8192;
                // Both keys sit at the bottom edge, at screen height minus the label height. With
                // primaryOnRight the secondary key takes the left half, aligned left (hAlign 0),
                // and the primary key the right half, aligned right (hAlign 2); otherwise the
                // halves swap.
                if (secondarySoftKey == null) {
                    secondarySoftKey = new WordWrapText(defaultFont);
                    if (secondarySoftKey != null) {
                        secondarySoftKey.activate(0);
                        secondarySoftKey.setSize(right, height, 0);
                        if (!primaryOnRight) {
                            secondarySoftKey.setPosition(right, (getHeight() << 12) - height, 0);
                            secondarySoftKey.hAlign = 2;
                        } else {
                            secondarySoftKey.setPosition(0, (getHeight() << 12) - height, 0);
                            secondarySoftKey.hAlign = 0;
                        }
                        secondarySoftKey.vAlign = 1;
                    }
                }
                if (primarySoftKey == null) {
                    primarySoftKey = new WordWrapText(defaultFont);
                    if (primarySoftKey != null) {
                        primarySoftKey.activate(0);
                        primarySoftKey.setSize(right, height, 0);
                        if (!primaryOnRight) {
                            primarySoftKey.setPosition(0, (getHeight() << 12) - height, 0);
                            primarySoftKey.hAlign = 0;
                        } else {
                            primarySoftKey.setPosition(right, (getHeight() << 12) - height, 0);
                            primarySoftKey.hAlign = 2;
                        }
                        primarySoftKey.vAlign = 1;
                    }
                }
            }
            gcDone = false;
            int gameKeys = 0;
            if (!running) {
                return;
            }
            loadProgress = 55;
            repaint();
            // Game mode fills 14 of the 20 slots, and gameKeyCount limits handleKeys to the filled
            // ones.
            gameKeyMap = new int[20];
            gameKeyMap[gameKeys++] = 1;
            gameKeyMap[gameKeys++] = 2;
            gameKeyMap[gameKeys++] = 65792;
            gameKeyMap[gameKeys++] = 8;
            gameKeyMap[gameKeys++] = 8208;
            gameKeyMap[gameKeys++] = 4128;
            gameKeyMap[gameKeys++] = 16448;
            gameKeyMap[gameKeys++] = 128;
            gameKeyMap[gameKeys++] = 32772;
            gameKeyMap[gameKeys++] = 512;
            gameKeyMap[gameKeys++] = 393216;
            gameKeyMap[gameKeys++] = 524288;
            gameKeyMap[gameKeys++] = 2048;
            gameKeyMap[gameKeys++] = 1024;
            gameKeyCount = gameKeys;
            keyState = 0;
            lastKeys = 0;
            useGameKeys();
            // Built from the constructor's factors: 114688 / 8192 gives 57344 and 114688 / 5732
            // gives 81954.
            worldSpeed = divFixed(worldScale, speedFactor);
            worldReach = divFixed(worldScale, reachFactor);
            if (!running) {
                return;
            }
            // Options must be loaded before the string table is chosen, since settings[28] selects
            // it: 0 and 1 share one table, 2 and 3 have their own, and other values keep the
            // current id.
            loadOptions();
            switch (settings[28]) {
                case 0:
                case 1:
                    textResourceId = 42877027;
                    break;
                case 2:
                    textResourceId = 46555236;
                    break;
                case 3:
                    textResourceId = 44949605;
                    break;
                default:
                    break;
            }
            loadText();
            // String 258 is kept as appTitle for the life of the app; shutdown hands it to
            // freeCString.
            appTitle = loadString(258);
            if (!running) {
                return;
            }
            loadProgress = 60;
            repaint();
            if (!running) {
                return;
            }
            // With 30 teams over 6 divisions this gives 5 per division.
            teamsPerDivision = teamCount / divisionCount;
            loadProgress = 95;
            repaint();
            System.gc();
        } catch (Exception e) {}
        if (!running) {
            return;
        }
        loadProgress = 95;
        repaint();
    }

    public void run() {
        canvas.repaint();
        if (lastTick == 0L) {
            lastTick = System.currentTimeMillis();
        }
        while (running) {
            try {
                // Each iteration sleeps 10 ms, so deltaTime covers the sleep plus the previous
                // tick and paint.
                Thread.sleep(10L);
                deltaTime = (int) (System.currentTimeMillis() - lastTick);
                lastTick = System.currentTimeMillis();
                // While the canvas reports paused, lastTick keeps advancing but no tick runs, so
                // the paused time is never passed to tick.
                if (GameCanvas.paused) {
                    continue;
                }
                tick(deltaTime);
                if (running) {
                    canvas.repaint();
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            break;
        }
        // Leaving the loop ends the app unless destroyApp already ran.
        if (!destroyed) {
            try {
                destroyApp(true);
                notifyDestroyed();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void loadText() {
        // The array is sized from the id's size bits, or by skipping through the stream when they
        // are 0, and readFully fills it completely.
        textData = new byte[resourceSize(textResourceId)];
        InputStream stream = openResource(textResourceId);
        if (stream != null) {
            try {
                new DataInputStream(stream).readFully(textData);
                stream.close();
            } catch (Exception e) {}
        }
    }

    public void updateScenes(int dt) {
        boolean labelsChanged = false;
        int primaryLabel = -1;
        int secondaryLabel = -1;
        // Long frames are capped at 500 ms so scenes never advance further than that at once.
        if (dt > 500) {
            dt = 500;
        }
        // The very first call only loads resources; scene processing starts with the next call.
        if (!this.initialized) {
            loadResources();
            this.initialized = true;
        } else {
            // Closing scenes are removed before anything else so the rest of the frame works on
            // the final stack.
            if (!closing.isEmpty()) {
                labelsChanged = true;
                while (!closing.isEmpty()) {
                    SceneGroup scene = (SceneGroup) closing.firstElement();
                    if (scene != null) {
                        boolean wasIncoming = false;
                        closing.removeElementAt(0);
                        // actorCount is lowered to the new list size only when the removed scene
                        // was still being counted.
                        if (actors.removeElement(scene) && actorCount > actors.size) {
                            actorCount = actors.size;
                        }
                        if (scene == incoming) {
                            incoming = null;
                            transitionProgress = 0;
                            wasIncoming = true;
                        }
                        // Event 1 tells the scene it has closed; a value of 1 means it was still
                        // entering.
                        scene.handleEvent(scene, 1, null, wasIncoming ? 1 : 0);
                        scene.pruneChildren();
                        System.gc();
                    }
                }
                // After removals the new top scene gets event 304, and so does each scene below it
                // reached while the scene just handled has flag 0x80. The topmost supplies the
                // labels: layerIndex for the primary key, selectedIndex for the secondary.
                if (!actors.isEmpty()) {
                    int index = actorCount - 1;
                    labelsChanged = true;
                    primaryLabel = -1;
                    secondaryLabel = -1;
                    SceneGroup scene;
                    do {
                        scene = (SceneGroup) actors.elementAt(index--);
                        if (primaryLabel == -1 && secondaryLabel == -1) {
                            primaryLabel = scene.layerIndex;
                            secondaryLabel = scene.selectedIndex;
                        }
                        scene.handleEvent(scene, 304, null, 0);
                    } while ((scene.flags & 0x80) != 0 && index >= 0);
                }
            }
            // A main menu request takes precedence over a pending action in the same frame.
            if (mainMenuRequested) {
                mainMenuRequested = false;
                showMainMenu(false);
            } else if (actionPending) {
                // collect garbage one frame before running the pending action
                if (!gcDone) {
                    System.gc();
                    gcDone = true;
                } else {
                    gcDone = false;
                    // Event 10 makes notifyApp run pendingAction and then clear it.
                    notifyApp(null, 10, null, 0);
                }
            }
            // Only one scene is in transition at a time; further pending scenes wait until it
            // completes or is abandoned.
            if (incoming != null) {
                if (!closing.contains(incoming)) {
                    // activate receives the current progress and returns the new one.
                    transitionProgress = incoming.activate(transitionProgress);
                    // At 100 the scene joins the stack and gets event 0, and key state is reset so
                    // the key that opened it does not act inside it. Every scene in the stack then
                    // gets event 303, and the labels come from the new top.
                    if (incoming != null && transitionProgress == 100) {
                        actors.addElement(incoming);
                        actorCount++;
                        incoming.handleEvent(incoming, 0, null, 0);
                        incoming = null;
                        transitionProgress = 0;
                        pendingKey = 0;
                        lastKeys = 0;
                        keyState = 0;
                        System.gc();
                        // scans the image cache; the result is not used
                        for (int slot = 0; slot < 32 && imageIds[slot] != 0; slot++) {}
                        paintSuspended = true;
                        labelsChanged = true;
                        int index = actors.size() - 1;
                        do {
                            SceneGroup scene = (SceneGroup) actors.elementAt(index--);
                            if (primaryLabel == -1 && secondaryLabel == -1) {
                                primaryLabel = scene.layerIndex;
                                secondaryLabel = scene.selectedIndex;
                            }
                            scene.handleEvent(scene, 303, null, 0);
                        } while (index >= 0);
                    } else if (transitionProgress == -1) {
                        incoming = null;
                    }
                }
            } else if (!pending.isEmpty()) {
                // The oldest pending scene starts its transition at progress 0.
                incoming = (SceneGroup) pending.firstElement();
                pending.removeElement(incoming);
                transitionProgress = 0;
                // After the splash, the primary key shows the default label during the transition
                // and -1 hides the secondary key.
                if (splashTimer == 0) {
                    labelsChanged = true;
                    primaryLabel = getDefaultPrimaryLabel();
                    secondaryLabel = -1;
                }
                // A newcomer with flag 0x80, which paint treats as not covering what lies below,
                // sends event 303 to the visible top scenes at once.
                if (!actors.isEmpty() && (incoming.flags & 0x80) != 0) {
                    int index = actorCount - 1;
                    SceneGroup scene;
                    do {
                        scene = (SceneGroup) actors.elementAt(index--);
                        scene.handleEvent(scene, 303, null, 0);
                    } while ((scene.flags & 0x80) != 0 && index >= 0);
                }
            } else if (!actors.isEmpty()) {
                // Ordinary frame: the top scene is updated, and so is each scene below reached
                // while the one just updated has flag 0x80.
                paintSuspended = false;
                int index = actorCount - 1;
                SceneGroup scene;
                do {
                    scene = (SceneGroup) actors.elementAt(index--);
                    scene.update(dt);
                } while ((scene.flags & 0x80) != 0 && index >= 0);
            }
            // With no scene counted, closing or entering and no action waiting, the loop stops and
            // the app exits.
            if (actors.isEmpty() && closing.isEmpty() && incoming == null && !actionPending) {
                running = false;
            }
            if (sound != null) {
                sound.tickVibration(dt);
            }
            // Labels are applied only when the stack changed this frame; a value of -1 hides a
            // key.
            if (labelsChanged) {
                setPrimarySoftKey(primaryLabel);
                setScoreLabel(secondaryLabel);
            }
        }
    }

    public void tick(int dt) {
        // A nonzero splashTimer means the splash phase is still running.
        if (splashTimer != 0) {
            // On the first tick the first updateScenes loads resources, showMainMenu queues the
            // menu, and the second updateScenes starts its transition, all while the splash image
            // stays on screen.
            if (!this.initialized) {
                if (!running) {
                    return;
                }
                updateScenes(dt);
                if (!running) {
                    return;
                }
                loadProgress = 95;
                repaint();
                if (!running) {
                    return;
                }
                showMainMenu(false);
                if (!running) {
                    return;
                }
                updateScenes(dt);
                if (!running) {
                    return;
                }
                loadProgress = 100;
                repaint();
            }
            splashTimer -= dt;
            if (splashTimer <= 0) {
                // Advances to the next image whose id is not -1, releasing the old image before
                // the next one is loaded.
                do {
                    splashIndex++;
                } while (splashIndex < 4 && splashImageIds[splashIndex] == -1);
                if (splashIndex < 4) {
                    loadProgress = -1;
                    releaseImage(splashImage);
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage(splashImageIds[splashIndex], 0);
                    splashTimer = 1600;
                    return;
                }
                // After the last image the splash ends; loadFonts changes nothing when both fonts
                // already exist.
                splashTimer = 0;
                if (splashImage != null) {
                    releaseImage(splashImage);
                    splashImage = null;
                    System.gc();
                }
                loadFonts();
                return;
            }
            // any key skips the current splash image
            if (pendingKey != 0) {
                splashTimer = -1;
                pendingKey = 0;
            }
        } else {
            // A stats request runs in steps over several ticks; the first step pushes the prompt
            // Menu 377.
            if (statsRequested) {
                if (statsPrompt == null) {
                    statsPrompt = new Menu(377, null, null);
                    if (statsPrompt != null) {
                        addActor(statsPrompt);
                    } else {
                        statsType = -1;
                        statsRequested = false;
                    }
                } else {
                    // Once the prompt is on top, carries flag 0x10000 and a type is set, one
                    // update runs and the table is built from the league's teams or, without a
                    // league, from the two match teams.
                    if (statsPrompt != null && statsPrompt == getCurrentGroup() && (statsPrompt.flags & 0x10000) != 0 && statsType > -1) {
                        updateScenes(dt);
                        showStatsTable(league != null ? league.teams : new CoachingAi[] {match.homeTeam, match.awayTeam}, league != null ? teamCount : 2, statsType);
                        // If only the prompt is closing, the first pending scene is taken out of
                        // the queue and closed, or, with none pending, the top counted scene is
                        // popped.
                        if (closing.size == 1 && closing.contains(statsPrompt)) {
                            if (pending.size > 0) {
                                SceneGroup next = (SceneGroup) pending.firstElement();
                                pending.removeElementAt(0);
                                closeScene(next);
                            } else {
                                popActor();
                            }
                        }
                        statsRequested = false;
                        statsPrompt = null;
                        statsType = -1;
                        return;
                    }
                    // A prompt closed before a type was chosen cancels the request.
                    if (closing.contains(statsPrompt)) {
                        statsType = -1;
                        statsRequested = false;
                        statsPrompt = null;
                    }
                }
            }
            updateScenes(dt);
        }
    }

    public void paint(Graphics graphics) {
        if (splashImage != null) {
            // During the splash the image is centred on the current splash colour, with the soft
            // keys on top and, unless loadProgress is -1, a progress bar.
            int x = (getWidth() >> 1) - (splashImage.getWidth() >> 1);
            int y = (getHeight() >> 1) - (splashImage.getHeight() >> 1);
            graphics.setColor(splashColors[splashIndex]);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(splashImage, x, y, 0);
            if (primarySoftKey != null && (primarySoftKey.flags & 2) != 0) {
                primarySoftKey.paint(graphics);
            }
            if (secondarySoftKey != null && (secondarySoftKey.flags & 2) != 0) {
                secondarySoftKey.paint(graphics);
            }
            if (loadProgress != -1) {
                // progress bar
                AppNHL2007 app = AppNHL2007.instance;
                // A 60 by 4 pixel bar, centred, 6 pixels above the bottom edge, with a light
                // outline and dark shading lines around it.
                int barX = app.getWidth() - 60 >> 1;
                int barY = app.getHeight() - 6;
                int barWidth = 60;
                int barHeight = 4;
                graphics.setColor(16777215);
                graphics.drawRect(barX - 2, barY - 2, barWidth + 2, barHeight + 2);
                graphics.setColor(4934475);
                graphics.drawLine(barX - 1, barY - 1, barX + barWidth - 1, barY - 1);
                graphics.drawLine(barX - 1, barY - 1, barX - 1, barY + barHeight - 1);
                graphics.setColor(0);
                graphics.drawLine(barX - 1, barY + barHeight + 1, barX + barWidth + 1, barY + barHeight + 1);
                graphics.drawLine(barX + barWidth + 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1);
                graphics.setColor(5592405);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                barX++;
                barY++;
                // Fill width is 98 * loadProgress / 100 * 60 / 100 in integer steps: 55 gives 53
                // and then 31 pixels, 100 gives 58.
                int fill = 98 * loadProgress / 100 * 60 / 100;
                barHeight -= 2;
                graphics.setColor(32767);
                graphics.fillRect(barX, barY, fill, barHeight);
            }
        } else {
            // Skipped in the frame a scene finishes entering; see updateScenes.
            if (paintSuspended) {
                return;
            }
            if (!actors.isEmpty()) {
                int count = actorCount;
                int index = count - 1;
                int widthFixed = getWidthFixed();
                int heightFixed = getHeightFixed();
                if (index < 0) {
                    return;
                }
                // Without a full repaint or a transition, the loop walks down from the top until
                // it meets a scene at least as large as the screen and without flag 0x80; drawing
                // then begins at the entry one below it.
                if (!this.fullRepaint) {
                    if (incoming == null) {
                        // start below the topmost opaque full-screen scene
                        for (; index > 0 && index <= actors.size(); index--) {
                            SceneGroup scene = (SceneGroup) actors.elementAt(index);
                            if (scene.width >= widthFixed && scene.height >= heightFixed && (scene.flags & 0x80) == 0) {
                                index--;
                                break;
                            }
                        }
                    }
                } else {
                    // A full repaint draws from the bottom once and clears the request.
                    index = 0;
                    this.fullRepaint = false;
                }
                do {
                    if (index + 1 > actors.size()) {
                        break;
                    }
                    SceneGroup scene = (SceneGroup) actors.elementAt(index++);
                    // Each scene is clipped to its own bounds, converted from 20.12 to pixels.
                    graphics.setClip(fromFixed(scene.bounds[0]), fromFixed(scene.bounds[1]), fromFixed(scene.width), fromFixed(scene.height));
                    scene.paint(graphics);
                } while (index < count);
            }
        }
        // The entering scene is drawn over the stack at its transition progress.
        if (incoming != null) {
            incoming.paintLayer(graphics, transitionProgress);
        }
        // Soft keys are drawn last with the clip reset to the whole screen.
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (primarySoftKey != null && (primarySoftKey.flags & 2) != 0) {
            primarySoftKey.paint(graphics);
        }
        if (secondarySoftKey != null && (secondarySoftKey.flags & 2) != 0) {
            secondarySoftKey.paint(graphics);
        }
    }

    public final int getWidth() {
        return screenWidth;
    }

    public final int getHeight() {
        return screenHeight;
    }

    /**
     * Screen width in 20.12; 176 pixels give 720896.
     */
    public final int getWidthFixed() {
        return toFixed(getWidth());
    }

    public final int getHeightFixed() {
        return toFixed(getHeight());
    }

    /* Resources are named by the low 12 bits of their id */
    public static InputStream openResource(int id) {
        // Only the low 12 bits name the resource; an id of (5 << 12) | 7 opens the resource named
        // 7.
        return instance.getClass().getResourceAsStream(String.valueOf(id & 0xfff));
    }

    public final SceneGroup getCurrentGroup() {
        // A scene popped but not yet drained is not returned, because actorCount already excludes
        // it.
        return actorCount == 0 ? null : (SceneGroup) actors.elementAt(actorCount - 1);
    }

    public void addActor(SceneGroup scene) {
        // Clearing keyState and lastKeys makes keys still held count as new presses for the scene
        // that ends up on top.
        keyState = 0;
        lastKeys = 0;
        int index;
        // A scene already in actors moves to the top and is counted again if it had fallen outside
        // the counted part. New scenes wait in pending until updateScenes starts their transition.
        if ((index = actors.indexOf(scene)) != -1) {
            actors.removeElementAt(index);
            actors.addElement(scene);
            if (index >= actorCount) actorCount++;
        } else {
            pending.addElement(scene);
        }
        fullRepaint = true;
    }

    public boolean popActor() {
        keyState = 0;
        lastKeys = 0;
        // An entering scene is cancelled first: it is queued for closing and updateScenes drops it
        // when draining.
        if (incoming != null && !closing.contains(incoming)) {
            closing.addElement(incoming);
            return true;
        }
        // Otherwise the top counted scene is queued and uncounted at once, so repeated calls walk
        // down the stack within one frame; the result tells whether counted scenes remain.
        if (actorCount > 0) {
            SceneGroup top = (SceneGroup) actors.elementAt(actorCount - 1);
            actorCount--;
            closing.addElement(top);
            return actorCount != 0;
        }
        return false;
    }

    public void closeAll() {
        // Queued scenes never start; they go straight to closing. popActor then runs until nothing
        // is counted, which also cancels an entering scene.
        while (!pending.isEmpty()) {
            SceneGroup scene = (SceneGroup) pending.elementAt(0);
            closing.addElement(scene);
            pending.removeElement(scene);
        }
        while (popActor()) {}
    }

    public final boolean closeScene(Object scene) {
        // detachScene first takes the scene out of whichever list holds it, so it ends up in
        // closing once; false means it was in none of them.
        if (detachScene(scene)) {
            closing.addElement(scene);
            return true;
        }
        return false;
    }

    public final boolean detachScene(Object scene) {
        if (closing.contains(scene)) {
            closing.removeElement(scene);
            return true;
        }
        if (pending.contains(scene)) {
            pending.removeElement(scene);
            return true;
        }
        // Called alone, detachScene sends no event; closeScene adds the scene to closing
        // afterwards so it still gets event 1 when drained.
        if (actors.contains(scene)) {
            actors.removeElement(scene);
            actorCount--;
            return true;
        }
        return false;
    }

    public void handleKeys(int keys) {
        SceneGroup scene = null;
        int changed = this.lastKeys ^ keys;
        // With no scene counted or entering, as during the splash, only bits 131072 and 262144 go
        // to notifyApp as event 4, where either one alone ends the app while splashTimer is
        // positive.
        if (actorCount <= 0 && incoming == null) {
            notifyApp(this, 4, null, keys & 0x60000);
            return;
        }
        if (changed == 0) {
            return;
        }
        // wasDown is the entry's bits in keyState; a difference from the new keys sends a press
        // (event 4) or release (event 5) carrying the whole mask. With mask 65792, pressing 256
        // sends a press, adding 65536 sends nothing, and letting go of 256 while 65536 stays down
        // sends a release.
        for (int key = 0; key < activeKeyCount; key++) {
            boolean ignored = false;
            int wasDown = keyState & activeKeyMap[key];
            if (wasDown != (keys & activeKeyMap[key])) {
                // Without a transition, the event goes to the top counted scene and on downward
                // while the scene just handled has flag 0x80.
                if (incoming == null) {
                    int index = actorCount - 1;
                    do {
                        if (index < actorCount) {
                            boolean skip = false;
                            scene = (SceneGroup) actors.elementAt(index);
                            // After the splash, a scene with layerIndex -1 (hidden primary label)
                            // ignores masks containing bit 262144, and one with selectedIndex -1
                            // ignores mask 524288. A skipped key leaves keyState unchanged.
                            if (scene.layerIndex == -1 && (activeKeyMap[key] & 262144) != 0 && splashTimer == 0) {
                                skip = true;
                            }
                            if (scene.selectedIndex == -1 && activeKeyMap[key] == 524288 && splashTimer == 0) {
                                skip = true;
                            }
                            if (!skip) {
                                if (wasDown == 0) {
                                    keyState |= activeKeyMap[key];
                                    // Events are held back while scenes wait to open or close,
                                    // though keyState is still updated.
                                    if (closing.isEmpty() && pending.isEmpty()) {
                                        scene.handleEvent(incoming, 4, null, activeKeyMap[key]);
                                    }
                                } else {
                                    keyState &= ~activeKeyMap[key];
                                    if (closing.isEmpty() && pending.isEmpty()) {
                                        scene.handleEvent(scene, 5, null, activeKeyMap[key]);
                                    }
                                }
                            }
                        }
                        index--;
                    } while ((scene.flags & 0x80) != 0 && index >= 0);
                    continue;
                }
                // During a transition only the entering scene receives keys, under the same label
                // rules.
                if (incoming.layerIndex == -1 && (activeKeyMap[key] & 262144) != 0 && splashTimer == 0) {
                    ignored = true;
                }
                if (incoming.selectedIndex == -1 && activeKeyMap[key] == 524288 && splashTimer == 0) {
                    ignored = true;
                }
                if (!ignored) {
                    if (wasDown == 0) {
                        keyState |= activeKeyMap[key];
                        incoming.handleEvent(incoming, 4, null, activeKeyMap[key]);
                    } else {
                        keyState &= ~activeKeyMap[key];
                        incoming.handleEvent(incoming, 5, null, activeKeyMap[key]);
                    }
                }
            }
        }
        this.lastKeys = keys;
    }

    public boolean loadCached(Sprite2 team) {
        boolean found = false;
        if (team != null) {
            for (int i = 0; i < teamCache.size(); i++) {
                Sprite2 cached = (Sprite2) teamCache.elementAt(i);
                // A cached entry matches on equal groupId and either equal groupIndex or cached
                // index 0 answering a request for -1; the first match is copied into team.
                if (cached != null && cached.groupId == team.groupId && (cached.groupIndex == team.groupIndex || cached.groupIndex == 0 && team.groupIndex == -1)) {
                    team.copyFrom(cached);
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    public void cacheTeam(Sprite2 team) {
        // The reference itself is stored; adding one already present changes nothing.
        if (team != null && !teamCache.contains(team)) {
            teamCache.addElement(team);
        }
    }

    public boolean uncacheTeam(Sprite2 team) {
        boolean removed = false;
        if (team != null) {
            removed = teamCache.removeElement(team);
        }
        return removed;
    }

    public boolean isCached(Sprite2 team) {
        boolean cached = false;
        if (team != null) {
            cached = teamCache.contains(team);
        }
        return cached;
    }

    /* The size is kept in bits 12..31 of the id; 0 means it must be measured */
    public static int resourceSize(int id) {
        // With id (5 << 12) | 7 the size is 5 and nothing is opened. With zero size bits the
        // resource is opened and skip, given a large limit, reports how many bytes it passed.
        int size = id >> 12 & 0xfffff;
        if (size == 0) {
            InputStream stream = openResource(id);
            try {
                size = (int) stream.skip(5000000L);
            } catch (Exception e) {}
            try {
                stream.close();
            } catch (Exception e) {}
            System.gc();
        }
        return size;
    }

    public Image loadImage(int id, int variant) {
        int freeSlot = -1;
        // One pass finds the first free slot and looks for an (id, variant) hit; a hit adds a
        // reference and returns the shared image.
        for (int slot = 0; slot < 32; slot++) {
            if (freeSlot == -1 && imageIds[slot] == 0) {
                freeSlot = slot;
            } else if (imageIds[slot] == id && imageVariants[slot] == variant) {
                imageRefCounts[slot]++;
                return images[slot];
            }
        }
        Image image = null;
        try {
            // The image is read from the root path named by the id's low 12 bits; the variant only
            // takes part in the cache key.
            image = Image.createImage(new StringBuffer().append("/").append(id & 0xfff).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image is cached only if a slot was free; with all 32 slots in use it is returned
        // uncached and releaseImage later finds no slot for it.
        if (image != null && freeSlot != -1) {
            imageIds[freeSlot] = id;
            imageVariants[freeSlot] = variant;
            imageRefCounts[freeSlot] = 1;
            images[freeSlot] = image;
        }
        System.gc();
        return image;
    }

    public void releaseImage(Image image) {
        for (int slot = 0; slot < 32; slot++) {
            // Each release undoes one reference and the slot is freed at zero; two loads of one id
            // give a count of 2, so the first release keeps the image cached.
            if (images[slot] == image) {
                imageRefCounts[slot]--;
                if (imageRefCounts[slot] <= 0) {
                    imageIds[slot] = 0;
                    imageVariants[slot] = 0;
                    imageRefCounts[slot] = 0;
                    images[slot] = null;
                    return;
                }
            }
        }
    }

    public int getDefaultPrimaryLabel() {
        return defaultPrimaryLabel;
    }

    public int getDefaultSecondaryLabel() {
        return defaultSecondaryLabel;
    }

    public void setScoreLabel(int label) {
        // A label of 0 or below hides the secondary key and forces a full repaint so the area it
        // covered is redrawn; otherwise the text is set and bit 2 shows it.
        if (label <= 0) {
            secondarySoftKey.flags &= ~2;
            fullRepaint = true;
        } else {
            secondarySoftKey.setTextResource(label);
            secondarySoftKey.setFlag(2);
        }
    }

    public void setPrimarySoftKey(int label) {
        // Same rule as setScoreLabel, for the primary key.
        if (label <= 0) {
            primarySoftKey.flags &= ~2;
            fullRepaint = true;
        } else {
            primarySoftKey.setTextResource(label);
            primarySoftKey.setFlag(2);
        }
    }

    public static final int absInt(int value) {
        return value < 0 ? -value : value;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int pow(int base, int exponent) {
        if (base == 0) {
            return 0;
        }
        if (exponent == 0) {
            return 1;
        }
        if (exponent == 1) {
            return base;
        }
        // Multiplies base by itself until it has been used |exponent| times; pow(3, 4) gives 81.
        int result = base;
        for (int i = 1; i < absInt(exponent); i++) {
            result *= base;
        }
        return result;
    }

    public static final int toFixed(int value) {
        // 3 becomes 12288, i.e. 3.0.
        return value << 12;
    }

    public static final int fromFixed(int value) {
        // Arithmetic shift: 6143 (about 1.5) gives 1, and -1 (just below 0.0) gives -1.
        return value >> 12;
    }

    public static final int mulFixed(int a, int b) {
        // The product is formed in 64 bits before the shift: 6144 * 8192 >> 12 = 12288, i.e. 1.5 *
        // 2.0 = 3.0.
        return (int) ((long) a * b >> 12);
    }

    public static final int divFixed(int a, int b) {
        // The dividend is widened and shifted first so the quotient keeps 12 fraction bits; b of 0
        // makes the long division throw ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    /* Integer square root, bit by bit */
    public static final int sqrt(int value) {
        // Twenty-two rounds each bring down two bits, the 16 pairs of value followed by 6 zero
        // pairs, so the result is the floor of the square root of value * 4096: a 20.12 input
        // yields a 20.12 root, e.g. 16384 (4.0) gives 8192 (2.0). The remainder is compared as
        // unsigned.
        int root = 0;
        int remainder = 0;
        int bits = value;
        int count = 21;
        do {
            remainder = remainder << 2 | bits >> 30 & 3;
            bits <<= 2;
            root <<= 1;
            int trial = (root << 1) + 1;
            if ((remainder & 0xffffffffL) >= (trial & 0xffffffffL)) {
                remainder -= trial;
                root++;
            }
        } while (count-- != 0);
        return root;
    }

    public static final int powFixed(int base, int exponent) {
        if (base == 0) {
            return 0;
        }
        if (exponent == 0) {
            // 4096 is 1.0.
            return 4096;
        }
        if (exponent == 1) {
            return base;
        }
        int result = base;
        // Each step multiplies in 64 bits and shifts back to 20.12. A negative exponent then takes
        // the reciprocal, 16777216 being 1.0 * 1.0: powFixed(8192, -2) gives 16384 and then 1024,
        // i.e. 0.25.
        for (int i = 1; i < absInt(exponent); i++) {
            result = (int) ((long) result * base >> 12);
        }
        if (exponent < 0) {
            result = 16777216 / result;
        }
        return result;
    }

    /* Fixed point cosine; a full turn is 25736 */
    public static final int cos(int angle) {
        int reduced = 0;
        // The angle is wrapped into 0..25735, making negative angles positive.
        int wrapped = angle % 25736;
        if (wrapped < 0) {
            wrapped += 25736;
        }
        // quadrant is wrapped / 6434, computed through divFixed and fromFixed; 6434 is a quarter
        // of 25736, so quadrants run 0 to 3, and 8000 gives 1.
        int quadrant = fromFixed(divFixed(wrapped, 6434));
        switch (quadrant) {
            case 0:
                // Each quadrant is folded into 0..6434; quadrants 1 and 2 negate the result below.
                reduced = wrapped;
                break;
            case 1:
                reduced = 12868 - wrapped;
                break;
            case 2:
                reduced = wrapped - 12868;
                break;
            case 3:
                reduced = 25736 - wrapped;
                break;
            default:
                break;
        }
        // The folded angle gets 24 fraction bits and is squared; cosine is an even polynomial in
        // that square evaluated with 24 fraction bits, then shifted down to 20.12. cos(0) is
        // 16767201 >> 12 = 4093, just under 1.0.
        int x = reduced << 12;
        int x2 = (int) ((long) x * x >> 24);
        int result = (int) (16767201L + (x2 * (-8314464L + (617261L * x2 >> 24)) >> 24)) >> 12;
        if (quadrant == 1 || quadrant == 2) {
            result = -result;
        }
        return result;
    }

    public static final int sin(int angle) {
        // Uses sin(a) = cos(quarter turn - a); sin(6434) = cos(0) = 4093.
        return cos(6434 - angle);
    }

    public static final void scaleVector(int[] result, int[] vector, int scale) {
        // Only the first two components are used; result may be the same array as vector, since
        // each component is read before its slot is written.
        result[0] = (int) ((long) scale * vector[0] >> 12);
        result[1] = (int) ((long) scale * vector[1] >> 12);
    }

    public static final int dot(int[] a, int[] b) {
        // Each product is shifted back to 20.12 separately before the two are added.
        return (int) ((long) a[0] * b[0] >> 12) + (int) ((long) a[1] * b[1] >> 12);
    }

    public int nextRandom() {
        return random.nextInt();
    }

    /*
     * Run length compression, in place. Header: original length and packed
     * length as 16-bit little endian; runs are written as 127, count (16-bit
     * big endian), value.
     */
    public static byte[] compress(byte[] src, int length) {
        // Literal bytes collect in a 256-byte window that moves its first 128 bytes to the output
        // whenever the next item would not fit.
        byte[] buffer = new byte[256];
        int bufferPos = 0;
        // The output is written into src itself, starting after the 4-byte header.
        byte[] dst = src;
        int dstPos = 4;
        short run = 1;
        int srcPos = 0;
        byte current = src[srcPos++];
        for (int i = 1; i < length; i++) {
            byte next = src[srcPos++];
            if (next == current) {
                run++;
            } else {
                // Runs shorter than 4 are copied as literals, except the byte 127, which is always
                // written as an escape so the decoder can treat every 127 as one.
                if (run < 4 && current != 127) {
                    if (256 - bufferPos < run) {
                        System.arraycopy(buffer, 0, dst, dstPos, 128);
                        dstPos += 128;
                        bufferPos -= 128;
                        System.arraycopy(buffer, 128, buffer, 0, 128);
                    }
                    for (int j = 0; j < run; j++) {
                        buffer[bufferPos++] = current;
                    }
                } else {
                    if (256 - bufferPos < 4) {
                        System.arraycopy(buffer, 0, dst, dstPos, 128);
                        dstPos += 128;
                        bufferPos -= 128;
                        System.arraycopy(buffer, 128, buffer, 0, 128);
                    }
                    // Escape: 127, the run count as a big-endian 16-bit value, then the repeated
                    // byte.
                    buffer[bufferPos++] = 127;
                    buffer[bufferPos++] = (byte) (run >> 8 & 0xff);
                    buffer[bufferPos++] = (byte) (run & 0xff);
                    buffer[bufferPos++] = current;
                }
                current = next;
                run = 1;
            }
        }
        // The final run is flushed by the same two rules after the loop.
        if (run < 4 && current != 127) {
            if (256 - bufferPos < run) {
                System.arraycopy(buffer, 0, dst, dstPos, 128);
                dstPos += 128;
                bufferPos -= 128;
                System.arraycopy(buffer, 128, buffer, 0, 128);
            }
            for (int j = 0; j < run; j++) {
                buffer[bufferPos++] = current;
            }
        } else {
            if (256 - bufferPos < 4) {
                System.arraycopy(buffer, 0, dst, dstPos, 128);
                dstPos += 128;
                bufferPos -= 128;
                System.arraycopy(buffer, 128, buffer, 0, 128);
            }
            buffer[bufferPos++] = 127;
            buffer[bufferPos++] = (byte) (run >> 8 & 0xff);
            buffer[bufferPos++] = (byte) (run & 0xff);
            buffer[bufferPos++] = current;
        }
        System.arraycopy(buffer, 0, dst, dstPos, bufferPos);
        // Example: [5,5,5,5,5,9] with length 6 gives the escape 127,0,5,5 and the literal 9, so
        // total is 4 + 5 = 9 and the header reads 6,0,9,0.
        int total = dstPos + bufferPos;
        dst[0] = (byte) (length >> 0 & 0xff);
        dst[1] = (byte) (length >> 8 & 0xff);
        dst[2] = (byte) (total >> 0 & 0xff);
        dst[3] = (byte) (total >> 8 & 0xff);
        return dst;
    }

    public static byte[] decompress(byte[] packed) {
        // The output length comes from header bytes 0 and 1; the packed length in bytes 2 and 3 is
        // not needed here.
        int length = (packed[0] & 0xff) << 0 | (packed[1] & 0xff) << 8;
        byte[] result = new byte[length];
        byte[] dst = result;
        int srcPos = 0;
        int dstPos = 0;
        srcPos += 4;
        // i counts output bytes: an escape adds run - 1 here and the loop adds the last one.
        // Tracing the compress example, 127,0,5,5 writes five 5s and leaves i at 4, then 9 is
        // written when i is 5.
        for (int i = 0; i < length; i++) {
            byte value = packed[srcPos++];
            if (value == 127) {
                short run = (short) ((packed[srcPos] & 0xff) << 8 | packed[srcPos + 1] & 0xff);
                i += run - 1;
                byte fill = packed[srcPos + 2];
                while (run-- > 0) {
                    dst[dstPos++] = fill;
                }
                srcPos += 3;
            } else if (dstPos < dst.length) {
                dst[dstPos++] = value;
            } else {
                dstPos++;
            }
        }
        return result;
    }

    public static void sortRows(int[][] rows, int[] indices, int count, int stride, int column) {
        // Rows are reordered in place by quickSortRows only when no index array is given.
        if (indices == null) {
            quickSortRows(rows, stride, 0, count - 1, column);
        }
    }

    public static void sortIndices(int[] values, int[] indices, int count, int stride, int column) {
        // Only indices is permuted; values stays as it is and is read at indices[i] * stride +
        // column.
        if (indices != null) {
            heapSort(values, indices, count, stride, column);
        }
    }

    public static void sortIndices(short[] values, int[] indices, int count, int stride, int column) {
        if (indices != null) {
            heapSort(values, indices, count, stride, column);
        }
    }

    /* Sorts rows by one column, descending */
    private static void quickSortRows(int[][] rows, int stride, int low, int high, int column) {
        // A range of one row returns at once; two rows are swapped when the first holds the
        // smaller key.
        int left = low;
        int right = high;
        if (left >= right) {
            return;
        }
        if (left == right - 1) {
            if (rows[left][column] < rows[right][column]) {
                int[] swap = rows[left];
                rows[left] = rows[right];
                rows[right] = swap;
            }
            return;
        }
        // The middle row is the pivot and is parked at the right end; rows with keys at least the
        // pivot's collect on the left.
        int[] pivot = rows[left + right >> 1];
        rows[left + right >> 1] = rows[right];
        rows[right] = pivot;
        while (left < right) {
            for (; rows[left][column] >= pivot[column] && left < right; left++) {}
            for (; pivot[column] >= rows[right][column] && left < right; right--) {}
            if (left < right) {
                int[] swap = rows[left];
                rows[left] = rows[right];
                rows[right] = swap;
            }
        }
        // The pivot goes back to where the two scans met, and each side is sorted recursively.
        rows[high] = rows[right];
        rows[right] = pivot;
        quickSortRows(rows, stride, low, left - 1, column);
        quickSortRows(rows, stride, right + 1, high, column);
    }

    private static void heapSort(int[] values, int[] indices, int count, int stride, int column) {
        // Builds a heap over indices with siftDown, then repeatedly swaps the root with the end of
        // the shrinking range and sifts the new root.
        for (int i = (count >> 1) - 1; i >= 0; i--) {
            siftDown(values, indices, stride, i, count - 1, column);
        }
        for (int i = count - 1; i >= 1; i--) {
            int swap = indices[0];
            indices[0] = indices[i];
            indices[i] = swap;
            siftDown(values, indices, stride, 0, i - 1, column);
        }
    }

    private static void siftDown(int[] values, int[] indices, int stride, int root, int end, int column) {
        boolean done = false;
        // The children of root are taken at root << 1 and the next index; the one with the smaller
        // key is picked, and the root moves down while its key is greater than that child's.
        while (root << 1 <= end && !done) {
            int child = root << 1;
            int pick;
            if (child == end) {
                pick = child;
            } else if (values[indices[child] * stride + column] < values[indices[child + 1] * stride + column]) {
                pick = child;
            } else {
                pick = child + 1;
            }
            if (values[indices[root] * stride + column] > values[indices[pick] * stride + column]) {
                int swap = indices[root];
                indices[root] = indices[pick];
                indices[pick] = swap;
                root = pick;
                continue;
            }
            done = true;
        }
    }

    /**
     * Same steps as the int version, over short values.
     */
    private static void heapSort(short[] values, int[] indices, int count, int stride, int column) {
        for (int i = (count >> 1) - 1; i >= 0; i--) {
            siftDown(values, indices, stride, i, count - 1, column);
        }
        for (int i = count - 1; i >= 1; i--) {
            int swap = indices[0];
            indices[0] = indices[i];
            indices[i] = swap;
            siftDown(values, indices, stride, 0, i - 1, column);
        }
    }

    private static void siftDown(short[] values, int[] indices, int stride, int root, int end, int column) {
        boolean done = false;
        while (root << 1 <= end && !done) {
            int child = root << 1;
            int pick;
            if (child == end) {
                pick = child;
            } else if (values[indices[child] * stride + column] < values[indices[child + 1] * stride + column]) {
                pick = child;
            } else {
                pick = child + 1;
            }
            if (values[indices[root] * stride + column] > values[indices[pick] * stride + column]) {
                int swap = indices[root];
                indices[root] = indices[pick];
                indices[pick] = swap;
                root = pick;
                continue;
            }
            done = true;
        }
    }

    /* Little endian */
    public static void writeInt(int value, byte[] dest, int pos) {
        // Little endian: 258 is stored as 2, 1, 0, 0.
        for (int i = 0; i < 4; i++) {
            dest[pos] = (byte) (value & 0xff);
            value >>= 8;
            pos++;
        }
    }

    public static int readInt(byte[] src, int pos) {
        int value = 0;
        // Reads the four bytes from the highest address down, so reading back the bytes of 258
        // gives 258; & 0xff keeps each byte unsigned.
        pos += 4;
        for (int i = 0; i < 4; i++) {
            pos--;
            value = value << 8 | src[pos] & 0xff;
        }
        return value;
    }

    public static void writeShort(short value, byte[] dest, int pos) {
        // Same byte order as writeInt, over two bytes.
        for (int i = 0; i < 2; i++) {
            dest[pos] = (byte) (value & 0xff);
            value >>= 8;
            pos++;
        }
    }

    public static short readShort(byte[] src, int pos) {
        short value = 0;
        pos += 2;
        for (int i = 0; i < 2; i++) {
            pos--;
            value = (short) ((short) (value << 8) | (short) src[pos] & 0xff);
        }
        return value;
    }

    private static final int digitCount(int value) {
        // Counts decimal digits plus one for a minus sign; 0 yields 0, which itoa handles
        // separately.
        int count = 0;
        int factor = 1;
        if (value < 0) {
            count++;
            value = -value;
        }
        while (value / factor != 0) {
            factor *= 10;
            count++;
        }
        return count;
    }

    /* Zero terminated byte strings */
    public static final byte[] newCString(int length) {
        // Length 0 returns null; otherwise the array has length + 1 bytes so a zero terminator
        // fits.
        byte[] result = null;
        if (length == 0) {
            return result;
        }
        byte[] buffer = new byte[length + 1];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        return buffer;
    }

    public static final byte[] allocCString(byte[] str) {
        return newCString(cstringLength(str));
    }

    public static final byte[] allocCString(String str) {
        return newCString(str.length());
    }

    public static final byte[] cstringDup(byte[] str) {
        // Null in, null out; otherwise a new array sized by cstringLength receives that many bytes
        // from str.
        if (str == null) {
            return null;
        }
        int length = cstringLength(str);
        byte[] copy = allocCString(str);
        System.arraycopy(str, 0, copy, 0, length);
        return copy;
    }

    public static final int cstringLength(byte[] str) {
        // Null counts as 0. The scan starts at index 1, so the result is the index of the first
        // zero byte after index 0, or the array length when there is none.
        if (str == null) {
            return 0;
        }
        int length;
        for (length = 1; length < str.length && str[length] != 0; length++) {}
        return length;
    }

    public static final byte[] concatStrings(byte[] first, byte[] second, boolean free) {
        int srcIndex = 0;
        boolean bothPresent = true;
        // Lengths are measured first; when only one side is present the result is a copy of it,
        // and two nulls give null.
        int firstLength = cstringLength(first);
        int secondLength = cstringLength(second);
        int total = firstLength + secondLength;
        byte[] result = null;
        if (first == null && second == null) {
            return null;
        }
        if (first == null) {
            result = cstringDup(second);
            bothPresent = false;
        }
        if (second == null) {
            result = cstringDup(first);
            bothPresent = false;
        }
        if (bothPresent) {
            // When first lacks room for second after its own bytes, the result is sized for both;
            // the loop then places second's bytes after first's and adds a terminator.
            if (first.length - firstLength - 1 < secondLength) {
                result = newCString(total);
                System.arraycopy(first, 0, result, 0, firstLength);
            } else {
                // The copy keeps first's spare room, which holds second.
                result = newCString(first.length - 1);
                System.arraycopy(first, 0, result, 0, firstLength);
            }
            int pos;
            for (pos = firstLength; pos < total; pos++) {
                result[pos] = second[srcIndex++];
            }
            result[pos] = 0;
        }
        // free passes both inputs to freeCString after the result is built.
        if (free) {
            freeCString(first);
            freeCString(second);
        }
        return result;
    }

    public static final byte[] itoa(int value) {
        // Example: -42 has 3 characters; the minus sign (45) goes first, then digits fill from the
        // right, 2 at index 2 and 4 at index 1. value - base * (value / base) is value % 10, and
        // 48 + digit gives its character.
        int start = 0;
        int digits = digitCount(value);
        byte[] text;
        if (digits == 0) {
            text = newCString(1);
            text[0] = 48;
        } else {
            text = newCString(digits);
            if (value < 0) {
                text[0] = 45;
                start = 1;
                value = -value;
            }
            int base = 10;
            for (int pos = digits - 1; pos >= start; pos--) {
                text[pos] = (byte) (48 + (value - base * (value / base)));
                value /= 10;
            }
        }
        return text;
    }

    public static final byte[] toCString(String str) {
        // Each char keeps only its low 8 bits, so characters above 255 do not survive.
        byte[] text = allocCString(str);
        int length = str.length();
        for (int i = 0; i < length; i++) {
            text[i] = (byte) str.charAt(i);
        }
        return text;
    }

    public static final byte[] substring(byte[] src, int offset, int length) {
        // Copies length bytes from offset into a new terminated string; length 0 gives null.
        byte[] text = newCString(length);
        if (text != null) System.arraycopy(src, offset, text, 0, length);
        return text;
    }

    public static final void freeCString(byte[] str) {
    }

    public static final String getString(int id) {
        // Converts the bytes up to cstringLength with the platform's default encoding.
        byte[] text = loadString(id);
        String str = new String(text, 0, cstringLength(text));
        freeCString(text);
        return str;
    }

    /* The string table starts with big endian 16-bit offsets after a 3 byte header */
    public static final byte[] loadString(int id) {
        // Entry id holds a big-endian start offset at 3 + 2 * id, and the next entry's start is
        // its end; id 2 reads its start from bytes 7 and 8 and its end from bytes 9 and 10.
        int headerSize = 3;
        byte[] text = null;
        // Id -1, or no loaded table, gives null.
        if (id != -1 && instance.textData != null) {
            // The table position and both offsets are held in shorts, so they must stay below
            // 32768 to read correctly.
            short pos = (short) (headerSize + id * 2);
            short start = (short) ((short) (instance.textData[pos++] & 0xff) << 8 | (short) (instance.textData[pos++] & 0xff));
            short end = (short) ((short) (instance.textData[pos++] & 0xff) << 8 | (short) (instance.textData[pos++] & 0xff));
            short length = (short) (end - start);
            text = substring(instance.textData, start, length);
        }
        // String 153 gets the MIDlet version written over its placeholder.
        if (id == 153 && text != null) {
            insertVersion(text);
        }
        return text;
    }

    /* Replaces the %VERSION% placeholder with the MIDlet version */
    private static void insertVersion(byte[] text) {
        // Without a version the text is left as it is.
        if (versionBytes == null) {
            return;
        }
        // Scans for the nine-byte placeholder; the version bytes overwrite it in place and
        // placeholder bytes left over become byte 32, so the string keeps its length. Only the
        // first occurrence is replaced.
        for (int i = 0; i < text.length - 9; i++) {
            if ((text[i] & 0xff) == 37 && (text[i + 1] & 0xff) == 86 && (text[i + 2] & 0xff) == 69
                    && (text[i + 3] & 0xff) == 82 && (text[i + 4] & 0xff) == 83 && (text[i + 5] & 0xff) == 73
                    && (text[i + 6] & 0xff) == 79 && (text[i + 7] & 0xff) == 78 && (text[i + 8] & 0xff) == 37) {
                int pos;
                for (pos = 0; pos < versionBytes.length; pos++) {
                    text[i + pos] = versionBytes[pos];
                }
                for (int pad = pos; pad <= 8; pad++) {
                    text[i + pad] = 32;
                }
                return;
            }
        }
    }

    public static final void copyCString(byte[] dest, byte[] src, int maxLength) {
        int i;
        // Copies up to maxLength bytes, stopping at src's terminator; dest gets a terminator only
        // when fewer than maxLength bytes were copied.
        for (i = 0; i < maxLength && src[i] != 0; i++) {
            dest[i] = src[i];
        }
        if (i < maxLength) {
            dest[i] = 0;
        }
    }

    public static final byte[] insertText(byte[] text, int insertId, char marker) {
        // Loads the insert string by id, splices it into text and hands the loaded insert to
        // freeCString.
        byte[] insert = loadString(insertId);
        byte[] result = insertText(text, insert, marker);
        freeCString(insert);
        return result;
    }

    public static final byte[] insertText(int textId, int insertId, char marker) {
        // Loads the insert by id and passes both ids' strings to the next overload.
        byte[] insert = loadString(insertId);
        byte[] result = insertText(textId, insert, marker);
        freeCString(insert);
        return result;
    }

    public static final byte[] insertText(int textId, byte[] insert, char marker) {
        // Loads the base text by id before splicing.
        byte[] text = loadString(textId);
        byte[] result = insertText(text, insert, marker);
        freeCString(text);
        return result;
    }

    /* Replaces the two byte placeholder starting with marker by insert */
    public static final byte[] insertText(byte[] text, byte[] insert, char marker) {
        if (text == null) {
            return null;
        }
        // Finds the first marker byte; without one the original array is returned.
        int pos = 0;
        while (text[pos] != marker) {
            pos++;
            if (pos >= text.length) {
                return text;
            }
        }
        // head is everything before the marker (null when the marker comes first); the marker and
        // the byte after it are dropped.
        byte[] head = newCString(pos);
        if (head != null) {
            System.arraycopy(text, 0, head, 0, pos);
        }
        pos += 2;
        byte[] tail = newCString(text.length - pos);
        System.arraycopy(text, pos, tail, 0, text.length - pos);
        // Joins head and insert, then the tail; the intermediate string is passed with free set to
        // the last concatenation. A marker at index 3 keeps bytes 0 to 2 and resumes at index 5.
        byte[] joined = concatStrings(head, insert, false);
        freeCString(head);
        return concatStrings(joined, tail, true);
    }

    private static final long[] buildCrcTable() {
        // Reflected CRC-32 table for polynomial 0xEDB88320: each entry is its byte value shifted
        // right eight times, XORing in the polynomial whenever a 1 bit drops out.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            table[n] = c;
        }
        return table;
    }

    public static final int crc32(byte[] data, int offset, int length) {
        // Starts from all ones, folds each byte through the table and inverts at the end, so a
        // length of 0 returns 0; longs keep the 32-bit value unsigned during the shifts.
        long crc = 4294967295L;
        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(int) ((crc ^ data[i] & 0xff) & 0xffL)] ^ crc >> 8;
        }
        return (int) (crc ^ 0xffffffffL);
    }

    public void repaint() {
        canvas.repaint();
    }

    public final void showMainMenu(boolean unused) {
        MainMenu menu;
        // settings[28] of 0 picks one menu resource and any other value the second; the menu
        // enters through pending like any scene.
        if (settings[28] == 0) {
            menu = new MainMenu(540768);
        } else {
            menu = new MainMenu(737283);
        }
        addActor(menu);
    }

    public final void requestMainMenu() {
        // The stack is emptied now, and notifyApp runs action 2 after updateScenes has drained it
        // and collected garbage.
        closeAll();
        pendingAction = 2;
        actionPending = true;
    }

    public final void requestMenu(int arg) {
        // Action 3 also reloads the string table when textResourceId is -1 and, with a nonzero
        // arg, opens the options screen over the menu.
        closeAll();
        this.pendingArg = arg;
        pendingAction = 3;
        actionPending = true;
    }

    public final CoachingAi createTeam(int id) {
        // The new team uses index -1 and is activated at progress 0.
        CoachingAi team = new CoachingAi(id, -1);
        if (team != null) {
            team.activate(0);
        }
        return team;
    }

    public final void startMatch(int home, int away, boolean homeControlled, boolean resetCoaching) {
        if (resetCoaching) {
            // resetCoaching writes four -1 bytes over records 3 and 4 of coaching.sav; a missing
            // store is ignored.
            try {
                RecordStore store = RecordStore.openRecordStore("coaching.sav", false);
                if (store != null) {
                    byte[] empty = new byte[4];
                    empty[0] = -1;
                    empty[1] = -1;
                    empty[2] = -1;
                    empty[3] = -1;
                    store.setRecord(3, empty, 0, 4);
                    store.setRecord(4, empty, 0, 4);
                    store.closeRecordStore();
                    System.gc();
                }
            } catch (Exception e) {}
        }
        // The match is not built here: closeAll empties the stack and action 0 in notifyApp
        // creates the scene a frame later.
        closeAll();
        this.pendingHome = home;
        pendingAway = away;
        // Bit 0 carries homeControlled; bits already in pendingArg are kept, and the whole value
        // is cleared only after the action runs.
        if (homeControlled) {
            pendingArg |= 1;
        }
        if (seasonMode && league != null) {
            // Once the user's team has played the regular-season games the match gets 0x4000. If
            // home and away are the pair in playoffBracket[3][0], each team whose spareA + 1
            // equals (getSetting(5) >> 1) + 1 adds 0x40000 or 0x80000; with settings[5] = 2,
            // getSetting(5) is 7 and the test becomes spareA == 3.
            if (league.countGamesFor(league.userTeam) >= league.regularSeasonGames) {
                pendingArg |= 0x4000;
                if ((league.playoffBracket[3][0][0] == home || league.playoffBracket[3][0][0] == away)
                        && (league.playoffBracket[3][0][1] == home || league.playoffBracket[3][0][1] == away)) {
                    if (league.teams[home].spareA + 1 == (getSetting(5) >> 1) + 1) {
                        pendingArg |= 0x40000;
                    }
                    if (league.teams[away].spareA + 1 == (getSetting(5) >> 1) + 1) {
                        pendingArg |= 0x80000;
                    }
                }
            } else if (!league.isBelowThreshold(home)) {
                pendingArg |= 0x10000;
            }
        }
        pendingAction = 0;
        actionPending = true;
    }

    /* Reads home, away and side from the end of the saved match record */
    public final void resumeMatch() {
        RecordStore store = null;
        // The record is read into 12 bytes and its last twelve are taken from the end: side, home
        // and away, each a little-endian int. In a 12-byte record side is at bytes 0 to 3, home at
        // 4 to 7 and away at 8 to 11.
        byte[] record = new byte[12];
        int length = 0;
        int recordId = 2;
        // Season play uses record 8, otherwise record 2.
        if (seasonMode) {
            recordId = 8;
        }
        try {
            store = RecordStore.openRecordStore("savegame.sav", false);
        } catch (Exception e) {}
        try {
            length = store.getRecord(recordId, record, 0);
        } catch (Exception e) {}
        int away = (record[--length] & 0xff) << 24;
        away |= (record[--length] & 0xff) << 16;
        away |= (record[--length] & 0xff) << 8;
        away |= (record[--length] & 0xff) << 0;
        int home = (record[--length] & 0xff) << 24;
        home |= (record[--length] & 0xff) << 16;
        home |= (record[--length] & 0xff) << 8;
        home |= (record[--length] & 0xff) << 0;
        int side = (record[--length] & 0xff) << 24;
        side |= (record[--length] & 0xff) << 16;
        side |= (record[--length] & 0xff) << 8;
        side |= (record[--length] & 0xff) << 0;
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
        // A nonzero side makes the home team user-controlled.
        startMatch(home, away, side != 0, false);
    }

    public final void showSetup(int mode) {
        // Any mode other than -1 clears settings 15 to 27 before the lineup screen is queued.
        closeAll();
        if (mode != -1) {
            settings[15] = 0;
            settings[16] = 0;
            settings[17] = 0;
            settings[18] = 0;
            settings[19] = 0;
            settings[20] = 0;
            settings[21] = 0;
            settings[22] = 0;
            settings[23] = 0;
            settings[24] = 0;
            settings[25] = 0;
            settings[26] = 0;
            settings[27] = 0;
        }
        LineupScreen2 screen = new LineupScreen2(1327181, mode);
        if (screen != null) {
            addActor(screen);
        }
    }

    public final void requestSetup(int arg) {
        // Deferred like the other requests; action 4 calls showSetup with arg.
        closeAll();
        this.pendingArg = arg;
        pendingAction = 4;
        actionPending = true;
    }

    /* Moves the best players of source into the all-star roster, per position */
    public final CoachingAi mergeAllStars(CoachingAi allStars, CoachingAi team, int conference) {
        int[] sortKeys;
        // On first use for a conference the roster is created (id 30 for conference 2, 31
        // otherwise); each slot gets a sort key from its overall rating alone, in bits 16 to 23,
        // and the all-star team code as header.
        if (allStars == null) {
            if (conference == 2) {
                allStars = new CoachingAi(30, -1);
            } else {
                allStars = new CoachingAi(31, -1);
            }
            allStars.activate(0);
            allStars.computeFormation(true, true);
            sortKeys = allStars.playbook.sortKeys;
            for (int slot = allStars.playbook.count - 1; slot >= 0; slot--) {
                // 100 * overall >> 12 turns a 20.12 rating into a percentage; 3686 gives 89.
                sortKeys[slot] = 0 + ((100 * allStars.playbook.overall[slot] >> 12 & 0xff) << 16) + 0;
                copyCString(allStars.playbook.header[slot], allStars.teamCode, 4);
            }
        } else {
            allStars.computeFormation(true, true);
            sortKeys = allStars.playbook.sortKeys;
        }
        team.computeFormation(true, true);
        int groupStart = 0;
        int lastPosition = -1;
        int groupEnd = 0;
        // picks[slot] >= 0 names the all-star slot whose player ends up in that slot, and -(p + 1)
        // names player p of team; it starts as the identity.
        int[] picks = new int[team.playbook.count];
        for (int p = 0; p < team.playbook.count; p++) {
            picks[p] = p;
        }
        for (int p = 0; p < team.playbook.count; p++) {
            int position = team.playbook.kind[p];
            // Players of one kind sit together, so a change of kind starts a group of
            // positionSlots[kind] slots beginning at that index.
            if (lastPosition != position) {
                lastPosition = position;
                groupStart = p;
                groupEnd = groupStart + positionSlots[position];
            }
            // key packs the star count from playerScore (7 bits) at bit 24, the overall percentage
            // at bit 16, and stats columns 0 plus 3 in the low 16 bits. 2 stars, overall 3686 and
            // 12 points give 33554432 + 5832704 + 12 = 39387148.
            int key = ((playerScore(team, p) >> 24 & 0x7f) << 24) + ((100 * team.playbook.overall[p] >> 12 & 0xff) << 16)
                    + ((team.stats[p][0] + team.stats[p][3] & 0xffff) >> 0);
            int slot = groupStart;
            while (slot < groupEnd) {
                // The player takes the first group slot of the same kind whose key it beats; lower
                // entries shift down one place, the last one drops out, and the player is recorded
                // as a negative pick.
                if (team.playbook.kind[p] != allStars.playbook.kind[slot] || key <= sortKeys[slot]) {
                    slot++;
                    continue;
                }
                if (groupStart + groupEnd - slot - 1 < team.playbook.count) {
                    for (int shift = groupEnd - groupStart - 1; shift > slot - groupStart; shift--) {
                        picks[groupStart + shift] = picks[groupStart + shift - 1];
                        sortKeys[groupStart + shift] = sortKeys[groupStart + shift - 1];
                    }
                }
                picks[slot] = -(p + 1);
                sortKeys[slot] = key;
                break;
            }
        }
        // Shifted all-star entries are copied first, from the bottom up; each source has a smaller
        // index than its target, so it is read before it is overwritten.
        for (int slot = allStars.playbook.count - 1; slot >= 0; slot--) {
            if (picks[slot] >= 0 && picks[slot] != slot) {
                int from = picks[slot];
                copyCString(allStars.playbook.extra[slot], allStars.playbook.extra[from], 16);
                allStars.playbook.primaryA[slot] = allStars.playbook.primaryA[from];
                copyCString(allStars.playbook.header[slot], allStars.playbook.header[from], 4);
                allStars.playbook.speed[slot] = allStars.playbook.speed[from];
                allStars.playbook.power[slot] = allStars.playbook.power[from];
                allStars.playbook.accuracy[slot] = allStars.playbook.accuracy[from];
                allStars.playbook.passing[slot] = allStars.playbook.passing[from];
                allStars.playbook.tackle[slot] = allStars.playbook.tackle[from];
                allStars.playbook.vision[slot] = allStars.playbook.vision[from];
                allStars.playbook.stamina[slot] = allStars.playbook.stamina[from];
                allStars.playbook.overall[slot] = allStars.playbook.overall[from];
                allStars.stats[slot][6] = allStars.stats[from][6];
            }
        }
        // New entries are then copied from the team, with the team's code as header.
        for (int slot = 0; slot < team.playbook.count; slot++) {
            if (picks[slot] < 0) {
                int from = absInt(picks[slot]) - 1;
                copyCString(allStars.playbook.extra[slot], team.playbook.extra[from], 16);
                allStars.playbook.primaryA[slot] = team.playbook.primaryA[from];
                copyCString(allStars.playbook.header[slot], team.teamCode, 4);
                allStars.playbook.speed[slot] = team.playbook.speed[from];
                allStars.playbook.power[slot] = team.playbook.power[from];
                allStars.playbook.accuracy[slot] = team.playbook.accuracy[from];
                allStars.playbook.passing[slot] = team.playbook.passing[from];
                allStars.playbook.tackle[slot] = team.playbook.tackle[from];
                allStars.playbook.vision[slot] = team.playbook.vision[from];
                allStars.playbook.stamina[slot] = team.playbook.stamina[from];
                allStars.playbook.overall[slot] = team.playbook.overall[from];
                allStars.stats[slot][6] = team.stats[from][6];
            }
        }
        // The formation computed for team above is released before returning.
        team.releaseFormation();
        return allStars;
    }

    public final void initSound() {
        sound = new SoundManager();
    }

    public void notifyApp(AppNHL2007 source, int event, Object data, int value) {
        // Event 1001 ends the match state: the stars are dropped, the match menu and overlay are
        // closed, and match is cleared.
        if (event == 1001) {
            if (threeStars != null) {
                threeStars = null;
            }
            if (matchMenu != null) {
                closeScene(matchMenu);
                matchMenu = null;
            }
            if (matchOverlay != null) {
                closeScene(matchOverlay);
                matchOverlay = null;
            }
            match = null;
        } else if (event == 10) {
            switch (pendingAction) {
                case 0:
                    // Action 0 frees roster and game data before the match scene is created; the
                    // scene gets every pendingArg flag except bit 0, which went to its
                    // constructor.
                    unloadRoster();
                    unloadGameData();
                    System.gc();
                    match = new MatchScene(pendingHome, pendingAway, (pendingArg & 1) != 0);
                    if (match != null) {
                        addActor(match);
                        match.flags |= pendingArg & ~1;
                    }
                    break;
                case 1:
                    // Action 1 starts the all-star match; pendingArg is 1 when startAllStarGame
                    // placed the user's conference in team B.
                    match = new MatchScene(allStarTeamA.groupId, allStarTeamB.groupId, pendingArg == 1);
                    if (match != null) {
                        addActor(match);
                        match.flags |= 0x20000;
                        allStarTeamA.iconId = 483370;
                        allStarTeamB.iconId = 483370;
                        allStarTeamA.loadIcon(483370);
                        allStarTeamB.loadIcon(483370);
                        match.homeTeam = allStarTeamA;
                        match.awayTeam = allStarTeamB;
                        seasonMode = true;
                    }
                    allStarTeamA = null;
                    allStarTeamB = null;
                    break;
                case 2:
                    showMainMenu(false);
                    break;
                case 3:
                    // Action 3 picks the table from settings[28] again when the id was set to -1,
                    // resetting the soft key texts before loadText.
                    if (textResourceId == -1) {
                        switch (settings[28]) {
                            case 0:
                            case 1:
                                textResourceId = 42877027;
                                break;
                            case 2:
                                textResourceId = 46555236;
                                break;
                            case 3:
                                textResourceId = 44949605;
                                break;
                            default:
                                break;
                        }
                        primarySoftKey.setTextResource(-1);
                        secondarySoftKey.setTextResource(-1);
                        loadText();
                    }
                    showMainMenu(false);
                    if (pendingArg != 0) {
                        addActor(new OptionsScreen(958470));
                    }
                    break;
                case 4:
                    showSetup(pendingArg);
                    break;
                default:
                    break;
            }
            // Pending state is reset whatever the action was.
            pendingHome = -1;
            pendingAway = -1;
            actionPending = false;
            pendingAction = -1;
            pendingArg = 0;
        } else if (event == 4 && (value == 262144 || value == 131072) && splashTimer > 0) {
            try {
                running = false;
            } catch (Exception e) {}
        }
    }

    public final void showConfirm(SceneGroup parent) {
        // Menu 133 with three labels by string id, attached to the values 0, 1 and -1.
        Menu menu = new Menu(133, null, parent);
        if (menu != null) {
            menu.addLabelById(50, 0);
            menu.addLabelById(61, 1);
            menu.addLabelById(134, -1);
            addActor(menu);
        }
    }

    /* type 0: skater statistics, type 1: goalie statistics */
    public final void showStatsTable(CoachingAi[] teams, int teamTotal, int type) {
        // columns holds the header string id of each column; each row of values starts with player
        // index and team id, followed by the figures.
        int[] columns = null;
        int rowCount = 0;
        int columnCount = 0;
        int row = 0;
        int tableFlags = 0;
        switch (type) {
            case 0:
                // Type 0 has 12 columns, with rows reserved for 15 players per team.
                columnCount = 12;
                tableFlags = 3072;
                columns = new int[columnCount];
                if (columns != null) {
                    columns[0] = 50;
                    columns[1] = 51;
                    columns[2] = 52;
                    columns[3] = 55;
                    columns[4] = 353;
                    columns[5] = 60;
                    columns[6] = 56;
                    columns[7] = 54;
                    columns[8] = 53;
                    columns[9] = 57;
                    columns[10] = 58;
                    columns[11] = 59;
                }
                break;
            case 1:
                // Type 1 has one row per team and loses one column while a match exists.
                rowCount = teamTotal;
                columnCount = 9;
                if (this.match != null) {
                    columnCount--;
                }
                tableFlags = 16;
                columns = new int[columnCount];
                if (columns != null) {
                    columns[0] = 61;
                    columns[1] = 51;
                    columns[2] = 62;
                    columns[3] = 63;
                    columns[4] = 64;
                    if (columnCount == 9) {
                        columns[5] = 268;
                        columns[6] = 52;
                        columns[7] = 55;
                        columns[8] = 353;
                        break;
                    }
                    columns[5] = 52;
                    columns[6] = 55;
                    columns[7] = 353;
                }
                break;
            default:
                break;
        }
        if (type == 0) {
            rowCount = 15 * teamTotal;
        }
        short[] values = new short[rowCount * columnCount];
        for (int t = 0; t < teamTotal; t++) {
            CoachingAi team = teams[t];
            int teamId = team.groupId;
            // A team without formation data gets it computed; in league mode it is released again
            // once its rows are read.
            if (team.playbook == null) {
                team.computeFormation(true, false);
            }
            for (int p = 0; p < team.playbook.count; p++) {
                int position = team.playbook.kind[p];
                boolean include = false;
                switch (type) {
                    case 0:
                        // Kinds 1 to 5 go into type 0, kind 6 into type 1.
                        include = position == 1 | position == 2 | position == 3 | position == 4 | position == 5;
                        break;
                    case 1:
                        include = position == 6;
                        break;
                    default:
                        break;
                }
                if (include) {
                    int base = row * columnCount;
                    values[base + 0] = (short) p;
                    values[base + 1] = (short) teamId;
                    switch (type) {
                        case 0:
                            {
                                // Goals of a match in progress with flag 0x8000 are added from the
                                // home or away per-player counts.
                                int goals = team.stats[p][0];
                                if (this.match != null) {
                                    MatchScene current = this.match;
                                    // add the goals of the match in progress
                                    if ((current.flags & 0x8000) != 0) {
                                        if (team == current.homeTeam) {
                                            goals += current.homeMatchGoals[p];
                                        } else {
                                            goals += current.awayMatchGoals[p];
                                        }
                                    }
                                }
                                values[base + 2] = (short) goals;
                                values[base + 3] = team.stats[p][3];
                                values[base + 4] = (short) (values[base + 2] + values[base + 3]);
                                values[base + 5] = team.stats[p][7];
                                values[base + 6] = team.stats[p][4];
                                values[base + 7] = team.stats[p][2];
                                values[base + 8] = team.stats[p][1];
                                values[base + 9] = team.stats[p][5];
                                // Per-mille figures check their divisors: goals * 1000 / stats
                                // column 5 (3 over 12 gives 250), and column 9 * 1000 / column 8
                                // in the last column.
                                if (values[base + 9] != 0) {
                                    values[base + 10] = (short) (values[base + 2] * 1000 / values[base + 9]);
                                } else {
                                    values[base + 10] = 0;
                                }
                                if (team.stats[p][8] != 0) {
                                    values[base + 11] = (short) (team.stats[p][9] * 1000 / team.stats[p][8]);
                                    break;
                                }
                                values[base + 11] = 0;
                                break;
                            }
                        case 1:
                            values[base + 2] = team.stats[p][7];
                            values[base + 3] = team.stats[p][8];
                            if (values[base + 3] != 0) {
                                // Per mille of column 8 not counted in column 7, with bit 0x8000
                                // set on the result: 30 and 3 give 900 | 0x8000.
                                values[base + 4] = (short) ((values[base + 3] - values[base + 2]) * 1000 / values[base + 3]);
                                values[base + 4] |= 0x8000;
                            } else {
                                values[base + 4] = 0;
                            }
                            if (columnCount == 9) {
                                values[base + 5] = team.stats[p][9];
                                values[base + 6] = team.stats[p][0];
                                values[base + 7] = team.stats[p][3];
                                values[base + 8] = (short) (values[base + 6] + values[base + 7]);
                            } else {
                                values[base + 5] = team.stats[p][0];
                                values[base + 6] = team.stats[p][3];
                                values[base + 7] = (short) (values[base + 5] + values[base + 6]);
                            }
                            // only the first goalie of each team
                            p = team.playbook.count;
                            break;
                        default:
                            break;
                    }
                    row++;
                }
            }
            if (league != null && team.playbook != null) {
                team.releaseFormation();
            }
        }
        // Type 1 opens on page 3, and flag 0x200000 marks a table reached through the stats
        // prompt.
        StatsTable table = new StatsTable(2801761, columns, values, columnCount, rowCount, 0, tableFlags, null);
        if (table != null) {
            if (type == 1) {
                table.setPage(3);
            }
            if (statsRequested) {
                table.flags |= 0x200000;
            }
            table.flags |= 0x100000;
            addActor(table);
        }
    }

    public final void requestStats(int type) {
        // Only records the request; tick creates the prompt on a later frame.
        this.statsType = type;
        statsRequested = true;
    }

    public final void startAllStarGame() {
        // The user's division gives the user's conference.
        int division = league.teams[league.userTeam].slot;
        int userConference = league.divisionConference[division];
        int idA;
        int idB;
        boolean userInB;
        int conferenceA;
        // A bit from nextRandom decides which id, 30 or 31, goes to team A and which conference
        // team A holds.
        if ((nextRandom() & 1) == 0) {
            idA = 30;
            idB = 31;
            userInB = userConference == 2;
            conferenceA = 2;
        } else {
            idB = 30;
            idA = 31;
            userInB = userConference == 1;
            conferenceA = 1;
        }
        // Every team feeds its conference's roster through mergeAllStars, which creates the roster
        // on first use.
        for (int t = 0; t < teamCount; t++) {
            CoachingAi team = league.teams[t];
            int conference = league.divisionConference[team.slot];
            if (conference == conferenceA) {
                allStarTeamA = mergeAllStars(allStarTeamA, team, conference);
            } else {
                allStarTeamB = mergeAllStars(allStarTeamB, team, conference);
            }
        }
        allStarTeamA.flags |= 0x80;
        allStarTeamA.groupId = idA;
        allStarTeamB.groupId = idB;
        seasonMode = true;
        pendingArg = userInB ? 1 : 0;
        pendingAction = 1;
        actionPending = true;
        // closeAll runs last, and action 1 then creates the match.
        closeAll();
    }

    /* Picks the three stars of a match; the top bit of an entry marks the home team */
    public final void computeThreeStars(CoachingAi home, CoachingAi away, boolean keep, boolean award) {
        // The array is reused when it already exists.
        if (threeStars == null) {
            threeStars = new int[3];
        }
        int total = home.playbook.count + away.playbook.count;
        int[] refs = new int[total];
        int[] scores = new int[total];
        int[] points = new int[total];
        int[] positions = new int[total];
        int[] goals = new int[total];
        int[] plusMinus = new int[total];
        int[] shots = new int[total];
        int[] ratios = new int[total];
        int[] ratings = new int[total];
        // All players of both teams are insertion-sorted into descending rank; empty ranks hold
        // score -1.
        for (int i = 0; i < total; i++) {
            scores[i] = -1;
            refs[i] = -1;
            goals[i] = 0;
            points[i] = 0;
        }
        for (int side = 0; side < 2; side++) {
            CoachingAi team = side == 0 ? home : away;
            for (int p = 0; p < team.playbook.count; p++) {
                int score = team.getStarScore(p);
                short playerGoals = team.stats[p][0];
                int playerPoints = playerGoals + team.stats[p][3];
                short playerPlusMinus = team.stats[p][7];
                int position = team.playbook.kind[p];
                short playerShots = team.stats[p][5];
                int ratio = 0;
                if (team.stats[p][8] != 0) {
                    ratio = divFixed(team.stats[p][9] << 12, team.stats[p][8] << 12);
                }
                int rating = team.playbook.overall[p];
                int rank = 0;
                // Ties are broken in order by star score, points, goals, plus-minus (column 7),
                // shots (column 5), the column 9 / column 8 ratio and overall rating. When points
                // tie and are nonzero, a new player of kind 4 or above outranks a ranked one below
                // kind 4 before goals are compared.
                while (rank < total) {
                    boolean better;
                    if (score == scores[rank]) {
                        if (playerPoints == points[rank]) {
                            if (playerPoints != 0 && position >= 4 && positions[rank] < 4) {
                                better = position > positions[rank] && position >= 4;
                            } else if (playerGoals == goals[rank]) {
                                if (playerPlusMinus == plusMinus[rank]) {
                                    if (playerShots == shots[rank]) {
                                        if (ratio == ratios[rank]) {
                                            better = rating > ratings[rank];
                                        } else {
                                            better = ratio > ratios[rank];
                                        }
                                    } else {
                                        better = playerShots > shots[rank];
                                    }
                                } else {
                                    better = playerPlusMinus > plusMinus[rank];
                                }
                            } else {
                                better = playerGoals > goals[rank];
                            }
                        } else {
                            better = playerPoints > points[rank];
                        }
                    } else {
                        better = score > scores[rank];
                    }
                    if (!better) {
                        rank++;
                        continue;
                    }
                    // Entries from rank down shift one place, the last one drops off, and the
                    // player takes the rank; the top bit of its reference marks the home team.
                    for (int j = total - 2; j >= rank; j--) {
                        refs[j + 1] = refs[j];
                        scores[j + 1] = scores[j];
                        points[j + 1] = points[j];
                        goals[j + 1] = goals[j];
                        plusMinus[j + 1] = plusMinus[j];
                        positions[j + 1] = positions[j];
                        shots[j + 1] = shots[j];
                        ratios[j + 1] = ratios[j];
                        ratings[j + 1] = ratings[j];
                    }
                    refs[rank] = p;
                    scores[rank] = score;
                    points[rank] = playerPoints;
                    goals[rank] = playerGoals;
                    plusMinus[rank] = playerPlusMinus;
                    positions[rank] = position;
                    shots[rank] = playerShots;
                    ratios[rank] = ratio;
                    ratings[rank] = rating;
                    refs[rank] |= side == 0 ? Integer.MIN_VALUE : 0;
                    break;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            threeStars[i] = refs[i];
        }
        // Column 6 holds two counters: the low byte counts selections and the high byte counts
        // awards. 0x0203 becomes 0x0204, or 0x0304 when award is set.
        for (int i = 0; i < 3; i++) {
            int index = threeStars[i];
            CoachingAi team;
            if ((threeStars[i] & 0x80000000) != 0) {
                team = home;
                index &= 0x7fffffff;
            } else {
                team = away;
            }
            int selections = team.stats[index][6] & 0xff;
            int awarded = team.stats[index][6] >> 8 & 0xff;
            selections++;
            if (award) {
                awarded++;
            }
            team.stats[index][6] = (short) selections;
            team.stats[index][6] |= awarded << 8 & 0xff00;
        }
        // Without keep, the counters are updated and the stars are not retained.
        if (!keep) {
            threeStars = null;
        }
    }

    /* Packs stars (bits 24..31), a position-dependent value (12..23) and points (0..11) */
    public final int playerScore(CoachingAi team, int index) {
        // Kinds 1 to 3 put points in the middle field and goals in the low one; kinds 4 and 5 put
        // plus-minus clamped at 0 and then points. Kind 6 puts per mille of shots against not in
        // column 7: 30 with 2 gives 933. Kind 1 with 1 star, 5 goals and 7 in column 3 gives 1 <<
        // 24 | 12 << 12 | 5 = 16826373.
        int primary = 0;
        int secondary = 0;
        int stars = team.stats[index][6] >> 8 & 0xff;
        switch (team.playbook.kind[index]) {
            case 1:
            case 2:
            case 3:
                secondary = team.stats[index][0];
                primary = secondary + team.stats[index][3];
                break;
            case 4:
            case 5:
                primary = team.stats[index][7];
                if (primary < 0) {
                    primary = 0;
                }
                secondary = team.stats[index][0] + team.stats[index][3];
                break;
            case 6:
                {
                    short shotsAgainst = team.stats[index][8];
                    if (shotsAgainst != 0) {
                        primary = 1000 * (shotsAgainst - team.stats[index][7]) / shotsAgainst;
                    } else {
                        primary = 0;
                    }
                    secondary = 0;
                    break;
                }
            default:
                break;
        }
        // Each field is masked to its own bits, so a value above 4095 keeps only its low 12 bits.
        return 0 | stars << 24 & ~0xffffff | primary << 12 & 0xfff000 | secondary & 0xfff;
    }

    public final CoachingAi getUserTeam() {
        // During a match flag 0x400 selects home as the user's team; otherwise the league's user
        // team is used, or null without a league.
        CoachingAi team = null;
        if (match != null) {
            if ((match.flags & 0x400) != 0) {
                team = match.homeTeam;
            } else {
                team = match.awayTeam;
            }
        } else if (league != null) {
            team = league.teams[league.userTeam];
        }
        return team;
    }

    public final int getSetting(int key) {
        // Settings 4, 5, 8 and 9 are stored as choice indexes and returned as values, e.g.
        // settings[5] = 2 gives 7; other indexes and other settings return the stored byte.
        switch (key) {
            case 4:
                if (settings[key] == 0) {
                    return 22;
                }
                if (settings[key] == 1) {
                    return 36;
                }
                if (settings[key] == 2) {
                    return 82;
                }
                break;
            case 5:
                if (settings[key] == 0) {
                    return 3;
                }
                if (settings[key] == 1) {
                    return 5;
                }
                if (settings[key] == 2) {
                    return 7;
                }
                break;
            case 8:
            case 9:
                if (settings[key] == 0) {
                    return 2;
                }
                if (settings[key] == 1) {
                    return 5;
                }
                if (settings[key] == 2) {
                    return 10;
                }
                if (settings[key] == 3) {
                    return 20;
                }
                break;
            default:
                break;
        }
        return settings[key];
    }

    public final Sprite getIcon(int index) {
        // Icons are created on first request and kept until released.
        if (icons[index] == null) {
            icons[index] = new Sprite(iconBaseId + index + 4194304, -1, -1);
            if (icons[index] != null) {
                icons[index].activate(0);
            }
        }
        return icons[index];
    }

    public final void releaseIcon(int index) {
        // The sprite gets event 98765432 before its slot is cleared.
        if (icons[index] != null) {
            icons[index].handleEvent(icons[index], 98765432, null, 0);
            icons[index] = null;
            System.gc();
        }
    }

    public final void releaseIconsExcept(int keep) {
        // Covers indices 0 to 29; slots 30 and 31 stay as they are.
        for (int i = 0; i < 30; i++) {
            if (icons[i] != null && i != keep) {
                icons[i].handleEvent(icons[i], 98765432, null, 0);
                icons[i] = null;
            }
        }
        System.gc();
    }

    public final void drawIcon(Graphics graphics, int x, int y, int index) {
        // An icon not yet created by getIcon is skipped.
        if (icons[index] != null) {
            icons[index].setPosition(x, y, 0);
            icons[index].paint(graphics);
        }
    }

    public boolean hasSavedTeams(boolean clear) {
        // Record 10 holds the compressed team pair; its first four bytes, the compress header,
        // read as a little-endian int that is nonzero for any saved pair.
        int recordId = 10;
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            if (store != null) {
                byte[] data = new byte[768];
                if (store.getRecord(recordId, data, 0) != 0) {
                    value = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff) << 0;
                }
                // clear replaces the record with zero bytes, so later calls report no saved teams.
                if (clear) {
                    writeInt(0, data, 0);
                    store.setRecord(recordId, data, 0, 0);
                }
            }
            if (store != null) {
                store.closeRecordStore();
                System.gc();
            }
        } catch (Exception e) {}
        return value != 0;
    }

    public void saveTeams() {
        int recordId = 10;
        // Both savedHome and savedAway must be set. Each team writes id, score, packedScores, ten
        // counters as ints and 16 x 10 stat shorts, all little endian, one after the other in a
        // buffer of 2 * 412 bytes.
        int teamSize = 412;
        byte[] data = new byte[2 * teamSize];
        int pos = 0;
        for (int t = 0; t < 2; t++) {
            CoachingAi team;
            if (t == 0) {
                team = this.savedHome;
            } else {
                team = savedAway;
            }
            writeInt(team.groupId, data, pos);
            pos += 4;
            writeInt(team.score, data, pos);
            pos += 4;
            writeInt(team.packedScores, data, pos);
            pos += 4;
            for (int i = 0; i < 10; i++) {
                writeInt(team.teamCounters[0][i], data, pos);
                pos += 4;
            }
            for (int p = 0; p < 16; p++) {
                for (int s = 0; s < 10; s++) {
                    writeShort(team.stats[p][s], data, pos);
                    pos += 2;
                }
            }
        }
        // compress works in place; header bytes 2 and 3 hold the packed length including the
        // header.
        byte[] packed = compress(data, 2 * teamSize);
        int packedLength = (packed[2] & 0xff) << 0 | (packed[3] & 0xff) << 8;
        try {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            if (store != null) {
                packedLength++;
                store.setRecord(recordId, packed, 0, packedLength);
            }
            if (store != null) {
                store.closeRecordStore();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadTeams() {
        int recordId = 10;
        // Reads record 10 into 768 bytes and expands it with decompress; fields come back in the
        // order saveTeams wrote them.
        byte[] packed = new byte[768];
        try {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            if (store != null) {
                store.getRecord(recordId, packed, 0);
                byte[] data = decompress(packed);
                int pos = 0;
                for (int t = 0; t < 2; t++) {
                    CoachingAi team;
                    if (t == 0) {
                        team = this.savedHome;
                    } else {
                        team = savedAway;
                    }
                    int teamId = readInt(data, pos);
                    pos += 4;
                    // A missing team is created from the saved id and kept as savedHome or
                    // savedAway.
                    if (team == null) {
                        team = createTeam(teamId);
                    }
                    team.score = readInt(data, pos);
                    pos += 4;
                    team.packedScores = readInt(data, pos);
                    pos += 4;
                    for (int i = 0; i < 10; i++) {
                        team.teamCounters[0][i] = readInt(data, pos);
                        pos += 4;
                    }
                    for (int p = 0; p < 16; p++) {
                        for (int s = 0; s < 10; s++) {
                            team.stats[p][s] = readShort(data, pos);
                            pos += 2;
                        }
                    }
                    if (t == 0) {
                        if (this.savedHome == null) {
                            this.savedHome = team;
                        }
                    } else if (savedAway == null) {
                        savedAway = team;
                    }
                }
            }
            if (store != null) {
                store.closeRecordStore();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Creates an empty save store when none exists */
    public final boolean hasSavedGame(int slot) {
        // Slots 0, 1 and 2 use records 1, 4 and 7 of savegame.sav; any other slot leaves name
        // null.
        RecordStore store = null;
        int recordId = 1;
        int value = 0;
        String name = null;
        switch (slot) {
            case 0:
            case 1:
            case 2:
                name = "savegame.sav";
                break;
            default:
                break;
        }
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {}
        switch (slot) {
            case 0:
                recordId = 1;
                break;
            case 1:
                recordId = 4;
                break;
            case 2:
                recordId = 7;
                break;
            default:
                break;
        }
        try {
            // A missing store is created with ten one-byte zero records, so ids 1 to 10 exist from
            // then on, and the slot reports no save.
            if (store == null) {
                byte[] empty = new byte[4];
                int zero = 0;
                store = RecordStore.openRecordStore(name, true);
                if (store != null) {
                    empty[0] = (byte) (zero >> 0 & 0xff);
                    empty[1] = (byte) (zero >> 8 & 0xff);
                    empty[2] = (byte) (zero >> 16 & 0xff);
                    empty[3] = (byte) (zero >> 24 & 0xff);
                    for (int i = 0; i < 10; i++) {
                        store.addRecord(empty, 0, 1);
                    }
                }
            } else if (store.getNumRecords() >= recordId) {
                byte[] data = new byte[4];
                store.getRecord(recordId, data, 0);
                // A save exists when the first four bytes, read little endian, are nonzero;
                // clearSavedGame zeroes them.
                value = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff) << 0;
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
        return value != 0;
    }

    public final boolean hasSeason() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("season.sav", false);
            found = store != null;
            if (found) {
                // A finished season needs exactly teamCount + 3 records (33 for 30 teams), the
                // last starting with byte -51.
                if (store.getNumRecords() == teamCount + 3) {
                    byte[] marker = new byte[1];
                    store.getRecord(teamCount + 3, marker, 0);
                    found = marker[0] == -51;
                } else {
                    found = false;
                }
            }
            if (store != null) {
                store.closeRecordStore();
                System.gc();
            }
        } catch (Exception e) {}
        return found;
    }

    public final void loadGameData() {
        // Loaded once; after unloadGameData the next getRecord loads it again.
        if (gameData != null) {
            return;
        }
        int size = resourceSize(dataResourceId);
        InputStream stream = openResource(dataResourceId);
        try {
            gameData = new byte[size];
            if (gameData != null) {
                new DataInputStream(stream).readFully(gameData, 0, size);
            }
            stream.close();
        } catch (Exception e) {}
        // After indexing, the last game table ends at the data size.
        indexGameData();
        tableEnds[2] = size;
        System.gc();
    }

    public final void unloadGameData() {
        // Drops the data and the three game offset arrays; tableSizes and tableEnds keep their
        // values until the next load.
        if (gameData != null) {
            gameData = null;
        }
        for (int i = 0; i < 3; i++) {
            tableOffsets[i] = null;
        }
        System.gc();
    }

    /* Uses an edited roster from the record store if there is one */
    public final void loadRoster() {
        // An edited roster stored as the single record of roster.sav takes precedence; without it
        // the bundled resource is read.
        if (rosterData != null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("roster.sav", false);
            if (store != null && store.getNumRecords() == 1) {
                int recordSize = store.getRecordSize(1);
                rosterData = new byte[recordSize];
                if (rosterData != null) {
                    store.getRecord(1, rosterData, 0);
                    indexRoster();
                    tableEnds[3] = recordSize;
                }
            }
            // If opening fails the exception skips to the catch, and the resource path below still
            // runs.
            store.closeRecordStore();
        } catch (Exception e) {}
        if (rosterData != null) {
            return;
        }
        int size = resourceSize(rosterResourceId);
        InputStream stream = openResource(rosterResourceId);
        try {
            rosterData = new byte[size];
            if (rosterData != null) {
                new DataInputStream(stream).readFully(rosterData, 0, size);
            }
            stream.close();
        } catch (Exception e) {}
        indexRoster();
        tableEnds[3] = size;
        System.gc();
    }

    /**
     * Drops the roster and its offsets; getRecord for table 3 loads it again.
     */
    public final void unloadRoster() {
        if (rosterData != null) {
            rosterData = null;
        }
        tableOffsets[3] = null;
        System.gc();
    }

    /* Copies a record into the shared buffer, prefixed by its length (big endian) */
    public final byte[] getRecord(int table, int index) {
        recordBufferFree = false;
        if (table == 3) {
            loadRoster();
        } else {
            loadGameData();
        }
        // Length comes from the next offset, or for a table's last record from tableEnds; offsets
        // 100 and 130 give record 0 a length of 30.
        int start = tableOffsets[table][index];
        int length;
        if (index + 1 >= tableSizes[table]) {
            length = tableEnds[table] - start;
        } else {
            length = tableOffsets[table][index + 1] - start;
        }
        // The length precedes the data in bytes 0 to 3, big endian, and data starts at byte 4. The
        // buffer is shared, so a caller must finish with one record before asking for the next.
        recordBuffer[0] = (byte) (length >> 24 & 0xff);
        recordBuffer[1] = (byte) (length >> 16 & 0xff);
        recordBuffer[2] = (byte) (length >> 8 & 0xff);
        recordBuffer[3] = (byte) (length & 0xff);
        if (table == 3) {
            System.arraycopy(rosterData, start, recordBuffer, 4, length);
        } else {
            System.arraycopy(gameData, start, recordBuffer, 4, length);
        }
        return recordBuffer;
    }

    public final void releaseRecord(byte[] record) {
        // Marks the shared buffer free again; the buffer itself is reused, not discarded.
        recordBufferFree = true;
    }

    private final void indexGameData() {
        for (int table = 0; table < 3; table++) {
            // Header words are big-endian ints at offsets 4, 8, 12 and 16; word t + 1 points to
            // table t's offset array and word t + 2 to the next, so their difference / 4 is the
            // count. Words 20 and 28 give table 0 two offsets, read from bytes 20 to 27.
            int pos = (table + 1 << 2) + 4;
            int start = (gameData[--pos] & 0xff) << 0 | (gameData[--pos] & 0xff) << 8 | (gameData[--pos] & 0xff) << 16
                    | (gameData[--pos] & 0xff) << 24;
            int nextPos = (table + 2 << 2) + 4;
            int count = ((gameData[--nextPos] & 0xff) << 0 | (gameData[--nextPos] & 0xff) << 8 | (gameData[--nextPos] & 0xff) << 16
                    | (gameData[--nextPos] & 0xff) << 24) - start >> 2;
            tableSizes[table] = count;
            if (tableOffsets[table] == null) {
                tableOffsets[table] = new int[count];
            }
            if (tableOffsets[table] != null) {
                // Offset arrays must start at a multiple of 4, since start >> 2 drops the low
                // bits.
                int first = start >> 2;
                for (int i = 0; i < count; i++) {
                    int entry = (first + i << 2) + 4;
                    tableOffsets[table][i] = (gameData[--entry] & 0xff) << 0 | (gameData[--entry] & 0xff) << 8 | (gameData[--entry] & 0xff) << 16
                            | (gameData[--entry] & 0xff) << 24;
                }
            }
            // Each table ends where the next begins; loadGameData sets the end of the last one.
            if (table != 0) {
                tableEnds[table - 1] = tableOffsets[table][0];
            }
        }
    }

    private final void indexRoster() {
        // The roster header holds the position of its offset array at byte 4 and the record count
        // at byte 8, both big endian.
        int pos = 8;
        int tableStart = (rosterData[--pos] & 0xff) << 0 | (rosterData[--pos] & 0xff) << 8 | (rosterData[--pos] & 0xff) << 16 | (rosterData[--pos] & 0xff) << 24;
        int countPos = 12;
        int count = (rosterData[--countPos] & 0xff) << 0 | (rosterData[--countPos] & 0xff) << 8 | (rosterData[--countPos] & 0xff) << 16 | (rosterData[--countPos] & 0xff) << 24;
        tableSizes[3] = count;
        tableOffsets[3] = new int[count];
        if (tableOffsets[3] != null) {
            int first = tableStart >> 2;
            int i;
            for (i = 0; i < count; i++) {
                int entry = (first + i << 2) + 4;
                tableOffsets[3][i] = (rosterData[--entry] & 0xff) << 0 | (rosterData[--entry] & 0xff) << 8 | (rosterData[--entry] & 0xff) << 16
                        | (rosterData[--entry] & 0xff) << 24;
            }
            // This provisional end is the last record's start; loadRoster replaces it with the
            // data size.
            tableEnds[3] = tableOffsets[3][i - 1];
        }
    }

    /* Options record: settings, date, three names and the profile team (115 bytes) */
    public final void loadOptions() {
        RecordStore store = null;
        byte[] data = null;
        boolean failed = false;
        try {
            String name = new String("options.sav");
            if (name != null) {
                store = RecordStore.openRecordStore(name, false);
                if (store != null) {
                    int size = 115;
                    // A record of any other size or count is ignored and the in-memory values
                    // stay.
                    if (store.getNumRecords() == 1 && store.getRecordSize(1) == size) {
                        int pos = 0;
                        data = new byte[size];
                        if (data != null) {
                            store.getRecord(1, data, 0);
                            // Layout: 64 settings bytes, profileDate as a little-endian int, 11
                            // name bytes, two 16-byte names and profileTeam: 64 + 4 + 11 + 16 + 16
                            // + 4 = 115.
                            System.arraycopy(data, pos, settings, 0, 64);
                            pos += 64;
                            profileDate = readInt(data, pos);
                            pos += 4;
                            System.arraycopy(data, pos, userName, 0, 11);
                            pos += 11;
                            System.arraycopy(data, pos, homeName, 0, 16);
                            pos += 16;
                            System.arraycopy(data, pos, awayName, 0, 16);
                            pos += 16;
                            profileTeam = readInt(data, pos);
                            pos += 4;
                        }
                    }
                } else {
                    failed = true;
                }
            }
        } catch (Exception e) {
            // Opening a missing store throws, which marks failure; saveOptions then creates the
            // store with the current values.
            failed = true;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            if (failed) {
                saveOptions();
            }
        } catch (Exception e) {}
        System.gc();
    }

    public final void saveOptions() {
        String name = new String("options.sav");
        if (name != null) {
            try {
                // Opens or creates the store and builds the same 115-byte layout that loadOptions
                // reads.
                RecordStore store = RecordStore.openRecordStore(name, true);
                if (store != null) {
                    int size = 115;
                    int pos = 0;
                    byte[] data = new byte[size];
                    if (data != null) {
                        System.arraycopy(settings, 0, data, pos, 64);
                        pos += 64;
                        writeInt(profileDate, data, pos);
                        pos += 4;
                        System.arraycopy(userName, 0, data, pos, 11);
                        pos += 11;
                        System.arraycopy(homeName, 0, data, pos, 16);
                        pos += 16;
                        System.arraycopy(awayName, 0, data, pos, 16);
                        pos += 16;
                        writeInt(profileTeam, data, pos);
                        pos += 4;
                        // One record is added to an empty store and replaced in a store that has
                        // one; with more than one the store is deleted and rebuilt with a single
                        // record.
                        int numRecords = store.getNumRecords();
                        if (numRecords == 0) {
                            store.addRecord(data, 0, size);
                        } else if (numRecords == 1) {
                            store.setRecord(1, data, 0, size);
                        } else {
                            RecordStore.deleteRecordStore(name);
                            store = RecordStore.openRecordStore(name, true);
                            if (store != null) {
                                store.addRecord(data, 0, size);
                            }
                        }
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final void loadFonts() {
        // Each font is created once, only for a nonzero resource id, and starts at frame 65.
        if (altFont == null && altFontResourceId != 0) {
            altFont = new Sprite(altFontResourceId, -1, -1);
            if (altFont != null) {
                altFont.activate(0);
                altFont.setFrame(65);
            }
        }
        if (defaultFont == null && fontResourceId != 0) {
            defaultFont = new Sprite(fontResourceId, -1, -1);
            if (defaultFont != null) {
                defaultFont.activate(0);
                defaultFont.setFrame(65);
            }
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean shifted) {
        // The panel may reach beyond the current clip: the clip is saved, widened to the screen
        // and restored afterwards, and the optional shift by GameCanvas.centerX is undone at the
        // end.
        if (shifted) {
            graphics.translate(GameCanvas.centerX, 0);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, getWidth(), getHeight());
        // A panel within 4 pixels of the screen size becomes a plain black fill from the origin;
        // smaller ones get an outline, a lighter inner layer and a dark interior.
        if (height >= getHeight() - 4 && width >= getWidth() - 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        } else {
            graphics.setColor(5197647);
            graphics.drawRect(x + 2, y - 1, width - 4, height + 2);
            graphics.fillRect(x + 3, y - 2, width - 5, height + 5);
            graphics.fillRect(x + 1, y, width - 1, height + 1);
            graphics.setColor(13619151);
            graphics.drawRect(x + 2, y - 1, width - 5, height + 1);
            graphics.fillRect(x + 3, y - 2, width - 6, height + 4);
            graphics.fillRect(x + 1, y, width - 2, height);
            graphics.setColor(986895);
            graphics.fillRect(x + 4, y, width - 8, height);
            graphics.fillRect(x + 3, y + 1, width - 6, height - 2);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (shifted) {
            graphics.translate(-GameCanvas.centerX, 0);
        }
    }

    public final Sprite getFont() {
        // altFont is preferred whenever it exists.
        if (altFont != null) {
            return altFont;
        }
        return defaultFont;
    }

    public final void clearSavedGame() {
        // Zeroes the four-byte marker of record 7 in season mode or record 1 otherwise, so
        // hasSavedGame for slot 2 or 0 then reports nothing.
        try {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            if (store != null) {
                int recordId = seasonMode ? 7 : 1;
                byte[] empty = new byte[4];
                for (int i = 0; i < 4; i++) {
                    empty[i] = 0;
                }
                store.setRecord(recordId, empty, 0, 4);
                store.closeRecordStore();
            }
            System.gc();
        } catch (Exception e) {}
    }

    /* Characters for text entry on the numeric keys */
    public final void initKeyChars() {
        // Keys 2 to 6 and 8 cycle through four bytes, keys 7 and 9 through five, and keys 0 and 1
        // hold one.
        keyChars[0] = new byte[]{48};
        keyChars[1] = new byte[]{49};
        keyChars[2] = new byte[]{97, 98, 99, 50};
        keyChars[3] = new byte[]{100, 101, 102, 51};
        keyChars[4] = new byte[]{103, 104, 105, 52};
        keyChars[5] = new byte[]{106, 107, 108, 53};
        keyChars[6] = new byte[]{109, 110, 111, 54};
        keyChars[7] = new byte[]{112, 113, 114, 115, 55};
        keyChars[8] = new byte[]{116, 117, 118, 56};
        keyChars[9] = new byte[]{119, 120, 121, 122, 57};
    }
}
