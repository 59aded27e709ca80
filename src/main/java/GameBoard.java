/**
 * Holds a board of 24 command cells in 6 rows of 4 and drives a shared TrickState engine across a
 * list of tracks indexed by currentIndex. Selecting a column commits the previous cell and resets
 * the turn. finishCell then arms the chosen cell's items, and pointer drags and track steps feed
 * updates into the selected cell through CommandGroup.update. reset reinitialises the engine
 * fields, the cell grid and a 10-entry int stack, and the constructor also runs it. shapes and
 * offsets must be set before steps, or before setState is called with an unchanged state.
 */
public final class GameBoard {
   public int state;
   public boolean running;
   public boolean isDone;
   /**
    * Row-major grid: the cell at row r, column c is cells[r * 4 + c], with r in 0..5 and c in
    * 0..3.
    */
   public CommandGroup[] cells;
   public CommandGroup selected;
   public SlotTable[] buttons;
   public int row;
   public int stepCounter;
   public Group sceneGroup;
   public int timeLimit;
   public NodePair[] slots;
   public boolean slowMotion;
   public TrickState engine;
   public int currentIndex;
   public int count;
   public boolean initialized;
   public boolean refreshPending;
   /**
    * -1 means no column is selected, so getSelectedCell returns null.
    */
   public int selectedColumn;
   public int lastHit;
   /**
    * Steps still allowed while the engine is in state 2; tryStep spends one per step and
    * updateHover refills it from maxDelay.
    */
   public int movesLeft;
   public boolean locked;
   public boolean inputLocked;
   public int mode;
   /**
    * 0 when idle, 1 after finishCell finds a positive accumulator, 2 after the first drag in phase
    * 1; isCellBusy only counts phase 2.
    */
   public int phase;
   public boolean musicOn;
   public MotionState[][] shapes = null;
   public int[] offsets = null;
   public int counter;
   public byte speed;
   public int savedIndex;
   public boolean flagged;
   public int scrollPos;
   public boolean visible;
   public boolean hoverActive;
   public int pendingCount;
   public TimedEvent history;
   public boolean hintsOn;
   public boolean dirty;
   public int delayTicks;
   /**
    * Ten slots with -1 marking empty; stackTop is the index of the top value, or -1 when the stack
    * is empty.
    */
   public int[] stack;
   public int stackTop;
   public int cursorOffset;
   public boolean ready;
   public int bonus;
   public int maxDelay;
   public int pendingRotation;
   public boolean armed;
   public boolean hasNext;
   public boolean hadNext;
   public int bufferLen;
   public BinaryValue scratch;
   public boolean paused;
   public boolean enabled;
   public boolean restored;
   public boolean resetRequested;
   public boolean actionTaken;

   /**
    * Builds every slot, button and cell object before calling reset, since reset walks cells and
    * buttons; state starts at 1, but reset leaves it at 3.
    */
   public GameBoard() {
      this.stack = new int[10];
      this.cells = null;
      this.buttons = null;
      this.slots = null;
      this.state = 1;
      this.cursorOffset = 0;
      this.movesLeft = 2;
      this.maxDelay = 2;
      this.running = true;
      this.visible = true;
      this.stackTop = -1;
      this.speed = 1;
      this.musicOn = true;
      this.hintsOn = true;
      this.mode = 0;
      this.phase = 0;
      this.selectedColumn = -1;
      this.lastHit = -1;
      this.counter = 0;
      this.scratch = new BinaryValue();
      this.sceneGroup = new Group();
      // The engine is created with a reference back to this board.
      this.engine = new TrickState(this);
      TrickState.getVibrationHelper().setEnabled(true);
      this.history = new TimedEvent();
      NodePair[] newSlots = new NodePair[4];

      for(int n = 0; n < 4; ++n) {
         newSlots[n] = new NodePair();
      }

      this.slots = newSlots;
      SlotTable[] newButtons = new SlotTable[6];

      for(int n = 0; n < 6; ++n) {
         newButtons[n] = new SlotTable();
      }

      this.buttons = newButtons;
      CommandGroup[] newCells = new CommandGroup[24];

      for(int n = 0; n < 24; ++n) {
         newCells[n] = new CommandGroup();
      }

      this.cells = newCells;

      for(int n = 0; n < this.stack.length; ++n) {
         this.stack[n] = -1;
      }

      this.reset();
      this.scratch.set(new BinaryValue().append(TrickState.encodeString("A.dat").data));
      // Attaches the scene group as a child of the shared screen's bgm.
      TrickState.shared.screen.bgm.addChild(this.sceneGroup);
   }

