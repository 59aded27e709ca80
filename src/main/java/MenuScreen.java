/**
 * Base of every screen the state manager opens. The screen loads its own resource entry when it
 * is pushed (-118), waits until the entry is read, then takes the renderer's place and binds its
 * widgets (refresh). Entry values 0 to 2 are the root widget and the left and right soft-key
 * buttons. Buttons run their command code (alignment) on release through runAction.
 */
public class MenuScreen extends FocusNode {
	/** The state manager that opened this screen. */
	public GameStateManager manager;
	/** The state this screen was opened for. */
	public byte kind;
	/** The resource entry this screen loads. */
	public int entryId;
	/** The loaded entry; null until loadItems and again after unload. */
	public ValueReader items;
	/** The root widget (entry value 0), attached to this screen by refresh. */
	public Widget bounds;
	public MenuItem leftButton;
	public MenuItem rightButton;
	/** The screen's main list or panel (LevelScreen binds it). */
	public Widget currentItem;
	public TextRenderer defaultStyle;
	public TextRenderer highlightStyle;
	/** Set when parentView is a marker that follows the active item. */
	public boolean animated;
	public Widget parentView;
	/** A command run again after two ticks; set by action 4 and by subclasses. */
	public int pendingCommand;
	public int tapCount;
	/** 33 means normal ticking; otherwise, after delayTicks ticks, 32 runs the next queued command and any other value opens that state. */
	public byte nextState;
	public int delayTicks;

	/** Registered with the screen's bgm group while this screen is up; each tick runs update. */
	public final Component ticker = new Component() {
		public final void onTick(int time, int delta) {
			MenuScreen.this.update(time, delta);
		}
	};

	public MenuScreen(GameStateManager manager, byte kind, int entryId) {
		this.manager = manager;
		this.kind = kind;
		this.entryId = entryId;
		this.pendingCommand = 0;
		this.nextState = 33;
		short[] area = TrickState.makeQuad(manager.posX, manager.posY, manager.width, manager.height);
		this.setBounds(area[0], area[1], area[2], area[3]);
	}

	/** Attaches this screen under the state manager. */
	public final void enter(GameStateManager manager) {
		this.setParent(manager);
	}

	/** Takes the renderer's place and the focus (FocusNode.detach). */
	public final void relayout() {
		this.detach();
	}

	public void loadItems() {
		this.items = this.manager.loadObject(this.entryId, true);
	}

	public boolean isReady() {
		return this.items.isDone();
	}

	/** Binds the root widget and the soft-key buttons once the entry is loaded. */
	public void refresh() {
		this.bounds = (Widget)this.items.valueAt(0);
		this.leftButton = (MenuItem)this.items.valueAt(1);
		this.rightButton = (MenuItem)this.items.valueAt(2);
		this.bounds.setParent(this);
		if(!this.manager.progress.enabled && this.kind != 0) {
			this.manager.showDialog(false);
		}
	}

	/** Called when this screen is deactivated: stops ticking and releases the entry. */
	public void hide() {
		TrickState.shared.screen.bgm.removeChild(this.ticker);
		if(this.items != null) {
			this.unload();
		}
	}

	public void unload() {
		if(this.bounds != null) {
			this.bounds.setParent((Container2)null);
		}

		this.manager.unloadObject(this.entryId);
		this.bounds = null;
		this.items = null;
		this.leftButton = null;
		this.rightButton = null;
	}

	/** Called when the app is paused while this screen is up. */
	public void onResume() {
	}

	/** Called when a key is released. */
	public void onPause() {
	}

	/** Called when a key is pressed. */
	public void onKey(int key) {
	}

	/** The frame tick, once the screen is bound. */
	public void onTick(int time, int delta) {
	}

	/** Brings the screen's list in line with the state; called for items of layer 4. */
	public void onUpdate() {
	}

