/*
 * Drives one screen of the game. `kind` selects the behaviour family (list, dialog, timed screen,
 * scrolling meter and others) and `mode` selects which screen and which node slots are used. Event
 * -118 loads the scene's node group and registers the handler with the canvas updaters. Each later
 * onPointer call waits until that group is ready, then runs prepare and onEnter to bind nodes, and
 * after that forwards to onTick. Node events pass through onEvent and handleEvent, which restyle
 * widgets and turn activated items into onCommand ids that switch the canvas mode. onExit, finish
 * and close unregister the handler and detach, and detaching releases the scene group.
 */
import javax.microedition.midlet.MIDlet;

public class ModeHandler extends Base {
	/**
	 * These two mode values are compared only by the kind 5 branch of onEnter.
	 */
	static final byte MODE_MUSIC = 24;
	static final byte MODE_SOUND = 25;
	/**
	 * Selects the branch taken in refresh, onEnter, onTick, onPress, onExit, detach and
	 * handleEvent. Both constructors set it before init, and init does not touch it.
	 */
	public byte kind;
	/**
	 * Its meaning depends on kind. Kind 0 uses it as the elapsed-time threshold, kind 3 as the
	 * last seen list selection, kind 4 as elapsed time, and kind 7 as the meter's scroll offset.
	 */
	public int counter;
	/**
	 * Kind 0 lets a key press skip the wait only when this is set. Kind 4 closes on the next tick
	 * once it is set.
	 */
	public boolean finished;
	public boolean instant;
	public GameCanvas game;
	public byte mode;
	public int sceneId;
	/**
	 * Command id to run again after tapCount reaches 2 in onPointer; 0 means none is pending.
	 */
	public int pendingCmd;
	public int tapCount;
	/**
	 * Countdown in onPointer calls before nextMode takes effect.
	 */
	public int pause;
	public Fade pendingFade;
	/**
	 * 30 means no queued change, 29 means close the screen, and any other value is a mode passed
	 * to setMode.
	 */
	public byte nextMode;
	/**
	 * True only for modes 7, 22, 16, 26 and 8, which have a node in slot 4 that follows the
	 * focused item.
	 */
	public boolean hasTarget;
	public Group rootNode;
	public Group topLabel;
	public Group toggleNode;
	public Image defaultImage;
	public Image altImage;
	public NodeTable nodes;
	public Node view;
	/**
	 * Seventeen texts from group 1, starting at slot 230, used as names by the mode 12 statistics.
	 */
	public Text[] cellsB;
	/**
	 * Fourteen texts from group 1, starting at slot 216, loaded for mode 0.
	 */
	public Text[] cellsA;
	public Fade fade;
	public Node target;
	public Group bar;
	public Sprite meter;
	/**
	 * Kind 7 clock. It starts at -2000, so scrolling begins only after 2000 units of delta have
	 * passed.
	 */
	public int minPos;
	/**
	 * Kind 0 uses it as accumulated time. Kind 7 uses it as the scroll duration of 6000.
	 */
	public int timer;
	/**
	 * Kind 7 divisor from scroll offset to meter position. It stays 0 when the meter fits, which
	 * disables scrolling.
	 */
	public int speed;

	/**
	 * Shared setup for both constructors. It creates empty text arrays, clears the command and
	 * mode queues, and sizes the handler to the canvas rectangle as scaled by
	 * GameEngine.scaleRect.
	 */
	public final void init(GameCanvas gameCanvas, byte mode, int sceneId) {
		this.cellsB = new Text[17];
		this.cellsA = new Text[14];
		this.game = gameCanvas;
		this.mode = mode;
		this.sceneId = sceneId;
		this.pendingCmd = 0;
		// 30 is the "nothing queued" value that onPointer checks before it counts down pause.
		this.nextMode = 30;

		int index;
		for(index = 0; index < this.cellsB.length; ++index) {
			this.cellsB[index] = null;
		}

		for(index = 0; index < this.cellsA.length; ++index) {
			this.cellsA[index] = null;
		}

		short[] bounds = GameEngine.scaleRect(gameCanvas.posX, gameCanvas.posY, gameCanvas.width, gameCanvas.height);
		this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		// Mode 0 frees four node groups on entry.
		if(this.mode == 0) {
			gameCanvas.release(36);
			gameCanvas.release(0);
			gameCanvas.release(4);
			gameCanvas.release(25);
		}

	}

	/**
	 * Used by the timed screens. The given counter and finished are stored after init, so init
	 * cannot overwrite them.
	 */
	public ModeHandler(GameCanvas gameCanvas, byte mode, int sceneId, int counter, boolean finished, int kind) {
		this.kind = (byte)kind;
		this.init(gameCanvas, mode, sceneId);
		this.finished = finished;
		this.counter = counter;
	}

	/**
	 * Every kind goes through init. Only kind 3 also seeds counter.
	 */
	public ModeHandler(GameCanvas gameCanvas, byte mode, int sceneId, int kind) {
		this.kind = (byte)kind;
		switch(kind) {
		case 2:
		case 5:
		case 6:
		case 8:
			this.init(gameCanvas, mode, sceneId);
			return;
		case 3:
			this.init(gameCanvas, mode, sceneId);
			// With -1 stored as the last selection, refresh treats the first real selection, even
			// index 0, as a change.
			this.counter = -1;
			return;
		case 4:
			this.init(gameCanvas, mode, sceneId);
			return;
		case 7:
			this.init(gameCanvas, mode, sceneId);
			return;
		default:
			this.init(gameCanvas, mode, sceneId);
		}
	}

	/**
	 * Kind 3 lays out child 1 of the newly selected list item only when the selection differs from
	 * counter, then stores the selection. Kind 8 in mode 16 syncs the two option toggles from the
	 * engine.
	 */
	public final void refresh() {
		Group list;
		int selected;
		switch(this.kind) {
		case 3:
			list = (Group)this.view;
			selected = list.selectedIndex;
			// A selectedIndex of -1 (nothing selected) is stored but not laid out.
			if(selected != this.counter) {
				if(selected != -1) {
					Group item = list.childGroup(selected);
					item = (Group)item.child(1);
					item.layout();
				}

				this.counter = selected;
			}

			return;
		case 8:
			list = (Group)this.view;
			// A true option maps to toggle index 0 and a false one to index 1, the same mapping
			// commands 15 and 17 read back.
			if(this.mode == 16) {
				((Group)list.childGroup(0).child(1)).setValue(this.game.engine.optionOne?0:1);
				((Group)list.childGroup(1).child(1)).setValue(this.game.engine.optionTwo?0:1);
				return;
			}
		default:
		}
	}

	/**
	 * Hides and disables the item at index and closes the gap by moving each later item to its
	 * predecessor's position. The item count is left unchanged.
	 */
	public final void removeItem(Group list, int index) {
		int last = list.childCount - 1;
		Group item = (Group)list.children[index];
		item.setVisible(false);
		item.setEnabled(false);

		// shift the following items up into the freed slot
		for(int position = last; position > index; --position) {
			// The loop runs from the end so that each predecessor is read before it moves. For
			// items at y 0, 16, 32 and 48 with index 1 removed, item 3 goes to 32 and item 2 goes
			// to 16.
			Node previous = list.childGroup(position - 1);
			list.childGroup(position).setPosition(previous.posX, previous.posY);
		}

		list.updateChildren();
		list.updateSize();
	}

