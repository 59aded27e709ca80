import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Drives the game's screens: keeps a stack of visited states, a queue of startup commands, and a
 * cache of resource entries indexed 0 to 59.
 */
public final class GameStateManager extends Screen
{

    /**
     * Each call consumes one queued state; queueLength is not checked here, so callers must not
     * run past the queued entries.
     */
    public final void runNextCommand()
    {
        setState(commandQueue[scriptPos++]);
    }

    public GameStateManager()
    {
        stack = new byte[24];
        commandQueue = new byte[TrickState.tickBase];
        state2 = 24;
        stackTop = -1;
        progress = new GameBoard();
        paused2 = false;
        mapKey(5, 24);
        initDefaults();

        int i = (int)System.currentTimeMillis();
        TrickState.shared.seed = i;
        for(int k = 0; k < cachedObjects.length; k++)
            cachedObjects[k] = null;

        // resources must exist before the loadObject call below, because every cache miss reads
        // from it.
        resources = new LevelLoader(new BinaryValue().append(TrickState.encodeString("game").data));

        loadObject(2, false);

        sounds = new ItemSlots();
        new Bootstrap();
        moreGamesMode = TrickState.midlet.getMoreGamesMode();
        Screen screen = (GameStateManager)TrickState.shared.screen;
        // A state of 0 means no language has been chosen yet.
        if(screen.state == 0)
        {
            byte languageCodes[] = {
                7, 3, 4, 5, 8
            };
            TrickState.midlet.decodeLanguages(languageCodes, 5);
            int code = 0;
            // the language comes from the Force-Locale property, or from a menu when it is missing or "auto"
            String s = ((MIDlet)TrickState.midlet).getAppProperty("Force-Locale");
            if(s != null && !s.equals("auto"))
            {
                // "auto-xx" keeps the two characters after the prefix, so "auto-fr" becomes "fr";
                // a value shorter than seven characters makes substring throw.
                if(s.startsWith("auto-"))
                    s = s.substring(5, 7);
            } else
            {
                s = "menu";
            }
            String tag = new String(s);
            if(tag.equals("menu"))
            {
                code = 2;
            } else
            {
                String lower = tag.toLowerCase();
                // Each tag takes three characters, so the code is 3 plus the tag's position: "en"
                // gives 3, "es" 4, "fr" 5, "de" 7 and "it" 8, the same codes as languageCodes and
                // the switch below.
                int index = (new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc")).indexOf(lower);
                if(index == -1)
                {
                    // Code 1 marks an unrecognised tag; code 2 marks the menu choice.
                    code = 1;
                } else
                {
                    code = 3 + index / 3;
                }
            }
            screen.state = (byte)code;
        }
        byte language = screen.state;
        // Only codes 3, 4, 5, 7 and 8 become the board speed; any other code falls back to speed 3
        // and leaves the board uninitialised.
        switch(language)
        {
        default:
            progress.speed = 3;
            progress.initialized = false;
            break;

        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
            progress.speed = language;
            progress.initialized = true;
            break;
        }
        // With no usable language, state 22 is queued so that it runs before the fixed sequence.
        if(!progress.initialized)
            commandQueue[queueLength++] = 22;
        // These states run in this order, one per runNextCommand; commandQueue must hold up to
        // seven entries.
        commandQueue[queueLength++] = 6;
        commandQueue[queueLength++] = 1;
        commandQueue[queueLength++] = 2;
        commandQueue[queueLength++] = 3;
        commandQueue[queueLength++] = 16;
        commandQueue[queueLength++] = 0;
        runNextCommand();
        TrickState.shared.screen.bgm.setScale(56033);
    }

    /**
     * Drops the top entry and returns the one below it, leaving stackTop one slot under that
     * entry. A following setState with the result pushes it back into the same slot. Example: with
     * three entries and stackTop 2, stackTop becomes 0 and stack[1] is returned.
     */
    public final byte popState()
    {
        stackTop -= 2;
        return stack[stackTop + 1];
    }

    /**
     * Writes the progress record unless the current state is 6. Fields are written in a fixed
     * order, and any reader of the record must consume them in exactly that order.
     */
    public final void onStart()
    {
        if(state2 == 6)
            return;
        // write the progress record
        RecordStream rs = new RecordStream(progress.scratch, (byte)1);
        rs.writeInt(TrickState.seed);
        byte filledBit;
        byte runningBit;
        TrickState engine;
        int i;
        int bit;
        if(progress.running)
            runningBit = 1;
        else
            runningBit = 0;
        rs.scratch[0] = runningBit;
        rs.write(rs.scratch, 1);
        rs.scratch[0] = (byte)progress.state;
        rs.write(rs.scratch, 1);
        engine = progress.engine;
        rs.writeInt(engine.totalBonus);
        rs.writeInt(engine.totalScore);
        // The cast keeps only the low 16 bits, so a best score above 32767 is stored wrapped.
        rs.writeShort((short)engine.bestScore);
        rs.writeInt(engine.bestSpeed);
        i = 0;
        do
        {
            if(i >= 10)
                break;
            rs.writeShort(engine.buffer[i]);
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= 24)
                break;
            if(progress.cells[i].looping)
                filledBit = 1;
            else
                filledBit = 0;
            rs.scratch[0] = filledBit;
            rs.write(rs.scratch, 1);
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= 10)
                break;
            rs.scratch[0] = (byte)progress.stack[i];
            rs.write(rs.scratch, 1);
            i++;
        } while(true);
        // An empty stack is stored as byte -1; the byte casts here wrap any value outside
        // -128..127.
        rs.scratch[0] = (byte)progress.stackTop;
        rs.write(rs.scratch, 1);
        if(progress.isDone)
            bit = 1;
        else
            bit = 0;
        rs.scratch[0] = (byte)bit;
        rs.write(rs.scratch, 1);
        rs.scratch[0] = (byte)progress.row;
        rs.write(rs.scratch, 1);
        // A selectedColumn of -1, meaning nothing is selected, is stored as byte -1.
        rs.scratch[0] = (byte)progress.selectedColumn;
        rs.write(rs.scratch, 1);
        rs.scratch[0] = (byte)progress.pendingCount;
        rs.write(rs.scratch, 1);
        i = 0;
        do
        {
            if(i >= 6)
                break;
            if(progress.buttons[i].dirty)
                bit = 1;
            else
                bit = 0;
            rs.scratch[0] = (byte)bit;
            rs.write(rs.scratch, 1);
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= 6)
                break;
            if(progress.buttons[i].locked)
                bit = 1;
            else
                bit = 0;
            rs.scratch[0] = (byte)bit;
            rs.write(rs.scratch, 1);
            i++;
        } while(true);
        if(TrickState.getVibrationHelper().enabled)
            bit = 1;
        else
            bit = 0;
        rs.scratch[0] = (byte)bit;
        rs.write(rs.scratch, 1);
        if(progress.hintsOn)
            bit = 1;
        else
            bit = 0;
        rs.scratch[0] = (byte)bit;
        rs.write(rs.scratch, 1);
        rs.scratch[0] = (byte)progress.counter;
        rs.write(rs.scratch, 1);
        rs.close();
    }

    public final void onStop()
    {
        MenuScreen current = (MenuScreen)renderer;
        if(current != null)
            current.onResume();
    }

    /**
     * Does nothing until resources is set. Passing false detaches the dialog by attaching it to
     * null.
     */
    public final void showDialog(boolean show)
    {
        Widget item;
        boolean loaded;
        if(resources != null)
            loaded = true;
        else
            loaded = false;
        if(loaded == false)
            return;
        item = (Widget)loadObject(2, false).valueAt(0);
        dialog = item;
        if(show) {
            item.setParent(this);
        } else {
            item.setParent((Container2)null);
        }
    }

    /**
     * Each shorter group form pads the unused child slots with 61, the end marker.
     */
    private ValueReader loadObjectGroup3(int id, boolean deferred, int child0, int child1, int child2)
    {
        return loadObjectGroup4(id, deferred, child0, child1, child2, 61);
    }

    private ValueReader loadObjectGroup4(int id, boolean deferred, int child0, int child1, int child2, int child3)
    {
        return loadObjectGroup5(id, deferred, child0, child1, child2, child3, 61);
    }

    private ValueReader loadObjectGroup5(int id, boolean deferred, int child0, int child1, int child2, int child3, int child4)
    {
        return loadObjectGroup7(id, deferred, child0, child1, child2, child3, child4, 61, 61);
    }

    private ValueReader loadObjectGroup7(int id, boolean deferred, int child0, int child1, int child2, int child3, int child4, int child5, int child6)
    {
        return loadObjectGroup8(id, deferred, child0, child1, child2, child3, child4, child5, child6, 61);
    }

    /**
     * Builds entry id with up to eight children, stopping at the first 61; any ids after that
     * marker are ignored. Children are loaded with the same deferred flag and are cached in their
     * own slots.
     */
    private ValueReader loadObjectGroup8(int id, boolean deferred, int child0, int child1, int child2, int child3, int child4, int child5, int child6, 
            int child7)
    {
        int count = 0;
        int children[] = new int[8];
        children[0] = child0;
        children[1] = child1;
        children[2] = child2;
        children[3] = child3;
        children[4] = child4;
        children[5] = child5;
        children[6] = child6;
        children[7] = child7;
        // 61 ends the list of children
        for(int j = 0; j < 8 && children[j] != 61; j++)
            count++;

        ValueReader entry = resources.newEntry(id);
        entry.childCount = count;
        entry.children = new ValueReader[entry.childCount];
        for(int k = 0; k < count; k++)
        {
            ValueReader child = loadObject(children[k], deferred);
            entry.children[k] = child;
        }

        return entry;
    }

    /**
     * Returns the cached entry for id i, which must lie in 0..59, creating it on first use. An
     * entry still loading is returned as it is.
     */
    public final ValueReader loadObject(int i, boolean deferred)
    {
        ValueReader entry = cachedObjects[i];
        if(entry == null)
        {
            switch(i)
            {
            default:
                break;

            case 0:
            case 1:
            {
                LevelLoader loader = resources;
                // Slots 0 and 1 read a speed-dependent loader id. The cache slot stays 0 or 1, so
                // after a speed change the old entry is returned until it is unloaded.
                int offset = 60;
                switch(progress.speed)
                {
                default:
                    break;

                case 8:
                    offset = 66;
                    break;

                case 5:
                    offset = 64;
                    break;

                case 4:
                    offset = 62;
                    break;

                case 7:
                    offset = 0;
                    break;
                }
                // For example, i = 1 at speed 5 reads loader id 65.
                int j = i - 0 + offset;
                entry = loader.newEntry(j);
                break;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                entry = resources.newEntry(i);
                break;

            case 24:
                entry = resources.newEntry(i);
                break;

            case 25:
                entry = resources.newEntry(i);
                break;

            case 26:
                entry = resources.newEntry(i);
                break;

            case 27:
                entry = loadObjectGroup3(27, deferred, 24, 25, 26);
                break;

            case 28:
            case 29:
            case 30:
                // These groups always load immediately, whatever the deferred flag says.
                entry = loadObjectGroup3(i, false, 23, 61, 61);
                break;

            case 31:
                entry = loadObjectGroup3(31, deferred, 33, 5, 61);
                break;

            case 32:
                entry = loadObjectGroup8(32, deferred, 27, 3, 5, 22, 21, 1, 33, 23);
                break;

            case 33:
                entry = loadObjectGroup3(33, deferred, 0, 61, 61);
                break;

            case 34:
                entry = loadObjectGroup3(34, deferred, 5, 33, 61);
                break;

            case 35:
                entry = loadObjectGroup4(35, deferred, 3, 4, 33, 5);
                break;

            case 36:
                entry = loadObjectGroup5(36, deferred, 3, 5, 4, 1, 21);
                break;

            case 37:
                entry = loadObjectGroup3(37, deferred, 3, 4, 5);
                break;

            case 38:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            {
                // Within this block, 38 gets a third child 29 and 41 to 48 get 30.
                int last;
                switch(i)
                {
                default:
                    last = 61;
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
                    last = 30;
                    break;

                case 38:
                case 39:
                    last = 29;
                    break;
                }
                entry = loadObjectGroup3(i, false, 6, 28, last);
                break;
            }

            case 39:
            case 40:
            {
                // Within this block, 39 gets a last child 29 and 40 gets 30.
                int last;
                switch(i)
                {
                default:
                    last = 61;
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
                    last = 30;
                    break;

                case 38:
                case 39:
                    last = 29;
                    break;
                }
                entry = loadObjectGroup4(i, false, 6, 23, 28, last);
                break;
            }

            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 58:
            case 59:
                int id = i - 49 + 49;
                entry = loadObjectGroup5(id, deferred, 3, 4, 5, 33, 1);
                break;

            case 57:
                entry = loadObjectGroup7(57, deferred, 3, 4, 5, 33, 1, 22, 27);
                break;
            }
            cachedObjects[i] = entry;
        }
        if(!entry.isDone())
        {
            boolean pending;
            // States 0 and 6 mean the entry is not queued; any other state means a load is already
            // pending, so it is not queued twice.
            if(entry.state != 6 && entry.state != 0)
                pending = true;
            else
                pending = false;
            // only entries that are not already queued get loaded, in the background when deferred
            if(!pending)
            {
                // Runs garbage collection before a new load allocates memory.
                Runtime.getRuntime().gc();
                if(deferred)
                {
                    Vector vector = TrickState.shared.loadQueue;
                    // State 1 marks the entry as pending before it is queued or loaded, so later
                    // calls skip it.
                    entry.state = 1;
                    vector.addElement(entry);
                } else
                {
                    entry.state = 1;
                    entry.load();
                }
            }
        }
        return entry;
    }

    /**
     * Releases a finished entry's values, or removes a pending entry from the background queue.
     * The cache slot is cleared either way. Children of a group stay cached in their own slots.
     */
    public final void unloadObject(int i)
    {
        ValueReader entry = cachedObjects[i];
        if(entry != null)
        {
            if(entry.isDone() || entry.state != 6 && entry.state != 0)
                if(entry.state == 6 || entry.state == 0)
                {
                    entry.values = null;
                    entry.state = 0;
                } else
                {
                    TrickState.shared.loadQueue.removeElement(entry);
                    entry.state = 0;
                }
            cachedObjects[i] = null;
        }
    }

    /**
     * Only the first call applies these mappings.
     */
    public final void initDefaults()
    {
        if(!initialized)
        {
            mapKey(12, 24);
            mapKey(9, 1);
            mapKey(11, 3);
            mapKey(13, 4);
            mapKey(15, 2);
            mapKey(6, 23);
            initialized = true;
        }
    }

    /**
     * Records the state, discards the previous screen, builds the screen for newState and pushes
     * the state. At most 24 states fit between the stack resets done by states 0 and 4.
     */
    public final void setState(byte newState)
    {
        state2 = newState;
        if(renderer != null)
            TrickState.popFocus(0);
        MenuScreen screen;
        switch(newState)
        {
        default:
            screen = null;
            break;

        case 12:
            screen = new OptionsItem(this, newState, 51);
            break;

        case 15:
            screen = new TimedState(this, newState, 35);
            break;

        case 13:
            screen = new SelectionItem(this, newState, 52);
            break;

        case 2:
            screen = new VolumeRamp(this, newState, 31, 3000, false);
            sounds.play(4, false);
            break;

        case 18:
            screen = new LevelScreen(this, newState, 54);
            break;

        case 8:
            screen = new LevelScreen(this, newState, 59);
            break;

        case 22:
            screen = new LevelItem(this, (byte)22, 37);
            break;

        case 14:
            screen = new VersionBuilder(this, newState, 53);
            break;

        case 1:
        {
            // The menu music entries 18 and 19 are loaded in the background and handed to the
            // player before they finish.
            screen = new VolumeRamp(this, newState, 34, 3000, false);
            sounds.secondary = ((GameStateManager)TrickState.shared.screen).loadObject(18, true);
            sounds.primary = ((GameStateManager)TrickState.shared.screen).loadObject(19, true);
            TrickState.shared.screen.bgm.addChild(sounds);
            break;
        }

        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 23:
            screen = new LevelScreen(this, newState, 50);
            break;

        case 19:
            screen = new LevelScreen(this, newState, 55);
            break;

        case 3:
            screen = new Stage(this, newState, 32);
            break;

        case 20:
        case 21:
            screen = new ResultScreen(this, newState, 57);
            break;

        case 0:
            // States 0 and 4 clear the stack, so they end up as its only entry.
            stackTop = -1;
            screen = new BattleScreen(this);
            break;

        case 4:
            progress.commitSelection();
            stackTop = -1;
            screen = new LevelScreen(this, newState, 49);
            break;

        case 16:
            screen = new LevelScreen(this, newState, 56);
            break;

        case 17:
            screen = new MenuScreen(this, newState, 58);
            break;
        }
        stackTop++;
        stack[stackTop] = newState;
        screen.enter(this);
        TrickState.pushFocus((byte)2, screen, -2);
    }

    public GameBoard progress;
    public int moreGamesMode;
    public ValueReader cachedObjects[] = new ValueReader[60];
    public byte stack[];
    public boolean initialized;
    public LevelLoader resources;
    public byte state2;
    public int stackTop;
    public ItemSlots sounds;
    public Widget dialog;
    public byte commandQueue[];
    public int scriptPos;
    public int queueLength;
    public boolean paused2;

}
