import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable 
{
  static final int[][] trackTable;
  static final int presetCount;
  static final int[][] offsetTable;
  static final int[] colorTable;
  static boolean paused;
  static int frameCounter;
  static Graphics graphics;
  static int frameTime;
  static int difficulty;
  static boolean vibrationEnabled;
  static byte[] profileBytes;
  static int gameMode;
  static int[] raceStats;
  static String statusText;
  static byte[] cachedBytes;
  static byte[][][] bonusTable;
  static byte[] bonusPercent;
  static byte[][] actorRoutes;
  static byte[] activePreset;
  static boolean soundEnabled;
  static boolean musicEnabled;
  static int volume;
  static int raceCount;
  static byte[][] recordPlaces;
  static int[][] recordTimes;
  static int cash;
  static int bankTotal;
  static int totalPoints;
  static int earnings;
  static int nitroLevel;
  static int nitroRate;
  static int eventFlags;
  static Sprite[] sprites;
  static int[] pixelBuffer;
  static byte[][] frameOffsets;
  static Image[][] frameImages;
  static int popupIndex;
  static int[] popupRewards;
  static int[] popupTimers;
  static boolean[] popupFlags;
  static int comboTotal;
  static int comboTimer;
  static int comboCount;
  static Sprite[] fonts;
  static int finishProgress;
  static Actor player;
  static Actor currentTarget;
  static boolean raceFinished;
  static int finishTimer;
  static int[] maxSegmentHeights;
  static final byte[] numberBuffer;
  static int numberStart;
  static int numberEnd;
  static final int[] rewardValues;
  public static String playerName;
  static byte[][] unlockFlags;
  static byte[] extraFlags;
  static byte[] carFlags;
  static byte[][] carTuning;
  static int playTime;

  private static void computeMaxSegmentHeights() {
    for (int dimension = 1; dimension < 5; dimension++) 
      for (int carType = 0; carType < 9; carType++) {
        byte max = bonusTable[carType][0][dimension];

        // Row 0 seeds the maximum, so every car type needs at least one row.
        for (int i = 1; i < cachedBytes[carType]; i++) {
          if (max < bonusTable[carType][i][dimension]) {
            max = bonusTable[carType][i][dimension];
          }
        }

        // The maxima are added onto the existing values, and dimension 0 is never touched, so the
        // array must start at zero and this must run only once.
        maxSegmentHeights[dimension] += max;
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

  private static void loadPreset(int targetAnimIndex) {
    for (short idx = 0; idx < 9; idx = (short)(idx + 1)) {
      activePreset[idx] = actorRoutes[targetAnimIndex][idx];
    }
  }

  private static void applyStatsToCar(Actor a, int[] carStats) {
    for (int i = 0; i < 4; i++)
      a.gearSpeeds[i] = applyStat(a.gearSpeeds[i], 1, carStats);

    a.accelTime = applyStat(a.accelTime, 3, carStats);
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
    int[] direction = new int[4];

    sprites[spriteIndex].getFrameRect(direction, animation, 0, 0, 0);
    int x1 = direction[0], y1 = direction[1];
    int totalWidth = direction[2] - x1, totalHeight = direction[3] - y1;

    if (shadowSpriteIndex >= 0) {
      sprites[shadowSpriteIndex].getFrameRect(direction, shadowFrame, 0, 0, 0);

      // The shadow rectangle is moved by the sprite's top-left, and the bounds are grown to the
      // union of both rectangles.
      localTranslateX = x1;
      localTranslateY = y1;

      direction[0] += localTranslateX;
      direction[2] += localTranslateX;
      direction[1] += localTranslateY;
      direction[3] += localTranslateY;

      if (direction[0] < x1) {
        totalWidth += x1 - direction[0];
        x1 = direction[0];
      }
      if (direction[1] < y1) {
        totalHeight += y1 - direction[1];
        y1 = direction[1];
      }
      if (direction[2] > x1 + totalWidth) totalWidth = direction[2] - x1;
      if (direction[3] > y1 + totalHeight) totalHeight = direction[3] - y1;
    }

    // magenta background marks transparent pixels
    Image spriteImg = Image.createImage(totalWidth, totalHeight);
    Graphics g = spriteImg.getGraphics();
    g.getDisplayColor(0x00FF00FF);
    g.setColor(0x00FF00FF);
    g.fillRect(0, 0, totalWidth, totalHeight);

    if (shadowSpriteIndex >= 0) {
      sprites[shadowSpriteIndex].paintFrame(g, shadowFrame, -x1 + localTranslateX, -y1 + localTranslateY, 0);
    }

    sprites[spriteIndex].paintFrame(g, animation,  -x1, -y1, 0);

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

      // direction holds the shadow rectangle when a shadow was drawn, otherwise the sprite's own.
      // The scaled offset is cast to byte, so it must fit in -128..127.
      aroundPivotOffsets[frame << 1] = (byte)((direction[0] * scale) >> 12);
      aroundPivotOffsets[(frame << 1) + 1] = (byte)((direction[1] * scale) >> 12);

      for (int cy = 0; cy < scaledH; cy++) {
        for (int cx = 0; cx < scaledW; cx++) {
          // Each destination pixel is mapped back around the image centre to its nearest source
          // pixel, then clamped to the source bounds below.
          int scaledX = ((cx - (scaledW >> 1) << 12) / scale + (totalWidth >> 1)),
              scaledY = ((cy - (scaledH >> 1) << 12) / scale + (totalHeight >> 1));

          if (scaledX < 0) scaledX = 0;
          if (scaledX >= totalWidth) scaledX = totalWidth - 1;
          if (scaledY < 0) scaledY = 0;
          if (scaledY >= totalHeight) scaledY = totalHeight - 1;

          // pixelBuffer is indexed as a totalWidth by totalHeight grid, so it must hold at least
          // that many ints.
          int pixelData = pixelBuffer[scaledX + scaledY * totalWidth];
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
    graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.transforms[angle], screenOffsetX, screenOffsetY, 0);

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
      byte[] unit = Texts.getBytes(unitTextId);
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
            fonts[font].measureText(text, wordStart, pos);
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
          width += fonts[font].metrics[3];
          pos++;
          continue;
        }
        wordStart = pos;
        inWord = true;
        continue;
      }

      if (inWord) {
        fonts[font].measureText(text, wordStart, pos);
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
    fonts[font].drawString(graphics, Texts.getString(textId), x, y, anchor, false);
  }

  private static void drawStringIdWithFlag(int textId, int font, int x, int y, int anchor, boolean flag) {
    fonts[font].drawString(graphics, Texts.getString(textId), x, y, anchor, flag);
  }

  private static void drawString(String text, int font, int x, int y, int anchor) {
    fonts[font].drawString(graphics, text, x, y, anchor, false);
  }

  private static void drawStringWithFlag(String text, int font, int x, int y, int anchor, boolean flag) {
    fonts[font].drawString(graphics, text, x, y, anchor, flag);
  }

  private static void drawBytes(byte[] text, int font, int x, int y, int anchor) {
    try {
      fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, false);
    }
    catch (Exception ignored) {}
  }

  private static void drawBytesWithFlag(byte[] text, int font, int x, int y, int anchor, boolean flag) {
    try {
      fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, flag);
    }
    catch (Exception ignored) {}
  }

  private static int drawBytesBlock(byte[] text, int font, int x, int y, int anchor) {
    try {
      return fonts[font].drawTextBlock(graphics, new String(text, "UTF-8"), x, y, anchor);
    }
    catch (Exception ignored) {
      return 0;
    }
  }

  private static int drawStringBlock(String text, int font, int x, int y, int anchor) {
    return fonts[font].drawTextBlock(graphics, text, x, y, anchor);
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
    for (int i = 0; i < recordTimes.length; i++) {
      for (int j = 0; j < recordTimes[i].length; j++) {
        data[36 + (i * recordTimes[i].length + j) * 4] = (byte) (recordTimes[i][j] >>> 24);
        data[36 + (i * recordTimes[i].length + j) * 4 + 1] = (byte) (recordTimes[i][j] >>> 16);
        data[36 + (i * recordTimes[i].length + j) * 4 + 2] = (byte) (recordTimes[i][j] >>> 8);
        data[36 + (i * recordTimes[i].length + j) * 4 + 3] = (byte) (recordTimes[i][j] & 0xff);
      }
    }
    for (int i = 0; i < presetCount; i++) {
      System.arraycopy(actorRoutes[i], 0, data, 156 + i * 9, 9);
    }
    System.arraycopy(carFlags, 0, data, SaveLayout.carFlagsOffset, SaveLayout.carFlagsLength);
    for (int i = 0; i < 9; i++) {
      System.arraycopy(carTuning[i], 0, data, SaveLayout.carTuningOffset + i * 4, 4);
    }
    for (int i = 0; i < unlockFlags.length; i++) {
      System.arraycopy(unlockFlags[i], 0, data, SaveLayout.unlockFlagsOffset + i * unlockFlags[i].length, unlockFlags[i].length);
    }
    System.arraycopy(extraFlags, 0, data, SaveLayout.extraFlagsOffset, SaveLayout.extraFlagsLength);

    data[SaveLayout.playTimeOffset] = (byte) (playTime >>> 24);
    data[SaveLayout.playTimeOffset + 1] = (byte) (playTime >>> 16);
    data[SaveLayout.playTimeOffset + 2] = (byte) (playTime >>> 8);
    data[SaveLayout.playTimeOffset + 3] = (byte) (playTime & 0xff);
    data[SaveLayout.cashOffset] = (byte) (cash >>> 24);
    data[SaveLayout.cashOffset + 1] = (byte) (cash >>> 16);
    data[SaveLayout.cashOffset + 2] = (byte) (cash >>> 8);
    data[SaveLayout.cashOffset + 3] = (byte) (cash & 0xff);
    data[SaveLayout.bankOffset] = (byte) (bankTotal >>> 24);
    data[SaveLayout.bankOffset + 1] = (byte) (bankTotal >>> 16);
    data[SaveLayout.bankOffset + 2] = (byte) (bankTotal >>> 8);
    data[SaveLayout.bankOffset + 3] = (byte) (bankTotal & 0xff);
    data[SaveLayout.raceCountOffset] = (byte) (raceCount >>> 24);
    data[SaveLayout.raceCountOffset + 1] = (byte) (raceCount >>> 16);
    data[SaveLayout.raceCountOffset + 2] = (byte) (raceCount >>> 8);
    data[SaveLayout.raceCountOffset + 3] = (byte) (raceCount & 0xff);

    if (playerName != null && playerName.length() > 0) {
      // One length byte, followed by the name bytes.
      data[SaveLayout.nameOffset] = (byte) playerName.length();
      System.arraycopy(playerName.getBytes(), 0, data, SaveLayout.nameOffset + 1, playerName.length());
    }
    System.arraycopy(profileBytes, 0, data, SaveLayout.profileOffset, 6);

    // The single record always lives at id 1 and is overwritten once it exists.
    if (store.getNumRecords() > 0) {
      store.setRecord(1, data, 0, data.length);
      return true;
    }

    resetRecords();
    store.addRecord(data, 0, data.length);
    return false;
  }

  private static boolean loadRecords() throws Exception {
    RecordStore store = RecordStore.openRecordStore("Asphalt4", true);
    byte[] data = null;
    if (store.getNumRecords() > 0) {
      data = store.getRecord(1);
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
        for (int i = 0; i < recordTimes.length; i++) {
          for (int j = 0; j < recordTimes[i].length; j++) {
            // The & 0xff masks undo byte sign extension before the bytes are reassembled.
            recordTimes[i][j] = (data[36 + (i * recordTimes[i].length + j) * 4] & 0xff) << 24
                | (data[36 + (i * recordTimes[i].length + j) * 4 + 1] & 0xff) << 16
                | (data[36 + (i * recordTimes[i].length + j) * 4 + 2] & 0xff) << 8
                | data[36 + (i * recordTimes[i].length + j) * 4 + 3] & 0xff;
          }
        }
        for (int i = 0; i < presetCount; i++) {
          System.arraycopy(data, 156 + i * 9, actorRoutes[i], 0, 9);
        }
        System.arraycopy(data, SaveLayout.carFlagsOffset, carFlags, 0, SaveLayout.carFlagsLength);
        for (int i = 0; i < 9; i++) {
          System.arraycopy(data, SaveLayout.carTuningOffset + i * 4, carTuning[i], 0, 4);
        }
        for (int i = 0; i < unlockFlags.length; i++) {
          System.arraycopy(data, SaveLayout.unlockFlagsOffset + i * unlockFlags[i].length, unlockFlags[i], 0, unlockFlags[i].length);
        }
        System.arraycopy(data, SaveLayout.extraFlagsOffset, extraFlags, 0, SaveLayout.extraFlagsLength);

        playTime = (data[SaveLayout.playTimeOffset] & 0xff) << 24 | (data[SaveLayout.playTimeOffset + 1] & 0xff) << 16
            | (data[SaveLayout.playTimeOffset + 2] & 0xff) << 8 | data[SaveLayout.playTimeOffset + 3] & 0xff;
        cash = (data[SaveLayout.cashOffset] & 0xff) << 24 | (data[SaveLayout.cashOffset + 1] & 0xff) << 16
            | (data[SaveLayout.cashOffset + 2] & 0xff) << 8 | data[SaveLayout.cashOffset + 3] & 0xff;
        bankTotal = (data[SaveLayout.bankOffset] & 0xff) << 24 | (data[SaveLayout.bankOffset + 1] & 0xff) << 16
            | (data[SaveLayout.bankOffset + 2] & 0xff) << 8 | data[SaveLayout.bankOffset + 3] & 0xff;
        raceCount = (data[SaveLayout.raceCountOffset] & 0xff) << 24 | (data[SaveLayout.raceCountOffset + 1] & 0xff) << 16
            | (data[SaveLayout.raceCountOffset + 2] & 0xff) << 8 | data[SaveLayout.raceCountOffset + 3] & 0xff;

        byte nameLength = data[SaveLayout.nameOffset];
        byte[] nameBytes = new byte[nameLength];
        System.arraycopy(data, SaveLayout.nameOffset + 1, nameBytes, 0, nameLength);
        playerName = new String(nameBytes);
        System.arraycopy(data, SaveLayout.profileOffset, profileBytes, 0, 6);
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
        // -1 marks an empty slot. recordTimes is walked with recordPlaces' dimensions, so both
        // must share the same shape.
        recordPlaces[i][j] = -1;
        recordTimes[i][j] = -1;
      }
    }
    resetDefaults();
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
    totalPoints += points;
    // Nitro gain is scaled by nitroRate in 12-bit fixed point and capped at 4096.
    nitroLevel += nitroGain * nitroRate >> 12;
    if (nitroLevel > 4096) nitroLevel = 4096;

    eventFlags |= 0x80000;
    if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
      eventFlags |= 4;
    }

    if (gameMode == 4 && isPenalty) {
      // A penalty never takes earnings below zero.
      if (amount > earnings) amount = earnings;
      earnings -= amount;
      eventFlags |= 0x40;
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
        eventFlags |= 0x40;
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
        fonts[3].palette = 0;
        drawString(new StringBuffer().append("+").append(rewardValues[popupRewards[i]]).toString(), 3, x, y - rise, 17);
        // The timer may go below zero, which ends drawing.
        popupTimers[i] -= frameTime;
      }
    }
  }
}
