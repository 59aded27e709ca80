public final class ResultScreen extends LevelScreen {

   /**
    * The constructor for the result screen
    * @param owner The parent screen
    * @param state The screen state
    * @param result The result code
    */
   public ResultScreen(GameStateManager owner, byte state,
                          int result) {
      super(owner, state, result);
   }

   public final void refresh() {
      super.refresh();
      Container2 pictures = (Container2)((Dialog)this.currentItem).getChild(0);
      GameBoard progress = ((GameStateManager)TrickState.shared.screen).progress;
      short count = (short) 0;
      // Counts the slots among the first six whose lastIndex is 1 and that are locked.
      for (int i = 0; i < 6; i++) {
         SlotTable slot = progress.buttons[i];
         if (slot.lastIndex == 1 && slot.locked) {
            count++;
         }
      }

      count = (short) (count + 1 - 1);

      /**
       * The first count pictures show frame 1, the others frame 0
       */
      for (int i = 0; i < 3; i++) {
         int picIndex = i;
         if (picIndex < count) {
            ((SpriteObject)pictures.getChild(picIndex * 2)).setFrame(1);
         } else {
            ((SpriteObject)pictures.getChild(picIndex * 2)).setFrame(0);
         }
      }

      /**
       * Pick the message and the soft-key command codes for state 20 or 21
       */
      BinaryValue message = null;

      if (this.kind == 20) {
         message = (BinaryValue)this.items.valueAt(8);
         this.setFocus(13);
         this.setRightLabel((BinaryValue)null);
         this.setSoftKeys(0);
      } else if (this.kind == 21) {
         message = (BinaryValue)this.items.valueAt(9);
         this.setFocus(88);
         this.setSoftKeys(1);
      }

      /**
       * Actually set the message, shown on the left soft key
       */
      this.setLeftLabel(message);
      // The right soft key (back, code 1) is selectable and shown only in state 21.
      this.rightButton.setSelected(this.kind == 21);
      this.rightButton.setVisible(this.kind == 21);
   }

   public final void hide() {
      super.hide();
   }
}
