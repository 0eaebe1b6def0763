import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance of this canvas shares one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static final int[][] partTable;
	static final int[][] modelTable;
	static final int[][] trackTable;
	static final int[][] rankingTable;
	static final int[] valueTable;
	static boolean optionFlag;
	static Graphics graphics;
	static byte[] keyStates;
	static byte[] dataBuffer;
	static boolean activeFlag;
	static long lastTime;
	static boolean repaintFlag;
	static int frameCounter;
	static int state;
	static boolean stateEntered;
	static boolean exitFlag;
	static int frameTime;
	static Image backBuffer;
	static Graphics backBufferGraphics;
	static int screenMode;
	static Image[] modelImages;
	static boolean[] dirtyFlags;
	static int[] scoreTable;
	static int cursor;
	static int menuItem;
	static byte[] settings;
	static int gameMode;
	static boolean hasSave;
	static int[] statCounters;
	static int bonus;
	static boolean skipMenus;
	static int counter;
	static int[] categoryNames;
	static int[] categoryFrames;
	static int[][] optionNames;
	static int level;
	static boolean redraw;
	static boolean levelUp;
	static long timeLeft;
	static int bestScore;
	static Sprite[] sprites;
	static Sprite[] uiSprites;
	static int focalLength;
	static int currentSeg;
	static int horizonY;
	static int roadWidth;
	static int segmentLength;
	static byte[] segmentFlags;
	static int[] segmentIndices;
	static int[] segmentX;
	static int[] segmentZ;
	static int[] segmentY;
	static int[] segmentDirX;
	static int[] segmentDirZ;
	static int[] segmentDirY;
	static Actor player;
	static int difficulty;
	static int lastSegment;
	static int tickCounter;
	static char[][] nameLetters;
	static int letterKey;
	static int letterIndex;
	static int letterTimer;
	public static String playerName;
	static int[] weatherKeys;
	static int weatherKeyCount;
	static int weatherLevel;
	static final int[] dropColors;
	static int[] dropX;
	static int[] dropY;
	static byte[] dropColor;
	static byte[] dropDrift;
	static byte[] dropSpeed;
	static int segmentNow;
	static int segmentPrev;
	static int dropBatch;
	static int weatherType;
	static int weatherIntensity;
	static int dropCount;
	static int[] splashX;
	static int[] splashDepth;
	static short[] splashSegment;
	static short[] splashFrame;
	static int splashCount;
	static final int[] levelThresholds;
	static int[][] unlocks;
	static int unlockPage;
	static int unlockScroll;
	static int experience;
	static int coins;
	static int gainedExperience;
	static int progressWidth;
	static boolean progressRunning;
	static int progressOffset;
	static int[][] resultRows;
	static boolean finished;
	static int pendingFlags;

	/**
	 * Formats a time in milliseconds. The type is a bit mask: 1 = minutes,
	 * 2 = seconds, 4 = milliseconds, 8 = hundredths, 16 = tenths; 0 = raw
	 * value.
	 */
	private static String formatTime(long time, int type) {

		// Despite the names, secs holds whole minutes and hs the seconds within the minute. For
		// 83456 ms with type 1|2|4 the result is "01:23.456".
		int secs = (int) (time / 60000);
		int hs = (int) ((time % 60000) / 1000);
		int d = (int) (time / 1000);
		int d2 = (int) time / 10;
		int d3 = (int) time / 100;
		int ms = (int) (time % 1000);
		int ds = (int) (time % 1000) / 10;
		int hds = (int) (time % 1000) / 100;
		String sb = ""; //$NON-NLS-1$

		if (type == 0)
			sb += time;
		else {
			if ((type & 1 << 0) != 0)
				sb = sb + (secs < 10 ? "0" : "") + secs; //$NON-NLS-1$ //$NON-NLS-2$

			// Without the minutes bit the seconds are the total seconds, unpadded: 83456 ms with
			// type 2 gives "83".
			if ((type & 1 << 1) != 0)
				sb = sb
						+ (((type & 1 << 0) != 0) ? ":" + (hs < 10 ? "0" : "")
								: "") + (((type & 1 << 0) != 0) ? hs : d); //$NON-NLS-1$ //$NON-NLS-2$
			// Each fraction bit without the seconds bit replaces the whole string with a raw
			// count: ms for 4, tenths of a second for 8, hundredths for 16.
			if ((type & 1 << 2) != 0)
				sb = ((type & 1 << 1) == 0) ? "" + time
						: sb + "." //$NON-NLS-1$
								+ (ms < 10 ? "00" //$NON-NLS-1$
										: (ms < 100 ? "0" : "")) + ms; //$NON-NLS-1$ //$NON-NLS-2$
			else if ((type & 1 << 3) != 0)
				sb = ((type & 1 << 1) != 0) ? sb + "." //$NON-NLS-1$
						+ (ds < 10 ? "0" : "") + ds : "" + d2; //$NON-NLS-1$ //$NON-NLS-2$
			else if ((type & 1 << 4) != 0)
				sb = ((type & 1 << 1) != 0) ? sb + "." + hds : "" + d3; //$NON-NLS-1$

		}
		return sb;
	}

	/** Formats a sum of money with a space between each group of three digits. */
	private static String formatNumber(int num) {
		String out = ""; //$NON-NLS-1$
		String str = num < 0 ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		int nummm = Math.abs(num);
		int x = 0, num2 = nummm;
		// Digits are peeled off from the right, with a space before every third one except the
		// first. 1234567 becomes "1 234 567 $". Values below 10 skip the loop and give "7 $".
		while (num2 >= 10) {
			int mod10 = num2 % 10;
			out = mod10
					+ (((x % 3) == 0 && num2 != nummm) ? " " : //$NON-NLS-1$
							"") //$NON-NLS-1$
					+ out;
			num2 = num2 / 10;
			x++;
		}
		return str
				+ num2
				+ (((x % 3) == 0 && num2 != nummm) ? " " : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ out + " $"; //$NON-NLS-1$
	}

	private static void drawRankings() throws Exception {

		if (stateEntered) {
			// All bits set: bits 0-9 mean a row label is still to be drawn, and bits 16-25 mean
			// that row's number is still drawn every frame.
			pendingFlags = -1;
			finished = false;
			timeLeft = 0;
			resultRows[0][0] = 0;
			for (int i = 1; i <= 8; i++) {
				resultRows[i][0] = 0;
				resultRows[i][1] = statCounters[rankingTable[i][2]];
			}

			pushGraphics();
			drawResultScreen(graphics, Resources.getString(167), 15, 11, 107, null,
					Resources.getString(0), false, false);
			int a = 258;
			int y = 45;
			if (hasSave) {
				a = 257;
				if (gameMode == 4 || gameMode == 5 || gameMode == 1)
					;
				else {

					int diff = difficulty;
					uiSprites[3].frameWidth(136 + diff);
					uiSprites[3].palette = diff == 1 || diff == 2 ? 0 : 1;
					drawStringId(296 + diff, 3, 120, 77, 17);

					y = 50;
				}
			}

			uiSprites[2].palette = 0;
			drawString(Resources.getString(a), 2, 120, y, 17);
			popGraphics();
		}
		drawBackground();

		uiSprites[1].palette = 0;
		uiSprites[2].palette = 2;

		for (int i = 0 + 0; i < 10; i++) {
			// the last row is only shown in mode 5 with a save
			if (i == 9 && (gameMode != 5 || !hasSave))
				;
			else {
				// The label is drawn once and its bit cleared, so it is not drawn again on later
				// frames.
				if ((pendingFlags & (1 << i)) != 0) {
					pushGraphics();
					drawStringIdFlag(300 + i, 1, 20, 115 + i * 14,
							20, false);
					popGraphics();
					pendingFlags &= ~(1 << i);
				}

				if ((pendingFlags & (1 << i + 16)) != 0)
					drawString(formatNumber(resultRows[i][0]), 2, 220, 115 + i
							* 14, 24);

				// Each row grows by a twentieth of its total per frame. A false result stops the
				// loop, so lower rows wait until the rows above are done.
				if (addClamped(resultRows[i], resultRows[i][1] / 20)) {

					pushGraphics();
					drawString(formatNumber(resultRows[i][0]),
							2, 220, 115 + i * 14, 24);
					popGraphics();
					pendingFlags &= ~(1 << i + 16);
				} else
					break;
			}
			// Reached only when no row broke the loop, including the case where row 9 itself is
			// hidden.
			if (i == 9)
				finished = true;
		}

		if (finished) {
			uiSprites[2].palette = 0;
			drawString(Resources.getString(223), 2, 20, 270, 20);
			drawString(formatNumber(bestScore), 2, 220, 270, 24);
		}
		// A negative key state counts as pressed. The first press fills in every row at once, and
		// the second saves and leaves.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {

			if (finished) {
				saveGame();
				// The level progress screen only follows when coins were earned; otherwise it goes
				// straight to the unlocks.
				if (coins > 0) {
					setState(36);
					return;
				}
				setState(37);
				unlockPage = unlockScroll = 0;
				return;
			}
			// skip the counting animation
			for (int i = 0 + 0; i < 10; i++)
				addClamped(resultRows[i], 0);

			finished = true;

		}
	}

	private static void drawLevelProgress() throws Exception {
		// In this layout the reward digits and the experience text are shifted 35 px right.
		int offsetX = settings[4] == 2 ? 35 : 0;
		if (stateEntered || redraw) {
			redraw = false;
			pushGraphics();
			timeLeft = 0;
			progressOffset = 0;
			progressRunning = true;
			drawResultScreen(graphics, Resources.getString(167), 15, 11, 107, null,
					Resources.getString(0), false, true);
			if (settings[4] != 2) {
				int y = 45;
				if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
					int diff = difficulty;
					uiSprites[3].frameWidth(136 + diff);
					uiSprites[3].palette = diff == 1 || diff == 2 ? 0 : 1;
					drawStringId(296 + diff, 3, 120, 77, 17);
					y = 50;
				}
				uiSprites[1].palette = 1;
				drawString(Resources.getString(257), 1, 120, y, 17);
			} else {
				uiSprites[1].palette = 1;
				drawWrapped(wrapText(Resources.getText(285), 1, 240), 1, 120, 60, 17);
				setClip(0, 0, 240, 263);
				sprites[25].palette = 0;
				sprites[25].drawFrame(graphics, 0, progressOffset, 294, 0);
				setClip(0, 0, 240, 304);
			}
			uiSprites[1].palette = 0;
			drawStringId(283, 1, 120 + offsetX, 130, 17);

			// reward shown as digit frames
			int hundreds = coins / 100;
			// Only three digits are drawn, so rewards are expected to stay below 1000.
			int tens = coins % 100 / 10;
			int units = coins % 10;
			int hundredsWidth = uiSprites[3].frameWidth(135 + hundreds);
			int tensWidth = uiSprites[3].frameWidth(135 + tens);
			int unitsWidth = uiSprites[3].frameWidth(135 + units);
			uiSprites[3].palette = 1;
			int x;
			if (hundreds > 0) {
				x = (240 - (hundredsWidth + tensWidth + unitsWidth + 12) >> 1) + offsetX;
				uiSprites[3].drawFrame(graphics, 135 + hundreds, x, 145, 0);
			} else {
				x = (240 - (tensWidth + unitsWidth + 6) >> 1) + offsetX;
				// A -6 width cancels the 6 px gap, so the tens digit starts at x when there are no
				// hundreds.
				hundredsWidth = -6;
			}
			int tensX = x + hundredsWidth + 6;
			int unitsX = tensX + tensWidth + 6;
			uiSprites[3].drawFrame(graphics, 135 + tens, tensX, 145, 0);
			uiSprites[3].drawFrame(graphics, 135 + units, unitsX, 145, 0);
			// In MIDP, anchor 24 is TOP|RIGHT, so the "+" ends 6 px left of the first digit. 17 is
			// TOP|HCENTER and 20 is TOP|LEFT.
			drawString("+", 3, x - 6, 150, 24);
			popGraphics();
		}
		drawBackground();

		// The level is capped at 29 so that levelThresholds[lvl] stays in range. The level must be
		// at least 1. With thresholds 1000 and 2000 and 1500 experience, target is 120 px.
		int lvl = level < 30 ? level : 29;
		int target = 240 * (experience - levelThresholds[lvl - 1])
				/ (levelThresholds[lvl] - levelThresholds[lvl - 1]);
		graphics.setColor(7639706);
		graphics.fillRect(0, 262, 240, 5);
		graphics.setColor(0);
		graphics.fillRect(1, 263, 238, 3);
		graphics.setColor(6610664);
		graphics.fillRect(1, 263, progressWidth - 2, 3);
		if (progressWidth < target && progressRunning) {
			int frames = sprites[29].frameCount(0);
			sprites[29].drawAnimFrame(graphics, 0, tickCounter % frames, progressWidth, 263, 0);
		}
		// Tick marks every 40 px split the 240 px bar into six parts.
		for (int i = 1; i < 6; i++) {
			graphics.setColor(7639706);
			graphics.fillRect(i * 40, 263, 1, 3);
		}
		uiSprites[0].palette = 0;
		int lvl2 = level < 30 ? level : 29;
		int current = levelThresholds[lvl2 - 1] + gainedExperience;
		int needed = levelThresholds[lvl2];
		drawString(Resources.getString(283) + ": " + current + "/" + needed, 0, 120 + offsetX, //$NON-NLS-1$ //$NON-NLS-2$
				244, 17);

		if (progressRunning) {
			if (stepProgress() && levelUp) {
				progressRunning = false;
				// The level-up banner stays up for 12288 ms.
				timeLeft = 12288;
			}
		} else if (timeLeft > 0) {
			// level-up banner
			graphics.setColor(0);
			graphics.fillRect(0, 105, 240, 70);
			uiSprites[1].palette = 1;
			drawStringId(284, 1, 120, 120, 17);
			if (level >= 10) {
				int frame = 135 + level / 10;
				int x = 120 - uiSprites[3].frameWidth(frame) - 2;
				uiSprites[3].drawFrame(graphics, frame, x, 135, 0);
				uiSprites[3].drawFrame(graphics, 135 + level % 10, 122, 135, 0);
			} else {
				int frame = 135 + level;
				int x = 240 - uiSprites[3].frameWidth(frame) >> 1;
				uiSprites[3].drawFrame(graphics, frame, x, 135, 0);
			}
			timeLeft -= (long) frameTime;
			// Landing exactly on 0 would match neither the banner branch nor the exit check below,
			// so it is forced to -1.
			if (timeLeft == 0)
				timeLeft = -1;
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			finishProgress();
			stepProgress();
			// If the bar is already done, a press only cuts the banner short. Otherwise it jumps
			// to the end and shows the banner once if the level went up.
			if (!progressRunning && (settings[4] != 2 || progressOffset >= -9)) {
				if (timeLeft > 0)
					timeLeft = -1;
			} else {
				progressOffset = -9;
				progressRunning = false;
				timeLeft = levelUp ? 12288 : -1;
			}
		}
		if (timeLeft < 0) {
			// Progress is committed before saveGame so that the saved data includes it.
			commitProgress();
			saveGame();
			setState(37);
			unlockPage = 0;
			unlockScroll = 0;
		}
	}

	private static void leaveResults() throws Exception {
		if (Resources.stats[0] < 7)
			Resources.updateStats();
		setState(16);
		if (skipMenus)
			return;
		setMenuItem(Features.isAvailable() && Features.isUnlocked() ? 25
				: Features.isAvailable() ? 24 : 0);
		enterMenu(1);
	}

	private static void drawUnlocks() throws Exception {
		if (unlocks == null) {
			leaveResults();
			return;
		}
		// Empty pages are skipped one per frame. Page 4 is the last.
		if (unlocks[unlockPage] == null) {
			if (unlockPage == 4) {
				leaveResults();
				return;
			}
			unlockPage++;
			unlockScroll = 0;
			return;
		}
		drawResultScreen(graphics, Resources.getString(240), 15, 11, 107, null,
				Resources.getString(178), false, true);
		uiSprites[2].palette = 1;
		drawString(Resources.getString(251), 2, 120, 55, 17);
		drawWrapped(wrapText(Resources.getString(252 + unlockPage), 2, 240), 2, 120, 70, 17);
		String text = null;
		int textX = 0;
		int textY = 0;
		int anchor = 0;
		int spriteIndex = 0;
		int frame = 0;
		int imageWidth = 0;
		int iconX = 0;
		int iconY = 0;
		int row = 0;
		int count = 0;
		// Each entry packs a group in the high 16 bits and an index in the low 16 bits. A -1 ends
		// the list early.
		for (int k = 0; k < unlocks[unlockPage].length && unlocks[unlockPage][k] != -1; k++) {
			// only three entries are visible at once
			if (k >= unlockScroll && k < unlockScroll + 3) {
				Image image = null;
				int group = unlocks[unlockPage][k] >> 16;
				int index = unlocks[unlockPage][k] & 0xffff;
				if (unlockPage == 0) {
					text = Resources.getString(modelTable[index][1]);
					image = modelImages[index];
					textX = 120;
					textY = 125;
					anchor = 17;
					if (image != null)
						imageWidth = image.getWidth();
					iconX = 240 - imageWidth >> 1;
					iconY = 135;
				} else if (unlockPage == 1) {
					String name = Resources.getString(modelTable[group][1]);
					text = name + "\n" + Resources.getString(partTable[index][0]); //$NON-NLS-1$
					textX = 80;
					textY = 119 + row * 35;
					anchor = 20;
					spriteIndex = 31;
					frame = partTable[index][1];
					iconX = 50;
					iconY = textY - 6;
				} else if (unlockPage == 2) {
					text = Resources.getString(trackTable[index][3]);
					textX = 120;
					textY = 125;
					anchor = 17;
					spriteIndex = trackTable[index][2];
					frame = 0;
					iconX = 120;
					iconY = 220;
				} else if (unlockPage == 3) {
					String name = Resources.getString(categoryNames[group]);
					text = name + "\n" + Resources.getString(optionNames[group][index]) + " " + index; //$NON-NLS-1$ //$NON-NLS-2$
					textX = 80;
					textY = 119 + row * 35;
					anchor = 20;
					spriteIndex = 31;
					frame = categoryFrames[group];
					iconX = 50;
					iconY = textY + 0;
				} else if (unlockPage == 4) {
					text = Resources.getString(BonusTable.items[index][0]);
					textX = 120;
					textY = 125;
					anchor = 17;
					spriteIndex = BonusTable.items[index][1];
					frame = 0;
					imageWidth = sprites[spriteIndex].frameWidth(0);
					iconX = 240 - imageWidth >> 1;
					iconY = 260;
				}
				uiSprites[1].palette = 1;
				uiSprites[1].palette = 0;
				drawString(text, 1, textX, textY, anchor);
				setClip(0, 0, 240, 304);
				if (image != null) {
					graphics.drawImage(image, iconX, iconY, 0);
				} else {
					// Sprite icons are clipped to height 262; image icons only to 304.
					setClip(0, 0, 240, 262);
					sprites[spriteIndex].drawFrame(graphics, frame, iconX, iconY, 0);
				}
				setClip(0, 0, 240, 304);
				row++;
			}
			count++;
		}
		if (unlockScroll > 0)
			sprites[41].drawFrame(graphics, 6, 120, 115, 2);
		if (unlockScroll + 3 < count)
			sprites[41].drawFrame(graphics, 6, 120, 225, 0);
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			if (unlockPage == 4) {
				leaveResults();
			} else {
				unlockPage++;
				unlockScroll = 0;
			}
		}
		int scroll;
		// Keys 11 and 3 scroll back and take priority over keys 12 and 9, which scroll forward.
		if (keyStates[11] >= 0 && keyStates[3] >= 0) {
			if (keyStates[12] >= 0 && keyStates[9] >= 0 || unlockScroll + 3 >= count)
				return;
			scroll = unlockScroll + 1;
		} else {
			if (unlockScroll <= 0)
				return;
			scroll = unlockScroll - 1;
		}
		unlockScroll = scroll;
	}

	private static void drawNameEntry() throws Exception {
		if (stateEntered) {
			letterKey = -1;
			letterIndex = -1;
			letterTimer = 0;
			// A name already set skips entry entirely.
			if (playerName != null && playerName.length() > 0) {
				if (state == 16) {
					enterMenu(0);
					return;
				}
				goBack();
				return;
			}
			playerName = new String();
			pushGraphics();
			sprites[29].drawFrame(graphics, 11, 120, 320, 2);
			sprites[29].drawFrame(graphics, 11, 120, 0, 0);
			uiSprites[1].palette = 0;
			drawString(Resources.getString(165), 1, 120, 90, 17);
			sprites[29].drawFrame(graphics, 25, 120, 140, 0);
			uiSprites[1].palette = 0;
			drawWrapped(wrapText(Resources.getString(295), 1, 230), 1, 120, 240, 17);
			popGraphics();
		}
		drawBackground();
		if (playerName.length() > 0) {
			uiSprites[1].measureText(playerName, 0, playerName.length());
			uiSprites[1].palette = 1;
			// Left-anchored text placed from the full width keeps the name still while its last
			// letter blinks.
			int x = (240 - Sprite.textWidth >> 1) - 10;
			String shortened = playerName.substring(0, playerName.length() - 1);
			// the last letter blinks while it can still be cycled
			if (letterTimer > 0 && frameCounter % 10 < 5) {
				if (shortened.length() > 0)
					drawString(shortened, 2, x, 146, 20);
			} else {
				drawString(playerName, 2, x, 146, 20);
			}
		}
		drawSoftKeys(Resources.getString(2), playerName.length() > 0 ? Resources.getString(1) : null);
		if (letterTimer > 0)
			letterTimer--;
		// A failed save is ignored so that the menu is still entered.
		if (keyStates[18] < 0 && playerName.length() > 0) {
			try {
				saveGame();
			} catch (Exception e) {
			}
			enterMenu(0);
		}
		// number keys cycle through their letters
		for (int key = 0; key < 9; key++) {
			if (keyStates[2 + key] >= 0)
				continue;
			// Pressing the same key within 27 frames replaces the last letter with the next one in
			// that key's cycle. A different key starts a new letter. Names hold at most 8 letters.
			if (key == letterKey && letterTimer > 0) {
				letterIndex = (letterIndex + 1) % nameLetters[letterKey].length;
				playerName = playerName.substring(0, playerName.length() - 1);
			} else if (playerName.length() < 8) {
				letterKey = key;
				letterIndex = 0;
			}
			if (playerName.length() < 8) {
				playerName = playerName + nameLetters[letterKey][letterIndex];
				letterTimer = 27;
			}
			break;
		}
		// Key 13 deletes only while key 5 is not held.
		if (keyStates[13] < 0 && keyStates[5] >= 0 && playerName.length() > 0) {
			playerName = playerName.substring(0, playerName.length() - 1);
			letterTimer = 0;
		}
		// The name is cleared after goBack, so the next entry starts empty.
		if (keyStates[19] < 0) {
			goBack();
			playerName = null;
		}
	}

	/*-------------------------------------------------------[ Gameplay ]---------------------------------------------------------*/

	private static void resetSplash(int i) {
		splashSegment[i] = (short) Resources.random(0, 2);
		splashX[i] = Resources.random(-(roadWidth + 300), roadWidth + 300);
		splashDepth[i] = Resources.random(0, 1024);
		splashFrame[i] = 0;
	}

	private static void resetDrop(int i) {
		if (weatherType == 2) {
			// faster driving slants the drops more
			int slant = 1;
			// For example, at x 200 with slant 3 the drift is 80*3/80 = 3 px per frame, away from
			// the centre.
			if (player.speed > 341333) {
				slant = 3;
			} else if (player.speed > 227555) {
				slant = 2;
			}
			dropX[i] = Resources.random(0, 240);
			dropY[i] = Resources.random(-100, 54);
			int dx = dropX[i] - 120;
			dropDrift[i] = (byte) (dx * slant / 80);
			dropSpeed[i] = 15;
			dropColor[i] = (byte) Resources.random(0, dropColors.length - 1);
		}
	}

	private static void resetDropBatch(int batch) {
		// Starts are multiples of 15 from 0 to 90, so the drop arrays need at least 105 slots.
		int start = (batch + dropBatch) * 15 % 105;
		for (int k = 0; k < 15; k++) {
			// Intensity 2 resets 7 of the 15 drops in a batch. Intensity 0 resets none.
			if (k < weatherIntensity * 15 / 4)
				resetDrop(start + k);
		}
	}

	private static void initWeather() {
		weatherType = 0;
		segmentNow = currentSeg;
		segmentPrev = currentSeg;
		dropBatch = 0;
		for (int i = 0; i < 8; i++)
			resetDropBatch(i);
		for (int i = 0; i < 15; i++)
			resetSplash(i);
	}

	private static void updateWeather(boolean active) {
		if (!active)
			return;
		segmentNow = currentSeg;
		// Each new segment refreshes a different batch of drops instead of all of them.
		if (segmentNow != segmentPrev) {
			dropBatch++;
			dropBatch %= 8;
			segmentPrev = segmentNow;
			resetDropBatch(7);
		}
		weatherType = 0;
		if (player.segment > 0 && player.segment <= lastSegment) {
			// Keys are triples of level, segment and offset, and they must rise in position; two
			// keys at the same position would divide by zero.
			int position = player.segment * segmentLength + player.x;
			// interpolate the weather level between the surrounding keys
			for (int k = 0; k < weatherKeyCount - 1; k++) {
				int level1 = weatherKeys[k * 3 + 0];
				int segment1 = weatherKeys[k * 3 + 1];
				int offset1 = weatherKeys[k * 3 + 2];
				int position1 = segment1 * segmentLength + offset1;
				int level2 = weatherKeys[(k + 1) * 3 + 0];
				int segment2 = weatherKeys[(k + 1) * 3 + 1];
				int offset2 = weatherKeys[(k + 1) * 3 + 2];
				int position2 = segment2 * segmentLength + offset2;
				if (position >= position1 && position <= position2) {
					// Levels 100 and 200 at positions 0 and 1000 give 150 at position 500.
					weatherLevel = (position - position1) * (level2 - level1)
							/ (position2 - position1) + level1;
					if (weatherLevel >= 140)
						Resources.random(0, 100);
					// From 155 it rains at intensity 1-2, and from 200 at 3-4. Intensity is left
					// unchanged when it does not rain.
					if (weatherLevel >= 155) {
						weatherType = 2;
						if (weatherLevel >= 200) {
							weatherIntensity = Resources.random(3, 4);
							break;
						}
						weatherIntensity = Resources.random(1, 2);
						break;
					}
					weatherType = 0;
					break;
				}
			}
		}
		dropCount = WeatherTables.dropCounts[weatherIntensity];
		splashCount = WeatherTables.splashCounts[weatherIntensity];
	}

	private static void drawWeather(Graphics g, boolean animate) {
		if (weatherType != 0 && weatherIntensity != 0) {
			projectSegments();
			if (weatherType == 2) {
				int segment = segmentIndices[0];
				// No rain is drawn while the nearest projected segment has both top flag bits set.
				if ((segmentFlags[segment] & 0xc0) == 192)
					return;
				for (int i = 0; i < dropCount; i++) {
					// Drops spawn as high as y -100 and are drawn only below y 54, so each one
					// appears after a delay.
					if (i < dropCount && dropY[i] > 54) {
						g.setColor(dropColors[dropColor[i]]);
						int length = Resources.random(20, 25) - dropDrift[i];
						g.drawLine(dropX[i], dropY[i], dropX[i] + dropDrift[i], dropY[i] + length);
					}
					if (animate) {
						dropX[i] += dropDrift[i];
						dropSpeed[i] += 2;
						dropY[i] += dropSpeed[i];
						if (dropX[i] < 0 || dropX[i] > 240 || dropY[i] > 273)
							resetDrop(i);
					}
					if (i < splashCount) {
						short seg = splashSegment[i];
						int depth;
						// project the splash onto the screen
						if ((depth = (segmentDirZ[seg] * splashDepth[i] >> 12) + segmentZ[seg]) > 0) {
							// Direction vectors are scaled by 4096. Depth ranges over 0-1024, so a
							// splash lies within a quarter of that vector from the segment origin.
							// Only points with positive depth are projected.
							int screenX = 120 + ((segmentDirX[seg] * splashDepth[i] >> 12) + splashX[i]
									+ segmentX[seg]) * focalLength / depth;
							int worldY = (segmentDirY[seg] * splashDepth[i] >> 12) + segmentY[seg];
							int screenY = horizonY - worldY * focalLength / depth;
							Actor.effectSprite.drawAnimFrame(graphics, 2, splashFrame[i], screenX, screenY, 0);
							if (animate) {
								splashFrame[i]++;
								// A splash shows frames 0 and 1 and is then moved to a new spot.
								if (splashFrame[i] == 2)
									resetSplash(i);
							}
						}
					}
				}
			}
		}
	}
}
