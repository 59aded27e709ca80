/**
 * Holds a pressed flag, a current MotionState, a pool of count slots and a stateCode filter. reset
 * clears the pressed flag and every pooled slot's active flag, and also clears current when
 * capacity is 6 or 7.
 */
public final class InputState {

	public boolean pressed;
	public MotionState current;
	public MotionState[] slots = null;
	public int count;
	public int index;
	public int capacity = 16;
	public int stateCode = 0;

	public final void reset() {
		this.pressed = false;
		if(this.capacity == 6 || this.capacity == 7) {
			this.setCurrentFlag(false);
		}

		for(int i = 0; i < this.count; ++i) {
			this.slots[i].active = false;
		}

	}

	public final void setCurrentFlag(boolean value) {
		if(this.current != null) {
			this.current.active = value;
		}

	}

	/**
	 * A stateCode of 0 matches any value. Codes 101, 102 and 103 match the ranges 1, 2..5 and
	 * 6..8. Any other code needs an exact match.
	 */
	public final boolean matchesState(int value) {
		boolean matches;
		switch(this.stateCode) {
			case 0:
				matches = true;
				break;
			case 101:
				matches = value == 1;
				break;
			case 102:
				matches = value >= 2 && value <= 5;
				break;
			case 103:
				matches = value >= 6 && value <= 8;
				break;
			default:
				matches = this.stateCode == value;
		}

		return matches;
	}
}
