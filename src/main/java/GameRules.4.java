public final class GameRules {
  /**
   * Advances one visual element per frame: records a six-entry position trail, picks an animation
   * from the owner's state, keeps looping animations inside their loop window, and places the
   * element relative to its owner and target.
   */
  public static void updateMovement(int frame, int elapsed, Element element) {
      // The trail is sampled only while the flag reached through root slot 1, slot 14 is active;
      // otherwise the trail length drops to zero so no old samples show.
      if (((Element)((Element)BattleManager.root.slots[1]).slots[14]).active != 0) {
         element.ints[5] += elapsed;
         // Samples every 100 time units; subtracting 100 keeps the leftover, so elapsed 130 then
         // 80 gives a sample at 130 (remainder 30) and the next at 210.
         if (element.ints[5] > 100) {
            element.ints[5] -= 100;
            ((Element[])element.slots[8])[element.ints[6]].active = (short)(getX((Element)element) + element.shorts[1]);
            ((Element[])element.slots[8])[element.ints[6]].flag = (short)(getY((Element)element) + element.shorts[2]);

            // Each trail entry copies the first int of the six elements in slot 7, so slot 7 must
            // hold at least six elements.
            for(int slot = 0; slot < 6; ++slot) {
               ((int[])((Element[])element.slots[8])[element.ints[6]].slots[0])[slot] = ((Element[])element.slots[7])[slot].ints[0];
            }

            // ints[6] is a ring index over six entries; ints[7] counts filled entries and stops at
            // 6.
            element.ints[6] = (element.ints[6] + 1) % 6;
            if (element.ints[7] < 6) {
               ++element.ints[7];
            }
         }
      } else {
         element.ints[7] = 0;
      }

      Element owner = (Element)((Element)element.slots[6]);
      int actionType = BattleManager.getActionType((Element)owner);
      byte animation;
      // owner.ints[45] selects the state group; inside each group the order of checks is the
      // priority, and earlier tests win when several hold.
      switch(owner.ints[45]) {
      case 0:
         if (actionType == 1) {
            animation = 6;
         } else if (actionType == 6) {
            animation = 5;
         } else if (actionType == 17) {
            animation = 36;
         } else if (actionType == 14) {
            animation = 32;
         } else if (isTouchActive((Element)owner)) {
            animation = 2;
         } else if (isPressed((Element)owner)) {
            animation = 3;
         } else if (isIdle2((Element)owner)) {
            if (BattleManager.isAlternateStance((Element)owner)) {
               animation = 22;
            } else {
               animation = 23;
            }
         } else if (BattleManager.isGuarding((Element)owner)) {
            animation = 9;
         } else if (BattleManager.isRecovering((Element)owner)) {
            animation = 17;
         } else if ((Element)owner.slots[0] != null && hasFlagsSet((Element)((Element)owner.slots[0]))) {
            if (BattleManager.isAlternateStance((Element)owner)) {
               animation = 21;
            } else {
               animation = 20;
            }
         } else if (BattleManager.isLanding((Element)owner)) {
            animation = 24;
         } else if (owner.ints[16] == 1) {
            animation = 19;
         } else if (owner.ints[16] == 2) {
            animation = 18;
         } else if (owner.flag == 0 && (element.ints[1] != 16 || ((Element)element.slots[10]).ints[2] >= 750)) {
            animation = 1;
         } else {
            ((Element)((Element)((Element)BattleManager.root.slots[1]).slots[14]).slots[5]).flag = 0;
            animation = 16;
         }
         break;
      case 1:
         switch(actionType) {
         case 2:
            animation = 12;
            break;
         case 4:
            animation = 8;
            break;
         case 5:
            animation = 11;
            break;
         case 7:
            animation = 7;
            break;
         default:
            animation = 23;
         }
         break;
      case 2:
         switch(actionType) {
         case 3:
            animation = 10;
            break;
         case 8:
            animation = 13;
            break;
         case 10:
            animation = 14;
            break;
         case 11:
            animation = 26;
            break;
         case 12:
            animation = 4;
            break;
         case 13:
            animation = 34;
            break;
         default:
            if (owner.count != 0) {
               if (BattleManager.isHeavyAttack((Element)owner)) {
                  animation = 41;
               } else {
                  animation = 30;
               }
            } else if (owner.extra != 0) {
               animation = 31;
            } else if (isIdle2((Element)owner)) {
               animation = 23;
            } else if (BattleManager.isGuarding((Element)owner)) {
               animation = 9;
            } else {
               animation = 4;
            }
            break;
         case 15:
            animation = 33;
            break;
         case 16:
            animation = 35;
            break;
         case 19:
            animation = 37;
         }
         break;
      case 3:
         animation = 27;
         break;
      case 4:
         if (BattleManager.isAlternateStance((Element)owner)) {
            animation = 28;
         } else {
            animation = 29;
         }
         break;
      case 5:
         animation = 15;
         break;
      case 6:
         animation = 25;
         break;
      case 7:
         animation = 0;
         break;
      default:
         animation = 43;
      }

      byte nextAnimation = animation;
      int facing = ((Element)((Element)element.slots[6])).ints[17];
      int frameOffset = 0;
      Element target = (Element)((Element)((Element)element.slots[6]).slots[0]);
      boolean tracksTarget;
      if (target != null && !BattleManager.isDefeated((Element)target) && !isInMenuState((Element)((Element)element.slots[6])) && (((Element)((Element)element.slots[6])).count == 0 || !BattleManager.isShielded((Element)target)) && ((Element)((Element)element.slots[6])).ints[45] != 4 && !hasFlag(4096, (Element)target)) {
         tracksTarget = true;
      } else {
         tracksTarget = false;
      }

      update(frame, elapsed, (Element)((Element)element.slots[10]));
      // Only while the same animation and facing continue: a looping animation whose frame time
      // passes its limit is pulled back by rewind, e.g. animation 14 at 800 jumps to 229, keeping
      // it inside its loop window.
      if (nextAnimation == element.ints[1] && element.ints[3] == facing) {
         int rewind = 0;
         int limit = -1;
         switch(nextAnimation) {
         case 5:
            rewind = 333;
            limit = 416;
            break;
         case 7:
            rewind = 333;
            limit = 416;
            break;
         case 8:
            rewind = 333;
            limit = 416;
            break;
         case 11:
            rewind = 333;
            limit = 416;
            break;
         case 12:
            rewind = 1000;
            limit = 1000;
            break;
         case 14:
            rewind = 571;
            limit = 761;
            break;
         case 20:
            rewind = 167;
            limit = 250;
            break;
         case 21:
            rewind = 167;
            limit = 250;
            break;
         case 35:
            rewind = 833;
            limit = 1000;
            break;
         case 36:
            rewind = 250;
            limit = 333;
         }

         // limit -1 marks animations that play through without looping.
         if (limit != -1 && ((Element)element.slots[10]).ints[2] > limit) {
            ((Element)element.slots[10]).ints[2] += -rewind;
            repaintRange(((Element)element.slots[10]).ints[2], -rewind, (Element)element.slots[10]);
         }
      }

      // offset acts as a one-shot latch set once the ints[0] countdown reaches zero or below.
      if (element.offset == 0) {
         element.ints[0] -= elapsed;
         if (element.ints[0] <= 0) {
            element.offset = 1;
         }
      }

      int ownerState = ((Element)element.slots[6]).ints[3];
      // A change of animation, facing or owner state restarts the animation at normal speed (65536
      // is 1.0 in 16.16 fixed point) before any state-specific adjustment.
      if (element.ints[1] != nextAnimation || element.ints[3] != facing || element.ints[4] != ownerState) {
         setCursor(65536, (Element)element.slots[10]);
         if (((Element)element.slots[6]).ints[45] == 3) {
            // State 3 starts the animation partway through so it lines up with time already spent;
            // owner.ints[4] of 17 gives offset 400.
            frameOffset = 417 - ((Element)element.slots[6]).ints[4];
         } else if (((Element)element.slots[6]).ints[45] == 4) {
            // Both branches give the same durations; ints[43] == 1 selects the shorter 466 and a
            // 1.25x speed (81920).
            int duration;
            if (nextAnimation == 29) {
               if (((Element)element.slots[6]).ints[43] == 1) {
                  duration = 466;
               } else {
                  duration = 583;
               }
            } else if (((Element)element.slots[6]).ints[43] == 1) {
               duration = 466;
            } else {
               duration = 583;
            }

            int speed = 65536;
            if (((Element)element.slots[6]).ints[43] == 1) {
               speed = 81920;
               setCursor(81920, (Element)element.slots[10]);
            }

            // While the trail flag is active this state plays at half speed over twice the
            // duration, so the time already spent in ints[40] maps to the same point.
            if (((Element)((Element)BattleManager.root.slots[1]).slots[14]).active != 0) {
               setCursor(speed / 2, (Element)element.slots[10]);
               duration *= 2;
            } else {
               setCursor(speed, (Element)element.slots[10]);
            }

            frameOffset = duration - ((Element)element.slots[6]).ints[40];
         }

         boolean usesCurve;
         // Animations 27, 28 and 29 take their x and y offsets from a sampled curve below, so the
         // fixed offsets here are skipped for them.
         if (nextAnimation != 28 && nextAnimation != 29 && nextAnimation != 27) {
            usesCurve = false;
         } else {
            usesCurve = true;
         }

         if (!usesCurve) {
            // Fixed offsets mirror with facing: ints[17] == -1 flips the sign of the horizontal
            // offset.
            if (((Element)element.slots[6]).count != 0) {
               element.shorts[2] = 0;
               if (BattleManager.getActionType((Element)element.slots[6]) == 17) {
                  if (((Element)element.slots[6]).ints[17] == -1) {
                     element.shorts[1] = 9;
                  } else {
                     element.shorts[1] = -9;
                  }

                  element.shorts[2] = 2;
               } else if (BattleManager.getActionType((Element)element.slots[6]) == 14) {
                  if (((Element)element.slots[6]).ints[17] == -1) {
                     element.shorts[1] = -12;
                  } else {
                     element.shorts[1] = 12;
                  }

                  element.shorts[2] = 6;
               } else if (((Element)element.slots[6]).ints[17] == -1) {
                  element.shorts[1] = 18;
               } else {
                  element.shorts[1] = -18;
               }
            } else {
               element.shorts[1] = 0;
               element.shorts[2] = 0;
            }
         }

         // Going from animation 23 to 22 starts 250 units in so the stance change does not replay
         // the opening.
         if (nextAnimation == 22 && element.ints[1] == 23) {
            frameOffset = 250;
         }

         setFrame(nextAnimation, frameOffset, (Element)element);
         element.ints[4] = ownerState;
         element.ints[3] = facing;
      }

      curve: {
         // Curve animations resample every frame from the current frame time, so the offset
         // follows the animation rather than being set once.
         if (nextAnimation == 28 || nextAnimation == 29 || nextAnimation == 27) {
            byte curveIndex;
            if (nextAnimation == 28) {
               curveIndex = 38;
            } else if (nextAnimation == 29) {
               curveIndex = 39;
            } else {
               if (nextAnimation != 27) {
                  break curve;
               }

               curveIndex = 40;
            }

            int[] point = new int[]{0, 0};
            BattleManager.sampleCurve(((Element)element.slots[10]).ints[2], (int[])point, (short[])((short[][])element.slots[12])[curveIndex]);
            if (((Element)element.slots[6]).ints[17] == -1) {
               element.shorts[1] = (short)point[0];
            } else {
               element.shorts[1] = (short)(-point[0]);
            }

            element.shorts[2] = (short)point[1];
         }
      }

      // 2883584 is 44.0 in 16.16 fixed point: world units to pixels
      short baseX = (short)(((int)((long)((Element)element.slots[6]).ints[33] * 2883584 >> 16) >> 16) - element.shorts[3]);
      // The vertical lift scales ints[8] by the owner's scale in 16.16 fixed point and is negated.
      short lift = (short)(-(element.ints[8] * BattleManager.getScale((Element)((Element)element.slots[6]).slots[3]) >> 16));
      element.shorts[0] = lift;
      if (isPressed((Element)element.slots[6])) {
         // While pressed, a lean term is added on top of the lift, scaled by ints[8] and divided
         // by 333.
         element.shorts[0] = (short)(element.shorts[0] + (element.ints[8] * BattleManager.getLeanAmount((Element)element.slots[6]) / 333 >> 16));
      }

      short baseY = (short)(element.ints[2] - element.shorts[0]);
      // phase stores the target's height on screen relative to this element, or -1 when no target
      // is tracked.
      if (tracksTarget && target != null) {
         if (hasFlagsSet(target)) {
            element.phase = (short)(baseY - ((int)((long)getHeightAt(((Element)element.slots[6]).ints[33], target) * 2883584 >> 16) >> 16));
         } else {
            element.phase = (short)(baseY - ((int)((long)target.ints[6] * 2883584 >> 16) >> 16));
         }
      } else {
         element.phase = -1;
      }

      short height = BattleManager.getHeight(element);
      // The final y subtracts the owner's height ints[34] in the same 44.0 fixed-point scale, then
      // the element height, and adds 14.
      moveTo(baseX, (short)(baseY - ((int)((long)((Element)element.slots[6]).ints[34] * 2883584 >> 16) >> 16) - height + 14), element);
   }

   /**
    * Moves the camera toward a goal built from the owner's position, using spring velocities in
    * 24.8 fixed point for x and y, then applies shake and clamps the view.
    */
   public static void updateCamera(int elapsed, Element camera) {
      Element owner = (Element)((Element)camera.slots[1]);
      Element target = (Element)((Element)((Element)((Element)camera.slots[1]).slots[6]).slots[0]);
      // When the target changes, its height in ints[6] is rescaled by ints[12] and cached in
      // active for the vertical goal.
      if (target != (Element)camera.slots[0]) {
         camera.slots[0] = target;
         camera.active = (short)((int)((long)target.ints[6] * (long)camera.ints[12] >> 16) >> 8 >> 8);
      }

      boolean facingLeft = BattleManager.isFacingLeft(owner);
      short anchorOffset;
      if (isActive(owner)) {
         if (facingLeft) {
            anchorOffset = camera.offset;
         } else {
            anchorOffset = camera.ready;
         }
      } else if (BattleManager.isSlowMotion((Element)((Element)BattleManager.root.slots[1]).slots[14])) {
         if (facingLeft) {
            anchorOffset = camera.level;
         } else {
            anchorOffset = camera.index;
         }
      } else if (hasPendingWork(owner)) {
         if (facingLeft) {
            anchorOffset = 52;
         } else {
            anchorOffset = 126;
         }
      } else if (((Element)owner.slots[6]).ints[43] == 1) {
         if (facingLeft) {
            anchorOffset = 2;
         } else {
            anchorOffset = 176;
         }
      } else if (facingLeft) {
         anchorOffset = 27;
      } else {
         anchorOffset = 151;
      }

      // Goals are kept in 24.8 fixed point (shifted left by 8) so velocities can move by fractions
      // of a pixel.
      int goalX = (short)((short)(getX(owner) + owner.shorts[1] + (BattleManager.getWidth(owner) - 30) / 2) - anchorOffset) << 8;
      int goalY = camera.active - (short)(owner.ints[2] - owner.shorts[0]) + camera.phase << 8;
      int deltaX = goalX - camera.ints[4];
      int leadX = deltaX;
      int deltaY = goalY - camera.ints[5];
      int stepX = goalX - camera.ints[3];
      camera.ints[3] = goalX;
      // When the goal moved by fewer than 10 pixels this frame, the horizontal error leads by
      // three times that step, so the camera anticipates steady motion.
      if (!hasPendingWork(owner) && (stepX < 0 ? -stepX : stepX) >> 8 < 10) {
         leadX = deltaX + stepX * 3;
      }

      int cappedElapsed;
      // Damping uses elapsed capped at 125, so a long frame cannot overshoot and reverse the
      // velocity; acceleration and movement still use the full elapsed.
      if (elapsed < 125) {
         cappedElapsed = elapsed;
      } else {
         cappedElapsed = 125;
      }

      boolean snap;
      // elapsed == -1 or an error beyond 312 pixels on either axis jumps straight to the goal and
      // resets velocity instead of easing.
      if (elapsed == -1 || (leadX < 0 ? -leadX : leadX) >> 8 > 312 || (deltaY < 0 ? -deltaY : deltaY) >> 8 > 312) {
         snap = true;
      } else {
         snap = false;
      }

      if (snap) {
         camera.ints[4] = goalX;
         camera.ints[6] = getTimeScale(owner) >> 8;
      } else {
         if ((leadX < 0 ? -leadX : leadX) > camera.ints[8]) {
            camera.ints[6] += (int)((long)(camera.ints[9] * elapsed >> 10) * (long)leadX >> 8);
         }

         if (camera.ints[6] != 0) {
            camera.ints[6] -= (int)((long)(camera.ints[13] * cappedElapsed >> 10) * (long)camera.ints[6] >> 8);
            // Velocities smaller than ints[16] are zeroed so the camera comes to rest instead of
            // drifting.
            if ((camera.ints[6] < 0 ? -camera.ints[6] : camera.ints[6]) < camera.ints[16]) {
               camera.ints[6] = 0;
            } else {
               int moveX = camera.ints[6] * elapsed >> 10;
               // If the eased move is within ints[15] of the goal's own step, the camera moves
               // exactly with the goal, which removes jitter while following.
               if (!hasPendingWork(owner) && (moveX - stepX < 0 ? -(moveX - stepX) : moveX - stepX) < camera.ints[15]) {
                  moveX = stepX;
               }

               camera.ints[4] += moveX;
            }
         }
      }

      short viewX = (short)(camera.ints[4] >> 8);
      if (snap) {
         camera.ints[5] = goalY;
         camera.ints[7] = BattleManager.getVerticalVelocity(owner) >> 8;
      } else {
         if ((deltaY < 0 ? -deltaY : deltaY) > camera.ints[8]) {
            camera.ints[7] += (int)((long)(camera.ints[10] * elapsed >> 10) * (long)deltaY >> 8);
         }

         if (camera.ints[7] != 0) {
            camera.ints[7] -= (int)((long)(camera.ints[14] * cappedElapsed >> 10) * (long)camera.ints[7] >> 8);
            if ((camera.ints[7] < 0 ? -camera.ints[7] : camera.ints[7]) < camera.ints[16]) {
               camera.ints[7] = 0;
            } else {
               camera.ints[5] += camera.ints[7] * elapsed >> 10;
            }
         }
      }

      short viewY = (short)(-(camera.ints[5] >> 8));
      // The view may not go below the owner's bottom edge minus 88 pixels (64 + 14 + 10).
      short maxY = (short)((short)(getY(owner) + owner.shorts[2] + BattleManager.getHeight(owner) - 64 - 14) - 10);
      if (viewY > maxY) {
         viewY = maxY;
      }

      if (camera.ints[0] == 1) {
         // Shake amplitude fades linearly with the remaining shake time ints[1] over its total
         // ints[11]; ints[11] must be non-zero.
         viewX += (short)(randomRange((short)(-8), (short)8) * camera.ints[1] / camera.ints[11]);
         viewY += (short)(randomRange((short)(-8), (short)8) * camera.ints[1] / camera.ints[11]);
      }

      // Shake cycle: 0 waits ints[2], 1 shakes for ints[11], 2 holds 1250, 3 waits for the menu
      // state, then waits 250 before shaking again.
      switch(camera.ints[0]) {
      case 0:
         camera.ints[2] -= elapsed;
         if (camera.ints[2] <= 0) {
            camera.ints[0] = 1;
            camera.ints[1] = camera.ints[11];
         }
         break;
      case 1:
         camera.ints[1] -= elapsed;
         if (camera.ints[1] <= 0) {
            camera.ints[0] = 2;
            camera.ints[2] = 1250;
         }
         break;
      case 2:
         camera.ints[2] -= elapsed;
         if (camera.ints[2] <= 0) {
            camera.ints[0] = 3;
         }
         break;
      case 3:
         if (isInMenuState((Element)((Element)camera.slots[1]).slots[6])) {
            camera.ints[0] = 0;
            camera.ints[2] = 250;
         }
      }

      camera.flag = BattleManager.clamp(viewX, (short)0, camera.extra);
      camera.mode = BattleManager.clamp(viewY, camera.dirty, camera.count);
   }
}
