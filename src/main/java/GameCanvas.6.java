import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Screen layout constants
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 304;
    static final int HEADER_BOTTOM = 54;
    static final int FOOTER_TOP = 273;
    static final int GAME_AREA_TOP = 54;
    static final int GAME_AREA_BOTTOM = 273;
    static final int[][] angleTable;
    static final int[][] unitStats;
    static final int carCount;
    static Graphics graphics;
    static long currentTime;
    static boolean loadingDone;
    static int levelIndex;
    static int animTimer;
    static long animPhase;
    static int currentState;
    static int previousState;
    static int lastInput;
    static boolean needsRedraw;
    static int frameDelta;
    static byte[][] imageData;
    static Image[] iconImages;
    static byte[] tileTypes;
    static int gameMode;
    static int[] scores;
    static boolean metric;
    static int elapsedFrames;
    static int bestScore;
    static int comboTimer;
    static int messageId;
    static int elapsedTime;
    // Bit flags of the HUD parts that still have to be redrawn
    static int dirtyFlags;
    static int cameraTargetX;
    static int cameraX;
    static int cameraY;
    static int lastDrawnTarget;
    static int lastDrawnValue;
    static int angle;
    static int heightValue;
    static Sprite[] sprites;
    static int flashTimer;
    static int nitroCount;
    static Sprite[] uiSprites;
    static Sprite activeScene;
    static int ammoCount;
    static boolean gameOver2;
    static int colorA;
    static int accentColor;
    static int lastLap;
    static Actor player;
    static int difficulty;
    static int bestLap;
    static int penaltyValue;
    static int penaltyCount;
    static String playerName;
    static int nameLength;
    static long elapsedSeconds;
    static int introProgress;
    static int countdown2;
    static boolean initialized2;
    static int deathTimer;
    static int laneCount;
    static int tickCounter;
    static final byte[] labelBytes;
    static int highlightStart;
    static int highlightEnd;
    static int animDuration;
    static int animRemaining;
    static int animDx;
    static int animDy;
    static int animSign;
    static int animSpeed;
    // Current view offset, applied through Graphics.translate
    static int camX;
    static int camY;
    static byte[][] cellFlags;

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
        Resources.open("/4");
        imageData = new byte[6][];
        for (int index = 0; index < 6; index++) {
            imageData[index] = Resources.load(27 + index);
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
                    Graphics imageGraphics;
                    (imageGraphics = iconImages[index].getGraphics()).drawImage(image, 0, 0, 0);
                    grayscaleImage(iconImages[index], 4096);
                }
            } else if (iconImages[index] == null) {
                iconImages[index] = Image.createImage(imageData[index], 0, imageData[index].length);
            }
        }
        Resources.close();
    }

    // A new shake replaces the running one only if it is at least as strong
    static void startAnimation(int duration, int dx, int dy, int speed) {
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
    private static void stepAnimation(int elapsed) throws Exception {
        // No shake while the message screen or the intro is shown; the offset stays where it is.
        if (gameOver2) {
            return;
        }
        if (initialized2) {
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

    private static void drawFrame() throws Exception {
        int mask;
        setViewOffset(0, 0);
        if (introProgress < 3276 && tileTypes[4] == 0) {
            if (cameraTargetX < cameraX) {
                uiSprites[3].palette = 0;
                drawStringId(measureString(Resources.getString(95), 3, 160), 3, SCREEN_WIDTH / 2, 135, 17);
            }
            int introY = 140 + 100 * introProgress / 3276;
            // introY moves from 140 at progress 0 to 240 at 3276.
            sprites[GameData.levelSprites[0][1]].draw(graphics, 0, introY, 304, 0);
        }
        if (countdown2 > 0) {
            activeScene.draw(graphics, 20, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0);
        }
        if (initialized2) {
            drawIntro();
            drawFooter();
        } else if (gameOver2) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawMessageBox(Resources.getBytes(messageId), 276, 17);
            lastDrawnValue = 4096;
            lastDrawnTarget = 0;
        } else {
            // One HUD group is drawn per frame. The group bit rotates through bits 0 to 5 with
            // levelIndex, and each section below tests its own group together with bit 64.
            mask = 1 << levelIndex % 6;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (needsRedraw) {
                // These values make drawSpeedBar see a change and repaint the whole bar.
                lastDrawnValue = 4096;
                lastDrawnTarget = 0;
                // Bit 64 is part of every group test (0x41, 0x42, 0x44, 0x48, 0x50, 0x60), so a
                // full redraw lets every dirty section draw this frame.
                mask |= 64;
                graphics.setColor(colorA);
                fillClippedRect(0, 0, SCREEN_WIDTH, HEADER_BOTTOM);
                graphics.setColor(accentColor);
                fillClippedRect(0, FOOTER_TOP, SCREEN_WIDTH, SCREEN_HEIGHT - FOOTER_TOP);
                if (gameMode == 0 || gameMode == 1) {
                    uiSprites[3].palette = 0;
                    uiSprites[3].draw(graphics, 134, 132, 16, 0);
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
                if (comboTimer > 0 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 1;
                }
                if ((dirtyFlags & 16) != 0) {
                    uiSprites[3].palette = 0;
                    drawString("/", 3, 34, 3, 17);
                }
                uiSprites[3].palette = 0;
                int labelY;
                int labelX;
                if (gameMode == 2 || gameMode == 3) {
                    labelY = 3;
                    labelX = 9;
                } else {
                    labelY = 60;
                    labelX = 69;
                }
                int numberY = labelX;
                drawStringId(24, 3, labelY, 5, 20);
                drawString(new StringBuffer().append("/").append(laneCount).toString(), 3, numberY, 20, 20);
            }
            if (dirtyFlags != 0) {
                graphics.setColor(colorA);
                if ((mask & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        uiSprites[3].palette = 0;
                        uiSprites[3].draw(graphics, 134, 132, 16, 0);
                        dirtyFlags &= ~2;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        int barWidth;
                        // The bar fills over 250 frames, so 125 frames give 104*125/250 = 52
                        // pixels. At zero nothing is drawn.
                        if ((barWidth = elapsedFrames * 104 / 250) > 0) {
                            // Clipping to the fill width draws only the left part of the palette-1
                            // frame over the palette-0 one.
                            setClipRect(132, 0, barWidth, HEADER_BOTTOM);
                            uiSprites[3].palette = 1;
                            uiSprites[3].draw(graphics, 134, 132, 16, 0);
                            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            uiSprites[3].palette = 0;
                        }
                        dirtyFlags &= ~4;
                    }
                }
                if (((dirtyFlags & 8) != 0) && (mask & 0x44) != 0) {
                    // The lap shown is kept within 1 to laneCount, so lap 0 or a lap past the last
                    // still shows a valid number.
                    int shownLap = Math.min(Math.max(player.lap, 1), laneCount);
                    uiSprites[3].palette = 0;
                    int lapX = 69;
                    if (gameMode == 3 || gameMode == 2) {
                        lapX = 9;
                    }
                    // The digit is right-anchored at lapX (anchor 24 is RIGHT|TOP), so the 7
                    // pixels left of it are cleared first.
                    fillClippedRect(lapX - 7, 20, 7, 9);
                    drawString(new StringBuffer().append("").append(shownLap).toString(), 3, lapX, 20, 24);
                    dirtyFlags &= ~8;
                }
                if ((gameMode != 3 && gameMode != 2) && ((dirtyFlags & 16) != 0) && (mask & 0x48) != 0) {
                    fillClippedRect(1, 3, 30, 29);
                    int rank;
                    Sprite target;
                    int frame;
                    if (gameMode == 1) {
                        rank = ammoCount;
                        target = uiSprites[3];
                        frame = 0;
                    } else {
                        // Outside mode 1 the rank icon follows difficulty, with palette 1 used
                        // below difficulty 3.
                        rank = difficulty + 1;
                        if (difficulty < 3) {
                            target = uiSprites[3];
                            frame = 1;
                        } else {
                            target = uiSprites[3];
                            frame = 0;
                        }
                    }
                    target.palette = frame;
                    uiSprites[3].draw(graphics, 135 + rank, 1, 3, 0);
                    dirtyFlags &= ~16;
                }
                if ((gameMode != 3 && gameMode != 2) && ((dirtyFlags & 32) != 0) && (mask & 0x48) != 0) {
                    // In mode 1 the shown number equals scores[0], since one is added back when
                    // drawing.
                    int lapNumber = gameMode == 1 ? scores[0] - 1 : lastLap;
                    fillClippedRect(39, 3, 12, 9);
                    uiSprites[3].palette = 0;
                    drawString(new StringBuffer().append("").append(lapNumber + 1).toString(), 3, 39, 3, 20);
                    dirtyFlags &= ~32;
                }
                if (((dirtyFlags & 64) != 0) && (mask & 0x50) != 0) {
                    fillClippedRect(168, 0, 70, 12);
                    uiSprites[3].palette = 1;
                    drawNumber(bestScore, 109, 0, 3, 238, 0, 24);
                    dirtyFlags &= ~64;
                    uiSprites[3].palette = 0;
                }
                if ((dirtyFlags & 512) != 0) {
                    dirtyFlags &= -513;
                }
                if ((dirtyFlags & 1024) != 0) {
                    fillClippedRect(0, 34, 30, 20);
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
                        fillClippedRect(msgX, msgY, msgW, 20);
                        dirtyFlags &= ~128;
                    }
                    if ((dirtyFlags & 1) != 0) {
                        if (messageId != -1) {
                            String message = Resources.getString(messageId);
                            uiSprites[3].measure(message, 0, message.length());
                            int textWidth = Sprite.textWidth;
                            // The message is centred on the screen. Outside modes 4 and 5 it is
                            // kept right of x = 30, where the message background starts in those
                            // modes.
                            int msgLeft = SCREEN_WIDTH / 2 - (textWidth >> 1);
                            if (gameMode != 4 && gameMode != 5 && msgLeft < 30) {
                                msgLeft = 30;
                            }
                            if (messageId == 89) {
                                int timeValue = elapsedTime;
                                if (!metric) {
                                    // Converts to the other unit, so 914 becomes 1000.
                                    timeValue = timeValue * 1000 / 914;
                                }
                                updateLabels(timeValue, metric ? 107 : 108, 0);
                                uiSprites[3].measure(new String(labelBytes, "UTF-8"), highlightStart, highlightEnd);
                                // The message and the unit label are centred together. The message
                                // moves left by half the label width, and the label is drawn right
                                // after it.
                                msgLeft -= Sprite.textWidth >> 1;
                                Sprite.highlightFrom = highlightStart;
                                Sprite.highlightTo = highlightEnd;
                                drawUtf8(labelBytes, 3, msgLeft + textWidth, 39, 20);
                                // The highlight range is reset so later text is not highlighted.
                                Sprite.highlightFrom = -1;
                                Sprite.highlightTo = -1;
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
                        int[] values;
                        int valueIndex;
                        if (gameMode == 3) {
                            int shown;
                            if ((shown = difficulty) > 2) {
                                shown = 2;
                            }
                            uiSprites[3].palette = 2;
                            drawStringId(67 + shown, 3, SCREEN_WIDTH / 2, 1, 17);
                            values = scores;
                            valueIndex = 0 + shown;
                            drawString(formatTime((long)values[valueIndex], 11), 3, SCREEN_WIDTH / 2, 15, 17);
                        } else if (gameMode == 2) {
                            int index;
                            // Mode 2 uses difficulty minus one, floored at 0 and capped at 2, and
                            // reads scores in reverse order (2 - index). Mode 3 reads
                            // scores[shown] directly.
                            if ((index = difficulty > 0 ? difficulty - 1 : difficulty) > 2) {
                                index = 2;
                            }
                            uiSprites[3].palette = 2;
                            drawStringId(67 + index, 3, SCREEN_WIDTH / 2, 1, 17);
                            values = scores;
                            valueIndex = 2 - index;
                            drawString(formatTime((long)values[valueIndex], 11), 3, SCREEN_WIDTH / 2, 15, 17);
                        }
                        dirtyFlags &= -2049;
                    }
                    if (((dirtyFlags & 4096) != 0)) {
                        uiSprites[3].palette = 3;
                        int textId;
                        int font;
                        int x;
                        int y;
                        int anchor;
                        if (gameMode == 3) {
                            drawStringId(48, 3, SCREEN_WIDTH / 2, 40, 17);
                            uiSprites[3].palette = 2;
                            textId = 70;
                            font = 3;
                            x = 235;
                            y = 40;
                            anchor = 24;
                            drawStringId(textId, font, x, y, anchor);
                        } else if (gameMode == 2) {
                            textId = 49;
                            font = 3;
                            x = SCREEN_WIDTH / 2;
                            y = 40;
                            anchor = 17;
                            drawStringId(textId, font, x, y, anchor);
                        }
                        uiSprites[3].palette = 3;
                        drawString(formatTime((long)bestLap, 11), 3, SCREEN_WIDTH / 2, 58, 17);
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
                                uiSprites[3].palette = 0;
                                drawString(new StringBuffer().append("").append(penaltyValue).toString(), 3, SCREEN_WIDTH / 2, 80, 17);
                            }
                            if (playerName != null && nameLength > 0) {
                                uiSprites[3].palette = 1;
                                drawString(playerName, 3, SCREEN_WIDTH / 2, 120, 17);
                                // nameLength counts the redraws the name still gets, and each
                                // drawn frame uses one.
                                nameLength--;
                            }
                        }
                    }
                }
                if (((dirtyFlags & 65536) != 0) && (mask & 0x60) != 0) {
                    drawNeedle();
                    dirtyFlags &= -65537;
                }
            }
            drawSpeedBar();
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if ((gameMode == 0 || gameMode == 1) && elapsedFrames == 250) {
                if (currentState == 47 || currentState == 48 || currentState == 49 || currentState == 51) {
                    Sprite target;
                    int frame;
                    // The palette toggles every 8 ticks, so the full bar blinks in these states.
                    if ((tickCounter >> 3 & 1) == 0) {
                        target = uiSprites[3];
                        frame = 0;
                    } else {
                        target = uiSprites[3];
                        frame = 1;
                    }
                    target.palette = frame;
                }
                uiSprites[3].draw(graphics, 134, 132, 16, 0);
            }
            uiSprites[3].palette = 0;
            if (flashTimer > 0) {
                // flashTimer counts down by frame time. The logo shows on every frame that starts
                // with it positive.
                flashTimer -= frameDelta;
                drawLogo(25, 106);
            }
        }
        if (player.raceState == -1) {
            uiSprites[3].palette = 0;
            drawStringId(50, 3, SCREEN_WIDTH / 2, 40, 17);
            int rowY = 70;
            String text = "";
            // In mode 4 only the heading is drawn, and palette 1 is left selected.
            if (gameMode == 4) {
                uiSprites[3].palette = 1;
                return;
            }
            for (int row = 0; row < 3; row++) {
                uiSprites[3].palette = 1;
                drawStringId(67 + row, 3, 110, rowY, 24);
                String line;
                if (gameMode == 1) {
                    // Scores are listed from index 2 down in modes 1 and 2, and from index 0 up in
                    // mode 3.
                    line = new StringBuffer().append("").append(scores[2 - row]).append(" ").toString();
                    text = line;
                } else {
                    int[] values;
                    int valueIndex;
                    if (gameMode == 2) {
                        values = scores;
                        valueIndex = 2 - row;
                        line = formatTime((long)values[valueIndex], 11);
                        text = line;
                    } else if (gameMode == 3) {
                        values = scores;
                        valueIndex = 0 + row;
                        line = formatTime((long)values[valueIndex], 11);
                        text = line;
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
        int steer;
        int clamped;
        // This is the speed's place between the gear's bounds, with the whole span worth 512.
        // Bounds 100 and 200 at speed 150 give 256, so angle becomes 1280. The result is clamped
        // to 0..768, and the two bounds must differ.
        if ((steer = (player.speed - lowValue) * 512 / (highValue - lowValue)) > 768) {
            clamped = 768;
            steer = clamped;
        } else if (steer < 0) {
            clamped = 0;
            steer = clamped;
        }
        angle += steer;
        if (player.speed != player.targetSpeed) {
            // While speed is changing, the needle moves from the last drawn angle toward the new
            // one by delta*5/4096, at most all the way. Delta 410 gives 2050, about half way.
            // Adding tickCounter & 16 makes it tremble by 16 units every 16 ticks.
            angle = heightValue + (Math.min(Math.max(delta * 5, 0), 4096) * ((angle & 2047) - heightValue) >> 12);
            angle += tickCounter & 16;
        }
    }

    private static void drawIntro() {
        int band1 = 0;
        int band2 = 0;
        int slide = 0;
        // The timeline counts up as deathTimer falls from 14336. The black bars grow over the
        // first 2048 units, so 1024 gives 20 and 17 pixels. The line then slides 169 pixels over
        // the next 1638.
        int remaining = 14336 - deathTimer;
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
        if ((sceneType = tileTypes[4]) == 1) {
            uiSprites[3].palette = 0;
            drawStringId(measureString(Resources.getString(96), 3, 160), 3, SCREEN_WIDTH / 2, 60, 17);
            sprites[GameData.levelSprites[sceneType][1]].draw(graphics, 0, -20, 304, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, topBar);
        graphics.fillRect(0, SCREEN_HEIGHT - bottomBar, SCREEN_WIDTH, SCREEN_HEIGHT);
        sprites[23].draw(graphics, 0, 0, topBar - 40, 0);
        graphics.setColor(7704471);
        graphics.drawLine(SCREEN_WIDTH, 20, SCREEN_WIDTH - slide, 20);
        uiSprites[0].palette = 0;
        drawStringId(71, 0, SCREEN_WIDTH / 2, 25 - (40 - topBar), 17);
        if (currentState != 43) {
            uiSprites[3].palette = 0;
            drawStringId(73, 3, SCREEN_WIDTH / 2, 287 + (35 - bottomBar), 3);
        }
        if (remaining > 2048) {
            if (remaining < 3686) {
                // During the slide the sprite is revealed in step with it, and the looping
                // animation is skipped.
                Actor.drawReveal(sprites[23], 0, 0, 269, remaining - 2048, 3686);
                return;
            }
            int frameCount = sprites[23].getFrameCount(1);
            sprites[23].drawAnimation(graphics, 1, tickCounter % frameCount, 0, 269, 0);
        }
    }

    private static void drawMessageBox(byte[] text, int y, int anchor) {
        graphics.setColor(0);
        fillClippedRect(0, 0, SCREEN_WIDTH, HEADER_BOTTOM);
        fillClippedRect(0, FOOTER_TOP, SCREEN_WIDTH, SCREEN_HEIGHT - FOOTER_TOP);
        if (text != null && currentState != 43) {
            drawString(wrapTextBytes(text, 3, 230), 3, SCREEN_WIDTH / 2, y, anchor);
        }
        drawFooter();
    }

    private static void drawSpeedBar() {
        // The bar is redrawn only when its values moved since the last draw.
        if (lastDrawnValue != cameraY || lastDrawnTarget != cameraX) {
            int barLeft;
            // Values from 0 to 4096 map to 0 to 91 pixels, so 2048 gives 45, plus a 21-pixel
            // margin. The clip starts at the smaller of the old and new cameraX so a shrinking
            // section is repainted.
            setClipRect(barLeft = (Math.min(lastDrawnTarget, cameraX) * 91 >> 12) + 21, 289, 103, 12);
            activeScene.draw(graphics, 6, 21, 303, 0);
            int targetX = (cameraTargetX * 91 >> 12) + 21 + 9;
            int curX = (cameraX * 91 >> 12) + 21 + 9;
            int valueX = (cameraY * 91 >> 12) + 21 + 9;
            for (int row = 0; row < 9; row++) {
                graphics.setColor(Config.barColors[0][row]);
                // Each row starts one pixel further left, giving the bar a slanted edge. All rows
                // end at 121 - row.
                graphics.drawLine(targetX - row, 290 + row, 121 - row, 290 + row);
                if (cameraTargetX != cameraY) {
                    graphics.setColor(Config.barColors[1][row]);
                    graphics.drawLine(valueX - row, 290 + row, targetX - row, 290 + row);
                }
                if (cameraTargetX != cameraX) {
                    graphics.setColor(Config.barColors[2][row]);
                    graphics.drawLine(curX - row, 290 + row, targetX - row, 290 + row);
                }
            }
            lastDrawnValue = cameraY;
            lastDrawnTarget = cameraX;
        }
    }

    private static int drawDialog(int lines, int color, int titleId, int bodyId) {
        // Each line takes 17 pixels, plus one extra line and a 20-pixel margin, and the box is
        // centred. Two lines give a height of 71 with the top at 116.
        int boxHeight = 17 * (lines + 1) + 20;
        int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
        graphics.setColor(color);
        fillClippedRect(0, boxY, SCREEN_WIDTH, boxHeight);
        int barX;
        int barY;
        int barW;
        int barH;
        if (initialized2) {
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
        fillClippedRect(barX, barY, barW, barH);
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
        drawPromptLabels(titleText, bodyText, 0);
        return boxY;
    }

    private static void drawFooter() {
        sprites[41].draw(graphics, 6, 0, 304, 0);
    }

    private static void drawNeedle() {
        if (!needsRedraw) {
            // Outside a full redraw only the gauge area is repainted.
            setClipRect(148, 277, 63, 23);
        }
        activeScene.draw(graphics, 7, 231, 304, 0);
        if (gameMode == 4) {
            activeScene.draw(graphics, 8, 231, 304, 0);
        }
        uiSprites[0].palette = 0;
        drawStringId(metric ? 26 : 27, 0, 190, 297, 20);
        uiSprites[3].palette = 0;
        drawNumber(scaleValue(player.speed), -1, 0, 3, 182, 289, 24);
        uiSprites[3].palette = 1;
        drawString(new StringBuffer().append("").append(Actor.gear).toString(), 3, 204, 284, 24);
        // sinTable covers a full turn in 2048 steps with 4096 as 1.0, and 512 - angle gives the
        // cosine. The needle tip is 11 pixels from the pivot near (201, 301).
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
        heightValue = angle;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
}