   /**
    * Tests the segment from the engine's (targetPos, targetTime) to the pointer (x, y) against the
    * box of each unpressed item's current shape, and updates the cell with the first item hit.
    * Only cells that are neither blocked nor halted and whose first item is 7, 6 or 17 react.
    */
   public final void handlePointerDrag(int x, int y) {
      if(this.phase == 1) {
         this.phase = 2;
      }

      CommandGroup cell = this.getSelectedCell();
      if(cell != null && !cell.blocked && !cell.halted && (cell.firstItemIs(7) || cell.firstItemIs(6) || cell.firstItemIs(17))) {
         int startX = this.engine.targetPos;
         int startY = this.engine.targetTime;
         int index = this.currentIndex;
         int hitItem = -1;

         for(int n = 0; n < cell.itemCount; ++n) {
            InputState item = cell.items[n];
            if(!item.pressed) {
               MotionState shape = item.current;
               int left = shape.originX;
               int top = shape.originY;
               int width = shape.offsetX;
               int height = shape.offsetY;
               boolean hit;
               // Shapes whose speed differs from the current track index never count as hit.
               if(shape.speed != index) {
                  hit = false;
               } else {
                  // region codes of both segment ends relative to the shape's box
                  int endCode = 0;
                  int startCode = 0;
                  // Each code sets 8 for y past bottom, 4 for y before top, 2 for x past right and
                  // 1 for x before left; for example, with a box from (0,0) to (10,10), the point
                  // (15,-5) gets 2|4 = 6.
                  int bottom = top + height;
                  int right = left + width;
                  if(y > bottom) {
                     endCode = 8;
                  }

                  if(startY > bottom) {
                     startCode = 8;
                  }

                  if(y < top) {
                     endCode |= 4;
                  }

                  if(startY < top) {
                     startCode |= 4;
                  }

                  if(x > right) {
                     endCode |= 2;
                  }

                  if(startX > right) {
                     startCode |= 2;
                  }

                  if(x < left) {
                     endCode |= 1;
                  }

                  if(startX < left) {
                     startCode |= 1;
                  }

                  // A zero code means an end lies inside the box. A union of exactly 3 or 12 means
                  // the ends lie on opposite sides along one axis and within the box along the
                  // other, so the segment crosses it. All three cases count as a hit.
                  if(endCode != 0 && startCode != 0 && (endCode | startCode) != 3 && (endCode | startCode) != 12) {
                     // Ends that share an outside bit lie beyond the same edge, so the segment
                     // cannot reach the box.
                     if((endCode & startCode) == 0) {
                        // The remaining cases compare, in 16.16 fixed point, the line's offsets at
                        // the top and bottom edges with those at the right and left edges. A zero
                        // or negative product of two differences means a sign change, which is
                        // taken as a crossing.
                        int dx = startX - x;
                        int dy = startY - y;
                        // Products are widened to long before the 16-bit shift, so large
                        // coordinates do not overflow int.
                        int topCross = (int)((long)(top - y) * dx >> 16);
                        int bottomCross = (int)((long)(bottom - y) * dx >> 16);
                        int rightCross = (int)((long)(right - x) * dy >> 16);
                        int leftCross = (int)((long)(left - x) * dy >> 16);
                        if((int)((long)(topCross - rightCross) * (topCross - leftCross) >> 16) <= 0) {
                           hit = true;
                        } else if((int)((long)(bottomCross - rightCross) * (bottomCross - leftCross) >> 16) <= 0) {
                           hit = true;
                        } else if((int)((long)(bottomCross - rightCross) * (topCross - rightCross) >> 16) <= 0) {
                           hit = true;
                        } else if((int)((long)(bottomCross - leftCross) * (topCross - leftCross) >> 16) <= 0) {
                           hit = true;
                        } else {
                           hit = false;
                        }
                     } else {
                        hit = false;
                     }
                  } else {
                     hit = true;
                  }
               }

               if(hit) {
                  hitItem = n;
                  break;
               }
            }
         }

         // The update passes the hit item's shape, the engine's phase and the codes 0, 5 and -1.
         if(hitItem >= 0) {
            cell.update(this.state, this.engine, cell.items[hitItem].current, this.engine.phase, 0, 5, -1);
         }

      }
   }

