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
      Container2 pictures = (Container2)((Dialog)this.dialog).getChild(0);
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
       * Pick the message, prompt and frame for result code 20 or 21
       */
      BinaryValue message = null;

      if (this.resultCode == 20) {
         message = (BinaryValue)this.slotManager.getValue(8);
         this.setPrompt(13);
         this.setHint((BinaryValue)null);
         this.setFrame(0);
      } else if (this.resultCode == 21) {
         message = (BinaryValue)this.slotManager.getValue(9);
         this.setPrompt(88);
         this.setFrame(1);
      }

      /**
       * Actually set the message
       */
      this.setText(message);
      // Soft keys and freezing are switched on only for result code 21.
      this.view.setSoftKeys(this.resultCode == 21);
      this.view.setFrozen(this.resultCode == 21);
   }

   public final void hide() {
      super.hide();
   }
}
