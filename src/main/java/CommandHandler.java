/**
 * Routes menu item events and numbered commands for one BattleScreen.
 */
public final class CommandHandler extends Container2
{

    /**
     * The first block refreshes how a MenuItem looks; the switch after it decides whether the
     * event was consumed.
     */
    public final boolean handleEvent(Widget widget, int event, int value)
    {
        // A -123 event with value 0 does not refresh the item.
        if((event == -123 || event == -127 || event == -126 || event == -128 || event == -125) && (event != -123 || value != 0) && (widget instanceof MenuItem))
        {
            MenuItem item = (MenuItem)widget;
            boolean highlighted = item.highlighted;
            boolean active = item.active;
            boolean selected = item.selected;
            switch(item.layer)
            {
            default:
                break;

            case 17:
            {
                if(cursorSprite != null)
                {
                    ValueReader fonts = ((GameStateManager)TrickState.shared.screen).loadObject(3, true);
                    TextRenderer font;
                    if(highlighted)
                    {
                        // A highlighted item moves the cursor to one pixel above it and uses font
                        // 1; otherwise font 0 is used.
                        cursorSprite.setPosition(cursorSprite.posX, (short)(item.posY - 1));
                        font = (TextRenderer)fonts.valueAt(1);
                    } else
                    {
                        font = (TextRenderer)fonts.valueAt(0);
                    }
                    Animator label = (Animator)item.getChild(0);
                    label.setFont(font);
                }
                break;
            }

            case 16:
            {
                // Only active items refresh their four slots and become visible.
                if(cursorSprite != null && active)
                {
                    for(int slot = 0; slot < 4; slot++)
                        updateSlot(slot);

                    item.setVisible(active);
                    ValueReader fonts = ((GameStateManager)TrickState.shared.screen).loadObject(3, true);
                    TextRenderer font;
                    if(highlighted)
                    {
                        Widget cursor = cursorSprite;
                        cursor.setPosition(cursor.posX, (short)(item.posY - 1));
                        font = (TextRenderer)fonts.valueAt(1);
                    } else
                        font = (TextRenderer)fonts.valueAt(0);
                    Animator label = (Animator)item.getChild(0);
                    label.setFont(font);
                }
                break;
            }

            case 2:
            {
                SpriteObject frame = (SpriteObject)((Container2)item.getChild(0)).getChild(4);
                // Frame 1 is active and selected, frame 0 is active and unselected, and frame 2 is
                // inactive.
                if(active)
                    if(selected)
                        frame.setFrame(1);
                    else
                        frame.setFrame(0);
                else
                    frame.setFrame(2);
                break;
            }
            }
        }
        switch(event)
        {
        case -125: 
            // A -125 event requires the widget to be a MenuItem; a release (value 0) runs the
            // command stored in its alignment.
            MenuItem button = (MenuItem)widget;
            boolean released = false;
            if(value == 0)
                released = true;
            boolean handled = false;
            if(released)
                handled = runCommand(button.alignment);
            return handled;

        case -121: 
        case -120: 
            // -121 and -120 count as releases; -122 counts as a press.
            return applyAction(value, false);

        case -127: 
            return false;

        case -122: 
            return applyAction(value, true);

        case -126: 
            return false;
        }
        return false;
    }

    /**
     * True for kinds 0, 1, 5, 6 and 7.
     */
    public final boolean isActive()
    {
        boolean flag = false;
        if(kind == 1 || kind == 7 || kind == 6 || kind == 5 || kind == 0)
            flag = true;
        return flag;
    }

    /**
     * Returns true only for key codes 5, 24, 23 and 6.
     */
    private boolean applyAction(int i, boolean pressed)
    {
        boolean handled = false;
        switch(i)
        {
        default:
            break;

        case 5:
        case 24:
            handled = true;
            MenuScreen screen = level;
            if(screen.leftButton != null)
            {
                boolean selected = screen.leftButton.selected;
                if(selected)
                    screen.leftButton.setHighlighted(!pressed);
            }
            break;

        case 23:
            handled = true;
            level.setRightSelected(pressed);
            break;

        case 6:
            handled = true;
            // Active kinds run action 4 on press only; other kinds treat key 6 like key 23.
            if(isActive())
            {
                if(pressed)
                    level.runAction(4);
            } else
            {
                level.setRightSelected(pressed);
            }
            break;
        }
        return handled;
    }

