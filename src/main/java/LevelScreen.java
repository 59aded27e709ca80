import javax.microedition.rms.RecordStore;

/**
 * Menu screen whose refresh and hide depend on kind. Item indexes are fixed per kind.
 */
public class LevelScreen extends MenuScreen {
    public LevelScreen(GameStateManager manager, byte menuType, int timeoutMS) {
        super(manager, menuType, timeoutMS);
    }

    public void refresh() {
        ValueReader reader = this.canvas.getValues(3, true);
        this.defaultStyle = (TextRenderer) reader.valueAt(0);
        this.highlightStyle = (TextRenderer) reader.valueAt(1);
        // Kind 15 keeps its current item.
        if (this.kind != 15) {
           this.currentItem = (Widget) this.items.get(3);
       }
        if (this.kind == 4 || this.kind == 18 || this.kind == 12 || this.kind == 22) {
           this.animated = true;
           this.parentView = (Widget) this.items.get(4);
        }
        // Runs after currentItem and parentView are set so the base refresh sees them.
        super.refresh();
        if (this.currentItem instanceof Container) {
           ((Container) this.currentItem).select(0, true);
        }
        TrickState.shared.screen.show(this.currentItem);
        // Kind 7 takes the final else below and uses items 14 and 15.
        boolean flag = this.kind == 9 || this.kind == 10 || this.kind == 5 || this.kind == 11 || this.kind == 6 || this.kind == 7;
        if (flag || this.kind == 23) {
           Animator leftAnimator = (Animator) this.items.get(5);
           Dialog dialog = (Dialog) this.items.get(4);
            Animator rightAnimator = (Animator) this.items.get(6);
            BinaryValue leftValue;
            BinaryValue rightValue;
           if (this.kind == 9) {
               leftValue = (BinaryValue) this.items.get(10);
               rightValue = (BinaryValue) this.items.get(11);
           } else if (this.kind == 5) {
               leftValue = (BinaryValue) this.items.get(8);
               rightValue = (BinaryValue) this.items.get(9);
           } else if (this.kind == 10) {
               leftValue = (BinaryValue) this.items.get(12);
               rightValue = (BinaryValue) this.items.get(13);
           } else if (this.kind == 11) {
               leftValue = (BinaryValue) this.items.get(20);
               rightValue = (BinaryValue) this.items.get(21);
           } else if (this.kind == 23) {
               leftValue = (BinaryValue) this.items.get(18);
               rightValue = (BinaryValue) this.items.get(19);
           } else if (this.kind == 6) {
               leftValue = (BinaryValue) this.items.get(16);
               rightValue = (BinaryValue) this.items.get(17);
           } else {
               leftValue = (BinaryValue) this.items.get(14);
               rightValue = (BinaryValue) this.items.get(15);
           }
           leftAnimator.setSource(leftValue);
           rightAnimator.setSource(rightValue);
           TrickState.shared.screen.show((Widget) dialog);
           dialog.invalidate();
           // Kind 6 also stops the game view and clears the left label.
           if (this.kind == 6) {
               GameView.setRunning(false);
               this.setLeftLabel((BinaryValue) null);
           }
        } else if (this.kind == 14) {
            if (this.currentItem instanceof Dialog) {
                ((Dialog) this.currentItem).invalidate();
            }
        } else if (this.kind == 16) {
            GameStateManager manager = this.canvas;
            // Icon 21 when the selection is at or past the last option.
            if (manager.selectedOption >= manager.optionCount) {
                MenuItem.defaultIcon = 21;
            } else {
                MenuItem.defaultIcon = 19;
            }
        }
       if (this.kind == 18) {
           boolean flag1 = this.canvas.progress.stage >= 0 && !this.canvas.progress.hasWon() && !this.canvas.progress.hasLost();
           Container menu = (Container) this.currentItem;
           // This is just flag1: item 1 shows only with a stage set and the game neither won nor
           // lost.
           if (!flag1 ^ true) {
               MenuItem item = (MenuItem) menu.itemAt(1);
               item.setVisible(true);
               item.setSelected(true);
           } else {
               hideItem(menu, 1);
           }

           Container list = (Container) this.currentItem;
            boolean flag2 = this.canvas.progress.stage >= 0;
            // Rows counted without the hidden item and capped at 8.
            int i = list.count;
           if (!flag2) {
               --i;
           }
           if (8 < i) {
               i = 8;
           }

            short boxHeight = (short)23;
            short boxIndex = (short)i;
            // 23 per row; with 3 rows the box is 69 and the offset is (204 - 69 - 19) / 2 = 58.
            // With 8 rows it is 184 and the offset is 0.
            short boxPosY = (short)(boxIndex * boxHeight);

            short useableHeight = 204;

            short contentHeight = 19;

            // centre the content in the space left below the box
            short contentOffsetY = (short)((useableHeight - boxPosY - contentHeight) / 2);


           Container2 box = (Container2) list.partAt(0);
            box.setSize(box.width, boxPosY);


           Animator content = (Animator) list.partAt(1);
            content.setVisible(true);
            content.setPosition(content.posX, (short) (box.posY + boxPosY + contentOffsetY));

           list.invalidate();
        }
       if (this.kind == 4) {
           boolean flag3 = this.canvas.platformMode != 0;
           Container menu = (Container) this.currentItem;
           // Item 4 shows only when platformMode is non-zero.
           if (!flag3) {
               hideItem(menu, 4);
           } else {
               MenuItem item = (MenuItem) menu.itemAt(4);
               item.setVisible(true);
               item.setSelected(true);
           }
        }

    }

