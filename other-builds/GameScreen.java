/*
 * Runs one game session: it loads sprites from one root resource into a cache, builds composite
 * sprites from child lists, runs screens through a startup queue and a history stack, switches
 * remapped sub-states on its owner widget and writes the save record. The constructor makes itself
 * the current screen, reads the root resource, picks the language, fills commandQueue and runs its
 * first entry. Later code advances with runNextCommand or pushCommand, each scheduling a new
 * PlayScreen or CommandTask. loadSprite, releaseSprite and freeSprite use spriteCache, which only
 * a nonzero mode allocates.
 */
import java.util.Vector;

public final class GameScreen extends BaseView
{
	/**
	 * Returns the cached sprite for id, which must be 0–85 because spriteCache holds SPRITE_COUNT
	 * entries; on a miss it builds the sprite from rootSprite and stores it. Ids 2–44 are plain
	 * root children, and ids from 45 up are composites whose children are loaded recursively
	 * through this method, so they are cached too.
	 */
	public final DataReader loadSprite (int id, boolean retain)
	{
		DataReader sprite = spriteCache[id];
		if (sprite == null)
		{
			switch (id)
			{
				case 1:
				case 0:
				{
					// Pick the language variant of the root clip.
					sprite = rootSprite;
					int index = id - 0;
					// Language code 7 uses the id itself, codes 3 and unknown codes add 86, 4 adds
					// 88, 5 adds 90 and 8 adds 92; id 1 with code 5 selects child 91.
					switch(game.languageCode){
						case 7: {
							index += 0;
							break;
						}
						case 3: {
							index += 86;
							break;
						}
						case 4: {
							index += 88;
							break;
						}
						case 5: {
							index += 90;
							break;
						}
						case 8: {
							index += 92;
							break;
						}
						default: {
							index += 86;
							break;
						}
					}
					sprite = sprite.getChild(index);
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
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				{
					sprite = rootSprite.getChild(id);
					break;
				}
				case 45:
				{
					// The child follows game.slotA, so slotA 2 loads child 26; the 87 ends the
					// list after that single child, and the next two cases work the same way for
					// slotB and slotC.
					sprite = loadSpriteTree(45, retain, 24 + game.slotA, 87);
					break;
				}
				case 46:
				{
					sprite = loadSpriteTree(46, retain, 30 + game.slotB, 87);
					break;
				}
				case 47:
				{
					sprite = loadSpriteTree(47, retain, 36 + game.slotC, 87);
					break;
				}
				case 48:
				{
					// Composite 48 holds 45, 46 and 47, so loading it also loads the three slot
					// sprites.
					sprite = loadSpriteTree(48, retain, 45, 46, 47);
					break;
				}
				case 49:
				case 50:
				case 51:
				{
					// These ids always load their children unretained, whatever retain the caller
					// passes.
					sprite = loadSpriteTree(id, false, 44, 87);
					break;
				}
				case 52:
				{
					sprite = loadSpriteTree(52, retain, 54, 5);
					break;
				}
				case 53:
				{
					sprite = loadSpriteTree(53, retain, 48, 3, 5, 43, 42, 1, 54, 44);
					break;
				}
				case 54:
				{
					sprite = loadSpriteTree(54, retain, 0, 87);
					break;
				}
				case 55:
				{
					sprite = loadSpriteTree(55, retain, 5, 54);
					break;
				}
				case 56:
				{
					sprite = loadSpriteTree(56, retain, 3, 4, 54, 5);
					break;
				}
				case 57:
				{
					sprite = loadSpriteTree(57, retain, 3, 5, 4, 1, 42);
					break;
				}
				case 58:
				{
					sprite = loadSpriteTree(58, retain, 3, 4, 5);
					break;
				}
				case 59:
				case 60:
				case 61:
				case 62:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				{
					// Ids 59, 60 and 62 get child 50 after 6 and 49; the other ids here get 51.
					sprite = loadSpriteTree(id, false, 6, 49, (id == 59 || id == 60 || id == 62 || id == 63) ? 50 : id == 61 || id == 64 || id == 65 || id == 66 || id == 67 || id == 68 || id == 69 || id == 70 || id == 71 || id == 72 ? 51 : 87);
					break;
				}
					
				case 63:
				case 64:
				{
					// After 6, 44 and 49, id 63 gets child 50 and id 64 gets 51.
					sprite = loadSpriteTree(id, false, 6, 44, 49, (id == 59 || id == 60 || id == 62 || id == 63) ? 50 : id == 61 || id == 64 || id == 65 || id == 66 || id == 67 || id == 68 || id == 69 || id == 70 || id == 71 || id == 72 ? 51 : 87);
					break;
				}
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 84:
				case 85:
				{
					sprite = loadSpriteTree(id - 73 + 73, retain, 3, 4, 5, 54, 1);
					break;
				}
				case 83:
				{
					sprite = loadSpriteTree(83, retain, 3, 4, 5, 54, 1, 43, 48);
					break;
				}
			}
			spriteCache[id] = sprite;
		}
		// An unloaded sprite in state 6 or 0 is set to state 1 after a garbage collection, and is
		// then closed at once if not retained or appended to the shared screens.cache queue if
		// retained.
		if (!sprite.isLoaded())
		{
			final boolean empty = (sprite.state == 6 || sprite.state == 0);
			if (empty)
			{
				Runtime.getRuntime().gc();
				if (!retain)
				{
					sprite.state = 1;
					sprite.close();
				}
				else {
					Vector queue = Engine2.screens.cache;
					sprite.state = 1;
					queue.addElement(sprite);
				}
			}
		}
		return sprite;
	}
    
    /**
     * Clears the cache slot for id and releases the sprite unless it is unloaded and in state 6 or
     * 0; a later loadSprite rebuilds it.
     */
    public final void releaseSprite (int id)
    {
        DataReader sprite = spriteCache[id];
        if (sprite != null)
        {
            if (!sprite.isLoaded() && (sprite.state == 6 || sprite.state == 0))
            {
            }
            else
            {
                sprite.release();
            }
            spriteCache[id] = null;
        }
    }
    
    /**
     * Counts children up to the first 87 or all eight, replaces the root child's children array
     * and childCount with that many entries and fills each through loadSprite with the same retain
     * flag; (52, retain, 54, 5) pads to 54, 5, 87, … and gives two children.
     */
    private DataReader loadSpriteTree (int parentId, final boolean retain, int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8)
    {
        // 87 marks the end of the child list.
        final int EMPTY = 87;
        final int[] children = new int[8];
        children[0] = c1;
        children[1] = c2;
        children[2] = c3;
        children[3] = c4;
        children[4] = c5;
        children[5] = c6;
        children[6] = c7;
        children[7] = c8;
        int count = 0;
        for (int i = 0; i < children.length && children[i] != EMPTY; i++)
        {
            count++;
        }
        final DataReader parent = rootSprite.getChild(parentId);
        parent.children = new DataReader[parent.childCount = count];
        for (int i = 0; i < count; i++)
        {
            final DataReader child = loadSprite(children[i], retain);
            parent.children[i] = child;
        }
        return parent;
    }
    
    private DataReader loadSpriteTree (int parentId, boolean retain, int c1, int c2, int c3, int c4, int c5, int c6, int c7)
    {
        return loadSpriteTree(parentId, retain, c1, c2, c3, c4, c5, c6, c7, 87);
    }
    
    private DataReader loadSpriteTree (int parentId, boolean retain, int c1, int c2, int c3, int c4, int c5)
    {
        return loadSpriteTree(parentId, retain, c1, c2, c3, c4, c5, 87, 87);
    }
    
    private DataReader loadSpriteTree (int parentId, boolean retain, int c1, int c2, int c3, int c4)
    {
        return loadSpriteTree(parentId, retain, c1, c2, c3, c4, 87);
    }
    
    private DataReader loadSpriteTree (int parentId, boolean retain, int c1, int c2, int c3)
    {
        return loadSpriteTree(parentId, retain, c1, c2, c3, 87);
    }
    
    private DataReader loadSpriteTree (int parentId, boolean retain, int c1, int c2)
    {
        return loadSpriteTree(parentId, retain, c1, c2, 87);
    }
    

    /**
     * Indexed by command id below 27; a nonzero entry is the id switchState sends to the owner
     * instead.
     */
    public short[] remap;
    public static final int SPRITE_COUNT = 86;
    public int timer;
    /**
     * commandHistory is the stack pushCommand writes at ++stackTop, with at most 31 entries;
     * commandQueue is the startup queue walked by queuePos.
     */
    public byte[] commandHistory;
    public byte[] commandQueue;
    public int commandCount;
    public int currentCommand;
    public int stackTop;
    public int queuePos;
    public Screen2 activeTask;
    public DataReader[] spriteCache;
    public StreamLoader buttonData;
    public Engine2 game;
    public WrappedText mainMenu;
    public boolean ready;
    public boolean dirty;
    public byte mode;
    public int deadline;
    public byte language;
    public boolean initialised;
    public boolean loaded;
    public byte state;
    public DataReader rootSprite;
    public byte lastCommand;
    public EntryList pageState;
    public boolean paused;
    public Widget owner;

    /**
     * Makes this the current screen, so the casts of Engine2.screens.current to GameScreen
     * elsewhere in this class reach this instance, and sizes it to the viewport bounds.
     */
    private void init ()
    {
        remap = new short[27];
        language = 0;
        currentCommand = 0;
        ready = true;
        state = 0;
        Engine2.minimumTick = -2000000000;
        pageState = new EntryList(0);
        Engine2.screens.current = this;
        owner = this;
        setBounds(Engine2.viewport.bounds[0], Engine2.viewport.bounds[1], Engine2.viewport.bounds[2], Engine2.viewport.bounds[3]);
        setRemap(23, 6);
        setRemap(24, 6);
    }
    
    public GameScreen (final int mode)
    {
        super(3);
        this.mode = (byte)mode;
        // Mode 0 runs only init, leaving spriteCache, rootSprite, game and the queues unset.
        if (mode == 0)
        {
            init();
            return;
        }
        init();
        spriteCache = new DataReader[SPRITE_COUNT];
        commandHistory = new byte[31];
        commandQueue = new byte[Engine2.queueCapacity];
        lastCommand = 31;
        stackTop = -1;
        game = new Engine2(1);
        loaded = false;
        setRemap(5, 25);
        loadSprites();
        Engine2.screens.seed = Engine2.nextSeed();
        for (int i = 0; i < spriteCache.length; i++)
            spriteCache[i] = null;
        // Cache slots are cleared and rootSprite read before the first loadSprite call, because
        // loadSprite reads both.
        rootSprite = new DataReader(new Bytes().read(Engine2.loadResource("game").data));
        loadSprite(2, false);
        buttonData = new StreamLoader();
        new SoundBank();
        timer = Engine2.codec.nextInt();
        final GameScreen stage = (GameScreen)Engine2.screens.current;
        // Builds the five-byte input for codec.decode from values 7, 3, 4, 5 and 8.
        byte[] encoded = new byte[5];
        for (int i = 0; i < encoded.length; i++)
        {
            char c = 0;
            switch (i)
            {
                case 0:
                {
                    c = 7;
                    break;
                }
                case 1:
                {
                    c = 3;
                    break;
                }
                case 2:
                {
                    c = 4;
                    break;
                }
                case 3:
                {
                    c = 5;
                    break;
                }
                case 4:
                {
                    c = 8;
                    break;
                }
                default:
                {
                    c = 3;
                    break;
                }
            }
            encoded[i] = (byte)c;
        }
        // Runs only while the stored language is still 0 as init set it; stage is this because
        // init made it current.
        if (stage.language == 0)
        {
            String lang = new String(Engine2.codec.decode(encoded, encoded.length));
            byte index;
            if (lang.equals("menu"))
            {
                index = 2;
            }
            else
            {
                lang = lang.toLowerCase();
                // Each code in the list takes three characters, so position/3 is its index plus 3:
                // "en" gives 3, "fr" at 6 gives 5, "de" at 12 gives 7, and an unfound string such
                // as "en-us" gives 1.
                int position = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(lang);
                index = position == -1 ? (byte)1 : (byte)(3 + position / 3);
            }
            stage.language = index;
        }
        final byte lang = (byte)stage.language;
        // Only values 3, 4, 5, 7 and 8 are used directly; any other falls back to code 3 and marks
        // the language unsupported.
        switch (lang)
        {
            default:
            {
                game.languageCode = 3;
                game.langSupported = false;
                break;
            }
                
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            {
                game.languageCode = lang;
                game.langSupported = true;
                break;
            }
        }
        // An unsupported language puts command 29 first; only the first entry runs here, and the
        // rest need later runNextCommand calls.
        if (!game.langSupported) commandQueue[commandCount++] = 29;
        commandQueue[commandCount++] = 10;
        commandQueue[commandCount++] = 4;
        commandQueue[commandCount++] = 5;
        commandQueue[commandCount++] = 6;
        commandQueue[commandCount++] = 24;
        commandQueue[commandCount++] = 20;
        commandQueue[commandCount++] = 0;
        runNextCommand();
        ((GameScreen)Engine2.screens.current).pageState.addKey(58982);
    }
    
    public final void attachMenu (final boolean show)
    {
        if (rootSprite == null)
        {
            return;
        }
        // Entry 0 of sprite 2 becomes mainMenu; show attaches it to this screen and false detaches
        // it.
        mainMenu = (WrappedText)loadSprite(2, false).getEntry(0);
        if (show)
        {
            mainMenu.setOwner(this);
        }
        else
        {
            mainMenu.setOwner((BaseView)null);
        }
    }
    
    public final void loadMenus ()
    {
        // Frees composite 48 before the slot sprites 45–47 it holds.
        freeSprite(48);
        freeSprite(45);
        freeSprite(46);
        freeSprite(47);
    }
    
    public final void loadSprites ()
    {
        // The initialised flag keeps this remap setup to one run per screen.
        if (!initialised)
        {
            setRemap(12, 25);
            setRemap(9, 1);
            setRemap(11, 3);
            setRemap(13, 4);
            setRemap(15, 2);
            setRemap(23, 26);
            setRemap(24, 26);
            setRemap(6, 26);
            initialised = true;
        }
    }
    
    public final void handleEvent (final int command, final int state)
    {
    }
    
    public final void runNextCommand ()
    {
        // queuePos must stay below commandCount, as nothing here stops at the end of the queued
        // entries.
        pushCommand(commandQueue[queuePos++]);
    }

    public final void setRemap (final int command, final int id)
    {
        // Also clears currentCommand, so changing a remap forgets any active sub-state.
        currentCommand = 0;
        remap[command] = (short)id;
    }
    
    /**
     * Removes the first match by shifting later entries left and writes 31 into the freed last
     * slot; removing 4 from [10, 4, 5] leaves [10, 5, 31] with commandCount 2, and with no match
     * nothing changes.
     */
    public final void removeCommand (final byte command)
    {
        final int count = commandCount;
        boolean found = false;
        for (int i = 0; i < count; i++)
        {
            if (found)
            {
                commandQueue[i - 1] = commandQueue[i];
            }
            else
                if (commandQueue[i] == command)
                {
                    found = true;
                    commandCount--;
                }
        }
        if (found)
            commandQueue[count - 1] = 31;
    }
    
    /**
     * Acts only when the flag changes: pausing closes the active sub-state through switchState
     * and, outside mode 0, resumes the active task, while unpausing only stores the flag.
     */
    public final void setPaused (boolean doPause)
    {
        if (paused != doPause)
        {
            paused = doPause;
            if (paused)
            {
                if (currentCommand != 0)
                    switchState(currentCommand, true);
                if (mode != 0)
                {
                    CommandTask task = (CommandTask)activeTask;
                    if (task != null) task.resume();
                }
            }
        }
    }
    
    public final void freeSprite (int id)
    {
        final DataReader sprite = spriteCache[id];
        if (sprite != null)
        {
            if (!sprite.isLoaded() && (sprite.state == 6 || sprite.state == 0))
            {
            }
            else
            {
                sprite.release();
            }
        }
        spriteCache[id] = null;
    }
    
    /**
     * Each command 0–30 has a case: 0–3 build a PlayScreen (1–3 first choose a level) and the rest
     * a CommandTask; the command is then pushed on commandHistory and the task attached and
     * scheduled.
     */
    public final void pushCommand (final byte command)
    {
        lastCommand = command;
        if (activeTask != null)
        {
            Engine2.cancel(0);
        }
        CommandTask task = null;
        switch (command)
        {
            case 0:
            {
                // Commands 0 and 7 reset the history, so the new command becomes its only entry.
                stackTop = -1;
                task = new PlayScreen(this);
                break;
            }
            case 1:
            {
                game.selectLevel(0);
                task = new PlayScreen(this);
                break;
            }
            case 2:
            {
                game.selectLevel(2);
                task = new PlayScreen(this);
                break;
            }
            case 3:
            {
                game.selectLevel(1);
                task = new PlayScreen(this);
                break;
            }
            case 4:
            {
                task = new CommandTask(this, command, 55, 3000, false, 9);
                StreamLoader loader = buttonData;
                // Loads sprites 21 and 22 retained as the loader's sources and adds the loader to
                // pageState.
                loader.source = ((GameScreen)Engine2.screens.current).loadSprite(21, true);
                loader.secondary = ((GameScreen)Engine2.screens.current).loadSprite(22, true);
                ((GameScreen)Engine2.screens.current).pageState.add(loader);
                break;
            }
            case 5:
            {
                task = new CommandTask(this, command, 52, 3000, false, 9);
                buttonData.select(12, false);
                break;
            }
            case 6:
            {
                task = new CommandTask(this, command, 53, 10);
                break;
            }
            case 7:
            {
                game.resetBonus();
                stackTop = -1;
                task = new CommandTask(this, command, 73, 1);
                break;
            }
            case 8:
                task = new CommandTask(this, command, 74, 1);
                break;
            
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 30:
                task = new CommandTask(this, command, 75, 1);
                break;
            case 12:
                task = new CommandTask(this, command, 85, 1);
                break;
            case 16:
                task = new CommandTask(this, command, 76, 7);
                break;
            case 17:
                task = new CommandTask(this, command, 77, 0);
                break;
            case 18:
                task = new CommandTask(this, command, 78, 5);
                break;
            case 19:
                task = new CommandTask(this, command, 56, 4);
                break;
            case 20:
                task = new CommandTask(this, command, 82, 1);
                break;
            case 21:
                task = new CommandTask(this, command, 84, 6);
                break;
            case 22:
                task = new CommandTask(this, command, 79, 1);
                break;
            case 23:
                task = new CommandTask(this, command, 80, 1);
                break;
            case 24:
            case 25:
            case 26:
                task = new CommandTask(this, command, 81, 2);
                break;
            case 27:
            case 28:
                task = new CommandTask(this, command, 83, 8);
                break;
            case 29:
                task = new CommandTask(this, (byte)29, 58, 3);
                break;
        }
        commandHistory[++stackTop] = command;
        task.attach(this);
        Engine2.schedule((byte)2, task, -2);
    }
    
    public final byte popCommand ()
    {
        // Returns the entry below the top and leaves stackTop one under it, so pushing the result
        // puts it back in the same slot: with [10, 4, 5] and stackTop 2 it returns 4 and stackTop
        // becomes 0.
        stackTop -= 2;
        return commandHistory[stackTop+1];
    }
    
    /**
     * currentCommand keeps the unmapped id while messages carry the remapped one. With subState
     * true, a matching active state is closed with -122; a different active state is closed
     * instead when ready, and nothing opens. With subState false, an active state is closed and
     * the requested one opened only when not ready; with none active it opens, sending -121, then
     * -120 if owner is still the same view.
     */
    public final void switchState (int command, boolean subState)
    {
        boolean dispatch = ready;
        int superState = command;
        if (remap[command] != 0)
        {
            command = remap[command];
        }
        int oldState = currentCommand;
        Widget view = owner;
        if (subState)
        {
            if (oldState == superState)
            {
                currentCommand = 0;
                view.sendCommand(view, -122, command);
                return;
            }
            if (oldState != 0 && dispatch)
            {
                switchState(oldState, true);
                return;
            }
        }
        else if (oldState != 0)
        {
                switchState(oldState, true);
                if (!ready) switchState(superState, false);
        }
        else
        {
            currentCommand = superState;
            deadline = Integer.MAX_VALUE;
            view.sendCommand(view, -121, command);
            if (owner == view)
            {
                view.sendCommand(view, -120, command);
            }
        }
    }
        
    /**
     * Writes only outside mode 0 with saving enabled, and the write order is the record format any
     * reader must follow: tag, resume flag, difficulty, player values with points as a short, 17
     * inventory bytes and their count, 48 unlock flags, 10 counts, single-byte settings, 12 marked
     * and 12 flagged cell flags, then slots, bonus, gear and shots. The casts keep only the low
     * byte of larger values.
     */
    public final void saveState ()
    {
        if (mode != 0)
        {
			if (game.saveEnabled)
			{
				Engine2 settings = game;
				ChunkedStreamReader stream = new ChunkedStreamReader(settings.storage, (byte)1, 1);
				stream.writeInt(Engine2.saveTag);
				stream.writeByte((byte)(settings.resumable ? 1 : 0));
				stream.writeByte((byte)settings.difficulty);
				int i;
				Engine2 player = settings.player;
				stream.writeInt(player.ammo);
				stream.writeInt(player.health);
				stream.writeShort((short)player.points);
				stream.writeInt(player.stage);
				for (i = 0; i < 17; i++)
	                stream.writeByte(player.inventory[i]);
				stream.writeByte((byte)player.inventoryCount);
				for (i = 0; i < 48; i++)
	                stream.writeByte((byte)(settings.unlocks[i].set ? 1 : 0));
				for (i = 0; i < 10; i++)
	                stream.writeByte((byte)settings.counts[i]);
				stream.writeByte((byte)settings.lives);
				stream.writeByte((byte)settings.stars);
				stream.writeByte((byte)(settings.hardMode ? 1 : 0));
				stream.writeByte((byte)settings.stage);
				stream.writeByte((byte)settings.retries);
				stream.writeByte((byte)settings.rounds);
				for (i = 0; i < 12; i++)
	                stream.writeByte((byte)(settings.cells[i].marked ? 1 : 0));
				for (i = 0; i < 12; i++)
	                stream.writeByte((byte)(settings.cells[i].flagged ? 1 : 0));
				stream.writeByte((byte)(Engine2.settings().enabled ? 1 : 0));
				stream.writeByte((byte)(settings.muted ? 1 : 0));
				stream.writeByte((byte)(settings.cheat ? 1 : 0));
				stream.writeByte((byte)settings.slotA);
				stream.writeByte((byte)settings.slotB);
				stream.writeByte((byte)settings.slotC);
				stream.writeByte((byte)(settings.bonus ? 1 : 0));
				stream.writeByte((byte)settings.gear);
				stream.writeByte((byte)settings.shots);
				stream.close();
			}
        }
    }
}
