/**
 * Forms a tree of widgets: each holds its parent container and next sibling, with a position
 * relative to the parent's scrolled content. Changing position, size or visibility marks both the
 * old and the new screen rectangles for repaint through invalidate. That repaint happens only
 * while the tree hangs from the current screen. setParent keeps the parent's first/last child list
 * consistent and reports entering or leaving the shown tree. Events bubble from a widget through
 * its ancestors until one handles them, and handleCommand moves bounds and visibility to and from
 * keyframes.
 */
public abstract class Widget extends Component
{
    public Container2 parent;
    public Widget nextSibling;
    public short posX;
    public short posY;
    public short width;
    public short height;
    public boolean visible = true;

    public void onLayout()
    {
    }

    public boolean handleEvent(Widget root, int res, int a3)
    {
        return false;
    }

    public Widget resolveTarget()
    {
        return this;
    }

    public abstract void paint(Painter region);

    public boolean onEventFallthrough(Widget root, int res, int a3)
    {
        return false;
    }

    public void onShow()
    {
    }

    public void onActiveChanged(boolean show)
    {
        // Hiding a focused widget moves focus to the screen itself.
        if (!show) {
            Screen engine = TrickState.shared.screen;
            if (engine.focus == Widget.this) {
                TrickState.shared.screen.setFocus(engine);
            }
        }
    }

    /**
     * Queues this widget's screen rectangle, clipped to its parent, for repaint. Nothing is queued
     * when the widget is detached and not the screen, when an ancestor is hidden, or when its root
     * is not the current screen. The widget's own visible flag is not checked, so a widget being
     * hidden still repaints its old area.
     */
    public final void invalidate()
    {
        Painter region = TrickState.painter;
        short x = posX;
        short y = posY;
        short w = width;
        short h = height;
        Widget root;
        Container2 v;
        if ((root = parent) != null) {
            root = this;
            short lx2 = 0;
            short ly2 = 0;
            for (v = parent; v != null; v = v.parent) {
                if (!v.visible)
                    return;
                // Sums each ancestor's position minus its scroll, the same path getScreenX
                // follows.
                lx2 += v.posX - v.scrollX;
                ly2 += v.posY - v.scrollY;
                root = v;
            }
            if (TrickState.shared.screen != root)
                return;
            x += lx2;
            y += ly2;
            // Adding the parent's scroll back gives the parent's own screen corner. Example:
            // parent spans screen x 0 to 100 and the child starts at 90 with width 20, so w is
            // clipped to 10.
            short lx3 = (short)(lx2 + parent.scrollX);
            short ly3 = (short)(ly2 + parent.scrollY);
            int rx3 = lx3 + parent.width;
            int rx2 = x + w;
            int ry3 = ly3 + parent.height;
            int ry2 = y + h;
            if (lx3 > x)
                x = lx3;
            if (ly3 > y)
                y = ly3;
            if (rx3 < rx2)
                rx2 = rx3;
            if (ry3 < ry2)
                ry2 = ry3;
            w = (short)(rx2 - x);
            h = (short)(ry2 - y);
            region.allocateRegion(x, y, w, h);
        } else if (this == TrickState.shared.screen) {
            region.allocateRegion(x, y, w, h);
        }
    }

    public void readState(ValueReader stream)
    {
        posX = stream.readCompactShort();
        posY = stream.readCompactShort();
        width = stream.readCompactShort();
        height = stream.readCompactShort();
        // Only the low bit of the flag byte carries visibility.
        visible = (stream.stream.readByte() & 1) != 0;
    }

    public void handleCommand(int command, boolean load, Keyframe state)
    {
        if (load) {
            short x = 0;
            short y = 0;
            // When mirrored is nonzero the value is relative: offsets[0..1] are added to
            // offsets[4..5], the slots the saving branch below fills with current values.
            if (command == 1 || command == 2 || command == 3) {
                int vals[] = state.offsets;
                if (state.mirrored != 0)
                    x = (short)(vals[0] + vals[4]);
                else
                    x = (short)vals[0];
                vals = state.offsets;
                if (state.mirrored != 0)
                    y = (short)(vals[1] + vals[5]);
                else
                    y = (short)vals[1];
            }

            switch (command) {
                case 1:
                    setPosition(x, y);
                    break;

                case 2:
                    setSize(x, y);
                    break;

                case 3:
                    // Resizes about the current centre. Example: posX 10 and width 40 with new
                    // width 20 give posX 20.
                    setBounds((short)(posX + (width >> 1) - (x >> 1)),
                              (short)(posY + (height >> 1) - (y >> 1)), x, y);
                    break;

                case 4:
                    short[] bounds = state.getPoints();
                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                    break;
                case 5:
                    int[] vals = state.offsets;
                    int j = 0;
                    if (state.mirrored != 0)
                        j = vals[0] + vals[4];
                    else
                        j = vals[0];
                    setVisible((j & 1) != 0);
                    break;

                default:
                    super.handleCommand(command, load, state);
                    break;
            }
        } else {
            switch (command) {
                case 1:
                    state.offsets[4] = posX;
                    state.offsets[5] = posY;
                    break;

                case 2:
                case 3:
                    state.offsets[4] = width;
                    state.offsets[5] = height;
                    break;

                case 4:
                    state.setOffsets(posX, posY, width, height);
                    break;

                case 5:
                {
                    int values[] = state.offsets;
                    values[4] = visible ? 1 : 0;
                    break;
                }

                default:
                    super.handleCommand(command, load, state);
                    break;
            }
        }
    }

