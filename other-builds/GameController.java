/**
 * Keeps a cache of resource entries built from a root node; composite entries list other entries,
 * which loadEntry loads through buildEntry before the entry itself, either at once or by queueing
 * them on the session's pending loads. It also drives a sequence of screens. The constructor fills
 * a byte queue of actions, and processNext passes the next one to queueAction. queueAction builds
 * the screen, pushes the action on a history stack that popAction walks back, and hands the screen
 * to GameData. One active state index is switched with listener notices, and saveState writes the
 * profile into a packet in fixed order.
 */
public final class GameController extends Panel
{
	public final void onEvent( int i, int j ) { }


	public Screen activeAction;
	// Marks an unused slot in the dependency lists passed to buildEntry
	private static final short NULL = 87;

	/**
	 * Length of history, so at most 31 actions can be stacked at once.
	 */
	private static final byte ACTION_HISTORY_DEPTH = 31;

	/**
	 * Entries indexed by entry number; a null slot means loadEntry must build that entry again.
	 */
	public Node[] cacheEntries;
	/**
	 * Stack of shown actions; stackTop is the index of the top and is -1 when empty.
	 */
	public byte[] history;

	public byte lastAction;
	public int stackTop;

	/**
	 * Actions waiting to be shown; queueWritePos is the next free slot and queueReadPos the next
	 * one processNext reads.
	 */
	public byte[] queue;

	public int queueWritePos;
	public int queueReadPos;

	public Node rootNode;

	public Counter prompt;

	public Label menu;

	public byte language;

	public byte mode;

	public boolean initialized;
	public boolean ready;
	public boolean paused;

	public GameData profile;

	public short[] keyMap;

	/**
	 * Index of the state switched on by switchState, 0 when none is on.
	 */
	public int activeState;
	public int deadline;
	public Listener listener;
	public boolean canInterrupt;

	public byte subState;

	public Effect resourceStore;

	public boolean hidden;

	public int randomSeed;


