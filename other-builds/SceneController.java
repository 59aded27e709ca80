/**
 * Handles events for a menu scene. processEvent first refreshes the look of the widget an event
 * targets, then sends activation events to runCommand and the scene open and close codes from
 * GameCanvas.showScene to handleCommand. Commands are small integers that often chain: they run
 * other commands and change shared Engine fields such as group, pickedGroup, pickedSlot and slot
 * before switching panels on the owning MenuMode. The setup methods must run before refreshSlot
 * and the commands that read node, because they fill node and spare from resource type 39 and set
 * the menu's soft key commands.
 */
public final class SceneController extends Widget {
   public int mode;
   public MenuMode menu;
   public Widget group;
   public Node node;
   public Widget spare;
   public Widget panel;
   public Node icon;

   public SceneController(int m, MenuMode menu) {
      super(2);
      this.mode = m;
      this.menu = menu;
      // The bounds are the menu's own bounds as clipped by Engine.clipBounds.
      short[] bounds = Engine.clipBounds(menu.boundX, menu.boundY, menu.boundW, menu.boundH);
      this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
   }

   public final boolean processEvent(Node item, int id, int arg) {
      // refresh the look of the widget the event is aimed at
      if((id == -123 || id == -127 || id == -126 || id == -128 || id == -125) && (id != -123 || arg != 0) && item instanceof Widget && Engine.hasFlag(((Widget)item).flags, (byte)1)) {
         Widget widget = (Widget)item;
         boolean selected = widget.selected;
         boolean enabled = widget.enabled;
         boolean focused = widget.focused;
         // Kind 2 shows frame 1 when focused, frame 0 when not, and frame 2 whenever disabled.
         // Kinds 16 and 17 set the first child's image to element 1 of type 3 when selected and
         // element 0 otherwise, and do nothing until icon is set. Kind 16 also needs the widget
         // enabled, and it redraws all four slots first.
         switch(widget.kind) {
         case 2:
            Label sprite = (Label)widget.getChild(0);
            if(enabled) {
               sprite.setFrame(focused?1:0);
            } else {
               sprite.setFrame(2);
            }
            break;
         case 16:
            if(this.icon == null || !enabled) {
               break;
            }

            for(int slot = 0; slot < 4; ++slot) {
               this.refreshSlot(slot);
            }

            widget.setHighlighted(enabled);
            Resource images = ((GameCanvas)Engine.app.screen).loadNode(3, true);
            Bitmap img;
            if(selected) {
               // The selected image's vertical offset is set one pixel above the widget's top
               // edge; the horizontal offset is kept.
               Bitmap.setOffset(Bitmap.offsetX, (short)(widget.boundY - 1));
               img = (Bitmap)images.get(1);
            } else {
               img = (Bitmap)images.get(0);
            }

            ((Label)widget.getChild(0)).setImage(img);
            break;
         case 17:
            if(this.icon == null) {
               break;
            }

            Resource pictures = ((GameCanvas)Engine.app.screen).loadNode(3, true);
            Bitmap picture;
            if(selected) {
               Bitmap.setOffset(Bitmap.offsetX, (short)(widget.boundY - 1));
               picture = (Bitmap)pictures.get(1);
            } else {
               picture = (Bitmap)pictures.get(0);
            }

            ((Label)widget.getChild(0)).setImage(picture);
         }
      }

      boolean handled = false;
      // -125 runs the widget's command only when arg is 0. -122 comes from closing a scene and
      // -121 or -120 from opening one, each carrying the redirected scene id. -127 and -126 stay
      // unhandled.
      switch(id) {
      case -127:
         handled = false;
         break;
      case -126:
         handled = false;
         break;
      case -125:
         Widget target = (Widget)item;
         boolean trigger = arg == 0;
         boolean result = false;
         if(trigger) {
            result = this.runCommand(target.command);
         }

         handled = result;
         break;
      case -122:
         handled = this.handleCommand(arg, true);
         break;
      case -121:
         ;
      case -120:
         handled = this.handleCommand(arg, false);
      }

      return handled;
   }

