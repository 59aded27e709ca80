/*
 * Drives one menu-style page whose behaviour is chosen by a phase code and a screen code: option
 * pickers, confirm dialogs, statistics, a scrolling text page, timed splash pages, save-game
 * restore and loading of profile and level tables. A -118 event calls reset to request the page's
 * sprite data and registers the task; onUpdate waits for that data, runs prepare and init, then
 * drives update plus the delayed-command and save countdowns. dispatchEvent restyles touched
 * entries and routes keys and presses to handleCommand and handleAction, which turn them into
 * director commands. A -123 event from the task itself runs onShow, which ends the page through
 * loadSaveData or detach, releasing everything via recycle.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Screen subclass that handles screen-specific logic:
 * menus, option pages, dialogs, splash pages and input.
 */
public class CommandTask extends Screen2 {
    /**
     * Position or threshold whose meaning depends on phase: the last seen selection in phase 0
     * (starting at -1), the scroll offset in phase 4, the accumulated count in phase 10, the end
     * threshold from the six-argument constructor in phase 9, and a copy of game.savedScroll in
     * phase 2.
     */
    public int scrollPosition;
    /**
     * Taken from the constructor's stop flag; in phase 9 it lets a key press skip the wait, and in
     * phase 10 any unconsumed key sets it so the page ends on the next update.
     */
    public boolean finished;
    /**
     * Left soft-key view, children entry 1; its first item is the label that setMessage drives.
     */
    public BaseView leftMenu;
    /**
     * Phase 2 copy of game.distance used by onShow to detect a change; in phase 4 the scroll
     * duration (6000) and in phase 9 the accumulated count.
     */
    public int distance;
    /**
     * Command issued when counter runs out; 33 means no delayed command is armed and 32 means run
     * the director's next command instead of pushing one.
     */
    public byte nextState;
    public Widget sideWidget;
    /**
     * Sprite data for layerId, loaded by reset; page elements are fetched from it by index, and
     * recycle sets it to null, which is how detach knows onLeave has already run.
     */
    public DataReader children;
    public boolean skipRequested;
    public boolean hasSideWidget;
    /**
     * Updates left before nextState fires; it is set to 2, so the command fires on the third
     * update.
     */
    public int counter;
    public Bytes[] icons;
    public Bytes[] labels;
    public BaseView rightMenu;
    /**
     * Action that onUpdate resends to handleAction every second update while it is nonzero; it
     * replaces the normal update path meanwhile.
     */
    public int pendingAction;
    /**
     * Font for unfocused entries (entry 0 of font sprite 3); imageB, entry 1, is used for focused
     * ones.
     */
    public TextRenderer imageA;
    public byte phase;
    public BaseView topMenu;
    /**
     * Sprite id loaded into children by reset and released by recycle.
     */
    public int layerId;
    /**
     * Phase 2 copy of game.speed; in phase 4 the number of count units per pixel of text scroll.
     */
    public int speedDivisor;
    public GameScreen director;
    public Widget root;
    /**
     * Phase 4 clock: starts at -2000, scrolls the text between 0 and distance, and exits the game
     * once above 10000.
     */
    public int layoutMode;
    public int repeatCount;
    /**
     * Viewport whose height the phase 4 text overflow is measured against.
     */
    public BaseView scrollView;
    /**
     * The text block moved by the phase 4 scroll.
     */
    public WrappedText progressBar;
    public byte screenId;
    /**
     * Animation started by default-phase pages and unregistered in onLeave for phase 10.
     */
    public Animation panel;
    public TextRenderer imageB;
    public Animation panelB;

    /**
     * Unregisters the task from the page state and, if the sprite data is still held, runs onLeave
     * to release it; since recycle nulls children, a second call skips onLeave.
     */
    public final void detach() {
        Engine2.engine.screen.pageState.remove(this);
        if (children != null) {
            onLeave();
        }
    }

