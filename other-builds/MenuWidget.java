/**
 * Scrollable menu widget whose type byte, fixed at construction, decides how load reads it from an
 * ObjectNode and how onMessage routes messages. Container and scrollbar types keep an items array
 * shown inside a parent viewport. readFrom fills that array and calls layout, which scrolls the
 * parent to center or align the items and then refreshes the previous and next buttons through
 * updateButtons and updateArrows. Key messages reach handleButtonMessage, which drives move and
 * selectIndex; both scroll the parent through snapTo, whose amounts come from computeOffset. State
 * changes are announced through broadcast with negative codes.
 */
public class MenuWidget extends Widget {

	public static final int type_SCROLLCONTAINER = 0;
	public static final int type_SCROLLSPEED = 1;
	public static final int type_SCROLLKEY = 2;
	public static final int type_SCROLLBAR = 3;

	public int childCount;
	public int capacity;
	public Widget[] items;

	// Viewport
	public short scrollY;
	public short scrollX;
	public MenuWidget parent;
	public byte type;

	public byte index;
	public byte shortcut;
	public boolean clipping;
	public boolean selected, collapsed;

	public int current;
	public byte stateCode;
	public Widget target;
	public Widget linkedWidget;

	public boolean horizontal;

	public boolean wrap;
	public MenuWidget prevButton;
	public MenuWidget nextButton;

	public int lastIndex;

	public Widget firstChild;

	/**
	 * Every type starts with index -1. The container type also starts with no current or last
	 * selection (-1) and with wrap on.
	 */
	public MenuWidget(int type) {
		this.type = (byte)type;
		switch (type) {
			case 0: // SCROLLCONTAINER
				index = -1;
				items = null;
				horizontal = true;
				current = -1;
				lastIndex = -1;

				wrap = true;
				horizontal = false;
				break;
			case 1: // SCROLLSPEED
				index = -1;
				break;
			case 2: // SCROLLKEY
				index = -1;
				break;
			default:
				index = -1;
				items = null;
				horizontal = true;
				break;
		}
	}

	/**
	 * Reads the Widget base, then the viewport fields. The count children that follow are attached
	 * through setParent and are not stored in items.
	 */
	public final void readBase(ObjectNode input) {
		super.load(input);
		scrollX = input.readShort();
		scrollY = input.readShort();
		clipping = input.readBoolean();
		index = input.readByte();

		short count = input.readShort();
		for (int i = 0; i < count; ++i) {
			Widget w_ = (Widget)input.readObject((byte)-59, true, false);
			w_.setParent(this);
		}
	}

	/**
	 * Stream order is fixed: base, two button links, the parent viewport, two flags, childCount,
	 * capacity, then childCount items. childCount must not exceed capacity or the item loop runs
	 * past the array. layout runs last so it sees the parent and items just read.
	 */
	public final void readFrom(ObjectNode input) {
		readBase(input);
		prevButton = (MenuWidget)input.readObject((byte)17, true, false);
		nextButton = (MenuWidget)input.readObject((byte)17, true, false);
		parent = (MenuWidget)input.readObject((byte)13, true, false);
		horizontal = input.readBoolean();
		selected = input.readBoolean();
		childCount = input.readInt();
		capacity = input.readInt();
		items = new Widget[capacity];

		for (int i = 0; i < childCount; ++i) {
			Widget mw = (Widget)input.readObject((byte)-59, true, false);
			items[i] = mw;
		}

		layout();
	}

