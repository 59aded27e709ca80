/**
 * Provides the screen on which the game is played.
 */
public final class PlayScreen extends CommandTask {
	// blink timing of the score and info labels
	static final int BONUS_TICKING_REPEAT = 300;
	/**
	 * How long the info label keeps one message before update picks the next. update stores it in
	 * game.waitTicks, counts it down by the frame delta, and also reloads it when the exhausted
	 * warning starts.
	 */
	static final int TICKING_REPEAT_TIME = 3000;
	/**
	 * Number of visibility toggles of the info label once the player becomes exhausted. The label
	 * starts visible, so five toggles spaced BONUS_TICKING_REPEAT apart leave it hidden when
	 * bonusActive drops back to false.
	 */
	static final int TICKING_REPEAT = 5;
	/**
	 * Soft key modes. MENU through UNSET index digitImages. init fills slots 0 to 3 and leaves
	 * UNSET's slot null, so that mode shows no message. NEXTSTAGE is written only by
	 * closeTransition, and the computed modes 0 to 4 never equal it, so the next comparison always
	 * updates the soft key.
	 */
	static final short
			MENU = 0,
			CONTINUE = 1,
			RUSH = 2,
			CANCEL = 3,
			UNSET = 4,
			NEXTSTAGE = 5;
	/**
	 * Image appended to the node info text when the current node is of type 3.
	 */
	public Bytes hintImage;
	/**
	 * Built by startTransition and torn down by closeTransition. While it is non-null, key input,
	 * level start logic, stage checks and soft key updates wait, and handleCommand hands commands
	 * to it.
	 */
	public ScreenTransition activeTransition;
	/**
	 * Holds " X", placed between the item value and the bonus time in the held item text.
	 */
	public Bytes scoreBuffer;
	/**
	 * Type of the dialog on show, or -1 for none. showDialog refuses any type lower than this, so
	 * the quit dialog (type 3) stays until it is hidden.
	 */
	public int state;
	/**
	 * One-shot gate for the timer-adjust branch of handleDirectionKey. That branch clears it and
	 * only onEvent sets it again.
	 */
	public boolean pendingReset;
	/**
	 * Screen model shared with the director; gameState below is its player, taken once in the
	 * constructor.
	 */
	public Engine2 game;
	/**
	 * Image appended to the node info text for type 6 nodes.
	 */
	public Bytes bonusImage;
	public WrappedText statusBar;
	public BaseView menuPanel;
	/**
	 * Started when the game resumes from suspension. At time 100 update calls endRound, and at 250
	 * resetMenuFade parks it.
	 */
	public EntryList fadeOut;
	/**
	 * Negative while no level start is being delayed. update adds the frame delta once, so the
	 * first transition of a game without a slot waits one frame; the value is then put back to -1.
	 */
	public int cursor;
	/**
	 * Ticked while phase is 2 and parked at its current time when a rush ends.
	 */
	public EntryList flashFade;
	public BaseView timerPanel;
	public Bytes pauseImage;
	public Bytes iconImage;
	/**
	 * Runs from 0 after endRound. When it reaches 2000, update calls beginRound, which parks it
	 * there.
	 */
	public EntryList flashEffect;
	public BaseView rightPanel;
	/**
	 * Fade of the dialog on screen. showDialog picks it by dialog size, and hideDialog parks it.
	 */
	public EntryList timerFade;
	/**
	 * True while the level layout, widget groups and controller motion must be rebuilt. update
	 * sets it whenever the player is halted and clears it after the rebuild.
	 */
	public boolean needsRefresh;
	public WrappedText timeLabel;
	/**
	 * Countdown to the next toggle of the exhausted warning. bonusCounter holds the toggles left,
	 * and bonusActive stays true from the first exhausted frame until they run out.
	 */
	public int bonusTimer;
	/**
	 * Lets the vibration fire once per exhausted spell.
	 */
	public boolean warningShown;
	public BaseView overlayPanel;
	/**
	 * Last score total written to scoreLabel; a different total restarts the blinking.
	 */
	public int lastLevel;
	public int softKeyMode;
	public BaseView barPanel;
	public WrappedText timeText;
	/**
	 * Last remaining hold time shown, in game.holdTimer's units. updateTimer redraws only when its
	 * thousands change.
	 */
	public int lastMinutes;
	public boolean bonusActive;
	public Bytes bonusCountImage;
	/**
	 * Soft key message images, indexed by soft key mode.
	 */
	public Bytes[] digitImages;
	/**
	 * Texts 0 to 5 are shown for the reached entry of Bytes.thresholds; text 6 follows the rate in
	 * that dialog.
	 */
	public Bytes[] scoreDigits;
	public Bytes levelImage;
	public Engine2 gameState;
	/**
	 * Drives the gauge bar. It counts up to 500 after a rush starts (phase 1) and down to 0 after
	 * one ends (phase 3).
	 */
	public EntryList barFade;
	/**
	 * Sound id that startTransition managed to play; resumeAfterTransition passes it back to the
	 * sound player.
	 */
	public int lastSoftKey;
	public BaseView healthPanel;
	public WrappedText scoreLabel;
	/**
	 * Gauge charge effect. It is started at the 250 and 500 progress marks and held at 998 while
	 * the gauge is not full.
	 */
	public EntryList fadeIn;
	/**
	 * Score label toggles left; delayTimer counts down to the next one.
	 */
	public int pendingCount;
	/**
	 * Direction held after a left (1) or right (2) press. update re-sends it every frame and
	 * onEvent clears it.
	 */
	public int pendingAction2;
	/**
	 * True until a held direction has failed once. checkMove receives it, and onEvent sets it
	 * again.
	 */
	public boolean firstFrame;
	public int delayTimer;
	/**
	 * dt1 value at which a won stage goes on; 0 means no delay has started.
	 */
	public int nextStageTime;
	public Bytes buffer;
	public int bonusCounter;
	public TileMapData tileMap;
	/**
	 * When true, the next transition chain may play its sound. startTransition clears it and
	 * resumeAfterTransition sets it.
	 */
	public boolean isPaused;
	public GameController controller;

	/**
	 * Creates a new instance.
	 *
	 * @param dir the screen director.
	 */
	public PlayScreen(GameScreen dir) {
		super(dir, (byte) 0, 57, 6);
		// Five soft key images, one per mode from MENU to UNSET, and seven texts for the bonus
		// rating dialog.
		digitImages = new Bytes[5];
		scoreDigits = new Bytes[7];
		// initialize fields
		game = dir.game;
		gameState = game.player;
		needsRefresh = true;
		cursor = -1;
		pendingAction2 = 0;
		firstFrame = true;
		softKeyMode = UNSET;
		state = -1;
		pendingReset = true;
		isPaused = true;
		buffer = new Bytes();
		scoreBuffer = new Bytes();
		// The " " and " X" separators are copied once into buffers that the held item text in
		// update reuses. Engine2.length decides how many bytes are copied.
		Bytes space = Engine2.toBytes(" ");
		buffer.append(space.data, 0, Engine2.length(space.data));
		Bytes times = Engine2.toBytes(" X");
		scoreBuffer.append(times.data, 0, Engine2.length(times.data));
		// Slot 4 (UNSET) stays null even after init, so that mode clears the soft key message.
		for (int i = 0; i < digitImages.length; i++) digitImages[i] = null;
		// With cleared false, update can start the pending stage transition once a slot is chosen.
		game.cleared = false;
		controller = new GameController();
	}

	/**
	 * Forces fadeOut to its final time 250, applies it with a zero tick and stops it. update's
	 * fadeOut checks then stay quiet until fadeOut is restarted.
	 */
	private void resetMenuFade() {
		fadeOut.stopped = false;
		fadeOut.time = 250;
		fadeOut.tick(0, 0);
		fadeOut.stopped = true;
	}

	/**
	 * Open the pause menu.
	 */
	public final void openMenu() {
		// Command 4 goes through handleCommand only when no transition is open; with one open,
		// nothing is sent.
		boolean transitionActive = activeTransition != null;
		if (!transitionActive) handleCommand(4);
	}

	/**
	 * First half of the round restart, called once fadeOut passes 100. It settles the gauge
	 * visuals, resets motion, and starts flashEffect from 0 so that update calls beginRound when
	 * it reaches 2000.
	 */
	private void endRound() {
		// In phase 2 the rush overlay is hidden. In every other phase the bar is shown at its full
		// fade and the controller redraws.
		if (game.phase == 2) overlayPanel.setVisible(false);
		else {
			startFadeIn();
			controller.refresh();
		}
		controller.motion.reset();
		flashEffect.stopped = false;
		flashEffect.time = 0;
		flashEffect.tick(0, 0);
		// The left menu stays hidden until beginRound decides from the current node.
		leftMenu.setVisible(false);
	}

	/**
	 * Second half: parks fadeOut and flashEffect at their end times so neither triggers again,
	 * restores phase visuals, unlocks input, and shows the left menu unless the current node is
	 * both active and shown.
	 */
	private void beginRound() {
		resetMenuFade();
		// Phase 1 leaves the running bar fade alone; phases other than 1 and 2 hide the bar.
		if (game.phase == 2) overlayPanel.setVisible(true);
		else if (game.phase != 1) {
			stopFade();
			controller.refresh();
		}
		controller.motion.reset();
		flashEffect.stopped = false;
		flashEffect.time = 2000;
		flashEffect.tick(0, 0);
		// Parked at 2000, the value update checks, so the next frame does not call beginRound
		// again.
		flashEffect.stopped = true;
		game.cell.locked = false;
		Node node = game.currentNode();
		if (node == null || !node.active || !node.shown) leftMenu.setVisible(true);
	}