    /**
     * Hides and deselects one item and moves each later child into the slot before it. Indexes
     * past count - 1 move nothing.
     */
    public final void hideItem(Container container, int index) {
        int last = container.count - 1;
        MenuItem delItem = (MenuItem) container.itemAt(index);
        delItem.setVisible(false);
        delItem.setSelected(false);
        // move every following item up into the slot before it
        for (int i = last; i > index; i -= 1) {
            Widget previous = container.childAt(i - 1);
            container.childAt(i).setPosition(previous.posX, previous.posY);
        }
        container.shrink();
        container.layout();
    }

    public void hide() {

        if (this.kind == 18) {

            this.canvas.applyOptions();

            this.canvas.progress.recorder.reset();
        }



        if(this.kind == 6) {
            GameStateManager gsm = canvas;
            GameBoard gameboard = gsm.progress;
            BinaryValue optionsRecord = gameboard.saveName;

            // Opening with create set to false, then closing, only tests that the store exists. A
            // failure in either step skips loading.
            RecordStore recordstore = null;

            boolean start = true;

            try
            {
                recordstore = RecordStore.openRecordStore(TrickState.encodeString(optionsRecord), false);
            }
            catch(Throwable throwable)
            {
                start = false;
            }


            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(Throwable throwable)
            {
                start = false;
            }

            if(start)
            {
                RecordStream recordstream = new RecordStream(gameboard.saveName, (byte)0);
                // Needs an opened stream, at least 8 bytes, and a matching version. The fields
                // below must be read in exactly the order they were written.
                if(recordstream.opened && recordstream.length - 4 >= 4 && recordstream.readInt() == TrickState.SAVE_VERSION)
                {
                    gameboard.hasSave = recordstream.readByte() != 0;
                    gameboard.saveSlot = recordstream.readByte();
                    TrickState trickstate = gameboard.player;
                    trickstate.score = recordstream.readInt();
                    trickstate.bonus = recordstream.readInt();
                    trickstate.lives = recordstream.readShort();
                    trickstate.bestScore = recordstream.readInt();
                    for(int i = 0; i < 10; i++)
                    {
                        trickstate.records[i] = recordstream.readShort();
                    }

                    for(int i = 0; i < 24; i++)
                    {
                        CommandGroup commandgroup = gameboard.commands[i];
                        boolean unlocked = recordstream.readByte() != 0;
                        commandgroup.unlocked = unlocked;
                        // Loaded entries count as already seen.
                        commandgroup.seen = unlocked;
                    }

                    for(int i = 0; i < 10; i++)
                    {
                        gameboard.stack[i] = recordstream.readByte();
                    }

                    gameboard.stackTop = recordstream.readByte();
                    gameboard.pushResume = recordstream.readByte() != 0;
                    // A saved stack is kept only when its top is 6 or 7; otherwise it is popped
                    // until empty.
                    if(gameboard.stackTop != -1 && gameboard.stack[gameboard.stackTop] != 6 && gameboard.stack[gameboard.stackTop] != 7)
                    {
                        for(; gameboard.stackTop != -1; gameboard.pop()) { }
                    }

                    if(gameboard.pushResume)
                    {
                        // Needs stackTop below 9 here, since the stack has 10 slots.
                        gameboard.stack[++gameboard.stackTop] = 6;
                    }

                    gameboard.level = recordstream.readByte();
                    gameboard.stage = recordstream.readByte();
                    gameboard.difficulty = recordstream.readByte();
                    for(int i = 0; i < 6; i++)
                    {
                        ButtonSlots buttonslots = gameboard.buttons[i];
                        buttonslots.enabled = recordstream.readByte() != 0;
                    }

                    for(int i = 0; i < 6; i++)
                    {
                        ButtonSlots buttonslots1 = gameboard.buttons[i];
                        buttonslots1.visible = recordstream.readByte() != 0;
                    }

                    gameboard.currentLevel = gameboard.level;
                    gameboard.currentStage = gameboard.stage;
                    VibrationHelper vibrationhelper = TrickState.vibration();
                    vibrationhelper.setEnabled(recordstream.readByte() != 0);
                    gameboard.resumable = recordstream.readByte() != 0;
                }
                else
                {
                    gameboard.reset();
                }
                // Read on both the loaded and the reset paths.
                gameboard.lastMenu = recordstream.readByte();
                recordstream.close();
            }

            // without a resumable game, drop the resume entry from the option list
            if(!gsm.progress.resumable)
            {
                // Only the first 16 is removed. Later options shift down and the freed last slot
                // gets 24, e.g. [3,16,5] becomes [3,5,24] with a count of 2.
                int j = gsm.optionCount;
                boolean flag = false;
                for(int k = 0; k < j; k++)
                {
                    if(flag)
                    {
                        gsm.options[k - 1] = gsm.options[k];
                    } else if(gsm.options[k] == 16) {
                        flag = true;
                        gsm.optionCount--;
                    }
                }

                if(flag)
                {
                    gsm.options[j - 1] = 24;
                }
            }
        }



        super.hide();
    }
}