   /**
    * The frame shows whether the picked group has an entry in this slot: 3 or 2 normally, and 1 or
    * 0 for the selected slot. node must already be set by a setup method.
    */
   public final void refreshSlot(int slot) {
      Resource numSprite = ((GameCanvas)Engine.app.screen).loadNode(39, true);
      Engine game = ((GameCanvas)Engine.app.screen).engine;
      Label label = (Label)numSprite.get(29 + slot);
      if(game.hasEntry(game.pickedGroup, slot)) {
         label.setFrame(3);
      } else {
         label.setFrame(2);
      }

      if(slot == ((Widget)this.node).selectedIndex) {
         if(game.hasEntry(game.pickedGroup, slot)) {
            label.setFrame(1);
         } else {
            label.setFrame(0);
         }
      }

   }

   /**
    * Uses element 13 of type 39 as the panel and its first child as node. topLabel gets slotEnd as
    * its command and bottomLabel gets slotStart.
    */
   public final void setupLayout(Text title, Text confirmText, int slotStart, Text backText, int slotEnd) {
      Resource res = ((GameCanvas)Engine.app.screen).loadNode(39, true);
      this.spare = (Widget)res.get(13);
      this.spare.attachTo(this.group);
      this.node = this.spare.getChild(0);
      ((Label)res.get(19)).setText(new Text(title));
      this.menu.setConfirmText(confirmText);
      this.menu.setBackText(backText);
      this.menu.topLabel.command = (byte)slotEnd;
      this.menu.bottomLabel.command = (byte)slotStart;
   }

   /**
    * Like setupLayout, except that node is the panel itself with the given selection, and items 23
    * and 24 receive firstCommand and secondCommand.
    */
   public final void setupAlt(Text title, int selection, int firstCommand, int secondCommand, Text confirmText, int slotStart, Text backText, int slotEnd) {
      Resource res = ((GameCanvas)Engine.app.screen).loadNode(39, true);
      this.spare = (Widget)res.get(16);
      this.spare.attachTo(this.group);
      this.node = this.spare;
      ((Label)res.get(22)).setText(title);
      ((Widget)this.node).select(selection);
      Widget first = (Widget)res.get(23);
      Widget second = (Widget)res.get(24);
      first.command = (byte)firstCommand;
      second.command = (byte)secondCommand;
      this.menu.topLabel.command = (byte)slotEnd;
      this.menu.bottomLabel.command = (byte)slotStart;
      this.menu.setBackText(backText);
      this.menu.setConfirmText(confirmText);
   }

   public final boolean isBaseMode() {
      return this.mode == 1 || this.mode == 7 || this.mode == 6 || this.mode == 5 || this.mode == 0;
   }

