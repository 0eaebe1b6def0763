import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Main menu entries (string ids) for the different device setups
    static final int[] menuItemsBase = {148, 149, 150, 168, 151, 152, 153};
    static final int[] menuItemsExtended = {148, 149, 154, 155, 150, 168, 151, 152, 153};
    static final int[] menuItemsCompact = {148, 149, 154, 150, 168, 151, 152, 153};
    static final int[][] angleTable;
    static final int[][] chapterInfo;
    static final int cellCount;
    static final int[][] unitStats;
    static final int[] configData;

    // Purchase confirmation state
    static boolean paused;
    static int confirmChoice;

    static Graphics graphics;
    static byte[] keyStates;
    static byte[] keyHeldState;
    static byte[] assetBuffer;
    static int frameCounter2;
    static int animTimer;
    static long animPhase;

    // App state machine
    static int currentState;
    static int previousState;
    static byte colorMode;
    static boolean needsRedraw;
    static boolean dirty;
    static boolean stateFlag;
    static int stateValue;

    static Graphics backBuffer;
    static Image backBuffer2;
    static Graphics backBuffer3;
    static int animOffset;

    static Image[] iconImages;
    static int buyButtonX;
    static int buyButtonY;
    static int cursorY;
    static int scrollOffset;
    static int[] cursors;
    static boolean curveVisible;
    static boolean optionFlag;
    static boolean[] itemDirty;
    static int cursorSlot;
    static byte[] tileTypes;
    static String appVersion;
    static boolean gameOver;
    static byte[][] actorRoutes;
    static int[][] actorTargets;
    static short[][] actorStats;
    static int listScroll;
    static int listVisible;
    static int footerY;
    static byte[][][] curveData;
    static int[][][] sectionData;
    static int frameDelta;

    static boolean metric;
    static int unitCost;
    static byte[][] unlockFlags;
    static int[][] bestScores;
    static int gold;
    static int spent;
    static int maxBid;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int keyIndex;
    static boolean cheatMode;
    static int tickCounter;
    static boolean refreshPending2;
    static int slideOffset;
    static final int[][] unitValues;
    static final int[] maxLevels;
    static byte[][] cellFlags;
    static byte[] carSettings;

    private static void updateCarSelect()
            throws Exception {
        int count = unitStats.length;
        int car = cursors[cursorSlot];
        // The static panel is rebuilt only on entry, after a car change, or on the frame after a
        // purchase.
        if (dirty || itemDirty[cursorSlot] || refreshPending2) {
            if (refreshPending2) {
                refreshPending2 = false;
            }

            if (dirty) {
                // On entry the cursor starts on the equipped car (tileTypes[0]) with its stored
                // colour.
                cursors[cursorSlot] = tileTypes[0];
                cursors[cursorSlot + 1] = actorRoutes[cursors[cursorSlot]][0];
                slideOffset = 0;
                car = cursors[cursorSlot];
            }
            // A car in state 0 shows the frame after its last colour (the colour count); states 1
            // and 2 show the colour under the second cursor.
            int variant = actorTargets[car].length;
            if (carSettings[cursors[cursorSlot]] != 0)
                variant = cursors[cursorSlot + 1];
            ensureSprite(car, variant);
            pushGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 95, 240, 169);
            sprites[28].draw(graphics, 0, 120, 95, 0);
            graphics.setColor(7893088);
            drawResultScreen(graphics, Resources.getString(159), 6, -1, 95,
                    Resources.getString(2), carSettings[car] == 0 ? null : Resources.getString(1), true, true);
            short[] stats = actorStats[cursors[cursorSlot]];
            uiSprites[1].frame = 1;
            if (carSettings[car] == 0) {
                drawStringBlock(Resources.getText(7), 1, 155, 40, 17);
                drawStringBlock(wrapText(Resources.getText(8), 1, 140), 1, 155, 65, 17);
                // For a car in state 0, this shows the name of the chapter m whose maxLevels[m] +
                // 1 equals the car index, or chapter 0 if none does.
                int nameId = chapterInfo[0][1];
                for (int m = 0; m < maxLevels.length; m++)
                    if (maxLevels[m] + 1 == car) {
                        nameId = chapterInfo[m][1];
                        break;
                    }

                uiSprites[1].frame = 3;
                drawStringId(nameId, 1, 155, 53, 17);
            } else {
                int lineY = 37;
                for (int stat = 0; stat < 4; stat++) {
                    drawStringFlag((new StringBuffer()).append(Resources.getString(StatLabels.labels[stat])).append(":").toString(), 1, 155, lineY, 24, false);
                    int value = stats[stat];
                    int unitId;
                    if (stat == 0) {
                        // Speed is stored in metric units and converted for imperial display
                        unitId = metric ? 18 : 19;
                        // Speed is scaled by 153/250 = 0.612 with truncation; 200 shows as 122.
                        value = !metric ? (value * 153) / 250 : value;
                        drawStringFlag((new StringBuffer()).append(value).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                    } else {
                        // Stats 1 to 3 use unit strings 20 to 22; stat 0 uses 18 or 19.
                        unitId = stat + 19;
                        if (stat == 2)
                            drawStringFlag((new StringBuffer()).append(value / 10).append(".").append(value % 10).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                        else
                            drawStringFlag((new StringBuffer()).append(value).append(" ").append(Resources.getString(unitId)).toString(), 1, 165, lineY, 20, false);
                    }
                    lineY += 15;
                }

            }
            sprites[42].draw(graphics, unitStats[cursors[cursorSlot]][4], 38, 50, 0);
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
                if (index == tileTypes[0]) {
                    color = 0xffff00;
                    x--;
                    y--;
                    size += 2;
                } else if (index == car) {
                    color = 5560319;
                    x--;
                    y--;
                    size += 2;
                } else if (carSettings[index] == 0) {
                    color = 6448486;
                }
                graphics.setColor(color);
                graphics.fillRect(x, y, size, size);
                dotX += 10;
            }

            itemDirty[cursorSlot] = false;
            popGraphics();
        }
        // This flag is cleared before input handling, so the checks below see only changes made
        // this frame.
        itemDirty[cursorSlot + 1] = false;
        drawBackground();
        drawCursor(false, 43, 97, !paused);
        drawCursor(true, 197, 97, !paused);
        int selected = cursors[cursorSlot];
        int spriteIdx = unitStats[selected][2];
        int frame = actorTargets[selected].length;
        if (carSettings[selected] != 0)
            frame = cursors[cursorSlot + 1];
        sprites[spriteIdx].frame = frame;
        sprites[spriteIdx].draw(graphics, 0, 120, 237, 0);
        uiSprites[2].frame = 1;
        drawStringBlock(wrapText(Resources.getText(unitStats[cursors[cursorSlot]][3]), 2, 240), 2, 120, 120, 17);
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
            if (carSettings[cursors[cursorSlot]] == 0) {
                uiSprites[2].frame = 1;
                drawString(Resources.getString(219), 2, 120, 251, 17);
            } else if (carSettings[cursors[cursorSlot]] == 1) {
                // The prompt blinks, visible 10 of every 15 frames.
                if (frameCounter2 % 15 < 10) {
                    uiSprites[1].frame = 1;
                    drawStringId(293, 1, 120, 240, 17);
                }
                uiSprites[2].frame = 2;
                drawString((new StringBuffer()).append(unitStats[cursors[cursorSlot]][7]).append(" $").toString(), 2, 120, 251, 17);
            } else {
                int swatchY = 160;
                for (int swatch = 0; swatch < actorTargets[cursors[cursorSlot]].length; swatch++) {
                    if (swatch == cursors[cursorSlot + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(198, swatchY - 2, 12, 12);
                    }
                    graphics.setColor(actorTargets[cursors[cursorSlot]][swatch]);
                    graphics.fillRect(200, swatchY, 8, 8);
                    swatchY += 12;
                }

            }
        if (paused) {
            int selectedCar = cursors[cursorSlot];
            int price = unitStats[selectedCar][7];
            String message = Resources.getString(6);
            boolean cannotAfford = false;
            if (gold < price) {
                message = wrapText(Resources.getString(11), 1, 170);
                cannotAfford = true;
            }
            int choice;
            if ((choice = drawDialogBox(message, ((int) (cannotAfford ? 1 : 0)), 80, 170, 80)) == 1)
                try {
                    // The car becomes owned (state 2), the price moves from gold to spent, and
                    // refreshPending2 forces the panel to rebuild on the next frame.
                    carSettings[selectedCar] = 2;
                    gold -= price;
                    spent += price;
                    saveGame();
                    refreshPending2 = true;
                } catch (Exception exception) {}
            if (gold >= price) {
                uiSprites[1].frame = 3;
                drawStringFlag(formatNumber(price), 1, 120, 103, 17, false);
            }
        } else {
            // Confirming a buyable car (state 1) opens the purchase dialog; confirming an owned
            // car equips it with the current colour, saves, and leaves.
            if (updateOptionFocus(cursorSlot, unitStats.length, 13, 14, true) && carSettings[cursors[cursorSlot]] != 0) {
                if (carSettings[cursors[cursorSlot]] == 1) {
                    paused = true;
                    confirmChoice = 1;
                } else {
                    tileTypes[0] = (byte) cursors[cursorSlot];
                    actorRoutes[cursors[cursorSlot]][0] = (byte) cursors[cursorSlot + 1];
                    saveGame();
                    openSubmenu(0);
                }
            } else if (slideOffset == 0 && carSettings[cursors[cursorSlot]] == 2 && updateOptionFocus(cursorSlot + 1, actorTargets[cursors[cursorSlot]].length, 11, 12, true)) {
                actorRoutes[cursors[cursorSlot]][0] = (byte) cursors[cursorSlot + 1];
                saveGame();
            }
            if (itemDirty[cursorSlot]) {
                slideOffset = 116;
                // Changing car resets the colour cursor to that car's stored colour.
                cursors[cursorSlot + 1] = actorRoutes[cursors[cursorSlot]][0];
            }
            if (itemDirty[cursorSlot] || itemDirty[cursorSlot + 1]) {
                // car holds the car shown before this frame's input, so its sprite is released.
                // The new car is loaded by the panel rebuild on the next frame; only a colour
                // change reloads here.
                releaseSprite(car);
                if (itemDirty[cursorSlot + 1])
                    ensureSprite(car, cursors[cursorSlot + 1]);
            }
            // The sprite is released before leaving so it does not stay loaded.
            if (keyStates[19] < 0) {
                releaseSprite(car);
                closeSubmenu();
            }
        }
    }

    private static void updateChapterSelect()
            throws Exception {
        if (dirty || itemDirty[cursorSlot + 1]) {
            if (dirty) {
                // Raising this flag makes frameDelta reset below, restarting the chapter
                // animation.
                itemDirty[cursorSlot] = true;
                // Returning from state 26 restores the last chosen chapter; any other entry starts
                // at chapter 0.
                if (previousState == 26)
                    cursors[cursorSlot] = tileTypes[1];
                else
                    cursors[cursorSlot] = 0;
            }
            pushGraphics();
            drawResultScreen(graphics, Resources.getString(158), 5, 11, 145,
                    Resources.getString(2), cellFlags[cursors[cursorSlot]][0] == 0 ? null : Resources.getString(1), true, true);
            sprites[29].draw(graphics, 7, 120, 40, 0);
            uiSprites[2].frame = 1;
            drawStringId(chapterInfo[cursors[cursorSlot]][1], 2, 120, 147, 17);
            sprites[30].draw(graphics, chapterInfo[cursors[cursorSlot]][4], 55, 176, 0);
            uiSprites[1].frame = 0;
            drawString(Resources.getString(190), 1, 90, 205, 24);
            uiSprites[1].frame = 2;
            drawStringId(chapterInfo[cursors[cursorSlot]][3], 1, 90, 221, 24);
            graphics.drawImage(iconImages[cursors[cursorSlot]], 102, 175, 0);
            if (cellFlags[cursors[cursorSlot]][0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(209, 224, sprites[29].width(20) + 6, sprites[29].height(20) + 2);
                sprites[29].draw(graphics, 20, 212, 225, 0);
                uiSprites[0].frame = 0;
                uiSprites[1].frame = 0;
                drawStringFlag((new StringBuffer()).append(Resources.getString(250)).append(levelFromScore(unitValues[cursors[cursorSlot]][0])).toString(), 1, 120, 243, 17, false);
            }
            popGraphics();
            itemDirty[cursorSlot + 1] = false;
        }
        if (itemDirty[cursorSlot])
            frameDelta = 0;
        itemDirty[cursorSlot] = false;
        drawBackground();
        drawCursor(false, 43, 147, true);
        drawCursor(true, 197, 147, true);
        // Mark the other chapters on the map: blinking if one of their cycles is pending
        for (int cell = 0; cell < cellCount; cell++)
            if (cell != cursors[cursorSlot]) {
                int x = 120 + sprites[29].offsetX(7, cell);
                int y = 40 + sprites[29].offsetY(7, cell);
                boolean pending = false;
                // A chapter is marked pending if any of its cycles is in state 1.
                for (int cycle = 0; cycle < cellFlags[cell].length; cycle++) {
                    if (cellFlags[cell][cycle] != 1)
                        continue;
                    pending = true;
                    break;
                }

                if (pending) {
                    int frames = sprites[29].frameCount(1);
                    sprites[29].drawFrame(graphics, 1, tickCounter % frames, x, y, 0);
                } else if (cellFlags[cell][0] != 0)
                    sprites[29].draw(graphics, 33, x, y, 0);
            }

        int anim = 0 + cursors[cursorSlot];
        int animFrames = sprites[39].frameCount(anim);
        // Frame 1 of sprite 39 is used for a chapter whose first cycle is in state 0.
        int locked = cellFlags[cursors[cursorSlot]][0] == 0 ? 1 : 0;
        sprites[39].frame = locked;
        sprites[39].drawFrame(graphics, anim, frameDelta, 120, 40, 0);
        // The chapter animation plays once and holds on its last frame.
        if (frameDelta < animFrames - 1)
            frameDelta++;
        if (updateOptionFocus(cursorSlot, chapterInfo.length, 13, 14, true) && cellFlags[cursors[cursorSlot]][0] != 0) {
            // The chosen chapter is stored in tileTypes[1], which the cycle and price screens
            // read.
            tileTypes[1] = (byte) cursors[cursorSlot];
            openSubmenu(0);
        }
        // Any horizontal key marks the panel to rebuild on the next frame.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            itemDirty[cursorSlot + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0)
            closeSubmenu();
    }

    private static void updateMainMenu()
            throws Exception {
        // Entering the key sequence in configData toggles cheat mode
        if (keyStates[configData[keyIndex]] < 0) {
            keyIndex++;
        } else if (anyKeyHeld()) {
            keyIndex = 0;
        }
        if (keyIndex == configData.length) {
            keyIndex = 0;
            cheatMode = !cheatMode;
        }
        if (cheatMode && keyStates[4] < 0) {
            gold = 99999999;
            // maxBid is derived from gold and is recomputed whenever gold is overwritten here.
            maxBid = levelIndex(gold);
            needsRedraw = true;
            onGoldChanged();
        }
        // Both bonus items give 9 entries, only the first gives 8, otherwise 7; the second bonus
        // item alone uses the base list.
        int items[] = Device.hasSecondBonusItem() && Device.hasBonusItem() ? menuItemsExtended : Device.hasBonusItem() ? menuItemsCompact : menuItemsBase;
        if (dirty) {
            gameOver = false;
            listScroll = 0;
            // Every list here has 9 or fewer entries, so all rows are visible and listScroll stays
            // 0 unless a longer list is added.
            listVisible = items.length <= 9 ? items.length : 9;
            resetMenu(Device.hasSecondBonusItem() && Device.hasBonusItem() ? 25 : Device.hasBonusItem() ? 24 : 0);
            // Rows sit 20 px apart from y=109; the third visible row is at 149.
            setScreenMode(80, 109 + (cursors[0] - listScroll) * 20);
            colorMode = 0;
            pushGraphics();
            setClipRect(0, 0, 240, 304);
            drawLogo();
            uiSprites[2].frame = 1;
            drawStringId(147, 2, 120, 87, 3);
            itemDirty[cursorSlot] = false;
            popGraphics();
        }
        setClipRect(0, 0, 240, 304);
        setScreenModeIndexed(80, 109 + (cursors[0] - listScroll) * 20);
        drawBackground();
        for (int row = listScroll; row < listScroll + listVisible; row++) {
            int y = 109 + (row - listScroll) * 20;
            uiSprites[1].frame = 0;
            if (items[row] == 154 || items[row] == 155)
                uiSprites[1].frame = 2;
            if (row == cursors[0]) {
                uiSprites[1].frame = 1;
                if (items[row] == 154 || items[row] == 155)
                    uiSprites[1].frame = 3;
                int offsetX = (sprites[29].width(0) >> 1) - 127;
                sprites[29].draw(graphics, 0, 80 + offsetX, y - 10, 0);
            }
            drawStringIdFlag(items[row], 1, 80, y, 6, false);
            if (items[row] == 154) {
                // Sprite.lastWidth as left by the preceding draw places the badge 2 px right of
                // the entry text; the position is kept across frames and read by the badge drawing
                // below, so it must be set first.
                buyButtonX = 80 + Sprite.lastWidth + 2;
                buyButtonY = y - 4;
            } else if (items[row] == 155) {
                cursorY = 80 + Sprite.lastWidth + 2;
                scrollOffset = y - 4;
            }
        }

        // Blinking badge next to entries that have not been opened yet
        if (Device.hasBonusItem() && frameCounter2 % 10 < 5) {
            if (!Device.bonusItemSeen())
                sprites[29].draw(graphics, 24, buyButtonX, buyButtonY, 0);
            if (Device.hasSecondBonusItem() && !Device.secondBonusItemSeen())
                sprites[29].draw(graphics, 24, cursorY, scrollOffset, 0);
        }
        drawProgressBar();
        drawCursor(true, 28, footerY - 3, true);
        if (updateOptionFocus(0, items.length, 11, 12, true))
            openSubmenu(cursors[0]);
        if (listScroll > 0)
            sprites[41].draw(graphics, 6, 120, 77, 2);
        if (listScroll + listVisible < items.length)
            sprites[41].draw(graphics, 6, 120, 272, 0);
        // Keys 12/9 scroll the window to follow the cursor and reset it when the cursor is on row
        // 0; keys 11/3 scroll back and jump to the end when the cursor is on the last row.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (cursors[0] >= listScroll + listVisible && listScroll + listVisible < items.length)
                    listScroll++;
                if (cursors[0] == 0)
                    listScroll = 0;
            }
        } else {
            if (cursors[0] < listScroll && listScroll > 0)
                listScroll--;
            if (cursors[0] == items.length - 1)
                listScroll = items.length - listVisible;
        }
        drawPromptButtons(null, Resources.getString(1));
        if (cheatMode) {
            uiSprites[2].frame = 0;
            drawString("CHEAT MODE", 2, 60, 10, 18);
        }
    }

    private static void updatePriceSelect()
            throws Exception {
        // Chapter and cycle indices come from tileTypes[1] and tileTypes[2], set by the chapter
        // and cycle screens.
        int cellIdx = tileTypes[1];
        int cycleIdx = tileTypes[2];
        if (dirty) {
            if (dirty)
                cursors[cursorSlot] = 0;
            drawCycleInfo(cycleIdx);
            sprites[29].draw(graphics, 3, 120, 110, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 110, 240, 120);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 110, 0, 230, 240, 230);
            sprites[29].draw(graphics, 3, 120, 230, 0);
            sprites[29].draw(graphics, 22, 120, 120, 0);
            int x = 24;
            for (int slot = 0; slot < GameData.unitPrices.length; slot++) {
                // Tiles sit 64 px apart from x=24, using frame 1 when gold is below the price.
                if (gold < GameData.unitPrices[slot]) {
                    sprites[40].frame = 1;
                } else
                    sprites[40].frame = 0;
                sprites[40].draw(graphics, slot, x, 143, 0);
                x += 64;
            }

            sprites[29].draw(graphics, 0, 25, 227, 0);
            drawPromptButtons(Resources.getString(2), Resources.getString(1));
            popGraphics();
            itemDirty[cursorSlot] = false;
        }
        drawBackground();
        uiSprites[1].frame = 1;
        uiSprites[0].frame = 1;
        drawString(formatNumber(GameData.unitPrices[cursors[cursorSlot]]), 1, 120, 232, 17);
        sprites[29].draw(graphics, 23, 24 + 64 * cursors[cursorSlot], 120, 0);
        drawCursor(false, 43, 232, true);
        drawCursor(true, 197, 232, true);
        if (updateOptionFocus(0, GameData.unitPrices.length, 13, 14, true)) {
            // The chosen price index goes to tileTypes[3]; the amount deducted is unitCost, and a
            // cycle in state 1 moves to state 2.
            tileTypes[3] = (byte) cursors[cursorSlot];
            gold -= unitCost;
            if (cellFlags[cellIdx][cycleIdx] == 1)
                cellFlags[cellIdx][cycleIdx] = 2;
            openSubmenu(0);
        }
        // Move to the previous/next affordable price, wrapping around
        if ((keyStates[13] < 0 || keyStates[5] < 0) && gold > GameData.unitPrices[cursors[cursorSlot]]) {
            for (int i = cursors[cursorSlot]; (i = (i + GameData.unitPrices.length - 1) % GameData.unitPrices.length) != cursors[cursorSlot]; ) {
                if (gold >= GameData.unitPrices[i]) {
                    cursors[cursorSlot] = i;
                    itemDirty[cursorSlot] = true;
                    break;
                }
            }

        } else if ((keyStates[14] < 0 || keyStates[7] < 0) && gold > GameData.unitPrices[cursors[cursorSlot]]) {
            for (int j = cursors[cursorSlot]; (j = (j + 1) % GameData.unitPrices.length) != cursors[cursorSlot]; ) {
                if (gold >= GameData.unitPrices[j]) {
                    cursors[cursorSlot] = j;
                    itemDirty[cursorSlot] = true;
                    break;
                }
            }

        }
        if (keyStates[19] < 0)
            closeSubmenu();
    }

    private static void drawCycleInfo(int cycle)
            throws Exception {
        int cell = tileTypes[1];
        if (dirty || itemDirty[cursorSlot]) {
            pushGraphics();
            drawResultScreen(graphics, Resources.getString(160), 4, 11, 110,
                    Resources.getString(2), cellFlags[cell][cycle] == 0 ? null : Resources.getString(1), true, true);
            sprites[29].draw(graphics, 8, 120, 45, 0);
            // A negative tileTypes[4] falls back to entry 1 of the sprite table.
            byte selected = tileTypes[4] < 0 ? 1 : tileTypes[4];
            int backgroundSprite = GameData.spriteTable[selected][1];
            sprites[backgroundSprite].frame = 0;
            // The clip stops the background at y=263; the full 304-pixel clip is restored
            // afterwards.
            setClipRect(0, 0, 240, 263);
            sprites[backgroundSprite].draw(graphics, 0, 0, 256, 0);
            setClipRect(0, 0, 240, 304);
            itemDirty[cursorSlot] = false;
            popGraphics();
        }
        // In state 33 this draws over a pushed graphics context instead of the background, and
        // below it always shows the level text.
        if (currentState == 33) {
            pushGraphics();
        } else {
            drawBackground();
        }
        int x = 24;
        // Cycle icons sit 48 px apart from x=24; a cycle in state 0 shows the locked icon 10.
        for (int slot = 0; slot < sectionData[cell].length; slot++) {
            int type = sectionData[cell][slot][0];
            if (cellFlags[cell][slot] == 0) {
                sprites[29].draw(graphics, 10, x, 45, 0);
            } else {
                int icon = angleTable[type][1];
                if (cycle == slot) {
                    sprites[31].frame = 0;
                }
                else {
                    sprites[31].frame = 1;
                }
                sprites[31].draw(graphics, icon, x, 45, 0);
            }
            if (cycle == slot)
                sprites[29].draw(graphics, 9, x, 45, 0);
            if (cellFlags[cell][slot] == 1 && frameCounter2 % 10 < 5)
                sprites[29].draw(graphics, 24, x + 0, 85, 0);
            x += 48;
        }

        int type = sectionData[cell][cycle][0];
        int titleId = cellFlags[cell][cycle] == 0 ? 219 : angleTable[type][0];
        uiSprites[2].frame = 1;
        drawStringId(titleId, 2, 120, 113, 17);
        if (cellFlags[cell][cycle] == 0 || currentState == 33) {
            String text = (new StringBuffer()).append(Resources.getString(250)).append(levelFromScore(unitValues[cell][cycle])).toString();
            uiSprites[0].frame = 0;
            uiSprites[1].frame = 0;
            drawStringBlock(wrapText(text, 1, 120), 1, 160, 160, 17);
        } else {
            if (curveVisible) {
                // Rotating track outline in fixed point (12 fractional bits), projected with perspective
                int prevX = 0;
                int prevY = 0;
                byte points[] = curveData[tileTypes[1]][cursors[cursorSlot]];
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
            uiSprites[1].frame = 0;
            drawStringFlag((new StringBuffer()).append(sectionData[cell][cycle][3]).append(Resources.getString(216)).toString(), 1, 180, 200, 17, false);
            if (bestScores[cell][cycle] != -1) {
                uiSprites[1].frame = 2;
                drawString(Resources.getString(217), 1, 160, 215, 17);
                uiSprites[1].frame = 0;
                String best = null;
                // Type 0 shows string 259 plus the cycle's unlock flag, types 2 to 5 show a time,
                // and type 1 shows a count with unit string 262.
                if (sectionData[cell][cycle][0] == 0)
                    best = Resources.getString(259 + unlockFlags[cell][cycle]);
                else if (sectionData[cell][cycle][0] == 4 || sectionData[cell][cycle][0] == 3 || sectionData[cell][cycle][0] == 2 || sectionData[cell][cycle][0] == 5)
                    best = formatTime(bestScores[cell][cycle], 11);
                else if (sectionData[cell][cycle][0] == 1)
                    best = (new StringBuffer()).append("").append(bestScores[cell][cycle]).append(" ").append(Resources.getString(262)).toString();
                if (best != null)
                    drawStringFlag(best, 1, 160, 230, 17, false);
            }
        }
        uiSprites[2].frame = 1;
        drawStringId(chapterInfo[cell][1], 2, 160, 140, 17);
        if (unlockFlags[cell][cycle] != -1) {
            int frames = sprites[27].frameCount(0);
            // The animation plays once, then rests 20 ticks on frame 0; with 10 frames the cycle
            // is 30 ticks, and ticks 10 to 29 show frame 0.
            int animFrame = tickCounter % (frames + 20);
            if (animFrame >= frames)
                animFrame = 0;
            sprites[27].frame = unlockFlags[cell][cycle];
            sprites[27].drawFrame(graphics, 0, animFrame, 153, 180, 0);
        }
    }

}
