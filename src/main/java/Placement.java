/**
 * Holds two short offsets and six integer coordinates, all starting at zero.
 */
public final class Placement {
   public short offsetX;
   public short offsetY;
   public int[] coords = new int[6];

   public Placement() {
      for(int i = 0; i < this.coords.length; ++i) {
         this.coords[i] = 0;
      }

   }
}
