import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] layoutTable;
    static final int[][] offsetTable;
    static final int[][] carTable;
    static final int[] colorTable;
    static boolean dialogActive;
    static int dialogChoice;
    static Graphics gfx;
    static long startTime;
    static byte[] keys;
    static byte[] keysReleased;
    static boolean running;
    static int tick;
    static int state;
    static boolean resetMenu;
    static boolean stateChanged;
    static boolean enterMenu;
    static boolean repaintAll;
    static int menuTimer;
    static Graphics bufferGfx;
    static Image bufferImage;
    static Graphics savedGfx;
    static int viewX;
    static int viewY;
    static Image splashImage;
    static Sprite logoSprite;
    static Sprite loadingSprite;
    static byte[][] textLines;
    static Image[] images;
    static byte[] loadingLabel;
    static int[] menuSelection;
    static boolean menuReady;
    static boolean soundEnabled;
    static boolean[] menuDirty;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static byte[] playerSetup;
    static int gameMode;
    static boolean raceOver;
    static boolean raceLost;
    static int[] raceStats;
    static int[] scoreTable;
    static int[] statBonuses;
    static byte[][] carPalettes;
    static int[][] carFrames;
    static short[][] carStats;
    static int menuParam;
    static boolean vibrationOn;
    static boolean soundOn;
    static int playerLevel;
    static int[] collectionCounts;
    static byte[][] medals;
    static int rankIndex;
    static int lapTime;
    static int score;
    static int speedFactor;
    static int gripFactor;
    static int comboCount;
    static int lastCheckpoint;
    static long raceTime;
    static int boostLevel;
    static int displaySpeed;
    static int prevSpeedFactor;
    static int targetSpeedFactor;
    static int driftAngle;
    static int zoom;
    static int rivalsLeft;
    static int fuel;
    static int pickupTimer;
    static boolean crashed;
    static Sprite[] sprites;
    static int itemTimer;
    static int activeItem;
    static int nextItem;
    static int itemCount;
    static int[] itemQueue;
    static int messageId;
    static int messageTimer;
    static int messageY;
    static Sprite[] fonts;
    static int crashCount;
    static int warningTimer;
    static boolean warningShown;
    static byte[] tipText;
    static Sprite loadingBackdrop;
    static int cameraHeight;
    static int cameraDistance;
    static int cameraTilt;
    static int cameraShiftX;
    static int cameraShiftY;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraLateral;
    static int cameraVelocity;
    static int cameraRoll;
    static int cameraSwayX;
    static int cameraSwayY;
    static int cameraShake;
    static int horizonY;
    static int skyScrollX;
    static int horizonBase;
    static int horizonLevel;
    static int skyScrollY;
    static int skyBase;
    static int skyLevel;
    static int collisionFlags;
    static int segmentCount;
    static int opponentCount;
    static boolean nitroOption;
    static int difficulty;
    static Actor player;
    static Actor ghostCar;
    static boolean nitroEnabled;
    static int nitroCapacity;
    static Actor bonusActor;
    static Actor effectActor;
    static Actor markerActor;
    static Actor pickupActor;
    static Actor[] rivals;
    static int rivalCount;
    static int overtakes;
    static int trialPoints;
    static int trialCombo;
    static String statusText;
    static int statusTimer;
    static long elapsedTime;
    static int driftScore;
    static int driftTime;
    static int driftCombo;
    static boolean drifting;
    static int timeLimit;
    static boolean finishShown;
    static int frameCounter;
    static boolean resultShown;
    static int[] newBadges;
    public static String playerName;
    static int[] savedValues;
    static int progressValue;
    static final int[] levelThresholds;
    static byte[] carStates;
    static byte[] itemStates;
    static byte[][] upgradeStates;
    static int[][] trackCache;
    static int experience;
    static int xpBarWidth;
    static boolean xpBarAnimating;

    private static void resetRace() throws Exception {
        progressValue = savedValues[0];
        if (progressValue >= 140) {
            Resources.random(0, 100);
        }
        prepareRace();
        cameraHeight = 128;
        cameraDistance = 1220;
        collisionFlags = 0;
        raceOver = false;
        raceLost = false;
        for (int i = 0; i < 2; i++) {
            rivals[i].active = false;
        }
        // In modes 2 and 3 the ghost, marker, bonus and pickup actors keep their active state, and
        // initRivals is skipped.
        if (gameMode != 2 && gameMode != 3) {
            ghostCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            markerActor.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            bonusActor.active = false;
        }
        effectActor.active = false;
        if (gameMode != 2 && gameMode != 3) {
            pickupActor.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.sideSpeed = 0;
        player.active = true;
        Actor.frameCount = 0;
        Actor.leaderIndex = -1;
        cameraShiftX = 0;
        cameraShiftY = 0;
        cameraSegment = player.segment;
        cameraOffset = player.segmentOffset - 640;
        cameraLateral = player.lateral;
        cameraVelocity = 0;
        cameraSwayX = 0;
        cameraSwayY = 0;
        // place the camera behind the player, wrapping into the previous segment
        if (cameraOffset < 0) {
            // With segmentOffset 300, the camera offset is -340, which becomes 684 in the segment
            // before. Segment 0 wraps to segmentCount - 1.
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        skyScrollX = 0;
        skyScrollY = 0;
        horizonY = 174;
        lapTime = 0;
        Actor.scaleX = 4096;
        Actor.scaleY = 4096;
        short grip = carStats[playerSetup[0]][3];
        int total = grip + (grip * statBonuses[4] >> 12);
        // Grip is scaled by 4096 over the boosted total, so a larger bonus gives a smaller factor.
        // With grip 100 and statBonuses[4] 4096, total is 200 and gripFactor is 2048. With no
        // bonus it is 4096.
        gripFactor = grip * 4096 / total;
        speedFactor = 1024;
        score = 0;
        driftScore = 0;
        driftTime = 0;
        driftCombo = 0;
        drifting = false;
        cameraLateral = player.lateral;
        crashCount = 0;
        lastCheckpoint = -1;
        comboCount = 0;
        nitroEnabled = nitroOption;
        nitroCapacity = 16384;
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
            score = 30000;
            raceStats[13] += 30000;
            speedFactor = 4096;
        } else if (gameMode == 3) {
            // Modes 2 and 3 re-place the player at offset -7168 and start at lap -1. The camera
            // values above were taken from the first placement.
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            elapsedTime = 0L;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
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
            itemQueue[i] = 0;
        }
        messageId = 0;
        messageTimer = 0;
        messageY = 0;
        horizonLevel = horizonBase;
        skyLevel = skyBase;
        skyScrollX = 0;
        skyScrollY = 0;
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
        fuel = 1024;
        cameraTilt = 0;
        resetHud();
        frameCounter = 0;
        cameraShake = 0;
        cameraRoll = 0;
        Actor.crashTimer = 0;
        Actor.boostTimer = 0;
        finishShown = false;
        resultShown = false;
        // Each cached row is dropped, then the cache itself, so the next race starts with no track
        // data.
        if (trackCache != null) {
            for (int i = 0; i < trackCache.length; i++) {
                trackCache[i] = null;
            }
            trackCache = (int[][]) null;
        }
    }

    private static void initMenus() {
        menuSelection = new int[10];
        menuDirty = new boolean[10];
        menuStack = new int[10];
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
        // The parent menu is pushed before changeState runs, so changeState still sees the parent
        // in currentMenu. menuStack holds 10 entries.
        menuStack[menuDepth] = currentMenu;
        changeState(nextState);
        currentMenu = next;
        menuDepth++;
    }

    private static void menuBack() {
        // At depth 0 there is no parent, so back does nothing.
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuReady = true;
            changeState(menuTable[currentMenu][0]);
        }
    }

    private static boolean handleMenuKeys(int level, int count, int prevKey, int nextKey, boolean wrap) {
        // Confirm is reported before any movement is applied and needs menuReady. A failure to
        // play the click sound is ignored.
        if (menuReady && (keys[15] < 0 || keys[18] < 0 || keys[6] < 0)) {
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
        if ((prevKey == 11 || prevKey == 3) && (keys[11] < 0 || keys[3] < 0)) {
            if (menuSelection[level] == 0) {
                if (wrap) {
                    menuSelection[level] = count - 1;
                }
            } else {
                menuSelection[level] = menuSelection[level] - 1;
            }
            menuDirty[level] = true;
        }
        if ((prevKey == 13 || prevKey == 5) && (keys[13] < 0 || keys[5] < 0)) {
            if (menuSelection[level] == 0) {
                if (wrap) {
                    menuSelection[level] = count - 1;
                }
            } else {
                menuSelection[level] = menuSelection[level] - 1;
            }
            menuDirty[level] = true;
        }
        if ((nextKey == 12 || nextKey == 9) && (keys[12] < 0 || keys[9] < 0)) {
            if (menuSelection[level] == count - 1) {
                if (wrap) {
                    menuSelection[level] = 0;
                }
            } else {
                menuSelection[level] = menuSelection[level] + 1;
            }
            menuDirty[level] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keys[14] < 0 || keys[7] < 0)) {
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
        gfx.setColor(0);
        fillRect(0, 0, 240, 304);
        logoSprite.palette = 1;
        logoSprite.drawFrame(gfx, 0, 120, 120, 0);
        drawCopyright(false);
    }

    private static void drawLoadingAnim() {
        int length = loadingSprite.getAnimLength(0);
        // The animation plays once per 60-frame cycle and holds frame 0 for the rest. With length
        // 20, frames 20 to 59 show frame 0.
        int frame = frameCounter % 60;
        loadingSprite.drawAnimFrame(gfx, 0, frame < length ? frame : 0, 110, 5, 0);
    }

    private static void drawCopyright(boolean highlight) {
        fonts[1].palette = highlight ? 1 : 0;
        drawString("\u00a9 2008 NORTHWIND GAMES", 1, 120, 292, 17);
    }

    private static void setMenuParam(int index, int value) {
        menuParam = value;
    }

    private static void resetMenuParam(int index, int value) {
        menuParam = value;
    }

    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (keys[15] < 0 || keys[18] < 0 || keys[6] < 0) {
                soundOn = !soundOn;
                applySound();
                changed = true;
            }
        } else if (option == 1 && (keys[15] < 0 || keys[18] < 0 || keys[6] < 0)) {
            vibrationOn = !vibrationOn;
            changed = true;
            applyVibration();
        }
        return changed;
    }

    private static void beginBuffer() {
        savedGfx = gfx;
        gfx = bufferGfx;
    }

    private static void endBuffer() {
        gfx = savedGfx;
        savedGfx = null;
    }

    private static void drawBuffer() {
        gfx.drawImage(bufferImage, 0, 0, 0);
    }

    private static boolean ensureCarFrames(int car, int frame) {
        boolean loaded = false;
        Sprite sprite = sprites[carTable[car][2]];
        // Frames are cached only when missing, and true is returned only when a load took place.
        if (sprite.frameCache == null || sprite.frameCache[frame] == null || sprite.frameCache[frame][0] == null) {
            sprite.cacheFrames(frame, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseCarFrames(int car) {
        Sprite sprite = sprites[carTable[car][2]];
        if (sprite.frameCache == null) {
            return;
        }
        for (int i = 0; i <= carFrames[car].length; i++) {
            if (sprite.frameCache[i] != null) {
                sprite.frameCache[i][0] = null;
            }
        }
    }

    private static boolean updateYesNoMenu(int level) {
        // The background and question text are redrawn into the buffer only when dirty or on
        // reset. The options and cursor are drawn over it every frame.
        if (menuDirty[level] || resetMenu) {
            if (resetMenu) {
                menuSelection[level] = 0;
            }
            resetMenu = false;
            menuDirty[level] = false;
            beginBuffer();
            setClip(0, 0, 240, 304);
            drawMenuBackground();
            gfx.setColor(0);
            gfx.fillRect(0, 77, 240, 120);
            // State 34 asks with text 220; every other state uses text 5.
            String text = wrapString(Resources.getString(state == 34 ? 220 : 5), 3, 220);
            fonts[3].palette = 0;
            drawWrapped(text, 3, 120, 87, 17);
            drawSoftkeys(2, 1, 0);
            endBuffer();
            setClip(0, 0, 240, 304);
            menuDirty[level] = false;
        }
        drawBuffer();
        for (int i = 0; i < 2; i++) {
            fonts[0].palette = menuSelection[level] == i ? 1 : 0;
            drawStringId(i == 1 ? 14 : 13, 0, 120, 142 + 20 * i, 6);
        }
        drawLoadingAnim();
        // Option rows are 20 px apart starting at y 142, and the cursor sits 3 px above its row.
        drawCursor(true, 45, 142 + menuSelection[level] * 20 - 3, true);
        // Key 19 chooses the first option and reports it as confirmed.
        if (keys[19] < 0) {
            menuSelection[level] = 0;
            return true;
        }
        return handleMenuKeys(level, 2, 11, 12, true);
    }

    private static void loadBackdrop() throws Exception {
        // Without an equipped item, backdrop 26 is used. A sprite that is already loaded is reused
        // instead of being loaded again.
        int index = playerSetup[4] >= 0 ? GameData.itemTable[playerSetup[4]][1] : 26;
        if (sprites != null && sprites[index] != null) {
            loadingBackdrop = sprites[index];
            return;
        }
        loadingBackdrop = loadSprite(index, false, 0, -1);
        loadingBackdrop.cacheFrames(0, 0, -1, -1);
    }

    private static void drawLoadingScreen() {
        setClip(0, 0, 240, 304);
        gfx.setColor(14607345);
        fillRect(0, 0, 240, 304);
        Sprite backdrop;
        if (loadingBackdrop != null) {
            loadingBackdrop.palette = 0;
            backdrop = loadingBackdrop;
        } else {
            // Without a cached backdrop, item 1's art stands in when no item is equipped.
            byte item = playerSetup[4] < 0 ? (byte) 1 : playerSetup[4];
            int index = GameData.itemTable[item][1];
            sprites[index].palette = 0;
            backdrop = sprites[index];
        }
        backdrop.drawFrame(gfx, 0, 0, 254, 0);
        fonts[0].palette = 0;
        if (tipText != null) {
            drawWrappedText(tipText, 0, 135, 122, 3);
        }
        drawProgressFrame(120, 50);
        fonts[2].palette = 1;
    }

    private static void drawProgressFrame(int x, int y) {
        // The bar is 180 px wide, centred on x. The label is always centred on x 120.
        x -= 90;
        y--;
        gfx.setColor(0);
        // The outline is one pixel larger than the 180 x 2 fill on every side.
        gfx.drawRect(x - 1, y - 1, 181, 3);
        gfx.setColor(4737096);
        fillRect(x, y, 180, 2);
        fonts[0].palette = 0;
        drawText(loadingLabel, 0, 120, y - 1 - 2, 33);
    }

    private static void drawProgress(int x, int y, int done, int total) {
        x -= 90;
        y--;
        if (done > 0) {
            gfx.setColor(16747057);
            // The filled width is done * 180 / total, so total must be above 0 whenever done is.
            // Done 3 of 4 gives 135 px.
            fillRect(x, y, done * 180 / total, 2);
        }
    }

    private static void pickLoadingTip() {
        tipText = null;
        fonts[1].palette = 1;
        tipText = wrapText(Resources.getText(Resources.random(242, 250)), 2, 170);
    }

    private static void enableVibration() {
        vibrationOn = true;
    }

    private static void drawHeaderScreen(Graphics graphics, String title, int icon, int banner, int bottom,
            String rightLabel, String leftLabel, boolean showArrow, boolean showXp) throws Exception {
        if (banner >= 0) {
            sprites[29].drawFrame(gfx, banner, 120, 320, 2);
            sprites[29].drawFrame(gfx, banner, 120, 0, 0);
        }
        gfx.setColor(0);
        gfx.fillRect(0, 34, 240, bottom - 34);
        gfx.setColor(1585208);
        gfx.fillTriangle(0, 34, 0, bottom, 240, bottom);
        sprites[29].drawFrame(gfx, 3, 120, bottom, 0);
        sprites[29].drawFrame(gfx, 1, 120, 0, 0);
        fonts[2].palette = 0;
        drawString(title, 2, 140, 18, 3);
        if (icon >= 0) {
            sprites[29].drawFrame(gfx, icon, 18, 22, 0);
        }
        if (showArrow) {
            sprites[29].drawFrame(gfx, 0, 25, bottom - 3, 0);
        }
        if (showXp) {
            sprites[29].drawFrame(gfx, 2, 120, 286, 0);
            // The level is clamped to 29 so levelThresholds[level] stays in range. It also needs
            // playerLevel of at least 1 for index level - 1.
            int level = playerLevel < 30 ? playerLevel : 29;
            // The bar's target is the progress between the current and next threshold, spread over
            // 240 px. Thresholds 100 and 200 with 150 experience give 120.
            int barTarget = 240 * (experience - levelThresholds[level - 1])
                    / (levelThresholds[level] - levelThresholds[level - 1]);
            gfx.setColor(7639706);
            gfx.fillRect(0, 262, 240, 5);
            gfx.setColor(0);
            gfx.fillRect(1, 263, 238, 3);
            gfx.setColor(6610664);
            gfx.fillRect(1, 263, xpBarWidth - 2, 3);
            if (xpBarWidth < barTarget && xpBarAnimating) {
                int length = sprites[29].getAnimLength(0);
                sprites[29].drawAnimFrame(gfx, 0, frameCounter % length, xpBarWidth, 263, 0);
            }
            // Five ticks at x 40 to 200 split the bar into six 40 px parts.
            for (int i = 1; i < 6; i++) {
                graphics.setColor(7639706);
                graphics.fillRect(i * 40, 263, 1, 3);
            }
            fonts[2].palette = 1;
            drawString(rankName(rankIndex), 2, 10, 270, 20);
            fonts[1].palette = 0;
            drawString(Resources.getString(170), 1, 155, 270, 20);
            drawString(String.valueOf(playerLevel), 2, 230, 270, 24);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 286, 240, 18);
        drawSoftkeyLabels(rightLabel, leftLabel);
    }

    private static int updateDialog(String text, int type, int y, int width, int height) {
        gfx.setColor(16777215);
        // 240 - width >> 1 parses as (240 - width) >> 1, which centres the box. For example, width
        // 200 gives x 20.
        gfx.fillRect(240 - width >> 1, y, width, height);
        gfx.setColor(0);
        gfx.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        fonts[1].palette = 1;
        drawWrapped(text, 1, 120, y + 10, 17);
        int optionY = y + height - 30;
        int cursorY = optionY;
        fonts[1].palette = 1;
        if (type == 0) {
            drawStringId(14, 1, 120, optionY, 17);
            optionY += 12;
            drawStringId(13, 1, 120, optionY, 17);
            // Choice 1 puts the cursor on string 14 at optionY, and choice 2 puts it 12 px lower
            // on string 13.
            cursorY += (dialogChoice - 1) * 12;
        } else if (type == 1) {
            drawStringId(0, 1, 120, optionY, 17);
        }
        sprites[41].drawFrame(gfx, 7, 55, cursorY, 0);
        // The key 19 closes the dialog with 2 whatever the type or current choice.
        if (keys[19] < 0) {
            dialogActive = false;
            return 2;
        }
        // No confirm key is down, so the dialog stays open and 0 is returned. Otherwise it closes:
        // type 1 returns 2, type 0 returns the choice 1 or 2.
        if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
            // choices are 1 and 2
            if (type == 0 && (keys[11] < 0 || keys[3] < 0) || keys[12] < 0 || keys[9] < 0) {
                dialogChoice = 3 - dialogChoice;
            }
            return 0;
        }
        dialogActive = false;
        if (type == 1) {
            return 2;
        }
        return dialogChoice;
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
        fonts[0].palette = palette;
        if (rightLabel != null) {
            sprites[41].drawFrame(gfx, 4, 240, 304, 0);
            drawString(rightLabel, 0, 222, 301, 40);
        }
        if (leftLabel != null) {
            sprites[41].drawFrame(gfx, 5, 0, 304, 0);
            drawString(leftLabel, 0, 18, 301, 36);
        }
    }

    private static void drawCursor(boolean primary, int x, int y, boolean blink) {
        int frame = primary ? 0 : 2;
        if (blink) {
            // When blinking, the frame switches every 4 ticks: 0 and 1 for the primary cursor, 2
            // and 3 otherwise.
            frame = tick % 8 < 4 ? 2 : 3;
            if (primary) {
                frame = tick % 8 < 4 ? 0 : 1;
            }
        }
        sprites[41].drawFrame(gfx, frame, x, y, 0);
    }

    private static void countCollection() {
        // Counts are rebuilt from scratch. Medals 0, 1 and 2 go to slots 0 to 2 and other values
        // are not counted. Slot 3 counts cars in state 2, and slot 4 counts items in any non-zero
        // state.
        for (int i = 0; i < collectionCounts.length; i++) {
            collectionCounts[i] = 0;
        }
        for (int i = 0; i < medals.length; i++) {
            for (int j = 0; j < medals[i].length; j++) {
                if (medals[i][j] == 0) {
                    collectionCounts[0]++;
                } else if (medals[i][j] == 1) {
                    collectionCounts[1]++;
                } else if (medals[i][j] == 2) {
                    collectionCounts[2]++;
                }
            }
        }
        for (int i = 0; i < carStates.length; i++) {
            if (carStates[i] == 2) {
                collectionCounts[3]++;
            }
        }
        for (int i = 0; i < itemStates.length; i++) {
            if (itemStates[i] != 0) {
                collectionCounts[4]++;
            }
        }
    }

    private static void updateGarageMenu() throws Exception {
        byte car = playerSetup[0];
        if (enterMenu) {
            menuSelection[menuDepth] = 0;
        }
        if (enterMenu || menuDirty[menuDepth]) {
            beginBuffer();
            if (enterMenu) {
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
                for (int i = 0; i < itemStates.length; i++) {
                    if (itemStates[i] == 1) {
                        newBadges[2] = 0;
                        break;
                    }
                }
                // The header, name and car are drawn only on entering. Later redraws reuse them
                // from the buffer and repaint only the item art and list.
                drawHeaderScreen(gfx, new StringBuffer().append(Resources.getString(157)).append("\n").toString(), 13,
                        11, 130, Resources.getString(2), Resources.getString(1), false, true);
                fonts[2].palette = 0;
                fonts[2].drawString(gfx, playerName, 160, 22, 1);
                int badge = carTable[car][4];
                int spriteIndex = carTable[car][2];
                sprites[spriteIndex].palette = carPalettes[car][0];
                sprites[spriteIndex].drawFrame(gfx, 0, 170, 105, 0);
                sprites[42].drawFrame(gfx, badge, 45, 60, 0);
                if (carTable[car][5] > 0) {
                    int anchorY = sprites[spriteIndex].getAnchorY(0, 0);
                    int anchorX = sprites[spriteIndex].getAnchorX(0, 0);
                    sprites[9].palette = carPalettes[car][1];
                    sprites[9].drawFrame(gfx, carTable[car][5], 170 + anchorX, 105 + anchorY, 0);
                }
            }
            byte item;
            if ((item = playerSetup[4]) >= 0) {
                int index = GameData.itemTable[item][1];
                // The clip keeps the item art above y 263, where the XP bar and footer lie.
                setClip(0, 0, 240, 263);
                sprites[index].palette = 0;
                sprites[index].drawFrame(gfx, 0, -30, 284, 0);
                setClip(0, 0, 240, 304);
            }
            int y = 156;
            for (int i = 0; i < GameData.menuItems.length; i++) {
                int palette = 1;
                if (menuSelection[menuDepth] == i) {
                    palette = 0;
                }
                fonts[2].palette = palette;
                drawStringId(GameData.menuItems[i], 2, 81, y, 6);
                // a pending badge goes right after the item's label
                if (newBadges[i] == 0) {
                    newBadges[i] = 81 + Sprite.lastWidth + 4;
                }
                sprites[29].drawFrame(gfx, GameData.menuIcons[i], 51, y - 5, 0);
                y += 30;
            }
            menuDirty[menuDepth] = false;
            endBuffer();
        }
        drawBuffer();
        for (int i = 0; i < GameData.menuItems.length; i++) {
            // Badges blink, showing for 5 of every 10 ticks.
            if (newBadges[i] > 0 && tick % 10 < 5) {
                sprites[29].drawFrame(gfx, 24, newBadges[i], 156 + i * 30 - 4, 0);
            }
        }
        // Rows are 30 px apart from y 156, so the cursor tracks the selected row.
        drawCursor(true, -2, 156 + menuSelection[menuDepth] * 30 + 2 - 10, true);
        if (handleMenuKeys(menuDepth, GameData.menuItems.length, 11, 12, true)) {
            selectMenuItem(menuSelection[menuDepth]);
        }
        // Back is checked after the menu keys, so a confirm and a back in the same frame both take
        // effect.
        if (keys[19] < 0) {
            menuBack();
        }
    }
}
