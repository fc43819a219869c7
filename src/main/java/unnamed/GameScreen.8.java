package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables
{

	private static int state = 1;
	private static int menuIndex = -1;
	
	public static int phase = 0;
	static int phase2 = 1;

	static int frameCounter = 1;
	
	static Random random = new Random(System.currentTimeMillis()); // - random generator
	
	private Image backgroundImage;
	
	private static Layer hud;
	public static int currentStage;
	private Layer panel;
	private Layer iconSheet;
	private Layer cursorSprite;
	public static Unit[][] unitSlots = new Unit[3][];
	public static int selectedIndex = 0;
	public static int difficulty = 1;

	public static Label emptyLabel = new Label("",1);
	private static Layer[] buttonSprites;
	private Layer currentLayer;

	private Layer actionSpriteA;
	private Layer actionSpriteB;


	public static Layer dialogSprite;

	static boolean isLoading = false;
	private boolean busy = false;
	public static boolean needsRedraw = true;
	private static boolean canContinue = true;

	static MapView cursor;
	static MapView enemySprite;
	static MapView bulletSprite;
	

	private static boolean firstRun = true;
	
	private static boolean paused = false;

	public static Playback popup;

	private int slotCount;

	static Object fontHandle;
	private static Object cachedScreen;

	static Object backLayer;



	private static int lastHighlightX;
	private static int lastHighlightY;


	private static int comboCount = 0;

	static int currentLevel = 0;

	private int[] attackNodes;
	private int menuIndex2 = 0;
	private int activeSlot = 1;
	public static int[] menuItems = { 1,2,3,4 };
	public static int cursorIndex = 0;

	public static Tile[] tiles;
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	public static int mapOffsetX;
	public static int mapOffsetY;

	public static Layer canvasPanel;

	

	private boolean actionActive = false;
	private int actionFlag = -1;
	private int actionTimer = 0;
	private int actionType = 0;
	private int actionX = 0;

	private int actionY = 0;

	static Rect listA = new Rect();
	static Rect listB = new Rect();
	static Rect frameRect = new Rect();


	

	private int menuLow;
	private int menuHigh;
	static boolean finished = false;
	static int[] frameTimesB;
	static int[] frameIdsB;
	static int[] frameTimesA;
	static int[] frameIdsA;
	static int elapsed = 0;
	static int pathProgress = 0;
	static short[] pathOffsets;
	static int frameCounter2 = 0;

	static int elapsed2;
	private static Briefing[] effectPool = new Briefing[30];
	private static int[] effectTicks = new int[30];
	private static int[] effectX = new int[30];
	private static int[] effectTimer = new int[30];
	private static int effectCount = 0;

	static short highlightItem;


    
	public static boolean bossAlive = false;
    public static long startTime2;

    public static long currentTime;

	public static short hoverCode;
	
	public static DrawEntity[] drawQueue = new DrawEntity[100];

	public static int drawCount = 0;
	




	/**
	 * This paints one frame in a fixed order: the map, tile outlines, tiles, the draw queue,
	 * phase-specific overlays, effects, floating text, the HUD, popups and the timer. Later layers
	 * draw over earlier ones, so reordering changes what is visible.
	 */
	private void paintBoard(Graphics g)
		{
			
	
			// The clip is limited to the map viewport so the map never draws over the HUD area.
			CanvasUtil.setClip(g,(cursor.screenX), (cursor.screenY), (cursor.clipWidth), (cursor.clipHeight));
			cursor.paint(g);
			
			
			
			
			
			if(phase2 == 1  )
			{
			 Graphics  g2 = g;
	            // offsetX and offsetY turn map coordinates into screen coordinates: the map
	            // origin, minus the view scroll, plus the viewport's screen position.
	            int offsetX = (GameScreen.mapOffsetX) - cursor.viewX + cursor.screenX;
	            int offsetY = (GameScreen.mapOffsetY) - cursor.viewY + cursor.screenY;
	             // The grid is 5x5 isometric. Each step along a row moves +45 in x and -14 in y,
	             // and each column starts +14 in x and +45 in y. Tile index = col*5 + row, so
	             // tiles must hold at least 25 entries.
	             for(int col = 0; col < 5; col++)
	             {
	            	 int xPos = offsetX + col * 14;
	            	 int yPos = offsetY + col * 45;
	            	 
	            	 for (int row = 0; row < 5; row++)
	            	 {
	            		 // Tiles with id -3 draw nothing, but their position must still advance so
	            		 // the tiles after them keep their places.
	            		 if(GameScreen.tiles[(col * 5) + row].id == -3)
	            			 {
	            			 xPos += 45;
	            			 yPos -= 14;
	            			 
	            			 continue;
	            			 }
	            		 
	            		 // In phase 3 every cell is outlined. Otherwise only tiles with id -2 are
	            		 // outlined.
	            		 if(phase == 3 || GameScreen.tiles[(col * 5) + row].id == -2) 
	            		 {
	            			 
	            			 g2.setColor(36820);
	            			 g2.setStrokeStyle(Graphics.DOTTED);
	            			 int hs = 7;
	            			 int so = 1;
	            			 // These four lines trace a dotted parallelogram inside the 45-pixel
	            			 // cell, skewed by the half-shear hs = 7 and offset by so = 1.
	            			 g2.drawLine(xPos + so - hs, so + hs + yPos, xPos + so + 45 - 2 - hs, so - hs + yPos);
	            			 g2.drawLine(xPos + so + 45 - 2 - hs, so - hs + yPos, xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2);
	            			 g2.drawLine(xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2, xPos + so + hs, so + hs + yPos + 45 - 2);
	            			 g2.drawLine(xPos + so + hs, so + hs + yPos + 45 - 2, xPos + so - hs, so + hs + yPos);
	            			 g2.setStrokeStyle(Graphics.SOLID);

	            		 }
	            		 
	            		  xPos += 45;
	            		 yPos -= 14;
	            	 }
	             }
	             
	            
			}
			
			
			
			
			
			
				
				for(int w = 0; w < 25; w++) {
					// Negative ids mark empty or outline-only cells, so these have no tile to
					// paint.
					if(GameScreen.tiles[w].id < 0)
						continue;


			
				// This culls tiles outside the view, with a 45-pixel margin so tiles partly in
				// view are still painted.
				if(cursor.viewX <= (GameScreen.tiles[w].posX + 45) && cursor.viewY <= (GameScreen.tiles[w].posY + 45) && (cursor.viewX + cursor.viewWidth + 45) >= GameScreen.tiles[w].posX && (cursor.viewY + cursor.viewHeight + 45) >= GameScreen.tiles[w].posY) {
					int tileScreenX = 0;
					int tileScreenY = 0;
					int cursorScreenX = 0;
					int cursorScreenY = 0;
					
					if(hoverCode != -1 && GameScreen.tiles[w].id == hoverCode) {
						tileScreenX = (GameScreen.tiles[w].posX - cursor.viewX) + cursor.screenX;
						tileScreenY = (GameScreen.tiles[w].posY - cursor.viewY) + cursor.screenY;
						cursorScreenX = ((GameScreen.mapOffsetX - cursor.viewX + cursor.screenX + 22) + (14 * GameScreen.cursorRow) + (45 * GameScreen.cursorCol));
						// The cursor cell is placed by the same isometric stepping as the grid,
						// with +22 to reach the cell centre. (cursorCol << 1) * 7 equals cursorCol
						// * 14.
						cursorScreenY = ((GameScreen.mapOffsetY - cursor.viewY + cursor.screenY + 22) + (45 * GameScreen.cursorRow) - ((GameScreen.cursorCol << 1) * 7));			
					}
					
					
					GameScreen.tiles[w].paint(g, 0, 0, false);
					
					if(hoverCode != -1 && GameScreen.tiles[w].id == hoverCode) {
						// The hover marker is skipped when the tile sits exactly on the cursor
						// cell.
						if(tileScreenX != cursorScreenX && tileScreenY != cursorScreenY ) {
							panel.paintAnimation(10, g, tileScreenX, tileScreenY - 22);
							panel.advanceAnimation(10, 1);
						}
					}
					

	
				
			}
			

		}
			
			
			
			
			
			
			
	for (int i = 0; i < drawCount; i++) {
		if (drawQueue[i] != null) {
			drawQueue[i].paint(g);
		}
	}

				
				if(unitSlots[0][selectedIndex] != null && unitSlots[0][selectedIndex].active) {
					unitSlots[0][selectedIndex].animate();
				}

				if(phase2 == 1) {
				// The tile name label is read from codes[] by tile id, so only tiles with
				// non-negative ids have a label.
				if(phase == 0 && state==21 && tiles[(cursorRow * 5) + cursorCol].id >= 0) {
							
							g.setColor(0x0); 
		        			GameScreen.emptyLabel = CanvasUtil.getText(codes[tiles[(cursorRow * 5) + cursorCol].id], GameScreen.emptyLabel);
		        			CanvasUtil.setFont(cachedScreen);
		        			int mockWidth = CanvasUtil.textWidth(GameScreen.emptyLabel);
		        			int mockHeight = CanvasUtil.textHeight();
		        			
		        			// The black box is centred on the 320-pixel-wide screen, with 5 pixels
		        			// of padding on each side of the text.
		        			g.fillRect((320 - mockWidth - 10) / 2, 66, mockWidth + 10, mockHeight + 1 + 1);
		        			CanvasUtil.drawText(GameScreen.emptyLabel, 320/2, 67, 0x1);
			}
				}


				
				if(phase2 == 2 ) {
					
				 if(GameScreen.unitSlots[0] != null)
				 {
					 for(int b = 0; b < 2; b++) {
						 if(GameScreen.unitSlots[0][b] != null) {
							 if(GameScreen.unitSlots[0][b].active ) {
								 
								
							// A unit's trail animation appears only once it has moved at least 20
							// from its start.
							if(Geometry2.distance((GameScreen.unitSlots[0][b].x - GameScreen.unitSlots[0][b].startX),(GameScreen.unitSlots[0][b].y - GameScreen.unitSlots[0][b].startY)) >= 20) {
								int unitX = GameScreen.unitSlots[0][b].x - cursor.viewX + cursor.screenX;
								int unitY = GameScreen.unitSlots[0][b].y - cursor.viewY + cursor.screenY;
							
								panel.advanceAnimation(b + 4, 1);
									 
									 	panel.paintAnimation(b + 4, g, unitX, unitY);

							
							}

								 
								 
							 }
						 }
					 }
				 }
				 
	       		 
					if(state != 22) { Overlay.paint(g); }
		        		 
					} 
				
					if(phase2 == 6  || phase2 == 7)
					{
						if(state != 22)
						Overlay.paint(g);
					}
	


					if(actionActive) {
			        	

						switch(actionType) {
						
			        		case 17:
			        		{
			        			if(actionFlag >= 0) {
			        				actionSpriteA.paintAnimation(2, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
			        			}
			        			else {
			        				actionSpriteA.paintFrame(comboCount, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
			        			
			        			}
			        			break;
			        		}
							case 18: {
								actionSpriteB.paintFrame(comboCount, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
					        	break;
							}
							case 27: {
								currentLayer.paintAnimation(activeSlot, g, actionX - cursor.viewX + cursor.screenX, actionY - cursor.viewY + cursor.screenY);

								if(actionTimer < 2000) {
									// The grid spacing grows by 1 every 300 ms, starting at 2. For
									// example, at actionTimer 900 the step is 5, so lines are
									// drawn every 5 pixels. The grid stops after 2000 ms.
									int step = actionTimer / 300 + 2;
									 int lineCount = cursor.viewHeight / step;
									g.setColor(16777215);

									 for(int line = 0; line < lineCount; ++line) {
	            			g.fillRect(0, cursor.screenY + line * step, 320, 1);
	            		}

									 lineCount = cursor.viewWidth / step;

									 for(int line = 0; line < lineCount; ++line) {
	            			g.fillRect(line * step, cursor.screenY, 1, cursor.viewHeight);
	            		}
								}
								break;
							}
							default:
								break;
			        	}
					}
							
				Graphics g2 = g;
			         if(effectCount > 0) 
			         {
			        	 for(int i = 0; i < 30; i++) {
			        		 
			        		 if(effectPool[i] != null && effectTimer[i] >= 0)
			        		 {
			        			 
			        			 int x = effectTicks[i] - cursor.viewX + cursor.screenX;
		 	        			 int y = effectX[i] - cursor.viewY + cursor.screenY;
		 	        			 effectPool[i].paint(g2, x, y);
		 	        			 
			        		 }
			        		 
			        	 }
			         }
					
					
				
				 if(finished && state != 22)
				 {
	            		 GameScreen.emptyLabel = CanvasUtil.getText(elapsed2, GameScreen.emptyLabel);
			        			
			        			 for(int i = 0; i < elapsed; i++)
			        			 	{
				 		          		
				 		          			int textX;
				 		          			int textY;
				 		          			if(pathProgress >= 0)
				                {
				            				// This interpolates each text piece from its B
				            				// position to its A position as pathProgress falls
				            				// from 1000 to 0. At pathProgress 250, x = B + (A - B)
				            				// * 750 / 1000.
				            				textX = GameScreen.frameTimesB[i] + (GameScreen.frameTimesA[i] - GameScreen.frameTimesB[i]) * (1000 - pathProgress) / 1000;
				            				textY = GameScreen.frameIdsB[i] + (GameScreen.frameIdsA[i] - GameScreen.frameIdsB[i]) * (1000 - pathProgress) / 1000;
				                }
				            			else
				            			{
				            				textX = GameScreen.frameTimesA[i];     	
				            				textY = GameScreen.frameIdsA[i];  
				            			}
				            		
				            				
				            			CanvasUtil.setFont(GameScreen.backLayer);
				            			
				            				   // pathOffsets[i + 1] is read for every i below
				            				   // elapsed, so pathOffsets needs elapsed + 1 entries.
				            				   CanvasUtil.drawTextRange(GameScreen.emptyLabel, GameScreen.pathOffsets[i],(GameScreen.pathOffsets[i + 1]) - GameScreen.pathOffsets[i], textX, textY);

			        			 	}
				}
				
				
				
					if(phase2 != 6  && phase2 !=7) {
						Graphics hudG = g;
						Layer layer = panel;
						int pX = (cursor.screenX + cursor.cursorX) - cursor.viewX;
						int pY = (cursor.screenY + cursor.cursorY) - cursor.viewY;
						if(phase2 == 2) {
							
							int i = 0;
							if(busy) {
								i = 7;
								cursor.cursorMode = 1;
					
								hudG.setColor(16711680);
								// While busy, red corner brackets are drawn 88 pixels around the
								// cursor, with a gap of 12 at each side's middle and shorter inner
								// brackets 8 pixels inside.
								hudG.fillRect(pX - 88, pY - 88, 82, 2);
								hudG.fillRect(pX + 6, pY - 88, 82, 2);
								
								hudG.fillRect(pX - 88, pY + 88, 82, 2);
								hudG.fillRect(pX + 6, pY + 88, 82, 2);
								
								hudG.fillRect(pX - 88, pY - 88, 2, 82);
								hudG.fillRect(pX - 88, pY + 6, 2, 82);
								
								hudG.fillRect(pX + 88, pY - 88, 2, 82);
								hudG.fillRect(pX + 88, pY + 6, 2, 82);

								
								hudG.fillRect((pX - 88) + 8, (pY - 88) + 8, 29, 2);
								hudG.fillRect((pX + 88) - 29 - 8, (pY - 88) + 8, 29, 2);
								
								hudG.fillRect((pX - 88) + 8, (pY + 88) - 8, 29, 2);
								hudG.fillRect((pX + 88) - 29 - 8, (pY + 88) - 8, 29, 2);
								
								hudG.fillRect(((pX - 88) + 8), (pY - 88) + 8, 2, 29);
								hudG.fillRect(((pX - 88) + 8), ((pY + 88) - 8 - 29), 2, 29);
								
								hudG.fillRect((pX + 88) - 8, (pY - 88) + 8, 2, 29);
								hudG.fillRect((pX + 88) - 8, ((pY + 88) - 8 - 29), 2, 29);

							 
							} else {
							if(cursor.cursorMode == 0) {
								i = 0 + selectedIndex;
							} else {
								if(cursor.cursorMode == 1) {
									i = 8;
								}
							}
							}

								if(currentStage != 12) {
								if(cursor.cursorMode != 0 && !panel.animationDone[i]) {
									panel.paintAnimation(i, hudG, pX, pY);
								} else {
									layer.paintFrame(10 * selectedIndex, hudG, pX, pY);
								}
								Layer l2 = panel;
								int n2 = 2 + selectedIndex;
								if(!l2.animationDone[n2]) {
									panel.paintAnimation(2 + selectedIndex, hudG, (cursor.cursorX - cursor.viewX + cursor.screenX), (cursor.cursorY - cursor.viewY + cursor.screenY));
								}
								
								} else {
								panel.paintAnimation(11, hudG, pX, pY);
								}
								

						
						} else {
							if(phase2 == 1) {
							panel.paintAnimation(currentStage, hudG, pX, pY);
							}
						}

						if(isLoading) {
			        		Graphics barG =g;
			        		GameScreen screen = this;
			        		// The slot bar is centred: each slot is 36 wide. With 4 items the bar
			        		// starts at (320 - 144) / 2 = 88.
			        		int slotX = (320 - 36 * menuItems.length) / 2;
			        		barG.setColor(208724);
			        		barG.fillRect(slotX, 186, 36 * menuItems.length, 34);
			        		barG.setColor(16777215);
			        		barG.drawRect(slotX - 1, 185, 36 * menuItems.length + 2, 36);
			        		
			        		for(int slot = 0; slot < menuItems.length; ++slot) {
			        			// Items that cannot be built show frame 30 instead of their own
			        			// icon.
			        			if(GameScreen.canBuild(menuItems[slot])) {
			        				canvasPanel.paintFrame(tileIds[menuItems[slot]], barG, slotX, 186);
			        			if(slot == cursorIndex) {
			        					if(menuItems[slot] == 18) {
			        					
			        					
			        						CanvasUtil.setFont(fontHandle);
			        					
			        						CanvasUtil.drawText(new Label("" + Tile.fireCount, 1), slotX + 3, 187, Graphics.LEFT);
			        					
			        						
			        				} else if(menuItems[slot] == 17) {
			        					CanvasUtil.setFont(fontHandle);
			        	        		
			        		        	CanvasUtil.drawText(new Label("" + Tile.freezeCount, 1), slotX + 3, 187, Graphics.LEFT);
			        		        	
			        				}
			        			}
			        			} else {
			        				canvasPanel.paintFrame(30, barG, slotX, 186);
			        			}

			        			if(slot == cursorIndex) {
			        				canvasPanel.paintFrame(31, barG, slotX, 186);
			        			}

			        			if(menuItems[slot] == highlightItem) {
			        				screen.initWipe(slotX, 186);
			        				screen.drawWipe(barG, 36, 16742195);
			        			}

			        			slotX += 36;
			        		}
			        	} else if(phase == 1 && phase2 == 1) {
			        		paintItemList( g);
			        	}

						CanvasUtil.setFont(cachedScreen);
					}


					if(phase2 == 3 && popup != null) {
						this.paintPanelWithLabel( g, 34, popup);
					}

			       	if(phase2 == 4 && popup != null) {
						if(menuIndex != 6 && menuIndex != 7) {
							this.paintPanelWithLabel( g, 33, popup);
						} else {
							this.paintOptionsPanel( g, popup);
						}
					}

			       	if(phase2 == 5 && popup != null) {
						this.paintMenu( g, popup);
					}

			       	// In phases 6 and 7 the next frame is always requested, so the display keeps
			       	// redrawing.
			       	if(phase2 == 6 ||phase2 == 7) {
					canContinue = true;
					GameScreen.needsRedraw = true;
				}
			       	
		            paintScreen2(g);
			// elapsed time
			if (bossAlive && !(state==22)) {
				long var2 = GameScreen.currentTime-GameScreen.startTime2;
	            new StringBuffer().append("").append((var2)/1000/60).toString();
	    		CanvasUtil.setFont(cachedScreen);
	            CanvasUtil.drawText(formatTime(var2), 315, 71, Graphics.TOP|Graphics.RIGHT);

	            // Finishing under 120000 ms (2 minutes) sets achievement 84, and under 30000 ms
	            // sets 85. Both checks run every frame while the timer shows, so the flag is set
	            // once the condition holds.
	            if(var2 < 120000) {
	            Flags.achievements[84] = 1;}
	            if(var2 < 30000) {
		            Flags.achievements[85] = 1;}
				
				
				
				}
		}

	

	
	
		private void paintPanelWithLabel(Graphics g, int labelId, Playback playback)
		    {
				drawSeparator(g);

				g.setColor(0x0);
				g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height + 2);
				canvasPanel.paintFrame(labelId, g, listA.x, listA.y);
				g.setColor(1520716);

				// Filling every second row gives the scan-line striping. The step of 2 sets the
				// stripe density.
				for (int linY = 0; linY < listB.height; linY += 2) {
					g.fillRect(listB.x, listB.y + linY, listB.width, 1);
				}

				if (frameRect.x != listB.x) {
					// The divider line is drawn only when the list does not start at the frame's
					// left edge.
					g.setColor(564651);
					g.fillRect(listB.x, listB.y, 1, listB.height);
				}
				
				// This null check guards only setPosition. The canScrollDown and canScrollUp calls
				// below still dereference playback, so callers must pass a non-null value.
				if(playback!=null)
					playback.setPosition(listB.x + (listB.width >> 1) - 1, listB.y + 4, 1);

				if (playback.canScrollDown()) {
					iconSheet.paintAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
					iconSheet.advanceAnimation(3, 1);
				}

				if (playback.canScrollUp()) {
					iconSheet.paintAnimation(2, g, listA.x + listA.width / 2, listA.y);
					iconSheet.advanceAnimation(2, 1);
				}
			}
		
		private void paintOptionsPanel(Graphics g, Playback playback) {
			drawSeparator(g);
			g.setColor(0x0);
			g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);
			g.setColor(1520716);

			// The striping loop covers two rows past frameRect.height, matching the height + 2
			// background used in paintPanelWithLabel.
			for(int linDy = 0; linDy < frameRect.height + 2; linDy += 2) {
				g.fillRect(frameRect.x, frameRect.y + linDy, frameRect.width, 1);
			}

			canvasPanel.paintFrame(35, g, listA.x, listA.y);
			if(menuIndex == 6) {
				Tile.itemSprites.paintFrame(0 + menuItems[cursorIndex], g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
			} else {
				int firstIcon = -1;
				int secondIcon = -1;
				switch(menuItems[cursorIndex]) {
					case 10: {
						firstIcon = 0;
						break;
					}
					case 11: {
						
						firstIcon = 0;

						break;
					}
					case 12: {
						firstIcon = 2;

						break;
					}
					case 13: {
						firstIcon = 3;

						break;
					}
					case 14: {

						// Item 14 draws straight from canvasPanel instead of a button sprite. The
						// -18 and -17 offsets shift it from the centre point to a top-left anchor.
						canvasPanel.paintFrame(menuItems[cursorIndex], g, frameRect.x + (listB.x - frameRect.x)/2 - 18, frameRect.y + frameRect.height / 2 - 17);
						break;
					}
				
					case 15: {
						firstIcon = 4;
						secondIcon = 5;
						break;
					}
					case 16: {

						firstIcon = 6;
						secondIcon = 7;

						break;
					}
					default:
						break;

				}

				if(firstIcon != -1) {
				// Each sprite's frame is reset to 0 before painting, so the icon always shows its
				// first frame, whatever animation ran on it before.
				buttonSprites[firstIcon].currentFrame=0;
					buttonSprites[firstIcon].paintFrame(0, g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}

				if(secondIcon != -1) {
					buttonSprites[secondIcon].currentFrame=0;
					buttonSprites[secondIcon].paintFrame(0, g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}
			}

			playback.setPosition(listB.x + (listB.width >> 1) + 1, listB.y + 4, 1);

			if(playback.canScrollDown()) {
				iconSheet.paintAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
				iconSheet.advanceAnimation(3, 1);
			}

			if(playback.canScrollUp()) {
				iconSheet.paintAnimation(2, g, listA.x + listA.width / 2, listA.y);
				iconSheet.advanceAnimation(2, 1);
			}
		}

		private void moveMenuSelection(int delta) {
			// skip entries whose upper bound is zero
			do {
				// Adding 6 before the modulo keeps the sum non-negative for delta = -1, so from
				// index 0 the result is (0 - 1 + 6) % 6 = 5 rather than -1. Java's % keeps the
				// sign of the dividend, so dropping the +6 would produce a negative index.
				menuIndex2 = (menuIndex2 + delta + 6) % 6;
			} while(attackNodes[2 * menuIndex2 + 1] == 0);

			// attackNodes holds six (low, high) pairs. Entry n's low is at 2n and its high at
			// 2n+1, so it needs at least 12 elements.
			menuLow = attackNodes[2 * menuIndex2];
			menuHigh = attackNodes[2 * menuIndex2 + 1];
			int pointBase = 13;
			// Level 11 reads its anchor points from index 8 instead of 13, so its layout must
			// define points 8..13. Other levels need points 13..18.
			if(currentLevel == 11) {
				pointBase = 8;
			}

			short pointX = bulletSprite.layout.points[pointBase + menuIndex2][0];
			short pointY = bulletSprite.layout.points[pointBase + menuIndex2][1];
			// This centres the view on the chosen point: the scroll is the point minus the current
			// view centre. For example, with viewX 100, viewWidth 200 and pointX 250, scrollX =
			// -(100 + 100) + 250 = 50.
			bulletSprite.scrollX = -(bulletSprite.viewX + bulletSprite.viewWidth / 2) + pointX;
			bulletSprite.scrollY = -(bulletSprite.viewY + bulletSprite.viewHeight / 2) + pointY;
			bulletSprite.applyScroll();
			bulletSprite.updateLayout();
			Label levelName = CanvasUtil.getText(168 + menuIndex2, null);
			Label header = levelName.append("||").appendLabel(CanvasUtil.getText(180, GameScreen.emptyLabel));
			Label text;
			// If low equals high, one number is shown, as in ": 5". Otherwise a range is shown, as
			// in ": 3-7".
			if(menuLow != menuHigh) {
				text = header.append(": " + menuLow + "-" + menuHigh + "||");
			} else {
				text = header.append(": " + menuLow + "||");
			}

			text = text.appendLabel(CanvasUtil.getText(174 + menuIndex2, GameScreen.emptyLabel));
			// The popup text area is inset by 8 pixels from listB in both width and height.
			popup = new Playback(-1, null, text, fontHandle, listB.width - 8, listB.height - 8);//Создать объект сообщения
		}

}