   /**
    * A new state restarts at track 0. Re-entering the current state reselects savedIndex with
    * cursorOffset and reloads that track's shapes and offsets. Both paths clear the engine's
    * remaining count and set refreshPending.
    */
   public final void setState(int newState) {
      this.armed = false;
      this.refreshPending = true;
      if(newState != this.state) {
         this.engine.remaining = 0;
         this.engine.resetAndClear();
         this.state = newState;
         this.currentIndex = 0;
         this.engine.active = true;
      } else {
         this.engine.remaining = 0;
         this.engine.resetAndClear();
         this.currentIndex = this.savedIndex;
         this.engine.selectTrack(this.currentIndex, this.cursorOffset);
         this.engine.setTrack(this.shapes[this.currentIndex], this.offsets[this.currentIndex]);
      }
   }

   /**
    * Returns currentIndex moved by distance, or -1 when the result falls outside 0..count-1; for
    * example, index 2, count 4 and distance 3 forward give 5, so the result is -1.
    */
   public final int findAdjacentIndex(int distance, boolean backwards) {
      int target = this.currentIndex;
      if(backwards) {
         target -= distance;
      } else {
         target += distance;
      }

      if(target >= this.count || target < 0) {
         target = -1;
      }

      return target;
   }

   /**
    * Moves currentIndex one track forward or back if the engine allows it, loads the new track,
    * reports the step to the selected cell and returns whether it moved.
    */
   public final boolean tryStep(boolean backwards) {
      int next = this.currentIndex + (backwards?-1:1);
      int substate = this.engine.substate;
      int direction = backwards?-1:1;
      TrickState rider = this.engine;
      boolean bonusActive;
      if(rider.bonusTimer > 0 && rider.mode == 2) {
         bonusActive = true;
      } else {
         bonusActive = false;
      }

      int result;
      check: {
         // No step is allowed while the engine's bonus timer runs in engine mode 2.
         if(!bonusActive) {
            // While remaining is positive, flagged records the direction of the last step;
            // repeating that direction is refused, but reversing is allowed.
            if(this.engine.remaining > 0) {
               boolean flaggedNow;
               if(rider.remaining > 0 && rider.flagged) {
                  flaggedNow = true;
               } else {
                  flaggedNow = false;
               }

               if(backwards == flaggedNow) {
                  result = 0;
                  break check;
               }
            }

            // In engine state 2 the step must match substate, unless substate is still 0.
            if(next >= 0 && next < this.count && (this.engine.state != 2 || substate == 0 || substate == direction)) {
               int position = this.engine.targetPos;
               MotionState[] track = this.shapes[next];
               // The target track needs a segment at the engine's current targetPos, otherwise the
               // step is refused.
               int segment = TrickState.findSegmentIndex(position, track, this.offsets[next]);
               if(segment == -1) {
                  result = 0;
               } else {
                  MotionState shape = track[segment];
                  int engineState = this.engine.state;
                  // Flag 64 on that segment blocks steps in engine states 3 and 0; flags 2048 and
                  // 4096 also block them in state 0.
                  if(this.engine.state == 3) {
                     if((shape.flags & 64) != 0) {
                        result = 0;
                        break check;
                     }
                  }

                  if(engineState == 0) {
                     if((shape.flags & 2048) != 0) {
                        result = 0;
                        break check;
                     }

                     if((shape.flags & 4096) != 0 || (shape.flags & 64) != 0) {
                        result = 0;
                        break check;
                     }
                  }

                  // The target segment's predicted value at targetPos may exceed targetTime by at
                  // most 2234.
                  if(this.engine.targetTime + 2234 < shape.predictPosition(position)) {
                     result = 0;
                  } else if(this.engine.state == 2) {
                     // In state 2 each step spends one of movesLeft; at zero the step is refused.
                     if(this.movesLeft == 0) {
                        result = 0;
                     } else {
                        --this.movesLeft;
                        result = 1;
                     }
                  } else {
                     result = 1;
                  }
               }
            } else {
               result = 0;
            }
         } else {
            result = 0;
         }
      }

      switch(result) {
      case 1:
         if(this.engine.state == 2) {
            this.engine.substate = backwards?-1:1;
         }

         if(backwards) {
            --this.currentIndex;
         } else {
            ++this.currentIndex;
         }

         this.engine.setTrack(this.shapes[this.currentIndex], this.offsets[this.currentIndex]);
         // remaining is mirrored within 333, so 0 becomes 333 and 100 becomes 233.
         rider.remaining = 333 - rider.remaining;
         rider.flagged = backwards;
         // The action reports a second code of 1 for backwards and 2 for forwards, with 22 as the
         // third code.
         this.applyAction((MotionState)null, 0, backwards?1:2, 22, -1);
         return true;
      case 2:
         this.engine.changeState(3);
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Without a selected cell the answer is false; the accumulator only counts in phase 2, once
    * delayTicks has run out.
    */
   public final boolean isCellBusy() {
      CommandGroup cell = this.getSelectedCell();
      if(cell == null) {
         return false;
      } else if(cell.blocked) {
         return true;
      } else if(cell.accumulator > 0 && this.phase == 2 && this.delayTicks <= 0) {
         return true;
      } else {
         return TrickState.isKnownCode(cell.trigger) && this.armed && !cell.halted;
      }
   }

   public final boolean isSelectedDone() {
      CommandGroup cell = this.getSelectedCell();
      return cell != null && cell.halted;
   }

   /**
    * index is the flat cell index 0..23; the method returns that cell's trigger.
    */
   public final int getCellHeight(int index) {
      return this.cells[index].trigger;
   }

   /**
    * Refills movesLeft. Then, unless the engine's current segment has flag 64, it turns a pending
    * cell that was never satisfied into a halted, looping one and sets hasNext from whether the
    * engine has a streak. Requires currentSegment to be non-null.
    */
   public final void updateHover() {
      this.movesLeft = this.maxDelay;
      if((this.engine.currentSegment.flags & 64) == 0) {
         CommandGroup cell = this.getSelectedCell();
         if(cell != null && !cell.halted && cell.pending) {
            cell.pending = false;
            if(!cell.satisfied) {
               cell.looping = true;
               cell.halted = true;
            }
         }

         boolean streaking;
         if(this.engine.streak > 0) {
            streaking = true;
         } else {
            streaking = false;
         }

         this.hasNext = streaking;
      }
   }

   /**
    * Resets the cell at row and selectedColumn and makes it the selected one. When row is outside
    * 0..5 or the column is outside 0..3, only phase is cleared and selected keeps its old value.
    */
   public final void commitSelection() {
      this.phase = 0;
      if(this.row >= 0 && this.row < 6) {
         if(this.selectedColumn < 0 || this.selectedColumn >= 4) {
            return;
         }

         CommandGroup cell = this.cells[this.row * 4 + this.selectedColumn];
         cell.reset(false);
         this.selected = cell;
      }

   }

   public final CommandGroup getSelectedCell() {
      if(this.selectedColumn == -1) {
         return null;
      } else {
         // For example, row 2 and column 3 give index 11.
         int index = this.row * 4 + this.selectedColumn;
         return index < 24 && this.selectedColumn >= 0?this.cells[index]:null;
      }
   }

   public final void reset() {
      this.state = 3;
      this.running = true;

      for(int n = 0; n < 24; ++n) {
         this.cells[n].reset(true);
      }

      for(int n = 0; n < this.stack.length; ++n) {
         this.stack[n] = -1;
      }

      this.stackTop = -1;
      this.counter = 0;
      this.resetTurn();
      // commitSelection runs before selectedColumn is cleared, so it still sees the previous
      // column; afterwards getSelectedCell returns null.
      this.commitSelection();
      this.pendingCount = 0;
      this.row = 0;
      this.stepCounter = 0;
      this.selectedColumn = -1;
      this.lastHit = -1;

      for(int n = 0; n < 6; ++n) {
         this.buttons[n].dirty = false;
         this.buttons[n].locked = false;
      }

      this.isDone = false;
      // The engine is put in state 4 with its position, speed, score, phase and timing fields
      // zeroed and no current or previous segment.
      TrickState rider = this.engine;
      rider.active = true;
      rider.totalBonus = 0;
      rider.state = 4;
      rider.targetPos = 0;
      rider.targetTime = 0;
      rider.vertSpeed = 0;
      rider.speed = 0;
      rider.streak = 0;
      rider.pendingScore = 0;
      rider.totalBonus = 0;
      rider.lastScore = 0;
      rider.lastScore2 = 0;
      rider.phase = 0;
      rider.lastPhase = 0;
      rider.elapsed = 0;
      rider.eventTime = 0;
      rider.score = 0;
      rider.turn = 0;
      rider.remaining = 0;
      rider.segmentIndex = 0;
      rider.currentSegment = null;
      rider.previousSegment = null;
      rider.inputMode = 0;
      rider.counter = 0;
   }

   /**
    * Starts sound 0 only when music is turned on with playNow. Every other call, including turning
    * it on without playNow, stops channel 0, the only channel the loop covers.
    */
   public final void setMusic(boolean on, boolean playNow) {
      this.musicOn = on;
      if(on && playNow) {
         ((GameStateManager)TrickState.shared.screen).sounds.play(0, false);
      } else {
         ItemSlots sounds = ((GameStateManager)TrickState.shared.screen).sounds;

         for(int channel = 0; channel < 1; ++channel) {
            sounds.stopChannel(channel);
         }
      }
   }

   public final void resetTurn() {
      this.bonus = 0;
      this.scrollPos = 0;
      this.bufferLen = 0;
      this.pendingRotation = 0;
      // hadNext keeps the hasNext value seen at the start of this turn.
      this.hadNext = this.hasNext;
      // Leaving slow motion doubles the scene scale and the engine's speeds, halves its segment
      // and window lengths, and resets gravity from getInitialY. Integer halving truncates, so a
      // windowEnd of 7 becomes 3.
      if(this.slowMotion) {
         this.slowMotion = false;
         this.sceneGroup.setScale(this.sceneGroup.getScale() * 2);
         TrickState rider = this.engine;
         rider.gravity = rider.getInitialY();
         rider.vertSpeed *= 2;
         rider.speed *= 2;
         rider.segmentLength /= 2;
         rider.windowEnd /= 2;
         rider.windowSize /= 2;
      }

   }

   public final int countActiveCells() {
      int total = 0;

      for(int n = 0; n < 24; ++n) {
         if(this.cells[n].looping) {
            ++total;
         }
      }

      return total;
   }

   /**
    * Choosing a different column first commits the old selection, finishes the engine phase and
    * resets the turn; choosing the same column only clears lastHit.
    */
   public final void selectColumn(int column) {
      if(this.selectedColumn != column) {
         this.commitSelection();
         this.engine.finishPhase();
         this.resetTurn();
         this.selectedColumn = column;
      }

      this.lastHit = -1;
   }

   /**
    * Requires a selected column in 0..3, since the index is used without a check. The cell is
    * reset and then its items are primed for play.
    */
   public final void finishCell() {
      int cellIndex = this.row * 4 + this.selectedColumn;
      this.cells[cellIndex].reset(false);
      CommandGroup cell = this.cells[cellIndex];

      for(int n = 0; n < cell.itemCount; ++n) {
         InputState item = cell.items[n];
         if(item.capacity == 17) {
            // Items of capacity 17 get a random index between 20% and 80% of their timing window,
            // so a window of 1000 gives 200 to 800; without a window (-1) the index is 300.
            int timing = TrickState.getTimingWindow(item.stateCode);
            if(timing == -1) {
               item.index = 300;
            } else {
               item.index = TrickState.randomShort((short)(20 * timing / 100), (short)(80 * timing / 100));
            }
         }

         // Items of capacity 7 have their current flag set, and every item's slots are made
         // active.
         if(item.capacity == 7) {
            item.setCurrentFlag(true);
         }

         for(int k = 0; k < item.count; ++k) {
            item.slots[k].active = true;
         }
      }

      if(cell.firstItemIs(25)) {
         // A first item of 25 sets flagged and a 7000 time limit on the board the shared screen
         // holds as progress, which need not be this board.
         GameBoard progress = ((GameStateManager)TrickState.shared.screen).progress;
         progress.flagged = true;
         if(progress.flagged) {
            progress.timeLimit = 7000;
         }
      }

      // A positive time limit (ms) enters phase 1. A drag then moves it to phase 2.
      this.delayTicks = this.cells[cellIndex].accumulator;
      if(this.delayTicks > 0) {
         this.phase = 1;
      }

      this.engine.finishPhase();
      this.resetTurn();
   }

   public final boolean isCellFilled(int row, int column) {
      return this.cells[row * 4 + column].looping;
   }

   /**
    * Removes and returns the top value, writing -1 back into its slot. Callers must ensure
    * stackTop is at least 0; on an empty stack the index -1 throws ArrayIndexOutOfBoundsException.
    */
   public final int popStack() {
      int value = this.stack[this.stackTop];
      this.stack[this.stackTop--] = -1;
      return value;
   }

   /**
    * Forwards to the selected cell's update with the board state and engine; with no cell, or with
    * a blocked or halted one, the call does nothing.
    */
   public final void applyAction(MotionState shape, int first, int second, int third, int fourth) {
      CommandGroup cell = this.getSelectedCell();
      if(cell != null && !cell.blocked && !cell.halted) {
         cell.update(this.state, this.engine, shape, first, second, third, fourth);
      }
   }
}