	/**
	 * Works on the parent viewport, which must be non-null whenever there are items. With
	 * horizontal set it measures and scrolls on the Y axis, otherwise on X. The other scroll
	 * coordinate keeps the parent's current value.
	 */
	public final void layout() {
		MenuWidget w;

		if (childCount > 0) {
			Widget mw;
			Widget mw_;
			mw = findFirstFocusable();
			mw_ = findLastFocusable();

			w = parent;

			int h, y;
			boolean visible;

			if (horizontal) {
				// The extent runs from the first item's start to the last item's final pixel.
				// visible ends up true when that extent is larger than the parent, meaning the
				// items overflow.
				h = (short)(mw_.screenY + mw_.height - 1);
				y = h - mw.screenY;
				visible = y > w.height;
			} else {
				h = (short)(mw_.screenX + mw_.width - 1);
				y = h - mw.screenX;
				visible = y > w.width;
			}

			short ss_ = w.scrollX;
			h = w.scrollY;

			// -- Center the items if they fit -- //
			if (selected && visible == false) {
				if (horizontal) {
					// Centering example: parent height 100, first item at 10, last at 50 with
					// height 20 (last pixel 69). This gives -(100-10-69)/2 = -10, which centers
					// the 10..69 span in the viewport.
					h = -(w.height - mw.screenY - (short)(mw_.screenY + mw_.height - 1)) / 2;
				} else {
					ss_ = (short)(-(w.width - mw.screenX - (short)(mw_.screenX + mw_.width - 1)) / 2);
				}
			} else
			// -- Align to the first item -- //
			{
				if (horizontal) {
					// When the items overflow or selected is false, the scroll starts exactly at
					// the first item.
					h = mw.screenY;
				} else {
					ss_ = mw.screenX;
				}
			}

			w.setScroll(ss_, (short)h);
		}

		// Button state is refreshed even when there are no items.
		updateButtons();
		updateArrows();
	}

	/**
	 * Returns the first visible item whose parentWidget passes parent.hasAncestor, falling back to
	 * items[0] when none does.
	 */
	public final Widget findFirstFocusable() {
		Widget w;

		w = items[0];
		Widget w_ = null;
		int i = 0;
		Widget w__ = null;

		for (i = 0; i < childCount; ++i) {
			w__ = items[i];
			if (w__.visible && parent.hasAncestor((Widget)w__.parentWidget)) {
				w_ = w__;
				break;
			}
		}

		if (w_ != null) {
			w = w_;
		}

		return w;
	}

	/**
	 * Mirrors findFirstFocusable, scanning from the end. It needs childCount above zero, since the
	 * fallback reads items[childCount - 1].
	 */
	public final Widget findLastFocusable() {
		Widget w;
		int i;

		Widget w__ = null;

		w = items[childCount - 1];
		for (i = childCount - 1; i >= 0; --i) {
			w__ = items[i];
			if (w__.visible && parent.hasAncestor((Widget)w__.parentWidget)) {
				w = w__;
				break;
			}
		}

		return w;
	}

	/** Computes how far this viewport has to scroll to show the widget; zero when it is already shown. */
	public final void computeOffset(short[] a, Widget w, boolean last) {
		MenuWidget mw;
		int subH;
		int subW;
		int newW, rh;
		int overX, overY;
		int resX, resY;

		subH = subW = 0;
		resX = resY = 0;

		// Walks up from the widget, adding each intermediate viewport's screen position minus its
		// scroll, until it reaches this viewport. A chain that ends at null yields (0, 0).
		mw = w.parentWidget;

		for (;;) {
			if (mw == null || mw == this) {
				break;
			}
			subW += mw.screenX - mw.scrollX;
			subH += mw.screenY - mw.scrollY;
			mw = mw.parentWidget;
		}

		if (mw == null) {
			a[0] = 0;
			a[1] = 0;
			return;
		}

		newW = subW + w.screenX - scrollX;
		rh = subH + w.screenY - scrollY;
		overX = newW + w.width - width;
		overY = rh + w.height - height;

		// Flags whether the widget is larger than the viewport on each axis. Such a widget scrolls
		// to its start edge unless last is set and its far edge overflows.
		subW = w.width > width ? 1 : 0;
		subH = w.height > height ? 1 : 0;

		if (newW < 0 || subW != 0) {
			resX = newW;
		}
		// Example: width 100, scroll 0, widget at 80 with width 40. It fits but overflows by
		// 80+40-100 = 20, so the result is 20. A widget at -15 gives -15 unless last is set and it
		// also overflows on the right.
		if ((last || newW >= 0 && subW == 0) && overX > 0) {
			resX = overX;
		}
		if (rh < 0 || subH != 0) {
			resY = rh;
		}
		if ((last || rh >= 0 && subH == 0) && overY > 0) {
			resY = overY;
		}

		a[0] = (short)resX;
		a[1] = (short)resY;
	}

