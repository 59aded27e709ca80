/*
 * A menu screen that prepares its widgets per screen kind and, on leaving, can load saved
 * progress. refresh() takes two text styles from loaded object 3 and chooses the focused widget
 * from the item table. It then sets up that widget for the kind: a dialog with left and right
 * texts, a resized list, a hidden or shown entry, or a left button alignment. hide() resets
 * defaults for kind 18. For kind 6 it reads a saved record into the GameBoard and rider fields,
 * and drops command 16 from the manager's queue when hints are off.
 */
import javax.microedition.rms.RecordStore;

public class LevelScreen extends MenuScreen {
    public LevelScreen(GameStateManager manager, byte menuType, int timeoutMS) {
        super(manager, menuType, timeoutMS);
    }

    public void refresh() {
        // Object 3 supplies the two text styles in slots 0 and 1, and they are set before
        // super.refresh() runs.
        ValueReader reader = this.manager.loadObject(3, true);
        this.defaultStyle = (TextRenderer) reader.valueAt(0);
        this.highlightStyle = (TextRenderer) reader.valueAt(1);
        // Kind 15 keeps whatever currentItem already holds, and every other kind takes item slot
        // 3.
        if (this.kind != 15) {
           this.currentItem = (Widget) this.items.valueAt(3);
       }
        // These four kinds animate, with item slot 4 as the parent view.
        if (this.kind == 4 || this.kind == 18 || this.kind == 12 || this.kind == 22) {
           this.animated = true;
           this.parentView = (Widget) this.items.valueAt(4);
        }
        super.refresh();
        // A container gets its first entry selected before focus moves to currentItem.
        if (this.currentItem instanceof Container) {
           ((Container) this.currentItem).select(0, true);
        }
        TrickState.shared.screen.setFocus(this.currentItem);
        // These six kinds and kind 23 share one layout: two animators in slots 5 and 6 around the
        // dialog in slot 4. Each kind picks its own pair of text slots, for example kind 9 uses 10
        // and 11, and kind 7 reaches the final else with 14 and 15.
        boolean dialogKind = this.kind == 9 || this.kind == 10 || this.kind == 5 || this.kind == 11 || this.kind == 6 || this.kind == 7;
        if (dialogKind || this.kind == 23) {
           Animator leftAnimator = (Animator) this.items.valueAt(5);
           Dialog dialog = (Dialog) this.items.valueAt(4);
            Animator rightAnimator = (Animator) this.items.valueAt(6);
            BinaryValue leftValue;
            BinaryValue rightValue;
           if (this.kind == 9) {
               leftValue = (BinaryValue) this.items.valueAt(10);
               rightValue = (BinaryValue) this.items.valueAt(11);
           } else if (this.kind == 5) {
               leftValue = (BinaryValue) this.items.valueAt(8);
               rightValue = (BinaryValue) this.items.valueAt(9);
           } else if (this.kind == 10) {
               leftValue = (BinaryValue) this.items.valueAt(12);
               rightValue = (BinaryValue) this.items.valueAt(13);
           } else if (this.kind == 11) {
               leftValue = (BinaryValue) this.items.valueAt(20);
               rightValue = (BinaryValue) this.items.valueAt(21);
           } else if (this.kind == 23) {
               leftValue = (BinaryValue) this.items.valueAt(18);
               rightValue = (BinaryValue) this.items.valueAt(19);
           } else if (this.kind == 6) {
               leftValue = (BinaryValue) this.items.valueAt(16);
               rightValue = (BinaryValue) this.items.valueAt(17);
           } else {
               leftValue = (BinaryValue) this.items.valueAt(14);
               rightValue = (BinaryValue) this.items.valueAt(15);
           }
           leftAnimator.setText(leftValue);
           rightAnimator.setText(rightValue);
           // The dialog takes focus away from the currentItem set above, then is shown.
           TrickState.shared.screen.setFocus((Widget) dialog);
           dialog.show();
           // Kind 6 also disables the right soft key and clears the left label.
           if (this.kind == 6) {
               this.rightButton.setSelected(false);
               this.setLeftLabel((BinaryValue) null);
           }
        } else if (this.kind == 14) {
            if (this.currentItem instanceof Dialog) {
                ((Dialog) this.currentItem).show();
            }
        } else if (this.kind == 16) {
            // Once scriptPos has reached queueLength the left button uses alignment 21, otherwise
            // 19.
            if (manager.scriptPos >= manager.queueLength) {
                this.leftButton.alignment = 21;
            } else {
                this.leftButton.alignment = 19;
            }
        }
       if (this.kind == 18) {
           // selectedColumn below 0 means no column is chosen, so the done and busy checks are not
           // needed in that case.
           boolean cellOpen = this.manager.progress.selectedColumn >= 0 && !this.manager.progress.isSelectedDone() && !this.manager.progress.isCellBusy();
           Container menu = (Container) this.currentItem;
           // Item 1 shows only with a column selected and the selected cell neither done nor busy.
           if (cellOpen) {
               MenuItem item = menu.getItem(1);
               item.setVisible(true);
               item.setSelected(true);
           } else {
               hideItem(menu, 1);
           }

           // The row count is the list's entry count, minus one when item 1 is hidden, capped at
           // 8.
           Container list = (Container) this.currentItem;
            int i = list.count;
           if (!cellOpen) {
               --i;
           }
           if (8 < i) {
               i = 8;
           }

            // Worked example: 6 rows with the cell open give a box height of 6*23 = 138, and a
            // content offset of (204-138-19)/2 = 23 in integer division.
            short boxHeight = (short)23;
            short boxIndex = (short)i;
            short boxPosY = (short)(boxIndex * boxHeight);

            short useableHeight = 204;

            short contentHeight = 19;

            // centre the content in the space left below the box
            short contentOffsetY = (short)((useableHeight - boxPosY - contentHeight) / 2);


           // Child 0 is stretched to the row height, and child 1 is placed below it at
           // box.posY+boxPosY+offset, so box.posY 0 with the example above puts it at 161.
           Container2 box = (Container2) list.getChild(0);
            box.setSize(box.width, boxPosY);


           Animator content = (Animator) list.getChild(1);
            content.setVisible(true);
            content.setPosition(content.posX, (short) (box.posY + boxPosY + contentOffsetY));

           list.show();
        }
       if (this.kind == 4) {
           boolean moreGames = this.manager.moreGamesMode != 0;
           Container menu = (Container) this.currentItem;
           // Item 4 shows only when moreGamesMode is non-zero.
           if (!moreGames) {
               hideItem(menu, 4);
           } else {
               MenuItem item = menu.getItem(4);
               item.setVisible(true);
               item.setSelected(true);
           }
        }

    }

