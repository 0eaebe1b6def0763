import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Level loading, tile sprite preparation and background gradient building for the game canvas.
// shiftPixels and buildSpriteFrames are declared with the rest of the class.
public final class GameCanvas extends Canvas implements Runnable {
   static final int[][] rowPresets;
   static final int[][] columnPresets;
   static final int presetCount;
   static int gameMode;
   static Sprite[] sprites;
   static int[] pixelBuffer;
   static byte[][] frameOffsets;
   static Image[][] frameImages;
   static int[] header;
   static int[] backBuffer4;
   static Image[] background;
   static int minimapBaseX;
   static int minimapBaseY;
   static int scaleDivX;
   static int scaleDivY;
   static int colorA;
   static int colorB;
   static int colorC;
   static int colorD;
   static int colorE;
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
   static int cellStep;
   static int cellOffset;
   static int activeLayers;
   static int layerMask;
   static int mapWidth;
   static int[] segmentDelta;
   static int[] segmentAngles;
   static byte[] segmentFlags;
   static int transparentIndex;
   static boolean compactMode;
   static int cursor;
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
   static boolean[] dirtyTiles;
   static int[] indexTable;
   static int pathLength;
   static short[] indexData;

   private static void loadLevel(int index, int levelIdx) {
      try {
         Resources.open("/2");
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
               pathLength = pathCount;
               indexTable = new int[pathLength * 3];

               for(int node = 0; node < pathLength; ++node) {
                  indexTable[node * 3 + 0] = Resources.readShort();
                  indexTable[node * 3 + 1] = Resources.readByte();
                  indexTable[node * 3 + 2] = Resources.readShort();
               }
            } else {
               Resources.skip(5 * pathCount);
            }

            int tiles = Resources.readShort();
            if(i == levelIdx) {
               tileFlags = new short[tiles];

               for(int flag = 0; flag < tiles; ++flag) {
                  short value = (short)Resources.readShort();
                  tileFlags[flag] = value;
               }
            } else {
               Resources.skip(tiles * 2);
            }
         }

         header = new int[7];
         header[0] = Resources.readByte();
         header[1] = Resources.readByte();
         // Both minimap bases are stored as offsets from 43.
         minimapBaseX = 43 + Resources.readByte();
         minimapBaseY = 43 + Resources.readByte();
         scaleDivX = Resources.readByte();
         scaleDivY = Resources.readByte();
         // Opaque ARGB from three bytes, red first; Java evaluates operands left to right, so the
         // reads happen in red, green, blue order. Bytes 0x12, 0x34, 0x56 give 0xFF123456.
         colorA = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorB = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorC = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorD = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorE = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         fogStart = Resources.readShort();
         header[2] = Resources.readByte();
         header[3] = Resources.readByte();
         header[4] = Resources.readShort();
         header[5] = Resources.readShort();
         header[6] = Resources.readShort();
         colorF = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorG = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         Resources.readByte();
         Resources.readByte();
         Resources.readByte();
         gridWidth = Resources.readShort();
         gridHeight = Resources.readShort();
         colorH = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorI = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         // Bits 4-6 give the layer count and bits 0-3 the layer mask; byte 0x35 gives 3 layers
         // with mask 5, so 2 active layers.
         layerCount = (byte)(((layerMask = (byte)Resources.readByte()) & 112) >> 4);
         layerMask = (byte)(layerMask & 15);
         // Cells are centred on 0: gridWidth 60 with 3 layers gives cellStep 40 and cellOffset
         // -40, so cells sit at -40, 0 and 40. A layer count of 0 throws here and ends the load.
         cellStep = gridWidth * 2 / layerCount;
         cellOffset = -(cellStep * layerCount) / 2 + cellStep / 2;
         activeLayers = 0;

         for(int layer = 0; layer < layerCount; ++layer) {
            if((layerMask >> layer & 1) == 1) {
               ++activeLayers;
            }
         }

         accentColor = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorK = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         transparentIndex = Resources.readByte();
         // 255 means no transparent index and is stored as -1.
         if(transparentIndex == 255) {
            transparentIndex = -1;
         }

         colorL = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorM = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorN = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorO = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorP = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         shadowX = Resources.readShort();
         shadowY = Resources.readShort();
         shadowSize = Resources.readShort();
         colorQ = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         colorR = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
         speedBase = Resources.readShort();
         lives = Resources.readByte();
         maxHealth = Resources.readByte();
         bonus = Resources.readByte();
         paletteSize = Resources.readByte();
         // With no entries the three menu arrays are set to null, so readers must check for null.
         if(paletteSize != 0) {
            menuDataA = new int[paletteSize];
            menuDataB = new short[paletteSize];
            menuDataC = new short[paletteSize];

            for(int entry = 0; entry < paletteSize; ++entry) {
               menuDataA[entry] = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | (Resources.readByte()) & 255;
               menuDataB[entry] = (short)Resources.readShort();
               menuDataC[entry] = (short)Resources.readShort();
            }
         } else {
            menuDataA = null;
            menuDataB = null;
            menuDataC = null;
         }