	public final boolean handleScrollKey(Widget sender, int commandId, int messageId) {
		// Commands -122 to -120 with message 5 switch the active state on, except -122, which
		// switches it off. Everything else goes to Widget.onMessage.
		if (commandId >= -122 && commandId <= -120 && messageId == 5) {
			setActive(commandId != -122);
			return true;
		}

		return super.onMessage(sender, commandId, messageId);
	}

	/**
	 * snapBottom is passed as computeOffset's last flag, so it prefers bringing the far edge into
	 * view.
	 */
	public final void snapTo(Widget widget, boolean snapBottom) {
		short[] a;

		a = new short[2];
		computeOffset(a, widget, snapBottom);
		scrollBy(a[0], a[1]);
	}

	/**
	 * Stores the flag in collapsed and broadcasts -125 with 1 or 0 only when the value actually
	 * changes.
	 */
	public final void setActive(boolean active) {
		if (active != collapsed) {
			this.collapsed = active;
			broadcast(this, -125, (active ? 1 : 0));
		}
	}

	/**
	 * Shows both buttons exactly when the first or the last focusable item still needs scrolling
	 * on either axis of the parent viewport. nextButton must exist whenever prevButton does.
	 */
	public final void updateButtons() {
		Widget w;
		boolean scrolling;
		short[] a;

		if (prevButton != null) {
			scrolling = false;
			if (childCount > 0) {
				a = new short[2];
				parent.computeOffset(a, findFirstFocusable(), false);
				int n, m;
				boolean o, p_;

				n = (a[0] == 0 ? 1 : 0);
				m = (a[1] == 0 ? 1 : 0);

				w = findLastFocusable();

				parent.computeOffset(a, w, true);

				o = (a[0] == 0);
				p_ = (a[1] == 0);

				scrolling = (n != 0) && (m != 0) && o && p_ ? false : true;
			}
			prevButton.setVisible(scrolling);
			nextButton.setVisible(scrolling);
		}
	}

	public final void handleCommand(int commandId, boolean initial, AnimationState state) {
		handleCommand2(commandId, initial, state);
	}

	/**
	 * On the initial pass, command 13 moves the widget to the bounds the animation state computes.
	 * It then scrolls by the distance from the old screen position to the new x and y, so screen
	 * minus scroll, the offset paint uses, stays as before. On the later pass it hands the current
	 * bounds back to the state.
	 */
	public final void handleCommand2(int commandId, boolean initial, AnimationState state) {
		if (initial) {
			switch (commandId) {
				case 13: {
					short[] pos;
					short x, y, w, h;
					pos = state.computePosition();
					x = pos[0];
					y = pos[1];
					w = pos[2];
					h = pos[3];
					short dx = screenX, dy = screenY;
					setBounds((short)x, (short)y, (short)w, (short)h);
					scrollBy((short)(x - dx), (short)(y - dy));
					return;
				}
			}
		} else {
			switch (commandId) {
				case 13:
					state.setDelta(screenX, screenY, width, height);
					return;
			}
		}
		super.handleCommand(commandId, initial, state);
	}

	/**
	 * The scroll-speed type handles key messages itself and the scroll-key type uses plain Widget
	 * handling. The container and scrollbar types go through handleButtonMessage.
	 */
	public boolean onMessage(Widget sender, int commandId, int messageId) {
		switch (this.type) {
			case MenuWidget.type_SCROLLSPEED:
				return handleScrollKey(sender, commandId, messageId);
			case MenuWidget.type_SCROLLKEY:
				return super.onMessage(sender, commandId, messageId);
		}

		return handleButtonMessage(sender, commandId, messageId);
	}

