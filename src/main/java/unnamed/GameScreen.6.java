package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {
   private static int state = 1;
   private static int subState = 1;
   public static int phase = 0;
   static int phase2 = 1;
   static int startMode = 1;
   static Random random = new Random(System.currentTimeMillis());
   private Image frontImage;
   private Image backImage;
   private static Sprite hud;
   private Sprite cursorSprite;
   private Sprite frameSprite;
   public static UnitGroup[][] unitSlots = new UnitGroup[3][];
   public static int spareCount = 0;
   public static int stageNumber = 1;
   public static Label emptyLabel = new Label("", 1);
   private static Sprite[] sprites;
   private Sprite actionSprite;
   public static Sprite dialogSprite;
   static boolean isLoading = false;
   private boolean maskReduced = false;
   static boolean compressed = false;
   public static boolean soundEnabled = true;
   public static boolean needsRedraw = true;
   private static boolean canContinue = true;
   static MapView cursor;
   static MapView backView;
   static MapView bulletSprite;
   private static boolean startPending = true;
   private static boolean resetPending = false;
   private static Object cachedScreen;
   static Object backLayer;
   private static Menu currentMenu;
   private static int highlightX;
   private static int highlightY;
   private static int dragFromX;
   private static int dragFromY;
   private static int lastHighlightX;
   private static int lastHighlightY;
   private static int comboCount = 0;
   static int currentLevel = 0;
   private long lastTime;
   private static Sprite mapRenderer;
   public static Animator animator;
   static int scrollOffset;
   static int scrollStep;
   static boolean introDone = false;
   static int bonusCounter = 0;
   private static int bonusTimer = 0;
   private int animTicks = 0;
   private int animCount = 0;
   public static int gold = 10000;
   public static int[] menuItems = {1, 2, 3, 4};
   public static int cursorIndex = 0;
   public static Tile[] tiles;
   private boolean actionActive = false;
   private int actionFlag = -1;
   private int actionTimer = 0;
   private int actionType = 0;
   private int actionX = 0;
   private int actionY = 0;
   private int animFrame = 0;
   private static int bestScore2;
   private static int bestTime;
   static int[] unitCounts = new int[3];
   static boolean finished = false;
   static int stepCounter = 0;
   static int zoneIndex;
   private static int effectCount = 0;
   static UnitGroup currentDialog;
   private static long elapsedTime;
   public static boolean timerRunning = false;
   public static long timerElapsed;
   public static long timerLimit;
   static int currentIndex;
   static Dialog[] dialogs = new Dialog[7];
   static int[] hudItemIds = new int[7];
   public static DrawEntity[] drawQueue = new DrawEntity[100];
   public static int drawCount = 0;
   private static boolean drawablesDirty = false;

   private static void updateLayoutFlags() {
      int prevBestTime = bestTime;
      int prevBestScore2 = bestScore2;
      bestTime = -1;
      bestScore2 = -1;
      switch(state) {
      case 3:
         bestTime = 2;
         break;
      case 4:
      case 6:
      case 7:
      case 8:
      case 10:
      case 20:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
         bestTime = 10;
         break;
      case 19:
      case 22:
      case 28:
         if (currentMenu != null) {
            // The selected menu item picks the layout, so currentMenu.selected must be a valid
            // index into itemIds.
            switch(currentMenu.itemIds[currentMenu.selected]) {
            case 34:
            case 42:
            case 47:
            case 48:
               bestTime = 15;
               break;
            default:
               bestTime = 10;
            }
         }
         break;
      case 21:
         updateButtons();
      }

      switch(state) {
      case 3:
         if (subState == 19) {
            bestScore2 = 3;
         }
         break;
      case 7:
      case 8:
      case 10:
      case 11:
      case 17:
      case 19:
      case 22:
      case 23:
      case 25:
      case 26:
      case 28:
      case 29:
      case 30:
      case 32:
         bestScore2 = 9;
      }

      // canContinue is only set when the layout values change and is never cleared here. It gates
      // the second HUD layer in paintScreen2.
      if (prevBestTime != bestTime || prevBestScore2 != bestScore2) {
         canContinue = true;
      }

   }

   private static void drawSeparator(Graphics g) {
      drawGradient(g, 0, cursor.top, 320, cursor.viewHeight / 2, 1, 1, 16777215, 0);
      // The second half starts one pixel lower when half the view height is odd, so the two
      // gradients meet at a consistent parity.
      if ((cursor.viewHeight / 2) % 2 == 0) {
         drawGradient(g, 0, cursor.top + cursor.viewHeight / 2, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      } else {
         drawGradient(g, 0, cursor.top + cursor.viewHeight / 2 + 1, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      }

   }

   private void paintScreen2(Graphics g) {
      CanvasUtil.setClip(g, 0, 0, 320, 240);
      if (state == 22) {
         drawSeparator(g);
      }

      if (needsRedraw) {
         mapRenderer.render(0, g, 0, 0);
         int goldX = mapRenderer.getPoint(-1, 0, 0, 0);
         int goldY = mapRenderer.getPoint(-1, 0, 0, 1);
         CanvasUtil.bindTarget(cachedScreen);
         CanvasUtil.drawLabel(formatScore(gold), goldX, goldY, 4);
         // Bar counts scale a count to 50 bars per 150, then halve it, since each bar takes 2
         // pixels. For example, 90 remaining gives 90*50/150/2 = 15 bars. The red bars are drawn
         // over the green ones from the same origin.
         int greenBars = (Tile.targetCount - bonusCounter) * 50 / 150 / 2;
         int redBars = Tile.doneCount * 50 / 150 / 2;
         int barX = mapRenderer.getPoint(-1, 0, 1, 0);
         int barY = mapRenderer.getPoint(-1, 0, 1, 1);
         CanvasUtil.setClip(g, 0, 0, 320, 240);
         g.setColor(65280);

         for(int bar = 0; bar < greenBars; ++bar) {
            g.fillRect(barX + (bar << 1), barY, 1, 6);
         }

         g.setColor(16711680);

         for(int bar = 0; bar < redBars; ++bar) {
            g.fillRect(barX + (bar << 1), barY, 1, 6);
         }

         needsRedraw = false;
         if (canContinue) {
            CanvasUtil.setClip(g, 0, 0, 320, 240);
            mapRenderer.render(1, g, 0, 240);
         }
      }

      CanvasUtil.setClip(g, 0, 0, 320, 240);
      if (phase2 == 6 || phase2 == 7) {
         // Letterbox bars grow 6 pixels per scroll step. The map area never extends into the fixed
         // top 66 or bottom 23 pixels, even when the bars are smaller than that.
         int barHeight = scrollOffset * 6;
         int topEdge = barHeight > 66 ? barHeight : 66;
         int bottomEdge = barHeight > 23 ? barHeight : 23;
         cursor.drawMap(0, topEdge, 320, 240 - topEdge - bottomEdge, cursor.map.width, cursor.map.height);
         g.setColor(0);
         g.fillRect(0, 0, 320, barHeight);
         g.fillRect(0, 240 - barHeight, 320, barHeight);
         if (phase2 == 7) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 60);
            g.fillRect(0, 180, 320, 60);
            dialogs[currentIndex].draw(2, 180, 0);
            if (hudItemIds[currentIndex] != -1) {
               CanvasUtil.bindTarget(backLayer);
               hud.render(hudItemIds[currentIndex], g, 320, 0);
               Label caption;
               if (hudItemIds[currentIndex] == 0) {
                  caption = CanvasUtil.labelFor(317, emptyLabel);
               } else {
                  caption = CanvasUtil.labelFor(318, emptyLabel);
               }

               if (CanvasUtil.labelWidth(caption) > 260) {
                  short[] lines = CanvasUtil.wrapText(caption, (short[])null, 270, (short)124);
                  CanvasUtil.drawWrapped(caption, lines, 1, lines[0], 135, (50 - lines[0] * CanvasUtil.lineHeight()) / 2, 1);
               } else {
                  CanvasUtil.drawLabel(caption, 135, (50 - CanvasUtil.lineHeight()) / 2, 1);
               }
            }
         }
      }

      if (phase2 == 2 && state == 21) {
         // Both branches keep returning early and request a full redraw while the animator is
         // still running. The minimap below is drawn only once the animation has finished and only
         // when the remaining target count is at least doneCount.
         if (Tile.targetCount - bonusCounter < Tile.doneCount) {
            if (!animator.done) {
               animator.draw(g, 0, 0);
               needsRedraw = true;
               return;
            }
         } else {
            if (!animator.done) {
               animator.draw(g, 0, 0);
               needsRedraw = true;
               return;
            }

            // minimap: enemy units red, own units green, tiles on top
            mapRenderer.render(2, g, 0, 0);
            if (unitSlots != null) {
               g.setColor(16711680);

               for(int group = 0; group < unitCounts[1]; ++group) {
                  if (unitSlots[1][group].units != null) {
                     Unit[] units = unitSlots[1][group].units;

                     for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                        // Map coordinates are scaled into a 48-pixel minimap with a 1-pixel
                        // border. For example, x = 500 on a 1000-wide map plots at 1 + 24 = 25.
                        g.fillRect(1 + units[unit].x * 48 / cursor.map.width, 1 + units[unit].y * 48 / cursor.map.height, 2, 2);
                     }
                  }
               }

               g.setColor(65280);
               if (unitSlots[0] != null) {
                  // Only the first two own groups are shown, and only while active. This matches
                  // the two slots updated in phase2 1.
                  for(int group = 0; group < 2; ++group) {
                     if (unitSlots[0][group] != null && unitSlots[0][group].active && unitSlots[0][group].units != null) {
                        Unit[] units = unitSlots[0][group].units;

                        for(int unit = 0; unit < unitSlots[0][group].count; ++unit) {
                           g.fillRect(1 + units[unit].x * 48 / cursor.map.width, 1 + units[unit].y * 48 / cursor.map.height, 2, 2);
                        }
                     }
                  }
               }
            }

            for(int tile = 0; tile < 25; ++tile) {
               if (tiles[tile] != null && tiles[tile].health >= 0) {
                  g.fillRect(1 + tiles[tile].x * 48 / cursor.map.width, 1 + tiles[tile].y * 48 / cursor.map.height, 3, 3);
               }
            }
         }
      }

   }

   private void updateAction(int ticks) {
      // 17: blasts scattered around the target once the marker arrives; 18: blasts while the marker closes in
      switch(actionType) {
      case 17:
         {
            if (animTicks > 0) {
               animTicks -= ticks;
               return;
            }
            // The marker moves 6 units per tick toward dragFrom along the unit vector. Within
            // distance 5 it snaps onto the target, so the loop can end exactly on it. For example,
            // dx = 30 and dy = 40 give dist 50, which moves the marker by (-3, -4).
            int dx = lastHighlightX - dragFromX;
            int dy = lastHighlightY - dragFromY;
            int dist;
            if ((dist = Geometry2.distance(dx, dy)) < 5) {
               lastHighlightX = dragFromX;
               lastHighlightY = dragFromY;
            } else {
               lastHighlightX -= dx * 6 / dist;
               lastHighlightY -= dy * 6 / dist;
            }

            // comboCount stores twice the heading angle toward the target. It is used here as a
            // rotation value and is not a combo tally.
            comboCount = 2 * Geometry2.angle(-dx, -dy, 0);
            if (lastHighlightX == dragFromX && lastHighlightY == dragFromY) {
               if (lastHighlightX == highlightX && lastHighlightY == highlightY) {
                  actionActive = false;
                  actionFlag = -1;
                  return;
               }

               // actionFlag counts blasts from 0, so a strike fires 18 blasts, each 200 ms apart.
               // After that the target becomes highlight, and the marker travels back to it before
               // the action ends.
               ++actionFlag;
               if (actionFlag < 18) {
                  // Blast offsets are uniform in -79..80 on each axis around the target. Math.abs
                  // of Integer.MIN_VALUE stays negative, so in that rare case the offset can fall
                  // outside this range.
                  int blastX = dragFromX + (80 - Math.abs(random.nextInt()) % 160);
                  int blastY = dragFromY + (80 - Math.abs(random.nextInt()) % 160);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (Geometry2.distance(blastX - unitSlots[1][group].units[unit].x, blastY - unitSlots[1][group].units[unit].y) < 40) {
                              unitSlots[1][group].units[unit].delay(180);
                           }
                        }
                     }
                  }

                  if (soundEnabled) {
                     Sound.play(100);
                  }

                  addEffect(0, blastX, blastY, dialogSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  // Only every third blast leaves a map event, and never on tile types 110 or 2.
                  if (animCount % 3 == 0 && tile != 110 && tile != 2) {
                     MapEvent event = new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1);
                     cursor.map.addEvent(event);
                  }

                  ++animCount;
                  animTicks = 200;
                  return;
               }

               dragFromX = highlightX;
               dragFromY = highlightY;
               actionFlag = -1;
               return;
            }
            break;
         }
      case 18:
         {
            int dx = lastHighlightX - dragFromX;
            int dy = lastHighlightY - dragFromY;
            int dist;
            if ((dist = Geometry2.distance(dx, dy)) < 5) {
               lastHighlightX = dragFromX;
               lastHighlightY = dragFromY;
            } else {
               lastHighlightX -= dx * 6 / dist;
               lastHighlightY -= dy * 6 / dist;
            }

            comboCount = 2 * Geometry2.angle(-dx, -dy, 0);
            // Case 18 fires blasts once the marker is within 80 of the target. The blasts are
            // scattered behind the marker, on the side opposite its travel direction.
            if (Geometry2.distance(lastHighlightX - dragFromX, lastHighlightY - dragFromY) < 80) {
               if (animTicks > 0) {
                  animTicks -= ticks;
                  return;
               }

               ++actionFlag;
               if (actionFlag < 18) {
                  int blastX = lastHighlightX - Math.abs(random.nextInt()) % 80 * Geometry2.sign(dx);
                  int blastY = lastHighlightY - Math.abs(random.nextInt()) % 80 * Geometry2.sign(dy);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (Geometry2.distance(blastX - unitSlots[1][group].units[unit].x, blastY - unitSlots[1][group].units[unit].y) < 40) {
                              unitSlots[1][group].units[unit].delay(180);
                           }
                        }
                     }
                  }

                  if (soundEnabled) {
                     Sound.play(100);
                  }

                  addEffect(0, blastX, blastY, dialogSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  if (animCount % 3 == 0 && tile != 110 && tile != 2) {
                     MapEvent event = new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1);
                     cursor.map.addEvent(event);
                  }

                  ++animCount;
               }
            }

            if (lastHighlightX == dragFromX && lastHighlightY == dragFromY) {
               if (lastHighlightX == highlightX && lastHighlightY == highlightY) {
                  actionActive = false;
                  actionFlag = -1;
                  return;
               }

               // Zeroing highlight and dragFrom sends the marker toward the origin. The action
               // ends only once the marker reaches the point where both are equal.
               highlightX = 0;
               highlightY = 0;
               dragFromX = 0;
               dragFromY = 0;
            }
            break;
         }
      default:
         break;
      }

   }

   private void updateFrame(long time) {
      cursor.maxPriority = 0;
      // dt is truncated to int, so it assumes frame gaps far below about 24 days. lastTime is not
      // updated in this method.
      int dt = (int)(time - lastTime);
      switch (phase2) {
      case 1:
         {
            int elapsed = (int)(time - lastTime);

            for (int slot = 0; slot < 2; ++slot) {
               if (unitSlots[0][slot] != null && unitSlots[0][slot].active) {
                  unitSlots[0][slot].update(time, elapsed, true);
               }
            }

            advanceTiles(time, elapsed);
            cursor.setMask(8);
            cursor.refresh();
            if (gold < delays[7]) {
               Flags.values[82] = 1;
            } else {
               Flags.values[82] = 0;
            }

            if (phase != 3 && Flags.changed()) {
               MessageBox.sync();
            }

            if (!compressed && currentLevel == 9) {
               if (Flags.values[23] >= 1 && Flags.values[19] >= 2) {
                  Flags.values[44] = 1;
               } else {
                  Flags.values[44] = 0;
               }
            }

            handleInput();
            break;
         }
      case 2:
         {
            if (!isLoading) {
               handleInput();
            }

            for (int side = 0; side < 3; ++side) {
               for (int group = 0; group < unitCounts[side]; ++group) {
                  // Every group up to unitCounts[side] must be non-null, because update is called
                  // without a null check, unlike the other loops in this file.
                  unitSlots[side][group].update(time, dt, true);
               }
            }

            advanceTiles(time, dt);
            if (actionActive) {
               switch (actionType) {
               case 17:
                  if (actionFlag >= 0) {
                     actionSprite.setFrame(2, 1);
                  }
                  updateAction(dt);
                  break;
               case 18:
                  updateAction(dt);
                  break;
               case 27:
                  updateAttack(dt);
                  break;
               default:
                  break;
               }
            }

            if (effectCount > 0) {
               updateEffects(dt);
            }

            if (finished) {
               tickTimers(dt);
            }

            GameTimer.tick(time);

            // highest priority among enemy units close to the view centre
            for (int group = 0; group < unitCounts[1]; ++group) {
               for (int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                  DrawEntity entity = unitSlots[1][group].units[unit];
                  int offsetX = cursor.centerX - entity.x;
                  int offsetY = cursor.centerY - entity.y;
                  int priority;
                  // Only units within a squared distance of 70 (about 8 units) of the view centre
                  // count. maxPriority was reset to 0 at the start of the frame, so it only rises
                  // within one frame.
                  if (offsetX * offsetX + offsetY * offsetY < 70 && (priority = entity.getPriority()) > cursor.maxPriority) {
                     cursor.maxPriority = priority;
                  }
               }
            }

            if (!maskReduced) {
               cursor.setMask(24);
            } else {
               cursor.setMask(8);
            }

            cursor.refresh();
            cursor.map.update(dt);
            Unit.changed = false;
            // Once flag 16 is set, bonusCounter falls by one per second. The timer keeps the
            // remainder so that the 1000 ms steps do not drift.
            if (bonusCounter > 0 && Flags.values[16] > 0 && (bonusTimer += dt) >= 1000) {
               bonusTimer -= 1000;
               bonusCounter--;
               Tile.updateCounts();
            }

            if (Flags.changed()) {
               MessageBox.sync();
            }

            // The timer stops once timerElapsed exceeds timerLimit, and flag 81 is raised only
            // once per run.
            if (timerRunning && (timerElapsed += (long) dt) > timerLimit) {
               timerRunning = false;
               Flags.values[81] = 1;
            }

            elapsedTime += (long) dt;
            // Flag 80 is raised when flag 10 is set and either flag 15 is clear, or no spares
            // remain and the done count passes the target or all queues are empty with flags 18
            // and 24 clear.
            if (Flags.values[10] != 0 && (Flags.values[15] == 0
                  || spareCount == 0 && (Tile.doneCount > Tile.targetCount || Flags.values[18] == 0 && Tile.pendingCount == 0 && Tile.queuedCount == 0 && Flags.values[24] == 0))) {
               Flags.values[80] = 1;
            }

            if (!animator.done) {
               animator.update(dt);
               if (animator.done) {
                  needsRedraw = true;
               }
            }
            break;
         }
      case 5:
         bulletSprite.setMask(8);
         bulletSprite.refresh();
         break;
      case 6:
         if (currentDialog != null) {
            currentDialog.refresh();
            centerCamera(currentDialog.focusX, currentDialog.focusY, true);
         }

         for (int side = 0; side < 3; ++side) {
            for (int group = 0; group < unitCounts[side]; ++group) {
               unitSlots[side][group].update(time, dt, true);
            }
         }

         advanceTiles(time, dt);
         if (actionActive) {
            switch (actionType) {
            case 17:
               if (actionFlag >= 0) {
                  actionSprite.setFrame(2, 1);
               }
               updateAction(dt);
               break;
            case 18:
               updateAction(dt);
               break;
            case 27:
               updateAttack(dt);
               break;
            default:
               break;
            }
         }

         if (effectCount > 0) {
            updateEffects(dt);
         }

         if (finished) {
            tickTimers(dt);
         }

         GameTimer.tick(time);
         cursor.setMask(8);
         cursor.refresh();
         cursor.map.update(dt);
         Unit.changed = false;
         // Before the intro ends, scrollOffset is capped at 10. After it ends, it is capped at 22
         // and the step is forced to -1. The offset reaches 22 only on a step, and that resets the
         // message box.
         if (!introDone) {
            if (scrollOffset >= 10) {
               scrollOffset = 10;
            }
         } else if (scrollOffset > 22) {
            scrollOffset = 22;
            scrollStep = -1;
         }

         if ((scrollOffset += scrollStep) == 22 && introDone) {
            MessageBox.reset();
            Flags.values[45] = 0;
         }

         // Once the letterbox has scrolled out below zero, the level switches to 2 and the map is
         // redrawn between the 66-pixel top and 23-pixel bottom bars.
         if (scrollOffset < 0) {
            setLevel(2);
            cursor.drawMap(0, 66, 320, 151, cursor.map.width, cursor.map.height);
         }

         if (Flags.changed()) {
            MessageBox.sync();
         }
         break;
      default:
         break;
      }

      // Compaction keeps the non-null entries in their relative order, so the y sorting below only
      // has to fix entries marked dirty. When the dirty flag is false, null slots are never
      // removed and drawCount stays the same.
      if (drawablesDirty) {
         int kept = 0;

         for (int index = 0; index < drawCount; ++index) {
            if (drawQueue[index] != null) {
               drawQueue[kept] = drawQueue[index];
               ++kept;
            }
         }

         drawCount = kept;
      }

      drawablesDirty = false;

      // keep the draw queue sorted by y, moving each changed entry into place
      int index = 0;
      // Insertion-style repair: a dirty entry that must move up is bubbled toward index 0, one
      // that must move down is bubbled toward the end. Entries are compared only by y, so equal y
      // keeps the current order.
      while (index < drawCount) {
         // Every slot below drawCount must be non-null here. That holds only when compaction has
         // run since the last removal, because this check dereferences the entry directly.
         if (drawQueue[index].dirty) {
            int start = index;
            drawQueue[index].dirty = false;
            int step;
            if (index > 0 && drawQueue[index].y < drawQueue[index - 1].y) {
               for (; index > 0 && drawQueue[index].y < drawQueue[index - 1].y; --index) {
                  DrawEntity drawable = drawQueue[index];
                  drawQueue[index] = drawQueue[index - 1];
                  drawQueue[index - 1] = drawable;
               }

               step = 1;
            } else if (index < drawCount - 1 && drawQueue[index].y > drawQueue[index + 1].y) {
               for (; index < drawCount - 1 && drawQueue[index].y > drawQueue[index + 1].y; ++index) {
                  DrawEntity drawable = drawQueue[index];
                  drawQueue[index] = drawQueue[index + 1];
                  drawQueue[index + 1] = drawable;
               }

               step = 0;
            } else {
               step = 1;
            }

            // After moving up, resume at start + 1, because the entry now at start came from below
            // and is already placed. After moving down, resume at start itself, because a
            // different, not yet checked entry has been swapped into that slot.
            index = start + step;
            continue;
         }
         ++index;
      }

      animFrame += 4;
   }

   private void startAction(int x, int y) {
      // A new action is ignored while one is active. The type is taken from the menu item under
      // cursorIndex at the moment of starting.
      if (!actionActive) {
         actionTimer = 5000;
         actionType = menuItems[cursorIndex];
         actionActive = true;
         actionX = x;
         actionY = y;
      }
   }
}