         // With a count of 0 these arrays are not reallocated and keep the previous level's
         // contents.
         int effectCount = Resources.readShort();
         if(effectCount > 0) {
            effectOffsets = new int[effectCount];
            effectValues = new int[effectCount];
            hitboxes = new short[effectCount][];
            hurtboxes = new short[effectCount][];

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

               // An effect gets a hitbox only when both bytes are set, otherwise its entry stays
               // null; the same holds for hurtboxes, whose third element starts at 0.
               if(first >= 0 && second >= 0) {
                  hitboxes[effect] = new short[2];
                  hitboxes[effect][0] = (short)first;
                  hitboxes[effect][1] = (short)second;
               }

               if(third >= 0 && fourth >= 0) {
                  hurtboxes[effect] = new short[3];
                  hurtboxes[effect][0] = (short)third;
                  hurtboxes[effect][1] = (short)fourth;
                  hurtboxes[effect][2] = 0;
               }

               effectOffsets[effect] = Resources.readShort();
               effectValues[effect] = Resources.readShort();
            }
         }

         shapeCount = Resources.readShort();
         if(shapeCount > 0) {
            segmentCounts = new byte[shapeCount];
            animationFrames = new short[shapeCount][][];
            animationIndex = new short[shapeCount][];

            for(int shape = 0; shape < shapeCount; ++shape) {
               int indexCount = Resources.readByte();
               if(indexCount > 0) {
                  animationIndex[shape] = new short[indexCount * 2];

                  for(int n = 0; n < animationIndex[shape].length; ++n) {
                     animationIndex[shape][n] = (short)Resources.readShort();
                  }
               }

               segmentCounts[shape] = (byte)Resources.readByte();
               animationFrames[shape] = new short[segmentCounts[shape]][];

               for(int segment = 0; segment < segmentCounts[shape]; ++segment) {
                  // Type 0 carries three bytes, types 1 and 3 four shorts, type 2 six shorts;
                  // element 0 of each entry repeats the type. Nothing is read for other types, so
                  // the stream may hold only types 0 to 3.
                  byte type = (byte)Resources.readByte();
                  // unknown segment types are left empty
                  switch(type) {
                  case 0:
                     animationFrames[shape][segment] = new short[4];
                     animationFrames[shape][segment][0] = type;
                     animationFrames[shape][segment][1] = (short)Resources.readByte();
                     animationFrames[shape][segment][2] = (short)Resources.readByte();
                     animationFrames[shape][segment][3] = (short)Resources.readByte();
                     break;
                  case 1:
                  case 3:
                     animationFrames[shape][segment] = new short[5];
                     animationFrames[shape][segment][0] = type;
                     animationFrames[shape][segment][1] = (short)Resources.readShort();
                     animationFrames[shape][segment][2] = (short)Resources.readShort();
                     animationFrames[shape][segment][3] = (short)Resources.readShort();
                     animationFrames[shape][segment][4] = (short)Resources.readShort();
                     break;
                  case 2:
                     animationFrames[shape][segment] = new short[7];
                     animationFrames[shape][segment][0] = type;
                     animationFrames[shape][segment][1] = (short)Resources.readShort();
                     animationFrames[shape][segment][2] = (short)Resources.readShort();
                     animationFrames[shape][segment][3] = (short)Resources.readShort();
                     animationFrames[shape][segment][4] = (short)Resources.readShort();
                     animationFrames[shape][segment][5] = (short)Resources.readShort();
                     animationFrames[shape][segment][6] = (short)Resources.readShort();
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

         groupCount = Resources.readShort();
         if(groupCount > 0) {
            effectBytes = new byte[groupCount];
            groupValues = new short[groupCount];

            for(int group = 0; group < groupCount; ++group) {
               effectBytes[group] = (byte)Resources.readByte();
               groupValues[group] = (short)Resources.readShort();
            }
         }

         // Eight two-int point slots are recreated on every load, discarding earlier values.
         Actor.points = new int[8][];

         for(int slot = 0; slot < 8; ++slot) {
            Actor.points[slot] = new int[2];
         }

         Resources.readByte();

         // skip the segment tables that come before the selected one
         for(int node = 0; node < nodeCount; ++node) {
            mapWidth = Resources.readShort();
            Resources.skip(mapWidth * 5);
         }

         mapWidth = Resources.readShort();
         segmentDelta = new int[mapWidth];
         segmentAngles = new int[mapWidth];
         segmentFlags = new byte[mapWidth];

         for(int segment = 0; segment < mapWidth; ++segment) {
            // two signed 5-bit values and a 6-bit flag field packed in one short
            int packed = Resources.readShort();
            int delta;
            if((delta = packed >> 11 & '\u001f') > 15) {
               delta -= 32;
            }

            // Rescales from 360 steps to 2048 steps per turn, truncating toward zero: 15 gives 85
            // and -16 gives -91.
            segmentDelta[segment] = (delta << 11) / 360;
            int angle;
            if((angle = packed >> 6 & '\u001f') > 15) {
               angle -= 32;
            }

            segmentAngles[segment] = (angle << 11) / 360;
            segmentFlags[segment] = (byte)(packed & 63);
         }

         // Map tiles only fill slots the level record left at 0, so the level's tile count must be
         // at least mapWidth.
         for(int tile = 0; tile < mapWidth; ++tile) {
            short value = (short)Resources.readShort();
            if(tileFlags[tile] == 0) {
               tileFlags[tile] = value;
            }

            // A top nibble of 4 marks a tile whose low 11 bits index effectBytes; that byte, read
            // unsigned, picks a hitbox entry that must exist. In modes 4 and 5 such tiles are
            // cleared unless that entry's frame set is 1.
            if((tileFlags[tile] & 0xf000) == 16384) {
               int effect = effectBytes[tileFlags[tile] & 2047] & 255;
               short spriteSet = hitboxes[effect][1];
               if((gameMode == 5 || gameMode == 4) && spriteSet != 1) {
                  tileFlags[tile] = 0;
               }
            }
         }

         collisionMap = new byte[mapWidth];

         for(int tile = 0; tile < mapWidth; ++tile) {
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
         Resources.close();
      } catch (Exception e) {
         // a level that fails to read keeps whatever was loaded so far
      }
   }

   /**
    * With loadFrames false this only marks in dirtyTiles the sprites each effect needs; with true
    * it builds each effect's frames into slot 10 + i and then releases the source sprites.
    */
   private static void prepareTiles(boolean loadFrames) {
      for(int i = 0; i < hitboxes.length; ++i) {
         if(hitboxes[i] != null) {
            short spriteIndex = hitboxes[i][0];
            short frameSet = hitboxes[i][1];
            if(loadFrames) {
               // Sprite 18 is built with step 1, every other sprite with step 4.
               int step = 4;
               if(spriteIndex == 18) {
                  step = 1;
               }

               buildSpriteFrames(10 + i, spriteIndex, frameSet, -1, -1, step);
            } else {
               markTile(spriteIndex);
            }

            short altSprite;
            if(hurtboxes[i] != null && (altSprite = hurtboxes[i][0]) >= 0 && !loadFrames) {
               markTile(altSprite);
            }
         }
      }

      // Sprites are released in a second pass, only after every effect has been built, because
      // several effects may name the same sprite index.
      if(loadFrames) {
         for(int i = 0; i < hitboxes.length; ++i) {
            if(hitboxes[i] != null) {
               clearSprite(hitboxes[i][0]);
            }

            Sprite sprite;
            // Hurtbox sprites stay loaded; each one is reduced to its prepared first frame.
            if(hurtboxes[i] != null && (sprite = sprites[hurtboxes[i][0]]).data != null) {
               sprite.prepareFrame(0, 0, -1, -1);
               sprite.finish();
            }
         }
      }

      // Requests collection of the sprites dropped above.
      System.gc();
   }

   /**
    * The background image is copied into backBuffer4, then released and collected before the row
    * images are allocated.
    */
   private static void buildFrame(int index) throws Exception {
      shiftPixels(background[index], backBuffer4, 0, 64, 0, 0, 64, 16);
      background[index] = null;
      System.gc();
      // colorC tints the wide rows and colorD the narrow ones.
      buildRowImages(backBuffer4, frameSprites[index], 22, 608, colorC, colorD, header[5], header[6], header[4]);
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

   private static void markTile(int index) {
      dirtyTiles[index] = true;
   }

   /**
    * Loads entry index from the open resource; with prepare set, every frame is prepared with the
    * given layer and tile index before finish.
    */
   private static Sprite loadSprite(int index, boolean prepare, int layer, int tileIndex) throws Exception {
      Sprite sprite;
      (sprite = new Sprite()).load(Resources.readEntry(index), 0, layer, tileIndex);
      if(prepare) {
         for(int frame = 0; frame < sprite.frameCount; ++frame) {
            sprite.prepareFrame(frame, layer, tileIndex, -1);
         }

         sprite.finish();
      }

      return sprite;
   }

   private static void initSprite(int index, boolean prepare) throws Exception {
      sprites[index] = loadSprite(index, prepare, 0, -1);
   }

   private static void clearSprite(int index) {
      sprites[index] = null;
   }
}
