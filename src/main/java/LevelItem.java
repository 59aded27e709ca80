/**
 * A level-choice screen whose five items each carry an alignment code that levelFromCode turns
 * into a speed. refresh selects the item matching the saved speed. Highlighting an item sets both
 * labels from the items table, and confirming on item 14 stores the chosen speed in progress and
 * runs the next command.
 */
public final class LevelItem extends LevelScreen {

	public LevelItem(GameStateManager screenParent, byte levelCount, int code) {
		super(screenParent, levelCount, code);
	}

	public final void refresh() {
		super.refresh();
		GameBoard board = this.manager.progress;
		int index = this.findLevelIndex(board.speed);
		((Container)this.currentItem).select(index, true);
	}

	/**
	 * Only the first five items are checked; when none match it returns 0, so an unknown speed
	 * selects the first item.
	 */
	private int findLevelIndex(int level) {
		for(int index = 0; index < 5; ++index) {
			Container container = (Container)this.currentItem;
			int itemLevel = levelFromCode(container.getItem(index).alignment);
			if(level == itemLevel) {
				return index;
			}
		}

		return 0;
	}

	/**
	 * Codes 24 to 28 map to 5, 3, 4, 8 and 7; any other code gives 1, which the confirm branch
	 * does not accept as a speed.
	 */
	private static int levelFromCode(int code) {
		switch(code) {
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

	public final boolean handleEvent(Widget source, int eventId, int value) {
		boolean handled = super.handleEvent(source, eventId, value);
		if(!handled) {
			switch(eventId) {
				case -128:
					if(source instanceof MenuItem && value == 1) {
						MenuItem item = (MenuItem)source;
						int index = this.findLevelIndex(levelFromCode(item.alignment));
						// Each item index owns two consecutive label slots starting at 5: index 0
						// uses 5 and 6, and index 2 uses 9 and 10.
						int leftSlot = 5 + 2 * index;
						int rightSlot = 5 + 2 * index + 1;
						BinaryValue bv = (BinaryValue)this.items.valueAt(leftSlot);
						BinaryValue bv2 = (BinaryValue)this.items.valueAt(rightSlot);

						this.setLeftLabel(bv);
						this.setRightLabel(bv2);
						handled = true;
					}
					break;
				case -125:
					MenuItem menuItem = (MenuItem)source;
					// Event -125 acts only when value is 0 and the source's alignment is 14.
					if(value != 0 || menuItem.alignment != 14) {
						break;
					}
					Container container = (Container)this.currentItem;
					byte speed = (byte)levelFromCode(container.getItem(container.index).alignment);
					GameBoard board;
					board = this.manager.progress;
					// Speeds 3, 4, 5, 7 and 8 are stored and mark the board initialized; anything
					// else falls back to speed 3 with initialized false.
					switch(speed) {
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
							board.speed = speed;
							board.initialized = true;
							break;
						default:
							board.speed = 3;
							board.initialized = false;
					}
					this.manager.progress.paused = true;
					this.manager.runNextCommand();
					handled = true;
			}
		}
		return handled;
	}
}