    public final void setParent(Container2 newParent)
    {
        Container2 v;
        if ((v = parent) != null) {
            // Checked while still attached, so the old tree is repainted and told about the
            // removal.
            if (isOnTop()) {
                invalidate();
                onActiveChanged(false);
            }
            Widget next = nextSibling;
            Widget prev = null;
            for (Widget node = v.firstChild; node != null;
                    node = node.nextSibling)
            {
                if (this == node)
                    break;
                prev = node;
            }

            Widget prevSibling = prev;
            // Removing the tail makes its predecessor the new lastChild.
            if (next == null)
                v.lastChild = prev;
            if (prevSibling != null)
                prevSibling.nextSibling = next;
            else
                v.firstChild = next;
            nextSibling = null;
            // parent still refers to the old container here, so this repaints the area the widget
            // left.
            invalidate();
        }

        parent = newParent;
        if (newParent != null) {
            // New children are appended at the tail.
            Widget last = newParent.lastChild;
            nextSibling = null;
            if (last != null)
                last.nextSibling = this;
            else
                newParent.firstChild = this;
            newParent.lastChild = this;
            invalidate();
            if (isOnTop()) {
                invalidate();
                onActiveChanged(true);
            }
        }
    }

    public final boolean hasAncestor(Widget p)
    {
        // Climbs from p, so the result is true when this widget is p itself or one of p's
        // ancestors.
        for (Widget v = p;
                v != null; v = v.parent)
        {
            if (v == this)
                return true;
        }

        return false;
    }

    public final boolean isOnTop()
    {
        Widget node = Widget.this;
        Widget root = null;
        while (node != null) {
            root = node;
            node = node.parent;
        }
        if (root == TrickState.shared.screen)
            return true;
        else
            return false;
    }

    public final void dispatchEvent(Widget root, int res, int a3)
    {
        Widget node = Widget.this;
        do {
            if (node == null)
                break;
            // Each node gets handleEvent and then onEventFallthrough; the first true result stops
            // the bubbling.
            if (!node.handleEvent(root, res, a3) &&
                    !node.onEventFallthrough(root, res, a3))
                node = node.parent;
            else
                return;
        } while (true);
    }

    public final void setSize(short w, short h)
    {
        // Invalidating before and after the change repaints both the old and the new area;
        // onLayout runs in between.
        invalidate();
        width = w;
        height = h;
        onLayout();
        invalidate();
    }

    public final void setPosition(short i, short j)
    {
        invalidate();
        posX = i;
        posY = j;
        onLayout();
        invalidate();
    }

    public final void setBounds(short x, short y, short w, short h)
    {
        invalidate();
        posX = x;
        posY = y;
        width = w;
        height = h;
        onLayout();
        invalidate();
    }

    public final void setVisible(boolean visible)
    {
        // Setting the same value does nothing, so onShow fires only on a real change.
        if (Widget.this.visible != visible) {
            Widget.this.visible = visible;
            onShow();
            invalidate();
        }
    }

    public final short getScreenX()
    {
        Container2 v;
        if ((v = parent) != null) {
            short parentX = v.getScreenX();
            // Example: parent at screen x 50 scrolled by 10, child posX 5, result 45.
            short result = (short)(posX + parentX - v.scrollX);
            return result;
        } else {
            return posX;
        }
    }

    public final short getScreenY()
    {
        Container2 v;
        if ((v = parent) != null) {
            short parentY = v.getScreenY();
            short result = (short)(posY + parentY - v.scrollY);
            return result;
        } else {
            return posY;
        }
    }
}
