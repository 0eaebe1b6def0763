import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: shared static state and the step-by-step loading and unloading of the game stages.
public final class GameCanvas extends Canvas implements Runnable {
   static final int[][] gridTable;
   static final int[][] chapterInfo;
   static final int chapterCount;
   static final int[][] unitStats;
   static final int carCount;
   static final int[][] offsetTable;
   static final int[] valueTable;
   static boolean initialized;
   static Graphics graphics;
   static long lastTime;
   static byte[] recordData;
   static byte[] settingsData;
   static byte[] scoreData;
   static boolean running;
   static int frameCount;
   static int lastInput;
   static int keyState;
   static boolean repaintNeeded;
   static Graphics backBuffer;
   static Image backBuffer2;
   static Graphics savedGraphics;
   static int animOffset;
   static Sprite currentScreen;
   static Sprite nextScreen;
   static byte[][] imageData;
   static Image[] iconImages;
   static byte[] tileTypes;
   static int gameMode;
   static boolean soundEnabled;
   static int[] keyCodes;
   static String messageText;
   static String appVersion;
   static int menuIndex;
   static int menuCount;
   static int menuOffset;
   static boolean isPaused;
   static int countdown;
   static int[] costValues;
   static int[] costTable2;
   static byte[] cachedBytes;
   static int[][] costTable;
   static byte[][] pathTable;
   static byte[][][] bonusTable;
   static byte[] bonusPercent;
   static int[] actorOrder;
   static int[] actorState;
   static byte[][] actorRoutes;
   static byte[] activePreset;
   static int[][] actorPositions;
   static int[][] actorTargets;
   static byte[] actorKinds;
   static short[][] actorStats;
   static byte[] itemYPositions;
   static int[] itemValues;
   static byte itemCount;
   static byte[][][] curveData;
   static int[][][] sectionData;
   static int[] sectionOffsets;
   static int gold;
   static int maxBid;
   static Image bannerImage;
   static Sprite[] sprites;
   static byte[][] frameOffsets;
   static Image[][] frameImages;
   static int[][] frameColors;
   static Image logoImage2;
   static Graphics hudGraphics;
   static int[] popupValues;
   static int[] pendingUnits;
   static boolean[] popupIsBonus;
   static Sprite[] uiSprites;
   static Sprite activeScene;
   static short[] colorTable;
   static short[][] colorTables;
   /**
    * Current step of whichever loader is running. Each loader advances it by one per call until
    * its final case.
    */
   static int phaseIndex;
   /**
    * Also serves as the loop counter for loader steps that repeat over several calls. A step
    * resets it to 0 before the next repeating step uses it.
    */
   static int menuTimer;
   static int[] header;
   static int[] backBuffer4;
   static Image[] background;
   static Image nearSkyImage;
   static Image farSkyImage;
   static Image[][] frameSprites;
   static int colorK;
   static byte layerCount;
   static short[] spriteSpacing;
   static int[] segmentDelta;
   static int[] segmentAngles;
   static byte[] segmentFlags;
   static byte[] segmentCounts;
   static short[][][] animationFrames;
   static short[][] animationIndex;
   static int[] decorScale;
   static int[][] decorColors;
   static byte[] decorFlags;
   static short[][] hitboxes;
   static short[][] hurtboxes;
   static int[] effectOffsets;
   static int[] effectValues;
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
   static short[] actorSlotL;
   static Actor[][] actorPanels;
   static short[] actorSlotM;
   static Actor[][] actorPanelsAlt;
   static int[] menuSlotA;
   static int[] menuSlotB;
   static int[] menuSlotC;
   static int[] menuDataA;
   static short[] menuDataB;
   static short[] menuDataC;
   static int[] cacheA;
   static int[] cacheB;
   static int[] cacheC;
   static int playerSlot;
   static Actor player;
   static Actor bonusActor;
   static Actor bonusItems;
   static Actor backdrop;
   static Actor activeActor;
   static Actor buttonExtra;
   static Actor[] entities;
   static boolean[] neededSprites;
   static int[] indexTable;
   static short[] orderTable;
   static byte[][] cellFlags;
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
            Resources.loadText(0, animOffset);
            Resources.closePack();
            break;
         case 3:
            saveGame();
            if (backBuffer2 == null) {
               backBuffer2 = Image.createImage(240, 304);
               backBuffer = backBuffer2.getGraphics();
            }
            actorPositions = new int[carCount][9];
            actorTargets = new int[carCount][];
            actorKinds = new byte[carCount];
            actorStats = new short[carCount][6];
            activePreset = new byte[9];
            actorState = new int[5];
            sectionOffsets = new int[carCount];
            Resources.openPack("/7");
            menuTimer = 0;
            break;
         case 4:
            // Loops over the cars one per call. Decrementing phaseIndex cancels the increment at
            // the end, so case 4 runs again until menuTimer reaches carCount. Pack "/7", opened in
            // case 3, stays open across those calls and is closed only after the last one.
            if (menuTimer < carCount) {
               readTileSet(menuTimer);
               phaseIndex--;
               menuTimer++;
               break;
            }
            Resources.closePack();
            break;
         case 5:
            Resources.openPack("/4");
            break;
         case 6:
            currentScreen = new Sprite();
            currentScreen = loadSprite(25, false, 0, -1);

