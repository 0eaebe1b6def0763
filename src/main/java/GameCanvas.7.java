import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Number of road pieces projected per frame. Per-slot arrays are indexed up to MAX_SLOTS, and
     * drawRoad writes index 8 directly.
     */
    static final int MAX_SLOTS = 8;
    /**
     * Near-plane depth. Nearer points are clipped to it before the perspective division.
     */
    static final int BORDER = 500;

    static final int[][] presetTable;
    static final int[][] layoutTable;
    static final int[][] profileTable;
    static Graphics graphics;
    static int tickCount;
    static int stateTimer;
    static byte subState;
    static boolean needsRedraw;
    static int gameMode;
    static int[] scores;
    static boolean fxOn;
    static int[] lapRecords;
    static int dirtyFlags;
    static int defaultLayer;
    static boolean actionPending;
    static int cameraX2;
    static int cameraHeight2;
    static int iconFrame;
    static int selectionRow;
    static int camAngle;
    static int currentSeg;
    static int lateralOffset;
    static int bankOffset;
    static int bankBias;
    static int animPhase2;
    static int pickupCount;
    static int spawnTimer;
    static int horizonY;
    static int miniMapX;
    static int minimapBaseX;
    static int minimapPlayerX;
    static int farSkyOffset;
    static int minimapBaseY;
    static int farSkyY;
    static int scaleDivX;
    static int scaleDivY;
    static int cameraHeight;
    static int colorD;
    static int colorE;
    static int fogStart;
    static Image[][] frameSprites;
    static int colorG;
    static int colorS;
    static int gridWidth;
    static byte layerCount;
    static short[] spriteSpacing;
    static int mapWidth;
    static int[] segmentDelta;
    static int[] segmentAngles;
    static byte[] segmentFlags;
    static int[] decorScale;
    static int[][] decorColors;
    static byte[] decorFlags;
    static byte[] segmentStyles;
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
    static short[] actorSlotL;
    static short[] actorSlotM;
    static int clipBottom;
    static int[] menuSlotA;
    static int[] menuSlotB;
    static int[] menuSlotC;
    static int colorQ;
    static int colorR;
    static Actor player;
    static Actor bonusActor;
    static Actor bonusItems;
    static Actor backdrop;
    static Actor activeActor;
    static Actor buttonExtra;
    static Actor[] entities;
    static int difficulty;
    static int bestLap2;
    static long elapsedSeconds;
    static boolean needsRedraw2;
    static int camX;

    /**
     * Projects MAX_SLOTS pieces ahead of the camera, starting at currentSeg, into screen x, row
     * and width. Results go to menuSlotA/B/C and the perspective scale goes to actorSlotH.
     */
    private static void projectSegments() throws Exception {
        int ds = 0;
        int da = 0;
        int dc2 = 0;

        int si = currentSeg;
        int si2 = selectionRow;

        int sx = segmentAngles[si] - camAngle;

        int x = -bankOffset;
        int z = -lateralOffset;

        // sinTable has 2048 steps (& 0x7ff) with values scaled by 4096, and index 512 - a gives
        // the cosine.
        int y = -cameraHeight2 - (player.segmentPos * Resources.sinTable[512 - (segmentAngles[player.segment] - camAngle) & 0x7ff] >> 12);
        if (player.segment != currentSeg) {
            y -= Resources.sinTable[512 - (segmentAngles[currentSeg] - camAngle) & 0x7ff] << 10 >> 12;
        }
        y -= animPhase2;

        int g1 = (gridWidth << 1);
        int dz = 0;
        int kk;
        // Each slot records the start of one piece, then steps a quarter of the direction vector
        // to reach its far end.
        for (kk = 0; kk < MAX_SLOTS; kk++) {
            actorSlotL[kk] = 0;
            actorSlotM[kk] = 0;

            int dx = -Resources.sinTable[512 - si2 & 0x7ff];
            dz = Resources.sinTable[si2 & 0x7ff] * Resources.sinTable[sx & 0x7ff] >> 12;
            short sy = Resources.sinTable[512 - sx & 0x7ff];

            actorSlotA[kk] = si;
            actorSlotB[kk] = x;
            actorSlotC[kk] = z;
            actorSlotD[kk] = y;
            actorSlotE[kk] = dx;
            actorSlotF[kk] = dz;
            actorSlotG[kk] = sy;

            int ox = x - gridWidth;
            int oz = z;
            int oy = y;

            x += (dx >> 2);
            z += (dz >> 2);
            y += (sy >> 2);

            ds = x - gridWidth;
            da = z;
            dc2 = y;

            // A zero width in menuSlotC marks a slot as not projected. drawRoad skips any piece
            // with either end marked this way.
            menuSlotC[kk] = 0;
            actorSlotH[kk] = 0;
            if (da >= BORDER) {
                // clip the near end of the piece against the near plane
                if (oz < BORDER) {
                    // Linear interpolation to depth BORDER. With oz 300 and da 700, the point
                    // moves (500-300)/(700-300), halfway toward the far end.
                    ox = (ds - ox) * (BORDER - oz) / (da - oz) + ox;
                    oy = (dc2 - oy) * (BORDER - oz) / (da - oz) + oy;
                    oz = BORDER;
                }
                // Perspective scale in 12-bit fixed point. oz is at least BORDER here, so the
                // division is never by zero.
                int a2 = (cameraX2 << 12) / oz;
                int screenY = horizonY - (oy * a2 >> 12);
                int screenX = 120 + (ox * a2 >> 12);
                int screenW = g1 * a2 >> 12;
                // Rounded up to an even row because rows are drawn two pixels high: 37 becomes 38,
                // and 38 stays 38.
                int rowY = screenY + 1 & ~1;

                // The minimum width of 22 keeps the sprite row index in drawRoad at zero or above,
                // and the narrowed piece stays centred.
                if (screenW < 22) {
                    screenX += (screenW - 22) >> 1;
                    screenW = 22;
                } else if (screenW > 608) {
                    int dd = screenW - 608;
                    screenX += (dd >> 1) + dd * bankOffset / (gridWidth << 1);
                    screenW = 608;
                }
                menuSlotA[kk] = screenX;
                menuSlotB[kk] = rowY;
                menuSlotC[kk] = screenW;
                actorSlotH[kk] = a2;
            }

            // Segments form a ring of mapWidth. The heading accumulates the delta of the segment
            // just entered.
            si++;
            if (si >= mapWidth) {
                si = 0;
            }
            si2 += segmentDelta[si];
            sx = segmentAngles[si] - camAngle;
        }

        // Slot MAX_SLOTS holds the far end of the last piece, so every per-slot array needs
        // MAX_SLOTS + 1 entries. It is filled only when that end is past the near plane and dz >
        // 0, and it gets no upper width cap.
        menuSlotC[kk] = 0;
        actorSlotH[kk] = 0;
        if (da >= BORDER && dz > 0) {
            int a2 = (cameraX2 << 12) / da;
            int screenY = horizonY - (dc2 * a2 >> 12);
            int screenX = 120 + (ds * a2 >> 12);
            int screenW = g1 * a2 >> 12;
            int rowY = screenY + 1 & ~1;

            actorSlotB[kk] = x;
            actorSlotC[kk] = z;
            actorSlotD[kk] = y;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            menuSlotA[kk] = screenX;
            menuSlotB[kk] = rowY;
            menuSlotC[kk] = screenW;
            actorSlotH[kk] = a2;
        }
    }

    /**
     * Draws the pieces projected for this frame between rows 54 and 273, keeping a horizontal
     * window x1..x2 that side fills narrow.
     */
    private static void drawRoad() {
        int cl = 0, cr = 0;
        int ll = 0, rr = 0;
        boolean w = false;
        boolean t = false;
        boolean u = false;

        int si = currentSeg;
        // Rows 54 to 273 form the game area. Pieces are drawn nearest first, and clipBottom rises
        // as nearer ground is drawn.
        clipBottom = 273;
        int e2 = clipBottom;

        int x1 = 0 - camX;
        int w1 = 240 - 0;

        int x2 = x1 + w1;
        graphics.setColor(16711680);

        clipToGameArea();
        for (int kk = 0; kk < MAX_SLOTS; kk++) {
            int x3 = 0;
            int x4 = 0;
            // When either end is not projected, the piece is skipped, but the segment index still
            // advances so later pieces keep their own styles.
            if (menuSlotC[kk] == 0 || menuSlotC[kk + 1] == 0) {
                si++;
                if (si >= mapWidth) {
                    si = 0;
                }
            } else {
                actorSlotI[kk] = e2;
                actorSlotJ[kk] = x1;
                actorSlotK[kk] = w1;
                int ax = menuSlotA[kk];
                int ay = menuSlotB[kk];
                int aw = menuSlotC[kk];
                int bx = menuSlotA[kk + 1];
                int by = menuSlotB[kk + 1];
                int bw = menuSlotC[kk + 1];
                // Bits 2-3 and 4-5 give how many of layerCount equal strips are cut from the left
                // and from the right. With aw 120, layerCount 4, ma 1 and mb 1, this gives lx = ax
                // + 30 and lw = 60.
                int ma = (segmentFlags[si] >> 2) & 3;
                int mb = (segmentFlags[si] >> 4) & 3;
                int lx = ax;
                int rx = bx;
                int lw = aw;
                int rw = bw;
                if (ma > 0 || mb > 0) {
                    // When all strips are cut, the piece collapses to a zero-width line at its
                    // centre.
                    if (ma + mb >= layerCount) {
                        lw = rw = 0;
                        lx = ax + (aw >> 1);
                        rx = bx + (bw >> 1);
                    } else {
                        int oa = aw / layerCount;
                        int ob = bw / layerCount;
                        int l1 = oa * ma;
                        int l2 = ob * ma;
                        lx = ax + l1;
                        lw = aw - (l1 + oa * mb);
                        rx = bx + l2;
                        rw = bw - (l2 + ob * mb);
                    }
                }
                // A change in the cut strips ends the current run, so side flags are read again on
                // the next styled piece.
                if (ma != cl || mb != cr) {
                    w = false;
                }
                cl = ma;
                cr = mb;
                byte flag = segmentStyles[si];
                if (ay >= 54 && by <= 273) {
                    // Fog weight runs from 0 at fogStart up to 256 at depth 8192. With fogStart
                    // 4096, depth 6144 gives 128.
                    int clrSize = actorSlotC[kk] > fogStart
                            ? ((actorSlotC[kk] - fogStart) << 8) / (8192 - fogStart) : 0;
                    // Top bits 0x80: fill the sides from row 54 to clipBottom and narrow the
                    // x1..x2 window to what stays visible.
                    if ((flag & 0xc0) == 0x80) {
                        if (!w) {
                            t = (flag & 1) != 0;
                            u = (flag & 2) != 0;
                        }
                        int ii = ((si & 1) != 0) ? colorR : colorQ;
                        ii = blendColor(colorE, ii, clrSize);
                        graphics.setColor(ii);
                        int be = clipBottom;
                        if (t) {
                            int right, left;
                            if (lx < rx) {
                                right = rx;
                                left = lx;
                            } else {
                                right = lx;
                                left = rx;
                                if (lx > x1) {
                                    actorSlotK[kk] += actorSlotJ[kk] - right;
                                    actorSlotJ[kk] = right;
                                }
                            }
                            if (right > x2) {
                                right = x2;
                            }
                            if (right > x1) {
                                if (!w || kk == 0) {
                                    left = 0 - camX;
                                }
                                if (left < x1) {
                                    left = x1;
                                }
                                graphics.fillRect(left, 54, right - left, be - 54);
                                w1 += x1 - right;
                                x1 = right;
                            }
                            x3 = 1;
                        }
                        if (u) {
                            int right = lx + lw;
                            int left;
                            if ((left = rx + rw) > right) {
                                int tmp = right;
                                right = left;
                                left = tmp;
                                if (tmp < x2) {
                                    actorSlotK[kk] = left - actorSlotJ[kk];
                                }
                            }
                            if (left < x1) {
                                left = x1;
                            }
                            if (left < x2) {
                                if (!w || kk == 0) {
                                    right = 240 - camX;
                                }
                                if (right > x2) {
                                    right = x2;
                                }
                                graphics.fillRect(left, 54, right - left, be - 54);
                                w1 = left - x1;
                            }
                            x4 = 1;
                        }
                        w = true;
                    }
                    x2 = x1 + w1;
                    // When the near end is above the far end on screen, the piece faces away. Only
                    // the clip row is lowered to just below it.
                    if (ay < by) {
                        if (ay < e2) {
                            e2 = ay + 1;
                        }
                        actorSlotI[kk] = e2;
                    } else {
                        int e3 = ay;
                        // Drawing starts one row pair above clipBottom, so rows already drawn for
                        // nearer pieces stay untouched.
                        if (ay >= clipBottom) {
                            e3 = clipBottom - 2;
                        } else if (e3 >= 273) {
                            e3 = 273 - 2;
                        }
                        if (by < 54) {
                            by = 54;
                        }
                        if (e3 >= by && actorSlotK[kk] > 0) {
                            int fc = ((si & 1) != 0) ? colorS : colorG;
                            int fd = blendColor(colorD, fc, clrSize);
                            // Top bits 0x40: the low four bits pick the decoration, and its side
                            // flags are read only at the start of a run.
                            if ((flag & 0xc0) == 0x40) {
                                // roadside decoration on this piece
                                int decor = flag & 0xf;
                                fc = decorColors[decor][si & 1];
                                fc = blendColor(colorE, fc, clrSize);
                                int b3 = decorScale[decor];
                                int b4 = actorSlotH[kk + 1];
                                if (!w) {
                                    t = false;
                                    u = false;
                                    byte flag2 = decorFlags[decor];
                                    int poi = (b3 * actorSlotH[kk]) >> 12;
                                    if ((flag2 & 1) != 0) {
                                        ll = lx - poi;
                                        t = true;
                                    }
                                    if ((flag2 & 2) != 0) {
                                        rr = lx + lw + poi;
                                        u = true;
                                    }
                                    w = true;
                                }
                                int poi = (b3 * b4) >> 12;
                                int dbc = 0;
                                if (t) {
                                    int xa = ll;
                                    ll = rx - poi;
                                    fillRightSpan(xa, ll, lx + 4, rx + 4, ay, by, x1, fd, fc);
                                    x3 = 1;
                                    dbc = Math.max(lx, rx);
                                }
                                if (u) {
                                    int xa = rr;
                                    rr = rx + rw + poi;
                                    fillLeftSpan(xa, rr, lx + lw - 4, rx + rw - 4, ay, by, dbc, x2, fd, fc);
                                    x4 = 1;
                                }
                            }
                            if (x3 == 0) {
                                int ii = Math.max(lx, rx) + 4;
                                ii = Math.min(ii, x2);
                                if (x1 < ii) {
                                    graphics.setColor(fd);
                                    graphics.fillRect(x1, by, ii - x1, ay - by);
                                }
                            }
                            if (x4 == 0) {
                                int right = Math.min(lx + lw, rx + rw) - 4;
                                right = Math.max(right, x1);
                                if (x2 > right) {
                                    graphics.setColor(fd);
                                    graphics.fillRect(right, by, x2 - right, ay - by);
                                }
                            }
                            // Here the near end sits at or below the far end (ay >= by), so by -
                            // ay - 1 is at most -1 and never zero. The steps are 16.16 fixed point
                            // and track the edges as rows go upward.
                            int dax = ((bx - ax) << 16) / (by - ay - 1);
                            int daw = ((bw - aw) << 16) / (by - ay - 1);

                            int xx = (ax << 16) + (e3 - ay) * dax;
                            int wx = (aw << 16) + (e3 - ay) * daw;
                            // rows are drawn two pixels high
                            dax <<= 1;
                            daw <<= 1;

                            if (ma + mb < layerCount) {
                                Image[] row = frameSprites[si & 1];
                                while (e3 >= by) {
                                    int size = wx >> 16;
                                    // The sprite row is picked by width in steps of 8 from 22.
                                    // Widths 22 to 29 use index 0, and width 46 uses index 3.
                                    // Projection clamps endpoint widths to at least 22, so the
                                    // index starts at zero.
                                    int xv = (size - 22) >> 3;
                                    int width = row[xv].getWidth();
                                    int left = (xx >> 16) - ((width - size) >> 1);
                                    int sc = spriteSpacing[xv] * ma;
                                    int count = left + sc;
                                    int oncolor = width - (sc + spriteSpacing[xv] * mb);
                                    int offset;
                                    if ((offset = count - actorSlotJ[kk]) < 0) {
                                        oncolor += offset;
                                        sc -= offset;
                                        count = actorSlotJ[kk];
                                    }
                                    if ((offset = actorSlotJ[kk] + actorSlotK[kk] - (count + oncolor)) < 0) {
                                        oncolor += offset;
                                    }
                                    if (oncolor > 0) {
                                        // This copies a strip 2 pixels high with no transform, and
                                        // anchor 20 is TOP|LEFT. sc skips the columns of the
                                        // strips cut on the left, and the strip is trimmed to the
                                        // window held in actorSlotJ/actorSlotK.
                                        graphics.drawRegion(row[xv], sc, 0, oncolor, 2, 0, count, e3, 20);
                                    }
                                    e3 -= 2;
                                    xx -= dax;
                                    wx -= daw;
                                }
                                // Farther pieces are drawn only above this row, so nearer ground
                                // is never overdrawn.
                                clipBottom = e3 + 2;
                            } else {
                                clipBottom = by;
                            }
                        }
                    }
                }

                si++;
                if (si >= mapWidth) {
                    si = 0;
                }
                // Bit 0x20 ends the current run after this piece.
                if ((flag & 0x20) != 0) {
                    w = false;
                }
            }
        }
        // The final visible window is kept in the extra slot past MAX_SLOTS.
        actorSlotJ[8] = x1;
        actorSlotK[8] = w1;
    }

    /**
     * Moves all actors by ticks, then places the camera from the player. Actors move and tick
     * before prepare and collide, and all collisions are skipped once the player has crashed.
     */
    private static void update(int ticks) throws Exception {
        needsRedraw2 = false;
        // needsRedraw2 is set only if the player's segment curves and each of the next 8 curves
        // the same way. A straight or opposite segment (product <= 0) leaves it cleared.
        if (segmentDelta[player.segment] != 0) {
            boolean b2 = false;
            for (int i = 1; i <= 8; i++) {
                int kl = (player.segment + i) % mapWidth;
                int ms = segmentDelta[kl];
                if (segmentDelta[player.segment] * ms <= 0) {
                    b2 = true;
                    break;
                }
            }
            if (!b2) {
                needsRedraw2 = true;
            }
        }

        player.updateDriver(ticks);
        player.move(ticks);
        // Modes 2 and 3 run without the bonus, rival, items and extra actors.
        if (gameMode != 2 && gameMode != 3) {
            bonusActor.updateBonus(ticks);
            bonusActor.move(ticks);
        }
        if (gameMode != 2 && gameMode != 3) {
            activeActor.updateRival(ticks);
            activeActor.move(ticks);
        }
        if (gameMode != 2 && gameMode != 3) {
            bonusItems.updateItems(ticks);
            bonusItems.move(ticks);
        }

        backdrop.updateBackdrop(ticks);

        for (int i = 0; i < entities.length; i++) {
            entities[i].tick(ticks);
        }

        player.prepare();

        if (!player.crashed) {

            for (int i = 0; i < entities.length; i++) {
                if (entities[i].active) entities[i].collide();
            }

            if (gameMode != 2 && gameMode != 3 && activeActor.active) {
                activeActor.prepare();
                activeActor.collide();
            }

            if (gameMode != 2 && gameMode != 3 && bonusActor.active) {
                bonusActor.collide();
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            buttonExtra.updateExtra(ticks);
        }

        if (gameMode != 2 && gameMode != 3 && !player.crashed && bonusItems.active) {
            bonusItems.prepare();
            bonusItems.collide();
        }

        if (!fxOn) {
            if (gameMode == 5) {
                if (!activeActor.active) {
                    difficulty = activeActor.getLead() <= 0 ? 0 : 1;
                } else {
                    difficulty = 0;
                    if (activeActor.distanceTo(player) > -100) {
                        difficulty++;
                    }
                }
            } else if (gameMode == 2) {
                // Because difficulty is above 0, the index 3 - difficulty stays within
                // scores[0..2]. Difficulty drops by at most one per update.
                if (difficulty > 0 && bestLap2 >= scores[3 - difficulty]) {
                    difficulty--;
                    if (defaultLayer != difficulty) {
                        needsRedraw = true;
                    }
                    if (difficulty < 0) {
                        difficulty = 0;
                    }
                }
            } else if (gameMode == 3) {
                loop:
                {
                    int h;
                    // Total time in milliseconds. difficulty becomes the first k in 0..2 whose
                    // score the total does not exceed, or 3 when the total is not below scores[2].
                    if (bestLap2 + elapsedSeconds * 1000 < scores[2]) {
                        int k = 0;
                        while (true) {
                            if (k >= 3) {
                                break loop;
                            }
                            if (bestLap2 + elapsedSeconds * 1000 <= scores[0 + k]) {
                                h = k;
                                break;
                            }
                            k++;
                        }
                    } else {
                        h = 3;
                    }
                    difficulty = h;
                }
                if (defaultLayer != difficulty) {
                    needsRedraw = true;
                }
            } else {
                difficulty = activeActor.rank;
                if (activeActor.active && activeActor.distanceTo(player) > -100) {
                    difficulty++;
                }
            }
        }
        // defaultLayer follows difficulty. Only modes other than 1, 2 and 3 set bit 16 of
        // dirtyFlags on a change.
        if (defaultLayer != difficulty) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 16;
            }
            defaultLayer = difficulty;
        }

        horizonY = 174 + (cameraHeight >> 1);
        bankBias = 0;

        // Eases animPhase2 toward player.height by ticks*5/4096 of the gap, clamped to the whole
        // gap. For example, ticks 100 closes about 12%.
        animPhase2 += ((Math.min(Math.max((ticks * 5), 0), (1 << 12)) * (player.height - animPhase2)) >> 12);

        currentSeg = player.segment;
        // The camera sits 640 + iconFrame units behind the player. Segments are 1024 long, so a
        // negative offset moves back one segment: segmentPos 300 with iconFrame 0 gives 684 in the
        // previous segment.
        lateralOffset = player.segmentPos - (640 + iconFrame);
        if (lateralOffset < 0) {
            lateralOffset += 1024;
            currentSeg--;
            if (currentSeg < 0) {
                currentSeg += mapWidth;
            }
            selectionRow = -(segmentDelta[player.segment] * player.segmentPos) >> 10;
            bankOffset = player.lateral;
            bankOffset -= ((Resources.sinTable[(512 - selectionRow) & 2047] << 10) >> 12);
            bankOffset -= ((Resources.sinTable[(512 - (selectionRow + segmentDelta[player.segment])) & 2047] * player.segmentPos) >> 12);
        } else {
            selectionRow = ((segmentDelta[player.segment] * (1024 - player.segmentPos)) >> 10);
            bankOffset = player.lateral;
            bankOffset -= ((Resources.sinTable[(512 - selectionRow) & 2047] * player.segmentPos) >> 12);
        }

        if (!actionPending) {
            bankOffset += bankBias;
        }
        // camAngle eases the same way, at 3 per tick out of 4096.
        int dang = 3 * ticks;
        if (dang < 0) {
            dang = 0;
        } else if (dang > (1 << 12)) {
            dang = 1 << 12;
        }
        camAngle += ((dang * (segmentAngles[currentSeg] - camAngle)) >> 12);

        int lp = pickupCount + ((segmentDelta[player.segment] * player.segmentPos) >> 10);
        // The scaled position is wrapped into 0..2047 and mapped to 0..239, so 1024 becomes 120.
        miniMapX = (240 * (((lp << 7) / scaleDivX) & 2047)) >> 11;
        farSkyOffset = (240 * (((lp << 7) / scaleDivY) & 2047)) >> 11;

        int bb = spawnTimer + ((segmentAngles[player.segment] * player.segmentPos) >> 10);
        int cs = (((Resources.sinTable[(512 - camAngle) & 2047] << 13) / scaleDivX) >> 12) + cameraHeight;
        int ce = (((Resources.sinTable[(512 - camAngle) & 2047] << 13) / scaleDivY) >> 12) + cameraHeight;

        minimapPlayerX = minimapBaseX + ((bb << 2) / scaleDivX) + cs;
        farSkyY = minimapBaseY + ((bb << 2) / scaleDivY) + ce;

        stepAnimation(ticks);
        updateTimers(ticks);

        if (gameMode == 5) {
            // startPlay runs once, on the update where player.state changes to 2.
            if (player.state == 2 && player.state != player.prevState) {
                startPlay();
            }
            // This holds on every update spent on a segment whose index is a multiple of 50, not
            // only on entering it.
            if (!activeActor.active && activeActor.getLead() > 0 && player.segment % 50 == 0) {
                playEffect(15);
            }
        }
    }

}
