public abstract class Widget extends Component
{
    public Container2 parentWidget;
    public Widget nextSibling;
    public short screenX;
    public short screenY;
    public short width;
    public short height;
    public boolean visible = true;

    public void onLayout()
    {
    }

    public boolean onBroadcast(Widget root, int res, int a3)
    {
        return false;
    }

    public Widget getTopLevel()
    {
        return this;
    }

    public abstract void paint(Painter region);

    public boolean onMessage(Widget root, int res, int a3)
    {
        return false;
    }

    public void onShow()
    {
    }

    public void onVisibilityChanged(boolean show)
    {
        if (!show) {
            Screen engine = TrickState.shared.screen;
            if (engine.topWidget == Widget.this) {
                TrickState.shared.screen.swapScene(engine);
            }
        }
    }

    public final void allocateItem()
    {
        Painter region = TrickState.region;
        short x = screenX;
        short y = screenY;
        short w = width;
        short h = height;
        Widget root;
        Container2 v;
        if ((root = parentWidget) != null) {
            root = this;
            short lx2 = 0;
            short ly2 = 0;
            for (v = parentWidget; v != null; v = v.parentWidget) {
                if (!v.visible)
                    return;
                lx2 += v.screenX - v.scrollX;
                ly2 += v.screenY - v.scrollY;
                root = v;
            }
            if (TrickState.shared.screen != root)
                return;
            x += lx2;
            y += ly2;
            short lx3 = (short)(lx2 + parentWidget.scrollX);
            short ly3 = (short)(ly2 + parentWidget.scrollY);
            int rx3 = lx3 + parentWidget.width;
            int rx2 = x + w;
            int ry3 = ly3 + parentWidget.height;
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

    public void load(ValueReader stream)
    {
        screenX = stream.readShort();
        screenY = stream.readShort();
        width = stream.readShort();
        height = stream.readShort();
        visible = (stream.readByte() & 1) != 0;
    }

    public void handleCommand(int command, boolean load, Keyframe state)
    {
        if (load) {
            short x = 0;
            short y = 0;
            if (command == 1 || command == 2 || command == 3) {
                int vals[] = state.values;
                if (state.direction != 0)
                    x = (short)(vals[0] + vals[4]);
                else
                    x = (short)vals[0];
                vals = state.values;
                if (state.direction != 0)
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
                    setBounds((short)(screenX + (width >> 1) - (x >> 1)),
                              (short)(screenY + (height >> 1) - (y >> 1)), x, y);
                    break;

                case 4:
                    short[] bounds = state.computePosition();
                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                    break;
                case 5:
                    int[] vals = state.values;
                    int j = 0;
                    if (state.direction != 0)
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
                    state.values[4] = screenX;
                    state.values[5] = screenY;
                    break;

                case 2:
                case 3:
                    state.values[4] = width;
                    state.values[5] = height;
                    break;

                case 4:
                    state.setDelta(screenX, screenY, width, height);
                    break;

                case 5:
                {
                    int values[] = state.values;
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
        if ((v = parentWidget) != null) {
            if (isOnTop()) {
                allocateItem();
                onVisibilityChanged(false);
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
            if (next == null)
                v.anchor = prev;
            if (prevSibling != null)
                prevSibling.nextSibling = next;
            else
                v.firstChild = next;
            nextSibling = null;
            allocateItem();
        }

        parentWidget = newParent;
        if (newParent != null) {
            Widget last = newParent.anchor;
            nextSibling = null;
            if (last != null)
                last.nextSibling = this;
            else
                newParent.firstChild = this;
            newParent.anchor = this;
            allocateItem();
            if (isOnTop()) {
                allocateItem();
                onVisibilityChanged(true);
            }
        }
    }

    public final boolean hasAncestor(Widget p)
    {
        for (Widget v = p;
                v != null; v = v.parentWidget)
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
            node = node.parentWidget;
        }
        if (root == TrickState.shared.screen)
            return true;
        else
            return false;
    }

    public final void broadcast(Widget root, int res, int a3)
    {
        Widget node = Widget.this;
        do {
            if (node == null)
                break;
            if (!node.onBroadcast(root, res, a3) &&
                    !node.onMessage(root, res, a3))
                node = node.parentWidget;
            else
                return;
        } while (true);
    }

    public final void setSize(short w, short h)
    {
        allocateItem();
        width = w;
        height = h;
        onLayout();
        allocateItem();
    }

    public final void setPosition(short i, short j)
    {
        allocateItem();
        screenX = i;
        screenY = j;
        onLayout();
        allocateItem();
    }

    public final void setBounds(short x, short y, short w, short h)
    {
        allocateItem();
        screenX = x;
        screenY = y;
        width = w;
        height = h;
        onLayout();
        allocateItem();
    }

    public final void setVisible(boolean visible)
    {
        if (Widget.this.visible != visible) {
            Widget.this.visible = visible;
            onShow();
            allocateItem();
        }
    }

    public final short getScreenX()
    {
        Container2 v;
        if ((v = parentWidget) != null) {
            short parentX = v.getScreenX();
            short result = (short)(screenX + parentX - v.scrollX);
            return result;
        } else {
            return screenX;
        }
    }

    public final short getScreenY()
    {
        Container2 v;
        if ((v = parentWidget) != null) {
            short parentY = v.getScreenY();
            short result = (short)(screenY + parentY - v.scrollY);
            return result;
        } else {
            return screenY;
        }
    }
}
