public class SpriteObject extends FlippableSprite {

   /**
    * An array with an integer (corresponds to an index)
    */
   public int[] frameBuf = new int[1];

   /**
    * The current frame in a sprite
    */
   public int frame2;

   /**
    * Related to the currently set sprite animation
    */
   public Painter2 animation;

   /**
    * The stored frame index follows the animation value and is applied through setFrame, so the
    * size matches that frame.
    */
   public final void readState(ValueReader reader) {
      this.frame = null;
      super.readState(reader);
      this.animation = (Painter2)reader.readValue((byte)-58, true, false);
      this.frame2 = reader.stream.readByte();
      this.setFrame(this.frame2); // sets the animation frame
   }

   /**
    * Sets up the animation frame for the animation
    * @param index Which frame to set up
    */
   public final void setFrame(int index) {
      if (this.animation != null) {
         /**
          * Wrap the index and size the sprite to the frame
          */
         this.frame2 = index % (((SpriteRenderer)this.animation).vertices.length >> 3);
         short width = ((SpriteRenderer)this.animation).vertices[(this.frame2 << 3) + 6];
         short height = ((SpriteRenderer)this.animation).vertices[(this.frame2 << 3) + 7];
         // A flipped axis keeps its current size instead of the frame's.
         if (this.flipX) {
            width = this.width;
         }

         if (this.flipY) {
            height = this.height;
         }

         this.setSize(width, height);
      }
   }

   /**
    * Command 7 either sets the frame from offsets[0], plus offsets[4] when mirrored, or writes the
    * current frame into offsets[4]. Other commands go to the superclass.
    */
   public void handleCommand(int command, boolean isSetter, Keyframe frame) {
      if (command == 7) {
         int[] values;
         int frameIndex;
         if (isSetter) {
            /**
             * Sets a specified frame offset to a specified index
             */
            values = this.frameBuf;

            for (frameIndex = 0; frameIndex < 1; ++frameIndex) {
               values[frameIndex] = frame.offsets[0];
               if (frame.mirrored != 0) {
                  values[frameIndex] += frame.offsets[4];
               }
            }

            this.setFrame(values[0]);
         } else {
            values = new int[1];
            values[0] = this.frame2;

            for (frameIndex = 0; frameIndex < 1; ++frameIndex) {
               frame.offsets[4] = values[frameIndex];
            }
         }
      } else {
         super.handleCommand(command, isSetter, frame);
      }

   }

   /**
    * Nothing is drawn without an animation.
    */
   public final void paint(Painter painter) {
       if (this.animation == null)
          return;
      /**
       * Draw the animation frame
       */
      this.animation.draw(this.frame2, painter, this.posX, this.posY, this.width, this.height, this.flipX, this.flipY);
   }

}