	/**
	 * Returns the cached entry for the given number and builds it on a miss. Plain entries are the
	 * root node's child with the same number, while composite entries come from buildEntry, which
	 * loads their dependencies first. The entry's own load starts only when it is not loaded and
	 * its state is 0 or 6.
	 */
	public final Node loadEntry( int progress, boolean fromCard )
	{
		Node node = cacheEntries[ progress ];
		if( node == null )
		{
			switch( progress )
			{
			case 0:
			case 1:
			{
				Node rootNode = this.rootNode;
				// Entries 0 and 1 are picked from a block that depends on the language
				int languageOffset = 86;
				// With the fallback language 3, entry 1 reads child 87, while language 7 reads
				// children 0 and 1 themselves.
				switch( profile.languageId )
				{
				case 4:
					languageOffset = 88;
					break;
				case 5:
					languageOffset = 90;
					break;
				case 7:
					languageOffset = 0;
					break;
				case 8:
					languageOffset = 92;
					break;
				}
				node = rootNode.child( ( progress - 0 ) + languageOffset );
				break;
			}
			case 45:
				// Each part entry takes the child picked by a profile index, e.g. firstPartIndex 2
				// gives child 26, and entry 48 combines all three, so they have to be released
				// together when an index changes.
				node = buildEntry( 45, fromCard, 24 + profile.firstPartIndex, 87 );
				break;
			case 46:
				node = buildEntry( 46, fromCard, 30 + profile.secondPartIndex, 87 );
				break;
			case 47:
				node = buildEntry( 47, fromCard, 36 + profile.thirdPartIndex, 87 );
				break;
			case 48:
				node = buildEntry( 48, fromCard, 45, 46, 47 );
				break;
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
				node = rootNode.child( progress );
				break;
			case 49:
			case 50:
			case 51:
				// Entries 49 to 51 and the panel entries below always load synchronously, whatever
				// fromCard is.
				node = buildEntry( progress, false, 44, 87 );
				break;
			case 52:
				node = buildEntry( 52, fromCard, 54, 5 );
				break;
			case 53:
				node = buildEntry( 53, fromCard, 48, 3, 5, 43, 42, 1, 54, 44 );
				break;
			case 54:
				node = buildEntry( 54, fromCard, 0, 87 );
				break;
			case 55:
				node = buildEntry( 55, fromCard, 5, 54 );
				break;
			case 56:
				node = buildEntry( 56, fromCard, 3, 4, 54, 5 );
				break;
			case 57:
				node = buildEntry( 57, fromCard, 3, 5, 4, 1, 42 );
				break;
			case 58:
				node = buildEntry( 58, fromCard, 3, 4, 5 );
				break;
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
				// Picks the second panel entry: 50 for 59, 60 and 62, and 51 for 61 and 65 to 72.
				int secondPanel = NULL;
				switch( progress )
				{
				case 62:
				case 63:
				case 59:
				case 60:
					secondPanel = 50;
					break;
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 61:
				case 64:
					secondPanel = 51;
					break;
				}
				node = buildEntry( progress, false, 6, 49, secondPanel );
				break;
			// Entries 63 and 64 also depend on 44; 63 gets panel 50 and 64 gets panel 51.
			case 63:
			case 64:
				secondPanel = NULL;
				switch( progress )
				{
				case 59:
				case 60:
				case 62:
				case 63:
					secondPanel = 50;
					break;
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 61:
				case 64:
					secondPanel = 51;
					break;
				}
				node = buildEntry( progress, false, 6, 44, 49, secondPanel );
				break;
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
				// These menu entries share the same five dependencies; 83 below adds 43 and 48.
				node = buildEntry( progress - 73 + 73, fromCard, 3, 4, 5, 54, 1 );
				break;
			case 83:
				node = buildEntry( 83, fromCard, 3, 4, 5, 54, 1, 43, 48 );
				break;
			}
			// Cached before loading, so a repeat call returns the same node even while its load is
			// pending.
			cacheEntries[ progress ] = node;
		}
		if( node.isLoaded() )
		{
			return node;
		}
		// Any state other than 0 and 6, including the 1 set below, returns the node unchanged, so
		// a queued node is never queued twice.
		boolean unloaded = ( node.state != 6 ) && ( node.state != 0 );
		if( unloaded )
		{
			return node;
		}
		Runtime.getRuntime().gc();
		// With fromCard the load waits for whoever drains the session's pendingLoads; otherwise it
		// runs here before returning.
		if( fromCard )
		{
			node.state = 1;
			GameData.session.pendingLoads.addElement( node );
		}
		else
		{
			node.state = 1;
			node.load();
		}
		return node;
	}