    /**
     * Commands are composed by recursive calls, for example 66 runs 65 and then 63. The return
     * value says whether the command id was recognised.
     */
    public final boolean runCommand(int i)
    {
        boolean flag = false;
        BattleScreen screen = level;
        GameBoard progress = ((GameStateManager)TrickState.shared.screen).progress;
        switch(i)
        {
        case 73:
            flag = true;
            progress.stepCounter = ((Container)target).index;
            runCommand(1);
            break;

        case 66:
            flag = true;
            runCommand(65);
            runCommand(63);
            break;

        case 67:
        {
            flag = true;
            progress.popStack();
            runCommand(65);
            int next = 57;
            int filled = 0;
            for(int j = 0; j < 4; j++)
            {
                boolean cellFilled = progress.isCellFilled(progress.row, j);
                if(cellFilled)
                    filled++;
            }

            // A row whose four cells are all filled but is not done goes to command 61. Otherwise
            // the board returns to the pending row.
            if(filled == 4 && progress.buttons[progress.row].locked == false)
                next = 61;
            else
            {
                progress.stepCounter = progress.row;
                int pending = progress.pendingCount;
                if(progress.row != pending)
                {
                    progress.commitSelection();
                    progress.row = pending;
                }
            }
            runCommand(next);
            break;
        }

        case 60:
            flag = true;
            progress.lastHit = ((Container)target).index;
            screen.leaveBattle();
            screen.startTransition(3);
            break;

        case 68:
        {
            flag = true;
            int next = 63;
            // Kind 1 buttons end with command 81, which also switches to state 20.
            int buttonKind = progress.buttons[progress.row].lastIndex;
            if(buttonKind != 2 && buttonKind == 1)
                next = 81;
            progress.buttons[progress.row].locked = true;
            // The pending row advances only from itself and stops at 5, the last of the six rows.
            if(progress.row == progress.pendingCount && progress.pendingCount != 5) {
                progress.pendingCount++;
                progress.row = progress.pendingCount;
                progress.setState(progress.getCellHeight(progress.row * 4 + 0));
            }
            progress.commitSelection();
            progress.selectedColumn = -1;
            // 24 active cells means all six rows of four are filled; counter becomes 1 unless it
            // is already 2.
            if(24 == progress.countActiveCells() && progress.counter != 2)
                progress.counter = 1;
            runCommand(next);
            break;
        }

        case 69:
            flag = true;
            // Cells are compared by flat index row * 4 + column, so row 2, column 1 gives 9. A
            // different cell leads to transition 8; otherwise, or with no selection, command 62
            // runs.
            if(progress.selectedColumn >= 0 && progress.row * 4 + progress.selectedColumn != progress.stepCounter * 4 + progress.lastHit)
            {
                screen.leaveBattle();
                screen.startTransition(8);
            } else
            {
                runCommand(62);
            }
            break;

        case 70:
            flag = true;
            progress.popStack();
            runCommand(1);
            break;

        case 61:
            flag = true;
            screen.leaveBattle();
            screen.startTransition(7);
            break;

        case 62:
        {
            flag = true;
            progress.selectColumn(progress.lastHit);
            int step = progress.stepCounter;
            if(progress.row != step) {
                progress.commitSelection();
                progress.row = step;
            }
            screen.resetCursor();
            runCommand(63);
            break;
        }

        case 65:
        {
            flag = true;
            screen.overlay.setVisible(false);
            GameBoard board = screen.session;
            board.commitSelection();
            board.selectedColumn = -1;
            break;
        }

        case 14:
        {
            Container list = (Container)target;
            // Runs the command of the list's selected item; the result is whatever that command
            // returns.
            flag = runCommand(list.getItem(list.index).alignment);
            break;
        }

        case 72:
            flag = true;
            screen.leaveBattle();
            screen.startTransition(4);
            break;

        case 1:
        {
            flag = true;
            GameBoard board = screen.session;
            screen.leaveBattle();
            // The first pop drops the current entry. If entries remain, the second pop gives the
            // transition target.
            board.popStack();
            if(board.stackTop == -1)
            {
                screen.endTransition();
            } else
            {
                screen.startTransition(board.popStack());
            }
            break;
        }

        case 71:
            flag = true;
            if(progress.selectedColumn >= 0)
                progress.stepCounter = progress.row;
            else
                progress.stepCounter = progress.pendingCount;
            runCommand(1);
            break;

        case 0:
            flag = true;
            break;

        case 64:
            flag = true;
            screen.finishLevel();
            runCommand(63);
            break;

        case 57:
            flag = true;
            screen.leaveBattle();
            screen.startTransition(1);
            break;

        case 56:
            flag = true;
            screen.leaveBattle();
            screen.startTransition(0);
            break;

        case 58:
            flag = true;
            screen.leaveBattle();
            screen.startTransition(2);
            break;

        case 59:
            flag = true;
            progress.buttons[progress.row].dirty = true;
            runCommand(57);
            break;

        case 63:
            flag = true;
            screen.leaveBattle();
            screen.endTransition();
            break;

        case 81:
            flag = true;
            screen.leaveBattle();
            screen.endTransition();
            ((GameStateManager)TrickState.shared.screen).setState((byte)20);
            break;
        }
        return flag;
    }

