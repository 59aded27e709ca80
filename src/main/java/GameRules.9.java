import com.nokia.mid.sound.Sound;
import java.util.Vector;

public final class GameRules {

    private static boolean isInRange(Node element, int index, Node other) {
        // Only elements with bit 2 of ints[3] set and ints[4] of at least 163840 can be in range.
        if ((other.ints[3] & 2) != 0) {
            if (other.ints[4] < 163840)
                return false;
            int diff = BattleManager.getCenterX(other) - BattleManager.getCenterX((Node) element.slots[0]);
            int limit;
            // The horizontal reach is index plus 65536, capped at 196608; with index 40000 the
            // limit is 105536.
            if ((limit = index + 65536) > 196608)
                limit = 196608;
            int absDiff;
            if (diff < 0) {
                absDiff = -diff;
            } else {
                absDiff = diff;
            }
            // The check is strict, so a centre distance equal to the limit is out of range.
            if (absDiff < limit) {
                return true;
            }
        }
        return false;
    }

    private static void refreshMode(Node element) {
        if ((Node) element.slots[18] != null) {
            return;
        }
        int mode = 6;
        if (((Node) element.slots[20]).ints[13] == 1) {
            mode = 2;
        } else {
            int state = ((Node) element.slots[21]).ints[45];
            int code = BattleManager.getKind((Node) element.slots[21]);
            if (state == 2) {
                // Both branches give mode 3, so state 2 always selects mode 3 whatever the count.
                if (((Node) element.slots[21]).count != 0) {
                    mode = 3;
                } else {
                    mode = 3;
                }
            } else if (state != 0 && state != 1 || ((Node) element.slots[21]).active != 0) {
                if (state == 7) {
                    mode = 0;
                }
            } else if (code != 14 && code != 17) {
                mode = 1;
            } else {
                mode = 6;
            }
        }
        // The element is rebound to the entry of slots[31] for the new mode only when the mode
        // changes, so repeated calls with the same state do no work.
        if (mode != element.ints[3]) {
            element.ints[3] = mode;
            BattleManager.bind(((Node[]) element.slots[31])[element.ints[3]], element);
        }
    }

    public static void setupScreen(Node element, Node other, int index, Node root, int value, Node obj) {
        Node handle = BattleManager.createNode(56, true, (Node) BattleManager.rootElement.slots[1]);
        Node screen = (Node) getObject(13, handle);
        obj.slots[7] = screen;
        BattleManager.link((Node) obj.slots[8], (Node) obj.slots[7]);
        Node child = BattleManager.getChildAt(0, (Node) obj.slots[7]);
        obj.slots[4] = child;
        Node panel = (Node) getObject(19, handle);
        attachTo(new Node(element, 46), panel);
        updateTarget(other, (Node) obj.slots[6]);
        BattleManager.bind(root, (Node) obj.slots[6]);
        dispatch(value, (Node) obj.slots[6]);
        BattleManager.setLayer(index, (Node) obj.slots[6]);
    }

    public static void resetState(Node element) {
        byte tag = (byte) element.tag;
        int idx = tag;
        if (idx != 54) {
            if (idx != 18) {
                if (idx != 57) {
                    element.active = 0;
                    if ((element.ints[3] == 6 || element.ints[3] == 7) && (Node) element.slots[0] != null) {
                        setVisibleFlag2(false, (Node) element.slots[0]);
                    }
                    for (int i = 0; i < element.ints[1]; i++) {
                        setVisibleFlag2(false, ((Node[]) element.slots[1])[i]);
                    }
                    return;
                }
                restart(true, element);
            } else {
                BattleManager.clearState(element);
                setDirection(element);
                element.ints[47] = 0;
                element.ints[48] = 0;
                element.ints[44] = -1;
                element.ints[49] = 0;
                element.ints[50] = 0;
                element.dirty = 0;
                element.ints[51] = 0;
            }
        } else {
            element.active = 0;
        }
    }

