/**
 * Draws a scrolled scene of element groups and, on each tick, places a HUD panel and advances the
 * move controller and camera. The scroll is the camera's screenX and clampedY minus anchorY. paint
 * builds a bitmask of the slots whose rectangles overlap that view. It then walks the groups in
 * order and draws only elements whose mask shares a bit with it. After one chosen group it draws
 * the HUD cursor, the trail and the tiles. setElements toggles element visibility. release drops
 * the group arrays, which are parallel and indexed by group, then by element.
 */
public final class SceneRenderer extends Widget {
   /**
    * Four values per slot, tested in paint against the scrolled view through TrickState.rectsOverlap.
    */
   public short[][] slotRects = new short[TrickState.sizes][4];
   public MoveController hud;
   public CameraController camera;
   public Container2 cameraTarget;
   /**
    * Number of rows that paint and release walk; each group array needs at least this many.
    */
   public short groupCount;
   public short[] groupSizes = null;
   /**
    * One byte of slot bits per element; the element is drawn only when one of its bits is set in
    * paint's visible-slot mask.
    */
   public byte[][] visibilityMasks = (byte[][])null;
   /**
    * Element kinds packed two bits per element, sixteen elements per int.
    */
   public int[][] elementTypes = null;
   public Widget[][] elements = null;
   /**
    * One repeat count for each element of kind 1, 2 or 3, in element order; kind 0 elements take
    * none.
    */
   public byte[][] groupFlags = (byte[][])null;
   public int frameRate;
   public FlippableSprite topPanel;
   public FlippableSprite bottomPanel;
   public Container2 focus;

   public SceneRenderer(BattleScreen owner) {
      this.frameRate = 60;
      this.hud = new MoveController(((GameStateManager)TrickState.shared.screen).progress.engine);
   }

   public final void onTick(int ticks, int delta) {
      // Nothing here runs while sceneGroup is active, not even the hud and camera updates.
      if (!((GameStateManager)TrickState.shared.screen).progress.sceneGroup.isActive()) {
         if(TrickState.isPhaseEligible(((GameStateManager)TrickState.shared.screen).progress.engine.phase)) {
            this.bottomPanel.setVisible(false);
            this.topPanel.setVisible(false);
            TrickState engine = ((GameStateManager)TrickState.shared.screen).progress.engine;
            if(engine.isReady()) {
               int baseX = 0;
               // Engine state 1 moves the panel 8 pixels to the right.
               if(engine.state == 1) {
                  baseX = 8;
               }

               FlippableSprite panel;
               short offsetX;
               short offsetY;
               // With direction -1 the top panel sits at vertical offset 131. Otherwise the bottom
               // panel sits at offset 217.
               if(engine.direction == -1) {
                  panel = this.topPanel;
                  offsetX = (short)(baseX + 0);
                  offsetY = 131;
               } else {
                  panel = this.bottomPanel;
                  offsetX = (short)(baseX + 0);
                  offsetY = 217;
               }

               // Centres the panel on the controller's centre plus offsetX, in screen terms. The
               // camera's screenX is the horizontal scroll that paint also uses. Example:
               // offsetX 8, panel width 40, hud posX 100, hud width 20, screenX 30 gives 8 - 20
               // + (100 - 30 + 10) = 68.
               short panelX = (short)((short)(offsetX - (panel.width >> 1)) + (this.hud.posX - this.camera.screenX + (this.hud.width >> 1)));
               // The vertical scroll is clampedY minus anchorY, the same scrollY used in
               // paint.
               short panelY = (short)(this.hud.posY - (short)(this.camera.clampedY - this.camera.anchorY) + (short)(offsetY - (panel.height >> 1)));
               short top = this.cameraTarget.posY;
               short bottom = (short)(top + this.cameraTarget.height);
               // The panel is clamped vertically into cameraTarget. If the panel is taller than
               // the target and starts below top, the bottom test wins and it ends above top.
               if(panelY < top) {
                  panelY = top;
               } else if(panelY + panel.height > bottom) {
                  panelY = (short)(bottom - panel.height);
               }

               panel.setPosition(panelX, panelY);
               panel.setVisible(true);
            }
         } else {
            this.bottomPanel.setVisible(false);
            this.topPanel.setVisible(false);
         }

         // These run every active tick, whether or not a panel was shown.
         this.cameraTarget.invalidate();
         this.hud.update(ticks, delta);
         this.camera.update(delta);
      }
   }

