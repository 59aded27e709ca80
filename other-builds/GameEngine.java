/*
 * Runs the top-level game widget. Building it with a nonzero mode sets up the engine, loads the
 * game resource tree, picks a language and queues a fixed series of screen codes. pushCommand
 * turns each code into a screen layer and records it on a byte stack, which popByte unwinds.
 * getSlot builds resource nodes on first use and caches them in nodes, expanding composite slots
 * into child lists that load at once or through the host's load queue. redirectKey tracks at most
 * one held key, maps it through keyMap and broadcasts press and release events to currentScene,
 * which swapScene replaces.
 */
import java.util.Vector;

public final class GameEngine extends MenuWidget {

    public byte language;
    public boolean locked;
    /**
     * Changed only through setPaused, which acts only when the value changes.
     */
    public boolean paused;
    /**
     * Decides what a new press does while another key is held: true only releases the held key,
     * false releases it and then delivers the new press.
     */
    public boolean canSwitch;
    public Group cache;
    public int seed;
    public ObjectNode creature;
    public Input input;
    /**
     * Zero builds only the widget state. Any other value also builds the engine, resources and
     * first screen, and turns on update and the menu call in setPaused.
     */
    public byte mode;
    /**
     * Resource nodes indexed by slot, filled lazily by getSlot and emptied by clearSlot and
     * clearResource; with 86 entries, slots run from 0 to 85.
     */
    public ObjectNode nodes[];
    public boolean initialized;
    /**
     * Widget that receives key broadcasts; it starts as this engine and is replaced by swapScene.
     */
    public Widget currentScene;
    public MenuButton activeAction;
    /**
     * Screen codes run in order by processNext, with queueIndex as the read position and
     * queueLength as the end; removeKey fills a freed tail place with 31.
     */
    public byte keyQueue[];
    /**
     * Last code passed to pushCommand, 31 until the first push.
     */
    public byte pendingCommand;
    public boolean flag;
    /**
     * Index of the top entry of stack, -1 when empty.
     */
    public int stackTop;
    /**
     * Maps a key code to its event value; 27 entries, so codes run from 0 to 26, and zero means
     * the code is sent unchanged.
     */
    public short keyMap[];
    public byte lastCode;
    public int queueIndex;
    /**
     * Code of the key held now, or 0 for none; setKeyMapping also clears it.
     */
    public int pendingKey;
    public WrappedText menuHandle;
    public int queueLength;
    public int holdTime;
    /**
     * History of pushed screen codes, up to 31 deep.
     */
    public byte stack[];
    public Skater engine;


    /**
     * Shared by both constructor paths: registers this as the host's main widget and first scene,
     * takes the display bounds and maps keys 23 and 24 to 6, which initKeyMap later changes to 26
     * in a nonzero mode.
     */
    private void initState() {
        this.keyMap = new short[27];
        this.language = 0;
        this.pendingKey = 0;
        this.canSwitch = true;
        this.lastCode = 0;
        this.cache = new Group(0);
        Skater.host.main = this;
        this.currentScene = this;
        short shorts[] = Skater.display.bounds;
        this.setBounds(shorts[0], shorts[1], shorts[2], shorts[3]);
        this.setKeyMapping(23, 6);
        this.setKeyMapping(24, 6);
    }

    /**
     * Pausing and resuming both first release any held key, so no press stays open across the
     * switch; on pause in a nonzero mode the active action, cast to MenuScreen, is also told to
     * prepare.
     */
    public final void setPaused(boolean pause) {
        if (this.paused != pause) {
            this.paused = pause;
            if (pause) {
                this.flushPending();
                if (this.mode != 0) {
                    MenuScreen m = (MenuScreen) this.activeAction;
                    if (m != null)
                        m.onPrepare();
                }
            } else {
                this.flushPending();
            }
        }
    }

    /**
     * Sends a release for the held key, which clears pendingKey inside redirectKey.
     */
    private void flushPending() {
        if (this.pendingKey != 0)
            this.redirectKey(this.pendingKey, true);
    }

