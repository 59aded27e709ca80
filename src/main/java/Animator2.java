/**
 * Keyframe track (type 15) read from a key table: on each tick the row for the current time is
 * unpacked into offsets and applied to the parent through its command.
 */
public final class Animator2 extends Keyframe {
   /** Key table in the layout TrickState.searchShorts and unpackRow read. */
   public short[] frames;

   /**
    * The first tick makes the parent store its current values (the base) before anything is
    * applied. Later ticks apply only when offsets 0 to 3 differ from the values last applied,
    * which are kept in offsets 8 to 11.
    */
   public final void onTick(int time, int delta) {
      if(this.parent == null) {
         return;
      }

      short[] frames = this.frames;
      TrickState.unpackRow(TrickState.searchShorts(time, frames), this.offsets, 0, frames);
      if(this.dirtyFlag == 0) {
         this.parent.handleCommand(this.parentId, false, this);
         this.dirtyFlag = 1;
      }

      boolean changed;
      if(this.flags != 0) {
         changed = false;
         for(int i = 0; i < 4; ++i) {
            if(this.offsets[8 + i] != this.offsets[i]) {
               changed = true;
               break;
            }
         }
      } else {
         changed = true;
      }

      if(changed) {
         this.parent.handleCommand(this.parentId, true, this);
         this.copyOffsets(8, 0);
         this.flags = 1;
      }
   }

   public final void readFrom(ValueReader reader) {
      super.readFrom(reader);
      this.frames = (short[])reader.readValue((byte)16, false, false);
   }
}