	/**
	 * Moves or adjusts the player for a left or right press. update also calls it every frame
	 * while pendingAction2 holds a direction.
	 */
	private void handleDirectionKey(boolean left) {
		Engine2 player = gameState;
		int mode = player.mode;
		int action = player.action;
		switch (mode) {
			case 0:
			case 1:
			case 2: {
				boolean special = action == 1;
				// Entered for action 0 or actions 6 and up; actions 1 to 5 fall through to the
				// timer-adjust branch below.
				if (!special && (action < 2 || action > 5)) {
					boolean tool = action == 11 || action == 10;
					// Tool actions 10 and 11, a busy player or a bonus state skip the plain move.
					if (!tool && !player.isBusy() && !player.inBonus) {
						// A successful move records the direction so update repeats it. Left
						// stores 1 and right 2, the same codes onTick uses.
						if (game.checkMove(left, firstFrame)) {
							pendingAction2 = left ? 1 : 2;
							return;
						}
						// A failed move on the first try keeps firstFrame only while the action is
						// not 9; after that, repeats pass false to checkMove.
						if (firstFrame) {
							firstFrame = player.action != 9;
							return;
						}
						break;
					}
					// In mode 2 during a bonus, the press becomes action 13 (left) or 15 (right)
					// instead of a move.
					if (mode == 2 && player.inBonus) {
						if (left) player.requestAction(13);
						else player.requestAction(15);
						return;
					}
					break;
				}
				// Runs once per press for actions 1 to 5, because pendingReset is cleared here and
				// only onEvent sets it again.
				if (pendingReset) {
					pendingReset = false;
					int direction = left ? -1 : 1;
					if (player.canMove()) {
						// A press toward the facing direction posts event 18 for action 1, or 19
						// otherwise, and clamps both timers. With action 1, a timerA of 5 becomes
						// 10 and 900 becomes 700; other actions use a floor of 15.
						if (direction == player.direction) {
							Engine2 model = ((GameScreen) Engine2.app.screen).game;
							if (player.action == 1) {
								model.postEvent(null, 0, 0, 18, -1);
							} else {
								model.postEvent(null, 0, 0, 19, -1);
							}
							if (player.action == 1) {
								player.timerA = Engine2.clamp(player.timerA, 10, 700);
								player.timerB = Engine2.clamp(player.timerB, 10, 700);
							} else {
								player.timerA = Engine2.clamp(player.timerA, 15, 700);
								player.timerB = Engine2.clamp(player.timerB, 15, 700);
							}
							player.refreshView();
						} else player.waitTicks = 1;
						player.idleTimer = Engine2.now();
					}
				}
				return;
			}
			case 4:
				// In mode 4 only the right key acts, and only with a bonus, by setting target 11.
				if (player.hasBonus() && !left) player.target = 11;
				break;
			case 7:
				return;
			default:
				break;
		}
	}

	/**
	 * Handles the two select keys. onTick passes keyCode -1 for key 3 and 1 for key 4, and the
	 * code compares it with the player's facing in lastInput.
	 */
	private void handleSelectKey(int keyCode) {
		// Any playing sound is stopped before the key is handled.
		if (director.sound.current != null) director.sound.stop();
		Engine2 player = gameState;
		int mode = player.mode;
		int action = player.action;
		int facing = player.lastInput;
		switch (mode) {
			case 0:
			case 7: {
				// For non-tool actions: turning away does nothing in mode 7 of a special world.
				// Pressing toward the facing in mode 0 on footing 1 requests action 1 unless it is
				// already running. Every other case walks.
				if (action != 11 && action != 10) {
					if (keyCode != facing) {
						if (Engine2.isSpecial(game.world) && mode != 0) {
							return;
						}
					} else if (mode == 0 && player.footing == 1) {
						boolean special = action == 1;
						if (!special) {
							player.requestAction(1);
							return;
						}
					}
					player.walk(keyCode);
					return;
				}
				// For tool actions 10 and 11, interact fires only when the box's flags under mask
				// 0x94 agree with the key. A set bit needs key 1; no bit set needs key -1.
				boolean stamp = (player.currentBox.flags & 0x94) != 0;
				boolean right = keyCode == 1;
				if (stamp == right) player.interact();
				return;
			}
			case 2:
				// In mode 2 while stopping, a press matching the facing sets target 5 and the
				// opposite sets 4.
				if (player.isStopping()) {
					if (facing == keyCode) player.target = 5;
					else player.target = 4;
					return;
				}
				// While starting, only a same-direction press on footing 1 acts (target 1);
				// anything else falls out without effect.
				if (player.isStarting()) {
					if (keyCode == facing && player.footing == 1) {
						player.target = 1;
						return;
					}
					break;
				}
				// Otherwise forward and back choose actions 16 and 14 in a bonus, and 7 and 6
				// outside one.
				if (player.inBonus) {
					if (keyCode == facing) player.requestAction(16);
					else player.requestAction(14);
					return;
				}
				if (keyCode == facing) player.requestAction(7);
				else player.requestAction(6);
				return;
			case 4:
				// In mode 4 with a bonus, only the key opposite the facing reacts, by setting
				// target 10.
				if (player.hasBonus() && keyCode != facing) player.target = 10;
				break;
			default:
				break;
		}
	}

	/**
	 * The quit dialog uses type 3, the highest type, so no other showDialog call replaces it while
	 * it is shown.
	 */
	private void toggleQuitDialog(boolean show) {
		if (show) {
			showDialog(3, (Bytes) children.get(80), null);
			return;
		}
		hideDialog();
	}

	/**
	 * The confirm dialog is type 1 with title text 75. bonusType 0 and 1 choose body texts 76 and
	 * 77; any other type shows nothing. Hiding always goes through hideDialog.
	 */
	private void toggleConfirmDialog(boolean show) {
		int type = gameState.bonusType;
		if (show) {
			Bytes text = null;
			switch (type) {
				case 0:
					text = (Bytes) children.get(76);
					break;
				case 1:
					text = (Bytes) children.get(77);
					break;
				default:
					break;
			}
			if (text != null) {
				showDialog(1, (Bytes) children.get(75), text);
				return;
			}
		} else hideDialog();
	}

	/**
	 * Shows a message panel by priority. A call with a type below state returns at once; an equal
	 * or higher type replaces the current dialog.
	 */
	private void showDialog(int type, Bytes iconData, Bytes textData) {
		if (type < state) return;
		hideDialog();
		state = type;
		// Types 0 and 1 use menuPanel with fade 79; types 2 and 3 use rightPanel with fade 78.
		boolean large = type == 1 || type == 0;
		timerFade = (EntryList) children.get(large ? 79 : 78);
		BaseView panel = large ? menuPanel : rightPanel;
		// Type 0 sits at y 30. The others are bottom-aligned to 197, so a panel 40 high gets top
		// 157.
		int top = (type == 0) ? 30 : 197 - panel.height;
		panel.setPosition((short) 0, (short) top);
		// With body text, the first text goes into the second row and the body into the first.
		// Without body text, only the first row is set.
		int slot = textData != null ? 1 : 0;
		((WrappedText) ((BaseView) panel.child(slot)).child(1))
				.setText(new Bytes(iconData));
		if (large) {
			((WrappedText) ((BaseView) panel.child(0)).child(1))
					.setText(new Bytes(textData));
		}
		EntryList fade = timerFade;
		for (int i = 0; i < fade.entries.size(); i++) {
			Drawable entry = (Drawable) fade.entries.elementAt(i);
			if (entry instanceof AnimationState) {
				byte parent = ((AnimationState) entry).parent;
				byte[] table = Engine2.lookup;
				// follow the parent chain; a chain ending at 0 restarts the animation
				for (; ; ) {
					boolean restart;
					// A parent of -1 ends the walk and keeps the current frame. Any other non-zero
					// value steps on through Engine2.lookup.
					if (parent != 0) {
						if (parent != -1) {
							parent = table[parent];
							continue;
						}
						restart = false;
					} else {
						restart = true;
					}
					if (restart) ((AnimationState) entry).frame = 0;
					break;
				}
			}
		}
		// Restarted from 0; update ticks it and hides the dialog at 2100.
		timerFade.stopped = false;
		timerFade.time = 0;
		timerFade.tick(0, 0);
	}

	/**
	 * Jumps the fade to its end time 2100 so its final frame is applied, then rewinds and stops it
	 * so the next showDialog starts clean. Setting state to -1 admits any dialog type again.
	 */
	private void hideDialog() {
		if (timerFade != null) {
			timerFade.time = 2100;
			timerFade.tick(0, 0);
			EntryList fade = timerFade;
			fade.time = 0;
			fade.stopped = true;
		}
		state = -1;
	}

	/**
	 * Draws only a running level with a built controller motion. Otherwise the canvas stays
	 * cleared, for example while update rebuilds the level.
	 */
	public final void render(Canvas g) {
		g.clear();
		// render the level
		if (!gameState.halted) {
			boolean hasMotion = controller.motion != null;
			if (hasMotion) {
				controller.render(g);
				super.render(g);
				return;
			}
		}
	}

	/**
	 * Looks up the screen's widgets and texts by index after super.init. update and the key
	 * handlers rely on these fields, so this must run first.
	 */
	public final void init() {
		super.init();
		// softKeyMode is UNSET here, and its image slot is still null, so the message starts
		// empty.
		setMessage(digitImages[softKeyMode]);
		Widget top = topMenu;
		setBounds(top.posX, top.posY, top.width, top.height);
		timeLabel = (WrappedText) children.get(53);
		scoreLabel = (WrappedText) children.get(54);
		pauseImage = (Bytes) children.get(55);
		statusBar = (WrappedText) children.get(4);
		healthPanel = (BaseView) children.get(56);
		barPanel = (BaseView) children.get(49);
		barFade = (EntryList) children.get(46);
		fadeIn = (EntryList) children.get(47);
		flashFade = (EntryList) children.get(48);
		overlayPanel = (BaseView) children.get(50);
		fadeOut = (EntryList) children.get(51);
		flashEffect = (EntryList) children.get(52);
		// Starting from the current total keeps the score label from blinking on entry.
		lastLevel = gameState.total;
		scoreLabel.setText(new Bytes(lastLevel));

		DataReader texts = director.load(1, true);
		// Texts 230 to 246 fill labels 0 to 16, which update and showDialog index by item type.
		for (int i = 0; i < 17; i++)
			labels[i] = (Bytes) texts.get(230 + i);
		bonusCountImage = (Bytes) texts.get(247);
		// soft key images
		for (int i = 0; i < 3; i++)
			digitImages[i] = (Bytes) children.get(8 + i);
		// Soft key mode 3 (CANCEL) reuses label 8.
		digitImages[3] = labels[8];
		iconImage = (Bytes) children.get(63);
		hintImage = (Bytes) children.get(64);
		levelImage = (Bytes) children.get(61);
		bonusImage = (Bytes) children.get(62);
		GameController ctrl = controller;
		DataReader data = children;
		ctrl.label = (WrappedText) data.get(83);
		ctrl.hint = (WrappedText) data.get(82);
		rightPanel = (BaseView) children.get(73);
		menuPanel = (BaseView) children.get(74);
		rightPanel.setVisible(false);
		menuPanel.setVisible(false);
		tileMap = (TileMapData) children.get(65);
		// score counter
		for (int i = 0; i < 7; i++)
			scoreDigits[i] = (Bytes) texts.get(260 + i);
		timerPanel = (BaseView) children.get(84);
		timeText = (WrappedText) children.get(85);
		// lane titles and labels
		for (int i = 0; i < 4; i++) {
			Lane lane = game.lanes[i];
			DataReader source = children;
			lane.title = (Bytes) texts.get(12 + i);
			lane.label = (WrappedText) source.get(42 + i);
		}
		// A held game is resumed by dropping any dialog and reloading the player's slot.
		if (game.held) {
			game.held = false;
			hideDialog();
			advanceStage();
		}
		// Entering during a rush restores the full bar and the running overlay flash.
		if (game.rushing) {
			startFadeIn();
			showEndFade();
		}
	}

