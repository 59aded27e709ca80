/**
 * On construction it registers itself as TrickState.shared.slotManager and fills slots with one
 * new SoundPlayer.
 */
public final class SlotManager {
   public SoundPlayer[] slots = null;

   public SlotManager() {
      TrickState.shared.slotManager = this;
      SoundPlayer[] players = new SoundPlayer[1];

      for(int index = 0; index < 1; ++index) {
         SoundPlayer player = new SoundPlayer();
         players[index] = player;
      }

      this.slots = players;
   }
}
