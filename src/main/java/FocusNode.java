/**
 * Manages a chain of nodes linked through parent2, and how they hand off the shared screen's
 * renderer, held key, focus and mode. Both detach and event -116 make this node the screen's
 * renderer after sending -117 to the old one. Event -117 walks the parent2 chain from the source
 * up to this node, unlinking each step and sending -119, which clears that node's parent.
 */
public class FocusNode extends Container2 {
   public FocusNode parent2;

   public final void detach() {
      Screen screen = TrickState.shared.screen;
      byte mode = screen.mode;
      Widget target = mode == 1?screen.renderer:this.parent2;
      Container2 previousParent = null;
      if(target != null) {
         // The target's old parent is kept only when this node has none, and it is given to this
         // node after the switch.
         if(this.parent == null) {
            previousParent = target.parent;
         }

         if(mode == 1) {
            this.dispatchEvent(target, -117, -1);
            screen.renderer = this;
         } else if(mode == 2) {
            target.setParent((Container2)null);
         }

         if(previousParent != null) {
            this.setParent(previousParent);
         }
      }

      screen.heldKey = 0;
      TrickState.shared.screen.setFocus((Widget)this);
      screen.mode = 0;
   }

   public final boolean onEventFallthrough(Widget source, int event, int arg) {
      boolean handled = true;
      switch(event) {
      case -119:
         source.setParent((Container2)null);
         break;
      case -118:
         this.detach();
         break;
      case -117:
         FocusNode next;
         // The source must lie on a parent2 chain that reaches this node; a chain that hits null
         // first fails when dispatching on next.
         for(FocusNode node = (FocusNode)source; node != this; node = next) {
            next = node.parent2;
            node.parent2 = null;
            next.dispatchEvent(node, -119, -1);
         }
         break;
      case -116:
         if(this.parent2 != null) {
            this.setParent((Container2)null);
            this.parent2.dispatchEvent(source, event, arg);
         } else {
            Screen screen = TrickState.shared.screen;
            this.dispatchEvent(screen.renderer, -117, -1);
            screen.renderer = this;
            screen.mode = 0;
            TrickState.notifyEvent(-3);
         }
         break;
      default:
         handled = false;
      }

      return handled;
   }
}