	/**
	 * Runs each tick. A save request first shows the loading widget for one tick and then writes
	 * the save. Steps of more than 1000 ms are dropped.
	 */
	public final void update(int time, int delta) {
		if(delta < 0 || delta > 1000) {
			return;
		}

		if(this.nextState == 33) {
			if(manager.progress.paused) {
				if(manager.progress.enabled) {
					manager.onStart();
					manager.progress.paused = false;
					if(this.bounds != null) {
						manager.showDialog(false);
					}

					manager.progress.enabled = false;
					return;
				}

				TrickState.shared.screen.ready = true;
				manager.showDialog(true);
				manager.progress.enabled = true;
				return;
			}

			if(this.pendingCommand != 0) {
				++this.tapCount;
				if(this.tapCount >= 2) {
					this.tapCount = 0;
					this.runAction(this.pendingCommand);
				}

				return;
			}

			if(this.bounds != null) {
				this.onTick(time, delta);
				return;
			}

			if(this.isReady()) {
				this.detach();
				this.refresh();
			}

			return;
		}

		--this.delayTicks;
		if(this.delayTicks >= 0) {
			return;
		}

		// 32 means "continue with the next queued state"
		if(this.nextState == 32) {
			this.manager.runNextCommand();
			return;
		}

		this.manager.setState(this.nextState);
	}

	/** Runs a button's command code; returns false for codes it does not know. */
	public boolean runAction(int action) {
		boolean handled = true;
		switch(action) {
		case 1:
			// Back; on the language screen it leaves the app.
			if(this.kind == 22) {
				TrickState.getSlotManager().slots[0].playSound(null);
				Screen screen = TrickState.shared.screen;
				if(!screen.dirty) {
					Widget focused = screen.focus;
					if(focused != null) {
						focused.dispatchEvent(focused, -116, -1);
					}

					screen.dirty = true;
				}

				TrickState.game.exitApp();
				return true;
			}

			manager.setState(manager.popState());
			break;
		case 2:
			if(!manager.progress.running) {
				manager.setState((byte)9);
				break;
			}

			manager.setState((byte)0);
			break;
		case 3:
			manager.setState((byte)4);
			break;
		case 4:
			// The first press shows the loading widget; the repeat two ticks later opens the pause menu.
			if(this.pendingCommand != 0) {
				this.pendingCommand = 0;
				this.tapCount = 0;
				manager.sounds.stopChannel(0);
				manager.setState((byte)18);
				break;
			}

			this.pendingCommand = 4;
			manager.showDialog(true);
			TrickState.shared.screen.setFocus((Widget)manager);
			break;
		case 5:
			manager.setState((byte)12);
			break;
		case 6:
			manager.setState((byte)13);
			break;
		case 7:
			manager.setState((byte)14);
			break;
		case 8:
			manager.setState((byte)5);
			break;
		case 9:
			handled = this.confirm(true);
			break;
		case 10:
			handled = this.confirm(false);
			break;
		case 11:
			manager.setState((byte)7);
			break;
		case 12:
			manager.setState((byte)11);
			break;
		case 13:
			manager.setState((byte)0);
			break;
		case 14: {
			Container list = (Container)this.currentItem;
			handled = this.runAction(list.getItem(list.index).alignment);
			break;
		}
		case 15: {
			Container option = (Container)((Container)this.currentItem).getItem(0).getChild(1);
			manager.progress.setMusic(option.index == 0, true);
			break;
		}
		case 16: {
			Container option = (Container)((Container)this.currentItem).getItem(1).getChild(1);
			boolean on = option.index == 0;
			TrickState.getVibrationHelper().setEnabled(on);
			if(on) {
				manager.sounds.vibrateFor(200);
			}
			break;
		}
		case 17: {
			Container option = (Container)((Container)this.currentItem).getItem(2).getChild(1);
			manager.progress.hintsOn = option.index == 0;
			break;
		}
		case 18:
			manager.setState((byte)10);
			break;
		case 19:
			manager.showDialog(true);
			this.delayTicks = 2;
			this.nextState = 32;
			break;
		case 20:
			--manager.scriptPos;
			manager.setState(manager.commandQueue[manager.scriptPos - 1]);
			break;
		case 21:
			manager.setState((byte)0);
			break;
		case 22: {
			// More games: modes 2 and 3 leave the app for the WAP address; mode 3 falls back to the
			// static page when that fails.
			Skate midlet = TrickState.midlet;
			int mode = midlet.getMoreGamesMode();
			boolean opened = false;
			if(mode == 2 || mode == 3) {
				String uri = midlet.getAppProperty("MoreGames_WAP_URI");
				if(uri != null) {
					try {
						midlet.openUrlOnExit = true;
						midlet.platformUrl = uri;
						midlet.exitApp();
						opened = true;
					} catch (Throwable e) {
					}
				}
			}

			if(!opened && manager.moreGamesMode == 3) {
				manager.setState((byte)17);
				break;
			}

			if(!opened) {
				manager.setState((byte)4);
			}
			break;
		}
		case 23:
			if(manager.moreGamesMode != 1) {
				manager.setState((byte)23);
				break;
			}

			manager.setState((byte)17);
			break;
		case 80:
			manager.setState((byte)21);
			break;
		case 82:
			manager.setState((byte)16);
			break;
		case 88:
			manager.setState((byte)8);
			break;
		default:
			handled = false;
		}

		return handled;
	}

