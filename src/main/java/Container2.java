/**
 * A widget that keeps its children in a singly linked list from firstChild through nextSibling,
 * shifts them by scrollX/scrollY, and can clip them to its own area. readState loads the scroll,
 * clip flag and layer, then reads each child and hands it to setParent. paint moves the painter
 * offset by position minus scroll, paints visible children in list order and then undoes the
 * offset. computeScrollOffset climbs parent links from a descendant up to this container to work
 * out how far to scroll so the descendant fits, and scrollToChild applies that result.
 */
public class Container2 extends Widget {

	public byte layer = -1;
	public boolean		clipChildren;
	public Widget		firstChild;
	public Widget		lastChild;
	public short		scrollX;
	public short		scrollY;

	/**
	 * Follows nextSibling index times from firstChild without a bounds check, so index 0 gives
	 * firstChild and an index past the end walks off the list.
	 */
	public final Widget getChild(int index) {
		Widget child = this.firstChild;
		for(int i = 0; i < index; i++)
			child = child.nextSibling;
		return child;
	}

	/**
	 * The reads must follow the stream layout exactly: base state, two compact scroll shorts, a
	 * clip byte, a layer byte, a child count, then each child.
	 */
	public void readState(ValueReader reader) {
		super.readState(reader);
		this.scrollX = reader.readCompactShort();
		this.scrollY = reader.readCompactShort();
		this.clipChildren = reader.stream.readByte() != 0;
		this.layer = reader.stream.readByte();
		short childCount = reader.readCompactShort();

		for(int index = 0; index < childCount; ++index) {
			// Nothing here touches firstChild or lastChild; linking each read child in is left to
			// setParent.
			Widget child = (Widget)reader.readValue((byte)-59, true, false);
			child.setParent(this);
		}

	}

	/**
	 * Command 13 with apply set takes four points as new bounds and scrolls by the change in
	 * position. Without apply it writes the current bounds into the command. Any other id goes to
	 * super.
	 */
	public final void handleCommand(int commandId, boolean apply, Keyframe command) {
		if(apply) {
			switch(commandId) {
				case 13:
					short[] points = command.getPoints();
					short leftX = points[0];
					short leftY = points[1];
					short rightX = points[2];
					short rightY = points[3];
					short oldX = this.posX;
					short oldY = this.posY;			
					this.setBounds(leftX, leftY, rightX, rightY);
					// The scroll moves by the same amount as the new left and top differ from the
					// old position; for example, old posX 10 and leftX 30 add 20 to scrollX.
					this.scrollBy((short)(leftX - oldX), (short)(leftY - oldY));
					return;
				default:
					break;
			}
		} else {
			switch(commandId) {
				case 13:
					command.setOffsets(this.posX, this.posY, this.width, this.height);
					return;
			}
		}

		super.handleCommand(commandId, apply, command);
	}

	public final void setScroll(short x, short y) {
		this.scrollX = x;
		this.scrollY = y;
		invalidate();
	}

	public final void scrollBy(short x, short y) {
		this.scrollX += x;
		this.scrollY += y;
		invalidate();
	}

	public final void scrollToChild(Widget child, boolean force) {
		short[] offset = new short[2];
		this.computeScrollOffset(offset, child, force);
		this.scrollBy(offset[0], offset[1]);
	}

	// scroll amount that brings source into view; zero if source is not inside this container
	public final void computeScrollOffset(short[] offset, Widget source, boolean force) {
		int scrollXBy = 0;
		int scrollYBy = 0;
		int relX = 0;
		int relY = 0;

		Container2 ancestor;
		// Adds each intermediate ancestor's position minus its scroll, and stops at this container
		// or at the root.
		for(ancestor = source.parent; ancestor != null && ancestor != this; ancestor = ancestor.parent) {
			relX += ancestor.posX - ancestor.scrollX;
			relY += ancestor.posY - ancestor.scrollY;
		}

		// A null ancestor means the walk reached the root without meeting this container.
		if(ancestor == null) {
			offset[0] = 0;
			offset[1] = 0;
		} else {
			relX += source.posX - this.scrollX;
			relY += source.posY - this.scrollY;
			// Overflow is how far the source's far edge passes this container's size. For example,
			// relX 40, source width 30 and container width 50 give overflowX 20, so the scroll is
			// 20. A relX of -5 scrolls by -5 instead.
			int overflowX = relX + source.width - this.width;
			int overflowY = relY + source.height - this.height;
			boolean wider = source.width > this.width;
			boolean taller = source.height > this.height;
			if(relX < 0 || wider) {
				scrollXBy = relX;
			}
			// When the source is wider than the container, its near edge is aligned unless force
			// is set; with force, a positive overflow replaces it.
			if((force || relX >= 0 && !wider) && overflowX > 0) {
				scrollXBy = overflowX;
			}
			if(relY < 0 || taller) {
				scrollYBy = relY;
			}
			if((force || relY >= 0 && !taller) && overflowY > 0) {
				scrollYBy = overflowY;
			}
			offset[0] = (short)scrollXBy;
			offset[1] = (short)scrollYBy;
		}
	}

	public final void paintChildren(Painter painter) {
		for(Widget child = this.firstChild; child != null; child = child.nextSibling) {
			if (child.visible) {
				child.paint(painter);
			}
		}

	}

	public void paint(Painter g) {
		short offsetX = (short)(this.posX - this.scrollX);
		short offsetY = (short)(this.posY - this.scrollY);
		g.offsetX += offsetX;
		g.offsetY += offsetY;
		// The visible area in translated coordinates runs from scrollX to scrollX + width, and it
		// is intersected with the current clip. For example, clip 0..100 with scroll 20 and width
		// 50 gives 20..70. If the intersection is empty, no children are painted.
		if(this.clipChildren) {
			short clipX = g.getClipX();
			short clipY = g.getClipY();
			short clipW = g.clipW;
			short clipH = g.clipH;
			short left = this.scrollX;
			short top = this.scrollY;
			short newWidth = this.width;
			short newHeight = this.height;
			int clipRight = clipX + clipW;
			int right = left + newWidth;
			int clipBottom = clipY + clipH;
			int bottom = top + newHeight;
			left = clipX > left?clipX:left;
			top = clipY > top?clipY:top;
			right = clipRight < right?clipRight:right;
			bottom = clipBottom < bottom?clipBottom:bottom;
			newWidth = (short)(right - left);
			newHeight = (short)(bottom - top);
			if(newWidth > 0 && newHeight > 0) {
				g.setBounds(left, top, newWidth, newHeight);
				this.paintChildren(g);
				// Restores the caller's clip so later painting is not confined to this container.
				g.setBounds(clipX, clipY, clipW, clipH);
			}
		} else {
			this.paintChildren(g);
		}

		// Removes this container's offset so sibling widgets paint at their own positions.
		g.offsetX += (short)(-offsetX);
		g.offsetY += (short)(-offsetY);
	}

	/**
	 * Passes the new state to each direct child, then sends event -123 to itself with 1 for active
	 * and 0 for inactive.
	 */
	public final void onActiveChanged(boolean active) {
		super.onActiveChanged(active);

		for(Widget child = this.firstChild; child != null; child = child.nextSibling)
			child.onActiveChanged(active);

		this.dispatchEvent(this, -123, active?1:0);
	}

}