   public final void updateCamera() {
      // The layout is computed first, so the bounds copied next come from the updated target.
      this.camera.computeLayout(this.cameraTarget, this.focus);
      this.setBounds(this.cameraTarget.posX, this.cameraTarget.posY, this.cameraTarget.width, this.cameraTarget.height);
   }

   public final void paint(Painter graphics) {
      short posX = this.posX;
      short posY = this.posY;
      short width = this.width;
      short height = this.height;
      short origX = posX;
      short origY = posY;
      // Intersects the widget bounds with the clip. Example: posX 0, width 240, clip x 10, clip
      // width 100 gives origX 10 and width 100.
      short originX = graphics.getClipX();
      short originY = graphics.getClipY();
      int curRight = originX + graphics.clipW;
      int gridRight = posX + width;
      int curBottom = originY + graphics.clipH;
      int gridBottom = posY + height;
      if(originX > posX) {
         origX = originX;
      }

      if(originY > posY) {
         origY = originY;
      }

      if(curRight < gridRight) {
         gridRight = curRight;
      }

      if(curBottom < gridBottom) {
         gridBottom = curBottom;
      }

      width = (short)(gridRight - origX);
      height = (short)(gridBottom - origY);
      // Nothing is drawn when the intersection is empty.
      if(width > 0 && height > 0) {
         TrickState engine = ((GameStateManager)TrickState.shared.screen).progress.engine;
         short scrollX = this.camera.screenX;
         short scrollY = (short)(this.camera.clampedY - this.camera.anchorY);
         // group after which the move overlay is drawn
         int activeGroup = engine.board.currentIndex + 1;
         // Since remaining is positive here, absSpeed equals remaining. Above 166 the overlay
         // group shifts by +1 when flagged and by -1 otherwise. Example: remaining 200, not
         // flagged, gives activeGroup = currentIndex.
         if(engine.remaining > 0) {
            int speed = engine.flagged ? -engine.remaining : engine.remaining;
            int absSpeed = speed;
            if(speed < 0) {
               absSpeed = -speed;
            }

            if(absSpeed > 166) {
               int step;
               if(engine.remaining > 0 && engine.flagged) {
                  step = 1;
               } else {
                  step = -1;
               }

               activeGroup += step;
            }
         }

         // bit mask of the slots that overlap the visible area
         byte visibleSlots = 0;
         // Slot n sets bit n of the mask.
         for(int slot = 0; slot < TrickState.sizes; ++slot) {
            if(TrickState.rectsOverlap(this.slotRects[slot][0], this.slotRects[slot][1], this.slotRects[slot][2], this.slotRects[slot][3], scrollX, scrollY, this.cameraTarget.width, this.cameraTarget.height)) {
               visibleSlots |= 1 << slot;
            }
         }

         short groupCount = this.groupCount;
         byte[][] visibilityMasks = this.visibilityMasks;
         int[][] elementTypes = this.elementTypes;
         short[] groupSizes = this.groupSizes;
         Widget[][] elements = this.elements;
         byte[][] groupFlags = this.groupFlags;

         for(int group = 0; group < groupCount; ++group) {
            short size = groupSizes[group];
            byte[] masks = visibilityMasks[group];
            int[] types = elementTypes[group];
            Widget[] items = elements[group];
            byte[] flags = groupFlags[group];
            short flagIndex = 0;

            for(int item = 0; item < size; ++item) {
               // two bits per element give its kind
               int type = types[item >> 4] >> ((item & 15) << 1) & 3;
               if((masks[item] & visibleSlots) != 0) {
                  Widget element = items[item];
                  switch(type) {
                  case 0: {
                     TintedSprite rect = (TintedSprite)element;
                     short rectX = (short)(rect.posX - scrollX);
                     short rectY = (short)(rect.posY - scrollY);
                     short rectWidth = rect.width;
                     short rectHeight = rect.height;
                     short red = rect.tint[0];
                     short green = rect.tint[1];
                     short blue = rect.tint[2];
                     short left = rectX;
                     short top = rectY;
                     // Rough cull against a fixed 240 by 320 area before the exact clip
                     // intersection.
                     if(rectX > -rectWidth && rectX < 240 && rectY > -rectHeight && rectY < 320) {
                        short clipX = graphics.clipX;
                        short clipY = graphics.clipY;
                        int clipRight = clipX + graphics.clipW;
                        int rectRight = rectX + rectWidth;
                        int clipBottom = clipY + graphics.clipH;
                        int rectBottom = rectY + rectHeight;
                        if(clipX > rectX) {
                           left = clipX;
                        }

                        if(clipY > rectY) {
                           top = clipY;
                        }

                        if(clipRight < rectRight) {
                           rectRight = clipRight;
                        }

                        if(clipBottom < rectBottom) {
                           rectBottom = clipBottom;
                        }

                        // Only the part of the rectangle inside the current clip is filled.
                        short fillWidth = (short)(rectRight - left);
                        short fillHeight = (short)(rectBottom - top);
                        if(fillWidth > 0 && fillHeight > 0) {
                           ((ScreenPainter)graphics).graphics.setColor(red, green, blue);
                           ((ScreenPainter)graphics).graphics.fillRect(left, top, fillWidth, fillHeight);
                        }
                     }
                     break;
                  }
                  case 1: {
                     // Each element of kind 1 to 3 uses one flag whether or not it is drawn.
                     byte repeat = flags[flagIndex++];
                     FlippableSprite sprite = (FlippableSprite)element;
                     Sprite frame = sprite.frame;
                     // Repeats are drawn side by side, frame.posX apart, and each off-screen copy
                     // is skipped; sprite.visible is not checked on this path. Example: drawX -10,
                     // step 16, repeat 3 draws at -10, 6 and 22.
                     if(repeat > 1) {
                        short drawX = (short)(sprite.posX - scrollX);
                        short drawY = (short)(sprite.posY - scrollY);
                        short step = frame.posX;
                        if(drawY > -frame.posY && drawY < 320) {
                           for(int copy = 0; copy < repeat; ++copy) {
                              if(drawX > -step && drawX < 240) {
                                 graphics.drawImage(frame, drawX, drawY);
                              }

                              drawX += step;
                           }
                        }
                        break;
                     }

                     if(sprite.visible) {
                        TrickState.drawImageAt(graphics, frame, sprite.posX - scrollX, sprite.posY - scrollY);
                     }
                     break;
                  }
                  case 2: {
                     byte repeat = flags[flagIndex++];
                     Container2 container = (Container2)element;
                     FlippableSprite child = (FlippableSprite)container.getChild(0);
                     if(repeat > 1) {
                        // A container draws its first child's frame, offset by the child's
                        // position negated.
                        TrickState.drawTiled(graphics, child.frame, repeat, (short)(container.posX - scrollX), (short)(container.posY - scrollY), container.width, container.height, (short)(-child.posX), (short)(-child.posY));
                        break;
                     }

                     TrickState.drawIfVisible(graphics, child.frame, (short)(container.posX - scrollX), (short)(container.posY - scrollY), container.width, container.height, (short)(-child.posX), (short)(-child.posY));
                     break;
                  }
                  case 3: {
                     byte repeat = flags[flagIndex++];
                     FlippableSprite sprite = (FlippableSprite)element;
                     // A hidden kind-3 sprite is skipped, even when it is tiled.
                     if(!sprite.visible) {
                        break;
                     }

                     if(repeat > 1) {
                        TrickState.drawTiled(graphics, sprite.frame, repeat, (short)(sprite.posX - scrollX), (short)(sprite.posY - scrollY), sprite.width, sprite.height, (short)0, (short)0);
                        break;
                     }

                     TrickState.drawIfVisible(graphics, sprite.frame, (short)(sprite.posX - scrollX), (short)(sprite.posY - scrollY), sprite.width, sprite.height, (short)0, (short)0);
                     break;
                  }
                  default:
                     break;
                  }
               } else if(type != 0) {
                  // Skipped elements of kinds 1 to 3 still advance flagIndex, so later elements
                  // read their own flags.
                  ++flagIndex;
               }
            }

            if(group == activeGroup) {
               MoveController hud = this.hud;
               // Scroll minus the hud position; the tiles below are placed at the negation of
               // these values.
               short relX = (short)(scrollX - hud.posX);
               short relY = (short)(scrollY - hud.posY);
               // A surfaceY of -1 means no cursor is drawn.
               if(hud.surfaceY != -1) {
                  // scale >> 1 >> 16 equals scale >> 17. The x term works out to sprite.posX -
                  // scrollX + hud.posX + baseX - width / 2.
                  TrickState.drawImageAt(graphics, hud.sprite.frame, hud.sprite.posX - (short)(relX - hud.baseX + hud.sprite.width / 2), hud.sprite.posY - (short)(scrollY - hud.surfaceY + (hud.scale >> 1 >> 16) - 4));
               }

               if(((GameStateManager)TrickState.shared.screen).progress.slowMotion) {
                  for(int entry = 0; entry < hud.trailCount; ++entry) {
                     // trail is a ring of 6, walked from oldest to newest. Example: trailIndex
                     // 2 and trailCount 3 read entries 5, 0 and 1.
                     Placement placement = hud.trail[(hud.trailIndex - (hud.trailCount - entry) + 6) % 6];

                     for(int cell = 0; cell < 6; ++cell) {
                        TileView tile = hud.tiles[cell];
                        tile.setPosition((short)(-(scrollX - placement.offsetX)), (short)(-(scrollY - placement.offsetY)));
                        // Saves the tile's current frame so it can be restored after drawing the
                        // trail copy.
                        int alpha = tile.frame2;
                        tile.setFrame(placement.coords[cell]);
                        tile.paint(graphics);
                        ((ScreenPainter)graphics).graphics.setClip(graphics.clipX, graphics.clipY, graphics.clipW, graphics.clipH);
                        tile.setFrame(alpha);
                     }
                  }
               }

               // The live tiles are drawn last, over any trail copies, at the hud's own offsets.
               for(int cell = 0; cell < 6; ++cell) {
                  TileView tile = hud.tiles[cell];
                  tile.setPosition((short)(-(relX - hud.offsetX)), (short)(-(relY - hud.offsetY)));
                  tile.paint(graphics);
                  ((ScreenPainter)graphics).graphics.setClip(graphics.clipX, graphics.clipY, graphics.clipW, graphics.clipH);
               }
            }
         }

      }
   }

