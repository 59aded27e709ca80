/*
 * Groups components under one time scale. On each onTick, unless halted or at scale 0, it converts
 * ticks through the 16.16 scale, adds them to position and passes the running position and the
 * scaled delta to every child. Removal only nulls a slot and sets dirty, so indices hold while a
 * tick iterates. compactChildren then drops the gaps after each tick.
 */
import java.util.Vector;

public class Group extends Component {

	/** 0x00010000=100% */
	public int scale;

	public Vector children;

	/** Accumulated position */
	public int position;

	/** Stores leftover sub-frames */
	public int remainder;

	public boolean halted;

	public boolean dirty;

	public Group() {
		init();
	}

	private void init() {
		scale = 0x10000;
		children = new Vector(0, 32);
		remainder = 0;
	}

	public void addChild(Component c) {
		boolean r = false;

		if (children.indexOf(c) >= 0) {
			r = true;
		}

		if (r == false) {
			children.addElement(c);
		}
	}

	public void removeChild(Component c) {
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

		compactChildren();
	}

	/** Drops the children removed since the last tick; the last child fills each gap. */
	public void compactChildren() {
		if (dirty) {
			Vector v = this.children;

			int n;

			// Example: [A, null, C] becomes [A, C]. Child order is not preserved.
			while ((n = v.indexOf(null)) != -1) {
				v.setElementAt(v.elementAt(v.size() - 1), n);
				v.removeElementAt(v.size() - 1);
			}

			dirty = false;
		}
	}

	public final boolean isActive() {
		return halted || scale == 0;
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
				// Children appended during this pass are still visited, because size is reread
				// each loop, but they get 0 ticks.
				if (i >= b) {
					ticks = 0;
				}
				c.onTick(frames, ticks);
			}
		}
	}

	public void propagate(int frames, int delta) {
		advanceChildren(frames, delta);
	}

	/**
	 * Children are replaced in full. remainder is not read and keeps its current value.
	 */
	public void readFrom(ValueReader input) {
		position = input.stream.readInt();
		halted = input.stream.readByte() != 0;
		scale = input.stream.readInt();

		int a;
		a = input.stream.readInt();

		Vector v = this.children;
		v.removeAllElements();
		v.ensureCapacity(a);

		while (--a >= 0) {
			Component obj = (Component)input.readValue((byte)-1, true, false);
			v.addElement(obj);
		}

		this.dirty = false;
	}
}
