/**
 * Abstract keyframe holding a parent component, an id and twelve offsets, read from a ValueReader;
 * subclasses supply onTick. getPoints builds a quad from offsets 0..3, adding offsets 4..7 when
 * mirrored is set.
 */
public abstract class Keyframe extends Component {
   public Component parent;
   public int parentId;
   public int[] offsets = new int[12];
   public byte mirrored;
   public byte flags;
   public byte dirtyFlag;

   public abstract void onTick(int time, int delta);

   public void readFrom(ValueReader reader) {
      this.parent = (Component)reader.readValue((byte)-1, true, false);
      this.parentId = reader.stream.readInt();
      boolean stored;
      if(reader.stream.readByte() != 0) {
         stored = true;
      } else {
         stored = false;
      }

      boolean notMirrored;
      if(this.mirrored == 0) {
         notMirrored = true;
      } else {
         notMirrored = false;
      }

      // mirrored becomes 1 when the stored byte is 0 and mirrored was 0, or when the byte is
      // nonzero and mirrored already was set; stored 0 with mirrored 0 gives 1 and clears
      // dirtyFlag.
      if(stored != notMirrored) {
         this.mirrored = 1;
         this.dirtyFlag = 0;
      }

   }

   public final void setOffsets(short first, short second, short third, short fourth) {
      int[] values = this.offsets;
      values[4] = first;
      values[5] = second;
      values[6] = third;
      values[7] = fourth;
   }

   /**
    * Copies four values, so target + 3 and source + 3 must stay below 12.
    */
   public final void copyOffsets(int target, int source) {
      for(int n = 0; n < 4; ++n) {
         this.offsets[target + n] = this.offsets[source + n];
      }

   }

   public final short[] getPoints() {
      int[] values = this.offsets;
      return this.mirrored != 0?TrickState.makeQuad((short)(values[0] + values[4]), (short)(values[1] + values[5]), (short)(values[2] + values[6]), (short)(values[3] + values[7])):TrickState.makeQuad((short)values[0], (short)values[1], (short)values[2], (short)values[3]);
   }
}
