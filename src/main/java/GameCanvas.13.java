import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static void updateMenu() throws Exception
	{
		int xStart = 0;
		int yStart = 0;

		if (needsRedraw)
		{
			// reset the menu cursor
			if (debugSkip || dirty || paused)
			{
				cursors[0] = cursors[1] = 0;
			}
			itemDirty[0] = true;
		}

		if (needsRedraw)
		{
			if (debugSkip || dirty)
			{
				drawMenuBackground();
				drawFrame();
			}
			setClipRect(xStart, yStart, 240, 304);
			uiSprites[0].palette = 1;
			yStart = drawDialog(7, xStart, 2, 1);
			yStart += 13 + 5;
			uiSprites[3].palette = 0;
			drawStringId(3, 3, 240 / 2, yStart, 3);
			yStart += 17;
			for (int i = 0; i < itemIconIds.length; i++)
			{
				drawMenuItem(yStart, i);
				yStart += 17;
			}
			needsRedraw = false;
			itemDirty[0] = false;
		}
		else if (itemDirty[0])
		{
			graphics.setColor(0);
			graphics.fillRect(0, 74, 70, 156);

			if (itemDirty[1])
			{
				// Rows are 17 px apart. The partial path repaints only the new and previous cursor
				// rows.
				graphics.fillRect(90, 101 + cursors[0] * 17, 150, 17);
			}
			drawMenuItem(109 + cursors[0] * 17, cursors[0]);
			if (cursors[0] != cursors[1])
			{
				drawMenuItem(109 + cursors[1] * 17, cursors[1]);
			}

			itemDirty[0] = false;
		}
		if (cursors[0] == 2)
		{
			itemDirty[0] = handleSoftKey(0);
		}
		else if (cursors[0] == 3)
		{
			itemDirty[0] = handleSoftKey(1);
		}
		canConfirm = cursors[0] != 0;
		// Records the cursor now so that the next frame can erase the old row.
		cursors[1] = cursors[0];

		if (updateOptionFocus(0, itemIconIds.length, 11, 12, true))
		{
			switch (cursors[0])
			{
			case 0:
				canConfirm = true;
				setState(42);
				break;

			case 1:
				setState(44);
				break;

			case 2:
			case 3:
				itemDirty[1] = true;
				break;

			case 4:
				setState(46);
				break;

			case 5:
				setState(44);
				break;

			case 6:
				setState(44);
				break;
			}
		}

		if (keyStates[19] < 0)
		{
			setState(42);
		}
	}

	private static void drawMenuItem(int yStart, int option)
	{
		if (cursors[0] == option)
		{
			sprites[41].draw(graphics, 0, 25, yStart - 3, 0);
			uiSprites[0].palette = 1;
		}
		else
		{
			uiSprites[0].palette = 0;
		}

		int iconIndex = -1;
		// The suffix follows isHardMode, the same flag that applyVolume maps to volume 100 or 0.
		if (option == 2) //sound
		{
			iconIndex = isHardMode ? 14 : 13;
		}
		else if (option == 3) //units
		{
			iconIndex = metric ? 26 : 27;
		}
		
		if(iconIndex == -1)
			drawStringId(itemIconIds[option], 0, 90, yStart, 2 | 4);
		else
		{
			String text = new StringBuffer().append(Resources.getString(itemIconIds[option])).append(Resources.getString(iconIndex)).toString();
			drawString(text, 0, 90, yStart, 2 | 4);
		}
	}

	private static void applyVolume() throws Exception
	{
		Resources.setVolume(0, isHardMode ? 100 : 0);
	}
	
	// ---- Helper / Init methods ----

	private static void startPlay()
	{
		activeActor.visible = true;
		activeActor.follow(player, bannerTimer << 10);
		activeActor.state = 2;
		activeActor.track = player.track;
		audioEnabled = false;
	}

	private static int levelIndex(int level)
	{
		// index of the threshold band that contains the value
		int idx = 0;
		// A value equal to a threshold stays in the lower band: 8000 gives 0 and 20000 gives 1.
		// Anything above the last entry gives 30.
		for (idx = 0; idx < levelThresholds.length-1 && level > levelThresholds[idx+1]; idx++)
		{
		}
		return idx;
	}

	/**
	 * Reads the w x h block packed tightly at buf[0], then spreads each row to row * stride +
	 * offset. Example: w=10, stride=16, offset=0, h=3 gives a first shift of 18, and row 2 moves
	 * from 20 to 32. Freed source cells are zeroed.
	 */
	private static void shiftPixels(Image image, int[] buf, int offset, int stride, int x, int y, int w, int h)
	{
		image.getRGB(buf, 0, w, x, y, w, h);
		int strideGap = stride - w;
		int shift = strideGap * h + offset;
		// With stride == w and offset 0, which is how grayscaleImage calls it, the block stays
		// packed.
		if (shift == 0) return;
		// Rows go bottom-up so that a moved row lands above rows that have not been read yet.
		for (int row = h - 1; row >= 0; row--)
		{
			shift -= strideGap;
			int srcBase = row * w;
			for (int col = 0; col < w; col++)
			{
				buf[srcBase + shift + col] = buf[srcBase + col];
				buf[srcBase + col] = 0;
			}
		}
	}

	// ---- Unlock state ----

	private static void resetGrids()
	{
		for(int i = 0; i < carSettings.length; i++)
		{
			carSettings[i] = (byte) unitStats[i][6];
		}

		for(int i = 0; i < bonusFlags.length; i++)
		{
			bonusFlags[i] = 0;
		}

		for (int row = 0; row < cellFlags.length; row++)
		{
			for (int col = 0; col < cellFlags[row].length; col++)
			{
				cellFlags[row][col] = 0;
			}
		}

		for (int row = 0; row < achievementFlags.length; row++)
		{
			for (int col = 0; col < achievementFlags[row].length; col++)
			{
				achievementFlags[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
			}
		}

		// After the clear, only the first cell starts unlocked.
		cellFlags[0][0] = 1;
	}

	private static void fillZeroCells()
	{
		// carSettings[0] and achievement column 0 are left as they are. Entries holding 2 also
		// stay unchanged.
		for(int i = 1; i < carSettings.length; i++)
		{
			if(carSettings[i] == 0)
				carSettings[i] = 1;
		}

		for (int i = 0; i < bonusFlags.length; i++)
		{
			if (bonusFlags[i] == 0) 
				bonusFlags[i] = 1;
		}

		for (int row = 0; row < cellFlags.length; row++)
		{
			for (int col = 0; col < cellFlags[row].length; col++)
			{
				if (cellFlags[row][col] == 0) 
					cellFlags[row][col] = 1;
			}
		}

		for(int row = 0; row < achievementFlags.length; row++)
		{
			for(int col = 1; col < achievementFlags[row].length; col++)
			{
				if(achievementFlags[row][col] == 0)
					achievementFlags[row][col] = 1;
			}
		}
	}
	
	// ---- Reward / Unlock methods ----

	private static void checkUnlocks()
	{
		for(int i = 0; i < bonusFlags.length; i++)
		{
			if(bonusFlags[i] == 0 && currentLevel >= GameData.bonusItems[i][3]) //level required
			{
				bonusFlags[i] = 1;
				addEvent(4, i);
				// Each unlocked bonus adds 2 to bestTime, while each achievement adds 1.
				bestTime += 2;
			}
		}
	}

	private static void checkGridUnlocks()
	{
		for(int row = 0; row < cellFlags.length; row++)
		{
			for(int col = 0; col < cellFlags[row].length; col++)
			{
				if(checksum >= unitValues[row][col] && cellFlags[row][col] == 0)
				{
					cellFlags[row][col] = 1;
					// Packs the row into the high 16 bits.
					addEvent(1, (row << 16) + sectionData[row][col][0]);
					if(col == 0) 
					{
						addEvent(0, row);
					}
				}
			}
		}
	}

	private static void checkAchievements()
	{
		long mTotalSpent = gold + spent;
		// Rows 0 and 1 and column 0 are skipped. resetGrids marks those slots 2, and 1 means
		// unlocked.
		for(int row = 2; row < achievementFlags.length; row++)
		{
			for(int col = 1; col < achievementFlags[row].length; col++)
			{
				// bonusTable stores thresholds in units of 10000.
				if(mTotalSpent >= bonusTable[row][col][0] * 10000
						 && achievementFlags[row][col] == 0)
					{
						achievementFlags[row][col] = 1;
						addEvent(3, (row << 16) + col);
						bestTime++;
					}
			}
		}
	}
	
	// ---- Calculation methods ----

	private static void updateProgress()
	{
		int levelCheck = checksum;
		coins = 0;
		if(levelCheck >= levelScores[29])
			return;

		if(gameMode ==  5)
			coins = (difficulty == 0)  ? goldRates[tileTypes[1]][0] : 0;
		else if(gameMode == 4)
			coins = forceNext ? silverRates[tileTypes[1]][0] : 0;
		else if(difficulty < 3)
			coins = baseGains[gameMode][difficulty];

		if(tileTypes[4] == 2)
		{
			// A 20% bonus in integer steps: 17 becomes 20.
			coins += coins / 5;
		}

		checksum += coins;
		// Past the cap bestTime rises once, because the early return skips later calls.
		if(checksum >= levelScores[29])
		{
			bestTime++;
			checksum = levelScores[29];
		}

		checkGridUnlocks();
	}

	private static void updateLevel()
	{
		int oldLevel = currentLevel;
		currentLevel = levelFromScore(checksum);
		levelUp = currentLevel > oldLevel;

		// Level 30 reuses band 29. Its score is capped at levelScores[29], so the bar reads a full
		// 240.
		int levelIndex = currentLevel < 30 ? currentLevel : 29;
		progressWidth = 240 * (checksum - levelScores[levelIndex - 1]) / (levelScores[levelIndex] - levelScores[levelIndex - 1]);
		if(currentLevel != 30)
		{
			// bonusLevel becomes the index of the first threshold above the level. If none is
			// above it below level 30, it keeps its old value.
			for(int i = 0; i < bonusThresholds.length; i++)
			{
				if (currentLevel < bonusThresholds[i])
				{
					bonusLevel = i;
					break;
				}
			}
		}
		else bonusLevel = bonusThresholds.length;

		checkUnlocks();
	}

	private static int levelFromScore(int checkCurrent)
	{
		// Returns the first i in 1..29 with score < levelScores[i], so the result is never below 1
		// and levelScores[level - 1] stays in range.
		int levelOut = 30; //default, maximum level
		for(int i = 1; i < 30; i++)
		{
			if(checkCurrent < levelScores[i])
			{
				levelOut = i;
				break;
			}      
		}
		return levelOut;
	}
	
	// ---- Progress bar ----

	private static boolean advanceBar() {
		int levelIndex = (currentLevel < 30) ? currentLevel : 29;
		// target width of the bar for the current score
		int maxWidth = 240 * (checksum - levelScores[levelIndex - 1]) / (levelScores[levelIndex] - levelScores[levelIndex - 1]);
		
		// The bar grows 4 px per call. Returns true once it reaches the width for the score.
		progressWidth += 4;
		levelProgress = progressWidth * (levelScores[levelIndex] - levelScores[levelIndex - 1]) / 240;

		if(progressWidth >= 240 && currentLevel < 30) {
			currentLevel++;
			levelUpPending = true;
			// At level 30 the width is not reset, so the bar stays full.
			if(currentLevel < 30) {
				progressWidth = 0;
			}
			levelUp = true;
		}
		
		if(progressWidth >= maxWidth) //reached goal, stop
		{
			progressWidth = maxWidth;
			levelProgress = checksum - levelScores[levelIndex - 1];
			return true;
		}
			
		return false;
	}
	
	private static void updateIncome()
	{
		// When no branch applies, bestTimes[0][1] keeps its previous rate.
		if(gameMode ==  5)
		{
			if(difficulty == 0)
				bestTimes[0][1] = goldRates[tileTypes[1]][1];
		}
		else if(gameMode == 4)
		{
			if(forceNext)
				bestTimes[0][1] = silverRates[tileTypes[1]][1];
		}
		else if(difficulty < 3)
			bestTimes[0][1] = growthGains[gameMode][difficulty];

		bestScore += bestTimes[0][1];
		gold += bestScore;
		checkAchievements();
	}
	
	private static boolean addClamped(int[] bestTimes, int maxValue)
	{
		// A non-positive step jumps straight to the target. Returns true once [0] has reached [1].
		if(maxValue <= 0)
		{
			bestTimes[0] = bestTimes[1];
			return true;
		}
		bestTimes[0] += maxValue;
		
		if(bestTimes[0] >= bestTimes[1])
		{
			bestTimes[0] = bestTimes[1];
			return true;
		}

		return false;
	}
	
	// ---- Event queue methods ----

	private static void addEvent(int type, int value)
	{
		// Each of the 5 types gets 10 slots, with -1 marking a free slot. When all slots are taken
		// the event is dropped, and a value of -1 would read as empty.
		if(eventQueue == null)
			eventQueue = new int[5][];
		if(eventQueue[type] == null)
		{
			eventQueue[type] = new int[10];
			for(int i = 0; i < eventQueue[type].length; i++)
			{
				eventQueue[type][i] = -1;
			}
		}
		for(int i = 0; i < eventQueue[type].length; i++)
		{
			if(eventQueue[type][i] == -1)
			{
				eventQueue[type][i] = value;
				return;
			}
		}
	}
	
	// ---- Grayscale / Image methods ----

	private static void initRandomTable()
	{
		for (int i = 0; i < 5; i++)
		{
			randomTable[i][0] = Resources.randomInt(0, 2048);
			randomTable[i][1] = Resources.randomInt(0, 50);
		}
	}

	private static void grayscaleImage(Image img, int factor)
	{
		Graphics g = img.getGraphics();
		// Strip height in rows, e.g. a 4800-entry buffer and width 240 give 20 rows. pixelBuffer
		// must hold at least one full row.
		int numChucks = pixelBuffer.length / img.getWidth();
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		int cellSize = 0;
		for (int currentHeight = 0; currentHeight < imgHeight;)
		{
			cellSize += numChucks;
			if (cellSize > imgHeight)
				cellSize = imgHeight;
			int rcShift = cellSize - currentHeight;
			shiftPixels(img, pixelBuffer, 0, imgWidth, 0, currentHeight, imgWidth, rcShift);
			for (int it3 = 0; it3 < rcShift * imgWidth; it3++)
			{
				// Averages the three colour bytes. Alpha is dropped, and drawRGB is told to ignore
				// it.
				int gray = ((pixelBuffer[it3] & 255) + (((pixelBuffer[it3]) >> 8) & 255) + (((pixelBuffer[it3]) >> 16) & 255)) / 3;
				// factor is 12-bit fixed point: 4096 keeps the gray level, 2048 halves it.
				int val = (gray * factor) >> 12;
				pixelBuffer[it3] = val + (val << 8) + (val << 16);
			}
			g.drawRGB(pixelBuffer, 0, imgWidth, 0, currentHeight, imgWidth, rcShift, false);
			currentHeight = cellSize;
		}
	}

	// ---- Helper methods ----

	private static int scaleValue(int value)
	{
		if (value == 0) return 0;
		// scale by 3.6 (metric) or 2.237
		return (metric ? (value * 36 / 10 )
				: (value * 2237 / 1000) ) >> 12;
	}
	
	// ==============================================================
	// === FIELDS ===================================================
	// ==============================================================

	// text ids of the menu items
	static final int[] itemIconIds = {4, 8, 12, 7, 5, 9, 10};

	static final int[] levelThresholds = {0,
				8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000,
				160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000,
				350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
				750000, 800000, 850000, 900000, 950000, 1000000};

	static final int[][] angleTable;
	static final int cellCount;
	static final int[][] unitStats;
	static int frameCounter;
	static Graphics graphics;
	static byte[] keyStates;
	static int animTimer;
	static int creditLine;
	static long frameTime;
	static boolean needsRedraw;
	static boolean uiDirty;
	static boolean debugSkip;
	static boolean dirty;
	static boolean paused;
	static int[] cursors;
	static boolean canConfirm;
	static boolean[] itemDirty;
	static byte[] tileTypes;
	static int gameMode;
	static boolean gameOver;
	static boolean needsTransition;
	static int[] carScores;
	static String creditsText;
	static String versionText;
	static int confirmChoice;
	static int countdown;
	static int bonusCount;
	static int menuTimer;
	static boolean fxOn;
	static int bonusStep;
	static int[] carPowers;
	static int[] carTurns;
	static byte[][][] bonusTable;
	static int[][][] sectionData;
	static boolean metric;
	static boolean isHardMode;
	static int currentLevel;
	static int bestTime;
	static int gold;
	static int spent;
	static int bonusLevel;
	static boolean levelUpPending;
	static boolean levelUp;
	static int bestScore;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static Sprite[] uiSprites;
	static Actor player;
	static boolean audioEnabled;
	static Actor activeActor;
	static int difficulty;
	static int bannerTimer;
	static boolean forceNext;
	static int[][] randomTable;
	static final int[] levelScores;
	static final int[] bonusThresholds;
	static final int[][] baseGains;
	static final int[][] growthGains;
	static final int[][] goldRates;
	static final int[][] silverRates;
	static final int[][] unitValues;
	static byte[][] cellFlags;
	static byte[] carSettings;
	static byte[] bonusFlags;
	static byte[][] achievementFlags;
	static int[][] eventQueue;
	static int checksum;
	static int coins;
	static int levelProgress;
	static int progressWidth;
	static int[][] bestTimes;
}