	/**
	 * These overloads pad the dependency list with NULL up to eight entries.
	 */
	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1, int panel2, int panel3, int panel4, int panel5, int panel6 )
	{
		return buildEntry( progress, fromCard, panel0, panel1, panel2, panel3, panel4, panel5, panel6, NULL );
	}

	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1, int panel2, int panel3, int panel4 )
	{
		return buildEntry( progress, fromCard, panel0, panel1, panel2, panel3, panel4, NULL, NULL );
	}

	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1, int panel2, int panel3 )
	{
		return buildEntry( progress, fromCard, panel0, panel1, panel2, panel3, NULL );
	}

	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1, int panel2 )
	{
		return buildEntry( progress, fromCard, panel0, panel1, panel2, NULL );
	}

	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1 )
	{
		return buildEntry( progress, fromCard, panel0, panel1, NULL );
	}


	/**
	 * Counts dependencies up to the first NULL, so a NULL in the middle hides all that follow;
	 * e.g. (54, 5, NULL, ...) gives count 2. Each dependency goes through loadEntry, so it is
	 * cached and loaded or queued before this node goes back to loadEntry.
	 */
	private Node buildEntry( int progress, boolean fromCard, int panel0, int panel1, int panel2, int panel3, int panel4, int panel5, int panel6, int panel7 )
	{
		int[] elements = new int[ 8 ];
		elements[ 0 ] = panel0;
		elements[ 1 ] = panel1;
		elements[ 2 ] = panel2;
		elements[ 3 ] = panel3;
		elements[ 4 ] = panel4;
		elements[ 5 ] = panel5;
		elements[ 6 ] = panel6;
		elements[ 7 ] = panel7;

		int count = 0;
		for( int i = 0; ( i < 8 ) && ( elements[ i ] != NULL ); i++ )
		{
			count++;
		}
		Node node = rootNode.child( progress );
		node.count = count;
		node.dependencies = new Node[ node.count ];
		for( int i = 0; i < count; i++ )
		{
			Node dependency = loadEntry( elements[ i ], fromCard );
			node.dependencies[ i ] = dependency;
		}
		return node;
	}


	/**
	 * navState 0 only runs init; any other value also builds the cache, profile, root node and
	 * language, fills the action queue and shows its first action. init must run first because it
	 * makes this the session's active panel, which the language lookup reads, and rootNode must
	 * exist before loadEntry(2).
	 */
	public GameController( int navState )
	{
		super( 3 );
		mode = ( byte )navState;
		if( navState != 0 )
		{
			init();
			cacheEntries = new Node[ 86 ];
			history = new byte[ ACTION_HISTORY_DEPTH ];
			queue = new byte[ GameData.queueLength ];
			lastAction = 31;
			stackTop = -1;
			profile = new GameData( 1 );
			ready = false;
			setKeyMap( 5, 25 );
			initKeys();
			int startTime = ( int )System.currentTimeMillis();
			GameData.session.clock = startTime;
			for( int i = 0; i < cacheEntries.length; i++ )
			{
				cacheEntries[ i ] = null;
			}
			rootNode = new Node( new ArrayLoader().read( GameData.openResource( "game" ).data ) );
			loadEntry( 2, false );
			prompt = new Counter();
			new AudioPlayer();
			randomSeed = GameData.platform.getSeed();
			// init set language to 0, so unless it has been set since, the platform is asked for a
			// language code, which getLanguageFromLang turns into a number.
			byte defaultLanguage = GameController.findDefaultLanguage( ( GameController )GameData.session.activePanel );
			if( defaultLanguage == 0 )
			{
				byte[] str1 = { 7, 3, 4, 5, 8 };
				defaultLanguage = GameController.getLanguageFromLang( new String( GameData.platform.getProperty( str1, str1.length ) ) );
				( ( GameController )GameData.session.activePanel ).language = defaultLanguage;
			}
			byte itfLanguage = ( byte )defaultLanguage;
			// Only 3, 4, 5, 7 and 8 (en, es, fr, de, it in getLanguageFromLang's list) are kept;
			// anything else falls back to 3 with hasLanguage false.
			switch( itfLanguage )
			{
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
				profile.languageId = itfLanguage;
				profile.hasLanguage = true;
				break;
			default:
				profile.languageId = 3;
				profile.hasLanguage = false;
				break;
			}
			// Without a supported language the queue starts with action 29, so that screen comes
			// first.
			if( !profile.hasLanguage )
			{
				queue[ queueWritePos++ ] = 29;
			}
			queue[ queueWritePos++ ] = 10;
			queue[ queueWritePos++ ] = 4;
			queue[ queueWritePos++ ] = 5;
			queue[ queueWritePos++ ] = 6;
			queue[ queueWritePos++ ] = 24;
			queue[ queueWritePos++ ] = 20;
			queue[ queueWritePos++ ] = 0;
			// Shows the first queued action now; the rest wait for later processNext calls.
			processNext();
			GameData.session.activePanel.dispatcher.send( 47186 );
		}
		else
		{
			init();
		}
	}


	private static byte findDefaultLanguage( GameController controller )
	{
		return controller.language;
	}


	/**
	 * Maps a code to its position in the dash-separated list, each code taking three characters:
	 * en gives 3, es 4, fr 5 and tc 17. The exact value menu gives 2, and a code not found gives
	 * 1. The lowercased code is searched as a substring.
	 */
	private static byte getLanguageFromLang( String lang )
	{
		if( lang.equals( "menu" ) )
		{
			return 2;
		}
		String langLowercase = lang.toLowerCase();
		String matches = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc";
		int index = matches.indexOf( langLowercase );
		if( index == -1 )
		{
			return 1;
		}
		return ( byte )( 3 + ( index / 3 ) );
	}


	/**
	 * Resets per-panel fields and makes this both the session's active panel and its own listener,
	 * so switchState notices come back here.
	 */
	private void init()
	{
		keyMap = new short[ 27 ];
		language = 0;
		activeState = 0;
		canInterrupt = true;
		subState = 0;
		resourceStore = new Effect( 1 );
		GameData.session.activePanel = this;
		listener = this;
		short[] bounds = GameData.display.bounds;
		setBounds( bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ] );
		setKeyMap( 23, 6 );
		setKeyMap( 24, 6 );
	}


	/**
	 * Deletes the first occurrence of the action from queue[0..queueWritePos), shifts later items
	 * left and blanks the freed last slot with 31; e.g. [10, 4, 5] without 4 becomes [10, 5, 31]
	 * with queueWritePos 2. Nothing changes if the action is absent.
	 */
	public final void removeAction( byte ii )
	{
		int ll = queueWritePos;
		boolean f = false;
		for( int i = 0; i < ll; i++ )
		{
			if( f )
			{
				queue[ i - 1 ] = queue[ i ];
			}
			else if( queue[ i ] == ii )
			{
				f = true;
				queueWritePos--;
			}
		}
		if( f )
		{
			queue[ ll - 1 ] = 31;
		}
	}


	/**
	 * Turns state stateIndex on, or off with disable, and tells the listener: code -121 then -120
	 * on start, -122 on stop. A nonzero keyMap value replaces the index the listener receives. If
	 * another state is on, it is switched off first, and the requested one starts in the same call
	 * only when canInterrupt is false.
	 */
	public final void switchState( int stateIndex, boolean disable )
	{
		int binding = stateIndex;
		if( keyMap[ stateIndex ] != 0 )
		{
			binding = keyMap[ stateIndex ];
		}
		int ii = activeState;
		Listener a = listener;
		if( !disable )
		{
			if( ii != 0 )
			{
				switchState( ii, true );
				if( !canInterrupt )
				{
					switchState( stateIndex, false );
				}
				return;
			}
			activeState = stateIndex;
			deadline = 2147483647;
			a.handle( a, -121, binding );
			// The second notice is skipped if the first handler replaced the listener.
			if( listener == a )
			{
				a.handle( a, -120, binding );
			}
		}
		else if( ii == stateIndex )
		{
			activeState = 0;
			a.handle( a, -122, binding );
		}
		else if( ii != 0 && canInterrupt )
		{
			switchState( ii, true );
		}
	}


	/**
	 * Unloads the entry unless it is both not loaded and in state 0 or 6, then clears its slot so
	 * the next loadEntry rebuilds it.
	 */
	public final void freeEntry( int index )
	{
		Node node = cacheEntries[ index ];
		if( node == null )
		{
			return;
		}
		boolean keepLoaded = node.isLoaded();
		boolean unloaded = ( node.state != 6 ) && ( node.state != 0 );
		if( keepLoaded || unloaded )
		{
			node.unload();
		}
		cacheEntries[ index ] = null;
	}


	/**
	 * Also clears activeState without telling the listener, so a state that is on is dropped
	 * silently.
	 */
	public final void setKeyMap( int keyIndex, int actionId )
	{
		activeState = 0;
		keyMap[ keyIndex ] = ( short )actionId;
	}


	/**
	 * Does nothing before rootNode exists; otherwise loads entry 2 synchronously and attaches or
	 * detaches its first element as the menu.
	 */
	public final void showMenu( boolean show )
	{
		boolean menu = rootNode != null;
		if( !menu )
		{
			return;
		}
		this.menu = ( ( Label )loadEntry( 2, false ).getElement( 0 ) );
		if( show )
		{
			this.menu.setOwner( this );
		}
		else
		{
			this.menu.setOwner( ( Panel )null );
		}
	}


	/**
	 * Writes nothing unless saveEnabled is set. The order of the puts defines the packet layout,
	 * so reordering or adding one changes what a reader finds.
	 */
	public final void saveState()
	{
		if( profile.saveEnabled )
		{
			GameData profile = this.profile;
			Packet p = new Packet( profile.activePanel, ( byte )1, 1 );
			p.putInt( GameData.saveVersion );
			p.put( ( byte )( profile.unlocked ? 1 : 0 ) );
			p.put( ( byte )profile.difficulty );
			GameData write = profile.snapshot;
			p.putInt( write.score );
			p.putInt( write.highScore );
			p.put( ( short )write.level );
			p.putInt( write.clock );
			for( int j = 0; j < 17; j++ )
			{
				p.put( write.stats[ j ] );
			}
			p.put( ( byte )write.stage );
			// The values from here on come from the live profile rather than its snapshot.
			write = profile;
			for( int i = 0; i < 48; i++ )
			{
				p.put( ( byte )( write.items[ i ].collected ? 1 : 0 ) );
			}
			for( int i = 0; i < 10; i++ )
			{
				p.put( ( byte )write.slots[ i ] );
			}
			p.put( ( byte )write.chapter );
			p.put( ( byte )write.section );
			p.put( ( byte )( write.introSeen ? 1 : 0 ) );
			p.put( ( byte )write.clock );
			p.put( ( byte )write.checkpoint );
			p.put( ( byte )write.area );
			for( int i = 0; i < 12; i++ )
			{
				p.put( ( byte )( write.zones[ i ].visited ? 1 : 0 ) );
			}
			for( int i = 0; i < 12; i++ )
			{
				p.put( ( byte )( write.zones[ i ].cleared ? 1 : 0 ) );
			}
			p.put( ( byte )( GameData.getState().active ? 1 : 0 ) );
			p.put( ( byte )( write.soundOn ? 1 : 0 ) );
			p.put( ( byte )( write.vibrationOn ? 1 : 0 ) );
			p.put( ( byte )write.firstPartIndex );
			p.put( ( byte )write.secondPartIndex );
			p.put( ( byte )write.thirdPartIndex );
			p.put( ( byte )( write.hintsOn ? 1 : 0 ) );
			p.put( ( byte )write.volume );
			p.put( ( byte )write.controlScheme );
			p.commit();
		}
	}


	/**
	 * Releases combined entry 48 and the three part entries it depends on, so the next loadEntry
	 * rebuilds them from the current part indices.
	 */
	public final void queueDefaults()
	{
		releaseEntry( 48 );
		releaseEntry( 45 );
		releaseEntry( 46 );
		releaseEntry( 47 );
	}

	/**
	 * Every value from 0 to 30 has a case. Each case builds the screen for its action, then the
	 * action is pushed on history and the screen is handed to GameData.
	 */
	public final void queueAction( byte action )
	{
		lastAction = action;
		if( activeAction != null )
		{
			GameData.release( 0 );
		}

		MenuScreen screen = null;

		switch( action )
		{
		case 4:
			screen = new MenuScreen( this, action, 55, 3000, false, 9 );
			// Action 4 also attaches the prompt counter with entries 21 and 22, queued for
			// loading.
			Counter message = prompt;
			message.firstNode = ( ( GameController )GameData.session.activePanel ).loadEntry( 21, true );
			message.secondNode = ( ( GameController )GameData.session.activePanel ).loadEntry( 22, true );
			GameData.session.activePanel.dispatcher.attach( message );
			break;
		case 5:
			screen = new MenuScreen( this, action, 52, 3000, false, 9 );
			prompt.start( 4, false );
			break;
		case 6:
			screen = new MenuScreen( this, action, 53, 5 );
			break;
		case 7:
			profile.resetProgress();
			// With history emptied, the push below puts this action at index 0; action 0 does the
			// same.
			stackTop = -1;
			screen = new MenuScreen( this, action, 73, 2 );
			break;
		case 8:
			screen = new MenuScreen( this, action, 74, 2 );
			break;
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		case 30:
			screen = new MenuScreen( this, action, 75, 2 );
			break;
		case 12:
			screen = new MenuScreen( this, action, 85, 2 );
			break;
		case 16:
			screen = new MenuScreen( this, action, 76, 3 );
			break;
		case 17:
			screen = new MenuScreen( this, action, 77, 6 );
			break;
		case 18:
			screen = new MenuScreen( this, action, 78, 8 );
			break;
		case 19:
			screen = new MenuScreen( this, action, 56, 7 );
			break;
		case 20:
			screen = new MenuScreen( this, action, 82, 2 );
			break;
		case 21:
			screen = new MenuScreen( this, action, 84, 4 );
			break;
		case 22:
			screen = new MenuScreen( this, action, 79, 2 );
			break;
		case 23:
			screen = new MenuScreen( this, action, 80, 2 );
			break;
		case 24:
		case 25:
		case 26:
			screen = new MenuScreen( this, action, 81, 10 );
			break;
		case 0:
			stackTop = -1;
			screen = new MoveAction( this );
			break;
		case 1:
			profile.startMode( 0 );
			screen = new MoveAction( this );
			break;
		case 2:
			profile.startMode( 2 );
			screen = new MoveAction( this );
			break;
		case 3:
			profile.startMode( 1 );
			screen = new MoveAction( this );
			break;
		case 27:
		case 28:
			screen = new MenuScreen( this, action, 83, 1 );
			break;
		case 29:
			screen = new MenuScreen( this, ( byte )29, 58, 0 );
		}

		// history holds 31 actions, so stackTop must be below 30 before this push.
		stackTop++;
		history[ stackTop ] = action;

		screen.setController( this );

		GameData.pushScreen( ( byte )2, screen, -2 );
	}


	/**
	 * Reads the next action without comparing queueReadPos with queueWritePos, so callers must
	 * make sure one remains.
	 */
	public final void processNext()
	{
		queueAction( queue[ queueReadPos++ ] );
	}


	/**
	 * Acts only on a change; pausing switches off the active state and, when mode is not 0, calls
	 * onEnter on the current screen, while resuming does nothing more.
	 */
	public final void setPaused( boolean paused )
	{
		if( this.paused != paused )
		{
			this.paused = paused;
			if( paused )
			{
				if( activeState != 0 )
				{
					switchState( activeState, true );
				}
				if( mode != 0 )
				{
					MenuScreen menuScreen = ( MenuScreen )activeAction;
					if( menuScreen != null )
					{
						menuScreen.onEnter();
					}
				}
			}
		}
	}


	/**
	 * Sets these key bindings only once, guarded by initialized; each setKeyMap also clears
	 * activeState.
	 */
	public final void initKeys()
	{
		if( !initialized )
		{
			setKeyMap( 12, 25 );
			setKeyMap( 9, 1 );
			setKeyMap( 11, 3 );
			setKeyMap( 13, 4 );
			setKeyMap( 15, 2 );
			setKeyMap( 23, 26 );
			setKeyMap( 24, 26 );
			setKeyMap( 6, 26 );
			initialized = true;
		}
	}


	/**
	 * Drops the top action and returns the one below it, leaving stackTop under that action so
	 * queueAction pushes it back into the same slot. E.g. history [0, 6, 16] with stackTop 2 sets
	 * stackTop to 0 and returns 6. Needs at least two stacked actions.
	 */
	public final byte popAction()
	{
		stackTop -= 2;
		return history[ stackTop + 1 ];
	}


	/**
	 * Like freeEntry, but also writes null into a slot that was already empty.
	 */
	public final void releaseEntry( int index )
	{
		Node node = cacheEntries[ index ];
		if( node != null )
		{
			boolean keepLoaded = node.isLoaded();
			boolean unloaded = ( node.state != 6 ) && ( node.state != 0 );
			if( keepLoaded || unloaded )
			{
				node.unload();
			}
		}
		cacheEntries[ index ] = null;
	}
}
