/**
 * Selection list (type 23): a scroll panel whose items are MenuItems, one of them current. The
 * arrows and direction keys move the selection; an item's shortcut key selects it.
 */
public final class Container extends Dialog {

	/** The current item, or -1 before the first selection. */
	public int index = -1;

	/** The item current before a key step, restored before the step is applied. */
	public int lastIndex = -1;

	/** Steps skip items that are not selectable. */
	public boolean skipUnselected = true;

	/** Steps wrap around from the last item to the first and back. */
	public boolean cyclic;

	public Container() {
		this.vertical = false;
	}

	/** Reads the panel, then the start item (-1 for none) and the two step flags. */
	public final void readState(ValueReader reader) {
		super.readState(reader);
		int start = reader.stream.readInt();
		this.skipUnselected = reader.stream.readByte() != 0;
		this.cyclic = reader.stream.readByte() != 0;
		if(start >= 0) {
			this.select(start, false);
		}
	}

	public final MenuItem getItem(int index) {
		return (MenuItem)this.items[index];
	}

	/**
	 * Makes item index current: the previous item is deactivated, the view scrolls to the new
	 * one and it is activated. With focus set, the focus moves to it as well.
	 */
	public final void select(int index, boolean focus) {
		if(this.index != index) {
			int previous = this.index;
			this.index = index;
			if(previous >= 0) {
				this.getItem(previous).setActive(false);
			}

			MenuItem item = this.getItem(index);
			this.view.scrollToChild(item, false);
			item.setActive(true);
			this.layout();
			if(focus) {
				TrickState.shared.screen.setFocus(item);
			}

			this.lastIndex = this.index;
		}
	}

	/**
	 * Selects the forward arrow while a selectable item follows the current one and the back
	 * arrow while one precedes it; with cyclic steps both stay selected.
	 */
	public final void layout() {
		if(this.forwardButton != null) {
			if(!this.cyclic) {
				int current = this.index;
				int count = this.count;
				int first = -1;
				int last = -1;
				for(int i = 0; i < count; ++i) {
					if(first == -1 && this.getItem(i).selected) {
						first = i;
					}

					if(last == -1 && this.getItem(count - 1 - i).selected) {
						last = count - 1 - i;
					}

					if((first | last) != -1) {
						break;
					}
				}

				this.forwardButton.setSelected(current < last);
				this.backButton.setSelected(current > first);
			} else {
				this.forwardButton.setSelected(true);
				this.backButton.setSelected(true);
			}
		}
	}

	/**
	 * Steps the selection by direction, skipping unselectable items when skipUnselected is set.
	 * Without cyclic steps the selection stops at either end. A key step also moves the focus and
	 * dispatches -112; otherwise only index changes.
	 */
	public final void move(int direction, boolean byKey) {
		int start = this.index;
		int i = start;
		int count = this.count;
		boolean cyclic = this.cyclic;
		boolean skip = this.skipUnselected;
		do {
			i += direction;
			int unwrapped = i;
			if(i < 0) {
				i = count - 1;
			}

			if(i >= count) {
				i = 0;
			}

			if(cyclic) {
				if(i == start) {
					break;
				}
			} else if(i != unwrapped) {
				i = unwrapped - direction;
				if(skip && i >= 0 && !this.getItem(i).selected) {
					i = this.index;
				}
				break;
			}
		} while(skip && !this.getItem(i).selected);

		if(byKey) {
			if(this.lastIndex != this.index) {
				this.index = this.lastIndex;
			}

			this.select(i, true);
			this.dispatchEvent(this, -112, 0);
		} else {
			this.index = i;
		}
	}

	/** A key matching an item's shortcut (its depth) selects that item and highlights it while held. */
	public final boolean selectByKey(int event, int arg) {
		for(int i = 0; i < this.count; ++i) {
			MenuItem item = this.getItem(i);
			if((item.selected || !this.skipUnselected) && arg == item.depth) {
				this.select(i, true);
				item.setHighlighted(event != -122);
				return true;
			}
		}

		return false;
	}

	/** The current item's target receives the focus in place of the list. */
	public final Widget resolveTarget() {
		Widget target = this;
		if(this.index != -1) {
			target = this.items[this.index].resolveTarget();
		}

		return target;
	}
}