    // Binary search for the item whose range holds index; may step to a neighbour close enough to it.
    public static int findIndexAt(int index, Node[] items, int count) {
        // Returns -1 when index is below the first item's start or past the last item's end; the
        // caller must handle that before indexing with the result. Assumes count is at least 1 and
        // items are sorted by start.
        if (index < items[0].ints[5] || index > getTotalLength(items[count - 1])) {
            return -1;
        }
        int found = 0;
        // The step halves each pass but never drops below 1, so the loop keeps walking one item at
        // a time near the end; an index that falls in a gap between two items' ranges would never
        // set found.
        int half = count / 2;
        int mid = half;
        while (found == 0) {
            if (half > 1) {
                half /= 2;
            }
            if (items[mid].ints[5] > index) {
                mid -= half;
            } else if (getTotalLength(items[mid]) < index) {
                mid += half;
            } else {
                found = 1;
            }
        }
        if (!BattleManager.isLocked(items[mid])) {
            if (mid > 0 && mid < count - 1) {
                // Prefers the previous item when it has flag 32 and lies within 2234 of index,
                // otherwise the next one when it has flag 16; both neighbours must exist, so the
                // first and last items are never swapped out. A locked item is kept as found.
                if (hasFlag(32, items[mid - 1]) && searchPosition(index, -1, mid, items, count) < 2234) {
                    mid--;
                } else if (hasFlag(16, items[mid + 1]) && searchPosition(index, 1, mid, items, count) < 2234) {
                    mid++;
                }
            }
            return mid;
        }
        return mid;
    }

