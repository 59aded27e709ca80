/**
 * Runs the play screen on top of MenuScreen. It loads a level's track pieces and map cells, steps
 * the game model and the HUD animations on each update, turns input codes into board moves, and
 * opens or closes GameScreen2Transition menus over the play view. update drives the screen: it
 * ticks game2 and boardState, blinks scoreBox and messageBox, and animates the meter, gauge,
 * lockBar and popup Groups. It also opens transitions when game2 reports a crash or completion, or
 * when no slot is selected. onTimeout sends input codes to handleSelect2, handleAction and
 * handleDirection, and onTap clears the held-input state that update uses to repeat handleSelect2.
 * Every method other than the constructor returns at once while Skater.halted is set, and the
 * constructor relies on this when it calls most of them before clearing the flag and creating
 * selection.
 */
public final class GameScreen2 extends MenuScreen
{
    public GameString goalSuffix;
    /**
     * Non-null only while a menu is open: startTransition creates it and endTransition detaches
     * and clears it. While it is set, the playing branch of update returns early and onTimeout
     * ignores input.
     */
    public GameScreen2Transition transition;
    public GameString suffixLabel;
    /**
     * Priority of the popup now showing, or -1 when none is. showPopup rejects lower values, so 3
     * from showHelpOrExit outranks 2 from showUnmetRequirement, 1 from showWarning and 0 from the
     * combo popup.
     */
    public int priority;
    /**
     * Lets handleSelect2 turn the board only once in subModes 1 to 5. It is cleared after the turn
     * and set again by onTap and the constructor.
     */
    public boolean needsRefresh;
    /**
     * Engine model taken from the GameEngine in the constructor; boardState is its board.
     */
    public Skater game2;
    public GameString iconLabel;
    public WrappedText panel;
    public MenuWidget menuPanel;
    public Group gauge;
    /**
     * -1 while idle. With no slot selected, update adds the elapsed amount to it once, so
     * transition 0 opens on the following update.
     */
    public int countdown2;
    public Group secondaryBar;
    public MenuWidget clockPanel;
    public GameString scoreText;
    public GameString separatorText;
    public Group lockBar;
    public MenuWidget leftPanel;
    public Group popup;
    /**
     * Lets the loading branch of update run advanceLevel once. It is cleared after that load and
     * set again whenever the board is on hold.
     */
    public boolean firstLoad;
    public WrappedText messageBox;
    /**
     * Counts down between visibility toggles of messageBox while bonusCount toggles remain; each
     * toggle resets it to 300.
     */
    public int messageTimer;
    public MenuWidget cursorPanel;
    /**
     * Last boardState.capacity written to scoreBox; a different capacity starts a six-toggle
     * blink.
     */
    public int lastValue;
    /**
     * Index into iconFrames of the label last passed to setupScreen2, from 0 to 4. endTransition
     * sets it to 5 so that the recomputed index always differs and the label is applied again.
     */
    public int stateIndex;
    public MenuWidget barPanel;
    public WrappedText statusBox;
    /**
     * Clock value last shown. updateClock compares whole seconds against it to skip redundant text
     * updates.
     */
    public int lastTime;
    public boolean showingBonus;
    public GameString bonusIcon;
    /**
     * Labels for the five stateIndex values. setupScreen fills entries 0 to 3, so entry 4 stays
     * null and setupScreen2 receives null for it.
     */
    public GameString[] iconFrames = new GameString[5];
    /**
     * Entries 0 to 5 are picked by rank against thresholds for the combo popup; entry 6 is
     * appended after the multiplier.
     */
    public GameString[] numberIcons = new GameString[7];
    public GameString shadowIcon;
    public Skater boardState;
    public Group meter;
    /**
     * Music track that startTransition started successfully; resumeGame releases it.
     */
    public int pendingMode;
    public MenuWidget scorePanel;
    public WrappedText scoreBox;
    public Group flagBar;
    /**
     * Remaining visibility toggles of scoreBox. Six toggles from visible end visible again.
     */
    public int warnCount;
    /**
     * 1 or 2 while update should repeat handleSelect2 with flag true or false; onTap resets it to
     * 0.
     */
    public int pendingAction2;
    /**
     * Passed to game2.tryMove. After a failed move it stays true only while boardState.subMode is
     * not 9; onTap restores it.
     */
    public boolean canPause;
    public int warnTimer;
    /**
     * Absolute timeStep deadline set when a completed node is timed; 0 when unset.
     */
    public int dropTimer;
    public GameString spaceLabel;
    public int bonusCount;
    /**
     * values[0] is the smallest multiplier that can earn a combo popup. Values 0 to 5 are searched
     * downward to pick the numberIcons rank.
     */
    public IndexedBuffer thresholds;
    /**
     * Lets startTransition try to start music once; resumeGame sets it again.
     */
    public boolean needsInit;
    /**
     * Map view and renderer. It is created as the last step of the constructor and disposed and
     * cleared by commit.
     */
    public MapRenderer selection;

    /**
     * Closes any open transition first, so its widgets are detached before a new one is built. An
     * exitCode of -1 means no screen is pending, so play resumes through resumeGame instead.
     */
    public final void refresh()
    {
        if(Skater.halted)
            return;
        Skater g = game2;
        endTransition();
        g.pendingScreen();
        if(g.exitCode == -1)
        {
            resumeGame();
            return;
        }
        startTransition(g.pendingScreen());
    }

    /**
     * Formats game2.clock, treated as milliseconds, as minutes and two-digit seconds in statusBox
     * and shows clockPanel. A negative clock shows as zero. Unless force is set, the text changes
     * only when the whole-second count differs from lastTime. Example: 83500 gives 1 minute and 23
     * seconds.
     */
    private void updateClock(boolean force)
    {
        if(Skater.halted)
            return;
        int p;
        if((p = game2.clock) < 0)
            p = 0;
        if(force || lastTime / 1000 != p / 1000)
        {
            lastTime = p;
            WrappedText box = statusBox;
            int time = lastTime;
            // Minutes wrap at 60, so an hour or more shows only the remainder.
            int minutes = time / 60000 % 60;
            int seconds = time / 1000 % 60;
            // Seconds below 10 get a leading zero through the longer separator: 65000 reads 1:05.
            GameString lad = new GameString(minutes);
            if(seconds < 10)
                lad.append(Skater.encode(":0").chars);
            else
                lad.append(Skater.encode(":").chars);
            lad.append(new GameString(seconds).chars);
            box.setText(lad);
            clockPanel.setVisible(true);
        }
    }

    /**
     * Shows the kind icon of the current node's first unmet child as a priority-2 popup. Nothing
     * happens when there is no node or every child is met.
     */
    private void showUnmetRequirement()
    {
        if(Skater.halted)
            return;
        ScriptNode node = game2.currentNode();
        if(node == null)
            return;
        int count = node.childCount;
        for(int i = 0; i < count; i++)
        {
            ScriptNode child = node.children[i];
            if(!child.met)
            {
                showPopup(2, tabIcons[child.kind], null);
                return;
            }
        }
    }

    /**
     * Halts the board before restarting at the selected slot, then reloads that slot's track
     * through loadLevel.
     */
    public final void restartLevel()
    {
        if(Skater.halted)
            return;
        boardState.halt();
        game2.restartAt(game2.selectedSlot);
        loadLevel();
    }

    /**
     * Loads resource 48 as the map view's resource. In low-memory mode it is not loaded here, and
     * isReady then depends on whatever resource the view already holds.
     */
    public final void loadResources()
    {
        if(Skater.halted)
            return;
        super.loadResources();
        Obj obj = selection.view;
        if(Skater.lowMemory)
            return;
        obj.resource = ((GameEngine)Skater.midlet.game).load(48, true);
    }

    /**
     * Tears down in roughly the reverse order of loading. It closes the transition, finishes a
     * popup still in the animation list, removes the map overlay from the engine's animations, and
     * unloads the level and resource 42. A levelId of 86 or more is not unloaded here.
     */
    public final void leave()
    {
        if(Skater.halted)
            return;
        endTransition();
        // hidePopup is needed only while the popup is still registered in game2.animations.
        if(game2.animations.items.indexOf(popup) >= 0)
            hidePopup();
        super.leave();
        MapRenderer renderer = selection;
        GameEngine engine = (GameEngine)Skater.midlet.game;
        if(renderer.overlay != null)
        {
            engine.engine.animations.remove(renderer.overlay);
            renderer.overlay = null;
        }
        if(renderer.levelId < 86)
            engine.unload(renderer.levelId);
        game.unload(42);
    }

    /**
     * Ready only when the base screen is ready and the map view's resource exists and reports
     * ready; loadResources supplies that resource.
     */
    public final boolean isReady()
    {
        if(Skater.halted)
            return false;
        if(super.isReady())
        {
            Obj obj = selection.view;
            if(obj.resource != null && obj.resource.isReady())
                return true;
        }
        return false;
    }

    /**
     * Sends code 4 through onKeyCode only when no transition is open, so an open menu is left
     * alone.
     */
    public final void onPrepare()
    {
        if(Skater.halted)
            return;
        boolean inTransition = transition != null;
        if(!inTransition)
            onKeyCode(4);
    }

    /**
     * Code 87 clears nextAction and takes focus back; advanceLevel stores the same code in
     * nextAction. An open transition then gets the key, and its answer replaces the 87 result.
     * MenuScreen sees the key only when nothing has handled it.
     */
    public final boolean onKeyCode(int key)
    {
        if(Skater.halted)
            return false;
        boolean working = false;
        if(key == 87)
        {
            nextAction = 0;
            Skater.midlet.game.setFocus(this);
            working = true;
        }
        if(transition != null)
            working = transition.handleKey(key);
        if(!working)
            working = super.onKeyCode(key);
        return working;
    }

    /**
     * Rewinds meter to time 0 with positive speed and hides barPanel. onTimeout calls it before
     * setting meterState 1, so the fill starts from the beginning, and the positive speed undoes
     * the negative speed that flashRed leaves behind.
     */
    private void clearMeterIdle()
    {
        if(Skater.halted)
            return;
        barPanel.setVisible(false);
        meter.frozen = false;
        meter.time = 0;
        meter.setSpeed(65536);
        meter.advance(0, 0);
    }

    /**
     * Poses meter at its 500 end and freezes it, with barPanel shown. update calls it when the
     * meterState 1 fill reaches 500.
     */
    private void fadeMeterIn()
    {
        if(Skater.halted)
            return;
        barPanel.setVisible(true);
        meter.frozen = false;
        meter.time = 500;
        meter.advance(0, 0);
        meter.frozen = true;
    }