	/** The yes (true) or no answer of a question screen. */
	public final boolean confirm(boolean yes) {
		switch(this.kind) {
		case 5:
			if(yes) {
				manager.setState((byte)15);
			} else {
				manager.setState(manager.popState());
			}

			return true;
		case 6:
			manager.progress.setMusic(yes, false);
			manager.showDialog(true);
			this.delayTicks = 2;
			this.nextState = 32;
			return true;
		case 7:
			if(yes) {
				manager.progress.reset();
				manager.progress.paused = true;
				manager.setState((byte)4);
			} else {
				manager.setState(manager.popState());
			}

			return true;
		case 9:
			if(!yes) {
				manager.progress.reset();
				if(manager.progress.hintsOn) {
					this.runAction(82);
				} else {
					manager.setState((byte)0);
				}
			} else {
				manager.setState((byte)0);
			}

			return true;
		case 10:
			if(yes) {
				this.runAction(13);
			} else {
				manager.setState(manager.popState());
			}

			return true;
		case 11:
			if(yes) {
				this.runAction(3);
			} else {
				manager.setState(manager.popState());
			}

			return true;
		case 23:
			if(yes) {
				return this.runAction(22);
			}

			manager.setState(manager.popState());
			return true;
		default:
			return false;
		}
	}

	/** Key press (released false) or release; the soft keys light their buttons while held. */
	public final boolean handleKey(int key, boolean released) {
		if(this.bounds == null) {
			return false;
		}

		if(released) {
			this.onPause();
		} else {
			this.onKey(key);
		}

		switch(key) {
		case 5:
		case 24:
			if(this.leftButton != null && this.leftButton.selected) {
				this.leftButton.setHighlighted(!released);
			}
			break;
		case 6:
		case 23:
			this.setRightSelected(released);
			break;
		}

		return true;
	}

	public final void setRightSelected(boolean released) {
		if(this.rightButton != null && this.rightButton.selected) {
			this.rightButton.setHighlighted(!released);
		}
	}

	/** Sets the left soft-key text; null hides it. */
	public final void setLeftLabel(BinaryValue text) {
		setLabel(this.leftButton, text);
	}

	/** Sets the right soft-key text; null hides it. */
	public final void setRightLabel(BinaryValue text) {
		setLabel(this.rightButton, text);
	}

	private static void setLabel(MenuItem button, BinaryValue text) {
		if(button == null) {
			return;
		}

		Animator label = (Animator)button.getChild(0);
		label.setVisible(text != null);
		if(text != null) {
			label.setText(text);
		}
	}

	/** Sets the command code of the left soft key. */
	public final void setFocus(int action) {
		this.leftButton.alignment = (byte)action;
	}

	/** Sets the command code of the right soft key. */
	public final void setSoftKeys(int action) {
		this.rightButton.alignment = (byte)action;
	}