	public final boolean handleButtonMessage(Widget sender, int commandId, int messageId) {
		MenuWidget w;
		int step;
		int i;

		// -115 relayouts and is consumed. -128 only passes its flag to both buttons and returns
		// false, so it stays unconsumed.
		if (commandId == -115) {
			layout();
			return true;
		}

		if (commandId == -128) {
			if (prevButton != null) {
				boolean horizontal;
				horizontal = (messageId != 0);
				prevButton.setHorizontal(horizontal);
				nextButton.setHorizontal(horizontal);
			}
			return false;
		}

		if (commandId >= -122 && commandId <= -120) {
			step = 0;

			// With horizontal set, messages 1 and 2 step backward and forward; otherwise 3 and 4
			// do. Any other message leaves step at 0 and falls through to the shortcut search.
			if (horizontal) {
				if (messageId == 1) {
					step = -1;
				} else if (messageId == 2) {
					step = 1;
				}
			} else {
				if (messageId == 3) {
					step = -1;
				} else if (messageId == 4) {
					step = 1;
				}
			}

			if (step != 0) {
				if (childCount <= 0) {
					return true;
				}

				MenuWidget w_;
				// Step 1 drives prevButton and step -1 drives nextButton. Only -120 actually
				// moves; -121 and -122 just set that button's active state.
				if (prevButton != null) {
					w_ = (step == 1) ? prevButton : nextButton;
					w_.setActive(commandId != -122);
				}

				if (commandId == -120) {
					if (type != MenuWidget.type_SCROLLBAR) {
						move(step, true);
					} else {
						move(step, true);
					}
				}

				return true;
			}

			if (type != MenuWidget.type_SCROLLBAR) {
				for (i = 0; i < childCount; ++i) {
					w = childAt(i);
					// Skips children whose shortcut differs, and also unselected ones while wrap
					// is on. The first match is selected with focus and takes the active state.
					if (!w.selected && wrap || messageId != w.shortcut) {
						continue;
					}

					selectIndex(i, true);

					w.setActive(commandId != -122);

					return true;
				}
			}
		}

		return super.onMessage(sender, commandId, messageId);
	}

	/**
	 * Each type reads a different tail after its base fields, so the stream must match this
	 * widget's type. The container's initial selection, wrap and collapsed values come after
	 * readFrom, so the layout run inside readFrom still sees their earlier values.
	 */
	public final void load(ObjectNode input) {
		switch (type) {
			case MenuWidget.type_SCROLLCONTAINER: {
				int place_;

				readFrom(input);

				place_ = input.readInt();

				wrap = input.readBoolean();
				collapsed = input.readBoolean();

				if (place_ >= 0) {
					select(place_);
				}

				break;
			}

			case MenuWidget.type_SCROLLSPEED:
				readBase(input);
				target = (Widget)input.readObject((byte)-59, true, false);
				selected = input.readBoolean();
				horizontal = input.readBoolean();
				collapsed = input.readBoolean();
				shortcut = input.readByte();
				stateCode = input.readByte();
				break;
			case MenuWidget.type_SCROLLKEY:
				readBase(input);
				break;
			case MenuWidget.type_SCROLLBAR:
				readFrom(input);
				break;
			default:
				readFrom(input);
				break;
		}
	}

	/**
	 * Items must be MenuWidget instances here, or the cast fails.
	 */
	public final MenuWidget childAt(int index) {
		return (MenuWidget)items[index];
	}

	/** Returns the child at the given position in the sibling chain. */
	public final Widget getChild(int index) {
		Widget w = firstChild;
		for (int i = 0; i < index; i++) {
			w = w.nextSibling;
		}
		return w;
	}

	/**
	 * Shifts the packer offset by screen minus scroll so children draw in content coordinates. For
	 * example, screenX 10 with scrollX 4 moves them right by 6. The shift is undone at the end
	 * even when nothing is drawn.
	 */
	public void paint(RegionPacker lw) {
		short dx = (short)(screenX - scrollX);
		short dy = (short)(screenY - scrollY);

		lw.offsetX += dx;
		lw.offsetY += dy;

		if (clipping) {
			short x, y, w, h;
			short left, top, cw, ch;
			int right, bottom, clipRight, clipBottom;

			// With clipping on, the current clip is intersected with the width by height rectangle
			// at the scroll position. An empty result skips the children; otherwise the old clip
			// is restored after drawing.
			x = lw.getClipX();
			y = lw.getClipY();
			w = lw.clipW;
			h = lw.clipH;

			left = scrollX;
			top = scrollY;

			clipRight = x + w;
			right = left + width;
			clipBottom = y + h;
			bottom = top + height;

			if (x > left) {
				left = x;
			}
			if (y > top) {
				top = y;
			}
			if (clipRight < right) {
				right = clipRight;
			}
			if (clipBottom < bottom) {
				bottom = clipBottom;
			}

			cw = (short)(right - left);
			ch = (short)(bottom - top);

			if (cw > 0 && ch > 0) {
				lw.setBounds(left, top, cw, ch);
				drawChildren(lw);
				lw.setBounds(x, y, w, h);
			}
		} else {
			drawChildren(lw);
		}

		lw.offsetX = (short)((short)-dx + lw.offsetX);
		lw.offsetY = (short)((short)-dy + lw.offsetY);
	}