    /**
     * Hides cursorPanel and barPanel and starts meter from 500 with negative speed. meterState 3
     * in update relies on this, advancing meter until its time falls to 0.
     */
    private void flashRed()
    {
        if(Skater.halted)
            return;
        cursorPanel.setVisible(false);
        barPanel.setVisible(false);
        meter.frozen = false;
        meter.time = 500;
        meter.setSpeed(-65536);
        meter.advance(0, 0);
    }

    /**
     * Poses meter at time 0 and freezes it with barPanel hidden, the resting pose for meterState
     * 0.
     */
    private void fadeMeterOut()
    {
        if(Skater.halted)
            return;
        barPanel.setVisible(false);
        meter.frozen = false;
        meter.time = 0;
        meter.advance(0, 0);
        meter.frozen = true;
    }

    /**
     * Shows cursorPanel and restarts secondaryBar unfrozen from time 0, so that meterState 2 can
     * advance it on each update.
     */
    private void fadeBarIn()
    {
        if(Skater.halted)
            return;
        cursorPanel.setVisible(true);
        secondaryBar.frozen = false;
        secondaryBar.time = 0;
        secondaryBar.advance(0, 0);
    }

    /**
     * Applies secondaryBar at its current time, then freezes it so it stops advancing.
     */
    private void fadeBarOut()
    {
        if(Skater.halted)
            return;
        secondaryBar.frozen = false;
        secondaryBar.advance(0, 0);
        secondaryBar.frozen = true;
    }

    /**
     * Pauses game2 and starts gauge from 0. update advances gauge: at 100 it triggers
     * showResultBar, and at 250 pulseTimerFast freezes it. The lockBar run that follows ends in
     * showGameOverBar, which resumes game2.
     */
    private void pulseTimer()
    {
        if(Skater.halted)
            return;
        game2.pause();
        gauge.frozen = false;
        gauge.time = 0;
        gauge.advance(0, 0);
    }

    /**
     * Pins gauge at 250 and freezes it, ending the gauge run.
     */
    private void pulseTimerFast()
    {
        if(Skater.halted)
            return;
        gauge.frozen = false;
        gauge.time = 250;
        gauge.advance(0, 0);
        gauge.frozen = true;
    }

    /**
     * Starts lockBar from 0 and hides infoItem. In meterState 2 it only hides cursorPanel;
     * otherwise it poses the meter full and refreshes the map. update ends the lockBar run at 2000
     * through showGameOverBar.
     */
    private void showResultBar()
    {
        if(Skater.halted)
            return;
        if(game2.meterState == 2)
        {
            cursorPanel.setVisible(false);
        } else
        {
            fadeMeterIn();
            selection.refresh();
        }
        selection.tracker.reset();
        lockBar.frozen = false;
        lockBar.time = 0;
        lockBar.advance(0, 0);
        infoItem.setVisible(false);
    }

    /**
     * Ends a lockBar run: lockBar freezes at 2000, game2 resumes, and infoItem returns unless the
     * current node is both modal and active. meterState 2 gets cursorPanel back; states other than
     * 1 and 2 pose the meter empty; state 1 leaves the meter alone.
     */
    private void showGameOverBar()
    {
        if(Skater.halted)
            return;
        if(game2.meterState == 2)
        {
            cursorPanel.setVisible(true);
        } else
        if(game2.meterState != 1)
        {
            fadeMeterOut();
            selection.refresh();
        }
        selection.tracker.reset();
        lockBar.frozen = false;
        lockBar.time = 2000;
        lockBar.advance(0, 0);
        lockBar.frozen = true;
        game2.resume();
        ScriptNode node = game2.currentNode();
        if(node == null || !node.modal || !node.active)
            infoItem.setVisible(true);
    }

    /**
     * Loads the current level: track pieces for the board, the map cells and
     * their layout types, then restarts the pending screen if one is set.
     */
    private void advanceLevel()
    {
        if(Skater.halted)
            return;
        // Focus moves to the engine while loading. nextAction 87 is the code that onKeyCode
        // answers by taking focus back.
        Skater.midlet.game.setFocus((GameEngine)Skater.midlet.game);
        nextAction = 87;
        MapRenderer renderer = selection;
        GameEngine engine = (GameEngine)Skater.midlet.game;
        Skater model = engine.engine;
        // Tracker, background and layer are cleared first, so paint and update treat the map as
        // not ready until a new SpriteTracker is built at the end.
        renderer.tracker = null;
        renderer.background = null;
        renderer.layer = null;
        // A levelId of 86 marks that no level is loaded, so only a real previous level is disposed
        // and unloaded.
        if(renderer.levelId != 86)
        {
            renderer.dispose();
            engine.unload(renderer.levelId);
        }
        // The data id and the level id both come from model.level: level 3 uses data 10 and level
        // id 62.
        int dataId = model.level + 7;
        renderer.levelId = model.level + 59;
        int bankId;
        // Level ids map to bank 50 or 51, and any other id maps to 87. Whichever of 50 and 51 was
        // not chosen is unloaded, so bank 87 also unloads 50. Example: level 2 gives id 61 and
        // bank 51, and bank 50 is unloaded.
        switch(renderer.levelId)
        {
        case 59:
        case 60:
        case 62:
        case 63:
            bankId = 50;
            break;

        case 61:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
            bankId = 51;
            break;

        default:
            bankId = 87;
            break;
        }
        int otherBank;
        if(bankId == 50)
            otherBank = 51;
        else
            otherBank = 50;
        engine.unload(otherBank);
        ObjectNode data = engine.load(dataId, false);
        Skater trackModel = ((GameEngine)Skater.midlet.game).engine;
        IndexedBuffer layout = (IndexedBuffer)data.get(1);
        // Track geometry is rebuilt only when Skater.locked is clear; otherwise the existing
        // pieces stay.
        if(!Skater.locked)
        {
            trackModel.clearTrack();
            // layout.values is read with a running cursor pos. values[0] is the track count. Each
            // track then gives its kept piece count, an extra record count and the start x,
            // followed by that many flag records.
            int pos = 1;
            int count = layout.values[0];
            trackModel.trackCount = count;
            trackModel.trackLengths = new int[count];
            trackModel.pieces = new TrackPiece[count][];
            for(int track = 0; track < count; track++)
            {
                int[] lengths = trackModel.trackLengths;
                int length = layout.values[pos];
                lengths[track] = length;
                trackModel.pieces[track] = new TrackPiece[length];
                // The cursor steps over the extra count and the start x. total covers both the
                // kept pieces and the extra records that only shift py.
                int extraPos = pos + 1;
                int startPos = extraPos + 1;
                int total = length + layout.values[extraPos];
                int index = 0;
                pos = startPos + 1;
                int px = layout.values[startPos];
                // Every track starts at the same py of 744 and at its own px.
                int py = 744;
                for(int piece = 0; piece < total; piece++)
                {
                    int flagsPos = pos;
                    pos++;
                    int flags = layout.values[flagsPos];
                    int dy = 0;
                    int dx = 0;
                    // A record with none of the bits 0xc02, 0x1180 and 0xc carries a dx and dy
                    // pair when 0x40 is set, and nothing otherwise. A record with any of those
                    // bits carries one value used for both dx and dy.
                    if((flags & 0xc02) == 0 && (flags & 0x1180) == 0 && (flags & 0xc) == 0)
                    {
                        if((flags & 0x40) != 0)
                        {
                            int next = pos + 1;
                            dx = layout.values[pos];
                            pos = next + 1;
                            dy = layout.values[next];
                        }
                    } else
                    {
                        int valuePos = pos;
                        pos++;
                        dy = dx = layout.values[valuePos];
                    }
                    // Some flags then override dx and dy with fixed values or derive dy from dx.
                    // The chain is ordered, so only the first matching bit applies.
                    if((flags & 0x200) != 0)
                    {
                        dy = 26810;
                        dx = 17873;
                    } else
                    if((flags & 0x30) != 0)
                    {
                        dy = 101283;
                        dx = 110220;
                    } else
                    if((flags & 0x1000) != 0)
                    {
                        dy = 0;
                    } else
                    if((flags & 0x802) != 0)
                    {
                        dy = 0;
                    } else
                    if((flags & 0xc) != 0)
                    {
                        // dy is dx scaled by the 16.16 factor 23844/65536: a dx of 65536 gives a
                        // dy of 23844.
                        dy = (int)((long)dx * 23844 >> 16);
                    } else
                    if((flags & 0x40) == 0)
                    {
                        // Same scaling with the factor 37838: a dx of 131072 gives a dy of 75676.
                        if((flags & 0x180) != 0)
                            dy = (int)((long)dx * 37838 >> 16);
                        else
                        if((flags & 0x400) != 0)
                            dx = 0;
                    }
                    // A record with bit 0x400 adds no piece and only moves py, so index counts
                    // kept pieces and must stay below the track's length.
                    if((flags & 0x400) != 0)
                    {
                        py += dy;
                    } else
                    {
                        trackModel.pieces[track][index] = new TrackPiece();
                        trackModel.pieces[track][index].init(flags, px, py, dx, dy, true, track, -1);
                        // Pieces are laid end to end: px grows by the length each new piece
                        // reports after init.
                        px += trackModel.pieces[track][index].length;
                        index++;
                    }
                }
            }
            // Only a board on hold reads the start track and position, from the two values after
            // the last record. 18350 is added to the position before placeAt.
            if(trackModel.board.onHold)
            {
                trackModel.startTrack = layout.values[pos];
                trackModel.startPos = layout.values[pos + 1] + 18350;
                trackModel.currentTrack = trackModel.startTrack;
                trackModel.board.placeAt(trackModel.currentTrack, trackModel.startPos);
            }
            // The board always gets the current track's pieces, and its hold flag is cleared.
            trackModel.board.setPieces(trackModel.pieces[trackModel.currentTrack], trackModel.trackLengths[trackModel.currentTrack]);
            trackModel.board.onHold = false;
        }
        // Entry 0 of the level data is the level length, entry 1 the track layout and entry 2 the
        // cell group sizes.
        int levelLength = (Integer)data.get(0);
        renderer.view.levelLength = levelLength;
        int hasSprite;
        if(renderer.view.sprite != null)
            hasSprite = 1;
        else
            hasSprite = 0;
        // The view is initialised only when it has no sprite yet, so a reload keeps the existing
        // one.
        if(hasSprite == 0)
            renderer.view.init();
        renderer.view.update(0, 0);
        IndexedBuffer groups = (IndexedBuffer)data.get(2);
        int groupPos = 1;
        // groups.values[0] is the group count, and each following value is one group's cell count.
        // Empty groups get null arrays.
        short groupCount = (short)groups.values[0];
        renderer.groupCount = groupCount;
        renderer.groupSizes = new short[groupCount];
        renderer.cellTypes = new int[groupCount][];
        renderer.cells = new Widget[groupCount][];
        renderer.columnCounts = new byte[groupCount][];
        for(int group = 0; group < renderer.groupCount; group++)
        {
            short[] sizes = renderer.groupSizes;
            int sizePos = groupPos;
            groupPos++;
            short size = (short)groups.values[sizePos];
            sizes[group] = size;
            if(size > 0)
            {
                // Cell types take 4 bits each, eight per int, so the word count is size*4/32
                // rounded up: 10 cells need (40+31)>>5 = 2 words.
                renderer.cellTypes[group] = new int[size * 4 + 31 >> 5];
                renderer.cells[group] = new Widget[size];
            } else
            {
                renderer.cellTypes[group] = null;
                renderer.cells[group] = null;
            }
        }
        // The raw data block is unloaded once the sizes are copied. The level resource supplies
        // the cell widgets as layer children.
        engine.unload(dataId);
        ObjectNode levelData = engine.load(renderer.levelId, false);
        MenuWidget layer = (MenuWidget)levelData.get(0);
        renderer.overlay = (Group)levelData.get(1);
        renderer.active = true;
        renderer.phase = 1;
        renderer.layer = layer;
        // The background is entry 3 of resource 57 and later sets the renderer's bounds.
        MenuWidget background = (MenuWidget)engine.load(57, false).get(3);
        renderer.background = background;
        // cellIndex runs across all groups, so each group's cells are consecutive children of the
        // layer.
        int cellIndex = 0;
        for(int group = 0; group < renderer.groupCount; group++)
        {
            short size = renderer.groupSizes[group];
            short imageCount = 0;
            for(int cell = 0; cell < size; cell++)
            {
                Widget widget = renderer.layer.childAt(cellIndex++);
                // 4 bits per cell describe how the cell is tiled
                int type = 0;
                // Kind-0 text is type 0. Kind-3 text is 4 when its size is a whole multiple of the
                // first frame size, and 6 otherwise. Kind-2 text is 1 when it is a multiple of the
                // font cell, and 3 otherwise. A zero width or height gives the non-multiple code.
                // A kind-2 MenuWidget is 5 or 2 depending on its inner text. Only these last three
                // cases count toward imageCount; any other widget stays 0.
                if(widget instanceof WrappedText && Skater.isKind(((WrappedText)widget).kind, (byte) 0))
                {
                    type = 0;
                } else
                if(widget instanceof WrappedText && Skater.isKind(((WrappedText)widget).kind, (byte) 3))
                {
                    WrappedText text = (WrappedText)widget;
                    SpriteSheet sheet = (SpriteSheet)text.sheet;
                    if(text.width != 0 && text.height != 0 && text.width % sheet.frameWidth(0) == 0 && text.height % sheet.frameHeight(0) == 0)
                        type = 4;
                    else
                        type = 6;
                    imageCount++;
                } else
                if(widget instanceof WrappedText && Skater.isKind(((WrappedText)widget).kind, (byte) 2))
                {
                    WrappedText text = (WrappedText)widget;
                    if(text.width != 0 && text.height != 0 && text.width % text.font.charWidth == 0 && text.height % text.font.lineHeight == 0)
                        type = 1;
                    else
                        type = 3;
                    imageCount++;
                } else
                if(widget instanceof MenuWidget && Skater.isWidgetKind(((MenuWidget)widget).kind, (byte) 2))
                {
                    Widget inner = ((MenuWidget)widget).childAt(0);
                    if(inner instanceof WrappedText && Skater.isKind(((WrappedText)inner).kind, (byte) 3))
                        type = 5;
                    else
                    if(inner instanceof WrappedText && Skater.isKind(((WrappedText)inner).kind, (byte) 2))
                        type = 2;
                    imageCount++;
                }
                int[] types = renderer.cellTypes[group];
                // Cell 9 lands in word 1 at shift 4. The mask clears the old nibble before the new
                // type is ORed in, so earlier values never mix in.
                int word = cell >> 3;
                int shift = (cell & 7) << 2;
                types[word] = ~(15 << shift) & types[word];
                types[word] = type << shift | types[word];
                renderer.cells[group][cell] = widget;
            }
            // columnCounts gets one byte per counted cell; a group with no counted cells gets
            // null.
            if(imageCount > 0)
                renderer.columnCounts[group] = new byte[imageCount];
            else
                renderer.columnCounts[group] = null;
            // A second pass over the same cells unwraps kind-2 MenuWidgets and records, for kind-2
            // text, how many units its width spans, rounded up.
            short column = 0;
            for(int cell = 0; cell < size; cell++)
            {
                Widget widget = renderer.cells[group][cell];
                if(widget instanceof MenuWidget && Skater.isWidgetKind(((MenuWidget)widget).kind, (byte) 2))
                    widget = ((MenuWidget)widget).childAt(0);
                if(widget instanceof WrappedText && Skater.isKind(((WrappedText)widget).kind, (byte) 2))
                {
                    WrappedText text = (WrappedText)widget;
                    short unit;
                    if(widget instanceof WrappedText && Skater.isKind(((WrappedText)widget).kind, (byte) 3))
                        unit = text.sheet.frameWidth(0);
                    else
                        unit = text.font.charWidth;
                    short width = text.width;
                    // Ceiling division: width 50 with unit 16 gives 3, and since 48 is less than
                    // 50 the count becomes 4.
                    int columns = width / unit;
                    if(columns * unit < width)
                        columns++;
                    byte[] counts = renderer.columnCounts[group];
                    short slot = column;
                    column++;
                    // column advances only for recorded cells, so slots fill from 0 in cell order.
                    counts[slot] = (byte)columns;
                }
            }
        }
        // Rebuilding the tracker is what marks the map as ready for paint and update.
        renderer.tracker = new SpriteTracker(renderer.view, renderer.background, renderer.layer);
        renderer.setBounds(background.left, background.top, background.width, background.height);
        // All 48 entries of game2.tiles are added to the map.
        for(int i = 0; i < 48; i++)
            selection.addTile(game2.tiles[i]);
        // When exitCode is not -1 and no transition is open, the pending screen opens now.
        // needsInit is cleared first, and with exitCode not -1 startTransition starts no music
        // either way.
        if(!game2.finished)
        {
            int noExit;
            if(game2.exitCode == -1)
                noExit = 1;
            else
                noExit = 0;
            if(noExit == 0)
            {
                int inTransition;
                if(transition != null)
                    inTransition = 1;
                else
                    inTransition = 0;
                if(inTransition == 0)
                {
                    nextAction = 0;
                    Skater g = game2;
                    if(!Skater.locked)
                        g.pendingFlag = false;
                    needsInit = false;
                    endTransition();
                    startTransition(game2.pendingScreen());
                }
            }
        }
        // relayout runs after every completed load, whether or not a transition opened.
        relayout();
    }

