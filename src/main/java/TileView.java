/**
 * Sprite object attached to a controller at construction, animated by the given painter, passing
 * commands to its parent class.
 */
public final class TileView extends SpriteObject {
   public TileView(MoveController controller, Painter2 painter) {
      this.setParent(controller);
      this.animation = painter;
      this.setFrame(this.frame2);
   }

   public final void handleCommand(int command, boolean flag, Keyframe keyframe) {
      super.handleCommand(command, flag, keyframe);
   }
}