            currentScreen.prepare(1, 0, -1, -1);

            currentScreen.currentPalette = 0;

            pushGraphics();
            currentScreen.draw(graphics, 0, 120, 120, 0);

            popGraphics();
            currentScreen.finish();

            System.gc();
            break;
         case 7:
            nextScreen = loadSprite(26, false, 0, -1);

            nextScreen.prepare(0, 0, -1, -1);
            nextScreen.finish();
            break;
         case 8:
            imageData = new byte[6][];
            for (int idx = 0; idx < 6; idx++) {
               imageData[idx] = Resources.readData(27 + idx);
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
                  // This local shadows the static graphics field for the rest of the block.
                  Graphics graphics;
                  (graphics = iconImages[idx].getGraphics()).drawImage(image, 0, 0, 0);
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
            // The old sprite is dropped and a collection requested before loadLayer, so the old
            // one need not stay in memory while the new one loads.
            uiSprites[0] = null;
            System.gc();
            loadLayer(0, 0);
            uiSprites[0].prepare(1, 0, -1, -1);

            uiSprites[0].prepare(0, 0, -1, -1);

            uiSprites[0].prepare(2, 0, -1, -1);

            uiSprites[0].finish();
            break;
         case 11:
            uiSprites[1] = null;
            System.gc();
            loadLayer(1, 1);
            uiSprites[1].prepare(1, 0, -1, -1);

            uiSprites[1].prepare(0, 0, -1, -1);

            uiSprites[1].prepare(2, 0, -1, -1);

            uiSprites[1].prepare(3, 0, -1, -1);

            uiSprites[1].prepare(4, 0, -1, -1);

            uiSprites[1].finish();
            break;
         case 12:
            uiSprites[2] = null;
            System.gc();
            loadLayer(2, 2);
            uiSprites[2].prepare(1, 0, -1, -1);

            uiSprites[2].prepare(0, 0, -1, -1);

            uiSprites[2].prepare(2, 0, -1, -1);

            uiSprites[2].finish();
            break;
         case 13:
            loadLayer(3, 3);
            uiSprites[3].prepare(0, 0, -1, -1);

            uiSprites[3].prepare(1, 0, -1, -1);

            uiSprites[3].finish();
            break;
         case 14:
            // menuTimer starts at 0 here for the per-car loop in case 16. Case 15 has no entry and
            // simply passes through.
            menuTimer = 0;
            sprites[9] = loadSprite(9, false, 8, 21);
            break;
         case 16:
            if (menuTimer < carCount) {
               // A kind of -1 means no sprite is loaded for that car, but the slot still counts
               // toward carCount.
               if (actorKinds[menuTimer] != -1) {
                  initSprite(actorKinds[menuTimer], false);
               }
               phaseIndex--;
               menuTimer++;
               break;
            }
            menuTimer = 0;
            break;
         case 17:
            // Loads GameData.extraSpriteCount sprites, one per call, starting at index 24.
            if (menuTimer < GameData.extraSpriteCount) {
               initSprite(24 + menuTimer, false);
               menuTimer++;
               phaseIndex--;
               break;
            }
            menuTimer = 0;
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
            if (menuTimer < carCount) {
               initSprite(unitStats[menuTimer][2], false);
               menuTimer++;
               phaseIndex--;
               break;
            }
            // After the per-car loop, the sprite for the unit in tileTypes[0] is ensured with that
            // unit's first route entry.
            byte unit;
            ensureSprite(unit = tileTypes[0], actorRoutes[unit][0]);
            menuTimer = 0;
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
            readTable(5);
            // Starts at 0, so negative entries never raise the size.
            byte largest = 0;
            for (int idx = 0; idx < 9; idx++) {
               if (largest < cachedBytes[idx]) {
                  largest = cachedBytes[idx];
               }
            }
            // The item arrays must fit the largest of these counts, with a floor of 9. For
            // example, largest 6, carCount 8 and chapterCount 12 gives 12.
            int size = Math.max(Math.max(Math.max(largest, carCount), chapterCount), 9);
            itemYPositions = new byte[size];
            itemCount = 0;
            itemValues = new int[size];
            Resources.closePack();
            break;
         }
         case 32: {
            curveData = new byte[chapterCount][][];
            sectionData = new int[chapterCount][][];
            Resources.openPack("/2");
            for (int chapter = 0; chapter < chapterCount; chapter++) {
               Resources.openEntry(chapterInfo[chapter][0]);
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

            Resources.loadBank(0);

            Resources.loadBank(1);
            Resources.loadBank(7);

            Resources.closePack();
            break;
         case 34:
            // Banks 0 and 1 were loaded in case 33; lastInput decides which of them is selected.
            Resources.selectBank(lastInput == 35 ? 1 : 0, 0);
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
    * Releases what runLoadStep built. The sprite at GameData.modeTable[mode][1] is kept, and a
    * negative tileTypes[4] maps to mode 1. The same rule appears in runSecondaryLoadStep and
    * releaseResources, so all three agree on which sprite survives.
    */
   private static void unloadStage() throws Exception {
      backBuffer2 = null;
      backBuffer = null;
      byte mode = tileTypes[4] < 0 ? (byte) 1 : tileTypes[4];
      int keepIndex = GameData.modeTable[mode][1];
      for (int idx = 0; idx < 43; idx++) {
         if (idx != keepIndex) clearSprite(idx);
      }
      // Playback on channel 0 is stopped and reset before banks 0, 1 and 7, which case 33 loaded,
      // are unloaded.
      Resources.stopChannel(0);
      Resources.resetChannel(0);
      Resources.unloadBank(0);
      Resources.unloadBank(1);
      Resources.unloadBank(7);
      bonusPercent = null;
      costValues = null;
      costTable2 = null;
      cachedBytes = null;
      costTable = (int[][]) null;
      pathTable = (byte[][]) null;
      bonusTable = (byte[][][]) null;
      actorState = null;
      actorPositions = (int[][]) null;
      activePreset = null;
      itemYPositions = null;
      curveData = (byte[][][]) null;
      sectionData = (int[][][]) null;
      sectionOffsets = null;
      clearLayers();
      Resources.clearCache();
      if (imageData != null) {
         for (int idx = 0; idx < imageData.length; idx++) {
            imageData[idx] = null;
         }
         imageData = (byte[][]) null;
      }
      iconImages = null;
      appVersion = null;
      nextScreen = null;
   }

   // Performs one loading step per call; returns true once every step is done.
   private static boolean runSecondaryLoadStep() throws Exception {
      System.gc();
      switch (phaseIndex) {
         case 1:
            saveGame();
            neededSprites = new boolean[43];
            Resources.openPack("/3");
            Resources.loadText(1, animOffset);
            slotTable = new int[10][3];
            break;
         case 2:
            Resources.openPack("/6");
            // The bank index depends on tileTypes[5], and releaseResources unloads 2 +
            // tileTypes[5]. tileTypes[5] must not change between loading and release, or a
            // different bank is freed.
            Resources.loadBank(2 + tileTypes[5]);

            Resources.loadBank(5);

            Resources.loadBank(6);
            Resources.loadBank(7);

            Resources.selectBank(2 + tileTypes[5], 0);

            actorSlotA = new int[8];
            actorSlotB = new int[9];
            actorSlotC = new int[9];
            actorSlotD = new int[9];
            actorSlotE = new int[8];
            actorSlotF = new int[8];
            actorSlotG = new int[8];
            actorSlotH = new int[9];
            actorSlotI = new int[8];
            actorSlotJ = new int[9];
            actorSlotK = new int[9];
            actorSlotL = new short[8];
            actorPanels = new Actor[8][10];
            actorSlotM = new short[8];
            actorPanelsAlt = new Actor[8][10];
            menuSlotA = new int[9];
            menuSlotB = new int[9];
            menuSlotC = new int[9];
            bannerImage = Image.createImage(120, 100);
            break;
         case 3:
            // When paused, the chapter comes from countdown and 0 is passed instead of
            // tileTypes[2]. Otherwise tileTypes[1] picks the chapter and tileTypes[2] is passed.
            if (isPaused) {
               loadLevel(chapterInfo[countdown][0], 0);
               break;
            }
            loadLevel(chapterInfo[tileTypes[1]][0], tileTypes[2]);
            break;
         case 5:
            Resources.openPack("/4");
            nearSkyImage = Resources.loadImage(header[0]);
            farSkyImage = Resources.loadImage(header[1]);
            // Scratch buffer for building the backgrounds; it is freed in case 8 once both are
            // built.
            backBuffer4 = new int[1024];
            background = new Image[2];
            frameSprites = new Image[2][74];
            menuTimer = 0;
            break;
         case 6:
            // Loads header[2] and header[3] over two calls.
            background[menuTimer] = Resources.loadImage(header[2 + menuTimer]);
            menuTimer++;
            if (menuTimer < 2) {
               phaseIndex--;
               break;
            }
            menuTimer = 0;
            break;
         case 7:
            // Builds background 0 and then background 1. menuTimer is left at 2 until case 13
            // resets it.
            buildBackground(menuTimer++);
            if (menuTimer < 2) {
               phaseIndex--;
            }
            break;
         case 8:
            spriteSpacing = new short[74];
            for (int idx = 0; idx < 74; idx++) {
               if (frameSprites[0][idx] != null) {
                  // Width per layer; for example, a 96-pixel frame with layerCount 4 gives 24.
                  // layerCount must be nonzero or the integer division throws. Frames left null
                  // keep a spacing of 0.
                  spriteSpacing[idx] = (short) (frameSprites[0][idx].getWidth()
                        / layerCount);
               }
            }
            // Cases 5 and 6 have used every header entry, so header is dropped here.
            header = null;
            backBuffer4 = null;
            System.gc();
            break;
         case 9:
            Resources.closePack();
            break;
         case 10:
            prepareTiles(false);
            break;
         case 11:
            markTile(6);
            markTile(8);
            markTile(7);
            break;
         case 12:
            markTile(22);
            markTile(41);
            markTile(23);
            break;
         case 13:
            player = new Actor(0);
            playerSlot = readLevelData(unitStats[tileTypes[0]][0], player);
            markTile(playerSlot);
            // Sprite 9 is needed only when the player is not standalone; in the standalone case
            // case 18 skips case 19, the only step here that reads sprites[9].
            if (!player.standalone) {
               markTile(9);
            }
            entities = new Actor[2];
            for (int idx = 0; idx < 2; idx++) {
               entities[idx] = new Actor(4);
            }

            // In game modes 2 and 3, bonusActor, activeActor, bonusItems and buttonExtra are never
            // created and stay null. Later steps repeat the same mode test, and releaseResources
            // checks each one for null.
            if (gameMode != 2 &&
                  gameMode != 3) {
               markTile(5);
               bonusActor = new Actor(2);
               bonusActor.params = new short[12];
               bonusActor.params[6] = 120;
               bonusActor.params[9] = 200;
            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               int zero = 0;
               activeActor = new Actor(1);
               activeActor.copyFrom(player);
               // Integer halving truncates, so 7 becomes 3.
               activeActor.params[9] /= 2;
            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               bonusItems = new Actor(3);
               readLevelData(7, bonusItems);
               bonusItems.params[9] /= 2;
               markTile(10);
            }
            backdrop = new Actor(5);
            markTile(4);
            if (gameMode != 2 &&
                  gameMode != 3) {
               buttonExtra = new Actor(6);
               buttonExtra.params = new short[12];
               buttonExtra.params[6] = 200;
               buttonExtra.params[9] = 200;
               markTile(19);
            }
            System.gc();
            if (gameMode != 2 &&
                  gameMode != 3) {
               markTile(19);
            }
            markTile(3);
            menuTimer = 0;
            Resources.openPack("/5");
            break;
         case 14:
            // skip sprites that were not marked as needed
            while (menuTimer < 43 && !neededSprites[menuTimer]) {
               menuTimer++;
            }
            // Loads the next flagged sprite on each call. After the last one it closes pack "/5",
            // which case 13 opened.
            if (menuTimer < 43) {
               initSprite(menuTimer, false);
               menuTimer++;
               phaseIndex--;
               break;
            }
            menuTimer = 0;
            Resources.closePack();
            break;
         case 15:
            // Every entry in the first color set of sprites[7] with a nonzero alpha byte becomes
            // colorK. This runs before prepare so the prepared images use the new color. Fully
            // transparent entries are left alone.
            for (int idx = 0; idx < sprites[7].colors[0].length; idx++) {
               if ((sprites[7].colors[0][idx] & 0xFF000000) !=
                     0) {
                  sprites[7].colors[0][idx] = colorK;
               }

            }
            if (gameMode != 2 &&
                  gameMode != 3) {
               sprites[10].prepare(0, 0, -1, -1);

               sprites[10].finish();
            }
            sprites[6].prepare(0, 0, -1, -1);

            sprites[6].finish();
            sprites[8].prepare(0, 0, -1, -1);

            sprites[8].finish();
            sprites[7].prepare(0, 0, -1, -1);

            sprites[7].finish();
            break;
         case 16: {
            sprites[4].prepare(0, 0, -1, -1);

            sprites[4].finish();
            sprites[22].prepare(0, 0, -1, -1);

            sprites[22].finish();
            sprites[41].prepare(0, 0, -1, -1);

            sprites[41].finish();
            sprites[23].prepare(0, 0, -1, -1);

            sprites[23].finish();

            // Same mode rule as unloadStage and releaseResources; this is the sprite those methods
            // keep.
            byte mode = tileTypes[4] < 0 ? (byte) 1 : tileTypes[4];
            int keepIndex = GameData.modeTable[mode][1];
            sprites[keepIndex].prepare(0, 0, -1, -1);

            sprites[keepIndex].finish();
            break;
         }
         case 17:
            uiSprites[3] = sprites[3];

            uiSprites[3].palette = colorTable;

            uiSprites[3].paletteSet = colorTables[3];

            uiSprites[3].prepare(0, 0, -1, -1);

            uiSprites[3].prepare(1, 0, -1, -1);

            activeScene = sprites[22];
            // These static references are cleared again in releaseResources.
            Actor.sceneSprite = sprites[playerSlot];
            Actor.titleSprite = sprites[10];
            Actor.optionSprite = sprites[6];
            Actor.soundSprite = sprites[8];
            Actor.helpSprite = sprites[7];
            Actor.exitSprite = sprites[4];
            break;
         case 18:
            if (gameMode != 2 &&
                  gameMode != 3) {
               int pick;
               // pick a random variant that differs from the current route
               if ((pick = Resources.randomInt(0, player.variantCount)) == actorRoutes[tileTypes[0]][0]) {
                  // With variantCount 1 the wrap yields 0 again, so the pick can still equal the
                  // route.
                  pick = (pick + 1) % player.variantCount;
               }
               sprites[playerSlot].currentPalette = pick;
               int bodyFrame = sprites[playerSlot].frameAt(2, 0);
               buildSpriteFrames(0, playerSlot, bodyFrame, -1, -1, 4);
               int headFrame = sprites[playerSlot].frameAt(1, 0);
               if (player.standalone) {
                  buildSpriteFrames(1, playerSlot, headFrame, -1, -1, 1);
               } else {
                  sprites[9].currentPalette = 0;

                  buildSpriteFrames(1, playerSlot, headFrame, 9,
                        sprites[9].frameAt(player.params[10], 0), 1);
               }
            }
            // Standalone players skip case 19. The extra increment plus the normal one moves
            // phaseIndex from 18 straight to 20, and case 19 is the step that uses sprites[9].
            if (player.standalone) {
               phaseIndex++;
               break;
            }
            menuTimer = 0;
            break;
         case 19: {
            Sprite sprite = sprites[9];
            byte route = actorRoutes[tileTypes[0]][1];
            // Two passes over two calls: the first uses params[10], the second params[11].
            short valueKey = menuTimer == 0 ? player.params[10] :
                  player.params[11];
            for (int step = 0; step < sprite.sequenceLength(valueKey); step++) {
               int group = sprite.frameAt(valueKey, step);
               for (int member = 0; member < sprite.partCount(group); member++) {
                  int slotId = sprite.partAt(group, member);
                  sprite.prepare(route,
                        slotId, slotId, -1);
               }
            }
            menuTimer++;
            if (menuTimer < 2) {
               phaseIndex--;
               break;
            }
            sprite.finish();
            sprite.currentPalette = route;

            Actor.playerSprite = sprite;
            // sprites[9] is cleared right after Actor.playerSprite takes the reference.
            clearSprite(9);
            break;
         }
         case 20: {
            Sprite sprite = sprites[playerSlot];
            byte route = actorRoutes[tileTypes[0]][0];
            sprite.currentPalette = route;

            sprite.prepare(route,
                  0, -1, -1);

            sprite.finish();
            break;
         }
         case 22:
            if (gameMode != 2 &&
                  gameMode != 3) {
               buildSpriteFrames(3, 5, 2, -1, -1, 3);
               buildSpriteFrames(2, 5, 1, -1, -1, 3);
               // Runs only in modes other than 2 and 3, matching where case 13 calls markTile(5).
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
               (sprite = sprites[19]).prepare(0, 0, -1, -1);

               sprite.finish();
               buildSpriteFrames(4, 19, 0, -1, -1, 3);
               // Only rows 3 and 4 of the current palette are kept. For example, with imageCount
               // 7, rows 0, 1, 2, 5 and 6 are set to null.
               for (int row = 0; row < sprite.imageCount; row++) {
                  if (row < 3 || row > 4) {
                     sprite.images[sprite.currentPalette][row] =
                           null;
                  }
               }
            }
            break;
         case 25:
            applyStatsToCar(player, actorOrder);
            break;
         case 26:
            logoImage2 = Image.createImage(191, 26);
            hudGraphics = logoImage2.getGraphics();

            popupValues = new int[1];
            pendingUnits = new int[1];
            popupIsBonus = new boolean[1];

            resetLevel();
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
      Resources.stopChannel(0);
      Resources.resetChannel(0);
      // Must use the same tileTypes[5] as case 2 of runSecondaryLoadStep.
      Resources.unloadBank(2 + tileTypes[5]);
      Resources.unloadBank(5);
      Resources.unloadBank(6);
      Resources.unloadBank(7);

      actorSlotA = null;
      actorSlotB = null;
      actorSlotC = null;
      actorSlotD = null;
      actorSlotE = null;
      actorSlotF = null;
      actorSlotG = null;
      actorSlotH = null;
      actorSlotI = null;
      actorSlotJ = null;
      actorSlotK = null;
      actorSlotL = null;
      actorSlotM = null;
      indexTable = null;
      if (actorPanels != null) {
         for (int idx = 0; idx < actorPanels.length; idx++) {
            actorPanels[idx] = null;
         }
         actorPanels = (Actor[][]) null;
      }
      if (actorPanelsAlt != null) {
         for (int idx = 0; idx < actorPanelsAlt.length; idx++) {
            actorPanelsAlt[idx] = null;
         }
         actorPanelsAlt = (Actor[][]) null;
      }
      menuSlotA = null;
      menuSlotB = null;
      menuSlotC = null;
      nearSkyImage = null;
      farSkyImage = null;
      segmentDelta = null;
      segmentAngles = null;
      segmentFlags = null;
      menuDataA = null;
      menuDataB = null;
      menuDataC = null;
      effectOffsets = null;
      effectValues = null;
      spriteSpacing = null;
      if (hitboxes != null) {
         for (int idx = 0; idx < hitboxes.length; idx++) {
            hitboxes[idx] = null;
         }
         hitboxes = (short[][]) null;
      }
      if (hurtboxes != null) {
         for (int idx = 0; idx < hurtboxes.length; idx++) {
            hurtboxes[idx] = null;
         }
         hurtboxes = (short[][]) null;
      }
      effectBytes = null;
      groupValues = null;
      tileFlags = null;
      collisionMap = null;
      if (frameSprites != null) {
         for (int idx = 0; idx < frameSprites.length; idx++) {
            if (frameSprites[idx] != null) {
               for (int sub = 0; sub < frameSprites[idx].length;
                    sub++) {
                  frameSprites[idx][sub] = null;
               }
            }
            frameSprites[idx] = null;
         }
         frameSprites = (Image[][]) null;
      }
      segmentCounts = null;
      animationIndex = (short[][]) null;
      if (animationFrames != null) {
         for (int idx = 0; idx < animationFrames.length; idx++) {
            if (animationFrames[idx] != null) {
               for (int sub = 0; sub < animationFrames[idx].length;
                    sub++) {
                  animationFrames[idx][sub] = null;
               }
               animationFrames[idx] =
                     (short[][]) null;
            }
         }
         animationFrames = (short[][][]) null;
      }
      cacheA = null;
      cacheB = null;
      cacheC = null;
      Actor.sceneSprite = null;
      Actor.playerSprite = null;
      Actor.titleSprite = null;
      Actor.optionSprite = null;
      Actor.soundSprite = null;
      Actor.helpSprite = null;
      Actor.exitSprite = null;
      activeScene = null;
      if (player != null) {
         player.release();
         player = null;
      }
      if (buttonExtra != null) {
         buttonExtra.release();
         buttonExtra = null;
      }
      if (backdrop != null) {
         backdrop.release();
         backdrop = null;
      }
      if (bonusItems != null) {
         bonusItems.release();
         bonusItems = null;
      }
      if (bonusActor != null) {
         bonusActor.release();
         bonusActor = null;
      }
      if (activeActor != null) {
         activeActor.release();
         activeActor = null;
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
      if (Actor.actorCells != null) {
         for (int idx = 0; idx < Actor.actorCells.length; idx++) {
            Actor.actorCells[idx] = null;
         }
         Actor.actorCells = (int[][]) null;
      }
      popupValues = null;
      pendingUnits = null;
      popupIsBonus = null;
      if (frameOffsets != null) {
         for (int idx = 0; idx < frameOffsets.length; idx++) {
            frameOffsets[idx] =
                  null;
         }
         frameOffsets = (byte[][]) null;
      }
      if (frameImages != null) {
         for (int idx = 0; idx < frameImages.length; idx++) {
            frameImages[idx] = null;
         }
         frameImages = (Image[][]) null;
      }
      if (frameColors != null) {
         for (int idx = 0; idx < frameColors.length; idx++) {
            frameColors[idx] = null;
         }
         frameColors = (int[][]) null;
      }
      logoImage2 = null;
      hudGraphics = null;
      Actor.scratchData = null;
      Actor.statusCache = null;
      Resources.clearCache();
      // Same keepIndex rule as unloadStage, so this sprite survives both unloads.
      byte mode = tileTypes[4] < 0 ? (byte) 1 : tileTypes[4];
      int keepIndex = GameData.modeTable[mode][1];
      for (int idx = 0; idx < 43; idx++) {
         if (idx != keepIndex) clearSprite(idx);
      }
      decorScale = null;
      decorFlags = null;
      decorColors = (int[][]) null;
      Actor.cellData = (byte[][]) null;

      clearLayers();
      System.gc();
   }

}
