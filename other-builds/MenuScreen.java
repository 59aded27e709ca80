/*
 * Runs one menu screen of the game, from loading its resources to tearing it down. The
 * constructors call setup, which stores the GameEngine, the screen type and the slot number held
 * in returnState. A -118 event reaches handleEvent, which calls loadResources to request that
 * slot. onTick then waits for isReady, and closeMenu plus setupScreen bind the widgets according
 * to kind2; after binding, each tick goes to update. Button releases and key events pass through
 * onBroadcast and handleEvent into onKeyCode, handleCommand and handleSelect, which mostly turn
 * command codes into game.pushCommand calls. A -123 event ends the screen through commit, finish,
 * show and leave, and leave calls reset to release the slot.
 */
import javax.microedition.midlet.MIDlet;

public class MenuScreen extends MenuButton
{
    /**
     * Shared counter whose meaning depends on kind2: elapsed milliseconds for kind 5, the target
     * time for kind 0, the last selected row for kind 4 (-1 before any), the scroll offset for
     * kind 8, and a snapshot of savedProgress for kind 9.
     */
    public int progress;
    /**
     * For kind 0, lets a key release skip the wait (see onTimeout); for kind 5, ends the timed
     * display on the next update.
     */
    public boolean finished;
    public MenuWidget infoItem;
    /**
     * Accumulated milliseconds for kind 0, the scroll duration for kind 8, and a snapshot of
     * savedTime for kind 9 that commit compares against the engine.
     */
    public int timeLeft;
    /**
     * 33 means normal ticking. Any other value makes onTick count delayCounter down and then act:
     * 32 continues the game's queue, and any other value is pushed as a command.
     */
    public byte keyCallback;
    public Widget sprite;
    public ObjectNode itemGroup;
    /**
     * Set by onTimeout for kind 0 so that update proceeds before timeLeft reaches progress.
     */
    public boolean skipRequested;
    public boolean hasSprite;
    /**
     * Ticks left before the deferred keyCallback action runs; with 2 the action runs on the third
     * tick.
     */
    public int delayCounter;
    /**
     * Fourteen strings read from slot 1, entries 216 to 229, filled only for screen type 0.
     */
    public ByteString[] iconSlots;
    /**
     * Seventeen names read from slot 1, entries 230 to 246, filled for screen type 12 and indexed
     * by score position.
     */
    public ByteString[] tabIcons;
    public MenuWidget toggleItem;
    /**
     * A command that onTick runs again through onKeyCode every second tick while it is non-zero;
     * handleCommand case 4 sets and clears it.
     */
    public int pendingCommand;
    public TextLayout normalImage;
    public byte kind2;
    public MenuWidget rootItem;
    /**
     * The resource slot this screen loads in loadResources and releases in reset.
     */
    public int returnState;
    /**
     * Pixels-per-millisecond divisor for the kind 8 scroll, or a snapshot of savedStep for kind 9.
     */
    public int scrollStep;
    public GameEngine game;
    public Widget contentLayer;
    /**
     * Kind 8 credits clock: starts at -2000, so scrolling begins after two seconds, and above
     * 10000 the app is left.
     */
    public int countdown;
    /**
     * Ticks counted while pendingCommand waits; reset to 0 whenever it reaches 2.
     */
    public int tapCount;
    public MenuWidget scroller;
    public WrappedText progressBar;
    public byte screenType;
    public Group resultView;
    public TextLayout altImage;
    public Group dialogView;

    /**
     * Every kind requests the slot in returnState. Only kind 0 with screen type 4 also requests
     * slots 48, 1 and 23; update reads slots 1 and 23 for that screen, so they must be requested
     * here first.
     */
    public void loadResources() {
        if (this.kind2 != 0) {
            this.itemGroup = this.game.getSlot(this.returnState, true);
            return;
        }

        this.itemGroup = this.game.getSlot(this.returnState, true);
        if (this.screenType == 4) {
            this.game.getSlot(48, true);
            this.game.getSlot(1, true);
            this.game.getSlot(23, true);
        }
    }

    /**
     * Called from show while itemGroup is still set. Kind 5 first gives resultView back to the
     * cache; kind 6 raises exitRequested unless the game's pendingCommand is 11. All kinds then
     * reset.
     */
    public void leave() {
        switch (this.kind2) {
            case 5: {
                Skater.app.engine.cache.attach(this.resultView);
                this.reset();
                return;
            }
            case 6: {
                this.reset();
                if (this.game.pendingCommand != 11) {
                    this.game.engine.exitRequested = true;
                }
                return;
            }
            default: {
                this.reset();
            }
        }
    }

    /**
     * itemGroup is null until loadResources runs and again after reset, so this is only meaningful
     * between those calls.
     */
    public boolean isReady() {
        return this.itemGroup.isLoaded();
    }

    /**
     * Kind 9 treats codes 77, 78 and 79 as changes to option rows 0, 1 and 2: it first stores the
     * row's choice in the engine and then refreshes that row's preview. Every other code, and
     * every code for other kinds, goes to handleCommand.
     */
    public boolean onKeyCode(int command) {
        if (this.kind2 != 9) {
            return this.handleCommand(command);
        }

        switch (command) {
            case 77: {
                this.applyOption(0);
                this.applyToggle(0);
                break;
            }
            case 78: {
                this.applyOption(1);
                this.applyToggle(1);
                break;
            }
            case 79: {
                this.applyOption(2);
                this.applyToggle(2);
                break;
            }
            default: {
                return this.handleCommand(command);
            }
        }

        return true;
    }

    /**
     * Shared by both constructors; it allocates fresh icon arrays and stores the engine, type and
     * slot.
     */
    public final void setup(GameEngine game, byte screenType, int returnState) {
        this.tabIcons = new ByteString[17];
        this.iconSlots = new ByteString[14];
        this.game = game;
        this.screenType = screenType;
        this.returnState = returnState;
        this.pendingCommand = 0;
        // Starts the screen in normal ticking so that onTick loads and binds instead of counting a
        // delay.
        this.keyCallback = 33;
        for (int tabIdx = 0; tabIdx < this.tabIcons.length; tabIdx++) {
            this.tabIcons[tabIdx] = null;
        }

        for (int slotIdx = 0; slotIdx < this.iconSlots.length; slotIdx++) {
            this.iconSlots[slotIdx] = null;
        }

        // The screen covers the game's area, run through Skater.computeBounds, which returns x, y,
        // width and height in that order.
        short[] bounds = Skater.computeBounds(this.game.screenX, this.game.screenY, this.game.width, this.game.height);
        this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        // Screen type 0 releases resources 54, 0, 4 and 43 as soon as it is set up.
        if (this.screenType == 0) {
            GameEngine engine = this.game;
            engine.clearResource(54);
            engine.clearResource(0);
            engine.clearResource(4);
            engine.clearResource(43);
        }
    }

    /**
     * Used when the caller supplies a duration and a finished flag; kind 0 compares timeLeft
     * against progress, and kind 5 ends at once when finished is true.
     */
    public MenuScreen(GameEngine game, byte screenType, int returnState, int progress, boolean finished, int kind) {
        this.kind2 = (byte) kind;
        this.setup(game, screenType, returnState);
        this.finished = finished;
        this.progress = progress;
    }

    /**
     * Every branch runs setup. Kind 4 also sets progress to -1 so that the first syncOptions sees
     * a change: with row 0 current, 0 differs from -1, so row 0 is laid out.
     */
    public MenuScreen(GameEngine game, byte screenType, int returnState, int kind) {
        this.kind2 = (byte) kind;
        switch (kind) {
            case 0:
            case 1: {
                this.setup(game, screenType, returnState);
                return;
            }
            case 2:
            case 3:
            case 6:
            case 7:
            case 9: {
                this.setup(game, screenType, returnState);
                return;
            }
            case 4: {
                this.setup(game, screenType, returnState);
                this.progress = -1;
                return;
            }
            default: {
                this.setup(game, screenType, returnState);
            }
        }
    }

