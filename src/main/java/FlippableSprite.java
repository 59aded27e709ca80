/**
 * Paints an optional sprite frame over the widget's bounds, using a different painter call when
 * either flip is set; state loads as base widget fields, then the frame, then a flag byte.
 */
public class FlippableSprite extends Widget {
   public Sprite frame;
   public boolean flipX;
   public boolean flipY;

   public void paint(Painter painter) {
      Sprite sprite = this.frame;
      // A null frame paints nothing.
      if(sprite != null) {
         if(!this.flipX && !this.flipY) {
            painter.paintRect(sprite, this.posX, this.posY, (short)0, (short)0, this.width, this.height);
         } else {
            painter.tileRegion(sprite, sprite.posX, sprite.posY, (short)0, (short)0, (short)0, (short)0, sprite.posX, sprite.posY, this.posX, this.posY, this.width, this.height);
         }
      }

   }

   public void readState(ValueReader reader) {
      super.readState(reader);
      // The frame is read before the flag byte, matching the stream order.
      this.frame = (Sprite)reader.readValue((byte)-21, true, false);
      // bit 0 flips horizontally, bit 1 vertically
      byte flags = reader.stream.readByte();
      boolean flag;
      // With flags 3, both flips are set; with flags 2, only flipY.
      if((flags & 1) != 0) {
         flag = true;
      } else {
         flag = false;
      }

      this.flipX = flag;
      if((flags & 2) != 0) {
         flag = true;
      } else {
         flag = false;
      }

      this.flipY = flag;
   }
}