    /**
     * Only a nonzero m runs the full setup below; mode 0 gets just initState.
     */
    public GameEngine(int m) {
        super(2);
        this.mode = (byte)m;
        if (m != 0) {
            this.initState();
            this.nodes = new ObjectNode[86];
            this.stack = new byte[31];
            this.keyQueue = new byte[Skater.queueCapacity];
            this.pendingCommand = 31;
            this.stackTop = -1;
            this.engine = new Skater(1);
            // The first script's calls run with Skater.scriptWarmup set, and the flag is cleared
            // afterwards; the event script does the same with eventWarmup.
            Skater.scriptWarmup = true;
            ScriptNode script = new ScriptNode(0);
            script.reset(); if (script.kind != 1) { script.tick(); } else { script.startTimer(); }script.readTree(0, null);
            script.dispatchDefault(0, null, null, 0, 0, 0);
            script.setActive(false);
            script.setLatched(false);
            script.update();
            script.commit();
            script.flush();
            script.refresh();
            script.applyToChild(0, null, null, 0, 0, 0, -1);
            Skater.scriptWarmup = false;
            Skater.eventWarmup = true;
            ScriptNode eventScript = new ScriptNode(1);
            eventScript.readFrom(0, null);
            eventScript.reset(); if (eventScript.kind != 1) { eventScript.tick(); } else { eventScript.startTimer(); }eventScript.handleEvent(null, null, 0, 0, 0, 0);
            eventScript.timer = 0;
            eventScript.setTargetActive(false);
            Skater.eventWarmup = false;
            Skater.extraWarmup = true;
            Skater.extraWarmup = false;
            this.locked = false;
            this.setKeyMapping(5, 25);
            this.initKeyMap();
            // The milliseconds are cast to int, so only the low 32 bits are kept as the host start
            // time.
            int now = (int) System.currentTimeMillis();
            Skater.host.startTime = now;
            for (int i = 0; i < this.nodes.length; i++) {
                this.nodes[i] = null;
            }

            // Root of all slot nodes, built from the game resource; getSlot creates each entry as
            // a child of it, and slot 2 is loaded at once here because setMenuOpen reads it.
            this.creature = new ObjectNode(new ByteString().append(Skater.loadResource("game").data));
            getSlot(2, false);

            this.input = new Input();
            new Timer();
            this.seed = Skater.device.readSeed();
            // g is the host's main widget, which initState set to this engine, so the language
            // test reads this object's own field.
            GameEngine g = (GameEngine) Skater.host.main;
            byte langKeys[] = new byte[5];
            for (int b = 0; b < 5; b++) {
                int kid;
                switch (b) { 
                case 0: 
                    kid = 7;
                    break;

                default:
                    kid = 3;
                    break;

                case 4: 
                    kid = 8;
                    break;

                case 2: 
                    kid = 4;
                    break;

                case 3: 
                    kid = 5;
                    break;

                case 1: 
                    kid = 3;
                    break;
                }
                langKeys[b] = (byte)kid;
            }
            // A language is chosen only while none is set. A reply of menu gives 2 and a code not
            // in the list gives 1; for example fr is found at index 6 and gives 3 + 6 / 3 = 5.
            if (g.language == 0) {
                String res = new String(Skater.device.readProperty(langKeys, langKeys.length));
                byte l;
                if (res.equals("menu")) {
                    l = 2;
                } else {
                    // each code takes three characters, so the index maps to a language number
                    String lc = res.toLowerCase();
                    String codes = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc";
                    int idx = codes.indexOf(lc);
                    if (idx == -1)
                        l = 1;
                    else
                        l = (byte)(3 + idx / 3);
                }
                g.language = l;
            }
            this.engine.setLanguage(g.language);
            // Code 29 comes first only while the intro has not been seen, then the fixed order 10,
            // 4, 5, 6, 24, 20, 0 follows; processNext starts at queueIndex 0.
            if (!this.engine.introSeen)
                this.keyQueue[this.queueLength++] = 29;
            this.keyQueue[this.queueLength++] = 10;
            this.keyQueue[this.queueLength++] = 4;
            this.keyQueue[this.queueLength++] = 5;
            this.keyQueue[this.queueLength++] = 6;
            this.keyQueue[this.queueLength++] = 24;
            this.keyQueue[this.queueLength++] = 20;
            this.keyQueue[this.queueLength++] = 0;
            this.processNext();

            Skater.host.main.frame.apply(58982);
            return;
        }
        this.initState();
    }