    /**
     * Only kinds 4 and 6 do anything. Kind 4 re-lays out the option child of the newly current row
     * only when the selection moved, then records it. Kind 6 with screen type 16 shows the
     * engine's music and vibrate flags, where choice 0 means on and 1 means off.
     */
    public final void syncOptions() {
        if (this.kind2 != 6) {
            if (this.kind2 != 4) {
                return;
            }

            MenuWidget layer = (MenuWidget) this.contentLayer;
            int current = layer.current;
            if (current != this.progress) {
                // A current index of -1 means no row is selected, so there is no row to lay out.
                if (current != -1) {
                    ((MenuWidget) layer.childAt(current).getChild(1)).layout();
                }

                this.progress = current;
            }

            return;
        }

        MenuWidget layer = (MenuWidget) this.contentLayer;
        if (this.screenType == 16) {
            ((MenuWidget) layer.childAt(0).getChild(1)).select(this.game.engine.musicOn ? 0 : 1);
            ((MenuWidget) layer.childAt(1).getChild(1)).select(this.game.engine.vibrateOn ? 0 : 1);
        }
    }

    public void onPrepare() { }

    /**
     * The per-frame driver. Deltas below 0 or above 1000 ms are ignored so that a stall or a clock
     * jump cannot advance timers.
     */
    public final void onTick(int time, int delta) {
        if (delta < 0 || delta > 1000) {
            return;
        }

        if (this.keyCallback == 33) {
            // An exit request takes two ticks. The first tick (menuShown false) opens the menu and
            // marks it shown. The next tick writes, clears the request, closes the menu if the
            // screen is bound, and clears menuShown.
            if (this.game.engine.exitRequested) {
                if (this.game.engine.menuShown) {
                    this.game.write();
                    this.game.engine.exitRequested = false;
                    if (this.rootItem != null) {
                        this.game.setMenuOpen(false);
                    }

                    this.game.engine.menuShown = false;
                    return;
                }

                Skater.app.engine.flag = true;
                this.game.setMenuOpen(true);
                this.game.engine.menuShown = true;
                return;
            }

            // A waiting command replays every second tick until it clears pendingCommand itself,
            // as case 4 of handleCommand does.
            if (this.pendingCommand != 0) {
                ++this.tapCount;
                if (this.tapCount >= 2) {
                    this.tapCount = 0;
                    this.onKeyCode(this.pendingCommand);
                }

                return;
            }

            // A set rootItem means setupScreen has run, so the screen-specific update takes over.
            if (this.rootItem != null) {
                this.update(time, delta);
                return;
            }

            // Until the slot is read nothing happens; on the first tick it is ready, the menu is
            // closed and the widgets are bound.
            if (this.isReady()) {
                this.closeMenu();
                this.setupScreen();
            }

            return;
        }

        // Deferred mode: with delayCounter 2 this returns on two ticks (values 1 and 0) and acts
        // on the third (-1).
        --this.delayCounter;
        if (this.delayCounter >= 0) {
            return;
        }

        // 32 means "continue with the next queued screen"
        if (this.keyCallback == 32) {
            this.game.processNext();
            return;
        }

        // Any deferred value other than 32 is treated as a command byte for the game.
        this.game.pushCommand(this.keyCallback);
    }

    /**
     * Detaches the root widget, releases the slot and drops every widget reference. Because
     * itemGroup becomes null, a later show does not call leave again.
     */
    public final void reset() {
        if (this.rootItem != null) {
            this.rootItem.setParent((MenuWidget) null);
        }

        this.game.clearResource(this.returnState);
        this.rootItem = null;
        this.itemGroup = null;
        this.infoItem = null;
        this.toggleItem = null;
        for (int i = 0; i < this.tabIcons.length; i++) {
            this.tabIcons[i] = null;
        }

        for (int i = 0; i < this.iconSlots.length; i++) {
            this.iconSlots[i] = null;
        }
    }

