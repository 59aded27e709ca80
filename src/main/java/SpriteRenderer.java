/**
 * Draws frames from a table of 8 shorts each: 0..3 give the texture region, 4..5 the draw offset
 * and 6..7 extra values used only when flipped. Unflipped frames use paintRect and flipped ones
 * tileRegion; frame 2 starts at index 16.
 */
public final class SpriteRenderer extends Painter2 {
   public short[] vertices;
   public Sprite texture;

   public final void draw(int frame, Painter painter, short x, short y, short clipX, short clipY, boolean flipX, boolean flipY) {
      int base = frame << 3;
      short[] data = this.vertices;
      short drawX = (short)(x + data[base + 4]);
      short drawY = (short)(y + data[base + 5]);
      if(!flipX && !flipY) {
         painter.paintRect(this.texture, drawX, drawY, data[base + 0], data[base + 1], data[base + 2], data[base + 3]);
      } else {
         painter.tileRegion(this.texture, data[base + 6], data[base + 7], (short)(drawX - x), (short)(drawY - y), data[base + 0], data[base + 1], data[base + 2], data[base + 3], x, y, clipX, clipY);
      }

   }
}
