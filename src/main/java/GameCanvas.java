import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] menuItemsBase = {148, 149, 150, 168, 151, 152, 153};
    static final int[] menuItemsExtended = {148, 149, 154, 155, 150, 168, 151, 152, 153};
    static final int[] menuItemsCompact = {148, 149, 154, 150, 168, 151, 152, 153};
    static final int[] difficultyLevels = {15, 23, 28};
    static final int[] pauseMenuItems = {4, 8, 12, 7, 5, 9, 10};

    static final int[] levelIds = {263, 265, 267, 268, 269, 270, 271, 272, 274, 275, 278, 279, 277, 276};
    static final int[][] menuTable = {
        {16, 10, 1, 7, 14, 9, 16, 10, 11, 13},
        {28, 2, 1, 12, 17, 2, 3},
        {31, 2, 1, -1},
        {25, 2, 1, 4},
        {26, 2, 1, 6, 19},
        {32, 2, 1, 6, 1, 2},
        {39},
        {38},
        {0},
        {18, 2, 1},
        {19, 2, 10},
        {20, 2, 10},
        {27, 2, 1, -1},
        {17, 10, 1, -1, 8},
        {21, 2, 1, 15},
        {22, 2, 1, 12, 17, 2, 3},
        {23, 2, 10},
        {29, 2, 10, 18, 3},
        {30, 2, 10, -1},
        {33, 2, 10, 6},
        {4, 10, 10, 21},
        {6, 10, 10, 0},
        {7, 10, 10, 21},
        {8, 10, 10, 0},
        {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13},
        {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}
    };


    static final int[] levelThresholds = {
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000,
        160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000,
        350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
        750000, 800000, 850000, 900000, 950000, 1000000
    };

    static final int[][] modeInfo;
    static final int[][] chapterInfo;
    static final int cellCount;
    static final int[][] unitStats;
    static final int carCount;
    static final int[][] rankingTable;
    static final int[] cheatKeys;
    static boolean appStarted;
    static int confirmChoice;
    static Graphics graphics;
    static long frameStartTime;
    /* Per key: positive counts the frames it has been held, negative marks a release. */
    static byte[] keyStates;
    static byte[] keyHeldState;
    static byte[] assetBuffer;
    static volatile boolean isPaused;
    static long currentTime;
    static boolean loadingDone;
    static int renderedFrames;
    static int frameMillis;
    private static long lastTickTime;
    static long animPhase;
    static int currentState;
    static int previousState;
    static int stateAfterLoad;
    static int pendingState;
    static byte colorMode;
    static boolean needsRedraw;
    static boolean resumePending;
    static boolean justResumed;
    static boolean stateEntered;
    static boolean stateSwitched;
    static int chapterAnimFrame;
    static Graphics backBuffer;
    static Image backBufferImage;
    static Graphics savedGraphics;
    static int musicTrack;
    static int prevOffset;
    static Image logoImage;
    static Sprite menuBackgroundSprite;
    static Sprite loadingAnimSprite;
    static byte[][] imageData;
    static Image[] iconImages;
    static byte[] resourceData;
    static boolean initialized;
    static int scrollX;
    static int scrollY;
    static int menuCount;
    static int[] menuItems;
    static boolean menuActive;
    static boolean hintShown;
    static boolean[] unlockedFlags;
    static int[] upgradeLevels;
    static int selectedUnit;
    static int selectedChapter;
    static byte[] playerSetup;
    static int pendingCount;
    static int[] optionValues;
    static boolean eventPassed;
    static boolean fxOn;
    static int[] slotScreenX;
    static String messageText;
    static String titleText;
    static int textWidth;
    static int textHeight;
    static int textX;
    static int textY;
    static boolean textVisible;
    static int textTimer;
    static byte[] optionCounts;
    static byte[][] pathTable;
    static byte[][][] bonusTable;
    static byte[] bonusPercent;
    static int[] savedCarStats;
    static int[] unitCosts;
    static byte[][] carOptions;
    static byte[] unitLevels;
    static int[][] waveTable;
    static int[][] spawnTable;
    static byte[] spawnFlags;
    static short[][] pathPoints;
    static byte[] pathLengths;
    static int[] waveTimers;
    static byte waveIndex;
    static int waveCount;
    static int waveTimer;
    static int currentWave;
    static byte[][][] enemyPatterns;
    static int[][][] enemyPaths;
    static int[] enemyCounts;
    static int enemyTotal;
    static boolean isSaleMode;
    static boolean shineVisible;
    static int resultX;
    static int resultY;
    static int resultTimer;
    static int levelScore;
    static int[] resultValues;
    static byte[][] recordPlaces;
    static int[][] cellScores;
    static int gainedExperience;
    static int totalScore;
    static int medalCount;
    static boolean newRecord;
    static int bestScores;
    static BitmapFont systemFont;
    static boolean soundEnabled;
    static long sessionStart;
    static int killCount;
    static int lossCount;
    static int landedCount;
    static int comboCount;
    static int comboTimer;
    static int maxCombo;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int barValue;
    static int barMax;
    static int barTarget;
    static int barSpeed;
    static int blinkTimer;
    static int blinkState;
    static boolean hudVisible;
    static int hudMode;
    static Image hudImage;
    static boolean hudDirty;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] frameOffsets;
    static Image[][] frameImages;
    static int[][] frameColors;
    static int flashTimer;
    static int goalTextId;
    static Image goalBannerImage;
    static Graphics hudGraphics;
    static int goalBannerStep;
    static int attackPhase;
    static int[] popupRewards;
    static int[] popupTimers;
    static boolean[] popupFlags;
    static int bonusTimer;
    static int nitroTimer;
    static int nitroCount;
    static int exitTimer;
    static Sprite[] uiSprites;
    static Sprite hudSprite;
    static int bonusCountdown;
    static int boostTimer;
    static boolean bossActive;
    static short[] menuImages;
    static short[][] menuImageFrames;
    static byte[] logoBuffer;
    static byte[] iconData;
    static Sprite loadingSprite;
    static int phaseIndex;
    static int loadIndex;
    static int formationType;
    static int formationPhase;
    static int formationSpeed;
    static int formationStarted;
    static int bossHealth;
    static int shineX;
    static int shineY;
    static int menuIndex;
    static int extraCameraDistance;
    static int cameraYaw;
    static int laneOffset;
    static int lastObstacleLane;
    static int cameraSegmentPos;
    static int cameraLateral;
    static int[] header;
    static int[] backgroundPixels;
    static Image[] background;
    static Image nearSkyImage;
    static Image farSkyImage;
    static int skyOffset;
    static int nearSkyOffset;
    static int nearSkyBaseY;
    static int nearSkyY;
    static int farSkyOffset;
    static int farSkyBaseY;
    static int farSkyY;
    static int nearSkyDivisor;
    static int farSkyDivisor;
    static int pineMarkerY;
    static int pineMarkerD2;
    static int horizonColor;
    static int fogColor;
    static int nearRoadTint;
    static int fogStart;
    static Image[][] roadRowImages;
    static int groundColorOdd;
    static int groundColorEven;
    static int roadHalfWidth;
    static int upperStreakColor;
    static int lowerStreakColor;
    static int accentColor;
    static int shadowColor;
    static byte layerCount;
    static short[] layerWidths;
    static int cellStep;
    static int cellOffset;
    static int activeLayers;
    static int layerMask;
    static int[] segmentDelta;
    static int[] segmentAngles;
    static byte[] segmentFlags;
    static int transparentIndex;
    static boolean compactMode;
    static int cursor;
    static int spawnDelay;
    static int shapeCount;
    static byte[] shapeCommandCounts;
    static short[][][] shapeCommands;
    static short[][] animationIndex;
    static int edgeCount;
    static int[] decorScale;
    static int[][] decorColors;
    static byte[] decorFlags;
    static short[][] effectSprites;
    static short[][] contactSprites;
    static int[] effectOffsets;
    static int[] effectValues;
    static int objectCount;
    static byte[] effectBytes;
    static short[] objectLaterals;
    static short[] tileFlags;
    static byte[] collisionMap;
    static int[] slotSegment;
    static int[] slotX;
    static int[] slotZ;
    static int[] slotY;
    static int[] slotDirX;
    static int[] slotDirZ;
    static int[] slotDirY;
    static int[] slotScale;
    static int[] slotClipBottom;
    static int[] slotClipX;
    static int[] slotClipWidth;
    static int clipBottom;
    static int[] slotRowY;
    static int[] slotScreenWidth;
    static int[] menuSlotD;
    static int boxOffset;
    static int boxSideShade;
    static int maxHealth;
    static int boxSideLight;
    static int boxCount;
    static int[] boxColors;
    static short[] boxWidths;
    static short[] boxHeights;
    static int evenWallColor;
    static int evenCeilingColor;
    static int oddWallColor;
    static int oddCeilingColor;
    static int barrierColor;
    static int shadowSize;
    static int shadowY;
    static int shadowX;
    static int evenSideColor;
    static int oddSideColor;
    static int[] cacheA;
    static int[] cacheB;
    static int[] cacheC;
    static int playerSlot;
    static Actor player;
    static Actor trafficActor;
    static boolean audioEnabled;
    static int cameraTilt;
    static Actor policeActor;
    static int bonusItemCount;
    static Actor helicopterActor;
    static Actor rivalActor;
    static Actor roadblockActor;
    static Actor[] entities;
    static int difficulty;
    static int shownRaceTime;
    static int penaltyValue;
    static int penaltyCount;
    static String playerName;
    static int nameRedrawsLeft;
    static long elapsedSeconds;
    static int phaseTimer;
    static int phaseIndex2;
    static int introProgress;
    static int countdown2;
    static boolean raceFinished;
    static int finishTimer;
    static int bannerTimer;
    static boolean forceNext;
    static int[][] randomTable;
    static int roadDrift;
    static int keyIndex;
    static boolean cheatMode;
    static int tickCounter;
    static boolean longCurveAhead;
    static boolean carPanelDirty;
    static int[] maxStatBonuses;
    static final byte[] numberBuffer;
    static int numberStart;
    static int numberEnd;
    static boolean menuLoaded;
    static final int[] rewardValues;
    static int prevHealth;
    static int sfxTimer;
    static int musicTimer;
    static final int[] glyphCodes;
    static boolean[] neededSprites;
    static int animDuration;
    static int animRemaining;
    static int animDx;
    static int animDy;
    static int animSign;
    static int animSpeed;
    static int camX;
    static int camY;
    static int[] markerPoints;
    static int[][] markerGroups;
    static int slideOffset;
    static int[] slotMarks;
    private static int itemCount;
    public static boolean refreshPending;
    static int charIndex;
    static char[][] nameLetters;
    static int selectedLetter;
    static int letterIndex;
    static int blinkCaret;
    static int[] weatherKeys;
    static int weatherKeyCount;
    static int weatherLevel;
    static final int[] dropColors;
    static int[] dropX;
    static int[] dropY;
    static byte[] dropColor;
    static byte[] dropDrift;
    static byte[] dropSpeed;
    static int segmentNow;
    static int segmentPrev;
    static int dropBatch;
    static int weatherType;
    static int weatherIntensity;
    static int dropCount;
    static int[] splashX;
    static int[] splashDepth;
    static short[] splashSegment;
    static short[] splashFrame;
    static int splashCount;
    static final int[] levelScores;
    static final int[] rankThresholds;
    static final int[][] baseGains;
    static final int[][] growthGains;
    static final int[][] goldRates;
    static final int[][] silverRates;
    static final int[][] unlockExperience;
    static final int[] chapterCars;
    static byte[] carStates;
    static byte[] bonusFlags;
    static byte[][] upgradeStates;
    static int[][] eventQueue;
    static int pageIndex;
    static int scrollIndex;
    static int experience;
    static int earnedCoins;
    static int levelProgress;
    static int progressWidth;
    static boolean announcing;
    static int animY;
    static boolean finished;
    static int pendingFlags;

    static {
        GameData.unitPrices = new int[]{5000, 10000, 25000};
        modeInfo = new int[][]{
            {210, 5, 274},
            {211, 3, 275},
            {214, 0, 276},
            {212, 2, 277},
            {213, 19, 278},
            {215, 6, 279}
        };
        chapterInfo = new int[][]{
            {0, 197, 25, 191, 1},
            {3, 200, 25, 191, 1},
            {1, 198, 25, 192, 4},
            {2, 199, 25, 193, 0},
            {4, 201, 25, 194, 3},
            {5, 202, 25, 195, 2}
        };
        // These counts follow the table lengths: 6 chapter rows and 7 unit rows. Arrays sized by
        // them, such as carStates and carOptions, change size with the tables.
        cellCount = chapterInfo.length;
        unitStats = new int[][]{
            {0, 0, 32, 183, 4, 32, 2, 0},
            {1, 0, 34, 188, 1, 29, 0, 65000},
            {2, 0, 37, 185, 5, 33, 0, 105000},
            {3, 0, 33, 187, 6, 28, 0, 350000},
            {4, 0, 35, 186, 0, 31, 0, 240000},
            {5, 0, 36, 189, 3, 30, 0, 600000},
            {6, 0, 38, 181, 2, -1, 0, 25000}
        };
        carCount = unitStats.length;
        rankingTable = new int[][]{
            {300, -1, 0},
            {301, 2, 1},
            {302, 4, 3},
            {303, 6, 5},
            {304, 8, 7},
            {305, 10, 9},
            {306, 12, 11},
            {307, 15, 14},
            {308, -1, 13}
        };
        cheatKeys = new int[]{3, 2, 7, 9};
        graphics = null;
        isPaused = false;
        loadingDone = false;
        renderedFrames = 0;
        frameMillis = 0;
        lastTickTime = 0L;
        animPhase = 0L;
        System.currentTimeMillis();
        savedGraphics = null;
        optionValues = new int[3];
        randomTable = new int[5][2];
        roadDrift = 0;
        carPanelDirty = false;
        numberBuffer = new byte[30];
        numberStart = 0;
        numberEnd = 0;
        menuLoaded = false;
        rewardValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000,
                50000};
        glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59,
                63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201,
                202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529,
                530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549,
                550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        neededSprites = null;
        camX = 0;
        camY = 0;
        markerPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
                -13, -20, 5, 14, -20, 15};
        markerGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8},
                {0, 1, 2, 3, 6}};
        slotMarks = new int[GameData.menuItems.length];
        itemCount = 0;
        refreshPending = false;
        // Rows have three or four characters, so index each one by its own length.
        nameLetters = new char[][]{{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        dropColors = new int[]{13619151, 9408399, 12566463};
        // The snow arrays are parallel and each is sized 120. Keep them the same length.
        dropX = new int[120];
        dropY = new int[120];
        dropColor = new byte[120];
        dropDrift = new byte[120];
        dropSpeed = new byte[120];
        weatherType = 1;
        // The particle arrays are parallel, 15 entries each.
        splashX = new int[15];
        splashDepth = new int[15];
        splashSegment = new short[15];
        splashFrame = new short[15];
        levelScores = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530,
                560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        rankThresholds = new int[]{5, 10, 16, 22, 30};
        baseGains = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        growthGains = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000},
                {90000, 60000, 30000}, {50000, 30000, 20000}, {200000, 150000, 90000}};
        goldRates = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        silverRates = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        unlockExperience = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        chapterCars = new int[]{0, 3, 1, 4, 2, 5};
        cellFlags = new byte[6][5];
        carStates = new byte[carCount];
        bonusFlags = new byte[GameData.flagCount];
        upgradeStates = new byte[9][4];
    }

    GameCanvas() {
        keyStates = new byte[20];
        keyHeldState = new byte[20];
        // setState records the old currentState as previousState, so it is overwritten here to -1
        // to mark that there is none.
        setState(1);
        previousState = -1;
        stateAfterLoad = -1;
        pendingState = -1;
        colorMode = 0;
        needsRedraw = true;
        setFullScreenMode(true);
    }

    @Override
    public final void hideNotify() {
        pauseGame();
    }

    @Override
    public final void showNotify() {
        resumeGame();
    }

    /**
     * Clearing keys here means a key held while hidden does not stay held after resuming. Sound
     * errors are ignored so that pausing itself always completes.
     */
    private static void pauseGame() {
        isPaused = true;
        confirmChoice = 2;
        clearKeyStates();
        try {
            if (!Resources.isPlaying(0)) {
                return;
            }
            // At clip 7 or above, channel 0 is stopped rather than paused, so resumeGame
            // cannot resume it.
            if (Resources.channelClips[0] >= 7) {
                Resources.stopSound(0);
                return;
            }
            Resources.pauseSound(0);
        } catch (Exception ex) {
        }
    }

    /**
     * The tick clocks are reset before isPaused is cleared. Otherwise the first frame's delta
     * would include the whole time spent hidden.
     */
    private static void resumeGame() {
        needsRedraw = true;
        resumePending = true;
        clearKeyStates();
        lastTickTime = System.currentTimeMillis();
        frameStartTime = lastTickTime;
        try {
            // Below state 43 the music on channel 0 is resumed. From 47 up it is stopped if still
            // playing. States 43 to 46 leave it untouched.
            if (currentState < 43) {
                Resources.resumeSound(0);
            } else if (currentState >= 47 && Resources.isPlaying(0)) {
                Resources.stopSound(0);
            }
        } catch (Exception ex) {
        }
        isPaused = false;
    }

    /**
     * A negative state ends the run loop, which then destroys the MIDlet.
     */
    static void exitGame() {
        currentState = -1;
    }

    /**
     * The game loop runs until currentState goes negative, either through exitGame or through an
     * exception here or in renderFrame. It then destroys the MIDlet.
     */
    public final void run() {
        try {
            setCommandListener(null);
            loadingDone = true;
            while (currentState >= 0) {
                if (!isPaused) {
                    frameStartTime = System.currentTimeMillis();
                    repaint();
                    // Waiting for the paint to finish makes the 66 ms budget include drawing time.
                    // That gives about 15 frames per second. A frame longer than 66 ms skips the
                    // sleep.
                    serviceRepaints();
                    while (System.currentTimeMillis() - frameStartTime < 66) {
                        Thread.sleep(5);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            currentState = -1;
        }
        GloftASP4.instance.destroyApp(true);
    }

    @Override
    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    /**
     * Runs on the paint thread. It does nothing until run has set loadingDone, and nothing while
     * paused.
     */
    private static void renderFrame(Graphics g) {
        if (!loadingDone) {
            return;
        }
        if (isPaused) {
            return;
        }
        // resumeGame sets resumePending. It is read for exactly one frame through justResumed, then
        // cleared.
        justResumed = resumePending;
        resumePending = false;
        currentTime = System.currentTimeMillis();
        frameMillis = (int) (currentTime - lastTickTime);
        lastTickTime = currentTime;
        // The frame delta is capped at 819 ms. After a stall, animations then step at most 819 ms
        // instead of jumping by the whole gap.
        if (frameMillis > 819) {
            frameMillis = 819;
        }
        animPhase += frameMillis;
        renderedFrames++;
        try {
            graphics = g;
            updateScreen();
        } catch (Exception ex) {
            // Any exception while updating the screen ends the run loop on its next check.
            currentState = -1;
        }
        System.currentTimeMillis();
        // Collects garbage early whenever free heap drops below 50000 bytes.
        if (Runtime.getRuntime().freeMemory() < 50000) {
            System.gc();
        }
        updateKeyStates();
        // setState sets stateSwitched, so stateEntered is true during the first updateScreen after a state
        // change, then false.
        stateEntered = stateSwitched;
        stateSwitched = false;
    }

    /**
     * One frame of the current state. Menu states come from menuTable; 2 and 38/39 are the menu and
     * race loaders, 42 the race, 43 to 46 its pause menu, 48 the finish.
     */
    private static void updateScreen() throws Exception {
        frameTime = frameMillis * 4096 / 1000;
        tickCounter++;
        switch (currentState) {
        case 0:
            exitGame();
            break;
        case 1:
            initGame();
            Resources.openPack("/1");
            initPalettes();
            Resources.closePack();
            loadRecords();
            setStateThenNext(2, 16);
            break;
        case 2:
            if (stateEntered) {
                phaseIndex = 1;
            }
            if (runLoadStep()) {
                restoreNextState();
                break;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (phaseIndex > 6) {
                drawBuffer();
            }
            if (phaseIndex > 7) {
                drawLoadingAnim();
            }
            break;
        case 16:
            updateMainMenu();
            break;
        case 21:
            drawNameEntry();
            break;
        case 22:
            updateGarageMenu();
            break;
        case 27:
            updateCarSelect();
            break;
        case 29:
            updateCategorySelect();
            break;
        case 30:
            updateOptionSelect();
            break;
        case 31:
            updateItemSelect();
            break;
        case 25:
            updateChapterSelect();
            break;
        case 26:
            updateCycleSelect();
            break;
        case 33:
            updatePriceSelect();
            break;
        case 23:
            renderInfoScreen();
            break;
        case 18:
            updateOptions();
            break;
        case 19:
        case 20:
            updateTextScreen();
            break;
        case 17:
        case 34:
            if (updateYesNoMenu(menuDepth)) {
                selectMenuItem(menuSelection[menuDepth]);
            }
            break;
        case 38:
        case 39:
            if (stateEntered) {
                // The chosen event sets the race: its type is the game mode, its data[3] the laps,
                // its data[6..8] the goals of the three medals.
                int[] event = sectionData[playerSetup[1]][playerSetup[2]];
                if (currentState == 38) {
                    // Quick Race skips the price select, so it stakes nothing.
                    wager = 0;
                }
                gameMode = event[0];
                lapCount = event[3];
                scores = new int[] {event[6], event[7], event[8]};
                unloadStage();
                Resources.openPack("/5");
                loadBackdrop();
                Resources.closePack();
                pickLoadingTip();
                loadingLabel = Resources.getBytes(241);
                phaseIndex = 1;
            }
            drawLoadingScreen();
            drawProgress(120, 50, phaseIndex, 28);
            if (runSecondaryLoadStep()) {
                setState(42);
            }
            break;
        case 42:
        case 47:
        case 48:
        case 49:
        case 51:
            if (currentState == 42 && (keyStates[18] < 0 || keyStates[19] < 0 || justResumed)) {
                confirmChoice = 2;
                setState(43);
                break;
            }
            update(frameTime);
            updateAngle(frameTime);
            buildBanner();
            drawRaceScene();
            drawHud();
            drawRewardPopups(120, 100);
            if (currentState == 48 && (finishTimer -= frameTime) <= 0) {
                releaseResources();
                setStateThenNext(2, 35);
            }
            break;
        case 43:
            updateMenu();
            break;
        case 44:
            if (menuSelection[0] == 1) {
                resetRace();
                setState(42);
            } else if (menuSelection[0] == 6) {
                exitGame();
            } else {
                releaseResources();
                setStateThenNext(2, 16);
            }
            break;
        case 46:
            // The race has freed the menu's back buffer, so the question is the dialog box drawn
            // over the pause menu, with "No" chosen first.
            if (stateEntered) {
                confirmChoice = 2;
            }
            int choice = updateDialog(Resources.getString(5), 0, 90, 200, 100);
            if (choice == 1) {
                releaseResources();
                setStateThenNext(2, 16);
            } else if (choice == 2) {
                setState(43);
            }
            break;
        case 35:
            if (stateEntered) {
                updateIncome();
                recordResult();
                updateProgress();
                saveRecords();
            }
            drawRankings();
            break;
        case 36:
            drawLevelProgress();
            break;
        case 37:
            drawUnlocks();
            break;
        }
    }

    /**
     * Options: the sound, vibration and units settings, each toggled with the confirm key.
     */
    private static void updateOptions() throws Exception {
        drawHeaderScreen(graphics, Resources.getString(150), 13, 11, 0, Resources.getString(2), null, false, false);
        for (int row = 0; row < 3; row++) {
            boolean on = row == 0 ? soundEnabled : row == 1 ? vibrationEnabled : metric;
            uiSprites[1].setPalette(menuSelection[menuDepth] == row ? 1 : 0);
            drawString(Resources.getString(172 + row) + Resources.getString(row == 2 ? (on ? 26 : 27) : on ? 175 : 176),
                    1, 120, 100 + row * 30, 17);
        }
        if (toggleOption(menuSelection[menuDepth])) {
            saveRecords();
        }
        handleMenuKeys(menuDepth, 3, 11, 12, true);
        if (keyStates[19] < 0) {
            menuBack();
        }
    }

    /**
     * Help (state 19) and About (state 20): a header and a page of text.
     */
    private static void updateTextScreen() throws Exception {
        if (stateEntered) {
            pageText = Resources.getString(currentState == 19 ? 110 : 179);
            versionText = Resources.getString(180);
        }
        drawHeaderScreen(graphics, Resources.getString(currentState == 19 ? 151 : 152), 13, 11, 0, Resources.getString(2), null, false, false);
        uiSprites[1].setPalette(0);
        drawStringBlock(wrapText(pageText, 1, 220), 1, 120, 70, 17);
        if (currentState == 20) {
            drawString(versionText, 1, 120, 250, 17);
        }
        if (keyStates[19] < 0) {
            menuBack();
        }
    }

    /**
     * Counts a finished race and keeps a passed event's result, as updateIncome decides the pass:
     * the best place, the best time (for takedown events the most takedowns). A place in a
     * chapter's last event opens the car that the car select says that chapter unlocks.
     */
    private static void recordResult() {
        int cell = playerSetup[1];
        int cycle = playerSetup[2];
        raceCount++;
        if (!eventPassed) {
            return;
        }
        if (difficulty < 3 && (recordPlaces[cell][cycle] < 0 || difficulty < recordPlaces[cell][cycle])) {
            recordPlaces[cell][cycle] = (byte) difficulty;
        }
        boolean takedowns = gameMode == 1;
        int score = takedowns ? raceStats[rankingTable[1][2]] : (int) raceTime;
        if (cellScores[cell][cycle] < 0 || (takedowns ? score > cellScores[cell][cycle] : score < cellScores[cell][cycle])) {
            cellScores[cell][cycle] = score;
        }
        int car = chapterCars[cell] + 1;
        if (cycle == 4 && difficulty < 3 && car < carStates.length && carStates[car] == 0) {
            carStates[car] = 1;
            addEvent(2, car);
        }
    }

    /**
     * Sets up what a race start needs besides the actors: weather, the random table, the view.
     */
    private static void prepareRace() {
        initWeather();
        initRandomTable();
        resetView();
    }

    /**
     * Opponents beyond rivalCount stay out of the race.
     */
    private static void setupRivals() {
        for (int i = rivalCount; i < Actor.aiSpeeds.length; i++) {
            Actor.aiSpeeds[i][0] = 0;
        }
    }

    /**
     * The next HUD frame redraws every section.
     */
    private static void resetHud() {
        dirtyFlags = 0;
        needsRedraw = true;
    }

    /**
     * The race's own timers: the spawns and the HUD message (ticks at 4096 a second) and the race
     * time in ms. A message that runs out has its box cleared (HUD bit 128).
     */
    private static void updateTimers(int ticks) throws Exception {
        updateSpawns(ticks);
        raceTime += frameMillis;
        shownRaceTime = rankingTime = (int) raceTime;
        if (messageTimer > 0 && (messageTimer -= ticks) <= 0) {
            dirtyFlags |= 128;
        }
    }

    /**
     * Effects on channel 1 when the sound setting is on: the boost (clip 5) and the rival's warning
     * (clip 6). The packs hold one clip for each, so the event id picks nothing further.
     */
    private static void playBoostSound(int event) {
        playEffectClip(5);
    }

    private static void playWarningSound(int event) {
        playEffectClip(6);
    }

    private static void playEffectClip(int clip) {
        try {
            if (soundEnabled) {
                Resources.playSound(clip, 1, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A short buzz that confirms the vibration setting was switched on.
     */
    private static void applyVibration() {
        if (vibrationEnabled) {
            Display.getDisplay(GloftASP4.instance).vibrate(200);
        }
    }

    /**
     * Runs the experience bar to one step before the end of its animation; the caller's
     * advanceBar takes that last step, as it would in the next frame.
     */
    private static void finishBarAnimation() {
        while (!advanceBar()) {
        }
        progressWidth -= 4;
    }

    /**
     * Only one key counts as held at a time. A repeat press of a key already held is ignored. A
     * new key turns every other held key into a release, then starts its own count at 1. Unmapped
     * codes all share slot 0.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        byte mappedKey = mapKeyCode(keyCode);
        if (keyHeldState[mappedKey] > 0) {
            return;
        }
        for (int index = 0; index < 20; index++) {
            if (keyHeldState[index] > 0 && mappedKey != index) {
                keyHeldState[index] = (byte) (keyHeldState[index] * -1);
            }
        }
        keyHeldState[mappedKey] = 1;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Only a positive count is flipped. A key already released by another press, or an automatic
     * soft-key release, stays as it is.
     */
    @Override
    protected final void keyReleased(int keyCode) {
        byte mappedKey = mapKeyCode(keyCode);
        if (keyHeldState[mappedKey] > 0) {
            keyHeldState[mappedKey] = (byte) (keyHeldState[mappedKey] * -1);
        }
    }

    /**
     * Codes with no case return 0. Slot 0 then gathers every unknown key, and anyKeyHeld skips it.
     */
    private static byte mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 15;
            case -4:
                return 14;
            case -3:
                return 13;
            case -2:
                return 12;
            case -1:
                return 11;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Runs once per frame after updateScreen, so the next frame reads a snapshot taken here. The
     * snapshot is copied before the count is advanced, so the first frame after a press sees 1. A
     * negative value is shown for exactly one frame and then reset to 0. Counts stop at 126 so the
     * byte cannot wrap past 127.
     */
    private static void updateKeyStates() {
        for (int index = 0; index < 20; index++) {
            keyStates[index] = keyHeldState[index];
            if (keyHeldState[index] != 0) {
                byte[] keys;
                int slot;
                byte value;
                if (keyHeldState[index] < 0) {
                    keys = keyHeldState;
                    slot = index;
                    value = 0;
                } else {
                    if (keyHeldState[index] >= 126) {
                        continue;
                    }
                    keyHeldState[index]++;
                    if (index < 18) {
                        continue;
                    }
                    // Soft keys are released automatically after one frame.
                    keys = keyHeldState;
                    slot = index;
                    // Slots 18 and 19 come from key codes -6 and -7. A press reads 1 for one frame
                    // and -2 on the next, then 0, whatever the user does. A later keyReleased
                    // finds no positive value and changes nothing.
                    value = (byte) (keys[slot] * -1);
                }
                keys[slot] = value;
            }
        }
    }

    private static void clearKeyStates() {
        for (int index = 0; index < 20; index++) {
            keyStates[index] = 0;
            keyHeldState[index] = 0;
        }
    }

    /**
     * True when a mapped key (slots 1 to 19) shows a negative value in this frame's snapshot,
     * meaning it was let go. A key that is still down does not count.
     */
    private static boolean anyKeyHeld() {
        for (int index = 1; index < 20; index++) {
            if (keyStates[index] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one level of history is kept. A second restorePreviousState returns to the state that
     * was left by the first, not to an older one.
     */
    private static void setState(int state) {
        previousState = currentState;
        currentState = state;
        colorMode = 0;
        needsRedraw = true;
        stateSwitched = true;
    }

    static void setStateThenNext(int state, int input) {
        setState(state);
        stateAfterLoad = input;
    }

    /**
     * stateAfterLoad is only set by setStateThenNext. If that was never called, this passes -1, which
     * ends the game loop.
     */
    private static void restoreNextState() {
        setState(stateAfterLoad);
    }

    private static void restorePreviousState() {
        setState(previousState);
    }

    /**
     * pixelBuffer is handed to Sprite.pixelbuffer as the same array, so Sprite drawing and this
     * class share those 15000 ints. resetGameState needs playerSetup and carOptions, so it must stay
     * after their allocation.
     */
    private static void initGame() throws Exception {
        Actor.frameTable = null;
        boostTimer = 0;
        bossActive = false;
        eventPassed = false;
        fxOn = true;
        sprites = new Sprite[43];
        uiSprites = new Sprite[4];
        pixelBuffer = new int[15000];
        Sprite.pixelbuffer = pixelBuffer;
        playerSetup = new byte[6];
        carOptions = new byte[carCount][9];
        slotScreenX = new int[22];
        initMenus();
        savedCarStats = new int[5];
        musicTrack = -1;
        Resources.setupSounds(8, 100);
        systemFont = new BitmapFont("/sysfont");
        hintShown = false;
        shineVisible = false;
        recordPlaces = new byte[6][5];
        raceStats = new int[16];
        resultRows = new int[10][2];
        cellScores = new int[6][5];
        resetGameState();
        initialized = true;
    }

    /**
     * playerSetup and carOptions must already be allocated, which initGame does first. updateLevel
     * runs after the score fields are zeroed. playerSetup[4] starts at -1, while every other slot
     * starts at 0.
     */
    private static void resetGameState() {
        gainedExperience = 0;
        experience = 0;
        progressWidth = 0;
        totalScore = 0;
        levelScore = 0;
        updateLevel();
        playerSetup[4] = -1;
        playerSetup[1] = 0;
        playerSetup[2] = 0;
        playerSetup[0] = 0;
        playerSetup[3] = 0;
        playerSetup[5] = 0;
        for (int row = 0; row < carCount; row++) {
            for (int col = 0; col < 9; col++) {
                carOptions[row][col] = 0;
            }
        }
        bestScores = 0;
        isSaleMode = true;
        keyIndex = 0;
        cheatMode = false;
        playerName = null;
    }

    /**
     * Starts a three-call sequence in buildBanner.
     */
    static void showBanner(int level) {
        flashTimer = 0;
        goalBannerStep = 2;
        goalTextId = level;
    }

    /**
     * Each call takes one step and counts goalBannerStep down: 2 draws the panel, 1 draws the level
     * string centred on it, 0 sets flashTimer. At -1 it stops until showBanner is called
     * again.
     */
    private static void buildBanner() {
        if (goalBannerStep < 0) {
            return;
        }
        switch (goalBannerStep) {
            case 0:
                flashTimer = 16384;
                break;
            case 1:
                uiSprites[3].setPalette(0);
                uiSprites[3].drawText(hudGraphics, Resources.getString(goalTextId), 95, 13, 3);
                break;
            case 2:
                hudGraphics.setColor(0x223DE0);
                hudGraphics.fillRect(0, 0, 191, 26);
                hudGraphics.setColor(0xFFFFFF);
                // drawRect covers width+1 by height+1 pixels, so 190x25 outlines the 191x26 fill
                // exactly.
                hudGraphics.drawRect(0, 0, 190, 25);
                break;
        }
        goalBannerStep--;
    }

    private static void drawBanner(int x, int y) {
        graphics.drawImage(goalBannerImage, x, y, 0);
    }

    /**
     * Stream layout: 4 bytes fill bonusPercent[1..4], and index 0 stays 0. Then come 9 slots. Each
     * slot holds a short, a byte, a frame count byte and a short for frame 0. Every later frame
     * holds a packed short, a path byte, a bonus byte and a short of four 4-bit values.
     */
    private static void loadLevelData(int stage) throws Exception {
        Resources.selectEntry(stage);
        bonusPercent = new byte[5];
        for (int group = 1; group < 5; group++) {
            bonusPercent[group] = (byte) Resources.readByte();
        }
        categoryNames = new int[9];
        categoryFrames = new int[9];
        optionCounts = new byte[9];
        optionNames = new int[9][];
        pathTable = new byte[9][];
        bonusTable = new byte[9][][];
        for (int slot = 0; slot < 9; slot++) {
            categoryNames[slot] = Resources.readShort();
            categoryFrames[slot] = Resources.readByte();
            optionCounts[slot] = (byte) Resources.readByte();
            // The count must be 1 to 127. A count of 0 makes the frame-0 write below throw. A
            // count of 128 or more turns negative as a byte and the allocation fails.
            optionNames[slot] = new int[optionCounts[slot]];
            bonusTable[slot] = new byte[optionCounts[slot]][5];
            pathTable[slot] = new byte[optionCounts[slot]];
            // Frame 0 only gets a cost. Its path and bonus entries stay 0.
            optionNames[slot][0] = Resources.readShort();
            for (int frame = 1; frame < optionCounts[slot]; frame++) {
                int packed = Resources.readShort();
                // The low 12 bits give the cost, 0 to 4095. For example, packed 0x3005 gives cost
                // 5 and flags 3.
                optionNames[slot][frame] = packed & 4095;
                pathTable[slot][frame] = (byte) Resources.readByte();
                bonusTable[slot][frame][0] = (byte) Resources.readByte();
                // The top bits of the packed value hold the sign of each 4-bit component.
                int flags = packed >> 12;
                int packedValues = Resources.readShort();
                for (int part = 1; part < 5; part++) {
                    // Component n (1 to 4) is taken from bits 4(n-1) to 4n-1. For example, 0x4321
                    // with flags 3 gives -1, -2, 3, 4.
                    bonusTable[slot][frame][part] = (byte) (packedValues >> (part - 1) * 4 & 15);
                    if ((flags >> (part - 1) & 1) != 0) {
                        bonusTable[slot][frame][part] = (byte) (-bonusTable[slot][frame][part]);
                    }
                }
            }
        }
        maxStatBonuses = new int[5];
        computeMaxStatBonuses();
    }
  static int frameCounter;
  static boolean vibrationEnabled;
  static int gameMode;
  static int[] raceStats;
  static String statusText;
  static byte[] activePreset;
  static boolean musicEnabled;
  static int volume;
  static int raceCount;
  static int gold;
  static int spent;
  static int impactScore;
  static int earnings;
  static int nitroLevel;
  static int nitroRate;
  static int dirtyFlags;
  static int popupIndex;
  static int comboTotal;
  static int finishProgress;
  static Actor currentTarget;
  static byte[][] cellFlags;
  private static void computeMaxStatBonuses() {
    for (int dimension = 1; dimension < 5; dimension++) 
      for (int carType = 0; carType < 9; carType++) {
        byte max = bonusTable[carType][0][dimension];

        // Row 0 seeds the maximum, so every car type needs at least one row.
        for (int i = 1; i < optionCounts[carType]; i++) {
          if (max < bonusTable[carType][i][dimension]) {
            max = bonusTable[carType][i][dimension];
          }
        }

        // The maxima are added onto the existing values, and dimension 0 is never touched, so the
        // array must start at zero and this must run only once.
        maxStatBonuses[dimension] += max;
      }
  }
  private static void computeCarStats(int[] out, byte[] cars) {
    for (int i = 0; i < 5; i++) 
      out[i] = 0;

    for (int i = 0; i < 9; i++)
      for (int j = 0; j < 5; j++)
        out[j] += bonusTable[i][cars[i]][j];

    // percentages converted to 12-bit fixed point
    for (int i = 0; i < 5; i++)
      out[i] = (out[i] * bonusPercent[i] << 12) / 100;
  }
  private static int applyStat(int baseValue, int statIndex, int[] carStats) {
    int d = carStats[statIndex];
    if (statIndex == 3) d = -d;
    // The value is scaled by 1 + d/4096. Base 1000 with d = 410 gives 1000 + 100 = 1100. Stat 3 is
    // negated, so a positive bonus lowers that value.
    return baseValue + (baseValue * d >> 12);
  }
  private static void loadPreset(int car) {
    for (int idx = 0; idx < 9; idx++) {
      activePreset[idx] = carOptions[car][idx];
    }
  }
  private static void applyStatsToCar(Actor a, int[] carStats) {
    for (int i = 0; i < 4; i++)
      a.gearSpeeds[i] = applyStat(a.gearSpeeds[i], 1, carStats);

    a.acceleration = applyStat(a.acceleration, 3, carStats);
  }
  private static void buildSpriteFrames(
      int slot,
      int spriteIndex,
      int animation,
      int shadowSpriteIndex,
      int shadowFrame,
      int numFrames
  ) {
    int localTranslateX = 0;
    int localTranslateY = 0;
    int[] rect = new int[4];

    sprites[spriteIndex].measureBounds(rect, animation, 0, 0, 0);
    int x1 = rect[0], y1 = rect[1];
    int totalWidth = rect[2] - x1, totalHeight = rect[3] - y1;

    if (shadowSpriteIndex >= 0) {
      sprites[shadowSpriteIndex].measureBounds(rect, shadowFrame, 0, 0, 0);

      // The shadow rectangle is moved by the sprite's top-left, and the bounds are grown to the
      // union of both rectangles.
      localTranslateX = x1;
      localTranslateY = y1;

      rect[0] += localTranslateX;
      rect[2] += localTranslateX;
      rect[1] += localTranslateY;
      rect[3] += localTranslateY;

      if (rect[0] < x1) {
        totalWidth += x1 - rect[0];
        x1 = rect[0];
      }
      if (rect[1] < y1) {
        totalHeight += y1 - rect[1];
        y1 = rect[1];
      }
      if (rect[2] > x1 + totalWidth) totalWidth = rect[2] - x1;
      if (rect[3] > y1 + totalHeight) totalHeight = rect[3] - y1;
    }

    // magenta background marks transparent pixels
    Image spriteImg = Image.createImage(totalWidth, totalHeight);
    Graphics g = spriteImg.getGraphics();
    g.setColor(0x00FF00FF);
    g.fillRect(0, 0, totalWidth, totalHeight);

    if (shadowSpriteIndex >= 0) {
      sprites[shadowSpriteIndex].paintSpriteAt(g, shadowFrame, -x1 + localTranslateX, -y1 + localTranslateY, 0);
    }

    sprites[spriteIndex].paintSpriteAt(g, animation,  -x1, -y1, 0);

    shiftPixels(spriteImg, pixelBuffer, 0, totalWidth, 0, 0, totalWidth, totalHeight);
    System.gc();

    int[] spriteBuffer = new int[totalWidth * totalHeight];
    // Two bytes per frame: the x offset, then the y offset.
    byte[] aroundPivotOffsets = new byte[numFrames << 1];
    Image[] imageFrames = new Image[numFrames];

    for (int frame = 0; frame < numFrames; frame++) {
      // Frame k of n is scaled by (k+1)/n in 12-bit fixed point, so frames grow and the last one
      // is full size. With n=4, frame 0 uses 1024 (a quarter) and frame 3 uses 4096.
      int scale = (frame + 1 << 12) / numFrames;
      int scaledW = (totalWidth * scale) >> 12,
          scaledH = (totalHeight * scale) >> 12;

      if (scaledW < 1) scaledW = 1;
      if (scaledH < 1) scaledH = 1;

      // x1, y1 is the top-left of the drawn image: the union with the shadow when one was drawn.
      // The scaled offset is cast to byte, so it must fit in -128..127.
      aroundPivotOffsets[frame << 1] = (byte)((x1 * scale) >> 12);
      aroundPivotOffsets[(frame << 1) + 1] = (byte)((y1 * scale) >> 12);

      for (int cy = 0; cy < scaledH; cy++) {
        for (int cx = 0; cx < scaledW; cx++) {
          // Each destination pixel is mapped back around the image centre to its nearest source
          // pixel, then clamped to the source bounds below.
          int srcX = ((cx - (scaledW >> 1) << 12) / scale + (totalWidth >> 1)),
              srcY = ((cy - (scaledH >> 1) << 12) / scale + (totalHeight >> 1));

          if (srcX < 0) srcX = 0;
          if (srcX >= totalWidth) srcX = totalWidth - 1;
          if (srcY < 0) srcY = 0;
          if (srcY >= totalHeight) srcY = totalHeight - 1;

          // pixelBuffer is indexed as a totalWidth by totalHeight grid, so it must hold at least
          // that many ints.
          int pixelData = pixelBuffer[srcX + srcY * totalWidth];
          // Red and blue nibbles of 0xF with green at most 15 are snapped to 0x00FF00FF, whose
          // alpha is 0, so createRGBImage with processAlpha true draws them fully transparent. The
          // tolerance catches near-magenta pixels as well as exact magenta.
          if ((pixelData & 0x00F000F0) == 0x00F000F0 && ((pixelData & 0x0000FF00) >> 8) <= 15) {
            pixelData = 0x00FF00FF;
          }

          spriteBuffer[cx + cy * scaledW] = pixelData;
        }
      }

      imageFrames[frame] = Image.createRGBImage(spriteBuffer, scaledW, scaledH, true);
    }

    frameOffsets[slot] = aroundPivotOffsets;
    frameImages[slot] = imageFrames;

    System.gc();
  }
  static int drawSpriteFrame(int slot, int state, int screenX, int screenY, int angle) {
    Image[] imageFrames = frameImages[slot];
    int numFrames = imageFrames.length;

    // The cap keeps the index at numFrames-1 or below.
    if (state > 4096) state = 4096;

    // The 12-bit state selects a frame. With 8 frames, state 4096 gives (32768-1)>>12 = 7, the
    // last frame, and state 2048 gives 3. state is expected to be at least 1.
    int index = ((numFrames * state) - 1) >> 12;
    int offsetIndex = index << 1;
    byte[] frameOffsetData = frameOffsets[slot];
    int screenOffsetX = screenX + frameOffsetData[offsetIndex],
        screenOffsetY = screenY + frameOffsetData[offsetIndex + 1];

    Image img = imageFrames[index];
    graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.flipMap[angle], screenOffsetX, screenOffsetY, 0);

    return index;
  }
  private static void fillRectClipped(int x, int y, int width, int height) {
    int clipX = graphics.getClipX();
    int clipRight = clipX + graphics.getClipWidth();
    int clipY = graphics.getClipY();
    int clipBottom = clipY + graphics.getClipHeight();

    if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
      if (x < clipX) {
        int cut = clipX - x;
        x += cut;
        width -= cut;
      }
      if (x + width >= clipRight) width -= x + width - clipRight;
      if (y < clipY) {
        int cut = clipY - y;
        y += cut;
        height -= cut;
      }
      if (y + height >= clipBottom) height -= y + height - clipBottom;
      graphics.fillRect(x, y, width, height);
    }
  }
  static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }
  // writes the digits right-aligned into numberBuffer, optionally followed by a unit text
  private static void formatNumber(int value, int unitTextId, int decimals) {
    int digits = 0;
    boolean negative = false;
    if (value < 0) {
      value = -value;
      negative = true;
    }

    // Digits are written backwards from the end of the buffer, after any unit text.
    int pos = numberBuffer.length - 1;
    if (unitTextId >= 0) {
      byte[] unit = Resources.getBytes(unitTextId);
      int length = unit.length;
      int start = pos - length;
      System.arraycopy(unit, 0, numberBuffer, start + 1, length);
      numberBuffer[start] = ' ';
      pos = start - 1;
    }

    do {
      digits++;
      numberBuffer[pos--] = (byte)(value % 10 + '0');
      value /= 10;
      // The point goes in after the given number of digits. 12345 with decimals 2 gives "123.45".
      if (decimals == digits) numberBuffer[pos--] = '.';
      // thousands separator for these units
      if (value > 0 && (unitTextId == 310 || unitTextId == 109) && digits % 3 == 0) numberBuffer[pos--] = ' ';
    } while (pos >= 0 && value > 0);

    if (negative && pos >= 0) numberBuffer[pos--] = '-';

    // The formatted text spans numberStart up to numberEnd and is overwritten by the next call.
    numberStart = pos + 1;
    numberEnd = numberBuffer.length;
  }
  private static int drawNumber(int value, int unitTextId, int decimals, int font, int x, int y, int anchor) {
    formatNumber(value, unitTextId, decimals);
    Sprite.rangeStart = numberStart;
    Sprite.rangeEnd = numberEnd;
    drawBytes(numberBuffer, font, x, y, anchor);
    // The range is reset to -1 so it does not carry over into later draws.
    Sprite.rangeStart = -1;
    Sprite.rangeEnd = -1;
    return Sprite.textWidth;
  }
  // returns the position where the line starting at start has to be broken
  private static int findLineBreak(String text, int font, int start, int maxWidth) {
    int pos = start;
    int length = text.length();
    boolean inWord = true;
    int width = 0;
    int breakPos = pos;
    int wordStart = pos;

    while (width < maxWidth) {
      if (pos != length && text.charAt(pos) != '\n') {
        if (inWord) {
          if (text.charAt(pos) == ' ') {
            uiSprites[font].measureRange(text, wordStart, pos);
            Sprite.rangeStart = Sprite.rangeEnd = -1;
            width += Sprite.textWidth;
            if (width >= maxWidth) {
              // If the first word alone is too wide, the line breaks at its end rather than at
              // start.
              if (breakPos == start) breakPos = pos;
              return breakPos;
            }
            breakPos = pos;
            inWord = false;
            continue;
          }
          pos++;
          continue;
        }
        if (text.charAt(pos) == ' ') {
          width += uiSprites[font].metrics[3];
          pos++;
          continue;
        }
        wordStart = pos;
        inWord = true;
        continue;
      }

      if (inWord) {
        uiSprites[font].measureRange(text, wordStart, pos);
        Sprite.rangeStart = Sprite.rangeEnd = -1;
        width += Sprite.textWidth;
      }
      // At a newline or the end of the text, the break lands there if it fits, or if no earlier
      // break exists.
      if (width < maxWidth || breakPos == start) breakPos = pos;
      return breakPos;
    }

    return breakPos;
  }
  private static byte[] wrapTextBytes(byte[] text, int font, int maxWidth) {
    try {
      // Returns null if encoding fails.
      return wrapText(new String(text, "UTF-8"), font, maxWidth).getBytes("UTF-8");
    }
    catch (Exception ignored) {
      return null;
    }
  }
  private static String wrapText(String text, int font, int maxWidth) {
    int length = text.length();
    String result = new String(text);
    int lineEnd;

    for (int lineStart = 0; lineStart < length; lineStart = lineEnd + 1) {
      lineEnd = findLineBreak(text, font, lineStart, maxWidth);
      // When no break was found and this is not a newline, the rest of the text stays on one line,
      // which also ends the loop.
      if (lineEnd == lineStart && text.charAt(lineEnd) != '\n') lineEnd = length;
      if (lineEnd < length) {
        // Only the character at lineEnd is swapped for '\n', so result keeps the same length as
        // text and break positions found in text stay valid in result.
        result = new StringBuffer().append(result.substring(0, lineEnd)).append('\n').append(result.substring(lineEnd + 1)).toString();
      }
    }

    return result;
  }
  private static void drawStringId(int textId, int font, int x, int y, int anchor) {
    uiSprites[font].drawTextInternal(graphics, Resources.getString(textId), x, y, anchor, false);
  }
  private static void drawStringIdWithFlag(int textId, int font, int x, int y, int anchor, boolean flag) {
    uiSprites[font].drawTextInternal(graphics, Resources.getString(textId), x, y, anchor, flag);
  }
  private static void drawString(String text, int font, int x, int y, int anchor) {
    uiSprites[font].drawTextInternal(graphics, text, x, y, anchor, false);
  }
  private static void drawStringWithFlag(String text, int font, int x, int y, int anchor, boolean flag) {
    uiSprites[font].drawTextInternal(graphics, text, x, y, anchor, flag);
  }
  private static void drawBytes(byte[] text, int font, int x, int y, int anchor) {
    try {
      uiSprites[font].drawTextInternal(graphics, new String(text, "UTF-8"), x, y, anchor, false);
    }
    catch (Exception ignored) {}
  }
  private static void drawBytesWithFlag(byte[] text, int font, int x, int y, int anchor, boolean flag) {
    try {
      uiSprites[font].drawTextInternal(graphics, new String(text, "UTF-8"), x, y, anchor, flag);
    }
    catch (Exception ignored) {}
  }
  private static int drawBytesBlock(byte[] text, int font, int x, int y, int anchor) {
    try {
      return uiSprites[font].drawTextBlock(graphics, new String(text, "UTF-8"), x, y, anchor);
    }
    catch (Exception ignored) {
      return 0;
    }
  }
  private static int drawStringBlock(String text, int font, int x, int y, int anchor) {
    return uiSprites[font].drawTextBlock(graphics, text, x, y, anchor);
  }
  private static boolean saveRecords() throws Exception {
    byte[] data = new byte[SaveLayout.recordSize];
    RecordStore store = RecordStore.openRecordStore("Asphalt4", true);

    // Version byte. loadRecords reads only version 1 records of exactly recordSize bytes.
    data[0] = 1;
    data[1] = (byte) difficulty;
    data[2] = (byte) (soundEnabled ? 1 : 0);
    data[4] = (byte) volume;
    data[3] = (byte) (musicEnabled ? 1 : 0);
    data[5] = (byte) (vibrationEnabled ? 1 : 0);

    for (int i = 0; i < recordPlaces.length; i++) {
      // Five bytes per place row from offset 6, then big-endian 4-byte times from offset 36, then
      // 9 bytes per route from offset 156.
      System.arraycopy(recordPlaces[i], 0, data, 6 + i * 5, 5);
    }
    for (int i = 0; i < cellScores.length; i++) {
      for (int j = 0; j < cellScores[i].length; j++) {
        data[36 + (i * cellScores[i].length + j) * 4] = (byte) (cellScores[i][j] >>> 24);
        data[36 + (i * cellScores[i].length + j) * 4 + 1] = (byte) (cellScores[i][j] >>> 16);
        data[36 + (i * cellScores[i].length + j) * 4 + 2] = (byte) (cellScores[i][j] >>> 8);
        data[36 + (i * cellScores[i].length + j) * 4 + 3] = (byte) (cellScores[i][j] & 0xff);
      }
    }
    for (int i = 0; i < carCount; i++) {
      System.arraycopy(carOptions[i], 0, data, 156 + i * 9, 9);
    }
    System.arraycopy(carStates, 0, data, SaveLayout.carFlagsOffset, SaveLayout.carFlagsLength);
    for (int i = 0; i < 9; i++) {
      System.arraycopy(upgradeStates[i], 0, data, SaveLayout.carTuningOffset + i * 4, 4);
    }
    for (int i = 0; i < cellFlags.length; i++) {
      System.arraycopy(cellFlags[i], 0, data, SaveLayout.unlockFlagsOffset + i * cellFlags[i].length, cellFlags[i].length);
    }
    System.arraycopy(bonusFlags, 0, data, SaveLayout.extraFlagsOffset, SaveLayout.extraFlagsLength);

    data[SaveLayout.experienceOffset] = (byte) (experience >>> 24);
    data[SaveLayout.experienceOffset + 1] = (byte) (experience >>> 16);
    data[SaveLayout.experienceOffset + 2] = (byte) (experience >>> 8);
    data[SaveLayout.experienceOffset + 3] = (byte) (experience & 0xff);
    data[SaveLayout.cashOffset] = (byte) (gold >>> 24);
    data[SaveLayout.cashOffset + 1] = (byte) (gold >>> 16);
    data[SaveLayout.cashOffset + 2] = (byte) (gold >>> 8);
    data[SaveLayout.cashOffset + 3] = (byte) (gold & 0xff);
    data[SaveLayout.spentOffset] = (byte) (spent >>> 24);
    data[SaveLayout.spentOffset + 1] = (byte) (spent >>> 16);
    data[SaveLayout.spentOffset + 2] = (byte) (spent >>> 8);
    data[SaveLayout.spentOffset + 3] = (byte) (spent & 0xff);
    data[SaveLayout.raceCountOffset] = (byte) (raceCount >>> 24);
    data[SaveLayout.raceCountOffset + 1] = (byte) (raceCount >>> 16);
    data[SaveLayout.raceCountOffset + 2] = (byte) (raceCount >>> 8);
    data[SaveLayout.raceCountOffset + 3] = (byte) (raceCount & 0xff);

    if (playerName != null && playerName.length() > 0) {
      // One length byte, followed by the name bytes.
      data[SaveLayout.nameOffset] = (byte) playerName.length();
      System.arraycopy(playerName.getBytes(), 0, data, SaveLayout.nameOffset + 1, playerName.length());
    }
    System.arraycopy(playerSetup, 0, data, SaveLayout.profileOffset, 6);

    // The single record always lives at id 1 and is overwritten once it exists.
    try {
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
        return true;
      }

      resetRecords();
      store.addRecord(data, 0, data.length);
      return false;
    } finally {
      store.closeRecordStore();
    }
  }
  private static boolean loadRecords() throws Exception {
    RecordStore store = RecordStore.openRecordStore("Asphalt4", true);
    byte[] data = null;
    try {
      if (store.getNumRecords() > 0) {
        data = store.getRecord(1);
      }
    } finally {
      store.closeRecordStore();
    }

    // A missing or wrongly sized record is replaced by defaults that are then saved.
    if (data != null && data.length == SaveLayout.recordSize) {
      byte version = data[0];
      if (version == 1) {
        difficulty = data[1];
        soundEnabled = data[2] != 0;
        musicEnabled = data[3] != 0;
        volume = data[4];
        vibrationEnabled = data[5] != 0;

        for (int i = 0; i < recordPlaces.length; i++) {
          System.arraycopy(data, 6 + i * 5, recordPlaces[i], 0, 5);
        }
        for (int i = 0; i < cellScores.length; i++) {
          for (int j = 0; j < cellScores[i].length; j++) {
            // The & 0xff masks undo byte sign extension before the bytes are reassembled.
            cellScores[i][j] = (data[36 + (i * cellScores[i].length + j) * 4] & 0xff) << 24
                | (data[36 + (i * cellScores[i].length + j) * 4 + 1] & 0xff) << 16
                | (data[36 + (i * cellScores[i].length + j) * 4 + 2] & 0xff) << 8
                | data[36 + (i * cellScores[i].length + j) * 4 + 3] & 0xff;
          }
        }
        for (int i = 0; i < carCount; i++) {
          System.arraycopy(data, 156 + i * 9, carOptions[i], 0, 9);
        }
        System.arraycopy(data, SaveLayout.carFlagsOffset, carStates, 0, SaveLayout.carFlagsLength);
        for (int i = 0; i < 9; i++) {
          System.arraycopy(data, SaveLayout.carTuningOffset + i * 4, upgradeStates[i], 0, 4);
        }
        for (int i = 0; i < cellFlags.length; i++) {
          System.arraycopy(data, SaveLayout.unlockFlagsOffset + i * cellFlags[i].length, cellFlags[i], 0, cellFlags[i].length);
        }
        System.arraycopy(data, SaveLayout.extraFlagsOffset, bonusFlags, 0, SaveLayout.extraFlagsLength);

        experience = (data[SaveLayout.experienceOffset] & 0xff) << 24 | (data[SaveLayout.experienceOffset + 1] & 0xff) << 16
            | (data[SaveLayout.experienceOffset + 2] & 0xff) << 8 | data[SaveLayout.experienceOffset + 3] & 0xff;
        gold = (data[SaveLayout.cashOffset] & 0xff) << 24 | (data[SaveLayout.cashOffset + 1] & 0xff) << 16
            | (data[SaveLayout.cashOffset + 2] & 0xff) << 8 | data[SaveLayout.cashOffset + 3] & 0xff;
        spent = (data[SaveLayout.spentOffset] & 0xff) << 24 | (data[SaveLayout.spentOffset + 1] & 0xff) << 16
            | (data[SaveLayout.spentOffset + 2] & 0xff) << 8 | data[SaveLayout.spentOffset + 3] & 0xff;
        raceCount = (data[SaveLayout.raceCountOffset] & 0xff) << 24 | (data[SaveLayout.raceCountOffset + 1] & 0xff) << 16
            | (data[SaveLayout.raceCountOffset + 2] & 0xff) << 8 | data[SaveLayout.raceCountOffset + 3] & 0xff;

        byte nameLength = data[SaveLayout.nameOffset];
        byte[] nameBytes = new byte[nameLength];
        System.arraycopy(data, SaveLayout.nameOffset + 1, nameBytes, 0, nameLength);
        playerName = new String(nameBytes);
        System.arraycopy(data, SaveLayout.profileOffset, playerSetup, 0, 6);
      }
      return true;
    }

    resetRecords();
    saveRecords();
    return false;
  }
  private static void resetRecords() throws Exception {
    for (int i = 0; i < recordPlaces.length; i++) {
      for (int j = 0; j < recordPlaces[i].length; j++) {
        // -1 marks an empty slot. cellScores is walked with recordPlaces' dimensions, so both
        // must share the same shape.
        recordPlaces[i][j] = -1;
        cellScores[i][j] = -1;
      }
    }
    resetGrids();
  }
  static void finishRace() {
    // The guard makes the finish logic run only once per race.
    if (!raceFinished) {
      finishProgress = player.progress;
      raceFinished = true;
      nitroLevel = 0;
      // 14336 is 3.5 in 12-bit fixed point.
      finishTimer = 14336;
      Actor.resetAll();
      player.mode = 1;
      setState(48);
    }
  }
  private static void addReward(boolean isPenalty, int rewardType, int points, int nitroGain, int statIndex, int countIndex, boolean isCombo) {
    int amount = rewardValues[rewardType];
    impactScore += points;
    // Nitro gain is scaled by nitroRate in 12-bit fixed point and capped at 4096.
    nitroLevel += nitroGain * nitroRate >> 12;
    if (nitroLevel > 4096) nitroLevel = 4096;

    dirtyFlags |= 0x80000;
    if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
      dirtyFlags |= 4;
    }

    if (gameMode == 4 && isPenalty) {
      // A penalty never takes earnings below zero.
      if (amount > earnings) amount = earnings;
      earnings -= amount;
      dirtyFlags |= 0x40;
      raceStats[statIndex] -= amount;
      // A negative countIndex skips the per-type counter.
      if (countIndex < 0) return;
    } else {
      boolean bonusActive = currentTarget.bonusActive;
      if (isCombo) {
        comboTotal += amount;
        comboCount++;
        comboTimer = 8192;
      } else {
        // With the bonus active, the amount is credited twice: once here, once below.
        // raceStats[13] tracks the extra share.
        if (bonusActive) {
          earnings += amount;
          raceStats[13] += amount;
        }
        dirtyFlags |= 0x40;
      }
      earnings += amount;
      raceStats[statIndex] += amount;
      if (countIndex < 0) return;
    }

    raceStats[countIndex]++;
  }
  static void showRewardPopup(int rewardType, boolean flag) {
    popupRewards[popupIndex] = rewardType;
    popupTimers[popupIndex] = 4096;
    popupFlags[popupIndex] = flag;
    popupIndex++;
    // Wrapping at 1 leaves a single slot, so a new popup replaces the current one.
    if (popupIndex == 1) popupIndex = 0;
  }
  static void drawRewardPopups(int x, int y) {
    for (int i = 0; i < 1; i++) {
      if (popupTimers[i] > 0) {
        // the popup rises as its timer runs out
        int rise = (4096 - popupTimers[i]) * 30 / 4096;
        uiSprites[3].setPalette(0);
        drawString(new StringBuffer().append("+").append(rewardValues[popupRewards[i]]).toString(), 3, x, y - rise, 17);
        // The timer may go below zero, which ends drawing.
        popupTimers[i] -= frameTime;
      }
    }
  }
  static long timestamp;
  static int[][] carColorMasks;
  static int[][] carColors;
  static byte[] actorKinds;
  static short[][] actorStats;
  static int[] sectionOffsets;
  static int messageTimer;
  static int messageId;
  static int remainingDistance;
  static boolean boostActive;
  static int boostLevel;
  static int hitCounter;
  static boolean flashActive;
  static short[] glyphMap;
  static short[][] fontMetrics;
  static int boostCounter;
  static int trackLength;
  static boolean pendingFinishFlag;
  static boolean finishFlag;
  static Actor policeChaser;
  static Actor roadblockChaser;
  static Actor helicopterChaser;
  static int finishOffset;
  static int lapCount;
  static boolean heavyImpact;
  static int lastImpactScore;
  static int policeSpawnTimer;
  static int roadblockSpawnTimer;
  static void handleEvent(int eventId) {
    boolean isPenalty;
    int rewardType;
    int points;
    int nitroGain;
    int statIndex;
    int countIndex;
    boolean isCombo;
    switch (eventId) {
      case 0:
        isPenalty = false;
        rewardType = 2;
        points = 2;
        nitroGain = 10;
        statIndex = 5;
        countIndex = 6;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 1:
        isPenalty = false;
        rewardType = 3;
        points = 3;
        nitroGain = 20;
        statIndex = 7;
        countIndex = 8;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 2:
        isPenalty = true;
        rewardType = 1;
        points = 2;
        nitroGain = 25;
        statIndex = 13;
        countIndex = -1;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 3:
        // Event 3 has no effect below this speed.
        if (player.speed > 227555) {
          isPenalty = false;
          rewardType = 3;
          points = 3;
          nitroGain = 512;
          statIndex = 11;
          countIndex = 12;
          isCombo = false;
          addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        }
        break;
      case 4:
        isPenalty = false;
        rewardType = 3;
        points = 1;
        nitroGain = 16;
        statIndex = 9;
        countIndex = 10;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 5:
        if (gameMode != 4 && player.speed > 170666) {
          // 0..4096 ratio of how far the speed lies between the two thresholds
          int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
          // The ratio is clamped again before use. At ratio 2048: boostLevel 4 + 3 = 7, points 2 +
          // 4 = 6, nitroGain 512 + 256 = 768; at 4096 they reach 10, 10 and 1024.
          boostLevel = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
          addReward(true, boostLevel, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
              512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
          boostActive = true;
          boostCounter = 0;
          boostTimer = 16384;
          playBoostSound(49);
        }
        break;
      case 6:
        isPenalty = true;
        rewardType = 4;
        points = 2;
        nitroGain = 85;
        statIndex = 3;
        countIndex = 4;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 7:
      case 12:
        isPenalty = true;
        rewardType = 3;
        points = 5;
        nitroGain = 51;
        statIndex = 3;
        countIndex = 4;
        isCombo = false;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 8:
      case 10:
      case 14:
        // Event 14 is the only one in this group that is not a penalty.
        isPenalty = eventId != 14;
        rewardType = 5;
        points = 5;
        nitroGain = 256;
        statIndex = 3;
        countIndex = 4;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 11:
        isPenalty = true;
        rewardType = 5;
        points = 5;
        nitroGain = 256;
        statIndex = 3;
        countIndex = 4;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 13:
        isPenalty = true;
        rewardType = 5;
        points = 5;
        nitroGain = 256;
        statIndex = 3;
        countIndex = 4;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 15:
        if (player.lap >= 2) {
          return;
        }
        // Only reached before lap 2, because the return above also skips the message block at the
        // end.
        remainingDistance = trackLength - player.progress + finishOffset;
        // Scaled as d * 1024 / 100, so a gap of 50 becomes 512.
        remainingDistance <<= 10;
        remainingDistance /= 100;
        break;
      // Event 20, the pursuit's target downed, sets forceNext (the pass), then applies the same
      // impact as event 16.
      case 20:
        forceNext = true;
        // falls through
      case 16:
        isPenalty = false;
        rewardType = 8;
        points = 15;
        nitroGain = 1536;
        statIndex = 1;
        countIndex = 2;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 17:
        isPenalty = true;
        rewardType = 9;
        points = 20;
        nitroGain = 2048;
        statIndex = 1;
        countIndex = 2;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 18:
        isPenalty = false;
        rewardType = 9;
        points = 20;
        nitroGain = 1536;
        statIndex = 1;
        countIndex = 2;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      case 19:
        isPenalty = true;
        rewardType = 8;
        points = 15;
        nitroGain = 768;
        statIndex = 1;
        countIndex = 2;
        isCombo = true;
        addReward(isPenalty, rewardType, points, nitroGain, statIndex, countIndex, isCombo);
        break;
      default:
        break;
    }
    // The caps run after every event, including those that did not add anything.
    if (impactScore > 250) {
      impactScore = 250;
    }
    if (nitroLevel > 4096) {
      nitroLevel = 4096;
    }
    // A new message replaces one still showing only if its id is not lower. Ids are eventId + 74.
    // Modes 2 and 3 never start a message.
    if ((messageTimer <= 0 || eventId + 74 >= messageId) && gameMode != 3 && gameMode != 2) {
      // Bit 0x80 marks that a message still showing was overwritten.
      if (messageTimer > 0) {
        dirtyFlags |= 0x80;
      }
      dirtyFlags |= 1;
      messageId = eventId + 74;
      messageTimer = 16384;
    }
  }
  static void startFlash() {
    flashTimer = 12288;
    flashActive = true;
  }
  /**
   * Only types 3 and 1 are counted, but bit 0x10 is set for every actor.
   */
  private static void countHit(Actor actor) {
    if (actor.type == 3 || actor.type == 1) {
      hitCounter++;
    }
    dirtyFlags |= 0x10;
  }
  static void onCollision(Actor actor, int kind) {
    int eventId;
    if (kind == 0) {
      if (gameMode == 4) {
        eventId = actor.type == 3 ? 17 : actor.subType == 0 ? 20 : 19;
      } else {
        if (gameMode == 1) {
          // In mode 1 the hit is counted before the type check, so it still counts even when no
          // event follows.
          countHit(actor);
        }
        if (actor.type == 3) {
          eventId = 17;
        } else {
          if (actor.type != 1) {
            return;
          }
          eventId = 16;
        }
      }
    } else if (actor.type == 2) {
      eventId = gameMode == 4 ? 12 : 7;
    } else if (actor.type == 1) {
      // Outside mode 4, kind 3 gives 9 or 8 depending on the player's damage stage, and other
      // kinds give 10.
      // Event 9 has no case in handleEvent, so it only raises the message.
      eventId = gameMode == 4 ? actor.subType == 0 ? 14 : 13 : kind == 3 ? player.damageStage > 1 ? 9 : 8 : 10;
    } else {
      if (actor.type != 3) {
        return;
      }
      eventId = 11;
    }
    handleEvent(eventId);
  }
  private static void updateSpawns(int delta) throws Exception {
    if (gameMode == 5) {
      byte multiplier = playerSetup[3];
      if (!policeChaser.active) {
        policeSpawnTimer += delta;
        if (policeSpawnTimer >= 20480) {
          Actor.spawnPolice();
          policeSpawnTimer = 0;
        }
      }
      if (!roadblockChaser.active) {
        // settings[3] speeds up this timer. With a value of 1 it grows twice as fast and reaches
        // 40960 in half the time.
        roadblockSpawnTimer += delta * (multiplier + 1);
        if (roadblockSpawnTimer >= 40960) {
          Actor.spawnRoadblock();
          roadblockSpawnTimer = 0;
        }
      }
      // From lap 2 onward, with the helicopter gone, the pending finish flag is copied over.
      if (player.lap >= 2 && !helicopterChaser.active) {
        finishFlag = pendingFinishFlag;
        return;
      }
    } else if (gameMode == 0 || gameMode == 1) {
      // Lowering the stored score after a drop lets the 95 and 172 spawns fire again on the next
      // climb.
      if (lastImpactScore > impactScore) {
        lastImpactScore = impactScore;
      }
      int spawned = 0;
      // Each of these spawns fires only on the frame the score first rises past its threshold.
      if (impactScore >= 95 && lastImpactScore < 95) {
        Actor.spawnPolice();
      }
      if (impactScore >= 172 && lastImpactScore < 172) {
        Actor.spawnHelicopter();
      }
      if (impactScore >= 210) {
        // Once full, the timer stops growing. The spawn is held back during the last 20 units of
        // the final lap.
        if (roadblockSpawnTimer >= 20480) {
          if (player.lap < lapCount || player.progress <= trackLength - 20) {
            Actor.spawnRoadblock();
            roadblockSpawnTimer = 0;
          }
        } else {
          roadblockSpawnTimer += delta;
        }
      }
      if (impactScore >= 250 && gameMode != 2 && gameMode != 3) {
        int timer;
        // The timer stays at 0 while the police car is active, so the countdown only starts after
        // it leaves.
        if (policeChaser.active) {
          timer = 0;
        } else if (policeSpawnTimer >= 40960) {
          Actor.spawnPolice();
          timer = 0;
        } else {
          timer = policeSpawnTimer + delta;
        }
        policeSpawnTimer = timer;
      }
      lastImpactScore = impactScore;
    }
  }
  /**
   * Returns -1 if reading fails. Any exception is swallowed, so the actor may be only partly
   * filled in.
   */
  private static int loadActor(int index, Actor actor) {
    int modelId = -1;
    try {
      Resources.openPack("/7");
      Resources.selectEntry(index);
      actor.setup(0, 0, 0, 0);
      modelId = Resources.readByte();
      actor.standalone = Resources.readByte() != 0;
      actor.recordSpeed = actor.topSpeed = Resources.readShort() << 12;
      actor.acceleration = Resources.scale(Resources.readShort(), 8);
      for (int gear = 0; gear < 4; gear++) {
        int raw = Resources.readShort();
        // Example: raw 36 gives (36 << 12) * 10 / 36 = 40960.
        actor.gearSpeeds[gear] = (raw << 12) * 10 / 36;
      }
      int stepCount = Resources.readByte();
      // Entry 0 is always 0, followed by the stepCount values read from the record.
      actor.speedSteps = new int[stepCount + 1];
      actor.speedSteps[0] = 0;
      for (int step = 0; step < stepCount; step++) {
        int raw = Resources.readShort();
        actor.speedSteps[step + 1] = (raw << 12) * 10 / 36;
      }
      actor.stats = new short[12];
      // Example: raw 50 gives (500 << 12) / 1000 = 2048, which is half of 4096.
      actor.stats[0] = (short) ((Resources.readByte() * 10 << 12) / 1000);
      actor.stats[1] = (short) ((Resources.readByte() * 10 << 12) / 1000);
      actor.stats[2] = (short) (Resources.readByte() * 100);
      // Health starts at stats[2]. stats[3] is not set here.
      actor.health = actor.stats[2];
      actor.stats[4] = (short) Resources.readByte();
      actor.stats[5] = (short) Resources.readByte();
      actor.stats[6] = (short) Resources.readByte();
      actor.stats[7] = (short) Resources.readByte();
      actor.stats[8] = (short) Resources.readByte();
      actor.stats[9] = (short) (Resources.readByte() * 10);
      actor.stats[10] = (short) Resources.readByte();
      actor.stats[11] = (short) Resources.readByte();
      // Only type 0 keeps the colour sets, and it writes them into the shared static
      // Actor.colourTriples. Other types still skip the same bytes so that the palette index is
      // read from the right position.
      if (actor.type == 0) {
        Actor.colourTriples = new byte[6][];
        for (int set = 0; set < 6; set++) {
          int count = Resources.readByte();
          Actor.colourTriples[set] = new byte[count * 3];
          if (count > 0) {
            Resources.readBytes(Actor.colourTriples[set], 0, count * 3);
          }
        }
      } else {
        // other actors skip the colour sets
        for (int set = 0; set < 6; set++) {
          Resources.skip(Resources.readByte() * 3);
        }
      }
      actor.variantCount = (byte) Resources.readByte();
    } catch (Exception e) {}
    return modelId;
  }
  private static void loadModel(int index) throws Exception {
    Resources.selectEntry(unitStats[index][0]);
    sectionOffsets[index] = Resources.readByte();
    // These 13 bytes plus 2 * stepCount + 11 match the field sizes loadActor reads between the
    // model id and the colour sets.
    Resources.skip(13);
    Resources.skip(2 * Resources.readByte() + 11);
    for (int set = 0; set < 6; set++) {
      Resources.skip(Resources.readByte() * 3);
    }
    int colourCount = Resources.readByte();
    carColors[index] = new int[colourCount];
    for (int c = 0; c < colourCount; c++) {
      // The alpha channel is forced opaque.
      carColors[index][c] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
    }
    actorKinds[index] = (byte) Resources.readByte();
    actorStats[index][0] = (short) Resources.readShort();
    actorStats[index][1] = (short) Resources.readShort();
    actorStats[index][2] = (short) Resources.readByte();
    actorStats[index][3] = (short) Resources.readByte();
    int maskCount = Resources.readByte();
    for (int m = 0; m < maskCount; m++) {
      int slot = Resources.readByte();
      carColorMasks[index][slot] = Resources.readShort();
    }
    // Every one of the nine slots keeps bit 0 set, including slots with no mask in the record.
    for (int m = 0; m < 9; m++) {
      carColorMasks[index][m] |= 1;
    }
    // Mask 0 is overwritten to enable every colour. For example, 5 colours give 0x1F.
    carColorMasks[index][0] = (1 << colourCount) - 1;
  }
  private static void initPalettes() {
    glyphMap = new short[560];
    fontMetrics = new short[4][4];
    try {
      for (int n = 0; n < glyphMap.length; n++) {
        glyphMap[n] = 0;
      }
      for (int n = 0; n < glyphCodes.length; n++) {
        // Indices not listed keep the value 0.
        glyphMap[glyphCodes[n]] = (byte) n;
      }
      for (int p = 0; p < 4; p++) {
        // Palette p comes from entry 1 + p and holds four shorts. If a read fails, the remaining
        // entries stay 0.
        Resources.selectEntry(1 + p);
        for (int c = 0; c < 4; c++) {
          fontMetrics[p][c] = (short) Resources.readShort();
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }
  /**
   * slot also indexes fontMetrics, so it must lie between 0 and 3.
   */
  private static void loadSprite(int resource, int slot) throws Exception {
    uiSprites[slot] = new Sprite();
    uiSprites[slot].load(Resources.readEntry(resource), 0);
    uiSprites[slot].setCharMap(glyphMap);
    uiSprites[slot].setMetrics(fontMetrics[slot]);
  }
  private static void releaseSprites() {
    Sprite third;
    if ((third = uiSprites[2]) != null) {
      if (third.images != null) {
        for (int set = 0; set < third.paletteCount; set++) {
          if (third.images[set] != null) {
            for (int f = 0; f < third.images[set].length; f++) {
              third.images[set][f] = null;
            }
            third.images[set] = null;
          }
        }
      }
      third.clearPixelData();
    }
    Sprite second;
    if ((second = uiSprites[1]) != null) {
      if (second.images != null) {
        for (int set = 0; set < second.paletteCount; set++) {
          if (second.images[set] != null) {
            for (int f = 0; f < second.images[set].length; f++) {
              second.images[set][f] = null;
            }
            second.images[set] = null;
          }
        }
      }
      second.clearPixelData();
    }
    Sprite first;
    if ((first = uiSprites[0]) != null) {
      if (first.images != null) {
        // the first two frame sets are kept
        for (int set = 0; set < first.paletteCount; set++) {
          if (set != 1 && set != 0 && first.images[set] != null) {
            for (int f = 0; f < first.images[set].length; f++) {
              first.images[set][f] = null;
            }
          }
        }
      }
      first.clearPixelData();
    }
  }
   static int colorA;
   static int colorB;
   static int segmentCount;
   private static void loadLevel(int index, int levelIdx) {
      try {
         Resources.openPack("/2");
         Resources.selectEntry(index);
         int levels = Resources.readByte();
         int nodeCount = 0;

         // Every level record must be walked, because the shared header below starts after the
         // last one; only the selected level's tables are kept. A path node is a short, a byte and
         // a short, hence 5 bytes per skipped node.
         for(int i = 0; i < levels; ++i) {
            Resources.skip(7);
            if(i == levelIdx) {
               nodeCount = Resources.readByte();
            } else {
               Resources.readByte();
            }

            Resources.skip(38);
            int pathCount = Resources.readByte();
            if(i == levelIdx) {
               weatherKeyCount = pathCount;
               weatherKeys = new int[weatherKeyCount * 3];

               for(int node = 0; node < weatherKeyCount; ++node) {
                  weatherKeys[node * 3 + 0] = Resources.readShort();
                  weatherKeys[node * 3 + 1] = Resources.readByte();
                  weatherKeys[node * 3 + 2] = Resources.readShort();
               }
            } else {
               Resources.skip(5 * pathCount);
            }

            int tiles = Resources.readShort();
            if(i == levelIdx) {
               tileFlags = new short[tiles];

               for(int tile = 0; tile < tiles; ++tile) {
                  tileFlags[tile] = (short)Resources.readShort();
               }
            } else {
               Resources.skip(tiles * 2);
            }
         }

         header = new int[7];
         header[0] = Resources.readByte();
         header[1] = Resources.readByte();
         // Both minimap bases are stored as offsets from 43.
         nearSkyBaseY = 43 + Resources.readByte();
         farSkyBaseY = 43 + Resources.readByte();
         nearSkyDivisor = Resources.readByte();
         farSkyDivisor = Resources.readByte();
         // Opaque ARGB from three bytes, red first; Java evaluates operands left to right, so the
         // reads happen in red, green, blue order. Bytes 0x12, 0x34, 0x56 give 0xFF123456.
         colorA = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorB = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         nearRoadTint = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         horizonColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         fogColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         fogStart = Resources.readShort();
         header[2] = Resources.readByte();
         header[3] = Resources.readByte();
         header[4] = Resources.readShort();
         header[5] = Resources.readShort();
         header[6] = Resources.readShort();
         groundColorOdd = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         groundColorEven = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         Resources.readByte();
         Resources.readByte();
         Resources.readByte();
         roadHalfWidth = Resources.readShort();
         segmentLength = Resources.readShort();
         upperStreakColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         lowerStreakColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         // Bits 4-6 give the layer count and bits 0-3 the layer mask; byte 0x35 gives 3 layers
         // with mask 5, so 2 active layers.
         layerCount = (byte)(((layerMask = (byte)Resources.readByte()) & 112) >> 4);
         layerMask = (byte)(layerMask & 15);
         // Cells are centred on 0: roadHalfWidth 60 with 3 layers gives cellStep 40 and cellOffset
         // -40, so cells sit at -40, 0 and 40. A layer count of 0 throws here and ends the load.
         cellStep = roadHalfWidth * 2 / layerCount;
         cellOffset = -(cellStep * layerCount) / 2 + cellStep / 2;
         activeLayers = 0;

         for(int layer = 0; layer < layerCount; ++layer) {
            if((layerMask >> layer & 1) == 1) {
               ++activeLayers;
            }
         }

         accentColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         shadowColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         transparentIndex = Resources.readByte();
         // 255 means no transparent index and is stored as -1.
         if(transparentIndex == 255) {
            transparentIndex = -1;
         }

         evenWallColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         evenCeilingColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         oddWallColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         oddCeilingColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         barrierColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         shadowX = Resources.readShort();
         shadowY = Resources.readShort();
         shadowSize = Resources.readShort();
         evenSideColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         oddSideColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         boxOffset = Resources.readShort();
         boxSideShade = Resources.readByte();
         maxHealth = Resources.readByte();
         boxSideLight = Resources.readByte();
         boxCount = Resources.readByte();
         // With no entries the three box arrays are set to null, so readers must check for null.
         if(boxCount != 0) {
            boxColors = new int[boxCount];
            boxWidths = new short[boxCount];
            boxHeights = new short[boxCount];

            for(int entry = 0; entry < boxCount; ++entry) {
               boxColors[entry] = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
               boxWidths[entry] = (short)Resources.readShort();
               boxHeights[entry] = (short)Resources.readShort();
            }
         } else {
            boxColors = null;
            boxWidths = null;
            boxHeights = null;
         }

         // Every level gets these arrays, empty with a count of 0, so none is left from before.
         int effectCount = Resources.readShort();
         if(effectCount >= 0) {
            effectOffsets = new int[effectCount];
            effectValues = new int[effectCount];
            effectSprites = new short[effectCount][];
            contactSprites = new short[effectCount][];

            for(int effect = 0; effect < effectCount; ++effect) {
               // 255 marks an unused slot
               int first = Resources.readByte();
               if(first == 255) {
                  first = -1;
               }

               int second = Resources.readByte();
               if(second == 255) {
                  second = -1;
               }

               int third = Resources.readByte();
               if(third == 255) {
                  third = -1;
               }

               int fourth = Resources.readByte();
               if(fourth == 255) {
                  fourth = -1;
               }

               // An effect gets an effect sprite only when both bytes are set, otherwise its entry stays
               // null; the same holds for contactSprites, whose third element starts at 0.
               if(first >= 0 && second >= 0) {
                  effectSprites[effect] = new short[2];
                  effectSprites[effect][0] = (short)first;
                  effectSprites[effect][1] = (short)second;
               }

               if(third >= 0 && fourth >= 0) {
                  contactSprites[effect] = new short[3];
                  contactSprites[effect][0] = (short)third;
                  contactSprites[effect][1] = (short)fourth;
                  contactSprites[effect][2] = 0;
               }

               effectOffsets[effect] = Resources.readShort();
               effectValues[effect] = Resources.readShort();
            }
         }

         shapeCount = Resources.readShort();
         if(shapeCount > 0) {
            shapeCommandCounts = new byte[shapeCount];
            shapeCommands = new short[shapeCount][][];
            animationIndex = new short[shapeCount][];

            for(int shape = 0; shape < shapeCount; ++shape) {
               int indexCount = Resources.readByte();
               if(indexCount > 0) {
                  animationIndex[shape] = new short[indexCount * 2];

                  for(int n = 0; n < animationIndex[shape].length; ++n) {
                     animationIndex[shape][n] = (short)Resources.readShort();
                  }
               }

               shapeCommandCounts[shape] = (byte)Resources.readByte();
               shapeCommands[shape] = new short[shapeCommandCounts[shape]][];

               for(int segment = 0; segment < shapeCommandCounts[shape]; ++segment) {
                  // Type 0 carries three bytes, types 1 and 3 four shorts, type 2 six shorts;
                  // element 0 of each entry repeats the type. Nothing is read for other types, so
                  // the stream may hold only types 0 to 3.
                  byte type = (byte)Resources.readByte();
                  // unknown segment types are left empty
                  switch(type) {
                  case 0:
                     shapeCommands[shape][segment] = new short[4];
                     shapeCommands[shape][segment][0] = type;
                     shapeCommands[shape][segment][1] = (short)Resources.readByte();
                     shapeCommands[shape][segment][2] = (short)Resources.readByte();
                     shapeCommands[shape][segment][3] = (short)Resources.readByte();
                     break;
                  case 1:
                  case 3:
                     shapeCommands[shape][segment] = new short[5];
                     shapeCommands[shape][segment][0] = type;
                     shapeCommands[shape][segment][1] = (short)Resources.readShort();
                     shapeCommands[shape][segment][2] = (short)Resources.readShort();
                     shapeCommands[shape][segment][3] = (short)Resources.readShort();
                     shapeCommands[shape][segment][4] = (short)Resources.readShort();
                     break;
                  case 2:
                     shapeCommands[shape][segment] = new short[7];
                     shapeCommands[shape][segment][0] = type;
                     shapeCommands[shape][segment][1] = (short)Resources.readShort();
                     shapeCommands[shape][segment][2] = (short)Resources.readShort();
                     shapeCommands[shape][segment][3] = (short)Resources.readShort();
                     shapeCommands[shape][segment][4] = (short)Resources.readShort();
                     shapeCommands[shape][segment][5] = (short)Resources.readShort();
                     shapeCommands[shape][segment][6] = (short)Resources.readShort();
                  }
               }
            }
         }

         edgeCount = Resources.readShort();
         if(edgeCount > 0) {
            decorScale = new int[edgeCount];
            decorFlags = new byte[edgeCount];
            decorColors = new int[edgeCount][2];

            for(int edge = 0; edge < edgeCount; ++edge) {
               decorScale[edge] = Resources.readShort();
               decorFlags[edge] = (byte)Resources.readByte();

               for(int c = 0; c < 2; ++c) {
                  decorColors[edge][c] = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
               }
            }
         }

         objectCount = Resources.readShort();
         if(objectCount > 0) {
            effectBytes = new byte[objectCount];
            objectLaterals = new short[objectCount];

            for(int group = 0; group < objectCount; ++group) {
               effectBytes[group] = (byte)Resources.readByte();
               objectLaterals[group] = (short)Resources.readShort();
            }
         }

         // Eight two-int point slots are recreated on every load, discarding earlier values.
         Actor.raceStandings = new int[8][];

         for(int slot = 0; slot < 8; ++slot) {
            Actor.raceStandings[slot] = new int[2];
         }

         Resources.readByte();

         // skip the segment tables that come before the selected one
         for(int node = 0; node < nodeCount; ++node) {
            segmentCount = Resources.readShort();
            Resources.skip(segmentCount * 5);
         }

         segmentCount = Resources.readShort();
         segmentDelta = new int[segmentCount];
         segmentAngles = new int[segmentCount];
         segmentFlags = new byte[segmentCount];

         for(int segment = 0; segment < segmentCount; ++segment) {
            // two signed 5-bit values and a 6-bit flag field packed in one short
            int packed = Resources.readShort();
            int delta;
            if((delta = packed >> 11 & 31) > 15) {
               delta -= 32;
            }

            // Rescales from 360 steps to 2048 steps per turn, truncating toward zero: 15 gives 85
            // and -16 gives -91.
            segmentDelta[segment] = (delta << 11) / 360;
            int angle;
            if((angle = packed >> 6 & 31) > 15) {
               angle -= 32;
            }

            segmentAngles[segment] = (angle << 11) / 360;
            segmentFlags[segment] = (byte)(packed & 63);
         }

         // Map tiles only fill slots the level record left at 0, so the level's tile count must be
         // at least segmentCount.
         for(int tile = 0; tile < segmentCount; ++tile) {
            short value = (short)Resources.readShort();
            if(tileFlags[tile] == 0) {
               tileFlags[tile] = value;
            }

            // A top nibble of 4 marks a tile whose low 11 bits index effectBytes; that byte, read
            // unsigned, picks an effectSprites entry that must exist. In modes 4 and 5 such tiles are
            // cleared unless that entry's frame set is 1.
            if((tileFlags[tile] & 0xf000) == 16384) {
               int effect = effectBytes[tileFlags[tile] & 2047] & 255;
               short spriteSet = effectSprites[effect][1];
               if((gameMode == 5 || gameMode == 4) && spriteSet != 1) {
                  tileFlags[tile] = 0;
               }
            }
         }

         collisionMap = new byte[segmentCount];

         for(int tile = 0; tile < segmentCount; ++tile) {
            collisionMap[tile] = (byte)Resources.readByte();
         }

         // Slots 0 to 9 are reserved; effect i uses slot 10 + i, matching prepareTiles.
         frameImages = new Image[10 + effectCount][];
         frameOffsets = new byte[10 + effectCount][];
         // Compact mode is on for every mode except 2, 3 and 5.
         compactMode = gameMode != 5 && gameMode != 2 && gameMode != 3;
         cursor = 0;
         cacheA = new int[4];
         cacheA[0] = 420;
         cacheA[1] = 420;
         cacheA[2] = 400;
         cacheA[3] = 390;
         cacheB = new int[4];
         cacheB[0] = 128;
         cacheB[1] = 128;
         cacheB[2] = 120;
         cacheB[3] = 115;
         cacheC = new int[4];
         cacheC[0] = 0;
         cacheC[1] = 0;
         cacheC[2] = 10;
         cacheC[3] = 20;
         Resources.closePack();
      } catch (Exception e) {
         // a level that fails to read keeps whatever was loaded so far
      }
   }
   /**
    * With loadFrames false this only marks in neededSprites the sprites each effect needs; with true
    * it builds each effect's frames into slot 10 + i and then releases the source sprites.
    */
   private static void prepareTiles(boolean loadFrames) {
      for(int i = 0; i < effectSprites.length; ++i) {
         if(effectSprites[i] != null) {
            short spriteIndex = effectSprites[i][0];
            short frameSet = effectSprites[i][1];
            if(loadFrames) {
               // Sprite 18 is built with step 1, every other sprite with step 4.
               int step = 4;
               if(spriteIndex == 18) {
                  step = 1;
               }

               buildSpriteFrames(10 + i, spriteIndex, frameSet, -1, -1, step);
            } else {
               markSpriteNeeded(spriteIndex);
            }

            short altSprite;
            if(contactSprites[i] != null && (altSprite = contactSprites[i][0]) >= 0 && !loadFrames) {
               markSpriteNeeded(altSprite);
            }
         }
      }

      // Sprites are released in a second pass, only after every effect has been built, because
      // several effects may name the same sprite index.
      if(loadFrames) {
         for(int i = 0; i < effectSprites.length; ++i) {
            if(effectSprites[i] != null) {
               clearSprite(effectSprites[i][0]);
            }

            Sprite sprite;
            // Contact sprites stay loaded; each one is reduced to its prepared first frame.
            if(contactSprites[i] != null && (sprite = sprites[contactSprites[i][0]]).pixelData != null) {
               sprite.cacheImages(0, 0, -1, -1);
               sprite.clearPixelData();
            }
         }
      }

      // Requests collection of the sprites dropped above.
      System.gc();
   }
   /**
    * The background image is copied into backgroundPixels, then released and collected before the row
    * images are allocated.
    */
   private static void buildFrame(int index) throws Exception {
      shiftPixels(background[index], backgroundPixels, 0, 64, 0, 0, 64, 16);
      background[index] = null;
      System.gc();
      // nearRoadTint tints the wide rows and horizonColor the narrow ones.
      buildRowImages(backgroundPixels, roadRowImages[index], 22, 608, nearRoadTint, horizonColor, header[5], header[6], header[4]);
   }
   /**
    * Parameters colorA and colorB shadow the static fields of the same names.
    */
   private static void buildRowImages(int[] source, Image[] dest, int start, int end, int colorA, int colorB, int threshold, int intensity, int factor) {
      int width = start;

      // Called with 22 and 608, widths run 22, 30, ... 606, giving 74 images; dest needs that many
      // slots and pixelBuffer at least width * 2 ints.
      for(int frame = 0; width <= end; width += 8) {
         int blend = 0;
         int color = 0;
         // Blend rises from 0 at intensity to 256 at end toward colorA, and from 0 at threshold to
         // 256 at start toward colorB; widths between the two get no tint. When threshold reaches
         // intensity, the first branch wins.
         if(width >= intensity) {
            blend = (width - intensity << 8) / (end - intensity);
            color = colorA;
         } else if(width <= threshold) {
            blend = (width - threshold << 8) / (start - threshold);
            color = colorB;
         }

         // Picks one of 16 texture rows from the width: width 256 with factor 60 gives scale 1000,
         // row 250, then row 10.
         int scale = 256000 / width;
         int row = scale * 15 / factor;
         row %= 16;
         fillGradient(source, pixelBuffer, width, row, 2, color, blend);
         dest[frame++] = Image.createRGBImage(pixelBuffer, width, 2, false);
      }

   }
   /**
    * Fills height rows of size pixels; the left half is sampled and the right half mirrors it, so
    * for odd sizes the centre pixel is not written.
    */
   private static void fillGradient(int[] source, int[] dest, int size, int rowOffset, int height, int color, int blendFactor) {
      // 8.8 fixed-point step across half of a 64-pixel source row
      int step = 32768 / size;

      // Size 256 gives step 128, half a source pixel, so the 128 left pixels sweep all 64 source
      // pixels.
      for(int y = 0; y < height; ++y) {
         int sourceRow;
         // Wraps the row into the 16-row source; only values of 16 and above are reduced.
         for(sourceRow = rowOffset + y; sourceRow >= 16; sourceRow -= 16) {
            ;
         }

         int position = 64 * sourceRow << 8;
         int rowStart = y * size;

         for(int x = 0; x < size >> 1; ++x) {
            int pixel = source[position >> 8];
            // Interpolates with the next pixel except at the last pixel of a 64-pixel row, so
            // sampling never reaches the following row.
            if(((position >> 8) + 1) % 64 != 0) {
               pixel = blendColor(source[(position >> 8) + 1], pixel, position & 255);
            }

            int blended = blendColor(color, pixel, blendFactor);
            dest[rowStart + x] = blended;
            dest[rowStart + (size - x - 1)] = blended;
            position += step;
         }
      }

   }
   /**
    * ratio is colorA's weight out of 256 per channel, with alpha always 0xFF; 0 or less returns
    * colorB, 256 or more colorA. Ratio 128 blending 0xFF0000 with 0x0000FF gives 0xFF7F007F.
    */
   private static int blendColor(int colorA, int colorB, int ratio) {
      int mask = 16711680;
      int result = -16777216;
      if(ratio <= 0) {
         return colorB;
      } else if(ratio >= 256) {
         return colorA;
      } else {
         for(; mask > 0; mask >>= 8) {
            // Red products can reach the sign bit; the mask after the shift keeps only the
            // channel.
            result |= (colorA & mask) * ratio + (colorB & mask) * (256 - ratio) >> 8 & mask;
         }

         return result;
      }
   }
   private static void markSpriteNeeded(int index) {
      neededSprites[index] = true;
   }
   /**
    * Loads entry index from the open resource; with prepare set, every frame is prepared in the
    * palette given by layer before finish.
    */
   private static Sprite loadSprite(int index, boolean prepare, int layer, int tileIndex) throws Exception {
      Sprite sprite;
      (sprite = new Sprite()).load(Resources.readEntry(index), 0);
      if(prepare) {
         for(int frame = 0; frame < sprite.frameCount; ++frame) {
            sprite.cacheImages(layer, frame, frame, -1);
         }

         sprite.clearPixelData();
      }

      return sprite;
   }
   private static void initSprite(int index, boolean prepare) throws Exception {
      sprites[index] = loadSprite(index, prepare, 0, -1);
   }
   private static void clearSprite(int index) {
      sprites[index] = null;
   }
   static long lastTime;
   static byte[] recordData;
   static byte[] settingsData;
   static byte[] scoreData;
   static boolean running;
   static int frameCount;
   static int keyState;
   static boolean repaintNeeded;
   static int languageIndex;
   static int[] keyCodes;
   static String appVersion;
   static int menuOffset;
   static int countdown;
   static int[] costValues;
   static int[] previewCarStats;
   static byte[] itemYPositions;
   static int[] itemValues;
   static byte[][][] curveData;
   static int[][][] sectionData;
   static int maxBid;
   static Image bannerImage;
   static short[] panelCounts;
   static Actor[][] actorPanels;
   static short[] altPanelCounts;
   static Actor[][] actorPanelsAlt;
   static short[] orderTable;
    static int[][] slotTable;
   // Performs one loading step per call; returns true once every step is done.
   private static boolean runLoadStep() throws Exception {
      // A collection is requested before every step, so memory dropped by the previous step can be
      // reclaimed before the next allocation.
      System.gc();
      // Case numbers with no entry (2, 15, 26 to 30, 36 and 38) fall to default. They only advance
      // phaseIndex and cost one call each.
      switch (phaseIndex) {
         case 1:
            Resources.openPack("/3");
            Resources.loadText(0, languageIndex);
            Resources.closePack();
            break;
         case 3:
            saveRecords();
            if (backBufferImage == null) {
               backBufferImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
               backBuffer = backBufferImage.getGraphics();
            }
            carColorMasks = new int[carCount][9];
            carColors = new int[carCount][];
            actorKinds = new byte[carCount];
            actorStats = new short[carCount][6];
            activePreset = new byte[9];
            previewCarStats = new int[5];
            sectionOffsets = new int[carCount];
            Resources.openPack("/7");
            loadIndex = 0;
            break;
         case 4:
            // Loops over the cars one per call. Decrementing phaseIndex cancels the increment at
            // the end, so case 4 runs again until loadIndex reaches carCount. Pack "/7", opened in
            // case 3, stays open across those calls and is closed only after the last one.
            if (loadIndex < carCount) {
               loadModel(loadIndex);
               phaseIndex--;
               loadIndex++;
               break;
            }
            Resources.closePack();
            break;
         case 5:
            Resources.openPack("/4");
            break;
         case 6:
            menuBackgroundSprite = new Sprite();
            menuBackgroundSprite = loadSprite(25, false, 0, -1);

            menuBackgroundSprite.cacheImages(1, 0, -1, -1);

            menuBackgroundSprite.setPalette(0);

            beginBuffer();
            menuBackgroundSprite.paintSpriteAt(graphics, 0, 120, 120, 0);

            endBuffer();
            menuBackgroundSprite.clearPixelData();

            System.gc();
            break;
         case 7:
            loadingAnimSprite = loadSprite(26, false, 0, -1);

            loadingAnimSprite.cacheImages(0, 0, -1, -1);
            loadingAnimSprite.clearPixelData();
            break;
         case 8:
            imageData = new byte[6][];
            for (int idx = 0; idx < 6; idx++) {
               imageData[idx] = Resources.readEntry(27 + idx);
            }
            iconImages = new Image[6];
            for (int idx = 0; idx < 6; idx++) {
               // Images built from byte data are immutable in MIDP and cannot be drawn on. A blank
               // mutable image of the same size therefore receives a copy before grayscaleImage
               // changes its pixels. Entries with a nonzero flag keep the immutable image as
               // loaded.
               if (cellFlags[idx][0] == 0) {
                  Image image = Image.createImage(imageData[idx],
                        0, imageData[idx].length);
                  iconImages[idx] = Image.createImage(
                        image.getWidth(), image.getHeight());
                  iconImages[idx].getGraphics().drawImage(image, 0, 0, 0);
                  grayscaleImage(iconImages[idx], 0x1000);
               } else iconImages[idx] = Image.createImage(
                     imageData[idx], 0, imageData[idx].length);
            }
            Resources.closePack();
            break;
         case 9:
            Resources.openPack("/5");
            break;
         case 10:
            // The old sprite is dropped and a collection requested before loadSprite, so the old
            // one need not stay in memory while the new one loads.
            uiSprites[0] = null;
            System.gc();
            loadSprite(0, 0);
            uiSprites[0].cacheImages(1, 0, -1, -1);

            uiSprites[0].cacheImages(0, 0, -1, -1);

            uiSprites[0].cacheImages(2, 0, -1, -1);

            uiSprites[0].clearPixelData();
            break;
         case 11:
            uiSprites[1] = null;
            System.gc();
            loadSprite(1, 1);
            uiSprites[1].cacheImages(1, 0, -1, -1);

            uiSprites[1].cacheImages(0, 0, -1, -1);

            uiSprites[1].cacheImages(2, 0, -1, -1);

            uiSprites[1].cacheImages(3, 0, -1, -1);

            uiSprites[1].cacheImages(4, 0, -1, -1);

            uiSprites[1].clearPixelData();
            break;
         case 12:
            uiSprites[2] = null;
            System.gc();
            loadSprite(2, 2);
            uiSprites[2].cacheImages(1, 0, -1, -1);

            uiSprites[2].cacheImages(0, 0, -1, -1);

            uiSprites[2].cacheImages(2, 0, -1, -1);

            uiSprites[2].clearPixelData();
            break;
         case 13:
            loadSprite(3, 3);
            uiSprites[3].cacheImages(0, 0, -1, -1);

            uiSprites[3].cacheImages(1, 0, -1, -1);

            uiSprites[3].clearPixelData();
            break;
         case 14:
            // loadIndex starts at 0 here for the per-car loop in case 16. Case 15 has no entry and
            // simply passes through.
            loadIndex = 0;
            sprites[9] = loadSprite(9, false, 8, 21);
            break;
         case 16:
            if (loadIndex < carCount) {
               // A kind of -1 means no sprite is loaded for that car, but the slot still counts
               // toward carCount.
               if (actorKinds[loadIndex] != -1) {
                  initSprite(actorKinds[loadIndex], false);
               }
               phaseIndex--;
               loadIndex++;
               break;
            }
            loadIndex = 0;
            break;
         case 17:
            // Loads GameData.extraSpriteCount sprites, one per call, starting at index 24.
            if (loadIndex < GameData.extraSpriteCount) {
               initSprite(24 + loadIndex, false);
               loadIndex++;
               phaseIndex--;
               break;
            }
            loadIndex = 0;
            break;
         case 18:
            initSprite(28, true);
            break;
         case 19:
            initSprite(29, true);
            break;
         case 20:
            initSprite(30, true);
            initSprite(31, true);
            break;
         case 21: {
            if (loadIndex < carCount) {
               initSprite(unitStats[loadIndex][2], false);
               loadIndex++;
               phaseIndex--;
               break;
            }
            // After the per-car loop, the sprite for the unit in playerSetup[0] is ensured with that
            // unit's first route entry.
            byte unit;
            ensureCarFrames(unit = playerSetup[0], carOptions[unit][0]);
            loadIndex = 0;
            break;
         }
         case 22:
            initSprite(39, true);
            break;
         case 23:
            initSprite(40, false);
            initSprite(41, true);
            break;
         case 24:
            initSprite(42, false);
            break;
         case 25:
            initSprite(27, true);
            Resources.closePack();
            break;
         case 31: {
            Resources.openPack("/1");
            loadLevelData(5);
            // Starts at 0, so negative entries never raise the size.
            byte largest = 0;
            for (int idx = 0; idx < 9; idx++) {
               if (largest < optionCounts[idx]) {
                  largest = optionCounts[idx];
               }
            }
            // The item arrays must fit the largest of these counts, with a floor of 9. For
            // example, largest 6, carCount 8 and chapterCount 12 gives 12.
            int size = Math.max(Math.max(Math.max(largest, carCount), cellCount), 9);
            itemYPositions = new byte[size];
            itemCount = 0;
            itemValues = new int[size];
            Resources.closePack();
            break;
         }
         case 32: {
            curveData = new byte[cellCount][][];
            sectionData = new int[cellCount][][];
            Resources.openPack("/2");
            for (int chapter = 0; chapter < cellCount; chapter++) {
               Resources.selectEntry(chapterInfo[chapter][0]);
               // Each chapter entry begins with its section count. The reads below must follow the
               // stored field order, which differs from the index order in data.
               int sectionCount = Resources.readByte();
               curveData[chapter] = new byte[sectionCount][32];
               sectionData[chapter] = new int[sectionCount][10];
               for (int section = 0; section < sectionCount; section++) {
                  int[] data = sectionData[chapter][section];
                  data[0] = Resources.readByte();
                  data[6] = Resources.readShort();
                  data[7] = Resources.readShort();
                  data[8] = Resources.readShort();
                  data[1] = Resources.readByte();
                  data[9] = Resources.readByte();
                  data[2] = Resources.readByte();
                  data[3] = Resources.readShort();
                  data[4] = Resources.readByte();
                  data[5] = Resources.readByte();
                  Resources.readBytes(curveData[chapter][section], 0, 32);
                  // Skips a counted block of 5-byte records, then a counted block of 2-byte
                  // values, so the stream is left at the next section.
                  Resources.skip(5 * Resources.readByte());
                  Resources.skip(Resources.readShort() * 2);
                  // types 2 and 3 store these values in thousandths
                  if (data[0] == 3 || data[0] == 2) {
                     data[6] *= 1000;
                     data[7] *= 1000;
                     data[8] *= 1000;
                  }
               }
            }
            Resources.closePack();
            break;
         }
         case 33:
            Resources.openPack("/6");

            Resources.loadSound(0);

            Resources.loadSound(1);
            Resources.loadSound(7);

            Resources.closePack();
            break;
         case 34:
            // Banks 0 and 1 were loaded in case 33; stateAfterLoad decides which of them is selected.
            Resources.playMusic(stateAfterLoad == 35 ? 1 : 0, 0);
            applyVolume();
            break;
         case 35:
            maxBid = levelIndex(gold);
            break;
         case 37:
            updateLevel();
            break;
         case 39:
            // Returns without advancing, so further calls keep returning true until phaseIndex is
            // reset.
            return true;
         default:
            break;
      }
      phaseIndex++;
      return false;
   }
   /**
    * Releases what runLoadStep built. The sprite at GameData.bonusItems[mode][1] is kept, and a
    * negative playerSetup[4] maps to mode 1. The same rule appears in runSecondaryLoadStep and
    * releaseResources, so all three agree on which sprite survives.
    */
   private static void unloadStage() throws Exception {
      backBufferImage = null;
      backBuffer = null;
      byte mode = playerSetup[4] < 0 ? 1 : playerSetup[4];
      int keepIndex = GameData.bonusItems[mode][1];
      for (int idx = 0; idx < 43; idx++) {
         if (idx != keepIndex) clearSprite(idx);
      }
      // Playback on channel 0 is stopped and reset before banks 0, 1 and 7, which case 33 loaded,
      // are unloaded.
      Resources.stopSound(0);
      Resources.resetChannel(0);
      Resources.unloadSound(0);
      Resources.unloadSound(1);
      Resources.unloadSound(7);
      bonusPercent = null;
      costValues = null;
      categoryFrames = null;
      optionCounts = null;
      optionNames = null;
      pathTable = null;
      bonusTable = null;
      previewCarStats = null;
      carColorMasks = null;
      activePreset = null;
      itemYPositions = null;
      curveData = null;
      sectionData = null;
      sectionOffsets = null;
      releaseSprites();
      Resources.clearCache();
      if (imageData != null) {
         for (int idx = 0; idx < imageData.length; idx++) {
            imageData[idx] = null;
         }
         imageData = null;
      }
      iconImages = null;
      appVersion = null;
      loadingAnimSprite = null;
   }
   // Performs one loading step per call; returns true once every step is done.
   private static boolean runSecondaryLoadStep() throws Exception {
      System.gc();
      switch (phaseIndex) {
         case 1:
            saveRecords();
            neededSprites = new boolean[43];
            Resources.openPack("/3");
            Resources.loadText(1, languageIndex);
            Resources.closePack();
            slotTable = new int[10][3];
            break;
         case 2:
            Resources.openPack("/6");
            // The bank index depends on playerSetup[5], and releaseResources unloads 2 +
            // playerSetup[5]. playerSetup[5] must not change between loading and release, or a
            // different bank is freed.
            Resources.loadSound(2 + playerSetup[5]);

            Resources.loadSound(5);

            Resources.loadSound(6);
            Resources.loadSound(7);
            Resources.closePack();

            Resources.playMusic(2 + playerSetup[5], 0);

            slotSegment = new int[8];
            slotX = new int[9];
            slotZ = new int[9];
            slotY = new int[9];
            slotDirX = new int[8];
            slotDirZ = new int[8];
            slotDirY = new int[8];
            slotScale = new int[9];
            slotClipBottom = new int[8];
            slotClipX = new int[9];
            slotClipWidth = new int[9];
            panelCounts = new short[8];
            actorPanels = new Actor[8][10];
            altPanelCounts = new short[8];
            actorPanelsAlt = new Actor[8][10];
            slotScreenX = new int[9];
            slotRowY = new int[9];
            slotScreenWidth = new int[9];
            bannerImage = Image.createImage(120, 100);
            break;
         case 3:
            // When paused, the chapter comes from countdown and 0 is passed instead of
            // playerSetup[2]. Otherwise playerSetup[1] picks the chapter and playerSetup[2] is passed.
            if (isPaused) {
               loadLevel(chapterInfo[countdown][0], 0);
               break;
            }
            loadLevel(chapterInfo[playerSetup[1]][0], playerSetup[2]);
            break;
         case 5:
            Resources.openPack("/4");
            nearSkyImage = Resources.loadImage(header[0]);
            farSkyImage = Resources.loadImage(header[1]);
            // Scratch buffer for building the backgrounds; it is freed in case 8 once both are
            // built.
            backgroundPixels = new int[1024];
            background = new Image[2];
            roadRowImages = new Image[2][74];
            loadIndex = 0;
            break;
         case 6:
            // Loads header[2] and header[3] over two calls.
            background[loadIndex] = Resources.loadImage(header[2 + loadIndex]);
            loadIndex++;
            if (loadIndex < 2) {
               phaseIndex--;
               break;
            }
            loadIndex = 0;
            break;
         case 7:
            // Builds background 0 and then background 1. loadIndex is left at 2 until case 13
            // resets it.
            buildFrame(loadIndex++);
            if (loadIndex < 2) {
               phaseIndex--;
            }
            break;
         case 8:
            layerWidths = new short[74];
            for (int idx = 0; idx < 74; idx++) {
               if (roadRowImages[0][idx] != null) {
                  // Width per layer; for example, a 96-pixel frame with layerCount 4 gives 24.
                  // layerCount must be nonzero or the integer division throws. Frames left null
                  // keep a spacing of 0.
                  layerWidths[idx] = (short) (roadRowImages[0][idx].getWidth()
                        / layerCount);
               }
            }
            // Cases 5 and 6 have used every header entry, so header is dropped here.
            header = null;
            backgroundPixels = null;
            System.gc();
            break;
         case 9:
            Resources.closePack();
            break;
         case 10:
            prepareTiles(false);
            break;
         case 11:
            markSpriteNeeded(6);
            markSpriteNeeded(8);
            markSpriteNeeded(7);
            break;
         case 12:
            markSpriteNeeded(22);
            markSpriteNeeded(41);
            markSpriteNeeded(23);
            break;
         case 13:
            player = new Actor(0);
            playerSlot = loadActor(unitStats[playerSetup[0]][0], player);
            markSpriteNeeded(playerSlot);
            // Sprite 9 is needed only when the player is not standalone; in the standalone case
            // case 18 skips case 19, the only step here that reads sprites[9].
            if (!player.standalone) {
               markSpriteNeeded(9);
            }
            entities = new Actor[2];
            for (int idx = 0; idx < 2; idx++) {
               entities[idx] = new Actor(4);
            }

            // In game modes 2 and 3, trafficActor, rivalActor, policeActor and roadblockActor are never
            // created and stay null. Later steps repeat the same mode test, and releaseResources
            // checks each one for null.
            if (gameMode != 2 &&
                  gameMode != 3) {
               markSpriteNeeded(5);
               trafficActor = new Actor(2);
               trafficActor.stats = new short[12];
               trafficActor.stats[6] = 120;
               trafficActor.stats[9] = 200;
            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               rivalActor = new Actor(1);
               rivalActor.copyFrom(player);
               // Integer halving truncates, so 7 becomes 3.
               rivalActor.stats[9] /= 2;
            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               policeActor = new Actor(3);
               loadActor(7, policeActor);
               policeActor.stats[9] /= 2;
               markSpriteNeeded(10);
            }
            helicopterActor = new Actor(5);
            markSpriteNeeded(4);
            if (gameMode != 2 &&
                  gameMode != 3) {
               roadblockActor = new Actor(6);
               roadblockActor.stats = new short[12];
               roadblockActor.stats[6] = 200;
               roadblockActor.stats[9] = 200;
               markSpriteNeeded(19);
            }
            System.gc();
            if (gameMode != 2 &&
                  gameMode != 3) {
               markSpriteNeeded(19);
            }
            markSpriteNeeded(3);
            loadIndex = 0;
            Resources.openPack("/5");
            break;
         case 14:
            // skip sprites that were not marked as needed
            while (loadIndex < 43 && !neededSprites[loadIndex]) {
               loadIndex++;
            }
            // Loads the next flagged sprite on each call. After the last one it closes pack "/5",
            // which case 13 opened.
            if (loadIndex < 43) {
               initSprite(loadIndex, false);
               loadIndex++;
               phaseIndex--;
               break;
            }
            loadIndex = 0;
            Resources.closePack();
            break;
         case 15:
            // Every entry in the first color set of sprites[7] with a nonzero alpha byte becomes
            // shadowColor. This runs before prepare so the prepared images use the new color. Fully
            // transparent entries are left alone.
            for (int idx = 0; idx < sprites[7].colorTables[0].length; idx++) {
               if ((sprites[7].colorTables[0][idx] & 0xFF000000) !=
                     0) {
                  sprites[7].colorTables[0][idx] = shadowColor;
               }

            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               sprites[10].cacheImages(0, 0, -1, -1);

               sprites[10].clearPixelData();
            }
            sprites[6].cacheImages(0, 0, -1, -1);

            sprites[6].clearPixelData();
            sprites[8].cacheImages(0, 0, -1, -1);

            sprites[8].clearPixelData();
            sprites[7].cacheImages(0, 0, -1, -1);

            sprites[7].clearPixelData();
            break;
         case 16: {
            sprites[4].cacheImages(0, 0, -1, -1);

            sprites[4].clearPixelData();
            sprites[22].cacheImages(0, 0, -1, -1);

            sprites[22].clearPixelData();
            sprites[41].cacheImages(0, 0, -1, -1);

            sprites[41].clearPixelData();
            sprites[23].cacheImages(0, 0, -1, -1);

            sprites[23].clearPixelData();

            // Same mode rule as unloadStage and releaseResources; this is the sprite those methods
            // keep.
            byte mode = playerSetup[4] < 0 ? 1 : playerSetup[4];
            int keepIndex = GameData.bonusItems[mode][1];
            sprites[keepIndex].cacheImages(0, 0, -1, -1);

            sprites[keepIndex].clearPixelData();
            break;
         }
         case 17:
            uiSprites[3] = sprites[3];

            uiSprites[3].setCharMap(glyphMap);

            uiSprites[3].setMetrics(fontMetrics[3]);

            uiSprites[3].cacheImages(0, 0, -1, -1);

            uiSprites[3].cacheImages(1, 0, -1, -1);

            hudSprite = sprites[22];
            // These static references are cleared again in releaseResources.
            Actor.carSprite = sprites[playerSlot];
            Actor.policeSprite = sprites[10];
            Actor.flameSprite = sprites[6];
            Actor.particleSprite = sprites[8];
            Actor.shadowSprite = sprites[7];
            Actor.helicopterSprite = sprites[4];
            break;
         case 18:
            if (gameMode != 2 &&
                  gameMode != 3) {
               int pick;
               // pick a random variant that differs from the current route
               if ((pick = Resources.randomInt(0, player.variantCount)) == carOptions[playerSetup[0]][0]) {
                  // With variantCount 1 the wrap yields 0 again, so the pick can still equal the
                  // route.
                  pick = (pick + 1) % player.variantCount;
               }
               sprites[playerSlot].setPalette(pick);
               int bodyFrame = sprites[playerSlot].frameAt(2, 0);
               buildSpriteFrames(0, playerSlot, bodyFrame, -1, -1, 4);
               int headFrame = sprites[playerSlot].frameAt(1, 0);
               if (player.standalone) {
                  buildSpriteFrames(1, playerSlot, headFrame, -1, -1, 1);
               } else {
                  sprites[9].setPalette(0);

                  buildSpriteFrames(1, playerSlot, headFrame, 9,
                        sprites[9].frameAt(player.stats[10], 0), 1);
               }
            }
            // Standalone players skip case 19. The extra increment plus the normal one moves
            // phaseIndex from 18 straight to 20, and case 19 is the step that uses sprites[9].
            if (player.standalone) {
               phaseIndex++;
               break;
            }
            loadIndex = 0;
            break;
         case 19: {
            Sprite sprite = sprites[9];
            byte route = carOptions[playerSetup[0]][1];
            // Two passes over two calls: the first uses params[10], the second params[11].
            short valueKey = loadIndex == 0 ? player.stats[10] :
                  player.stats[11];
            for (int step = 0; step < sprite.getModuleType(valueKey); step++) {
               int group = sprite.frameAt(valueKey, step);
               sprite.loadFrameImages(route, group);
            }
            loadIndex++;
            if (loadIndex < 2) {
               phaseIndex--;
               break;
            }
            sprite.clearPixelData();
            sprite.setPalette(route);

            Actor.driverSprite = sprite;
            // sprites[9] is cleared right after Actor.driverSprite takes the reference.
            clearSprite(9);
            break;
         }
         case 20: {
            Sprite sprite = sprites[playerSlot];
            byte route = carOptions[playerSetup[0]][0];
            sprite.setPalette(route);

            sprite.cacheImages(route,
                  0, -1, -1);

            sprite.clearPixelData();
            break;
         }
         case 22:
            if (gameMode != 2 &&
                  gameMode != 3) {
               buildSpriteFrames(3, 5, 2, -1, -1, 3);
               buildSpriteFrames(2, 5, 1, -1, -1, 3);
               // Runs only in modes other than 2 and 3, matching where case 13 calls markSpriteNeeded(5).
               clearSprite(5);
            }
            System.gc();
            break;
         case 23:
            buildSpriteFrames(5, 7, 1, -1, -1, 1);
            prepareTiles(true);
            break;
         case 24:
            if (gameMode != 2 &&
                  gameMode != 3) {
               Sprite sprite;
               (sprite = sprites[19]).cacheImages(0, 0, -1, -1);

               sprite.clearPixelData();
               buildSpriteFrames(4, 19, 0, -1, -1, 3);
               // Only rows 3 and 4 of the current palette are kept. For example, with imageCount
               // 7, rows 0, 1, 2, 5 and 6 are set to null.
               for (int row = 0; row < sprite.frameCount; row++) {
                  if (row < 3 || row > 4) {
                     sprite.images[sprite.getPalette()][row] =
                           null;
                  }
               }
            }
            break;
         case 25:
            applyStatsToCar(player, savedCarStats);
            break;
         case 26:
            goalBannerImage = Image.createImage(191, 26);
            hudGraphics = goalBannerImage.getGraphics();

            popupRewards = new int[1];
            popupTimers = new int[1];
            popupFlags = new boolean[1];

            resetRace();
            break;
         case 27:
            // Only the loading steps read neededSprites, so it is dropped before the final step.
            neededSprites = null;
            break;
         case 28:
            return true;
         default:
            break;
      }
      phaseIndex++;
      return false;
   }
   /**
    * Releases what runSecondaryLoadStep built. Each actor is released before its field is nulled,
    * and fields that may never have been set are checked for null first.
    */
   private static void releaseResources() throws Exception {
      header = null;
      bannerImage = null;
      Resources.stopSound(0);
      Resources.resetChannel(0);
      // Must use the same playerSetup[5] as case 2 of runSecondaryLoadStep.
      Resources.unloadSound(2 + playerSetup[5]);
      Resources.unloadSound(5);
      Resources.unloadSound(6);
      Resources.unloadSound(7);

      slotSegment = null;
      slotX = null;
      slotZ = null;
      slotY = null;
      slotDirX = null;
      slotDirZ = null;
      slotDirY = null;
      slotScale = null;
      slotClipBottom = null;
      slotClipX = null;
      slotClipWidth = null;
      panelCounts = null;
      altPanelCounts = null;
      weatherKeys = null;
      if (actorPanels != null) {
         for (int idx = 0; idx < actorPanels.length; idx++) {
            actorPanels[idx] = null;
         }
         actorPanels = null;
      }
      if (actorPanelsAlt != null) {
         for (int idx = 0; idx < actorPanelsAlt.length; idx++) {
            actorPanelsAlt[idx] = null;
         }
         actorPanelsAlt = null;
      }
      slotScreenX = null;
      slotRowY = null;
      slotScreenWidth = null;
      nearSkyImage = null;
      farSkyImage = null;
      segmentDelta = null;
      segmentAngles = null;
      segmentFlags = null;
      boxColors = null;
      boxWidths = null;
      boxHeights = null;
      effectOffsets = null;
      effectValues = null;
      layerWidths = null;
      if (effectSprites != null) {
         for (int idx = 0; idx < effectSprites.length; idx++) {
            effectSprites[idx] = null;
         }
         effectSprites = null;
      }
      if (contactSprites != null) {
         for (int idx = 0; idx < contactSprites.length; idx++) {
            contactSprites[idx] = null;
         }
         contactSprites = null;
      }
      effectBytes = null;
      objectLaterals = null;
      tileFlags = null;
      collisionMap = null;
      if (roadRowImages != null) {
         for (int idx = 0; idx < roadRowImages.length; idx++) {
            if (roadRowImages[idx] != null) {
               for (int sub = 0; sub < roadRowImages[idx].length;
                    sub++) {
                  roadRowImages[idx][sub] = null;
               }
            }
            roadRowImages[idx] = null;
         }
         roadRowImages = null;
      }
      shapeCommandCounts = null;
      animationIndex = null;
      if (shapeCommands != null) {
         for (int idx = 0; idx < shapeCommands.length; idx++) {
            if (shapeCommands[idx] != null) {
               for (int sub = 0; sub < shapeCommands[idx].length;
                    sub++) {
                  shapeCommands[idx][sub] = null;
               }
               shapeCommands[idx] =
                     null;
            }
         }
         shapeCommands = null;
      }
      cacheA = null;
      cacheB = null;
      cacheC = null;
      Actor.carSprite = null;
      Actor.driverSprite = null;
      Actor.policeSprite = null;
      Actor.flameSprite = null;
      Actor.particleSprite = null;
      Actor.shadowSprite = null;
      Actor.helicopterSprite = null;
      hudSprite = null;
      if (player != null) {
         player.release();
         player = null;
      }
      if (roadblockActor != null) {
         roadblockActor.release();
         roadblockActor = null;
      }
      if (helicopterActor != null) {
         helicopterActor.release();
         helicopterActor = null;
      }
      if (policeActor != null) {
         policeActor.release();
         policeActor = null;
      }
      if (trafficActor != null) {
         trafficActor.release();
         trafficActor = null;
      }
      if (rivalActor != null) {
         rivalActor.release();
         rivalActor = null;
      }
      if (entities != null) {
         for (int idx = 0; idx < entities.length;
              idx++) {
            if (entities[idx] != null) {
               entities[idx].release();
               entities[idx] = null;
            }
         }
         entities = null;
      }
      if (Actor.opponentMotion != null) {
         for (int idx = 0; idx < Actor.opponentMotion.length; idx++) {
            Actor.opponentMotion[idx] = null;
         }
         Actor.opponentMotion = null;
      }
      popupRewards = null;
      popupTimers = null;
      popupFlags = null;
      if (frameOffsets != null) {
         for (int idx = 0; idx < frameOffsets.length; idx++) {
            frameOffsets[idx] =
                  null;
         }
         frameOffsets = null;
      }
      if (frameImages != null) {
         for (int idx = 0; idx < frameImages.length; idx++) {
            frameImages[idx] = null;
         }
         frameImages = null;
      }
      if (frameColors != null) {
         for (int idx = 0; idx < frameColors.length; idx++) {
            frameColors[idx] = null;
         }
         frameColors = null;
      }
      goalBannerImage = null;
      hudGraphics = null;
      Actor.carPositions = null;
      Actor.placeOrder = null;
      Resources.clearCache();
      // Same keepIndex rule as unloadStage, so this sprite survives both unloads.
      byte mode = playerSetup[4] < 0 ? 1 : playerSetup[4];
      int keepIndex = GameData.bonusItems[mode][1];
      for (int idx = 0; idx < 43; idx++) {
         if (idx != keepIndex) clearSprite(idx);
      }
      decorScale = null;
      decorFlags = null;
      decorColors = null;
      Actor.opponentLanes = null;

      releaseSprites();
      System.gc();
   }
    // Screen layout constants
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 304;
    static final int HEADER_BOTTOM = 54;
    static final int FOOTER_TOP = 273;
    static final int GAME_AREA_TOP = 54;
    static final int GAME_AREA_BOTTOM = 273;
    static int[] scores;
    static boolean metric;
    static int lastDrawnTarget;
    static int lastDrawnValue;
    static int angle;
    static int drawnAngle;
    static boolean messageScreenShown;
    private static void loadImages() throws Exception {
        if (imageData != null) {
            // The previous image set is dropped before a new one is loaded.
            for (int index = 0; index < 6; index++) {
                imageData[index] = null;
            }
            imageData = null;
        }
        if (iconImages != null) {
            for (int index = 0; index < 6; index++) {
                iconImages[index] = null;
            }
            iconImages = null;
        }
        // Six resources, 27 to 32, are read from pack "/4", and the pack is closed afterwards.
        Resources.openPack("/4");
        imageData = new byte[6][];
        for (int index = 0; index < 6; index++) {
            imageData[index] = Resources.readEntry(27 + index);
        }
        if (iconImages == null) {
            iconImages = new Image[6];
        }
        for (int index = 0; index < 6; index++) {
            // A zero first flag gives a grayscale copy. The decoded image is drawn into one from
            // createImage(width, height), since only such images are mutable.
            if (cellFlags[index][0] == 0) {
                if (iconImages[index] == null) {
                    Image image = Image.createImage(imageData[index], 0, imageData[index].length);
                    iconImages[index] = Image.createImage(image.getWidth(), image.getHeight());
                    iconImages[index].getGraphics().drawImage(image, 0, 0, 0);
                    grayscaleImage(iconImages[index], 4096);
                }
            } else if (iconImages[index] == null) {
                iconImages[index] = Image.createImage(imageData[index], 0, imageData[index].length);
            }
        }
        Resources.closePack();
    }
    // A new shake replaces the running one only if it is at least as strong
    static void startShake(int duration, int dx, int dy, int speed) {
        if (animRemaining <= 0 || animSpeed <= speed) {
            animDuration = duration;
            animDx = dx;
            animDy = dy;
            animSpeed = speed;
            animSign = 1;
            animRemaining = duration;
        }
    }
    private static void resetView() {
        animRemaining = 0;
        setViewOffset(0, 0);
    }
    // Flips the view offset every step, fading it out with the time left
    private static void stepShake(int elapsed) throws Exception {
        // No shake while the message screen or the intro is shown; the offset stays where it is.
        if (messageScreenShown) {
            return;
        }
        if (raceFinished) {
            return;
        }
        if (animRemaining > 0) {
            // Fixed point with 4096 as 1.0. Duration 1000, remaining 500 and speed 2 give
            // 500*2*4096/1000 = 4096, so the full dx and dy are applied; speed also scales the
            // amplitude.
            int progress = (animRemaining * animSpeed << 12) / animDuration;
            setViewOffset((animDx * progress >> 12) * animSign, (animDy * progress >> 12) * animSign);
            // Alternating the sign each step makes the view jump to both sides of rest.
            animSign = -animSign;
            animRemaining -= elapsed;
            if (animRemaining <= 0) {
                // Snap back to rest so no leftover offset remains once the shake ends.
                setViewOffset(0, 0);
                return;
            }
        }
    }
    /**
     * Graphics.translate adds to the current origin, so only the difference from the stored offset
     * is passed. camX and camY must always match the offset actually applied, or later clips land
     * in the wrong place.
     */
    private static void setViewOffset(int newX, int newY) {
        graphics.translate(newX - camX, newY - camY);
        camX = newX;
        camY = newY;
    }
    private static void clipToGameArea() {
        // This is the area between header and footer, from 54 to 273 (219 pixels high).
        setClipRect(0, GAME_AREA_TOP, SCREEN_WIDTH, GAME_AREA_BOTTOM - GAME_AREA_TOP);
    }
    /**
     * Arguments are screen coordinates. Subtracting the view offset cancels the translation, so
     * clips do not shake with the view.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x - camX, y - camY, width, height);
    }
    /**
     * Uses the same screen-to-translated conversion as setClipRect, but narrows the current clip
     * instead of replacing it.
     */
    private static void intersectClip(int x, int y, int width, int height) {
        graphics.clipRect(x - camX, y - camY, width, height);
    }
    private static void drawHud() throws Exception {
        int mask;
        setViewOffset(0, 0);
        if (introProgress < 3276 && playerSetup[4] == 0) {
            if (nitroLevel < nitroLevel) {
                uiSprites[3].setPalette(0);
                drawString(wrapText(Resources.getString(95), 3, 160), 3, SCREEN_WIDTH / 2, 135, 17);
            }
            int introY = 140 + 100 * introProgress / 3276;
            // introY moves from 140 at progress 0 to 240 at 3276.
            sprites[GameData.bonusItems[0][1]].paintSpriteAt(graphics, 0, introY, 304, 0);
        }
        if (countdown2 > 0) {
            hudSprite.paintSpriteAt(graphics, 20, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0);
        }
        if (raceFinished) {
            drawFinishScreen();
            drawFooter();
        } else if (messageScreenShown) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawMessageBox(Resources.getBytes(messageId), 276, 17);
            lastDrawnValue = 4096;
            lastDrawnTarget = 0;
        } else {
            // One HUD group is drawn per frame. The group bit rotates through bits 0 to 5 with
            // renderedFrames, and each section below tests its own group together with bit 64.
            mask = 1 << renderedFrames % 6;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (needsRedraw) {
                // These values make drawNitroBar see a change and repaint the whole bar.
                lastDrawnValue = 4096;
                lastDrawnTarget = 0;
                // Bit 64 is part of every group test (0x41, 0x42, 0x44, 0x48, 0x50, 0x60), so a
                // full redraw lets every dirty section draw this frame.
                mask |= 64;
                graphics.setColor(colorA);
                fillRectClipped(0, 0, SCREEN_WIDTH, HEADER_BOTTOM);
                graphics.setColor(accentColor);
                fillRectClipped(0, FOOTER_TOP, SCREEN_WIDTH, SCREEN_HEIGHT - FOOTER_TOP);
                if (gameMode == 0 || gameMode == 1) {
                    uiSprites[3].setPalette(0);
                    uiSprites[3].paintSpriteAt(graphics, 134, 132, 16, 0);
                }
                drawFooter();
                int flagsBase;
                int flagBits;
                if (gameMode == 3 || gameMode == 2) {
                    flagsBase = dirtyFlags;
                    // 80072 sets bits 8, 64, 128, 2048, 4096, 8192 and 65536, so the time panels
                    // are drawn instead of rank and lap count.
                    flagBits = 80072;
                } else {
                    flagsBase = dirtyFlags;
                    // 65784 sets bits 8, 16, 32, 64, 128 and 65536.
                    flagBits = 65784;
                }
                dirtyFlags = flagsBase | flagBits;
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 4;
                }
                if (messageTimer > 0 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 1;
                }
                if ((dirtyFlags & 16) != 0) {
                    uiSprites[3].setPalette(0);
                    drawString("/", 3, 34, 3, 17);
                }
                uiSprites[3].setPalette(0);
                int labelX;
                int lapX;
                if (gameMode == 2 || gameMode == 3) {
                    labelX = 3;
                    lapX = 9;
                } else {
                    labelX = 60;
                    lapX = 69;
                }
                drawStringId(24, 3, labelX, 5, 20);
                drawString(new StringBuffer().append("/").append(lapCount).toString(), 3, lapX, 20, 20);
            }
            if (dirtyFlags != 0) {
                graphics.setColor(colorA);
                if ((mask & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        uiSprites[3].setPalette(0);
                        uiSprites[3].paintSpriteAt(graphics, 134, 132, 16, 0);
                        dirtyFlags &= ~2;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        int barWidth;
                        // The bar fills over 250 frames, so 125 frames give 104*125/250 = 52
                        // pixels. At zero nothing is drawn.
                        if ((barWidth = impactScore * 104 / 250) > 0) {
                            // Clipping to the fill width draws only the left part of the palette-1
                            // frame over the palette-0 one.
                            setClipRect(132, 0, barWidth, HEADER_BOTTOM);
                            uiSprites[3].setPalette(1);
                            uiSprites[3].paintSpriteAt(graphics, 134, 132, 16, 0);
                            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            uiSprites[3].setPalette(0);
                        }
                        dirtyFlags &= ~4;
                    }
                }
                if (((dirtyFlags & 8) != 0) && (mask & 0x44) != 0) {
                    // The lap shown is kept within 1 to lapCount, so lap 0 or a lap past the last
                    // still shows a valid number.
                    int shownLap = Math.min(Math.max(player.lap, 1), lapCount);
                    uiSprites[3].setPalette(0);
                    int lapX = 69;
                    if (gameMode == 3 || gameMode == 2) {
                        lapX = 9;
                    }
                    // The digit is right-anchored at lapX (anchor 24 is RIGHT|TOP), so the 7
                    // pixels left of it are cleared first.
                    fillRectClipped(lapX - 7, 20, 7, 9);
                    drawString(new StringBuffer().append("").append(shownLap).toString(), 3, lapX, 20, 24);
                    dirtyFlags &= ~8;
                }
                if ((gameMode != 3 && gameMode != 2) && ((dirtyFlags & 16) != 0) && (mask & 0x48) != 0) {
                    fillRectClipped(1, 3, 30, 29);
                    int rank;
                    Sprite target;
                    int palette;
                    if (gameMode == 1) {
                        rank = hitCounter;
                        target = uiSprites[3];
                        palette = 0;
                    } else {
                        // Outside mode 1 the rank icon follows difficulty, with palette 1 used
                        // below difficulty 3.
                        rank = difficulty + 1;
                        if (difficulty < 3) {
                            target = uiSprites[3];
                            palette = 1;
                        } else {
                            target = uiSprites[3];
                            palette = 0;
                        }
                    }
                    target.setPalette(palette);
                    uiSprites[3].paintSpriteAt(graphics, 135 + rank, 1, 3, 0);
                    dirtyFlags &= ~16;
                }
                if ((gameMode != 3 && gameMode != 2) && ((dirtyFlags & 32) != 0) && (mask & 0x48) != 0) {
                    // In mode 1 the shown number equals scores[0], since one is added back when
                    // drawing.
                    int lapNumber = gameMode == 1 ? scores[0] - 1 : rivalsLeft;
                    fillRectClipped(39, 3, 12, 9);
                    uiSprites[3].setPalette(0);
                    drawString(new StringBuffer().append("").append(lapNumber + 1).toString(), 3, 39, 3, 20);
                    dirtyFlags &= ~32;
                }
                if (((dirtyFlags & 64) != 0) && (mask & 0x50) != 0) {
                    fillRectClipped(168, 0, 70, 12);
                    uiSprites[3].setPalette(1);
                    drawNumber(earnings, 109, 0, 3, 238, 0, 24);
                    dirtyFlags &= ~64;
                    uiSprites[3].setPalette(0);
                }
                if ((dirtyFlags & 512) != 0) {
                    dirtyFlags &= -513;
                }
                if ((dirtyFlags & 1024) != 0) {
                    fillRectClipped(0, 34, 30, 20);
                    dirtyFlags &= -1025;
                }
                if ((mask & 0x41) != 0) {
                    if (((dirtyFlags & 128) != 0)) {
                        int msgX;
                        int msgY;
                        int msgW;
                        if (gameMode == 4 || gameMode == 5) {
                            msgX = 0;
                            msgY = 34;
                            msgW = SCREEN_WIDTH;
                        } else {
                            msgX = 30;
                            msgY = 34;
                            msgW = 210;
                        }
                        fillRectClipped(msgX, msgY, msgW, 20);
                        dirtyFlags &= ~128;
                    }
                    if ((dirtyFlags & 1) != 0) {
                        if (messageId != -1) {
                            String message = Resources.getString(messageId);
                            uiSprites[3].measureRange(message, 0, message.length());
                            Sprite.rangeStart = Sprite.rangeEnd = -1;
                            int textWidth = Sprite.textWidth;
                            // The message is centred on the screen. Outside modes 4 and 5 it is
                            // kept right of x = 30, where the message background starts in those
                            // modes.
                            int msgLeft = SCREEN_WIDTH / 2 - (textWidth >> 1);
                            if (gameMode != 4 && gameMode != 5 && msgLeft < 30) {
                                msgLeft = 30;
                            }
                            if (messageId == 89) {
                                int distance = remainingDistance;
                                if (!metric) {
                                    // Converts to the other unit, so 914 becomes 1000.
                                    distance = distance * 1000 / 914;
                                }
                                formatNumber(distance, metric ? 107 : 108, 0);
                                uiSprites[3].measureRange(new String(numberBuffer, "UTF-8"), numberStart, numberEnd);
                                // The message and the unit label are centred together. The message
                                // moves left by half the label width, and the label is drawn right
                                // after it.
                                msgLeft -= Sprite.textWidth >> 1;
                                Sprite.rangeStart = numberStart;
                                Sprite.rangeEnd = numberEnd;
                                drawBytes(numberBuffer, 3, msgLeft + textWidth, 39, 20);
                                // The highlight range is reset so later text is not highlighted.
                                Sprite.rangeStart = -1;
                                Sprite.rangeEnd = -1;
                            }
                            drawStringId(messageId, 3, msgLeft, 39, 20);
                            if (messageId != 89) {
                                Math.min(nitroCount, 3);
                            }
                        }
                        dirtyFlags &= -2;
                    }
                }
                if (player.raceState != -1) {
                    if (((dirtyFlags & 2048) != 0)) {
                        if (gameMode == 3) {
                            int shown;
                            if ((shown = difficulty) > 2) {
                                shown = 2;
                            }
                            uiSprites[3].setPalette(2);
                            drawStringId(67 + shown, 3, SCREEN_WIDTH / 2, 1, 17);
                            drawString(formatTime(scores[shown], 11), 3, SCREEN_WIDTH / 2, 15, 17);
                        } else if (gameMode == 2) {
                            int index;
                            // Mode 2 uses difficulty minus one, floored at 0 and capped at 2, and
                            // reads scores in reverse order (2 - index). Mode 3 reads
                            // scores[shown] directly.
                            if ((index = difficulty > 0 ? difficulty - 1 : difficulty) > 2) {
                                index = 2;
                            }
                            uiSprites[3].setPalette(2);
                            drawStringId(67 + index, 3, SCREEN_WIDTH / 2, 1, 17);
                            drawString(formatTime(scores[2 - index], 11), 3, SCREEN_WIDTH / 2, 15, 17);
                        }
                        dirtyFlags &= -2049;
                    }
                    if (((dirtyFlags & 4096) != 0)) {
                        uiSprites[3].setPalette(3);
                        if (gameMode == 3) {
                            drawStringId(48, 3, SCREEN_WIDTH / 2, 40, 17);
                            uiSprites[3].setPalette(2);
                            drawStringId(70, 3, 235, 40, 24);
                        } else if (gameMode == 2) {
                            drawStringId(49, 3, SCREEN_WIDTH / 2, 40, 17);
                        }
                        uiSprites[3].setPalette(3);
                        drawString(formatTime(shownRaceTime, 11), 3, SCREEN_WIDTH / 2, 58, 17);
                    }
                    if (((dirtyFlags & 8192) != 0)) {
                        if (gameMode == 3) {
                            if (elapsedSeconds > 0L) {
                                drawString(new StringBuffer().append("+").append(elapsedSeconds).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                drawString("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (penaltyCount > 0) {
                                uiSprites[3].setPalette(0);
                                drawString(new StringBuffer().append("").append(penaltyValue).toString(), 3, SCREEN_WIDTH / 2, 80, 17);
                            }
                            if (playerName != null && nameRedrawsLeft > 0) {
                                uiSprites[3].setPalette(1);
                                drawString(playerName, 3, SCREEN_WIDTH / 2, 120, 17);
                                // nameRedrawsLeft counts the redraws the name still gets, and each
                                // drawn frame uses one.
                                nameRedrawsLeft--;
                            }
                        }
                    }
                }
                if (((dirtyFlags & 65536) != 0) && (mask & 0x60) != 0) {
                    drawNeedle();
                    dirtyFlags &= -65537;
                }
            }
            drawNitroBar();
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if ((gameMode == 0 || gameMode == 1) && impactScore == 250) {
                if (currentState == 47 || currentState == 48 || currentState == 49 || currentState == 51) {
                    Sprite target;
                    int palette;
                    // The palette toggles every 8 ticks, so the full bar blinks in these states.
                    if ((tickCounter >> 3 & 1) == 0) {
                        target = uiSprites[3];
                        palette = 0;
                    } else {
                        target = uiSprites[3];
                        palette = 1;
                    }
                    target.setPalette(palette);
                }
                uiSprites[3].paintSpriteAt(graphics, 134, 132, 16, 0);
            }
            uiSprites[3].setPalette(0);
            if (flashTimer > 0) {
                // flashTimer counts down by frame time. The logo shows on every frame that starts
                // with it positive.
                flashTimer -= frameTime;
                drawBanner(25, 106);
            }
        }
        if (player.raceState == -1) {
            uiSprites[3].setPalette(0);
            drawStringId(50, 3, SCREEN_WIDTH / 2, 40, 17);
            int rowY = 70;
            String text = "";
            // In mode 4 only the heading is drawn, and palette 1 is left selected.
            if (gameMode == 4) {
                uiSprites[3].setPalette(1);
                return;
            }
            for (int row = 0; row < 3; row++) {
                uiSprites[3].setPalette(1);
                drawStringId(67 + row, 3, 110, rowY, 24);
                if (gameMode == 1) {
                    // Scores are listed from index 2 down in modes 1 and 2, and from index 0 up in
                    // mode 3.
                    text = new StringBuffer().append("").append(scores[2 - row]).append(" ").toString();
                } else {
                    if (gameMode == 2) {
                        text = formatTime(scores[2 - row], 11);
                    } else if (gameMode == 3) {
                        text = formatTime(scores[row], 11);
                    }
                }
                drawString(text, 3, 130, rowY, 20);
                rowY += 15;
            }
        }
    }
    private static void updateAngle(int delta) {
        angle = 1024;
        // Actor.gear must be at least 1, since the lower bound is read from gearSpeeds[gear - 1].
        int lowValue = player.gearSpeeds[Actor.gear - 1];
        int highValue = player.gearSpeeds[Actor.gear];
        int gearPosition;
        // This is the speed's place between the gear's bounds, with the whole span worth 512.
        // Bounds 100 and 200 at speed 150 give 256, so angle becomes 1280. The result is clamped
        // to 0..768, and the two bounds must differ.
        if ((gearPosition = (player.speed - lowValue) * 512 / (highValue - lowValue)) > 768) {
            gearPosition = 768;
        } else if (gearPosition < 0) {
            gearPosition = 0;
        }
        angle += gearPosition;
        if (player.speed != player.targetSpeed) {
            // While speed is changing, the needle moves from the last drawn angle toward the new
            // one by delta*5/4096, at most all the way. Delta 410 gives 2050, about half way.
            // Adding tickCounter & 16 makes it tremble by 16 units every 16 ticks.
            angle = drawnAngle + (Math.min(Math.max(delta * 5, 0), 4096) * ((angle & 2047) - drawnAngle) >> 12);
            angle += tickCounter & 16;
        }
    }
    private static void drawFinishScreen() {
        int slide = 0;
        // The timeline counts up as finishTimer falls from 14336. The black bars grow over the
        // first 2048 units, so 1024 gives 20 and 17 pixels. The line then slides 169 pixels over
        // the next 1638.
        int remaining = 14336 - finishTimer;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int topBar;
        int bottomBar;
        if (remaining < 2048) {
            topBar = 40 * remaining / 2048;
            bottomBar = 35 * remaining / 2048;
        } else {
            topBar = 40;
            bottomBar = 35;
            slide = remaining < 3686 ? 169 * (remaining - 2048) / 1638 : 169;
        }
        byte sceneType;
        if ((sceneType = playerSetup[4]) == 1) {
            uiSprites[3].setPalette(0);
            drawString(wrapText(Resources.getString(96), 3, 160), 3, SCREEN_WIDTH / 2, 60, 17);
            sprites[GameData.bonusItems[sceneType][1]].paintSpriteAt(graphics, 0, -20, 304, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, topBar);
        graphics.fillRect(0, SCREEN_HEIGHT - bottomBar, SCREEN_WIDTH, SCREEN_HEIGHT);
        sprites[23].paintSpriteAt(graphics, 0, 0, topBar - 40, 0);
        graphics.setColor(7704471);
        graphics.drawLine(SCREEN_WIDTH, 20, SCREEN_WIDTH - slide, 20);
        uiSprites[0].setPalette(0);
        drawStringId(71, 0, SCREEN_WIDTH / 2, 25 - (40 - topBar), 17);
        if (currentState != 43) {
            uiSprites[3].setPalette(0);
            drawStringId(73, 3, SCREEN_WIDTH / 2, 287 + (35 - bottomBar), 3);
        }
        if (remaining > 2048) {
            if (remaining < 3686) {
                // During the slide the sprite is revealed in step with it, and the looping
                // animation is skipped.
                Actor.drawReveal(sprites[23], 0, 0, 269, remaining - 2048, 3686);
                return;
            }
            int frameCount = sprites[23].getModuleType(1);
            sprites[23].paintFrame(graphics, 1, tickCounter % frameCount, 0, 269, 0);
        }
    }
    private static void drawMessageBox(byte[] text, int y, int anchor) {
        graphics.setColor(0);
        fillRectClipped(0, 0, SCREEN_WIDTH, HEADER_BOTTOM);
        fillRectClipped(0, FOOTER_TOP, SCREEN_WIDTH, SCREEN_HEIGHT - FOOTER_TOP);
        if (text != null && currentState != 43) {
            drawBytes(wrapTextBytes(text, 3, 230), 3, SCREEN_WIDTH / 2, y, anchor);
        }
        drawFooter();
    }
    private static void drawNitroBar() {
        // The bar is redrawn only when its values moved since the last draw.
        if (lastDrawnValue != nitroLevel || lastDrawnTarget != nitroLevel) {
            // Values from 0 to 4096 map to 0 to 91 pixels, so 2048 gives 45, plus a 21-pixel
            // margin. The clip starts at the smaller of the old and new nitroLevel so a shrinking
            // section is repainted.
            setClipRect((Math.min(lastDrawnTarget, nitroLevel) * 91 >> 12) + 21, 289, 103, 12);
            hudSprite.paintSpriteAt(graphics, 6, 21, 303, 0);
            int targetX = (nitroLevel * 91 >> 12) + 21 + 9;
            for (int row = 0; row < 9; row++) {
                graphics.setColor(Config.barColors[0][row]);
                // Each row starts one pixel further left, giving the bar a slanted edge. All rows
                // end at 121 - row.
                graphics.drawLine(targetX - row, 290 + row, 121 - row, 290 + row);
            }
            lastDrawnValue = nitroLevel;
            lastDrawnTarget = nitroLevel;
        }
    }
    private static int drawDialog(int lines, int color, int titleId, int bodyId) {
        // Each line takes 17 pixels, plus one extra line and a 20-pixel margin, and the box is
        // centred. Two lines give a height of 71 with the top at 116.
        int boxHeight = 17 * (lines + 1) + 20;
        int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
        graphics.setColor(color);
        fillRectClipped(0, boxY, SCREEN_WIDTH, boxHeight);
        int barX;
        int barY;
        int barW;
        int barH;
        if (raceFinished) {
            barX = 0;
            barY = GAME_AREA_BOTTOM - 4;
            barW = SCREEN_WIDTH;
            barH = 35;
        } else {
            barX = 0;
            barY = GAME_AREA_BOTTOM;
            barW = SCREEN_WIDTH;
            barH = SCREEN_HEIGHT - FOOTER_TOP;
        }
        fillRectClipped(barX, barY, barW, barH);
        String titleText = null;
        String bodyText = null;
        try {
            if (bodyId >= 0) {
                bodyText = Resources.getString(bodyId);
            }
            if (titleId >= 0) {
                titleText = Resources.getString(titleId);
            }
        } catch (Exception ignored) {
        }
        drawSoftkeyLabelsWithPalette(titleText, bodyText, 0);
        return boxY;
    }
    private static void drawFooter() {
        sprites[41].paintSpriteAt(graphics, 6, 0, 304, 0);
    }
    private static void drawNeedle() {
        if (!needsRedraw) {
            // Outside a full redraw only the gauge area is repainted.
            setClipRect(148, 277, 63, 23);
        }
        hudSprite.paintSpriteAt(graphics, 7, 231, 304, 0);
        if (gameMode == 4) {
            hudSprite.paintSpriteAt(graphics, 8, 231, 304, 0);
        }
        uiSprites[0].setPalette(0);
        drawStringId(metric ? 26 : 27, 0, 190, 297, 20);
        uiSprites[3].setPalette(0);
        drawNumber(scaleValue(player.speed), -1, 0, 3, 182, 289, 24);
        uiSprites[3].setPalette(1);
        drawString(new StringBuffer().append("").append(Actor.gear).toString(), 3, 204, 284, 24);
        // sinTable covers a full turn in 2048 steps with 4096 as 1.0: entry a is the cosine of a,
        // and 512 - a gives its sine. The needle tip is 11 pixels from the pivot near (201, 301).
        int needleX = 201 + (Resources.sinTable[angle & 2047] * 11 >> 12);
        int needleY = 301 + (Resources.sinTable[512 - angle & 2047] * 11 >> 12);
        // Black lines are drawn first, offset by one pixel, as a shadow under the four coloured
        // lines.
        graphics.setColor(0);
        graphics.drawLine(201, 303, needleX, needleY);
        graphics.drawLine(203, 301, needleX, needleY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 301, needleX, needleY);
        graphics.drawLine(201, 302, needleX, needleY);
        graphics.drawLine(202, 301, needleX, needleY);
        graphics.drawLine(202, 302, needleX, needleY);
        // Stores the drawn angle as the starting point for the blending in updateAngle.
        drawnAngle = angle;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    /**
     * Number of road pieces projected per frame. Per-slot arrays are indexed up to MAX_SLOTS, and
     * drawRoad writes index 8 directly.
     */
    static final int MAX_SLOTS = 8;
    /**
     * Near-plane depth. Nearer points are clipped to it before the perspective division.
     */
    static final int NEAR_CLIP_DEPTH = 500;
    static int tickCount;
    static int stateTimer;
    static byte subState;
    static int[] lapRecords;
    static int lastDifficulty;
    static boolean actionPending;
    static int focalLength;
    static int eyeHeight;
    static int camAngle;
    static int currentSeg;
    static int bankBias;
    static int easedPlayerHeight;
    static int curveTotal;
    static int pitchTotal;
    static int horizonY;
    static int cameraHeight;
    static int rankingTime;
    /**
     * Projects MAX_SLOTS pieces ahead of the camera, starting at currentSeg, into screen x, row
     * and width. Results go to slotScreenX, slotRowY and slotScreenWidth, and the perspective
     * scale goes to slotScale.
     */
    private static void projectSegments() throws Exception {
        int farX = 0;
        int farZ = 0;
        int farY = 0;

        int seg = currentSeg;
        int heading = cameraYaw;

        int pitch = segmentAngles[seg] - camAngle;

        int x = -cameraLateral;
        int z = -cameraSegmentPos;

        // sinTable has 2048 steps (& 0x7ff) with values scaled by 4096: entry a is the cosine of a,
        // and index 512 - a gives its sine.
        int y = -eyeHeight - (player.segmentPos * Resources.sinTable[512 - (segmentAngles[player.segment] - camAngle) & 0x7ff] >> 12);
        if (player.segment != currentSeg) {
            y -= Resources.sinTable[512 - (segmentAngles[currentSeg] - camAngle) & 0x7ff] << 10 >> 12;
        }
        y -= easedPlayerHeight;

        int roadWidth = (roadHalfWidth << 1);
        int dz = 0;
        int kk;
        // Each slot records the start of one piece, then steps a quarter of the direction vector
        // to reach its far end.
        for (kk = 0; kk < MAX_SLOTS; kk++) {
            panelCounts[kk] = 0;
            altPanelCounts[kk] = 0;

            int dx = -Resources.sinTable[512 - heading & 0x7ff];
            dz = Resources.sinTable[heading & 0x7ff] * Resources.sinTable[pitch & 0x7ff] >> 12;
            short dy = Resources.sinTable[512 - pitch & 0x7ff];

            slotSegment[kk] = seg;
            slotX[kk] = x;
            slotZ[kk] = z;
            slotY[kk] = y;
            slotDirX[kk] = dx;
            slotDirZ[kk] = dz;
            slotDirY[kk] = dy;

            int ox = x - roadHalfWidth;
            int oz = z;
            int oy = y;

            x += (dx >> 2);
            z += (dz >> 2);
            y += (dy >> 2);

            farX = x - roadHalfWidth;
            farZ = z;
            farY = y;

            // A zero width in slotScreenWidth marks a slot as not projected. drawRoad skips any piece
            // with either end marked this way.
            slotScreenWidth[kk] = 0;
            slotScale[kk] = 0;
            if (farZ >= NEAR_CLIP_DEPTH) {
                // clip the near end of the piece against the near plane
                if (oz < NEAR_CLIP_DEPTH) {
                    // Linear interpolation to depth NEAR_CLIP_DEPTH. With oz 300 and farZ 700, the point
                    // moves (500-300)/(700-300), halfway toward the far end.
                    ox = (farX - ox) * (NEAR_CLIP_DEPTH - oz) / (farZ - oz) + ox;
                    oy = (farY - oy) * (NEAR_CLIP_DEPTH - oz) / (farZ - oz) + oy;
                    oz = NEAR_CLIP_DEPTH;
                }
                // Perspective scale in 12-bit fixed point. oz is at least NEAR_CLIP_DEPTH here, so the
                // division is never by zero.
                int scale = (focalLength << 12) / oz;
                int screenY = horizonY - (oy * scale >> 12);
                int screenX = 120 + (ox * scale >> 12);
                int screenW = roadWidth * scale >> 12;
                // Rounded up to an even row because rows are drawn two pixels high: 37 becomes 38,
                // and 38 stays 38.
                int rowY = screenY + 1 & ~1;

                // The minimum width of 22 keeps the sprite row index in drawRoad at zero or above,
                // and the narrowed piece stays centred.
                if (screenW < 22) {
                    screenX += (screenW - 22) >> 1;
                    screenW = 22;
                } else if (screenW > 608) {
                    int excess = screenW - 608;
                    screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
                    screenW = 608;
                }
                slotScreenX[kk] = screenX;
                slotRowY[kk] = rowY;
                slotScreenWidth[kk] = screenW;
                slotScale[kk] = scale;
            }

            // Segments form a ring of segmentCount. The heading accumulates the delta of the segment
            // just entered.
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            heading += segmentDelta[seg];
            pitch = segmentAngles[seg] - camAngle;
        }

        // Slot MAX_SLOTS holds the far end of the last piece, so every per-slot array needs
        // MAX_SLOTS + 1 entries. It is filled only when that end is past the near plane and dz >
        // 0, and it gets no upper width cap.
        slotScreenWidth[kk] = 0;
        slotScale[kk] = 0;
        if (farZ >= NEAR_CLIP_DEPTH && dz > 0) {
            int scale = (focalLength << 12) / farZ;
            int screenY = horizonY - (farY * scale >> 12);
            int screenX = 120 + (farX * scale >> 12);
            int screenW = roadWidth * scale >> 12;
            int rowY = screenY + 1 & ~1;

            slotX[kk] = x;
            slotZ[kk] = z;
            slotY[kk] = y;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            slotScreenX[kk] = screenX;
            slotRowY[kk] = rowY;
            slotScreenWidth[kk] = screenW;
            slotScale[kk] = scale;
        }
    }
    /**
     * Draws the pieces projected for this frame between rows 54 and 273, keeping a horizontal
     * window x1..x2 that side fills narrow.
     */
    private static void drawRoad() {
        int lastCutLeft = 0, lastCutRight = 0;
        int decorLeft = 0, decorRight = 0;
        boolean inRun = false;
        boolean leftSide = false;
        boolean rightSide = false;

        int seg = currentSeg;
        // Rows 54 to 273 form the game area. Pieces are drawn nearest first, and clipBottom rises
        // as nearer ground is drawn.
        clipBottom = GAME_AREA_BOTTOM;
        int clipRow = clipBottom;

        int x1 = 0 - camX;
        int windowW = 240 - 0;

        int x2 = x1 + windowW;
        graphics.setColor(16711680);

        clipToGameArea();
        for (int kk = 0; kk < MAX_SLOTS; kk++) {
            int leftFilled = 0;
            int rightFilled = 0;
            // When either end is not projected, the piece is skipped, but the segment index still
            // advances so later pieces keep their own styles.
            if (slotScreenWidth[kk] == 0 || slotScreenWidth[kk + 1] == 0) {
                seg++;
                if (seg >= segmentCount) {
                    seg = 0;
                }
            } else {
                slotClipBottom[kk] = clipRow;
                slotClipX[kk] = x1;
                slotClipWidth[kk] = windowW;
                int ax = slotScreenX[kk];
                int ay = slotRowY[kk];
                int aw = slotScreenWidth[kk];
                int bx = slotScreenX[kk + 1];
                int by = slotRowY[kk + 1];
                int bw = slotScreenWidth[kk + 1];
                // Bits 2-3 and 4-5 give how many of layerCount equal strips are cut from the left
                // and from the right. With aw 120, layerCount 4, cutLeft 1 and cutRight 1, this
                // gives cutAx = ax + 30 and cutAw = 60.
                int cutLeft = (segmentFlags[seg] >> 2) & 3;
                int cutRight = (segmentFlags[seg] >> 4) & 3;
                int cutAx = ax;
                int cutBx = bx;
                int cutAw = aw;
                int cutBw = bw;
                if (cutLeft > 0 || cutRight > 0) {
                    // When all strips are cut, the piece collapses to a zero-width line at its
                    // centre.
                    if (cutLeft + cutRight >= layerCount) {
                        cutAw = cutBw = 0;
                        cutAx = ax + (aw >> 1);
                        cutBx = bx + (bw >> 1);
                    } else {
                        int stripA = aw / layerCount;
                        int stripB = bw / layerCount;
                        int leftCutA = stripA * cutLeft;
                        int leftCutB = stripB * cutLeft;
                        cutAx = ax + leftCutA;
                        cutAw = aw - (leftCutA + stripA * cutRight);
                        cutBx = bx + leftCutB;
                        cutBw = bw - (leftCutB + stripB * cutRight);
                    }
                }
                // A change in the cut strips ends the current run, so side flags are read again on
                // the next styled piece.
                if (cutLeft != lastCutLeft || cutRight != lastCutRight) {
                    inRun = false;
                }
                lastCutLeft = cutLeft;
                lastCutRight = cutRight;
                byte flag = collisionMap[seg];
                if (ay >= GAME_AREA_TOP && by <= GAME_AREA_BOTTOM) {
                    // Fog weight runs from 0 at fogStart up to 256 at depth 8192. With fogStart
                    // 4096, depth 6144 gives 128.
                    int fogWeight = slotZ[kk] > fogStart
                            ? ((slotZ[kk] - fogStart) << 8) / (8192 - fogStart) : 0;
                    // Top bits 0x80: fill the sides from row 54 to clipBottom and narrow the
                    // x1..x2 window to what stays visible.
                    if ((flag & 0xc0) == 0x80) {
                        if (!inRun) {
                            leftSide = (flag & 1) != 0;
                            rightSide = (flag & 2) != 0;
                        }
                        int sideColor = ((seg & 1) != 0) ? oddSideColor : evenSideColor;
                        sideColor = blendColor(fogColor, sideColor, fogWeight);
                        graphics.setColor(sideColor);
                        int bottom = clipBottom;
                        if (leftSide) {
                            int right, left;
                            if (cutAx < cutBx) {
                                right = cutBx;
                                left = cutAx;
                            } else {
                                right = cutAx;
                                left = cutBx;
                                if (cutAx > x1) {
                                    slotClipWidth[kk] += slotClipX[kk] - right;
                                    slotClipX[kk] = right;
                                }
                            }
                            if (right > x2) {
                                right = x2;
                            }
                            if (right > x1) {
                                if (!inRun || kk == 0) {
                                    left = 0 - camX;
                                }
                                if (left < x1) {
                                    left = x1;
                                }
                                graphics.fillRect(left, GAME_AREA_TOP, right - left, bottom - GAME_AREA_TOP);
                                windowW += x1 - right;
                                x1 = right;
                            }
                            leftFilled = 1;
                        }
                        if (rightSide) {
                            int right = cutAx + cutAw;
                            int left;
                            if ((left = cutBx + cutBw) > right) {
                                int tmp = right;
                                right = left;
                                left = tmp;
                                if (tmp < x2) {
                                    slotClipWidth[kk] = left - slotClipX[kk];
                                }
                            }
                            if (left < x1) {
                                left = x1;
                            }
                            if (left < x2) {
                                if (!inRun || kk == 0) {
                                    right = SCREEN_WIDTH - camX;
                                }
                                if (right > x2) {
                                    right = x2;
                                }
                                graphics.fillRect(left, GAME_AREA_TOP, right - left, bottom - GAME_AREA_TOP);
                                windowW = left - x1;
                            }
                            rightFilled = 1;
                        }
                        inRun = true;
                    }
                    x2 = x1 + windowW;
                    // When the near end is above the far end on screen, the piece faces away. Only
                    // the clip row is lowered to just below it.
                    if (ay < by) {
                        if (ay < clipRow) {
                            clipRow = ay + 1;
                        }
                        slotClipBottom[kk] = clipRow;
                    } else {
                        int rowY = ay;
                        // Drawing starts one row pair above clipBottom, so rows already drawn for
                        // nearer pieces stay untouched.
                        if (ay >= clipBottom) {
                            rowY = clipBottom - 2;
                        } else if (rowY >= GAME_AREA_BOTTOM) {
                            rowY = GAME_AREA_BOTTOM - 2;
                        }
                        if (by < GAME_AREA_TOP) {
                            by = GAME_AREA_TOP;
                        }
                        if (rowY >= by && slotClipWidth[kk] > 0) {
                            int color = ((seg & 1) != 0) ? groundColorOdd : groundColorEven;
                            int groundColor = blendColor(horizonColor, color, fogWeight);
                            // Top bits 0x40: the low four bits pick the decoration, and its side
                            // flags are read only at the start of a run.
                            if ((flag & 0xc0) == 0x40) {
                                // roadside decoration on this piece
                                int decor = flag & 0xf;
                                color = decorColors[decor][seg & 1];
                                color = blendColor(fogColor, color, fogWeight);
                                int decorSize = decorScale[decor];
                                int farScale = slotScale[kk + 1];
                                if (!inRun) {
                                    leftSide = false;
                                    rightSide = false;
                                    byte decorSides = decorFlags[decor];
                                    int nearInset = (decorSize * slotScale[kk]) >> 12;
                                    if ((decorSides & 1) != 0) {
                                        decorLeft = cutAx - nearInset;
                                        leftSide = true;
                                    }
                                    if ((decorSides & 2) != 0) {
                                        decorRight = cutAx + cutAw + nearInset;
                                        rightSide = true;
                                    }
                                    inRun = true;
                                }
                                int farInset = (decorSize * farScale) >> 12;
                                int leftLimit = 0;
                                if (leftSide) {
                                    int prevEdge = decorLeft;
                                    decorLeft = cutBx - farInset;
                                    fillRightSpan(prevEdge, decorLeft, cutAx + 4, cutBx + 4, ay, by, x1, groundColor, color);
                                    leftFilled = 1;
                                    leftLimit = Math.max(cutAx, cutBx);
                                }
                                if (rightSide) {
                                    int prevEdge = decorRight;
                                    decorRight = cutBx + cutBw + farInset;
                                    fillLeftSpan(prevEdge, decorRight, cutAx + cutAw - 4, cutBx + cutBw - 4, ay, by, leftLimit, x2, groundColor, color);
                                    rightFilled = 1;
                                }
                            }
                            if (leftFilled == 0) {
                                int fillEnd = Math.max(cutAx, cutBx) + 4;
                                fillEnd = Math.min(fillEnd, x2);
                                if (x1 < fillEnd) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(x1, by, fillEnd - x1, ay - by);
                                }
                            }
                            if (rightFilled == 0) {
                                int right = Math.min(cutAx + cutAw, cutBx + cutBw) - 4;
                                right = Math.max(right, x1);
                                if (x2 > right) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(right, by, x2 - right, ay - by);
                                }
                            }
                            // Here the near end sits at or below the far end (ay >= by), so by -
                            // ay - 1 is at most -1 and never zero. The steps are 16.16 fixed point
                            // and track the edges as rows go upward.
                            int dax = ((bx - ax) << 16) / (by - ay - 1);
                            int daw = ((bw - aw) << 16) / (by - ay - 1);

                            int xx = (ax << 16) + (rowY - ay) * dax;
                            int wx = (aw << 16) + (rowY - ay) * daw;
                            // rows are drawn two pixels high
                            dax <<= 1;
                            daw <<= 1;

                            if (cutLeft + cutRight < layerCount) {
                                Image[] row = roadRowImages[seg & 1];
                                while (rowY >= by) {
                                    int size = wx >> 16;
                                    // The sprite row is picked by width in steps of 8 from 22.
                                    // Widths 22 to 29 use index 0, and width 46 uses index 3.
                                    // Projection clamps endpoint widths to at least 22, so the
                                    // index starts at zero.
                                    int spriteRow = (size - 22) >> 3;
                                    int width = row[spriteRow].getWidth();
                                    int left = (xx >> 16) - ((width - size) >> 1);
                                    int srcX = layerWidths[spriteRow] * cutLeft;
                                    int destX = left + srcX;
                                    int drawW = width - (srcX + layerWidths[spriteRow] * cutRight);
                                    int offset;
                                    if ((offset = destX - slotClipX[kk]) < 0) {
                                        drawW += offset;
                                        srcX -= offset;
                                        destX = slotClipX[kk];
                                    }
                                    if ((offset = slotClipX[kk] + slotClipWidth[kk] - (destX + drawW)) < 0) {
                                        drawW += offset;
                                    }
                                    if (drawW > 0) {
                                        // This copies a strip 2 pixels high with no transform, and
                                        // anchor 20 is TOP|LEFT. srcX skips the columns of the
                                        // strips cut on the left, and the strip is trimmed to the
                                        // window held in slotClipX/slotClipWidth.
                                        graphics.drawRegion(row[spriteRow], srcX, 0, drawW, 2, 0, destX, rowY, 20);
                                    }
                                    rowY -= 2;
                                    xx -= dax;
                                    wx -= daw;
                                }
                                // Farther pieces are drawn only above this row, so nearer ground
                                // is never overdrawn.
                                clipBottom = rowY + 2;
                            } else {
                                clipBottom = by;
                            }
                        }
                    }
                }

                seg++;
                if (seg >= segmentCount) {
                    seg = 0;
                }
                // Bit 0x20 ends the current run after this piece.
                if ((flag & 0x20) != 0) {
                    inRun = false;
                }
            }
        }
        // The final visible window is kept in the extra slot past MAX_SLOTS.
        slotClipX[8] = x1;
        slotClipWidth[8] = windowW;
    }
    /**
     * Moves all actors by ticks, then places the camera from the player. Actors move and tick
     * before prepare and collide, and all collisions are skipped once the player has crashed.
     */
    private static void update(int ticks) throws Exception {
        longCurveAhead = false;
        // longCurveAhead is set only if the player's segment curves and each of the next 8 curves
        // the same way. A straight or opposite segment (product <= 0) leaves it cleared.
        if (segmentDelta[player.segment] != 0) {
            boolean differs = false;
            for (int i = 1; i <= 8; i++) {
                int ahead = (player.segment + i) % segmentCount;
                if (segmentDelta[player.segment] * segmentDelta[ahead] <= 0) {
                    differs = true;
                    break;
                }
            }
            if (!differs) {
                longCurveAhead = true;
            }
        }

        player.updateDriver(ticks);
        player.move(ticks);
        // Modes 2 and 3 run without the bonus, rival, items and extra actors.
        if (gameMode != 2 && gameMode != 3) {
            trafficActor.updateTraffic(ticks);
            trafficActor.move(ticks);
        }
        if (gameMode != 2 && gameMode != 3) {
            rivalActor.updateRival(ticks);
            rivalActor.move(ticks);
        }
        if (gameMode != 2 && gameMode != 3) {
            policeActor.updatePolice(ticks);
            policeActor.move(ticks);
        }

        helicopterActor.updateHelicopter(ticks);

        for (int i = 0; i < entities.length; i++) {
            entities[i].updateRoadside(ticks);
        }

        player.prepare();

        if (!player.crashed) {

            for (int i = 0; i < entities.length; i++) {
                if (entities[i].active) entities[i].collide();
            }

            if (gameMode != 2 && gameMode != 3 && rivalActor.active) {
                rivalActor.prepare();
                rivalActor.collide();
            }

            if (gameMode != 2 && gameMode != 3 && trafficActor.active) {
                trafficActor.collide();
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            roadblockActor.updateRoadblock(ticks);
        }

        if (gameMode != 2 && gameMode != 3 && !player.crashed && policeActor.active) {
            policeActor.prepare();
            policeActor.collide();
        }

        if (!raceOver) {
            if (gameMode == 5) {
                if (!rivalActor.active) {
                    difficulty = rivalActor.getLead() <= 0 ? 0 : 1;
                } else {
                    difficulty = 0;
                    if (rivalActor.distanceTo(player) > -100) {
                        difficulty++;
                    }
                }
            } else if (gameMode == 2) {
                // Because difficulty is above 0, the index 3 - difficulty stays within
                // scores[0..2]. Difficulty drops by at most one per update.
                if (difficulty > 0 && rankingTime >= scores[3 - difficulty]) {
                    difficulty--;
                    if (lastDifficulty != difficulty) {
                        needsRedraw = true;
                    }
                    if (difficulty < 0) {
                        difficulty = 0;
                    }
                }
            } else if (gameMode == 3) {
                loop:
                {
                    int newDifficulty;
                    // Total time in milliseconds. difficulty becomes the first k in 0..2 whose
                    // score the total does not exceed, or 3 when the total is not below scores[2].
                    if (rankingTime + elapsedSeconds * 1000 < scores[2]) {
                        int k = 0;
                        while (true) {
                            if (k >= 3) {
                                break loop;
                            }
                            if (rankingTime + elapsedSeconds * 1000 <= scores[0 + k]) {
                                newDifficulty = k;
                                break;
                            }
                            k++;
                        }
                    } else {
                        newDifficulty = 3;
                    }
                    difficulty = newDifficulty;
                }
                if (lastDifficulty != difficulty) {
                    needsRedraw = true;
                }
            } else {
                difficulty = rivalActor.rank;
                if (rivalActor.active && rivalActor.distanceTo(player) > -100) {
                    difficulty++;
                }
            }
        }
        // lastDifficulty follows difficulty. Only modes other than 1, 2 and 3 set bit 16 of
        // dirtyFlags on a change.
        if (lastDifficulty != difficulty) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 16;
            }
            lastDifficulty = difficulty;
        }

        horizonY = 174 + (cameraHeight >> 1);
        bankBias = 0;

        // Eases easedPlayerHeight toward player.height by ticks*5/4096 of the gap, clamped to the whole
        // gap. For example, ticks 100 closes about 12%.
        easedPlayerHeight += ((Math.min(Math.max((ticks * 5), 0), (1 << 12)) * (player.height - easedPlayerHeight)) >> 12);

        currentSeg = player.segment;
        // The camera sits 640 + extraCameraDistance units behind the player. Segments are 1024 long, so a
        // negative offset moves back one segment: segmentPos 300 with extraCameraDistance 0 gives 684 in the
        // previous segment.
        cameraSegmentPos = player.segmentPos - (640 + extraCameraDistance);
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            currentSeg--;
            if (currentSeg < 0) {
                currentSeg += segmentCount;
            }
            cameraYaw = -(segmentDelta[player.segment] * player.segmentPos) >> 10;
            cameraLateral = player.lateral;
            cameraLateral -= ((Resources.sinTable[(512 - cameraYaw) & 2047] << 10) >> 12);
            cameraLateral -= ((Resources.sinTable[(512 - (cameraYaw + segmentDelta[player.segment])) & 2047] * player.segmentPos) >> 12);
        } else {
            cameraYaw = ((segmentDelta[player.segment] * (1024 - player.segmentPos)) >> 10);
            cameraLateral = player.lateral;
            cameraLateral -= ((Resources.sinTable[(512 - cameraYaw) & 2047] * player.segmentPos) >> 12);
        }

        if (!actionPending) {
            cameraLateral += bankBias;
        }
        // camAngle eases the same way, at 3 per tick out of 4096.
        int angleStep = 3 * ticks;
        if (angleStep < 0) {
            angleStep = 0;
        } else if (angleStep > (1 << 12)) {
            angleStep = 1 << 12;
        }
        camAngle += ((angleStep * (segmentAngles[currentSeg] - camAngle)) >> 12);

        int lp = curveTotal + ((segmentDelta[player.segment] * player.segmentPos) >> 10);
        // The scaled position is wrapped into 0..2047 and mapped to 0..239, so 1024 becomes 120.
        nearSkyOffset = (240 * (((lp << 7) / nearSkyDivisor) & 2047)) >> 11;
        farSkyOffset = (240 * (((lp << 7) / farSkyDivisor) & 2047)) >> 11;

        int bb = pitchTotal + ((segmentAngles[player.segment] * player.segmentPos) >> 10);
        int cs = (((Resources.sinTable[(512 - camAngle) & 2047] << 13) / nearSkyDivisor) >> 12) + cameraHeight;
        int ce = (((Resources.sinTable[(512 - camAngle) & 2047] << 13) / farSkyDivisor) >> 12) + cameraHeight;

        nearSkyY = nearSkyBaseY + ((bb << 2) / nearSkyDivisor) + cs;
        farSkyY = farSkyBaseY + ((bb << 2) / farSkyDivisor) + ce;

        stepShake(ticks);
        updateTimers(ticks);

        if (gameMode == 5) {
            // startPlay runs once, on the update where player.state changes to 2.
            if (player.state == 2 && player.state != player.prevState) {
                startPlay();
            }
            // This holds on every update spent on a segment whose index is a multiple of 50, not
            // only on entering it.
            if (!rivalActor.active && rivalActor.getLead() > 0 && player.segment % 50 == 0) {
                playWarningSound(15);
            }
        }
    }
    static int wallOffset;
    static int wallFrontShade;
    static int barrierWidth;
    static int barrierHeight;
    static int wallHeight;
    private static void drawScenery() throws Exception {
        int lastX1 = 0;
        int lastX2 = 0;
        int lastTopY = 0;
        int hasLastWall = 0;
        // This is the road centre's drift over the first three segments, divided by 10. For
        // example, slotX[0]=0 and slotX[3]=300 give 30.
        roadDrift = (slotX[3] - slotX[0]) / 10;
        // Segments are drawn from index 7 down to 0, so nearer segments and their actors overpaint
        // farther ones.
        for (int i = 7; i >= 0; --i) {
            clipToGameArea();
            graphics.clipRect(slotClipX[i], GAME_AREA_TOP, slotClipWidth[i], slotClipBottom[i] - GAME_AREA_TOP);

            int segment = slotSegment[i];
            int roadX = slotX[i];
            int depth = slotZ[i];
            int y = slotY[i];
            int projScale = slotScale[i];
            // Fog runs 0..256 from fogStartDepth up to 8192. For example, with fogStartDepth 4096,
            // a depth of 6144 gives 128.
            int fogLevel = depth > fogStart ? ((depth - fogStart) << 8) / (8192 - fogStart) : 0;
            if (segment == 0 && depth > 500) {
                // checkered banner across the road
                int y1 = y + 800;
                int y2 = y + 500;

                int minX = slotScreenX[i];
                int maxX = minX + slotScreenWidth[i];

                // Projection uses 4.12 fixed point: screen = centre ± (world * projScale >> 12).
                // For example, a height of 800 at scale 2048 lands 400 px above horizonY.
                int screenY1 = horizonY - (y1 * projScale >> 12);
                int screenY2 = horizonY - (y2 * projScale >> 12);

                for (int row = 0; row < 2; row++) {
                    // The starting colour alternates per row, and colorIndex flips per column,
                    // giving a 2x8 checkerboard.
                    int colorIndex = row & 0x01;
                    for (int col = 0; col < 8; col++) {
                        graphics.setColor(colorIndex == 0 ? 0 : 0xffffff);
                        // The +1 on width and height covers gaps left by integer truncation
                        // between neighbouring cells.
                        fillRectClipped(((maxX - minX) * col >> 3) + minX, ((screenY2 - screenY1) * row >> 1) + screenY1,
                                ((maxX - minX) >> 3) + 1, ((screenY2 - screenY1) >> 1) + 1);
                        colorIndex++;
                        colorIndex = colorIndex & 0x01;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(minX, screenY1, minX, slotRowY[i]);
                graphics.drawLine(maxX, screenY1, maxX, slotRowY[i]);
            }

            if (helicopterActor.visible && i == 2) {
                helicopterActor.drawHelicopter();
            }

            byte flags;
            if ((flags = collisionMap[segment]) != 0 && (flags & 0xc0) == 192) {
                int x1;
                int x2;
                int y1;
                if (i == 0) {
                    // The nearest segment's wall edge spans the full 240 px width at the top of
                    // the game area, y = 54.
                    x1 = 0 - camX;
                    x2 = SCREEN_WIDTH - camX;
                    y1 = GAME_AREA_TOP;
                } else {
                    x2 = (x1 = slotScreenX[i]) + slotScreenWidth[i];
                    y1 = horizonY - (((y + wallHeight) * projScale) >> 12);
                }
                // Wall faces join this segment's edges to those of the previous, farther segment.
                // lastX1 and lastX2 hold that segment's x1 and x2, and lastTopY holds its
                // top screen y.
                if (hasLastWall != 0) {
                    int color1;
                    int color2;
                    // Even and odd segment types alternate between colour pairs, which stripes the
                    // walls.
                    if ((segment & 0x1) == 0) {
                        color1 = evenWallColor;
                        color2 = evenCeilingColor;
                    } else {
                        color1 = oddWallColor;
                        color2 = oddCeilingColor;
                    }
                    if (fogLevel > 0) {
                        color1 = blendColor(fogColor, color1, fogLevel);
                        color2 = blendColor(fogColor, color2, fogLevel);
                    }
                    // This reads slotRowY[i + 1], so the array needs an entry beyond index 7.
                    int y3 = slotRowY[i + 1];
                    graphics.setColor(color2);
                    fillRectClipped(x1, y1, x2 - x1, lastTopY - y1);
                    graphics.setColor(color1);
                    fillRectClipped(x1, lastTopY, lastX1 - x1, y3 - lastTopY);
                    fillRectClipped(lastX2, lastTopY, x2 - lastX2, y3 - lastTopY);
                }
                lastX1 = x1;
                lastX2 = x2;
                lastTopY = y1;
                hasLastWall = 1;
                if ((flags & 16) != 0) {
                    // The barrier thickness is barrierWidth/1024 of the segment width. For
                    // example, a width of 200 with barrierWidth 128 gives 25 px.
                    int barrierW = ((x2 - x1) * barrierWidth) >> 10;
                    int y2 = slotRowY[i];
                    // The barrier rises above the wall top in proportion to
                    // barrierHeight/wallHeight, so wallHeight must not be zero.
                    int barrierTop = y1 - (y2 - y1) * barrierHeight / wallHeight;
                    int darkColor = barrierColor;
                    if (fogLevel > 0) {
                        darkColor = blendColor(fogColor, darkColor, fogLevel);
                    }
                    graphics.setColor(darkColor);
                    fillRectClipped(x1 - barrierW, barrierTop, barrierW, y2 - barrierTop);
                    fillRectClipped(x2, barrierTop, barrierW, y2 - barrierTop);
                    fillRectClipped(x1, barrierTop, x2 - x1, y1 - barrierTop);
                    // A barrier closes the run, so the next nearer segment starts a new wall
                    // instead of joining to the barrier top.
                    hasLastWall = 0;
                }
            }

            short obj;
            if ((obj = tileFlags[segment]) != 0 && depth > 500) {
                // The top nibble of a tileFlags entry selects the object kind: 0x3000 shapes,
                // 0x2000 box, 0x1000 sprite. Bit 0x800 mirrors the object across the road centre,
                // and the low 11 bits are the object index.
                if ((obj & 61440) == 12288 && i != 0 && i < 15) {
                    boolean mirrored = (obj & 2048) != 0;
                    int objNum = obj & 2047;
                    // Colour carries over between commands in one list and stays 0 until a kind-0
                    // command sets it.
                    int color = 0;
                    for (int j = 0; j < shapeCommandCounts[objNum]; j++) {
                        if (shapeCommands[objNum][j][0] == 0) {
                            // A kind-0 command stores red, green and blue in fields 1, 2 and 3.
                            color = shapeCommands[objNum][j][3] + (shapeCommands[objNum][j][2] << 8) + (shapeCommands[objNum][j][1] << 16);
                            if (fogLevel != 0) {
                                color = blendColor(fogColor, color, fogLevel);
                            }
                        } else if (shapeCommands[objNum][j][0] == 1) {
                            int x1;
                            int x2;
                            if (mirrored) {
                                // When mirrored, the offset is negated and the width is laid
                                // leftward, so x2 - x1 stays positive.
                                x2 = roadX + (-shapeCommands[objNum][j][1]);
                                x1 = x2 - shapeCommands[objNum][j][3];
                            } else {
                                x1 = roadX + shapeCommands[objNum][j][1];
                                x2 = x1 + shapeCommands[objNum][j][3];
                            }
                            int y1 = y + shapeCommands[objNum][j][2];
                            int y2 = y1 + shapeCommands[objNum][j][4];

                            int screenX1 = 120 + (x1 * projScale >> 12);
                            int screenX2 = 120 + (x2 * projScale >> 12);
                            int screenY1 = horizonY - (y2 * projScale >> 12);
                            int screenY2 = horizonY - (y1 * projScale >> 12);
                            graphics.setColor(color);
                            fillRectClipped(screenX1, screenY1, screenX2 - screenX1, screenY2 - screenY1);
                        } else if (shapeCommands[objNum][j][0] == 2) {
                            // Kind 2 draws a triangle. Each y field packs a segment offset above
                            // bit 14 and a height in the low 13 bits, so a vertex can sit on a
                            // farther segment. For example, 0x4000|300 means segment i+1, 300
                            // units up.
                            int seg1 = i + (shapeCommands[objNum][j][2] >> 14);
                            int seg2 = i + (shapeCommands[objNum][j][4] >> 14);
                            int seg3 = i + (shapeCommands[objNum][j][6] >> 14);
                            if (seg1 < 8 && seg2 < 8 && seg3 < 8) {

                                int scale1 = slotScale[seg1];
                                int scale2 = slotScale[seg2];
                                int scale3 = slotScale[seg3];

                                // A zero scale skips only this command. The continue moves on to
                                // the next j, not the next segment.
                                if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
                                    continue;
                                }

                                int y1 = slotY[seg1] + (shapeCommands[objNum][j][2] & 8191);
                                int y2 = slotY[seg2] + (shapeCommands[objNum][j][4] & 8191);
                                int y3 = slotY[seg3] + (shapeCommands[objNum][j][6] & 8191);

                                int x1;
                                int x2;
                                int x3;
                                if (mirrored) {
                                    x1 = (slotX[seg1] + (-shapeCommands[objNum][j][1]));
                                    x2 = (slotX[seg2] + (-shapeCommands[objNum][j][3]));
                                    x3 = slotX[seg3] + (-shapeCommands[objNum][j][5]);
                                } else {
                                    x1 = (slotX[seg1] + shapeCommands[objNum][j][1]);
                                    x2 = (slotX[seg2] + shapeCommands[objNum][j][3]);
                                    x3 = slotX[seg3] + shapeCommands[objNum][j][5];
                                }

                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenX3 = 120 + (x3 * scale3 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);
                                int screenY3 = horizonY - (y3 * scale3 >> 12);
                                graphics.setColor(color);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                            }
                        } else if (shapeCommands[objNum][j][0] == 3) {
                            int seg1 = i + (shapeCommands[objNum][j][2] >> 14);
                            int seg2 = i + (shapeCommands[objNum][j][4] >> 14);
                            // Lines accept seg up to 8, while triangles stop at 7, so slotScale
                            // and slotY need at least 9 entries.
                            if (seg1 <= 8 && seg2 <= 8) {

                                int scale1 = slotScale[seg1];
                                int scale2 = slotScale[seg2];
                                if (scale1 == 0 || scale2 == 0) {
                                    continue;
                                }

                                int y1 = slotY[seg1] + (shapeCommands[objNum][j][2] & 8191);
                                int y2 = slotY[seg2] + (shapeCommands[objNum][j][4] & 8191);

                                int x1;
                                int x2;
                                if (mirrored) {
                                    x1 = (slotX[seg1] + (-shapeCommands[objNum][j][1]));
                                    x2 = (slotX[seg2] + (-shapeCommands[objNum][j][3]));
                                } else {
                                    x1 = (slotX[seg1] + shapeCommands[objNum][j][1]);
                                    x2 = (slotX[seg2] + shapeCommands[objNum][j][3]);
                                }

                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);

                                graphics.setColor(color);
                                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
                            }
                        }
                    }
                }

                // The box reads segment i+1 for its far face, so it is not drawn for i == 7; the
                // actor lists below still run.
                if ((obj & 61440) == 8192 && i < 7) {
                    boolean mirrored = (obj & 2048) != 0;
                    int objNum = obj & 2047;

                    int x1 = boxOffset + wallOffset;
                    int x2 = boxWidths[objNum];
                    if (mirrored) {
                        // When mirrored, the box occupies [-(off + w), -off] instead of [off, off
                        // + w].
                        x1 = -x1 - x2;
                    }
                    x2 = x1 + x2;

                    int screenX1 = 120 + (((roadX + x1) * projScale) >> 12);
                    int screenX2 = 120 + (((roadX + x2) * projScale) >> 12);
                    int screenY1 = horizonY - ((y + boxHeights[objNum]) * projScale >> 12);
                    int screenY2 = horizonY - (y * projScale >> 12);

                    int farScale = slotScale[i + 1];
                    int farY = slotY[i + 1];
                    int screenY3 = horizonY - ((farY + boxHeights[objNum]) * farScale >> 12);
                    int screenY4 = horizonY - (farY * farScale >> 12);

                    int color1 = blendColor(boxColors[objNum], 0x000000, wallFrontShade);
                    if (fogLevel != 0) {
                        color1 = blendColor(fogColor, color1, fogLevel);
                    }
                    graphics.setColor(color1);
                    fillRectClipped(screenX1, screenY1, screenX2 - screenX1, screenY2 - screenY1);

                    int screenX3 = 120 + (((slotX[i + 1] + x2) * farScale) >> 12);
                    int screenX4 = 120 + (((slotX[i + 1] + x1) * farScale) >> 12);

                    // If the far right edge projects right of the near right edge, the right side
                    // face is visible and is lightened by boxSideLight. Otherwise the left face is
                    // darkened by boxSideShade.
                    if (screenX3 > screenX2) {
                        // lit side face
                        int color2 = blendColor(boxColors[objNum], 0xffffff, boxSideLight);
                        if (fogLevel != 0) {
                            color2 = blendColor(fogColor, color2, fogLevel);
                        }
                        graphics.setColor(color2);
                        fillTriangle(screenX2, screenY1, screenX3, screenY3, screenX2, screenY2);
                        fillTriangle(screenX3, screenY3, screenX2, screenY2, screenX3, screenY4);
                    } else {
                        // shaded side face
                        int color2 = blendColor(boxColors[objNum], 0x000000, boxSideShade);
                        if (fogLevel != 0) {
                            color2 = blendColor(fogColor, color2, fogLevel);
                        }
                        graphics.setColor(color2);
                        fillTriangle(screenX4, screenY3, screenX1, screenY1, screenX4, screenY4);
                        fillTriangle(screenX1, screenY1, screenX4, screenY4, screenX1, screenY2);
                    }
                }

                if ((obj & 61440) == 4096) {
                    boolean mirrored = (obj & 2048) != 0;
                    int objNum = obj & 2047;
                    // The mask reads the byte as unsigned, 0..255.
                    int animIdx = effectBytes[objNum] & 255;

                    int x = objectLaterals[objNum] + roadX;
                    int y1 = effectOffsets[animIdx] + y;
                    // Scale is 4096 (1.0) at depth 640 + extraCameraDistance and is capped there for nearer
                    // sprites. For example, with extraCameraDistance 0 and depth 1280, the scale is 2048.
                    // The depth > 500 guard keeps the divisor non-zero.
                    int scale = Math.min(4096, ((640 + extraCameraDistance) << 12) / depth);

                    int screenX = 120 + (x * projScale >> 12);
                    int screenY = horizonY - (y1 * projScale >> 12);
                    drawSpriteFrame(10 + animIdx, scale, screenX, screenY, mirrored ? 1 : 0);
                }
            }
            if (i <= 12) {
                // Alt-list actors draw their shadows before any actor in this slot is drawn.
                final Actor[] altList = actorPanelsAlt[i];
                final short altCount = altPanelCounts[i];
                for (int j = 0; j < altCount; j++) {
                    altList[j].drawShadow();
                }
                final Actor[] objList = actorPanels[i];
                final short drawCount = panelCounts[i];
                for (int j = 0; j < drawCount; j++) {
                    objList[j].draw();
                }
            }
        }
        clipToGameArea();
    }
    // Fills the span right of clip edge clipLeft: a sloped edge as a triangle, a groundColor block beyond it and decorColor up to clipLeft.
    private static void fillRightSpan(int startX, int endX, int nearEdge, int farEdge, int bottomY, int topY, int clipLeft, int groundColor, int decorColor) {
        int startY = bottomY;
        int cornerX;
        int cornerY;
        int farX;
        if (endX > startX) {
            if (startX < clipLeft) {
                // This finds the y where the sloped edge from (endX, topY) to (startX, bottomY)
                // crosses x = clipLeft. For example, startX=0, endX=100, clipLeft=50, topY=0,
                // bottomY=40 gives 21. This branch has endX > startX, so the divisor is non-zero.
                startY = topY + (bottomY - topY) * (clipLeft - endX) / (startX - endX) + 1;
                startX = clipLeft;
            }
            cornerX = startX;
            cornerY = topY;
            farX = endX;
        } else {
            if (endX < clipLeft) {
                endX = clipLeft;
            }
            cornerX = endX;
            cornerY = bottomY;
            farX = startX;
        }
        int maxX;
        // Nothing is drawn unless one of the far edges lies right of clipLeft.
        if ((maxX = Math.max(nearEdge, farEdge)) > clipLeft) {
            if (maxX > farX) {
                graphics.setColor(groundColor);
                graphics.fillRect(cornerX, topY, maxX - cornerX, bottomY - topY);
            }
            graphics.setColor(decorColor);
            if (farX > clipLeft) {
                graphics.fillTriangle(startX, startY, endX, topY, cornerX, cornerY);
            }
            if (cornerX > clipLeft) {
                graphics.fillRect(clipLeft, topY, cornerX - clipLeft, bottomY - topY);
            }
        }
    }
    // Mirror of fillRightSpan for the span left of clip edge clipRight, never reaching left of clipLeft.
    private static void fillLeftSpan(int startX, int endX, int nearEdge, int farEdge, int bottomY, int topY, int clipLeft, int clipRight, int groundColor, int decorColor) {
        int startY = bottomY;
        int cornerX;
        int farX;
        int cornerY;
        if (endX < startX) {
            if (startX > clipRight) {
                // This is the same interpolation at x = clipRight. Here endX < startX, so the
                // divisor is non-zero.
                startY = topY + (bottomY - topY) * (clipRight - endX) / (startX - endX) + 1;
                startX = clipRight;
            }
            cornerX = startX;
            farX = endX;
            cornerY = topY;
        } else {
            if (endX > clipRight) {
                endX = clipRight;
            }
            cornerX = endX;
            farX = startX;
            cornerY = bottomY;
        }
        int minX;
        if ((minX = Math.min(nearEdge, farEdge)) < clipRight) {
            if (minX < farX) {
                graphics.setColor(groundColor);
                // The groundColor block is clamped so it never starts left of clipLeft.
                if (minX < clipLeft) {
                    minX = clipLeft;
                }
                graphics.fillRect(minX, topY, cornerX - minX, bottomY - topY);
            }
            graphics.setColor(decorColor);
            if (farX < clipRight) {
                graphics.fillTriangle(startX, startY, endX, topY, cornerX, cornerY);
            }
            if (cornerX < clipRight) {
                graphics.fillRect(cornerX, topY, clipRight - cornerX, bottomY - topY);
            }
        }
    }
    private static void drawRaceScene() throws Exception {
        projectSegments();
        clipToGameArea();
        drawRoad();
        clipToGameArea();

        int skyH = farSkyImage.getHeight();
        // farSkyBottom is the far sky's bottom edge, capped at clipBottom. y2 is the part of the
        // image left visible.
        int farSkyBottom = farSkyY + skyH;
        int y2;
        if (farSkyBottom > clipBottom) {
            y2 = clipBottom - farSkyY;
            farSkyBottom = clipBottom;
        } else {
            y2 = skyH;
        }

        updateWeather(true);

        if (slotClipWidth[8] > 0) {
            clipToGameArea();

            // A vertical camera shift exposes a band above or below the 54..273 game area, which
            // is filled with a flat colour.
            if (camY > 0) {
                graphics.setColor(colorA);
                graphics.fillRect(0 - camX, GAME_AREA_TOP - camY, SCREEN_WIDTH, camY);
            } else if (camY < 0) {
                graphics.setColor(accentColor);
                graphics.fillRect(0 - camX, GAME_AREA_BOTTOM, SCREEN_WIDTH, -camY);
            }

            // Sky layers are clipped to the horizontal span of segment 8.
            graphics.clipRect(slotClipX[8], GAME_AREA_TOP, slotClipWidth[8], 219);

            skyH = nearSkyImage.getHeight();

            int nearSkyBottom = nearSkyY + skyH;
            int nearVisibleH;
            if (nearSkyBottom > clipBottom) {
                nearVisibleH = clipBottom - nearSkyY;
                nearSkyBottom = clipBottom;
            } else {
                nearVisibleH = skyH;
            }

            int nearDrawH;
            if (nearSkyY > GAME_AREA_TOP) {
                graphics.setColor(colorA);
                graphics.fillRect(0 - camX, GAME_AREA_TOP, SCREEN_WIDTH, Math.min(nearSkyY, clipBottom) - GAME_AREA_TOP);
            }

            if (nearSkyBottom < farSkyBottom) {
                graphics.setColor(colorB);
                fillRectClipped(0 - camX, nearSkyBottom, SCREEN_WIDTH, farSkyBottom - nearSkyBottom);
                nearDrawH = nearVisibleH;
            } else {
                // The near sky is cut off where the far sky ends.
                nearDrawH = farSkyBottom - nearSkyY;
            }

            if (nearDrawH > 0) {
                // The two regions wrap the strip horizontally. With nearSkyOffset 40, columns 0..199 go
                // to x = 40 and columns 200..239 go to x = 0. This assumes the offset is in 0..240
                // and the image is at least 240 wide.
                graphics.drawRegion(nearSkyImage, 0, 0, 240 - nearSkyOffset, nearDrawH, 0, nearSkyOffset - camX, nearSkyY, 0);
                graphics.drawRegion(nearSkyImage, 240 - nearSkyOffset, 0, nearSkyOffset, nearDrawH, 0, -camX, nearSkyY, 0);
            }

            if (y2 > 0) {
                graphics.drawRegion(farSkyImage, 0, 0, 240 - farSkyOffset, y2, 0, farSkyOffset - camX, farSkyY, 0);
                graphics.drawRegion(farSkyImage, 240 - farSkyOffset, 0, farSkyOffset, y2, 0, -camX, farSkyY, 0);
            }

            if (farSkyBottom < clipBottom) {
                graphics.setColor(horizonColor);
                graphics.fillRect(0 - camX, farSkyBottom, SCREEN_WIDTH, clipBottom - farSkyBottom);
            }
        }

        if (!raceFinished) {
            for (int i = 0; i < entities.length; i++) {
                addSprite(entities[i]);
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            addSprite(roadblockActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(trafficActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(rivalActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(policeActor);
        }
        // The player is added last, so at equal depth it is placed after actors already in the
        // slot.
        addSprite(player);

        // Every sprite must be registered before this pass, which draws the per-slot lists.
        drawScenery();

        drawWeather(graphics, true);

        if (!raceFinished && player.nitroStage > 1) {
            clipToGameArea();
            intersectClip(1, 55, 238, 217);

            for (int i = 0; i < 5; i++) {
                // Angles span 2048 units per turn, so 512 - a reads the sine table as a cosine.

                int cos = Resources.sinTable[(512 - randomTable[i][0]) & 0x7ff];

                y2 = Resources.sinTable[(randomTable[i][0]) & 0x7ff];
                int dirX = cos << 4;
                int dirY = y2 << 4;
                int innerRadius = 20;
                // Each streak runs from radius 20 to a radius set by camera height and the
                // per-streak random value. roadDrift bends its far end toward the road's drift.
                int outerRadius = (60 - cameraHeight + randomTable[i][1]) / 10;
                if (randomTable[i][0] >= 624 && randomTable[i][0] <= 1416) {
                    graphics.setColor(upperStreakColor);
                } else {
                    graphics.setColor(lowerStreakColor);
                }

                graphics.drawLine(120 + (dirX * innerRadius >> 12), 162 + cameraHeight + (dirY * innerRadius >> 12), 120 + roadDrift + (dirX * outerRadius >> 12), 162 + cameraHeight + (dirY * outerRadius >> 12));
            }

            if (player.nitroStage > 2) {
                // The marker group cycles through 8 groups, changing every 2 ticks.
                int i = (tickCounter >> 1) & 0x07;

                int[] group = markerGroups[i];

                for (int j = 0; j < group.length; j++) {
                    int k = group[j];
                    // Marker points are stored as triples: x, y, height.
                    k *= 3;

                    int x1 = markerPoints[k] + player.offsetX - (player.leanStep * 15);
                    int y4 = markerPoints[k + 1] + player.offsetY;
                    int x5 = x1;
                    int dy = 125 - y4;
                    int y5 = 273 - markerPoints[k + 2];
                    if (y4 != 125) {
                        // project the point onto the vanishing line towards (120, 125)
                        x5 = 120 - ((((120 - x5) << 12) / dy * (125 - y5)) >> 12);
                    }

                    graphics.setColor(14600869);
                    graphics.drawLine(x1, y4, x5, y5);
                }
            }
        }
    }
    private static void addSprite(Actor actor) {
        if (!actor.visible) {
            return;
        }
        int slot;
        // The slot index is the distance ahead of the nearest segment's track position, wrapped by
        // segmentCount when the track loops.
        if ((slot = actor.segment - slotSegment[0]) < 0) {
            slot += segmentCount;
        }
        // An actor is accepted in slots 0..6, or in slot 7 only while its depth is below
        // cameraSegmentPos.
        if ((slot < 7 || slot == 7 && actor.segmentPos < cameraSegmentPos) && actor.projectInSlot(slot)) {

            short nSprites = panelCounts[slot];
            Actor[] slotActors = actorPanels[slot];
            // When the slot is full, the actor is left out of the draw list.
            if (nSprites < slotActors.length) {
                // keep the slot sorted by descending depth
                int j = 0;
                while (j < nSprites) {
                    // Equal depths do not break the scan, so a new actor goes after existing ones
                    // of the same depth.
                    if (slotActors[j].segmentPos < actor.segmentPos) {
                        break;
                    }
                    j++;
                }
                for (int k = nSprites; k > j; k--) {
                    slotActors[k] = slotActors[k - 1];
                }

                slotActors[j] = actor;
                panelCounts[slot]++;
            }

            // Layers 0 and 4 are also queued for update, whether or not the draw list had room.
            if (actor.type == 0 || actor.type == 4) {
                actorPanelsAlt[slot][altPanelCounts[slot]] = actor;
                altPanelCounts[slot]++;
            }
        }
    }
    static boolean dialogActive;
    static boolean resetMenu;
    static boolean stateChanged;
    static boolean repaintAll;
    static int viewX;
    static int viewY;
    static Image splashImage;
    static byte[][] textLines;
    static Image[] images;
    static byte[] loadingLabel;
    static int[] menuSelection;
    static boolean menuReady;
    static boolean[] menuDirty;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static boolean raceOver;
    static boolean raceLost;
    static int[] scoreTable;
    static int currentLevel;
    static int[] collectionCounts;
    static int lapTime;
    static int speedFactor;
    static int gripFactor;
    static int lastCheckpoint;
    static long raceTime;
    static int displaySpeed;
    static int prevSpeedFactor;
    static int targetSpeedFactor;
    static int driftAngle;
    static int zoom;
    static int rivalsLeft;
    static int pickupTimer;
    static boolean crashed;
    static int itemTimer;
    static int activeItem;
    static int nextItem;
    static int messageY;
    static int warningTimer;
    static boolean warningShown;
    static byte[] tipText;
    static Sprite loadingBackdrop;
    static int cameraShiftX;
    static int cameraShiftY;
    static int cameraVelocity;
    static int cameraRoll;
    static int cameraSwayX;
    static int cameraSwayY;
    static int cameraShake;
    static int collisionFlags;
    static int opponentCount;
    static boolean nitroOption;
    static boolean nitroEnabled;
    static int rivalCount;
    static int overtakes;
    static int trialPoints;
    static int trialCombo;
    static int statusTimer;
    static int driftScore;
    static int driftTime;
    static int driftCombo;
    static boolean drifting;
    static int timeLimit;
    static int[] newBadges;
    static int progressValue;
    static int[][] trackCache;
    static boolean progressRunning;
    private static void resetRace() throws Exception {
        progressValue = Resources.stats[0];
        if (progressValue >= 140) {
            Resources.random(0, 100);
        }
        prepareRace();
        focalLength = 128;
        eyeHeight = 1220;
        collisionFlags = 0;
        raceOver = false;
        forceNext = false;
        for (int i = 0; i < 2; i++) {
            entities[i].active = false;
        }
        // In modes 2 and 3 the ghost, marker, bonus and pickup actors keep their active state, and
        // initRivals is skipped.
        if (gameMode != 2 && gameMode != 3) {
            rivalActor.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            policeActor.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            trafficActor.active = false;
        }
        helicopterActor.active = false;
        if (gameMode != 2 && gameMode != 3) {
            roadblockActor.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.sideSpeed = 0;
        player.active = true;
        Actor.frameCount = 0;
        Actor.leaderIndex = -1;
        cameraShiftX = 0;
        cameraShiftY = 0;
        currentSeg = player.segment;
        cameraSegmentPos = player.segmentPos - 640;
        cameraLateral = player.lateral;
        cameraVelocity = 0;
        cameraSwayX = 0;
        cameraSwayY = 0;
        // place the camera behind the player, wrapping into the previous segment
        if (cameraSegmentPos < 0) {
            // With segmentOffset 300, the camera offset is -340, which becomes 684 in the segment
            // before. Segment 0 wraps to segmentCount - 1.
            cameraSegmentPos += 1024;
            currentSeg--;
            if (currentSeg < 0) {
                currentSeg += segmentCount;
            }
        }
        nearSkyOffset = 0;
        farSkyOffset = 0;
        horizonY = 174;
        lapTime = 0;
        Actor.scaleX = 4096;
        Actor.scaleY = 4096;
        short grip = actorStats[playerSetup[0]][3];
        int total = grip + (grip * savedCarStats[4] >> 12);
        // Grip is scaled by 4096 over the boosted total, so a larger bonus gives a smaller factor.
        // With grip 100 and savedCarStats[4] 4096, total is 200 and gripFactor is 2048. With no
        // bonus it is 4096.
        gripFactor = grip * 4096 / total;
        speedFactor = 1024;
        earnings = 0;
        driftScore = 0;
        driftTime = 0;
        driftCombo = 0;
        drifting = false;
        cameraLateral = player.lateral;
        hitCounter = 0;
        lastCheckpoint = -1;
        comboCount = 0;
        nitroEnabled = nitroOption;
        nitroRate = 16384;
        opponentCount = 7;
        for (int i = 0; i < 7; i++) {
            // The first three AI slots get base 30 and the rest 20, scaled by difficulty / 128.
            // Difficulty 128 gives 30 and 20; difficulty 64 gives 15 and 10.
            Actor.aiSpeeds[i][1] = (i < 3 ? 30 : 20) * difficulty >> 7;
            Actor.aiSpeeds[i][0] = Actor.aiSpeeds[i][1];
        }
        if (gameMode != 2 && gameMode != 3) {
            Actor.initRivals();
        }
        // Mode 5 races one rival, mode 3 none, mode 2 three, and every other mode all seven.
        rivalCount = gameMode == 5 ? 1 : gameMode == 3 ? 0 : gameMode == 2 ? 3 : opponentCount;
        setupRivals();
        raceTime = 0L;
        // Stats must be cleared before the mode setup below, or the 30000 added to raceStats[13]
        // in mode 4 would be wiped.
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        player.lap = 0;
        Actor.currentLap = 1;
        if (gameMode == 5) {
            timeLimit = 20;
        } else if (gameMode == 4) {
            earnings = 30000;
            raceStats[13] += 30000;
            speedFactor = 4096;
        } else if (gameMode == 3) {
            // Modes 2 and 3 re-place the player at offset -7168 and start at lap -1, rolling in at
            // 60 km/h until the line (Actor.passSegment). The camera values above were taken from
            // the first placement.
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            elapsedSeconds = 0L;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            // no goal passed yet: update lowers it as the run's time passes each goal (an earlier
            // race leaves its place here)
            difficulty = 3;
            trialPoints = 0;
            trialCombo = 0;
            statusText = "";
            statusTimer = 0;
            player.lap = -1;
        }
        overtakes = 0;
        crashed = false;
        pickupTimer = 0;
        itemTimer = 0;
        nextItem = -1;
        activeItem = -1;
        itemCount = 0;
        for (int i = 0; i < 1; i++) {
            popupTimers[i] = 0;
        }
        messageId = 0;
        messageTimer = 0;
        messageY = 0;
        nearSkyY = nearSkyBaseY;
        farSkyY = farSkyBaseY;
        nearSkyOffset = 0;
        farSkyOffset = 0;
        Actor.resetEffects();
        warningTimer = 0;
        warningShown = false;
        boostLevel = 0;
        // These copy speedFactor after the mode setup, so they pick up 4096 in mode 4 and 1024
        // otherwise.
        displaySpeed = speedFactor;
        targetSpeedFactor = speedFactor;
        prevSpeedFactor = speedFactor;
        driftAngle = 0;
        zoom = 4096;
        rivalsLeft = rivalCount;
        nitroLevel = 1024;
        cameraTilt = 0;
        resetHud();
        // the banner announces the race's goal
        showBanner(modeInfo[gameMode][2]);
        tickCounter = 0;
        cameraShake = 0;
        cameraRoll = 0;
        Actor.crashTimer = 0;
        Actor.boostTimer = 0;
        raceFinished = false;
        // Each cached row is dropped, then the cache itself, so the next race starts with no track
        // data.
        if (trackCache != null) {
            for (int i = 0; i < trackCache.length; i++) {
                trackCache[i] = null;
            }
            trackCache = null;
        }
    }
    private static void initMenus() {
        menuSelection = new int[10];
        menuDirty = new boolean[10];
        menuStack = new int[10];
        newBadges = new int[GameData.menuItems.length];
        menuReady = true;
        collectionCounts = new int[5];
    }
    private static void openMenu(int menu) {
        for (int i = 0; i < 10; i++) {
            menuSelection[i] = 0;
            menuDirty[i] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuReady = true;
    }
    private static void selectMenuItem(int item) {
        int next;
        // from column 3 on, each row holds the submenu of each item; -1 goes back
        if ((next = menuTable[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int nextState = menuTable[next][0];
        // The parent menu is pushed before setState runs, so setState still sees the parent
        // in currentMenu. menuStack holds 10 entries.
        menuStack[menuDepth] = currentMenu;
        setState(nextState);
        currentMenu = next;
        menuDepth++;
    }
    private static void menuBack() {
        // At depth 0 there is no parent, so back does nothing.
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuReady = true;
            setState(menuTable[currentMenu][0]);
        }
    }
    private static boolean handleMenuKeys(int level, int count, int prevKey, int nextKey, boolean wrap) {
        // Confirm is reported before any movement is applied and needs menuReady. A failure to
        // play the click sound is ignored.
        if (menuReady && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (soundEnabled) {
                try {
                    if (!Resources.isPlaying(0)) {
                        Resources.playSound(7, 0, 1);
                    }
                } catch (Exception e) {}
            }
            return true;
        }
        // A selection key pair is checked only when the caller passes it as prevKey or nextKey;
        // keys hold a negative value while pressed. Without wrap, the selection stays at the first
        // or last item.
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (menuSelection[level] == 0) {
                if (wrap) {
                    menuSelection[level] = count - 1;
                }
            } else {
                menuSelection[level] = menuSelection[level] - 1;
            }
            menuDirty[level] = true;
        }
        if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            if (menuSelection[level] == 0) {
                if (wrap) {
                    menuSelection[level] = count - 1;
                }
            } else {
                menuSelection[level] = menuSelection[level] - 1;
            }
            menuDirty[level] = true;
        }
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            if (menuSelection[level] == count - 1) {
                if (wrap) {
                    menuSelection[level] = 0;
                }
            } else {
                menuSelection[level] = menuSelection[level] + 1;
            }
            menuDirty[level] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (menuSelection[level] == count - 1) {
                if (wrap) {
                    menuSelection[level] = 0;
                }
            } else {
                menuSelection[level] = menuSelection[level] + 1;
            }
            menuDirty[level] = true;
        }
        return false;
    }
    private static void drawMenuBackground() {
        graphics.setColor(0);
        fillRectClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        menuBackgroundSprite.setPalette(1);
        menuBackgroundSprite.paintSpriteAt(graphics, 0, 120, 120, 0);
        drawCopyright(false);
    }
    private static void drawLoadingAnim() {
        int length = loadingAnimSprite.getModuleType(0);
        // The animation plays once per 60-frame cycle and holds frame 0 for the rest. With length
        // 20, frames 20 to 59 show frame 0.
        int frame = tickCounter % 60;
        loadingAnimSprite.paintFrame(graphics, 0, frame < length ? frame : 0, 110, 5, 0);
    }
    private static void drawCopyright(boolean highlight) {
        uiSprites[1].setPalette(highlight ? 1 : 0);
        drawString("\u00a9 2008 NORTHWIND GAMES", 1, 120, 292, 17);
    }
    private static void setMenuParam(int index, int value) {
        selectedRowY = value;
    }
    private static void resetMenuParam(int index, int value) {
        selectedRowY = value;
    }
    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundEnabled = !soundEnabled;
                applyVolume();
                changed = true;
            }
        } else if (option == 1 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            vibrationEnabled = !vibrationEnabled;
            changed = true;
            applyVibration();
        } else if (option == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            metric = !metric;
            changed = true;
        }
        return changed;
    }
    private static void beginBuffer() {
        savedGraphics = graphics;
        graphics = backBuffer;
    }
    private static void endBuffer() {
        graphics = savedGraphics;
        savedGraphics = null;
    }
    private static void drawBuffer() {
        graphics.drawImage(backBufferImage, 0, 0, 0);
    }
    private static boolean ensureCarFrames(int car, int frame) {
        boolean loaded = false;
        Sprite sprite = sprites[unitStats[car][2]];
        // Frames are cached only when missing, and true is returned only when a load took place.
        if (sprite.images == null || sprite.images[frame] == null || sprite.images[frame][0] == null) {
            sprite.cacheImages(frame, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }
    private static void releaseCarFrames(int car) {
        Sprite sprite = sprites[unitStats[car][2]];
        if (sprite.images == null) {
            return;
        }
        for (int i = 0; i <= carColors[car].length; i++) {
            if (sprite.images[i] != null) {
                sprite.images[i][0] = null;
            }
        }
    }
    private static boolean updateYesNoMenu(int level) {
        // The background and question text are redrawn into the buffer only when dirty or on
        // reset. The options and cursor are drawn over it every frame.
        if (menuDirty[level] || needsRedraw) {
            if (needsRedraw) {
                menuSelection[level] = 0;
            }
            needsRedraw = false;
            menuDirty[level] = false;
            beginBuffer();
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawMenuBackground();
            graphics.setColor(0);
            graphics.fillRect(0, 77, 240, 120);
            // State 34 asks with text 220; every other state uses text 5.
            String text = wrapText(Resources.getString(currentState == 34 ? 220 : 5), 3, 220);
            uiSprites[3].setPalette(0);
            drawStringBlock(text, 3, 120, 87, 17);
            drawSoftkeys(2, 1, 0);
            endBuffer();
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            menuDirty[level] = false;
        }
        drawBuffer();
        for (int i = 0; i < 2; i++) {
            uiSprites[0].setPalette(menuSelection[level] == i ? 1 : 0);
            drawStringId(i == 1 ? 14 : 13, 0, 120, 142 + 20 * i, 6);
        }
        drawLoadingAnim();
        // Option rows are 20 px apart starting at y 142, and the cursor sits 3 px above its row.
        drawCursor(true, 45, 142 + menuSelection[level] * 20 - 3, true);
        // Key 19 chooses the first option and reports it as confirmed.
        if (keyStates[19] < 0) {
            menuSelection[level] = 0;
            return true;
        }
        return handleMenuKeys(level, 2, 11, 12, true);
    }
    private static void loadBackdrop() throws Exception {
        // Without an equipped item, backdrop 26 is used. A sprite that is already loaded is reused
        // instead of being loaded again.
        int index = playerSetup[4] >= 0 ? GameData.bonusItems[playerSetup[4]][1] : 26;
        if (sprites != null && sprites[index] != null) {
            loadingBackdrop = sprites[index];
            return;
        }
        loadingBackdrop = loadSprite(index, false, 0, -1);
        loadingBackdrop.cacheImages(0, 0, -1, -1);
    }
    private static void drawLoadingScreen() {
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(14607345);
        fillRectClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Sprite backdrop;
        if (loadingBackdrop != null) {
            loadingBackdrop.setPalette(0);
            backdrop = loadingBackdrop;
        } else {
            // Without a cached backdrop, item 1's art stands in when no item is equipped.
            byte item = playerSetup[4] < 0 ? 1 : playerSetup[4];
            int index = GameData.bonusItems[item][1];
            sprites[index].setPalette(0);
            backdrop = sprites[index];
        }
        backdrop.paintSpriteAt(graphics, 0, 0, 254, 0);
        uiSprites[0].setPalette(0);
        if (tipText != null) {
            drawBytesBlock(tipText, 0, 135, 122, 3);
        }
        drawProgressFrame(120, 50);
        uiSprites[2].setPalette(1);
    }
    private static void drawProgressFrame(int x, int y) {
        // The bar is 180 px wide, centred on x. The label is always centred on x 120.
        x -= 90;
        y--;
        graphics.setColor(0);
        // The outline is one pixel larger than the 180 x 2 fill on every side.
        graphics.drawRect(x - 1, y - 1, 181, 3);
        graphics.setColor(4737096);
        fillRectClipped(x, y, 180, 2);
        uiSprites[0].setPalette(0);
        drawBytes(loadingLabel, 0, 120, y - 1 - 2, 33);
    }
    private static void drawProgress(int x, int y, int done, int total) {
        x -= 90;
        y--;
        if (done > 0) {
            graphics.setColor(16747057);
            // The filled width is done * 180 / total, so total must be above 0 whenever done is.
            // Done 3 of 4 gives 135 px.
            fillRectClipped(x, y, done * 180 / total, 2);
        }
    }
    private static void pickLoadingTip() {
        tipText = null;
        uiSprites[1].setPalette(1);
        tipText = wrapTextBytes(Resources.getBytes(Resources.random(242, 250)), 2, 170);
    }
    private static void enableVibration() {
        vibrationEnabled = true;
    }
    private static void drawHeaderScreen(Graphics graphics, String title, int icon, int banner, int bottom,
            String rightLabel, String leftLabel, boolean showArrow, boolean showXp) throws Exception {
        if (banner >= 0) {
            sprites[29].paintSpriteAt(graphics, banner, 120, 320, 2);
            sprites[29].paintSpriteAt(graphics, banner, 120, 0, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 34, 240, bottom - 34);
        graphics.setColor(1585208);
        graphics.fillTriangle(0, 34, 0, bottom, 240, bottom);
        sprites[29].paintSpriteAt(graphics, 3, 120, bottom, 0);
        sprites[29].paintSpriteAt(graphics, 1, 120, 0, 0);
        uiSprites[2].setPalette(0);
        drawString(title, 2, 140, 18, 3);
        if (icon >= 0) {
            sprites[29].paintSpriteAt(graphics, icon, 18, 22, 0);
        }
        if (showArrow) {
            sprites[29].paintSpriteAt(graphics, 0, 25, bottom - 3, 0);
        }
        if (showXp) {
            sprites[29].paintSpriteAt(graphics, 2, 120, 286, 0);
            // The level is clamped to 29 so levelScores[level] stays in range. It also needs
            // currentLevel of at least 1 for index level - 1.
            int level = currentLevel < 30 ? currentLevel : 29;
            // The bar's target is the progress between the current and next threshold, spread over
            // 240 px. Thresholds 100 and 200 with 150 experience give 120.
            int barTarget = 240 * (experience - levelScores[level - 1])
                    / (levelScores[level] - levelScores[level - 1]);
            graphics.setColor(7639706);
            graphics.fillRect(0, 262, 240, 5);
            graphics.setColor(0);
            graphics.fillRect(1, 263, 238, 3);
            graphics.setColor(6610664);
            graphics.fillRect(1, 263, progressWidth - 2, 3);
            if (progressWidth < barTarget && progressRunning) {
                int length = sprites[29].getModuleType(0);
                sprites[29].paintFrame(graphics, 0, tickCounter % length, progressWidth, 263, 0);
            }
            // Five ticks at x 40 to 200 split the bar into six 40 px parts.
            for (int i = 1; i < 6; i++) {
                graphics.setColor(7639706);
                graphics.fillRect(i * 40, 263, 1, 3);
            }
            uiSprites[2].setPalette(1);
            drawString(Resources.getString(287 + rankTitle), 2, 10, 270, 20);
            uiSprites[1].setPalette(0);
            drawString(Resources.getString(170), 1, 155, 270, 20);
            drawString(String.valueOf(currentLevel), 2, 230, 270, 24);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 286, 240, 18);
        drawSoftkeyLabels(rightLabel, leftLabel);
    }
    private static int updateDialog(String text, int type, int y, int width, int height) {
        graphics.setColor(16777215);
        // 240 - width >> 1 parses as (240 - width) >> 1, which centres the box. For example, width
        // 200 gives x 20.
        graphics.fillRect(240 - width >> 1, y, width, height);
        graphics.setColor(0);
        graphics.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        // The race's QUIT RACE? (state 46) has only font 0, the pause menu's: releaseSprites frees
        // font 1's images for the race.
        int font = currentState == 46 ? 0 : 1;
        uiSprites[font].setPalette(1);
        drawStringBlock(text, font, 120, y + 10, 17);
        int optionY = y + height - 30;
        int cursorY = optionY;
        uiSprites[font].setPalette(1);
        if (type == 0) {
            drawStringId(14, font, 120, optionY, 17);
            optionY += 12;
            drawStringId(13, font, 120, optionY, 17);
            // Choice 1 puts the cursor on string 14 at optionY, and choice 2 puts it 12 px lower
            // on string 13.
            cursorY += (confirmChoice - 1) * 12;
        } else if (type == 1) {
            drawStringId(0, font, 120, optionY, 17);
        }
        sprites[41].paintSpriteAt(graphics, 7, 55, cursorY, 0);
        // The key 19 closes the dialog with 2 whatever the type or current choice.
        if (keyStates[19] < 0) {
            dialogActive = false;
            return 2;
        }
        // No confirm key is down, so the dialog stays open and 0 is returned. Otherwise it closes:
        // type 1 returns 2, type 0 returns the choice 1 or 2.
        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
            // choices are 1 and 2
            if (type == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0) {
                confirmChoice = 3 - confirmChoice;
            }
            return 0;
        }
        dialogActive = false;
        if (type == 1) {
            return 2;
        }
        return confirmChoice;
    }
    private static void drawSoftkeys(int rightId, int leftId, int palette) {
        try {
            drawSoftkeyLabelsWithPalette(rightId < 0 ? null : Resources.getString(rightId),
                    leftId < 0 ? null : Resources.getString(leftId), palette);
        } catch (Exception e) {
        }
    }
    private static void drawSoftkeyLabels(String rightLabel, String leftLabel) {
        drawSoftkeyLabelsWithPalette(rightLabel, leftLabel, 0);
    }
    private static void drawSoftkeyLabelsWithPalette(String rightLabel, String leftLabel, int palette) {
        uiSprites[0].setPalette(palette);
        if (rightLabel != null) {
            sprites[41].paintSpriteAt(graphics, 4, 240, 304, 0);
            drawString(rightLabel, 0, 222, 301, 40);
        }
        if (leftLabel != null) {
            sprites[41].paintSpriteAt(graphics, 5, 0, 304, 0);
            drawString(leftLabel, 0, 18, 301, 36);
        }
    }
    private static void drawCursor(boolean primary, int x, int y, boolean blink) {
        int frame = primary ? 0 : 2;
        if (blink) {
            // When blinking, the frame switches every 4 ticks: 0 and 1 for the primary cursor, 2
            // and 3 otherwise.
            frame = renderedFrames % 8 < 4 ? 2 : 3;
            if (primary) {
                frame = renderedFrames % 8 < 4 ? 0 : 1;
            }
        }
        sprites[41].paintSpriteAt(graphics, frame, x, y, 0);
    }
    private static void countCollection() {
        // Counts are rebuilt from scratch. Medals 0, 1 and 2 go to slots 0 to 2 and other values
        // are not counted. Slot 3 counts cars in state 2, and slot 4 counts items in any non-zero
        // state.
        for (int i = 0; i < collectionCounts.length; i++) {
            collectionCounts[i] = 0;
        }
        for (int i = 0; i < recordPlaces.length; i++) {
            for (int j = 0; j < recordPlaces[i].length; j++) {
                if (recordPlaces[i][j] == 0) {
                    collectionCounts[0]++;
                } else if (recordPlaces[i][j] == 1) {
                    collectionCounts[1]++;
                } else if (recordPlaces[i][j] == 2) {
                    collectionCounts[2]++;
                }
            }
        }
        for (int i = 0; i < carStates.length; i++) {
            if (carStates[i] == 2) {
                collectionCounts[3]++;
            }
        }
        for (int i = 0; i < bonusFlags.length; i++) {
            if (bonusFlags[i] != 0) {
                collectionCounts[4]++;
            }
        }
    }
    private static void updateGarageMenu() throws Exception {
        byte car = playerSetup[0];
        if (stateEntered) {
            menuSelection[menuDepth] = 0;
        }
        if (stateEntered || menuDirty[menuDepth]) {
            beginBuffer();
            if (stateEntered) {
                // newBadges holds -1 for no badge, 0 for pending, and once the label is drawn, the
                // badge's x.
                for (int i = 0; i < 4; i++) {
                    newBadges[i] = -1;
                }
                // Car 0 and upgrade 0 of each row are never checked for the new-item badge.
                for (int i = 1; i < carStates.length; i++) {
                    if (carStates[i] == 1) {
                        newBadges[0] = 0;
                        break;
                    }
                }
                for (int i = 0; i < upgradeStates.length; i++) {
                    for (int j = 1; j < upgradeStates[i].length; j++) {
                        if (upgradeStates[i][j] == 1) {
                            // The break leaves only the inner loop; later rows are still scanned,
                            // which does not change the result.
                            newBadges[1] = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < bonusFlags.length; i++) {
                    if (bonusFlags[i] == 1) {
                        newBadges[2] = 0;
                        break;
                    }
                }
                // The header, name and car are drawn only on entering. Later redraws reuse them
                // from the buffer and repaint only the item art and list.
                drawHeaderScreen(graphics, new StringBuffer().append(Resources.getString(157)).append("\n").toString(), 13,
                        11, 130, Resources.getString(2), Resources.getString(1), false, true);
                uiSprites[2].setPalette(0);
                uiSprites[2].drawText(graphics, playerName, 160, 22, 1);
                int badge = unitStats[car][4];
                int spriteIndex = unitStats[car][2];
                sprites[spriteIndex].setPalette(carOptions[car][0]);
                sprites[spriteIndex].paintSpriteAt(graphics, 0, 170, 105, 0);
                sprites[42].paintSpriteAt(graphics, badge, 45, 60, 0);
                if (unitStats[car][5] > 0) {
                    int anchorY = sprites[spriteIndex].getPartOffsetY(0, 0);
                    int anchorX = sprites[spriteIndex].getPartOffsetX(0, 0);
                    sprites[9].setPalette(carOptions[car][1]);
                    sprites[9].paintSpriteAt(graphics, unitStats[car][5], 170 + anchorX, 105 + anchorY, 0);
                }
            }
            byte item;
            if ((item = playerSetup[4]) >= 0) {
                int index = GameData.bonusItems[item][1];
                // The clip keeps the item art above y 263, where the XP bar and footer lie.
                setClipRect(0, 0, 240, 263);
                sprites[index].setPalette(0);
                sprites[index].paintSpriteAt(graphics, 0, -30, 284, 0);
                setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            int y = 156;
            for (int i = 0; i < GameData.menuItems.length; i++) {
                int palette = 1;
                if (menuSelection[menuDepth] == i) {
                    palette = 0;
                }
                uiSprites[2].setPalette(palette);
                drawStringId(GameData.menuItems[i], 2, 81, y, 6);
                // a pending badge goes right after the item's label
                if (newBadges[i] == 0) {
                    newBadges[i] = 81 + Sprite.textWidth + 4;
                }
                sprites[29].paintSpriteAt(graphics, GameData.menuIcons[i], 51, y - 5, 0);
                y += 30;
            }
            menuDirty[menuDepth] = false;
            endBuffer();
        }
        drawBuffer();
        for (int i = 0; i < GameData.menuItems.length; i++) {
            // Badges blink, showing for 5 of every 10 ticks.
            if (newBadges[i] > 0 && renderedFrames % 10 < 5) {
                sprites[29].paintSpriteAt(graphics, 24, newBadges[i], 156 + i * 30 - 4, 0);
            }
        }
        // Rows are 30 px apart from y 156, so the cursor tracks the selected row.
        drawCursor(true, -2, 156 + menuSelection[menuDepth] * 30 + 2 - 10, true);
        if (handleMenuKeys(menuDepth, GameData.menuItems.length, 11, 12, true)) {
            selectMenuItem(menuSelection[menuDepth]);
        }
        // Back is checked after the menu keys, so a confirm and a back in the same frame both take
        // effect.
        if (keyStates[19] < 0) {
            menuBack();
        }
    }
	static byte[] dataBytes;
	static byte[] extraBytes;
	static boolean flagged;
	static int tick;
	static byte[][] byteRows;
	static byte[] workBytes;
	static boolean enabled;
	static int stateValue;
	static int stateStep;
	static int completionPercent;
	static int rankTitle;
	private static int category;
	static int iconScrollX;
	/**
	 * The panel text is drawn only on the first frame after entry (dirty), between beginBuffer
	 * and endBuffer. Every frame only calls drawBuffer and checks key 19.
	 */
	private static void renderInfoScreen() throws Exception {
		if (stateEntered) {
			countCollection();
			beginBuffer();
			drawHeaderScreen(graphics, Resources.getString(168), 13, 11, 0, Resources.getString(2), null, false, true);
			if (playerName != null) {
				uiSprites[1].setPalette(0);
				drawString(playerName, 1, 120, 45, 17);
			}
			uiSprites[1].setPalette(0);
			drawStringId(286, 1, 120, 60, 17);
			uiSprites[2].setPalette(2);
			drawStringId(287 + rankTitle, 2, 120, 86, 17);
			uiSprites[1].setPalette(0);
			drawStringWithFlag(Resources.getString(171), 1, 155, 204, 24, false);
			drawStringWithFlag(String.valueOf(completionPercent) + "%", 1, 160, 203, 20, false);
			uiSprites[0].setPalette(0);
			uiSprites[1].setPalette(0);
			int rowY = 122;
			for (int index = 0; index < 5; index++) {
				drawStringWithFlag(Resources.getString(StatLabels.labelIds[index]), 1, 155, rowY, 24, false);
				String label = String.valueOf(collectionCounts[index]);
				// Row 3 shows the value against carCount, e.g. "4/12". Row 4 always shows it
				// against 3.
				if (index == 3)
					label = new StringBuffer().append(label).append("/").append(carCount).toString();
				else if (index == 4)
					label = new StringBuffer().append(label).append("/3").toString();

				drawStringWithFlag(label, 1, 160, rowY - 1, 20, false);
				rowY += 14;
			}
			endBuffer();
		}
		drawBuffer();
		if (keyStates[19] < 0) {
			menuBack();
		}
	}
	private static void updateOptionSelect() throws Exception {
		int car = playerSetup[0];
		int topY = 208;
		byte count = optionCounts[category];
		drawCategoryScreen(category);

		if (menuDirty[menuDepth] || stateEntered) {
			if (stateEntered) {
				// On entry the cursor starts on the option this unit already has in carOptions,
				// not the last one browsed.
				menuSelection[menuDepth] = carOptions[car][category];
			}

			graphics.setColor(5304568);
			graphics.fillRect(28, 202, 186, 54);

			graphics.setColor(0);
			graphics.fillRect(29, 203, 184, 52);

			if (category == 0) {
				// colour swatches
				for (int j = 0; j < carColors[car].length; j++) {
					// The 11x11 highlight sits 2 px outside the 7x7 swatch on each side.
					if (j == menuSelection[menuDepth]) {
						graphics.setColor(5560319);
						graphics.fillRect(42 + 4, topY - 2, 11, 11);
					}
					graphics.setColor(carColors[car][j]);
					graphics.fillRect(42 + 6, topY, 7, 7);
					topY += 11;
				}
			} else {
				for (int j = 0; j < count; j++) {
					if (menuSelection[menuDepth] == j)
						uiSprites[0].setPalette(1);
					else if (carOptions[car][category] == j)
						uiSprites[0].setPalette(2);
					else
						uiSprites[0].setPalette(0);

					drawString(j == 0 ? Resources.getString(233) : new StringBuffer().append(Resources.getString(optionNames[category][j])).append(" ").append(j).toString(), 0, 58, topY, 20);

					// upgradeStates per option: 0 cannot be chosen, 1 shows a price and asks to
					// buy, 2 is bought.
					if (upgradeStates[category][j] == 1) {
						// Prices are stored in thousands, e.g. bonusTable value 3 shows and costs
						// 3000.
						drawString(formatNumber(bonusTable[category][j][0] * 1000), 0, 183, topY, 24);
					}
					topY += 11;
				}
			}

			endBuffer();
			menuDirty[menuDepth] = false;
		}
		drawBuffer();

		short[] baseStats = actorStats[playerSetup[0]];
		// previewCarStats holds stats for the previewed activePreset and savedCarStats for the saved
		// carOptions. Each bar compares the two.
		computeCarStats(previewCarStats, activePreset);
		computeCarStats(savedCarStats, carOptions[playerSetup[0]]);
		int y = 105;

		for (int j = 0; j < 4; j++) {
			uiSprites[1].setPalette(1);
			int curStat = applyStat(baseStats[j], 1 + j, savedCarStats);
			int selStat = applyStat(baseStats[j], 1 + j, previewCarStats);
			drawStatBar(curStat, selStat, j, 103, y);
			int unit;
			String text;
			if (j == 0) {
				unit = metric ? 18 : 19;
				// When not metric, the value is scaled by 1000/1609, e.g. 200 shows as 124.
				int shown = metric ? selStat : selStat * 1000 / 1609;
				drawStringWithFlag(shown + " " + Resources.getString(unit), 1, 175, y, 20, false);

				if (curStat != selStat) {
					// Palette 4 marks a rise over the saved setup and 3 a drop.
					uiSprites[1].setPalette(curStat < selStat ? 4 : 3);
					drawStringWithFlag(shown + "", 1, 175, y, 20, false);
				}
			} else if (j == 2) {
				// This stat is kept in tenths, e.g. 57 shows as "5.7". Its colours are swapped, so
				// a rise shows palette 3.
				text = selStat / 10 + "." + (selStat % 10);
				drawStringWithFlag(text + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

				if (curStat != selStat) {
					uiSprites[1].setPalette(curStat < selStat ? 3 : 4);
					drawStringWithFlag(text, 1, 175, y, 20, false);
				}
			} else {
				drawStringWithFlag(selStat + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

				if (curStat != selStat) {
					uiSprites[1].setPalette(curStat < selStat ? 4 : 3);
					drawStringWithFlag(selStat + "", 1, 175, y, 20, false);
				}
			}
			y += 14;
		}

		if (dialogActive) {
			String dialogText = "";
			int choicesMode = 1;

			int j = menuSelection[menuDepth];
			// The price is read for the highlighted option, which must be an option with flag 1
			// for the buy dialog to offer a purchase.
			int cost = bonusTable[category][j][0] * 1000;

			if (upgradeStates[category][j] == 1) {
				if (gold < cost) {
					// If gold is short, the dialog keeps choicesMode 1 and shows the price
					// message. Only an affordable price switches to mode 0.
					dialogText = Resources.getString(11);
				} else {
					dialogText = Resources.getString(6);
					choicesMode = 0;
				}
			}

			int selected = updateDialog(dialogText, choicesMode, 202, 184, 82);

			if (choicesMode == 0) {
				uiSprites[1].setPalette(3);
				drawStringWithFlag(formatNumber(cost), 1, 120, 227, 17, false);
			}

			if (selected == 1) {
				// The option is marked owned and the cost moved from gold to spent before saving.
				// An exception from saveRecords is swallowed and leaves those changes in memory.
				try {
					upgradeStates[category][j] = 2;

					gold -= cost;
					spent += cost;
					saveRecords();
					menuDirty[menuDepth] = true;
					refreshPending = true;
				} catch (Exception e) {
				}
			}
		} else {
			for (int j = 0; j < count; j++) {
				int cursorY = 208 + j * 11 + 0;
				if (menuSelection[menuDepth] == j) {
					int offset = (renderedFrames % 10 < 5) ? 0 : -2;
					sprites[41].paintSpriteAt(graphics, 7, 32 + offset, cursorY, 0);
				}

				if (j > 0 && category > 1) {
					if (upgradeStates[category][j] == 0) {
						sprites[29].paintSpriteAt(graphics, 20, 42, cursorY, 0);
					} else if (upgradeStates[category][j] == 1 && renderedFrames % 10 < 5) {
						sprites[29].paintSpriteAt(graphics, 24, 42, cursorY, 0);
					}
				}

				if (upgradeStates[category][menuSelection[menuDepth]] == 0) {
					graphics.setColor(16777215);
					graphics.fillRect(120 & 0, 286, 120, 18);
				}
			}

			boolean chosen = handleMenuKeys(menuDepth, category == 0 ? carColors[car].length : count, 11, 12, true);

			if (chosen) {
				// Option 0 never goes through the buy dialog. Category 0 (colours) never does
				// either.
				if (category != 0 && menuSelection[menuDepth] > 0 && upgradeStates[category][menuSelection[menuDepth]] == 1) {
					dialogActive = true;
					confirmChoice = 1;
				} else if (upgradeStates[category][menuSelection[menuDepth]] != 0) {
					carOptions[car][category] = (byte) menuSelection[menuDepth];
					selectMenuItem(0);
					saveRecords();
				}
			}

			if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
				// Moving the cursor copies the highlighted option into activePreset, so the stat
				// preview follows browsing before anything is bought.
				activePreset[category] = (byte) menuSelection[menuDepth];
			}

			if (keyStates[19] < 0) {
				// Back discards the browsed choice. The cursor returns to the saved option, and
				// activePreset is restored by the caller's slot logic.
				menuSelection[menuDepth] = carOptions[car][category];
				menuBack();
			}
		}
	}
	private static void updateCategorySelect() throws Exception {
		if (stateEntered) {
			// Returning from state 22 restarts at slot 0. Otherwise the cursor returns to the last
			// opened category.
			menuSelection[menuDepth] = (previousState == 22) ? 0 : category;
			loadPreset(playerSetup[0]);
		}

		int car = playerSetup[0];
		drawCategoryScreen(menuSelection[menuDepth]);

		drawCursor(false, 40, 178, true);
		drawCursor(true, 200, 178, true);

		if (handleMenuKeys(menuDepth, categoryFrames.length + 1, 13, 14, true)) {
			int section;

			// The extra last slot (index categoryFrames.length) is not a part category. It opens
			// section 1 with category 0.
			if (menuSelection[menuDepth] != categoryFrames.length) {
				category = menuSelection[menuDepth];
				section = 0;
			} else {
				category = 0;
				section = 1;
			}

			selectMenuItem(section);
		}

		// Keys 13/5 take precedence over 14/7. Either way iconScrollX starts at ±30 and eases to
		// 0 by 12 per frame: 30, 18, 6, 0.
		if (keyStates[13] >= 0 && keyStates[5] >= 0) {
			if (keyStates[14] < 0 || keyStates[7] < 0) {
				iconScrollX = 30;

				if (menuSelection[menuDepth] != categoryFrames.length) {
					int prev = (menuSelection[menuDepth] + 9 - 1) % 9;

					// skip slot 1 when this unit has no such part
					if (unitStats[car][5] < 0 && menuSelection[menuDepth] == 1) {
						menuSelection[menuDepth] = (menuSelection[menuDepth] + 1) % 9;
					}
					// activePreset is reset to the saved option for both the newly focused slot
					// and the one just left, so only the slot being browsed can differ from
					// carOptions.
					activePreset[menuSelection[menuDepth]] = carOptions[car][menuSelection[menuDepth]];
					activePreset[prev] = carOptions[car][prev];
				}
			}
		} else {
			iconScrollX = -30;

			if (menuSelection[menuDepth] != categoryFrames.length) {
				int next = (menuSelection[menuDepth] + 1) % 9;

				if (unitStats[car][5] < 0 && menuSelection[menuDepth] == 1) {
					menuSelection[menuDepth] = (menuSelection[menuDepth] + 9 - 1) % 9;
				}
				activePreset[menuSelection[menuDepth]] = carOptions[car][menuSelection[menuDepth]];
				activePreset[next] = carOptions[car][next];
			}
		}

		if (iconScrollX > 0) {
			iconScrollX -= 12;

			if (iconScrollX < 0) {
				iconScrollX = 0;
			}
		} else if (iconScrollX < 0) {
			iconScrollX += 12;

			if (iconScrollX > 0) {
				iconScrollX = 0;
			}
		}

		if (keyStates[19] < 0) {
			menuBack();
		}
	}
	private static void drawCategoryScreen(int selected) throws Exception {
		int car = playerSetup[0];

		// refreshPending forces one full redraw. It is cleared at the end of every call.
		if (stateEntered || refreshPending) {
			beginBuffer();
			iconScrollX = 0;
			drawHeaderScreen(graphics, Resources.getString(163), 14, 11, 160, Resources.getString(2), Resources.getString(1), false, true);
			graphics.setColor(0);
			graphics.fillRect(0, 35, 240, 125);
			sprites[28].paintSpriteAt(graphics, 1, 120, 35, 0);
			int badge = unitStats[car][4];
			sprites[42].paintSpriteAt(graphics, badge, 45, 50, 0);

			short[] baseStats = actorStats[playerSetup[0]];
			computeCarStats(previewCarStats, activePreset);
			computeCarStats(savedCarStats, carOptions[playerSetup[0]]);
			int y = 105;

			for (int j = 0; j < 4; j++) {
				uiSprites[1].setPalette(1);
				drawStringWithFlag(GameData.statNames[j], 1, 101, y, 24, false);
				sprites[29].paintSpriteAt(graphics, 21, 103, y, 0);

				if (currentState == 29) {
					int curStat = applyStat(baseStats[j], 1 + j, savedCarStats);
					int selStat = applyStat(baseStats[j], 1 + j, previewCarStats);
					drawStatBar(curStat, selStat, j, 103, y);
					int unit;
					String text;
					if (j == 0) {
						unit = metric ? 18 : 19;
						int shown = metric ? selStat : selStat * 1000 / 1609;
						drawStringWithFlag(shown + " " + Resources.getString(unit), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].setPalette(curStat < selStat ? 4 : 3);
							drawStringWithFlag(shown + "", 1, 175, y, 20, false);
						}
					} else if (j == 2) {
						text = selStat / 10 + "." + (selStat % 10);
						drawStringWithFlag(text + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].setPalette(curStat < selStat ? 3 : 4);
							drawStringWithFlag(text, 1, 175, y, 20, false);
						}
					} else {
						drawStringWithFlag(selStat + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].setPalette(curStat < selStat ? 4 : 3);
							drawStringWithFlag(selStat + "", 1, 175, y, 20, false);
						}
					}
				}
				y += 14;
			}
			endBuffer();
		}

		if ((menuDirty[menuDepth] && currentState == 30) || stateEntered) {
			beginBuffer();
			int resId = unitStats[car][2];

			sprites[resId].setPalette(activePreset[0]);
			sprites[resId].paintSpriteAt(graphics, 0, 140, 93, 0);

			// The part from slot 1 is overlaid on the unit sprite at frame 0's offset, only when
			// unitStats[car][5] is positive. Palettes come from activePreset[0] and [1].
			if (unitStats[car][5] > 0) {
				int anchorY = sprites[resId].getPartOffsetY(0, 0);
				int anchorX = sprites[resId].getPartOffsetX(0, 0);
				sprites[9].setPalette(activePreset[1]);
				sprites[9].paintSpriteAt(graphics, unitStats[car][5], 140 + anchorX, 93 + anchorY, 0);
			}

			endBuffer();
		}

		if (currentState == 30 && (menuDirty[menuDepth] || stateEntered)) {
			beginBuffer();
		} else {
			drawBuffer();
		}

		if (currentState != 30 || stateEntered || refreshPending) {
			// totalTypes counts the extra last slot. Five icons are drawn from selected, wrapping
			// round. A skipped slot 1 extends endPos, so still five show. With 9 types and
			// selected 7, the icons are 7, 8, 0, 2, 3.
			int totalTypes = categoryFrames.length + 1;
			int iconX = 60 + iconScrollX;
			int endPos = selected;

			for (int k = selected; k < endPos + 5; k++) {
				int j = (totalTypes + k) % totalTypes;

				if (unitStats[car][5] < 0 && j == 1) {
					endPos++;
				} else {
					if (j != totalTypes - 1) {
						int icon = categoryFrames[j];
						// Only the selected icon uses frame 0, and only once scrolling has
						// settled.
						int frame = (selected == j && iconScrollX == 0) ? 0 : 1;
						sprites[31].setPalette(frame);
						sprites[31].paintSpriteAt(graphics, icon, iconX, 167, 0);

						if (j > 1) {
							for (int l = 1; l < upgradeStates[j].length; l++) {
								if (upgradeStates[j][l] == 1 && renderedFrames % 10 < 5 && currentState == 29) {
									sprites[29].paintSpriteAt(graphics, 24, iconX + 2, 164, 0);
									break;
								}
							}
						}
					} else {
						sprites[31].setPalette(0);
						sprites[31].paintSpriteAt(graphics, 18, iconX, 167, 0);
					}
					iconX += 30;
				}
			}

			// The clip hides everything of sprite 24 below y 264. The full 304-high clip is
			// restored right after.
			graphics.setClip(0, 0, 240, 264);
			sprites[24].setPalette(0);
			sprites[24].paintSpriteAt(graphics, 0, 173, 304, 0);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			uiSprites[2].setPalette(1);

			if (selected != totalTypes - 1) {
				drawString(Resources.getString(categoryNames[selected]), 2, 28, 200, 20);

				if (selected != 0) {
					uiSprites[1].setPalette(0);
					drawStringWithFlag(Resources.getString(optionNames[selected][carOptions[car][selected]]), 1, 28, 235, 20, false);

					if (carOptions[car][selected] > 0) {
						drawStringWithFlag(new StringBuffer().append(" ").append(carOptions[car][selected]).toString(), 1, 28 + Sprite.textWidth, 235, 20, false);
					}
				}
			} else {
				drawStringId(169, 2, 28, 200, 20);
			}
		}

		refreshPending = false;
		if (currentState == 29) {
			menuDirty[menuDepth] = false;
		}
	}
	private static void drawStatBar(int current, int selected, int stat, int x, int y) {
		short[] baseStats = actorStats[playerSetup[0]];
		// The bar is 64 px for the stat at its maximum bonus, so limit must be positive. Example:
		// baseStats 100 with 5 levels of 10% gives limit 150, and a value of 75 fills 32 px.
		int limit = baseStats[stat] * (100 + maxStatBonuses[stat + 1] * bonusPercent[stat + 1]) / 100;
		int lowWidth, highWidth;
		int color;

		if (current < selected) {
			lowWidth = 64 * current / limit;
			highWidth = 64 * selected / limit;
			// Stat 2 reads the other way: a rise is drawn red and a drop green.
			color = stat == 2 ? 0xFF0000 : 0xC800;
		} else {
			lowWidth = 64 * selected / limit;
			highWidth = 64 * current / limit;
			color = stat == 2 ? 0xC800 : 0xFF0000;
		}

		int startX = x + lowWidth;
		int endX = x + highWidth;
		int fullX = x + 64;
		// slanted bar, one line per row
		for (int row = 1; row < 6; row++) {
			int slant = 6 - row;
			if (endX < fullX) {
				graphics.setColor(15790320);
				graphics.drawLine(endX + slant, y + row, fullX + slant, y + row);
			}
			if (lowWidth < highWidth) {
				graphics.setColor(color);
				graphics.drawLine(startX + slant, y + row, endX + slant, y + row);
			}
		}
	}
	private static void updateCycleSelect() throws Exception {
		if (stateEntered) {
			// Coming back from state 33 puts the cursor on entry 4. Otherwise it starts at 0.
			menuSelection[menuDepth] = (previousState == 33) ? 4 : 0;
		}

		drawCycleInfo(menuSelection[menuDepth]);

		drawCursor(false, 43, 112, true);
		drawCursor(true, 197, 112, true);
		int tile = playerSetup[1];
		int id = chapterCars[tile];

		if (dialogActive) {
			int ascent = uiSprites[1].metrics[2];
			updateDialog(Resources.getString(3), 1, 70, 185, 160);

			uiSprites[1].setPalette(1);
			int textY = 110;
			// Text 10 is placed below text 9 using its returned height plus three line ascents.
			// The unit text sits one ascent below text 9.
			int increment = drawBytesBlock(wrapTextBytes(Resources.getBytes(9), 1, 185), 1, 120, textY, 17);

			drawBytesBlock(wrapTextBytes(Resources.getBytes(10), 1, 185), 1, 120, textY + increment + ascent * 3, 17);

			uiSprites[1].setPalette(3);
			drawBytes(wrapTextBytes(Resources.getBytes(unitStats[id][3]), 1, 185), 1, 120, textY + increment + ascent, 17);
		} else {
			boolean chosen = handleMenuKeys(menuDepth, sectionData[playerSetup[1]].length, 13, 14, true);

			if (chosen && cellFlags[playerSetup[1]][menuSelection[menuDepth]] != 0) {
				// Entry 4 asks for confirmation unless the current unit is chapterCars for this
				// tile. Entries with cellFlags 0 cannot be opened.
				if (playerSetup[0] != id && menuSelection[menuDepth] == 4) {
					dialogActive = true;
					confirmChoice = 1;
				} else {
					playerSetup[2] = (byte) menuSelection[menuDepth];
					selectMenuItem((sectionData[playerSetup[1]][menuSelection[menuDepth]][0]) == 5 ? 1 : 0);
					cellFlags[playerSetup[1]][playerSetup[2]] = 2;
				}
			}

			if (keyStates[19] < 0) {
				menuBack();
			}
		}
	}
	private static void updateItemSelect() throws Exception {
		if (stateEntered || menuDirty[menuDepth]) {
			if (stateEntered) {
				// A negative playerSetup[4] means no bonus is chosen, so the cursor starts at 0.
				menuSelection[menuDepth] = (playerSetup[4] < 0) ? 0 : playerSetup[4];
			}
			beginBuffer();

			sprites[28].frameWidth(0);
			graphics.setColor(0);
			graphics.fillRect(0, 95, 240, 199);
			sprites[28].paintSpriteAt(graphics, 0, 120, 105, 0);

			int spriteIndex = (GameData.bonusItems)[menuSelection[menuDepth]][1];
			// This centres the sprite on x 120, e.g. width 80 gives x 80.
			int spriteX = 120 - (sprites[spriteIndex].frameWidth(0) >> 1);
			sprites[spriteIndex].setPalette(0);

			if (bonusFlags[menuSelection[menuDepth]] == 0) {
				sprites[spriteIndex].setPalette(1);
			}

			setClipRect(0, 0, 240, 263);
			sprites[spriteIndex].paintSpriteAt(graphics, 0, spriteX, 254, 0);
			setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// The confirm label is only offered for an unlocked item (flag not 0).
			String text = bonusFlags[menuSelection[menuDepth]] == 0 ? null : Resources.getString(1);
			drawHeaderScreen(graphics, Resources.getString(162), 12, -1, 105, Resources.getString(2), text, true, true);

			uiSprites[2].setPalette(1);
			drawStringId((GameData.bonusItems[menuSelection[menuDepth]][0]), 2, 120, 107, 17);

			uiSprites[2].setPalette(2);
			int textY = 67;

			if (bonusFlags[menuSelection[menuDepth]] == 0) {
				String str = wrapText(new StringBuffer().append(Resources.getString(250)).append(GameData.bonusItems[menuSelection[menuDepth]][3]).toString(), 2, 240);
				drawStringBlock(str, 2, 120, textY, 3);
			} else {
				drawBytesBlock(wrapTextBytes(Resources.getBytes(GameData.bonusItems[menuSelection[menuDepth]][2]), 2, 240), 2, 120, textY, 3);
			}

			menuDirty[menuDepth] = false;
			endBuffer();
		}

		drawBuffer();

		drawCursor(false, 43, 107, true);
		drawCursor(true, 197, 107, true);

		boolean chosen = handleMenuKeys(menuDepth, GameData.bonusItems.length, 13, 14, true);

		if (chosen) {
			int sel = menuSelection[menuDepth];

			// Only an unlocked item can be chosen. It is stored in playerSetup[4], flagged 2 and
			// saved before the submenu closes.
			if (bonusFlags[sel] != 0) {
				playerSetup[4] = (byte) sel;
				bonusFlags[sel] = 2;
				saveRecords();
				menuBack();
			}
		}

		if (keyStates[19] < 0) {
			menuBack();
		}
	}
    static boolean stateFlag;
    static int itemBadgeX;
    static int itemBadgeY;
    static int secondItemBadgeX;
    static int secondItemBadgeY;
    static boolean curveVisible;
    static boolean optionFlag;
    static boolean gameOver;
    static int listScroll;
    static int listVisible;
    static int selectedRowY;
    static int wager;
    private static void updateCarSelect()
            throws Exception {
        int count = unitStats.length;
        int car = menuSelection[menuDepth];
        // The static panel is rebuilt only on entry, after a car change, or on the frame after a
        // purchase.
        if (stateEntered || menuDirty[menuDepth] || carPanelDirty) {
            if (carPanelDirty) {
                carPanelDirty = false;
            }

            if (stateEntered) {
                // On entry the cursor starts on the equipped car (playerSetup[0]) with its stored
                // colour.
                menuSelection[menuDepth] = playerSetup[0];
                menuSelection[menuDepth + 1] = carOptions[menuSelection[menuDepth]][0];
                slideOffset = 0;
                car = menuSelection[menuDepth];
            }
            // A car in state 0 shows the frame after its last colour (the colour count); states 1
            // and 2 show the colour under the second cursor.
            int variant = carColors[car].length;
            if (carStates[menuSelection[menuDepth]] != 0)
                variant = menuSelection[menuDepth + 1];
            ensureCarFrames(car, variant);
            beginBuffer();
            graphics.setColor(0);
            graphics.fillRect(0, 95, 240, 169);
            sprites[28].paintSpriteAt(graphics, 0, 120, 95, 0);
            graphics.setColor(7893088);
            drawHeaderScreen(graphics, Resources.getString(159), 6, -1, 95,
                    Resources.getString(2), carStates[car] == 0 ? null : Resources.getString(1), true, true);
            short[] stats = actorStats[menuSelection[menuDepth]];
            uiSprites[1].setPalette(1);
            if (carStates[car] == 0) {
                drawStringBlock(Resources.getString(7), 1, 155, 40, 17);
                drawStringBlock(wrapText(Resources.getString(8), 1, 140), 1, 155, 65, 17);
                // For a car in state 0, this shows the name of the chapter m whose chapterCars[m] +
                // 1 equals the car index, or chapter 0 if none does.
                int nameId = chapterInfo[0][1];
                for (int m = 0; m < chapterCars.length; m++)
                    if (chapterCars[m] + 1 == car) {
                        nameId = chapterInfo[m][1];
                        break;
                    }

                uiSprites[1].setPalette(3);
                drawStringId(nameId, 1, 155, 53, 17);
            } else {
                int lineY = 37;
                for (int stat = 0; stat < 4; stat++) {
                    drawStringWithFlag((new StringBuffer()).append(Resources.getString(StatLabels.carStatLabels[stat])).append(":").toString(), 1, 155, lineY, 24, false);
                    int value = stats[stat];
                    int unitId;
                    if (stat == 0) {
                        // Speed is stored in metric units and converted for imperial display
                        unitId = metric ? 18 : 19;
                        // Speed is scaled by 153/250 = 0.612 with truncation; 200 shows as 122.
                        value = !metric ? (value * 153) / 250 : value;
                        drawStringWithFlag((new StringBuffer()).append(value).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                    } else {
                        // Stats 1 to 3 use unit strings 20 to 22; stat 0 uses 18 or 19.
                        unitId = stat + 19;
                        if (stat == 2)
                            drawStringWithFlag((new StringBuffer()).append(value / 10).append(".").append(value % 10).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                        else
                            drawStringWithFlag((new StringBuffer()).append(value).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                    }
                    lineY += 15;
                }

            }
            sprites[42].paintSpriteAt(graphics, unitStats[menuSelection[menuDepth]][4], 38, 50, 0);
            // The dots are 7 px wide on a 10 px pitch, so the row is count*10-3 wide; 8 cars give
            // 77 px starting at x=81.
            int dotX = (240 - ((count * 10) - 3)) >> 1;
            for (int index = 0; index < count; index++) {
                int color = 5211028;
                int x = dotX;
                int y = 100;
                int size = 7;
                // The equipped car takes precedence over the browsed car; both are drawn 2 px
                // larger, centred on the same spot.
                if (index == playerSetup[0]) {
                    color = 0xffff00;
                    x--;
                    y--;
                    size += 2;
                } else if (index == car) {
                    color = 5560319;
                    x--;
                    y--;
                    size += 2;
                } else if (carStates[index] == 0) {
                    color = 6448486;
                }
                graphics.setColor(color);
                graphics.fillRect(x, y, size, size);
                dotX += 10;
            }

            menuDirty[menuDepth] = false;
            endBuffer();
        }
        // This flag is cleared before input handling, so the checks below see only changes made
        // this frame.
        menuDirty[menuDepth + 1] = false;
        drawBuffer();
        drawCursor(false, 43, 97, !dialogActive);
        drawCursor(true, 197, 97, !dialogActive);
        int selected = menuSelection[menuDepth];
        int spriteIdx = unitStats[selected][2];
        int frame = carColors[selected].length;
        if (carStates[selected] != 0)
            frame = menuSelection[menuDepth + 1];
        sprites[spriteIdx].setPalette(frame);
        sprites[spriteIdx].paintSpriteAt(graphics, 0, 120, 237, 0);
        uiSprites[2].setPalette(1);
        drawStringBlock(wrapText(Resources.getString(unitStats[menuSelection[menuDepth]][3]), 2, 240), 2, 120, 120, 17);
        if (slideOffset < 0) {
            slideOffset += 4;
            if (slideOffset > 0)
                slideOffset = 0;
        } else if (slideOffset > 0) {
            slideOffset -= 4;
            if (slideOffset < 0)
                slideOffset = 0;
        }
        slideOffset = 0;
        if (slideOffset == 0)
            if (carStates[menuSelection[menuDepth]] == 0) {
                uiSprites[2].setPalette(1);
                drawString(Resources.getString(219), 2, 120, 251, 17);
            } else if (carStates[menuSelection[menuDepth]] == 1) {
                // The prompt blinks, visible 10 of every 15 frames.
                if (renderedFrames % 15 < 10) {
                    uiSprites[1].setPalette(1);
                    drawStringId(293, 1, 120, 240, 17);
                }
                uiSprites[2].setPalette(2);
                drawString((new StringBuffer()).append(unitStats[menuSelection[menuDepth]][7]).append(" $").toString(), 2, 120, 251, 17);
            } else {
                int swatchY = 160;
                for (int swatch = 0; swatch < carColors[menuSelection[menuDepth]].length; swatch++) {
                    if (swatch == menuSelection[menuDepth + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(198, swatchY - 2, 12, 12);
                    }
                    graphics.setColor(carColors[menuSelection[menuDepth]][swatch]);
                    graphics.fillRect(200, swatchY, 8, 8);
                    swatchY += 12;
                }

            }
        if (dialogActive) {
            int selectedCar = menuSelection[menuDepth];
            int price = unitStats[selectedCar][7];
            String message = Resources.getString(6);
            boolean cannotAfford = false;
            if (gold < price) {
                message = wrapText(Resources.getString(11), 1, 170);
                cannotAfford = true;
            }
            int choice;
            if ((choice = updateDialog(message, cannotAfford ? 1 : 0, 80, 170, 80)) == 1)
                try {
                    // The car becomes owned (state 2), the price moves from gold to spent, and
                    // carPanelDirty forces the panel to rebuild on the next frame.
                    carStates[selectedCar] = 2;
                    gold -= price;
                    spent += price;
                    saveRecords();
                    carPanelDirty = true;
                } catch (Exception exception) {}
            if (gold >= price) {
                uiSprites[1].setPalette(3);
                drawStringWithFlag(formatNumber(price), 1, 120, 103, 17, false);
            }
        } else {
            // Confirming a buyable car (state 1) opens the purchase dialog; confirming an owned
            // car equips it with the current colour, saves, and leaves.
            if (handleMenuKeys(menuDepth, unitStats.length, 13, 14, true) && carStates[menuSelection[menuDepth]] != 0) {
                if (carStates[menuSelection[menuDepth]] == 1) {
                    dialogActive = true;
                    confirmChoice = 1;
                } else {
                    playerSetup[0] = (byte) menuSelection[menuDepth];
                    carOptions[menuSelection[menuDepth]][0] = (byte) menuSelection[menuDepth + 1];
                    saveRecords();
                    selectMenuItem(0);
                }
            } else if (slideOffset == 0 && carStates[menuSelection[menuDepth]] == 2 && handleMenuKeys(menuDepth + 1, carColors[menuSelection[menuDepth]].length, 11, 12, true)) {
                carOptions[menuSelection[menuDepth]][0] = (byte) menuSelection[menuDepth + 1];
                saveRecords();
            }
            if (menuDirty[menuDepth]) {
                slideOffset = 116;
                // Changing car resets the colour cursor to that car's stored colour.
                menuSelection[menuDepth + 1] = carOptions[menuSelection[menuDepth]][0];
            }
            if (menuDirty[menuDepth] || menuDirty[menuDepth + 1]) {
                // car holds the car shown before this frame's input, so its sprite is released.
                // The new car is loaded by the panel rebuild on the next frame; only a colour
                // change reloads here.
                releaseCarFrames(car);
                if (menuDirty[menuDepth + 1])
                    ensureCarFrames(car, menuSelection[menuDepth + 1]);
            }
            // The sprite is released before leaving so it does not stay loaded.
            if (keyStates[19] < 0) {
                releaseCarFrames(car);
                menuBack();
            }
        }
    }
    private static void updateChapterSelect()
            throws Exception {
        if (stateEntered || menuDirty[menuDepth + 1]) {
            if (stateEntered) {
                // Raising this flag makes chapterAnimFrame reset below, restarting the chapter
                // animation.
                menuDirty[menuDepth] = true;
                // Returning from state 26 restores the last chosen chapter; any other entry starts
                // at chapter 0.
                if (previousState == 26)
                    menuSelection[menuDepth] = playerSetup[1];
                else
                    menuSelection[menuDepth] = 0;
            }
            beginBuffer();
            drawHeaderScreen(graphics, Resources.getString(158), 5, 11, 145,
                    Resources.getString(2), cellFlags[menuSelection[menuDepth]][0] == 0 ? null : Resources.getString(1), true, true);
            sprites[29].paintSpriteAt(graphics, 7, 120, 40, 0);
            uiSprites[2].setPalette(1);
            drawStringId(chapterInfo[menuSelection[menuDepth]][1], 2, 120, 147, 17);
            sprites[30].paintSpriteAt(graphics, chapterInfo[menuSelection[menuDepth]][4], 55, 176, 0);
            uiSprites[1].setPalette(0);
            drawString(Resources.getString(190), 1, 90, 205, 24);
            uiSprites[1].setPalette(2);
            drawStringId(chapterInfo[menuSelection[menuDepth]][3], 1, 90, 221, 24);
            graphics.drawImage(iconImages[menuSelection[menuDepth]], 102, 175, 0);
            if (cellFlags[menuSelection[menuDepth]][0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(209, 224, sprites[29].frameWidth(20) + 6, sprites[29].frameHeight(20) + 2);
                sprites[29].paintSpriteAt(graphics, 20, 212, 225, 0);
                uiSprites[0].setPalette(0);
                uiSprites[1].setPalette(0);
                drawStringWithFlag((new StringBuffer()).append(Resources.getString(250)).append(levelFromScore(unlockExperience[menuSelection[menuDepth]][0])).toString(), 1, 120, 243, 17, false);
            }
            endBuffer();
            menuDirty[menuDepth + 1] = false;
        }
        if (menuDirty[menuDepth])
            chapterAnimFrame = 0;
        menuDirty[menuDepth] = false;
        drawBuffer();
        drawCursor(false, 43, 147, true);
        drawCursor(true, 197, 147, true);
        // Mark the other chapters on the map: blinking if one of their cycles is pending
        for (int cell = 0; cell < cellCount; cell++)
            if (cell != menuSelection[menuDepth]) {
                int x = 120 + sprites[29].getPartOffsetX(7, cell);
                int y = 40 + sprites[29].getPartOffsetY(7, cell);
                boolean pending = false;
                // A chapter is marked pending if any of its cycles is in state 1.
                for (int cycle = 0; cycle < cellFlags[cell].length; cycle++) {
                    if (cellFlags[cell][cycle] != 1)
                        continue;
                    pending = true;
                    break;
                }

                if (pending) {
                    int frames = sprites[29].getModuleType(1);
                    sprites[29].paintFrame(graphics, 1, tickCounter % frames, x, y, 0);
                } else if (cellFlags[cell][0] != 0)
                    sprites[29].paintSpriteAt(graphics, 33, x, y, 0);
            }

        int anim = 0 + menuSelection[menuDepth];
        int animFrames = sprites[39].getModuleType(anim);
        // Frame 1 of sprite 39 is used for a chapter whose first cycle is in state 0.
        int locked = cellFlags[menuSelection[menuDepth]][0] == 0 ? 1 : 0;
        sprites[39].setPalette(locked);
        sprites[39].paintFrame(graphics, anim, chapterAnimFrame, 120, 40, 0);
        // The chapter animation plays once and holds on its last frame.
        if (chapterAnimFrame < animFrames - 1)
            chapterAnimFrame++;
        if (handleMenuKeys(menuDepth, chapterInfo.length, 13, 14, true) && cellFlags[menuSelection[menuDepth]][0] != 0) {
            // The chosen chapter is stored in playerSetup[1], which the cycle and price screens
            // read.
            playerSetup[1] = (byte) menuSelection[menuDepth];
            selectMenuItem(0);
        }
        // Any horizontal key marks the panel to rebuild on the next frame.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            menuDirty[menuDepth + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0)
            menuBack();
    }
    private static void updateMainMenu()
            throws Exception {
        // Entering the key sequence in cheatKeys toggles cheat mode
        if (keyStates[cheatKeys[keyIndex]] < 0) {
            keyIndex++;
        } else if (anyKeyHeld()) {
            keyIndex = 0;
        }
        if (keyIndex == cheatKeys.length) {
            keyIndex = 0;
            cheatMode = !cheatMode;
        }
        if (cheatMode && keyStates[4] < 0) {
            gold = 99999999;
            // maxBid is derived from gold and is recomputed whenever gold is overwritten here.
            maxBid = levelIndex(gold);
            needsRedraw = true;
            checkAchievements();
        }
        // Both bonus items give 9 entries, only the first gives 8, otherwise 7; the second bonus
        // item alone uses the base list.
        int items[] = Device.hasSecondBonusItem() && Device.hasBonusItem() ? menuItemsExtended : Device.hasBonusItem() ? menuItemsCompact : menuItemsBase;
        if (stateEntered) {
            gameOver = false;
            listScroll = 0;
            // Every list here has 9 or fewer entries, so all rows are visible and listScroll stays
            // 0 unless a longer list is added.
            listVisible = items.length <= 9 ? items.length : 9;
            openMenu(Device.hasSecondBonusItem() && Device.hasBonusItem() ? 25 : Device.hasBonusItem() ? 24 : 0);
            // Rows sit 20 px apart from y=109; the third visible row is at 149.
            resetMenuParam(80, 109 + (menuSelection[0] - listScroll) * 20);
            colorMode = 0;
            beginBuffer();
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawMenuBackground();
            uiSprites[2].setPalette(1);
            drawStringId(147, 2, 120, 87, 3);
            menuDirty[menuDepth] = false;
            endBuffer();
        }
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        setMenuParam(80, 109 + (menuSelection[0] - listScroll) * 20);
        drawBuffer();
        for (int row = listScroll; row < listScroll + listVisible; row++) {
            int y = 109 + (row - listScroll) * 20;
            uiSprites[1].setPalette(0);
            if (items[row] == 154 || items[row] == 155)
                uiSprites[1].setPalette(2);
            if (row == menuSelection[0]) {
                uiSprites[1].setPalette(1);
                if (items[row] == 154 || items[row] == 155)
                    uiSprites[1].setPalette(3);
                int offsetX = (sprites[29].frameWidth(0) >> 1) - 127;
                sprites[29].paintSpriteAt(graphics, 0, 80 + offsetX, y - 10, 0);
            }
            drawStringIdWithFlag(items[row], 1, 80, y, 6, false);
            if (items[row] == 154) {
                // Sprite.textWidth as left by the preceding draw places the badge 2 px right of
                // the entry text; the position is kept across frames and read by the badge drawing
                // below, so it must be set first.
                itemBadgeX = 80 + Sprite.textWidth + 2;
                itemBadgeY = y - 4;
            } else if (items[row] == 155) {
                secondItemBadgeX = 80 + Sprite.textWidth + 2;
                secondItemBadgeY = y - 4;
            }
        }

        // Blinking badge next to entries that have not been opened yet
        if (Device.hasBonusItem() && renderedFrames % 10 < 5) {
            if (!Device.bonusItemSeen())
                sprites[29].paintSpriteAt(graphics, 24, itemBadgeX, itemBadgeY, 0);
            if (Device.hasSecondBonusItem() && !Device.secondBonusItemSeen())
                sprites[29].paintSpriteAt(graphics, 24, secondItemBadgeX, secondItemBadgeY, 0);
        }
        drawLoadingAnim();
        drawCursor(true, 28, selectedRowY - 3, true);
        if (handleMenuKeys(0, items.length, 11, 12, true))
            selectMenuItem(menuSelection[0]);
        if (listScroll > 0)
            sprites[41].paintSpriteAt(graphics, 6, 120, 77, 2);
        if (listScroll + listVisible < items.length)
            sprites[41].paintSpriteAt(graphics, 6, 120, 272, 0);
        // Keys 12/9 scroll the window to follow the cursor and reset it when the cursor is on row
        // 0; keys 11/3 scroll back and jump to the end when the cursor is on the last row.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (menuSelection[0] >= listScroll + listVisible && listScroll + listVisible < items.length)
                    listScroll++;
                if (menuSelection[0] == 0)
                    listScroll = 0;
            }
        } else {
            if (menuSelection[0] < listScroll && listScroll > 0)
                listScroll--;
            if (menuSelection[0] == items.length - 1)
                listScroll = items.length - listVisible;
        }
        drawSoftkeyLabels(null, Resources.getString(1));
        if (cheatMode) {
            uiSprites[2].setPalette(0);
            drawString("CHEAT MODE", 2, 60, 10, 18);
        }
    }
    private static void updatePriceSelect()
            throws Exception {
        // Chapter and cycle indices come from playerSetup[1] and playerSetup[2], set by the chapter
        // and cycle screens.
        int cellIdx = playerSetup[1];
        int cycleIdx = playerSetup[2];
        if (stateEntered) {
            if (stateEntered)
                menuSelection[menuDepth] = 0;
            drawCycleInfo(cycleIdx);
            sprites[29].paintSpriteAt(graphics, 3, 120, 110, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 110, 240, 120);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 110, 0, 230, 240, 230);
            sprites[29].paintSpriteAt(graphics, 3, 120, 230, 0);
            sprites[29].paintSpriteAt(graphics, 22, 120, 120, 0);
            int x = 24;
            for (int slot = 0; slot < GameData.unitPrices.length; slot++) {
                // Tiles sit 64 px apart from x=24, using frame 1 when gold is below the price.
                if (gold < GameData.unitPrices[slot]) {
                    sprites[40].setPalette(1);
                } else
                    sprites[40].setPalette(0);
                sprites[40].paintSpriteAt(graphics, slot, x, 143, 0);
                x += 64;
            }

            sprites[29].paintSpriteAt(graphics, 0, 25, 227, 0);
            drawSoftkeyLabels(Resources.getString(2), Resources.getString(1));
            endBuffer();
            menuDirty[menuDepth] = false;
        }
        drawBuffer();
        uiSprites[1].setPalette(1);
        uiSprites[0].setPalette(1);
        drawString(formatNumber(GameData.unitPrices[menuSelection[menuDepth]]), 1, 120, 232, 17);
        sprites[29].paintSpriteAt(graphics, 23, 24 + 64 * menuSelection[menuDepth], 120, 0);
        drawCursor(false, 43, 232, true);
        drawCursor(true, 197, 232, true);
        if (handleMenuKeys(0, GameData.unitPrices.length, 13, 14, true)) {
            // The chosen price index goes to playerSetup[3]; the amount deducted is wager, and a
            // cycle in state 1 moves to state 2.
            playerSetup[3] = (byte) menuSelection[menuDepth];
            wager = GameData.unitPrices[menuSelection[menuDepth]];
            gold -= wager;
            if (cellFlags[cellIdx][cycleIdx] == 1)
                cellFlags[cellIdx][cycleIdx] = 2;
            selectMenuItem(0);
        }
        // Move to the previous/next affordable price, wrapping around
        if ((keyStates[13] < 0 || keyStates[5] < 0) && gold >= GameData.unitPrices[menuSelection[menuDepth]]) {
            for (int i = menuSelection[menuDepth]; (i = (i + GameData.unitPrices.length - 1) % GameData.unitPrices.length) != menuSelection[menuDepth]; ) {
                if (gold >= GameData.unitPrices[i]) {
                    menuSelection[menuDepth] = i;
                    menuDirty[menuDepth] = true;
                    break;
                }
            }

        } else if ((keyStates[14] < 0 || keyStates[7] < 0) && gold >= GameData.unitPrices[menuSelection[menuDepth]]) {
            for (int j = menuSelection[menuDepth]; (j = (j + 1) % GameData.unitPrices.length) != menuSelection[menuDepth]; ) {
                if (gold >= GameData.unitPrices[j]) {
                    menuSelection[menuDepth] = j;
                    menuDirty[menuDepth] = true;
                    break;
                }
            }

        }
        if (keyStates[19] < 0)
            menuBack();
    }
    private static void drawCycleInfo(int cycle)
            throws Exception {
        int cell = playerSetup[1];
        if (stateEntered || menuDirty[menuDepth]) {
            beginBuffer();
            drawHeaderScreen(graphics, Resources.getString(160), 4, 11, 110,
                    Resources.getString(2), cellFlags[cell][cycle] == 0 ? null : Resources.getString(1), true, true);
            sprites[29].paintSpriteAt(graphics, 8, 120, 45, 0);
            // A negative playerSetup[4] falls back to entry 1 of the sprite table.
            byte selected = playerSetup[4] < 0 ? 1 : playerSetup[4];
            int backgroundSprite = GameData.bonusItems[selected][1];
            sprites[backgroundSprite].setPalette(0);
            // The clip stops the background at y=263; the full 304-pixel clip is restored
            // afterwards.
            setClipRect(0, 0, 240, 263);
            sprites[backgroundSprite].paintSpriteAt(graphics, 0, 0, 256, 0);
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            menuDirty[menuDepth] = false;
            endBuffer();
        }
        // In state 33 this draws over a pushed graphics context instead of the background, and
        // below it always shows the level text.
        if (currentState == 33) {
            beginBuffer();
        } else {
            drawBuffer();
        }
        int x = 24;
        // Cycle icons sit 48 px apart from x=24; a cycle in state 0 shows the locked icon 10.
        for (int slot = 0; slot < sectionData[cell].length; slot++) {
            int type = sectionData[cell][slot][0];
            if (cellFlags[cell][slot] == 0) {
                sprites[29].paintSpriteAt(graphics, 10, x, 45, 0);
            } else {
                int icon = modeInfo[type][1];
                if (cycle == slot) {
                    sprites[31].setPalette(0);
                }
                else {
                    sprites[31].setPalette(1);
                }
                sprites[31].paintSpriteAt(graphics, icon, x, 45, 0);
            }
            if (cycle == slot)
                sprites[29].paintSpriteAt(graphics, 9, x, 45, 0);
            if (cellFlags[cell][slot] == 1 && renderedFrames % 10 < 5)
                sprites[29].paintSpriteAt(graphics, 24, x + 0, 85, 0);
            x += 48;
        }

        int type = sectionData[cell][cycle][0];
        int titleId = cellFlags[cell][cycle] == 0 ? 219 : modeInfo[type][0];
        uiSprites[2].setPalette(1);
        drawStringId(titleId, 2, 120, 113, 17);
        if (cellFlags[cell][cycle] == 0 || currentState == 33) {
            String text = (new StringBuffer()).append(Resources.getString(250)).append(levelFromScore(unlockExperience[cell][cycle])).toString();
            uiSprites[0].setPalette(0);
            uiSprites[1].setPalette(0);
            drawStringBlock(wrapText(text, 1, 120), 1, 160, 160, 17);
        } else {
            if (curveVisible) {
                // Rotating track outline in fixed point (12 fractional bits), projected with perspective
                int prevX = 0;
                int prevY = 0;
                byte points[] = curveData[playerSetup[1]][menuSelection[menuDepth]];
                for (int step = 0; step <= 32; step++) {
                    // Operator precedence makes this ((animPhase >> 7) + step) << 6, so the 32
                    // steps of 64 units span the full 2048-unit circle of the masked sine table;
                    // step 32 reuses point 0 (step & 0x1f) so the outline closes.
                    int angle = (int) (animPhase >> 7) + step << 6;
                    int pointIdx = step & 0x1f;
                    // The low 5 bits give a radius of 0..31 twelfths in 12-bit fixed point (24
                    // becomes 8192, i.e. 2.0); the higher bits, sign-extended from the byte, minus
                    // one, give a height in eighths (2 becomes 512, i.e. 0.125).
                    int radius = ((points[pointIdx] & 0x1f) << 12) / 12;
                    int height = (points[pointIdx] >> 5) - 1 << 12 >> 3;
                    int sin = radius * Resources.sinTable[angle & 0x7ff] >> 12;
                    // A quarter turn is 512 units, so sin(512 - angle) serves as the cosine.
                    int cos = radius * Resources.sinTable[512 - angle & 0x7ff] >> 12;
                    int depthY = height + (cos >> 2);
                    // 0x4000000 / (cos + 8.0) is 4 / (8 + cos) in fixed point, 2048 (0.5) at cos
                    // 0; the divisor stays positive because the radius never exceeds 31/12.
                    int scale = 0x4000000 / (cos + 32768);
                    // With scale 0.5 and sin 1.0 the offset is 2048*4096*32 >> 24 = 16 px from the
                    // centre at 155; with radius at most 31/12 the product stays within int.
                    int screenX = 155 + (scale * sin * 32 >> 12 >> 12);
                    int screenY = 180 - (scale * depthY * 32 >> 12 >> 12);
                    if (step > 0) {
                        // Shade runs from 2048 to 4096 (half to full brightness), brighter as the
                        // perspective scale grows, i.e. for nearer points.
                        int shade = 2048 + ((Math.min(Math.max((((scale * scale) << 1) >> 12), 0), 4096) * 2048) >> 12);
                        // Each channel of the base colour 251,210,45 is scaled by shade/4096; at
                        // full shade the base colour is used unchanged.
                        graphics.setColor(((((251 * shade) >> 12) << 16) + ((210 * shade) >> 12 << 8)) + (45 * shade >> 12));
                        // Three offset lines give the outline a thickness of about two pixels.
                        graphics.drawLine(prevX, prevY, screenX, screenY);
                        graphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
                        graphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
                    }
                    prevX = screenX;
                    prevY = screenY;
                }

            }
            uiSprites[1].setPalette(0);
            drawStringWithFlag((new StringBuffer()).append(sectionData[cell][cycle][3]).append(Resources.getString(216)).toString(), 1, 180, 200, 17, false);
            if (cellScores[cell][cycle] != -1) {
                uiSprites[1].setPalette(2);
                drawString(Resources.getString(217), 1, 160, 215, 17);
                uiSprites[1].setPalette(0);
                String best = null;
                // Type 0 shows string 259 plus the cycle's unlock flag, types 2 to 5 show a time,
                // and type 1 shows a count with unit string 262.
                if (sectionData[cell][cycle][0] == 0)
                    best = Resources.getString(259 + recordPlaces[cell][cycle]);
                else if (sectionData[cell][cycle][0] == 4 || sectionData[cell][cycle][0] == 3 || sectionData[cell][cycle][0] == 2 || sectionData[cell][cycle][0] == 5)
                    best = formatTime(cellScores[cell][cycle], 11);
                else if (sectionData[cell][cycle][0] == 1)
                    best = (new StringBuffer()).append("").append(cellScores[cell][cycle]).append(" ").append(Resources.getString(262)).toString();
                if (best != null)
                    drawStringWithFlag(best, 1, 160, 230, 17, false);
            }
        }
        uiSprites[2].setPalette(1);
        drawStringId(chapterInfo[cell][1], 2, 160, 140, 17);
        if (recordPlaces[cell][cycle] != -1) {
            int frames = sprites[27].getModuleType(0);
            // The animation plays once, then rests 20 ticks on frame 0; with 10 frames the cycle
            // is 30 ticks, and ticks 10 to 29 show frame 0.
            int animFrame = tickCounter % (frames + 20);
            if (animFrame >= frames)
                animFrame = 0;
            sprites[27].setPalette(recordPlaces[cell][cycle]);
            sprites[27].paintFrame(graphics, 0, animFrame, 153, 180, 0);
        }
    }
	static byte[] dataBuffer;
	static boolean activeFlag;
	static boolean repaintFlag;
	static boolean exitFlag;
	static int screenMode;
	static int menuItem;
	static boolean skipMenus;
	static int counter;
	static int[] categoryNames;
	static int[] categoryFrames;
	static int[][] optionNames;
	static boolean redraw;
	static boolean levelUp;
	static long timeLeft;
	static int segmentLength;
	static int letterKey;
	static int letterTimer;
	static int unlockPage;
	static int unlockScroll;
	static int progressOffset;
	static int[][] resultRows;
	/**
	 * Formats a time in milliseconds. The type is a bit mask: 1 = minutes,
	 * 2 = seconds, 4 = milliseconds, 8 = hundredths, 16 = tenths; 0 = raw
	 * value.
	 */
	private static String formatTime(long time, int type) {

		// For 83456 ms with type 1|2|4 the result is "01:23.456".
		int minutes = (int) (time / 60000);
		int seconds = (int) ((time % 60000) / 1000);
		int totalSeconds = (int) (time / 1000);
		int totalHundredths = (int) time / 10;
		int totalTenths = (int) time / 100;
		int ms = (int) (time % 1000);
		int hundredths = (int) (time % 1000) / 10;
		int tenths = (int) (time % 1000) / 100;
		String result = ""; //$NON-NLS-1$

		if (type == 0)
			result += time;
		else {
			if ((type & 1 << 0) != 0)
				result = result + (minutes < 10 ? "0" : "") + minutes; //$NON-NLS-1$ //$NON-NLS-2$

			// Without the minutes bit the seconds are the total seconds, unpadded: 83456 ms with
			// type 2 gives "83".
			if ((type & 1 << 1) != 0)
				result = result
						+ (((type & 1 << 0) != 0) ? ":" + (seconds < 10 ? "0" : "")
								: "") + (((type & 1 << 0) != 0) ? seconds : totalSeconds); //$NON-NLS-1$ //$NON-NLS-2$
			// Each fraction bit without the seconds bit replaces the whole string with a raw
			// count: ms for 4, hundredths of a second for 8, tenths for 16.
			if ((type & 1 << 2) != 0)
				result = ((type & 1 << 1) == 0) ? "" + time
						: result + "." //$NON-NLS-1$
								+ (ms < 10 ? "00" //$NON-NLS-1$
										: (ms < 100 ? "0" : "")) + ms; //$NON-NLS-1$ //$NON-NLS-2$
			else if ((type & 1 << 3) != 0)
				result = ((type & 1 << 1) != 0) ? result + "." //$NON-NLS-1$
						+ (hundredths < 10 ? "0" : "") + hundredths : "" + totalHundredths; //$NON-NLS-1$ //$NON-NLS-2$
			else if ((type & 1 << 4) != 0)
				result = ((type & 1 << 1) != 0) ? result + "." + tenths : "" + totalTenths; //$NON-NLS-1$

		}
		return result;
	}
	/** Formats a sum of money with a space between each group of three digits. */
	private static String formatNumber(int num) {
		String out = ""; //$NON-NLS-1$
		String sign = num < 0 ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		int absNum = Math.abs(num);
		int digitCount = 0, rest = absNum;
		// Digits are peeled off from the right, with a space before every third one except the
		// first. 1234567 becomes "1 234 567 $". Values below 10 skip the loop and give "7 $".
		while (rest >= 10) {
			int digit = rest % 10;
			out = digit
					+ (((digitCount % 3) == 0 && rest != absNum) ? " " : //$NON-NLS-1$
							"") //$NON-NLS-1$
					+ out;
			rest = rest / 10;
			digitCount++;
		}
		return sign
				+ rest
				+ (((digitCount % 3) == 0 && rest != absNum) ? " " : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ out + " $"; //$NON-NLS-1$
	}
	private static void drawRankings() throws Exception {

		if (stateEntered) {
			// All bits set: bits 0-9 mean a row label is still to be drawn, and bits 16-25 mean
			// that row's number is still drawn every frame.
			pendingFlags = -1;
			finished = false;
			timeLeft = 0;
			resultRows[0][0] = 0;
			resultRows[9][0] = 0;
			for (int i = 1; i <= 8; i++) {
				resultRows[i][0] = 0;
				resultRows[i][1] = raceStats[rankingTable[i][2]];
			}

			beginBuffer();
			drawHeaderScreen(graphics, Resources.getString(167), 15, 11, 107, null,
					Resources.getString(0), false, false);
			int titleId = 258;
			int y = 45;
			if (eventPassed) {
				titleId = 257;
				if (gameMode == 4 || gameMode == 5 || gameMode == 1)
					;
				else {

					int diff = difficulty;
					uiSprites[3].frameWidth(136 + diff);
					uiSprites[3].setPalette(diff == 1 || diff == 2 ? 0 : 1);
					drawStringId(296 + diff, 3, 120, 77, 17);

					y = 50;
				}
			}

			uiSprites[2].setPalette(0);
			drawString(Resources.getString(titleId), 2, 120, y, 17);
			endBuffer();
		}
		drawBuffer();

		uiSprites[1].setPalette(0);
		uiSprites[2].setPalette(2);

		for (int i = 0 + 0; i < 10; i++) {
			// the last row, the wager, is only shown for a won duel (mode 5) with a stake
			if (i == 9 && (gameMode != 5 || !eventPassed || wager == 0))
				;
			else {
				// The label is drawn once and its bit cleared, so it is not drawn again on later
				// frames.
				if ((pendingFlags & (1 << i)) != 0) {
					beginBuffer();
					drawStringIdWithFlag(300 + i, 1, 20, 115 + i * 14,
							20, false);
					endBuffer();
					pendingFlags &= ~(1 << i);
				}

				if ((pendingFlags & (1 << i + 16)) != 0)
					drawString(formatNumber(resultRows[i][0]), 2, 220, 115 + i
							* 14, 24);

				// Each row grows by a twentieth of its total per frame. A false result stops the
				// loop, so lower rows wait until the rows above are done.
				if (addClamped(resultRows[i], resultRows[i][1] / 20)) {

					beginBuffer();
					drawString(formatNumber(resultRows[i][0]),
							2, 220, 115 + i * 14, 24);
					endBuffer();
					pendingFlags &= ~(1 << i + 16);
				} else
					break;
			}
			// Reached only when no row broke the loop, including the case where row 9 itself is
			// hidden.
			if (i == 9)
				finished = true;
		}

		if (finished) {
			uiSprites[2].setPalette(0);
			drawString(Resources.getString(223), 2, 20, 270, 20);
			drawString(formatNumber(earnings), 2, 220, 270, 24);
		}
		// A negative key state counts as pressed. The first press fills in every row at once, and
		// the second saves and leaves.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {

			if (finished) {
				saveRecords();
				// The level progress screen only follows when gainedExperience were earned; otherwise it goes
				// straight to the eventQueue.
				if (gainedExperience > 0) {
					setState(36);
					return;
				}
				setState(37);
				unlockPage = unlockScroll = 0;
				return;
			}
			// skip the counting animation
			for (int i = 0 + 0; i < 10; i++)
				addClamped(resultRows[i], 0);

			finished = true;

		}
	}
	private static void drawLevelProgress() throws Exception {
		// In this layout the reward digits and the experience text are shifted 35 px right.
		int offsetX = playerSetup[4] == 2 ? 35 : 0;
		if (stateEntered || redraw) {
			redraw = false;
			beginBuffer();
			timeLeft = 0;
			progressOffset = 0;
			progressRunning = true;
			drawHeaderScreen(graphics, Resources.getString(167), 15, 11, 107, null,
					Resources.getString(0), false, true);
			if (playerSetup[4] != 2) {
				int y = 45;
				if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
					int diff = difficulty;
					uiSprites[3].frameWidth(136 + diff);
					uiSprites[3].setPalette(diff == 1 || diff == 2 ? 0 : 1);
					drawStringId(296 + diff, 3, 120, 77, 17);
					y = 50;
				}
				uiSprites[1].setPalette(1);
				drawString(Resources.getString(257), 1, 120, y, 17);
			} else {
				uiSprites[1].setPalette(1);
				drawStringBlock(wrapText(Resources.getString(285), 1, 240), 1, 120, 60, 17);
				setClipRect(0, 0, 240, 263);
				sprites[25].setPalette(0);
				sprites[25].paintSpriteAt(graphics, 0, progressOffset, 294, 0);
				setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}
			uiSprites[1].setPalette(0);
			drawStringId(283, 1, 120 + offsetX, 130, 17);

			// reward shown as digit frames
			int hundreds = gainedExperience / 100;
			// Only three digits are drawn, so rewards are expected to stay below 1000.
			int tens = gainedExperience % 100 / 10;
			int units = gainedExperience % 10;
			int hundredsWidth = uiSprites[3].frameWidth(135 + hundreds);
			int tensWidth = uiSprites[3].frameWidth(135 + tens);
			int unitsWidth = uiSprites[3].frameWidth(135 + units);
			uiSprites[3].setPalette(1);
			int x;
			if (hundreds > 0) {
				x = (240 - (hundredsWidth + tensWidth + unitsWidth + 12) >> 1) + offsetX;
				uiSprites[3].paintSpriteAt(graphics, 135 + hundreds, x, 145, 0);
			} else {
				x = (240 - (tensWidth + unitsWidth + 6) >> 1) + offsetX;
				// A -6 width cancels the 6 px gap, so the tens digit starts at x when there are no
				// hundreds.
				hundredsWidth = -6;
			}
			int tensX = x + hundredsWidth + 6;
			int unitsX = tensX + tensWidth + 6;
			uiSprites[3].paintSpriteAt(graphics, 135 + tens, tensX, 145, 0);
			uiSprites[3].paintSpriteAt(graphics, 135 + units, unitsX, 145, 0);
			// In MIDP, anchor 24 is TOP|RIGHT, so the "+" ends 6 px left of the first digit. 17 is
			// TOP|HCENTER and 20 is TOP|LEFT.
			drawString("+", 3, x - 6, 150, 24);
			endBuffer();
		}
		drawBuffer();

		// The level is capped at 29 so that levelScores[lvl] stays in range. The level must be
		// at least 1. With thresholds 1000 and 2000 and 1500 experience, target is 120 px.
		int lvl = currentLevel < 30 ? currentLevel : 29;
		int target = 240 * (experience - levelScores[lvl - 1])
				/ (levelScores[lvl] - levelScores[lvl - 1]);
		graphics.setColor(7639706);
		graphics.fillRect(0, 262, 240, 5);
		graphics.setColor(0);
		graphics.fillRect(1, 263, 238, 3);
		graphics.setColor(6610664);
		graphics.fillRect(1, 263, progressWidth - 2, 3);
		if (progressWidth < target && progressRunning) {
			int frames = sprites[29].getModuleType(0);
			sprites[29].paintFrame(graphics, 0, tickCounter % frames, progressWidth, 263, 0);
		}
		// Tick marks every 40 px split the 240 px bar into six parts.
		for (int i = 1; i < 6; i++) {
			graphics.setColor(7639706);
			graphics.fillRect(i * 40, 263, 1, 3);
		}
		uiSprites[0].setPalette(0);
		int labelLevel = currentLevel < 30 ? currentLevel : 29;
		int current = levelScores[labelLevel - 1] + levelProgress;
		int needed = levelScores[labelLevel];
		drawString(Resources.getString(283) + ": " + current + "/" + needed, 0, 120 + offsetX, //$NON-NLS-1$ //$NON-NLS-2$
				244, 17);

		if (progressRunning) {
			if (advanceBar() && levelUp) {
				progressRunning = false;
				// The level-up banner stays up for 12288 ms.
				timeLeft = 12288;
			}
		} else if (timeLeft > 0) {
			// level-up banner
			graphics.setColor(0);
			graphics.fillRect(0, 105, 240, 70);
			uiSprites[1].setPalette(1);
			drawStringId(284, 1, 120, 120, 17);
			if (currentLevel >= 10) {
				int frame = 135 + currentLevel / 10;
				int x = 120 - uiSprites[3].frameWidth(frame) - 2;
				uiSprites[3].paintSpriteAt(graphics, frame, x, 135, 0);
				uiSprites[3].paintSpriteAt(graphics, 135 + currentLevel % 10, 122, 135, 0);
			} else {
				int frame = 135 + currentLevel;
				int x = 240 - uiSprites[3].frameWidth(frame) >> 1;
				uiSprites[3].paintSpriteAt(graphics, frame, x, 135, 0);
			}
			timeLeft -= frameTime;
			// Landing exactly on 0 would match neither the banner branch nor the exit check below,
			// so it is forced to -1.
			if (timeLeft == 0)
				timeLeft = -1;
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			finishBarAnimation();
			advanceBar();
			// If the bar is already done, a press only cuts the banner short. Otherwise it jumps
			// to the end and shows the banner once if the level went up.
			if (!progressRunning && (playerSetup[4] != 2 || progressOffset >= -9)) {
				if (timeLeft > 0)
					timeLeft = -1;
			} else {
				progressOffset = -9;
				progressRunning = false;
				timeLeft = levelUp ? 12288 : -1;
			}
		}
		if (timeLeft < 0) {
			// Progress is committed before saveRecords so that the saved data includes it.
			updateLevel();
			saveRecords();
			setState(37);
			unlockPage = 0;
			unlockScroll = 0;
		}
	}
	private static void leaveResults() throws Exception {
		if (Resources.stats[0] < 7)
			Resources.updateStats();
		eventQueue = null;
		setState(16);
		if (skipMenus)
			return;
		openMenu(Device.hasBonusItem() && Device.hasSecondBonusItem() ? 25
				: Device.hasBonusItem() ? 24 : 0);
		selectMenuItem(1);
	}
	private static void drawUnlocks() throws Exception {
		if (eventQueue == null) {
			leaveResults();
			return;
		}
		// Empty pages are skipped one per frame. Page 4 is the last.
		if (eventQueue[unlockPage] == null) {
			if (unlockPage == 4) {
				leaveResults();
				return;
			}
			unlockPage++;
			unlockScroll = 0;
			return;
		}
		drawHeaderScreen(graphics, Resources.getString(240), 15, 11, 107, null,
				Resources.getString(178), false, true);
		uiSprites[2].setPalette(1);
		drawString(Resources.getString(251), 2, 120, 55, 17);
		drawStringBlock(wrapText(Resources.getString(252 + unlockPage), 2, 240), 2, 120, 70, 17);
		String text = null;
		int textX = 0;
		int textY = 0;
		int anchor = 0;
		int spriteIndex = 0;
		int frame = 0;
		int imageWidth = 0;
		int iconX = 0;
		int iconY = 0;
		int row = 0;
		int count = 0;
		// Each entry packs a group in the high 16 bits and an index in the low 16 bits. A -1 ends
		// the list early.
		for (int k = 0; k < eventQueue[unlockPage].length && eventQueue[unlockPage][k] != -1; k++) {
			// only three entries are visible at once
			if (k >= unlockScroll && k < unlockScroll + 3) {
				Image image = null;
				int group = eventQueue[unlockPage][k] >> 16;
				int index = eventQueue[unlockPage][k] & 0xffff;
				if (unlockPage == 0) {
					text = Resources.getString(chapterInfo[index][1]);
					image = iconImages[index];
					textX = 120;
					textY = 125;
					anchor = 17;
					if (image != null)
						imageWidth = image.getWidth();
					iconX = 240 - imageWidth >> 1;
					iconY = 135;
				} else if (unlockPage == 1) {
					String name = Resources.getString(chapterInfo[group][1]);
					text = name + "\n" + Resources.getString(modeInfo[index][0]); //$NON-NLS-1$
					textX = 80;
					textY = 119 + row * 35;
					anchor = 20;
					spriteIndex = 31;
					frame = modeInfo[index][1];
					iconX = 50;
					iconY = textY - 6;
				} else if (unlockPage == 2) {
					text = Resources.getString(unitStats[index][3]);
					textX = 120;
					textY = 125;
					anchor = 17;
					spriteIndex = unitStats[index][2];
					frame = 0;
					iconX = 120;
					iconY = 220;
				} else if (unlockPage == 3) {
					String name = Resources.getString(categoryNames[group]);
					text = name + "\n" + Resources.getString(optionNames[group][index]) + " " + index; //$NON-NLS-1$ //$NON-NLS-2$
					textX = 80;
					textY = 119 + row * 35;
					anchor = 20;
					spriteIndex = 31;
					frame = categoryFrames[group];
					iconX = 50;
					iconY = textY + 0;
				} else if (unlockPage == 4) {
					text = Resources.getString(GameData.bonusItems[index][0]);
					textX = 120;
					textY = 125;
					anchor = 17;
					spriteIndex = GameData.bonusItems[index][1];
					frame = 0;
					imageWidth = sprites[spriteIndex].frameWidth(0);
					iconX = 240 - imageWidth >> 1;
					iconY = 260;
				}
				uiSprites[1].setPalette(1);
				uiSprites[1].setPalette(0);
				drawString(text, 1, textX, textY, anchor);
				setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (image != null) {
					graphics.drawImage(image, iconX, iconY, 0);
				} else {
					// Sprite icons are clipped to height 262; image icons only to 304.
					setClipRect(0, 0, 240, 262);
					sprites[spriteIndex].paintSpriteAt(graphics, frame, iconX, iconY, 0);
				}
				setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				row++;
			}
			count++;
		}
		if (unlockScroll > 0)
			sprites[41].paintSpriteAt(graphics, 6, 120, 115, 2);
		if (unlockScroll + 3 < count)
			sprites[41].paintSpriteAt(graphics, 6, 120, 225, 0);
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			if (unlockPage == 4) {
				leaveResults();
			} else {
				unlockPage++;
				unlockScroll = 0;
			}
		}
		int scroll;
		// Keys 11 and 3 scroll back and take priority over keys 12 and 9, which scroll forward.
		if (keyStates[11] >= 0 && keyStates[3] >= 0) {
			if (keyStates[12] >= 0 && keyStates[9] >= 0 || unlockScroll + 3 >= count)
				return;
			scroll = unlockScroll + 1;
		} else {
			if (unlockScroll <= 0)
				return;
			scroll = unlockScroll - 1;
		}
		unlockScroll = scroll;
	}
	private static void drawNameEntry() throws Exception {
		if (stateEntered) {
			letterKey = -1;
			letterIndex = -1;
			letterTimer = 0;
			// A name already set skips entry entirely.
			if (playerName != null && playerName.length() > 0) {
				if (previousState == 16) {
					selectMenuItem(0);
					return;
				}
				menuBack();
				return;
			}
			playerName = new String();
			beginBuffer();
			sprites[29].paintSpriteAt(graphics, 11, 120, 320, 2);
			sprites[29].paintSpriteAt(graphics, 11, 120, 0, 0);
			uiSprites[1].setPalette(0);
			drawString(Resources.getString(165), 1, 120, 90, 17);
			sprites[29].paintSpriteAt(graphics, 25, 120, 140, 0);
			uiSprites[1].setPalette(0);
			drawStringBlock(wrapText(Resources.getString(295), 1, 230), 1, 120, 240, 17);
			endBuffer();
		}
		drawBuffer();
		if (playerName.length() > 0) {
			uiSprites[1].measureRange(playerName, 0, playerName.length());
			Sprite.rangeStart = Sprite.rangeEnd = -1;
			uiSprites[1].setPalette(1);
			// Left-anchored text placed from the full width keeps the name still while its last
			// letter blinks.
			int x = (240 - Sprite.textWidth >> 1) - 10;
			String shortened = playerName.substring(0, playerName.length() - 1);
			// the last letter blinks while it can still be cycled
			if (letterTimer > 0 && renderedFrames % 10 < 5) {
				if (shortened.length() > 0)
					drawString(shortened, 2, x, 146, 20);
			} else {
				drawString(playerName, 2, x, 146, 20);
			}
		}
		drawSoftkeyLabels(Resources.getString(2), playerName.length() > 0 ? Resources.getString(1) : null);
		if (letterTimer > 0)
			letterTimer--;
		// A failed save is ignored so that the menu is still entered.
		if (keyStates[18] < 0 && playerName.length() > 0) {
			try {
				saveRecords();
			} catch (Exception e) {
			}
			selectMenuItem(0);
		}
		// number keys cycle through their letters
		for (int key = 0; key < 9; key++) {
			if (keyStates[2 + key] >= 0)
				continue;
			// Pressing the same key within 27 frames replaces the last letter with the next one in
			// that key's cycle. A different key starts a new letter. Names hold at most 8 letters.
			if (key == letterKey && letterTimer > 0) {
				letterIndex = (letterIndex + 1) % nameLetters[letterKey].length;
				playerName = playerName.substring(0, playerName.length() - 1);
			} else if (playerName.length() < 8) {
				letterKey = key;
				letterIndex = 0;
			}
			if (playerName.length() < 8) {
				playerName = playerName + nameLetters[letterKey][letterIndex];
				letterTimer = 27;
			}
			break;
		}
		// Key 13 deletes only while key 5 is not held.
		if (keyStates[13] < 0 && keyStates[5] >= 0 && playerName.length() > 0) {
			playerName = playerName.substring(0, playerName.length() - 1);
			letterTimer = 0;
		}
		// The name is cleared after menuBack, so the next entry starts empty.
		if (keyStates[19] < 0) {
			menuBack();
			playerName = null;
		}
	}
	/*-------------------------------------------------------[ Gameplay ]---------------------------------------------------------*/

	private static void resetSplash(int i) {
		splashSegment[i] = (short) Resources.random(0, 2);
		splashX[i] = Resources.random(-(roadHalfWidth + 300), roadHalfWidth + 300);
		splashDepth[i] = Resources.random(0, 1024);
		splashFrame[i] = 0;
	}
	private static void resetDrop(int i) {
		if (weatherType == 2) {
			// faster driving slants the drops more
			int slant = 1;
			// For example, at x 200 with slant 3 the drift is 80*3/80 = 3 px per frame, away from
			// the centre.
			if (player.speed > 341333) {
				slant = 3;
			} else if (player.speed > 227555) {
				slant = 2;
			}
			dropX[i] = Resources.random(0, 240);
			dropY[i] = Resources.random(-100, 54);
			int dx = dropX[i] - 120;
			dropDrift[i] = (byte) (dx * slant / 80);
			dropSpeed[i] = 15;
			dropColor[i] = (byte) Resources.random(0, dropColors.length - 1);
		}
	}
	private static void resetDropBatch(int batch) {
		// Starts are multiples of 15 from 0 to 90, so the drop arrays need at least 105 slots.
		int start = (batch + dropBatch) * 15 % 105;
		for (int k = 0; k < 15; k++) {
			// Intensity 2 resets 7 of the 15 drops in a batch. Intensity 0 resets none.
			if (k < weatherIntensity * 15 / 4)
				resetDrop(start + k);
		}
	}
	private static void initWeather() {
		weatherType = 0;
		segmentNow = currentSeg;
		segmentPrev = currentSeg;
		dropBatch = 0;
		for (int i = 0; i < 8; i++)
			resetDropBatch(i);
		for (int i = 0; i < 15; i++)
			resetSplash(i);
	}
	private static void updateWeather(boolean active) {
		if (!active)
			return;
		segmentNow = currentSeg;
		// Each new segment refreshes a different batch of drops instead of all of them.
		if (segmentNow != segmentPrev) {
			dropBatch++;
			dropBatch %= 8;
			segmentPrev = segmentNow;
			resetDropBatch(7);
		}
		weatherType = 0;
		if (player.segment > 0 && player.segment <= segmentCount) {
			// Keys are triples of level, segment and offset, and they must rise in position; two
			// keys at the same position would divide by zero.
			int position = player.segment * segmentLength + player.segmentPos;
			// interpolate the weather level between the surrounding keys
			for (int k = 0; k < weatherKeyCount - 1; k++) {
				int level1 = weatherKeys[k * 3 + 0];
				int segment1 = weatherKeys[k * 3 + 1];
				int offset1 = weatherKeys[k * 3 + 2];
				int position1 = segment1 * segmentLength + offset1;
				int level2 = weatherKeys[(k + 1) * 3 + 0];
				int segment2 = weatherKeys[(k + 1) * 3 + 1];
				int offset2 = weatherKeys[(k + 1) * 3 + 2];
				int position2 = segment2 * segmentLength + offset2;
				if (position >= position1 && position <= position2) {
					// Levels 100 and 200 at positions 0 and 1000 give 150 at position 500.
					weatherLevel = (position - position1) * (level2 - level1)
							/ (position2 - position1) + level1;
					if (weatherLevel >= 140)
						Resources.random(0, 100);
					// From 155 it rains at intensity 1-2, and from 200 at 3-4. Intensity is left
					// unchanged when it does not rain.
					if (weatherLevel >= 155) {
						weatherType = 2;
						if (weatherLevel >= 200) {
							weatherIntensity = Resources.random(3, 4);
							break;
						}
						weatherIntensity = Resources.random(1, 2);
						break;
					}
					weatherType = 0;
					break;
				}
			}
		}
		dropCount = WeatherTables.dropCounts[weatherIntensity];
		splashCount = WeatherTables.splashCounts[weatherIntensity];
	}
	private static void drawWeather(Graphics g, boolean animate) throws Exception {
		if (weatherType != 0 && weatherIntensity != 0) {
			projectSegments();
			if (weatherType == 2) {
				int segment = slotSegment[0];
				// No rain is drawn while the nearest projected segment has both top flag bits set.
				if ((segmentFlags[segment] & 0xc0) == 192)
					return;
				for (int i = 0; i < dropCount; i++) {
					// Drops spawn as high as y -100 and are drawn only below y 54, so each one
					// appears after a delay.
					if (i < dropCount && dropY[i] > GAME_AREA_TOP) {
						g.setColor(dropColors[dropColor[i]]);
						int length = Resources.random(20, 25) - dropDrift[i];
						g.drawLine(dropX[i], dropY[i], dropX[i] + dropDrift[i], dropY[i] + length);
					}
					if (animate) {
						dropX[i] += dropDrift[i];
						dropSpeed[i] += 2;
						dropY[i] += dropSpeed[i];
						if (dropX[i] < 0 || dropX[i] > SCREEN_WIDTH || dropY[i] > GAME_AREA_BOTTOM)
							resetDrop(i);
					}
					if (i < splashCount) {
						short seg = splashSegment[i];
						int depth;
						// project the splash onto the screen
						if ((depth = (slotDirZ[seg] * splashDepth[i] >> 12) + slotZ[seg]) > 0) {
							// Direction vectors are scaled by 4096. Depth ranges over 0-1024, so a
							// splash lies within a quarter of that vector from the segment origin.
							// Only points with positive depth are projected.
							int screenX = 120 + ((slotDirX[seg] * splashDepth[i] >> 12) + splashX[i]
									+ slotX[seg]) * focalLength / depth;
							int worldY = (slotDirY[seg] * splashDepth[i] >> 12) + slotY[seg];
							int screenY = horizonY - worldY * focalLength / depth;
							Actor.effectSprite.paintFrame(graphics, 2, splashFrame[i], screenX, screenY, 0);
							if (animate) {
								splashFrame[i]++;
								// A splash shows frames 0 and 1 and is then moved to a new spot.
								if (splashFrame[i] == 2)
									resetSplash(i);
							}
						}
					}
				}
			}
		}
	}
	private static void updateMenu() throws Exception
	{
		int xStart = 0;
		int yStart = 0;

		if (needsRedraw)
		{
			// reset the menu cursor
			if (justResumed || stateEntered || stateSwitched)
			{
				menuSelection[0] = menuSelection[1] = 0;
			}
			menuDirty[0] = true;
		}

		if (needsRedraw)
		{
			if (justResumed || stateEntered)
			{
				drawMenuBackground();
				drawHud();
			}
			setClipRect(xStart, yStart, SCREEN_WIDTH, SCREEN_HEIGHT);
			uiSprites[0].setPalette(1);
			yStart = drawDialog(7, xStart, 2, 1);
			yStart += 13 + 5;
			uiSprites[3].setPalette(0);
			drawStringId(3, 3, SCREEN_WIDTH / 2, yStart, 3);
			yStart += 17;
			for (int i = 0; i < pauseMenuItems.length; i++)
			{
				drawMenuItem(yStart, i);
				yStart += 17;
			}
			needsRedraw = false;
			menuDirty[0] = false;
		}
		else if (menuDirty[0])
		{
			graphics.setColor(0);
			graphics.fillRect(0, 74, 70, 156);

			if (menuDirty[1])
			{
				// Rows are 17 px apart. The partial path repaints only the new and previous cursor
				// rows.
				graphics.fillRect(90, 101 + menuSelection[0] * 17, 150, 17);
			}
			drawMenuItem(109 + menuSelection[0] * 17, menuSelection[0]);
			if (menuSelection[0] != menuSelection[1])
			{
				drawMenuItem(109 + menuSelection[1] * 17, menuSelection[1]);
			}

			menuDirty[0] = false;
		}
		if (menuSelection[0] == 2)
		{
			menuDirty[0] = toggleOption(0);
		}
		else if (menuSelection[0] == 3)
		{
			menuDirty[0] = toggleOption(2);
		}
		canConfirm = menuSelection[0] != 0;
		// Records the cursor now so that the next frame can erase the old row.
		menuSelection[1] = menuSelection[0];

		if (handleMenuKeys(0, pauseMenuItems.length, 11, 12, true))
		{
			switch (menuSelection[0])
			{
			case 0:
				canConfirm = true;
				setState(42);
				break;

			case 1:
				setState(44);
				break;

			case 2:
			case 3:
				menuDirty[1] = true;
				break;

			case 4:
				setState(46);
				break;

			case 5:
				setState(44);
				break;

			case 6:
				setState(44);
				break;
			}
		}

		if (keyStates[19] < 0)
		{
			setState(42);
		}
	}
	private static void drawMenuItem(int yStart, int option)
	{
		if (menuSelection[0] == option)
		{
			sprites[41].paintSpriteAt(graphics, 0, 25, yStart - 3, 0);
			uiSprites[0].setPalette(1);
		}
		else
		{
			uiSprites[0].setPalette(0);
		}

		int suffixId = -1;
		// The suffix follows soundEnabled, the same flag that applyVolume maps to volume 100 or 0.
		if (option == 2) //sound
		{
			suffixId = soundEnabled ? 14 : 13;
		}
		else if (option == 3) //units
		{
			suffixId = metric ? 26 : 27;
		}
		
		if(suffixId == -1)
			drawStringId(pauseMenuItems[option], 0, 90, yStart, 2 | 4);
		else
		{
			String text = new StringBuffer().append(Resources.getString(pauseMenuItems[option])).append(Resources.getString(suffixId)).toString();
			drawString(text, 0, 90, yStart, 2 | 4);
		}
	}
	private static void applyVolume() throws Exception
	{
		Resources.setVolume(0, soundEnabled ? 100 : 0);
	}
	
	// ---- Helper / Init methods ----

	private static void startPlay()
	{
		rivalActor.visible = true;
		rivalActor.follow(player, bannerTimer << 10);
		rivalActor.state = 2;
		rivalActor.laneIndex = player.laneIndex;
		audioEnabled = false;
	}
	private static int levelIndex(int value)
	{
		// index of the threshold band that contains the value
		int idx = 0;
		// A value equal to a threshold stays in the lower band: 8000 gives 0 and 20000 gives 1.
		// Anything above the last entry gives 30.
		for (idx = 0; idx < levelThresholds.length-1 && value > levelThresholds[idx+1]; idx++)
		{
		}
		return idx;
	}
	/**
	 * Reads the w x h block packed tightly at buf[0], then spreads each row to row * stride +
	 * offset. Example: w=10, stride=16, offset=0, h=3 gives a first shift of 18, and row 2 moves
	 * from 20 to 32. Freed source cells are zeroed.
	 */
	static void shiftPixels(Image image, int[] buf, int offset, int stride, int x, int y, int w, int h)
	{
		image.getRGB(buf, 0, w, x, y, w, h);
		int strideGap = stride - w;
		int shift = strideGap * h + offset;
		// With stride == w and offset 0, which is how grayscaleImage calls it, the block stays
		// packed.
		if (shift == 0) return;
		// Rows go bottom-up and columns right to left, so that a moved cell lands on one that was
		// already read. Each cell is cleared before it is written, so a cell that stays keeps its value.
		for (int row = h - 1; row >= 0; row--)
		{
			shift -= strideGap;
			int srcBase = row * w;
			for (int col = w - 1; col >= 0; col--)
			{
				int value = buf[srcBase + col];
				buf[srcBase + col] = 0;
				buf[srcBase + shift + col] = value;
			}
		}
	}
	// ---- Unlock state ----

	private static void resetGrids()
	{
		for(int i = 0; i < carStates.length; i++)
		{
			carStates[i] = (byte) unitStats[i][6];
		}

		for(int i = 0; i < bonusFlags.length; i++)
		{
			bonusFlags[i] = 0;
		}

		for (int row = 0; row < cellFlags.length; row++)
		{
			for (int col = 0; col < cellFlags[row].length; col++)
			{
				cellFlags[row][col] = 0;
			}
		}

		for (int row = 0; row < upgradeStates.length; row++)
		{
			for (int col = 0; col < upgradeStates[row].length; col++)
			{
				upgradeStates[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
			}
		}

		// After the clear, only the first cell starts unlocked.
		cellFlags[0][0] = 1;
	}
	private static void fillZeroCells()
	{
		// carStates[0] and achievement column 0 are left as they are. Entries holding 2 also
		// stay unchanged.
		for(int i = 1; i < carStates.length; i++)
		{
			if(carStates[i] == 0)
				carStates[i] = 1;
		}

		for (int i = 0; i < bonusFlags.length; i++)
		{
			if (bonusFlags[i] == 0) 
				bonusFlags[i] = 1;
		}

		for (int row = 0; row < cellFlags.length; row++)
		{
			for (int col = 0; col < cellFlags[row].length; col++)
			{
				if (cellFlags[row][col] == 0) 
					cellFlags[row][col] = 1;
			}
		}

		for(int row = 0; row < upgradeStates.length; row++)
		{
			for(int col = 1; col < upgradeStates[row].length; col++)
			{
				if(upgradeStates[row][col] == 0)
					upgradeStates[row][col] = 1;
			}
		}
	}
	
	// ---- Reward / Unlock methods ----

	private static void checkUnlocks()
	{
		for(int i = 0; i < bonusFlags.length; i++)
		{
			if(bonusFlags[i] == 0 && currentLevel >= GameData.bonusItems[i][3]) //level required
			{
				bonusFlags[i] = 1;
				addEvent(4, i);
				// Each unlocked bonus adds 2 to completionPercent, while each achievement adds 1.
				completionPercent += 2;
			}
		}
	}
	private static void checkGridUnlocks()
	{
		for(int row = 0; row < cellFlags.length; row++)
		{
			for(int col = 0; col < cellFlags[row].length; col++)
			{
				if(experience >= unlockExperience[row][col] && cellFlags[row][col] == 0)
				{
					cellFlags[row][col] = 1;
					// Packs the row into the high 16 bits.
					addEvent(1, (row << 16) + sectionData[row][col][0]);
					if(col == 0) 
					{
						addEvent(0, row);
					}
				}
			}
		}
	}
	private static void checkAchievements()
	{
		long totalMoney = gold + spent;
		// Rows 0 and 1 and column 0 are skipped. resetGrids marks those slots 2, and 1 means
		// unlocked.
		for(int row = 2; row < upgradeStates.length; row++)
		{
			for(int col = 1; col < upgradeStates[row].length; col++)
			{
				// bonusTable stores thresholds in units of 10000.
				if(totalMoney >= bonusTable[row][col][0] * 10000
						 && upgradeStates[row][col] == 0)
					{
						upgradeStates[row][col] = 1;
						addEvent(3, (row << 16) + col);
						completionPercent++;
					}
			}
		}
	}
	
	// ---- Calculation methods ----

	private static void updateProgress()
	{
		gainedExperience = 0;
		if(experience >= levelScores[29])
			return;

		if(gameMode ==  5)
			gainedExperience = (difficulty == 0)  ? goldRates[playerSetup[1]][0] : 0;
		else if(gameMode == 4)
			gainedExperience = forceNext ? silverRates[playerSetup[1]][0] : 0;
		else if(difficulty < 3)
			gainedExperience = baseGains[gameMode][difficulty];

		if(playerSetup[4] == 2)
		{
			// A 20% bonus in integer steps: 17 becomes 20.
			gainedExperience += gainedExperience / 5;
		}

		experience += gainedExperience;
		// Past the cap completionPercent rises once, because the early return skips later calls.
		if(experience >= levelScores[29])
		{
			completionPercent++;
			experience = levelScores[29];
		}

		checkGridUnlocks();
	}
	private static void updateLevel()
	{
		int oldLevel = currentLevel;
		currentLevel = levelFromScore(experience);
		levelUp = currentLevel > oldLevel;

		// Level 30 reuses band 29. Its score is capped at levelScores[29], so the bar reads a full
		// 240.
		int levelIndex = currentLevel < 30 ? currentLevel : 29;
		progressWidth = 240 * (experience - levelScores[levelIndex - 1]) / (levelScores[levelIndex] - levelScores[levelIndex - 1]);
		if(currentLevel != 30)
		{
			// rankTitle becomes the index of the first threshold above the level. If none is
			// above it below level 30, it keeps its old value.
			for(int i = 0; i < rankThresholds.length; i++)
			{
				if (currentLevel < rankThresholds[i])
				{
					rankTitle = i;
					break;
				}
			}
		}
		else rankTitle = rankThresholds.length;

		checkUnlocks();
	}
	private static int levelFromScore(int score)
	{
		// Returns the first i in 1..29 with score < levelScores[i], so the result is never below 1
		// and levelScores[level - 1] stays in range.
		int level = 30; //default, maximum level
		for(int i = 1; i < 30; i++)
		{
			if(score < levelScores[i])
			{
				level = i;
				break;
			}      
		}
		return level;
	}
	
	// ---- Progress bar ----

	private static boolean advanceBar() {
		int levelIndex = (currentLevel < 30) ? currentLevel : 29;
		// target width of the bar for the current score
		int maxWidth = 240 * (experience - levelScores[levelIndex - 1]) / (levelScores[levelIndex] - levelScores[levelIndex - 1]);
		
		// The bar grows 4 px per call. Returns true once it reaches the width for the score.
		progressWidth += 4;
		levelProgress = progressWidth * (levelScores[levelIndex] - levelScores[levelIndex - 1]) / 240;

		if(progressWidth >= 240 && currentLevel < 30) {
			currentLevel++;
			levelUpPending = true;
			// At level 30 the width is not reset, so the bar stays full.
			if(currentLevel < 30) {
				progressWidth = 0;
			}
			levelUp = true;
		}
		
		if(progressWidth >= maxWidth) //reached goal, stop
		{
			progressWidth = maxWidth;
			levelProgress = experience - levelScores[levelIndex - 1];
			return true;
		}
			
		return false;
	}
	
	private static void updateIncome()
	{
		// eventPassed keeps whether the event was passed, for the results screen. A failed event's
		// prize is 0; a won duel also pays back its wager (row 9).
		resultRows[0][1] = 0;
		if(gameMode ==  5)
		{
			if(eventPassed = difficulty == 0)
			{
				resultRows[0][1] = goldRates[playerSetup[1]][1];
				earnings += resultRows[9][1] = wager;
			}
		}
		else if(gameMode == 4)
		{
			if(eventPassed = forceNext)
				resultRows[0][1] = silverRates[playerSetup[1]][1];
		}
		else if(eventPassed = difficulty < 3)
			resultRows[0][1] = growthGains[gameMode][difficulty];

		earnings += resultRows[0][1];
		gold += earnings;
		checkAchievements();
	}
	
	private static boolean addClamped(int[] row, int step)
	{
		// A non-positive step jumps straight to the target. Returns true once [0] has reached [1].
		if(step <= 0)
		{
			row[0] = row[1];
			return true;
		}
		row[0] += step;
		
		if(row[0] >= row[1])
		{
			row[0] = row[1];
			return true;
		}

		return false;
	}
	
	// ---- Event queue methods ----

	private static void addEvent(int type, int value)
	{
		// Each of the 5 types gets 10 slots, with -1 marking a free slot. When all slots are taken
		// the event is dropped, and a value of -1 would read as empty.
		if(eventQueue == null)
			eventQueue = new int[5][];
		if(eventQueue[type] == null)
		{
			eventQueue[type] = new int[10];
			for(int i = 0; i < eventQueue[type].length; i++)
			{
				eventQueue[type][i] = -1;
			}
		}
		for(int i = 0; i < eventQueue[type].length; i++)
		{
			if(eventQueue[type][i] == -1)
			{
				eventQueue[type][i] = value;
				return;
			}
		}
	}
	
	// ---- Grayscale / Image methods ----

	private static void initRandomTable()
	{
		for (int i = 0; i < 5; i++)
		{
			randomTable[i][0] = Resources.randomInt(0, 2048);
			randomTable[i][1] = Resources.randomInt(0, 50);
		}
	}
	private static void grayscaleImage(Image img, int factor)
	{
		Graphics g = img.getGraphics();
		// Strip height in rows, e.g. a 4800-entry buffer and width 240 give 20 rows. pixelBuffer
		// must hold at least one full row.
		int rowsPerStrip = pixelBuffer.length / img.getWidth();
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		int stripEnd = 0;
		for (int stripTop = 0; stripTop < imgHeight;)
		{
			stripEnd += rowsPerStrip;
			if (stripEnd > imgHeight)
				stripEnd = imgHeight;
			int stripRows = stripEnd - stripTop;
			shiftPixels(img, pixelBuffer, 0, imgWidth, 0, stripTop, imgWidth, stripRows);
			for (int i = 0; i < stripRows * imgWidth; i++)
			{
				// Averages the three colour bytes. Alpha is dropped, and drawRGB is told to ignore
				// it.
				int gray = ((pixelBuffer[i] & 255) + (((pixelBuffer[i]) >> 8) & 255) + (((pixelBuffer[i]) >> 16) & 255)) / 3;
				// factor is 12-bit fixed point: 4096 keeps the gray level, 2048 halves it.
				int val = (gray * factor) >> 12;
				pixelBuffer[i] = val + (val << 8) + (val << 16);
			}
			g.drawRGB(pixelBuffer, 0, imgWidth, 0, stripTop, imgWidth, stripRows, false);
			stripTop = stripEnd;
		}
	}
	// ---- Helper methods ----

	private static int scaleValue(int value)
	{
		if (value == 0) return 0;
		// scale by 3.6 (metric) or 2.237
		return (metric ? (value * 36 / 10 )
				: (value * 2237 / 1000) ) >> 12;
	}
	static int creditLine;
	static int frameTime;
	static boolean uiDirty;
	static boolean canConfirm;
	static boolean needsTransition;
	static int[] carScores;
	static String pageText;
	static String versionText;
	static int bonusCount;
	static int bonusStep;
	static int[] carPowers;
	static int[] carTurns;
	static boolean levelUpPending;
}