    /**
     * Translates a button's command code into game actions, mostly by pushing another command. It
     * returns false only for unknown codes (and when handleSelect or a nested onKeyCode returns
     * false), which lets onBroadcast try its own handling.
     */
    public final boolean handleCommand(int command) {
        GameEngine game = this.game;
        boolean handled = true;
        switch (command) {
            case 1: {
                // On screen type 29, Back leaves the app. It releases audio 0 and sends -116 to
                // the active action once, because the quitting flag stops a repeat, before
                // launching. On other screens Back pushes the popped previous command.
                if (this.screenType == 29) {
                    Skater.releaseAudio(0);
                    GameEngine engine = Skater.app.engine;
                    if (!engine.quitting) {
                        Widget action = engine.activeAction;
                        if (action != null) {
                            action.broadcast(action, -116, -1);
                        }

                        engine.quitting = true;
                    }

                    Skater.skateApp.launch();
                    return true;
                }

                game.pushCommand(game.popByte());
                break;
            }
            case 2: {
                // Pushes 13 when the engine is not active and 0 when it is.
                if (!game.engine.active) {
                    game.pushCommand((byte) 13);
                    break;
                }

                game.pushCommand((byte) 0);
                break;
            }
            case 3: {
                game.pushCommand((byte) 7);
                break;
            }
            // Two steps. The first call sets pendingCommand to 4, opens the menu and swaps in the
            // game scene. Two ticks later onTick calls onKeyCode(4), which reaches this branch,
            // clears the pending state, resets the timer and pushes 22.
            case 4: {
                if (this.pendingCommand != 0) {
                    this.pendingCommand = 0;
                    this.tapCount = 0;
                    game.timer.reset();
                    game.pushCommand((byte) 22);
                    break;
                }

                this.pendingCommand = 4;
                game.setMenuOpen(true);
                Skater.app.engine.swapScene(game);
                break;
            }
            case 5: {
                game.pushCommand((byte) 16);
                break;
            }
            case 6: {
                game.pushCommand((byte) 17);
                break;
            }
            case 7: {
                game.pushCommand((byte) 18);
                break;
            }
            case 8: {
                game.pushCommand((byte) 9);
                break;
            }
            case 9: {
                handled = this.handleSelect(true);
                break;
            }
            case 10: {
                handled = this.handleSelect(false);
                break;
            }
            case 11: {
                game.pushCommand((byte) 11);
                break;
            }
            case 12: {
                // Pushes 7 when bonusReady is set and 15 otherwise.
                if (game.engine.bonusReady) {
                    game.pushCommand((byte) 7);
                    break;
                }

                game.pushCommand((byte) 15);
                break;
            }
            case 13: {
                game.pushCommand((byte) 0);
                break;
            }
            // Runs the command stored on the currently selected row of the content list, so a list
            // can act as one button whose code depends on the selection.
            case 14: {
                MenuWidget layer = (MenuWidget) this.contentLayer;
                handled = this.onKeyCode(layer.childAt(layer.current).stateCode);
                break;
            }
            // Choice 0 of row 0 turns play mode on, and any other choice turns it off.
            case 15: {
                MenuWidget option = (MenuWidget) ((MenuWidget) this.contentLayer).childAt(0).getChild(1);
                game.engine.setPlayMode(option.current == 0, true);
                break;
            }
            case 16: {
                break;
            }
            // In demo mode the vibrate choice is read but not stored in the engine.
            case 17: {
                MenuWidget option = (MenuWidget) ((MenuWidget) this.contentLayer).childAt(1).getChild(1);
                boolean enabled = option.current == 0;
                if (Skater.demoMode) {
                    break;
                }

                game.engine.vibrateOn = enabled;
                break;
            }
            case 18: {
                game.pushCommand((byte) 14);
                break;
            }
            // Opens the menu and, after the two-tick delay in onTick, continues the game's queue.
            case 19: {
                this.game.setMenuOpen(true);
                this.delayCounter = 2;
                this.keyCallback = 32;
                break;
            }
            // Steps the queue back by one and pushes the entry before the new position. For
            // example, queueIndex 3 becomes 2 and keyQueue[1] is pushed, so queueIndex must be at
            // least 2 before this runs.
            case 20: {
                game.queueIndex--;
                game.pushCommand(game.keyQueue[game.queueIndex - 1]);
                break;
            }
            case 21: {
                game.pushCommand((byte) 0);
                break;
            }
            // Only app modes 2 and 3 try the browser, and only when Browser-Launch-Enabled is "1"
            // and MoreGames_WAP_URI is present. Any throwable from launching is swallowed and
            // counts as not opened. When nothing opened and the stage is 3, command 21 follows; in
            // every other case command 7 follows, including after a successful launch.
            case 22: {
                Skate skate = Skater.skateApp;
                int launched;
                if (skate.getMode() != 2 && skate.getMode() != 3) {
                    launched = 0;
                }
                else {
                    String url = ((MIDlet) skate).getAppProperty("MoreGames_WAP_URI");
                    int opened = 0;
                    String enabled = ((MIDlet) skate).getAppProperty("Browser-Launch-Enabled");
                    if (enabled != null && enabled.equals("1") && url != null) {
                        try {
                            skate.launchFlag = true;
                            skate.launchUrl = url;
                            skate.launch();
                            opened = 1;
                        }
                        catch (Throwable e) {
                        }
                    }

                    launched = opened;
                }

                if (launched == 0 && this.game.stage == 3) {
                    this.game.pushCommand((byte) 21);
                    break;
                }

                this.game.pushCommand((byte) 7);
                break;
            }
            case 23: {
                // Pushes 21 at stage 1 and 30 at any other stage.
                if (this.game.stage != 1) {
                    this.game.pushCommand((byte) 30);
                    break;
                }

                this.game.pushCommand((byte) 21);
                break;
            }
            case 74: {
                game.pushCommand((byte) 26);
                break;
            }
            // Marks a save as pending and continues with the next queued command instead of
            // pushing one.
            case 75: {
                game.engine.pendingSave = true;
                game.processNext();
                break;
            }
            case 80: {
                game.pushCommand((byte) 28);
                break;
            }
            case 82: {
                game.pushCommand((byte) 20);
                break;
            }
            case 83: {
                this.game.pushCommand((byte) 8);
                break;
            }
            case 84: {
                this.game.pushCommand((byte) 2);
                break;
            }
            case 85: {
                this.game.pushCommand((byte) 1);
                break;
            }
            case 86: {
                this.game.pushCommand((byte) 3);
                break;
            }
            case 88: {
                game.pushCommand((byte) 12);
                break;
            }
            // Unknown codes report false.
            default: {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Scans the first five rows of the content list for the row whose stateCode keyForCode maps to
     * key. For example, key 3 matches a row with stateCode 25. It returns 0 when none matches, so
     * an unknown key selects the first row.
     */
    public final int indexOfKey(int key) {
        for (int index = 0; index < 5; index++) {
            if (key == keyForCode(((MenuWidget) this.contentLayer).childAt(index).stateCode)) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Copies the chosen index of option row 0, 1 or 2 into the engine's savedTime, savedProgress
     * or savedStep; any other option number changes nothing.
     */
    public final void applyOption(int option) {
        MenuWidget layer = (MenuWidget) this.contentLayer;
        Skater engine = this.game.engine;
        switch (option) {
            case 0: {
                engine.savedTime = ((MenuWidget) layer.childAt(0).getChild(1)).current;
                return;
            }
            case 1: {
                engine.savedProgress = ((MenuWidget) layer.childAt(1).getChild(1)).current;
                return;
            }
            case 2: {
                engine.savedStep = ((MenuWidget) layer.childAt(2).getChild(1)).current;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets the right soft-key label, child 0 of toggleItem. Null hides the label and keeps its old
     * text; nothing happens before the buttons are bound.
     */
    public final void setIcon(ByteString text) {
        if (this.toggleItem == null) {
            return;
        }

        WrappedText label = (WrappedText) this.toggleItem.getChild(0);
        label.setVisible(text != null);
        if (text != null) {
            label.setText(text);
        }
    }

    /**
     * Maps row codes 24 to 28 to keys 5, 3, 4, 8 and 7; every other code gives 1.
     */
    public static int keyForCode(int code) {
        switch (code) {
            case 24: {
                return 5;
            }
            case 25: {
                return 3;
            }
            case 26: {
                return 4;
            }
            case 27: {
                return 8;
            }
            case 28: {
                return 7;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * The number of enabled choices in the progress option: countTier(2) plus 2.
     */
    public final int countVisible() {
        return this.game.engine.countTier(2) + 2;
    }

    /**
     * First restyles a MenuWidget whose type passes isKindOf for 1, using its kind to decide the
     * look. Then it handles events addressed to the screen itself.
     */
    public final boolean handleEvent(Widget widget, int event, int param) {
        boolean handled = false;
        // Restyling happens on events -125 to -128, and on -123 only with a non-zero param,
        // because -123 with 0 is the screen's own close signal.
        if ((event == -123 || event == -127 || event == -126 || event == -128 || event == -125) && (event != -123 || param != 0)
                && widget instanceof MenuWidget && Skater.isKindOf(((MenuWidget) widget).type, (byte) 1)) {
            MenuWidget item = (MenuWidget) widget;
            boolean visible = item.visible;
            boolean selected = item.selected;
            boolean active = item.active;
            switch (item.kind) {
                // Single-frame button: frame 1 when selected and active, 0 when selected and idle,
                // 2 when not selected.
                case 2: {
                    WrappedText label = (WrappedText) item.getChild(0);
                    if (selected) {
                        label.selectFrame(active ? 1 : 0);
                        break;
                    }

                    label.selectFrame(2);
                    break;
                }
                // Text rows are shown only while selected. The visible flag chooses the alternate
                // or the normal style, and the marker sprite moves to the row's y when it is
                // visible.
                case 3:
                case 21: {
                    item.setVisible(selected);
                    if (selected) {
                        WrappedText label = (WrappedText) item.getChild(0);
                        TextLayout style;
                        if (visible) {
                            style = this.altImage;
                        }
                        else {
                            style = this.normalImage;
                        }

                        label.setStyle(style);
                        if (this.hasSprite && visible) {
                            this.sprite.setPosition(this.sprite.screenX, Skater.computePosition(item.getScreenX(), item.getScreenY())[1]);
                        }
                    }

                    break;
                }
                // Rows of kind 4 delegate to syncOptions so the list follows the current choice.
                case 4: {
                    this.syncOptions();
                    break;
                }
                // Option rows with two arrows: the arrows follow the visible flag. With a marker
                // sprite, the label style comes from slot 3 (entry 1 when visible, 2 otherwise),
                // and the marker sits 14 pixels below the row.
                case 5: {
                    item.setVisible(selected);
                    if (selected) {
                        MenuWidget pair = (MenuWidget) item.getChild(1);
                        Widget first = (MenuWidget) pair.getChild(0);
                        Widget second = (MenuWidget) pair.getChild(1);
                        first.setVisible(visible);
                        second.setVisible(visible);
                        ObjectNode styles = Skater.app.engine.getSlot(3, true);
                        if (this.hasSprite) {
                            TextLayout style;
                            if (visible) {
                                style = (TextLayout) styles.getObject(1);
                                this.sprite.setPosition(this.sprite.screenX, (short) (Skater.computePosition(item.getScreenX(), item.getScreenY())[1] + 14));
                            }
                            else {
                                style = (TextLayout) styles.getObject(2);
                            }

                            // Applies the chosen style to the label of every choice in the pair,
                            // not only the current one.
                            for (int index = 0; index < pair.childCount; index++) {
                                ((WrappedText) pair.childAt(index).getChild(0)).setStyle(style);
                            }
                        }
                    }

                    break;
                }
                // Two-frame arrow pair: both frames show 1 or 0 by the active flag while visible,
                // and 2 otherwise.
                case 18: {
                    item.setVisible(selected);
                    if (selected) {
                        MenuWidget pair = (MenuWidget) item.getChild(1);
                        WrappedText first = (WrappedText) ((MenuWidget) pair.getChild(0)).getChild(0);
                        WrappedText second = (WrappedText) ((MenuWidget) pair.getChild(1)).getChild(0);
                        if (visible) {
                            first.selectFrame(active ? 1 : 0);
                            second.selectFrame(active ? 1 : 0);
                            break;
                        }

                        first.selectFrame(2);
                        second.selectFrame(2);
                    }

                    break;
                }
                // Like kind 2, but the button also has to be visible to use frames 1 or 0.
                case 19: {
                    WrappedText label = (WrappedText) item.getChild(0);
                    if (selected && visible) {
                        label.selectFrame(active ? 1 : 0);
                        break;
                    }

                    label.selectFrame(2);
                    break;
                }
                // Like kind 5, but the style goes on the row's own label (entry 0 when hidden),
                // and the marker sits 14 pixels to the right of the row at the same y.
                case 20: {
                    item.setVisible(selected);
                    if (selected) {
                        MenuWidget pair = (MenuWidget) item.getChild(1);
                        Widget first = (MenuWidget) pair.getChild(0);
                        Widget second = (MenuWidget) pair.getChild(1);
                        first.setVisible(visible);
                        second.setVisible(visible);
                        ObjectNode styles = Skater.app.engine.getSlot(3, true);
                        if (this.hasSprite) {
                            TextLayout style;
                            if (visible) {
                                style = (TextLayout) styles.getObject(1);
                                short x = (short) (Skater.computePosition(item.getScreenX(), item.getScreenY())[0] + 14);
                                this.sprite.setPosition(x, Skater.computePosition(item.getScreenX(), item.getScreenY())[1]);
                            }
                            else {
                                style = (TextLayout) styles.getObject(0);
                            }

                            ((WrappedText) item.getChild(0)).setStyle(style);
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Screen-level handling; this decides the return value regardless of any restyling above.
        switch (event) {
            // Kind 6 only: when a row reports param 1, a row of kind 21 shows entry 5 as the left
            // label and a row of kind 5 hides it. The event always stays unhandled so other
            // listeners still see it.
            case -127: {
                if (this.kind2 != 6) {
                    handled = false;
                    break;
                }

                if (widget instanceof MenuWidget && Skater.isKindOf(((MenuWidget) widget).type, (byte) 1)) {
                    MenuWidget item = (MenuWidget) widget;
                    if (param == 1) {
                        if (item.kind == 21) {
                            this.setLeftIcon((ByteString) this.itemGroup.getObject(5));
                        }
                        else if (item.kind == 5) {
                            this.setLeftIcon((ByteString) null);
                        }
                    }
                }

                handled = false;
                break;
            }
            case -126: {
                handled = false;
                break;
            }
            // A release (param 0) runs the widget's stateCode; a press does nothing here.
            case -125: {
                boolean result = false;
                MenuWidget item = (MenuWidget) widget;
                if (param == 0) {
                    result = this.onKeyCode(item.stateCode);
                }

                handled = result;
                break;
            }
            // Only this screen's own -123 with param 0 commits, but -123 is reported as handled in
            // every case.
            case -123: {
                if (widget == this && param == 0) {
                    this.commit();
                }

                handled = true;
                break;
            }
            // -122 reaches onKeyPress with pressed set to true and -121 with false; these flags
            // decide between onTap and onTimeout and the soft-key highlight.
            case -122: {
                handled = this.onKeyPress(param, true);
                break;
            }
            case -121: {
                handled = this.onKeyPress(param, false);
                break;
            }
            // The screen has been pushed: open the menu, start loading the slot, and register with
            // the engine cache so onTick can begin polling isReady.
            case -118: {
                Skater.app.engine.setMenuOpen(true);
                this.loadResources();
                Skater.app.engine.cache.register(this);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        return handled;
    }

    /**
     * Highlights the right soft key only while it is selected; enabled true clears the highlight.
     */
    public final void setToggle(boolean enabled) {
        if (this.toggleItem != null && this.toggleItem.selected) {
            this.toggleItem.setActive(!enabled);
        }
    }

    /**
     * Hands the screen back to the cache. It releases resources only when they are still loaded,
     * so calling it twice resets once.
     */
    public final void show() {
        Skater.app.engine.cache.attach(this);
        if (this.itemGroup != null) {
            this.leave();
        }
    }

    /**
     * The last step of commit for most kinds. Screen 22 rebuilds the key map and clears the cheat
     * tracker. Screen 10 reloads state and drops key 24 when a save is pending and key 20 when
     * vibrate is off. Every type then ends with show.
     */
    public final void finish() {
        if (this.screenType == 22) {
            this.game.initKeyMap();
            this.game.engine.track.reset();
        }

        if (this.screenType == 10) {
            GameEngine game = this.game;
            game.engine.loadState();
            if (game.engine.pendingSave) {
                game.removeKey((byte) 24);
            }

            if (!game.engine.vibrateOn) {
                game.removeKey((byte) 20);
            }
        }

        this.show();
    }

    /**
     * The yes/no answer of a question screen, chosen by screenType. On most types "no" returns to
     * the popped previous command. Unlisted types return false so the command counts as unhandled.
     */
    public final boolean handleSelect(boolean confirm) {
        switch (this.screenType) {
            case 9: {
                if (confirm) {
                    this.game.pushCommand((byte) 19);
                }
                else {
                    this.game.pushCommand(this.game.popByte());
                }

                return true;
            }
            // Screen 10 applies the answer as play mode, then continues the queue after the
            // two-tick delay used by command 19.
            case 10: {
                this.game.engine.setPlayMode(confirm, false);
                this.game.setMenuOpen(true);
                this.delayCounter = 2;
                this.keyCallback = 32;
                return true;
            }
            case 11: {
                if (confirm) {
                    this.game.engine.resetHalf();
                    this.game.initDefaults();
                    this.game.engine.exitRequested = true;
                    this.game.pushCommand((byte) 7);
                }
                else {
                    this.game.pushCommand(this.game.popByte());
                }

                return true;
            }
            // On screen 13 "no" resets the engine and defaults, then goes to command 82 when
            // vibrate is on and to 0 otherwise. "Yes" pauses the engine and, outside demo mode,
            // keeps it open.
            case 13: {
                if (!confirm) {
                    this.game.engine.reset();
                    this.game.initDefaults();
                    if (this.game.engine.vibrateOn) {
                        this.onKeyCode(82);
                    }
                    else {
                        this.game.pushCommand((byte) 0);
                    }
                }
                else {
                    this.game.engine.pause();
                    Skater engine = this.game.engine;
                    if (!Skater.demoMode) {
                        engine.stayOpen = true;
                    }

                    this.game.pushCommand((byte) 0);
                }

                return true;
            }
            case 14: {
                if (confirm) {
                    this.game.engine.resultPending = true;
                    this.onKeyCode(13);
                }
                else {
                    this.game.pushCommand(this.game.popByte());
                }

                return true;
            }
            case 15: {
                if (confirm) {
                    this.onKeyCode(3);
                }
                else {
                    this.game.pushCommand(this.game.popByte());
                }

                return true;
            }
            case 30: {
                if (confirm) {
                    return this.onKeyCode(22);
                }

                this.game.pushCommand(this.game.popByte());
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Refreshes the preview picture for option row 0, 1 or 2. The preview widget is entry 10 plus
     * the option; its frames come from entry 13, 19 or 25 plus the row's current choice. For
     * example, option 1 with choice 3 uses entry 22.
     */
    public final void applyToggle(int option) {
        MenuWidget layer = (MenuWidget) this.contentLayer;
        SpriteFrames frames = null;
        WrappedText preview = (WrappedText) this.itemGroup.getObject(10 + option);
        switch (option) {
            case 0: {
                int index = 13 + ((MenuWidget) layer.childAt(0).getChild(1)).current;
                frames = (SpriteFrames) this.itemGroup.getObject(index);
                break;
            }
            case 1: {
                MenuWidget choice = (MenuWidget) layer.childAt(1).getChild(1);
                int index = choice.current + 19;
                frames = (SpriteFrames) this.itemGroup.getObject(index);
                int current = choice.current;
                MenuWidget badge = (MenuWidget) this.itemGroup.getObject(9);
                // Choices of 2 and above show the badge (entry 9) with frame choice minus 2, so
                // choice 3 selects frame 1; lower choices hide it.
                if (current >= 2) {
                    ((MenuWidget) this.itemGroup.getObject(9)).setVisible(true);
                    ((WrappedText) badge.getChild(1)).selectFrame(current - 2);
                    break;
                }

                ((MenuWidget) this.itemGroup.getObject(9)).setVisible(false);
                break;
            }
            case 2: {
                int index = 25 + ((MenuWidget) layer.childAt(2).getChild(1)).current;
                frames = (SpriteFrames) this.itemGroup.getObject(index);
                break;
            }
            default: {
                break;
            }
        }

        // An option outside 0 to 2 leaves frames null, which clears the preview image. A non-null
        // image resizes the preview to its size unless the preview wraps or is locked.
        preview.image = frames;
        if (preview.image != null && !preview.wrap && !preview.locked) {
            preview.setSize(preview.image.width, preview.image.height);
        }
    }

    /**
     * Key entry point after binding, and it returns true whenever the root is bound. On screen 22
     * it first feeds key releases to the engine's cheat tracker. Keys the tracker does not consume
     * go to onTap (pressed) or onTimeout (released). Then the soft keys highlight while held.
     */
    public final boolean onKeyPress(int key, boolean pressed) {
        if (this.rootItem == null) {
            return false;
        }

        int consumed = 0;
        if (this.screenType == 22) {
            CountdownTimer track = this.game.engine.track;
            // A press only resets the tracker phase and is never consumed, so onTap still sees it.
            if (pressed) {
                track.phase = 0;
                consumed = 0;
            }
            else {
                track.phase = key;
                track.elapsed = 0;
                // The tracker is matching sequences. Each of the four child sequences compares the
                // key with its next expected value, and a 0 there accepts any key. A mismatch
                // drops that child. The first child that reaches its full length runs its action,
                // and the scan stops.
                if (track.expired) {
                    // match the key against every cheat sequence still in progress
                    int anyPending = 0;
                    int branch = 0;
                    while (branch < 4) {
                        CountdownTimer child = track.children[branch];
                        boolean matched = false;
                        if (child.remaining < child.elapsed && child.dirty) {
                            if (child.values[child.remaining] != key && child.values[child.remaining] != 0) {
                                child.dirty = false;
                            }
                            else {
                                child.remaining++;
                                // A child completes when the count of matched keys equals its
                                // length, which sets both matched and expired.
                                boolean done = child.remaining == child.elapsed;
                                matched = done;
                                child.expired = done;
                            }
                        }

                        if (!matched) {
                            if (track.children[branch].dirty) {
                                anyPending = 1;
                            }

                            branch++;
                            continue;
                        }

                        // Branch 0 launches and branch 1 commits the score, each only with a slot
                        // of 0 or above. Branch 2 sets pendingState 11 outside demo mode. Branch 3
                        // resets lanes 2, 1 and 0. Each branch then clears its own child.
                        Skater engine = Skater.app.engine.engine;
                        switch ((byte) branch) {
                            case 0: {
                                if (engine.slot >= 0) {
                                    engine.triggerLaunch(true);
                                }

                                track.clearBranch((byte) 0);
                                break;
                            }
                            case 1: {
                                if (engine.slot >= 0) {
                                    engine.commitScore();
                                }

                                track.clearBranch((byte) 1);
                                break;
                            }
                            case 2: {
                                if (!Skater.demoMode) {
                                    engine.pendingState = 11;
                                }

                                track.clearBranch((byte) 2);
                                break;
                            }
                            case 3: {
                                engine.resetLane(2);
                                engine.resetLane(1);
                                engine.resetLane(0);
                                track.clearBranch((byte) 3);
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        break;
                    }

                    // When no child examined is still pending, matching ends and the normal key
                    // map returns.
                    if (anyPending == 0) {
                        track.expired = false;
                        Skater.app.engine.initKeyMap();
                    }

                    consumed = 1;
                }
                else if (track.dirty) {
                    track.values[track.remaining] = key;
                    if (track.remaining >= 1) {
                        Skater engine = Skater.app.engine.engine;
                        for (int branch = 0; branch < 4; branch++) {
                            if (track.children[(byte) branch].expired) {
                                int[] digits = new int[2];
                                digits[0] = 0;
                                digits[1] = 0;
                                for (int d = 0; d < 2; d++) {
                                    // Each stored key minus 7 gives one digit. For example, keys 8
                                    // and 10 give digits 1 and 3, so the route is 13, which is
                                    // below 14 and is applied; larger values are ignored.
                                    digits[d] = track.values[d] - 7;
                                }

                                int route = 10 * digits[0] + digits[1];
                                if (route < 14) {
                                    engine.setRoute(route);
                                }

                                track.dirty = false;
                                track.reset();
                            }
                        }
                    }
                    else {
                        track.remaining++;
                    }

                    consumed = 1;
                }
                else {
                    consumed = 0;
                }
            }
        }

        // Only keys the tracker did not consume reach the screen's own hooks.
        if (consumed == 0) {
            if (pressed) {
                this.onTap(key);
            }
            else {
                this.onTimeout(key);
            }
        }

        // Keys 5 and 25 light the left (info) soft key and keys 6 and 26 the right (toggle) one,
        // each only while that button is selected.
        switch (key) {
            case 5:
            case 25: {
                if (this.infoItem != null && this.infoItem.selected) {
                    this.infoItem.setActive(!pressed);
                }

                break;
            }
            case 6: {
                if (this.toggleItem != null && this.toggleItem.selected) {
                    this.toggleItem.setActive(!pressed);
                }

                break;
            }
            case 26: {
                if (this.toggleItem != null && this.toggleItem.selected) {
                    this.toggleItem.setActive(!pressed);
                }

                break;
            }
            default: {
                break;
            }
        }

        return true;
    }

    /**
     * Sets the left soft-key label, child 0 of infoItem; null hides it. Nothing happens before
     * binding.
     */
    public final void setLeftIcon(ByteString text) {
        if (this.infoItem == null) {
            return;
        }

        WrappedText label = (WrappedText) this.infoItem.getChild(0);
        label.setVisible(text != null);
        if (text != null) {
            label.setText(text);
        }
    }

    /**
     * Binds slot entries 0, 1 and 2 as the root widget and the left and right soft keys, then
     * fills type-specific content. Attaching the root is what makes onTick switch to update.
     */
    public final void bindItems() {
        this.rootItem = (MenuWidget) this.itemGroup.getObject(0);
        this.infoItem = (MenuWidget) this.itemGroup.getObject(1);
        this.toggleItem = (MenuWidget) this.itemGroup.getObject(2);
        if (this.screenType == 0) {
            ObjectNode strings = this.game.getSlot(1, true);
            for (int i = 0; i < 14; i++) {
                this.iconSlots[i] = (ByteString) strings.getObject(216 + i);
            }
        }

        // Screen 12 shows statistics: labels from entries 3 to 7 inside panel entry 8, three
        // engine texts, the best score's name and a completion percentage.
        if (this.screenType == 12) {
            WrappedText[] labels = new WrappedText[5];
            for (int i = 0; i < 5; i++) {
                labels[i] = new WrappedText(1);
            }

            MenuWidget panel = (MenuWidget) this.itemGroup.getObject(8);
            for (int i = 0; i < 5; i++) {
                labels[i] = (WrappedText) this.itemGroup.getObject(3 + i);
            }

            ObjectNode strings = this.game.getSlot(1, true);
            for (int i = 0; i < 17; i++) {
                this.tabIcons[i] = (ByteString) strings.getObject(230 + i);
            }

            Skater stats = this.game.engine.mapView;
            labels[0].setText(new ByteString(stats.labelA));
            labels[1].setText(new ByteString(stats.labelB));
            labels[2].setText(new ByteString(stats.labelC));
            int best = 0;
            short bestScore = 0;
            // Picks the first index with the strictly highest score above 0. When no score is
            // above 0, index 0 is used.
            for (int i = 0; i < 17; i++) {
                if (stats.scores[i] > bestScore) {
                    bestScore = stats.scores[i];
                    best = i;
                }
            }

            labels[3].setText(new ByteString(this.tabIcons[best]));
            int percent;
            if (Skater.demoMode) {
                percent = 0;
            }
            else {
                // Integer percent of 48; for example, 24 launched gives 24 * 100 / 48 = 50. Demo
                // mode always shows 0.
                percent = this.game.engine.countLaunched() * 100 / 48;
            }

            ByteString percentText = new ByteString(percent);
            percentText.append(Skater.toByteString("%").data);
            labels[4].setText(percentText);
            panel.layout();
        }

        this.rootItem.setParent(this);
        // Closes the menu after binding unless the menu is being shown for an exit request or this
        // is screen type 0.
        if (!this.game.engine.menuShown && this.screenType != 0) {
            Skater.app.engine.setMenuOpen(false);
        }
    }

    /**
     * Full binding used by most kinds. It takes the two text styles from slot 3, the content layer
     * (entry 3, except on type 19) and the marker sprite (entry 4) on the listed types, then calls
     * bindItems. After that it selects the first row, gives the content layer the scene, and fills
     * dialog or type-specific content.
     */
    public final void bindLayout() {
        ObjectNode styles = this.game.getSlot(3, true);
        this.normalImage = (TextLayout) styles.getObject(0);
        this.altImage = (TextLayout) styles.getObject(1);
        if (this.screenType != 19) {
            this.contentLayer = (Widget) this.itemGroup.getObject(3);
        }

        if (this.screenType == 7 || this.screenType == 22 || this.screenType == 16 || this.screenType == 29 || this.screenType == 24
                || this.screenType == 26 || this.screenType == 25 || this.screenType == 8) {
            this.hasSprite = true;
            this.sprite = (Widget) this.itemGroup.getObject(4);
        }

        this.bindItems();
        // Only lists whose type passes isKindOf for 0 get row 0 selected.
        if (this.contentLayer instanceof MenuWidget && Skater.isKindOf(((MenuWidget) this.contentLayer).type, (byte) 0)) {
            ((MenuWidget) this.contentLayer).selectIndex(0, true);
        }

        Skater.app.engine.swapScene(this.contentLayer);
        byte type = this.screenType;
        // These six types, plus type 30, are question dialogs whose title and message come from
        // the slot.
        boolean dialog = type == 13 || type == 14 || type == 9 || type == 15 || type == 10 || type == 11;
        if (!dialog && this.screenType != 30) {
            if (this.screenType == 18) {
                if (this.contentLayer instanceof MenuWidget && Skater.isKindOf(((MenuWidget) this.contentLayer).type, (byte) 3)) {
                    ((MenuWidget) this.contentLayer).layout();
                }
            }
            else if (this.screenType == 20) {
                // Screen 20 points its left soft key at command 21 once the queue is used up, and
                // at 19 while entries remain.
                if (this.game.queueIndex >= this.game.queueLength) {
                    this.infoItem.stateCode = 21;
                }
                else {
                    this.infoItem.stateCode = 19;
                }
            }
            else if (this.screenType == 8) {
                // Screen 8 selects the rows with codes 84, 85 and 86 when engine flag bits 1, 4
                // and 2 are set. The loop runs from the last row down, so the lowest matching row
                // becomes the selected index.
                MenuWidget list = (MenuWidget) this.itemGroup.getObject(3);
                Skater engine = this.game.engine;
                int selectedIndex = -1;
                for (int i = list.childCount - 1; i >= 0; i--) {
                    MenuWidget entry = list.childAt(i);
                    if (entry != null) {
                        switch (entry.stateCode) {
                            case 84: {
                                if ((engine.flags & 1) != 0) {
                                    entry.setSelected(true);
                                    selectedIndex = i;
                                }
                                break;
                            }
                            case 85: {
                                if ((engine.flags & 4) != 0) {
                                    entry.setSelected(true);
                                    selectedIndex = i;
                                }
                                break;
                            }
                            case 86: {
                                if ((engine.flags & 2) != 0) {
                                    entry.setSelected(true);
                                    selectedIndex = i;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }

                if (selectedIndex != -1) {
                    list.selectIndex(selectedIndex, true);
                }
            }
        }
        else {
            // Dialogs use entry 5 for the title, 4 for the box and 6 for the message; the text
            // pair depends on type, for example entries 10 and 11 for type 13 and 14 and 15 for
            // type 11.
            WrappedText title = (WrappedText) this.itemGroup.getObject(5);
            MenuWidget dialogBox = (MenuWidget) this.itemGroup.getObject(4);
            WrappedText message = (WrappedText) this.itemGroup.getObject(6);
            ByteString titleText;
            ByteString messageText;
            if (this.screenType == 13) {
                titleText = (ByteString) this.itemGroup.getObject(10);
                messageText = (ByteString) this.itemGroup.getObject(11);
            }
            else if (this.screenType == 9) {
                titleText = (ByteString) this.itemGroup.getObject(8);
                messageText = (ByteString) this.itemGroup.getObject(9);
            }
            else if (this.screenType == 14) {
                titleText = (ByteString) this.itemGroup.getObject(12);
                messageText = (ByteString) this.itemGroup.getObject(13);
            }
            else if (this.screenType == 15) {
                titleText = (ByteString) this.itemGroup.getObject(20);
                messageText = (ByteString) this.itemGroup.getObject(21);
            }
            else if (this.screenType == 30) {
                titleText = (ByteString) this.itemGroup.getObject(18);
                messageText = (ByteString) this.itemGroup.getObject(19);
            }
            else if (this.screenType == 10) {
                titleText = (ByteString) this.itemGroup.getObject(16);
                messageText = (ByteString) this.itemGroup.getObject(17);
            }
            else {
                titleText = (ByteString) this.itemGroup.getObject(14);
                messageText = (ByteString) this.itemGroup.getObject(15);
            }

            title.setText(titleText);
            message.setText(messageText);
            Skater.app.engine.swapScene(dialogBox);
            dialogBox.layout();
            // Screen 10 hides and deselects the right soft key.
            if (this.screenType == 10) {
                this.toggleItem.setSelected(false);
                this.setIcon((ByteString) null);
            }
        }

        // Pause menu: row 1 is shown only while a slot of 0 or above is in play, the player is not
        // falling, the run is not complete and no bonus is ready; otherwise the row is removed.
        if (this.screenType == 22) {
            Skater engine = this.game.engine;
            boolean showRoute = engine.slot >= 0 && !engine.isFalling() && !engine.isComplete() && !engine.bonusReady;
            MenuWidget layer = (MenuWidget) this.contentLayer;
            if (!showRoute) {
                this.removeItem(layer, 1);
            }
            else {
                MenuWidget item = (MenuWidget) layer.items[1];
                item.setVisible(true);
                item.setSelected(true);
            }

            MenuWidget menu = (MenuWidget) this.contentLayer;
            boolean hasSlot = engine.slot >= 0 && !engine.bonusReady;
            boolean showFooter = !engine.bonusReady;
            int count = menu.childCount;
            int rows = count;
            if (!hasSlot) {
                rows = count - 1;
            }

            // The list gets 120 pixels, or 106 when the footer is shown. Example: with no bonus
            // ready, 106 / 16 = 6 rows, so 8 rows show as 6 and the height is 96. The footer then
            // sits at list y + 96 + (120 - 96 - 14) / 2, that is 5 pixels lower.
            int space = 120;
            if (showFooter) {
                space = 106;
            }

            // rows are 16 pixels tall
            int maxRows = space / 16;
            int shown = rows;
            if (maxRows < rows) {
                shown = maxRows;
            }

            int listHeight = shown * 16;
            Widget list = (MenuWidget) menu.getChild(0);
            list.setSize(list.width, (short) listHeight);
            Widget footer = (WrappedText) menu.getChild(1);
            footer.setVisible(showFooter);
            if (showFooter) {
                footer.setPosition(footer.screenX, (short) (list.screenY + listHeight + (120 - listHeight - 14) / 2));
            }

            menu.layout();
        }

        // Screen 7 removes row 5 at stage 0 and otherwise shows and enables it.
        if (this.screenType == 7) {
            MenuWidget layer = (MenuWidget) this.contentLayer;
            if (this.game.stage == 0) {
                this.removeItem(layer, 5);
                return;
            }

            MenuWidget item = (MenuWidget) layer.items[5];
            item.setVisible(true);
            item.setSelected(true);
        }
    }

    /**
     * Kind 7 is the key-selection screen. It first offers every event to handleEvent and handles
     * two more cases only when that returns false.
     */
    public final boolean onBroadcast(Widget widget, int event, int param) {
        if (this.kind2 != 7) {
            return this.handleEvent(widget, event, param);
        }

        boolean handled = this.handleEvent(widget, event, param);
        if (!handled) {
            switch (event) {
                case -128: {
                    if (widget instanceof MenuWidget && Skater.isKindOf(((MenuWidget) widget).type, (byte) 1) && param == 1) {
                        // A row reporting param 1 shows the help text pair for its key. For
                        // example, the row at index 2 shows entries 9 and 10 as the left and right
                        // labels.
                        int index = this.indexOfKey(keyForCode(((MenuWidget) widget).stateCode));
                        ByteString leftText = (ByteString) this.itemGroup.getObject(5 + 2 * index);
                        ByteString rightText = (ByteString) this.itemGroup.getObject(5 + 2 * index + 1);
                        this.setLeftIcon(leftText);
                        this.setIcon(rightText);
                        handled = true;
                    }

                    break;
                }
                case -125: {
                    MenuWidget item = (MenuWidget) widget;
                    // Releasing the confirm row (code 14) selects the current row's key in the
                    // engine and continues the queue.
                    if (param == 0 && item.stateCode == 14) {
                        MenuWidget layer = (MenuWidget) this.contentLayer;
                        byte key = (byte) keyForCode(layer.childAt(layer.current).stateCode);
                        this.game.engine.selectKey(key);
                        this.game.processNext();
                        handled = true;
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Hides and deselects one row, then closes the gap. Going from the last row down, each row
     * takes the position of the row before it. Removing row 1 of 4 moves row 3 to row 2's place,
     * then row 2 to row 1's place. Running upward would copy positions that had already moved.
     */
    public final void removeItem(MenuWidget list, int index) {
        int last = list.childCount - 1;
        MenuWidget item = (MenuWidget) list.items[index];
        item.setVisible(false);
        item.setSelected(false);
        // shift the following items up into the freed slot
        for (int i = last; i > index; i--) {
            Widget previous = list.childAt(i - 1);
            list.childAt(i).setPosition(previous.screenX, previous.screenY);
        }

        // The list's buttons and arrows are then updated.
        list.updateButtons();
        list.updateArrows();
    }

    /**
     * Binding after the slot is read, chosen by kind2. Kinds 0, 1, 5 and 8 bind only the root and
     * soft keys, and the other kinds do the full bindLayout first.
     */
    public void setupScreen() {
        switch (this.kind2) {
            case 0:
            case 1: {
                this.bindItems();
                return;
            }
            case 2: {
                this.bindLayout();
                MenuWidget layer = (MenuWidget) this.contentLayer;
                // Level selection shows rows up to countTier(1) + 1 of the four. On type 27 both
                // sprite views are pointed at each shown row in turn, so after the loop they
                // target the last shown row.
                int unlocked = Skater.app.engine.engine.countTier(1) + 1;
                for (int i = 0; i < 4; i++) {
                    if (i < unlocked) {
                        layer.getChild(i).setVisible(true);
                        this.dialogView = (Group) this.itemGroup.getObject(4);
                        if (this.screenType == 27) {
                            SpriteView first = (SpriteView) this.itemGroup.getObject(5);
                            SpriteView second = (SpriteView) this.itemGroup.getObject(6);
                            first.target = layer.getChild(i);
                            first.contentIndex = first.contentIndex;
                            first.frame = 0;
                            first.tick = 0;
                            second.target = layer.getChild(i);
                            second.contentIndex = second.contentIndex;
                            second.frame = 0;
                            second.tick = 0;
                            Skater.app.engine.cache.register(this.dialogView);
                            this.dialogView.level = 0;
                            this.dialogView.active = false;
                        }
                    }
                    else {
                        layer.getChild(i).setVisible(false);
                    }
                }

                // Entries 7 and 8 are hidden unless exactly one row is shown.
                if (unlocked != 1) {
                    Widget previous = (WrappedText) this.itemGroup.getObject(7);
                    Widget next = (WrappedText) this.itemGroup.getObject(8);
                    previous.setVisible(false);
                    next.setVisible(false);
                }

                ByteString leftText = null;
                // Type 27 gets the entry 17 left label, left code 13 and no right key. Type 28
                // gets the entry 18 label, left code 88 and right code 1, and is the only type
                // that keeps the right key.
                if (this.screenType == 27) {
                    leftText = (ByteString) this.itemGroup.getObject(17);
                    this.infoItem.stateCode = 13;
                    this.setIcon((ByteString) null);
                    this.toggleItem.stateCode = 0;
                }
                else if (this.screenType == 28) {
                    leftText = (ByteString) this.itemGroup.getObject(18);
                    this.infoItem.stateCode = 88;
                    this.toggleItem.stateCode = 1;
                }

                this.setLeftIcon(leftText);
                boolean showToggle = this.screenType == 28;
                this.toggleItem.setSelected(showToggle);
                this.toggleItem.setVisible(showToggle);
                return;
            }
            // Builds an expected version from three numeric parts joined by dots and compares it
            // with the MIDlet-Version property. A missing property or a NullPointerException
            // counts as "NULL", and a mismatch appends "-Error". The result replaces the
            // placeholder (entry 5) inside the label text (entry 4).
            case 3: {
                this.bindLayout();
                WrappedText versionLabel = (WrappedText) this.itemGroup.getObject(4);
                ByteString placeholder = (ByteString) this.itemGroup.getObject(5);
                ByteString text = versionLabel.text;
                ByteString dot = new ByteString(Skater.toByteString("."));
                ByteString expected = new ByteString((byte) 1);
                expected.append(dot.data);
                expected.append(new ByteString((byte) 42).data);
                expected.append(dot.data);
                expected.append(new ByteString((short) 85).data);
                ByteString version = new ByteString(expected);
                ByteString versionKey = Skater.toByteString("MIDlet-Version");
                String property = "NULL";
                try {
                    property = ((MIDlet) Skater.app.midlet).getAppProperty(Skater.toText(versionKey));
                }
                catch (NullPointerException e) {
                }

                if (property == null) {
                    property = "NULL";
                }

                ByteString shownVersion;
                if (new ByteString(Skater.toByteString(property)).contentEquals(version)) {
                    shownVersion = version;
                }
                else {
                    version.append(Skater.toByteString("-Error").data);
                    shownVersion = version;
                }

                ByteString versionText = new ByteString(shownVersion);
                ByteString result = new ByteString();
                byte[] source = text.data;
                byte[] pattern = placeholder.data;
                int matched = 0;
                int found;
                // locate the placeholder inside the zero-terminated label text
                search: {
                    if (pattern[0] == 0) {
                        found = 0;
                    }
                    else {
                        for (int start = 0; source[start] != 0; start++) {
                            if (source[start] == pattern[0]) {
                                int pos = start;
                                do {
                                    if (pattern[matched] == 0) {
                                        found = start;
                                        break search;
                                    }
                                } while (source[pos++] == pattern[matched++]);
                                matched = 0;
                            }
                        }

                        found = -1;
                    }
                }

                int position = found;
                // Text before the match is copied only when the match starts after position 0.
                if (found > 0) {
                    result.append(text.substring(0, found));
                }

                result.append(versionText.data);
                // The text after the placeholder is appended only when some text remains after it.
                int tail = position + Skater.byteLength(placeholder.data);
                if (tail < Skater.byteLength(text.data)) {
                    result.append(text.substring(tail, -1).data);
                }

                versionLabel.setText(result);
                return;
            }
            // Registers the result view from entry 3 with the cache in an inactive state; leave
            // gives it back.
            case 5: {
                this.bindItems();
                this.resultView = (Group) this.itemGroup.getObject(3);
                Skater.app.engine.cache.register(this.resultView);
                this.resultView.active = false;
                return;
            }
            case 6: {
                this.bindLayout();
                this.syncOptions();
                return;
            }
            // Selects the row for the engine's current key, or row 0 when no row maps to it.
            case 7: {
                this.bindLayout();
                int index = this.indexOfKey(this.game.engine.currentKey);
                ((MenuWidget) this.contentLayer).selectIndex(index, true);
                return;
            }
            // Credits: the text (entry 4 of slot 56) scrolls inside entry 3. For example, 30 lines
            // are 420 pixels; in a 160-pixel scroller that overflows by 260, so 6000 ms / 260
            // gives a step of 23 ms per pixel. Text that fits is centred at half the spare height,
            // and update does not scroll it.
            case 8: {
                this.bindItems();
                ObjectNode credits = this.game.getSlot(56, true);
                this.progressBar = (WrappedText) credits.getObject(4);
                this.scroller = (MenuWidget) credits.getObject(3);
                // lines are 14 pixels tall
                int textHeight = this.progressBar.lineCount * 14;
                int overflow = textHeight - this.scroller.height;
                this.countdown = -2000;
                this.timeLeft = 6000;
                if (overflow > 0) {
                    this.scrollStep = this.timeLeft / overflow;
                }
                else {
                    this.progress = -overflow / 2;
                }

                Widget bar = this.progressBar;
                short[] size = Skater.computePosition(this.progressBar.width, (short) textHeight);
                bar.setSize(size[0], size[1]);
                this.progressBar.setPosition(this.progressBar.screenX, (short) this.progress);
                return;
            }
            // Game options: outside type 24 a save is marked pending. The engine's saved values
            // are copied into timeLeft, progress and scrollStep so commit can tell which options
            // changed.
            case 9: {
                this.bindLayout();
                MenuWidget layer = (MenuWidget) this.contentLayer;
                Skater engine = this.game.engine;
                if (this.screenType != 24) {
                    engine.pendingSave = true;
                }

                MenuWidget timeOption = (MenuWidget) layer.childAt(0).getChild(1);
                this.timeLeft = engine.savedTime;
                timeOption.select(this.timeLeft);
                MenuWidget progressOption = (MenuWidget) layer.childAt(1).getChild(1);
                this.progress = engine.savedProgress;
                // Only the first countVisible choices of the six progress choices stay enabled.
                // Type 25 forces the highest enabled choice and stores it at once.
                int tiers = this.countVisible();
                int visibleCount = this.countVisible();
                for (int i = 0; i < 6; i++) {
                    MenuWidget entry = progressOption.childAt(i);
                    entry.setSelected(i < visibleCount);
                }

                if (this.screenType == 25) {
                    progressOption.select(tiers - 1);
                    this.applyOption(1);
                }
                else {
                    progressOption.select(this.progress);
                }

                MenuWidget stepOption = (MenuWidget) layer.childAt(2).getChild(1);
                this.scrollStep = engine.savedStep;
                stepOption.select(this.scrollStep);
                // Type 24 shows the entry 5 left label with code 75, and type 25 the same label
                // with code 13. Other types show only the right key (entry 6) with code 1.
                if (this.screenType == 24) {
                    this.setIcon((ByteString) null);
                    this.toggleItem.stateCode = 0;
                    this.setLeftIcon((ByteString) this.itemGroup.getObject(5));
                    this.infoItem.stateCode = 75;
                }
                else if (this.screenType == 25) {
                    this.setIcon((ByteString) null);
                    this.toggleItem.stateCode = 0;
                    this.setLeftIcon((ByteString) this.itemGroup.getObject(5));
                    this.infoItem.stateCode = 13;
                }
                else {
                    this.setIcon((ByteString) this.itemGroup.getObject(6));
                    this.toggleItem.stateCode = 1;
                    this.setLeftIcon((ByteString) null);
                    this.infoItem.stateCode = 0;
                }

                // All three previews are drawn for the current choices before the list takes the
                // scene; type 25 focuses the progress row.
                this.applyToggle(0);
                this.applyToggle(1);
                this.applyToggle(2);
                if (this.screenType == 25) {
                    layer.select(1);
                }
                else {
                    layer.select(0);
                }

                Skater.app.engine.swapScene(layer);
                return;
            }
            default: {
                this.bindLayout();
            }
        }
    }

    /**
     * Per-tick behaviour after binding, chosen by kind2; kinds other than 0, 5 and 8 do nothing
     * here.
     */
    public void update(int time, int delta) {
        byte kind = this.kind2;
        if (kind == 5) {
            this.progress += delta;
            // Kind 5 continues the queue once finished is set or 9334 ms have passed. It does this
            // on every later tick too, until the screen is gone.
            if (this.finished || this.progress >= 9334) {
                this.game.processNext();
            }

            return;
        }

        if (kind == 8) {
            this.countdown += delta;
            // Past 10000 ms the credits leave the app the same way as Back on screen type 29.
            if (this.countdown > 10000) {
                Skater.releaseAudio(0);
                GameEngine engine = Skater.app.engine;
                if (!engine.quitting) {
                    Widget action = engine.activeAction;
                    if (action != null) {
                        action.broadcast(action, -116, -1);
                    }

                    engine.quitting = true;
                }

                Skater.skateApp.launch();
                return;
            }

            // Scrolls only between 0 and timeLeft ms and only with a positive step. For example,
            // 2300 ms into scrolling with a step of 23, progress is -2300 and the text sits at y =
            // -100.
            if (this.scrollStep > 0 && this.countdown > 0 && this.countdown <= this.timeLeft) {
                this.progress -= delta;
                this.progressBar.setPosition(this.progressBar.screenX, (short) (this.progress / this.scrollStep));
            }

            return;
        }

        if (kind != 0) {
            return;
        }

        // Kind 0 waits until the accumulated time reaches progress, or until a skip was requested,
        // and then continues the queue.
        this.timeLeft += delta;
        if (this.skipRequested || this.timeLeft >= this.progress) {
            if (this.screenType == 4) {
                Skater engine = this.game.engine;
                ObjectNode strings = Skater.app.engine.getSlot(1, true);
                ObjectNode tables = Skater.app.engine.getSlot(23, true);
                IndexedBuffer counts = (IndexedBuffer) tables.getObject(1);
                IndexedBuffer layouts = (IndexedBuffer) tables.getObject(2);
                int offset = 0;
                // Screen type 4 fills twelve track states from slot 1 strings and slot 23 tables.
                // Track t uses entries 17 + 4t, 66 + 4t and 115 + 4t for its three groups of four
                // strings, and 164 + t, 177 + t, 190 + t and 203 + t for its single strings; track
                // 2 uses 25 to 28, 74 to 77, 123 to 126, 166, 179, 192 and 205.
                for (int trackIndex = 0; trackIndex < 12; trackIndex++) {
                    TrackState trackState = engine.trackStates[trackIndex];
                    trackState.count = counts.data[trackIndex];
                    int cacheBase = 17 + 4 * trackIndex;
                    int itemsBase = 66 + 4 * trackIndex;
                    int stackBase = 115 + 4 * trackIndex;
                    for (int i = 0; i < 4; i++) {
                        trackState.cache[i] = (ByteString) strings.getObject(cacheBase + i);
                        trackState.items[i] = (ByteString) strings.getObject(itemsBase + i);
                        trackState.stack[i] = (ByteString) strings.getObject(stackBase + i);
                    }

                    int number = trackIndex + 1;
                    trackState.head = (ByteString) strings.getObject(163 + number);
                    trackState.tail = (ByteString) strings.getObject(176 + number);
                    trackState.current = (ByteString) strings.getObject(189 + number);
                    trackState.top = (ByteString) strings.getObject(202 + number);
                    int next = offset + 1;
                    // The layout table has variable-length records. A layout of 4 takes a second
                    // byte as the index. For example, data 1, 4, 7, 2 gives track 0 layout 1,
                    // track 1 layout 4 with index 7, and track 2 layout 2.
                    int layout = layouts.data[offset];
                    // layout 4 carries an extra index byte
                    if (layout == 4) {
                        trackState.index = layouts.data[next];
                        next++;
                    }

                    trackState.lastIndex = layout;
                    offset = next;
                }

                // Slot 23 is released only after the engine has loaded the tracks from its table
                // 0.
                engine.loadTracks((IndexedBuffer) tables.getObject(0));
                Skater.app.engine.clearResource(23);
            }

            this.game.processNext();
        }
    }

    /**
     * Handles a key release the tracker did not consume. Kind 0 skips only when finished was set,
     * kind 5 ends its display, and kind 8 sets countdown to 10000 so the next update with a
     * positive delta leaves the app.
     */
    public void onTimeout(int key) {
        switch (this.kind2) {
            case 0: {
                if (this.finished) {
                    this.skipRequested = true;
                }

                return;
            }
            case 5: {
                this.finished = true;
                return;
            }
            case 8: {
                this.countdown = 10000;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Runs when the screen's own -123 arrives. Kinds 0, 1, 5 and 8 only show; kind 2 also
     * reactivates its dialog view, and kind 9 checks its options, before both continue through
     * finish.
     */
    public void commit() {
        switch (this.kind2) {
            case 0:
            case 5: {
                this.show();
                return;
            }
            case 1:
            case 8: {
                this.show();
                return;
            }
            case 2: {
                if (this.dialogView != null) {
                    Group view = this.dialogView;
                    view.level = 0;
                    view.active = true;
                    Skater.app.engine.cache.attach(this.dialogView);
                }

                this.finish();
                return;
            }
            case 9: {
                Skater engine = this.game.engine;
                int savedTime = engine.savedTime;
                int savedProgress = engine.savedProgress;
                int savedStep = engine.savedStep;
                // Slot 48 is cleared when any option changed, and slots 45, 46 and 47 each when
                // their own option changed, comparing the snapshot taken in setupScreen with the
                // engine values.
                if (this.timeLeft != savedTime || this.progress != savedProgress || this.scrollStep != savedStep) {
                    this.game.clearSlot(48);
                }

                if (this.timeLeft != savedTime) {
                    this.game.clearSlot(45);
                }

                if (this.progress != savedProgress) {
                    this.game.clearSlot(46);
                }

                if (this.scrollStep != savedStep) {
                    this.game.clearSlot(47);
                }

                this.finish();
                return;
            }
            default: {
                this.finish();
            }
        }
    }

    /**
     * Hook for unconsumed key presses; this class does nothing with them.
     */
    public void onTap(int key) {
    }
}