	/**
	 * Runs one frame. dt1 feeds the fades and the nextStageTime comparison; dt2 is the step for
	 * the simulation and every countdown. The order is: start gating, level rebuild, physics loop,
	 * rush and timers, labels, gauge, stage result, dialogs and fades, key repeat, soft key.
	 */
	public final void update(int dt1, int dt2) {
		// Large steps are capped, so a dt2 of 900 is simulated as 250.
		if (dt2 > 250) dt2 = 250;
		// startState 1 hands control to director phase 7 once and skips the rest of this frame.
		if (game.startState == 1) {
			game.startState = 2;
			director.setPhase((byte) 7);
			return;
		}
		if (!gameState.halted && controller.motion != null) {
			// director.busy is cleared only while the level runs; onTick ignores keys while it is
			// set.
			director.busy = false;
			if (activeTransition != null) return;
			// reset the level, if necessary
			resetLevelIfNeeded();
			if (!game.demo) {
				boolean inGame = game.slot >= 0;
				// Without a chosen slot, a queued game opens transition 6. Otherwise the message
				// is cleared and transition 0 opens after a one-frame wait on cursor, targeting
				// game.posX.
				if (!inGame) {
					game.pendingStart = false;
					if (game.queued) {
						startTransition(6);
					} else {
						setMessage((Bytes) null);
						leftMenu.iconMode = 0;
						if (cursor < 0) {
							cursor += dt2;
							return;
						}
						cursor = -1;
						game.target = game.posX;
						startTransition(0);
					}
				} else if (!game.cleared && game.pendingStart) {
					game.pendingStart = false;
					if (game.queued) {
						game.queued = false;
						startTransition(6);
					} else {
						startTransition(1);
					}
				}
			}
		}
		// The rebuild runs once per halt, since needsRefresh is set again only when the player
		// halts.
		if (gameState.halted || controller.motion == null) {
			if (needsRefresh) {
				((GameScreen) Engine2.app.screen).flushCache();
				// 87 is the command that handleCommand answers with finish; it is set back to 0
				// when a logged command is replayed below.
				pendingAction = 87;
				GameController ctrl = controller;
				GameScreen screen = (GameScreen) Engine2.app.screen;
				Engine2 model = screen.game;
				ctrl.motion = null;
				ctrl.iconPanel = null;
				ctrl.menu = null;
				// unload the previous sprite
				if (ctrl.spriteId != 86) {
					ctrl.clearAnim();
					screen.release(ctrl.spriteId);
				}
				// Both ids follow the world. World 2, for example, gives level data 9 and sprite
				// set 61, which pairs with 51 and releases 50.
				int levelSprite = model.world + 7;
				ctrl.spriteId = model.world + 59;
				int ownSprite;
				switch (ctrl.spriteId) {
					case 59:
					case 60:
					case 62:
					case 63:
						ownSprite = 50;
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
						ownSprite = 51;
						break;
					default:
						ownSprite = 87;
						break;
				}
				// The unused one of 50 and 51 is released; with ownSprite 87, 50 is released.
				int otherSprite = ownSprite == 50 ? 51 : 50;
				screen.release(otherSprite);
				DataReader levelData = screen.load(levelSprite, false);
				Engine2 engine = ((GameScreen) Engine2.app.screen).game;
				TileMapData layout = (TileMapData) levelData.get(1);
				// The player's row and box references are dropped before the grid they point into
				// is replaced.
				if (engine.player != null) {
					Engine2 player = engine.player;
					player.row = null;
					player.rowSize = 0;
					player.boxIndex = 0;
					player.prevBoxIndex = 0;
					player.currentBox = null;
					player.prevBox = null;
				}
				if (engine.boxGrid != null) {
					for (int i = 0; i < engine.rows; i++)
						engine.boxGrid[i] = null;
				}
				engine.boxGrid = (Hitbox[][]) null;
				engine.rowSizes = null;
				// build the hitbox rows
				int pos = 1;
				int rowCount = layout.values[0];
				engine.rows = rowCount;
				engine.rowSizes = new int[rowCount];
				engine.boxGrid = new Hitbox[rowCount][];
				for (int i = 0; i < rowCount; i++) {
					int size = layout.values[pos];
					engine.rowSizes[i] = size;
					engine.boxGrid[i] = new Hitbox[size];
					// Entries with flag 0x400 make no box, so a row reads size plus extra entries,
					// while boxIndex counts only the boxes created.
					int entries = size + layout.values[pos + 1];
					int boxIndex = 0;
					int start = layout.values[pos + 2];
					pos += 3;
					// Each row's running height starts at 744 and rises with every 0x400 entry.
					int level = 744;
					for (int j = 0; j < entries; j++) {
						int flags = layout.values[pos++];
						int rise = 0;
						int length = 0;
						// Operands: with none of the bits in masks 0xc02, 0x1180 and 0xc, the
						// entry reads two values (length, rise) when 0x40 is set and none
						// otherwise. With any of those bits, it reads one value that serves as
						// both.
						if ((flags & 0xc02) == 0 && (flags & 0x1180) == 0 && (flags & 0xc) == 0) {
							if ((flags & 0x40) != 0) {
								length = layout.values[pos++];
								rise = layout.values[pos++];
							}
						} else {
							rise = length = layout.values[pos++];
						}
						// Flags then override by priority. 0x200 and 0x30 set fixed pairs, 0x1000
						// and 0x802 zero the rise, and 0xc scales the rise from the length.
						// Without 0x40, flags 0x180 scale it as well, while 0x400 zeroes the
						// length.
						if ((flags & 0x200) != 0) {
							rise = 26810;
							length = 17873;
						} else if ((flags & 0x30) != 0) {
							rise = 101283;
							length = 110220;
						} else if ((flags & 0x1000) != 0) {
							rise = 0;
						} else if ((flags & 0x802) != 0) {
							rise = 0;
						} else if ((flags & 0xc) != 0) {
							// Fixed-point scaling by 23844/65536: a length of 100000 gives a rise
							// of 36383.
							rise = (int) ((long) length * 23844 >> 16);
						} else if ((flags & 0x40) == 0) {
							if ((flags & 0x180) != 0) {
								rise = (int) ((long) length * 37838 >> 16);
							} else if ((flags & 0x400) != 0) {
								length = 0;
							}
						}
						// A box starts at the running x, which advances by each created box's
						// length, so boxes sit end to end.
						if ((flags & 0x400) != 0) {
							level += rise;
						} else {
							engine.boxGrid[i][boxIndex] = new Hitbox();
							engine.boxGrid[i][boxIndex].init(flags, start, level, length, rise, true, i, -1);
							start += engine.boxGrid[i][boxIndex].length;
							boxIndex++;
						}
					}
				}
				// Only a halted player is moved to the layout's start row and mark, which are the
				// two values after the last row.
				if (engine.player.halted) {
					engine.startRow = layout.values[pos];
					engine.mark = layout.values[pos + 1] + 18350;
					engine.activeRow = engine.startRow;
					engine.player.placeAt(engine.activeRow, engine.mark);
				}
				// The player is attached to the active row and released from halt, which ends this
				// rebuild trigger.
				engine.player.setRow(engine.boxGrid[engine.activeRow], engine.rowSizes[engine.activeRow]);
				engine.player.halted = false;
				int intValue = (Integer) levelData.get(0);
				ctrl.animator.character = intValue;
				// The animator's widgets load from resource 48 only when its menu is still null.
				// Later rebuilds just set the character and advance.
				boolean created = ctrl.animator.menu != null;
				if (!created) {
					CharacterAnimator animator = ctrl.animator;
					animator.data = ((GameScreen) Engine2.app.screen).load(48, false);
					animator.menu = (BaseView) animator.data.get(0);
					Widget menuWidget = animator.menu;
					animator.setBounds(menuWidget.posX, menuWidget.posY, menuWidget.width, menuWidget.height);
					menuWidget.bindAnimator(animator);
					animator.label = (WrappedText) animator.data.get(8);
					animator.label.bindAnimator(animator);
					animator.background = (EntryList) animator.data.get(1);
					for (int i = 0; i < 6; i++) {
						FontSet font = (FontSet) animator.data.get(2 + i);
						animator.panels[i] = new MenuPanel(animator, font);
						animator.markers[i] = (AnimationState) animator.data.get(9 + i);
						AnimationState marker = animator.markers[i];
						marker.source = animator.panels[i];
						marker.delay = 7;
						marker.offset = 0;
						marker.frame = 0;
					}
					// Position tables 0 to 40 come from items 15 to 55.
					for (int i = 0; i < 41; i++)
						animator.positions[i] = (short[]) animator.data.get(15 + i);
					animator.center = (short) (animator.width / 2);
					animator.advance(0, 0);
					animator.settle(0, 0);
				}
				ctrl.animator.advance(0, 0);
				// widget groups
				TileMapData motions = (TileMapData) levelData.get(2);
				int index = 1;
				short groups = (short) motions.values[0];
				ctrl.groupCount = groups;
				ctrl.groupSizes = new short[groups];
				ctrl.modes = new int[groups][];
				ctrl.widgets = new Widget[groups][];
				ctrl.lineCounts = new byte[groups][];
				for (int i = 0; i < ctrl.groupCount; i++) {
					short size = (short) motions.values[index++];
					ctrl.groupSizes[i] = size;
					if (size > 0) {
						// Four bits per widget and eight widgets per int, rounded up: 9 widgets
						// need (36+31)>>5 = 2 ints. Empty groups get null arrays.
						ctrl.modes[i] = new int[size * 4 + 31 >> 5];
						ctrl.widgets[i] = new Widget[size];
					} else {
						ctrl.modes[i] = null;
						ctrl.widgets[i] = null;
					}
				}
				screen.release(levelSprite);
				DataReader menuData = screen.load(ctrl.spriteId, false);
				BaseView menu = (BaseView) menuData.get(0);
				ctrl.fade = (EntryList) menuData.get(1);
				ctrl.active = true;
				ctrl.state = 1;
				ctrl.menu = menu;
				BaseView iconPanel = (BaseView) screen.load(57, false).get(3);
				ctrl.iconPanel = iconPanel;
				int widgetIndex = 0;
				// Widgets are taken from the menu in child order, group by group, so the menu's
				// child order must match the group sizes.
				for (int i = 0; i < ctrl.groupCount; i++) {
					short size = ctrl.groupSizes[i];
					short textCount = 0;
					for (int j = 0; j < size; j++) {
						Widget item = ctrl.menu.child(widgetIndex++);
						int mode = 0;
						// Mode by widget kind. Text with flag 1 is 0. Flag 2 is 4 when both sizes
						// are exact multiples of the font cell, else 6. Flag 3 is 1 or 3 by the
						// glyph cell. A style 3 view is 5 or 2 by its first child's flag. Anything
						// else stays 0.
						if (item instanceof WrappedText && Engine2.hasFlag(((WrappedText) item).style, (byte) 1)) {
							mode = 0;
						} else if (item instanceof WrappedText && Engine2.hasFlag(((WrappedText) item).style, (byte) 2)) {
							WrappedText text = (WrappedText) item;
							FontSet font = (FontSet) text.font;
							if (text.width != 0 && text.height != 0
									&& text.width % font.charWidth(0) == 0
									&& text.height % font.charHeight(0) == 0) {
								mode = 4;
							} else mode = 6;
							textCount++;
						} else if (item instanceof WrappedText && Engine2.hasFlag(((WrappedText) item).style, (byte) 3)) {
							WrappedText text = (WrappedText) item;
							if (text.width != 0 && text.height != 0
									&& text.width % text.glyph.cellWidth == 0
									&& text.height % text.glyph.cellHeight == 0) {
								mode = 1;
							} else mode = 3;
							textCount++;
						} else if (item instanceof BaseView && Engine2.hasStyle(((BaseView) item).style, (byte) 3)) {
							Widget inner = ((BaseView) item).child(0);
							if (inner instanceof WrappedText && Engine2.hasFlag(((WrappedText) inner).style, (byte) 2)) {
								mode = 5;
							} else if (inner instanceof WrappedText && Engine2.hasFlag(((WrappedText) inner).style, (byte) 3)) {
								mode = 2;
							}
							textCount++;
						}
						// store the 4-bit mode of the widget
						int[] packed = ctrl.modes[i];
						// j=10 lands in word 1 at shift 8. The old nibble is cleared before the
						// mode is ORed in.
						int word = j >> 3;
						int shift = (j & 7) << 2;
						packed[word] = ~(15 << shift) & packed[word];
						packed[word] = mode << shift | packed[word];
						ctrl.widgets[i][j] = item;
					}
					if (textCount > 0) {
						ctrl.lineCounts[i] = new byte[textCount];
					} else ctrl.lineCounts[i] = null;
					// Line counts are written only for widgets with text flag 3, looking through a
					// style 3 view to its first child.
					short line = 0;
					for (int j = 0; j < size; j++) {
						Widget item = ctrl.widgets[i][j];
						if (item instanceof BaseView && Engine2.hasStyle(((BaseView) item).style, (byte) 3)) {
							item = ((BaseView) item).child(0);
						}
						if (item instanceof WrappedText && Engine2.hasFlag(((WrappedText) item).style, (byte) 3)) {
							WrappedText text = (WrappedText) item;
							// compute the line count
							short charWidth;
							if (item instanceof WrappedText && Engine2.hasFlag(((WrappedText) item).style, (byte) 2)) {
								charWidth = ((WrappedText) text).font.charWidth(0);
							} else charWidth = text.glyph.cellWidth;
							short width = text.width;
							// Rounded up, so width 50 with a char width of 8 gives 7 lines.
							int lines = width / charWidth;
							if (lines * charWidth < width) lines++;
							ctrl.lineCounts[i][line++] = (byte) lines;
						}
					}
				}
				// A fresh motion binds the animator, icon panel and menu. render and update treat
				// a non-null motion as a built level.
				ctrl.motion = new ActorMotion(ctrl.animator, ctrl.iconPanel, ctrl.menu);
				ctrl.setBounds(iconPanel.posX, iconPanel.posY, iconPanel.width, iconPanel.height);
				// All 48 event nodes are shown on the rebuilt controller.
				for (int i = 0; i < 48; i++)
					controller.show(game.eventNodes[i]);
				// A logged command chain (marker not -1) is replayed by closing any transition and
				// starting game.nextCommand().
				if (!game.demo) {
					if (game.marker != -1) {
						if (activeTransition == null) {
							pendingAction = 0;
							game.pendingStart = false;
							isPaused = false;
							closeTransition();
							startTransition(game.nextCommand());
						}
					}
				}
				// Last steps: prepare, unsuspend unless the game is latched, then apply any
				// pending level reset.
				prepare();
				if (!director.game.latched) director.setSuspended(false);
				needsRefresh = false;
				resetLevelIfNeeded();
			}
			// Demo games close any transition. With none open, the cell is unlocked.
			if (activeTransition != null && game.demo) {
				closeTransition();
			}
			if (activeTransition == null) game.cell.locked = false;
		}
		// Rush state and 250-charge state from before this frame's simulation, compared later to
		// detect a rush end and a newly reached charge.
		boolean wasRushing = game.rushing;
		boolean wasCharged = game.progress >= 250;
		Engine2 model = game;
		int elapsed = dt2;
		if (!model.isOver() && !model.stopped) {
			Engine2 player = model.player;
			int remaining = dt2;
			// Each case uses part of remaining and returns the rest, so leftover time carries into
			// the next mode. The loop stops on a halt, an owner stop or no time left.
			while (remaining > 0 && !player.halted && !player.owner.stopped) {
				switch (player.mode) {
					case 0:
					case 1: {
						int step = remaining;
						// waiting
						if (player.pauseTimer > 0) {
							player.pauseTimer -= step;
							if (player.pauseTimer >= 0) {
								remaining = 0;
								break;
							}
							remaining = -player.pauseTimer;
							break;
						}
						// A step that would cross the box edge is cut to the time clampStep
						// returns for reaching it.
						int distance = player.deltaX(remaining);
						int edge = Engine2.edgeDistance(player.anchorX(), player.lastInput, player.boxIndex, player.row, player.rowSize);
						if (distance < 0) distance = -distance;
						if (distance > edge) {
							remaining = player.clampStep(edge);
							player.resetStep();
						}
						// With turnState 0 the step timer runs and fires at 0, unless the player
						// is held.
						if (player.turnState == 0) {
							player.stepTimer -= remaining;
							if (player.stepTimer <= 0 && !player.held) {
								player.fire();
							}
						}
						if (player.swing != 0) player.swingBy(remaining);
						int action = player.action;
						if (action != 11 && action != 10) {
							// A timed action ends when waitTicks runs out, and the overshoot comes
							// off remaining: waitTicks 10 with 16 remaining gives -6 and leaves
							// 10.
							if (Engine2.isTimed(player.action)) {
								player.waitTicks -= remaining;
								if (player.waitTicks <= 0) {
									remaining -= -player.waitTicks;
									if (player.mode == 1) player.setState(6);
									else player.setState(5);
								}
							}
						} else if (player.isBlocked(player.ticks)) {
							player.interact();
						}
						int oldX = player.posX;
						int oldY = player.posY;
						player.posX = oldX + player.deltaX(remaining);
						player.posY = oldY + player.deltaY(remaining);
						player.sync();
						player.owner.scrollTo(oldX, oldY);
						player.ticks += remaining;
						if (player.phase > 0) player.phase -= remaining;
						if (player.mode == 2) player.moveStep(remaining);
						player.advance(remaining);
						// Time not used goes back to the loop.
						remaining = step - remaining;
						break;
					}
					// Airborne step. It is cut at the box edge like the ground step; fall is the
					// vertical move for the time actually used.
					case 2: {
						int step = remaining;
						int used = remaining;
						int distance = player.deltaX(remaining);
						int edge = Engine2.edgeDistance(player.anchorX(), player.lastInput, player.boxIndex, player.row, player.rowSize);
						if (distance < 0) distance = -distance;
						if (distance > edge) {
							used = player.clampStep(edge);
							player.resetStep();
						}
						int fall = player.deltaY(used);
						int moveY = fall;
						int ground = player.currentBox.heightAt(player.posX) - player.posY;
						// limit is the distance to the box surface, raised by reach or a fixed
						// margin in a bonus. A landing happens when the speed after this step
						// points down and the fall passes limit; the move is then cut to end at
						// limit.
						int limit = ground;
						if (player.inBonus) {
							if (player.footing == 1) limit = ground - player.reach;
							else limit = ground - 9175;
						}
						// landed?
						if (player.velocity + (player.rate * step >> 10) < 0 && fall < limit) {
							if (limit < 0) used = player.clampY(limit);
							moveY = limit;
							player.ticks += used;
							player.onFall();
							if (player.action == 9 || player.action == 16) {
								player.snap(player.currentBox, true);
							}
							// A landing with action 0, slot at least threshold and a player not
							// exhausted branches on box flags: 0x30 interacts, 0x1c0 grabs, 0x1a00
							// enters state 5, and anything else returns to standing mode 0. Other
							// landings clear the bonus and enter state 6 with a bonus, or 5
							// without.
							if (player.action == 0 && player.slot >= player.threshold) {
								if (!player.isExhausted()) {
									if (player.bounce) {
										player.onBounce();
										player.bounce = false;
									}
									if (player.stopped) {
										player.inBonus = false;
										player.resetFlags();
									}
									if ((player.currentBox.flags & 0x30) != 0) {
										player.interact();
									} else if ((player.currentBox.flags & 0x1c0) != 0) {
										if (player.hasBonus()) player.leaveBonus();
										player.owner.stop();
										player.grab();
									} else if ((player.currentBox.flags & 0x1a00) != 0) {
										player.setState(5);
									} else {
										player.phase = 417;
										player.turnState = 2;
										player.mode = 0;
										player.frame = 0;
										if (player.target == 1) {
											player.requestAction(player.target);
										} else player.owner.stop();
									}
									player.target = 0;
									player.combo = 0;
									player.stopped = false;
									player.latched = false;
									if (player.mode != 4 && player.mode != 3)
										player.updatePose();
									player.sliding = false;
								}
							} else {
								player.inBonus = false;
								player.resetFlags();
								if (player.hasBonus()) player.setState(6);
								else player.setState(5);
							}
							// Slot and threshold are cleared after every landing.
							player.threshold = 0;
							player.slot = 0;
						} else {
							// keep on falling
							player.ticks += used;
							player.onFall();
							player.moveStep(used);
						}
						// The position is applied except in modes 3 and 4; in a special world,
						// only while the player is not exhausted.
						if (player.mode != 3 && player.mode != 4
								&& (!Engine2.isSpecial(player.owner.world) || !player.isExhausted())) {
							int oldX = player.posX;
							int oldY = player.posY;
							player.posX = oldX + player.deltaX(used);
							player.posY = oldY + moveY;
							player.sync();
							player.owner.scrollTo(oldX, oldY);
						}
						player.advance(used);
						remaining = step - used;
						break;
					}
					case 3: {
						int step = remaining;
						// absentTime counts down and stops at 0. When ticks reach marker, the
						// player comes back in mode 7.
						int absent = player.absentTime - remaining;
						if (absent < 0) absent = 0;
						player.absentTime = absent;
						player.ticks += step;
						if (player.ticks >= player.marker) {
							player.marker = 0;
							player.absentTime = 0;
							player.setPose(0);
							player.mode = 7;
							player.frame = 0;
							player.stopped = false;
							player.owner.resetView();
						}
						remaining = 0;
						break;
					}
					case 4:
						player.ticks += remaining;
						// When dropTimer runs out, mode 4 ends through landBonus or land.
						player.dropTimer -= remaining;
						if (player.dropTimer <= 0) {
							player.dropTimer = 0;
							if (player.hasBonus()) player.landBonus();
							else player.land();
						}
						player.advance(0);
						remaining = 0;
						break;
					case 5:
					case 6: {
						int step = remaining;
						// Trapped means a box with flags 0x1c0 and no move possible in either
						// direction.
						boolean trapped = (player.currentBox.flags & 0x1c0) != 0
								&& !player.owner.checkMove(false, true)
								&& !player.owner.checkMove(true, true);
						// Above the box top and not trapped, the player slides. The step is cut at
						// the box edge and, on a slope, at the ground.
						if (!trapped && player.posY > player.currentBox.top()) {
							int slope = player.slope();
							if (slope > 0) player.moveStep(remaining);
							else player.updatePose();
							int distance = player.deltaX(remaining);
							int edge = Engine2.edgeDistance(player.anchorX(), player.lastInput, player.boxIndex, player.row, player.rowSize);
							if (distance < 0) distance = -distance;
							if (distance >= edge) {
								remaining = player.clampStep(edge);
							}
							if (slope > 0) {
								int moveY = player.deltaY(remaining);
								int ground = player.currentBox.heightAt(player.posX) - player.posY;
								if (moveY <= ground) {
									moveY = ground;
									remaining = player.clampY(ground);
								}
								player.posY += moveY;
							}
							player.posX += player.deltaX(remaining);
							player.sync();
							player.ticks += remaining;
							player.advance(remaining);
							remaining = step - remaining;
							break;
						}
						player.ticks += remaining;
						// Otherwise a retry time 1500 past the current ticks is set. Once it is
						// reached, a box to respawn on is searched.
						if (player.retryTime == 0) {
							player.retryTime = player.ticks + 250 + 1250;
						} else if (player.ticks >= player.retryTime) {
							player.retryTime = 0;
							// search a hitbox to respawn on
							int distance = 0;
							int yOffset = 0;
							int tries = 0;
							boolean found = false;
							int x = player.posX;
							int rowIndex = player.neighborRow(4, 0);
							Hitbox[] boxes = player.owner.boxGrid[rowIndex];
							int boxCount = player.owner.rowSizes[rowIndex];
							int boxIndex = Engine2.findBox(player.anchorX(), boxes, boxCount);
							Hitbox box = null;
							if (boxIndex != -1) {
								box = boxes[boxIndex];
								if (box.accepts(player, 0)) found = true;
							}
							// Up to 30 rounds try seven directions from Engine2.dirs. Each round
							// widens the horizontal distance by a fixed step and raises the height
							// offset passed to accepts.
							while (tries < 30 && !found) {
								tries++;
								distance += 52429;
								for (int i = 0; i < 7; i++) {
									int dir = Engine2.dirs[i];
									int probeX = player.posX;
									// Bit 2 probes to the right, bit 1 to the left, and neither
									// keeps the same x.
									if ((dir & 2) != 0) {
										probeX = player.posX + distance;
									} else if ((dir & 1) != 0) {
										probeX = player.posX - distance;
									}
									x = probeX;
									int probeRow = player.neighborRow(Engine2.dirs[i], tries);
									rowIndex = probeRow;
									if (probeRow != -1) {
										Hitbox[] probeBoxes = player.owner.boxGrid[probeRow];
										boxes = probeBoxes;
										int probeCount = player.owner.rowSizes[probeRow];
										boxCount = probeCount;
										boxIndex = Engine2.findBox(player.anchorAt(probeX), probeBoxes, probeCount);
										if (boxIndex != -1) {
											box = probeBoxes[boxIndex];
											if (box.accepts(player, yOffset)) {
												found = true;
												break;
											}
										}
									}
								}
								yOffset += 32768;
							}
							// With no match after every round, the player falls back to the home
							// row at the spawn x.
							if (!found) {
								rowIndex = player.homeRow;
								x = player.anchorAt(player.spawnX);
								boxes = player.owner.boxGrid[rowIndex];
								boxCount = player.owner.rowSizes[rowIndex];
								boxIndex = Engine2.findBox(x, boxes, boxCount);
								box = boxes[boxIndex];
							}
							// The previous box data is saved before switching to the found box and
							// row.
							player.prevBoxIndex = player.boxIndex;
							player.boxIndex = boxIndex;
							player.prevBox = player.currentBox;
							player.currentBox = box;
							player.row = boxes;
							player.rowSize = boxCount;
							player.owner.activeRow = rowIndex;
							// keep some distance to the borders of the hitbox
							int newX = x;
							// Facing -1 keeps at least 131072 from the box's left edge and 32768
							// from its right; any other facing swaps the two margins.
							if (player.lastInput == -1) {
								int toRight = box.right() - x;
								if (x - box.left < 131072) {
									newX = box.left + 131072;
								} else if (toRight < 32768) {
									newX = box.right() - 32768;
								}
							} else {
								int fromLeft = x - box.left;
								if (box.right() - x < 131072) {
									newX = box.right() - 131072;
								} else if (fromLeft < 32768) {
									newX = box.left + 32768;
								}
							}
							player.posX = newX;
							// The player is placed on the box surface, all motion state is
							// cleared, and the player restarts in mode 7.
							player.posY = player.currentBox.heightAt(player.posX);
							player.owner.resetView();
							player.setPose(0);
							player.mode = 7;
							player.frame = 0;
							player.reset();
							player.refreshView();
							player.world = 0;
							player.action = 0;
							player.rows = -1;
							player.grade = 0;
							player.velocity = 0;
							player.sliding = false;
							player.combo = 0;
							player.phase = 0;
						}
						player.advance(remaining);
						remaining = 0;
						break;
					}
					case 7:
						player.ticks += remaining;
						remaining = 0;
						break;
					default:
						break;
				}
				// check for the player being idle for a long time
				if (player.bonusTime > 0 && !player.isBusy()
						&& player.action == 0
						&& (player.mode == 0 || player.mode == 7)
						&& player.ticks >= player.mark) {
					// Goes idle after bonus time when standing in mode 0 or 7 with action 0 and
					// ticks past mark.
					player.idle();
				}
			}
			// Rush countdown: rate falls by the elapsed time and progress follows rate/rushLength
			// of total. With rate and rushLength 7000 and total 500, progress is 250 after 3500.
			// Dropping below 0 resets the stage and posts event 21.
			if (model.rushing) {
				model.rate -= elapsed;
				if (model.rate < 0) {
					model.progress = 0;
					model.resetStage();
					model.postEvent(null, 0, 0, 21, -1);
				} else {
					model.progress = model.total * model.rate / model.rushLength;
				}
			}
			// In control mode 2 the hold timer runs at half speed during a rush and expires the
			// player at 0.
			if (model.holdTimer > 0 && model.controlMode == 2) {
				if (model.rushing) model.holdTimer -= elapsed / 2;
				else model.holdTimer -= elapsed;
				if (model.holdTimer <= 0) {
					model.player.expire();
				}
			}
			Node active = model.currentNode();
			// A type 25 node sets inBonus each time idleTimer drops below 0, and restarts it at
			// 7000.
			if (active != null && active.is(25)) {
				model.idleTimer -= elapsed;
				if (model.idleTimer < 0) {
					model.inBonus = true;
					if (model.inBonus)
						model.idleTimer = 7000;
				}
			}
		}
		int delta = dt2;
		int pendingBonus = gameState.bonus;
		int pendingItem = gameState.pendingItem;
		int itemValue = gameState.progress;
		WrappedText label = timeLabel;
		WrappedText counter = scoreLabel;
		int score = gameState.total;
		// Score blink: a changed total shows the new value and starts six toggles 300 apart,
		// ending visible. New totals wait until the toggles finish.
		if (pendingCount > 0) {
			delayTimer -= dt2;
			if (delayTimer <= 0) {
				counter.setVisible(!counter.visible);
				pendingCount--;
				if (pendingCount > 0) {
					delayTimer = BONUS_TICKING_REPEAT;
				}
			}
		} else if (score != lastLevel) {
			// score changed
			lastLevel = score;
			delayTimer = BONUS_TICKING_REPEAT;
			pendingCount = 6;
			counter.setText(new Bytes(lastLevel));
			counter.setVisible(true);
		}
		// Info label priority: the running exhausted blink, then a new exhausted warning, then one
		// message every TICKING_REPEAT_TIME, chosen from collected bonus, held item, node info or
		// the world icon.
		if (bonusCounter > 0) {
			bonusTimer -= delta;
			if (bonusTimer <= 0) {
				label.setVisible(!label.visible);
				bonusCounter--;
				if (bonusCounter > 0) {
					bonusTimer = BONUS_TICKING_REPEAT;
				} else {
					bonusActive = false;
				}
			}
		} else if (!bonusActive && gameState.isExhausted()) {
			bonusActive = true;
			bonusTimer = BONUS_TICKING_REPEAT;
			bonusCounter = TICKING_REPEAT;
			label.setText(bonusCountImage);
			label.setVisible(true);
			// waitTicks restarts here so the warning stays up for a full interval.
			game.waitTicks = TICKING_REPEAT_TIME;
		} else {
			game.waitTicks = game.waitTicks - delta;
			if (game.waitTicks <= 0) {
				game.waitTicks = TICKING_REPEAT_TIME;
				if (pendingBonus > 0) {
					int rate = gameState.bonusRate;
					// display the collected bonus
					int total = pendingBonus * rate;
					if (total > 999999) total = 999999;
					Engine2 player = gameState;
					player.bonus = 0;
					player.bonusRate = 0;
					gameState.pendingItem = 0;
					label.setText(new Bytes(new Bytes(rate).concat(pauseImage.concat(new Bytes(total).data).data)));
					label.setVisible(true);
					if (rate >= Bytes.thresholds[0]) {
						int level = -1;
						int chance;
						// The chance rises linearly from 20 at rate 2 to 100 at rate 16; rate 9
						// gives 7*80/14+20 = 60.
						if (rate <= 2) chance = 20;
						else if (rate >= 16) chance = 100;
						else chance = (rate - 2) * 80 / 14 + 20;
						// On success, level becomes the highest index from 5 down to 0 whose
						// threshold the rate reaches. Otherwise it stays -1 and no dialog shows.
						if (Engine2.random((short) 1, (short) 100) <= chance) {
							// find the highest reached threshold
							for (level = 5; level >= 0 && rate < Bytes.thresholds[level]; level--) {
							}
						}
						if (level >= 0) {
							Bytes icon = new Bytes(scoreDigits[level]);
							Bytes text = new Bytes(rate);
							text.add(new Bytes(scoreDigits[6]).data);
							showDialog(0, icon, text);
							// The sound chance rises from 50 to 100 the same way, so rate 9 gives
							// 75. The sound is 6 + level/2, or 9 + level/2 in region 5.
							int soundChance;
							if (rate <= 2) soundChance = 50;
							else if (rate >= 16) soundChance = 100;
							else soundChance = (rate - 2) * 50 / 14 + 50;
							if (Engine2.random((short) 1, (short) 100) <= soundChance) {
								int sound = level / 2;
								if (director.game.region == 5) {
									director.sound.play(9 + sound, false);
								} else {
									director.sound.play(6 + sound, false);
								}
							}
						}
					}
				} else if (gameState.bonusTime > 0 && pendingItem != 0) {
					if (gameState.itemCount(pendingItem, 0) > 0) {
						label.setText(new Bytes(labels[pendingItem]
								.concat(buffer.data)
								.concat(new Bytes(itemValue).data)
								.concat(scoreBuffer.data)
								.concat(new Bytes(gameState.bonusTime).data)));
						label.setVisible(true);
					}
				} else {
					Node current = game.currentNode();
					if (current != null && current.hasInfo()) {
						Node valueNode = game.currentNode();
						int value;
						// Value by node type: 3 and 23 use the value itself, 24 its levelValue,
						// 6/7/17/25 computeValue, and others 0. The count uses the first item's
						// duration for 3/23/24, count for 6/7/17/25, and 0 otherwise.
						if (!valueNode.is(3) && !valueNode.is(23)) {
							if (valueNode.is(24)) {
								value = Engine2.levelValue(valueNode.value);
							} else if (!valueNode.is(6) && !valueNode.is(7) && !valueNode.is(17) && !valueNode.is(25)) {
								value = 0;
							} else {
								value = valueNode.computeValue();
							}
						} else {
							value = valueNode.value;
						}
						Bytes prefix = new Bytes(value).concat(iconImage.data);
						Node countNode = game.currentNode();
						int count;
						if (!countNode.is(3) && !countNode.is(23) && !countNode.is(24)) {
							if (!countNode.is(6) && !countNode.is(7) && !countNode.is(17) && !countNode.is(25)) {
								count = 0;
							} else {
								count = countNode.count;
							}
						} else {
							count = countNode.items[0].duration;
						}
						Bytes text = new Bytes(prefix.concat(new Bytes(count).data));
						Node typeNode = game.currentNode();
						// Suffix image: hint for type 3, bonus for type 6, level for the rest.
						if (typeNode.is(3)) {
							text.concat(hintImage.data);
						} else if (typeNode.is(6)) {
							text.concat(bonusImage.data);
						} else {
							text.concat(levelImage.data);
						}
						WrappedText info = timeLabel;
						info.setText(text);
						info.setVisible(true);
					} else {
						// Without node info, the world's icon text is shown.
						label.setText(icons[game.world]);
						label.setVisible(true);
					}
				}
			}
		}
		// update the progress gauge
		if (!game.cell.isLocked()) {
			// The gauge effects run only while the cell is unlocked. During a rush, fadeIn is
			// parked at 0.
			if (game.rushing) {
				if (fadeIn.time != 0) {
					fadeIn.stopped = false;
					fadeIn.time = 0;
					fadeIn.tick(0, 0);
					fadeIn.stopped = true;
				}
			} else if (fadeIn.isStopped()) {
				// A stopped charge effect restarts when progress crosses 250 this frame or is at
				// 500 or more.
				if (!wasCharged && game.progress >= 250) {
					fadeIn.stopped = false;
					fadeIn.time = 0;
					fadeIn.tick(0, 0);
				} else if (game.progress >= 500) {
					fadeIn.stopped = false;
					fadeIn.time = 0;
					fadeIn.tick(0, 0);
				}
			} else {
				fadeIn.tick(dt1, dt2);
				// While running, the effect is held at 998 and stopped unless the gauge is full.
				boolean full = game.progress >= 500;
				if (!full && fadeIn.time >= 998) {
					fadeIn.time = 998;
					fadeIn.tick(0, 0);
					fadeIn.stopped = true;
				}
			}
			// Scales progress 0 to 500 onto width 0 to 147, so 250 gives 73.
			short width = (short) (game.progress * 147 / 500);
			if (healthPanel.width != width) {
				healthPanel.setSize(width, healthPanel.height);
			}
			int phase = game.phase;
			// Phase 1 fades the bar up to 500, then moves to phase 2 with the overlay. Phase 3
			// fades it down to 0, then returns to phase 0.
			if (phase == 1) {
				barFade.tick(dt1, dt2);
				if (barFade.time >= 500) {
					startFadeIn();
					showEndFade();
					game.phase = 2;
				}
				controller.refresh();
			} else if (phase == 3) {
				barFade.tick(dt1, dt2);
				if (barFade.time <= 0) {
					stopFade();
					game.phase = 0;
				}
				controller.refresh();
			} else if (phase == 2) {
				flashFade.tick(dt1, dt2);
			}
		}
		// rush ended
		if (wasRushing && !game.rushing) {
			// When a rush ends, the flash is parked, the bar fades backward from 500, and phase 3
			// begins.
			flashFade.stopped = false;
			flashFade.tick(0, 0);
			flashFade.stopped = true;
			startFadeOut();
			game.phase = 3;
		}
		// Stage logic needs a running level with a slot chosen, a game not over, and no open
		// transition.
		if (!gameState.halted && controller.motion != null && game.slot >= 0 && !game.isOver()) {
			boolean transitionActive = activeTransition != null;
			if (!transitionActive) {
				Node node = game.currentNode();
				if (node != null && node.duration > 0) updateTimer(false);
				// Resuming from suspension hides the hints, locks input, plays sound 4 and starts
				// fadeOut, which drives endRound and beginRound. A won game queues its next stage.
				if (game.suspended) {
					game.suspended = false;
					game.player.refreshView();
					GameController ctrl = controller;
					ctrl.hint.setVisible(false);
					ctrl.label.setVisible(false);
					game.cell.locked = true;
					director.sound.play(4, false);
					fadeOut.stopped = false;
					fadeOut.time = 0;
					fadeOut.tick(0, 0);
					if (game.isWon()) {
						game.queued = true;
					}
				}
				// inBonus shows a dialog naming the current node's first locked item.
				if (game.inBonus) {
					Engine2 model2 = game;
					model2.inBonus = false;
					if (model2.inBonus)
						model2.idleTimer = 7000;
					Node current = game.currentNode();
					if (current != null) {
						int count = current.count;
						for (int i = 0; i < count; i++) {
							Node item = current.items[i];
							// show the first locked item
							if (!item.unlocked) {
								showDialog(2, labels[item.type], null);
								break;
							}
						}
					}
				}
				if (!game.isOver()) {
					// A failure resets the round and the player and opens transition 5.
					if (game.isFailed()) {
						resetRoundState();
						gameState.reset();
						gameState.bonusType = -1;
						startTransition(5);
					} else if (game.isWon()) {
						Engine2 model2 = game;
						// A clear of the newest unlocked stage (stage equals posX) with 4 lives
						// unlocks one more, up to 11.
						boolean perfect = model2.stage == model2.posX && model2.lives() == 4;
						if (perfect) {
							Engine2 model3 = game;
							if (model3.posX != 11) model3.posX++;
						}
						game.queued = true;
						boolean delayed;
						if (Engine2.isSpecial(node.type)) {
							delayed = false;
						} else {
							delayed = node.is(14) || node.is(13) || node.is(22) || node.is(17)
									|| node.is(18) || node.is(19) || node.is(20);
						}
						// The listed node types first wait 1200 past dt1. When due, the first pass
						// expires the player, shows the quit dialog and sets retryPending, unless
						// the animator is in sequence 14, 26 or 24. The next due pass resets the
						// stage and opens transition 6.
						if (delayed && nextStageTime == 0) {
							nextStageTime = dt1 + 1200;
						} else if (nextStageTime <= dt1) {
							if (game.retryPending) {
								game.retryPending = false;
								game.resetStage();
								resetRoundState();
								gameState.bonusType = -1;
								nextStageTime = 0;
								toggleQuitDialog(false);
								game.bounce = true;
								startTransition(6);
							} else {
								CharacterAnimator animator = controller.animator;
								boolean falling = animator.sequence == 14 || animator.sequence == 26 || animator.sequence == 24;
								if (!falling) {
									gameState.expire();
									game.retryPending = true;
									game.suspended = true;
									toggleQuitDialog(true);
								}
							}
						}
					}
				}
				// A pending node is shown once; the current node is shown every frame.
				Node pending = game.pendingNode;
				if (pending != null) {
					game.pendingNode = null;
					controller.show(pending);
				}
				if (node != null) {
					controller.show(node);
				}
			}
		}
		if (!gameState.halted && controller.motion != null && game.slot >= 0 && !game.isOver()) {
			boolean transitionActive = activeTransition != null;
			if (!transitionActive) {
				// A new bonusType halts the game behind the confirm dialog unless a rush is on,
				// and is consumed at once. A halted game with no bonusType is released and its
				// dialog closed.
				if (gameState.bonusType != -1) {
					if (!game.rushing) {
						game.halted = true;
						game.suspended = true;
						toggleConfirmDialog(true);
					}
					gameState.bonusType = -1;
				} else if (game.halted) {
					game.halted = false;
					resetRoundState();
					toggleConfirmDialog(false);
				}
			}
		}
		// Once fadeOut reaches 100 it starts endRound, but only while flashEffect is stopped; at
		// 250 it parks itself.
		if (!fadeOut.isStopped()) {
			fadeOut.tick(dt1, dt2);
			if (fadeOut.time >= 100) {
				if (flashEffect.isStopped()) {
					endRound();
				}
				if (fadeOut.time >= 250) {
					resetMenuFade();
				}
			}
		}
		if (!flashEffect.isStopped()) {
			flashEffect.tick(dt1, dt2);
			if (flashEffect.time >= 2000) beginRound();
		}
		// The dialog is hidden when its fade reaches 2100.
		if (state != -1 && !timerFade.isStopped()) {
			timerFade.tick(dt1, dt2);
			if (timerFade.time >= 2100) {
				hideDialog();
			}
		}
		// repeat a held direction key
		if (pendingAction2 != 0) {
			switch (pendingAction2) {
				case 1: {
					// The held direction repeats only while the player's world is 0 and no bonus
					// is active.
					boolean airborne = gameState.world > 0;
					if (!airborne && !gameState.inBonus) handleDirectionKey(true);
					break;
				}
				case 2: {
					boolean airborne = gameState.world > 0;
					if (!airborne && !gameState.inBonus) handleDirectionKey(false);
					break;
				}
				default:
					break;
			}
		}
		controller.tick(dt1, dt2);
		// Vibrates once per exhausted spell; warningShown resets as soon as the player is not
		// exhausted.
		if (gameState.isExhausted()) {
			if (!warningShown && Engine2.vibrationEnabled()) {
				director.sound.vibrate(1000);
			}
			warningShown = true;
		} else warningShown = false;
		// A halted player triggers a rebuild next frame and suspends the director.
		if (gameState.halted) {
			needsRefresh = true;
			director.setSuspended(true);
		}
		// Soft key choice: control mode 1 gives RUSH, mode 2 CANCEL, and mode 7 MENU. Modes 0 and
		// 1, when not halted, give CONTINUE unless a tool action runs. Every other case gives
		// UNSET.
		if (director.game.slot >= 0 && !director.game.pendingStart || director.game.demo) {
			if (activeTransition != null) return;
			// update the soft key
			int softMode = UNSET;
			if (game.controlMode == 1) softMode = RUSH;
			else {
				int mode = gameState.mode;
				int action = gameState.action;
				if (mode == 2) softMode = CANCEL;
				else if (mode != 0 && mode != 1 || gameState.halted) {
					if (mode == 7) softMode = MENU;
				} else if (action != 11 && action != 10) {
					softMode = CONTINUE;
				} else {
					softMode = UNSET;
				}
			}
			if (softMode != softKeyMode) {
				softKeyMode = softMode;
				setMessage(digitImages[softKeyMode]);
			}
		}
	}