	public final void drawChildren(RegionPacker lw) {
		// Only visible children are painted, in sibling order, so later siblings draw over earlier
		// ones.
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w.visible) {
				w.paint(lw);
			}
		}
	}

	/**
	 * Notifies this widget, then each direct child, then broadcasts -123 with 1 or 0.
	 */
	public final void setVisible2(boolean visible) {
		Widget w;

		super.onVisibilityChanged(visible);

		w = firstChild;
		while (w != null) {
			w.onVisibilityChanged(visible);
			w = w.nextSibling;
		}

		broadcast(this, -123, visible ? 1 : 0);
	}

	public final void onVisibilityChanged(boolean visible) {
		setVisible2(visible);
	}

	/**
	 * Relative scroll. Both scroll setters request a repaint through repaintBounds after changing
	 * the values.
	 */
	public final void scrollBy(short dx, short dy) {
		scrollX += (short)dx;
		scrollY = (short)(scrollY + dy);

		super.repaintBounds();
	}

	public final void setScroll(short x, short y) {
		this.scrollX = (short)x;
		this.scrollY = (short)y;

		super.repaintBounds();
	}

	/**
	 * Broadcasts -127 only on an actual change. selectIndex uses this flag to mark the current
	 * item.
	 */
	public final void setHorizontal(boolean horizontal) {
		boolean v;

		v = (this.horizontal);

		if (horizontal != v) {
			this.horizontal = horizontal;
			broadcast(this, -127, horizontal ? 1 : 0);
		}
	}

	/**
	 * Broadcasts -126 on change. When deselected while hasAncestor reports the desktop's focused
	 * widget, focus moves to this widget.
	 */
	public final void setSelected(boolean selected) {
		if (selected != this.selected) {
			this.selected = selected;

			broadcast(this, -126, selected ? 1 : 0);
			if (!this.selected && hasAncestor(Skater.desktop.focus.focusedWidget)) {
				Skater.desktop.focus.setFocus(this);
			}
		}
	}

	/**
	 * For non-scrollbar types, prevButton is selected while a selected item lies after current,
	 * and nextButton while one lies before it; collapsed selects both. The scrollbar type instead
	 * tracks whether the first item starts above and the last item overflows below the parent's
	 * view.
	 */
	public final void updateArrows() {
		MenuWidget w_;
		MenuWidget w__;
		int insertAt;
		int lastAtLevel;
		int start, end;
		int i;

		if (type != type_SCROLLBAR) {
			if (prevButton != null) {
				if (collapsed == false) {
					insertAt = current;
					lastAtLevel = childCount;
					start = end = -1;
					for (i = 0; i < lastAtLevel; ++i) {
						if (start == -1) {
							w_ = childAt(i);
							if (w_.selected) {
								start = i;
							}
						}

						if (end == -1) {
							w__ = childAt(lastAtLevel - 1 - i);
							if (w__.selected) {
								end = lastAtLevel - 1 - i;
							}
						}

						// -1 OR anything is -1, so the scan stops only once both the first and the
						// last selected child are found. With none selected, both stay -1.
						if ((start | end) != -1) {
							break;
						}
					}

					prevButton.setSelected(insertAt < end);
					nextButton.setSelected(insertAt > start);
				} else {
					prevButton.setSelected(true);
					nextButton.setSelected(true);
				}
			}
		} else {
			short[] a;
			if (prevButton != null && childCount > 0) {
				a = new short[2];

				parent.computeOffset(a, findFirstFocusable(), false);

				nextButton.setSelected(a[1] < 0);

				parent.computeOffset(a, findLastFocusable(), true);

				prevButton.setSelected(a[1] > 0);
			}
		}
	}

	public final void select(int index) {
		selectIndex(index, false);
	}

	public final void selectIndex(int index, boolean doubleTap) {
		if (this.current == index) {
			return;
		}

		int previous = current;

		this.current = index;

		if (previous >= 0) {
			((MenuWidget)items[previous]).setHorizontal(false);
		}

		MenuWidget w_ = (MenuWidget)this.items[index];

		parent.snapTo(w_, false);
		w_.setHorizontal(true);

		updateArrows();

		if (doubleTap) {
			Skater.desktop.focus.setFocus(w_);
		}

		lastIndex = current;
	}

	/**
	 * Non-scrollbar types step from current by direction, skipping unselected items while wrap is
	 * on. With collapsed set, the index wraps around the ends and stops if it returns to the
	 * start. Otherwise, hitting an end keeps the last in-range index, or current if wrap is on and
	 * that item is unselected. Example: three items, current 2, direction 1, not collapsed: i
	 * becomes 3, wraps to 0, is undone to 2, and the selection stays at the end.
	 */
	public final void move(int direction, boolean override) {
		if (type != type_SCROLLBAR) {
			int start;
			int i;
			int count;
			boolean keepWithin;
			boolean scrolled;

			start = current;
			i = start;
			count = childCount;
			scrolled = collapsed;
			keepWithin = wrap;
			do {
				i += direction;
				int unwrapped = i;
				if (i < 0) {
					i = count - 1;
				}
				if (i >= count) {
					i = 0;
				}
				if (scrolled) {
					if (i == start) {
						break;
					}
				} else if (i != unwrapped) {
					i = unwrapped - direction;
					if (keepWithin && i >= 0 && ((MenuWidget)items[i]).selected == false) {
						i = current;
					}
					break;
				}
			} while (keepWithin && ((MenuWidget)items[i]).selected == false);

			// current is reset to lastIndex so selectIndex clears the mark on the item it last
			// selected. Without override only current changes, with no scrolling, focus or
			// broadcast.
			if (override) {
				if (lastIndex != current) {
					current = lastIndex;
				}
				selectIndex(i, true);
				broadcast(this, -112, 0);
			} else {
				current = i;
			}
		} else {
			short[] a;
			Widget[] ws;
			int i;
			int insertAt;

			insertAt = -1;
			a = new short[2];
			ws = items;

			// The scrollbar type finds, going down, the first visible item that overflows below,
			// or, going up, the last visible item that starts above. Any direction other than 1
			// counts as up.
			if (direction == 1) {
				for (i = 0; i < this.childCount; i++) {
					parent.computeOffset(a, ws[i], true);
					if (a[1] > 0 && ws[i].visible) {
						insertAt = i;
						break;
					}
				}
			} else {
				for (i = (this.childCount - 1); i >= 0; --i) {
					parent.computeOffset(a, ws[i], false);
					if (a[1] < 0 && ws[i].visible) {
						insertAt = i;
						break;
					}
				}
			}

			if (insertAt >= 0) {
				Widget top = ws[insertAt];
				// Text items with mode flag 1 scroll the parent by one line per step (baseChar
				// plus spacing) instead of snapping to the whole item.
				if (top instanceof WrappedText
						&& Skater.hasFlag(
								((WrappedText)top).mode,
								(byte)1)) {
					TextLayout ts;
					MenuWidget w;
					int spacing;

					ts = ((WrappedText)ws[insertAt]).style;
					w = parent;

					spacing = ts.getSpacing();
					w.scrollBy((short)0, (short)(direction * (ts.baseChar + spacing)));
				} else {
					MenuWidget mw_mw;

					mw_mw = parent;
					mw_mw.snapTo(top, (direction == 1 ? true : false));
				}
				updateArrows();

				broadcast(this, -112, 0);
			}
		}
	}

	/**
	 * The container defers to its current item's top level. The scroll-speed type returns target
	 * when selected and target is set. Other types use Widget's rule.
	 */
	public final Widget getTopLevel() {
		Widget w;

		switch (type) {
			case type_SCROLLCONTAINER:
				w = this;
				if (current != -1) {
					w = items[current].getTopLevel();
				}
				break;
			case type_SCROLLSPEED:
				w = this;
				if (selected && target != null) {
					w = target;
				}
				break;
			case type_SCROLLKEY:
				w = super.getTopLevel();
				break;
			default:
				w = super.getTopLevel();
				break;
		}

		return w;
	}
}