   public final void release() {
      // Clears each row and then the outer arrays; paint and setElements need these arrays set
      // again before they are used.
      for(int index = 0; index < this.groupCount; ++index) {
         this.visibilityMasks[index] = null;
         this.elementTypes[index] = null;
         this.elements[index] = null;
         this.groupFlags[index] = null;
      }

      this.visibilityMasks = (byte[][])null;
      this.elementTypes = (int[][])null;
      this.elements = null;
      this.groupSizes = null;
      this.groupFlags = (byte[][])null;
   }

   /**
    * Applies only groups of scope 11 or of the current stage. Motion group numbers map to element
    * row group + 1. Handlers of kind 6 and 7 apply their single motion before their list.
    */
   public final void setElements(CommandGroup group) {
      int stage = ((GameStateManager)TrickState.shared.screen).progress.state;
      if(group.trigger == 11 || group.trigger == stage) {
         int handlerCount = group.itemCount;

         for(int index = 0; index < handlerCount; ++index) {
            InputState handler = group.items[index];
            // Kinds 6 and 7 also carry a current motion, applied before the list.
            if(handler.capacity == 6 || handler.capacity == 7) {
               MotionState motion = handler.current;
               // Row speed + 1: for example, speed 0 targets row 1.
               this.elements[motion.speed + 1][motion.index].setVisible(motion.active);
            }

            int motionCount = handler.count;
            for(int entry = 0; entry < motionCount; ++entry) {
               MotionState motion = handler.slots[entry];
               this.elements[motion.speed + 1][motion.index].setVisible(motion.active);
            }
         }

      }
   }
}
