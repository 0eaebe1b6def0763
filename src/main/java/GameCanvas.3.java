import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  static final int[][] dataTable;

  static final int[][] modelRecords;

  static Graphics graphics;

  static long timestamp;

  static byte[] settings;

  static int gameMode;

  static int[][] colourMasks;

  static int[][] modelColours;

  static byte[] modelFlags;

  static short[][] modelDimensions;

  static int[] modelIds;

  static int impactScore;

  static int impactForce;

  static int messageTimer;

  static int messageId;

  static int remainingDistance;

  static int eventFlags;

  static int boostTimer;

  static boolean boostActive;

  static int boostLevel;

  static Sprite[] sprites;

  static int hitCounter;

  static int flashTimer;

  static boolean flashActive;

  static short[] paletteMap;

  static short[][] spritePalettes;

  static int boostCounter;

  static int trackLength;

  static boolean pendingFinishFlag;

  static Actor player;

  static boolean finishFlag;

  static Actor firstRival;

  static Actor secondRival;

  static Actor thirdRival;

  static int finishOffset;

  static int lapCount;

  static boolean heavyImpact;

  static int lastImpactScore;

  static int firstSpawnTimer;

  static int secondSpawnTimer;

  static final int[] paletteIndices;

  static void handleEvent(int eventId) {
    boolean sideHit;
    int scoreGain;
    int shakeGain;
    int force;
    int firstSound;
    int secondSound;
    boolean heavy;
    switch (eventId) {
      case 0:
        sideHit = false;
        scoreGain = 2;
        shakeGain = 2;
        force = 10;
        firstSound = 5;
        secondSound = 6;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 1:
        sideHit = false;
        scoreGain = 3;
        shakeGain = 3;
        force = 20;
        firstSound = 7;
        secondSound = 8;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 2:
        sideHit = true;
        scoreGain = 1;
        shakeGain = 2;
        force = 25;
        firstSound = 13;
        secondSound = -1;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 3:
        // Event 3 has no effect below this speed.
        if (player.speed > 227555) {
          sideHit = false;
          scoreGain = 3;
          shakeGain = 3;
          force = 512;
          firstSound = 11;
          secondSound = 12;
          heavy = false;
          applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        }
        break;
      case 4:
        sideHit = false;
        scoreGain = 3;
        shakeGain = 1;
        force = 16;
        firstSound = 9;
        secondSound = 10;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 5:
        if (gameMode != 4 && player.speed > 170666) {
          // 0..4096 ratio of how far the speed lies between the two thresholds
          int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
          // The ratio is clamped again before use. At ratio 2048: boostLevel 4 + 3 = 7, shake 2 +
          // 4 = 6, force 512 + 256 = 768; at 4096 they reach 10, 10 and 1024.
          boostLevel = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
          applyImpact(true, boostLevel, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
              512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
          boostActive = true;
          boostCounter = 0;
          boostTimer = 16384;
          playSound(49);
        }
        break;
      case 6:
        sideHit = true;
        scoreGain = 4;
        shakeGain = 2;
        force = 85;
        firstSound = 3;
        secondSound = 4;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 7:
      case 12:
        sideHit = true;
        scoreGain = 3;
        shakeGain = 5;
        force = 51;
        firstSound = 3;
        secondSound = 4;
        heavy = false;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 8:
      case 10:
      case 14:
        // Event 14 is the only one in this group without a side hit.
        sideHit = eventId != 14;
        scoreGain = 5;
        shakeGain = 5;
        force = 256;
        firstSound = 3;
        secondSound = 4;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 11:
        sideHit = true;
        scoreGain = 5;
        shakeGain = 5;
        force = 256;
        firstSound = 3;
        secondSound = 4;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 13:
        sideHit = true;
        scoreGain = 5;
        shakeGain = 5;
        force = 256;
        firstSound = 3;
        secondSound = 4;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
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
      // Event 20 adds the heavyImpact flag, then applies the same impact as event 16.
      case 20:
        heavyImpact = true;
        // falls through
      case 16:
        sideHit = false;
        scoreGain = 8;
        shakeGain = 15;
        force = 1536;
        firstSound = 1;
        secondSound = 2;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 17:
        sideHit = true;
        scoreGain = 9;
        shakeGain = 20;
        force = 2048;
        firstSound = 1;
        secondSound = 2;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 18:
        sideHit = false;
        scoreGain = 9;
        shakeGain = 20;
        force = 1536;
        firstSound = 1;
        secondSound = 2;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      case 19:
        sideHit = true;
        scoreGain = 8;
        shakeGain = 15;
        force = 768;
        firstSound = 1;
        secondSound = 2;
        heavy = true;
        applyImpact(sideHit, scoreGain, shakeGain, force, firstSound, secondSound, heavy);
        break;
      default:
        break;
    }
    // The caps run after every event, including those that did not add anything.
    if (impactScore > 250) {
      impactScore = 250;
    }
    if (impactForce > 4096) {
      impactForce = 4096;
    }
    // A new message replaces one still showing only if its id is not lower. Ids are eventId + 74.
    // Modes 2 and 3 never start a message.
    if ((messageTimer <= 0 || eventId + 74 >= messageId) && gameMode != 3 && gameMode != 2) {
      // Bit 0x80 marks that a message still showing was overwritten.
      if (messageTimer > 0) {
        eventFlags |= 0x80;
      }
      eventFlags |= 1;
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
    eventFlags |= 0x10;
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
      // Outside mode 4, kind 3 gives 9 or 8 depending on player level, and other kinds give 10.
      // Event 9 has no case in handleEvent, so it only raises the message.
      eventId = gameMode == 4 ? actor.subType == 0 ? 14 : 13 : kind == 3 ? player.level > 1 ? 9 : 8 : 10;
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
      byte multiplier = settings[3];
      if (!firstRival.active) {
        firstSpawnTimer += delta;
        if (firstSpawnTimer >= 20480) {
          Actor.spawnFirst();
          firstSpawnTimer = 0;
        }
      }
      if (!secondRival.active) {
        // settings[3] speeds up this timer. With a value of 1 it grows twice as fast and reaches
        // 40960 in half the time.
        secondSpawnTimer += delta * (multiplier + 1);
        if (secondSpawnTimer >= 40960) {
          Actor.spawnSecond();
          secondSpawnTimer = 0;
        }
      }
      // From lap 2 onward, with the third rival gone, the pending finish flag is copied over.
      if (player.lap >= 2 && !thirdRival.active) {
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
        Actor.spawnFirst();
      }
      if (impactScore >= 172 && lastImpactScore < 172) {
        Actor.spawnThird();
      }
      if (impactScore >= 210) {
        int timer;
        // Once full, the timer stops growing. The spawn is held back during the last 20 units of
        // the final lap.
        if (secondSpawnTimer >= 20480) {
          if (player.lap < lapCount || player.progress <= trackLength - 20) {
            Actor.spawnSecond();
            timer = 0;
            secondSpawnTimer = timer;
          }
        } else {
          timer = secondSpawnTimer + delta;
          secondSpawnTimer = timer;
        }
      }
      if (impactScore >= 250 && gameMode != 2 && gameMode != 3) {
        int timer;
        // The timer stays at 0 while the first rival is active, so the countdown only starts after
        // it leaves.
        if (firstRival.active) {
          timer = 0;
        } else if (firstSpawnTimer >= 40960) {
          Actor.spawnFirst();
          timer = 0;
        } else {
          timer = firstSpawnTimer + delta;
        }
        firstSpawnTimer = timer;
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
      Resources.open("/7");
      Resources.seek(index);
      actor.setup(0, 0, 0, 0);
      modelId = Resources.readByte();
      actor.special = Resources.readByte() != 0;
      actor.topSpeed = Resources.readShort() << 12;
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
      int rawFirst;
      // Example: raw 50 gives (500 << 12) / 1000 = 2048, which is half of 4096.
      int first = ((rawFirst = Resources.readByte()) * 10 << 12) / 1000;
      actor.stats[0] = (short) first;
      int rawSecond;
      int second = ((rawSecond = Resources.readByte()) * 10 << 12) / 1000;
      actor.stats[1] = (short) second;
      actor.stats[2] = (short) (Resources.readByte() * 100);
      // Health starts at stats[2]. stats[3] is not set here.
      actor.health = actor.stats[2];
      actor.stats[4] = (short) Resources.readByte();
      actor.stats[5] = (short) Resources.readByte();
      actor.stats[6] = (short) Resources.readByte();
      actor.stats[7] = (short) Resources.readByte();
      actor.stats[8] = (short) Resources.readByte();
      int rawNinth = Resources.readByte();
      actor.stats[9] = (short) (rawNinth * 10);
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
            Resources.read(Actor.colourTriples[set], 0, count * 3);
          }
        }
      } else {
        // other actors skip the colour sets
        for (int set = 0; set < 6; set++) {
          int count;
          Resources.skip((count = Resources.readByte()) * 3);
        }
      }
      actor.paletteIndex = (byte) Resources.readByte();
    } catch (Exception e) {}
    return modelId;
  }

  private static void loadModel(int index) throws Exception {
    Resources.seek(modelRecords[index][0]);
    modelIds[index] = Resources.readByte();
    // These 13 bytes plus 2 * stepCount + 11 match the field sizes loadActor reads between the
    // model id and the colour sets.
    Resources.skip(13);
    Resources.skip(2 * Resources.readByte() + 11);
    for (int set = 0; set < 6; set++) {
      int count;
      Resources.skip((count = Resources.readByte()) * 3);
    }
    int colourCount = Resources.readByte();
    modelColours[index] = new int[colourCount];
    for (int c = 0; c < colourCount; c++) {
      // The alpha channel is forced opaque.
      modelColours[index][c] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
    }
    modelFlags[index] = (byte) Resources.readByte();
    modelDimensions[index][0] = (short) Resources.readShort();
    modelDimensions[index][1] = (short) Resources.readShort();
    modelDimensions[index][2] = (short) Resources.readByte();
    modelDimensions[index][3] = (short) Resources.readByte();
    int maskCount = Resources.readByte();
    for (int m = 0; m < maskCount; m++) {
      int slot = Resources.readByte();
      colourMasks[index][slot] = Resources.readShort();
    }
    // Every one of the nine slots keeps bit 0 set, including slots with no mask in the record.
    for (int m = 0; m < 9; m++) {
      colourMasks[index][m] |= 1;
    }
    // Mask 0 is overwritten to enable every colour. For example, 5 colours give 0x1F.
    colourMasks[index][0] = (1 << colourCount) - 1;
  }

  private static void initPalettes() {
    paletteMap = new short[560];
    spritePalettes = new short[4][4];
    try {
      int length = paletteIndices.length;
      for (int n = 0; n < paletteMap.length; n++) {
        paletteMap[n] = 0;
      }
      for (int n = 0; n < length; n++) {
        // Indices not listed keep the value 0.
        paletteMap[paletteIndices[n]] = (short) (byte) n;
      }
      for (int p = 0; p < 4; p++) {
        // Palette p comes from entry 1 + p and holds four shorts. If a read fails, the remaining
        // entries stay 0.
        Resources.seek(1 + p);
        for (int c = 0; c < 4; c++) {
          spritePalettes[p][c] = (short) Resources.readShort();
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * slot also indexes spritePalettes, so it must lie between 0 and 3.
   */
  private static void loadSprite(int resource, int slot) throws Exception {
    sprites[slot] = new Sprite();
    sprites[slot].load(Resources.loadEntry(resource), 0, 0, -1);
    sprites[slot].paletteMap = paletteMap;
    sprites[slot].palette = spritePalettes[slot];
  }

  private static void releaseSprites() {
    Sprite third;
    if ((third = sprites[2]) != null) {
      if (third.frames != null) {
        for (int set = 0; set < third.setCount; set++) {
          if (third.frames[set] != null) {
            for (int f = 0; f < third.frames[set].length; f++) {
              third.frames[set][f] = null;
            }
            third.frames[set] = null;
          }
        }
      }
      third.release();
    }
    Sprite second;
    if ((second = sprites[1]) != null) {
      if (second.frames != null) {
        for (int set = 0; set < second.setCount; set++) {
          if (second.frames[set] != null) {
            for (int f = 0; f < second.frames[set].length; f++) {
              second.frames[set][f] = null;
            }
            second.frames[set] = null;
          }
        }
      }
      second.release();
    }
    Sprite first;
    if ((first = sprites[0]) != null) {
      if (first.frames != null) {
        // the first two frame sets are kept
        for (int set = 0; set < first.setCount; set++) {
          if (set != 1 && set != 0 && first.frames[set] != null) {
            for (int f = 0; f < first.frames[set].length; f++) {
              first.frames[set][f] = null;
            }
          }
        }
      }
      first.release();
    }
  }
}
