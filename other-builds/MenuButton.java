/**
 * Links menu buttons through parent references and answers four negative message codes: -119
 * detaches the sender, -118 closes the menu, -117 unwinds a chain down to this button, and -116
 * climbs the chain. At the root, -116 unwinds the engine's active action, makes this button the
 * active action, zeroes menuState and changes screen.
 */
public class MenuButton extends MenuWidget
{
    public MenuButton parent;

    public final boolean onMessage(Widget widget, int i, int j)
    {
        switch (i) {
            case -119:
                widget.setParent((MenuWidget)null);
                return true;

            case -118:
                closeMenu();
                return true;

            case -117:
                // Walks from the sender up its parent links, clearing each one and asking the next
                // button to detach it with -119. The sender must lead back to this button through
                // those parents.
                MenuButton node = (MenuButton) widget;
                while (node != this) {
                    MenuButton next = node.parent;
                    node.parent = null;
                    next.broadcast(node, -119, -1);
                    node = next;
                }
                return true;

            case -116:
                if (parent != null) {
                    // Each non-root button detaches itself before forwarding, so a single -116
                    // dismantles the chain up to the root.
                    setParent((MenuWidget)null);
                    parent.broadcast(widget, i, j);
                } else {
                    GameEngine engine = Skater.world.ui;
                    broadcast(engine.activeAction, -117, -1);
                    engine.activeAction = MenuButton.this;
                    engine.menuState = 0;
                    Skater.changeScreen(-3);
                }
                return true;
        }
        return false;
    }

    public final void closeMenu()
    {
        GameEngine engine = Skater.world.ui;
        byte menuState = engine.menuState;
        // In menuState 1 the target is the engine's active action; in any other state it is this
        // button's parent.
        Widget widget = menuState != 1
            ? parent
            : engine.activeAction;
        if (widget != null) {
            // Taken before the detach below, so a button with no parentWidget can move under the
            // target's former holder afterwards.
            MenuWidget oldParent = null;
            if (parentWidget == null)
                oldParent = widget.parentWidget;
            if (menuState == 1) {
                broadcast(widget, -117, -1);
                engine.activeAction = MenuButton.this;
            } else if (menuState == 2)
                widget.setParent((MenuWidget)null);
            if (oldParent != null)
                setParent(oldParent);
        }
        engine.pendingKey = 0;
        Skater.world.ui.swapScene(MenuButton.this);
        engine.menuState = 0;
    }

    public MenuButton()
    {
        super(2);
    }
}
