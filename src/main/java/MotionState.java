/**
 * Holds a position as an origin plus an offset, with flag bits that decide how isInRange tests it
 * against a TrickState's current segment and how predictPosition extrapolates Y for a given X.
 */
public final class MotionState {
	public int index;
	public boolean active;
	public int originX;
	public int offsetX;
	public int offsetY;
	public int flags = 1;
	public int originY;
	public int speed;
	public MotionState() {
		originX = 0;
		originY = 0;
		offsetX = 0;
		offsetY = 0;
		index = -1;
	}
	public final int getAbsoluteY() {
		return this.originY + this.offsetY;
	}
	public final int getAbsoluteX() {
		return this.originX + this.offsetX;
	}
	public final boolean isInRange(TrickState state, int margin) {
		if((this.flags & 2) != 0) {
			if(this.offsetX < 163840) {
				return false;
			}
			int distance = this.getAbsoluteY() - state.currentSegment.getAbsoluteY();
			int limit;
			// The limit is margin plus 65536, capped at 196608; e.g. margin 200000 gives 265536,
			// which is clamped to 196608.
			if((limit = margin + 65536) > 196608) {
				limit = 196608;
			}
			if(distance < 0) {
				distance = -distance;
			}
			if(distance < limit) {
				return true;
			}
		}

		return false;
	}
	public final int predictPosition(int x) {
		if((this.flags & 6722) != 0) {
			return this.getAbsoluteY();
		} else {
			int dx = x - this.originX;
			int slope;
			switch(this.flags & 8191) {
				case 4:
					slope = -23844;
					break;
				case 8:
					slope = 23844;
					break;
				default:
					slope = 0;
			}
			// A positive slope projects from originY alone, the other cases from the absolute Y;
			// e.g. flags 8 with dx 65536 gives 23844 * 65536 >> 16 = originY + 23844.
			return slope > 0?(int)((long)23844 * (long)dx >> 16) + this.originY:(int)((long)slope * (long)dx >> 16) + this.getAbsoluteY();
		}
	}
	public final void setState(int flags, int originX, int originY, int offsetX, int offsetY, boolean active, int speed, int index) {
		this.flags = flags;
		this.originX = originX;
		this.originY = originY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.active = active;
		this.speed = speed;
		this.index = index;
	}
}
