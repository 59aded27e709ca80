public final class BattleScreen extends MenuScreen {
    public Animator moneyLabel;
    public BinaryValue bonusText;
    public Container2 overlay;
    public CommandHandler activePhase;
    public BinaryValue hintText;
    public int pendingPriority;
    public boolean canOpenMenu;
    public BinaryValue valueText;
    public Container2 barLayer;
    public Group timerBar;
    public RangeListenerSet subDialog;
    public Container2 leftPanel;
    public Group alertBar;
    public int waitTicks;
    public Container2 timerDisplay;
    public BinaryValue priceFactor;
    public BinaryValue multiplier;
    public GameBoard session;
    public Container2 rightPanel;
    public Group bonusBar;
    public Group pressBar;
    public boolean restartPending;
    public int blinkTimer;
    public boolean musicStarted;
    public int lastLevel;
    public int viewIndex;
    public Animator levelLabel;
    public Group secondBar;
    public int lastClock;
    public boolean bannerActive;
    public TrickState player;
    public BinaryValue bonusIcon;
    public FlippableSprite frameSprite;
    public BinaryValue[] viewImages = new BinaryValue[5];
    public Animator clockLabel;
    public BinaryValue[] levelScores = new BinaryValue[7];
    public int pauseTimer;
    public BinaryValue scoreFactor;
    public int lastSelectedSlot;
    public Container2 hudLayer;
    public Container2 scoreBar;
    public int bannerTimer;
    public int pendingAction2;
    public int bannerCountdown;
    public ValueReader resources;
    public int hoverTimer;
    public BinaryValue blankText;
    public boolean ready;
    public int flashCount;
    public DataTable comboThresholds;
    public SceneRenderer sceneRenderer;

    public final void onResume() {
        int count = 0;
        if (activePhase != null) count++;
        if (count == 0) {
            runAction(4);
        }
    }

    public final void refresh() {
        super.refresh();
        setLeftLabel(viewImages[viewIndex]);
        Widget area = bounds;
        setBounds(area.posX, area.posY, area.width, area.height);
        moneyLabel = (Animator) items.get(53);
        levelLabel = (Animator) items.get(54);
        priceFactor = (BinaryValue) items.get(55);
        frameSprite = (FlippableSprite) items.get(4);
        scoreBar = (Container2) items.get(56);
        barLayer = (Container2) items.get(49);
        secondBar = (Group) items.get(46);
        pressBar = (Group) items.get(47);
        bonusBar = (Group) items.get(48);
        hudLayer = (Container2) items.get(50);
        timerBar = (Group) items.get(51);
        alertBar = (Group) items.get(52);
        timerDisplay = (Container2) items.get(81);
        // Starting lastLevel at the current rank keeps the first tick from starting a rank-change
        // blink.
        lastLevel = player.rank;
        levelLabel.setText(new BinaryValue(lastLevel));
        ValueReader list = Group.loadPack(1, true);
        // Entries 131 to 140 fill sharedTexts, so entry 140 is both sharedTexts[9] and bonusIcon.
        for (int counter = 0; counter < 10; counter++) sharedTexts[counter] = (BinaryValue) list.get(131 + counter);
        bonusIcon = (BinaryValue) list.get(140);
        for (int counter = 0; counter < 3; counter++) viewImages[counter] = (BinaryValue) items.get(8 + counter);
        viewImages[3] = sharedTexts[6];
        multiplier = (BinaryValue) items.get(63);
        bonusText = (BinaryValue) items.get(64);
        scoreFactor = (BinaryValue) items.get(61);
        valueText = (BinaryValue) items.get(62);
        SceneRenderer renderer = this.sceneRenderer;
        renderer.bottomPanel = (FlippableSprite) items.get(83);
        renderer.topPanel = (FlippableSprite) items.get(82);
        leftPanel = (Container2) items.get(73);
        rightPanel = (Container2) items.get(74);
        // Both message panels stay hidden until showMessage positions one.
        leftPanel.setVisible(false);
        rightPanel.setVisible(false);
        comboThresholds = (DataTable) items.get(65);
        for (int counter = 0; counter < 7; counter++) levelScores[counter] = (BinaryValue) list.get(152 + counter);
        overlay = (Container2) items.get(84);
        clockLabel = (Animator) items.get(85);
        for (int counter = 0; counter < 4; counter++) {
            NodePair slot = session.slots[counter];
            slot.secondary = (BinaryValue) list.get(12 + counter);
            slot.primary = (FlippableSprite) items.get(42 + counter);
        }
        // Cell texts and kinds are filled once per session; ready blocks repeats.
        if (!session.ready) {
            DataTable orderings = (DataTable) resources.get(1);
            DataTable kinds = (DataTable) resources.get(2);
            int listPos = 0;
            for (int counter = 0; counter < 6; counter++) {
                SlotTable useCardMgr = session.cells[counter];
                useCardMgr.current = orderings.values[counter];
                // Cell 2 reads entries 25 to 28, 50 to 53 and 75 to 78.
                int startPos = 17 + 4 * counter;
                int slotPos = 42 + 4 * counter;
                int levelPos = 67 + 4 * counter;
                for (int counter2 = 0; counter2 < 4; counter2++) {
                    useCardMgr.cache[counter2] = (BinaryValue) list.get(startPos + counter2);
                    useCardMgr.slots[counter2] = (BinaryValue) list.get(slotPos + counter2);
                    useCardMgr.locked[counter2] = (BinaryValue) list.get(levelPos + counter2);
                }
                int textPos = counter + 1;
                useCardMgr.previous = (BinaryValue) list.get(91 + textPos);
                useCardMgr.dirty = (BinaryValue) list.get(98 + textPos);
                useCardMgr.pending = (BinaryValue) list.get(105 + textPos);
                useCardMgr.last = (BinaryValue) list.get(112 + textPos);
                int useEffortLevel = kinds.values[listPos++];
                // kind 4 takes an extra table entry
                if (useEffortLevel == 4) listPos++;
                useCardMgr.lastIndex = useEffortLevel;
            }
            session.ready = true;
        }
        int count = 0;
        // Groups are decoded only when still empty. loadItems loads pack 20 under the same test,
        // so resources is non-null exactly when decoding is due.
        if (session.groups[0].size > 0) count++;
        if (count == 0) {
            DataTable src = (DataTable) resources.get(0);
            GameBoard useControl = session;
            int listPos = 0;
            for (int counter = 0; counter < 24; counter++) {
                CommandGroup useKeyframe = useControl.groups[counter];
                // Group record layout: size, type, countdown, resettable flag, then one record per
                // input. The chain flag follows only when the rule below allows it, and one
                // closing entry ends the group. Any change here must match the data order exactly.
                useKeyframe.size = src.values[listPos++];
                useKeyframe.type = src.values[listPos++];
                useKeyframe.countdown = src.values[listPos++];
                useKeyframe.resettable = src.values[listPos++] != 0;
                InputState[] someKeyframes = new InputState[useKeyframe.size];
                for (int auxPos = 0; auxPos < someKeyframes.length; auxPos++) someKeyframes[auxPos] = new InputState();
                useKeyframe.inputs = someKeyframes;
                for (int counter2 = 0; counter2 < useKeyframe.size; counter2++) {
                    InputState useSound = useKeyframe.inputs[counter2];
                    useSound.stateCode = src.values[listPos++];
                    // Codes 8, 10 and 9 are stored as code 11 with a fixed index and read no index
                    // from the data. Because the code is rewritten here, the later checks see 11,
                    // which appears in none of their lists, so these inputs read no further
                    // fields.
                    if (useSound.stateCode == 8) {
                        useSound.stateCode = 11;
                        useSound.index = 101;
                    }
                    else if (useSound.stateCode == 10) {
                        useSound.stateCode = 11;
                        useSound.index = 103;
                    }
                    else if (useSound.stateCode == 9) {
                        useSound.stateCode = 11;
                        useSound.index = 102;
                    }
                    else if (useSound.stateCode == 11
                            || useSound.stateCode == 6
                            || useSound.stateCode == 17
                            || useSound.stateCode == 23
                            || useSound.stateCode == 24
                            || useSound.stateCode == 25
                    ) useSound.index = src.values[listPos++];
                    // Codes 6, 7 and 17 carry an area of x, y (6 and 7 only; 17 keeps y at 0),
                    // width, height and two offsets, in that order.
                    if (useSound.stateCode == 6
                            || useSound.stateCode == 7
                            || useSound.stateCode == 17
                    ) {
                        int areaX = src.values[listPos++];
                        int areaY = 0;
                        if (useSound.stateCode == 6
                                || useSound.stateCode == 7
                        ) areaY = src.values[listPos++];
                        int areaWidth = src.values[listPos++];
                        int areaHeight = src.values[listPos++];
                        int offsetX = src.values[listPos++];
                        int offsetY = src.values[listPos++];
                        useSound.current = new MotionState();
                        useSound.current.setState(1, areaWidth, areaHeight, offsetX, offsetY, false, areaX, areaY);
                    }
                    if (useSound.stateCode == 3
                            || useSound.stateCode == 4
                            || useSound.stateCode == 15
                            || useSound.stateCode == 23
                            || useSound.stateCode == 24
                    ) useSound.offset = src.values[listPos++];
                    if (useSound.stateCode == 6
                            || useSound.stateCode == 7
                            || useSound.stateCode == 17
                    ) {
                        // A point list follows for the same codes: a count, then an x and y pair
                        // per point. A count of 0 or less leaves table unset.
                        useSound.count = src.values[listPos++];
                        if (useSound.count > 0) {
                            MotionState[] newList = new MotionState[useSound.count];
                            for (int auxPos = 0; auxPos < newList.length; auxPos++) newList[auxPos] = new MotionState();
                            useSound.table = newList;
                            for (int counter3 = 0; counter3 < useSound.count; counter3++) {
                                int areaX = src.values[listPos++];
                                int areaY = src.values[listPos++];
                                useSound.table[counter3].setState(1, 0, 0, 0, 0, false, areaX, areaY);
                            }
                        }
                    }
                    // Any input with one of these codes makes its group unchained. Only a group
                    // left chained and holding more than one input reads a chain flag from the
                    // data; a single-input group is always unchained.
                    if (useSound.stateCode == 3
                            || useSound.stateCode == 4
                            || useSound.stateCode == 6
                            || useSound.stateCode == 7
                            || useSound.stateCode == 13
                            || useSound.stateCode == 17
                            || useSound.stateCode == 23
                            || useSound.stateCode == 24
                            || useSound.stateCode == 25
                    ) useKeyframe.chained = false;
                }
                if (useKeyframe.chained) {
                    if (useKeyframe.size > 1)
                        useKeyframe.chained = src.values[listPos++] != 0;
                    else useKeyframe.chained = false;
                }
                // one unused entry closes each group
                listPos++;
            }
            for (int counter2 = 0; counter2 < 24; counter2++) {
                CommandGroup useKeyframe = useControl.groups[counter2];
                if (useKeyframe.enabled && useKeyframe.has(6)) useKeyframe.start(true);
            }
            if (useControl.selectedMove != -1) {
                // Four groups per level: level 2, move 3 is group 11.
                CommandGroup useKeyframe = useControl.groups[useControl.level * 4 + useControl.selectedMove];
                if (useKeyframe.enabled) {
                    if (useKeyframe.has(6)) useKeyframe.start(true);
                    else if (useKeyframe.has(7)) useKeyframe.start(false);
                }
                useControl.applyMove(useControl.selectedMove);
                useControl.refreshMoves();
            }
            // Pack 20 is needed only for this decoding and is released right after.
            Group.unloadPack(20);
            resources = null;
        }
        // A restored session drops any message and reapplies the selected move.
        if (session.restored) {
            session.restored = false;
            clearMessage();
            finishLevel();
        }
        // When the screen is rebuilt during a bonus, the bars are shown in their active state.
        if (session.bonusActive) {
            showBars();
            resetGauge();
        }
    }

    public final void onTick(int t, int dt) {
        // Caps a single step at 250 ms so a long stall does not move the player through whole
        // areas at once.
        if (dt > 250) dt = 250;
        // Phase 1 sends its event once, moves to phase 2 and skips the rest of this tick.
        if (session.phase == 1) {
            session.phase = 2;
            Group.sendEvent((byte) 4);
            return;
        }
        if (!player.loading && sceneRenderer.camera != null) {
            Group.inputLocked = false;
            if (activePhase != null) return;
            updateCameraHelper();
            int count = 0;
            if (session.selectedMove >= 0) count++;
            if (count == 0) {
                session.riddleReady = false;
                setLeftLabel((BinaryValue) null);
                setFocus(0);
                // A negative waitTicks counts up to 0 before the idle reset may run.
                if (waitTicks < 0) {
                    waitTicks += dt;
                    return;
                }
                if (!player.isIdle()) return;
                waitTicks = 0;
                player.reset(true, true);
                session.viewedLevel = session.maxLevel;
                startTransition(0);
            }
            else if (session.riddleReady && !session.blocked) {
                session.riddleReady = false;
                startTransition(1);
            }
        }
        if (player.loading || sceneRenderer.camera == null) {
            if (restartPending) {
                TrickState.shared.screen.setCurrent((Widget) (GameStateManager) TrickState.shared.screen);
                pendingCommand = 87;
                SceneRenderer useDirector = this.sceneRenderer;
                GameStateManager useControl = (GameStateManager) TrickState.shared.screen;
                GameBoard useGame = useControl.board;
                useDirector.camera = null;
                useDirector.viewport = null;
                useDirector.scene = null;
                // Pack 60 is never released or unloaded here; every other level pack is.
                if (useDirector.levelPack != 60) {
                    useDirector.release();
                    useControl.unloadPack(useDirector.levelPack);
                }
                int theme = useGame.stage + 7;
                useDirector.levelPack = useGame.stage + 38;
                int modelIndex;
                // Stages 0 and 1 use 29, stages 2 to 10 use 30, later stages 61. Of 29 and 30, the
                // one not chosen is unloaded, which is 29 when 61 is chosen.
                switch (useDirector.levelPack) {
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
                int otherPack;
                if (modelIndex == 29) otherPack = 30;
                else otherPack = 29;
                useControl.unloadPack(otherPack);
                ValueReader scenePack = useControl.loadPack(theme, false);
                GameBoard useControl2 = ((GameStateManager) TrickState.shared.screen).board;
                DataTable src = (DataTable) scenePack.get(1);
                // References to the old areas are dropped from the player before the tables are
                // replaced.
                if (useControl2.player != null) {
                    TrickState oldPlayer = useControl2.player;
                    oldPlayer.areas = null;
                    oldPlayer.areaCount = 0;
                    oldPlayer.areaIndex = 0;
                    oldPlayer.previousIndex = 0;
                    oldPlayer.area = null;
                    oldPlayer.previousArea = null;
                }
                if (useControl2.areas != null) {
                    for (int counter = 0; counter < useControl2.areaRows; counter++) useControl2.areas[counter] = null;
                }
                useControl2.areas = (MotionState[][]) null;
                useControl2.areaCounts = null;
                int listPos = 1;
                int rows = src.values[0];
                useControl2.areaRows = rows;
                useControl2.areaCounts = new int[rows];
                useControl2.areas = new MotionState[rows][];
                for (int counter = 0; counter < rows; counter++) {
                    int size = src.values[listPos++];
                    useControl2.areaCounts[counter] = size;
                    useControl2.areas[counter] = new MotionState[size];
                    int interval = size + src.values[listPos++];
                    int index = 0;
                    int areaY = src.values[listPos++];
                    int areaX = 744;
                    // interval is the stored-area count plus the number of gap records read next,
                    // so the loop walks every record in the row.
                    for (int counter2 = 0; counter2 < interval; counter2++) {
                        int typeCode = src.values[listPos++];
                        int areaWidth = 0;
                        int areaHeight = 0;
                        // An area record holds a type code followed by a variable number of size
                        // fields. Without any 0xc02, 0x1000 or 0xc bit, it reads two sizes only
                        // when 0x40 is set and none otherwise; with any of those bits, one value
                        // fills both width and height. listPos must advance exactly as the data
                        // was written, or every later record is misread.
                        if ((typeCode & 0xc02) == 0 && (typeCode & 0x1000) == 0 && (typeCode & 0xc) == 0) {
                            if ((typeCode & 0x40) != 0) {
                                areaHeight = src.values[listPos++];
                                areaWidth = src.values[listPos++];
                            }
                        }
                        else areaWidth = areaHeight = src.values[listPos++];
                        if ((typeCode & 0x200) != 0) {
                            areaWidth = 26810;
                            areaHeight = 17873;
                        }
                        else if ((typeCode & 0x1000) != 0) areaWidth = 0;
                        else if ((typeCode & 0x802) != 0) areaWidth = 0;
                        else if ((typeCode & 0xc) != 0) areaWidth = (int) ((long) areaHeight * 23844 >> 16);
                        else if ((typeCode & 0x40) == 0 && (typeCode & 0x400) != 0) areaHeight = 0;
                        // Records with 0x400 only move the running x position and create no area,
                        // so areas[counter] is sized by the stored count. The number of records
                        // without 0x400 in a row must equal that count, or index runs past the
                        // array.
                        if ((typeCode & 0x400) != 0) {
                            areaX += areaWidth;
                        }
                        else {
                            useControl2.areas[counter][index] = new MotionState();
                            useControl2.areas[counter][index].setState(typeCode, areaY, areaX, areaHeight, areaWidth, true, counter, -1);
                            // Areas in a row are laid end to end: each new area starts where the
                            // previous one's length ended.
                            areaY += useControl2.areas[counter][index].length;
                            index++;
                        }
                    }
                }
                // Only a first load takes the start row and x from the two values after the rows;
                // a restart keeps the current row.
                if (useControl2.player.loading) {
                    useControl2.startRow = src.values[listPos];
                    useControl2.startX = src.values[listPos + 1] + 18350;
                    useControl2.row = useControl2.startRow;
                    useControl2.player.placeAt(useControl2.row, useControl2.startX);
                }
                // The player gets its row's areas before loading is cleared, since the physics
                // loop runs only once loading is false.
                useControl2.player.setAreas(useControl2.areas[useControl2.row], useControl2.areaCounts[useControl2.row]);
                useControl2.player.loading = false;
                int useStartPos2 = (Integer) scenePack.get(0);
                useDirector.view.startFrame = useStartPos2;
                int count = 0;
                if (useDirector.view.frame != null) count++;
                // The view frame, tiles and palettes are built once; later restarts only scroll
                // back to 0.
                if (count == 0) {
                    CameraView useCartoon = useDirector.view;
                    useCartoon.pack = ((GameStateManager) TrickState.shared.screen).loadPack(27, false);
                    useCartoon.frame = (Container2) useCartoon.pack.get(0);
                    Widget frameArea = useCartoon.frame;
                    useCartoon.setBounds(frameArea.posX, frameArea.posY, frameArea.width, frameArea.height);
                    frameArea.setParent(useCartoon);
                    useCartoon.cursor = (FlippableSprite) useCartoon.pack.get(8);
                    useCartoon.cursor.setParent(useCartoon);
                    useCartoon.animation = (Group) useCartoon.pack.get(1);
                    for (int counter = 0; counter < 6; counter++) {
                        Painter2 useMotions = (Painter2) useCartoon.pack.get(2 + counter);
                        useCartoon.tiles[counter] = new TileView(useCartoon, useMotions);
                        useCartoon.tileAnims[counter] = (Animator2) useCartoon.pack.get(9 + counter);
                        Keyframe zone = useCartoon.tileAnims[counter];
                        zone.target = useCartoon.tiles[counter];
                        zone.mode = 7;
                        zone.start = 0;
                        zone.time = 0;
                    }
                    for (int counter = 0; counter < 16; counter++) useCartoon.palettes[counter] = (short[]) useCartoon.pack.get(15 + counter);
                    useCartoon.centerX = (short) (useCartoon.width / 2);
                    useCartoon.scrollTo(0, 0);
                    useCartoon.moveCursor(0, 0);
                }
                useDirector.view.scrollTo(0, 0);
                DataTable src2 = (DataTable) scenePack.get(2);
                int listPos2 = 1;
                short layers = (short) src2.values[0];
                useDirector.layerCount = layers;
                useDirector.layerSizes = new short[layers];
                useDirector.columnMasks = new byte[layers][];
                useDirector.modes = new int[layers][];
                useDirector.widgets = new Widget[layers][];
                useDirector.tileCounts = new byte[layers][];
                for (int counter = 0; counter < useDirector.layerCount; counter++) {
                    short size = (short) src2.values[listPos2++];
                    useDirector.layerSizes[counter] = size;
                    if (size > 0) {
                        useDirector.columnMasks[counter] = new byte[size];
                        // Two mode bits per widget packed into ints: (size * 2 + 31) >> 5 rounds
                        // up, so 17 widgets need 34 bits and get (34 + 31) >> 5 = 2 ints.
                        useDirector.modes[counter] = new int[size * 2 + 31 >> 5];
                        useDirector.widgets[counter] = new Widget[size];
                    }
                    else {
                        useDirector.columnMasks[counter] = null;
                        useDirector.modes[counter] = null;
                        useDirector.widgets[counter] = null;
                    }
                }
                // The theme pack is released once its three tables are read.
                useControl.unloadPack(theme);
                useDirector.scene = (Container2) useControl.loadPack(useDirector.levelPack, false).get(0);
                Container2 viewport = (Container2) useControl.loadPack(36, false).get(3);
                useDirector.viewport = viewport;
                short imageWidth = useDirector.scene.width;
                short imageHeight = useDirector.scene.height;
                int columnWidth = imageWidth / TrickState.COLUMNS;
                for (int counter = 0; counter < TrickState.COLUMNS; counter++) {
                    short[] elem = useDirector.columns[counter];
                    short[] rect = TrickState.rect((short) (counter * columnWidth), (short) 0, (short) columnWidth, (short) imageHeight);
                    elem[0] = rect[0];
                    elem[1] = rect[1];
                    elem[2] = rect[2];
                    elem[3] = rect[3];
                }
                // The last column is widened to absorb the remainder of the integer division. For
                // example, a width of 250 split four ways gives columns 62 wide, and the last
                // becomes 250 - 186 = 64.
                useDirector.columns[TrickState.COLUMNS - 1][2] = (short) (imageWidth - useDirector.columns[TrickState.COLUMNS - 1][0]);
                int lastX = 0;
                for (int counter = 0; counter < useDirector.layerCount; counter++) {
                    short size = useDirector.layerSizes[counter];
                    short useBits = 0;
                    for (int counter2 = 0; counter2 < size; counter2++) {
                        // lastX runs on across layers: scene children are consumed in order, layer
                        // by layer. The layer sizes must add up to no more than the scene's child
                        // count.
                        Widget curr = useDirector.scene.getChild(lastX++);
                        useDirector.columnMasks[counter][counter2] = 0;
                        for (int counter3 = 0; counter3 < TrickState.COLUMNS; counter3++) {
                            if (TrickState.intersects(
                                    useDirector.columns[counter3][0],
                                    useDirector.columns[counter3][1],
                                    useDirector.columns[counter3][2],
                                    useDirector.columns[counter3][3],
                                    curr.posX, curr.posY, curr.width, curr.height)) {
                                // columnMasks is a byte per widget, so each mask holds at most
                                // eight column bits.
                                useDirector.columnMasks[counter][counter2] |= (byte) (1 << counter3);
                            }
                        }
                        int mode = 0;
                        if (curr instanceof Tinted) mode = 0;
                        else if (curr instanceof FlippableSprite) {
                            FlippableSprite sprite = (FlippableSprite) curr;
                            // Mode 1 when the frame tiles the sprite exactly on both axes, mode 3
                            // otherwise.
                            if (sprite.width % sprite.frame.width == 0 && sprite.height % sprite.frame.height == 0)
                                mode = 1;
                            else mode = 3;
                            useBits++;
                        }
                        else if (curr instanceof Container2) {
                            if (((Container2) curr).getChild(0) instanceof FlippableSprite) mode = 2;
                            useBits++;
                        }
                        // two mode bits per widget, sixteen widgets per int
                        int bitArrayIdx = counter2 >> 4;
                        int bitArrayPos = (counter2 & 0xf) << 1;
                        useDirector.modes[counter][bitArrayIdx] = ~(3 << bitArrayPos) & useDirector.modes[counter][bitArrayIdx];
                        useDirector.modes[counter][bitArrayIdx] = mode << bitArrayPos | useDirector.modes[counter][bitArrayIdx];
                        useDirector.widgets[counter][counter2] = curr;
                    }
                    // Only sprites and containers get a tile-count slot. The second pass writes
                    // one byte per sprite, including a container's child sprite, so it never
                    // writes more bytes than were counted here.
                    if (useBits > 0) {
                        useDirector.tileCounts[counter] = new byte[useBits];
                    }
                    else useDirector.tileCounts[counter] = null;
                    short cellPos = 0;
                    for (int counter2 = 0; counter2 < size; counter2++) {
                        Widget curr = useDirector.widgets[counter][counter2];
                        if (curr instanceof Container2) curr = ((Container2) curr).getChild(0);
                        if (curr instanceof FlippableSprite) {
                            FlippableSprite sprite = (FlippableSprite) curr;
                            short widths = sprite.frame.width;
                            short width = sprite.width;
                            // Ceiling division: a 100-wide sprite over 32-wide frames gives 3 * 32
                            // = 96 < 100, so 4 cells.
                            int cellCount = width / widths;
                            if (cellCount * widths < width) cellCount++;
                            useDirector.tileCounts[counter][cellPos++] = (byte) cellCount;
                        }
                    }
                }
                // The camera is assigned last. A non-null camera is what onTick and paint test
                // before using the scene, so everything above must be built first.
                useDirector.camera = new CameraController(useDirector.view, useDirector.viewport, useDirector.scene);
                useDirector.setBounds(viewport.posX, viewport.posY, viewport.width, viewport.height);
                for (int counter = 0; counter < 24; counter++) this.sceneRenderer.updateGroup(session.groups[counter]);
                count = 0;
                if (session.historyPos == -1) count++;
                // A transition that was open during the rebuild is reopened through
                // pendingTransition.
                if (count == 0) {
                    int phaseCount = 0;
                    if (activePhase != null) phaseCount++;
                    if (phaseCount == 0) {
                        pendingCommand = 0;
                        session.riddleReady = false;
                        ready = false;
                        leaveBattle();
                        startTransition(session.pendingTransition());
                    }
                }
                relayout();
                if (!Group.board.started) Group.setBusy(false);
                restartPending = false;
                updateCameraHelper();
            }
            int count = 0;
            if (activePhase != null) count++;
            if (count == 0) session.timeline.halted = false;
        }
        boolean truncated = session.bonusActive;
        boolean enableButtons = session.energy >= 250;
        GameBoard useControl = session;
        int src = dt;
        if (!useControl.timeline.isHalted() && !useControl.paused) {
            TrickState useSound = useControl.player;
            int delta = dt;
            // Each pass consumes part of delta and leaves the remainder. A state change mid-frame
            // therefore carries on in the new state with the leftover time.
            while (delta > 0 && !useSound.loading && !useSound.board.paused) {
                switch (useSound.state) {
                    case 0:
                    case 1: {
                        int auxTimeRemaining = delta;
                        if (useSound.delay > 0) {
                            useSound.delay -= auxTimeRemaining;
                            if (useSound.delay >= 0) {
                                delta = 0;
                                break;
                            }
                            // An overshooting delay hands on the surplus. With delay 30 and delta
                            // 50, delay becomes -20 and 20 ms carry on to movement in the next
                            // pass.
                            delta = -useSound.delay;
                            break;
                        }
                        int checkMove = useSound.advanceX(delta);
                        int checkDistance = TrickState.distanceToEdge(useSound.column(useSound.worldX), 1, useSound.areaIndex, useSound.areas, useSound.areaCount);
                        if (checkMove < 0) checkMove = -checkMove;
                        // If the step would cross the area edge, the step is shortened to the time
                        // needed to reach the edge. The rest of the time is run after onEdge has
                        // switched areas.
                        if (checkMove > checkDistance) {
                            delta = useSound.timeFor(checkDistance);
                            useSound.onEdge();
                        }
                        if (useSound.moveMode != 0) {
                            useSound.moveTime -= delta;
                            if (useSound.moveTime <= 0) {
                                if (useSound.moveMode == 2) useSound.reset(false, false);
                                useSound.moveMode = 0;
                            }
                            else {
                                useSound.updatePose();
                                // Multiplying before dividing keeps integer precision. speedX 1000
                                // with moveTime 300 gives 1000 * 300 / 583 = 514.
                                useSound.speedX = useSound.speedX * useSound.moveTime / 583;
                                useSound.speedY = useSound.speedY * useSound.moveTime / 583;
                            }
                        }
                        if (TrickState.isTimed(useSound.trick)) {
                            useSound.timer -= delta;
                            if (useSound.timer <= 0) {
                                delta -= -useSound.timer;
                                useSound.end(3);
                            }
                        }
                        int oldX = useSound.worldX, oldY = useSound.worldY;
                        useSound.worldX = oldX + useSound.advanceX(delta);
                        useSound.worldY = oldY + useSound.advanceY(delta);
                        useSound.updateBounds();
                        useSound.board.onMove(oldX, oldY);
                        useSound.elapsed += delta;
                        if (useSound.kickTime > 0) useSound.kickTime -= delta;
                        useSound.animate(delta);
                        delta = auxTimeRemaining - delta;
                        break;
                    }
                    case 2: {
                        int auxTimeRemaining = delta;
                        int delta2 = delta;
                        int checkMove = useSound.advanceX(delta);
                        int checkDistance = TrickState.distanceToEdge(useSound.column(useSound.worldX), 1, useSound.areaIndex, useSound.areas, useSound.areaCount);
                        if (checkMove < 0) checkMove = -checkMove;
                        if (checkMove > checkDistance) {
                            delta2 = useSound.timeFor(checkDistance);
                            useSound.onEdge();
                        }
                        useSound.applyGravity(delta2);
                        int fall = useSound.advanceY(delta2);
                        int yStep = fall;
                        int yMove = useSound.area.heightAt(useSound.worldX) - useSound.worldY;
                        // Moving up-negative with a fall larger than the gap to the ground means
                        // landing this step. yStep is clamped to the gap so the player ends
                        // exactly on the surface, and the step time is shortened when the gap is
                        // negative.
                        if (useSound.speedY < 0 && fall < yMove) {
                            if (yMove < 0) delta2 = useSound.timeToFall(yMove);
                            yStep = yMove;
                            useSound.elapsed += delta2;
                            useSound.updateFall();
                            if (useSound.trick == 0 && useSound.airTime >= useSound.airLimit) {
                                int checkResult = useSound.state == 3 ? 1 : 0;
                                if (checkResult == 0) {
                                    if (useSound.spinning) {
                                        useSound.stopSpin();
                                        useSound.spinning = false;
                                    }
                                    if ((useSound.area.flags & 0x40) != 0) {
                                        useSound.board.land();
                                        useSound.slide();
                                    }
                                    else if ((useSound.area.flags & 0x1a00) != 0)
                                        useSound.end(3);
                                    else {
                                        useSound.kickTime = 417;
                                        useSound.jumpPhase = 2;
                                        useSound.state = 0;
                                        useSound.frame = 0;
                                        if (useSound.queuedAction == 1)
                                            useSound.perform(useSound.queuedAction);
                                        else useSound.board.land();
                                    }
                                    useSound.queuedAction = 0;
                                    useSound.updatePose();
                                }
                            }
                            else useSound.end(3);
                            // Air counters restart on every landing, whichever branch handled it.
                            useSound.airLimit = 0;
                            useSound.airTime = 0;
                        }
                        else {
                            useSound.elapsed += delta2;
                            useSound.updateFall();
                        }
                        // Once the player is in state 3, no position update is applied for this
                        // step.
                        int checkResult = useSound.state == 3 ? 1 : 0;
                        if (checkResult == 0) {
                            int oldX = useSound.worldX, oldY = useSound.worldY;
                            useSound.worldX = oldX + useSound.advanceX(delta2);
                            useSound.worldY = oldY + yStep;
                            useSound.updateBounds();
                            useSound.board.onMove(oldX, oldY);
                        }
                        useSound.animate(delta2);
                        delta = auxTimeRemaining - delta2;
                        break;
                    }
                    case 3: {
                        int auxTimeRemaining = delta;
                        int auxAdvanceWalk;
                        if ((useSound.area.flags & 0x40) != 0
                                && !useSound.board.tryStep(false)
                                && !useSound.board.tryStep(true)) auxAdvanceWalk = 1;
                        else auxAdvanceWalk = 0;
                        if (auxAdvanceWalk == 0 && useSound.worldY > useSound.area.top()) {
                            int slope = useSound.slope();
                            if (slope > 0) useSound.applyGravity(delta);
                            else useSound.updatePose();
                            int checkMove = useSound.advanceX(delta);
                            int checkDistance = TrickState.distanceToEdge(useSound.column(useSound.worldX), 1, useSound.areaIndex, useSound.areas, useSound.areaCount);
                            if (checkMove < 0) checkMove = -checkMove;
                            if (checkMove >= checkDistance)
                                delta = useSound.timeFor(checkDistance);
                            if (slope > 0) {
                                int advanceWalk = useSound.advanceY(delta);
                                int yMove = useSound.area.heightAt(useSound.worldX) - useSound.worldY;
                                if (advanceWalk <= yMove) {
                                    advanceWalk = yMove;
                                    delta = useSound.timeToFall(yMove);
                                }
                                useSound.worldY += advanceWalk;
                            }
                            useSound.worldX += useSound.advanceX(delta);
                            useSound.updateBounds();
                            useSound.elapsed += delta;
                            useSound.animate(delta);
                            delta = auxTimeRemaining - delta;
                            break;
                        }
                        useSound.elapsed += delta;
                        if (useSound.respawnTime == 0) {
                            // The first pass only schedules the respawn 1500 ms ahead; at elapsed
                            // 4000 it fires once elapsed reaches 5500.
                            useSound.respawnTime = useSound.elapsed + 250 + 1250;
                        }
                        else if (useSound.elapsed >= useSound.respawnTime) {
                            useSound.respawnTime = 0;
                            int guide = 0;
                            int offset = 0;
                            int dir = 0;
                            int hitAreas = 0;
                            int nextX = useSound.worldX;
                            int cx = useSound.findRow(4, 0);
                            MotionState[] checkList = useSound.board.areas[cx];
                            MotionState[] hitList = checkList;
                            int checkCount = useSound.board.areaCounts[cx];
                            int hitListSize = checkCount;
                            int hitCount = TrickState.findArea(useSound.column(useSound.worldX), checkList, checkCount);
                            MotionState hit = checkList[hitCount];
                            if (hit.fits(useSound, 0)) hitAreas = 1;
                            // search sideways and further rows for a free spot
                            while (dir < 30 && hitAreas == 0) {
                                dir++;
                                guide += 52429;
                                for (int dirCount = 0; dirCount < 7; dirCount++) {
                                    int directionFlags = TrickState.DIRECTIONS[dirCount];
                                    int nextXC = useSound.worldX;
                                    int nextXD = nextXC;
                                    if ((directionFlags & 2) != 0) nextXD = nextXC + guide;
                                    else if ((directionFlags & 1) != 0) nextXD = nextXC - guide;
                                    nextX = nextXD;
                                    cx = useSound.findRow(TrickState.DIRECTIONS[dirCount], dir);
                                    if (cx != -1) {
                                        MotionState[] rowList = useSound.board.areas[cx];
                                        hitList = rowList;
                                        int rowCount = useSound.board.areaCounts[cx];
                                        hitListSize = rowCount;
                                        hitCount = TrickState.findArea(useSound.column(nextXD), rowList, rowCount);
                                        if (hitCount != -1) {
                                            hit = rowList[hitCount];
                                            if (hit.fits(useSound, offset)) {
                                                hitAreas = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                offset += 32768;
                            }
                            // With no fit within 30 rings, the player goes back to the spawn row
                            // and x.
                            if (hitAreas == 0) {
                                cx = useSound.spawnRow;
                                nextX = useSound.column(useSound.spawnX);
                                MotionState[] rowList = useSound.board.areas[cx];
                                hitList = rowList;
                                hitListSize = useSound.board.areaCounts[cx];
                                hitCount = TrickState.findArea(nextX, rowList, hitListSize);
                                hit = rowList[hitCount];
                            }
                            useSound.previousIndex = useSound.areaIndex;
                            useSound.areaIndex = hitCount;
                            useSound.previousArea = useSound.area;
                            useSound.area = hit;
                            useSound.areas = hitList;
                            useSound.areaCount = hitListSize;
                            useSound.board.row = cx;
                            int origX = nextX;
                            int check1 = nextX - hit.left;
                            // Keeps the respawn point at least 131072 from the area's right end
                            // and 32768 from its left. The right margin is checked first, so a
                            // narrow area favours it. With left 0, right 150000 and x 10000, the
                            // result is 32768.
                            if (hit.right() - nextX < 131072) {
                                origX = hit.right() - 131072;
                            }
                            else if (check1 < 32768) {
                                origX = hit.left + 32768;
                            }
                            useSound.worldX = origX;
                            useSound.worldY = useSound.area.heightAt(useSound.worldX);
                            CommandGroup lastKeyframe = useSound.board.currentGroup();
                            // Respawning abandons the current group: a chained, unfinished one
                            // restarts, and a resettable one is marked completed if final,
                            // otherwise failed.
                            if (lastKeyframe != null) {
                                if (lastKeyframe.chained && !lastKeyframe.done) {
                                    lastKeyframe.active = false;
                                    lastKeyframe.restart();
                                }
                                if (lastKeyframe.resettable) {
                                    lastKeyframe.active = false;
                                    lastKeyframe.done = false;
                                    if (TrickState.isFinal(lastKeyframe.type)) lastKeyframe.completed = true;
                                    else lastKeyframe.failed = true;
                                }
                            }
                            useSound.setPose(0);
                            useSound.state = 4;
                            useSound.frame = 0;
                            useSound.clearQueue();
                            useSound.updateSpin();
                            useSound.lockTime = 0;
                            useSound.trick = 0;
                            useSound.target = -1;
                            useSound.speedX = 0;
                            useSound.speedY = 0;
                        }
                        useSound.animate(delta);
                        delta = 0;
                        break;
                    }
                    // State 4 only lets time pass, and zeroing delta ends the loop.
                    case 4:
                        useSound.elapsed += delta;
                        delta = 0;
                        break;
                    default:
                        break;
                }
                // Bonus collection is checked after every pass, so it can fire mid-frame right
                // after a landing.
                if (useSound.bonusCount > 0 && useSound.trick == 0
                        && (useSound.state == 0 || useSound.state == 4)
                        && useSound.elapsed >= useSound.bonusTime
                ) useSound.collectBonus();
            }
            // The bonus drains by the real frame time, and energy falls in proportion. With 400
            // energy over 5600 ms, 2800 ms left gives 200.
            if (useControl.bonusActive) {
                useControl.bonusTime -= src;
                if (useControl.bonusTime < 0) {
                    useControl.energy = 0;
                    useControl.stopBonus();
                    useControl.trigger(null, 0, 0, 21, -1);
                }
                else useControl.energy = useControl.bonusEnergy * useControl.bonusTime / useControl.bonusDuration;
            }
            if (useControl.timeLeft > 0 && useControl.mode == 2) {
                // The time limit runs at half rate during the bonus, matching the timeline slowed
                // to half when the bonus starts.
                if (useControl.bonusActive) useControl.timeLeft -= src / 2;
                else useControl.timeLeft -= src;
            }
            CommandGroup useTimedKeyframe = useControl.currentGroup();
            if (useTimedKeyframe != null && useTimedKeyframe.has(25)) {
                useControl.hintTimer -= src;
                if (useControl.hintTimer < 0) {
                    useControl.hintDue = true;
                    if (useControl.hintDue) useControl.hintTimer = 7000;
                }
            }
        }
        int elapsedTime = dt;
        int reward = player.points;
        int minRiddles = player.bonusKind;
        int targetLevel = player.bonusValue;
        Animator useMoneyLabel = moneyLabel;
        Animator useLevelLabel = levelLabel;
        int targetOrder = player.rank;
        // On a rank change the level label toggles 6 times, 300 ms apart, starting visible, so it
        // ends visible.
        if (bannerTimer > 0) {
            bannerCountdown -= dt;
            if (bannerCountdown <= 0) {
                useLevelLabel.setVisible(!useLevelLabel.visible);
                bannerTimer--;
                if (bannerTimer > 0) bannerCountdown = 300;
            }
        } else if (targetOrder != lastLevel) {
            lastLevel = targetOrder;
            bannerCountdown = 300;
            bannerTimer = 6;
            useLevelLabel.setText(new BinaryValue(lastLevel));
            useLevelLabel.setVisible(true);
        }
        if (flashCount > 0) {
            blinkTimer -= elapsedTime;
            if (blinkTimer <= 0) {
                useMoneyLabel.setVisible(!useMoneyLabel.visible);
                flashCount--;
                if (flashCount > 0) blinkTimer = 300;
                else bannerActive = false;
            }
        } else if (!bannerActive && player.state == 3) {
            bannerActive = true;
            blinkTimer = 300;
            flashCount = 5;
            useMoneyLabel.setText(bonusIcon);
            useMoneyLabel.setVisible(true);
            // Every message on the money label stays 3000 ms before the next one may replace it.
            pauseTimer = 3000;
        } else {
            pauseTimer -= elapsedTime;
            if (pauseTimer <= 0) {
                if (reward > 0) {
                    int effective = player.combo;
                    int oldTotal = reward * effective;
                    // The displayed total is capped at six digits.
                    if (oldTotal > 999999) oldTotal = 999999;
                    TrickState usePlayer = player;
                    usePlayer.points = 0;
                    usePlayer.combo = 0;
                    player.bonusKind = 0;
                    useMoneyLabel.setText(new BinaryValue(new BinaryValue(effective).concat(priceFactor.concat(
                            new BinaryValue(oldTotal).chars).chars)));
                    useMoneyLabel.setVisible(true);
                    pauseTimer = 3000;
                    if (effective >= comboThresholds.values[0]) {
                        int award = -1;
                        int minNotes;
                        // The award chance grows with combo: 20% up to 2 and 100% from 16, linear
                        // between. Combo 9 gives 7 * 80 / 14 + 20 = 60%.
                        if (effective <= 2) minNotes = 20;
                        else if (effective >= 16) minNotes = 100;
                        else minNotes = (effective - 2) * 80 / 14 + 20;
                        if (TrickState.random((short) 1, (short) 100) <= minNotes) {
                            // Picks the highest threshold the combo reaches, so comboThresholds
                            // must be ascending. The outer check guarantees at least index 0
                            // qualifies. levelScores 0 to 5 are the titles and entry 6 the suffix.
                            for (award = 5; award >= 0 && effective < comboThresholds.values[award]; award--) {}
                        }
                        if (award >= 0) {
                            BinaryValue topic = new BinaryValue(levelScores[award]);
                            BinaryValue cust = new BinaryValue(effective);
                            cust.append(new BinaryValue(levelScores[6]).chars);
                            showMessage(0, topic, cust);
                        }
                    }
                } else if (player.bonusCount > 0 && minRiddles != 0) {
                    if (player.bonusLevel(minRiddles, 0) > 0) {
                        useMoneyLabel.setText(new BinaryValue(sharedTexts[minRiddles].concat(blankText.chars).concat(
                                new BinaryValue(targetLevel).chars).concat(this.hintText.chars).concat(
                                new BinaryValue(player.bonusCount).chars)));
                        useMoneyLabel.setVisible(true);
                        pauseTimer = 3000;
                    }
                } else {
                    CommandGroup keyframe = session.currentGroup();
                    if (keyframe != null && (keyframe.has(3)
                            || keyframe.has(23)
                            || keyframe.has(24)
                            || keyframe.size > 1 && (keyframe.has(6)
                            || keyframe.has(7)
                            || keyframe.has(17)
                            || keyframe.has(25)))) {
                        keyframe = session.currentGroup();
                        int amount;
                        if (!keyframe.has(3) && !keyframe.has(23)) {
                            if (keyframe.has(24)) amount = TrickState.scoreOf(keyframe.value);
                            else if (!keyframe.has(6) && !keyframe.has(7) && !keyframe.has(17) && !keyframe.has(25)) amount = 0;
                            else amount = keyframe.total();
                        } else amount = keyframe.value;
                        BinaryValue setText = new BinaryValue(amount).concat(multiplier.chars);
                        keyframe = session.currentGroup();
                        if (!keyframe.has(3) && !keyframe.has(23) && !keyframe.has(24)) {
                            if (!keyframe.has(6) && !keyframe.has(7) && !keyframe.has(17) && !keyframe.has(25)) amount = 0;
                            else amount = keyframe.size;
                        } else amount = keyframe.inputs[0].offset;
                        BinaryValue text = new BinaryValue(setText.concat(new BinaryValue(amount).chars));
                        keyframe = session.currentGroup();
                        if (keyframe.has(3)) text.concat(bonusText.chars);
                        else if (keyframe.has(6)) text.concat(this.valueText.chars);
                        else text.concat(scoreFactor.chars);
                        Animator label = moneyLabel;
                        label.setText(text);
                        label.setVisible(true);
                        pauseTimer = 3000;
                    } else {
                        useMoneyLabel.setText(levelNames[session.stage]);
                        useMoneyLabel.setVisible(true);
                        pauseTimer = 3000;
                    }
                }
            }
        }
        if (!session.timeline.isHalted()) {
            barUpdate: {
                if (session.bonusActive) {
                    if (pressBar.time != 0) {
                        pressBar.halted = false;
                        pressBar.time = 0;
                        pressBar.update(0, 0);
                        pressBar.halted = true;
                    }
                } else if (pressBar.isHalted()) {
                    // enableButtons was taken at the start of the tick. If energy reached 250
                    // during this tick, the bar restarts at once; otherwise it restarts only once
                    // energy reaches 500.
                    if (!enableButtons) {
                        if (session.energy >= 250) {
                            pressBar.halted = false;
                            pressBar.time = 0;
                            pressBar.update(0, 0);
                            break barUpdate;
                        }
                    }
                    if (session.energy >= 500) {
                        pressBar.halted = false;
                        pressBar.time = 0;
                        pressBar.update(0, 0);
                    }
                } else {
                    pressBar.update(t, dt);
                    // Below 500 energy the bar is held at 998 instead of running past it.
                    if (session.energy < 500 && pressBar.time >= 998) {
                        pressBar.time = 998;
                        pressBar.update(0, 0);
                        pressBar.halted = true;
                    }
                }
            }
            // Bar width scales energy to 200 pixels: 250 gives 100, 500 gives 200.
            short barWidth = (short) (session.energy * 200 / 500);
            if (scoreBar.width != barWidth)
                scoreBar.setSize(barWidth, scoreBar.height);
            // barState cycles 1 (secondBar opening up to 500) to 2 (bonusBar running) to 3
            // (secondBar running back to 0 after hideBars reverses it) to 0 (idle).
            int barState = session.barState;
            if (barState == 1) {
                secondBar.update(t, dt);
                if (secondBar.time >= 500) {
                    showBars();
                    resetGauge();
                    session.barState = 2;
                }
                this.sceneRenderer.invalidate();
            }
            else if (barState == 3) {
                secondBar.update(t, dt);
                if (secondBar.time <= 0) {
                    clearBar();
                    session.barState = 0;
                }
                this.sceneRenderer.invalidate();
            }
            else if (barState == 2) bonusBar.update(t, dt);
        }
        // truncated was taken before the physics step, so this catches a bonus that ended during
        // this tick and starts the closing phase.
        if (truncated && !session.bonusActive) {
            bonusBar.halted = false;
            bonusBar.update(0, 0);
            bonusBar.halted = true;
            hideBars();
            session.barState = 3;
        }
        if (!player.loading && this.sceneRenderer.camera != null && session.selectedMove >= 0 && !session.timeline.isHalted()) {
            int count = 0;
            if (activePhase != null) count++;
            if (count == 0) {
                CommandGroup lastKeyframe = session.currentGroup();
                if (lastKeyframe.countdown > 0) {
                    updateClock(false);
                }
                // A pending refresh hides both panels, halts the timeline and starts timerBar from
                // 0. At 100 it starts the alert, and when the alert reaches 2000, beginCaution
                // resumes the timeline.
                if (session.refreshPending) {
                    session.refreshPending = false;
                    session.player.updateSpin();
                    SceneRenderer renderer = this.sceneRenderer;
                    renderer.topPanel.setVisible(false);
                    renderer.bottomPanel.setVisible(false);
                    session.timeline.halted = true;
                    timerBar.halted = false;
                    timerBar.time = 0;
                    timerBar.update(0, 0);
                }
                if (session.hintDue) {
                    GameBoard board = session;
                    board.hintDue = false;
                    if (board.hintDue) board.hintTimer = 7000;
                    CommandGroup hintGroup = session.currentGroup();
                    if (hintGroup != null) {
                        int size = hintGroup.size;
                        for (int check = 0; check < size; check++) {
                            InputState mem = hintGroup.inputs[check];
                            if (!mem.done) {
                                showMessage(2, sharedTexts[mem.index], null);
                                break;
                            }
                        }
                    }
                }
                if (!session.timeline.isHalted()) {
                    if (session.isGameOver()) {
                        resetBars();
                        player.stop();
                        player.reset(true, false);
                        player.message = -1;
                        startTransition(5);
                    } else if (session.isLevelComplete()) {
                        boolean optHints;
                        if (TrickState.isFinal(lastKeyframe.type)) optHints = false;
                        else if (!lastKeyframe.has(14)
                                && !lastKeyframe.has(13)
                                && !lastKeyframe.has(22)
                                && !lastKeyframe.has(17)
                                && !lastKeyframe.has(18)
                                && !lastKeyframe.has(19)
                                && !lastKeyframe.has(20)
                        ) optHints = false;
                        else optHints = true;
                        // For a non-final group holding any of these inputs, finishing waits 1200
                        // ms from first detection. hoverTimer 0 means no wait has started.
                        if (optHints && hoverTimer == 0) {
                            hoverTimer = t + 1200;
                        } else if (hoverTimer <= t
                                && (TrickState.isFinal(lastKeyframe.type)
                                || player.isIdle() && player.trick == 0)
                        ) {
                            session.finished = true;
                            // Finishing takes two passes. The first stops the player, shows the
                            // prompt and sets awaitingEnd; a later pass clears it and starts
                            // transition 6.
                            if (session.awaitingEnd) {
                                session.awaitingEnd = false;
                                session.stopBonus();
                                resetBars();
                                player.message = -1;
                                hoverTimer = 0;
                                showMenuPrompt(false);
                                session.replay = true;
                                startTransition(6);
                            }
                            else {
                                int poseCount = 0;
                                if (this.sceneRenderer.view.pose == 14) poseCount++;
                                if (poseCount == 0) {
                                    player.stop();
                                    session.awaitingEnd = true;
                                    session.refreshPending = true;
                                    showMenuPrompt(true);
                                }
                            }
                        }
                    }
                }
                CommandGroup changed = session.changedGroup;
                if (changed != null) {
                    session.changedGroup = null;
                    this.sceneRenderer.updateGroup(changed);
                }
                if (lastKeyframe != null) {
                    this.sceneRenderer.updateGroup(lastKeyframe);
                }
            }
        }
        if (!player.loading && this.sceneRenderer.camera != null && session.selectedMove >= 0 && !session.timeline.isHalted()) {
            int count = 0;
            if (activePhase != null) count++;
            if (count == 0) {
                if (player.message != -1) {
                    if (!session.bonusActive) {
                        session.resultShown = true;
                        session.refreshPending = true;
                        showEndPrompt(true);
                    }
                    player.message = -1;
                } else if (session.resultShown) {
                    session.resultShown = false;
                    resetBars();
                    showEndPrompt(false);
                }
            }
        }
        if (!timerBar.isHalted()) {
            timerBar.update(t, dt);
            if (timerBar.time >= 100) {
                if (alertBar.isHalted()) beginWarning();
                if (timerBar.time >= 250) {
                    timerBar.halted = false;
                    timerBar.time = 250;
                    timerBar.update(0, 0);
                    timerBar.halted = true;
                }
            }
        }
        if (!alertBar.isHalted()) {
            alertBar.update(t, dt);
            if (alertBar.time >= 2000) beginCaution();
        }
        if (pendingPriority != -1 && !subDialog.isHalted()) {
            subDialog.update(t, dt);
            if (subDialog.time >= 2100) clearMessage();
        }
        // A held confirm repeats every tick while the player is not locked, until onPause clears
        // pendingAction2.
        if (pendingAction2 != 0) {
            switch (pendingAction2) {
                case 1: {
                    int count = 0;
                    if (player.lockTime > 0) count++;
                    if (count == 0) handleConfirm(true);
                    break;
                }
                case 2: {
                    int count = 0;
                    if (player.lockTime > 0) count++;
                    if (count == 0) handleConfirm(false);
                    break;
                }
                default:
                    break;
            }
        }
        this.sceneRenderer.update(t, dt);
        // musicStarted is an edge flag, so vibration fires once per entry into state 3, not every
        // tick.
        if (player.state == 3) {
            if (!musicStarted && TrickState.options().enabled) Group.sound.vibrate(1000);
            musicStarted = true;
        }
        else musicStarted = false;
        // Loading sets restartPending so the next tick rebuilds the scene from the current stage.
        if (player.loading) {
            restartPending = true;
            Group.setBusy(true);
        }
        if (Group.board.selectedMove >= 0) {
            if (Group.board.riddleReady) return;
            if (activePhase != null) return;
            // View label index: 2 in mode 1, 3 in the air, 1 on the ground, 0 in state 4,
            // otherwise 4. Index 4 is never filled, so it shows no label.
            int pos = 4;
            if (session.mode == 1) pos = 2;
            else {
                int state = player.state;
                if (state == 2) pos = 3;
                else if (state != 0 && state != 1 || player.loading) {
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

    public final void onKey(int keyCode) {
        int count = 0;
        if (activePhase != null) count++;
        if (count == 0 && !session.timeline.isHalted() && player.moveMode == 0) {
            count = 0;
            if (sceneRenderer.camera != null) count++;
            if (count == 0) return;
            count = 0;
            if (session.selectedMove >= 0) count++;
            if (count == 0 && waitTicks < 0 && (keyCode != 23 || keyCode != 6)) return;
            if (Group.inputLocked) return;
            TrickState usePlayer = player;
            switch (keyCode) {
                case 1:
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
                    if (usePlayer.state == 0) {
                        usePlayer.reset(false, false);
                        return;
                    }
                    break;
                case 8:
                    return;
                case 12:
                case 24: {
                    if (Group.sound.current != null) Group.sound.stop();
                    TrickState jumper = player;
                    switch (jumper.state) {
                        case 0:
                        case 1: {
                            // No jump while a type-2 move is still running.
                            if (jumper.moveTime > 0 && jumper.moveMode == 2) return;
                            jumper.jumpPhase = 1;
                            int trickCount = 0;
                            if (jumper.trick == 1) trickCount++;
                            if (trickCount == 0) {
                                int trick = jumper.trick;
                                if (trick >= 2 && trick <= 5) jumper.attachTo(jumper.area, true);
                            }
                            else jumper.attachTo(jumper.area, true);
                            jumper.state = 2;
                            if (jumper.board.bonusActive) jumper.speedY = jumper.bonusSpeed;
                            else jumper.speedY = 287638;
                            GameBoard board = jumper.board;
                            board.trigger(null, 0, 0, 0, -1);
                            board.actionTaken = true;
                            return;
                        }
                        case 2:
                            // A jump pressed in mid-air is queued as action 3 rather than run now.
                            if (jumper.isAirborne()) {
                                jumper.queuedAction = 3;
                                return;
                            }
                            if (!jumper.isHanging()) jumper.perform(6);
                            break;
                        case 4:
                            jumper.turn(1);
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
                    if (count == 0 && !session.bonusActive && session.energy >= 250) {
                        GameBoard board = session;
                        board.trigger(null, 0, 0, 20, -1);
                        // Bonus length scales with energy: 250 gives 3500 ms, 500 gives 7000 ms.
                        board.bonusTime = board.energy * 7000 / 500;
                        board.bonusDuration = board.bonusTime;
                        board.bonusEnergy = board.energy;
                        // Everything slows to half. Speeds are halved and spin and timers doubled
                        // so tricks last the same in slowed time. The speed is saved before
                        // halving.
                        board.timeline.setSpeed(board.timeline.getSpeed() / 2);
                        board.bonusActive = true;
                        TrickState oldPlayer2 = board.player;
                        oldPlayer2.savedSpeed = oldPlayer2.speed();
                        oldPlayer2.speedX /= 2;
                        oldPlayer2.speedY /= 2;
                        oldPlayer2.spin *= 2;
                        oldPlayer2.timer *= 2;
                        oldPlayer2.spinRate *= 2;
                        barLayer.setVisible(false);
                        secondBar.halted = false;
                        secondBar.time = 0;
                        secondBar.setSpeed(65536);
                        secondBar.update(0, 0);
                        session.barState = 1;
                    }
                    break;
                }
                case 18:
                    if (!session.bonusActive) {
                        GameBoard board = session;
                        board.viewedLevel = board.level;
                        if (board.selectedMove >= 0) {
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
     * restartPending starts true so the first tick builds the scene. viewIndex 4 shows no label,
     * and pendingPriority -1 means no message.
     */
    public BattleScreen(GameStateManager useControl) {
        super(useControl, (byte) 0, 36);
        session = useControl.board;
        player = session.player;
        restartPending = true;
        pendingAction2 = 0;
        viewIndex = 4;
        pendingPriority = -1;
        canOpenMenu = true;
        ready = true;
        blankText = new BinaryValue();
        hintText = new BinaryValue();
        blankText.set(TrickState.text(" "));
        hintText.set(TrickState.text(" X"));
        for (int counter = 0; counter < viewImages.length; counter++) viewImages[counter] = null;
        session.blocked = false;
        sceneRenderer = new SceneRenderer(this);
    }

    public final void hide() {
        super.hide();
        sceneRenderer.release();
        sceneRenderer = null;
    }

    public final void onPause() {
        // While a handler is open, pausing leaves pending input and the menu gate alone.
        if (activePhase != null) return;
        pendingAction2 = 0;
        canOpenMenu = true;
    }

    public final void paint(Painter lbi) {
        ((ScreenPainter) lbi).graphics.setClip(lbi.clipX, lbi.clipY, lbi.clipWidth, lbi.clipHeight);
        if (!player.loading) {
            int count = 0;
            if (sceneRenderer.camera != null) count++;
            if (count != 0) {
                sceneRenderer.paint(lbi);
                CommandGroup lastKeyframe = session.currentGroup();
                if (session.barState == 0 && pendingPriority == -1) {
                    if (lastKeyframe != null) {
                        int countdown = 0;
                        if (lastKeyframe.countdown > 0) countdown++;
                        if (countdown != 0) {
                            super.paint(lbi);
                            return;
                        }
                    }
                    short rectX = sceneRenderer.posX;
                    short rectY = sceneRenderer.posY;
                    short rectWidth = sceneRenderer.width;
                    short rectHeight = sceneRenderer.height;
                    short clipX = lbi.getX();
                    short clipY = lbi.getY();
                    short clipWidth = lbi.clipWidth;
                    short clipHeight = lbi.clipHeight;
                    // When only the scene area is repainted and no bar, message or countdown is
                    // active, the timer display is painted over the scene instead of the whole
                    // menu.
                    if (clipX == rectX && clipY == rectY && clipWidth == rectWidth && clipHeight == rectHeight) {
                        timerDisplay.paint(lbi);
                        return;
                    }
                }
                super.paint(lbi);
                return;
            }
        }
    }

    public final void resetCursor() {
        session.refreshMoves();
        GameBoard useControl = session;
        int offset = useControl.level * 4;
        offset = useControl.resolveIndex(useControl.selectedMove + offset);
        session.setCursor(offset);
    }

    private void updateCameraHelper() {
        if (session.resetRequested) {
            session.resetRequested = false;
            GameBoard useSession = session;
            useSession.awaitingEnd = false;
            useSession.resultShown = false;
            useSession.player.clearQueue();
            TrickState usePlayer = useSession.player;
            usePlayer.points = 0;
            usePlayer.combo = 0;
            clearMessage();
            resetBars();
            SceneRenderer useDirector = this.sceneRenderer;
            useDirector.camera = null;
            useDirector.camera = new CameraController(useDirector.view, useDirector.viewport, useDirector.scene);
        }
    }

    /**
     * Running warning then caution leaves alertBar halted at 2000 and the timeline resumed;
     * barState returns to idle.
     */
    private void resetBars() {
        beginWarning();
        beginCaution();
        hideBars();
        clearBar();
        session.barState = 0;
        sceneRenderer.invalidate();
    }

    public final void leaveBattle() {
        // Does nothing when no handler is open.
        if (activePhase == null) {
            return;
        }
        // Focus returns to this screen only if it sat inside the closing handler.
        if (activePhase.content.hasChild(TrickState.shared.screen.focused)) {
            TrickState.shared.screen.setCurrent((Widget) this);
        }
        pauseTimer = 0;
        // 5 is never a computed view index, so the next tick's comparison always re-applies the
        // left label.
        viewIndex = 5;
        if (activePhase == null) {
            int pos = 4;
            if (session.mode == 1) pos = 2;
            else {
                int state = player.state;
                if (state == 2) pos = 3;
                else if (state != 0 && state != 1 || player.loading) {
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
        setRightLabel((BinaryValue) items.get(7));
        setSoftKeys(4);
        frameSprite.setVisible(false);
        CommandHandler handler = activePhase;
        if (handler.frame != null) handler.frame.setParent((Container2) null);
        if (handler.list != null) handler.list.setParent((Container2) null);
        if (handler.body != null) handler.body.setParent((Container2) null);
        activePhase.setParent((Container2) null);
        activePhase = null;
        // Cleared so a key still held while the handler closes does not act on the battle.
        TrickState.shared.screen.pressedKeys = 0;
        CommandGroup lastKeyframe = session.currentGroup();
        if (lastKeyframe != null && lastKeyframe.countdown > 0) updateClock(true);
        session.timeline.halted = false;
    }

    public final void startTransition(int action) {
        session.finished = false;
        GameBoard board = session;
        // The timeline stays halted while a handler is open; leaveBattle and beginCaution resume
        // it.
        board.timeline.halted = true;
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
        // The transition sound plays once per chain of handlers, that is, only while no history is
        // open and ready is set. endTransition resets both.
        if (board.historyPos == -1 && ready) {
            if (Group.sound.play(mode, false)) lastSelectedSlot = mode;
            ready = false;
        }
        if (action == 5 || action == 6) board.viewedLevel = board.level;
        // An opening request on an already solved level becomes action 1.
        if (action == 0 && board.cells[board.level].solved) action = 1;
        int[] matches = board.history;
        // historyPos is -1 when empty, so the first entry goes to slot 0.
        int pos = board.historyPos + 1;
        board.historyPos = pos;
        matches[pos] = action;
        activePhase = new CommandHandler(action, this);
        activePhase.setParent(this);
        CommandHandler handler = activePhase;
        // The handler's kind, not the raw action, selects the layout below.
        int direction = handler.kind;
        ValueReader pack = ((GameStateManager) TrickState.shared.screen).loadPack(36, true);
        handler.frame = (Container2) pack.get(11);
        Container2 groupLanguage = (Container2) pack.get(6);
        handler.body = (Container2) pack.get(12);
        handler.frame.setParent(handler);
        handler.body.setParent(groupLanguage);
        GameBoard battle = ((GameStateManager) TrickState.shared.screen).board;
        SlotTable content = battle.cells[battle.viewedLevel];
        int slot = content.current;
        NodePair display = battle.slots[slot];
        int subslot = battle.selectedMove;
        for (int counter = 0; counter < 4; counter++) {
            Widget node = battle.slots[counter].primary;
            boolean visible;
            if (counter == slot && direction != 4) visible = true;
            else visible = false;
            node.setVisible(visible);
        }
        Animator primary = (Animator) pack.get(17);
        Animator secondary = (Animator) pack.get(18);
        BinaryValue termLabel = display.secondary;
        if (direction == 4) {
            primary.setText((BinaryValue) pack.get(41));
            secondary.setText(TrickState.text(""));
        }
        else {
            primary.setText(termLabel);
            if (direction == 9) secondary.setText(content.cache[subslot]);
            else if (direction == 3) secondary.setText(content.cache[battle.answerIndex]);
            else secondary.setText(content.last);
        }
        BinaryValue slotLabel;
        if (direction != 1 && direction != 2 && direction != 4) {
            if (direction != 6 && direction != 7 && direction != 0) slotLabel = (BinaryValue) pack.get(36);
            else slotLabel = (BinaryValue) pack.get(33);
        }
        else slotLabel = (BinaryValue) pack.get(34);
        BinaryValue content2;
        int softKeys;
        if (!handler.canGoBack()) {
            content2 = (BinaryValue) pack.get(35);
            softKeys = 1;
        }
        else {
            content2 = (BinaryValue) pack.get(7);
            softKeys = 4;
        }
        switch (direction) {
            case 0:
                handler.setup(content.pending, content2, softKeys, slotLabel, 59);
                break;
            case 1:
            case 2: {
                handler.list = (Container2) pack.get(14);
                handler.list.setParent(handler.frame);
                handler.content = handler.list.getChild(0);
                if (battle.selectedMove >= 0 && battle.viewedLevel == battle.level) ((Container) handler.content).select(battle.selectedMove, false);
                else {
                    int ctr;
                    // Preselects the first unsolved move of the viewed level; if all are solved,
                    // ctr ends at 4.
                    for (ctr = 0; ctr < 4 && battle.isSolved(battle.viewedLevel, ctr); ctr++) {}
                    ((Container) handler.content).select(ctr, false);
                }
                handler.footer = (Widget) pack.get(20);
                Picture icon = null;
                ValueReader iconPack = ((GameStateManager) TrickState.shared.screen).loadPack(3, true);
                int ctr;
                for (ctr = 0; ctr < 4; ctr++) {
                    ((Animator) pack.get(25 + ctr)).setText(content.cache[ctr]);
                    handler.prepareItem(ctr);
                    Picture picture = (Picture) iconPack.get(0);
                    icon = picture;
                    ((Animator) ((Container) handler.content).item(ctr).getChild(0)).setImage(picture);
                }
                ((Animator) ((Container) handler.content).item(ctr).getChild(0)).setImage(icon);
                handler.menu.setSoftKeys(softKeys);
                handler.menu.setRightLabel(content2);
                handler.menu.setFocus(14);
                handler.menu.setLeftLabel(slotLabel);
                break;
            }
            case 3:
                handler.setup(content.slots[battle.answerIndex], content2, softKeys, slotLabel, 69);
                break;
            case 4: {
                handler.list = (Container2) pack.get(15);
                handler.footer = (Widget) pack.get(21);
                handler.list.setParent(handler.frame);
                handler.content = handler.list.getChild(0);
                int maxLevel = battle.maxLevel;
                for (int ctr = 0; ctr < 6; ctr++) {
                    ListItem entry = ((Container) handler.content).item(ctr);
                    boolean enabled;
                    // Only levels up to maxLevel are shown and selectable.
                    if (ctr <= maxLevel) enabled = true;
                    else enabled = false;
                    entry.setEnabled(enabled);
                    boolean visible;
                    if (ctr <= maxLevel) visible = true;
                    else visible = false;
                    entry.setVisible(visible);
                }
                ((Container) handler.content).select(battle.level, false);
                handler.menu.setSoftKeys(softKeys);
                handler.menu.setRightLabel(content2);
                handler.menu.setFocus(14);
                handler.menu.setLeftLabel(slotLabel);
                break;
            }
            case 5:
                handler.setupWithIcon(content.previous, 0, 64, 57, content2, softKeys, slotLabel, 14);
                break;
            case 6:
                handler.setup(content.locked[subslot], content2, softKeys, slotLabel, 67);
                break;
            case 7:
                handler.setup(content.dirty, content2, softKeys, slotLabel, 68);
                break;
            case 8:
                handler.setupWithIcon((BinaryValue) pack.get(37), 0, 62, 70, content2, softKeys, slotLabel, 14);
                break;
            case 9: {
                BinaryValue backLabel = (BinaryValue) pack.get(40);
                handler.setup(content.slots[subslot], content2, softKeys, backLabel, 58);
                break;
            }
            default:
                break;
        }
        TrickState.shared.screen.setCurrent(handler.content);
        switch (handler.kind) {
            case 0:
            case 3:
            case 6:
            case 7:
            case 9:
                ((Dialog) handler.content).show();
                break;
            case 1:
            case 2:
            case 4: {
                Dialog dialog = (Container) handler.content;
                dialog.init();
                dialog.layout();
                break;
            }
            case 5:
            case 8:
                ((Dialog) ((Container) handler.content).getChild(0)).show();
                break;
            default:
                break;
        }
        TrickState.shared.screen.pressedKeys = 0;
        frameSprite.setVisible(true);
        overlay.setVisible(false);
        if (pendingPriority != -1 && !subDialog.isHalted()) {
            clearMessage();
        }
    }

    public final void endTransition() {
        session.historyPos = -1;
        Group.sound.release(lastSelectedSlot);
        ready = true;
        Group.sound.stop();
    }

    private void updateClock(boolean force) {
        int baseTime = session.timeLeft;
        if (baseTime < 0) baseTime = 0;
        // Redraws only when the whole second changes, unless forced. 125000 ms shows as 2:05.
        if (force || lastClock / 1000 != baseTime / 1000) {
            lastClock = baseTime;
            Animator effect = clockLabel;
            int newTime = lastClock;
            int minutes = newTime / 60000 % 60;
            int seconds = newTime / 1000 % 60;
            BinaryValue text = new BinaryValue(minutes);
            if (seconds < 10) text.append(TrickState.text(":0").chars);
            else text.append(TrickState.text(":").chars);
            text.append(new BinaryValue(seconds).chars);
            effect.setText(text);
            overlay.setVisible(true);
        }
    }

    public final void finishLevel() {
        player.clearQueue();
        session.applyMove(session.selectedMove);
        resetCursor();
    }

    public final void loadItems() {
        super.loadItems();
        sceneRenderer.view.pack = ((GameStateManager) TrickState.shared.screen).loadPack(27, true);
        int count = 0;
        if (session.groups[0].size > 0) count++;
        // Loads pack 20 only when the groups still need decoding, matching the test in refresh.
        if (count == 0) resources = Group.loadPack(20, true);
    }

    public final void unload() {
        // The handler is closed before packs are released.
        leaveBattle();
        Group.unloadPack(20);
        resources = null;
        if (session.timeline.children.indexOf(subDialog) >= 0) clearMessage();
        super.unload();
        SceneRenderer useDirector = sceneRenderer;
        GameStateManager useControl = (GameStateManager) TrickState.shared.screen;
        if (useDirector.levelPack < 60) useControl.unloadPack(useDirector.levelPack);
        Group.unloadPack(21);
    }

    public final boolean isReady() {
        if (super.isReady()) {
            CameraView view = sceneRenderer.view;
            // Also waits for the view pack requested in loadItems.
            if (view.pack != null && view.pack.isLoaded()) return true;
        }
        return false;
    }

    public final boolean runAction(int action) {
        boolean result = false;
        // 87 is the command queued by onTick after a rebuild; it clears it and takes focus back.
        if (action == 87) {
            pendingCommand = 0;
            TrickState.shared.screen.setCurrent((Widget) this);
            result = true;
        }
        if (activePhase != null) {
            result = activePhase.handleKey(action);
        }
        if (!result) result = super.runAction(action);
        return result;
    }

    private void showBars() {
        barLayer.setVisible(true);
        secondBar.halted = false;
        secondBar.time = 500;
        secondBar.update(0, 0);
        secondBar.halted = true;
    }

    private void hideBars() {
        hudLayer.setVisible(false);
        barLayer.setVisible(false);
        secondBar.halted = false;
        secondBar.time = 500;
        secondBar.setSpeed(-65536);
        secondBar.update(0, 0);
    }

    private void clearBar() {
        barLayer.setVisible(false);
        secondBar.halted = false;
        secondBar.time = 0;
        secondBar.update(0, 0);
        secondBar.halted = true;
    }

    private void resetGauge() {
        hudLayer.setVisible(true);
        bonusBar.halted = false;
        bonusBar.time = 0;
        bonusBar.update(0, 0);
    }

    private void beginWarning() {
        if (session.barState == 2) hudLayer.setVisible(false);
        else {
            showBars();
            sceneRenderer.invalidate();
        }
        sceneRenderer.camera.reset();
        alertBar.halted = false;
        alertBar.time = 0;
        alertBar.update(0, 0);
        commandBar.setVisible(false);
    }

    private void beginCaution() {
        if (session.barState == 2) hudLayer.setVisible(true);
        else if (session.barState != 1) {
            clearBar();
            sceneRenderer.invalidate();
        }
        sceneRenderer.camera.reset();
        alertBar.halted = false;
        alertBar.time = 2000;
        alertBar.update(0, 0);
        alertBar.halted = true;
        session.timeline.halted = false;
        CommandGroup lastKeyframe = session.currentGroup();
        if (lastKeyframe == null || !lastKeyframe.failed || !lastKeyframe.locked)
            commandBar.setVisible(true);
    }

    private void handleConfirm(boolean difficult) {
        TrickState usePlayer = player;
        int state = usePlayer.state;
        int row = usePlayer.trick;
        switch (state) {
            case 0:
            case 1:
            case 2: {
                int isTrivial = 0;
                if (row == 1) isTrivial = 1;
                if (isTrivial == 0 && (row < 2 || row > 5)) {
                    // A successful step stores the direction so the step repeats each tick while
                    // held.
                    if (session.tryStep(difficult)) pendingAction2 = difficult ? 1 : 2;
                    break;
                }
                // canOpenMenu allows one spin tap per press; onPause sets it again.
                if (canOpenMenu) {
                    canOpenMenu = false;
                    int newDir;
                    if (difficult) newDir = -1;
                    else newDir = 1;
                    if (usePlayer.canTap()) {
                        // A tap in the stored direction speeds the spin, and trick 1 uses a
                        // smaller factor than tricks 2 to 5. A tap the other way sets the trick
                        // timer to 1.
                        if (newDir == usePlayer.tapDirection) {
                            GameBoard board = ((GameStateManager) TrickState.shared.screen).board;
                            if (usePlayer.trick == 1) board.trigger(null, 0, 0, 18, -1);
                            else board.trigger(null, 0, 0, 19, -1);
                            if (usePlayer.trick == 1) {
                                usePlayer.spin = TrickState.scale(usePlayer.spin, 10, 700);
                                usePlayer.spinRate = TrickState.scale(usePlayer.spinRate, 10, 700);
                            }
                            else {
                                usePlayer.spin = TrickState.scale(usePlayer.spin, 15, 700);
                                usePlayer.spinRate = TrickState.scale(usePlayer.spinRate, 15, 700);
                            }
                            usePlayer.updateSpin();
                        }
                        else usePlayer.timer = 1;
                        usePlayer.lastTapTime = (int) System.currentTimeMillis();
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

    private void handleMove(int direction) {
        if (Group.sound.current != null) Group.sound.stop();
        TrickState usePlayer = player;
        int state = usePlayer.state;
        int row = usePlayer.trick;
        switch (state) {
            case 0:
            case 4:
                // Turning: in state 4 only direction 1 is taken. In state 0, pushing direction 1
                // while facing 1 performs action 1 unless trick 1 is running.
                if (direction != 1) {
                    if (state != 0) return;
                }
                else if (state == 0 && usePlayer.facing == 1) {
                    if (row != 1) {
                        usePlayer.perform(1);
                        return;
                    }
                }
                usePlayer.turn(direction);
                return;
            case 2:
                // In the air, direction queues action 5 or 4 for later.
                if (usePlayer.isAirborne()) {
                    if (1 == direction) {
                        player.queuedAction = 5;
                        return;
                    }
                    player.queuedAction = 4;
                    return;
                }
                // While hanging, only direction 1 facing 1 queues action 1; any other direction
                // does nothing.
                if (usePlayer.isHanging()) {
                    if (direction == 1 && usePlayer.facing == 1) {
                        usePlayer.queuedAction = 1;
                        return;
                    }
                    break;
                }
                if (direction == 1) {
                    player.perform(8);
                    return;
                }
                player.perform(7);
                break;
            default:
                break;
        }
    }

    private void showMenuPrompt(boolean active) {
        if (active) {
            showMessage(3, (BinaryValue) items.get(80), null);
            return;
        }
        clearMessage();
    }

    private void showEndPrompt(boolean reason) {
        int mode = player.message;
        if (reason) {
            BinaryValue message = null;
            switch (mode) {
                case 0:
                    message = (BinaryValue) items.get(76);
                    break;
                case 1:
                    message = (BinaryValue) items.get(77);
                    break;
                default:
                    break;
            }
            if (message != null) {
                showMessage(1, (BinaryValue) items.get(75), message);
                return;
            }
        }
        else clearMessage();
    }

    private void showMessage(int priority, BinaryValue label, BinaryValue text) {
        // A message of lower priority than the one showing is dropped; equal or higher replaces
        // it. -1 means nothing is showing.
        if (priority < pendingPriority) return;
        clearMessage();
        pendingPriority = priority;
        boolean useRight;
        // Priorities 0 and 1 use the right panel with two lines; 2 and 3 use the left panel with
        // one.
        if (priority != 1 && priority != 0) useRight = false;
        else useRight = true;
        int areaIndex;
        if (useRight) areaIndex = 79;
        else areaIndex = 78;
        subDialog = (RangeListenerSet) items.get(areaIndex);
        Container2 area;
        if (useRight) area = rightPanel;
        else area = leftPanel;
        int yPos;
        // Priority 0 sits at y 40; the others are bottom-aligned to y 291.
        if (priority == 0) yPos = 40;
        else yPos = 291 - area.height;
        area.setPosition((short) 0, (short) yPos);
        int textIndex;
        if (text != null) textIndex = 1;
        else textIndex = 0;
        ((Animator) ((Container2) area.getChild(textIndex)).getChild(1)).setText(new BinaryValue(label));
        if (useRight)
            ((Animator) ((Container2) area.getChild(0)).getChild(1)).setText(new BinaryValue(text));
        Group dialog = subDialog;
        // All keyframes restart from 0 so a replaced message replays its animation. onTick clears
        // it once it reaches 2100.
        for (int counter = 0; counter < dialog.children.size(); counter++) {
            Component entry = (Component) dialog.children.elementAt(counter);
            if (entry instanceof Keyframe) {
                ((Keyframe) entry).time = 0;
            }
        }
        subDialog.halted = false;
        subDialog.time = 0;
        subDialog.update(0, 0);
    }

    private void clearMessage() {
        if (subDialog != null) {
            // Applies the end-of-animation frame, then rewinds to 0 and halts, so the next
            // showMessage starts clean.
            subDialog.time = 2100;
            subDialog.update(0, 0);
            Group dialog = subDialog;
            dialog.time = 0;
            dialog.halted = true;
        }
        pendingPriority = -1;
    }
}
