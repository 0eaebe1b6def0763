import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] menuItemsBase = {148, 149, 150, 168, 151, 152, 153};
    static final int[] menuItemsExtended = {148, 149, 154, 155, 150, 168, 151, 152, 153};
    static final int[] menuItemsCompact = {148, 149, 154, 150, 168, 151, 152, 153};
    static final int[] difficultyLevels = {15, 23, 28};
    static final int[] itemIconIds = {4, 8, 12, 7, 5, 9, 10};

    static final int[] levelIds = {263, 265, 267, 268, 269, 270, 271, 272, 274, 275, 278, 279, 277, 276};
    static final int[][] unitDefinitions = {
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

    static final int[][] angleTable;
    static final int[][] chapterInfo;
    static final int cellCount;
    static final int[][] unitStats;
    static final int carCount;
    static final int[][] bonusTable2;
    static final int[] configData;
    static boolean appStarted;
    static int confirmChoice;
    static Graphics graphics;
    static long frameStartTime;
    /* Per key: positive counts the frames it has been held, negative marks a release. */
    static byte[] keyStates;
    static byte[] keyHeldState;
    static byte[] assetBuffer;
    static boolean isPaused;
    static long currentTime;
    static boolean loadingDone;
    static int frameCounter2;
    static int animTimer;
    private static long lastTickTime;
    static long animPhase;
    static int currentState;
    static int previousState;
    static int lastInput;
    static int pendingState;
    static byte colorMode;
    static boolean needsRedraw;
    static boolean inMenu;
    static boolean debugSkip;
    static boolean dirty;
    static boolean paused;
    static int frameDelta;
    static Graphics backBuffer;
    static Image backBuffer2;
    static Graphics backBuffer3;
    static int musicTrack;
    static int prevOffset;
    static Image logoImage;
    static Sprite currentScreen;
    static Sprite nextScreen;
    static byte[][] imageData;
    static Image[] iconImages;
    static byte[] resourceData;
    static boolean initialized;
    static int scrollX;
    static int scrollY;
    static int menuSelection;
    static int menuCount;
    static int[] menuItems;
    static boolean menuActive;
    static boolean hintShown;
    static boolean[] unlockedFlags;
    static int[] upgradeLevels;
    static int selectedUnit;
    static int selectedChapter;
    static byte[] mapData;
    static int pendingCount;
    static int[] optionValues;
    static boolean hasSave;
    static boolean fxOn;
    static int[] menuSlotA;
    static String messageText;
    static String titleText;
    static int textWidth;
    static int textHeight;
    static int textX;
    static int textY;
    static boolean textVisible;
    static int textTimer;
    static int[] highScores2;
    static int[] costTable2;
    static byte[] cachedBytes;
    static int[][] costTable;
    static byte[][] pathTable;
    static byte[][][] bonusTable;
    static byte[] bonusPercent;
    static int[] actorOrder;
    static int[] unitCosts;
    static byte[][] knownPlanes;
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
    static byte[][] knownCells;
    static int[][] cellScores;
    static int coins;
    static int totalScore;
    static int medalCount;
    static boolean newRecord;
    static int bestScores;
    static boolean soundEnabled;
    static long sessionStart;
    static int killCount;
    static int lossCount;
    static int landedCount;
    static int crashCount;
    static int comboCount;
    static int comboTimer;
    static int maxCombo;
    static long playTime;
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
    static int[] extraBuffer;
    static byte[][] frameOffsets;
    static Image[][] frameImages;
    static int[][] frameColors;
    static int flashTimer;
    static int levelIndex;
    static Image logoImage2;
    static Graphics hudGraphics;
    static int hoverIndex;
    static int attackPhase;
    static int[] popupValues;
    static int[] pendingUnits;
    static boolean[] popupIsBonus;
    static int bonusTimer;
    static int nitroTimer;
    static int nitroCount;
    static int exitTimer;
    static Sprite[] uiSprites;
    static Sprite activeScene;
    static int bonusCountdown;
    static int boostTimer;
    static boolean bossActive;
    static short[] menuImages;
    static short[][] menuImageFrames;
    static byte[] logoBuffer;
    static byte[] iconData;
    static Sprite loadingSprite;
    static int phaseIndex;
    static int menuTimer;
    static int formationType;
    static int formationPhase;
    static int formationSpeed;
    static int formationStarted;
    static int bossHealth;
    static int shineX;
    static int shineY;
    static int menuIndex;
    static int iconFrame;
    static int selectionRow;
    static int laneOffset;
    static int lastObstacleLane;
    static int lateralOffset;
    static int bankOffset;
    static int[] header;
    static int[] backBuffer4;
    static Image[] background;
    static Image nearSkyImage;
    static Image farSkyImage;
    static int skyOffset;
    static int miniMapX;
    static int minimapBaseX;
    static int minimapPlayerX;
    static int farSkyOffset;
    static int minimapBaseY;
    static int farSkyY;
    static int scaleDivX;
    static int scaleDivY;
    static int pineMarkerY;
    static int pineMarkerD2;
    static int colorD;
    static int colorE;
    static int colorC;
    static int fogStart;
    static Image[][] frameSprites;
    static int colorF;
    static int colorG;
    static int gridWidth;
    static int gridHeight;
    static int colorH;
    static int colorI;
    static int accentColor;
    static int colorK;
    static byte layerCount;
    static short[] layerOffsets;
    static int spriteSpacing;
    static int cellStep;
    static int cellOffset;
    static int activeLayers;
    static int layerMask;
    static int[] segmentDelta;
    static int[] segmentAngles;
    static byte[] segmentFlags;
    static int transparentIndex;
    static int lastLap;
    static boolean compactMode;
    static int cursor;
    static int spawnDelay;
    static int shapeCount;
    static byte[] segmentCounts;
    static short[][][] animationFrames;
    static short[][] animationIndex;
    static int edgeCount;
    static int[] decorScale;
    static int[][] decorColors;
    static byte[] decorFlags;
    static short[][] hitboxes;
    static short[][] hurtboxes;
    static int[] effectOffsets;
    static int[] effectValues;
    static int groupCount;
    static byte[] effectBytes;
    static short[] groupValues;
    static short[] tileFlags;
    static byte[] collisionMap;
    static int[] actorSlotA;
    static int[] actorSlotB;
    static int[] actorSlotC;
    static int[] actorSlotD;
    static int[] actorSlotE;
    static int[] actorSlotF;
    static int[] actorSlotG;
    static int[] actorSlotH;
    static int[] actorSlotI;
    static int[] actorSlotJ;
    static int[] actorSlotK;
    static short[] actorPanels;
    static Actor[][] actorSlotM;
    static short[] actorPanelsAlt;
    static Actor[][] actorSlotMarks;
    static int clipBottom;
    static int[] menuSlotB;
    static int[] menuSlotC;
    static int[] menuSlotD;
    static int speedBase;
    static int lives;
    static int maxHealth;
    static int bonus;
    static int paletteSize;
    static int[] menuDataA;
    static short[] menuDataB;
    static short[] menuDataC;
    static int colorL;
    static int colorM;
    static int colorN;
    static int colorO;
    static int colorP;
    static int shadowSize;
    static int shadowY;
    static int shadowX;
    static int colorQ;
    static int colorR;
    static int[] cacheA;
    static int[] cacheB;
    static int[] cacheC;
    static int playerSlot;
    static Actor player;
    static Actor bonusActor;
    static boolean audioEnabled;
    static int cameraTilt;
    static Actor bonusItems;
    static int bonusItemCount;
    static Actor backdrop;
    static Actor activeActor;
    static Actor buttonExtra;
    static Actor[] entities;
    static int difficulty;
    static int bestLap;
    static int penaltyValue;
    static int penaltyCount;
    static String playerName;
    static int nameLength;
    static long elapsedSeconds;
    static int phaseTimer;
    static int phaseIndex2;
    static int introProgress;
    static int countdown2;
    static boolean initialized2;
    static int deathTimer;
    static int bannerTimer;
    static int laneCount;
    static boolean forceNext;
    static int[][] randomTable;
    static int laneStep;
    static int keyIndex;
    static boolean cheatMode;
    static int tickCounter;
    static boolean needsRedraw2;
    static boolean refreshPending2;
    static int[] maxSegmentHeights;
    static final byte[] labelBytes;
    static int highlightStart;
    static int highlightEnd;
    static boolean menuLoaded;
    static final int[] distanceSteps;
    static int prevHealth;
    static int sfxTimer;
    static int musicTimer;
    static final int[] keyOrder;
    static boolean[] dirtyTiles;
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
    public static String playerName2;
    static int[] indexTable;
    static int pathLength;
    static int windOffset;
    static final int[] snowColors;
    static int[] snowX;
    static int[] snowY;
    static byte[] snowColorIdx;
    static byte[] snowDrift;
    static byte[] snowSpeed;
    static int lastTick;
    static int prevTick;
    static int windPhase;
    static int snowState;
    static int snowDensity;
    static int snowCount;
    static int[] particleDrift;
    static int[] particleScale;
    static short[] particleType;
    static short[] indexData;
    static int visibleCount;
    static final int[] levelScores;
    static final int[] bonusThresholds;
    static final int[][] baseGains;
    static final int[][] growthGains;
    static final int[][] goldRates;
    static final int[][] silverRates;
    static final int[][] unitValues;
    static final int[] maxLevels;
    static byte[][] chapterGrades;
    static byte[] unitStates;
    static byte[] bonusFlags;
    static byte[][] achievementFlags;
    static int[][] eventQueue;
    static int pageIndex;
    static int scrollIndex;
    static int checksum;
    static int earnedCoins;
    static int levelProgress;
    static int progressWidth;
    static boolean announcing;
    static int animY;
    static int[][] bestTimes;
    static boolean finished;
    static int pendingFlags;

    static {
        int[] priceSteps = {8000, 4000, 2000};
        int[] rewardSteps = {5000, 10000, 25000};
        angleTable = new int[][]{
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
        // them, such as unitStates and knownPlanes, change size with the tables.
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
        bonusTable2 = new int[][]{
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
        configData = new int[]{3, 2, 7, 9};
        graphics = null;
        isPaused = false;
        loadingDone = false;
        frameCounter2 = 0;
        animTimer = 0;
        lastTickTime = 0L;
        animPhase = 0L;
        System.currentTimeMillis();
        backBuffer3 = null;
        optionValues = new int[3];
        randomTable = new int[5][2];
        laneStep = 0;
        refreshPending2 = false;
        labelBytes = new byte[30];
        highlightStart = 0;
        highlightEnd = 0;
        menuLoaded = false;
        distanceSteps = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000,
                50000};
        keyOrder = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59,
                63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201,
                202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529,
                530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549,
                550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        dirtyTiles = null;
        camX = 0;
        camY = 0;
        markerPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
                -13, -20, 5, 14, -20, 15};
        markerGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8},
                {0, 1, 2, 3, 6}};
        slotMarks = new int[GameData.entries.length];
        itemCount = 0;
        refreshPending = false;
        // Rows have three or four characters, so index each one by its own length.
        nameLetters = new char[][]{{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        int[] highlightColors = {16777215, 13434879, 10092543};
        snowColors = new int[]{13619151, 9408399, 12566463};
        // The snow arrays are parallel and each is sized 120. Keep them the same length.
        snowX = new int[120];
        snowY = new int[120];
        snowColorIdx = new byte[120];
        snowDrift = new byte[120];
        snowSpeed = new byte[120];
        snowState = 1;
        // The particle arrays are parallel, 15 entries each.
        particleDrift = new int[15];
        particleScale = new int[15];
        particleType = new short[15];
        indexData = new short[15];
        levelScores = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530,
                560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        bonusThresholds = new int[]{5, 10, 16, 22, 30};
        baseGains = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        growthGains = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000},
                {90000, 60000, 30000}, {50000, 30000, 20000}, {200000, 150000, 90000}};
        goldRates = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        silverRates = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        unitValues = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        maxLevels = new int[]{0, 3, 1, 4, 2, 5};
        chapterGrades = new byte[6][5];
        unitStates = new byte[carCount];
        bonusFlags = new byte[GameData.flagCount];
        achievementFlags = new byte[9][4];
    }

    GameCanvas() {
        keyStates = new byte[20];
        keyHeldState = new byte[20];
        // setState records the old currentState as previousState, so it is overwritten here to -1
        // to mark that there is none.
        setState(1);
        previousState = -1;
        lastInput = -1;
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
            // At sound state 7 or above, channel 0 is stopped rather than paused, so resumeGame
            // cannot resume it.
            if (Resources.soundStates[0] >= 7) {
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
        inMenu = true;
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
        // resumeGame sets inMenu. It is read for exactly one frame through debugSkip, then
        // cleared.
        debugSkip = inMenu;
        inMenu = false;
        currentTime = System.currentTimeMillis();
        animTimer = (int) (currentTime - lastTickTime);
        lastTickTime = currentTime;
        // The frame delta is capped at 819 ms. After a stall, animations then step at most 819 ms
        // instead of jumping by the whole gap.
        if (animTimer > 819) {
            animTimer = 819;
        }
        animPhase += animTimer;
        frameCounter2++;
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
        // setState sets paused, so dirty is true during the first updateScreen after a state
        // change, then false.
        dirty = paused;
        paused = false;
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
        paused = true;
    }

    static void setStateWithTimer(int state, int input) {
        setState(state);
        lastInput = input;
    }

    /**
     * lastInput is only set by setStateWithTimer. If that was never called, this passes -1, which
     * ends the game loop.
     */
    private static void restoreNextState() {
        setState(lastInput);
    }

    private static void restorePreviousState() {
        setState(previousState);
    }

    /**
     * extraBuffer is handed to Sprite.pixelBuffer as the same array, so Sprite drawing and this
     * class share those 15000 ints. resetGameState needs mapData and knownPlanes, so it must stay
     * after their allocation.
     */
    private static void initGame() throws Exception {
        Actor.frameTable = null;
        boostTimer = 0;
        bossActive = false;
        hasSave = false;
        fxOn = true;
        sprites = new Sprite[43];
        uiSprites = new Sprite[4];
        extraBuffer = new int[15000];
        Sprite.pixelBuffer = extraBuffer;
        mapData = new byte[6];
        knownPlanes = new byte[carCount][9];
        menuSlotA = new int[22];
        initArrays();
        actorOrder = new int[5];
        musicTrack = -1;
        Resources.setupSounds(8, 100);
        hintShown = false;
        shineVisible = false;
        knownCells = new byte[6][5];
        cellScores = new int[6][5];
        resetGameState();
        initialized = true;
    }

    /**
     * mapData and knownPlanes must already be allocated, which initGame does first. updateLevel
     * runs after the score fields are zeroed. mapData[4] starts at -1, while every other slot
     * starts at 0.
     */
    private static void resetGameState() {
        coins = 0;
        checksum = 0;
        progressWidth = 0;
        totalScore = 0;
        levelScore = 0;
        updateLevel();
        mapData[4] = -1;
        mapData[1] = 0;
        mapData[2] = 0;
        mapData[0] = 0;
        mapData[3] = 0;
        mapData[5] = 0;
        for (int row = 0; row < carCount; row++) {
            for (int col = 0; col < 9; col++) {
                knownPlanes[row][col] = 0;
            }
        }
        bestScores = 0;
        isSaleMode = true;
        keyIndex = 0;
        cheatMode = false;
        playerName2 = null;
    }

    /**
     * Starts a three-call sequence in drawTransition.
     */
    static void setPendingLevel(int level) {
        flashTimer = 0;
        hoverIndex = 2;
        levelIndex = level;
    }

    /**
     * Each call takes one step and counts hoverIndex down: 2 draws the panel, 1 draws the level
     * string centred on it, 0 sets flashTimer. At -1 it stops until setPendingLevel is called
     * again.
     */
    private static void drawTransition() {
        if (hoverIndex < 0) {
            return;
        }
        switch (hoverIndex) {
            case 0:
                flashTimer = 16384;
                break;
            case 1:
                uiSprites[3].palette = 0;
                uiSprites[3].drawString(hudGraphics, Resources.getString(levelIndex), 95, 13, 3);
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
        hoverIndex--;
    }

    private static void drawLogo(int x, int y) {
        graphics.drawImage(logoImage2, x, y, 0);
    }

    /**
     * Stream layout: 4 bytes fill bonusPercent[1..4], and index 0 stays 0. Then come 9 slots. Each
     * slot holds a short, a byte, a frame count byte and a short for frame 0. Every later frame
     * holds a packed short, a path byte, a bonus byte and a short of four 4-bit values.
     */
    private static void loadLevelData(int stage) throws Exception {
        Resources.openResource(stage);
        bonusPercent = new byte[5];
        for (int group = 1; group < 5; group++) {
            bonusPercent[group] = (byte) Resources.readByte();
        }
        highScores2 = new int[9];
        costTable2 = new int[9];
        cachedBytes = new byte[9];
        costTable = new int[9][];
        pathTable = new byte[9][];
        bonusTable = new byte[9][][];
        for (int slot = 0; slot < 9; slot++) {
            highScores2[slot] = Resources.readShort();
            costTable2[slot] = Resources.readByte();
            cachedBytes[slot] = (byte) Resources.readByte();
            // The count must be 1 to 127. A count of 0 makes the frame-0 write below throw. A
            // count of 128 or more turns negative as a byte and the allocation fails.
            costTable[slot] = new int[cachedBytes[slot]];
            bonusTable[slot] = new byte[cachedBytes[slot]][5];
            pathTable[slot] = new byte[cachedBytes[slot]];
            // Frame 0 only gets a cost. Its path and bonus entries stay 0.
            costTable[slot][0] = Resources.readShort();
            for (int frame = 1; frame < cachedBytes[slot]; frame++) {
                int packed = Resources.readShort();
                // The low 12 bits give the cost, 0 to 4095. For example, packed 0x3005 gives cost
                // 5 and flags 3.
                costTable[slot][frame] = packed & 4095;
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
        maxSegmentHeights = new int[5];
        computeMaxSegmentHeights();
    }
}
