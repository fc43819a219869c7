package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {
	private static int menuState = 0;
	private static int state = 1;
	private static int menuIndex = -1;
	public static int phase = 0;
	static int phase2 = 1;
	static Random random = new Random(System.currentTimeMillis());
	private Image background;
	private Image backgroundImage;
	private static Layer currentSprite;
	private static Image backgroundImage2;
	private static Layer hud;
	private Layer panel;
	private Layer iconSheet;
	private Layer cursorSprite;
	public static int lives = 0;
	public static Label emptyLabel = new Label("", 1);
	private static Layer[] buttonSprites;
	public static Layer dialogSprite;
	private static boolean isMuted = false;
	private static int pendingValue;
	public static boolean soundEnabled = true;
	public static boolean needsRedraw = true;
	private static boolean canContinue = true;
	private static boolean firstRun = true;
	private final ProductAdScreen inputHandler = new GameInputListener(this);
	private static boolean paused = false;
	public static Playback popup;
	static Object fontHandle;
	private static Object cachedScreen;
	static Object backLayer;
	private static int bannerHeight = 0;
	private static Menu currentMenu;
	private Menu loadingScreen;
	static int exitOption = 0;
	private static boolean isGameOver = false;
	// 烟花效果的位置与计时
	private int moveUpTicks = 0;
	private int moveDownTicks = 0;
	private int fireTicks = 0;
	private int bombTicks = 0;
	private static Image bannerImage = null;
	// 左右软键文字编号，-1 表示不显示
	private static int bestScore2;
	private static int bestTime;
	static byte byteFlagB = 0;
	private static byte byteFlagC = 0;
	static int enemyCount;
	static int hitCount;
	static int indexG;
	private static int indexZ;
	static int highScore;
	static int bestScore;
	private static int indexBa;
	private static long elapsedMillis;

	/**
	 * Draws one frame for the current state; states not listed draw nothing of their own, but the
	 * soft-key labels below are still drawn whenever canContinue is set.
	 */
	public final void paint(Graphics graphics) {
		TextRenderer.beginFrame(graphics);
		switch (state) {
			case 2: {
					clearScreen(graphics);
					if (bannerImage != null) {
						graphics.drawImage(bannerImage, 160, 120, 3);
					}
				}
				break;
			case 1: {
					clearScreen(graphics);
				}
				break;
			case 9: {
				Graphics g = graphics;
				GameScreen scr = this;
				g.setColor(0x000000);
				g.fillRect(0, 0, 320, 240);
				if (scr.cursorSprite != null) {
					scr.cursorSprite.drawMirrored(0, g, 50, 0);
				}
				// 进度条：按 menuState 裁剪填充帧的宽度
				int progress = (158 * menuState) / 14;
				Rect cursorBounds = new Rect();
				// getBounds fills cursorBounds in place, so the clip is computed from frame 10's
				// own rectangle rather than fixed numbers.
				scr.cursorSprite.getBounds(10, cursorBounds);
				g.setClip(50 + cursorBounds.x, cursorBounds.y, progress, cursorBounds.h);
				scr.cursorSprite.draw(10, g, 0, 0);
			}
				break;
			case 17:
				paintActiveMenu(graphics, 160, 1, true);
				break;
			case 5:
				iconSheet.draw(10, graphics, 160, 120);
				break;
			case 31: {
				paintActiveMenu(graphics, 160, 1, true);
				break;
			}
			case 35: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 320, 240);
				if (cursorSprite != null) {
					cursorSprite.drawMirrored(0, graphics, 50, 0);
				}
				// Same 14-step progress bar as state 9, but frame 10 is drawn at x 50 here instead
				// of 0, so the clip offset and the sprite position differ between the two states.
				int progress = (158 * menuState) / 14;
				Rect cursorBounds = new Rect();
				cursorSprite.getBounds(10, cursorBounds);
				graphics.setClip(
						50 + cursorBounds.x,
						cursorBounds.y,
						progress,
						cursorBounds.h
				);

				cursorSprite.draw(10, graphics, 50, 0);

				break;
			}

			case 3:
			case 4:
			case 6:
			case 10:
			case 7:
			case 8:
			case 19:
			case 20:
			case 23:
			case 24:
			case 26:
			case 28:
			case 33:
			case 32:
			case 29:
				{ // 菜单类状态：首绘时连同背景一起绘制
					// Setting firstRun before drawMenu makes every repaint of these states redraw
					// the full background, since drawMenu clears firstRun on exit.
					firstRun = true;
					drawMenu(graphics, true);
				}
				break;
			case 18: {
					this.inputHandler.paint(graphics);
				}
				break;
			case 21: {
				// While a popup is open in phase2 7, 3 or 4 the board is repainted only once after
				// firstRun is set; later frames return early and also skip the soft-key labels.
				if ((phase2 != 7 && phase2 != 3 && phase2 != 4) || popup == null || firstRun) {
					paintBoard(graphics);
					break;
				}
				return;
			}
			case 22:
				// Forces the full menu pass even though the board underneath is drawn first;
				// drawMenu is called with false so it leaves the board visible.
				firstRun = true;
				paintBoard(graphics);
				drawMenu(graphics, false);
				break;
			case 11: {
				if (firstRun) {
					paintActiveMenu(graphics, 5, 4, false);
				} else {
					return;
				}
				break;
			}

			case 25: {
				// The help page is drawn only on the first frame after firstRun is set; without
				// this guard the page and the scroll arrows would be redrawn every frame.
				if (!firstRun) {
					return;
				}
				Graphics g = graphics;
				GameScreen scr = this;

				clearScreen(g);
				if (currentSprite != null && popup != null) {
					currentSprite.draw(0, g, 0, 0);
					int x = currentSprite.getAnchor(-1, 0, 0, 0);
					int y = currentSprite.getAnchor(-1, 0, 0, 1);
					g.drawImage(backgroundImage2, x, y, 36);
					// 底部文本条
					currentSprite.draw(2, g, 0, 240);
					popup.draw(105, 70, 0);
					// Down and up arrows at the right edge appear only while the popup has further
					// or earlier pages.
					if (popup.hasNext()) {
						scr.iconSheet.drawAt(3, g, 307, 186, 0);
					}
					if (popup.hasPrevious()) {
						scr.iconSheet.drawAt(2, g, 307, 70, 0);
					}
				}

				break;
			}
			case 30: {
				Graphics g = graphics;
				GameScreen scr = this;

				clearScreen(g);
				if (currentSprite != null) {
					// 背景贴图
					currentSprite.draw(1, g, 0, 0);
					// 底部文本条
					currentSprite.draw(2, g, 0, 240);
					// 烟花效果
					if (scr.bombTicks == 0) {
						scr.fireTicks = (scr.fireTicks + 1) % 15;
						if (scr.fireTicks == 0) {
							// Math.abs of Integer.MIN_VALUE stays negative, so in that one case
							// the modulo can give a negative offset and a spot left of 15 or above
							// 35.
							scr.moveUpTicks = 15 + Math.abs(random.nextInt()) % 290;
							scr.moveDownTicks = 35 + Math.abs(random.nextInt()) % 135;
							scr.bombTicks = 10;
						} else {
							int radius = scr.fireTicks;
							g.setColor(16711680); // red
							g.fillRect(scr.moveUpTicks, scr.moveDownTicks, 1, 1);
							g.drawArc(scr.moveUpTicks - radius / 2, scr.moveDownTicks - radius / 2, radius, radius, 0, 360);
						}
					} else {
						scr.bombTicks--;
					}
					TextRenderer.setFont(cachedScreen);
					int lineHeight = TextRenderer.lineHeight();
					int offset = 0;
					TextRenderer.drawText(TextRenderer.getLabel(254, emptyLabel), 10, 40 + offset, 4);
					// Each statistic row sits two line heights below the previous one, starting at
					// y 40; labels go left at x 10 and values right-aligned at x 310.
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(256, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(new Label("" + enemyCount, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(257, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(new Label("" + hitCount, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(255, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(new Label("" + indexG, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(258, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(new Label("" + indexZ, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(259, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(formatScore(highScore), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(260, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(formatScore(bestScore), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(261, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(formatTime(elapsedMillis), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					TextRenderer.drawText(TextRenderer.getLabel(262, emptyLabel), 10, 40 + offset, 4);
					TextRenderer.drawText(TextRenderer.getLabel(indexBa, emptyLabel), 310, 40 + offset, 8);
				}
				break;
			}

			case 34:
				iconSheet.draw(10, graphics, 160, 120);
				break;

			case 27:
			{
				Graphics g = graphics;

				TextRenderer.setClip(g, 0, 0, 320, 240);
				g.drawImage(background, 160, 120, 3);
				// Wave labels are looked up at wave + 151, and the subtitle shows the wave counted
				// from 1.
				int wave = currentWaveIndex();
				Label waveLabel = TextRenderer.getLabel(wave + 151, emptyLabel);

				TextRenderer.setFont(backLayer);
				TextRenderer.drawText(waveLabel, 160, 192, 17);
				waveLabel = new Label("-", 1).append(TextRenderer.getLabel(154, emptyLabel))
						.append(" ").append("" + (wave + 1)).append("-");
				TextRenderer.drawText(waveLabel, 160, 192 - TextRenderer.lineHeight() - 5, 17);

			}
				break;
			default:
				break;
		}

		// 底部左右软键文字
		if (canContinue) {
			TextRenderer.setClip(graphics, 0, 0, 320, 240);
			TextRenderer.setFont(cachedScreen);
			// Centres the soft-key text inside a 23-pixel bar ending at y 238, e.g. a 15-pixel
			// line height gives 238 - 4 = 234.
			int textY = 238 - (23 - TextRenderer.lineHeight()) / 2;
			// In state 3 the labels are looked up with TextRenderer.getIndex() as an extra
			// argument; other states use the plain id.
			if (state == 3) {
				if (bestScore2 >= 0) {
					TextRenderer.drawText(TextRenderer.getLabel(TextRenderer.getIndex(), bestScore2, emptyLabel), 317, textY, 40);
				}

				if (bestTime >= 0) {
					TextRenderer.drawText(TextRenderer.getLabel(TextRenderer.getIndex(), bestTime, emptyLabel), 3, textY, 36);
				}
			} else {
				if (bestScore2 >= 0) {
					TextRenderer.drawText(TextRenderer.getLabel(bestScore2, emptyLabel), 317, textY, 40);
				}

				if (bestTime >= 0) {
					TextRenderer.drawText(TextRenderer.getLabel(bestTime, emptyLabel), 3, textY, 36);
				}
			}

			// In state 21 the soft keys are drawn once and then suppressed until updateButtons
			// sets canContinue again.
			if (state == 21) {
				canContinue = false;
			}
		}

	}

	/**
	 * Groups thousands with a space and pads the remainder to three digits, e.g. 12005 gives "12
	 * 005" and 87 gives " 87"; negative values are not handled by the padding.
	 */
	private static Label formatScore(int value) {

		String text = "";
		if (value / 1000 > 0) {
			text = text + (value / 1000) + " ";
			if (value % 1000 < 10) {
				text = text + "00" + (value % 1000);
			} else if (value % 1000 < 100) {
				text = text + "0" + (value % 1000);
			} else {
				text = text + (value % 1000);
			}
		} else {
			text = text + " " + (value % 1000);
		}

		Label label = new Label(text, 1);
		return label;
	}

	private static Label formatTime(long millis) {
		// Minutes always get a leading 0 and seconds are padded to two digits, e.g. 125000 ms
		// gives "02'05''"; 10 minutes or more give "010'...".
		String text = "0" + (millis / 60000L) + "'";
		text = (millis / 1000L) % 60L > 9L ? text + (millis / 1000L) % 60L + "''" : text + "0" + (millis / 1000L) % 60L + "''";
		Label label = new Label(text, 1);
		return label;
	}

	// 从 startColor（顶部）到 endColor 的竖直渐变，每隔一行画一条
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int spare1, int spare2, int endColor, int startColor) {

		int endRed = endColor >> 16 & 255;
		int endGreen = endColor >> 8 & 255;
		int endBlue = endColor & 255;
		int startRed = startColor >> 16 & 255;
		int startGreen = startColor >> 8 & 255;
		int startBlue = startColor & 255;
		int red = 0;
		int green = 0;
		int blue = 0;
		// One colour step per two rows, so height 100 yields 51 one-pixel lines at even offsets
		// from y.
		int steps = height / 2;

		for (int step = 0; step <= steps; step++) {
			graphics.setColor(
					(((endRed - startRed) * step / steps + startRed & 255) << 16)
							| (((endGreen - startGreen) * step / steps + startGreen & 255) << 8)
							| ((endBlue - startBlue) * step / steps + startBlue & 255));
			graphics.fillRect(0, y + (step << 1), 320, 1);
		}

	}

	/**
	 * flag true draws the background and banner first and starts items below the banner; false
	 * starts at y 60 over whatever is already on screen. Items with flag bit 8 are hidden and take
	 * no row.
	 */
	private void drawMenu(Graphics graphics, boolean flag) {
		if (currentMenu == null) return;
		if (flag) {
			if (background != null) {
				graphics.drawImage(background, 160, 120, 3);
			} else {
				clearScreen(graphics);
			}
			if (backgroundImage != null) {
				graphics.drawImage(backgroundImage, 160, 40, 17);
			}
		}
		int y = 0;
		if (flag) {
			y = 40 + bannerHeight;
		} else {
			y = 60;
		}

		// 菜单标题
		if (currentMenu.id != 0xFFFFFF9C) {
			Label title = this.currentMenu == loadingScreen ?
					TextRenderer.getLabel(currentMenu.cursor, currentMenu.id, (Label) null) :
					TextRenderer.getLabel(currentMenu.id, emptyLabel);

			TextRenderer.setFont(backLayer);
			TextRenderer.textWidth(title);
			int lineCount = 0;
			int lineOffset = 0;
			// wrapText returns the line count in lines[0], which also advances y past the whole
			// wrapped title.
			short[] lines = TextRenderer.wrapText(title, null, 310, (short) 124);
			TextRenderer.drawWrapped(title, lines, 1, lines[0], 160, y, 17);
			y += lines[0] * TextRenderer.lineHeight();
			graphics.setColor(2241433);
		}

		y += 15;
		TextRenderer.setFont(backLayer);
		int rowHeight = TextRenderer.lineHeight();
		if (state == 28) {
			rowHeight += TextRenderer.lineHeight();
		}
		int cursor = currentMenu.cursor;

		int first;
		// Near the end of the list the window start is pulled back so the last entries still fill
		// the view.
		if (currentMenu.cursor + 4 >= currentMenu.size - 1) {
			first = cursor - (currentMenu.cursor + 4 - currentMenu.size + 1);
		} else {
			first = cursor;
		}
		if (first <= 0) {
			first = 0;
		}
		// 从光标处向上回退，最多越过 4 个可见项
		int shown = 0;
		// Walks back from the start until up to 4 visible items lie before the cursor or the top
		// is reached; hidden items are passed over without counting.
		for (; shown < 4 && first != 0; first--) {
			if ((currentMenu.flags[first] & 8) == 0) {
				shown++;
			}
		}
		int drawn = 0;
		boolean hasAbove = false;
		for (int i = first - 1; i >= 0; i--) {
			if ((currentMenu.flags[i] & 8) == 0) {
				hasAbove = true;
				break;
			}
		}

		// 上方还有可见项时画向上箭头
		if (hasAbove) {
			iconSheet.drawMirrored(4, graphics, 160, y);
		}

		// At most 8 visible rows are drawn per frame.
		for (int item = first; item < currentMenu.size && drawn < 8; item++) {
			if ((currentMenu.flags[item] & 8) == 0) {
				drawn++;
				Object previousFont = null;
				Object font = null;
				if (currentMenu.cursor == item) {
					font = backLayer;
				} else {
					font = fontHandle;
				}

				Label text = null;
				text = this.currentMenu == loadingScreen ?
						TextRenderer.getLabel(item, currentMenu.itemIds[item], (Label) null) :
						TextRenderer.getLabel(currentMenu.itemIds[item], emptyLabel);

				TextRenderer.setFont(font);
				if ((currentMenu.flags[item] & 2) == 0) {
					if (currentMenu.align[item] == 0) {
						TextRenderer.drawText(text, 160, y, 1);
					} else {
						TextRenderer.drawText(text, 3, y, 4);
					}

					if (state == 7) {
						// 未达到所需进度的关卡两侧画标记
						int requiredLevel = 0;
						Menu menu = currentMenu;
						int index = item;
						Object unusedRef = null;
						switch (menu.itemIds[index]) {
							case 151:
								requiredLevel = 0;
								break;
							case 152:
								requiredLevel = 4;
								break;
							case 153:
								requiredLevel = 8;
								break;
							default:
								break;
						}
						// Items whose required level is above exitOption get lock markers on both
						// sides unless isGameOver is set.
						if (requiredLevel > exitOption && !isGameOver) {
							int textWidth = TextRenderer.textWidth(text);

							if (currentMenu.align[item] == 0) {
								iconSheet.draw(7, graphics, (320 - textWidth) / 2 - 7, y + rowHeight / 2);
								iconSheet.draw(7, graphics, (textWidth + 320) / 2 + 7, y + rowHeight / 2);
							} else {
								iconSheet.draw(7, graphics, 10, y + rowHeight / 2);
								iconSheet.draw(7, graphics, textWidth + 3 + 7, y + rowHeight / 2);
							}
						}
					}
				} else {
					// 带取值的选项
					int textWidth = TextRenderer.textWidth(text);
					int valueWidth = 0;
					int valueX = (textWidth + 320) / 2 + 3;
					Object unusedValue = null;
					switch (currentMenu.itemIds[item]) {
						case 34: {
							// The on/off label id is 5 or 6; pendingValue 0 selects 6 here, while
							// soundEnabled true selects 5 below, so the two items read their flags
							// in opposite sense.
							Label onOff = TextRenderer.getLabel(5 + (pendingValue == 0 ? 1 : 0), (Label) null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(combined, 160, y, 1);
							} else {
								TextRenderer.drawText(combined, 3, y, 4);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = TextRenderer.textWidth(combined);
								iconSheet.drawMirrored(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawMirrored(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 42: {
							if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(text, 160, y, 1);
							} else {
								TextRenderer.drawText(text, 3, y, 4);
							}
							// The value is drawn one line below the item name, so these rows need
							// the extra height the layout gives them.
							Label value = TextRenderer.getLabel(43 + byteFlagB, (Label) null);
							if (currentMenu.cursor == item) {
								int width = TextRenderer.textWidth(value);
								if (currentMenu.align[item] == 0) {
									TextRenderer.drawText(value, valueX, y + TextRenderer.lineHeight(), 4);
								} else {
									TextRenderer.drawText(value, 306, y + TextRenderer.lineHeight(), 8);
								}

								iconSheet.drawMirrored(7, graphics, 320 - width - 9 - 3 - 2, y + TextRenderer.lineHeight() + TextRenderer.lineHeight() / 2);
								iconSheet.drawMirrored(6, graphics, 306, y + TextRenderer.lineHeight() + TextRenderer.lineHeight() / 2);
							} else if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(value, valueX, y + TextRenderer.lineHeight(), 4);
							} else {
								TextRenderer.drawText(value, 317, y + TextRenderer.lineHeight(), 8);
							}
							break;
						}

						case 47: {
							Label onOff = TextRenderer.getLabel(5 + (soundEnabled ? 0 : 1), (Label) null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(combined, 160, y, 1);
							} else {
								TextRenderer.drawText(combined, 3, y, 4);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = TextRenderer.textWidth(combined);
								iconSheet.drawMirrored(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawMirrored(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 48: {
							if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(text, 160, y, 1);
							} else {
								TextRenderer.drawText(text, 3, y, 4);
							}
							Label value = TextRenderer.getLabel(115 + byteFlagC, (Label) null);
							if (currentMenu.cursor == item) {
								int width = TextRenderer.textWidth(value);
								if (currentMenu.align[item] == 0) {
									TextRenderer.drawText(value, valueX, y + TextRenderer.lineHeight(), 4);
								} else {
									TextRenderer.drawText(value, 306, y + TextRenderer.lineHeight(), 8);
								}

								iconSheet.drawMirrored(7, graphics, 320 - width - 9 - 3 - 2, y + TextRenderer.lineHeight() + TextRenderer.lineHeight() / 2);
								iconSheet.drawMirrored(6, graphics, 306, y + TextRenderer.lineHeight() + TextRenderer.lineHeight() / 2);
							} else if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(value, valueX, y + TextRenderer.lineHeight(), 4);
							} else {
								TextRenderer.drawText(value, 317, y + TextRenderer.lineHeight(), 8);
							}
							break;
						}

						case 49: {
							Label onOff = TextRenderer.getLabel(5 + (isMuted ? 0 : 1), (Label) null);
							if (currentMenu.align[item] == 0) {
								TextRenderer.drawText(onOff, valueX, y, 4);
							} else {
								TextRenderer.drawText(onOff, 317, y, 8);
							}
							break;
						}
						default:
							break;
					}
				}

				y += rowHeight;
			}

		}

		// 下方还有超过一屏的可见项时画向下箭头
		int start = first;
		int visible = 0;

		// Counts visible items from the window start; more than 8 means rows remain below and the
		// down arrow is shown.
		for (int i = start; i < currentMenu.size; i++) {
			if ((currentMenu.flags[i] & 8) == 0) {
				visible++;
			}
		}

		if (visible > 8) {
			iconSheet.drawMirrored(5, graphics, 160, y);
		}

		// Advances the arrow and marker animations by one frame after each menu draw.
		iconSheet.setFrame(4, 1);
		iconSheet.setFrame(5, 1);
		iconSheet.setFrame(7, 1);
		iconSheet.setFrame(6, 1);

		// Cleared so states that check firstRun skip redrawing until something sets it again.
		firstRun = false;
	}

	// 按当前阶段设置左右软键文字编号
	private static void updateButtons() {
		// Both soft keys start hidden (-1); each phase2 case turns on only its own labels.
		bestScore2 = -1;
		bestTime = -1;
		switch (phase2) {
			case 1:
				bestTime = 16;
				bestScore2 = 11;
				switch (phase) {
					case 1:
						bestTime = 7;
						bestScore2 = 9;

						break;
					// phase 2 falls out of the inner switch with the same labels as phase 1.
					case 2:
						bestTime = 7;
						bestScore2 = 9;

				}
				needsRedraw = true;
				canContinue = true;
				break;
			case 2:
				// The left key is offered only while more than one life remains.
				if (lives > 1) {
					bestTime = 15;
				} else {
					bestTime = -1;
				}

				bestScore2 = 11;
				break;
			case 3:
				if (popup != null) {
					if (popup.hasNext()) {
						bestTime = 13;
					} else {
						bestTime = 10;
					}
				}
				break;
			case 4:
				if (menuIndex == 4) {
					bestTime = 17;
					bestScore2 = 12;
				} else {
					bestTime = 5;
					bestScore2 = 6;
				}
				break;

			case 5:
				bestTime = 10;
				bestScore2 = -1;
				break;

			case 6:
				bestTime = -1;

				if (MessageBox.isVisible) {
					bestScore2 = 14;
				} else {
					bestScore2 = -1;
				}
				break;

			case 7:
				bestTime = 13;
				bestScore2 = -1;
		}

		needsRedraw = true;
		canContinue = true;

	}

}