	/**
	 * Restyles a button after a change of its state (the look depends on its layer), then handles
	 * the screen's own events: -125 runs a released button's code, -123 with 0 hides the screen,
	 * -122 and -121 are key release and press, -118 (pushed) loads the entry and starts ticking.
	 */
	public boolean handleEvent(Widget source, int event, int arg) {
		boolean handled = false;
		if((event == -123 || event == -127 || event == -126 || event == -128 || event == -125) && (event != -123 || arg != 0)
				&& source instanceof MenuItem) {
			MenuItem item = (MenuItem)source;
			boolean active = item.active;
			boolean selected = item.selected;
			boolean highlighted = item.highlighted;
			switch(item.layer) {
			case 2: {
				SpriteObject frame = (SpriteObject)item.getChild(0);
				if(selected) {
					frame.setFrame(highlighted ? 1 : 0);
					break;
				}

				frame.setFrame(2);
				break;
			}
			case 3:
			case 21:
				item.setVisible(selected);
				if(selected) {
					Animator label = (Animator)item.getChild(0);
					label.setFont(active ? this.highlightStyle : this.defaultStyle);
					if(this.animated && active) {
						this.parentView.setPosition(this.parentView.posX, TrickState.makePair(item.getScreenX(), item.getScreenY())[1]);
					}
				}
				break;
			case 4:
				this.onUpdate();
				break;
			case 5:
				item.setVisible(selected);
				if(selected) {
					Dialog pair = (Dialog)item.getChild(1);
					pair.getChild(0).setVisible(active);
					pair.getChild(1).setVisible(active);
					ValueReader styles = this.manager.loadObject(3, true);
					if(this.animated) {
						TextRenderer style;
						if(active) {
							style = (TextRenderer)styles.valueAt(1);
							this.parentView.setPosition(this.parentView.posX, (short)(TrickState.makePair(item.getScreenX(), item.getScreenY())[1] + 14));
						} else {
							style = (TextRenderer)styles.valueAt(2);
						}

						for(int i = 0; i < pair.count; ++i) {
							((Animator)((Container2)pair.items[i]).getChild(0)).setFont(style);
						}
					}
				}
				break;
			case 18:
				item.setVisible(selected);
				if(selected) {
					Container2 pair = (Container2)item.getChild(1);
					SpriteObject first = (SpriteObject)((Container2)pair.getChild(0)).getChild(0);
					SpriteObject second = (SpriteObject)((Container2)pair.getChild(1)).getChild(0);
					if(active) {
						first.setFrame(highlighted ? 1 : 0);
						second.setFrame(highlighted ? 1 : 0);
						break;
					}

					first.setFrame(2);
					second.setFrame(2);
				}
				break;
			case 19: {
				SpriteObject frame = (SpriteObject)item.getChild(0);
				if(selected && active) {
					frame.setFrame(highlighted ? 1 : 0);
					break;
				}

				frame.setFrame(2);
				break;
			}
			case 20:
				item.setVisible(selected);
				if(selected) {
					Container2 pair = (Container2)item.getChild(1);
					pair.getChild(0).setVisible(active);
					pair.getChild(1).setVisible(active);
					ValueReader styles = this.manager.loadObject(3, true);
					if(this.animated) {
						TextRenderer style;
						if(active) {
							style = (TextRenderer)styles.valueAt(1);
							short x = (short)(TrickState.makePair(item.getScreenX(), item.getScreenY())[0] + 14);
							this.parentView.setPosition(x, TrickState.makePair(item.getScreenX(), item.getScreenY())[1]);
						} else {
							style = (TextRenderer)styles.valueAt(0);
						}

						((Animator)item.getChild(0)).setFont(style);
					}
				}
				break;
			}
		}

		switch(event) {
		case -125:
			if(arg == 0) {
				handled = this.runAction(((MenuItem)source).alignment);
			}
			break;
		case -123:
			if(source == this && arg == 0) {
				this.hide();
			}

			handled = true;
			break;
		case -122:
			handled = this.handleKey(arg, true);
			break;
		case -121:
			handled = this.handleKey(arg, false);
			break;
		case -118:
			this.manager.showDialog(true);
			this.loadItems();
			TrickState.shared.screen.bgm.addChild(this.ticker);
			handled = true;
			break;
		}

		return handled;
	}
}
