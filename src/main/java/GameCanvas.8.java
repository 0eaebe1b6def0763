import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static final int[][] angleTable;
    static Graphics graphics;
    static int pendingState;
    static int frameCounter2;
    static byte colorMode;
    static boolean needsRedraw;
    static boolean inMenu;
    static int gameMode;
    static int iconFrame;
    static int lateralOffset;
    static int horizonY;
    static Image nearSkyImage;
    static Image farSkyImage;
    static int miniMapX;
    static int minimapPlayerX;
    static int farSkyOffset;
    static int farSkyY;
    static int cameraHeight;
    static int colorA;
    static int colorB;
    static int colorD;
    static int colorE;
    static int fogStartDepth;
    static int speedBase;
    static int colorH;
    static int colorI;
    static int accentColor;
    static int mapWidth;
    static byte[] segmentCounts;
    static short[][][] animationFrames;
    static int[] effectOffsets;
    static byte[] effectBytes;
    static short[] groupValues;
    static short[] tileFlags;
    static byte[] collisionMap;
    static int[] actorSlotA;  // [i] : terrain/segment type index for road curve sampling
    static int[] actorSlotB;  // [i] : world-space center X offset of the road at segment i
    static int[] actorSlotC;  // [i] : perspective depth (projected depth in world units)
    static int[] actorSlotD;
    static int[] actorSlotH;
    static int[] actorSlotI;
    static int[] actorSlotJ;
    static int[] actorSlotK;
    static short[] actorSlotL;      // [i] : count of actors in actorPanels[i]
    static Actor[][] actorPanels;   // [i] : list of actors at that depth slot
    static short[] actorSlotM;      // [i] : count of actors in actorPanelsAlt[i]
    static Actor[][] actorPanelsAlt; // [i] : list of actors at that depth slot
    static int clipBottom;
    static int[] menuSlotA;
    static int[] menuSlotB;
    static int[] menuSlotC;
    static int wallOffset;
    static int wallFrontShade;
    static int lives;
    static int bonus;
    static int[] menuDataA;
    static short[] menuDataB;
    static short[] menuDataC;
    static int colorL;
    static int colorM;
    static int colorN;
    static int colorO;
    static int colorP;
    static int barrierWidth;
    static int barrierHeight;
    static int wallHeight;
    static Actor player;
    static Actor bonusActor;
    static Actor bonusItems;
    static Actor backdrop;
    static Actor activeActor;
    static Actor buttonExtra;
    static Actor[] entities;
    static boolean initialized2;
    static int[][] randomTable;
    static int laneStep;
    static int tickCounter;
    static int camX;
    static int camY;
    static int[] markerPoints;
    static int[][] markerGroups;

    private static void drawRoad2() throws Exception {
        int lastRight = 0;
        int lastLeft = 0;
        int lastDepth2d = 0;
        int hasLastWall = 0;
        // This is the road centre's drift over the first three segments, divided by 10. For
        // example, B[0]=0 and B[3]=300 give 30.
        laneStep = (actorSlotB[3] - actorSlotB[0]) / 10;
        // Segments are drawn from index 7 down to 0, so nearer segments and their actors overpaint
        // farther ones.
        for (int i = 7; i >= 0; --i) {
            clipToGameArea();
            graphics.clipRect(actorSlotJ[i], 54, actorSlotK[i], actorSlotI[i] - 54);

            int layerType = actorSlotA[i];
            int roadX = actorSlotB[i];
            int depth2d = actorSlotC[i];
            int y = actorSlotD[i];
            int projScale = actorSlotH[i];
            // Fog runs 0..256 from fogStartDepth up to 8192. For example, with fogStartDepth 4096,
            // a depth of 6144 gives 128.
            int fogLevel = depth2d > fogStartDepth ? ((depth2d - fogStartDepth) << 8) / (8192 - fogStartDepth) : 0;
            if (layerType == 0 && depth2d > 500) {
                // checkered banner across the road
                int y1 = y + 800;
                int y2 = y + 500;

                int minX = menuSlotA[i];
                int maxX = minX + menuSlotC[i];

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
                        fillClippedRect(((maxX - minX) * col >> 3) + minX, ((screenY2 - screenY1) * row >> 1) + screenY1,
                                ((maxX - minX) >> 3) + 1, ((screenY2 - screenY1) >> 1) + 1);
                        colorIndex++;
                        colorIndex = colorIndex & 0x01;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(minX, screenY1, minX, menuSlotB[i]);
                graphics.drawLine(maxX, screenY1, maxX, menuSlotB[i]);
            }

            if (backdrop.menuItemsExtended && i == 2) {
                backdrop.scroll();
            }

            byte flags;
            if ((flags = collisionMap[layerType]) != 0 && (flags & 0xc0) == 192) {
                int x1;
                int x2;
                int y1;
                if (i == 0) {
                    // The nearest segment's wall edge spans the full 240 px width at the top of
                    // the game area, y = 54.
                    x1 = 0 - camX;
                    x2 = 240 - camX;
                    y1 = 54;
                } else {
                    x2 = (x1 = menuSlotA[i]) + menuSlotC[i];
                    y1 = horizonY - (((y + wallHeight) * projScale) >> 12);
                }
                // Wall faces join this segment's edges to those of the previous, farther segment.
                // lastRight and lastLeft hold that segment's x1 and x2, and lastDepth2d holds its
                // top screen y.
                if (hasLastWall != 0) {
                    int color1;
                    int color2;
                    // Even and odd segment types alternate between colour pairs, which stripes the
                    // walls.
                    if ((layerType & 0x1) == 0) {
                        color1 = colorL;
                        color2 = colorM;
                    } else {
                        color1 = colorN;
                        color2 = colorO;
                    }
                    if (fogLevel > 0) {
                        color1 = blendColor(colorE, color1, fogLevel);
                        color2 = blendColor(colorE, color2, fogLevel);
                    }
                    // This reads menuSlotB[i + 1], so the array needs an entry beyond index 7.
                    int y3 = menuSlotB[i + 1];
                    graphics.setColor(color2);
                    fillClippedRect(x1, y1, x2 - x1, lastDepth2d - y1);
                    graphics.setColor(color1);
                    fillClippedRect(x1, lastDepth2d, lastRight - x1, y3 - lastDepth2d);
                    fillClippedRect(lastLeft, lastDepth2d, x2 - lastLeft, y3 - lastDepth2d);
                }
                lastRight = x1;
                lastLeft = x2;
                lastDepth2d = y1;
                hasLastWall = 1;
                if ((flags & 16) != 0) {
                    // The barrier thickness is barrierWidth/1024 of the segment width. For
                    // example, a width of 200 with barrierWidth 128 gives 25 px.
                    int y4 = ((x2 - x1) * barrierWidth) >> 10;
                    int y2 = menuSlotB[i];
                    // The barrier rises above the wall top in proportion to
                    // barrierHeight/wallHeight, so wallHeight must not be zero.
                    int dy = y1 - (y2 - y1) * barrierHeight / wallHeight;
                    int darkColor = colorP;
                    if (fogLevel > 0) {
                        darkColor = blendColor(colorE, darkColor, fogLevel);
                    }
                    graphics.setColor(darkColor);
                    fillClippedRect(x1 - y4, dy, y4, y2 - dy);
                    fillClippedRect(x2, dy, y4, y2 - dy);
                    fillClippedRect(x1, dy, x2 - x1, y1 - dy);
                    // A barrier closes the run, so the next nearer segment starts a new wall
                    // instead of joining to the barrier top.
                    hasLastWall = 0;
                }
            }

            short obj;
            if ((obj = tileFlags[layerType]) != 0 && depth2d > 500) {
                // The top nibble of a tileFlags entry selects the object kind: 0x3000 shapes,
                // 0x2000 box, 0x1000 sprite. Bit 0x800 mirrors the object across the road centre,
                // and the low 11 bits are the object index.
                if ((obj & 61440) == 12288 && i != 0 && i < 15) {
                    boolean flag = (obj & 2048) != 0;
                    int objNum = obj & 2047;
                    // Colour carries over between commands in one list and stays 0 until a kind-0
                    // command sets it.
                    int color = 0;
                    for (int j = 0; j < segmentCounts[objNum]; j++) {
                        if (animationFrames[objNum][j][0] == 0) {
                            // A kind-0 command stores red, green and blue in fields 1, 2 and 3.
                            color = animationFrames[objNum][j][3] + (animationFrames[objNum][j][2] << 8) + (animationFrames[objNum][j][1] << 16);
                            if (fogLevel != 0) {
                                color = blendColor(colorE, color, fogLevel);
                            }
                        } else if (animationFrames[objNum][j][0] == 1) {
                            int x1;
                            int x2;
                            if (flag) {
                                // When mirrored, the offset is negated and the width is laid
                                // leftward, so x2 - x1 stays positive.
                                x2 = roadX + (-animationFrames[objNum][j][1]);
                                x1 = x2 - animationFrames[objNum][j][3];
                            } else {
                                x1 = roadX + animationFrames[objNum][j][1];
                                x2 = x1 + animationFrames[objNum][j][3];
                            }
                            int y1 = y + animationFrames[objNum][j][2];
                            int y2 = y1 + animationFrames[objNum][j][4];

                            int kx1 = 120 + (x1 * projScale >> 12);
                            int kx2 = 120 + (x2 * projScale >> 12);
                            int ky1 = horizonY - (y2 * projScale >> 12);
                            int ky2 = horizonY - (y1 * projScale >> 12);
                            graphics.setColor(color);
                            fillClippedRect(kx1, ky1, kx2 - kx1, ky2 - ky1);
                        } else if (animationFrames[objNum][j][0] == 2) {
                            // Kind 2 draws a triangle. Each y field packs a segment offset above
                            // bit 14 and a height in the low 13 bits, so a vertex can sit on a
                            // farther segment. For example, 0x4000|300 means segment i+1, 300
                            // units up.
                            int seg1 = i + (animationFrames[objNum][j][2] >> 14);
                            int seg2 = i + (animationFrames[objNum][j][4] >> 14);
                            int seg3 = i + (animationFrames[objNum][j][6] >> 14);
                            if (seg1 < 8 && seg2 < 8 && seg3 < 8) {

                                int sc1 = actorSlotH[seg1];
                                int sc2 = actorSlotH[seg2];
                                int sc3 = actorSlotH[seg3];

                                // A zero scale skips only this command. The continue moves on to
                                // the next j, not the next segment.
                                if (sc1 == 0 || sc2 == 0 || sc3 == 0) {
                                    continue;
                                }

                                int y1 = actorSlotD[seg1] + (animationFrames[objNum][j][2] & 8191);
                                int y2 = actorSlotD[seg2] + (animationFrames[objNum][j][4] & 8191);
                                int y3 = actorSlotD[seg3] + (animationFrames[objNum][j][6] & 8191);

                                int x1;
                                int x2;
                                int x3;
                                if (flag) {
                                    x1 = (actorSlotB[seg1] + (-animationFrames[objNum][j][1]));
                                    x2 = (actorSlotB[seg2] + (-animationFrames[objNum][j][3]));
                                    x3 = actorSlotB[seg3] + (-animationFrames[objNum][j][5]);
                                } else {
                                    x1 = (actorSlotB[seg1] + animationFrames[objNum][j][1]);
                                    x2 = (actorSlotB[seg2] + animationFrames[objNum][j][3]);
                                    x3 = actorSlotB[seg3] + animationFrames[objNum][j][5];
                                }

                                int kx1 = 120 + (x1 * sc1 >> 12);
                                int kx2 = 120 + (x2 * sc2 >> 12);
                                int kx3 = 120 + (x3 * sc3 >> 12);
                                int ky1 = horizonY - (y1 * sc1 >> 12);
                                int ky2 = horizonY - (y2 * sc2 >> 12);
                                int ky3 = horizonY - (y3 * sc3 >> 12);
                                graphics.setColor(color);
                                fillTriangle(kx1, ky1, kx2, ky2, kx3, ky3);
                            }
                        } else if (animationFrames[objNum][j][0] == 3) {
                            int seg1 = i + (animationFrames[objNum][j][2] >> 14);
                            int seg2 = i + (animationFrames[objNum][j][4] >> 14);
                            // Lines accept seg up to 8, while triangles stop at 7, so actorSlotH
                            // and actorSlotD need at least 9 entries.
                            if (seg1 <= 8 && seg2 <= 8) {

                                int sc1 = actorSlotH[seg1];
                                int sc2 = actorSlotH[seg2];
                                if (sc1 == 0 || sc2 == 0) {
                                    continue;
                                }

                                int y1 = actorSlotD[seg1] + (animationFrames[objNum][j][2] & 8191);
                                int y2 = actorSlotD[seg2] + (animationFrames[objNum][j][4] & 8191);

                                int x1;
                                int x2;
                                if (flag) {
                                    x1 = (actorSlotB[seg1] + (-animationFrames[objNum][j][1]));
                                    x2 = (actorSlotB[seg2] + (-animationFrames[objNum][j][3]));
                                } else {
                                    x1 = (actorSlotB[seg1] + animationFrames[objNum][j][1]);
                                    x2 = (actorSlotB[seg2] + animationFrames[objNum][j][3]);
                                }

                                int kx1 = 120 + (x1 * sc1 >> 12);
                                int kx2 = 120 + (x2 * sc2 >> 12);
                                int ky1 = horizonY - (y1 * sc1 >> 12);
                                int ky2 = horizonY - (y2 * sc2 >> 12);

                                graphics.setColor(color);
                                graphics.drawLine(kx1, ky1, kx2, ky2);
                            }
                        }
                    }
                }

                if ((obj & 61440) == 8192) {
                    // The box reads segment i+1 for its far face. This continue leaves the whole
                    // segment, so the actor lists below are also not run for i == 7.
                    if (i >= 7) {
                        continue;
                    }
                    boolean flag = (obj & 2048) != 0;
                    int objNum = obj & 2047;

                    int x1 = speedBase + wallOffset;
                    int x2 = menuDataB[objNum];
                    if (flag) {
                        // When mirrored, the box occupies [-(off + w), -off] instead of [off, off
                        // + w].
                        x1 = -x1 - x2;
                    }
                    x2 = x1 + x2;

                    int kx1 = 120 + (((roadX + x1) * projScale) >> 12);
                    int kx2 = 120 + (((roadX + x2) * projScale) >> 12);
                    int ky1 = horizonY - ((y + menuDataC[objNum]) * projScale >> 12);
                    int ky2 = horizonY - (y * projScale >> 12);

                    int projScale2 = actorSlotH[i + 1];
                    int y2 = actorSlotD[i + 1];
                    int ky3 = horizonY - ((y2 + menuDataC[objNum]) * projScale2 >> 12);
                    int ky4 = horizonY - (y2 * projScale2 >> 12);

                    int color1 = blendColor(menuDataA[objNum], 0x000000, wallFrontShade);
                    if (fogLevel != 0) {
                        color1 = blendColor(colorE, color1, fogLevel);
                    }
                    graphics.setColor(color1);
                    fillClippedRect(kx1, ky1, kx2 - kx1, ky2 - ky1);

                    int kx3 = 120 + (((actorSlotB[i + 1] + x2) * projScale2) >> 12);
                    int kx4 = 120 + (((actorSlotB[i + 1] + x1) * projScale2) >> 12);

                    // If the far right edge projects right of the near right edge, the right side
                    // face is visible and is lightened by bonus. Otherwise the left face is
                    // darkened by lives.
                    if (kx3 > kx2) {
                        // lit side face
                        int color2 = blendColor(menuDataA[objNum], 0xffffff, bonus);
                        if (fogLevel != 0) {
                            color2 = blendColor(colorE, color2, fogLevel);
                        }
                        graphics.setColor(color2);
                        fillTriangle(kx2, ky1, kx3, ky3, kx2, ky2);
                        fillTriangle(kx3, ky3, kx2, ky2, kx3, ky4);
                    } else {
                        // shaded side face
                        int color2 = blendColor(menuDataA[objNum], 0x000000, lives);
                        if (fogLevel != 0) {
                            color2 = blendColor(colorE, color2, fogLevel);
                        }
                        graphics.setColor(color2);
                        fillTriangle(kx4, ky3, kx1, ky1, kx4, ky4);
                        fillTriangle(kx1, ky1, kx4, ky4, kx1, ky2);
                    }
                }

                if ((obj & 61440) == 4096) {
                    boolean flag = (obj & 2048) != 0;
                    int objNum = obj & 2047;
                    // The mask reads the byte as unsigned, 0..255.
                    int animIdx = effectBytes[objNum] & 255;

                    int x = groupValues[objNum] + roadX;
                    int y1 = effectOffsets[animIdx] + y;
                    // Scale is 4096 (1.0) at depth 640 + iconFrame and is capped there for nearer
                    // sprites. For example, with iconFrame 0 and depth 1280, the scale is 2048.
                    // The depth2d > 500 guard keeps the divisor non-zero.
                    int scale = Math.min(4096, ((640 + iconFrame) << 12) / depth2d);

                    int x1 = 120 + (x * projScale >> 12);
                    int y2 = horizonY - (y1 * projScale >> 12);
                    drawSpriteFrame(10 + animIdx, scale, x1, y2, flag ? 1 : 0);
                }
            }
            if (i <= 12) {
                // Alt-list actors are updated before any actor in this slot is drawn.
                final Actor[] savedBranch = actorPanelsAlt[i];
                final short nLeft2 = actorSlotM[i];
                for (int j = 0; j < nLeft2; j++) {
                    savedBranch[j].update();
                }
                final Actor[] objList = actorPanels[i];
                final short nLeft = actorSlotL[i];
                for (int j = 0; j < nLeft; j++) {
                    objList[j].draw();
                }
            }
        }
        clipToGameArea();
    }

    // Fills the span right of clip edge s: a sloped edge as a triangle, a c1 block beyond it and c2 up to s.
    private static void fillRightSpan(int startX, int endX, int endX0, int endX1, int yt, int yb, int s, int c1, int c2) {
        int startY = yt;
        int cornerX;
        int cornerY;
        int farX;
        if (endX > startX) {
            if (startX < s) {
                // This finds the y where the sloped edge from (endX, yb) to (startX, yt) crosses x
                // = s. For example, startX=0, endX=100, s=50, yb=0, yt=40 gives 21. This branch
                // has endX > startX, so the divisor is non-zero.
                startY = yb + (yt - yb) * (s - endX) / (startX - endX) + 1;
                startX = s;
            }
            cornerX = startX;
            cornerY = yb;
            farX = endX;
        } else {
            if (endX < s) {
                endX = s;
            }
            cornerX = endX;
            cornerY = yt;
            farX = startX;
        }
        int maxX;
        // Nothing is drawn unless one of the far edges lies right of s.
        if ((maxX = Math.max(endX0, endX1)) > s) {
            if (maxX > farX) {
                graphics.setColor(c1);
                graphics.fillRect(cornerX, yb, maxX - cornerX, yt - yb);
            }
            graphics.setColor(c2);
            if (farX > s) {
                graphics.fillTriangle(startX, startY, endX, yb, cornerX, cornerY);
            }
            if (cornerX > s) {
                graphics.fillRect(s, yb, cornerX - s, yt - yb);
            }
        }
    }

    // Mirror of fillRightSpan for the span left of clip edge e, never reaching left of s.
    private static void fillLeftSpan(int startX, int endX, int endX0, int endX1, int yt, int yb, int s, int e, int c1, int c2) {
        int startY = yt;
        int cornerX;
        int farX;
        int cornerY;
        if (endX < startX) {
            if (startX > e) {
                // This is the same interpolation at x = e. Here endX < startX, so the divisor is
                // non-zero.
                startY = yb + (yt - yb) * (e - endX) / (startX - endX) + 1;
                startX = e;
            }
            cornerX = startX;
            farX = endX;
            cornerY = yb;
        } else {
            if (endX > e) {
                endX = e;
            }
            cornerX = endX;
            farX = startX;
            cornerY = yt;
        }
        int minX;
        if ((minX = Math.min(endX0, endX1)) < e) {
            if (minX < farX) {
                graphics.setColor(c1);
                // The c1 block is clamped so it never starts left of s.
                if (minX < s) {
                    minX = s;
                }
                graphics.fillRect(minX, yb, cornerX - minX, yt - yb);
            }
            graphics.setColor(c2);
            if (farX < e) {
                graphics.fillTriangle(startX, startY, endX, yb, cornerX, cornerY);
            }
            if (cornerX < e) {
                graphics.fillRect(cornerX, yb, e - cornerX, yt - yb);
            }
        }
    }

    private static void drawFrame2() throws Exception {
        computeAllSegmentProjections();
        clipToGameArea();
        drawRoad();
        clipToGameArea();

        int y1 = farSkyImage.getHeight();
        int h1 = y1;
        // scrollY2 is the far sky's bottom edge, capped at clipBottom. y2 is the part of the image
        // left visible.
        int scrollY2 = farSkyY + h1;
        int y2;
        if (scrollY2 > clipBottom) {
            y2 = clipBottom - farSkyY;
            scrollY2 = clipBottom;
        } else {
            y2 = h1;
        }

        updateSnow(true);

        if (actorSlotK[8] > 0) {
            clipToGameArea();

            // A vertical camera shift exposes a band above or below the 54..273 game area, which
            // is filled with a flat colour.
            if (camY > 0) {
                graphics.setColor(colorA);
                graphics.fillRect(0 - camX, 54 - camY, 240, camY);
            } else if (camY < 0) {
                graphics.setColor(accentColor);
                graphics.fillRect(0 - camX, 273, 240, -camY);
            }

            // Sky layers are clipped to the horizontal span of segment 8.
            graphics.clipRect(actorSlotJ[8], 54, actorSlotK[8], 219);

            y1 = nearSkyImage.getHeight();
            h1 = y1;

            int nearScrollY = minimapPlayerX + h1;
            int h2;
            if (nearScrollY > clipBottom) {
                h2 = clipBottom - minimapPlayerX;
                nearScrollY = clipBottom;
            } else {
                h2 = h1;
            }

            int fogFarH;
            if (minimapPlayerX > 54) {
                graphics.setColor(colorA);
                graphics.fillRect(0 - camX, 54, 240, Math.min(minimapPlayerX, clipBottom) - 54);
            }

            if (nearScrollY < scrollY2) {
                graphics.setColor(colorB);
                fillClippedRect(0 - camX, nearScrollY, 240, scrollY2 - nearScrollY);
                fogFarH = h2;
            } else {
                // The near sky is cut off where the far sky ends.
                fogFarH = scrollY2 - minimapPlayerX;
            }

            if (fogFarH > 0) {
                // The two regions wrap the strip horizontally. With miniMapX 40, columns 0..199 go
                // to x = 40 and columns 200..239 go to x = 0. This assumes the offset is in 0..240
                // and the image is at least 240 wide.
                graphics.drawRegion(nearSkyImage, 0, 0, 240 - miniMapX, fogFarH, 0, miniMapX - camX, minimapPlayerX, 0);
                graphics.drawRegion(nearSkyImage, 240 - miniMapX, 0, miniMapX, fogFarH, 0, -camX, minimapPlayerX, 0);
            }

            if (y2 > 0) {
                graphics.drawRegion(farSkyImage, 0, 0, 240 - farSkyOffset, y2, 0, farSkyOffset - camX, farSkyY, 0);
                graphics.drawRegion(farSkyImage, 240 - farSkyOffset, 0, farSkyOffset, y2, 0, -camX, farSkyY, 0);
            }

            if (scrollY2 < clipBottom) {
                graphics.setColor(colorD);
                graphics.fillRect(0 - camX, scrollY2, 240, clipBottom - scrollY2);
            }
        }

        if (!initialized2) {
            for (int i = 0; i < entities.length; i++) {
                addSprite(entities[i]);
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            addSprite(buttonExtra);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(bonusActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(activeActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            addSprite(bonusItems);
        }
        // The player is added last, so at equal depth it is placed after actors already in the
        // slot.
        addSprite(player);

        // Every sprite must be registered before this pass, which draws the per-slot lists.
        drawRoad2();

        drawSnow(graphics, true);

        if (!initialized2 && player.lapCount > 1) {
            clipToGameArea();
            intersectClip(1, 55, 238, 217);

            for (int i = 0; i < 5; i++) {
                // Angles span 2048 units per turn, so 512 - a reads the sine table as a cosine.
                int i1 = (512 - randomTable[i][0]) & 0x7ff;

                int y3 = Resources.sineTable[i1];
                int i2 = (randomTable[i][0]) & 0x7ff;

                y2 = Resources.sineTable[i2];
                int x1 = y3 << 4;
                int y4 = y2 << 4;
                int scale = 20;
                // Each streak runs from radius 20 to a radius set by camera height and the
                // per-streak random value. laneStep bends its far end toward the road's drift.
                int j = (60 - cameraHeight + randomTable[i][1]) / 10;
                if (randomTable[i][0] >= 624 && randomTable[i][0] <= 1416) {
                    graphics.setColor(colorH);
                } else {
                    graphics.setColor(colorI);
                }

                graphics.drawLine(120 + (x1 * scale >> 12), 162 + cameraHeight + (y4 * scale >> 12), 120 + laneStep + (x1 * j >> 12), 162 + cameraHeight + (y4 * j >> 12));
            }

            if (player.lapCount > 2) {
                // The marker group cycles through 8 groups, changing every 2 ticks.
                int i = (tickCounter >> 1) & 0x07;

                int[] is = markerGroups[i];

                for (int j = 0; j < is.length; j++) {
                    int k = is[j];
                    // Marker points are stored as triples: x, y, height.
                    k *= 3;

                    int x1 = markerPoints[k] + player.offsetX - (player.speedStep * 15);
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

    private static void addSprite(Actor g) {
        if (!g.menuItemsExtended) {
            return;
        }
        int i;
        // The slot index is the distance ahead of the nearest segment's track position, wrapped by
        // mapWidth when the track loops.
        if ((i = g.trackPos - actorSlotA[0]) < 0) {
            i += mapWidth;
        }
        // An actor is accepted in slots 0..6, or in slot 7 only while its depth is below
        // lateralOffset.
        if ((i < 7 || i == 7 && g.depth < lateralOffset) && g.accepts(i)) {

            short nSprites = actorSlotL[i];
            Actor[] gArray = actorPanels[i];
            // When the slot is full, the actor is left out of the draw list.
            if (nSprites < gArray.length) {
                // keep the slot sorted by descending depth
                int j = 0;
                while (j < nSprites) {
                    // Equal depths do not break the scan, so a new actor goes after existing ones
                    // of the same depth.
                    if (gArray[j].depth < g.depth) {
                        break;
                    }
                    j++;
                }
                for (int k = nSprites; k > j; k--) {
                    gArray[k] = gArray[k - 1];
                }

                gArray[j] = g;
                actorSlotL[i]++;
            }

            // Layers 0 and 4 are also queued for update, whether or not the draw list had room.
            if (g.layer == 0 || g.layer == 4) {
                actorPanelsAlt[i][actorSlotM[i]] = g;
                actorSlotM[i]++;
            }
        }
    }
}