    public CommandHandler(int kind, BattleScreen screen)
    {
        this.kind = kind;
        level = screen;
        short bounds[] = TrickState.makeQuad(screen.posX, screen.posY, screen.width, screen.height);
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public final void setupOptions(BinaryValue image, BinaryValue rightLabel, int leftFrame, BinaryValue leftLabel, int rightFrame)
    {
        ValueReader entry = ((GameStateManager)TrickState.shared.screen).loadObject(36, true);
        // View 13 of entry 36 becomes active, and its first child becomes the target whose index
        // updateSlot reads.
        activeView = (Container2)entry.valueAt(13);
        activeView.setParent(view);
        target = activeView.getChild(0);
        ((Animator)entry.valueAt(19)).setText(new BinaryValue(image));
        level.setRightLabel(rightLabel);
        level.setLeftLabel(leftLabel);
        level.setFocus(rightFrame);
        level.setSoftKeys(leftFrame);
    }

    /**
     * Shows slot i of the step row: frame 3 if filled, 2 if empty, or 1 and 0 when i is the
     * target's selected index. target must be a Container.
     */
    public final void updateSlot(int i)
    {
        ValueReader entry = ((GameStateManager)TrickState.shared.screen).loadObject(36, true);
        GameBoard progress = ((GameStateManager)TrickState.shared.screen).progress;
        SpriteObject r = (SpriteObject)entry.valueAt(29 + i);
        boolean filled = progress.isCellFilled(progress.stepCounter, i);
        if(filled)
            r.setFrame(3);
        else
            r.setFrame(2);
        if(i == ((Container)target).index)
        {
            boolean stillFilled = progress.isCellFilled(progress.stepCounter, i);
            if(stillFilled)
                r.setFrame(1);
            else
                r.setFrame(0);
        }
    }

    public final void setupLayout(BinaryValue image, int selected, int firstAlignment, int secondAlignment, BinaryValue rightLabel, int leftFrame, BinaryValue leftLabel, int rightFrame)
    {
        ValueReader entry = ((GameStateManager)TrickState.shared.screen).loadObject(36, true);
        activeView = (Container2)entry.valueAt(16);
        activeView.setParent(view);
        target = activeView;
        ((Animator)entry.valueAt(22)).setText(image);
        Container list = (Container)target;
        list.select(selected, false);
        MenuItem first = (MenuItem)entry.valueAt(23);
        MenuItem second = (MenuItem)entry.valueAt(24);
        // The alignment fields carry the command ids that these two items run when released.
        first.alignment = (byte)firstAlignment;
        second.alignment = (byte)secondAlignment;
        level.setFocus(rightFrame);
        level.setSoftKeys(leftFrame);
        level.setLeftLabel(leftLabel);
        level.setRightLabel(rightLabel);
    }

    public BattleScreen level;
    public int kind;
    public Widget target;
    public Container2 activeView;
    public Container2 pauseView;
    public Container2 view;
    public Widget cursorSprite;
}