    /**
     * Ends a page before detaching: screen 22 refreshes the HUD and clears the key-sequence track,
     * screen 10 restores the saved game, and every screen then detaches.
     */
    public final void loadSaveData() {
        if (screenId == 22) {
            this.director.refreshHud();
            this.director.game.track.reset();
        }
        if (screenId == 10) {
            // restore the saved game, if a record store exists
            GameScreen screen = this.director;
            Engine2 game = screen.game;
            game.loadingSave = true;
            Bytes saveName = game.saveName;
            // Opening with createIfNecessary false throws when no store of that name exists, so a
            // failure here marks the save as missing and no reader is built.
            RecordStore store = null;
            int found = 1;
            try {
                store = RecordStore.openRecordStore(Engine2.toStr(saveName), false);
            } catch (Throwable e1) {
                found = 0;
            }
            // The probe store is closed straight away; a failure to close counts as a missing save
            // too.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable e1) {
                found = 0;
            }
            if (found != 0) {
                SaveReader reader = new SaveReader(game.saveName, (byte) 0, 1);
                // Read order: int version, music byte, mode byte, int play count, int total score,
                // short move count, int level index, 17 short type counts, last mode, 48 node
                // flags, 10 screen-stack bytes, stack top, elapsed, playing flag, level, cell,
                // pending action, 12 unlocked flags, 12 seen flags, vibration, checkpoint,
                // finished flag, distance, scroll, speed, boost, unlock bits, then one option
                // byte. The record is used only if the reader opened, at least 4 bytes remain and
                // the first int equals saveVersion.
                if (reader.opened && reader.available() >= 4 && reader.readInt() == Engine2.saveVersion) {
                    game.musicOn = reader.readByte() != 0;
                    game.loadedMode = reader.readByte();
                    Engine2 saved = game.savedGame;
                    saved.playCount = reader.readInt();
                    saved.totalScore = reader.readInt();
                    saved.moveCount = reader.readShort();
                    saved.levelIndex = reader.readInt();
                    for (int i1 = 0; i1 < 17; i1++) {
                        saved.typeCounts[i1] = reader.readShort();
                    }
                    saved.lastMode = reader.readByte();
                    for (int i1 = 0; i1 < 48; i1++) {
                        Node node = game.levelNodes[i1];
                        // One byte per level node sets both finished and active to the same value.
                        boolean done = reader.readByte() != 0;
                        node.finished = done;
                        node.active = done;
                    }
                    for (int i1 = 0; i1 < 10; i1++) {
                        game.screenStack[i1] = reader.readByte();
                    }
                    game.stackTop = reader.readByte();
                    game.elapsed = reader.readByte();
                    game.wasPlaying = reader.readByte() != 0;
                    // A restored stack whose top entry is neither 6 nor 7 is popped until stackTop
                    // is -1 (empty); a saved playing flag then pushes 6 on top.
                    if (game.stackTop != -1 && game.screenStack[game.stackTop] != 6
                            && game.screenStack[game.stackTop] != 7) {
                        while (game.stackTop != -1) {
                            game.popScreen();
                        }
                    }
                    if (game.wasPlaying) {
                        game.screenStack[++game.stackTop] = 6;
                    }
                    game.levelIndex = reader.readByte();
                    game.cellIndex = reader.readByte();
                    game.pendingAction = reader.readByte();
                    for (int i2 = 0; i2 < 12; i2++) {
                        game.profiles[i2].unlocked = reader.readByte() != 0;
                    }
                    for (int i2 = 0; i2 < 12; i2++) {
                        game.profiles[i2].seen = reader.readByte() != 0;
                    }
                    // The restored level and cell also become the start position.
                    game.startLevel = game.levelIndex;
                    game.startCell = game.cellIndex;
                    Feedback feedback = Engine2.feedback();
                    boolean vibrate = reader.readByte() != 0;
                    // Vibration changes only when the stored value differs, and switching it off
                    // also stops any feedback in progress.
                    if (feedback.vibrationEnabled != vibrate) {
                        feedback.vibrationEnabled = vibrate;
                        if (!vibrate) {
                            feedback.stopFeedback();
                        }
                    }
                    game.hasCheckpoint = reader.readByte() != 0;
                    game.finishedLevel = reader.readByte() != 0;
                    game.distance = reader.readByte();
                    game.savedScroll = reader.readByte();
                    game.speed = reader.readByte();
                    game.boost = reader.readByte() != 0;
                    game.unlockFlags = reader.readByte();
                } else {
                    // A short record or a version mismatch resets the game through onLeave instead
                    // of loading it.
                    game.onLeave();
                }
                // The option byte is read whether or not the record was accepted.
                game.loadedOption = reader.readByte();
                reader.close();
            }
            // These follow-up commands are queued even when no save store was found, using
            // whatever the game state holds.
            if (screen.game.finishedLevel) {
                screen.queueCommand((byte) 24);
            }
            if (!screen.game.hasCheckpoint) {
                screen.queueCommand((byte) 20);
            }
        }
        detach();
    }

    /**
     * Handles the left (true) or right soft key of dialog screens; pushing the result of
     * popCommand returns to the previous page. Screens without a dialog return false, which
     * handleKey reports as unhandled.
     */
    public final boolean handleSoftKey(boolean left) {
        switch (screenId) {
            case 9:
                if (left) {
                    director.pushCommand((byte) 19);
                } else {
                    director.pushCommand(director.popCommand());
                }
                return true;
            case 10:
                // Screen 10 stores the sound choice, pauses, and arms the countdown that runs the
                // director's next command after two more updates.
                director.game.setSoundEnabled(left, false);
                director.setPaused(true);
                counter = 2;
                nextState = 32;
                return true;
            case 11:
                if (left) {
                    director.game.clearPending();
                    director.loadMenus();
                    director.game.saveRequested = true;
                    director.pushCommand((byte) 7);
                } else {
                    director.pushCommand(director.popCommand());
                }
                return true;
            case 13:
                if (!left) {
                    director.game.onLeave();
                    director.loadMenus();
                    // Action 82 reaches handleKey in every phase, which pushes command 20.
                    if (director.game.hasCheckpoint) {
                        handleAction(82);
                    } else {
                        director.pushCommand((byte) 0);
                    }
                } else {
                    // restart the current level
                    Engine2 game = director.game;
                    // Clears the saved run, zeroes its elapsed time and bonus, rebuilds both
                    // boards and reselects the current level before going to command 0 with
                    // restarting set.
                    game.boost = false;
                    game.savedGame.clearAll();
                    game.savedGame.selected = -1;
                    game.waitingEnd = false;
                    game.inputLocked = false;
                    game.savedGame.clearAll();
                    Engine2 saved = game.savedGame;
                    saved.elapsed = 0;
                    saved.bonus = 0;
                    game.updateBoard();
                    game.savedGame.setupBoard();
                    game.savedGame.inputLocked = true;
                    game.selectLevel(game.currentLevel());
                    director.game.restarting = true;
                    director.pushCommand((byte) 0);
                }
                return true;
            case 14:
                if (left) {
                    // confirmNew is set before action 13, which pushes command 0.
                    director.game.confirmNew = true;
                    handleAction(13);
                } else {
                    director.pushCommand(director.popCommand());
                }
                return true;
            case 15:
                if (left) {
                    // Action 3 pushes command 7.
                    handleAction(3);
                } else {
                    director.pushCommand(director.popCommand());
                }
                return true;
            case 30:
                if (left) {
                    // The left key hands over to action 22, which tries the more-games page.
                    return handleAction(22);
                }
                director.pushCommand(director.popCommand());
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows, in the value label at children 10+selIdx, the picture for the current choice of
     * picker selIdx; pictures start at children 13, 19 and 25 for pickers 0, 1 and 2. Picker 1
     * also drives the overlay at children 9: choice 3 uses picture 22 and shows overlay frame 1,
     * while choices 0 and 1 hide the overlay.
     */
    public final void refreshItem(int selIdx) {
        BaseView tree = (BaseView) this.root;
        Picture picture = null;
        WrappedText valueLabel = (WrappedText) children.get(10 + selIdx);
        switch (selIdx) {
            case 0:
                {
                    int idx = 13 + ((BaseView) tree.childAt(0).getItem(1)).selected;
                    picture = (Picture) children.get(idx);
                    break;
                }
            case 1:
                {
                    BaseView sub = (BaseView) tree.childAt(1).getItem(1);
                    int idx = sub.selected + 19;
                    picture = (Picture) children.get(idx);
                    int pos = sub.selected;
                    BaseView overlay = (BaseView) children.get(9);
                    if (pos >= 2) {
                        ((BaseView) children.get(9)).setVisible(true);
                        ((WrappedText) overlay.getItem(1)).selectFrame(pos - 2);
                        break;
                    }
                    ((BaseView) children.get(9)).setVisible(false);
                    break;
                }
            case 2:
                {
                    int idx = 25 + ((BaseView) tree.childAt(2).getItem(1)).selected;
                    picture = (Picture) children.get(idx);
                    break;
                }
            default:
                break;
        }
        valueLabel.image = picture;
        // The label takes the picture's size unless it is fixed-size or clipped; an index outside
        // 0..2 leaves the picture null.
        if (valueLabel.image != null && !valueLabel.fixedSize && !valueLabel.clipped) {
            valueLabel.setSize(valueLabel.image.width, valueLabel.image.height);
        }
    }

    /**
     * Handles a press (released false) or release of key cmd. Returns false until initMenus has
     * set topMenu and true afterwards; keys the screen-22 sequence logic does not consume go to
     * onTick or onRelease. Codes 5/25 and 6/26 also show the left or right soft key as pressed
     * while held.
     */
    public final boolean handleCommand(int cmd, boolean released) {
        if (topMenu == null) {
            return false;
        }
        int consumed = 0;
        if (screenId == 22) {
            // key sequences typed on this screen
            Track track = director.game.track;
            if (released) {
                // A release clears the current key and is never consumed.
                track.index = 0;
                consumed = 0;
            } else {
                track.index = cmd;
                track.length = 0;
                // While the track is active, each of the four lanes is a fixed note sequence: a
                // key advances a lane when it equals the lane's next note or that note is 0, and
                // closes the lane otherwise. The first lane to reach its length fires its effect
                // and stops the scan, so later lanes do not see this key.
                if (track.active) {
                    int anyOpen = 0;
                    int i = 0;
                    while (i < 4) {
                        Track lane = track.lanes[i];
                        boolean complete = false;
                        if (lane.pos < lane.length && lane.open) {
                            if (lane.notes[lane.pos] != cmd && lane.notes[lane.pos] != 0) {
                                lane.open = false;
                            } else {
                                lane.pos++;
                                complete = lane.pos == lane.length;
                                lane.active = complete;
                            }
                        }
                        // anyOpen reflects only the lanes examined before the scan stopped.
                        if (!complete) {
                            if (track.lanes[i].open) {
                                anyOpen = 1;
                            }
                            i++;
                            continue;
                        }
                        Engine2 game = ((GameScreen) Engine2.engine.screen).game;
                        switch ((byte) i) {
                            // Lane 0 marks the current level node finished and active; its index
                            // is levelIndex*4+cellIndex, so level 2, cell 3 is node 11.
                            case 0:
                                if (game.cellIndex >= 0) {
                                    Node cur = game.levelNodes[game.levelIndex * 4 + game.cellIndex];
                                    cur.finished = true;
                                    cur.active = true;
                                }
                                track.fire((byte) 0);
                                break;
                            // Lane 1 blocks the current node, lane 2 queues pending action 11 and
                            // lane 3 pushes slots 2, 1 and 0 in that order.
                            case 1:
                                if (game.cellIndex >= 0) {
                                    Node cur2 = game.currentNode();
                                    if (cur2 != null) {
                                        cur2.blocked = true;
                                    }
                                }
                                track.fire((byte) 1);
                                break;
                            case 2:
                                game.pendingAction = 11;
                                track.fire((byte) 2);
                                break;
                            case 3:
                                game.pushSlot(2);
                                game.pushSlot(1);
                                game.pushSlot(0);
                                track.fire((byte) 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // When no examined lane is still open, sequence mode ends and the HUD is
                    // redrawn.
                    if (anyOpen == 0) {
                        track.active = false;
                        ((GameScreen) Engine2.engine.screen).refreshHud();
                    }
                    consumed = 1;
                } else if (track.open) {
                    track.notes[track.pos] = cmd;
                    if (track.pos >= 1) {
                        // two typed digits select a level
                        Engine2 game = ((GameScreen) Engine2.engine.screen).game;
                        for (int i = 0; i < 4; i++) {
                            if (track.lanes[(byte) i].active) {
                                int[] dc = new int[2];
                                dc[0] = 0;
                                dc[1] = 0;
                                // Each note minus 7 gives a digit and the pair forms a two-digit
                                // index: notes 8 and 10 give 1 and 3, index 13, which is selected
                                // because it is below 14. This happens for each lane whose active
                                // flag is set; with none set, pos stays at 1 and the next key
                                // overwrites the second note.
                                for (int j = 0; j < 2; j++) {
                                    dc[j] = track.notes[j] - 7;
                                }
                                int index = 10 * dc[0] + dc[1];
                                if (index < 14) {
                                    game.selectLevel(index);
                                }
                                track.open = false;
                                track.reset();
                            }
                        }
                    } else {
                        track.pos++;
                    }
                    consumed = 1;
                } else {
                    consumed = 0;
                }
            }
        }
        // Keys the sequence logic consumed skip the page's normal press and release handling.
        if (consumed == 0) {
            if (released) {
                onRelease(cmd);
            } else {
                onTick(cmd);
            }
        }
        switch (cmd) {
            case 5:
            case 25:
                if (this.leftMenu != null && this.leftMenu.enabled) {
                    this.leftMenu.setActive(!released);
                }
                break;
            case 6:
            case 26:
                if (this.rightMenu != null && this.rightMenu.enabled) {
                    this.rightMenu.setActive(!released);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows message in the left soft-key label, or hides that label for null; does nothing before
     * initMenus has set leftMenu.
     */
    public final void setMessage(Bytes message) {
        if (leftMenu == null) {
            return;
        }
        WrappedText lbl = (WrappedText) leftMenu.getItem(0);
        lbl.setVisible(message != null);
        if (message != null) {
            lbl.setText(message);
        }
    }

    /**
     * Takes the top, left and right menu views from children 0 to 2, fills screen-specific text,
     * attaches the top menu to this task and unpauses the screen unless a save is in progress or
     * this is screen 0. Setting topMenu is what moves onUpdate from setup to update.
     */
    public final void initMenus() {
        topMenu = (BaseView) children.get(0);
        leftMenu = (BaseView) children.get(1);
        rightMenu = (BaseView) children.get(2);
        if (screenId == 0) {
            // Screen 0 keeps the 14 icon texts at entries 216 to 229 of text sprite 1.
            DataReader texts = director.loadSprite(1, true);
            for (int i = 0; i < 14; i++) {
                icons[i] = (Bytes) texts.get(216 + i);
            }
        }
        if (screenId == 12) {
            // statistics page
            WrappedText[] lines = new WrappedText[5];
            for (int i = 0; i < 5; i++) {
                lines[i] = new WrappedText(0);
            }
            BaseView list = (BaseView) children.get(8);
            // The five statistic labels are children 3 to 7; type names come from text entries 230
            // to 246.
            for (int i = 0; i < 5; i++) {
                lines[i] = (WrappedText) children.get(3 + i);
            }
            DataReader texts = director.loadSprite(1, true);
            for (int i = 0; i < 17; i++) {
                labels[i] = (Bytes) texts.get(230 + i);
            }
            Engine2 saved = director.game.savedGame;
            lines[0].setText(new Bytes(saved.totalScore));
            lines[1].setText(new Bytes(saved.moveCount));
            lines[2].setText(new Bytes(saved.levelIndex));
            int best = 0;
            short bestCount = 0;
            // The most-used type is the first with the largest count; when every count is 0, the
            // first name is shown.
            for (int i1 = 0; i1 < 17; i1++) {
                if (saved.typeCounts[i1] > bestCount) {
                    bestCount = saved.typeCounts[i1];
                    best = i1;
                }
            }
            lines[3].setText(new Bytes(labels[best]));
            // Completion uses integer division over the 48 nodes: 12 completed gives 1200/48 = 25,
            // shown as 25%.
            Bytes percent = new Bytes(director.game.completedCount() * 100 / 48);
            percent.append(Engine2.toBytes("%").data);
            lines[4].setText(percent);
            list.reset();
        }
        topMenu.attachTo(this);
        if (!director.game.saveInProgress && screenId != 0) {
            ((GameScreen) Engine2.engine.screen).setPaused(false);
        }
    }

    /**
     * Builds the page: loads the unfocused and focused fonts, takes the root from children 3
     * (except on screen 19) and the side marker from children 4 on the listed screens, runs
     * initMenus, lays out the root, then applies per-screen setup for dialogs, screen 20's left
     * key, screen 8's unlockable entries, screen 22's item list and screen 7's optional entry.
     */
    public final void initLayout() {
        DataReader fonts = this.director.loadSprite(3, true);
        imageA = (TextRenderer) fonts.get(0);
        imageB = (TextRenderer) fonts.get(1);
        if (this.screenId != 19) {
            this.root = (Widget) children.get(3);
        }
        if (this.screenId == 7 || this.screenId == 22 || this.screenId == 16 || this.screenId == 29
                || this.screenId == 24 || this.screenId == 26 || this.screenId == 25 || this.screenId == 8) {
            hasSideWidget = true;
            sideWidget = (Widget) children.get(4);
        }
        initMenus();
        Widget menuRoot = this.root;
        // A root flagged with bit 1 gets its first entry selected before layout.
        if (menuRoot instanceof BaseView && Engine2.hasFlag(((BaseView) menuRoot).visible, (byte) 1)) {
            ((BaseView) this.root).selectItem(0, true);
        }
        this.root.layout();
        byte id = this.screenId;
        // Dialog screens and screen 30 take two texts from a screen-specific pair of children and
        // show them in the labels at children 5 and 6.
        boolean dialog = id == 13 || id == 14 || id == 9 || id == 15 || id == 10 || id == 11;
        if (!dialog && this.screenId != 30) {
            if (this.screenId == 18) {
                Widget menu = this.root;
                if (menu instanceof BaseView && Engine2.hasFlag(((BaseView) menu).visible, (byte) 2)) {
                    ((BaseView) this.root).reset();
                }
            } else if (this.screenId == 20) {
                GameScreen screen = this.director;
                // Screen 20's left key gets state 19 while the command queue has room and 21 once
                // it is full.
                if (screen.queuePos < screen.queueCapacity) {
                    leftMenu.state = 19;
                } else {
                    leftMenu.state = 21;
                }
            } else if (this.screenId == 8) {
                // pre-select the first unlocked entry
                BaseView list = (BaseView) children.get(3);
                Engine2 game = this.director.game;
                int firstUnlocked = -1;
                // The scan runs from the last entry down, so firstUnlocked ends at the lowest
                // enabled index. States 84, 85 and 86 test unlock bits 1, 4 and 2; unlockFlags 5
                // enables the 84 and 85 entries.
                for (int i2 = list.childCount - 1; i2 >= 0; i2--) {
                    BaseView entry = list.childAt(i2);
                    if (entry != null) {
                        switch (entry.state) {
                            case 84:
                                if ((game.unlockFlags & 1) != 0) {
                                    entry.setEnabled(true);
                                    firstUnlocked = i2;
                                }
                                break;
                            case 85:
                                if ((game.unlockFlags & 4) != 0) {
                                    entry.setEnabled(true);
                                    firstUnlocked = i2;
                                }
                                break;
                            case 86:
                                if ((game.unlockFlags & 2) != 0) {
                                    entry.setEnabled(true);
                                    firstUnlocked = i2;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (firstUnlocked != -1) {
                    list.selectItem(firstUnlocked, true);
                }
            }
        } else {
            WrappedText imgHost = (WrappedText) children.get(5);
            BaseView imgSprite = (BaseView) children.get(4);
            WrappedText imgOverlay = (WrappedText) children.get(6);
            Bytes imgA;
            Bytes imgB;
            if (this.screenId == 13) {
                imgA = (Bytes) children.get(10);
                imgB = (Bytes) children.get(11);
            } else if (this.screenId == 9) {
                imgA = (Bytes) children.get(8);
                imgB = (Bytes) children.get(9);
            } else if (this.screenId == 14) {
                imgA = (Bytes) children.get(12);
                imgB = (Bytes) children.get(13);
            } else if (this.screenId == 15) {
                imgA = (Bytes) children.get(20);
                imgB = (Bytes) children.get(21);
            } else if (this.screenId == 30) {
                imgA = (Bytes) children.get(18);
                imgB = (Bytes) children.get(19);
            } else if (this.screenId == 10) {
                imgA = (Bytes) children.get(16);
                imgB = (Bytes) children.get(17);
            } else {
                imgA = (Bytes) children.get(14);
                imgB = (Bytes) children.get(15);
            }
            imgHost.setText(imgA);
            imgOverlay.setText(imgB);
            imgSprite.layout();
            imgSprite.reset();
            // Screen 10 starts with the right soft key disabled and no caption.
            if (this.screenId == 10) {
                rightMenu.setEnabled(false);
                setCaption(null);
            }
        }
        if (this.screenId == 22) {
            Engine2 game = this.director.game;
            // Item 1 stays only when a cell is chosen, it is not locked, the game is not busy and
            // boost is off; otherwise removeItem hides it and closes the gap.
            boolean canUse = game.cellIndex >= 0 && !game.isCellLocked() && !game.isBusy() && !game.boost;
            BaseView menu = (BaseView) this.root;
            if (!canUse) {
                removeItem(menu, 1);
            } else {
                BaseView item = (BaseView) menu.items[1];
                item.setVisible(true);
                item.setEnabled(true);
            }
            // fit the list and centre the footer below it
            BaseView menu2 = (BaseView) this.root;
            boolean hasCell = this.director.game.cellIndex >= 0 && !this.director.game.boost;
            boolean showFooter = !this.director.game.boost;
            int rows = menu2.childCount;
            if (!hasCell) {
                rows = menu2.childCount - 1;
            }
            // Space is 132 without a footer or 118 with one, at 16 per row, so 118/16 = 7 rows;
            // one row fewer is counted without a cell. With 10 rows and a footer the list is 112
            // tall and the 14-high footer goes to list top + 112 + (132-112-14)/2, that is list
            // top + 115.
            int height = 132;
            if (showFooter) {
                height = 118;
            }
            int maxRows = height / 16;
            int shown = rows;
            if (maxRows < rows) {
                shown = maxRows;
            }
            int listHeight = shown * 16;
            Widget list = (BaseView) menu2.getItem(0);
            list.setSize(list.width, (short) listHeight);
            Widget footer = (WrappedText) menu2.getItem(1);
            footer.setVisible(showFooter);
            if (showFooter) {
                footer.setPosition(footer.posX, (short) (list.posY + listHeight + (132 - listHeight - 14) / 2));
            }
            menu2.reset();
        }
        if (this.screenId == 7) {
            BaseView menu = (BaseView) this.root;
            // Screen 7 drops entry 5 while the director's timer is 0.
            if (this.director.timer == 0) {
                removeItem(menu, 5);
                return;
            }
            BaseView item = (BaseView) menu.items[5];
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

    // hides an entry and moves the following entries up into its place
    public final void removeItem(BaseView list, int index) {
        int last = list.childCount - 1;
        BaseView item = (BaseView) list.items[index];
        item.setVisible(false);
        item.setEnabled(false);
        // Working from the end down, each later entry takes the old position of the one before it:
        // removing index 1 of 4 moves entry 3 to entry 2's place, then entry 2 to entry 1's. The
        // hidden entry stays in the list.
        for (int i2 = last; i2 > index; i2--) {
            Widget prev = list.childAt(i2 - 1);
            list.childAt(i2).setPosition(prev.posX, prev.posY);
        }
        list.measure();
        list.arrange();
    }

    /**
     * Runs after the sprite data is loaded and prepare has run, building the page for its phase;
     * most branches begin with initLayout, while phases 4, 6 and 9 and the default call only
     * initMenus.
     */
    public void init() {
        switch (phase) {
            case 0:
            case 1:
                initLayout();
                return;
            case 2:
                {
                    initLayout();
                    BaseView menu = (BaseView) this.root;
                    Engine2 game = director.game;
                    // Every options variant except screen 24 marks the level finished.
                    if (screenId != 24) {
                        game.finishedLevel = true;
                    }

                    BaseView sub0 = (BaseView) menu.childAt(0).getItem(1);
                    // The three pickers start from game.distance, savedScroll and speed, and the
                    // same values are kept in fields so onShow can tell which changed.
                    distance = game.distance;
                    sub0.setSelected(distance);

                    BaseView sub1 = (BaseView) menu.childAt(1).getItem(1);
                    scrollPosition = game.savedScroll;
                    // idx and limit are two separate readCount draws; limit enables that many of
                    // picker 1's six entries, and screen 25 selects entry idx-1 and stores it in
                    // the game at once.
                    int idx = readCount();
                    int limit = readCount();
                    for (int i = 0; i < 6; i++) {
                        BaseView ch = sub1.childAt(i);
                        ch.setEnabled(i < limit);
                    }
                    if (screenId == 25) {
                        sub1.setSelected(idx - 1);
                        applySelection(1);
                    } else {
                        sub1.setSelected(scrollPosition);
                    }

                    BaseView sub2 = (BaseView) menu.childAt(2).getItem(1);
                    speedDivisor = game.speed;
                    sub2.setSelected(speedDivisor);

                    // Screens 24 and 25 drop the caption, show the message at children 5 and give
                    // the left key state 75 or 13; other options screens show the caption at
                    // children 6 and clear the message.
                    if (screenId == 24) {
                        setCaption(null);
                        rightMenu.state = 0;
                        setMessage((Bytes) children.get(5));
                        leftMenu.state = 75;
                    } else if (screenId == 25) {
                        setCaption(null);
                        rightMenu.state = 0;
                        setMessage((Bytes) children.get(5));
                        leftMenu.state = 13;
                    } else {
                        setCaption((Bytes) children.get(6));
                        rightMenu.state = 1;
                        setMessage(null);
                        leftMenu.state = 0;
                    }

                    refreshItem(0);
                    refreshItem(1);
                    refreshItem(2);

                    // Screen 25 focuses the second picker, the one it has just changed.
                    if (screenId == 25) {
                        menu.setSelected(1);
                    } else {
                        menu.setSelected(0);
                    }
                    menu.layout();
                    return;
                }
            case 3:
                {
                    initLayout();
                    // Focuses the entry whose item type equals game.counter, or entry 0 when none
                    // does.
                    int j = indexOfType(director.game.counter);
                    ((BaseView) this.root).selectItem(j, true);
                    return;
                }
            case 4:
                {
                    // scrolling text page
                    initMenus();
                    DataReader page = director.loadSprite(56, true);
                    this.progressBar = (WrappedText) page.get(4);
                    scrollView = (BaseView) page.get(3);
                    // Text is 14 per line, and overflow is how much taller it is than the
                    // viewport. An overflow of 300 gives 6000/300 = 20 count units per pixel, so
                    // it scrolls fully while layoutMode goes from 0 to 6000. Text that fits is
                    // offset by half the spare space instead: overflow -40 places it at 20. An
                    // overflow above 6000 gives a divisor of 0, and update then does not scroll.
                    int textHeight = this.progressBar.lineCount * 14;
                    int overflow = textHeight - scrollView.height;
                    layoutMode = -2000;
                    distance = 6000;
                    if (overflow > 0) {
                        speedDivisor = distance / overflow;
                    } else {
                        scrollPosition = -overflow / 2;
                    }
                    Widget bar = this.progressBar;
                    short[] size = Engine2.spanOf(this.progressBar.width, (short) textHeight);
                    bar.setSize(size[0], size[1]);
                    this.progressBar.setPosition(this.progressBar.posX, (short) scrollPosition);
                    return;
                }
            case 5:
                {
                    initLayout();
                    // Builds the expected version text, compares it with the MIDlet-Version
                    // application property, and puts it, with -Error appended on a mismatch, in
                    // place of the footer token inside the title text of children 4.
                    WrappedText wt = (WrappedText) children.get(4);
                    Bytes footer = (Bytes) children.get(5);
                    Bytes title = wt.text;

                    // expected version string
                    Bytes version = new Bytes(Engine2.toBytes("."));
                    Bytes ver = new Bytes((byte) 1);
                    ver.append(version.data);
                    ver.append(new Bytes((byte) 45).data);
                    ver.append(version.data);
                    ver.append(new Bytes((short) 43).data);
                    Bytes suffix = new Bytes(ver);

                    Bytes appVer = Engine2.toBytes("MIDlet-Version");
                    // A NullPointerException or a null property leaves the text as NULL, which
                    // takes the mismatch path.
                    String versionStr = "NULL";
                    try {
                        versionStr = ((MIDlet) Engine2.engine.midlet).getAppProperty(Engine2.toStr(appVer));
                    } catch (NullPointerException npe) {
                    }
                    if (versionStr == null) {
                        versionStr = "NULL";
                    }
                    Bytes shown;
                    if (new Bytes(Engine2.toBytes(versionStr)).equalsText(suffix)) {
                        shown = suffix;
                    } else {
                        suffix.append(Engine2.toBytes("-Error").data);
                        shown = suffix;
                    }
                    Bytes replacement = new Bytes(shown);

                    // replace the footer token inside the title text
                    Bytes result = new Bytes();
                    byte[] s = title.data;
                    byte[] p = footer.data;
                    int k = 0;
                    int pos;
                    // Searches the zero-terminated title for the footer token: pos becomes the
                    // start of the first full match, 0 for an empty token, or -1 when there is
                    // none; k restarts at 0 after each partial match.
                    search: {
                        if (p[0] == 0) {
                            pos = 0;
                        } else {
                            for (int i = 0; s[i] != 0; i++) {
                                if (s[i] == p[0]) {
                                    int start = i;
                                    do {
                                        if (p[k] == 0) {
                                            pos = i;
                                            break search;
                                        }
                                    } while (s[start++] == p[k++]);
                                    k = 0;
                                }
                            }
                            pos = -1;
                        }
                    }
                    int found = pos;
                    // Text before the match is copied, then the version text, then whatever
                    // follows the token.
                    if (pos > 0) {
                        Bytes prefix = title.slice(0, pos);
                        result.append(prefix.data, 0, Engine2.lenOf(prefix.data));
                    }
                    result.append(replacement.data);
                    int after = found + Engine2.lenOf(footer.data);
                    if (after < Engine2.lenOf(title.data)) {
                        result.append(title.slice(after, -1).data);
                    }
                    wt.setText(result);
                    return;
                }
            case 6:
            case 9:
                initMenus();
                return;
            case 7:
                initLayout();
                syncSelection();
                return;
            case 8:
                {
                    initLayout();
                    BaseView menu = (BaseView) this.root;
                    // Slots with an index below random(1)+1 are shown and the rest hidden.
                    int slots = ((GameScreen) Engine2.engine.screen).game.random(1) + 1;
                    for (int i1 = 0; i1 < 4; i1++) {
                        if (i1 < slots) {
                            menu.getItem(i1).setVisible(true);
                            panelB = (Animation) children.get(4);
                            // On screen 27 both highlights are retargeted to each shown slot in
                            // turn, so they end on the last shown one, and panelB restarts from
                            // time 0.
                            if (screenId == 27) {
                                Highlight first = (Highlight) children.get(5);
                                Highlight second = (Highlight) children.get(6);
                                first.target = menu.getItem(i1);
                                first.period = first.period;
                                first.phase = 0;
                                first.elapsed = 0;
                                second.target = menu.getItem(i1);
                                second.period = second.period;
                                second.phase = 0;
                                second.elapsed = 0;
                                Engine2.engine.screen.pageState.add(panelB);
                                panelB.time = 0;
                                panelB.stopped = false;
                            }
                        } else {
                            menu.getItem(i1).setVisible(false);
                        }
                    }
                    // The two hint labels stay visible only when exactly one slot is shown.
                    if (slots != 1) {
                        Widget hintA = (WrappedText) children.get(7);
                        Widget hintB = (WrappedText) children.get(8);
                        hintA.setVisible(false);
                        hintB.setVisible(false);
                    }
                    Bytes message = null;
                    if (screenId == 27) {
                        message = (Bytes) children.get(17);
                        leftMenu.state = 13;
                        setCaption(null);
                        rightMenu.state = 0;
                    } else if (screenId == 28) {
                        message = (Bytes) children.get(18);
                        leftMenu.state = 88;
                        rightMenu.state = 1;
                    }
                    setMessage(message);
                    // The right soft key is usable only on screen 28.
                    boolean showRight = screenId == 28;
                    rightMenu.setEnabled(showRight);
                    rightMenu.setVisible(showRight);
                    return;
                }
            default:
                // Other phases start the animation at children 3; phase 10 unregisters it again in
                // onLeave.
                initMenus();
                panel = (Animation) children.get(3);
                Engine2.engine.screen.pageState.add(panel);
                panel.stopped = false;
                return;
        }
    }

    /**
     * Per-update work after init, count being the amount added each update: phase 10 waits until
     * 9334 or a key, phase 4 scrolls text and then exits, and phase 9 waits until distance reaches
     * scrollPosition or an allowed key skips.
     */
    public void update(int cmd, int count) {
        if (phase == 10) {
            scrollPosition += count;
            // A key during phase 10 sets finished, ending the wait on the next update.
            if (finished || scrollPosition >= 9334) {
                director.runNextCommand();
            }
            return;
        }
        if (phase == 4) {
            layoutMode += count;
            // Reached past 10000, or right after a key sets layoutMode to 10000 and one more
            // positive count arrives.
            if (layoutMode > 10000) {
                // exit game
                Engine2.halt(0);
                GameScreen parent = Engine2.engine.screen;
                // The active task is sent -116 only once; the dirty flag keeps it from repeating.
                if (!parent.dirty) {
                    Widget w = parent.activeTask;
                    if (w != null) {
                        w.sendCommand(w, -116, -1);
                    }
                    parent.dirty = true;
                }
                Engine2.skate.shutdown();
                return;
            }
            // Scrolling happens only while layoutMode is within 1..distance, so the first 2000
            // units after the -2000 start are a still pause and after 6000 the text holds its last
            // position.
            if (speedDivisor > 0 && layoutMode > 0 && layoutMode <= distance) {
                scrollPosition -= count;
                progressBar.setPosition(progressBar.posX, (short) (scrollPosition / speedDivisor));
            }
            return;
        }
        if (phase != 9) {
            return;
        }
        distance += count;
        // Screen 4 loads the profile and level tables before moving on; reset preloaded the
        // sprites this reads.
        if (skipRequested || distance >= scrollPosition) {
            if (screenId == 4) {
                loadGameData();
            }
            director.runNextCommand();
        }
    }

    // reads profile and level tables into the game state
    private void loadGameData() {
        // Fills the 12 profiles and 48 level nodes from text sprite 1 and table sprite 23, then
        // restores state for finished nodes and reselects the saved cell; sprite 23 is released at
        // the end.
        Engine2 game = director.game;
        DataReader texts = ((GameScreen) Engine2.engine.screen).loadSprite(1, true);
        DataReader tables = ((GameScreen) Engine2.engine.screen).loadSprite(23, true);
        IntTable baseValues = (IntTable) tables.get(1);
        IntTable kinds = (IntTable) tables.get(2);
        int k = 0;
        for (int i3 = 0; i3 < 12; i3++) {
            Profile profile = game.profiles[i3];
            profile.baseValue = baseValues.values[i3];
            // Each profile has four name, description and hint texts in blocks starting at 17, 66
            // and 115: profile 2 uses entries 25-28, 74-77 and 123-126. Its four single texts are
            // at 164, 177, 190 and 203 plus the profile index.
            int nameBase = 17 + 4 * i3;
            int descBase = 66 + 4 * i3;
            int hintBase = 115 + 4 * i3;
            for (int i8 = 0; i8 < 4; i8++) {
                profile.names[i8] = (Bytes) texts.get(nameBase + i8);
                profile.descriptions[i8] = (Bytes) texts.get(descBase + i8);
                profile.hints[i8] = (Bytes) texts.get(hintBase + i8);
            }
            int textIndex = i3 + 1;
            profile.title = (Bytes) texts.get(163 + textIndex);
            profile.subtitle = (Bytes) texts.get(176 + textIndex);
            profile.info = (Bytes) texts.get(189 + textIndex);
            profile.note = (Bytes) texts.get(202 + textIndex);
            // The kinds table has variable length: kind 4 is followed by a bonus value, so k
            // advances by one or two per profile.
            int kind = kinds.values[k++];
            if (kind == 4) {
                profile.bonus = kinds.values[k++];
            }
            profile.kind = kind;
        }
        IntTable nodeData = (IntTable) tables.get(0);
        int[] values = nodeData.values;
        int pos = 0;
        // Node data is one packed stream: step count, value, extra, optional flag, then each
        // step's fields, an optional repeat flag and one more value that is skipped. pos must
        // advance exactly as read here, or every later node is misread.
        for (int i4 = 0; i4 < 48; i4++) {
            Node node = game.levelNodes[i4];
            node.stepCount = values[pos++];
            node.value = values[pos++];
            node.extra = values[pos++];
            node.optional = values[pos++] != 0;
            int count = node.stepCount;
            Node[] steps = new Node[count];
            for (int i9 = 0; i9 < count; i9++) {
                steps[i9] = new Node(1);
            }
            node.steps = steps;
            for (int i9 = 0; i9 < node.stepCount; i9++) {
                Node step = node.steps[i9];
                step.kind = values[pos++];
                // Kinds 8, 10 and 9 are stored as kind 11 with fixed values 101, 103 and 102;
                // kinds 11, 6, 17, 23, 24 and 25 read their value from the stream.
                if (step.kind == 8) {
                    step.kind = 11;
                    step.value = 101;
                } else if (step.kind == 10) {
                    step.kind = 11;
                    step.value = 103;
                } else if (step.kind == 9) {
                    step.kind = 11;
                    step.value = 102;
                } else if (step.kind == 11 || step.kind == 6 || step.kind == 17 || step.kind == 23
                        || step.kind == 24 || step.kind == 25) {
                    step.value = values[pos++];
                }
                // Kinds 6, 7 and 17 carry a target: one or two ids (the second only for 6 and 7)
                // and two corner points.
                if (step.kind == 6 || step.kind == 7 || step.kind == 17) {
                    int first = values[pos++];
                    int second = 0;
                    if (step.kind == 6 || step.kind == 7) {
                        second = values[pos++];
                    }
                    int x1 = values[pos++];
                    int y1 = values[pos++];
                    int x2 = values[pos++];
                    int y2 = values[pos++];
                    step.target = new Target();
                    step.target.set(1, x1, y1, x2, y2, false, first, second);
                }
                // Kinds 3, 4, 15, 23 and 24 carry one extra value.
                if (step.kind == 3 || step.kind == 4 || step.kind == 15 || step.kind == 23 || step.kind == 24) {
                    step.extra = values[pos++];
                }
                // Kinds 6, 7 and 17 then list stepCount further targets as id pairs without
                // coordinates.
                if (step.kind == 6 || step.kind == 7 || step.kind == 17) {
                    step.stepCount = values[pos++];
                    if (step.stepCount > 0) {
                        int targetCount = step.stepCount;
                        Target[] targets = new Target[targetCount];
                        for (int i12 = 0; i12 < targetCount; i12++) {
                            targets[i12] = new Target();
                        }
                        step.targets = targets;
                        for (int i12 = 0; i12 < step.stepCount; i12++) {
                            int first = values[pos++];
                            step.targets[i12].set(1, 0, 0, 0, 0, false, first, values[pos++]);
                        }
                    }
                }
                // Any step of these kinds makes its node non-repeatable.
                if (step.kind == 3 || step.kind == 4 || step.kind == 6 || step.kind == 7 || step.kind == 13
                        || step.kind == 17 || step.kind == 23 || step.kind == 24 || step.kind == 25) {
                    node.repeatable = false;
                }
            }
            // A node still repeatable reads its flag from the stream only when it has more than
            // one step; a single-step node becomes non-repeatable without reading.
            if (node.repeatable) {
                if (node.stepCount > 1) {
                    node.repeatable = values[pos++] != 0;
                } else {
                    node.repeatable = false;
                }
            }
            pos = pos + 1;
        }
        // Finished nodes with a kind-6 step get applyState(true); the current node instead gets
        // applyState(false) when it has a kind-7 step and no kind-6 step.
        for (int i4 = 0; i4 < 48; i4++) {
            Node node = game.levelNodes[i4];
            if (node.finished && node.hasStep(6)) {
                node.applyState(true);
            }
        }
        if (game.cellIndex != -1) {
            Node node = game.levelNodes[game.levelIndex * 4 + game.cellIndex];
            if (node.finished) {
                if (node.hasStep(6)) {
                    node.applyState(true);
                } else if (node.hasStep(7)) {
                    node.applyState(false);
                }
            }
            game.selectCell(game.cellIndex);
            game.refreshCell();
        }
        ((GameScreen) Engine2.engine.screen).releaseSprite(23);
    }

    /**
     * Handles a key press the sequence logic did not consume: ends phase 10 on the next update,
     * moves phase 4 to its exit point, and in phase 9 requests a skip only when the page was built
     * with its stop flag set.
     */
    public void onTick(int cmd) {
        if (phase == 10) {
            finished = true;
            return;
        }
        if (phase == 4) {
            layoutMode = 10000;
            return;
        }
        if (phase != 9) {
            return;
        }
        if (finished) {
            skipRequested = true;
        }
    }

    /**
     * Runs for the -123 event the task sends itself and ends the page according to phase, through
     * loadSaveData (which detaches) or by detaching directly.
     */
    public void onShow() {
        switch (phase) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 7:
                loadSaveData();
                return;
            case 2:
                {
                    Engine2 game = director.game;
                    int d = game.distance;
                    int s = game.savedScroll;
                    int sp = game.speed;
                    // Cached sprites built from the options are freed when their option changed:
                    // 48 for any change, and 45, 46 or 47 for distance, scroll or speed.
                    if (distance != d || scrollPosition != s || speedDivisor != sp) {
                        director.freeSprite(48);
                    }
                    if (distance != d) {
                        director.freeSprite(45);
                    }
                    if (scrollPosition != s) {
                        director.freeSprite(46);
                    }
                    if (speedDivisor != sp) {
                        director.freeSprite(47);
                    }
                    loadSaveData();
                    return;
                }
            case 4:
            case 6:
                detach();
                return;
            case 8:
                // Stops and unregisters the slot animation before the page ends.
                if (this.panelB != null) {
                    Animation anim = this.panelB;
                    anim.time = 0;
                    anim.stopped = true;
                    Engine2.engine.screen.pageState.remove(this.panelB);
                }
                loadSaveData();
                return;
            default:
                detach();
                return;
        }
    }

    public void onRelease(int cmd) {
    }

    /**
     * Requests the page's sprite data into children, which isReady then waits on; for screen 4 in
     * phase 9 it also preloads sprites 48, 1 and 23 that loadGameData reads.
     */
    public void reset() {
        if (phase != 9) {
            children = director.loadSprite(layerId, true);
            return;
        }
        children = director.loadSprite(layerId, true);
        if (screenId == 4) {
            director.loadSprite(48, true);
            director.loadSprite(1, true);
            director.loadSprite(23, true);
        }
    }

    /**
     * Releases the page through recycle; phase 10 first unregisters its animation, and phase 7
     * then requests a save unless the director's last command was 11.
     */
    public void onLeave() {
        if (phase == 10) {
            Engine2.engine.screen.pageState.remove(panel);
            recycle();
            return;
        }
        if (phase == 7) {
            recycle();
            if (director.lastCommand != 11) {
                director.game.saveRequested = true;
            }
            return;
        }
        if (phase == 2) {
            recycle();
            return;
        }
        recycle();
    }

    /**
     * Needs reset to have run, since it reads children.
     */
    public boolean isReady() {
        return children.isLoaded();
    }

    /**
     * In phase 2, actions 77 to 79 store picker 0, 1 or 2 into the game and refresh its picture;
     * every other action, and every action in other phases, goes to handleKey.
     */
    public boolean handleAction(int action) {
        if (phase != 2) {
            return handleKey(action);
        }
        switch (action) {
            case 77:
                applySelection(0);
                refreshItem(0);
                break;
            case 78:
                applySelection(1);
                refreshItem(1);
                break;
            case 79:
                applySelection(2);
                refreshItem(2);
                break;
            default:
                return handleKey(action);
        }
        return true;
    }

    /**
     * Builds a timed page: scroll becomes the initial scrollPosition, which is the end threshold
     * in phase 9, and stop becomes finished, which lets a key skip the wait.
     */
    public CommandTask(GameScreen d, byte screen, int layer, int scroll, boolean stop, int ph) {
        phase = (byte) ph;
        configure(d, screen, layer);
        finished = stop;
        scrollPosition = scroll;
    }

    /**
     * Every phase is configured the same way; phase 0 also starts scrollPosition at -1 so
     * syncSelection treats the first selection it sees as a change.
     */
    public CommandTask(GameScreen d, byte screen, int layer, int ph) {
        phase = (byte) ph;
        switch (ph) {
            case 0:
                configure(d, screen, layer);
                scrollPosition = -1;
                return;
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
                configure(d, screen, layer);
                return;
            case 6:
            case 9:
                configure(d, screen, layer);
                return;
            default:
                configure(d, screen, layer);
                return;
        }
    }

    /**
     * Allocates the 17 label and 14 icon slots, records the director, screen and sprite ids, marks
     * no delayed command (33) and no pending action, and sizes the task to the director's bounds.
     * Screen 0 also releases sprites 54, 0, 4 and 43.
     */
    public final void configure(GameScreen d, byte screen, int layer) {
        labels = new Bytes[17];
        icons = new Bytes[14];
        this.director = d;
        this.screenId = screen;
        this.layerId = layer;
        pendingAction = 0;
        nextState = 33;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        setBounds(Engine2.rectOf(d.posX, d.posY, d.width, d.height));
        if (this.screenId == 0) {
            GameScreen gs = this.director;
            gs.releaseSprite(54);
            gs.releaseSprite(0);
            gs.releaseSprite(4);
            gs.releaseSprite(43);
        }
    }

    public void onFrame() {
    }

    /**
     * Per-update driver: negative counts and counts above 1000 are ignored. An armed delayed
     * command counts down first; otherwise a requested save comes first, then a pending action,
     * then either update once topMenu exists or setup once the sprite data is ready.
     */
    public final void onUpdate(int cmd, int count) {
        if (count >= 0) {
            if (count > 1000) {
                return;
            }
            if (nextState != 33) {
                // delayed command countdown
                counter--;
                // counter starts at 2, so it goes 1, 0, -1 and the command fires on the third
                // update; 32 runs the director's next command rather than pushing one.
                if (counter < 0) {
                    if (nextState == 32) {
                        director.runNextCommand();
                        return;
                    }
                    director.pushCommand(nextState);
                    return;
                }
            } else {
                // A save takes two updates: the first pauses the screen and sets saveInProgress,
                // the next calls saveState, clears both flags and unpauses if the menus exist.
                if (director.game.saveRequested) {
                    if (director.game.saveInProgress) {
                        director.saveState();
                        director.game.saveRequested = false;
                        if (topMenu != null) {
                            director.setPaused(false);
                        }
                        director.game.saveInProgress = false;
                        return;
                    }
                    ((GameScreen) Engine2.engine.screen).paused = true;
                    director.setPaused(true);
                    director.game.saveInProgress = true;
                    return;
                }
                if (pendingAction != 0) {
                    // A pending action is resent every second update: at repeatCount 1 it waits,
                    // at 2 it resets to 0 and calls handleAction.
                    repeatCount++;
                    if (repeatCount >= 2) {
                        repeatCount = 0;
                        handleAction(pendingAction);
                        return;
                    }
                } else {
                    if (topMenu != null) {
                        update(cmd, count);
                        return;
                    }
                    if (isReady()) {
                        // prepare runs before init, and init sets topMenu, after which later
                        // updates go to update.
                        prepare();
                        init();
                    }
                }
            }
        }
    }

    /**
     * Phase 0 keeps the root's selection in scrollPosition and resets the sub-view of a newly
     * selected entry, -1 meaning nothing selected. Phase 7 on screen 16 sets the sound, vibration
     * and checkpoint pickers from current settings, entry 0 meaning on and 1 off, matching how
     * handleKey actions 15 to 17 read them.
     */
    public final void syncSelection() {
        if (phase != 7) {
            if (phase != 0) {
                return;
            }
            BaseView menu = (BaseView) this.root;
            int newSel = menu.selected;
            if (newSel != scrollPosition) {
                if (newSel != -1) {
                    ((BaseView) menu.childAt(newSel).getItem(1)).reset();
                }
                scrollPosition = newSel;
            }
            return;
        }
        BaseView tree = (BaseView) this.root;
        if (screenId == 16) {
            BaseView musicItem = (BaseView) tree.childAt(0).getItem(1);
            musicItem.setSelected(director.game.soundOn ? 0 : 1);
            BaseView vibItem = (BaseView) tree.childAt(1).getItem(1);
            vibItem.setSelected(Engine2.isOn() ? 0 : 1);
            BaseView checkItem = (BaseView) tree.childAt(2).getItem(1);
            checkItem.setSelected(director.game.hasCheckpoint ? 0 : 1);
        }
    }

    /**
     * In phase 3, events that dispatchEvent leaves unhandled get mode-list handling; other phases
     * use dispatchEvent alone.
     */
    public final boolean onWidgetEvent(Widget sender, int type, int param) {
        if (phase != 3) {
            return dispatchEvent(sender, type, param);
        }
        boolean handled = dispatchEvent(sender, type, param);
        if (!handled) {
            switch (type) {
                case -128:
                    // focused entry: show its hint and caption
                    if (sender instanceof BaseView && Engine2.hasFlag(((BaseView) sender).visible, (byte) 0)
                            && param == 1) {
                        // Hint and caption texts come in pairs per entry starting at children 5:
                        // entry 2 uses children 9 and 10.
                        int i = indexOfType(toItemType(((BaseView) sender).state));
                        int hintIdx = 5 + 2 * i;
                        int captionIdx = 5 + 2 * i + 1;
                        Bytes hint = (Bytes) children.get(hintIdx);
                        Bytes caption = (Bytes) children.get(captionIdx);
                        setMessage(hint);
                        setCaption(caption);
                        handled = true;
                    }
                    break;
                case -125:
                    {
                        BaseView ctrl = (BaseView) sender;
                        // Confirming with state 14 stores the selected entry's item type in
                        // game.counter when it is 3, 4, 5, 7 or 8, or else falls back to 3 with
                        // modeSelected cleared, then runs the next command.
                        if (param == 0 && ctrl.state == 14) {
                            BaseView form = (BaseView) this.root;
                            byte type2 = (byte) toItemType(form.childAt(form.selected).state);
                            Engine2 game = director.game;
                            switch (type2) {
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                case 8:
                                    game.counter = type2;
                                    game.modeSelected = true;
                                    break;
                                default:
                                    game.counter = 3;
                                    game.modeSelected = false;
                                    break;
                            }
                            director.runNextCommand();
                            handled = true;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Detaches the top menu from this task, releases sprite layerId and drops every page
     * reference, so later detach calls skip onLeave and handleCommand returns false.
     */
    public final void recycle() {
        if (topMenu != null) {
            topMenu.attachTo((BaseView) null);
        }
        director.releaseSprite(layerId);
        topMenu = null;
        children = null;
        leftMenu = null;
        rightMenu = null;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    /**
     * Maps an action code to a director command or setting; returns false for unknown codes, or
     * when handleSoftKey or a nested handleAction reports the key unhandled. Pushing the result of
     * popCommand returns to the previous page.
     */
    public final boolean handleKey(int action) {
        GameScreen d = this.director;
        boolean handled = true;
        switch (action) {
            case 1:
                // Screen 29 exits the game the same way phase 4 does.
                if (screenId == 29) {
                    // exit game
                    Engine2.halt(0);
                    GameScreen parent = Engine2.engine.screen;
                    if (!parent.dirty) {
                        Widget w = parent.activeTask;
                        if (w != null) {
                            w.sendCommand(w, -116, -1);
                        }
                        parent.dirty = true;
                    }
                    Engine2.skate.shutdown();
                    return true;
                }
                d.pushCommand(d.popCommand());
                break;
            case 2:
                // Without musicOn action 2 goes to command 13, otherwise to 0.
                if (!d.game.musicOn) {
                    d.pushCommand((byte) 13);
                    break;
                }
                d.pushCommand((byte) 0);
                break;
            case 3:
                d.pushCommand((byte) 7);
                break;
            case 4:
                // Action 4 takes two calls: the first stores itself as pendingAction, pauses and
                // flushes the page; onUpdate resends it two updates later, and that call clears
                // the pending state and button slot 0 and pushes command 22.
                if (pendingAction != 0) {
                    pendingAction = 0;
                    repeatCount = 0;
                    ButtonData bd = d.buttonData;
                    for (int i = 0; i < 1; i++) {
                        bd.resetSlot(0);
                    }
                    d.pushCommand((byte) 22);
                    break;
                }
                pendingAction = 4;
                d.setPaused(true);
                d.flushPage();
                break;
            case 5:
                d.pushCommand((byte) 16);
                break;
            case 6:
                d.pushCommand((byte) 17);
                break;
            case 7:
                d.pushCommand((byte) 18);
                break;
            case 8:
                d.pushCommand((byte) 9);
                break;
            case 9:
                handled = handleSoftKey(true);
                break;
            case 10:
                handled = handleSoftKey(false);
                break;
            case 11:
                d.pushCommand((byte) 11);
                break;
            case 12:
                if (d.game.boost) {
                    d.pushCommand((byte) 7);
                    break;
                }
                d.pushCommand((byte) 15);
                break;
            case 13:
                d.pushCommand((byte) 0);
                break;
            case 14:
                {
                    BaseView grid = (BaseView) this.root;
                    // Activates the focused entry by passing its state as the action.
                    handled = handleAction(grid.childAt(grid.selected).state);
                    break;
                }
            case 15:
                {
                    BaseView optA = (BaseView) ((BaseView) this.root).childAt(0).getItem(1);
                    d.game.setSoundEnabled(optA.selected == 0, true);
                    break;
                }
            case 16:
                {
                    // Entry 0 turns vibration on, and a 200 vibration follows whenever it ends up
                    // on.
                    boolean on = ((BaseView) ((BaseView) this.root).childAt(1).getItem(1)).selected == 0;
                    Feedback fb = Engine2.feedback();
                    if (fb.vibrationEnabled != on) {
                        fb.vibrationEnabled = on;
                        if (!on) {
                            fb.stopFeedback();
                        }
                    }
                    if (on) {
                        ((GameScreen) Engine2.engine.screen).buttonData.vibrate(200);
                    }
                    break;
                }
            case 17:
                {
                    BaseView optC = (BaseView) ((BaseView) this.root).childAt(2).getItem(1);
                    d.game.hasCheckpoint = optC.selected == 0;
                    break;
                }
            case 18:
                d.pushCommand((byte) 14);
                break;
            case 19:
                this.director.setPaused(true);
                counter = 2;
                nextState = 32;
                break;
            case 20:
                // Steps the command queue back one place and re-pushes the entry before the new
                // end: queuePos 3 becomes 2 and commandQueue[1] is pushed.
                d.queuePos--;
                d.pushCommand(d.commandQueue[d.queuePos - 1]);
                break;
            case 21:
                d.pushCommand((byte) 0);
                break;
            case 22:
                {
                    // try to open the more-games page
                    Skate skate = Engine2.skate;
                    int opened;
                    // The browser is launched only when the midlet state is 2 or 3,
                    // Browser-Launch-Enabled is "1" and a MoreGames_WAP_URI is set; launching
                    // stores the URI and shuts down. If nothing launched and the timer is 3,
                    // command 21 is pushed.
                    if (skate.getState() != 2 && skate.getState() != 3) {
                        opened = 0;
                    } else {
                        String uri = ((MIDlet) skate).getAppProperty("MoreGames_WAP_URI");
                        int launched = 0;
                        String launch = ((MIDlet) skate).getAppProperty("Browser-Launch-Enabled");
                        if (launch != null && launch.equals("1") && uri != null) {
                            try {
                                skate.pendingLaunch = true;
                                skate.url = uri;
                                skate.shutdown();
                                launched = 1;
                            } catch (Throwable t) {
                            }
                        }
                        opened = launched;
                    }
                    if (opened == 0 && this.director.timer == 3) {
                        this.director.pushCommand((byte) 21);
                    }
                    break;
                }
            case 23:
                // Timer value 1 leads to command 21 and any other value to 30.
                if (this.director.timer != 1) {
                    this.director.pushCommand((byte) 30);
                    break;
                }
                this.director.pushCommand((byte) 21);
                break;
            case 74:
                d.pushCommand((byte) 26);
                break;
            case 75:
                // Marks the level finished and runs the next command.
                d.game.finishedLevel = true;
                d.runNextCommand();
                break;
            case 80:
                d.pushCommand((byte) 28);
                break;
            case 82:
                d.pushCommand((byte) 20);
                break;
            case 83:
                this.director.pushCommand((byte) 8);
                break;
            case 84:
                this.director.pushCommand((byte) 2);
                break;
            case 85:
                this.director.pushCommand((byte) 1);
                break;
            case 86:
                this.director.pushCommand((byte) 3);
                break;
            case 88:
                d.pushCommand((byte) 12);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Returns the first of the root's first five entries whose item type equals s, or 0 when none
     * matches.
     */
    public final int indexOfType(int s) {
        for (int i = 0; i < 5; i++) {
            if (s == toItemType(((BaseView) root).childAt(i).state)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Copies picker sel's choice into game.distance, savedScroll or speed; any other sel does
     * nothing.
     */
    public final void applySelection(int sel) {
        BaseView mv = (BaseView) this.root;
        Engine2 gm = director.game;
        switch (sel) {
            case 0:
                gm.distance = ((BaseView) mv.childAt(0).getItem(1)).selected;
                return;
            case 1:
                gm.savedScroll = ((BaseView) mv.childAt(1).getItem(1)).selected;
                return;
            case 2:
                gm.speed = ((BaseView) mv.childAt(2).getItem(1)).selected;
                break;
            default:
                break;
        }
    }

    /**
     * Right soft-key counterpart of setMessage: null hides the label.
     */
    public final void setCaption(Bytes caption) {
        if (rightMenu == null) {
            return;
        }
        WrappedText lbl = (WrappedText) rightMenu.getItem(0);
        lbl.setVisible(caption != null);
        if (caption != null) {
            lbl.setText(caption);
        }
    }

    /**
     * Maps entry states 24 to 28 to item types 5, 3, 4, 8 and 7; every other state gives 1.
     */
    public static int toItemType(int s) {
        switch (s) {
            case 24:
                return 5;
            case 25:
                return 3;
            case 26:
                return 4;
            case 27:
                return 8;
            case 28:
                return 7;
            default:
                return 1;
        }
    }

    /**
     * A random draw offset by 2, drawn fresh on every call.
     */
    public final int readCount() {
        return director.game.random(2) + 2;
    }

    /**
     * When the right soft key exists and is enabled, shows it pressed unless gone is true.
     */
    public final void updateRightMenu(boolean gone) {
        if (this.rightMenu != null && this.rightMenu.enabled) {
            this.rightMenu.setActive(!gone);
        }
    }

    /**
     * First restyles a visible (flag 0) entry for focus, press and enable changes according to its
     * style, then routes the event: -125 with param 0 activates the entry's state, -122 and -121
     * are key release and press, -123 from this task with param 0 runs onShow, and -118 pauses,
     * reloads data and registers the task. Returns whether the event was handled.
     */
    public final boolean dispatchEvent(Widget sender, int source, int param) {
        boolean handled = false;
        // A -123 event restyles only when param is non-zero.
        if ((source == -123 || source == -127 || source == -126 || source == -128 || source == -125)
                && (source != -123 || param != 0)
                && sender instanceof BaseView && Engine2.hasFlag(((BaseView) sender).visible, (byte) 0)) {
            // refresh the look of the entry after a focus or press change
            BaseView menu = (BaseView) sender;
            boolean focused = menu.focused;
            boolean enabled = menu.enabled;
            boolean pressed = menu.pressed;
            switch (menu.style) {
                case 2:
                    {
                        // Style 2 shows frame 1 while pressed, 0 otherwise, and 2 when disabled.
                        WrappedText text2 = (WrappedText) menu.getItem(0);
                        if (enabled) {
                            text2.selectFrame(pressed ? 1 : 0);
                            break;
                        }
                        text2.selectFrame(2);
                        break;
                    }
                case 3:
                case 21:
                    // Styles 3 and 21 hide disabled entries and give the focused entry the focused
                    // font, moving the side marker to its row.
                    menu.setVisible(enabled);
                    if (enabled) {
                        WrappedText label = (WrappedText) menu.getItem(0);
                        TextRenderer font;
                        if (focused) {
                            font = this.imageB;
                        } else {
                            font = imageA;
                        }
                        label.setFont(font);
                        if (hasSideWidget && focused) {
                            sideWidget.setPosition(sideWidget.posX, Engine2.spanOf(menu.getX(), menu.getY())[1]);
                        }
                    }
                    break;
                case 4:
                    syncSelection();
                    break;
                case 5:
                    menu.setVisible(enabled);
                    if (enabled) {
                        // Style 5 shows its two inner items only while focused, uses font 1 when
                        // focused and 2 otherwise, and places the side marker 14 below the entry.
                        BaseView grid3 = (BaseView) menu.getItem(1);
                        Widget lblXStart = (BaseView) grid3.getItem(0);
                        Widget lblXEnd = (BaseView) grid3.getItem(1);
                        lblXStart.setVisible(focused);
                        lblXEnd.setVisible(focused);
                        DataReader fonts = ((GameScreen) Engine2.engine.screen).loadSprite(3, true);
                        if (hasSideWidget) {
                            TextRenderer fontImg2;
                            if (focused) {
                                fontImg2 = (TextRenderer) fonts.get(1);
                                sideWidget.setPosition(sideWidget.posX,
                                        (short) (Engine2.spanOf(menu.getX(), menu.getY())[1] + 14));
                            } else {
                                fontImg2 = (TextRenderer) fonts.get(2);
                            }
                            for (int i = 0; i < grid3.childCount; i++) {
                                ((WrappedText) grid3.childAt(i).getItem(0)).setFont(fontImg2);
                            }
                        }
                    }
                    break;
                case 18:
                    // Style 18 sets both inner labels' frames like style 2 but uses frame 2
                    // whenever the entry is not focused.
                    menu.setVisible(enabled);
                    if (enabled) {
                        BaseView grid = (BaseView) menu.getItem(1);
                        WrappedText labelA = (WrappedText) ((BaseView) grid.getItem(0)).getItem(0);
                        WrappedText labelB = (WrappedText) ((BaseView) grid.getItem(1)).getItem(0);
                        if (focused) {
                            labelA.selectFrame(pressed ? 1 : 0);
                            labelB.selectFrame(pressed ? 1 : 0);
                            break;
                        }
                        labelA.selectFrame(2);
                        labelB.selectFrame(2);
                    }
                    break;
                case 19:
                    {
                        // Style 19 shows frame 2 unless the entry is both enabled and focused.
                        WrappedText text3 = (WrappedText) menu.getItem(0);
                        if (enabled && focused) {
                            text3.selectFrame(pressed ? 1 : 0);
                            break;
                        }
                        text3.selectFrame(2);
                        break;
                    }
                case 20:
                    // Style 20 works like style 5 with fonts 1 and 0, and offsets the side marker
                    // by 14 on the first coordinate instead of the second.
                    menu.setVisible(enabled);
                    if (enabled) {
                        BaseView grid2 = (BaseView) menu.getItem(1);
                        Widget lblX = (BaseView) grid2.getItem(0);
                        Widget lblY = (BaseView) grid2.getItem(1);
                        lblX.setVisible(focused);
                        lblY.setVisible(focused);
                        DataReader fonts = ((GameScreen) Engine2.engine.screen).loadSprite(3, true);
                        if (hasSideWidget) {
                            TextRenderer fontImg;
                            if (focused) {
                                fontImg = (TextRenderer) fonts.get(1);
                                short x = (short) (Engine2.spanOf(menu.getX(), menu.getY())[0] + 14);
                                sideWidget.setPosition(x, Engine2.spanOf(menu.getX(), menu.getY())[1]);
                            } else {
                                fontImg = (TextRenderer) fonts.get(0);
                            }
                            ((WrappedText) menu.getItem(0)).setFont(fontImg);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (source) {
            case -127:
                // In phase 7, focusing a style-21 entry shows the message at children 5 and
                // focusing a style-5 entry clears it; the event stays unhandled either way.
                if (phase != 7) {
                    handled = false;
                    break;
                }
                if (sender instanceof BaseView && Engine2.hasFlag(((BaseView) sender).visible, (byte) 0)) {
                    BaseView wgt = (BaseView) sender;
                    if (param == 1) {
                        if (wgt.style == 21) {
                            setMessage((Bytes) children.get(5));
                        } else if (wgt.style == 5) {
                            setMessage(null);
                        }
                    }
                }
                handled = false;
                break;
            case -126:
                handled = false;
                break;
            case -125:
                {
                    boolean result = false;
                    BaseView wgt = (BaseView) sender;
                    if (param == 0) {
                        result = handleAction(wgt.state);
                    }
                    handled = result;
                    break;
                }
            case -123:
                // The task's own -123 event with param 0 is the signal to end the page.
                if (sender == this && param == 0) {
                    onShow();
                }
                handled = true;
                break;
            case -122:
                handled = handleCommand(param, true);
                break;
            case -121:
                handled = handleCommand(param, false);
                break;
            case -118:
                ((GameScreen) Engine2.engine.screen).setPaused(true);
                reset();
                Engine2.engine.screen.pageState.add(this);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }
}