    /**
     * Does nothing in mode 0; otherwise writes the engine state only when it is marked dirty.
     */
    public final void update() {
        if (this.mode == 0) {
            return;
        }
        if (this.engine.dirty)
            this.engine.saveState();
    }

    public final void onTick(int dt, int seq) {}

    /**
     * Reads the code at queueIndex, advances it and opens that screen; callers must call it only
     * while queueIndex is below queueLength.
     */
    public final void processNext() {
        byte code = this.keyQueue[this.queueIndex++];
        this.pushCommand(code);
    }

    /**
     * Drops the top entry and returns the one below it, leaving stackTop just under that entry so
     * that a pushCommand of the result writes it back in the same place. Example: stack 4, 5, 6
     * with stackTop 2 gives stackTop 0 and returns 5, and pushCommand(5) then sets stackTop to 1.
     */
    public final byte popByte() {
        this.stackTop -= 2;
        byte result = this.stack[this.stackTop+1];
        return result;
    }

    /**
     * Replaces the current screen: layer 0 is removed when an action is active, the code picks the
     * screen to build, then the code is pushed on the stack and the screen is set up and added as
     * a layer.
     */
    public final void pushCommand(byte cmd) {
        MenuScreen m;
        this.pendingCommand = cmd;
        if (this.activeAction != null)
            Skater.removeLayer(0);
        switch (cmd) {
        default:
            m = null;
            break;
        // Codes 0 to 3 open the game screen, and 1 to 3 first set game types 0, 2 and 1. Codes 0
        // and 7 also empty the history, so the code pushed after the switch becomes its only
        // entry.
        case 0: // '\0'
            this.stackTop = -1;
            m = new GameScreen2(this);
            break;
        case 1: // '\001'
            this.engine.setGameType(0);
            m = new GameScreen2(this);
            break;
        case 2: // '\002'
            this.engine.setGameType(2);
            m = new GameScreen2(this);
            break;
        case 3: // '\003'
            this.engine.setGameType(1);
            m = new GameScreen2(this);
            break;
        case 4: // '\004'
            // Each MenuScreen's third argument is one of the composite slot numbers that getSlot
            // builds; codes 4 and 5 also clear or set input.
            m = new MenuScreen(this, cmd, 55, 3000, false, 0);
            this.input.clear();
            break;
        case 5: // '\005'
            m = new MenuScreen(this, cmd, 52, 3000, false, 0);
            this.input.setKey(4, false);
            break;
        case 6: // '\006'
            m = new MenuScreen(this, cmd, 53, 5);
            break;
        case 8: // '\b'
            m = new MenuScreen(this, cmd, 74, 10);
            break;
        case 19: // '\023'
            m = new MenuScreen(this, cmd, 56, 8);
            break;
        case 20: // '\024'
            m = new MenuScreen(this, cmd, 82, 10);
            break;
        case 12: // '\f'
            m = new MenuScreen(this, cmd, 85, 10);
            break;
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 30: // '\036'
            m = new MenuScreen(this, cmd, 75, 10);
            break;
        case 16: // '\020'
            m = new MenuScreen(this, cmd, 76, 6);
            break;
        case 17: // '\021'
            m = new MenuScreen(this, cmd, 77, 4);
            break;
        case 7: // '\007'
            this.engine.resetProgress();
            this.stackTop = -1;
            m = new MenuScreen(this, cmd, 73, 10);
            break;
        case 27: // '\033'
        case 28: // '\034'
            m = new MenuScreen(this, cmd, 83, 2);
            break;
        case 29: // '\035'
            m = new MenuScreen(this, (byte) 29, 58, 7);
            break;
        case 21: // '\025'
            m = new MenuScreen(this, cmd, 84, 1);
            break;
        case 22: // '\026'
            m = new MenuScreen(this, cmd, 79, 10);
            break;
        case 23: // '\027'
            m = new MenuScreen(this, cmd, 80, 10);
            break;
        case 18: // '\022'
            m = new MenuScreen(this, cmd, 78, 3);
            break;
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
            m = new MenuScreen(this, cmd, 81, 9);
            break;
        }
        // The code is recorded after the switch, so for codes 0 and 7 stackTop goes from -1 to 0.
        this.stackTop++;
        this.stack[this.stackTop] = cmd;
        m.setup(this);
        Skater.addLayer((byte) 2, m, -2);
        return;
    }

