/**
 * Scroll panel (type 22): a list of items shown through the view container, with two arrow
 * buttons. The arrows step the view one item (or one text line) at a time.
 */
public class Dialog extends Container2 {

	/** Item count and the size of the item array. */
	public int count;
	public int capacity;
	public Widget[] items;

	/** Shown through this container, which is the one that scrolls. */
	public Container2 view;

	/** Items run top to bottom when set, left to right otherwise. */
	public boolean vertical = true;

	/** Items that fit in the view are centred instead of aligned to the first one. */
	public boolean centered;

	/** Arrow buttons for stepping forward (down or right) and back (up or left). */
	public MenuItem forwardButton;
	public MenuItem backButton;

	public void readState(ValueReader reader) {
		super.readState(reader);
		this.forwardButton = (MenuItem)reader.readValue((byte)18, true, false);
		this.backButton = (MenuItem)reader.readValue((byte)18, true, false);
		this.view = (Container2)reader.readValue((byte)13, true, false);
		this.vertical = reader.stream.readByte() != 0;
		this.centered = reader.stream.readByte() != 0;
		this.count = reader.stream.readInt();
		this.capacity = reader.stream.readInt();
		this.items = new Widget[this.capacity];

		for(int i = 0; i < this.count; ++i) {
			this.items[i] = (Widget)reader.readValue((byte)-59, true, false);
		}

		this.show();
	}

	/**
	 * Scrolls the view to the first shown item, or centres the items when they fit and centred
	 * is set, then updates both arrow buttons.
	 */
	public final void show() {
		if(this.count > 0) {
			Widget first = this.findFirstShown();
			Widget last = this.findLastShown();
			Container2 view = this.view;
			int end;
			boolean overflow;
			if(this.vertical) {
				end = (short)(last.posY + last.height - 1);
				overflow = end - first.posY > view.height;
			} else {
				end = (short)(last.posX + last.width - 1);
				overflow = end - first.posX > view.width;
			}

			short scrollX = view.scrollX;
			int scrollY = view.scrollY;
			if(this.centered && !overflow) {
				if(this.vertical) {
					scrollY = -(view.height - first.posY - end) / 2;
				} else {
					scrollX = (short)(-(view.width - first.posX - end) / 2);
				}
			} else if(this.vertical) {
				scrollY = first.posY;
			} else {
				scrollX = first.posX;
			}

			view.setScroll(scrollX, (short)scrollY);
		}

		this.updateButtons();
		this.layout();
	}

	/** The first visible item inside the view, or item 0 when there is none. */
	public final Widget findFirstShown() {
		Widget found = this.items[0];
		for(int i = 0; i < this.count; ++i) {
			Widget item = this.items[i];
			if(item.visible && this.view.hasAncestor(item.parent)) {
				found = item;
				break;
			}
		}

		return found;
	}

	/** The last visible item inside the view, or the last item when there is none. */
	public final Widget findLastShown() {
		Widget found = this.items[this.count - 1];
		for(int i = this.count - 1; i >= 0; --i) {
			Widget item = this.items[i];
			if(item.visible && this.view.hasAncestor(item.parent)) {
				found = item;
				break;
			}
		}

		return found;
	}

	/** Both arrow buttons show only while the first and last items do not fit in the view together. */
	public final void updateButtons() {
		if(this.forwardButton != null) {
			boolean scrolling = false;
			if(this.count > 0) {
				short[] offset = new short[2];
				this.view.computeScrollOffset(offset, this.findFirstShown(), false);
				boolean firstShown = offset[0] == 0 && offset[1] == 0;
				this.view.computeScrollOffset(offset, this.findLastShown(), true);
				boolean lastShown = offset[0] == 0 && offset[1] == 0;
				scrolling = !(firstShown && lastShown);
			}

			this.forwardButton.setVisible(scrolling);
			this.backButton.setVisible(scrolling);
		}
	}

	/** Selects the back arrow while items are above the view and the forward arrow while items are below it. */
	public void layout() {
		if(this.forwardButton != null && this.count > 0) {
			short[] offset = new short[2];
			this.view.computeScrollOffset(offset, this.findFirstShown(), false);
			this.backButton.setSelected(offset[1] < 0);
			this.view.computeScrollOffset(offset, this.findLastShown(), true);
			this.forwardButton.setSelected(offset[1] > 0);
		}
	}

	/**
	 * Scrolls to the next item in the given direction that is not fully in view. A text label is
	 * scrolled one line at a time; any other item is brought into view.
	 */
	public void move(int direction, boolean byKey) {
		short[] offset = new short[2];
		Widget[] items = this.items;
		int found = -1;
		if(direction == 1) {
			for(int i = 0; i < this.count; i++) {
				this.view.computeScrollOffset(offset, items[i], true);
				if(offset[1] > 0 && items[i].visible) {
					found = i;
					break;
				}
			}
		} else {
			for(int i = this.count - 1; i >= 0; --i) {
				this.view.computeScrollOffset(offset, items[i], false);
				if(offset[1] < 0 && items[i].visible) {
					found = i;
					break;
				}
			}
		}

		if(found >= 0) {
			Widget item = items[found];
			if(item instanceof Animator) {
				TextRenderer font = ((Animator)item).font;
				int spacing = font.getBaseHeight();
				this.view.scrollBy((short)0, (short)(direction * (font.style + spacing)));
			} else {
				this.view.scrollToChild(item, direction == 1);
			}

			this.layout();
			this.dispatchEvent(this, -112, 0);
		}
	}

	/**
	 * -115 redoes the layout and -128 passes the focus state to the arrows. Key events -122 to
	 * -120 with a direction key light the matching arrow while held and step on -120.
	 */
	public boolean onEventFallthrough(Widget source, int event, int arg) {
		if(event == -115) {
			this.show();
			return true;
		}

		if(event == -128) {
			if(this.forwardButton != null) {
				boolean active = arg != 0;
				this.forwardButton.setActive(active);
				this.backButton.setActive(active);
			}

			return false;
		}

		if(event >= -122 && event <= -120) {
			int step = 0;
			if(this.vertical) {
				if(arg == 1) {
					step = -1;
				} else if(arg == 2) {
					step = 1;
				}
			} else if(arg == 3) {
				step = -1;
			} else if(arg == 4) {
				step = 1;
			}

			if(step != 0) {
				if(this.count <= 0) {
					return true;
				}

				if(this.forwardButton != null) {
					MenuItem arrow = step == 1 ? this.forwardButton : this.backButton;
					arrow.setHighlighted(event != -122);
				}

				if(event == -120) {
					this.move(step, true);
				}

				return true;
			}

			if(this.selectByKey(event, arg)) {
				return true;
			}
		}

		return super.onEventFallthrough(source, event, arg);
	}

	/** Key events that are not direction keys; a scroll panel has no shortcut keys. */
	public boolean selectByKey(int event, int arg) {
		return false;
	}
}