	/**
	 * Handles a key code. Keys are ignored during a transition, while the cell is locked, during a
	 * swing, without a motion, or while the director is busy. Keys 1 and 2 steer, 3 and 4 select,
	 * 7 ducks, 12 and 25 fire, 17 starts a rush and 18 opens the stage menu; 8 and 14 are
	 * swallowed.
	 */
	public final void onTick(int key) {
		boolean transitionActive = activeTransition != null;
		if (!transitionActive && !game.cell.isLocked() && gameState.swing == 0) {
			boolean hasMotion = controller.motion != null;
			if (!hasMotion) return;
			if (!game.demo) {
				boolean inGame = game.slot >= 0;
				if (!inGame && cursor < 0 && (key != 26 || key != 6)) {
					return;
				}
			}
			if (director.busy) return;
			Engine2 player = gameState;
			switch (key) {
				case 1:
					handleDirectionKey(true);
					// The key code is stored as the held direction, 1 or 2, for repeating.
					pendingAction2 = key;
					return;
				case 2:
					handleDirectionKey(false);
					pendingAction2 = key;
					return;
				case 3:
					handleSelectKey(-1);
					return;
				case 4:
					handleSelectKey(1);
					return;
				case 7:
					// Ducks only when standing in mode 0, not busy, and not in a tool action.
					if (player.mode == 0 && !player.isBusy()) {
						int action = player.action;
						boolean tool = action == 11 || action == 10;
						if (!tool) {
							player.duck(false);
							return;
						}
					}
					break;
				case 8:
					return;
				case 12:
				case 25: {
					// Fire: modes 0 and 1 fire unless a tool action runs. Mode 2 sets target 3
					// while stopping, or requests 12 in a bonus or 8 otherwise when not starting.
					// Mode 4 fires without a bonus, and mode 7 walks forward.
					if (director.sound.current != null) director.sound.stop();
					Engine2 actor = gameState;
					int mode = actor.mode;
					int action = actor.action;
					int facing = actor.lastInput;
					switch (mode) {
						case 0:
						case 1:
							if (action != 11 && action != 10) {
								actor.fire();
								return;
							}
							return;
						case 2:
							if (actor.isStopping()) {
								actor.target = 3;
								return;
							}
							if (!actor.isStarting()) {
								if (actor.inBonus) {
									actor.requestAction(12);
									return;
								}
								actor.requestAction(8);
								return;
							}
							break;
						case 4:
							if (!actor.hasBonus())
								actor.fire();
							break;
						case 7:
							actor.walk(facing);
							return;
						default:
							break;
					}
					return;
				}
				case 14:
					return;
				case 17:
					// A rush needs progress of at least 250, a player not exhausted, and no rush
					// running. rate = progress*7000/500, so 250 gives 3500. That value is stored
					// as rushLength and progress as total for update's countdown.
					if (!gameState.isExhausted() && !game.rushing && game.progress >= 250) {
						// start the rush
						Engine2 model = game;
						model.postEvent(null, 0, 0, 20, -1);
						model.rate = model.progress * 7000 / 500;
						model.rushLength = model.rate;
						model.total = model.progress;
						// A rush halves the cell speed and the player's grade and velocity, and
						// doubles the player's timers.
						model.cell.setSpeed(model.cell.speed() / 2);
						model.rushing = true;
						Engine2 actor = model.player;
						actor.resetFlags();
						actor.grade /= 2;
						actor.velocity /= 2;
						actor.timerA *= 2;
						actor.waitTicks *= 2;
						actor.timerB *= 2;
						barPanel.setVisible(false);
						barFade.stopped = false;
						barFade.time = 0;
						// The bar fades forward at a positive rate toward 500 while phase is 1.
						barFade.setRate(65536);
						barFade.tick(0, 0);
						game.phase = 1;
					}
					break;
				case 18:
					// Outside a rush and outside a demo, the stage menu targets the current stage
					// and opens transition 9 when a slot is chosen, or 1 otherwise.
					if (!game.rushing && !game.demo) {
						Engine2 model = game;
						if (!model.demo) {
							model.target = model.stage;
							if (model.slot >= 0) {
								startTransition(9);
								return;
							}
							startTransition(1);
						}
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
	 * Release all resources.
	 */
	public final void unload() {
		// The base unloads first. The controller's animation is then cleared and the reference
		// dropped, so nothing may use the controller afterwards.
		super.unload();
		controller.clearAnim();
		controller = null;
	}

	/**
	 * Clears the key repeat and restores the one-shot gates; source 25 or 12 also clears the
	 * player's held flag. It is ignored while a transition is open.
	 */
	public final void onEvent(int source) {
		if (activeTransition != null) return;
		pendingAction2 = 0;
		firstFrame = true;
		pendingReset = true;
		if (source == 25 || source == 12) {
			gameState.held = false;
		}
	}

	/**
	 * The stage position comes from stage*4 + slot; stage 2 with slot 3 passes 11 to
	 * computeOffset.
	 */
	public final void updateCamera() {
		game.clearStage();
		Engine2 model = game;
		Engine2 stageModel = game;
		int offset = stageModel.stage * 4;
		int position = model.computeOffset(stageModel.slot + offset);
		game.setStage(position);
	}

	/**
	 * Consumes resetPending once. It clears retry and halt, resets the player and its bonus,
	 * closes any dialog, restarts the round visuals, and builds a new motion from the existing
	 * parts.
	 */
	private void resetLevelIfNeeded() {
		if (game.resetPending) {
			game.resetPending = false;
			Engine2 model = game;
			model.retryPending = false;
			model.halted = false;
			model.player.reset();
			Engine2 player = model.player;
			player.bonus = 0;
			player.bonusRate = 0;
			hideDialog();
			resetRoundState();
			GameController ctrl = controller;
			ctrl.motion = null;
			ctrl.motion = new ActorMotion(ctrl.animator, ctrl.iconPanel, ctrl.menu);
		}
	}

	/**
	 * Full visual restart. endRound followed by beginRound leaves flashEffect parked at 2000;
	 * startFadeOut followed by stopFade leaves the bar hidden at 0; phase returns to 0.
	 */
	private void resetRoundState() {
		game.suspended = false;
		endRound();
		beginRound();
		startFadeOut();
		stopFade();
		game.phase = 0;
		controller.refresh();
	}

	/**
	 * Lets the transition content handle the last key and finishes when it says so. Setting
	 * NEXTSTAGE forces a soft key refresh. It then detaches the transition's widgets, drops the
	 * transition, redraws the hold timer and unlocks input.
	 */
	public final void closeTransition() {
		if (activeTransition == null) return;
		if (activeTransition.content.handleKey(Engine2.app.screen.lastKey)) finish();
		game.waitTicks = 0;
		softKeyMode = NEXTSTAGE;
		if (activeTransition == null) {
			int softMode = UNSET;
			if (game.controlMode == 1) softMode = RUSH;
			else {
				int mode = gameState.mode;
				int action = gameState.action;
				if (mode == 2) {
					softMode = CANCEL;
				} else if (mode != 0 && mode != 1 || gameState.halted) {
					if (mode == 7) softMode = MENU;
				} else if (action != 11 && action != 10) {
					softMode = CONTINUE;
				} else {
					softMode = UNSET;
				}
			}
			if (softMode != softKeyMode) {
				softKeyMode = softMode;
				setMessage(digitImages[softKeyMode]);
			}
		}
		leftMenu.iconMode = 0;
		setBuffer((Bytes) children.get(7));
		rightMenu.iconMode = 4;
		statusBar.setVisible(false);
		ScreenTransition transition = activeTransition;
		if (transition.panel != null) transition.panel.setParent((BaseView) null);
		if (transition.list != null) transition.list.setParent((BaseView) null);
		if (transition.footer != null) transition.footer.setParent((BaseView) null);
		activeTransition.attachTo((BaseView) null);
		activeTransition = null;
		Engine2.app.screen.pressedKey = 0;
		Node node = game.currentNode();
		if (node != null && node.duration > 0) updateTimer(true);
		game.cell.locked = false;
	}

	/**
	 * Opens a transition and locks input until closeTransition. The command is logged at
	 * commandLog[++marker], so a chain starts with marker at -1.
	 */
	public final void startTransition(int value) {
		game.queued = false;
		Engine2 model = game;
		model.cell.locked = true;
		int soundId;
		switch (value) {
			case 5:
				soundId = 2;
				break;
			case 6:
				soundId = 1;
				break;
			default:
				soundId = 3;
				break;
		}
		// Sound plays only at the start of a chain and while isPaused: type 5 plays 2, type 6
		// plays 1, others 3. isPaused is then cleared.
		if (model.marker == -1 && isPaused) {
			if (director.sound.play(soundId, false)) {
				lastSoftKey = soundId;
			}
			isPaused = false;
		}
		if (value == 5 || value == 6) {
			model.target = model.stage;
		}
		// a finished stage continues with the next one
		if (value == 0 && model.stages[model.stage].done) {
			value = 1;
		}
		// The command is logged after a finished stage's 0 has become 1.
		model.commandLog[++model.marker] = value;
		activeTransition = new ScreenTransition(value, this);
		activeTransition.bindScreen(this);
		ScreenTransition transition = activeTransition;
		int type = transition.type;
		DataReader data = ((GameScreen) Engine2.app.screen).load(57, true);
		transition.panel = (BaseView) data.get(11);
		BaseView menu = (BaseView) data.get(6);
		transition.footer = (BaseView) data.get(12);
		transition.panel.bindTransition(transition);
		transition.footer.setParent(menu);
		Engine2 screenModel = ((GameScreen) Engine2.app.screen).game;
		StageInfo stageInfo = screenModel.stages[screenModel.target];
		int laneIndex = stageInfo.laneIndex;
		Lane lane = screenModel.lanes[laneIndex];
		int bonusIndex = screenModel.bonus;
		// Only the target stage's lane label is shown, and none for type 4.
		for (int i = 0; i < 4; i++) {
			Widget laneLabel = screenModel.lanes[i].label;
			laneLabel.setVisible(i == laneIndex && type != 4);
		}
		WrappedText title = (WrappedText) data.get(17);
		WrappedText subtitle = (WrappedText) data.get(18);
		Bytes laneTitle = lane.title;
		if (type == 4) {
			title.setText((Bytes) data.get(41));
			subtitle.setText(Engine2.toBytes(""));
		} else {
			title.setText(laneTitle);
			if (type == 9) {
				subtitle.setText(stageInfo.titles[bonusIndex]);
			} else if (type == 3) {
				subtitle.setText(stageInfo.titles[screenModel.grade]);
			} else {
				subtitle.setText(stageInfo.caption);
			}
		}
		Bytes message;
		// Message text: types 1, 2 and 4 use 34; 0, 6 and 7 use 33; others 36. Soft key text: a
		// transition with choices uses 7 with icon 4, otherwise 35 with icon 1.
		if (type != 1 && type != 2 && type != 4) {
			if (type != 6 && type != 7 && type != 0) {
				message = (Bytes) data.get(36);
			} else {
				message = (Bytes) data.get(33);
			}
		} else {
			message = (Bytes) data.get(34);
		}
		Bytes softText;
		int softIcon;
		if (!transition.hasChoices()) {
			softText = (Bytes) data.get(35);
			softIcon = 1;
		} else {
			softText = (Bytes) data.get(7);
			softIcon = 4;
		}
		switch (type) {
			case 0:
				transition.setupText(stageInfo.intro, softText, softIcon, message, 59);
				break;
			case 1:
			case 2: {
				transition.list = (BaseView) data.get(14);
				transition.list.setParent(transition.panel);
				transition.content = transition.list.child(0);
				// Types 1 and 2 select the current slot when the target is the current stage.
				// Otherwise they select the first slot not cleared, which is 4 when all four are
				// cleared.
				if (screenModel.slot >= 0 && screenModel.target == screenModel.stage) {
					((BaseView) transition.content).select(screenModel.slot);
				} else {
					// select the first slot that is not cleared
					int first;
					for (first = 0; first < 4 && screenModel.isCleared(screenModel.target, first); first++) {
					}
					((BaseView) transition.content).select(first);
				}
				// Each of the four rows gets its stage title and image 0 from resource 3; the row
				// after them gets the same image.
				transition.cursor = (Widget) data.get(20);
				Picture image = null;
				DataReader images = ((GameScreen) Engine2.app.screen).load(3, true);
				int i;
				for (i = 0; i < 4; i++) {
					((WrappedText) data.get(25 + i)).setText(stageInfo.titles[i]);
					transition.prepareRow(i);
					Picture picture = (Picture) images.get(0);
					image = picture;
					((WrappedText) ((BaseView) transition.content).row(i).child(0)).setImage(picture);
				}
				((WrappedText) ((BaseView) transition.content).row(i).child(0)).setImage(image);
				transition.owner.rightMenu.iconMode = (byte) softIcon;
				transition.owner.setBuffer(softText);
				transition.owner.leftMenu.iconMode = 14;
				transition.owner.setMessage(message);
				break;
			}
			case 3:
				transition.setupText(stageInfo.texts[screenModel.grade], softText, softIcon, message, 69);
				break;
			case 4: {
				transition.list = (BaseView) data.get(15);
				transition.cursor = (Widget) data.get(21);
				transition.list.setParent(transition.panel);
				transition.content = transition.list.child(0);
				// Type 4 enables and shows rows up to posX out of 12.
				int unlocked = screenModel.posX;
				for (int i = 0; i < 12; i++) {
					BaseView row = ((BaseView) transition.content).row(i);
					row.setEnabled(i <= unlocked);
					row.setVisible(i <= unlocked);
				}
				((BaseView) transition.content).select(screenModel.stage);
				transition.owner.rightMenu.iconMode = (byte) softIcon;
				transition.owner.setBuffer(softText);
				transition.owner.leftMenu.iconMode = 14;
				transition.owner.setMessage(message);
				break;
			}
			case 5:
				transition.setupScroll(stageInfo.summary, 0, 64, 57, softText, softIcon, message, 14);
				break;
			case 6:
				transition.setupText(stageInfo.notes[bonusIndex], softText, softIcon, message, 67);
				break;
			case 7:
				transition.setupText(stageInfo.outro, softText, softIcon, message, 68);
				break;
			case 8:
				transition.setupScroll((Bytes) data.get(37), 0, 62, 70, softText, softIcon, message, 14);
				break;
			case 9: {
				Bytes bonusMessage = (Bytes) data.get(40);
				transition.setupText(stageInfo.texts[bonusIndex], softText, softIcon, bonusMessage, 58);
				break;
			}
			default:
				break;
		}
		// Layout by type: text pages are packed, lists measured and arranged, and scroll pages
		// pack their first child.
		transition.content.activate();
		switch (transition.type) {
			case 0:
			case 3:
			case 6:
			case 7:
			case 9:
				((BaseView) transition.content).pack();
				break;
			case 1:
			case 2:
			case 4: {
				BaseView content = (BaseView) transition.content;
				content.measure();
				content.arrange();
				break;
			}
			case 5:
			case 8:
				((BaseView) ((BaseView) transition.content).child(0)).pack();
				break;
			default:
				break;
		}
		Engine2.app.screen.pressedKey = 0;
		statusBar.setVisible(true);
		timerPanel.setVisible(false);
		// A dialog still fading is hidden when a transition opens.
		if (state != -1 && !timerFade.isStopped())
			hideDialog();
	}

	/**
	 * Ends a command chain. marker is set back to -1 and isPaused to true, so the next
	 * startTransition can play its sound again; lastSoftKey goes to sound.resume before the sound
	 * stops.
	 */
	public final void resumeAfterTransition() {
		game.marker = -1;
		director.sound.resume(lastSoftKey);
		isPaused = true;
		director.sound.stop();
	}

	/**
	 * Redraws only when the thousands change or refresh is set. 65400 gives minutes 1 and seconds
	 * 5, shown as "1:05"; negative times show as 0:00.
	 */
	private void updateTimer(boolean refresh) {
		int remaining = game.holdTimer;
		if (remaining < 0) remaining = 0;
		if (refresh || lastMinutes / 1000 != remaining / 1000) {
			lastMinutes = remaining;
			WrappedText label = timeText;
			int time = lastMinutes;
			int minutes = time / 60000 % 60;
			int seconds = time / 1000 % 60;
			Bytes text = new Bytes(minutes);
			// two second digits
			if (seconds < 10)
				text.add(Engine2.toBytes(":0").data);
			else
				text.add(Engine2.toBytes(":").data);
			text.add(new Bytes(seconds).data);
			label.setText(text);
			timerPanel.setVisible(true);
		}
	}

	/**
	 * Advance the actor after completing a stage.
	 */
	public final void advanceStage() {
		// The player is reset before its slot is loaded and the stage position recomputed.
		gameState.reset();
		game.loadSlot(game.slot);
		updateCamera();
	}

	public final void reloadResources() {
		super.reloadResources();
		// Animator data is reloaded from resource 48 after the base reload.
		controller.animator.data = ((GameScreen) Engine2.app.screen).load(48, true);
	}

	/**
	 * Closes any transition first, then hides a dialog whose fade is still among the cell's
	 * children. It removes the controller's fade and releases the sprite set when its id is below
	 * 86, along with resource 42.
	 */
	public final void leave() {
		closeTransition();
		if (game.cell.children.indexOf(timerFade) >= 0) hideDialog();
		super.leave();
		GameController ctrl = controller;
		GameScreen screen = (GameScreen) Engine2.app.screen;
		if (ctrl.fade != null) {
			screen.game.cell.remove(ctrl.fade);
			ctrl.fade = null;
		}
		if (ctrl.spriteId < 86)
			screen.release(ctrl.spriteId);
		director.release(42);
	}

	/**
	 * The screen is ready only when the base is ready and the animator data has loaded.
	 */
	public final boolean isReady() {
		if (super.isReady()) {
			CharacterAnimator animator = controller.animator;
			if (animator.data != null && animator.data.isReady())
				return true;
		}
		return false;
	}

	/**
	 * Command 87 finishes the screen. An open transition's answer replaces handled, and the base
	 * sees the command only when it is still unhandled.
	 */
	public final boolean handleCommand(int command) {
		boolean handled = false;
		if (command == 87) {
			pendingAction = 0;
			finish();
			handled = true;
		}
		if (activeTransition != null) {
			handled = activeTransition.handleCommand(command);
		}
		if (!handled) {
			handled = super.handleCommand(command);
		}
		return handled;
	}

	/**
	 * Shows the bar snapped to its end time 500 and stops the fade.
	 */
	private void startFadeIn() {
		barPanel.setVisible(true);
		barFade.stopped = false;
		barFade.time = 500;
		barFade.tick(0, 0);
		barFade.stopped = true;
	}

	/**
	 * Hides the overlay and bar and runs the fade backward from 500 at a negative rate; in phase
	 * 3, update waits for it to reach 0.
	 */
	private void startFadeOut() {
		overlayPanel.setVisible(false);
		barPanel.setVisible(false);
		barFade.stopped = false;
		barFade.time = 500;
		barFade.setRate(-65536);
		barFade.tick(0, 0);
	}

	/**
	 * Hides the bar and parks its fade at 0.
	 */
	private void stopFade() {
		barPanel.setVisible(false);
		barFade.stopped = false;
		barFade.time = 0;
		barFade.tick(0, 0);
		barFade.stopped = true;
	}

	/**
	 * Shows the overlay and runs its flash from 0; update ticks it while phase is 2.
	 */
	private void showEndFade() {
		overlayPanel.setVisible(true);
		flashFade.stopped = false;
		flashFade.time = 0;
		flashFade.tick(0, 0);
	}

}