    /**
     * Releases the cached node when it is loaded or in any state other than 6 and 0, then empties
     * the slot so the next getSlot rebuilds it; clearSlot does the same.
     */
    public final void clearResource(int id) {
        ObjectNode entry = this.nodes[id];
        if (entry != null) {
            if (entry.isLoaded() || entry.state != 6 && entry.state != 0)
                entry.release();
            this.nodes[id] = null;
        }
    }

    /**
     * buildTree4 to buildTree9 pad their child list with 87 and pass it on, so every composite is
     * built by buildTree10.
     */
    private ObjectNode buildTree4(int slot, boolean b, int c0, int c1) {
        return buildTree5(slot, b, c0, c1, 87);
    }

    private ObjectNode buildTree5(int slot, boolean b, int c0, int c1, int c2) {
        return buildTree6(slot, b, c0, c1, c2, 87);
    }

    private ObjectNode buildTree6(int slot, boolean b, int c0, int c1, int c2, int c3) {
        return buildTree7(slot, b, c0, c1, c2, c3, 87);
    }

    private ObjectNode buildTree7(int slot, boolean b, int c0, int c1, int c2, int c3, int c4) {
        return buildTree9(slot, b, c0, c1, c2, c3, c4, 87, 87);
    }

    private ObjectNode buildTree9(int slot, boolean b, int c0, int c1, int c2, int c3, int c4, int c5, int c6) {
        return buildTree10(slot, b, c0, c1, c2, c3, c4, c5, c6, 87);
    }

    /**
     * Counts children up to the first 87 (at most 8), creates the node for slot under the root,
     * and fills its children through getSlot with the same b. Each child is therefore cached and
     * loaded or queued before the parent returns. Example: slot 55 with 5 and 54 gets two
     * children, and 54 in turn gets child 0.
     */
    private ObjectNode buildTree10(int slot, boolean b, int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7) {
        int desired[] = {
            c0, c1, c2, c3, c4, c5, c6, c7
        };
        // 87 ends the list of child slots
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if (desired[i] == 87)
                break;
            count++;
        }