    /**
     * Hides the entry at index, moves each later entry into the position of the one before it,
     * then refreshes the container's buttons and layout.
     */
    public final void hideItem(Container container, int index) {
        // The loop walks down from the last entry, so each entry reads its neighbour's position
        // before that neighbour moves. Hiding entry 1 of four moves entry 3 to entry 2's spot,
        // then entry 2 to entry 1's spot.
        int last = container.count - 1;
        MenuItem delItem = container.getItem(index);
        delItem.setVisible(false);
        delItem.setSelected(false);
        // move every following item up into the slot before it
        for (int i = last; i > index; i -= 1) {
            Widget previous = container.getItem(i - 1);
            container.getItem(i).setPosition(previous.posX, previous.posY);
        }
        container.updateButtons();
        container.layout();
    }

    public void hide() {

        // Leaving kind 18 restores the manager's defaults and clears the progress history.
        if (this.kind == 18) {

            this.manager.initDefaults();

            this.manager.progress.history.reset();
        }



        if(this.kind == 6) {
            GameBoard progress = manager.progress;
            BinaryValue optionsRecord = progress.scratch;

            // Opening with createIfNecessary false checks whether the store named by the scratch
            // bytes exists. If the open throws, for example on a missing store, or if closing
            // fails, start stays false and nothing is loaded.
            RecordStore store = null;

            boolean start = true;

            try
            {
                store = RecordStore.openRecordStore(TrickState.bytesToString(optionsRecord), false);
            }
            catch(Throwable throwable)
            {
                start = false;
            }


            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(Throwable throwable)
            {
                start = false;
            }

            if(start)
            {
                // Fields are read in a fixed sequence, so each read depends on the position left
                // by the reads before it.
                RecordStream record = new RecordStream(progress.scratch, (byte)0);
                // The record is accepted only if it is valid, is at least 8 bytes long and begins
                // with an int equal to TrickState.seed; otherwise progress.reset() is called
                // instead.
                if(record.valid && record.length - 4 >= 4 && record.readInt() == TrickState.seed)
                {
                    progress.running = record.readByte() != 0;
                    progress.state = record.readByte();
                    TrickState rider = progress.engine;
                    rider.totalBonus = record.readInt();
                    rider.totalScore = record.readInt();
                    rider.bestScore = record.readShort();
                    rider.bestSpeed = record.readInt();
                    for(int i = 0; i < 10; i++)
                    {
                        rider.buffer[i] = record.readShort();
                    }

                    // One byte per cell sets both looping and halted for all 24 cells.
                    for(int i = 0; i < 24; i++)
                    {
                        CommandGroup goal = progress.cells[i];
                        boolean looping = record.readByte() != 0;
                        goal.looping = looping;
                        // A loaded looping cell is also halted, as when it was set in play.
                        goal.halted = looping;
                    }

                    for(int i = 0; i < 10; i++)
                    {
                        progress.stack[i] = record.readByte();
                    }

                    progress.stackTop = record.readByte();
                    progress.isDone = record.readByte() != 0;
                    // stackTop -1 means an empty stack. A restored stack whose top is neither 6
                    // nor 7 is popped until empty, and a done game then pushes 6. For example,
                    // stackTop 2 with stack[2] = 3 pops down to -1, and with isDone set a 6 lands
                    // in slot 0.
                    if(progress.stackTop != -1 && progress.stack[progress.stackTop] != 6 && progress.stack[progress.stackTop] != 7)
                    {
                        for(; progress.stackTop != -1; progress.popStack()) { }
                    }

                    if(progress.isDone)
                    {
                        progress.stack[++progress.stackTop] = 6;
                    }

                    progress.row = record.readByte();
                    progress.selectedColumn = record.readByte();
                    progress.pendingCount = record.readByte();
                    for(int i = 0; i < 6; i++)
                    {
                        SlotTable texts = progress.buttons[i];
                        texts.dirty = record.readByte() != 0;
                    }

                    for(int i = 0; i < 6; i++)
                    {
                        SlotTable texts = progress.buttons[i];
                        texts.locked = record.readByte() != 0;
                    }

                    // stepCounter and lastHit are set to mirror the row and column just read.
                    progress.stepCounter = progress.row;
                    progress.lastHit = progress.selectedColumn;
                    TrickState.getVibrationHelper().setEnabled(record.readByte() != 0);
                    progress.hintsOn = record.readByte() != 0;
                    progress.counter = record.readByte();
                }
                else
                {
                    progress.reset();
                }
                record.close();
            }

            // with the hints option off, the start queue skips the help page, state 16
            if(!manager.progress.hintsOn)
            {
                // Only the first 16 is removed, and every entry after it shifts one slot left.
                // queueLength drops by one and the freed last slot is filled with 24. For example,
                // [3,16,5] becomes [3,5,24] with length 2.
                int j = manager.queueLength;
                boolean removed = false;
                for(int k = 0; k < j; k++)
                {
                    if(removed)
                    {
                        manager.commandQueue[k - 1] = manager.commandQueue[k];
                    } else if(manager.commandQueue[k] == 16) {
                        removed = true;
                        manager.queueLength--;
                    }
                }

                if(removed)
                {
                    manager.commandQueue[j - 1] = 24;
                }
            }
        }



        // The parent hide runs last, after any loading above.
        super.hide();
    }
}