    /**
     * Applies one flag-selected input to boardState. In states 0 to 2 with subMode 1 to 5, it
     * turns the board by -1 for true or 1 for false, once per needsRefresh. Otherwise, a board
     * that is not airborne and not special, outside subModes 10 and 11, tries game2.tryMove; a
     * success stores pendingAction2 so update repeats the call. State 2 with special set performs
     * 13 or 15. State 4 sets target 11 for false while hanging.
     */
    private void handleSelect2(boolean flag)
    {
        if(Skater.halted)
            return;
        Skater board = boardState;
        int state = board.state;
        int subMode = board.subMode;
        switch(state)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            {
                int standing;
                if(subMode == 1)
                    standing = 1;
                else
                    standing = 0;
                if(standing == 0 && (subMode < 2 || subMode > 5))
                {
                    int sliding;
                    if(subMode != 11 && subMode != 10)
                        sliding = 0;
                    else
                        sliding = 1;
                    if(sliding == 0 && !board.isAirborne() && !board.special)
                    {
                        if(game2.tryMove(flag, canPause))
                        {
                            pendingAction2 = flag ? 1 : 2;
                            return;
                        }
                        // After a failed move, canPause stays true only while subMode is not 9,
                        // and the call ends either way.
                        if(canPause)
                        {
                            canPause = board.subMode != 9;
                            return;
                        }
                        break;
                    }
                    if(state == 2 && board.special)
                    {
                        if(flag)
                        {
                            board.perform(13);
                            return;
                        }
                        board.perform(15);
                        return;
                    }
                    break;
                }
                if(needsRefresh)
                {
                    needsRefresh = false;
                    board.turn(flag ? -1 : 1);
                }
                return;
            }

        case 4: // '\004'
            if(board.isHanging() && !flag)
                board.target = 11;
            break;

        case 7: // '\007'
            return;

        default:
            break;
        }
    }

    /**
     * Stops any playing music, then acts on boardState.state. States 0 and 1 jump unless subMode
     * is 10 or 11. State 2 sets target 3 on a rail, and otherwise, unless landing, performs 12
     * when special and 8 when not. State 4 jumps when not hanging, and state 7 pushes in the
     * current direction.
     */
    private void handleAction()
    {
        if(Skater.halted)
            return;
        if(game.music.current != null)
            game.music.stop();
        Skater board = boardState;
        int state = board.state;
        int subMode = board.subMode;
        int dir = board.direction;
        switch(state)
        {
        case 0: // '\0'
        case 1: // '\001'
            if(subMode != 11 && subMode != 10)
            {
                board.jump();
                return;
            }
            return;

        case 2: // '\002'
            if(board.isOnRail())
            {
                board.target = 3;
                return;
            }
            if(!board.isLanding())
            {
                if(board.special)
                {
                    board.perform(12);
                    return;
                }
                board.perform(8);
                return;
            }
            break;

        case 4: // '\004'
            if(!board.isHanging())
                board.jump();
            break;

        case 7: // '\007'
            board.push(dir);
            return;

        default:
            break;
        }
    }

    /**
     * Handles direction i, -1 or 1, against boardState.direction. In states 0 and 7 outside
     * subModes 10 and 11 it pushes toward i; a restricted level ignores a reversal in state 7, and
     * state 0 at speedLevel 1 with subMode other than 1 performs 1 when i matches. State 2 picks
     * targets or perform codes by rail, landing, special and whether i matches. State 4 sets
     * target 10 for a reversal while hanging.
     */
    private void handleDirection(int i)
    {
        if(Skater.halted)
            return;
        if(game.music.current != null)
            game.music.stop();
        Skater board = boardState;
        int state = board.state;
        int subMode = board.subMode;
        int dir = board.direction;
        switch(state)
        {
        case 0: // '\0'
        case 7: // '\007'
            {
                if(subMode != 11 && subMode != 10)
                {
                    if(i != dir)
                    {
                        if(Skater.isRestrictedLevel(game2.level) && state != 0)
                            return;
                    } else
                    if(state == 0 && board.speedLevel == 1)
                    {
                        int standing;
                        if(subMode == 1)
                            standing = 1;
                        else
                            standing = 0;
                        if(standing == 0)
                        {
                            board.perform(1);
                            return;
                        }
                    }
                    board.push(i);
                    return;
                }
                // In subModes 10 and 11 the board flips when the pose-flag test and i == 1 agree.
                // Example: pose flags with any of bits 0x94 set and an i of 1 make both tests 1,
                // so the board flips; an i of -1 leaves it.
                int facingRight;
                if((board.pose.flags & 0x94) != 0)
                    facingRight = 1;
                else
                    facingRight = 0;
                int pressedRight;
                if(i == 1)
                    pressedRight = 1;
                else
                    pressedRight = 0;
                if(facingRight == pressedRight)
                    board.flip();
                return;
            }

        case 2: // '\002'
            if(board.isOnRail())
            {
                if(dir == i)
                {
                    board.target = 5;
                    return;
                }
                board.target = 4;
                return;
            }
            if(board.isLanding())
            {
                if(i == dir && board.speedLevel == 1)
                {
                    board.target = 1;
                    return;
                }
                break;
            }
            if(board.special)
            {
                if(i == dir)
                {
                    board.perform(16);
                    return;
                }
                board.perform(14);
                return;
            }
            if(i == dir)
            {
                board.perform(7);
                return;
            }
            board.perform(6);
            return;

        case 4: // '\004'
            if(board.isHanging() && i != dir)
                board.target = 10;
            break;

        default:
            break;
        }
    }

    /**
     * true shows item 80 as a priority-3 popup, which outranks every other popup. false hides
     * whichever popup is up, not only this one.
     */
    private void showHelpOrExit(boolean flag)
    {
        if(Skater.halted)
            return;
        if(flag)
        {
            showPopup(3, (GameString)itemGroup.get(80), null);
            return;
        }
        hidePopup();
    }

    /**
     * Builds goal, separator, total and a suffix for messageBox from the current node's types;
     * locked or frozen gives 0 for both numbers. Types 3 and 23 use node.target over the first
     * child's timeLimit, and type 24 uses goalCount(node.target) over that same timeLimit. Types
     * 6, 7, 17 and 25 use progress() over childCount, and any other node shows 0 over 0.
     */
    private void updateScoreLabel()
    {
        if(Skater.halted)
            return;
        Skater g = game2;
        int goal;
        if(Skater.locked)
        {
            goal = 0;
        } else
        {
            ScriptNode node = g.currentNode();
            if(Skater.frozen)
                goal = 0;
            else
            if(!node.hasType(3) && !node.hasType(23))
            {
                if(node.hasType(24))
                    goal = Skater.goalCount(node.target);
                else
                if(!node.hasType(6) && !node.hasType(7) && !node.hasType(17) && !node.hasType(25))
                    goal = 0;
                else
                    goal = node.progress();
            } else
            {
                goal = node.target;
            }
        }
        GameString text = new GameString(goal).concat(separatorText.chars);
        Skater g2 = game2;
        int total;
        if(Skater.locked)
        {
            total = 0;
        } else
        {
            ScriptNode node = g2.currentNode();
            if(Skater.frozen)
                total = 0;
            else
            if(!node.hasType(3) && !node.hasType(23) && !node.hasType(24))
            {
                if(!node.hasType(6) && !node.hasType(7) && !node.hasType(17) && !node.hasType(25))
                    total = 0;
                else
                    total = node.childCount;
            } else
            {
                total = node.children[0].timeLimit;
            }
        }
        GameString label = new GameString(text.concat(new GameString(total).chars));
        // The suffix passed to label.concat is checked for type 3 before type 6, and falls back to
        // shadowIcon.
        ScriptNode node = game2.currentNode();
        if(node.hasType(3))
            label.concat(goalSuffix.chars);
        else
        if(node.hasType(6))
            label.concat(iconLabel.chars);
        else
            label.concat(shadowIcon.chars);
        WrappedText box = messageBox;
        box.setText(label);
        box.setVisible(true);
    }

    /**
     * Maps boardState.warning 0 and 1 to texts 76 and 77 under heading 75 as a priority-1 popup;
     * other values show nothing. update calls this before resetting warning to -1, so that order
     * matters there. false hides whatever popup is up.
     */
    private void showWarning(boolean flag)
    {
        if(Skater.halted)
            return;
        int warning = boardState.warning;
        if(flag)
        {
            GameString text = null;
            switch(warning)
            {
            case 0: // '\0'
                text = (GameString)itemGroup.get(76);
                break;

            case 1: // '\001'
                text = (GameString)itemGroup.get(77);
                break;

            default:
                break;
            }
            if(text != null)
            {
                showPopup(1, (GameString)itemGroup.get(75), text);
                return;
            }
        } else
        {
            hidePopup();
        }
    }

    /**
     * Points game2.target at the current track and opens transition 9 when a slot is selected,
     * otherwise transition 1. It does nothing once the game is finished.
     */
    private void handleExit()
    {
        if(Skater.halted)
            return;
        Skater g = game2;
        if(!g.finished)
        {
            g.target = g.trackIndex;
            if(g.selectedSlot >= 0)
            {
                startTransition(9);
                return;
            }
            startTransition(1);
        }
    }

    /**
     * Show an in-game popup unless one with a higher priority is shown.
     * Priorities 0 and 1 use the two-line layout.
     */
    private void showPopup(int priority1, GameString icon, GameString text)
    {
        if(Skater.halted)
            return;
        // Equal priority replaces the current popup. hidePopup runs first so the old animation is
        // finished before popup is reassigned.
        if(priority1 < priority)
            return;
        hidePopup();
        priority = priority1;
        int layout;
        if(priority1 != 1 && priority1 != 0)
            layout = 0;
        else
            layout = 1;
        int id;
        if(layout != 0)
            id = 79;
        else
            id = 78;
        popup = (Group)itemGroup.get(id);
        MenuWidget container;
        if(layout != 0)
            container = menuPanel;
        else
            container = leftPanel;
        // Priority 0 sits at y 30. Other priorities are anchored so the container's bottom is at
        // 185: a container 40 high sits at 145.
        int top;
        if(priority1 == 0)
            top = 30;
        else
            top = 185 - container.height;
        container.setPosition((short) 0, (short)top);
        // With text present the icon goes to the second child; without text it takes the first.
        // The text itself is written only for the two-line layout.
        int line;
        if(text != null)
            line = 1;
        else
            line = 0;
        ((WrappedText)((MenuWidget)container.childAt(line)).childAt(1)).setText(new GameString(icon));
        if(layout != 0)
            ((WrappedText)((MenuWidget)container.childAt(0)).childAt(1)).setText(new GameString(text));
        Group group = popup;
        for(int i = 0; i < group.children.size(); i++)
        {
            AnimNode node = (AnimNode)group.children.elementAt(i);
            if(node instanceof Tween)
            {
                // restart tweens whose parent chain leads to node 1
                byte parent = ((Tween)node).parent;
                byte[] parents = Skater.tweenParents;
                while(parent != 1 && parent != -1)
                    parent = parents[parent];
                if(parent == 1)
                    ((Tween)node).progress = 0;
            }
        }
        // The popup Group restarts unfrozen from time 0. update advances it and calls hidePopup
        // once its time reaches 2100.
        popup.frozen = false;
        popup.time = 0;
        popup.advance(0, 0);
    }

    /**
     * Jumps the current popup to the end of its animation and clears the priority.
     */
    private void hidePopup()
    {
        if(Skater.halted)
            return;
        if(popup != null)
        {
            // 2100 is the same end time that update waits for. Posing it once applies the final
            // frame before the Group is rewound and frozen.
            popup.time = 2100;
            popup.advance(0, 0);
            Group group = popup;
            group.time = 0;
            group.frozen = true;
        }
        // Priority -1 lets any later showPopup through and stops update from advancing the popup.
        priority = -1;
    }

    /**
     * The context is always reset, but nothing is drawn while the board is on hold or before
     * advanceLevel has built a tracker. Otherwise the map is drawn first and the MenuScreen layer
     * over it.
     */
    public final void paint(RenderContext context)
    {
        if(Skater.halted)
            return;
        context.reset();
        if(!boardState.onHold)
        {
            int ready;
            if(selection.tracker != null)
                ready = 1;
            else
                ready = 0;
            if(ready != 0)
            {
                selection.paint(context);
                super.paint(context);
                return;
            }
        }
    }

    /**
     * Fields are set before the guarded calls: countdown2 and priority to -1, stateIndex to 4, and
     * needsRefresh, needsInit, canPause and firstLoad to true. firstLoad lets the first loading
     * pass of update run advanceLevel.
     */
    public GameScreen2(GameEngine engine)
    {
        super(engine, (byte) 0, 57, 1);
        // game2 and boardState hold the engine's model and its board for every later method.
        game2 = engine.engine;
        boardState = game2.board;
        firstLoad = true;
        countdown2 = -1;
        pendingAction2 = 0;
        canPause = true;
        stateIndex = 4;
        priority = -1;
        needsRefresh = true;
        needsInit = true;
        spaceLabel = new GameString();
        suffixLabel = new GameString();
        // every call below returns at once while halted is set
        Skater.halted = true;
        commit();
        onTimeout(0);
        onTap(0);
        loadLevel();
        checkReset();
        resetAnimations();
        endTransition();
        startTransition(-1);
        resumeGame();
        refresh();
        if(!Skater.halted)
            onKeyCode(4);
        updateClock(false);
        showUnmetRequirement();
        if(!Skater.halted)
        {
            clockPanel.setVisible(false);
            game2.stopMovement();
        }
        restartLevel();
        update(0, 0);
        loadResources();
        leave();
        setupScreen();
        onPrepare();
        onKeyCode(0);
        boolean pause = canPause;
        if(!Skater.halted)
            canPause = pause;
        if(!Skater.halted && transition == null)
        {
            int i = 4;
            if(game2.gameMode == 1)
            {
                i = 2;
            } else
            {
                int state = boardState.state;
                int subMode = boardState.subMode;
                if(state == 2)
                {
                    i = 3;
                } else
                if(state != 0 && state != 1 || boardState.onHold)
                {
                    if(state == 7)
                        i = 0;
                } else
                if(subMode != 11 && subMode != 10)
                {
                    i = 1;
                } else
                {
                    i = 4;
                }
            }
            if(i != stateIndex)
            {
                stateIndex = i;
                setupScreen2(iconFrames[stateIndex]);
            }
        }
        clearMeterIdle();
        fadeMeterIn();
        flashRed();
        fadeMeterOut();
        fadeBarIn();
        fadeBarOut();
        pulseTimer();
        pulseTimerFast();
        showResultBar();
        showGameOverBar();
        if(!Skater.halted)
        {
            int comboCount = boardState.comboCount;
            int trickId = boardState.trickId;
            int trickValue = boardState.energy;
            WrappedText msgBox = messageBox;
            WrappedText box = scoreBox;
            int capacity = boardState.capacity;
            if(warnCount > 0)
            {
                warnTimer -= 0;
                if(warnTimer <= 0)
                {
                    box.setVisible(!box.visible);
                    warnCount--;
                    if(warnCount > 0)
                        warnTimer = 300;
                }
            } else
            if(capacity != lastValue)
            {
                lastValue = capacity;
                warnTimer = 300;
                warnCount = 6;
                box.setText(new GameString(lastValue));
                box.setVisible(true);
            }
            if(bonusCount > 0)
            {
                messageTimer -= 0;
                if(messageTimer <= 0)
                {
                    msgBox.setVisible(!msgBox.visible);
                    bonusCount--;
                    if(bonusCount > 0)
                        messageTimer = 300;
                    else
                        showingBonus = false;
                }
            } else
            if(!showingBonus && boardState.hasBonus())
            {
                showingBonus = true;
                messageTimer = 300;
                bonusCount = 5;
                msgBox.setText(bonusIcon);
                msgBox.setVisible(true);
                game2.messageDelay = 3000;
            } else
            {
                game2.messageDelay = game2.messageDelay - 0;
                if(game2.messageDelay <= 0)
                {
                    game2.messageDelay = 3000;
                    if(comboCount > 0)
                    {
                        int multiplier = boardState.comboMultiplier;
                        int points = comboCount * multiplier;
                        if(points > 999999)
                            points = 999999;
                        Skater board = boardState;
                        board.comboCount = 0;
                        board.comboMultiplier = 0;
                        boardState.trickId = 0;
                        msgBox.setText(new GameString(new GameString(multiplier).concat(scoreText.concat(new GameString(points).chars).chars)));
                        msgBox.setVisible(true);
                        if(multiplier >= thresholds.values[0])
                        {
                            int rank = -1;
                            int chance;
                            if(multiplier <= 2)
                                chance = 20;
                            else
                            if(multiplier >= 16)
                                chance = 100;
                            else
                                chance = (multiplier - 2) * 80 / 14 + 20;
                            if(Skater.randomRange((short) 1, (short) 100) <= chance)
                                for(rank = 5; rank >= 0 && multiplier < thresholds.values[rank]; rank--);
                            if(rank >= 0)
                            {
                                GameString combo = new GameString(numberIcons[rank]);
                                GameString countRef = new GameString(multiplier);
                                countRef.append(new GameString(numberIcons[6]).chars);
                                showPopup(0, combo, countRef);
                            }
                        }
                    } else
                    if(boardState.trickRepeat > 0 && trickId != 0)
                    {
                        if(boardState.trickScore(trickId, 0) > 0)
                        {
                            msgBox.setText(new GameString(tabIcons[trickId].concat(spaceLabel.chars).concat(new GameString(trickValue).chars).concat(suffixLabel.chars).concat(new GameString(boardState.trickRepeat).chars)));
                            msgBox.setVisible(true);
                        }
                    } else
                    if(game2.hasGoal())
                    {
                        updateScoreLabel();
                    } else
                    {
                        msgBox.setText(iconSlots[game2.level]);
                        msgBox.setVisible(true);
                    }
                }
            }
        }
        advanceLevel();
        handleSelect2(false);
        handleAction();
        handleDirection(1);
        showHelpOrExit(false);
        updateScoreLabel();
        showWarning(false);
        handleExit();
        showPopup(-1, null, null);
        hidePopup();
        // From here on the guarded methods run normally. selection is created below, so none of
        // them may be called before that line.
        Skater.halted = false;
        spaceLabel.set(Skater.encode(" "));
        suffixLabel.set(Skater.encode(" X"));
        // All iconFrames start null; setupScreen fills entries 0 to 3.
        for(int i = 0; i < iconFrames.length; i++)
            iconFrames[i] = null;

        Skater g = game2;
        // suspended is cleared unless Skater.locked is set, so the slot branch of update can act
        // on pendingFlag.
        if(!Skater.locked)
            g.suspended = false;
        selection = new MapRenderer();
    }

    /**
     * Binds the HUD widgets and texts by fixed index from itemGroup and resource 1, and must run
     * before update or showPopup use them. It fills tabIcons 0 to 16, numberIcons 0 to 6,
     * iconFrames 0 to 3 and game2's four effect entries. It then consumes game2.pending by
     * restarting the level and restores the boost HUD while game2.boosting is set.
     */
    public final void setupScreen()
    {
        if(Skater.halted)
            return;
        super.setupScreen();
        setupScreen2(iconFrames[stateIndex]);
        Widget root = this.rootItem;
        setBounds(root.left, root.top, root.width, root.height);
        messageBox = (WrappedText)itemGroup.get(53);
        scoreBox = (WrappedText)itemGroup.get(54);
        scoreText = (GameString)itemGroup.get(55);
        panel = (WrappedText)itemGroup.get(4);
        scorePanel = (MenuWidget)itemGroup.get(56);
        barPanel = (MenuWidget)itemGroup.get(49);
        meter = (Group)itemGroup.get(46);
        flagBar = (Group)itemGroup.get(47);
        secondaryBar = (Group)itemGroup.get(48);
        cursorPanel = (MenuWidget)itemGroup.get(50);
        gauge = (Group)itemGroup.get(51);
        lockBar = (Group)itemGroup.get(52);
        // lastValue is synced here, so reopening the screen does not start a capacity blink.
        lastValue = boardState.capacity;
        scoreBox.setText(new GameString(lastValue));
        ObjectNode texts = game.load(1, true);
        int i;
        for(i = 0; i < 17; i++)
            tabIcons[i] = (GameString)texts.get(230 + i);

        bonusIcon = (GameString)texts.get(247);
        for(i = 0; i < 3; i++)
            iconFrames[i] = (GameString)itemGroup.get(8 + i);

        // iconFrames[3], used in board state 2, reuses tabIcons entry 8.
        iconFrames[3] = tabIcons[8];
        separatorText = (GameString)itemGroup.get(63);
        goalSuffix = (GameString)itemGroup.get(64);
        shadowIcon = (GameString)itemGroup.get(61);
        iconLabel = (GameString)itemGroup.get(62);
        MapRenderer renderer = selection;
        ObjectNode group = itemGroup;
        renderer.hintText = (WrappedText)group.get(83);
        renderer.infoText = (WrappedText)group.get(82);
        leftPanel = (MenuWidget)itemGroup.get(73);
        menuPanel = (MenuWidget)itemGroup.get(74);
        leftPanel.setVisible(false);
        menuPanel.setVisible(false);
        thresholds = (IndexedBuffer)itemGroup.get(65);
        for(i = 0; i < 7; i++)
            numberIcons[i] = (GameString)texts.get(260 + i);

        clockPanel = (MenuWidget)itemGroup.get(84);
        statusBox = (WrappedText)itemGroup.get(85);
        for(i = 0; i < 4; i++)
        {
            EffectEntry entry = game2.effects[i];
            ObjectNode items = itemGroup;
            entry.path = (GameString)texts.get(12 + i);
            entry.effect = (WrappedText)items.get(42 + i);
        }

        // game2.pending is consumed once: the popup is cleared and the level restarted.
        if(game2.pending)
        {
            game2.pending = false;
            hidePopup();
            restartLevel();
        }
        // During a running boost the meter is posed full and secondaryBar restarted, matching
        // meterState 2.
        if(game2.boosting)
        {
            fadeMeterIn();
            fadeBarIn();
        }
    }

    /**
     * Per-frame step. timeStep is used as an absolute time, since dropTimer is compared with it,
     * and flag is the elapsed amount, capped at 250. The order is: pending state change, slot and
     * transition logic, loading, model tick, HUD blinks and messages, bars and meter, active-play
     * checks, warnings, gauge, lockBar and popup, held input, and finally the stateIndex label.
     */
    public final void update(int timeStep, int flag)
    {
        if(Skater.halted)
            return;
        if(flag > 250)
            flag = 250;
        // loadState 1 becomes 2 and the engine switches to state 7; nothing else runs on that
        // update.
        if(game2.loadState == 1)
        {
            game2.loadState = 2;
            game.changeState((byte) 7);
            return;
        }
        // Playing branch. An open transition makes the whole update return here, so the model does
        // not tick while a menu is up.
        if(!boardState.onHold && selection.tracker != null)
        {
            game.keyLock = false;
            if(transition != null)
                return;
            checkReset();
            if(!game2.finished)
            {
                int hasSlot;
                if(game2.selectedSlot >= 0)
                    hasSlot = 1;
                else
                    hasSlot = 0;
                // With no slot selected, retryPending opens transition 6. Otherwise countdown2
                // adds a one-update delay: -1 plus a flag of 40 is 39, and the next update resets
                // it to -1 and opens transition 0 at the highest unlocked track. A flag of 0
                // leaves it at -1.
                if(hasSlot == 0)
                {
                    if(game2.retryPending)
                    {
                        startTransition(6);
                    } else
                    {
                        Skater g = game2;
                        if(!Skater.locked)
                            g.pendingFlag = false;
                        setupScreen2((GameString)null);
                        infoItem.action = 0;
                        if(countdown2 < 0)
                        {
                            countdown2 += flag;
                            return;
                        }
                        countdown2 = -1;
                        game2.target = game2.highestUnlocked;
                        startTransition(0);
                    }
                } else
                if(!game2.suspended)
                {
                    Skater g = game2;
                    boolean pendingFlag;
                    if(Skater.locked)
                        pendingFlag = false;
                    else
                        pendingFlag = g.pendingFlag;
                    if(pendingFlag)
                    {
                        Skater g2 = game2;
                        if(!Skater.locked)
                            g2.pendingFlag = false;
                        if(game2.retryPending)
                        {
                            Skater g3 = game2;
                            if(!Skater.locked)
                                g3.retryPending = false;
                            startTransition(6);
                        } else
                        {
                            startTransition(1);
                        }
                    }
                }
            }
        }
        // Loading branch. firstLoad limits advanceLevel to once per hold; the end of update sets
        // firstLoad again whenever the board is on hold.
        if(boardState.onHold || selection.tracker == null)
        {
            if(firstLoad)
            {
                advanceLevel();
                if(!game.engine.preloaded)
                    game.setLoading(false);
                firstLoad = false;
                checkReset();
            }
            // An open transition is closed once the game is finished, and with none open game2
            // resumes.
            if(transition != null && game2.finished)
                endTransition();
            int inTransition;
            if(transition != null)
                inTransition = 1;
            else
                inTransition = 0;
            if(inTransition == 0)
                game2.resume();
        }
        // boosting, and whether energy was at least 250, are captured before the tick, so later
        // code can tell that a boost ended or energy crossed 250 during this update.
        boolean flag2 = game2.boosting;
        boolean aw2 = game2.energy >= 250;
        Skater g = game2;
        int elapsed = flag;
        // The model ticks only when Skater.locked is clear, game2 is not paused and its clock is
        // not frozen.
        if(!Skater.locked && !g.isPaused() && !g.frozenClock)
        {
            g.board.tick(flag);
            if(g.boosting)
            {
                g.boostTime -= flag;
                if(g.boostTime < 0)
                {
                    g.energy = 0;
                    g.endBoost();
                    if(!Skater.locked)
                        g.playEvent(null, 0, 0, 21, -1);
                } else
                {
                    // Energy drains in proportion to the remaining boost: a capacity of 500,
                    // boostTime of 1500 and boostDuration of 3000 give 250.
                    g.energy = g.capacity * g.boostTime / g.boostDuration;
                }
            }
            // In gameMode 2 the clock runs at half rate during a boost, so 40 elapsed takes 20
            // off. Reaching 0 stops the board.
            if(g.clock > 0 && g.gameMode == 2)
            {
                if(g.boosting)
                    g.clock -= elapsed / 2;
                else
                    g.clock -= elapsed;
                if(g.clock <= 0)
                    g.board.stop();
            }
            ScriptNode node = g.currentNode();
            // Type-25 nodes burn the fuse by the elapsed amount and raise the alert once it goes
            // negative.
            if(node != null && node.hasType(25))
            {
                g.fuse -= elapsed;
                if(g.fuse < 0)
                    g.setAlert(true);
            }
        }
        int step = flag;
        // score popup handling
        if(!Skater.halted)
        {
            int comboCount = boardState.comboCount;
            int trickId = boardState.trickId;
            int trickValue = boardState.energy;
            WrappedText msgBox = messageBox;
            WrappedText box = scoreBox;
            int capacity = boardState.capacity;
            // scoreBox blinks after a capacity change: 6 toggles 300 apart, starting visible, so
            // it ends visible. With a flag of 40, each toggle takes 8 updates (300 - 8*40 = -20).
            if(warnCount > 0)
            {
                warnTimer -= flag;
                if(warnTimer <= 0)
                {
                    box.setVisible(!box.visible);
                    warnCount--;
                    if(warnCount > 0)
                        warnTimer = 300;
                }
            } else
            if(capacity != lastValue)
            {
                lastValue = capacity;
                warnTimer = 300;
                warnCount = 6;
                box.setText(new GameString(lastValue));
                box.setVisible(true);
            }
            // messageBox runs a 5-toggle blink and ends hidden. When the blink ends showingBonus
            // clears, so it starts again as long as hasBonus() stays true.
            if(bonusCount > 0)
            {
                messageTimer -= step;
                if(messageTimer <= 0)
                {
                    msgBox.setVisible(!msgBox.visible);
                    bonusCount--;
                    if(bonusCount > 0)
                        messageTimer = 300;
                    else
                        showingBonus = false;
                }
            } else
            if(!showingBonus && boardState.hasBonus())
            {
                showingBonus = true;
                messageTimer = 300;
                bonusCount = 5;
                msgBox.setText(bonusIcon);
                msgBox.setVisible(true);
                game2.messageDelay = 3000;
            } else
            {
                // Otherwise messageDelay counts down, and every 3000 one message is shown, in this
                // order of preference: a finished combo, a repeated trick, the goal label, or the
                // level's iconSlots entry. endTransition zeroes messageDelay, so a message appears
                // right after a menu closes.
                game2.messageDelay = game2.messageDelay - step;
                if(game2.messageDelay <= 0)
                {
                    game2.messageDelay = 3000;
                    if(comboCount > 0)
                    {
                        int multiplier = boardState.comboMultiplier;
                        // Combo points are count times multiplier, capped at 999999. The combo is
                        // cleared once shown, so it is reported only once.
                        int points = comboCount * multiplier;
                        if(points > 999999)
                            points = 999999;
                        Skater board = boardState;
                        board.comboCount = 0;
                        board.comboMultiplier = 0;
                        boardState.trickId = 0;
                        msgBox.setText(new GameString(new GameString(multiplier).concat(scoreText.concat(new GameString(points).chars).chars)));
                        msgBox.setVisible(true);
                        // A combo popup needs a multiplier of at least thresholds.values[0] and a
                        // roll of 1 to 100 at or below chance. Chance is 20 up to multiplier 2,
                        // 100 from 16, and linear in between: multiplier 9 gives 7*80/14+20 = 60.
                        // The rank is the highest of thresholds 0 to 5 the multiplier reaches; a
                        // failed roll leaves rank -1 and shows no popup.
                        if(multiplier >= thresholds.values[0])
                        {
                            int rank = -1;
                            int chance;
                            if(multiplier <= 2)
                                chance = 20;
                            else
                            if(multiplier >= 16)
                                chance = 100;
                            else
                                chance = (multiplier - 2) * 80 / 14 + 20;
                            if(Skater.randomRange((short) 1, (short) 100) <= chance)
                                for(rank = 5; rank >= 0 && multiplier < thresholds.values[rank]; rank--);
                            if(rank >= 0)
                            {
                                GameString combo = new GameString(numberIcons[rank]);
                                GameString countRef = new GameString(multiplier);
                                countRef.append(new GameString(numberIcons[6]).chars);
                                showPopup(0, combo, countRef);
                            }
                        }
                    } else
                    if(boardState.trickRepeat > 0 && trickId != 0)
                    {
                        // The trick line is tabIcons[trickId], spaceLabel, boardState.energy,
                        // suffixLabel and the repeat count. It is shown only when trickScore
                        // reports a positive value.
                        if(boardState.trickScore(trickId, 0) > 0)
                        {
                            msgBox.setText(new GameString(tabIcons[trickId].concat(spaceLabel.chars).concat(new GameString(trickValue).chars).concat(suffixLabel.chars).concat(new GameString(boardState.trickRepeat).chars)));
                            msgBox.setVisible(true);
                        }
                    } else
                    if(game2.hasGoal())
                    {
                        updateScoreLabel();
                    } else
                    {
                        msgBox.setText(iconSlots[game2.level]);
                        msgBox.setVisible(true);
                    }
                }
            }
        }
        // The bars and meter advance only while game2.animations is not busy.
        if(!game2.animations.isBusy())
        {
            // During a boost flagBar is held at time 0.
            if(game2.boosting)
            {
                if(flagBar.time != 0)
                {
                    flagBar.frozen = false;
                    flagBar.time = 0;
                    flagBar.advance(0, 0);
                    flagBar.frozen = true;
                }
            } else
            if(flagBar.isFrozen())
            {
                // A frozen flagBar restarts when energy crossed 250 during this update or stands
                // at 500 or more.
                if(!aw2 && game2.energy >= 250 || game2.energy >= 500)
                {
                    flagBar.frozen = false;
                    flagBar.time = 0;
                    flagBar.advance(0, 0);
                }
            } else
            {
                flagBar.advance(timeStep, flag);
                // Below 500 energy, flagBar stops at 998 and freezes, waiting there for the next
                // restart.
                if(game2.energy < 500 && flagBar.time >= 998)
                {
                    flagBar.time = 998;
                    flagBar.advance(0, 0);
                    flagBar.frozen = true;
                }
            }
            // The energy bar is 147 wide at 500 energy: 250 energy gives 73.
            short width = (short)(game2.energy * 147 / 500);
            if(scorePanel.width != width)
                scorePanel.setSize(width, scorePanel.height);
            // meterState 1 fills the meter toward 500 and then moves to 2 with the bars shown.
            // State 3 drains the meter to 0 and returns to 0, and state 2 only advances
            // secondaryBar. The map is refreshed while the meter moves.
            int meterState = game2.meterState;
            if(meterState == 1)
            {
                meter.advance(timeStep, flag);
                if(meter.time >= 500)
                {
                    fadeMeterIn();
                    fadeBarIn();
                    game2.meterState = 2;
                }
                selection.refresh();
            } else
            if(meterState == 3)
            {
                meter.advance(timeStep, flag);
                if(meter.time <= 0)
                {
                    fadeMeterOut();
                    game2.meterState = 0;
                }
                selection.refresh();
            } else
            if(meterState == 2)
            {
                secondaryBar.advance(timeStep, flag);
            }
        }
        // A boost that ended during this update starts the meterState 3 drain; flashRed supplies
        // the negative speed that the drain depends on.
        if(flag2 && !game2.boosting)
        {
            fadeBarOut();
            flashRed();
            game2.meterState = 3;
        }
        // Active-play checks need the board off hold, a map tracker, a selected slot, an unpaused
        // game and no open transition.
        if(!boardState.onHold && selection.tracker != null && game2.selectedSlot >= 0 && !game2.isPaused())
        {
            int inTransition;
            if(transition != null)
                inTransition = 1;
            else
                inTransition = 0;
            if(inTransition == 0)
            {
                ScriptNode node = game2.currentNode();
                if(node != null && node.timeLimit > 0)
                    updateClock(false);
                // hudDirty clears the board warning, hides the map's info and hint texts, and runs
                // pulseTimer. pulseTimer pauses game2 until the gauge and lockBar sequence resumes
                // it.
                if(game2.hudDirty)
                {
                    game2.hudDirty = false;
                    game2.board.clearWarning();
                    MapRenderer renderer = selection;
                    renderer.infoText.setVisible(false);
                    renderer.hintText.setVisible(false);
                    pulseTimer();
                }
                if(game2.special)
                {
                    game2.setAlert(false);
                    showUnmetRequirement();
                }
                if(!game2.isPaused())
                {
                    // A crash resets the HUD animations, halts the board, drops any warning and
                    // opens transition 5.
                    if(game2.isCrashed())
                    {
                        resetAnimations();
                        boardState.halt();
                        boardState.warning = -1;
                        startTransition(5);
                    } else
                    if(game2.isComplete())
                    {
                        Skater g2 = game2;
                        int lastStage;
                        // Completing the highest unlocked track at stage 4 marks it complete;
                        // every completion sets retryPending.
                        if(g2.trackIndex == g2.highestUnlocked)
                        {
                            if(g2.stage() == 4)
                                lastStage = 1;
                            else
                                lastStage = 0;
                        } else
                        {
                            lastStage = 0;
                        }
                        if(lastStage != 0)
                            game2.markComplete();
                        Skater g3 = game2;
                        if(!Skater.locked)
                            g3.retryPending = true;
                        // timed is set for an unfinished node of type 13, 14, 17 to 20 or 22,
                        // unless Skater.frozen is set. Only a timed completion waits 1200:
                        // completing at timeStep 5000 sets dropTimer to 6200. An untimed one with
                        // dropTimer 0 goes straight on for any non-negative timeStep.
                        int timed;
                        if(Skater.frozen)
                            timed = 0;
                        else
                        if(node.isDone())
                            timed = 0;
                        else
                        if(!node.hasType(14) && !node.hasType(13) && !node.hasType(22) && !node.hasType(17) && !node.hasType(18) && !node.hasType(19)
                                && !node.hasType(20))
                            timed = 0;
                        else
                            timed = 1;
                        if(timed != 0 && dropTimer == 0)
                        {
                            dropTimer = timeStep + 1200;
                        } else
                        if(dropTimer <= timeStep)
                        {
                            // The drop runs in two passes. The first stops the board, sets
                            // dropping, marks the HUD dirty and shows the priority-3 popup; it
                            // waits while the map view is in state 14, 24 or 26. The resulting
                            // pause means the second pass comes only after game2 resumes; it then
                            // clears the state and opens transition 6 with retried set.
                            if(game2.dropping)
                            {
                                Skater g4 = game2;
                                if(!Skater.locked)
                                    g4.dropping = false;
                                game2.endBoost();
                                resetAnimations();
                                boardState.warning = -1;
                                dropTimer = 0;
                                showHelpOrExit(false);
                                game2.retried = true;
                                startTransition(6);
                            } else
                            {
                                Obj view = selection.view;
                                int busy;
                                if(view.state != 14 && view.state != 26 && view.state != 24)
                                    busy = 0;
                                else
                                    busy = 1;
                                if(busy == 0)
                                {
                                    boardState.stop();
                                    Skater g4 = game2;
                                    if(!Skater.locked)
                                        g4.dropping = true;
                                    game2.hudDirty = true;
                                    showHelpOrExit(true);
                                }
                            }
                        }
                    }
                }
                // A queued pendingNode is shown once and cleared; the current node is shown on
                // every active update.
                ScriptNode node2 = game2.pendingNode;
                if(node2 != null)
                {
                    game2.pendingNode = null;
                    selection.showNode(node2);
                }
                if(node != null)
                    selection.showNode(node);
            }
        }
        if(!boardState.onHold && selection.tracker != null && game2.selectedSlot >= 0 && !game2.isPaused())
        {
            int inTransition;
            if(transition != null)
                inTransition = 1;
            else
                inTransition = 0;
            if(inTransition == 0)
            {
                // A new warning sets game2.onHold, marks the HUD dirty and shows the warning popup
                // unless a boost is running. It is reset to -1 only after showWarning has read it.
                // With no warning pending, a held game2.onHold is released and the popup hidden.
                if(boardState.warning != -1)
                {
                    if(!game2.boosting)
                    {
                        Skater g2 = game2;
                        if(!Skater.locked)
                            g2.onHold = true;
                        game2.hudDirty = true;
                        showWarning(true);
                    }
                    boardState.warning = -1;
                } else
                {
                    Skater g2 = game2;
                    boolean held;
                    if(Skater.locked)
                        held = false;
                    else
                        held = g2.onHold;
                    if(held)
                    {
                        Skater g3 = game2;
                        if(!Skater.locked)
                            g3.onHold = false;
                        resetAnimations();
                        showWarning(false);
                    }
                }
            }
        }
        // When gauge reaches 100 it starts lockBar if lockBar is idle; at 250 pulseTimerFast
        // freezes the gauge.
        if(!gauge.isFrozen())
        {
            gauge.advance(timeStep, flag);
            if(gauge.time >= 100)
            {
                if(lockBar.isFrozen())
                    showResultBar();
                if(gauge.time >= 250)
                    pulseTimerFast();
            }
        }
        // A lockBar reaching 2000 ends through showGameOverBar, which freezes it again.
        if(!lockBar.isFrozen())
        {
            lockBar.advance(timeStep, flag);
            if(lockBar.time >= 2000)
                showGameOverBar();
        }
        // priority is other than -1 only after showPopup has set popup, so popup is non-null here.
        if(priority != -1 && !popup.isFrozen())
        {
            popup.advance(timeStep, flag);
            int time = popup.time;
            if(time >= 2100)
                hidePopup();
        }
        // pendingAction2 repeats handleSelect2 on every update until onTap clears it, skipping
        // updates while the board cools down or is special.
        if(pendingAction2 != 0)
        {
            switch(pendingAction2)
            {
            case 1: // '\001'
                {
                    int coolingDown;
                    if(boardState.cooldown > 0)
                        coolingDown = 1;
                    else
                        coolingDown = 0;
                    if(coolingDown == 0 && !boardState.special)
                        handleSelect2(true);
                    break;
                }

            case 2: // '\002'
                {
                    int coolingDown;
                    if(boardState.cooldown > 0)
                        coolingDown = 1;
                    else
                        coolingDown = 0;
                    if(coolingDown == 0 && !boardState.special)
                        handleSelect2(false);
                    break;
                }

            default:
                break;
            }
        }
        selection.advance(timeStep, flag);
        // A board on hold sets firstLoad again and turns on loading, so the next update reloads
        // the level.
        if(boardState.onHold)
        {
            firstLoad = true;
            game.setLoading(true);
        }
        // The label update at the end runs only with a selected slot whose pendingFlag is clear,
        // or once the game is finished, and never during a transition.
        boolean keepGoing = false;
        if(game.engine.selectedSlot >= 0)
        {
            Skater model = game.engine;
            boolean pendingFlag;
            if(Skater.locked)
                pendingFlag = false;
            else
                pendingFlag = model.pendingFlag;
            if(!pendingFlag)
                keepGoing = true;
        }
        if(!keepGoing && !game.engine.finished)
            return;
        if(Skater.halted)
            return;
        if(transition != null)
            return;
        // stateIndex is 2 in gameMode 1. Otherwise it is 3 in board state 2, 1 in states 0 and 1
        // off hold outside subModes 10 and 11, 0 in state 7, and 4 in every other case. The label
        // is applied again only when the index changes.
        int i2 = 4;
        if(game2.gameMode == 1)
        {
            i2 = 2;
        } else
        {
            int state = boardState.state;
            int subMode = boardState.subMode;
            if(state == 2)
            {
                i2 = 3;
            } else
            if(state != 0 && state != 1 || boardState.onHold)
            {
                if(state == 7)
                    i2 = 0;
            } else
            if(subMode != 11 && subMode != 10)
            {
                i2 = 1;
            } else
            {
                i2 = 4;
            }
        }
        if(i2 != stateIndex)
        {
            stateIndex = i2;
            setupScreen2(iconFrames[stateIndex]);
        }
    }

    /**
     * Dispatches an input code only when no transition is open, game2.animations is idle,
     * boardState.blocked is 0, the map is loaded and keyLock is clear. In unfinished play with no
     * selected slot and countdown2 negative, input is ignored. Codes 1 and 2 select and store
     * pendingAction2 for repeat, 3 and 4 are directions -1 and 1, 7 kicks, 12 and 25 act, 17
     * starts a boost and 18 exits.
     */
    public final void onTimeout(int i)
    {
        if(Skater.halted)
            return;
        int inTransition;
        if(transition != null)
            inTransition = 1;
        else
            inTransition = 0;
        if(inTransition == 0 && !game2.animations.isBusy() && boardState.blocked == 0)
        {
            int ready;
            if(selection.tracker != null)
                ready = 1;
            else
                ready = 0;
            if(ready == 0)
                return;
            if(!game2.finished)
            {
                int hasSlot;
                if(game2.selectedSlot >= 0)
                    hasSlot = 1;
                else
                    hasSlot = 0;
                if(hasSlot == 0 && countdown2 < 0 && (i != 26 || i != 6))
                    return;
            }
            if(game.keyLock)
                return;
            Skater board = boardState;
            switch(i)
            {
            case 1: // '\001'
                handleSelect2(true);
                pendingAction2 = i;
                return;

            case 2: // '\002'
                handleSelect2(false);
                pendingAction2 = i;
                return;

            case 3: // '\003'
                handleDirection(-1);
                return;

            case 4: // '\004'
                handleDirection(1);
                return;

            case 7: // '\007'
                if(board.state == 0 && !board.isAirborne())
                {
                    int subMode = board.subMode;
                    int sliding;
                    if(subMode != 11 && subMode != 10)
                        sliding = 0;
                    else
                        sliding = 1;
                    if(sliding == 0)
                    {
                        board.kick(false);
                        return;
                    }
                }
                break;

            case 8: // '\b'
                return;

            case 12: // '\f'
            case 25: // '\031'
                handleAction();
                return;

            case 14: // '\016'
                return;

            // A boost needs 250 energy, no bonus and no boost already running. The meter restarts
            // from empty, and meterState 1 begins the fill.
            case 17: // '\021'
                if(!boardState.hasBonus() && !game2.boosting && game2.energy >= 250)
                {
                    game2.startBoost();
                    clearMeterIdle();
                    game2.meterState = 1;
                }
                break;

            // Exit is refused during a boost or once the game is finished.
            case 18: // '\022'
                if(!game2.boosting && !game2.finished)
                {
                    handleExit();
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
     * Disposes the map and clears selection after the base commit; selection must not be used
     * after this.
     */
    public final void commit()
    {
        if(Skater.halted)
            return;
        super.commit();
        selection.dispose();
        selection = null;
    }

    /**
     * Ends held input: stops the handleSelect2 repeat and sets canPause and needsRefresh again for
     * the next input. Codes 12 and 25 also clear boardState.pending. Ignored while a transition is
     * open.
     */
    public final void onTap(int i)
    {
        if(Skater.halted)
            return;
        if(transition != null)
            return;
        pendingAction2 = 0;
        if(!Skater.halted)
            canPause = true;
        needsRefresh = true;
        if(i == 25 || i == 12)
            boardState.pending = false;
    }

    /**
     * Picks the track from four slots per track index, after game2.prepare: track index 2 with
     * slot 1 asks trackFor for 9.
     */
    public final void loadLevel()
    {
        if(Skater.halted)
            return;
        game2.prepare();
        Skater g = game2;
        Skater g2 = game2;
        int offset = g2.trackIndex * 4;
        int track = g.trackFor(g2.selectedSlot + offset);
        game2.loadTrack(track);
    }

    /**
     * Consumes game2.needsReset: it resets the model, hides popups, resets the HUD animations and
     * rebuilds the tracker from the current view, background and layer.
     */
    private void checkReset()
    {
        if(Skater.halted)
            return;
        if(game2.needsReset)
        {
            game2.needsReset = false;
            game2.reset();
            hidePopup();
            resetAnimations();
            MapRenderer renderer = selection;
            renderer.tracker = null;
            renderer.tracker = new SpriteTracker(renderer.view, renderer.background, renderer.layer);
        }
    }

    /**
     * Runs both lockBar halves back to back, leaving lockBar frozen at 2000 and game2 resumed,
     * then drains and rests the meter with meterState 0. The negative meter speed from flashRed
     * stays until clearMeterIdle runs.
     */
    private void resetAnimations()
    {
        if(Skater.halted)
            return;
        showResultBar();
        showGameOverBar();
        flashRed();
        fadeMeterOut();
        game2.meterState = 0;
        selection.refresh();
    }

    /**
     * Undoes startTransition. It returns focus if focus was inside the menu, restores the HUD
     * labels and actions, detaches the frame, list, footer and transition, clears pressed keys,
     * refreshes a timed node's clock and resumes game2. Zeroing messageDelay makes update show a
     * message at once.
     */
    public final void endTransition()
    {
        if(Skater.halted)
            return;
        if(transition == null)
            return;
        if(transition.content.contains(Skater.midlet.game.focus))
            Skater.midlet.game.setFocus(this);
        game2.messageDelay = 0;
        // 5 is outside the 0 to 4 range computed below, which forces setupScreen2 to run.
        stateIndex = 5;
        if(!Skater.halted)
        {
            int i = 4;
            if(game2.gameMode == 1)
            {
                i = 2;
            } else
            {
                int state = boardState.state;
                int subMode = boardState.subMode;
                if(state == 2)
                {
                    i = 3;
                } else
                if(state != 0 && state != 1 || boardState.onHold)
                {
                    if(state == 7)
                        i = 0;
                } else
                if(subMode != 11 && subMode != 10)
                {
                    i = 1;
                } else
                {
                    i = 4;
                }
            }
            if(i != stateIndex)
            {
                stateIndex = i;
                setupScreen2(iconFrames[stateIndex]);
            }
        }
        infoItem.action = 0;
        setupScreen3((GameString)itemGroup.get(7));
        selectionPanel.action = 4;
        panel.setVisible(false);
        GameScreen2Transition trans = transition;
        if(trans.frame != null)
            trans.frame.setParent((MenuWidget)null);
        if(trans.list != null)
            trans.list.setParent((MenuWidget)null);
        if(trans.footer != null)
            trans.footer.setParent((MenuWidget)null);
        transition.setParent((MenuWidget)null);
        transition = null;
        Skater.midlet.game.pressedKeys = 0;
        ScriptNode node = game2.currentNode();
        if(node != null && node.timeLimit > 0)
            updateClock(true);
        game2.resume();
    }

    /**
     * Pauses game2 and builds a GameScreen2Transition for mode from resource 57. It fills the
     * title, subtitle, effect labels, list or text, and the left and right labels, then gives the
     * transition focus. Modes 5 and 6 target the current track, and mode 0 on a locked track
     * becomes mode 1.
     */
    public final void startTransition(int mode)
    {
        if(Skater.halted)
            return;
        Skater g = game2;
        if(!Skater.locked)
            g.retryPending = false;
        Skater g2 = game2;
        g2.pause();
        int track;
        switch(mode)
        {
        case 5: // '\005'
            track = 2;
            break;

        case 6: // '\006'
            track = 1;
            break;

        default:
            track = 3;
            break;
        }
        // Music is tried only when exitCode is -1 and needsInit is set: mode 5 uses track 2, mode
        // 6 track 1, and others track 3. needsInit clears even if play fails, so music is tried
        // once until resumeGame sets it again; pendingMode is kept only on success.
        if(g2.exitCode == -1 && needsInit)
        {
            if(game.music.play(track, false))
                pendingMode = track;
            needsInit = false;
        }
        if(mode == 5 || mode == 6)
            g2.target = g2.trackIndex;
        if(mode == 0 && g2.tracks[g2.trackIndex].locked)
            mode = 1;
        g2.setScreen(mode);
        transition = new GameScreen2Transition(mode, this);
        transition.attach(this);
        GameScreen2Transition trans = transition;
        int kind = trans.mode;
        ObjectNode items = ((GameEngine)Skater.midlet.game).load(57, true);
        trans.frame = (MenuWidget)items.get(11);
        MenuWidget footerParent = (MenuWidget)items.get(6);
        trans.footer = (MenuWidget)items.get(12);
        trans.frame.setListener(trans);
        trans.footer.setParent(footerParent);
        Skater model = ((GameEngine)Skater.midlet.game).engine;
        TrackState state = model.tracks[model.target];
        int effectIndex = state.effectIndex;
        EffectEntry effectentry = model.effects[effectIndex];
        int combo = model.comboCount;
        // Only the effect label for the target track is shown, and none at all in mode 4.
        for(int l = 0; l < 4; l++)
        {
            Widget label = model.effects[l].effect;
            label.setVisible(l == effectIndex && kind != 4);
        }

        WrappedText title = (WrappedText)items.get(17);
        WrappedText subtitle = (WrappedText)items.get(18);
        GameString name = effectentry.path;
        if(kind == 4)
        {
            title.setText((GameString)items.get(41));
            subtitle.setText(Skater.encode(""));
        } else
        {
            title.setText(name);
            if(kind == 9)
                subtitle.setText(state.names[combo]);
            else
            if(kind == 3)
                subtitle.setText(state.names[model.selectedIndex]);
            else
                subtitle.setText(state.title);
        }
        // The left label is item 34 for modes 1, 2 and 4, item 33 for modes 0, 6 and 7, and item
        // 36 otherwise. The right label is item 7 with action 4 when hasBack() holds, and item 35
        // with action 1 otherwise.
        GameString leftLabel;
        if(kind != 1 && kind != 2 && kind != 4)
        {
            if(kind != 6 && kind != 7 && kind != 0)
                leftLabel = (GameString)items.get(36);
            else
                leftLabel = (GameString)items.get(33);
        } else
        {
            leftLabel = (GameString)items.get(34);
        }
        GameString rightLabel;
        int rightAction;
        if(!trans.hasBack())
        {
            rightLabel = (GameString)items.get(35);
            rightAction = 1;
        } else
        {
            rightLabel = (GameString)items.get(7);
            rightAction = 4;
        }
        switch(kind)
        {
        case 0: // '\0'
            trans.setup(state.intro, rightLabel, rightAction, leftLabel, 59);
            break;

        case 1: // '\001'
        case 2: // '\002'
            {
                trans.list = (MenuWidget)items.get(14);
                trans.list.setParent(trans.frame);
                trans.content = trans.list.childAt(0);
                // The slot list preselects the current slot when the current track is reopened.
                // Otherwise it selects the first uncleared slot: with slots 0 and 1 cleared it
                // selects 2, and with all four cleared it selects 4.
                if(model.selectedSlot >= 0 && model.target == model.trackIndex)
                {
                    ((MenuWidget)trans.content).select(model.selectedSlot);
                } else
                {
                    int slot;
                    for(slot = 0; slot < 4 && model.isCleared(model.target, slot); slot++);
                    ((MenuWidget)trans.content).select(slot);
                }
                trans.hint = (Widget)items.get(20);
                Graphic graphic = null;
                ObjectNode icons = ((GameEngine)Skater.midlet.game).load(3, true);
                int j;
                // The loop fills names and icons for items 0 to 3 and leaves j at 4, which the
                // next statement uses to give a fifth item the last icon.
                for(j = 0; j < 4; j++)
                {
                    ((WrappedText)items.get(25 + j)).setText(state.names[j]);
                    trans.prepareItem(j);
                    Graphic icon = (Graphic)icons.get(0);
                    graphic = icon;
                    ((WrappedText)((MenuWidget)trans.content).itemAt(j).childAt(0)).setGraphic(icon);
                }

                ((WrappedText)((MenuWidget)trans.content).itemAt(j).childAt(0)).setGraphic(graphic);
                trans.owner.selectionPanel.action = (byte)rightAction;
                trans.owner.setupScreen3(rightLabel);
                trans.owner.infoItem.action = 14;
                trans.owner.setupScreen2(leftLabel);
                break;
            }

        case 3: // '\003'
            trans.setup(state.descriptions[model.selectedIndex], rightLabel, rightAction, leftLabel, 69);
            break;

        case 4: // '\004'
            {
                trans.list = (MenuWidget)items.get(15);
                trans.hint = (Widget)items.get(21);
                trans.list.setParent(trans.frame);
                trans.content = trans.list.childAt(0);
                int unlocked = model.highestUnlocked;
                // Track items up to highestUnlocked are enabled and shown: a value of 3 reveals
                // items 0 to 3 of the 12.
                for(int i = 0; i < 12; i++)
                {
                    MenuWidget item = ((MenuWidget)trans.content).itemAt(i);
                    item.setEnabled(i <= unlocked);
                    item.setVisible(i <= unlocked);
                }

                ((MenuWidget)trans.content).select(model.trackIndex);
                trans.owner.selectionPanel.action = (byte)rightAction;
                trans.owner.setupScreen3(rightLabel);
                trans.owner.infoItem.action = 14;
                trans.owner.setupScreen2(leftLabel);
                break;
            }

        case 5: // '\005'
            trans.setupImage(state.summary, 0, 64, 57, rightLabel, rightAction, leftLabel, 14);
            break;

        case 6: // '\006'
            trans.setup(state.hints[combo], rightLabel, rightAction, leftLabel, 67);
            break;

        case 7: // '\007'
            trans.setup(state.outro, rightLabel, rightAction, leftLabel, 68);
            break;

        case 8: // '\b'
            trans.setupImage((GameString)items.get(37), 0, 62, 70, rightLabel, rightAction, leftLabel, 14);
            break;

        case 9: // '\t'
            {
                GameString detailLabel = (GameString)items.get(40);
                trans.setup(state.descriptions[combo], rightLabel, rightAction, detailLabel, 58);
                break;
            }

        default:
            break;
        }
        // Focus goes to the content, and the mode then decides what inside it is focused. Text
        // modes focus their first item, list modes lay out and scroll to the selection, and modes
        // 5 and 8 focus inside their first child.
        Skater.midlet.game.setFocus(trans.content);
        switch(trans.mode)
        {
        case 0: // '\0'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
            ((MenuWidget)trans.content).focusFirst();
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
            {
                MenuWidget list = (MenuWidget)trans.content;
                list.layout();
                list.scrollToSelection();
                break;
            }

        case 5: // '\005'
        case 8: // '\b'
            ((MenuWidget)((MenuWidget)trans.content).childAt(0)).focusFirst();
            break;

        default:
            break;
        }
        // Pressed keys are cleared on opening, as endTransition also does on closing.
        Skater.midlet.game.pressedKeys = 0;
        panel.setVisible(true);
        clockPanel.setVisible(false);
        // An active popup is finished before the menu is shown.
        if(priority != -1 && !popup.isFrozen())
            hidePopup();
    }

    /**
     * Sets exitCode to -1 unless Skater.locked is set, so refresh and advanceLevel see no pending
     * screen. It then releases the track startTransition played, sets needsInit again and stops
     * the music.
     */
    public final void resumeGame()
    {
        if(Skater.halted)
            return;
        Skater g = game2;
        if(!Skater.locked)
            g.exitCode = -1;
        game.music.release(pendingMode);
        needsInit = true;
        game.music.stop();
    }
}