        ObjectNode entry = this.creature.createChild(slot);
        entry.childCount = count;
        entry.children = new ObjectNode[entry.childCount];
        for (int i = 0; i < count; i++) {
            ObjectNode child = this.getSlot(desired[i], b);
            entry.children[i] = child;
        }
        return entry;
    }

    public final void clearSlot(int slot) {
        ObjectNode entry = this.nodes[slot];
        if (entry != null) {
            if (entry.isLoaded() || entry.state != 6 && entry.state != 0)
                entry.release();
            this.nodes[slot] = null;
        }
    }

    /**
     * Returns the cached node for slot, creating it on first use, then starts its load unless it
     * is already loaded or in state 6 or 0. When b is true the node goes to the host load queue
     * instead of loading now, and composite slots pass b on to their children.
     */
    public final ObjectNode getSlot(int slot, boolean b) {
        ObjectNode entry = this.nodes[slot];
        if (entry == null) {
            switch (slot) {
            default:
                break;

            // Plain slots 2 to 44 map one to one onto children of the root.
            case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
            case 10: case 11: case 12: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 20: case 21: case 22: case 23:
            case 24: case 25: case 26: case 27: case 28: case 29: case 30:
            case 31: case 32: case 33: case 34: case 35: case 36: case 37:
            case 38: case 39: case 40: case 41: case 42: case 43: case 44:
                entry = this.creature.createChild(slot);
                break;

            case 55: // '7'
                entry = this.buildTree4(55, b, 5, 54);
                break;

            // Slots 0 and 1 add a theme offset: theme 4 gives 88, so slot 1 becomes child 89, and
            // themes without a case use 86.
            case 0: // '\0'
            case 1: // '\001'
                ObjectNode root = this.creature;
                int child;
                switch (this.engine.theme) { 
                default:
                    child = 86;
                    break;

                case 5: // '\005'
                    child = 90;
                    break;

                case 4: // '\004'
                    child = 88;
                    break;

                case 8: // '\b'
                    child = 92;
                    break;

                case 7: // '\007'
                    child = 0;
                    break;
                }
                entry = root.createChild(slot - 0 + child);
                break;

            case 53: // '5'
                entry = this.buildTree10(53, b, 48, 3, 5, 43, 42, 1, 54, 44);
                break;

            case 54: // '6'
                entry = this.buildTree4(54, b, 0, 87);
                break;

            case 48: // '0'
                entry = this.buildTree5(48, b, 45, 46, 47);
                break;

            // Slots 45, 46 and 47 each take one child chosen by the engine's top, middle and
            // bottom style, counting from 24, 30 and 36; initDefaults clears them so that a
            // changed style is picked up.
            case 45: // '-'
                entry = this.buildTree4(45, b, 24 + this.engine.topStyle, 87);
                break;

            case 46: // '.'
                entry = this.buildTree4(46, b, 30 + this.engine.middleStyle, 87);
                break;

            case 47: // '/'
                entry = this.buildTree5(47, b, 36 + this.engine.bottomStyle, 87, 87);
                break;

            case 52: // '4'
                entry = this.buildTree4(52, b, 54, 5);
                break;

            case 56: // '8'
                entry = this.buildTree6(56, b, 3, 4, 54, 5);
                break;

            case 58: // ':'
                entry = this.buildTree5(58, b, 3, 4, 5);
                break;

            case 57: // '9'
                entry = this.buildTree7(57, b, 3, 5, 4, 1, 42);
                break;

            // Slots 49 to 51, like 59 to 72 below, always load their children at once, whatever b
            // is.
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
                entry = this.buildTree4(slot, false, 44, 87);
                break;

            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
            case 76: // 'L'
            case 77: // 'M'
            case 78: // 'N'
            case 79: // 'O'
            case 80: // 'P'
            case 81: // 'Q'
            case 82: // 'R'
            case 84: // 'T'
            case 85: // 'U'
                entry = this.buildTree7(slot - 73 + 73, b, 3, 4, 5, 54, 1);
                break;

            case 83: // 'S'
                entry = this.buildTree9(83, b, 3, 4, 5, 54, 1, 43, 48);
                break;

            // These slots get children 6, 49 and one more: 51 for 61 and 65 to 72, and 50 for 59,
            // 60 and 62.
            case 59: // ';'
            case 60: // '<'
            case 61: // '='
            case 62: // '>'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
                int idx;
                switch (slot) { 
                default:
                    idx = 87;
                    break;

                case 61: // '='
                case 64: // '@'
                case 65: // 'A'
                case 66: // 'B'
                case 67: // 'C'
                case 68: // 'D'
                case 69: // 'E'
                case 70: // 'F'
                case 71: // 'G'
                case 72: // 'H'
                    idx = 51;
                    break;

                case 59: // ';'
                case 60: // '<'
                case 62: // '>'
                case 63: // '?'
                    idx = 50;
                    break;
                }
                entry = this.buildTree5(slot, false, 6, 49, idx);
                break;

            // Slots 63 and 64 add 44 before 49 and end with 50 for 63 and 51 for 64.
            case 63: // '?'
            case 64: // '@'
                int tail;
                switch (slot) { 
                default:
                    tail = 87;
                    break;

                case 61: // '='
                case 64: // '@'
                case 65: // 'A'
                case 66: // 'B'
                case 67: // 'C'
                case 68: // 'D'
                case 69: // 'E'
                case 70: // 'F'
                case 71: // 'G'
                case 72: // 'H'
                    tail = 51;
                    break;

                case 59: // ';'
                case 60: // '<'
                case 62: // '>'
                case 63: // '?'
                    tail = 50;
                    break;
                }
                entry = this.buildTree6(slot, false, 6, 44, 49, tail);
                break;
            }
            // The node is cached before its load starts, so a later call returns the same node.
            this.nodes[slot] = entry;
        }
        if (!entry.isLoaded()) {
            // Nodes in state 6 or 0 are left as they are; any other unloaded node starts again
            // with state 1, after a garbage collection request.
            boolean busy = entry.state == 6 || entry.state == 0;
            if (!busy) {
                Runtime.getRuntime().gc();
                // either queue the load or load right away
                if (b) {
                    Vector queue = Skater.host.loadQueue;
                    entry.state = 1;
                    queue.addElement(entry);
                } else {
                    entry.state = 1;
                    entry.load();
                }
            }
        }
        return entry;
    }

    /**
     * Does nothing before the root exists; otherwise it takes the first object of slot 2, loading
     * it if needed, as the menu text and attaches it to this engine or detaches it.
     */
    public final void setMenuOpen(boolean open) {
        if (this.creature == null)
            return;
        this.menuHandle = (WrappedText) this.getSlot(2, false).getObject(0);
        if (open)
            this.menuHandle.setOwner(this);
        else
            this.menuHandle.setOwner((MenuWidget) null);
    }

    /**
     * Drops composite slot 48 and its style-based children 45, 46 and 47 so that the next getSlot
     * rebuilds them from the current styles.
     */
    public final void initDefaults() {
        this.clearSlot(48);
        this.clearSlot(45);
        this.clearSlot(46);
        this.clearSlot(47);
    }

    /**
     * key must be 0 to 26. Changing a mapping also forgets the held key without sending its
     * release.
     */
    public final void setKeyMapping(int key, int c) {
        this.pendingKey = 0;
        this.keyMap[key] = (short)c;
    }

    /**
     * Makes the top-level widget of w the current scene and passes Skater the change in nesting
     * depth, counting each widget and all its parents. Example: a new scene of depth 3 replacing
     * one of depth 1 passes 2.
     */
    public final void swapScene(Widget w) {
        w = w.getTopLevel();
        Widget old = this.currentScene;
        this.currentScene = w;
        int depth = 0;
        Widget node = w;
        do {
            depth++;
        } while ((node = node.parentWidget) != null);
        int newDepth = depth;
        int oldDepth = 0;
        node = old;
        do {
            oldDepth++;
        } while ((node = node.parentWidget) != null);
        Skater.switchWidgets(old, w, newDepth - oldDepth);
    }

    /**
     * Runs once, guarded by initialized; among other mappings it moves keys 23 and 24 from 6 to
     * 26.
     */
    public final void initKeyMap() {
        if (!this.initialized) {
            this.setKeyMapping(12, 25);
            this.setKeyMapping(9, 1);
            this.setKeyMapping(11, 3);
            this.setKeyMapping(13, 4);
            this.setKeyMapping(15, 2);
            this.setKeyMapping(23, 26);
            this.setKeyMapping(24, 26);
            this.setKeyMapping(6, 26);
            this.initialized = true;
        }
    }

    /**
     * Removes the first copy of code, shifts later codes one place left, shrinks queueLength and
     * writes 31 into the freed last place; later copies stay, and queueIndex is not changed.
     * Example: 10, 4, 5 without 4 becomes 10, 5, 31 with length 2.
     */
    public final void removeKey(byte code) {
        int l = this.queueLength;
        boolean found = false;
        for (int i = 0; i < l; i++) {
            if (found)
                this.keyQueue[i - 1] = this.keyQueue[i];
            else
            if (this.keyQueue[i] == code) {
                found = true;
                this.queueLength--;
            }
        }

        if (found)
            this.keyQueue[l - 1] = 31;
    }

    /**
     * flag true is a release: it sends -122 only for the held key, and a release of any other key
     * instead releases the held one when canSwitch is set. flag false is a press: with no key held
     * it records the key and sends -121 and -120. With a key held it first releases that key and,
     * only when canSwitch is false, repeats the press, which then finds no key held.
     */
    public final void redirectKey(int code, boolean flag) {
        int mapped = code;
        // A zero entry means no mapping, so the raw code is broadcast.
        if (this.keyMap[code] != 0)
            mapped = this.keyMap[code];
        int held = this.pendingKey;
        Widget w = this.currentScene;
        if (flag) {
            if (held == code) {
                this.pendingKey = 0;
                w.broadcast(w, -122, mapped);
            } else if (held != 0 && this.canSwitch)
                this.redirectKey(held, true);
        } else if (held != 0) {
            this.redirectKey(held, true);
            if (!this.canSwitch)
                this.redirectKey(code, false);
        } else {
            this.pendingKey = code;
            // holdTime restarts at the largest int on each press.
            this.holdTime = 0x7fffffff;
            w.broadcast(w, -121, mapped);
            // The -121 handler may switch scenes, so -120 goes only to a scene that is still
            // current.
            if (this.currentScene == w)
                w.broadcast(w, -120, mapped);
        }
    }
}
