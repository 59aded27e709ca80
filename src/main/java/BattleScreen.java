/**
 * Runs the in-play screen of a level. refresh binds widgets and texts from the screen's item pack
 * and from string pack 1, and on first entry it builds the goal cells from a flat integer table.
 * onTick advances the rider physics in time slices and drives the level and money banners, the
 * bonus gauge bars and the goal checks. While restartPending is set and the player is active or no
 * camera exists, onTick also rebuilds the whole scene. onKey maps keys onto rider moves, bonus
 * slow motion and menu transitions. While activePhase is non-null a CommandHandler dialog is open
 * and most input and goal work is skipped; startTransition opens that dialog and pushes onto
 * session.stack, leaveBattle closes it and endTransition empties the stack.
 */
public final class BattleScreen extends MenuScreen {
    public Animator moneyLabel;
    public BinaryValue bonusText;
    public Container2 overlay;
    public CommandHandler activePhase;
    public BinaryValue hintText;
    /**
     * Priority of the message currently shown through showMessage, or -1 when none is shown; a
     * request with a lower priority than this is dropped.
     */
    public int pendingPriority;
    /**
     * Lets handleConfirm take the phase 1 to 5 branch once; it is cleared there and set again only
     * by onPause.
     */
    public boolean canOpenMenu;
    public BinaryValue valueText;
    public Container2 barLayer;
    public Group timerBar;
    public RangeListenerSet subDialog;
    public Container2 leftPanel;
    public Group alertBar;
    /**
     * A negative value makes onTick add dt each tick and skip finishing the level until it reaches
     * zero; onKey also drops input in that time.
     */
    public int waitTicks;
    public Container2 timerDisplay;
    public BinaryValue priceFactor;
    public BinaryValue multiplier;
    public GameBoard session;
    public Container2 rightPanel;
    public Group bonusBar;
    public Group pressBar;
    /**
     * Set in the constructor and whenever the player is active, so the next tick rebuilds track
     * shapes, HUD, render groups and camera; cleared at the end of that rebuild.
     */
    public boolean restartPending;
    /**
     * Milliseconds left before the next toggle of moneyLabel while flashCount is positive.
     */
    public int blinkTimer;
    /**
     * Remembers that the vibration for the current stretch of player state 3 was already started,
     * so it fires once per entry into that state.
     */
    public boolean musicStarted;
    /**
     * Last totalBonus shown on levelLabel; a change starts the level banner blinking.
     */
    public int lastLevel;
    /**
     * Index into viewImages for the left soft label; the constructor starts it at 4, the slot no
     * code fills.
     */
    public int viewIndex;
    public Animator levelLabel;
    public Group secondBar;
    public int lastClock;
    public boolean bannerActive;
    public TrickState player;
    public BinaryValue bonusIcon;
    public FlippableSprite frameSprite;
    /**
     * Slots 0 to 2 come from items 8 to 10 and slot 3 from sharedTexts[6]; slot 4 stays null, so
     * view 4 shows no left label.
     */
    public BinaryValue[] viewImages = new BinaryValue[5];
    public Animator clockLabel;
    public BinaryValue[] levelScores = new BinaryValue[7];
    public BinaryValue[] sharedTexts = new BinaryValue[10];
    public BinaryValue[] levelNames = new BinaryValue[11];
    /**
     * Milliseconds left before onTick may replace the text on moneyLabel; each new text resets it
     * to 3000.
     */
    public int pauseTimer;
    public BinaryValue scoreFactor;
    /**
     * Sound mode last played by startTransition, stopped again in endTransition.
     */
    public int lastSelectedSlot;
    public Container2 hudLayer;
    public Container2 scoreBar;
    /**
     * Number of visibility toggles still to run on levelLabel; six toggles from visible end
     * visible.
     */
    public int bannerTimer;
    /**
     * Key code 1 or 2 whose confirm onTick repeats each tick while player.remaining is not
     * positive; 0 means no repeat.
     */
    public int pendingAction2;
    /**
     * Milliseconds until the next levelLabel toggle.
     */
    public int bannerCountdown;
    /**
     * Table pack 20, held only between loadItems and the end of goal-cell building in refresh.
     */
    public ValueReader resources;
    /**
     * Tick time at which an optional-hint goal may finish; 0 means no wait has been started.
     */
    public int hoverTimer;
    public BinaryValue blankText;
    /**
     * Allows startTransition to play its opening sound; cleared after one play and set again by
     * endTransition.
     */
    public boolean ready;
    /**
     * Remaining moneyLabel toggles of the money banner; five toggles from visible end hidden.
     */
    public int flashCount;
    /**
     * Combo thresholds: entry 0 is the minimum combo for an award roll, entries 0 to 5 pick the
     * award text.
     */
    public DataTable comboThresholds;
    public SceneRenderer sceneRenderer;

    /**
     * With no dialog open, action 4 goes through runAction, which hands it to the superclass since
     * activePhase is null.
     */
    public final void onResume() {
        int count = 0;
        if (activePhase != null) count++;
        if (count == 0) {
            runAction(4);
        }
    }

    /**
     * Rebinds all widget and text fields from their packs on every refresh. Button texts and goal
     * cells are read from tables only when the session has not been filled before, so progress
     * kept in the shared GameBoard survives a return to this screen.
     */
    public final void refresh() {
        super.refresh();
        // Uses viewImages as left from an earlier refresh; on the first refresh every slot is
        // still null.
        setLeftLabel(viewImages[viewIndex]);
        Widget area = bounds;
        setBounds(area.posX, area.posY, area.width, area.height);
        // Fixed item positions in this screen's pack; each cast must match the object stored at
        // that index.
        moneyLabel = (Animator) items.valueAt(53);
        levelLabel = (Animator) items.valueAt(54);
        priceFactor = (BinaryValue) items.valueAt(55);
        frameSprite = (FlippableSprite) items.valueAt(4);
        scoreBar = (Container2) items.valueAt(56);
        barLayer = (Container2) items.valueAt(49);
        secondBar = (Group) items.valueAt(46);
        pressBar = (Group) items.valueAt(47);
        bonusBar = (Group) items.valueAt(48);
        hudLayer = (Container2) items.valueAt(50);
        timerBar = (Group) items.valueAt(51);
        alertBar = (Group) items.valueAt(52);
        timerDisplay = (Container2) items.valueAt(81);
        // Seeding lastLevel with the current totalBonus means the first tick sees no level change
        // and does not start the blink banner.
        lastLevel = player.totalBonus;
        levelLabel.setText(new BinaryValue(lastLevel));
        // String pack 1 holds every text indexed below; entries 12 to 15 name the four slots, 17
        // to 118 hold the button texts and 152 to 158 the award texts.
        ValueReader list = ((GameStateManager) TrickState.shared.screen).loadObject(1, true);
        // Entries 131 to 140 fill sharedTexts, so entry 140 is both sharedTexts[9] and bonusIcon.
        // Entries 120 to 130 are the stage names, one per stage 0 to 10.
        for (int counter = 0; counter < 11; counter++) levelNames[counter] = (BinaryValue) list.valueAt(120 + counter);
        for (int counter = 0; counter < 10; counter++) sharedTexts[counter] = (BinaryValue) list.valueAt(131 + counter);
        bonusIcon = (BinaryValue) list.valueAt(140);
        for (int counter = 0; counter < 3; counter++) viewImages[counter] = (BinaryValue) items.valueAt(8 + counter);
        viewImages[3] = sharedTexts[6];
        multiplier = (BinaryValue) items.valueAt(63);
        bonusText = (BinaryValue) items.valueAt(64);
        scoreFactor = (BinaryValue) items.valueAt(61);
        valueText = (BinaryValue) items.valueAt(62);
        SceneRenderer renderer = this.sceneRenderer;
        renderer.bottomPanel = (FlippableSprite) items.valueAt(83);
        renderer.topPanel = (FlippableSprite) items.valueAt(82);
        leftPanel = (Container2) items.valueAt(73);
        rightPanel = (Container2) items.valueAt(74);
        // Both message panels stay hidden until showMessage places one of them and plays its
        // dialog.
        leftPanel.setVisible(false);
        rightPanel.setVisible(false);
        comboThresholds = (DataTable) items.valueAt(65);
        for (int counter = 0; counter < 7; counter++) levelScores[counter] = (BinaryValue) list.valueAt(152 + counter);
        overlay = (Container2) items.valueAt(84);
        clockLabel = (Animator) items.valueAt(85);
        // Each of the four slots gets its name from pack entries 12 to 15 and its sprite from
        // items 42 to 45.
        for (int counter = 0; counter < 4; counter++) {
            NodePair slot = session.slots[counter];
            slot.secondary = (BinaryValue) list.valueAt(12 + counter);
            slot.primary = (FlippableSprite) items.valueAt(42 + counter);
        }
        // Button setup runs once per session because session.ready stays set in the shared board;
        // a later refresh reuses the filled SlotTables.
        if (!session.ready) {
            DataTable orderings = (DataTable) resources.valueAt(1);
            DataTable kinds = (DataTable) resources.valueAt(2);
            int listPos = 0;
            // Each of the six buttons takes three blocks of four texts spaced four apart: button 0
            // reads 17 to 20, 42 to 45 and 67 to 70, and button 5 reads 37 to 40, 62 to 65 and 87
            // to 90.
            for (int counter = 0; counter < 6; counter++) {
                SlotTable texts = session.buttons[counter];
                texts.activeIndex = orderings.values[counter];
                int startPos = 17 + 4 * counter;
                int slotPos = 42 + 4 * counter;
                int levelPos = 67 + 4 * counter;
                for (int counter2 = 0; counter2 < 4; counter2++) {
                    texts.cache[counter2] = (BinaryValue) list.valueAt(startPos + counter2);
                    texts.slots[counter2] = (BinaryValue) list.valueAt(slotPos + counter2);
                    texts.backup[counter2] = (BinaryValue) list.valueAt(levelPos + counter2);
                }
                // The four single texts start one past 91, 98, 105 and 112; button 0 reads 92, 99,
                // 106 and 113, and button 5 reads 97, 104, 111 and 118.
                int textPos = counter + 1;
                texts.previous = (BinaryValue) list.valueAt(91 + textPos);
                texts.current = (BinaryValue) list.valueAt(98 + textPos);
                texts.pending = (BinaryValue) list.valueAt(105 + textPos);
                texts.last = (BinaryValue) list.valueAt(112 + textPos);
                // The kinds table is read in step with the buttons, one entry each and two for
                // kind 4, so listPos and counter drift apart after any kind 4 entry.
                int kind = kinds.values[listPos++];
                // kind 4 takes an extra table entry
                if (kind == 4) listPos++;
                texts.lastIndex = kind;
            }
            session.ready = true;
        }
        int count = 0;
        // An itemCount of zero in cell 0 marks the cells as not yet built; loadItems loaded pack
        // 20 under the same test.
        if (session.cells[0].itemCount > 0) count++;
        if (count == 0) {
            DataTable src = (DataTable) resources.valueAt(0);
            int listPos = 0;
            // Each of the 24 groups reads itemCount, trigger, accumulator and an enabled flag,
            // then a variable record per item, an optional required flag and one skipped entry.
            // For example, a group with one item of code 3 takes 7 entries: 1, trigger,
            // accumulator, enabled, 3, index and the closing entry.
            for (int counter = 0; counter < 24; counter++) {
                CommandGroup goal = session.cells[counter];
                goal.itemCount = src.values[listPos++];
                goal.trigger = src.values[listPos++];
                goal.accumulator = src.values[listPos++];
                goal.enabled = src.values[listPos++] != 0;
                // A fresh InputState array replaces any earlier items, sized from the count just
                // read; a count of zero leaves the group with no items.
                InputState[] goalItems = new InputState[goal.itemCount];
                for (int auxPos = 0; auxPos < goalItems.length; auxPos++) goalItems[auxPos] = new InputState();
                goal.items = goalItems;
                for (int counter2 = 0; counter2 < goal.itemCount; counter2++) {
                    InputState item = goal.items[counter2];
                    item.capacity = src.values[listPos++];
                    // Codes 8, 9 and 10 fold into code 11 with fixed state codes 101, 103 and 102
                    // and read no state code from the table; codes 11, 6, 17, 23, 24 and 25 read
                    // theirs from the next entry.
                    if (item.capacity == 8) {
                        item.capacity = 11;
                        item.stateCode = 101;
                    }
                    else if (item.capacity == 10) {
                        item.capacity = 11;
                        item.stateCode = 103;
                    }
                    else if (item.capacity == 9) {
                        item.capacity = 11;
                        item.stateCode = 102;
                    }
                    else if (item.capacity == 11
                            || item.capacity == 6
                            || item.capacity == 17
                            || item.capacity == 23
                            || item.capacity == 24
                            || item.capacity == 25
                    ) item.stateCode = src.values[listPos++];
                    // Codes 6 and 7 read six area values and code 17 reads five, skipping areaY,
                    // which stays 0.
                    if (item.capacity == 6
                            || item.capacity == 7
                            || item.capacity == 17
                    ) {
                        int areaX = src.values[listPos++];
                        int areaY = 0;
                        if (item.capacity == 6
                                || item.capacity == 7
                        ) areaY = src.values[listPos++];
                        int areaWidth = src.values[listPos++];
                        int areaHeight = src.values[listPos++];
                        int offsetX = src.values[listPos++];
                        int offsetY = src.values[listPos++];
                        item.current = new MotionState();
                        item.current.setState(1, areaWidth, areaHeight, offsetX, offsetY, false, areaX, areaY);
                    }
                    // Codes 3, 4, 15, 23 and 24 read one index value; 23 and 24 read both a state
                    // code and an index, in that order.
                    if (item.capacity == 3
                            || item.capacity == 4
                            || item.capacity == 15
                            || item.capacity == 23
                            || item.capacity == 24
                    ) item.index = src.values[listPos++];
                    // After the area, codes 6, 7 and 17 read a point count and that many x,y
                    // pairs; a count of zero or less reads nothing more and leaves item.slots
                    // unset.
                    if (item.capacity == 6
                            || item.capacity == 7
                            || item.capacity == 17
                    ) {
                        item.count = src.values[listPos++];
                        if (item.count > 0) {
                            MotionState[] newList = new MotionState[item.count];
                            for (int auxPos = 0; auxPos < newList.length; auxPos++) newList[auxPos] = new MotionState();
                            item.slots = newList;
                            for (int counter3 = 0; counter3 < item.count; counter3++) {
                                int areaX = src.values[listPos++];
                                int areaY = src.values[listPos++];
                                item.slots[counter3].setState(1, 0, 0, 0, 0, false, areaX, areaY);
                            }
                        }
                    }
                    // Any item with one of these codes clears required for the whole group,
                    // whatever value required held before.
                    if (item.capacity == 3
                            || item.capacity == 4
                            || item.capacity == 6
                            || item.capacity == 7
                            || item.capacity == 13
                            || item.capacity == 17
                            || item.capacity == 23
                            || item.capacity == 24
                            || item.capacity == 25
                    ) goal.required = false;
                }
                // A group that still needs required reads a flag only when it has more than one
                // item; a single-item group is set to not required and reads no entry.
                if (goal.required) {
                    if (goal.itemCount > 1)
                        goal.required = src.values[listPos++] != 0;
                    else goal.required = false;
                }
                // one unused entry closes each group
                listPos++;
            }
            // After all groups are read, looping groups whose first item has code 6 have their
            // items reset.
            for (int counter2 = 0; counter2 < 24; counter2++) {
                CommandGroup goal = session.cells[counter2];
                if (goal.looping && goal.firstItemIs(6)) goal.resetItems(true);
            }
            // The selected cell is row * 4 + column, so row 2 with column 1 is cell 9; it is reset
            // by its first item's code before being selected and finished again.
            if (session.selectedColumn != -1) {
                CommandGroup goal = session.cells[session.row * 4 + session.selectedColumn];
                if (goal.looping) {
                    if (goal.firstItemIs(6)) goal.resetItems(true);
                    else if (goal.firstItemIs(7)) goal.resetItems(false);
                }
                session.selectColumn(session.selectedColumn);
                session.finishCell();
            }
            ((GameStateManager) TrickState.shared.screen).unloadObject(20);
            resources = null;
        }
        // restored is consumed once: the message is cleared and finishLevel reselects the column
        // and resets the cursor.
        if (session.restored) {
            session.restored = false;
            clearMessage();
            finishLevel();
        }
        // A refresh during slow motion shows the bars again and restarts the gauge, since their
        // state is held only in widgets.
        if (session.slowMotion) {
            showBars();
            resetGauge();
        }
    }

