import java.util.Vector;

public final class Group extends Component {

	/** 0x00010000=100% */
	public int scale;

	public Vector children;

	public short[] offsets;

	/** Accumulated position */
	public int position;

	/** Stores leftover sub-frames */
	public int remainder;

	public byte mode;
	public boolean active;

	public boolean dirty;

	public Group(int mode) {
		this.mode = (byte) mode;
		if (mode != 0) {
			init();
			offsets = null;
			return;
		}
		init();
	}

	private void init() {
		scale = 0x10000;
		children = new Vector(0, 32);
		remainder = 0;
	}

	public final void addChild(Component c) {
		if (mode != 0) {
			return;
		}

		boolean r = false;

		if (children.indexOf(c) >= 0) {
			r = true;
		}

		if (r == false) {
			children.addElement(c);
		}
	}

	public final void removeChild(Component c) {
		if (mode != 0) {
			Vector v = this.children;
			for (int i = 0; i < v.size(); ++i) {
				if ((Component)v.elementAt(i) == c) {
					v.setElementAt(null, i);
				}
			}
			return;
		}

		int n = this.children.indexOf(c);
		if (n >= 0) {
			this.children.setElementAt(null, n);
			this.dirty = true;
		}
	}

	public final void onTick(int frames, int ticks) {
		if (this.isActive() == false) {

			int frames_ = ticks;
			{
				boolean most;

				most = this.scale == 0x10000;
				if (!most) {
					// 16.16 fixed point scaling, keeping the fractional part for the next tick
					int scaled = (int)((long)(ticks << 16) * this.scale >> 16) + remainder;
					frames_ = scaled >> 16;
					remainder = scaled - (frames_ << 16);
				}
				position += frames_;
				propagate(position, frames_);
			}
		}

		if (mode != 0) {
			return;
		}

		if (dirty) {
			Vector v = this.children;

			int n;

			while ((n = v.indexOf(null)) != -1) {
				v.setElementAt(v.elementAt(v.size() - 1), n);
				v.removeElementAt(v.size() - 1);
			}

			dirty = false;
		}
	}

	public final boolean isActive() {
		return active || scale == 0;
	}

	public final int getScale() {
		return scale << 0;
	}

	public final void setScale(int s) {
		scale = s >> 0;
	}

	private void advanceChildren(int frames, int ticks) {
		int b = children.size();

		for (int i = 0; i < children.size(); i++) {
			Component c = (Component)children.elementAt(i);
			if (c != null) {
				if (i >= b) {
					ticks = 0;
				}
				c.onTick(frames, ticks);
			}
		}
	}

	public final void propagate(int frames, int delta) {
		short[] a;

		short k, l;

		if (mode == 0) {
			advanceChildren(frames, delta);
			return;
		}

		if (offsets.length == 0) {
			advanceChildren(frames, delta);
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			Component c = (Component)children.elementAt(i);
			if (c != null) {
				short frames_;
				int old, start, end;
				a = offsets;
				k = a[i * 2];
				l = a[i * 2 + 1];
				// 32767 marks an open-ended interval
				frames_ = (short)((l != 32767) ? k + l : 32767);
				old = frames - delta;
				end = frames;

				if (!(frames >= k && (old <= frames_ || frames_ == 32767))
						&& !(old >= k && (frames <= frames_ || frames_ == 32767))) {
					continue;
				}

				start = old < k ? k : old;

				if (frames_ != 32767) {
					if (frames_ < frames) {
						end = frames_;
					}
				}

				c.onTick(end - k, end - start);
			}
		}
	}

	public final void readState(ValueReader input) {
		position = input.readInt();
		active = input.readBoolean();
		scale = input.stream.readInt();

		int a;
		a = input.readInt();

		Vector v = this.children;
		v.removeAllElements();
		v.ensureCapacity(a);

		while (--a >= 0) {
			Component obj = (Component)input.readObject((byte)-1, true, false);
			v.addElement(obj);
		}

		this.dirty = false;
	}

	public final void readFullState(ValueReader input) {
		readState(input);
		short n = input.readShort();
		offsets = input.readShortArray(n);
		children.setSize(n / 2);
	}
}
