/**
 * Menu entry with active, selected and highlighted flags. Each is changed through a setter that
 * dispatches an event to the item itself only on a real change: -127 for active, -126 for selected
 * and -125 for highlighted, with arg 1 or 0. Its state is read from a ValueReader after the
 * parent's state, and resolveTarget returns the stored target only while the item is selected.
 */
public final class MenuItem extends Container2 {
   public boolean active;
   public boolean selected;
   public boolean highlighted;
   public byte alignment;
   public byte depth;
   public Widget target;

   public final void readState(ValueReader reader) {
      super.readState(reader);
      this.target = (Widget)reader.readValue((byte)-59, true, false);
      this.selected = false;
      // The three flag bytes, then depth and alignment, follow the target in this order; any
      // nonzero flag byte means true.
      if(reader.stream.readByte() != 0) {
         this.selected = true;
      }

      this.active = false;
      if(reader.stream.readByte() != 0) {
         this.active = true;
      }

      this.highlighted = false;
      if(reader.stream.readByte() != 0) {
         this.highlighted = true;
      }

      this.depth = reader.stream.readByte();
      this.alignment = reader.stream.readByte();
   }

   public final Widget resolveTarget() {
      return this.selected && this.target != null?this.target:this;
   }

   public final boolean onEventFallthrough(Widget source, int event, int arg) {
      boolean handled;
      // Events -122 to -120 with arg 5 set the highlight, except -122, which clears it; all other
      // events go to the parent class.
      if(event >= -122 && event <= -120 && arg == 5) {
         handled = true;
         boolean highlight;
         if(event != -122) {
            highlight = true;
         } else {
            highlight = false;
         }

         this.setHighlighted(highlight);
      } else {
         handled = super.onEventFallthrough(source, event, arg);
      }

      return handled;
   }

   public final void setActive(boolean value) {
      if(value != this.active) {
         this.active = value;
         int flag;
         if(value) {
            flag = 1;
         } else {
            flag = 0;
         }

         this.dispatchEvent(this, -127, flag);
      }

   }

   public final void setSelected(boolean value) {
      if(value != this.selected) {
         this.selected = value;
         int flag;
         if(value) {
            flag = 1;
         } else {
            flag = 0;
         }

         this.dispatchEvent(this, -126, flag);
         // When the item is deselected and hasAncestor reports the screen's current focus, focus
         // moves to this item.
         if(!this.selected && this.hasAncestor(TrickState.shared.screen.focus)) {
            TrickState.shared.screen.setFocus((Widget)this);
         }
      }

   }

   public final void setHighlighted(boolean value) {
      if(value != this.highlighted) {
         this.highlighted = value;
         int flag;
         if(value) {
            flag = 1;
         } else {
            flag = 0;
         }

         this.dispatchEvent(this, -125, flag);
      }

   }
}
