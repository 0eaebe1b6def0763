import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[][] layoutTable;
	static final int[][] unitStats;
	static final int carCount;
	static final int[] offsetTable;
	static boolean paused2;
	static int confirmChoice;
	static Graphics graphics;
	static byte[] keyStates;
	static byte[] dataBytes;
	static byte[] extraBytes;
	static int frameCounter2;
	static int currentState;
	static int previousState;
	static boolean dirty;
	static boolean flagged;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static int tick;
	static byte[][] byteRows;
	static byte[] workBytes;
	static boolean enabled;
	static int stateValue;
	static int stateStep;
	static int stateTimer;
	static int[] cursors;
	static boolean[] itemDirty;
	static int cursorSlot;
	static byte[] tileTypes;
	static int[] highScores2;
	static int[] costTable2;
	static byte[] cachedBytes;
	static int[][] costTable;
	static byte[][][] bonusTable;
	static byte[] bonusPercent;
	static int[] actorOrder;
	static int[] actorState;
	static byte[][] actorRoutes;
	static byte[] activePreset;
	static int[][] actorTargets;
	static short[][] actorStats;
	static int[][][] sectionData;
	static boolean metric;
	static int bestTime;
	static int[] levelValues;
	static int gold;
	static int spent;
	static int bonusLevel;
	static Sprite[] sprites;
	static Sprite[] uiSprites;
	static int[] maxSegmentHeights;
	private static int category;
	public static boolean refreshPending;
	static int scrollOffset2;
	public static String playerName2;
	static final int[] maxLevels;
	static byte[][] cellFlags;
	static byte[] bonusFlags;
	static byte[][] achievementFlags;

	/**
	 * The panel text is drawn only on the first frame after entry (dirty), between pushGraphics
	 * and popGraphics. Every frame only calls drawBackground and checks key 19.
	 */
	private static void renderInfoScreen() throws Exception {
		if (dirty) {
			countUnits();
			pushGraphics();
			drawResultScreen(graphics, Resources.getString(168), 13, 11, 0, Resources.getString(2), null, false, true);
			if (playerName2 != null) {
				uiSprites[1].palette = 0;
				drawString(playerName2, 1, 120, 45, 17);
			}
			uiSprites[1].palette = 0;
			drawStringId(286, 1, 120, 60, 17);
			uiSprites[2].palette = 2;
			drawStringId(287 + bonusLevel, 2, 120, 86, 17);
			uiSprites[1].palette = 0;
			drawStringFlag(Resources.getString(171), 1, 155, 204, 24, false);
			drawStringFlag(String.valueOf(bestTime) + "%", 1, 160, 203, 20, false);
			uiSprites[0].palette = 0;
			uiSprites[1].palette = 0;
			int rowY = 122;
			for (int index = 0; index < 5; index++) {
				drawStringFlag(Resources.getString(StatLabels.labelIds[index]), 1, 155, rowY, 24, false);
				String label = String.valueOf(levelValues[index]);
				// Row 3 shows the value against carCount, e.g. "4/12". Row 4 always shows it
				// against 3.
				if (index == 3)
					label = new StringBuffer().append(label).append("/").append(carCount).toString();
				else if (index == 4)
					label = new StringBuffer().append(label).append("/3").toString();

				drawStringFlag(label, 1, 160, rowY - 1, 20, false);
				rowY += 14;
			}
			popGraphics();
		}
		drawBackground();
		if (keyStates[19] < 0) {
			closeSubmenu();
		}
	}

	private static void renderSelectionPanel() throws Exception {
		int i = tileTypes[0];
		int topY = 208;
		byte count = cachedBytes[category];
		renderDetailScreen(category);

		if (itemDirty[cursorSlot] || dirty) {
			if (dirty) {
				// On entry the cursor starts on the option this unit already has in actorRoutes,
				// not the last one browsed.
				cursors[cursorSlot] = actorRoutes[i][category];
			}

			graphics.setColor(5304568);
			graphics.fillRect(28, 202, 186, 54);

			graphics.setColor(0);
			graphics.fillRect(29, 203, 184, 52);

			if (category == 0) {
				// colour swatches
				for (int j = 0; j < actorTargets[i].length; j++) {
					// The 11x11 highlight sits 2 px outside the 7x7 swatch on each side.
					if (j == cursors[cursorSlot]) {
						graphics.setColor(5560319);
						graphics.fillRect(42 + 4, topY - 2, 11, 11);
					}
					graphics.setColor(actorTargets[i][j]);
					graphics.fillRect(42 + 6, topY, 7, 7);
					topY += 11;
				}
			} else {
				for (int j = 0; j < count; j++) {
					if (cursors[cursorSlot] == j)
						uiSprites[0].palette = 1;
					else if (actorRoutes[i][category] == j)
						uiSprites[0].palette = 2;
					else
						uiSprites[0].palette = 0;

					drawString(j == 0 ? Resources.getString(233) : new StringBuffer().append(Resources.getString(costTable[category][j])).append(" ").append(j).toString(), 0, 58, topY, 20);

					// achievementFlags per option: 0 cannot be chosen, 1 shows a price and asks to
					// buy, 2 is bought.
					if (achievementFlags[category][j] == 1) {
						// Prices are stored in thousands, e.g. bonusTable value 3 shows and costs
						// 3000.
						drawString(formatNumber(bonusTable[category][j][0] * 1000), 0, 183, topY, 24);
					}
					topY += 11;
				}
			}

			popGraphics();
			itemDirty[cursorSlot] = false;
		}
		drawBackground();

		short[] v = actorStats[tileTypes[0]];
		// actorState holds stats for the previewed activePreset and actorOrder for the saved
		// actorRoutes. Each bar compares the two.
		computeCarStats(actorState, activePreset);
		computeCarStats(actorOrder, actorRoutes[tileTypes[0]]);
		int y = 105;

		for (int j = 0; j < 4; j++) {
			uiSprites[1].palette = 1;
			int curStat = applyStat(v[j], 1 + j, actorOrder);
			int selStat = applyStat(v[j], 1 + j, actorState);
			drawStatBar(curStat, selStat, j, 103, y);
			int unit;
			String text;
			if (j == 0) {
				unit = metric ? 18 : 19;
				// When not metric, the value is scaled by 1000/1609, e.g. 200 shows as 124.
				int shown = metric ? selStat : selStat * 1000 / 1609;
				drawStringFlag(shown + " " + Resources.getString(unit), 1, 175, y, 20, false);

				if (curStat != selStat) {
					// Palette 4 marks a rise over the saved setup and 3 a drop.
					uiSprites[1].palette = curStat < selStat ? 4 : 3;
					drawStringFlag(shown + "", 1, 175, y, 20, false);
				}
			} else if (j == 2) {
				// This stat is kept in tenths, e.g. 57 shows as "5.7". Its colours are swapped, so
				// a rise shows palette 3.
				text = selStat / 10 + "." + (selStat % 10);
				drawStringFlag(text + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

				if (curStat != selStat) {
					uiSprites[1].palette = curStat < selStat ? 3 : 4;
					drawStringFlag(text, 1, 175, y, 20, false);
				}
			} else {
				drawStringFlag(selStat + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

				if (curStat != selStat) {
					uiSprites[1].palette = curStat < selStat ? 4 : 3;
					drawStringFlag(selStat + "", 1, 175, y, 20, false);
				}
			}
			y += 14;
		}

		if (paused2) {
			String dialogText = "";
			int choicesMode = 1;

			int j = cursors[cursorSlot];
			// The price is read for the highlighted option, which must be an option with flag 1
			// for the buy dialog to offer a purchase.
			int cost = bonusTable[category][j][0] * 1000;

			if (achievementFlags[category][j] == 1) {
				if (gold < cost) {
					// If gold is short, the dialog keeps choicesMode 1 and shows the price
					// message. Only an affordable price switches to mode 0.
					dialogText = Resources.getString(11);
				} else {
					dialogText = Resources.getString(6);
					choicesMode = 0;
				}
			}

			int selected = drawDialogBox(dialogText, choicesMode, 202, 184, 82);

			if (choicesMode == 0) {
				uiSprites[1].palette = 3;
				drawStringFlag(formatNumber(cost), 1, 120, 227, 17, false);
			}

			if (selected == 1) {
				// The option is marked owned and the cost moved from gold to spent before saving.
				// An exception from saveGame is swallowed and leaves those changes in memory.
				try {
					achievementFlags[category][j] = 2;

					gold -= cost;
					spent += cost;
					saveGame();
					itemDirty[cursorSlot] = true;
					refreshPending = true;
				} catch (Exception e) {
				}
			}
		} else {
			for (int j = 0; j < count; j++) {
				int cursorY = 208 + j * 11 + 0;
				if (cursors[cursorSlot] == j) {
					int offset = (frameCounter2 % 10 < 5) ? 0 : -2;
					sprites[41].draw(graphics, 7, 32 + offset, cursorY, 0);
				}

				if (j > 0 && category > 1) {
					if (achievementFlags[category][j] == 0) {
						sprites[29].draw(graphics, 20, 42, cursorY, 0);
					} else if (achievementFlags[category][j] == 1 && frameCounter2 % 10 < 5) {
						sprites[29].draw(graphics, 24, 42, cursorY, 0);
					}
				}

				if (achievementFlags[category][cursors[cursorSlot]] == 0) {
					graphics.setColor(16777215);
					graphics.fillRect(120 & 0, 286, 120, 18);
				}
			}

			boolean chosen = updateOptionFocus(cursorSlot, category == 0 ? actorTargets[i].length : count, 11, 12, true);

			if (chosen) {
				// Option 0 never goes through the buy dialog. Category 0 (colours) never does
				// either.
				if (category != 0 && cursors[cursorSlot] > 0 && achievementFlags[category][cursors[cursorSlot]] == 1) {
					paused2 = true;
					confirmChoice = 1;
				} else if (achievementFlags[category][cursors[cursorSlot]] != 0) {
					actorRoutes[i][category] = (byte) cursors[cursorSlot];
					openSubmenu(0);
					saveGame();
				}
			}

			if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
				// Moving the cursor copies the highlighted option into activePreset, so the stat
				// preview follows browsing before anything is bought.
				activePreset[category] = (byte) cursors[cursorSlot];
			}

			if (keyStates[19] < 0) {
				// Back discards the browsed choice. The cursor returns to the saved option, and
				// activePreset is restored by the caller's slot logic.
				cursors[cursorSlot] = actorRoutes[i][category];
				closeSubmenu();
			}
		}
	}

	private static void handleNavigation() throws Exception {
		if (dirty) {
			// Returning from state 22 restarts at slot 0. Otherwise the cursor returns to the last
			// opened category.
			cursors[cursorSlot] = (previousState == 22) ? 0 : category;
			loadPreset(tileTypes[0]);
		}

		int j = tileTypes[0];
		renderDetailScreen(cursors[cursorSlot]);

		drawCursor(false, 40, 178, true);
		drawCursor(true, 200, 178, true);

		if (updateOptionFocus(cursorSlot, costTable2.length + 1, 13, 14, true)) {
			int section;

			// The extra last slot (index costTable2.length) is not a part category. It opens
			// section 1 with category 0.
			if (cursors[cursorSlot] != costTable2.length) {
				category = cursors[cursorSlot];
				section = 0;
			} else {
				category = 0;
				section = 1;
			}

			openSubmenu(section);
		}

		// Keys 13/5 take precedence over 14/7. Either way scrollOffset2 starts at ±30 and eases to
		// 0 by 12 per frame: 30, 18, 6, 0.
		if (keyStates[13] >= 0 && keyStates[5] >= 0) {
			if (keyStates[14] < 0 || keyStates[7] < 0) {
				scrollOffset2 = 30;

				if (cursors[cursorSlot] != costTable2.length) {
					int prev = (cursors[cursorSlot] + 9 - 1) % 9;

					// skip slot 1 when this unit has no such part
					if (unitStats[j][5] < 0 && cursors[cursorSlot] == 1) {
						cursors[cursorSlot] = (cursors[cursorSlot] + 1) % 9;
					}
					// activePreset is reset to the saved option for both the newly focused slot
					// and the one just left, so only the slot being browsed can differ from
					// actorRoutes.
					activePreset[cursors[cursorSlot]] = actorRoutes[j][cursors[cursorSlot]];
					activePreset[prev] = actorRoutes[j][prev];
				}
			}
		} else {
			scrollOffset2 = -30;

			if (cursors[cursorSlot] != costTable2.length) {
				int next = (cursors[cursorSlot] + 1) % 9;

				if (unitStats[j][5] < 0 && cursors[cursorSlot] == 1) {
					cursors[cursorSlot] = (cursors[cursorSlot] + 9 - 1) % 9;
				}
				activePreset[cursors[cursorSlot]] = actorRoutes[j][cursors[cursorSlot]];
				activePreset[next] = actorRoutes[j][next];
			}
		}

		if (scrollOffset2 > 0) {
			scrollOffset2 -= 12;

			if (scrollOffset2 < 0) {
				scrollOffset2 = 0;
			}
		} else if (scrollOffset2 < 0) {
			scrollOffset2 += 12;

			if (scrollOffset2 > 0) {
				scrollOffset2 = 0;
			}
		}

		if (keyStates[19] < 0) {
			closeSubmenu();
		}
	}

	private static void renderDetailScreen(int selected) throws Exception {
		int i = tileTypes[0];

		// refreshPending forces one full redraw. It is cleared at the end of every call.
		if (dirty || refreshPending) {
			pushGraphics();
			scrollOffset2 = 0;
			drawResultScreen(graphics, Resources.getString(163), 14, 11, 160, Resources.getString(2), Resources.getString(1), false, true);
			graphics.setColor(0);
			graphics.fillRect(0, 35, 240, 125);
			sprites[28].draw(graphics, 1, 120, 35, 0);
			int img = unitStats[i][4];
			sprites[42].draw(graphics, img, 45, 50, 0);

			short[] v = actorStats[tileTypes[0]];
			computeCarStats(actorState, activePreset);
			computeCarStats(actorOrder, actorRoutes[tileTypes[0]]);
			int y = 105;

			for (int j = 0; j < 4; j++) {
				uiSprites[1].palette = 1;
				drawStringFlag(GameData.statNames[j], 1, 101, y, 24, false);
				sprites[29].draw(graphics, 21, 103, y, 0);

				if (currentState == 29) {
					int curStat = applyStat(v[j], 1 + j, actorOrder);
					int selStat = applyStat(v[j], 1 + j, actorState);
					drawStatBar(curStat, selStat, j, 103, y);
					int unit;
					String text;
					if (j == 0) {
						unit = metric ? 18 : 19;
						int shown = metric ? selStat : selStat * 1000 / 1609;
						drawStringFlag(shown + " " + Resources.getString(unit), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].palette = curStat < selStat ? 4 : 3;
							drawStringFlag(shown + "", 1, 175, y, 20, false);
						}
					} else if (j == 2) {
						text = selStat / 10 + "." + (selStat % 10);
						drawStringFlag(text + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].palette = curStat < selStat ? 3 : 4;
							drawStringFlag(text, 1, 175, y, 20, false);
						}
					} else {
						drawStringFlag(selStat + " " + Resources.getString(j + 19), 1, 175, y, 20, false);

						if (curStat != selStat) {
							uiSprites[1].palette = curStat < selStat ? 4 : 3;
							drawStringFlag(selStat + "", 1, 175, y, 20, false);
						}
					}
				}
				y += 14;
			}
			popGraphics();
		}

		if ((itemDirty[cursorSlot] && currentState == 30) || dirty) {
			pushGraphics();
			int resId = unitStats[i][2];

			sprites[resId].palette = activePreset[0];
			sprites[resId].draw(graphics, 0, 140, 93, 0);

			// The part from slot 1 is overlaid on the unit sprite at frame 0's offset, only when
			// unitStats[i][5] is positive. Palettes come from activePreset[0] and [1].
			if (unitStats[i][5] > 0) {
				int yTransform = sprites[resId].getOffsetY(0, 0);
				int xTransform = sprites[resId].getOffsetX(0, 0);
				sprites[9].palette = activePreset[1];
				sprites[9].draw(graphics, unitStats[i][5], 140 + xTransform, 93 + yTransform, 0);
			}

			popGraphics();
		}

		if (currentState == 30 && (itemDirty[cursorSlot] || dirty)) {
			pushGraphics();
		} else {
			drawBackground();
		}

		if (currentState != 30 || dirty || refreshPending) {
			// totalTypes counts the extra last slot. Five icons are drawn from selected, wrapping
			// round. A skipped slot 1 extends endPos, so still five show. With 9 types and
			// selected 7, the icons are 7, 8, 0, 2, 3.
			int totalTypes = costTable2.length + 1;
			int iconX = 60 + scrollOffset2;
			int endPos = selected;

			for (int k = selected; k < endPos + 5; k++) {
				int j = (totalTypes + k) % totalTypes;

				if (unitStats[i][5] < 0 && j == 1) {
					endPos++;
				} else {
					if (j != totalTypes - 1) {
						int resID = costTable2[j];
						// Only the selected icon uses frame 0, and only once scrolling has
						// settled.
						int frame = (selected == j && scrollOffset2 == 0) ? 0 : 1;
						sprites[31].palette = frame;
						sprites[31].draw(graphics, resID, iconX, 167, 0);

						if (j > 1) {
							for (int l = 1; l < achievementFlags[j].length; l++) {
								if (achievementFlags[j][l] == 1 && frameCounter2 % 10 < 5 && currentState == 29) {
									sprites[29].draw(graphics, 24, iconX + 2, 164, 0);
									break;
								}
							}
						}
					} else {
						sprites[31].palette = 0;
						sprites[31].draw(graphics, 18, iconX, 167, 0);
					}
					iconX += 30;
				}
			}

			// The clip hides everything of sprite 24 below y 264. The full 304-high clip is
			// restored right after.
			graphics.setClip(0, 0, 240, 264);
			sprites[24].palette = 0;
			sprites[24].draw(graphics, 0, 173, 304, 0);
			graphics.setClip(0, 0, 240, 304);
			uiSprites[2].palette = 1;

			if (selected != totalTypes - 1) {
				drawString(Resources.getString(highScores2[selected]), 2, 28, 200, 20);

				if (selected != 0) {
					uiSprites[1].palette = 0;
					drawStringFlag(Resources.getString(costTable[selected][actorRoutes[i][selected]]), 1, 28, 235, 20, false);

					if (actorRoutes[i][selected] > 0) {
						drawStringFlag(new StringBuffer().append(" ").append(actorRoutes[i][selected]).toString(), 1, 28 + Sprite.lastWidth, 235, 20, false);
					}
				}
			} else {
				drawStringId(169, 2, 28, 200, 20);
			}
		}

		refreshPending = false;
		if (currentState == 29) {
			itemDirty[cursorSlot] = false;
		}
	}

	private static void drawStatBar(int current, int selected, int stat, int x, int y) {
		short[] v = actorStats[tileTypes[0]];
		// The bar is 64 px for the stat at its maximum bonus, so limit must be positive. Example:
		// v 100 with 5 levels of 10% gives limit 150, and a value of 75 fills 32 px.
		int limit = v[stat] * (100 + maxSegmentHeights[stat + 1] * bonusPercent[stat + 1]) / 100;
		int a, b;
		int color;

		if (current < selected) {
			a = 64 * current / limit;
			b = 64 * selected / limit;
			// Stat 2 reads the other way: a rise is drawn red and a drop green.
			color = stat == 2 ? 0xFF0000 : 0xC800;
		} else {
			a = 64 * selected / limit;
			b = 64 * current / limit;
			color = stat == 2 ? 0xC800 : 0xFF0000;
		}

		int startX = x + a;
		int endX = x + b;
		int fullX = x + 64;
		// slanted bar, one line per row
		for (int row = 1; row < 6; row++) {
			int slant = 6 - row;
			if (endX < fullX) {
				graphics.setColor(15790320);
				graphics.drawLine(endX + slant, y + row, fullX + slant, y + row);
			}
			if (a < b) {
				graphics.setColor(color);
				graphics.drawLine(startX + slant, y + row, endX + slant, y + row);
			}
		}
	}

	private static void handleUpgradeInput() throws Exception {
		if (dirty) {
			// Coming back from state 33 puts the cursor on entry 4. Otherwise it starts at 0.
			cursors[cursorSlot] = (previousState == 33) ? 4 : 0;
		}

		showUpgradeDetail(cursors[cursorSlot]);

		drawCursor(false, 43, 112, true);
		drawCursor(true, 197, 112, true);
		int tile = tileTypes[1];
		int id = maxLevels[tile];

		if (paused2) {
			int ascent = uiSprites[1].metrics[2];
			drawDialogBox(Resources.getString(3), 1, 70, 185, 160);

			uiSprites[1].palette = 1;
			int y1 = 110;
			// Text 10 is placed below text 9 using its returned height plus three line ascents.
			// The unit text sits one ascent below text 9.
			int increment = measureBytes(wrapBytes(Resources.getText(9), 1, 185), 1, 120, y1, 17);

			measureBytes(wrapBytes(Resources.getText(10), 1, 185), 1, 120, y1 + increment + ascent * 3, 17);

			uiSprites[1].palette = 3;
			drawBytes(wrapBytes(Resources.getText(unitStats[id][3]), 1, 185), 1, 120, y1 + increment + ascent, 17);
		} else {
			boolean chosen = updateOptionFocus(cursorSlot, sectionData[tileTypes[1]].length, 13, 14, true);

			if (chosen && cellFlags[tileTypes[1]][cursors[cursorSlot]] != 0) {
				// Entry 4 asks for confirmation unless the current unit is maxLevels for this
				// tile. Entries with cellFlags 0 cannot be opened.
				if (tileTypes[0] != id && cursors[cursorSlot] == 4) {
					paused2 = true;
					confirmChoice = 1;
				} else {
					tileTypes[2] = (byte) cursors[cursorSlot];
					openSubmenu((sectionData[tileTypes[1]][cursors[cursorSlot]][0]) == 5 ? 1 : 0);
					cellFlags[tileTypes[1]][tileTypes[2]] = 2;
				}
			}

			if (keyStates[19] < 0) {
				closeSubmenu();
			}
		}
	}

	private static void handleDetailInput() throws Exception {
		if (dirty || itemDirty[cursorSlot]) {
			if (dirty) {
				// A negative tileTypes[4] means no bonus is chosen, so the cursor starts at 0.
				cursors[cursorSlot] = (tileTypes[4] < 0) ? 0 : tileTypes[4];
			}
			pushGraphics();

			sprites[28].getWidth(0);
			graphics.setColor(0);
			graphics.fillRect(0, 95, 240, 199);
			sprites[28].draw(graphics, 0, 120, 105, 0);

			int transpose = (GameData.bonusItems)[cursors[cursorSlot]][1];
			// This centres the sprite on x 120, e.g. width 80 gives x 80.
			int xTranspose = 120 - (sprites[transpose].getWidth(0) >> 1);
			sprites[transpose].palette = 0;

			if (bonusFlags[cursors[cursorSlot]] == 0) {
				sprites[transpose].palette = 1;
			}

			setClipRect(0, 0, 240, 263);
			sprites[transpose].draw(graphics, 0, xTranspose, 254, 0);
			setClipRect(0, 0, 240, 304);

			// The confirm label is only offered for an unlocked item (flag not 0).
			String text = bonusFlags[cursors[cursorSlot]] == 0 ? null : Resources.getString(1);
			drawResultScreen(graphics, Resources.getString(162), 12, -1, 105, Resources.getString(2), text, true, true);

			uiSprites[2].palette = 1;
			drawStringId((GameData.bonusItems[cursors[cursorSlot]][0]), 2, 120, 107, 17);

			uiSprites[2].palette = 2;
			int transform = 67;

			if (bonusFlags[cursors[cursorSlot]] == 0) {
				String str = wrapText(new StringBuffer().append(Resources.getString(250)).append(GameData.bonusItems[cursors[cursorSlot]][3]).toString(), 2, 240);
				measureString(str, 2, 120, transform, 3);
			} else {
				measureBytes(wrapBytes(Resources.getText(GameData.bonusItems[cursors[cursorSlot]][2]), 2, 240), 2, 120, transform, 3);
			}

			itemDirty[cursorSlot] = false;
			popGraphics();
		}

		drawBackground();

		drawCursor(false, 43, 107, true);
		drawCursor(true, 197, 107, true);

		boolean chosen = updateOptionFocus(cursorSlot, GameData.bonusItems.length, 13, 14, true);

		if (chosen) {
			int sel = cursors[cursorSlot];

			// Only an unlocked item can be chosen. It is stored in tileTypes[4], flagged 2 and
			// saved before the submenu closes.
			if (bonusFlags[sel] != 0) {
				tileTypes[4] = (byte) sel;
				bonusFlags[sel] = 2;
				saveGame();
				closeSubmenu();
			}
		}

		if (keyStates[19] < 0) {
			closeSubmenu();
		}
	}
}