    /**
     * Advances the whole screen by dt milliseconds. Rider physics runs in slices that stop at
     * segment edges or state changes, and the banners, bars, goal checks and messages follow it.
     * The scene rebuild also runs here when restartPending is set.
     */
    public final void onTick(int t, int dt) {
        // A long stall is capped at 250 ms so the physics step below never covers more than that
        // in one call.
        if (dt > 250) dt = 250;
        // Counter 1 is moved to 2 and the manager state set to 4 once; the rest of that tick is
        // skipped.
        if (session.counter == 1) {
            session.counter = 2;
            ((GameStateManager) TrickState.shared.screen).setState((byte) 4);
            return;
        }
        // Play branch for an inactive player with a camera. With a dialog open nothing more
        // happens here.
        if (!player.active && sceneRenderer.camera != null) {
            ((GameStateManager) TrickState.shared.screen).paused2 = false;
            if (activePhase != null) return;
            updateCameraHelper();
            int count = 0;
            if (session.selectedColumn >= 0) count++;
            // No column selected means the level is over: after waitTicks has counted up to zero
            // and the player is idle or done, the player finishes and transition 0 opens at
            // stepCounter pendingCount.
            if (count == 0) {
                session.running = false;
                setLeftLabel((BinaryValue) null);
                setFocus(0);
                if (waitTicks < 0) {
                    waitTicks += dt;
                    return;
                }
                if (!player.isIdleOrDone()) return;
                waitTicks = 0;
                player.tryFinish(true, true);
                session.stepCounter = session.pendingCount;
                startTransition(0);
            }
            else if (session.running && !session.inputLocked) {
                session.running = false;
                startTransition(1);
            }
        }
        if (player.active || sceneRenderer.camera == null) {
            if (restartPending) {
                TrickState.shared.screen.setFocus(TrickState.shared.screen);
                // pendingCommand 87 is later consumed by runAction, which clears it and returns
                // focus to this screen.
                pendingCommand = 87;
                GameStateManager manager = (GameStateManager) TrickState.shared.screen;
                GameBoard progress = manager.progress;
                sceneRenderer.camera = null;
                sceneRenderer.cameraTarget = null;
                sceneRenderer.focus = null;
                // frameRate holds the id of the loaded background pack; that pack is released and
                // unloaded before a new one is picked, except when the id is 60.
                if (sceneRenderer.frameRate != 60) {
                    sceneRenderer.release();
                    manager.unloadObject(sceneRenderer.frameRate);
                }
                // The theme pack id is state + 7 and the background pack id is state + 38. For
                // example state 3 gives theme 10 and pack 41, picks 30 and unloads 29; states 0
                // and 1 pick 29 and unload 30.
                int theme = progress.state + 7;
                sceneRenderer.frameRate = progress.state + 38;
                int modelIndex;
                switch (sceneRenderer.frameRate) {
                    case 38:
                    case 39:
                        modelIndex = 29;
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                        modelIndex = 30;
                        break;
                    default:
                        modelIndex = 61;
                        break;
                }
                // modelIndex only decides which one of packs 29 and 30 to unload; the value 61
                // also unloads 29.
                int otherPack;
                if (modelIndex == 29) otherPack = 30;
                else otherPack = 29;
                manager.unloadObject(otherPack);
                ValueReader scenePack = manager.loadObject(theme, false);
                GameBoard board = ((GameStateManager) TrickState.shared.screen).progress;
                DataTable src = (DataTable) scenePack.valueAt(1);
                // The rider's track references are cleared before the shape arrays are dropped.
                if (board.engine != null) {
                    TrickState rider = board.engine;
                    rider.track = null;
                    rider.trackLength = 0;
                    rider.segmentIndex = 0;
                    rider.previousIndex = 0;
                    rider.currentSegment = null;
                    rider.previousSegment = null;
                }
                if (board.shapes != null) {
                    for (int counter = 0; counter < board.count; counter++) board.shapes[counter] = null;
                }
                board.shapes = null;
                board.offsets = null;
                // The track table starts with the row count; each row gives its shape count, an
                // extra record count and a start areaY, then size plus extra records. Records with
                // bit 0x400 create no shape, so a row must hold exactly size records without that
                // bit.
                int listPos = 1;
                int rows = src.values[0];
                board.count = rows;
                board.offsets = new int[rows];
                board.shapes = new MotionState[rows][];
                for (int counter = 0; counter < rows; counter++) {
                    int size = src.values[listPos++];
                    board.offsets[counter] = size;
                    board.shapes[counter] = new MotionState[size];
                    int interval = size + src.values[listPos++];
                    int index = 0;
                    int areaY = src.values[listPos++];
                    // areaX restarts at 744 for each row and moves only on gap records.
                    int areaX = 744;
                    for (int counter2 = 0; counter2 < interval; counter2++) {
                        int typeCode = src.values[listPos++];
                        int areaWidth = 0;
                        int areaHeight = 0;
                        // When none of bits 0xc02, 0x1000 and 0xc is set, a record carries two
                        // more values (height then width) only if bit 0x40 is set; otherwise one
                        // more value is read and used for both.
                        if ((typeCode & 0xc02) == 0 && (typeCode & 0x1000) == 0 && (typeCode & 0xc) == 0) {
                            if ((typeCode & 0x40) != 0) {
                                areaHeight = src.values[listPos++];
                                areaWidth = src.values[listPos++];
                            }
                        }
                        else areaWidth = areaHeight = src.values[listPos++];
                        // The first matching flag decides the size: 0x200 sets fixed values,
                        // 0x1000 and 0x802 zero the width, and 0xc scales width from height in
                        // 16.16 fixed point through a long. For example height 65536 gives width
                        // 23844.
                        if ((typeCode & 0x200) != 0) {
                            areaWidth = 26810;
                            areaHeight = 17873;
                        }
                        else if ((typeCode & 0x1000) != 0) areaWidth = 0;
                        else if ((typeCode & 0x802) != 0) areaWidth = 0;
                        else if ((typeCode & 0xc) != 0) areaWidth = (int) ((long) areaHeight * 23844 >> 16);
                        else if ((typeCode & 0x40) == 0 && (typeCode & 0x400) != 0) areaHeight = 0;
                        // A gap record moves areaX by its width and uses no shape slot.
                        if ((typeCode & 0x400) != 0) {
                            areaX += areaWidth;
                        }
                        else {
                            board.shapes[counter][index] = new MotionState();
                            board.shapes[counter][index].setState(typeCode, areaY, areaX, areaHeight, areaWidth, true, counter, -1);
                            // Each shape starts where the previous one ends, since areaY advances
                            // by the new shape's offsetX.
                            areaY += board.shapes[counter][index].offsetX;
                            index++;
                        }
                    }
                }
                // An active engine takes its start row and cursor from the two entries after the
                // last row, and the cursor is offset by 18350.
                if (board.engine.active) {
                    board.savedIndex = src.values[listPos];
                    board.cursorOffset = src.values[listPos + 1] + 18350;
                    board.currentIndex = board.savedIndex;
                    board.engine.selectTrack(board.currentIndex, board.cursorOffset);
                }
                // The rider gets the current row's shapes, and active is cleared on the board's
                // engine.
                board.engine.setTrack(board.shapes[board.currentIndex], board.offsets[board.currentIndex]);
                board.engine.active = false;
                int baseY = (Integer) scenePack.valueAt(0);
                sceneRenderer.hud.baseY = baseY;
                // The HUD is built only when it has no owner yet; a later rebuild keeps it and
                // only updates it.
                int count = 0;
                if (sceneRenderer.hud.owner != null) count++;
                if (count == 0) {
                    MoveController hud = sceneRenderer.hud;
                    hud.reader = ((GameStateManager) TrickState.shared.screen).loadObject(27, false);
                    hud.owner = (Container2) hud.reader.valueAt(0);
                    Widget frameArea = hud.owner;
                    hud.setBounds(frameArea.posX, frameArea.posY, frameArea.width, frameArea.height);
                    frameArea.setParent(hud);
                    hud.sprite = (FlippableSprite) hud.reader.valueAt(8);
                    hud.sprite.setParent(hud);
                    hud.timeline = (Group) hud.reader.valueAt(1);
                    // Each of the six tiles pairs painter image 2 to 7 with animator 9 to 14, and
                    // each animator is parented to its tile with parentId 7.
                    for (int counter = 0; counter < 6; counter++) {
                        Painter2 image = (Painter2) hud.reader.valueAt(2 + counter);
                        hud.tiles[counter] = new TileView(hud, image);
                        hud.animators[counter] = (Animator2) hud.reader.valueAt(9 + counter);
                        Keyframe animator = hud.animators[counter];
                        animator.parent = hud.tiles[counter];
                        animator.parentId = 7;
                        animator.dirtyFlag = 0;
                        animator.flags = 0;
                    }
                    // Sixteen frame arrays come from pack entries 15 to 30; baseX is the HUD's
                    // horizontal centre.
                    for (int counter = 0; counter < 16; counter++) hud.stateFrames[counter] = (short[]) hud.reader.valueAt(15 + counter);
                    hud.baseX = (short) (hud.width / 2);
                    hud.update(0, 0);
                    hud.setState(0, 0);
                }
                sceneRenderer.hud.update(0, 0);
                // The render-group table gives a group count and then one size per group. Two mode
                // bits per widget fit sixteen widgets per int, so size 20 needs (40 + 31) >> 5 = 2
                // ints. Groups of size zero get null arrays.
                DataTable src2 = (DataTable) scenePack.valueAt(2);
                int listPos2 = 1;
                short layers = (short) src2.values[0];
                sceneRenderer.groupCount = layers;
                sceneRenderer.groupSizes = new short[layers];
                sceneRenderer.visibilityMasks = new byte[layers][];
                sceneRenderer.elementTypes = new int[layers][];
                sceneRenderer.elements = new Widget[layers][];
                sceneRenderer.groupFlags = new byte[layers][];
                for (int counter = 0; counter < sceneRenderer.groupCount; counter++) {
                    short size = (short) src2.values[listPos2++];
                    sceneRenderer.groupSizes[counter] = size;
                    if (size > 0) {
                        sceneRenderer.visibilityMasks[counter] = new byte[size];
                        sceneRenderer.elementTypes[counter] = new int[size * 2 + 31 >> 5];
                        sceneRenderer.elements[counter] = new Widget[size];
                    }
                    else {
                        sceneRenderer.visibilityMasks[counter] = null;
                        sceneRenderer.elementTypes[counter] = null;
                        sceneRenderer.elements[counter] = null;
                    }
                }
                // The theme pack is unloaded once its three tables have been copied.
                manager.unloadObject(theme);
                sceneRenderer.focus = (Container2) manager.loadObject(sceneRenderer.frameRate, false).valueAt(0);
                Container2 viewport = (Container2) manager.loadObject(36, false).valueAt(3);
                sceneRenderer.cameraTarget = viewport;
                short imageWidth = sceneRenderer.focus.width;
                short imageHeight = sceneRenderer.focus.height;
                // The focus width is split into TrickState.sizes equal columns, and the last
                // column is widened to the right edge. Width 250 with 4 columns gives width 62;
                // the last column starts at 186 and becomes 64 wide.
                int columnWidth = imageWidth / TrickState.sizes;
                for (int counter = 0; counter < TrickState.sizes; counter++) {
                    short[] elem = sceneRenderer.slotRects[counter];
                    short[] rect = TrickState.makeQuad((short) (counter * columnWidth), (short) 0, (short) columnWidth, imageHeight);
                    elem[0] = rect[0];
                    elem[1] = rect[1];
                    elem[2] = rect[2];
                    elem[3] = rect[3];
                }
                sceneRenderer.slotRects[TrickState.sizes - 1][2] = (short) (imageWidth - sceneRenderer.slotRects[TrickState.sizes - 1][0]);
                // Widgets are taken from focus children in order across all groups, so each
                // group's widgets must be consecutive children.
                int lastX = 0;
                for (int counter = 0; counter < sceneRenderer.groupCount; counter++) {
                    short size = sceneRenderer.groupSizes[counter];
                    short flagCount = 0;
                    for (int counter2 = 0; counter2 < size; counter2++) {
                        Widget curr = sceneRenderer.focus.getChild(lastX++);
                        sceneRenderer.visibilityMasks[counter][counter2] = 0;
                        // Bit k of the mask is set when the widget overlaps column k; the byte
                        // holds columns 0 to 7.
                        for (int counter3 = 0; counter3 < TrickState.sizes; counter3++) {
                            if (TrickState.rectsOverlap(
                                    sceneRenderer.slotRects[counter3][0],
                                    sceneRenderer.slotRects[counter3][1],
                                    sceneRenderer.slotRects[counter3][2],
                                    sceneRenderer.slotRects[counter3][3],
                                    curr.posX, curr.posY, curr.width, curr.height)) {
                                sceneRenderer.visibilityMasks[counter][counter2] |= (byte) (1 << counter3);
                            }
                        }
                        // Mode 1 marks a sprite whose size is a whole multiple of its frame, and
                        // mode 3 one that is not. Mode 2 marks a container whose first child is a
                        // sprite, and every other widget keeps mode 0. flagCount counts sprites
                        // and containers.
                        int mode = 0;
                        if (curr instanceof TintedSprite) mode = 0;
                        else if (curr instanceof FlippableSprite) {
                            FlippableSprite sprite = (FlippableSprite) curr;
                            if (sprite.width % sprite.frame.posX == 0 && sprite.height % sprite.frame.posY == 0)
                                mode = 1;
                            else mode = 3;
                            flagCount++;
                        }
                        else if (curr instanceof Container2) {
                            if (((Container2) curr).getChild(0) instanceof FlippableSprite) mode = 2;
                            flagCount++;
                        }
                        // two mode bits per widget, sixteen widgets per int
                        int bitArrayIdx = counter2 >> 4;
                        int bitArrayPos = (counter2 & 0xf) << 1;
                        // The widget's two bits are cleared before the new mode is ORed in. Widget
                        // 18 lands in int 1 at bit 4.
                        sceneRenderer.elementTypes[counter][bitArrayIdx] = ~(3 << bitArrayPos) & sceneRenderer.elementTypes[counter][bitArrayIdx];
                        sceneRenderer.elementTypes[counter][bitArrayIdx] = mode << bitArrayPos | sceneRenderer.elementTypes[counter][bitArrayIdx];
                        sceneRenderer.elements[counter][counter2] = curr;
                    }
                    // groupFlags gets one byte for each counted sprite or container, or null when
                    // there are none.
                    if (flagCount > 0) {
                        sceneRenderer.groupFlags[counter] = new byte[flagCount];
                    }
                    else sceneRenderer.groupFlags[counter] = null;
                    short cellPos = 0;
                    // Each sprite, or the first-child sprite of a container, stores its frame
                    // count across its width, rounded up. Width 100 with frame width 32 gives 3,
                    // and 96 < 100 raises it to 4.
                    for (int counter2 = 0; counter2 < size; counter2++) {
                        Widget curr = sceneRenderer.elements[counter][counter2];
                        if (curr instanceof Container2) curr = ((Container2) curr).getChild(0);
                        if (curr instanceof FlippableSprite) {
                            FlippableSprite sprite = (FlippableSprite) curr;
                            short widths = sprite.frame.posX;
                            short width = sprite.width;
                            int cellCount = width / widths;
                            if (cellCount * widths < width) cellCount++;
                            sceneRenderer.groupFlags[counter][cellPos++] = (byte) cellCount;
                        }
                    }
                }
                // The camera is created last, once HUD, target and focus are set, and every cell's
                // elements are then placed in the renderer.
                sceneRenderer.camera = new CameraController(sceneRenderer.hud, sceneRenderer.cameraTarget, sceneRenderer.focus);
                sceneRenderer.setBounds(viewport.posX, viewport.posY, viewport.width, viewport.height);
                for (int counter = 0; counter < 24; counter++) this.sceneRenderer.setElements(session.cells[counter]);
                count = 0;
                // A non-empty stack with no dialog open means a transition was open before the
                // rebuild; ready is cleared so startTransition does not play its sound again.
                if (session.stackTop == -1) count++;
                // A transition that was open during the rebuild is reopened through
                // popStack.
                if (count == 0) {
                    int phaseCount = 0;
                    if (activePhase != null) phaseCount++;
                    if (phaseCount == 0) {
                        pendingCommand = 0;
                        session.running = false;
                        ready = false;
                        leaveBattle();
                        startTransition(session.popStack());
                    }
                }
                relayout();
                // When progress is not enabled the dialog shown during the rebuild is hidden
                // again.
                if (!((GameStateManager) TrickState.shared.screen).progress.enabled) ((GameStateManager) TrickState.shared.screen).showDialog(false);
                restartPending = false;
                updateCameraHelper();
            }
            int count = 0;
            if (activePhase != null) count++;
            // Whenever no dialog is open, the scene group resumes in this branch.
            if (count == 0) session.sceneGroup.halted = false;
        }
        // Both values are taken before physics runs; the bar code later compares them with the new
        // state to catch a bonus that ended or crossed 250 during this tick.
        boolean wasSlowMotion = session.slowMotion;
        boolean enableButtons = session.bonus >= 250;
        int src = dt;
        // Physics consumes dt in slices: each case uses part of delta and leaves the rest for the
        // next pass. A step that crosses a segment edge or a window end therefore runs in two
        // parts with the state change in between.
        if (!session.sceneGroup.isActive() && !session.paused) {
            TrickState rider = session.engine;
            int delta = dt;
            while (delta > 0 && !rider.active && !rider.board.paused) {
                switch (rider.state) {
                    case 0:
                    case 1: {
                        int auxTimeRemaining = delta;
                        // A positive timer absorbs time first, and any overshoot continues as
                        // motion. Timer 40 with delta 100 leaves timer -60, and the next pass
                        // moves for 60 ms.
                        if (rider.timer > 0) {
                            rider.timer -= auxTimeRemaining;
                            if (rider.timer >= 0) {
                                delta = 0;
                                break;
                            }
                            delta = -rider.timer;
                            break;
                        }
                        // checkMove is the horizontal distance of a full step and checkDistance
                        // the distance to the segment edge; both are compared as positive values.
                        int checkMove = rider.heightFor(delta);
                        int checkDistance = TrickState.distanceToSegment(rider.toScreenX(rider.targetPos), 1, rider.segmentIndex, rider.track, rider.trackLength);
                        if (checkMove < 0) checkMove = -checkMove;
                        // If the step would cross the area edge, the step is shortened to the time
                        // needed to reach the edge. The rest of the time is run after tryNextSegment has
                        // switched areas.
                        if (checkMove > checkDistance) {
                            delta = rider.timeFor(checkDistance);
                            rider.tryNextSegment();
                        }
                        // While mode is non-zero, bonusTimer counts down. On expiry, mode 2 ends
                        // with tryFinish and mode returns to 0; before expiry, speeds are
                        // recomputed and scaled down with the time left.
                        if (rider.mode != 0) {
                            rider.bonusTimer -= delta;
                            if (rider.bonusTimer <= 0) {
                                if (rider.mode == 2) rider.tryFinish(false, false);
                                rider.mode = 0;
                            }
                            else {
                                rider.recomputeSpeed();
                                // Multiplying before dividing keeps integer precision. vertSpeed 1000
                                // with bonusTimer 300 gives 1000 * 300 / 583 = 514.
                                rider.vertSpeed = rider.vertSpeed * rider.bonusTimer / 583;
                                rider.speed = rider.speed * rider.bonusTimer / 583;
                            }
                        }
                        // For an eligible phase the window counts down; if it ends inside this
                        // slice, delta is cut to the time before the end and the rider enters
                        // state 3. windowEnd 20 with delta 50 gives windowEnd -30 and delta 20.
                        if (TrickState.isPhaseEligible(rider.phase)) {
                            rider.windowEnd -= delta;
                            if (rider.windowEnd <= 0) {
                                delta -= -rider.windowEnd;
                                rider.changeState(3);
                            }
                        }
                        // targetPos advances by heightFor and targetTime by distanceFor;
                        // handlePointerDrag gets the old values so it can compare them with the
                        // new position.
                        int oldX = rider.targetPos, oldY = rider.targetTime;
                        rider.targetPos = oldX + rider.heightFor(delta);
                        rider.targetTime = oldY + rider.distanceFor(delta);
                        rider.updateTrack();
                        rider.board.handlePointerDrag(oldX, oldY);
                        rider.elapsed += delta;
                        if (rider.kickTime > 0) rider.kickTime -= delta;
                        rider.decrementCooldown(delta);
                        // The unused part of this pass's time goes back to the loop.
                        delta = auxTimeRemaining - delta;
                        break;
                    }
                    // Airborne step: gravity applies first, then the fall is compared with the gap
                    // to the segment surface at targetPos.
                    case 2: {
                        int auxTimeRemaining = delta;
                        int delta2 = delta;
                        int checkMove = rider.heightFor(delta);
                        int checkDistance = TrickState.distanceToSegment(rider.toScreenX(rider.targetPos), 1, rider.segmentIndex, rider.track, rider.trackLength);
                        if (checkMove < 0) checkMove = -checkMove;
                        if (checkMove > checkDistance) {
                            delta2 = rider.timeFor(checkDistance);
                            rider.tryNextSegment();
                        }
                        rider.applyGravity(delta2);
                        int fall = rider.distanceFor(delta2);
                        int yStep = fall;
                        int yMove = rider.currentSegment.predictPosition(rider.targetPos) - rider.targetTime;
                        // When moving with negative speed would carry the rider past the surface,
                        // the step is clamped to land on it; for a negative gap the time is cut to
                        // speedFor of that gap.
                        if (rider.speed < 0 && fall < yMove) {
                            if (yMove < 0) delta2 = rider.speedFor(yMove);
                            yStep = yMove;
                            rider.elapsed += delta2;
                            rider.checkTimeout();
                            // A landing in phase 0 with counter at or above attempts scores a
                            // release, then branches on segment flags: 0x40 enters phase two, any
                            // of 0x1a00 moves to state 3, and otherwise the rider returns to state
                            // 0 with kickTime 417. Any other landing goes to state 3.
                            if (rider.phase == 0 && rider.counter >= rider.attempts) {
                                int checkResult = rider.state == 3 ? 1 : 0;
                                if (checkResult == 0) {
                                    if (rider.released) {
                                        rider.computeScore();
                                        rider.released = false;
                                    }
                                    if ((rider.currentSegment.flags & 0x40) != 0) {
                                        rider.board.updateHover();
                                        rider.enterPhaseTwo();
                                    }
                                    else if ((rider.currentSegment.flags & 0x1a00) != 0)
                                        rider.changeState(3);
                                    else {
                                        rider.kickTime = 417;
                                        rider.slot = 2;
                                        rider.state = 0;
                                        rider.turn = 0;
                                        if (rider.delay == 1)
                                            rider.tryEnterPhase(rider.delay);
                                        else rider.board.updateHover();
                                    }
                                    rider.delay = 0;
                                    rider.recomputeSpeed();
                                }
                            }
                            else rider.changeState(3);
                            rider.attempts = 0;
                            rider.counter = 0;
                        }
                        else {
                            rider.elapsed += delta2;
                            rider.checkTimeout();
                        }
                        // Position moves only if the landing checks left the rider outside state
                        // 3.
                        int checkResult = rider.state == 3 ? 1 : 0;
                        if (checkResult == 0) {
                            int oldX = rider.targetPos, oldY = rider.targetTime;
                            rider.targetPos = oldX + rider.heightFor(delta2);
                            rider.targetTime = oldY + yStep;
                            rider.updateTrack();
                            rider.board.handlePointerDrag(oldX, oldY);
                        }
                        rider.decrementCooldown(delta2);
                        delta = auxTimeRemaining - delta2;
                        break;
                    }
                    // State 3 first tests whether the rider may walk; on a 0x40 segment where
                    // neither step direction succeeds, walking is off.
                    case 3: {
                        int auxTimeRemaining = delta;
                        int auxAdvanceWalk;
                        if ((rider.currentSegment.flags & 0x40) != 0
                                && !rider.board.tryStep(false)
                                && !rider.board.tryStep(true)) auxAdvanceWalk = 1;
                        else auxAdvanceWalk = 0;
                        // Above the segment base the rider slides: gravity for a positive slope,
                        // else recomputed speed, with the step clamped at the segment edge and the
                        // drop clamped to the surface.
                        if (auxAdvanceWalk == 0 && rider.targetTime > rider.currentSegment.getAbsoluteY()) {
                            int slope = rider.remainingTime();
                            if (slope > 0) rider.applyGravity(delta);
                            else rider.recomputeSpeed();
                            int checkMove = rider.heightFor(delta);
                            int checkDistance = TrickState.distanceToSegment(rider.toScreenX(rider.targetPos), 1, rider.segmentIndex, rider.track, rider.trackLength);
                            if (checkMove < 0) checkMove = -checkMove;
                            if (checkMove >= checkDistance)
                                delta = rider.timeFor(checkDistance);
                            if (slope > 0) {
                                int advanceWalk = rider.distanceFor(delta);
                                int yMove = rider.currentSegment.predictPosition(rider.targetPos) - rider.targetTime;
                                if (advanceWalk <= yMove) {
                                    advanceWalk = yMove;
                                    delta = rider.speedFor(yMove);
                                }
                                rider.targetTime += advanceWalk;
                            }
                            rider.targetPos += rider.heightFor(delta);
                            rider.updateTrack();
                            rider.elapsed += delta;
                            rider.decrementCooldown(delta);
                            delta = auxTimeRemaining - delta;
                            break;
                        }
                        rider.elapsed += delta;
                        // Once stopped, the first pass sets a respawn time 1500 ms ahead; the
                        // rider reappears on a later pass after elapsed reaches it.
                        if (rider.pending == 0) {
                            rider.pending = rider.elapsed + 250 + 1250;
                        }
                        else if (rider.elapsed >= rider.pending) {
                            rider.pending = 0;
                            // The respawn search first checks the segment under the rider in the
                            // row from pickOffset(4, 0).
                            int guide = 0;
                            int offset = 0;
                            int dir = 0;
                            int found = 0;
                            int nextX = rider.targetPos;
                            int cx = rider.pickOffset(4, 0);
                            MotionState[] checkList = rider.board.shapes[cx];
                            MotionState[] hitList = checkList;
                            int checkCount = rider.board.offsets[cx];
                            int hitListSize = checkCount;
                            int segment = TrickState.findSegmentIndex(rider.toScreenX(rider.targetPos), checkList, checkCount);
                            MotionState hit = null;
                            if (segment != -1) {
                                hit = checkList[segment];
                                if (hit.isInRange(rider, 0)) found = 1;
                            }
                            // search sideways and further rows for a free spot
                            while (dir < 30 && found == 0) {
                                dir++;
                                guide += 52429;
                                for (int dirCount = 0; dirCount < 7; dirCount++) {
                                    int directionFlags = TrickState.table[dirCount];
                                    int nextXC = rider.targetPos;
                                    int nextXD = nextXC;
                                    if ((directionFlags & 2) != 0) nextXD = nextXC + guide;
                                    else if ((directionFlags & 1) != 0) nextXD = nextXC - guide;
                                    nextX = nextXD;
                                    cx = rider.pickOffset(TrickState.table[dirCount], dir);
                                    if (cx != -1) {
                                        MotionState[] rowList = rider.board.shapes[cx];
                                        hitList = rowList;
                                        int rowCount = rider.board.offsets[cx];
                                        hitListSize = rowCount;
                                        segment = TrickState.findSegmentIndex(rider.toScreenX(nextXD), rowList, rowCount);
                                        if (segment != -1) {
                                            hit = rowList[segment];
                                            if (hit.isInRange(rider, offset)) {
                                                found = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                offset += 32768;
                            }
                            // With no free spot found, the rider goes back to its start row and
                            // start x; this relies on findSegmentIndex finding a segment there.
                            if (found == 0) {
                                cx = rider.trackSlot;
                                nextX = rider.toScreenX(rider.startPos);
                                MotionState[] rowList = rider.board.shapes[cx];
                                hitList = rowList;
                                hitListSize = rider.board.offsets[cx];
                                segment = TrickState.findSegmentIndex(nextX, rowList, hitListSize);
                                hit = rowList[segment];
                            }
                            // The hit segment becomes the current one, and the board's row follows
                            // it.
                            rider.previousIndex = rider.segmentIndex;
                            rider.segmentIndex = segment;
                            rider.previousSegment = rider.currentSegment;
                            rider.currentSegment = hit;
                            rider.track = hitList;
                            rider.trackLength = hitListSize;
                            rider.board.currentIndex = cx;
                            // The new x is kept inside the segment: closer than 131072 to its
                            // absolute end it moves to end minus 131072, and within 32768 of
                            // originX it moves to originX + 32768. originX 0, end 500000 and x
                            // 10000 give 32768.
                            int origX = nextX;
                            int check1 = nextX - hit.originX;
                            if (hit.getAbsoluteX() - nextX < 131072) {
                                origX = hit.getAbsoluteX() - 131072;
                            }
                            else if (check1 < 32768) {
                                origX = hit.originX + 32768;
                            }
                            rider.targetPos = origX;
                            rider.targetTime = rider.currentSegment.predictPosition(rider.targetPos);
                            // A respawn resets the selected goal: an unsatisfied required goal
                            // drops its unfinished items, and an enabled goal is marked ended for
                            // a known trigger and blocked otherwise.
                            CommandGroup goal = rider.board.getSelectedCell();
                            if (goal != null) {
                                if (goal.required && !goal.satisfied) {
                                    goal.pending = false;
                                    goal.clearUnfinished();
                                }
                                if (goal.enabled) {
                                    goal.pending = false;
                                    goal.satisfied = false;
                                    if (TrickState.isKnownCode(goal.trigger)) goal.ended = true;
                                    else goal.blocked = true;
                                }
                            }
                            // The rider restarts in state 4 with zero speeds and timings
                            // recomputed.
                            rider.setMode(0);
                            rider.state = 4;
                            rider.turn = 0;
                            rider.clearCounters();
                            rider.computeTiming();
                            rider.remaining = 0;
                            rider.phase = 0;
                            rider.substate = -1;
                            rider.vertSpeed = 0;
                            rider.speed = 0;
                        }
                        rider.decrementCooldown(delta);
                        delta = 0;
                        break;
                    }
                    case 4:
                        rider.elapsed += delta;
                        delta = 0;
                        break;
                    default:
                        break;
                }
                // After each pass the segment is committed once the streak is positive, phase is
                // 0, state is 0 or 4 and elapsed has reached score.
                if (rider.streak > 0 && rider.phase == 0
                        && (rider.state == 0 || rider.state == 4)
                        && rider.elapsed >= rider.score
                ) rider.commitSegment();
            }
            // In slow motion scrollPos falls by the full dt and the bonus drains in proportion.
            // Key 17 at bonus 250 sets scrollPos 3500, and after 1750 ms the bonus is 250 * 1750 /
            // 3500 = 125. Below zero the bonus is zeroed and action 21 is applied.
            if (session.slowMotion) {
                session.scrollPos -= src;
                if (session.scrollPos < 0) {
                    session.bonus = 0;
                    session.resetTurn();
                    session.applyAction(null, 0, 0, 21, -1);
                }
                else session.bonus = session.pendingRotation * session.scrollPos / session.bufferLen;
            }
            // delayTicks counts down only in session phase 2, at half rate during slow motion.
            if (session.delayTicks > 0 && session.phase == 2) {
                if (session.slowMotion) session.delayTicks -= src / 2;
                else session.delayTicks -= src;
            }
            // Goals whose first item has code 25 count down timeLimit; on expiry the session is
            // flagged and the limit restarts at 7000.
            CommandGroup goal = session.getSelectedCell();
            if (goal != null && goal.firstItemIs(25)) {
                session.timeLimit -= src;
                if (session.timeLimit < 0) {
                    session.flagged = true;
                    if (session.flagged) session.timeLimit = 7000;
                }
            }
        }
        int points = player.lastScore2;
        int trick = player.lastPhase;
        int trickPoints = player.pendingScore;
        int level = player.totalBonus;
        // A level change starts six toggles 300 ms apart, so the label blinks and ends visible.
        if (bannerTimer > 0) {
            bannerCountdown -= dt;
            if (bannerCountdown <= 0) {
                levelLabel.setVisible(!levelLabel.visible);
                bannerTimer--;
                if (bannerTimer > 0) bannerCountdown = 300;
            }
        } else if (level != lastLevel) {
            lastLevel = level;
            bannerCountdown = 300;
            bannerTimer = 6;
            levelLabel.setText(new BinaryValue(lastLevel));
            levelLabel.setVisible(true);
        }
        // The money banner starts when the player enters state 3 and makes five toggles 300 ms
        // apart, ending hidden; then bannerActive clears and pauseTimer holds 3000.
        if (flashCount > 0) {
            blinkTimer -= dt;
            if (blinkTimer <= 0) {
                moneyLabel.setVisible(!moneyLabel.visible);
                flashCount--;
                if (flashCount > 0) blinkTimer = 300;
                else bannerActive = false;
            }
        } else if (!bannerActive && player.state == 3) {
            bannerActive = true;
            blinkTimer = 300;
            flashCount = 5;
            moneyLabel.setText(bonusIcon);
            moneyLabel.setVisible(true);
            pauseTimer = 3000;
        } else {
            // When pauseTimer runs out one text is picked in order: a pending score, then a trick
            // streak, then goal progress, then the level name. Each shown text keeps the label for
            // 3000 ms.
            pauseTimer -= dt;
            if (pauseTimer <= 0) {
                if (points > 0) {
                    int combo = player.lastScore;
                    // The total is points times combo, capped at 999999. Points 120 with combo 5
                    // shows 600. The counters are zeroed so this score is shown once.
                    int total = points * combo;
                    if (total > 999999) total = 999999;
                    player.lastScore2 = 0;
                    player.lastScore = 0;
                    player.lastPhase = 0;
                    moneyLabel.setText(new BinaryValue(new BinaryValue(combo).concat(priceFactor.concat(
                            new BinaryValue(total).data).data)));
                    moneyLabel.setVisible(true);
                    pauseTimer = 3000;
                    // The award chance is 20 percent up to combo 2, 100 percent from 16, and
                    // linear in between. Combo 9 gives 7 * 80 / 14 + 20 = 60.
                    if (combo >= comboThresholds.values[0]) {
                        int award = -1;
                        int chance;
                        if (combo <= 2) chance = 20;
                        else if (combo >= 16) chance = 100;
                        else chance = (combo - 2) * 80 / 14 + 20;
                        if (TrickState.randomShort((short) 1, (short) 100) <= chance) {
                            // When the roll succeeds, the loop finds the highest award index whose
                            // threshold combo reaches; after a failed roll award stays -1 and no
                            // message is shown.
                            for (award = 5; award >= 0 && combo < comboThresholds.values[award]; award--) {}
                        }
                        if (award >= 0) {
                            BinaryValue awardText = new BinaryValue(levelScores[award]);
                            BinaryValue comboText = new BinaryValue(combo);
                            comboText.append(new BinaryValue(levelScores[6]).data);
                            showMessage(0, awardText, comboText);
                        }
                    }
                } else if (player.streak > 0 && trick != 0) {
                    // The trick text reads trick name, a space, the points, " X" and the streak
                    // count; nothing is shown while the phase score is not positive, and the check
                    // repeats on the next tick.
                    if (player.getPhaseScore(trick, 0) > 0) {
                        moneyLabel.setText(new BinaryValue(sharedTexts[trick].concat(blankText.data).concat(
                                new BinaryValue(trickPoints).data).concat(this.hintText.data).concat(
                                new BinaryValue(player.streak).data)));
                        moneyLabel.setVisible(true);
                        pauseTimer = 3000;
                    }
                } else {
                    CommandGroup goal = session.getSelectedCell();
                    // Goal progress is shown for codes 3, 23 and 24, and for codes 6, 7, 17 and 25
                    // only in groups with more than one item.
                    if (goal != null && (goal.firstItemIs(3)
                            || goal.firstItemIs(23)
                            || goal.firstItemIs(24)
                            || goal.itemCount > 1 && (goal.firstItemIs(6)
                            || goal.firstItemIs(7)
                            || goal.firstItemIs(17)
                            || goal.firstItemIs(25)))) {
                        goal = session.getSelectedCell();
                        int amount;
                        // The first number is the counter for codes 3 and 23 and the counter's
                        // set-bit count for 24. For the others it is the satisfied item count, so
                        // counter 0b1011 on a code 24 goal shows 3.
                        if (!goal.firstItemIs(3) && !goal.firstItemIs(23)) {
                            if (goal.firstItemIs(24)) amount = TrickState.countBits(goal.counter);
                            else if (!goal.firstItemIs(6) && !goal.firstItemIs(7) && !goal.firstItemIs(17) && !goal.firstItemIs(25)) amount = 0;
                            else amount = goal.countSatisfied();
                        } else amount = goal.counter;
                        BinaryValue countText = new BinaryValue(amount).concat(multiplier.data);
                        goal = session.getSelectedCell();
                        // The second number is the first item's index for codes 3, 23 and 24, and
                        // the item count for 6, 7, 17 and 25.
                        if (!goal.firstItemIs(3) && !goal.firstItemIs(23) && !goal.firstItemIs(24)) {
                            if (!goal.firstItemIs(6) && !goal.firstItemIs(7) && !goal.firstItemIs(17) && !goal.firstItemIs(25)) amount = 0;
                            else amount = goal.itemCount;
                        } else amount = goal.items[0].index;
                        BinaryValue text = new BinaryValue(countText.concat(new BinaryValue(amount).data));
                        goal = session.getSelectedCell();
                        // The suffix depends on the first item: bonusText for code 3, valueText
                        // for code 6 and scoreFactor for the rest.
                        if (goal.firstItemIs(3)) text.concat(bonusText.data);
                        else if (goal.firstItemIs(6)) text.concat(this.valueText.data);
                        else text.concat(scoreFactor.data);
                        Animator label = moneyLabel;
                        label.setText(text);
                        label.setVisible(true);
                        pauseTimer = 3000;
                    } else {
                        // levelNames has 11 entries, so session.state must be 0 to 10 here.
                        moneyLabel.setText(levelNames[session.state]);
                        moneyLabel.setVisible(true);
                        pauseTimer = 3000;
                    }
                }
            }
        }
        if (!session.sceneGroup.isActive()) {
            // The press bar is held at 0 in slow motion. Otherwise it restarts from 0 when the
            // bonus crossed 250 during this tick or is at 500 or more, and while the bonus is
            // under 500 it is stopped at 998.
            barUpdate: {
                if (session.slowMotion) {
                    if (pressBar.position != 0) {
                        pressBar.halted = false;
                        pressBar.position = 0;
                        pressBar.onTick(0, 0);
                        pressBar.halted = true;
                    }
                } else if (pressBar.isActive()) {
                    if (!enableButtons) {
                        if (session.bonus >= 250) {
                            pressBar.halted = false;
                            pressBar.position = 0;
                            pressBar.onTick(0, 0);
                            break barUpdate;
                        }
                    }
                    if (session.bonus >= 500) {
                        pressBar.halted = false;
                        pressBar.position = 0;
                        pressBar.onTick(0, 0);
                    }
                } else {
                    pressBar.onTick(t, dt);
                    if (session.bonus < 500 && pressBar.position >= 998) {
                        pressBar.position = 998;
                        pressBar.onTick(0, 0);
                        pressBar.halted = true;
                    }
                }
            }
            // The score bar is 200 wide at the full bonus of 500; bonus 250 gives 100.
            short barWidth = (short) (session.bonus * 200 / 500);
            if (scoreBar.width != barWidth)
                scoreBar.setSize(barWidth, scoreBar.height);
            // The bar state (mode) cycles 1 (secondBar opening up to 500) to 2 (bonusBar running) to 3
            // (secondBar running back to 0 after hideBars reverses it) to 0 (idle).
            int barState = session.mode;
            // Bar state 1 runs secondBar up to 500, then shows the bars and restarts the gauge;
            // state 3 runs it back to 0 and clears it.
            if (barState == 1) {
                secondBar.onTick(t, dt);
                if (secondBar.position >= 500) {
                    showBars();
                    resetGauge();
                    session.mode = 2;
                }
                this.sceneRenderer.invalidate();
            }
            else if (barState == 3) {
                secondBar.onTick(t, dt);
                if (secondBar.position <= 0) {
                    clearBar();
                    session.mode = 0;
                }
                this.sceneRenderer.invalidate();
            }
            else if (barState == 2) bonusBar.onTick(t, dt);
        }
        // wasSlowMotion was taken before the physics step, so this catches a bonus that ended during
        // this tick and starts the closing phase.
        if (wasSlowMotion && !session.slowMotion) {
            // The gauge is stopped at its current frame before the bars run back.
            bonusBar.halted = false;
            bonusBar.onTick(0, 0);
            bonusBar.halted = true;
            hideBars();
            session.mode = 3;
        }
        // Goal checks need an inactive player, a camera, a selected column, a stopped scene group
        // and no dialog.
        if (!player.active && this.sceneRenderer.camera != null && session.selectedColumn >= 0 && !session.sceneGroup.isActive()) {
            int count = 0;
            if (activePhase != null) count++;
            if (count == 0) {
                CommandGroup goal = session.getSelectedCell();
                if (goal.accumulator > 0) {
                    updateClock(false);
                }
                // refreshPending recomputes timing, hides both panels, halts the scene group and
                // restarts timerBar from 0; onTick then runs timerBar toward the warning at 100.
                if (session.refreshPending) {
                    session.refreshPending = false;
                    session.engine.computeTiming();
                    SceneRenderer renderer = this.sceneRenderer;
                    renderer.topPanel.setVisible(false);
                    renderer.bottomPanel.setVisible(false);
                    session.sceneGroup.halted = true;
                    timerBar.halted = false;
                    timerBar.position = 0;
                    timerBar.onTick(0, 0);
                }
                // A flagged session shows, with priority 2, the hint for the first item not yet
                // pressed.
                if (session.flagged) {
                    GameBoard board = session;
                    board.flagged = false;
                    if (board.flagged) board.timeLimit = 7000;
                    CommandGroup hintGroup = session.getSelectedCell();
                    if (hintGroup != null) {
                        int size = hintGroup.itemCount;
                        for (int check = 0; check < size; check++) {
                            InputState item = hintGroup.items[check];
                            if (!item.pressed) {
                                showMessage(2, sharedTexts[item.stateCode], null);
                                break;
                            }
                        }
                    }
                }
                if (!session.sceneGroup.isActive()) {
                    // A busy cell ends the attempt through transition 5; a finished cell goes on
                    // to the completion check below.
                    if (session.isCellBusy()) {
                        resetBars();
                        player.resetAndClear();
                        player.tryFinish(true, false);
                        player.bestIndex = -1;
                        startTransition(5);
                    } else if (session.isSelectedDone()) {
                        // Optional hints apply only to an unknown trigger whose first item has one
                        // of codes 13, 14, 17, 18, 19, 20 or 22.
                        boolean optHints;
                        if (TrickState.isKnownCode(goal.trigger)) optHints = false;
                        else if (!goal.firstItemIs(14)
                                && !goal.firstItemIs(13)
                                && !goal.firstItemIs(22)
                                && !goal.firstItemIs(17)
                                && !goal.firstItemIs(18)
                                && !goal.firstItemIs(19)
                                && !goal.firstItemIs(20)
                        ) optHints = false;
                        else optHints = true;
                        // With hints, the first pass sets a wait of 1200 ms; at t 5000 the goal
                        // may finish from t 6200. Without hints hoverTimer stays 0, so the check
                        // passes at once.
                        if (optHints && hoverTimer == 0) {
                            hoverTimer = t + 1200;
                        } else if (hoverTimer <= t
                                && (TrickState.isKnownCode(goal.trigger)
                                || player.isIdleOrDone() && player.phase == 0)
                        ) {
                            session.isDone = true;
                            // Finishing takes two passes. The first stops the player, shows the
                            // prompt and sets hoverActive; a later pass clears it and starts
                            // transition 6.
                            if (session.hoverActive) {
                                session.hoverActive = false;
                                session.resetTurn();
                                resetBars();
                                player.bestIndex = -1;
                                hoverTimer = 0;
                                showMenuPrompt(false);
                                session.locked = true;
                                startTransition(6);
                            }
                            else {
                                int poseCount = 0;
                                // The first pass is skipped while the HUD is in state 14.
                                if (this.sceneRenderer.hud.state == 14) poseCount++;
                                if (poseCount == 0) {
                                    player.resetAndClear();
                                    session.hoverActive = true;
                                    session.refreshPending = true;
                                    showMenuPrompt(true);
                                }
                            }
                        }
                    }
                }
                // A cell marked as changed is redrawn once and cleared, and the selected cell is
                // redrawn on every such tick.
                CommandGroup changed = session.selected;
                if (changed != null) {
                    session.selected = null;
                    this.sceneRenderer.setElements(changed);
                }
                if (goal != null) {
                    this.sceneRenderer.setElements(goal);
                }
            }
        }
        if (!player.active && this.sceneRenderer.camera != null && session.selectedColumn >= 0 && !session.sceneGroup.isActive()) {
            int count = 0;
            if (activePhase != null) count++;
            if (count == 0) {
                // A set bestIndex shows the end prompt, except in slow motion, and is consumed;
                // the dirty flag clears the bars and prompt on a later tick.
                if (player.bestIndex != -1) {
                    if (!session.slowMotion) {
                        session.dirty = true;
                        session.refreshPending = true;
                        showEndPrompt(true);
                    }
                    player.bestIndex = -1;
                } else if (session.dirty) {
                    session.dirty = false;
                    resetBars();
                    showEndPrompt(false);
                }
            }
        }
        if (!timerBar.isActive()) {
            timerBar.onTick(t, dt);
            // At 100 the warning starts if alertBar.isActive() is true; at 250 the bar is stopped
            // there.
            if (timerBar.position >= 100) {
                if (alertBar.isActive()) beginWarning();
                if (timerBar.position >= 250) {
                    timerBar.halted = false;
                    timerBar.position = 250;
                    timerBar.onTick(0, 0);
                    timerBar.halted = true;
                }
            }
        }
        if (!alertBar.isActive()) {
            alertBar.onTick(t, dt);
            // At 2000 the caution step halts alertBar and shows the left button again.
            if (alertBar.position >= 2000) beginCaution();
        }
        if (pendingPriority != -1 && !subDialog.isActive()) {
            subDialog.onTick(t, dt);
            // A message ends at position 2100, the same frame clearMessage jumps to.
            if (subDialog.position >= 2100) clearMessage();
        }
        // A confirm key keeps firing each tick while player.remaining is not positive, until
        // onPause resets pendingAction2.
        if (pendingAction2 != 0) {
            switch (pendingAction2) {
                case 1: {
                    int count = 0;
                    if (player.remaining > 0) count++;
                    if (count == 0) handleConfirm(true);
                    break;
                }
                case 2: {
                    int count = 0;
                    if (player.remaining > 0) count++;
                    if (count == 0) handleConfirm(false);
                    break;
                }
                default:
                    break;
            }
        }
        this.sceneRenderer.onTick(t, dt);
        if (player.state == 3) {
            // The vibration fires once on entry to state 3 when enabled; musicStarted clears when
            // the state is left.
            if (!musicStarted && TrickState.getVibrationHelper().enabled) ((GameStateManager) TrickState.shared.screen).sounds.vibrateFor(1000);
            musicStarted = true;
        }
        else musicStarted = false;
        // An active player arms restartPending, so a later tick rebuilds the scene and shows the
        // dialog.
        if (player.active) {
            restartPending = true;
            ((GameStateManager) TrickState.shared.screen).showDialog(true);
        }
        if (((GameStateManager) TrickState.shared.screen).progress.selectedColumn >= 0) {
            if (((GameStateManager) TrickState.shared.screen).progress.running) return;
            if (activePhase != null) return;
            // Session phase 1 picks view 2. Otherwise player state 2 picks 3, an inactive player
            // in state 0 or 1 picks 1, state 4 picks 0, and anything else keeps 4.
            int pos = 4;
            if (session.phase == 1) pos = 2;
            else {
                int state = player.state;
                if (state == 2) pos = 3;
                else if (state != 0 && state != 1 || player.active) {
                    if (state == 4) pos = 0;
                }
                else pos = 1;
            }
            if (pos != viewIndex) {
                viewIndex = pos;
                setLeftLabel(viewImages[viewIndex]);
            }
        }
    }

    /**
     * Handles a key only with no dialog open, the scene group inactive, player mode 0 and a camera
     * present. Each code maps to one player or session action.
     */
    public final void onKey(int keyCode) {
        int count = 0;
        if (activePhase != null) count++;
        if (count == 0 && !session.sceneGroup.isActive() && player.mode == 0) {
            count = 0;
            if (sceneRenderer.camera != null) count++;
            if (count == 0) return;
            count = 0;
            if (session.selectedColumn >= 0) count++;
            if (count == 0 && waitTicks < 0 && (keyCode != 23 || keyCode != 6)) return;
            // While paused2 is set keys are ignored; onTick clears it on the play branch.
            if (((GameStateManager) TrickState.shared.screen).paused2) return;
            switch (keyCode) {
                case 1:
                    // The key code is stored so onTick keeps repeating the confirm while the
                    // player has nothing remaining.
                    handleConfirm(true);
                    pendingAction2 = keyCode;
                    return;
                case 2:
                    handleConfirm(false);
                    pendingAction2 = keyCode;
                    return;
                case 3:
                    handleMove(-1);
                    return;
                case 4:
                    handleMove(1);
                    return;
                case 7:
                    // Key 7 finishes the turn only in player state 0.
                    if (player.state == 0) {
                        player.tryFinish(false, false);
                        return;
                    }
                    break;
                case 8:
                    return;
                case 12:
                case 24: {
                    // Keys 12 and 24 first stop whatever is playing on sound channel 0.
                    if (((GameStateManager) TrickState.shared.screen).sounds.channels[0].clip != null) ((GameStateManager) TrickState.shared.screen).sounds.stopChannel(0);
                    switch (player.state) {
                        case 0:
                        case 1: {
                            // In states 0 and 1 the key is ignored while a mode 2 bonus is
                            // running. Otherwise the current segment is finished for phases 1 to
                            // 5, the player enters state 2 with speed maxY in slow motion or
                            // 287638 otherwise, and action 0 is applied.
                            if (player.bonusTimer > 0 && player.mode == 2) return;
                            player.slot = 1;
                            int trickCount = 0;
                            if (player.phase == 1) trickCount++;
                            if (trickCount == 0) {
                                int trick = player.phase;
                                if (trick >= 2 && trick <= 5) player.finishSegment(player.currentSegment, true);
                            }
                            else player.finishSegment(player.currentSegment, true);
                            player.state = 2;
                            if (player.board.slowMotion) player.speed = player.maxY;
                            else player.speed = 287638;
                            GameBoard board = player.board;
                            board.applyAction(null, 0, 0, 0, -1);
                            board.actionTaken = true;
                            return;
                        }
                        case 2:
                            // In state 2 a release-ready player gets delay 3; otherwise a player
                            // who cannot jump enters phase 6.
                            if (player.isReadyToRelease()) {
                                player.delay = 3;
                                return;
                            }
                            if (!player.isJumpable()) player.tryEnterPhase(6);
                            break;
                        case 4:
                            player.endTurn(1);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                case 14:
                    return;
                case 17: {
                    count = 0;
                    if (player.state == 3) count++;
                    // Slow motion starts only outside state 3, when not already running and with
                    // bonus at least 250. Bonus 300 gives scrollPos 4200 ms, and the full 500
                    // gives 7000.
                    if (count == 0 && !session.slowMotion && session.bonus >= 250) {
                        GameBoard board = session;
                        board.applyAction(null, 0, 0, 20, -1);
                        board.scrollPos = board.bonus * 7000 / 500;
                        board.bufferLen = board.scrollPos;
                        board.pendingRotation = board.bonus;
                        // Scene scale, vertical speed and speed are halved, while segment length
                        // and both windows are doubled.
                        board.sceneGroup.setScale(board.sceneGroup.getScale() / 2);
                        board.slowMotion = true;
                        TrickState rider = board.engine;
                        rider.gravity = rider.getInitialY();
                        rider.vertSpeed /= 2;
                        rider.speed /= 2;
                        rider.segmentLength *= 2;
                        rider.windowEnd *= 2;
                        rider.windowSize *= 2;
                        // secondBar starts from 0 at scale 65536 and bar state 1, so onTick opens
                        // it toward 500 and then shows the bars.
                        barLayer.setVisible(false);
                        secondBar.halted = false;
                        secondBar.position = 0;
                        secondBar.setScale(65536);
                        secondBar.onTick(0, 0);
                        session.mode = 1;
                    }
                    break;
                }
                case 18:
                    // Key 18 outside slow motion opens transition 9 when a column is selected, or
                    // else transition 1, starting at the current row.
                    if (!session.slowMotion) {
                        GameBoard board = session;
                        board.stepCounter = board.row;
                        if (board.selectedColumn >= 0) {
                            startTransition(9);
                            return;
                        }
                        startTransition(1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Links session to manager.progress and player to its engine. restartPending makes the first
     * tick build the scene, and ready lets the first transition play its sound.
     */
    public BattleScreen(GameStateManager manager) {
        super(manager, (byte) 0, 36);
        session = manager.progress;
        player = session.engine;
        restartPending = true;
        pendingAction2 = 0;
        viewIndex = 4;
        pendingPriority = -1;
        canOpenMenu = true;
        ready = true;
        blankText = new BinaryValue();
        hintText = new BinaryValue();
        // The single space and the " X" text are joined into the trick streak banner.
        blankText.set(TrickState.encodeString(" "));
        hintText.set(TrickState.encodeString(" X"));
        for (int counter = 0; counter < viewImages.length; counter++) viewImages[counter] = null;
        session.inputLocked = false;
        sceneRenderer = new SceneRenderer(this);
    }

    /**
     * The renderer is released on hide and the field dropped.
     */
    public final void hide() {
        super.hide();
        sceneRenderer.release();
        sceneRenderer = null;
    }

    /**
     * Outside a dialog, a pause stops the repeated confirm and allows handleConfirm's menu branch
     * again.
     */
    public final void onPause() {
        if (activePhase != null) return;
        pendingAction2 = 0;
        canOpenMenu = true;
    }

    /**
     * Draws nothing while the player is active or no camera exists. Otherwise the scene is drawn
     * first; in bar state 0 with no message and no countdown goal, a clip that matches the
     * renderer bounds exactly paints only timerDisplay over it.
     */
    public final void paint(Painter painter) {
        ((ScreenPainter) painter).graphics.setClip(painter.clipX, painter.clipY, painter.clipW, painter.clipH);
        if (!player.active) {
            int count = 0;
            if (sceneRenderer.camera != null) count++;
            if (count != 0) {
                sceneRenderer.paint(painter);
                CommandGroup goal = session.getSelectedCell();
                if (session.mode == 0 && pendingPriority == -1) {
                    if (goal != null) {
                        int countdown = 0;
                        if (goal.accumulator > 0) countdown++;
                        if (countdown != 0) {
                            super.paint(painter);
                            return;
                        }
                    }
                    short rectX = sceneRenderer.posX;
                    short rectY = sceneRenderer.posY;
                    short rectWidth = sceneRenderer.width;
                    short rectHeight = sceneRenderer.height;
                    short clipX = painter.getClipX();
                    short clipY = painter.getClipY();
                    short clipWidth = painter.clipW;
                    short clipHeight = painter.clipH;
                    if (clipX == rectX && clipY == rectY && clipWidth == rectWidth && clipHeight == rectHeight) {
                        timerDisplay.paint(painter);
                        return;
                    }
                }
                super.paint(painter);
                return;
            }
        }
    }

    /**
     * The cell height of the selected cell, at index row * 4 + column, becomes the session state;
     * row 1 with column 2 uses cell 6.
     */
    public final void resetCursor() {
        session.finishCell();
        int offset = session.row * 4;
        offset = session.getCellHeight(session.selectedColumn + offset);
        session.setState(offset);
    }

    /**
     * Consumes resetRequested once: scores, counters, message and bars are cleared, and a new
     * camera is built from the same HUD, target and focus.
     */
    private void updateCameraHelper() {
        if (session.resetRequested) {
            session.resetRequested = false;
            session.hoverActive = false;
            session.dirty = false;
            session.engine.clearCounters();
            TrickState rider = session.engine;
            rider.lastScore2 = 0;
            rider.lastScore = 0;
            clearMessage();
            resetBars();
            sceneRenderer.camera = null;
            sceneRenderer.camera = new CameraController(sceneRenderer.hud, sceneRenderer.cameraTarget, sceneRenderer.focus);
        }
    }

    /**
     * Running warning then caution leaves alertBar halted at 2000 and the timeline resumed;
     * the bar state returns to idle.
     */
    private void resetBars() {
        beginWarning();
        beginCaution();
        // hideBars starts secondBar running back, and clearBar then puts it at 0 and halts it, so
        // the bars end hidden and stopped.
        hideBars();
        clearBar();
        session.mode = 0;
        sceneRenderer.invalidate();
    }

    /**
     * Closes the open dialog and does nothing when none is open. Focus returns to this screen if
     * it was inside the dialog target, the dialog's views are detached, the clock is redrawn for
     * countdown goals and the scene group resumes.
     */
    public final void leaveBattle() {
        if (activePhase == null) {
            return;
        }
        if (activePhase.target.hasAncestor(TrickState.shared.screen.focus)) {
            TrickState.shared.screen.setFocus((Widget) this);
        }
        pauseTimer = 0;
        viewIndex = 5;
        if (activePhase == null) {
            int pos = 4;
            if (session.phase == 1) pos = 2;
            else {
                int state = player.state;
                if (state == 2) pos = 3;
                else if (state != 0 && state != 1 || player.active) {
                    if (state == 4) pos = 0;
                }
                else pos = 1;
            }
            if (pos != viewIndex) {
                viewIndex = pos;
                setLeftLabel(viewImages[viewIndex]);
            }
        }
        setFocus(0);
        setRightLabel((BinaryValue) items.valueAt(7));
        setSoftKeys(4);
        frameSprite.setVisible(false);
        CommandHandler handler = activePhase;
        if (handler.view != null) handler.view.setParent((Container2) null);
        if (handler.activeView != null) handler.activeView.setParent((Container2) null);
        if (handler.pauseView != null) handler.pauseView.setParent((Container2) null);
        activePhase.setParent((Container2) null);
        activePhase = null;
        // heldKey is cleared when a dialog closes, as startTransition does when one opens.
        TrickState.shared.screen.heldKey = 0;
        CommandGroup goal = session.getSelectedCell();
        if (goal != null && goal.accumulator > 0) updateClock(true);
        session.sceneGroup.halted = false;
    }

    /**
     * Opens a CommandHandler dialog for action and pushes the action onto session.stack. The
     * opening sound plays only with an empty stack and ready set, so stacked dialogs play none
     * until endTransition. Labels, slot visibility and content all follow the handler's kind.
     */
    public final void startTransition(int action) {
        session.isDone = false;
        GameBoard board = session;
        board.sceneGroup.halted = true;
        // The sound mode is 2 for action 5, 1 for action 6 and 3 for every other action.
        int mode;
        switch (action) {
            case 5:
                mode = 2;
                break;
            case 6:
                mode = 1;
                break;
            default:
                mode = 3;
                break;
        }
        if (board.stackTop == -1 && ready) {
            if (((GameStateManager) TrickState.shared.screen).sounds.play(mode, false)) lastSelectedSlot = mode;
            ready = false;
        }
        // Actions 5 and 6 open at the current row; action 0 on a locked row is replaced by action
        // 1.
        if (action == 5 || action == 6) board.stepCounter = board.row;
        if (action == 0 && board.buttons[board.row].locked) action = 1;
        int[] matches = board.stack;
        // stackTop is -1 when empty, so the first entry goes to slot 0.
        int pos = board.stackTop + 1;
        board.stackTop = pos;
        matches[pos] = action;
        activePhase = new CommandHandler(action, this);
        activePhase.setParent(this);
        CommandHandler handler = activePhase;
        int kind = handler.kind;
        ValueReader pack = ((GameStateManager) TrickState.shared.screen).loadObject(36, true);
        handler.view = (Container2) pack.valueAt(11);
        Container2 pauseParent = (Container2) pack.valueAt(6);
        handler.pauseView = (Container2) pack.valueAt(12);
        handler.view.setParent(handler);
        handler.pauseView.setParent(pauseParent);
        GameBoard battle = ((GameStateManager) TrickState.shared.screen).progress;
        SlotTable content = battle.buttons[battle.stepCounter];
        int slot = content.activeIndex;
        NodePair display = battle.slots[slot];
        int subslot = battle.selectedColumn;
        // Only the slot named by the current step's button shows its sprite, and no slot shows for
        // kind 4.
        for (int counter = 0; counter < 4; counter++) {
            Widget node = battle.slots[counter].primary;
            boolean visible;
            if (counter == slot && kind != 4) visible = true;
            else visible = false;
            node.setVisible(visible);
        }
        Animator primary = (Animator) pack.valueAt(17);
        Animator secondary = (Animator) pack.valueAt(18);
        BinaryValue termLabel = display.secondary;
        if (kind == 4) {
            primary.setText((BinaryValue) pack.valueAt(41));
            secondary.setText(TrickState.encodeString(""));
        }
        else {
            primary.setText(termLabel);
            if (kind == 9) secondary.setText(content.cache[subslot]);
            else if (kind == 3) secondary.setText(content.cache[battle.lastHit]);
            else secondary.setText(content.last);
        }
        BinaryValue leftLabel;
        // Kinds 1, 2 and 4 use left label 34, kinds 0, 6 and 7 use 33, and the rest use 36.
        if (kind != 1 && kind != 2 && kind != 4) {
            if (kind != 6 && kind != 7 && kind != 0) leftLabel = (BinaryValue) pack.valueAt(36);
            else leftLabel = (BinaryValue) pack.valueAt(33);
        }
        else leftLabel = (BinaryValue) pack.valueAt(34);
        BinaryValue rightLabel;
        int softKeys;
        // An inactive handler gets right label 35 with soft keys 1, an active one label 7 with
        // soft keys 4.
        if (!handler.isActive()) {
            rightLabel = (BinaryValue) pack.valueAt(35);
            softKeys = 1;
        }
        else {
            rightLabel = (BinaryValue) pack.valueAt(7);
            softKeys = 4;
        }
        switch (kind) {
            case 0:
                handler.setupOptions(content.pending, rightLabel, softKeys, leftLabel, 59);
                break;
            case 1:
            case 2: {
                handler.activeView = (Container2) pack.valueAt(14);
                handler.activeView.setParent(handler.view);
                handler.target = handler.activeView.getChild(0);
                // The selected column is preselected when the dialog opens on the current row;
                // otherwise the first unfilled column is, so with columns 0 and 1 filled it is
                // column 2.
                if (battle.selectedColumn >= 0 && battle.stepCounter == battle.row) ((Container) handler.target).select(battle.selectedColumn, false);
                else {
                    int ctr;
                    for (ctr = 0; ctr < 4 && battle.isCellFilled(battle.stepCounter, ctr); ctr++) {}
                    ((Container) handler.target).select(ctr, false);
                }
                handler.cursorSprite = (Widget) pack.valueAt(20);
                TextRenderer lastFont = null;
                ValueReader iconPack = ((GameStateManager) TrickState.shared.screen).loadObject(3, true);
                int ctr;
                for (ctr = 0; ctr < 4; ctr++) {
                    ((Animator) pack.valueAt(25 + ctr)).setText(content.cache[ctr]);
                    handler.updateSlot(ctr);
                    TextRenderer font = (TextRenderer) iconPack.valueAt(0);
                    lastFont = font;
                    ((Animator) ((Container) handler.target).getItem(ctr).getChild(0)).setFont(font);
                }
                ((Animator) ((Container) handler.target).getItem(ctr).getChild(0)).setFont(lastFont);
                handler.level.setSoftKeys(softKeys);
                handler.level.setRightLabel(rightLabel);
                handler.level.setFocus(14);
                handler.level.setLeftLabel(leftLabel);
                break;
            }
            case 3:
                handler.setupOptions(content.slots[battle.lastHit], rightLabel, softKeys, leftLabel, 69);
                break;
            case 4: {
                handler.activeView = (Container2) pack.valueAt(15);
                handler.cursorSprite = (Widget) pack.valueAt(21);
                handler.activeView.setParent(handler.view);
                handler.target = handler.activeView.getChild(0);
                // Entries 0 to pendingCount are enabled and shown and the rest hidden;
                // pendingCount 2 shows entries 0 to 2 and hides 3 to 5.
                int maxLevel = battle.pendingCount;
                for (int ctr = 0; ctr < 6; ctr++) {
                    MenuItem entry = ((Container) handler.target).getItem(ctr);
                    boolean enabled;
                    if (ctr <= maxLevel) enabled = true;
                    else enabled = false;
                    entry.setSelected(enabled);
                    boolean visible;
                    if (ctr <= maxLevel) visible = true;
                    else visible = false;
                    entry.setVisible(visible);
                }
                ((Container) handler.target).select(battle.row, false);
                handler.level.setSoftKeys(softKeys);
                handler.level.setRightLabel(rightLabel);
                handler.level.setFocus(14);
                handler.level.setLeftLabel(leftLabel);
                break;
            }
            case 5:
                handler.setupLayout(content.previous, 0, 64, 57, rightLabel, softKeys, leftLabel, 14);
                break;
            case 6:
                handler.setupOptions(content.backup[subslot], rightLabel, softKeys, leftLabel, 67);
                break;
            case 7:
                handler.setupOptions(content.current, rightLabel, softKeys, leftLabel, 68);
                break;
            case 8:
                handler.setupLayout((BinaryValue) pack.valueAt(37), 0, 62, 70, rightLabel, softKeys, leftLabel, 14);
                break;
            case 9: {
                BinaryValue backLabel = (BinaryValue) pack.valueAt(40);
                handler.setupOptions(content.slots[subslot], rightLabel, softKeys, backLabel, 58);
                break;
            }
            default:
                break;
        }
        TrickState.shared.screen.setFocus(handler.target);
        // Option kinds show their dialog directly, list kinds relayout their container, and layout
        // kinds 5 and 8 show the first child.
        switch (handler.kind) {
            case 0:
            case 3:
            case 6:
            case 7:
            case 9:
                ((Dialog) handler.target).show();
                break;
            case 1:
            case 2:
            case 4: {
                Dialog dialog = (Container) handler.target;
                dialog.updateButtons();
                dialog.layout();
                break;
            }
            case 5:
            case 8:
                ((Dialog) ((Container) handler.target).getChild(0)).show();
                break;
            default:
                break;
        }
        TrickState.shared.screen.heldKey = 0;
        frameSprite.setVisible(true);
        overlay.setVisible(false);
        // A message still playing when the dialog opens is cleared.
        if (pendingPriority != -1 && !subDialog.isActive()) {
            clearMessage();
        }
    }

    /**
     * Empties the stack and stops the opening sound and channel 0; ready is set again so the next
     * transition plays its sound.
     */
    public final void endTransition() {
        session.stackTop = -1;
        ((GameStateManager) TrickState.shared.screen).sounds.stopIfActive(lastSelectedSlot);
        ready = true;
        ((GameStateManager) TrickState.shared.screen).sounds.stopChannel(0);
    }

    /**
     * Redraws the clock only when the whole second changes or force is set, with negative time
     * shown as 0. 75000 ms shows 1:15 and 65000 ms shows 1:05; minutes wrap at 60.
     */
    private void updateClock(boolean force) {
        int baseTime = session.delayTicks;
        if (baseTime < 0) baseTime = 0;
        if (force || lastClock / 1000 != baseTime / 1000) {
            lastClock = baseTime;
            Animator label = clockLabel;
            int newTime = lastClock;
            int minutes = newTime / 60000 % 60;
            int seconds = newTime / 1000 % 60;
            BinaryValue text = new BinaryValue(minutes);
            if (seconds < 10) text.append(TrickState.encodeString(":0").data);
            else text.append(TrickState.encodeString(":").data);
            text.append(new BinaryValue(seconds).data);
            label.setText(text);
            overlay.setVisible(true);
        }
    }

    /**
     * Clears the player counters, reselects the current column and resets the cursor from the
     * selected cell.
     */
    public final void finishLevel() {
        player.clearCounters();
        session.selectColumn(session.selectedColumn);
        resetCursor();
    }

    public final void loadItems() {
        super.loadItems();
        // The HUD reader for pack 27 is requested here; isReady waits for it to finish.
        sceneRenderer.hud.reader = ((GameStateManager) TrickState.shared.screen).loadObject(27, true);
        int count = 0;
        if (session.cells[0].itemCount > 0) count++;
        // Pack 20 is loaded only while the goal cells are empty; refresh unloads it after building
        // them.
        if (count == 0) resources = ((GameStateManager) TrickState.shared.screen).loadObject(20, true);
    }

    /**
     * Closes any dialog, releases the table pack and a still-showing message, then unloads the
     * background pack when its id is below 60, and pack 21.
     */
    public final void unload() {
        leaveBattle();
        ((GameStateManager) TrickState.shared.screen).unloadObject(20);
        resources = null;
        if (session.sceneGroup.children.indexOf(subDialog) >= 0) clearMessage();
        super.unload();
        GameStateManager manager = (GameStateManager) TrickState.shared.screen;
        if (sceneRenderer.frameRate < 60) manager.unloadObject(sceneRenderer.frameRate);
        ((GameStateManager) TrickState.shared.screen).unloadObject(21);
    }

    /**
     * Besides the superclass check, the HUD reader must exist and be done.
     */
    public final boolean isReady() {
        if (super.isReady()) {
            MoveController view = sceneRenderer.hud;
            if (view.reader != null && view.reader.isDone()) return true;
        }
        return false;
    }

    /**
     * Action 87 clears the pending command and refocuses this screen. An open dialog then gets the
     * action and its result replaces the earlier one; the superclass handles whatever is still
     * unhandled.
     */
    public final boolean runAction(int action) {
        boolean result = false;
        if (action == 87) {
            pendingCommand = 0;
            TrickState.shared.screen.setFocus((Widget) this);
            result = true;
        }
        if (activePhase != null) {
            result = activePhase.runCommand(action);
        }
        if (!result) result = super.runAction(action);
        return result;
    }

    /**
     * Jumps secondBar to 500 without advancing time and halts it there, with the bar layer shown.
     */
    private void showBars() {
        barLayer.setVisible(true);
        secondBar.halted = false;
        secondBar.position = 500;
        secondBar.onTick(0, 0);
        secondBar.halted = true;
    }

    /**
     * Sets secondBar to 500 at scale -65536, the sign opposite to key 17's, and leaves it running,
     * so onTick moves it back toward 0.
     */
    private void hideBars() {
        hudLayer.setVisible(false);
        barLayer.setVisible(false);
        secondBar.halted = false;
        secondBar.position = 500;
        secondBar.setScale(-65536);
        secondBar.onTick(0, 0);
    }

    /**
     * Puts secondBar at 0 and halts it with the layer hidden; bar state 3 ends here in onTick.
     */
    private void clearBar() {
        barLayer.setVisible(false);
        secondBar.halted = false;
        secondBar.position = 0;
        secondBar.onTick(0, 0);
        secondBar.halted = true;
    }

    /**
     * Shows the HUD layer and restarts bonusBar from 0, leaving it running.
     */
    private void resetGauge() {
        hudLayer.setVisible(true);
        bonusBar.halted = false;
        bonusBar.position = 0;
        bonusBar.onTick(0, 0);
    }

    /**
     * In bar state 2 only the HUD layer is hidden; otherwise the bars are shown. alertBar then
     * restarts from 0 and the left button is hidden until beginCaution.
     */
    private void beginWarning() {
        if (session.mode == 2) hudLayer.setVisible(false);
        else {
            showBars();
            sceneRenderer.invalidate();
        }
        sceneRenderer.camera.reset();
        alertBar.halted = false;
        alertBar.position = 0;
        alertBar.onTick(0, 0);
        leftButton.setVisible(false);
    }

    /**
     * Bar state 2 shows the HUD layer again, states other than 1 clear the bar, and alertBar is
     * halted at 2000.
     */
    private void beginCaution() {
        if (session.mode == 2) hudLayer.setVisible(true);
        else if (session.mode != 1) {
            clearBar();
            sceneRenderer.invalidate();
        }
        sceneRenderer.camera.reset();
        alertBar.halted = false;
        alertBar.position = 2000;
        alertBar.onTick(0, 0);
        alertBar.halted = true;
        session.sceneGroup.halted = false;
        CommandGroup goal = session.getSelectedCell();
        // The left button returns unless the selected goal is both blocked and halted.
        if (goal == null || !goal.blocked || !goal.halted)
            leftButton.setVisible(true);
    }

    /**
     * In states 0 to 2, phases outside 1 to 5 try a step, and a successful step arms the repeat in
     * pendingAction2. Phases 1 to 5 run once per pause: a ready player acting in its own direction
     * shortens segment length and window toward 700, by 10 in phase 1 and 15 otherwise. A mismatch
     * sets windowEnd 1, which ends the window on the next physics pass.
     */
    private void handleConfirm(boolean difficult) {
        int state = player.state;
        int row = player.phase;
        switch (state) {
            case 0:
            case 1:
            case 2: {
                int isTrivial = 0;
                if (row == 1) isTrivial = 1;
                if (isTrivial == 0 && (row < 2 || row > 5)) {
                    if (session.tryStep(difficult)) pendingAction2 = difficult ? 1 : 2;
                    break;
                }
                if (canOpenMenu) {
                    canOpenMenu = false;
                    int newDir;
                    // Difficult maps to direction -1 and easy to 1, and this is compared with
                    // player.direction.
                    if (difficult) newDir = -1;
                    else newDir = 1;
                    if (player.isReady()) {
                        if (newDir == player.direction) {
                            GameBoard board = ((GameStateManager) TrickState.shared.screen).progress;
                            if (player.phase == 1) board.applyAction(null, 0, 0, 18, -1);
                            else board.applyAction(null, 0, 0, 19, -1);
                            if (player.phase == 1) {
                                player.segmentLength = TrickState.decayTowards(player.segmentLength, 10, 700);
                                player.windowSize = TrickState.decayTowards(player.windowSize, 10, 700);
                            }
                            else {
                                player.segmentLength = TrickState.decayTowards(player.segmentLength, 15, 700);
                                player.windowSize = TrickState.decayTowards(player.windowSize, 15, 700);
                            }
                            player.computeTiming();
                        }
                        else player.windowEnd = 1;
                        // startTime keeps the current millisecond clock truncated to int.
                        player.startTime = (int) System.currentTimeMillis();
                    }
                }
                return;
            }
            case 4:
                return;
            default:
                break;
        }
    }

    /**
     * In state 0, direction 1 with input mode 1 enters phase 1 unless already there. In state 4
     * direction -1 is ignored; other state 0 or 4 moves end the turn in that direction. In state
     * 2, direction picks the delay or phase.
     */
    private void handleMove(int direction) {
        if (((GameStateManager) TrickState.shared.screen).sounds.channels[0].clip != null) ((GameStateManager) TrickState.shared.screen).sounds.stopChannel(0);
        int state = player.state;
        int row = player.phase;
        switch (state) {
            case 0:
            case 4:
                if (direction != 1) {
                    if (state != 0) return;
                }
                else if (state == 0 && player.inputMode == 1) {
                    if (row != 1) {
                        player.tryEnterPhase(1);
                        return;
                    }
                }
                player.endTurn(direction);
                return;
            case 2:
                // A release-ready player gets delay 5 for direction 1 and 4 otherwise; a jumpable
                // player gets delay 1 only for direction 1 in input mode 1; others enter phase 8
                // or 7.
                if (player.isReadyToRelease()) {
                    if (1 == direction) {
                        player.delay = 5;
                        return;
                    }
                    player.delay = 4;
                    return;
                }
                if (player.isJumpable()) {
                    if (direction == 1 && player.inputMode == 1) {
                        player.delay = 1;
                        return;
                    }
                    break;
                }
                if (direction == 1) {
                    player.tryEnterPhase(8);
                    return;
                }
                player.tryEnterPhase(7);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the menu prompt at priority 3, which no other message here can replace, or clears it.
     */
    private void showMenuPrompt(boolean active) {
        if (active) {
            showMessage(3, (BinaryValue) items.valueAt(80), null);
            return;
        }
        clearMessage();
    }

    /**
     * bestIndex 0 or 1 picks message 76 or 77 under title 75 at priority 1; other values show
     * nothing. Passing false clears the message.
     */
    private void showEndPrompt(boolean reason) {
        int mode = player.bestIndex;
        if (reason) {
            BinaryValue message = null;
            switch (mode) {
                case 0:
                    message = (BinaryValue) items.valueAt(76);
                    break;
                case 1:
                    message = (BinaryValue) items.valueAt(77);
                    break;
                default:
                    break;
            }
            if (message != null) {
                showMessage(1, (BinaryValue) items.valueAt(75), message);
                return;
            }
        }
        else clearMessage();
    }

    /**
     * A lower priority than the one shown is dropped, while an equal or higher one replaces it.
     * Priorities 0 and 1 use the right panel and dialog 79, others the left panel and dialog 78.
     */
    private void showMessage(int priority, BinaryValue label, BinaryValue text) {
        if (priority < pendingPriority) return;
        clearMessage();
        pendingPriority = priority;
        boolean useRight;
        if (priority != 1 && priority != 0) useRight = false;
        else useRight = true;
        int areaIndex;
        if (useRight) areaIndex = 79;
        else areaIndex = 78;
        subDialog = (RangeListenerSet) items.valueAt(areaIndex);
        Container2 area;
        if (useRight) area = rightPanel;
        else area = leftPanel;
        int yPos;
        // Priority 0 sits at y 40; others are placed so the panel's bottom is at 291, so a panel
        // 60 high goes to 231.
        if (priority == 0) yPos = 40;
        else yPos = 291 - area.height;
        area.setPosition((short) 0, (short) yPos);
        int textIndex;
        // The label goes in child 0 when there is no text and in child 1 when there is; on the
        // right panel, child 0 receives the text.
        if (text != null) textIndex = 1;
        else textIndex = 0;
        ((Animator) ((Container2) area.getChild(textIndex)).getChild(1)).setText(new BinaryValue(label));
        if (useRight)
            ((Animator) ((Container2) area.getChild(0)).getChild(1)).setText(new BinaryValue(text));
        Group dialog = subDialog;
        // Keyframe flags are cleared so the dialog replays from position 0; onTick runs it until
        // it reaches 2100.
        for (int counter = 0; counter < dialog.children.size(); counter++) {
            Component entry = (Component) dialog.children.elementAt(counter);
            if (entry instanceof Keyframe) {
                ((Keyframe) entry).flags = 0;
            }
        }
        subDialog.halted = false;
        subDialog.position = 0;
        subDialog.onTick(0, 0);
    }

    /**
     * Jumps the dialog to its end frame 2100, then rewinds it to 0 and halts it. pendingPriority
     * -1 lets a message of any priority show next.
     */
    private void clearMessage() {
        if (subDialog != null) {
            subDialog.position = 2100;
            subDialog.onTick(0, 0);
            Group dialog = subDialog;
            dialog.position = 0;
            dialog.halted = true;
        }
        pendingPriority = -1;
    }
}