   /**
    * down is true for the close code -122. Keys 5 and 25 press topLabel on open and release it on
    * close. Key 6 in a base mode shows dialog 4 on close unless input is locked; outside base
    * modes it goes to onSoftKey, as key 26 does. Unknown keys report unhandled.
    */
   private boolean handleCommand(int key, boolean down) {
      boolean handled = true;
      switch(key) {
      case 5:
         ;
      case 25:
         Scene scene = this.menu;
         if(scene.topLabel != null && scene.topLabel.enabled) {
            Widget label = scene.topLabel;
            boolean up = !down;
            label.setPressed(up);
         }
         break;
      case 6:
         if(this.isBaseMode()) {
            if(down) {
               MenuMode current = this.menu;
               if(Engine.inputLocked) {
                  return true;
               }

               current.showDialog(4);
            }
         } else {
            this.menu.onSoftKey(down);
         }
         break;
      case 26:
         this.menu.onSoftKey(down);
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Returns false only for unknown commands, so the -125 event is then reported unhandled.
    * Chained calls ignore their results, except in case 14, which returns the result of the
    * selected item's command.
    */
   public final boolean runCommand(int cmd) {
      boolean result = true;
      MenuMode controller = this.menu;
      Engine script = ((GameCanvas)Engine.app.screen).engine;
      switch(cmd) {
      case 0:
         break;
      case 1:
         controller.close();
         break;
      case 14:
         Widget c14_entry = (Widget)this.node;
         Widget c14_sel = c14_entry.getItem(c14_entry.selectedIndex);
         result = runCommand(c14_sel.command);
         break;
      case 56:
         controller.clearPanel();
         controller.showPanel(0);
         break;
      case 57:
         controller.clearPanel();
         controller.showPanel(1);
         break;
      case 58:
         controller.clearPanel();
         controller.showPanel(2);
         break;
      case 59:
         script.groups[script.group].unlocked = true;
         runCommand(57);
         break;
      case 60:
         Widget c60_entry = (Widget)this.node;
         script.pickedSlot = c60_entry.selectedIndex;
         controller.clearPanel();
         controller.showPanel(3);
         break;
      case 61:
         controller.clearPanel();
         controller.showPanel(7);
         break;
      case 62:
         // Ends the session (65) and applies the picked slot. It then takes pickedGroup as the
         // group unless Engine.fixedGroup is set, applies the changes, and returns to the menu
         // (63).
         runCommand(65);
         script.applySlot(script.pickedSlot);
         int c62_temp = script.pickedGroup;
         if(!Engine.fixedGroup) {
               script.group = c62_temp;
         }

         controller.applyChanges();
         runCommand(63);
         break;
      case 63:
         controller.clearPanel();
         controller.returnToMenu();
         break;
      case 64:
         boolean hasSlot = script.slot >= 0;
         if(!hasSlot) {
            script.slot = script.homeSlot;
         }

         controller.confirm();
         runCommand(63);
         break;
      case 65:
         // While input is locked the command returns at once, and a caller such as 66 still goes
         // on to its next command.
         if(Engine.inputLocked) {
            return true;
         }

         controller.overlay.setShown(false);
         controller.session.end();
         break;
      case 66:
         runCommand(65);
         runCommand(63);
         break;
      case 67:
         script.resetProgress();
         runCommand(65);
         byte next = 57;
         // After a reset, stage 4 with the current group unfinished leads to panel 7 (command 61).
         // Otherwise the group is recorded as picked, moved home unless it is fixed, and panel 1
         // follows.
         if(script.stage() == 4 && !script.groups[script.group].done) {
            next = 61;
         } else {
            script.pickedGroup = script.group;
            int home = script.homeGroup;
            if(!Engine.fixedGroup) {
               script.group = home;
            }
         }

         runCommand(next);
         break;
      case 68:
         byte followUp = 63;
         // Group type 1 leads to command 81, which also switches the canvas to mode 24. Type 4
         // awards the group's value, and the other types go back to the menu.
         int kind = script.groups[script.group].type;
         if(kind != 2) {
            if(kind == 1) {
               followUp = 81;
            } else if(kind == 4) {
               script.award(script.groups[script.group].value);
            }
         }

         script.groups[script.group].done = true;
         script.save();
         script.group = script.homeGroup;
         // The group is marked done and saved before group resets to homeGroup and the stage
         // advances. At level 48, ending becomes 1 unless it is already 2.
         script.setStage(script.nextStage());
         if(48 == script.level() && script.ending != 2) {
            script.ending = 1;
         }

         runCommand(followUp);
         break;
      case 69:
         // four slots per group
         if(script.slot >= 0 && script.group * 4 + script.slot != script.pickedGroup * 4 + script.pickedSlot) {
            // Group 2, slot 1 (index 9) against picked group 2, slot 3 (index 11) differ, so panel
            // 8 is shown. The same slot, or no slot at all, is applied directly through 62.
            controller.clearPanel();
            controller.showPanel(8);
            break;
         }

         runCommand(62);
         break;
      case 70:
         script.resetProgress();
         runCommand(1);
         break;
      case 71:
         // A negative slot means none is set, so the home group is picked instead.
         if(script.slot >= 0) {
            script.pickedGroup = script.group;
         } else {
            script.pickedGroup = script.homeGroup;
         }

         runCommand(1);
         break;
      case 72:
         controller.clearPanel();
         controller.showPanel(4);
         break;
      case 73:
         Widget c73_entry = (Widget)this.node;
         // The selected row index becomes the picked group before the controller closes.
         script.pickedGroup = c73_entry.selectedIndex;
         runCommand(1);
         break;
      case 81:
         controller.clearPanel();
         controller.returnToMenu();
         ((GameCanvas)Engine.app.screen).setMode((byte)24);
         break;
      default:
         result = false;
      }

      return result;
   }
}