	/**
	 * Undoes loadNodes and attach: unhooks the handler from the root, releases the scene group and
	 * drops every node reference, so nodes is null afterwards.
	 */
	public final void reset() {
		if(this.rootNode != null) {
			this.rootNode.setHandler((Group)null);
		}

		this.game.release(this.sceneId);
		this.rootNode = null;
		this.nodes = null;
		this.topLabel = null;
		this.toggleNode = null;

		int index;
		for(index = 0; index < this.cellsB.length; ++index) {
			this.cellsB[index] = null;
		}

		for(index = 0; index < this.cellsA.length; ++index) {
			this.cellsA[index] = null;
		}

	}

	/**
	 * Restyles the widget that sent the event, then maps the event code to an action. Returns
	 * whether the event was consumed; only -125 (through onCommand), -123, -122, -121 and -118 can
	 * return true.
	 */
	public final boolean onEvent(Node node, int event, int focus) {
		boolean eventHandled = false;
		if(event == -123 || event == -127 || event == -126 || event == -128 || event == -125) {
			// Event -123 restyles only when focus is not 0, and only Groups of node type 1 are
			// restyled.
			if((event != -123 || focus != 0) && node instanceof Group && GameEngine.isType(((Group)node).nodeType, (byte)1)) {
				Group groupNode = (Group)node;
				// focused, active and pressed select the sprite frame or image in each widget case
				// below.
				boolean eventProcessed = groupNode.focused;
				boolean nodeActivated = groupNode.active;
				boolean isJustPressed = groupNode.pressed;

				Image bgLevelImage;
				Group analogControlGroup;
				Node analogSpriteMG;
				Node analogSpriteZG;
				NodeTable grDesignTab;
				Sprite pausegame;

				switch(groupNode.widgetType) {
				// Single sprite: frame 1 while pressed, 0 when not pressed, and 2 when the widget
				// is inactive.
				case 2:
					pausegame = (Sprite)groupNode.child(0);
					if(nodeActivated) {
						pausegame.setFrame(isJustPressed?1:0);
					} else {
						pausegame.setFrame(2);
					}
					break;
				// Shown only while active. The alternate image marks focus, and the target moves
				// to the widget's scaled Y.
				case 3:
					groupNode.setVisible(nodeActivated);
					if(nodeActivated) {
						pausegame = (Sprite)groupNode.child(0);
						pausegame.setImage(eventProcessed?this.altImage:this.defaultImage);
						if(this.hasTarget && eventProcessed) {
							this.target.setPosition(this.target.posX, GameEngine.scalePoint(groupNode.getAbsX(), groupNode.getAbsY())[1]);
						}
					}
					break;
				// List widgets re-run refresh to follow their selection.
				case 4:
					this.refresh();
					break;
				// The two inner children show only while focused. The image taken from group 3
				// (slot 1 when focused, slot 2 when not) goes onto every label sprite, and the
				// target sits 14 below the widget.
				case 5:
					groupNode.setVisible(nodeActivated);
					if(nodeActivated) {
						analogControlGroup = (Group)groupNode.child(1);
						analogSpriteMG = (Group)analogControlGroup.child(0);
						analogSpriteZG = (Group)analogControlGroup.child(1);
						analogSpriteMG.setVisible(eventProcessed);
						analogSpriteZG.setVisible(eventProcessed);
						grDesignTab = ((GameCanvas)GameEngine.app.canvas).loadGroup(3, true);
						if(this.hasTarget) {
							if(eventProcessed) {
								bgLevelImage = (Image)grDesignTab.get(1);
								this.target.setPosition(this.target.posX, (short)(GameEngine.scalePoint(groupNode.getAbsX(), groupNode.getAbsY())[1] + 14));
							} else {
								bgLevelImage = (Image)grDesignTab.get(2);
							}

							for(int index = 0; index < analogControlGroup.childCount; ++index) {
								Group labelGroup = analogControlGroup.childGroup(index);
								Sprite labelSprite = (Sprite)labelGroup.child(0);
								labelSprite.setImage(bgLevelImage);
							}
						}
					}
					break;
				// Two sprites share the same frame rule as widget 2, but inactive here means not
				// focused.
				case 18:
					groupNode.setVisible(nodeActivated);
					if(nodeActivated) {
						analogControlGroup = (Group)groupNode.child(1);
						Sprite firstSprite = (Sprite)((Group)analogControlGroup.child(0)).child(0);
						Sprite secondSprite = (Sprite)((Group)analogControlGroup.child(1)).child(0);
						if(eventProcessed) {
							firstSprite.setFrame(isJustPressed?1:0);
							secondSprite.setFrame(isJustPressed?1:0);
						} else {
							firstSprite.setFrame(2);
							secondSprite.setFrame(2);
						}
					}
					break;
				// Frame 2 unless the widget is both active and focused.
				case 19:
					pausegame = (Sprite)groupNode.child(0);
					if(nodeActivated && eventProcessed) {
						pausegame.setFrame(isJustPressed?1:0);
					} else {
						pausegame.setFrame(2);
					}
					break;
				// Like widget 5, but the target moves 14 to the right and only child 0 gets the
				// image (slot 0 when unfocused).
				case 20:
					groupNode.setVisible(nodeActivated);
					if(nodeActivated) {
						analogControlGroup = (Group)groupNode.child(1);
						analogSpriteMG = (Group)analogControlGroup.child(0);
						analogSpriteZG = (Group)analogControlGroup.child(1);
						analogSpriteMG.setVisible(eventProcessed);
						analogSpriteZG.setVisible(eventProcessed);
						grDesignTab = ((GameCanvas)GameEngine.app.canvas).loadGroup(3, true);
						if(this.hasTarget) {
							if(eventProcessed) {
								bgLevelImage = (Image)grDesignTab.get(1);
								short targetX = (short)(GameEngine.scalePoint(groupNode.getAbsX(), groupNode.getAbsY())[0] + 14);
								this.target.setPosition(targetX, GameEngine.scalePoint(groupNode.getAbsX(), groupNode.getAbsY())[1]);
							} else {
								bgLevelImage = (Image)grDesignTab.get(0);
							}

							((Sprite)groupNode.child(0)).setImage(bgLevelImage);
						}
					}
					break;
				// Same handling as widget 3.
				case 21:
					groupNode.setVisible(nodeActivated);
					if(nodeActivated) {
						pausegame = (Sprite)groupNode.child(0);
						pausegame.setImage(eventProcessed?this.altImage:this.defaultImage);
						if(this.hasTarget && eventProcessed) {
							this.target.setPosition(this.target.posX, GameEngine.scalePoint(groupNode.getAbsX(), groupNode.getAbsY())[1]);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		switch(event) {
		// For kind 8 on focus 1, widget 21 shows text slot 5 in the top label and widget 5 hides
		// it. The event is never consumed.
		case -127:
			switch(this.kind) {
			case 8:
				if(!(node instanceof Group) || !GameEngine.isType(((Group)node).nodeType, (byte)1)) {
					break;
				}

				Group labelGroup = (Group)node;
				if(focus == 1) {
					if(labelGroup.widgetType == 21) {
						Text labelItem = (Text)this.nodes.get(5);
						this.setTopLabel(labelItem);
					} else if(labelGroup.widgetType == 5) {
						this.setTopLabel((Text)null);
					}
				}
			default:
				break;
			}
			eventHandled = false;
			break;
		case -126:
			eventHandled = false;
			break;
		// This case casts node to Group without checking. On focus 0 the node's commandId goes to
		// onCommand.
		case -125: {
			Group choiceGroup = (Group)node;
			if(focus == 0) {
				eventHandled = this.onCommand(choiceGroup.commandId);
			} else {
				eventHandled = false;
			}
			break;
		}
		// Reaching onExit needs the handler itself as the node and focus 0. The event is consumed
		// in every case.
		case -123:
			if(node == this && focus == 0) {
				this.onExit();
			}
			eventHandled = true;
			break;
		// Events -122 and -121 pass the key in focus. -122 goes to handleKey as a release and -121
		// as a press.
		case -122:
			eventHandled = this.handleKey(focus, true);
			break;
		case -121:
			eventHandled = this.handleKey(focus, false);
			break;
		// Starts loading: the scene group is requested and the handler joins the updaters, so
		// onPointer begins polling isLoaded.
		case -118:
			((GameCanvas)GameEngine.app.canvas).setLoading(true);
			this.attach();
			GameEngine.app.canvas.updaters.add(this);
			eventHandled = true;
			break;
		default:
			break;
		}

		return eventHandled;
	}

	/**
	 * Takes effect only when the toggle exists and is active; muted leaves it unhighlighted.
	 */
	public final void setMuted(boolean muted) {
		if(this.toggleNode != null && this.toggleNode.active) {
			this.toggleNode.setHighlighted(!muted);
		}

	}

	/**
	 * Leaves the updaters first. Detaching runs only when attach loaded a group.
	 */
	public final void finish() {
		GameEngine.app.canvas.updaters.remove(this);
		if(this.nodes != null) {
			this.detach();
		}

	}

	/**
	 * Mode 22 clears input and the tracker, and mode 10 saves records and edits the mode history
	 * before finish runs.
	 */
	public final void close() {
		if(this.mode == 22) {
			this.game.clearInput();
			this.game.engine.tracker.reset();
		}

		// When optionTwo is off, the first 20 in the history is removed. Later entries shift down
		// one slot and 28 fills the old last slot.
		if(this.mode == 10) {
			GameCanvas canvas = this.game;
			canvas.engine.saveRecords();
			if(!canvas.engine.optionTwo) {
				int length = canvas.historyLen;
				boolean removed = false;

				// drop mode 20 from the history and fill the freed end slot with mode 28
				for(int index = 0; index < length; ++index) {
					// Example: history 0, 20, 16 with length 3 becomes 0, 16, 28 and historyLen
					// becomes 2. Only the first 20 is removed; later ones shift like other
					// entries.
					if(removed) {
						canvas.history[index - 1] = canvas.history[index];
					} else if(canvas.history[index] == 20) {
						removed = true;
						--canvas.historyLen;
					}
				}

				if(removed) {
					canvas.history[length - 1] = 28;
				}
			}
		}

		this.finish();
	}

	/**
	 * Applies a yes or no answer for dialog modes 9, 10, 11, 13, 14, 15 and 27. Most "no" answers
	 * return to the previous mode. Any other mode returns false.
	 */
	public final boolean onChoice(boolean yesSelected) {
		switch(this.mode) {
		case 9:
			if(yesSelected) {
				this.game.setMode((byte)19);
			} else {
				this.game.setMode(this.game.previousMode());
			}
			return true;
		// Both answers are stored. The screen then closes after the pause countdown in onPointer
		// rather than at once.
		case 10:
			this.game.engine.setOptionOne(yesSelected, false);
			this.game.setLoading(true);
			this.pause = 2;
			this.nextMode = (byte)29;
			return true;
		case 11:
			if(yesSelected) {
				this.game.engine.startNew();
				this.game.engine.resumePending = true;
				this.game.setMode((byte)7);
			} else {
				this.game.setMode(this.game.previousMode());
			}
			return true;
		// "No" declines and then goes to mode 20 through command 82 when optionTwo is on,
		// otherwise to mode 0. "Yes" accepts, and the accepted flag is set only outside trial.
		case 13:
			if(!yesSelected) {
				this.game.engine.decline();
				if(this.game.engine.optionTwo) {
					this.onCommand(82);
				} else {
					this.game.setMode((byte)0);
				}
			} else {
				this.game.engine.accept();
				GameEngine engine = this.game.engine;
				if(!GameEngine.trial) {
					engine.accepted = true;
				}

				this.game.setMode((byte)0);
			}

			return true;
		// "Yes" sets retry and then runs command 13, which goes to mode 0.
		case 14:
			if(yesSelected) {
				this.game.engine.retry = true;
				this.onCommand(13);
			} else {
				this.game.setMode(this.game.previousMode());
			}
			return true;
		case 15:
			if(yesSelected) {
				this.onCommand(3);
			} else {
				this.game.setMode(this.game.previousMode());
			}
			return true;
		// "Yes" returns whatever command 22 returns.
		case 27:
			if(yesSelected) {
				return this.onCommand(22);
			} else {
				this.game.setMode(this.game.previousMode());
				return true;
			}
		default:
			return false;
		}
	}

	/**
	 * Scans only the view's first five children and returns the first whose mapped commandId
	 * equals type. It falls back to index 0 when none match.
	 */
	public final int findIndex(int type) {
		byte count = 5;

		Group item;
		for(int index = 0; index < count; ++index) {
			item = (Group)this.view;
			item = item.childGroup(index);
			if(type == mapType(item.commandId)) {
				return index;
			}
		}

		return 0;
	}

	/**
	 * Returns false only when no root node is bound, and true otherwise. In mode 22 keys first go
	 * to the cheat tracker; keys it does not take are forwarded to onPress or onRelease.
	 */
	public final boolean handleKey(int keyCode, boolean released) {
		boolean handledState = this.rootNode != null;
		if(!handledState) {
			return false;
		} else if(this.mode == 22) {
			Tracker tracker = this.game.engine.tracker;
			int[] keyCodes;
			// Releases only clear lastKey and are never taken by the tracker.
			if(released) {
				tracker.lastKey = 0;
				handledState = false;
			} else {
				tracker.lastKey = keyCode;
				tracker.count = 0;
				if(tracker.matching) {
					// feed the key to every cheat sequence that is still alive
					boolean anyActive = false;

					for(int cheat = 0; cheat < 4; ++cheat) {
						Tracker sequence = tracker.cheats[cheat];
						boolean detected = false;
						// A sequence advances when the key matches its next entry or that entry is
						// 0, which accepts any key. A mismatch deactivates the sequence.
						if(sequence.position < sequence.count && sequence.active) {
							if(sequence.keys[sequence.position] != keyCode && sequence.keys[sequence.position] != 0) {
								sequence.active = false;
							} else {
								++sequence.position;
								sequence.matching = sequence.position == sequence.count;
								detected = sequence.matching;
							}
						}

						// A completed sequence fires its effect and then leaves the loop, so later
						// sequences don't see this key.
						if(detected) {
							GameEngine engine = ((GameCanvas)GameEngine.app.canvas).engine;
							byte cheatId = (byte)cheat;
							switch(cheatId) {
							case 0:
								if(engine.level >= 0) {
									engine.advance(true);
								}

								tracker.onCheat((byte)0);
								break;
							case 1:
								if(engine.level >= 0) {
									engine.completeLevel();
								}

								tracker.onCheat((byte)1);
								break;
							case 2:
								if(!GameEngine.trial) {
									engine.bonus = 11;
								}

								tracker.onCheat((byte)2);
								break;
							case 3:
								engine.unlock(2);
								engine.unlock(1);
								engine.unlock(0);
								tracker.onCheat((byte)3);
							}
							// Because of this break, anyActive counts only sequences checked
							// before the one that fired.
							break;
						}

						if(tracker.cheats[cheat].active) {
							anyActive = true;
						}
					}

					// Once no sequence is active, matching stops and canvas input is cleared.
					if(!anyActive) {
						tracker.matching = false;
						((GameCanvas)GameEngine.app.canvas).clearInput();
					}

					handledState = true;
				} else if(tracker.active) {
					// two digit level code entry
					tracker.keys[tracker.position] = keyCode;
					if(tracker.position >= 1) {
						GameEngine engine = ((GameCanvas)GameEngine.app.canvas).engine;

						for(int cheat = 0; cheat < 4; ++cheat) {
							if(tracker.cheats[cheat].matching) {
								keyCodes = new int[2];
								keyCodes[0] = 0;
								keyCodes[1] = 0;

								for(int digit = 0; digit < 2; ++digit) {
									// Example: key codes 8 then 10 give digits 1 and 3, so
									// levelCode 13 is accepted; 8 then 11 gives 14, which is
									// skipped.
									keyCodes[digit] = tracker.keys[digit] - 7;
								}

								int levelCode = keyCodes[0] * 10 + keyCodes[1];
								if(levelCode < 14) {
									engine.jumpToLevel(levelCode);
								}

								tracker.active = false;
								tracker.reset();
							}
						}
					} else {
						++tracker.position;
					}

					handledState = true;
				} else {
					handledState = false;
				}
			}
		} else {
			handledState = false;
		}

		// Keys the tracker consumed never reach onPress or onRelease.
		if(!handledState) {
			if(released) {
				this.onRelease(keyCode);
			} else {
				this.onPress(keyCode);
			}
		}

		// Highlights follow the key: on while pressed, off on release. Keys 5 and 25 drive the top
		// label, and 6 and 26 drive the toggle node.
		switch(keyCode) {
		case 5:
		case 25:
			if(this.topLabel != null && this.topLabel.active) {
				this.topLabel.setHighlighted(!released);
			}
			break;
		case 6:
			if(this.toggleNode != null && this.toggleNode.active) {
				this.toggleNode.setHighlighted(!released);
			}
			break;
		case 26:
			if(this.toggleNode != null && this.toggleNode.active) {
				this.toggleNode.setHighlighted(!released);
			}
		}

		return true;
	}

	/**
	 * Hides the top label's sprite for null, otherwise shows the text; it does nothing before
	 * loadNodes has set the label.
	 */
	public final void setTopLabel(Text text) {
		if(this.topLabel == null) {
			return;
		}

		Sprite labelSprite = (Sprite)this.topLabel.child(0);
		labelSprite.setVisible(text != null);
		if(text != null) {
			labelSprite.setText(text);
		}

	}

	/**
	 * Same as setTopLabel, but for the sprite inside toggleNode.
	 */
	public final void setBottomLabel(Text text) {
		if(this.toggleNode == null) {
			return;
		}

		Sprite labelSprite = (Sprite)this.toggleNode.child(0);
		labelSprite.setVisible(text != null);
		if(text != null) {
			labelSprite.setText(text);
		}

	}

	/**
	 * Maps command ids 24 to 28 to types 5, 3, 4, 8 and 7. Every other id maps to 1, so findIndex
	 * and selectOption share one mapping.
	 */
	public static int mapType(int val) {
		switch(val) {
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
	 * Requires attach to have filled nodes. Slots 0 to 2 are always the root, top label and toggle
	 * node; extra slots depend on mode.
	 */
	public final void loadNodes() {
		this.rootNode = (Group)this.nodes.get(0);
		this.topLabel = (Group)this.nodes.get(1);
		this.toggleNode = (Group)this.nodes.get(2);
		if(this.mode == 0) {
			NodeTable textTable = this.game.loadGroup(1, true);

			for(int index = 0; index < 14; ++index) {
				this.cellsA[index] = (Text)textTable.get(216 + index);
			}
		}

		// Statistics screen. Node slots 3 to 7 receive best score, total score, total time, the
		// most frequent trick name and a completion percentage, all laid out under slot 8.
		if(this.mode == 12) {
			Sprite[] leftNodes = new Sprite[5];

			int index;
			for(index = 0; index < 5; ++index) {
				leftNodes[index] = new Sprite(3);
			}

			Group settingsNode = (Group)this.nodes.get(8);

			for(index = 0; index < 5; ++index) {
				leftNodes[index] = (Sprite)this.nodes.get(3 + index);
			}

			NodeTable textTable = this.game.loadGroup(1, true);

			for(index = 0; index < 17; ++index) {
				this.cellsB[index] = (Text)textTable.get(230 + index);
			}

			GameEngine records = this.game.engine.records;

			leftNodes[0].setText(new Text(records.bestScore));
			leftNodes[1].setText(new Text(records.totalScore));
			leftNodes[2].setText(new Text(records.totalTime));

			// pick the entry with the highest count
			int colorId = 0;
			short max = 0;
			// The comparison is strict, so ties keep the lowest index, and all-zero counts give
			// index 0.
			for(int cell = 0; cell < 17; ++cell) {
				if(records.trickCounts[cell] > max) {
					max = records.trickCounts[cell];
					colorId = cell;
				}
			}

			leftNodes[3].setText(new Text(this.cellsB[colorId]));
			GameEngine engine = this.game.engine;
			int cellId;
			if(GameEngine.trial) {
				cellId = 0;
			} else {
				// Example: 24 goals completed gives 24 * 100 / 48 = 50, shown as "50%". Integer
				// division rounds down.
				cellId = engine.goalsCompleted() * 100 / 48;
			}

			Text percentText = new Text(cellId);
			percentText.appendBytes(GameEngine.toText("%").data);
			leftNodes[4].setText(percentText);
			settingsNode.layout();
		}

		// From here the root routes node events to this handler.
		this.rootNode.setHandler(this);
		// Mode 0 and a suspended engine keep the loading state on.
		if(!this.game.engine.suspended && this.mode != 0) {
			((GameCanvas)GameEngine.app.canvas).setLoading(false);
		}

	}

	/**
	 * Binds nodes for the list and dialog screens. It sets the view and target, calls loadNodes,
	 * focuses the view, then applies per-mode layout. It needs the scene group already attached.
	 */
	public final void setupScene() {
		NodeTable imageTable = this.game.loadGroup(3, true);
		this.defaultImage = (Image)imageTable.get(0);
		this.altImage = (Image)imageTable.get(1);
		// Mode 19 keeps any earlier view.
		if(this.mode != 19) {
			this.view = (Node)this.nodes.get(3);
		}

		if(this.mode == 7 || this.mode == 22 || this.mode == 16 || this.mode == 26 || this.mode == 8) {
			this.hasTarget = true;
			this.target = (Node)this.nodes.get(4);
		}

		this.loadNodes();
		// A list view (node type 3) starts with its first item selected.
		if(this.view instanceof Group && GameEngine.isType(((Group)this.view).nodeType, (byte)3)) {
			((Group)this.view).select(0, true);
		}

		GameEngine.app.canvas.setFocus(this.view);
		// These dialog modes, plus mode 27, use slot 4 as the dialog and slots 5 and 6 as its two
		// sprites.
		boolean isDialog = this.mode == 13 || this.mode == 14 || this.mode == 9 || this.mode == 15 || this.mode == 10 || this.mode == 11;
		Sprite yesSprite;
		Group dialog;
		Sprite noSprite;
		Text yesText;
		Text noText;
		if(!isDialog && this.mode != 27) {
			if(this.mode == 18) {
				if(this.view instanceof Group && GameEngine.isType(((Group)this.view).nodeType, (byte)0)) {
					((Group)this.view).layout();
				}
			} else if(this.mode == 20) {
				GameCanvas canvas = this.game;
				// Mode 20 sets the top label to command 19 (close) while forward history remains,
				// otherwise to command 21 (mode 0).
				this.topLabel.commandId = canvas.historyPos < canvas.historyLen?19:21;
			} else if(this.mode == 8) {
				Group packList = (Group)this.nodes.get(3);
				GameEngine engine = this.game.engine;
				int lastUnlocked = -1;

				// Packs whose unlock bit is set are enabled: 84 uses bit 1, 85 bit 4 and 86 bit 2.
				// Walking from the end leaves lastUnlocked at the lowest enabled index.
				for(int index = packList.childCount - 1; index >= 0; --index) {
					Group pack = packList.childGroup(index);
					if(pack != null) {
						switch(pack.commandId) {
						case 84:
							if((engine.unlockedPacks & 1) != 0) {
								pack.setEnabled(true);
								lastUnlocked = index;
							}
							break;
						case 85:
							if((engine.unlockedPacks & 4) != 0) {
								pack.setEnabled(true);
								lastUnlocked = index;
							}
							break;
						case 86:
							if((engine.unlockedPacks & 2) != 0) {
								pack.setEnabled(true);
								lastUnlocked = index;
							}
						}
					}
				}

				if(lastUnlocked != -1) {
					packList.select(lastUnlocked, true);
				}
			}
		} else {
			// The label texts per dialog mode live in consecutive slot pairs from 8 to 21. Modes
			// not listed, such as 11, use 14 and 15.
			yesSprite = (Sprite)this.nodes.get(5);
			dialog = (Group)this.nodes.get(4);
			noSprite = (Sprite)this.nodes.get(6);
			if(this.mode == 13) {
				yesText = (Text)this.nodes.get(10);
				noText = (Text)this.nodes.get(11);
			} else if(this.mode == 9) {
				yesText = (Text)this.nodes.get(8);
				noText = (Text)this.nodes.get(9);
			} else if(this.mode == 14) {
				yesText = (Text)this.nodes.get(12);
				noText = (Text)this.nodes.get(13);
			} else if(this.mode == 15) {
				yesText = (Text)this.nodes.get(20);
				noText = (Text)this.nodes.get(21);
			} else if(this.mode == 27) {
				yesText = (Text)this.nodes.get(18);
				noText = (Text)this.nodes.get(19);
			} else if(this.mode == 10) {
				yesText = (Text)this.nodes.get(16);
				noText = (Text)this.nodes.get(17);
			} else {
				yesText = (Text)this.nodes.get(14);
				noText = (Text)this.nodes.get(15);
			}

			yesSprite.setText(yesText);
			noSprite.setText(noText);
			GameEngine.app.canvas.setFocus(dialog);
			dialog.layout();
			// Mode 10 disables the toggle and hides its label.
			if(this.mode == 10) {
				this.toggleNode.setEnabled(false);
				this.setBottomLabel((Text)null);
			}
		}

		Group list;
		if(this.mode == 22) {
			// Item 1 stays only when a level is in progress and it is not the final or bonus stage
			// of a finished game.
			boolean canResume = this.game.engine.level >= 0 && !this.game.engine.isFinalStage() && !this.game.engine.isBonusStage() && !this.game.engine.gameFinished;
			list = (Group)this.view;
			if(!canResume) {
				this.removeItem(list, 1);
			} else {
				Group item = (Group)list.children[1];
				item.setVisible(true);
				item.setEnabled(true);
			}

			list = (Group)this.view;
			boolean hasLastRow = this.game.engine.level >= 0 && !this.game.engine.gameFinished;
			boolean showFooter = !this.game.engine.gameFinished;
			int rows = list.childCount;
			if(!hasLastRow) {
				--rows;
			}

			// fit the list into the area left above the footer
			int areaHeight = showFooter?106:120;
			// Rows are limited by area / 16, so at most 6 rows fit with the footer and 7 without.
			int maxRows = areaHeight / 16;
			if(maxRows < rows) {
				rows = maxRows;
			}

			rows *= 16;
			Group listBox = (Group)list.child(0);
			listBox.setSize(listBox.width, (short)rows);
			Sprite footer = (Sprite)list.child(1);
			footer.setVisible(showFooter);
			if(showFooter) {
				// Example: 6 rows give a height of 96, and the footer lands at listBox.posY + 96 +
				// (120 - 96 - 14) / 2 = posY + 101.
				footer.setPosition(footer.posX, (short)(listBox.posY + rows + (120 - rows - 14) / 2));
			}

			list.layout();
		}

		if(this.mode == 7) {
			// Item 5 stays only when distributionType is not 0.
			boolean hasExtraItem = this.game.distributionType != 0;
			list = (Group)this.view;
			if(!hasExtraItem) {
				this.removeItem(list, 5);
			} else {
				Group item = (Group)list.children[5];
				item.setVisible(true);
				item.setEnabled(true);
			}
		}

	}

	/**
	 * Kind 6 adds two cases to onEvent for events it did not consume: focus changes update both
	 * labels, and command 14 stores the selected option and closes.
	 */
	public final boolean handleEvent(Node node, int event, int focus) {
		if(this.kind != 6) {
			return this.onEvent(node, event, focus);
		} else {
			boolean eventHandled = this.onEvent(node, event, focus);
			if(eventHandled) {
				return eventHandled;
			} else {
				switch(event) {
				case -128:
					if(node instanceof Group && GameEngine.isType(((Group)node).nodeType, (byte)1) && focus == 1) {
						int groupType = mapType(((Group)node).commandId);
						// Each option index i uses text slots 5 + 2i and 6 + 2i; for example index
						// 2 uses slots 9 and 10.
						int topText = 5 + 2 * this.findIndex(groupType);
						int bottomText = 5 + 2 * this.findIndex(groupType) + 1;
						Text topItem = (Text)this.nodes.get(topText);
						Text bottomItem = (Text)this.nodes.get(bottomText);
						this.setTopLabel(topItem);
						this.setBottomLabel(bottomItem);
						eventHandled = true;
					}
					break;
				case -125:
					Group choiceGroup = (Group)node;
					if(focus == 0 && choiceGroup.commandId == 14) {
						Group list = (Group)this.view;
						// The selected item's commandId goes through mapType, the same mapping
						// findIndex uses to restore the selection in onEnter.
						byte option = (byte)mapType(list.childGroup(list.selectedIndex).commandId);
						this.game.engine.selectOption(option);
						this.game.closeScreen();
						eventHandled = true;
					}
					break;
				default:
					break;
				}

				return eventHandled;
			}
		}
	}

	/**
	 * Per-update entry point. Its checks run in a fixed priority order: queued mode change, resume
	 * handshake, pending command, then either ticking the bound scene or finishing the load. Calls
	 * with y below 0 or above 1000 are ignored, and y reaches onTick as delta.
	 */
	public final void onPointer(int x, int y) {
		if(y >= 0) {
			if(y > 1000) {
				return;
			}

			// With pause 2 the queued change fires on the third call, since pause goes 2, 1, 0,
			// -1.
			if(this.nextMode != 30) {
				--this.pause;
				if(this.pause < 0) {
					if(this.nextMode == 29) {
						this.game.closeScreen();
					} else {
						this.game.setMode(this.nextMode);
					}
				}

				return;
			}

			// The resume takes two calls: the first marks the engine suspended and shows loading,
			// and the next resumes the game and clears both flags.
			if(this.game.engine.resumePending) {
				if(this.game.engine.suspended) {
					this.game.resumeGame();
					this.game.engine.resumePending = false;
					if(this.rootNode != null) {
						this.game.setLoading(false);
					}

					this.game.engine.suspended = false;
				} else {
					((GameCanvas)GameEngine.app.canvas).repaintAll = true;
					this.game.setLoading(true);
					this.game.engine.suspended = true;
				}

				return;
			}

			// The pending command runs again on every second call. Command 4 uses this to reach
			// mode 22 after showing loading.
			if(this.pendingCmd != 0) {
				++this.tapCount;
				if(this.tapCount >= 2) {
					this.tapCount = 0;
					this.onCommand(this.pendingCmd);
				}

				return;
			}

			// Until the root is bound, each call only checks readiness; prepare and onEnter run
			// once the group is ready.
			if(this.rootNode != null) {
				this.onTick(x, y);
			} else if(this.isLoaded()) {
				this.prepare();
				this.onEnter();
			}
		}

	}

	public void onShow() {
	}

	/**
	 * Runs once the scene group is ready and binds it. Most kinds call setupScene or loadNodes and
	 * then add their own setup.
	 */
	public void onEnter() {
		switch(this.kind) {
		case 0:
		case 1:
			this.loadNodes();
			break;
		case 2: {
			// Replaces a placeholder inside sprite slot 4's text with a built-in version string.
			// "-Error" is appended when the string differs from the MIDlet-Version property.
			this.setupScene();
			Sprite sprite = (Sprite)this.nodes.get(4);
			Text baseTemplate = (Text)this.nodes.get(5);
			Text tplBase = sprite.text;
			// The built-in version is three numbers joined by dots.
			Text tplExt = new Text(GameEngine.toText("."));
			Text version = new Text((byte)1);
			version.appendBytes(tplExt.data);
			version.appendBytes(new Text((byte)45).data);
			version.appendBytes(tplExt.data);
			version.appendBytes(new Text((short)53).data);

			Text strText = new Text(version);
			Text propertyName = GameEngine.toText("MIDlet-Version");
			// A missing property or a missing MIDlet becomes the text "NULL", which cannot match,
			// so the label gets the error suffix.
			String rawVersion = "NULL";
			try {
				rawVersion = ((MIDlet)GameEngine.app.midlet).getAppProperty(GameEngine.toJavaString(propertyName));
			} catch(NullPointerException e) {
			}

			if(rawVersion == null) {
				rawVersion = "NULL";
			}

			// the built-in version is shown as is, or marked when it differs from the descriptor
			Text versionLabel;
			if(new Text(GameEngine.toText(rawVersion)).matches(strText)) {
				versionLabel = strText;
			} else {
				strText.appendBytes(GameEngine.toText("-Error").data);
				versionLabel = strText;
			}

			Text varLabel = new Text(versionLabel);
			Text result = new Text();
			byte[] source = tplBase.data;
			byte[] pattern = baseTemplate.data;
			int patternPos = 0;
			int matchIndex;
			// find the placeholder text inside the template
			search: {
				// Both texts are zero-terminated byte arrays. An empty placeholder matches at
				// index 0.
				if(pattern[0] == 0) {
					matchIndex = 0;
				} else {
					for(int start = 0; source[start] != 0; ++start) {
						if(source[start] == pattern[0]) {
							int position = start;
							// Compares bytes until the placeholder's terminator is reached, which
							// means a full match; on a mismatch the scan moves to the next start.
							do {
								if(pattern[patternPos] == 0) {
									matchIndex = start;
									break search;
								}
							} while(source[position++] == pattern[patternPos++]);
							patternPos = 0;
						}
					}

					matchIndex = -1;
				}
			}

			// The result is the text before the match, then the version label, then the text after
			// the placeholder's length, if any remains.
			int prefixEnd = matchIndex;
			if(matchIndex > 0) {
				result.appendText(tplBase.substring(0, matchIndex));
			}

			result.appendBytes(varLabel.data);
			int suffixStart = prefixEnd + GameEngine.textLength(baseTemplate.data);
			if(suffixStart < GameEngine.textLength(tplBase.data)) {
				result.appendBytes(tplBase.substring(suffixStart, -1).data);
			}

			sprite.setText(result);
			return;
		}
		case 4:
			this.loadNodes();
			this.fade = (Fade)this.nodes.get(3);
			GameEngine.app.canvas.updaters.add(this.fade);
			this.fade.reversed = false;
			break;
		// Shows one entry plus one per unlocked enemy of type 1 among the 12, up to the four
		// children. In trial only the first is shown.
		case 5: {
			this.setupScene();
			Group view = (Group)this.view;
			GameEngine engine = ((GameCanvas)GameEngine.app.canvas).engine;
			int activeX = 0;
			if(!GameEngine.trial) {
				for(int x = 0; x < 12; x++) {
					Enemy e = engine.enemies[x];
					if(e.type == 1 && e.unlocked) {
						activeX++;
					}
				}
			}

			// Example: two qualifying enemies give 3, so children 0 to 2 show and child 3 is
			// hidden.
			int activeY = activeX + 1;

			for(int node = 0; node < 4; node++) {
				if(node < activeY) {
					view.child(node).setVisible(true);
					this.pendingFade = (Fade)this.nodes.get(4);
					// In mode 24 both cursors are retargeted and restarted for each visible child,
					// so they end on the last one, and the fade restarts forward.
					if(this.mode == MODE_MUSIC) {
						Cursor cursorA = (Cursor)this.nodes.get(5);
						Cursor cursorB = (Cursor)this.nodes.get(6);
						cursorA.target = view.child(node);
						cursorA.delay = cursorA.delay;
						cursorA.frame = 0;
						cursorA.time = 0;
						cursorB.target = view.child(node);
						cursorB.delay = cursorB.delay;
						cursorB.frame = 0;
						cursorB.time = 0;
						GameEngine.app.canvas.updaters.add(this.pendingFade);
						this.pendingFade.time = 0;
						this.pendingFade.reversed = false;
					}
				} else {
					view.child(node).setVisible(false);
				}
			}

			// Sprites in slots 7 and 8 stay visible only when exactly one entry is shown.
			if(activeY != 1) {
				Sprite spriteA = (Sprite)this.nodes.get(7);
				Sprite spriteB = (Sprite)this.nodes.get(8);
				spriteA.setVisible(false);
				spriteB.setVisible(false);
			}

			Text topText = null;
			// Mode 24 links the top label to command 13 and hides the toggle; mode 25 links the
			// top label to 88 and shows the toggle with command 1.
			if(this.mode == MODE_MUSIC) {
				topText = (Text)this.nodes.get(17);
				this.topLabel.commandId = 13;
				this.setBottomLabel((Text)null);
				this.toggleNode.commandId = 0;
			} else if(this.mode == MODE_SOUND) {
				topText = (Text)this.nodes.get(18);
				this.topLabel.commandId = 88;
				this.toggleNode.commandId = 1;
			}

			this.setTopLabel(topText);
			boolean showToggle = this.mode == MODE_SOUND;
			this.toggleNode.setEnabled(showToggle);
			this.toggleNode.setVisible(showToggle);
			break;
		}
		case 6: {
			this.setupScene();
			// The engine's stored option is mapped back to its list index, so the saved choice
			// starts selected.
			int x = this.findIndex(this.game.engine.selectedOption);
			((Group)this.view).select(x, true);
			break;
		}
		// Sizes a meter to 14 per line and compares its height with the bar. When the meter is
		// taller, speed is set so the scroll covers the overflow in 6000 units; otherwise the
		// meter is centred.
		case 7: {
			this.loadNodes();

			NodeTable gr6_36 = this.game.loadGroup(38, true);
			meter = (Sprite)gr6_36.get(4);
			bar = (Group)gr6_36.get(3);
			int meterWidth = meter.lineCount * 14;
			int totalDistance = meterWidth - bar.height;
			minPos = -2000;
			timer = 6000;
			// Example: overflow 300 gives speed 20, and after 6000 units counter is -6000, placing
			// the meter at -300.
			if(totalDistance > 0) {
				speed = timer / totalDistance;
			} else {
				// A negative overflow, such as -40, puts the meter at 20, which centres it.
				counter = -totalDistance / 2;
			}
			short[] pixels = GameEngine.scalePoint(meter.width, (short)meterWidth);
			meter.setSize(pixels[0], pixels[1]);
			meter.setPosition(meter.posX, (short)counter);
			break;
		}
		case 8:
			this.setupScene();
			this.refresh();
			break;
		default:
			this.setupScene();
			break;
		}

	}

	/**
	 * Advances the screen by delta. Each kind uses its own counters and ends by closing the screen
	 * or quitting the application.
	 */
	public void onTick(int x, int delta) {
		int minPosEnd;
		int segmentDistance;
		switch(this.kind) {
		case 0:
			this.timer += delta;
			// Kind 0 waits until timer reaches counter, or until a key press sets instant.
			if(this.instant || this.timer >= this.counter) {
				if(this.mode == 4) {
					GameEngine engine = this.game.engine;
					NodeTable texts = ((GameCanvas)GameEngine.app.canvas).loadGroup(1, true);
					NodeTable enemyData = ((GameCanvas)GameEngine.app.canvas).loadGroup(23, true);
					Table enemyLootTable = (Table)enemyData.get(1);
					Table enemyNameTable = (Table)enemyData.get(2);
					int dataPos = 0;

					// Enemy i takes texts at 17 + 4i, 66 + 4i and 115 + 4i, and single texts at
					// 164 + i, 177 + i, 190 + i and 203 + i.
					for(int index = 0; index < 12; ++index) {
						Enemy enemy = engine.enemies[index];
						enemy.points = enemyLootTable.values[index];
						int linesBase = 17 + index * 4;
						int hintsBase = 66 + index * 4;
						int quotesBase = 115 + index * 4;

						int entry;
						for(entry = 0; entry < 4; ++entry) {
							enemy.lines[entry] = (Text)texts.get(linesBase + entry);
							enemy.hints[entry] = (Text)texts.get(hintsBase + entry);
							enemy.quotes[entry] = (Text)texts.get(quotesBase + entry);
						}

						int number = index + 1;
						enemy.name = (Text)texts.get(163 + number);
						enemy.title = (Text)texts.get(176 + number);
						enemy.description = (Text)texts.get(189 + number);
						enemy.reward = (Text)texts.get(202 + number);
						// The type values form one stream: a type 4 entry is followed by an extra
						// parameter. For example, values 1, 4, 7, 2 give types 1, 4 (param 7) and
						// 2.
						entry = enemyNameTable.values[dataPos++];
						if(entry == 4) {
							enemy.param = enemyNameTable.values[dataPos++];
						}

						enemy.type = entry;
					}
					// Group 23 is released only after the engine has taken its data.
					engine.loadEnemyData((Table)enemyData.get(0));
					((GameCanvas)GameEngine.app.canvas).release(23);
				}

				this.game.closeScreen();
				return;
			}
			break;
		case 4:
			// Kind 4 closes after 9334 units or at the first tick after a key press.
			this.counter += delta;
			if(this.finished || this.counter >= 9334) {
				this.game.closeScreen();
				return;
			}
			break;
		case 7:
			// Kind 7 quits the application once its clock passes 10000, which is 12000 units after
			// onEnter because the clock starts at -2000.
			this.minPos += delta;
			if(this.minPos > 10000) {
				GameEngine.shutdown(0);
				GameCanvas canvas = GameEngine.app.canvas;
				if(!canvas.exiting) {
					Node activeNode = canvas.activeNode;
					if(activeNode != null) {
						activeNode.sendEvent(activeNode, -116, -1);
					}

					canvas.exiting = true;
				}

				GameEngine.skate.quit();
				return;
			}

			// The meter moves only while minPos lies between 1 and timer, and only when the meter
			// needs scrolling.
			if(this.speed > 0 && this.minPos > 0) {
				minPosEnd = this.minPos;
				segmentDistance = this.timer;
				if(minPosEnd <= segmentDistance) {
					this.counter = this.counter - delta;
					this.meter.setPosition(this.meter.posX, (short)(this.counter / this.speed));
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Key handling for the timed kinds: kind 0 is skippable only when finished is set, kind 4
	 * closes on its next tick, and kind 7 jumps its clock to the quit threshold.
	 */
	public void onPress(int keyCode) {
		switch(this.kind) {
		case 0:
			if(this.finished) {
				this.instant = true;
			}
			break;
		case 4:
			this.finished = true;
			break;
		case 7:
			// The next tick with a positive delta pushes minPos past 10000 and quits.
			this.minPos = 10000;
			break;
		default:
			break;
		}

	}

	public void onRelease(int keyCode) {
	}

	/**
	 * Kinds 0, 1, 4 and 7 only finish. The rest close, which also applies mode-specific cleanup.
	 */
	public void onExit() {
		switch(this.kind) {
		case 0:
		case 4:
			this.finish();
			return;
		case 1:
		case 7:
			this.finish();
			return;
		case 5:
			// The fade is reversed and unregistered before close detaches the scene.
			if(this.pendingFade != null) {
				this.pendingFade.time = 0;
				this.pendingFade.reversed = true;
				GameEngine.app.canvas.updaters.remove(this.pendingFade);
			}

			this.close();
			break;
		default:
			this.close();
		}

	}

	/**
	 * Requests the scene group and stores its table. isLoaded then reports when it is ready.
	 */
	public void attach() {
		if(this.kind == 0) {
			this.nodes = this.game.loadGroup(this.sceneId, true);
			// Mode 4 also requests groups 30, 1 and 23; onTick later reads groups 1 and 23 to fill
			// enemy data.
			if(this.mode == 4) {
				this.game.loadGroup(30, true);
				this.game.loadGroup(1, true);
				this.game.loadGroup(23, true);
			}
		} else {
			this.nodes = this.game.loadGroup(this.sceneId, true);
		}

	}

	/**
	 * Every kind calls reset. Kind 4 first stops its fade, and kind 8 then flags a resume unless
	 * the canvas is in mode 11.
	 */
	public void detach() {
		switch(this.kind) {
		case 4:
			GameEngine.app.canvas.updaters.remove(this.fade);
			this.reset();
			break;
		case 8:
			this.reset();
			if(this.game.currentMode != 11) {
				this.game.engine.resumePending = true;
			}
			break;
		default:
			this.reset();
			break;
		}

	}

	/**
	 * Valid only after attach; before it, nodes is null.
	 */
	public boolean isLoaded() {
		return this.nodes.isReady();
	}

	/**
	 * Maps a command id to a mode change or an action. It returns false for unknown ids; ids 9, 10
	 * and 14 return the result of the call they delegate to.
	 */
	public boolean onCommand(int command) {
		GameCanvas canvas = this.game;
		boolean result = true;
		switch(command) {
		case 1:
			// Command 1 quits the application in mode 26; in other modes it goes back to the
			// previous mode.
			if(this.mode == 26) {
				GameEngine.shutdown(0);
				GameCanvas mainCanvas = GameEngine.app.canvas;
				if(!mainCanvas.exiting) {
					Node activeNode = mainCanvas.activeNode;
					if(activeNode != null) {
						activeNode.sendEvent(activeNode, -116, -1);
					}

					mainCanvas.exiting = true;
				}

				GameEngine.skate.quit();
				return true;
			} else {
				canvas.setMode(canvas.previousMode());
				return result;
			}
		case 2:
			if(!canvas.engine.tutorialDone) {
				canvas.setMode((byte)13);
			} else {
				canvas.setMode((byte)0);
			}
			break;
		case 3:
			canvas.setMode((byte)7);
			break;
		case 4:
			// The first call only queues itself and shows loading. onPointer runs it again after
			// two calls, and that call restarts the clock and enters mode 22.
			if(this.pendingCmd != 0) {
				this.pendingCmd = 0;
				this.tapCount = 0;
				canvas.clock.restart();
				canvas.setMode((byte)22);
			} else {
				this.pendingCmd = 4;
				canvas.setLoading(true);
				GameEngine.app.canvas.setFocus(canvas);
			}
			break;
		case 5:
			canvas.setMode((byte)16);
			break;
		case 6:
			canvas.setMode((byte)17);
			break;
		case 7:
			canvas.setMode((byte)18);
			break;
		case 8:
			this.game.setMode((byte)9);
			break;
		case 9:
			result = this.onChoice(true);
			break;
		case 10:
			result = this.onChoice(false);
			break;
		case 11:
			canvas.setMode((byte)11);
			break;
		case 12:
			if(canvas.engine.gameFinished) {
				canvas.setMode((byte)7);
			} else {
				canvas.setMode((byte)15);
			}
			break;
		case 13:
			canvas.setMode((byte)0);
			break;
		// Runs the command of the view's selected item, which must be a list with a selection.
		case 14: {
			Group list = (Group)this.view;
			int selectedCommand = list.childGroup(list.selectedIndex).commandId;
			result = this.onCommand(selectedCommand);
			break;
		}
		// Option one is on when toggle index 0 is selected, the reverse of the mapping in refresh.
		// Command 17 does the same for optionTwo but not in trial.
		case 15: {
			Group toggle = (Group)((Group)this.view).childGroup(0).child(1);
			GameEngine engine = canvas.engine;
			boolean firstSelected = toggle.selectedIndex == 0;
			engine.setOptionOne(firstSelected, true);
			break;
		}
		case 16:
			break;
		case 17: {
			Group toggle = (Group)((Group)this.view).childGroup(1).child(1);
			GameEngine engine = canvas.engine;
			boolean firstSelected = toggle.selectedIndex == 0;
			if(!GameEngine.trial) {
				engine.optionTwo = firstSelected;
			}
			break;
		}
		case 18:
			canvas.setMode((byte)14);
			break;
		case 19:
			// Closes the screen after the onPointer pause countdown.
			this.game.setLoading(true);
			this.pause = 2;
			this.nextMode = 29;
			break;
		case 20:
			// historyPos is decremented first, so the mode entered is the entry two places before
			// the old position.
			--canvas.historyPos;
			canvas.setMode(canvas.history[canvas.historyPos - 1]);
			break;
		case 21:
			canvas.setMode((byte)0);
			break;
		case 22: {
			Skate skate = GameEngine.skate;
			boolean launched = false;
			// The browser launch is tried only on platforms 2 and 3, with Browser-Launch-Enabled
			// set to "1" and the URI property present. A launch stores the address and quits.
			if(skate.getPlatform() == 2 || skate.getPlatform() == 3) {
				String moreGamesUri = skate.getAppProperty("MoreGames_WAP_URI");
				String launchEnabled = skate.getAppProperty("Browser-Launch-Enabled");
				if(launchEnabled != null && launchEnabled.equals("1") && moreGamesUri != null) {
					try {
						skate.launchRequested = true;
						skate.launchUrl = moreGamesUri;
						skate.quit();
						launched = true;
					} catch (Throwable e) {
					}
				}
			}

			// If no launch happened, distributionType 3 falls back to mode 21.
			if(!launched && this.game.distributionType == 3) {
				this.game.setMode((byte)21);
			}
			break;
		}
		case 23:
			// Distribution type 1 goes straight to mode 21; the others first show the mode 27
			// dialog.
			if(this.game.distributionType != 1) {
				this.game.setMode((byte)27);
			} else {
				this.game.setMode((byte)21);
			}
			break;
		case 80:
			canvas.setMode((byte)25);
			break;
		case 82:
			canvas.setMode((byte)20);
			break;
		case 83:
			this.game.setMode((byte)8);
			break;
		case 84:
			this.game.setMode((byte)2);
			break;
		case 85:
			this.game.setMode((byte)1);
			break;
		case 86:
			this.game.setMode((byte)3);
			break;
		case 88:
			canvas.setMode((byte)12);
			break;
		default:
			result = false;
		}

		return result;
	}
}
