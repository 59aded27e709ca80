/**
 * A root container that registers itself as TrickState.shared.screen, takes the painter viewport
 * as its bounds and owns the bgm group. It tracks one held key at a time and sends the focus
 * widget -121 and -120 on a press and -122 on a release. Key ids are translated through keyMap.
 */
public class Screen extends Container2 {

	public boolean dirty;
	public boolean paused;
	public FocusNode renderer;
	public boolean ready;
	public Group bgm;
	public short[] keyMap;
	public byte state;
	public byte mode;
	public Widget focus;
	public int heldKey;
	public int heldTime;
	public boolean wrapSelection;

	public Screen() {
		this.keyMap = new short[26];
		this.state = 0;
		this.heldKey = 0;
		this.wrapSelection = true;
		this.mode = 0;
		this.bgm = new Group();
		TrickState.shared.screen = this;
		this.focus = this;
		short[] size = TrickState.painter.viewport;
		this.setBounds(size[0], size[1], size[2], size[3]);
		this.bgm.setScale(52937);
	}

	/**
	 * Pausing first releases any held key so its -122 event is sent, then calls onStop; unpausing
	 * does nothing else.
	 */
	public final void setPaused(boolean value) {
		if(this.paused != value) {
			this.paused = value;
			if(value) {
				if(this.heldKey != 0) {
					this.selectItem(this.heldKey, true);
				}

				this.onStop();
			}
		}

	}

	public void onStart() {}

	public void onStop() {}

	public final void onTick(int tick, int delta) {}

	/**
	 * A mapped value of 0 makes the raw key id be reported. This also forgets the held key without
	 * sending a release event.
	 */
	public final void mapKey(int key, int mapped) {
		this.heldKey = 0;
		this.keyMap[key] = (short)mapped;
	}

	/**
	 * A state of true releases a key and false presses it. With wrapSelection set, pressing a
	 * second key only releases the first one; without it, the new key is pressed after the
	 * release.
	 */
	public final void selectItem(int keyId, boolean state) {
		short keyCode = keyMap[keyId] != 0 ? keyMap[keyId] : (short)keyId;
		int cur = this.heldKey;
		Widget focus = this.focus;
		if(state) {
			if(cur == keyId) {
				this.heldKey = 0;
				focus.dispatchEvent(focus, -122, keyCode);
			} else if(cur != 0 && this.wrapSelection) {
				this.selectItem(cur, true);
			}
		} else if(cur != 0) {
			this.selectItem(cur, true);
			if(!this.wrapSelection) {
				this.selectItem(keyId, false);
			}
		} else {
			this.heldKey = keyId;
			this.heldTime = Integer.MAX_VALUE;
			focus.dispatchEvent(focus, -121, keyCode);
			// -120 is sent only if the -121 handler left focus unchanged.
			if(this.focus == focus) {
				focus.dispatchEvent(focus, -120, keyCode);
			}
		}
	}

	public final void setFocus(Widget widget) {
		Widget target = widget.resolveTarget();
		Widget previous = this.focus;
		this.focus = target;
		int newDepth = 0;

		Widget node;
		// Counts nodes from the target up to the root inclusive, so a root widget has depth 1; the
		// same is done for the previous focus.
		for(node = target; node != null; ++newDepth) {
			node = node.parent;
		}

		int oldDepth;
		node = previous;
		for(oldDepth = 0; node != null; ++oldDepth) {
			node = node.parent;
		}

		TrickState.linkNodes(previous, target, newDepth - oldDepth);
	}

}