    public static void computeOffset(short[] result, Node element, boolean flag, Node limit) {
        int dx = 0;
        int dy = 0;
        int sx = 0;
        int sy = 0;
        Node cur;
        // Sums each ancestor's offset up to limit; if limit is not an ancestor the walk ends at
        // null and the result is zero.
        for (cur = (Node) element.slots[1]; cur != null && cur != limit; cur = (Node) cur.slots[1]) {
            sx += getX(cur) - cur.level;
            sy += getY(cur) - cur.ready;
        }
        if (cur == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        int x0 = sx + getX(element) - limit.level;
        int y0 = sy + getY(element) - limit.ready;
        int x1 = x0 + BattleManager.getWidth(element) - limit.dirty;
        int y1 = y0 + BattleManager.getHeight(element) - limit.flag;
        int xOver;
        if (BattleManager.getWidth(element) > limit.dirty) {
            xOver = 1;
        } else {
            xOver = 0;
        }
        int yOver;
        if (BattleManager.getHeight(element) > limit.flag) {
            yOver = 1;
        } else {
            yOver = 0;
        }
        if (x0 < 0 || xOver != 0) {
            dx = x0;
        }
        // With flag set, a positive overhang past the right or bottom edge wins over the
        // leading-edge shift; without it the leading edge is kept whenever it is out of bounds or
        // the element is larger than the limit.
        if (!flag && (x0 < 0 || xOver != 0) || x1 <= 0) {
        } else {
            dx = x1;
        }
        if (y0 < 0 || yOver != 0) {
            dy = y0;
        }
        if (!flag && (y0 < 0 || yOver != 0) || y1 <= 0) {
        } else {
            dy = y1;
        }
        // Offsets are cut to short, so values outside the short range wrap.
        result[0] = (short) dx;
        result[1] = (short) dy;
    }

    private static void updateDelayed(Node element) {
        if (element.ints[48] == 0) {
            return;
        }
        boolean done = BattleManager.checkFlag(element.ints[46], element);
        boolean ready = done;
        if (element.ints[48] == 11 && !done) {
            int idx = BattleManager.getCount((Node) element.slots[3]) - 1;
            if (idx < 0) {
                ready = true;
            } else {
                int angle = BattleManager.getAngle(element);
                Node table = (Node) element.slots[3];
                // Looks up the current angle in the last group of the table; with no groups the
                // delayed step counts as ready at once.
                int found = findIndexAt(angle, ((Node[][]) table.slots[3])[idx], ((int[]) table.slots[10])[idx]);
                Node entry;
                if (found == -1) {
                    entry = null;
                } else {
                    entry = ((Node[][]) table.slots[3])[idx][found];
                }
                // Ready when no item covers the angle or the stored offset has reached the item's
                // limit in ints[6].
                if (entry == null || element.ints[34] >= entry.ints[6]) {
                    ready = true;
                }
            }
        }
        if (ready) {
            advanceTick((Node) element.slots[1], true, element);
        }
    }

    public static void drawText(Node element, Node source, short x, short y, int index, int count, Node target) {
        Node fontA = (Node) target.slots[0];
        Node fontB = (Node) target.slots[1];
        short cursorX = x;
        int remaining = count;
        // A count of 0 draws nothing; a negative count draws from index to the end of the text.
        if (count == 0) {
            return;
        }
        if (count < 0) {
            remaining = BattleManager.lengthOf((byte[]) source.slots[0]) - index;
        }
        int pos = index;
        int first = 1;
        do {
            int cur = pos;
            pos++;
            byte kind = ((byte[]) source.slots[0])[cur];
            // line breaks are skipped
            if (kind != 10 && kind != 13) {
                int glyph = lookupIndex(kind, fontA);
                // 255 marks a byte the font has no glyph for; it is skipped without moving the
                // cursor.
                if (glyph != 255) {
                    short sx = cursorX;
                    short[] metrics = (short[]) fontB.slots[1];
                    short adv1 = metrics[(glyph << 3) + 4];
                    short adv2 = metrics[(glyph << 3) + 6];
                    short adv3 = metrics[(glyph << 3) + 7];
                    if (first != 0) {
                        // The first glyph is shifted left by its bearing so the text starts
                        // exactly at x.
                        sx = (short) (cursorX - adv1);
                    }
                    BattleManager.drawGlyph(glyph, element, sx, y, adv2, adv3, false, false, false, false, fontB);
                    cursorX = (short) (sx + adv2 + adv1);
                    first = 0;
                }
            }
        } while (--remaining != 0);
    }

    public static void arrangeChildren(Node element) {
        if (element.ints[1] > 0) {
            Node source = findMatchingItem(element);
            Node focus = BattleManager.getFocusedChild(element);
            Node area = (Node) element.slots[7];
            int overflow;
            if (element.offset != 0) {
                if (BattleManager.getTop(focus) - getY(source) > BattleManager.getHeight(area)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else {
                if (BattleManager.getLeft(focus) - getX(source) > BattleManager.getWidth(area)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            }
            short x = BattleManager.getAnchorX(area);
            short y = getPosition(area);
            // When phase is set and the content fits, the area is centred on the axis chosen by
            // offset; otherwise it is aligned to the source item.
            if (element.phase != 0 && overflow == 0) {
                if (element.offset != 0) {
                    y = (short) (-(BattleManager.getHeight(area) + getY(source) - BattleManager.getTop(focus)) / 2);
                } else {
                    x = (short) (-(BattleManager.getWidth(area) + getX(source) - BattleManager.getLeft(focus)) / 2);
                }
            } else {
                if (element.offset != 0) {
                    y = getY(source);
                } else {
                    x = getX(source);
                }

            }
            area.level = x;
            area.ready = y;
            BattleManager.refreshLayout(area);
        }
        BattleManager.updateLayout(element);
        updateEdges(element);
    }

    public static void setFrame(int count, int index, Node element) {
        element.ints[1] = count;
        short[] frames = ((short[][]) element.slots[12])[count];
        // All six parts share the same frame array; parts with a non-zero mode are redrawn with
        // active cleared, then their saved active value is restored.
        for (int i = 0; i < 6; i++) {
            ((Node[]) element.slots[4])[i].slots[2] = frames;
            Node child = ((Node[]) element.slots[4])[i];
            byte mode = (byte) child.mode;
            if (mode != 0) {
                copyInts(0, 4, child);
                byte savedActive = (byte) child.active;
                child.active = 0;
                BattleManager.drawPart(child.ints[0], true, child, (Node) child.slots[0]);
                child.active = savedActive;
            }

            BattleManager.resetCache(child);
        }
        ((Node) element.slots[10]).ints[2] = index;
        update(index, 0, (Node) element.slots[10]);
        ((Node) element.slots[10]).flag = 0;
    }

    private static void updateVisibility(boolean force, boolean visible, Node element) {
        // Pending animation on slots[3] is cleared first so the new state does not mix with a
        // running one.
        if ((force || visible) && (BattleManager.isAnimating((Node) element.slots[3]) || isActive2((Node) element.slots[3]))) {
            BattleManager.clearState(element);
        }
        if (isIdle(element) || visible) {
            // The first non-forced call only switches ints[16] to 2 and sets ints[15] to 583;
            // later or forced calls do the full reset.
            if (element.ints[16] != 2 && !force) {
                setMenuState(0, element);
                element.ints[16] = 2;
                element.ints[15] = 583;
            } else {
                updateState(element);
                // A direction key pending in ints[48] leaves the timer and phase untouched.
                if (isDirectionKey(element.ints[48])) {
                    return;
                }
                resetTimer(element);
                element.ints[31] = 2;
                element.ints[30] = 0;
                setMenuState(0, element);
                setPhase(7, element);
                element.ints[49] = 0;
                element.ints[50] = 0;
            }
        }
    }

    // Fixed-point scaling (10 fractional bits), with a quadratic term in mode 2.
    private static int scaleValue(int value, Node element) {
        // Values are fixed point with 1024 as one: ints[50] = 2048 and value = 512 give 1024. In
        // mode 2 half of ints[0] is added, times value squared, each product shifted back by 10
        // bits.
        int scaled = element.ints[50] * value >> 10;
        int result = scaled;
        int mode = element.ints[45];
        if (mode == 2) {
            result = scaled + (((element.ints[0] >> 1) * value >> 10) * value >> 10);
        }
        return result;
    }

    public static void loadData(Node element) {
        // Loading runs once; a table already in slots[0] means the data was read before.
        if ((Node) element.slots[0] != null) {
            return;
        }
        Node table = new Node((Node) element.slots[1], 19);
        element.slots[0] = table;
        Node reader = new Node(8);
        reader.slots[1] = (Node) element.slots[0];
        // The first two ints of the stream are read and skipped before the count.
        BattleManager.readInt(reader);
        BattleManager.readInt(reader);
        short count = getHandle(reader);
        // The array has one spare entry past the count that is never filled here and stays 0.
        element.slots[2] = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int value = BattleManager.readInt(reader);
            ((int[]) element.slots[2])[i] = value;
        }

    }

    public static void setSound(Node source, Node element) {
        // The previous sound is released and its pool slot set to null so a later call can reuse
        // it.
        if ((Node) element.slots[0] != null) {
            Node old = (Node) element.slots[0];
            BattleManager.lockSoundPool();
            int oldIndex = old.ints[0];
            Sound oldSound = (Sound) BattleManager.soundPool.elementAt(oldIndex);
            if (oldSound != null) {
                oldSound.release();
                BattleManager.soundPool.setElementAt(null, oldIndex);
            }
        }
        element.slots[0] = source;
        if ((Node) element.slots[0] != null) {
            Node data = (Node) element.slots[0];
            BattleManager.lockSoundPool();
            int index = -1;
            Sound sound = new Sound((byte[]) data.slots[0], 1);
            // reuse a free slot in the pool, else append
            for (int i = 0; i < BattleManager.soundPool.size(); i++) {
                if (BattleManager.soundPool.elementAt(i) == null) {
                    BattleManager.soundPool.setElementAt(sound, i);
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                BattleManager.soundPool.addElement(sound);
                index = BattleManager.soundPool.size() - 1;
            }
            // The pool index is kept in the data node so the sound can be released when it is
            // replaced.
            data.ints[0] = index;
        }
    }

    private static void readList(Node reader, Node target) {
        int value = BattleManager.readInt(reader);
        target.ints[2] = value;
        target.flag = (short) (BattleManager.readBool(reader) ? 1 : 0);
        value = BattleManager.readInt(reader);
        target.ints[1] = value;
        Vector lst = (Vector) target.slots[0];
        int count = BattleManager.readInt(reader);
        // The list is emptied before reading, so the target holds only the newly read entries.
        lst.removeAllElements();
        lst.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            lst.addElement((Node) readValue((byte) -1, true, false, reader));
        }

        target.active = 0;
    }

    public static void drawClipped(Node element, short dx, short dy, short srcX, short srcY, short width, short height, boolean flipX, boolean flipY, Node target) {
        short left = (short) (dx + target.index);
        short top = (short) (dy + target.level);
        short cx = left;
        short cy = top;
        short cw = width;
        short ch = height;
        // clip against the target's bounds
        if (target.active == 0) {
            short minX = target.count;
            short minY = target.dirty;
            int rightLimit = minX + target.extra;
            int right = left + width;
            int bottomLimit = minY + target.mode;
            int bottom = top + height;
            if (minX > left) {
                cx = minX;
            }
            if (minY > top) {
                cy = minY;
            }
            if (rightLimit < right) {
                right = rightLimit;
            }
            if (bottomLimit < bottom) {
                bottom = bottomLimit;
            }
            cw = (short) (right - cx);
            ch = (short) (bottom - cy);
        }
        // Nothing is drawn when the clipped width or height is zero or negative.
        if (cw > 0) {
            if (ch <= 0) {
                return;
            }
            short drawX = cx;
            short drawY = cy;
            int flags = 0;
            int sx;
            if (flipX) {
                flags = 2;
                // With a horizontal flip the source is taken from the mirrored side, so cutting
                // the left edge removes pixels from the right of the source.
                sx = srcX + (left + width - (drawX + cw));
            } else {
                sx = srcX + (drawX - left);
            }
            int sy;
            if (flipY) {
                flags |= 1;
                sy = srcY + (top + height - (drawY + ch));
            } else {
                sy = srcY + (drawY - top);
            }
            drawRegion2(element, drawX, drawY, sx, sy, cw, ch, (byte) flags, target);
        }
    }

    private static void resetAnimation(Node element) {
        if (element.dirty != 0) {
            // Only applied when dirty is set; ints[49] gets a scale of 163840 multiplied by
            // ints[17].
            int scaled = BattleManager.scaleFactor(163840, element) * element.ints[17];
            element.ints[49] = scaled;
            BattleManager.resetCounters(element);
            Node panel = (Node) element.slots[3];
            BattleManager.applyLayout(null, 0, 0, 0, -1, panel);
            panel.count = 1;
        }
        element.ints[37] = 0;
        setPhase(0, element);
        setMenuState(1, element);
        applyFlip(element);
        computeDelay(element);
    }

    private static void repaintRange(int index, int count, Node element) {
        if ((byte) element.tag != 47) {
            BattleManager.repaint(index, count, element);
            return;
        }
        // Without span data every child is repainted through the general path.
        if (((short[]) element.slots[1]).length == 0) {
            BattleManager.repaint(index, count, element);
            return;
        }
        int i = 0;
        while (i < ((Vector) element.slots[0]).size()) {
            Node child = (Node) ((Vector) element.slots[0]).elementAt(i);
            if (child != null) {
                short start = ((short[]) element.slots[1])[i * 2];
                short span = ((short[]) element.slots[1])[(i * 2) + 1];
                // 32767 marks an open-ended span
                int endValue;
                // A span of 32767 means the child has no end and is always updated past its start.
                if (span != 32767) {
                    endValue = start + span;
                } else {
                    endValue = 32767;
                }
                short end = (short) endValue;
                int delta = index - count;
                int from = index;
                // Children whose span does not overlap the range from index minus count to index
                // are skipped.
                if ((index < start || (delta > end && end != 32767)) && (delta < start || (index > end && end != 32767))) {
                } else {
                    if (start > delta) {
                        delta = start;
                    }
                    if (end != 32767 && end < index) {
                        from = end;
                    }
                    update(from - start, from - delta, child);
                }
            }
            i++;
        }

    }

    public static void selectItem(int group, int itemIndex, Node element) {
        Node[] items = ((Node[][]) ((Node) element.slots[3]).slots[3])[group];
        // findIndexAt can return -1 here when itemIndex is outside the group's range, which would
        // fail on the array access.
        Node picked = items[findIndexAt(itemIndex, items, ((int[]) ((Node) element.slots[3]).slots[10])[group])];
        element.ints[33] = itemIndex;
        int offset = offsetAt(itemIndex, picked);
        element.ints[34] = offset;
        element.ints[17] = 1;
        element.ints[31] = 2;
        element.ints[30] = 0;
        element.ints[42] = element.ints[33];
        element.ints[21] = group;
    }

    public static void updateFocus(Node element) {
        element.ints[4] = element.ints[25];
        Node root = (Node) element.slots[5];
        if (BattleManager.isDisabled((Node) root.slots[0])) {
            return;
        }
        Node primary = BattleManager.getPrimary(element);
        // A primary in mode 0 with a non-zero level is reset; with extra 0 it also becomes flagged
        // and switches to mode 1.
        if (primary != null && primary.mode == 0 && primary.level != 0) {
            primary.level = 0;
            if (primary.extra == 0) {
                primary.flag = 1;
                primary.mode = 1;
            }
        }
        element.count = (short) (hasCounter((Node) element.slots[5]) ? 1 : 0);
    }

    public static void initPalette(int[] values, Node element) {
        element.slots[3] = new short[3];
        element.slots[4] = new short[3];
        element.slots[5] = new short[3];
        element.slots[2] = new short[3];
        element.slots[0] = new int[3];
        element.ints[0] = -1;
        element.flag = 1;
        int[] copy = new int[3];
        copy[0] = values[0];
        copy[1] = values[1];
        copy[2] = values[2];
        element.slots[1] = copy;
        short[] rect = BattleManager.makeRect((short) 0, (short) 0, (short) values[0], (short) values[1]);
        element.slots[6] = rect;
        element.ints[1] = values[0];
    }

    public static void updateTextColor(Node element) {
        if (element.count != 0) {
            int color;
            if (((Node) element.slots[3]).active != 0) {
                color = element.ints[56];
            } else {
                color = element.ints[53];
            }
            element.ints[0] = color;
            return;
        }
        int color;
        if (((Node) element.slots[3]).active != 0) {
            color = element.ints[58];
        } else {
            // With no count and an inactive slots[3], a fixed color is used instead of a stored
            // one.
            color = -524288;
        }
        element.ints[0] = color;
    }

    public static void initScreen(Node element) {
        element.active = 1;
        element.index = -1;
        element.slots[7] = new short[26];
        element.shorts[2] = 0;
        element.ints[1] = 0;
        element.shorts[0] = 1;
        element.shorts[1] = 0;
        Node list = new Node(6);
        element.slots[6] = list;
        // The new screen becomes the root's current screen and is its own slots[4].
        BattleManager.rootElement.slots[1] = element;
        element.slots[4] = element;
        short[] rect = BattleManager.getRectData(BattleManager.screenData);
        BattleManager.setBounds(rect[0], rect[1], rect[2], rect[3], element);
    }

    private static void rebuildMenu(Node element) {
        // Runs only when shorts[7] is set and clears it first, so the rebuild happens once per
        // request.
        if (((Node) element.slots[20]).shorts[7] != 0) {
            ((Node) element.slots[20]).shorts[7] = 0;
            resetFields((Node) element.slots[20]);
            BattleManager.refresh(element);
            BattleManager.rebuild(element);
            Node panel = (Node) element.slots[17];
            // The old entry is cleared before the new Node is built from the panel's slots 6, 10
            // and 11.
            panel.slots[4] = null;
            Node fresh = new Node((Node) panel.slots[6], (Node) panel.slots[10], (Node) panel.slots[11]);
            panel.slots[4] = fresh;
        }
    }

    public static void syncValue(int index, boolean flag, Node element, Node other) {
        if (index == 7) {
            if (flag) {
                int[] values = (int[]) other.slots[4];
                for (int i = 0; i < 1; i++) {
                    // Index 7 copies the base value and, when active, adds the stored extra one
                    // before selecting the frame; otherwise the value is written back into slot 4.
                    values[i] = ((int[]) element.slots[1])[0];
                    if ((byte) element.active != 0) {
                        values[i] += ((int[]) element.slots[1])[4];
                    }
                }

                selectFrame(values[0], other);
            } else {
                int[] values = new int[1];
                values[0] = other.ints[0];
                for (int i = 0; i < 1; i++) {
                    ((int[]) element.slots[1])[4] = values[i];
                }

            }
            return;
        }
        renderPart(index, flag, element, other);
    }

    private static boolean hasPending(Node element) {
        byte tag = (byte) element.tag;
        int kind = tag;
        if (kind != 87) {
            if (kind != 78) {
                if (kind != 40) {
                    // Kinds other than 87, 78 and 40 are pending when their slots[9] has finished.
                    return isFinished((Node) element.slots[9]);
                }
                if ((Node) element.slots[5] != null && isFinished((Node) element.slots[5])) {
                    return true;
                }
            } else {
                // Kind 78 defers to the element in slots[6].
                return hasPending((Node) element.slots[6]);
            }
        } else if (isFinished((Node) element.slots[9]) && hasPending((Node) element.slots[17])) {
            return true;
        }

        return false;
    }

    // Refreshes the "m:ss" label when the shown second changes.
    private static void updateTimer(boolean force, Node element) {
        int time;
        // Negative times show as zero.
        if ((time = ((Node) element.slots[20]).ints[12]) < 0) {
            time = 0;
        }
        // The label is rebuilt only when the whole second changes, unless forced.
        if (!force && (element.ints[7] / 1000) == (time / 1000)) {

        } else {
            element.ints[7] = time;
            Node label = (Node) element.slots[33];
            int total = element.ints[7];
            // Minutes wrap at 60; 754000 ms gives 12 minutes and 34 seconds, shown as "12:34".
            int minutes = total / 60000 % 60;
            int seconds = total / 1000 % 60;
            Node text = new Node(minutes, 46);
            // Seconds below 10 get a leading zero, so 65000 ms shows as "1:05".
            if (seconds < 10) {
                BattleManager.appendText(BattleManager.makeText(":0"), text);
            } else {
                BattleManager.appendText(BattleManager.makeText(":"), text);
            }
            BattleManager.appendText(new Node(seconds, 46), text);
            attachTo(text, label);
            setVisibleFlag2(true, (Node) element.slots[47]);
        }
    }

}
