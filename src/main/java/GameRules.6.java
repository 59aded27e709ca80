public final class GameRules {

    /**
     * Picks one of three outcomes in order, and the first test that matches wins. Kind 1 drops the
     * key, kind 2 queues it to run later, and kind 0 applies it now. Reordering the tests changes
     * which keys get dropped and which get queued.
     */
    public static void handleCommand(int key, Element element) {
        int kind;
        if (element.ints[15] > 0 && element.ints[16] == 2) kind = 1;
        else if (element.count != 0 && element.extra != 0 && BattleManager.isBlocked((Element) element.slots[0])) kind = 1;
        else if (key == 18 && element.ints[34] < BattleManager.getThreshold((Element) element.slots[0]) + element.ints[65]) kind = 1;
        else if (element.ints[45] == 2 && element.ints[48] != 0) kind = 2;
        else if (element.count == 0 && isSpecialKey(key)) kind = 1;
        else kind = 0;
        switch (kind) {
            case 1:
                break;
            // This branch is taken only while ints[45] is 2 and a key is already in effect
            // (ints[48] nonzero).
            case 2:
                // queue the key (up to 15 entries), skipping direct repeats
                if (element.ints[2] < 15) {
                    // With an empty queue, the repeat check compares against the key in effect
                    // (ints[48]) rather than the last queued entry.
                    if (element.ints[2] == 0) {
                        if (element.ints[48] == key) break;
                    } else if (key == ((int[]) element.slots[4])[element.ints[2] - 1]) break;
                    // The count is bumped before the store, so the new key lands at the old count,
                    // e.g. with 3 queued it goes to index 3 and the count becomes 4.
                    int[] keys = (int[]) element.slots[4];
                    int n = element.ints[2];
                    element.ints[2] = n + 1;
                    keys[n] = key;
                }
                break;
            default: {
                element.ints[31] = 2;
                element.ints[30] = 0;
                // ints[12] counts applied keys that differ from ints[26]. Repeating the key held
                // in ints[26] leaves it unchanged.
                if (element.ints[26] != key) element.ints[12] = element.ints[12] + 1;
                // The previous key must be read here, before ints[48] is overwritten below. Both
                // the sameGroup test and advanceTick depend on the key being replaced.
                int previous = element.ints[48];
                int sameGroup;
                if (previous != 1 && previous != 6) sameGroup = 0;
                else sameGroup = 1;
                if (sameGroup != 0 || isDirectionKey(element.ints[48])) advanceTick((Element) element.slots[0], true, element);
                // Both move groups currently set the same value of 800. When slots[3] is active,
                // the value is doubled to 1600.
                if (BattleManager.isMoveKey(key)) {
                    switch (key) {
                        case 1: case 6:
                            element.ints[7] = 800;
                            element.ints[9] = 800;
                            break;
                        case 2: case 4: case 5: case 7:
                            element.ints[7] = 800;
                            element.ints[9] = 800;
                            break;
                        default:
                            break;
                    }
                    if (((Element) element.slots[3]).active != 0) {
                        element.ints[7] = element.ints[7] * 2;
                        element.ints[9] = element.ints[9] * 2;
                    }
                    // setDirection runs after the speed has been doubled, so it sees the final
                    // value.
                    setDirection(element);
                }
                // From here on, ints[48] holds the newly applied key, and the queue's repeat check
                // compares against it.
                element.ints[48] = key;
                element.ints[44] = element.ints[46];
                // The path below runs only for key 18 when index is nonzero and the element is not
                // busy. Both branches that set found also clear index and set extra, so the path
                // cannot repeat until index is set again.
                if (key == 18 && element.index != 0 && !BattleManager.isBusy(element)) {
                    int found = 0;
                    int blocked = 1;
                    if (BattleManager.isBlocked((Element) element.slots[0])) {
                        // ints[13] must lie strictly between 0 and ints[22] before findSlot is
                        // consulted. Outside that range, nothing happens and found stays 0.
                        if (element.ints[13] > 0 && element.ints[13] < element.ints[22]) {
                            int slot = BattleManager.findSlot(element.ints[17], element.ints[13], element.ints[22]);
                            Element item = ((Element[]) element.slots[2])[slot];
                            if (element.ints[34] >= BattleManager.getRequiredValue(item, element.ints[17], false, element)) {
                                found = 1;
                                advance(slot, element);
                                if (BattleManager.isBlocked(item)) {
                                    if (element.ints[50] > 0) element.ints[50] = 0;
                                } else {
                                    int offset;
                                    // The offset is measured 2234 from one end depending on
                                    // ints[17]. When ints[17] is 1 it is ints[5] of slots[0] plus
                                    // 2234; otherwise it is the total length minus 2234.
                                    if (element.ints[17] == 1) offset = ((Element) element.slots[0]).ints[5] + 2234;
                                    else offset = getTotalLength((Element) element.slots[0]) - 2234;
                                    element.ints[33] = offset;
                                    blocked = 0;
                                }
                            }
                        }
                    } else {
                        found = 1;
                        blocked = 0;
                    }
                    if (found != 0) {
                        if (blocked == 0) {
                            int delta;
                            // The sign of the stored delta follows the same ints[17] rule as the
                            // offset: positive ints[66] when it is 1, negative otherwise.
                            if (element.ints[17] == 1) delta = element.ints[66];
                            else delta = -element.ints[66];
                            element.ints[49] = delta;
                            setFlag(false, element);
                        }
                        element.index = 0;
                        element.extra = 1;
                        BattleManager.postEvent(null, 0, 0, 2, -1, (Element) element.slots[3]);
                    }
                }
                if (key == 11) {
                    // Each key 11 increments ints[51], which tryStep reads as a count (below 2
                    // permits its action 2). It also reloads ints[50] from ints[63] or ints[67],
                    // depending on whether slots[3] is active.
                    element.ints[51] = element.ints[51] + 1;
                    int value;
                    if (((Element) element.slots[3]).active != 0) value = element.ints[63];
                    else value = element.ints[67];
                    element.ints[50] = value;
                }
                break;
            }
        }
    }

    /**
     * Tries to move the walker in slots[5] one row up or down. It returns true only when the move
     * happened. Action 0 refuses the move, action 1 performs it, and action 2 sends key 11 to the
     * walker when notify is set.
     */
    private static boolean tryStep(boolean reverse, boolean notify, Element element) {
        int action;
        l1: {
            // In mode 2, once the walker has a recorded direction (walker.ints[10] is -1 or 1), a
            // step the opposite way is refused.
            if (((Element) element.slots[5]).ints[45] == 2) {
                int lastDir = ((Element) element.slots[5]).ints[10];
                if (lastDir != 0) {
                    int dir;
                    if (reverse) dir = -1;
                    else dir = 1;
                    if (lastDir != dir) {
                        action = 0;
                        break l1;
                    }
                }
            }
            if (isPressed((Element) element.slots[5]) && reverse == isTouchActive((Element) element.slots[5])) action = 0;
            else {
                Element walker = (Element) element.slots[5];
                if (walker.ints[15] > 0 && walker.ints[16] == 2) action = 0;
                else {
                    int current = element.ints[7];
                    int step;
                    if (reverse) step = -1;
                    else step = 1;
                    int next = current + step;
                    // The target row must lie in [0, ints[23]). Stepping past either end is
                    // refused, never wrapped.
                    if (next >= 0 && next < element.ints[23]) {
                        Element[] row = ((Element[][]) element.slots[3])[next];
                        int pos = BattleManager.getPosition((Element) element.slots[5]);
                        int target = ((Element) element.slots[5]).ints[34] + 2234;
                        int index = findIndexAt(pos, row, ((int[]) element.slots[10])[next]);
                        if (index == -1) action = 0;
                        else {
                            Element cell = row[index];
                            int mode = ((Element) element.slots[5]).ints[45];
                            // && binds tighter than ||, so the first refusal applies in the menu
                            // state whenever the cell is an obstacle. The second applies in mode 0
                            // when the cell has flag 2048 or 4096 or is an obstacle.
                            if (isInMenuState((Element) element.slots[5]) && BattleManager.isObstacle(cell) || mode == 0 && (hasFlag(2048, cell) || hasFlag(4096, cell) || BattleManager.isObstacle(cell))) action = 0;
                            else if (reverse && ((Element) element.slots[5]).ints[45] == 2 && ((Element) element.slots[5]).ints[51] < 2 && (cell.ints[3] & 0x8000) == 0 && target < cell.ints[6]) action = 2;
                            else if (target < computeOffset(((Element) element.slots[5]).ints[33], cell)) action = 0;
                            else if (BattleManager.isBlocked(cell)) action = 0;
                            else if (((Element) element.slots[5]).ints[45] == 2) {
                                // Each step in mode 2 uses up one unit of ints[4]. At 0, steps are
                                // refused until it is refilled.
                                if (element.ints[4] == 0) action = 0;
                                else {
                                    element.ints[4] = element.ints[4] - 1;
                                    action = 1;
                                }
                            } else action = 1;
                        }
                    } else action = 0;
                }
            }
        }
        switch (action) {
            case 1: {
                if (((Element) element.slots[5]).ints[45] == 2) {
                    Element walker = (Element) element.slots[5];
                    int dir;
                    if (reverse) dir = -1;
                    else dir = 1;
                    // The direction is recorded here so that the next step in mode 2 can be
                    // checked against it.
                    walker.ints[10] = dir;
                }
                if (reverse) element.ints[7] = element.ints[7] - 1;
                else element.ints[7] = element.ints[7] + 1;
                // The row index was already updated above, so placeInRow receives the new row.
                BattleManager.placeInRow(((Element[][]) element.slots[3])[element.ints[7]], ((int[]) element.slots[10])[element.ints[7]], (Element) element.slots[5]);
                Element walker = (Element) element.slots[5];
                // This toggles between two values that sum to 333, e.g. 100 becomes 233 and 233
                // becomes 100.
                walker.ints[47] = 333 - walker.ints[47];
                walker.level = (short) (reverse ? 1 : 0);
                int arg;
                if (reverse) arg = 1;
                else arg = 2;
                // The event argument is 1 for a reverse step and 2 for a forward step.
                BattleManager.postEvent(null, 0, arg, 22, -1, element);
                return true;
            }
            case 2:
                if (notify) handleCommand(11, (Element) element.slots[5]);
                break;
            case 3:
                BattleManager.setState(5, (Element) element.slots[5]);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Updates the goal at goalIndex from one event. goals.ints[0] is a running counter or bit set
     * shared by the calls, and the goal completes once child.active is set to 1.
     */
    public static void updateEffects(int goalIndex, Element actor, Element source, int subject, int amount, int eventType, int progress, Element goals) {
        int value = amount;
        Element child = ((Element[]) goals.slots[0])[goalIndex];
        if (eventType == 3 && (child.ints[3] == 3 || child.ints[3] == 4)) {
            goals.ints[0] = goals.ints[0] + amount;
            value = goals.ints[0];
        } else if (eventType == 22 && child.ints[3] == 13) {
            int current = goals.ints[0];
            int bits;
            // Each amount sets its own bit, so repeats add nothing. With amounts 2, 4 and 1 all
            // seen, the value is 8|2|4 = 14, which case 22 below tests for.
            if (amount == 2) bits = 8;
            else if (amount == 4) bits = 2;
            else if (amount == 1) bits = 4;
            else bits = 0;
            goals.ints[0] = current | bits;
            value = goals.ints[0];
        } else if (eventType == 11 && BattleManager.matches(subject, child)) {
            if (child.ints[3] == 23) {
                goals.ints[0] = goals.ints[0] + 1;
                value = goals.ints[0];
            } else if (child.ints[3] == 24) {
                // One bit per subject, so bitCount in case 11 counts distinct subjects rather than
                // events. Java masks the shift count to 5 bits, so subject 32 shares a bit with
                // subject 0.
                goals.ints[0] = goals.ints[0] | 1 << subject;
                value = goals.ints[0];
            }
        }
        // current and value both hold the total after this event, so the tests below count the
        // event that just arrived.
        int current = value;
        switch (eventType) {
            case 0: case 1: case 2: case 14: case 18: case 19: case 20: case 21:
                if (child.ints[3] == eventType) child.active = 1;
                break;
            case 3:
                if (child.ints[3] != 3 && child.ints[3] != 4) {
                    if (child.ints[3] == 15 && progress >= child.ints[0]) child.active = 1;
                    break;
                }
                if (child.ints[0] <= current) child.active = 1;
                break;
            case 5:
                if ((Element) child.slots[0] == source && BattleManager.matches(subject, child)) {
                    if (child.ints[3] == 7) {
                        if ((Element) child.slots[0] != null) setVisibleFlag2(false, (Element) child.slots[0]);
                        child.active = 1;
                    } else if (child.ints[3] == 6) {
                        if ((Element) child.slots[0] != null) setVisibleFlag2(true, (Element) child.slots[0]);
                        child.active = 1;
                    } else if (child.ints[3] == 17 && actor.ints[46] - actor.ints[44] >= child.ints[0]) {
                        child.active = 1;
                        ((Element) ((Element) BattleManager.root.slots[1]).slots[14]).shorts[2] = 1;
                    }
                    // Once completed, the goal also clears the visible flag on each of its first
                    // ints[1] linked elements.
                    if (child.active != 0) for (int k = 0; k < child.ints[1]; k++) setVisibleFlag2(false, ((Element[]) child.slots[1])[k]);
                }
                break;
            case 11:
                if (BattleManager.matches(subject, child)
                        && (child.ints[3] == 11 || child.ints[3] == 25
                            || child.ints[3] == 23 && value >= child.ints[0]
                            || child.ints[3] == 24 && bitCount(current) >= child.ints[0]))
                    child.active = 1;
                break;
            case 22:
                if (child.ints[3] == 13) {
                    // The value is truncated to a byte before comparing, so only the low 8 bits of
                    // the bit set count.
                    if ((byte) value == 14) child.active = 1;
                    break;
                }
                if (child.ints[3] == 22) child.active = 1;
                break;
            default:
                break;
        }
        // For event 3, a goals element marked dirty discards its running sum whenever this goal is
        // still incomplete after the event.
        if (eventType == 3 && goals.dirty != 0 && child.active == 0) goals.ints[0] = 0;
    }

    /**
     * Dispatches on the low byte of phase. It returns false only for phases not listed. For phase
     * 30 with flag set, it returns the result of openScreen.
     */
    public static boolean dispatchAction(boolean flag, Element element) {
        switch ((byte) element.phase) {
            case 9:
                if (flag) pushCommand((byte) 19, (Element) element.slots[12]);
                else {
                    Element other = (Element) element.slots[12];
                    // popByte is evaluated before pushCommand is called, so the value just popped
                    // is pushed back onto the same element.
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 10:
                BattleManager.applyChoice(flag, false, (Element) ((Element) element.slots[12]).slots[14]);
                readNextByte((Element) element.slots[12]);
                return true;
            case 11:
                if (flag) {
                    BattleManager.confirm((Element) ((Element) element.slots[12]).slots[14]);
                    clearKeyStates((Element) element.slots[12]);
                    ((Element) ((Element) element.slots[12]).slots[14]).shorts[0] = 1;
                    pushCommand((byte) 7, (Element) element.slots[12]);
                } else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 13:
                if (!flag) {
                    BattleManager.cancel((Element) ((Element) element.slots[12]).slots[14]);
                    clearKeyStates((Element) element.slots[12]);
                    if (((Element) ((Element) element.slots[12]).slots[14]).ready != 0) BattleManager.openScreen(85, element);
                    else pushCommand((byte) 0, (Element) element.slots[12]);
                } else {
                    Element other = (Element) ((Element) element.slots[12]).slots[14];
                    other.mode = 0;
                    updateState((Element) other.slots[5]);
                    ((Element) other.slots[5]).ints[29] = -1;
                    resetFields(other);
                    BattleManager.refresh(other);
                    resetAll2((Element) other.slots[5]);
                    ((Element) other.slots[5]).active = 1;
                    setFrame(BattleManager.getFrame(other), other);
                    ((Element) ((Element) element.slots[12]).slots[14]).shorts[1] = 1;
                    pushCommand((byte) 0, (Element) element.slots[12]);
                }
                return true;
            case 14:
                if (flag) {
                    ((Element) ((Element) element.slots[12]).slots[14]).phase = 1;
                    BattleManager.openScreen(18, element);
                } else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 15:
                if (flag) BattleManager.openScreen(3, element);
                else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 30: {
                if (flag) return BattleManager.openScreen(30, element);
                {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            }
        }
        return false;
    }

    // handle 0 reads a new value and stores it, 1 means null, anything else refers back to a stored value
    public static Object readValue(byte type, boolean flag, boolean flag1, Element element) {
        // A handle of 0 reads a new value from the stream, 1 yields null, and n ≥ 2 refers back to
        // stored entry n - 2.
        short handle = getHandle(element);
        Object result;
        if (handle == 0) {
            // The type comes from the stream only when flag is set; otherwise the caller's type is
            // used.
            if (flag) type = BattleManager.readByte(element);
            // The slot is reserved before decoding. Nested reads, such as type 6 reading a type 7
            // array, therefore take later slots, and this value is stored only after they finish.
            int slot = element.ints[2];
            element.ints[2] = slot + 1;
            Object[] values = (Object[]) element.slots[4];
            Object value;
            switch (type) {
                case -4: value = new Short(getHandle(element)); break;
                case -3: value = new Byte(BattleManager.readByte(element)); break;
                case -2: value = new Boolean(BattleManager.readBoolean(element)); break;
                case 1: {
                    Element created = new Element(46);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 2: {
                    Element created = new Element(71);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 3: {
                    Element created = new Element(56);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                // The length is handle*3+4, e.g. a handle of 2 reads 10 bytes.
                case 4: value = readBytes(getHandle(element) * 3 + 4, element); break;
                case 5: {
                    Element created = new Element(36);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 6: {
                    Element created = new Element(21);
                    // This nested call reads its own handle from the stream and stores the array
                    // in a slot of its own.
                    short[] first = (short[]) readValue((byte) 7, false, false, element);
                    created.slots[0] = first;
                    short[] second = new short[BattleManager.readInt(element)];
                    created.slots[1] = second;
                    ((short[]) created.slots[1])[0] = getHandle(element);
                    value = created;
                    break;
                }
                // The length is handle shifted left by 3, e.g. 2 reads 16 shorts.
                case 7: value = readShorts(getHandle(element) << 3, element); break;
                case 8: {
                    Element created = new Element(25);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 9: {
                    Element created = new Element(65);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 10: value = new Integer(BattleManager.readInt(element)); break;
                case 11: {
                    Element created = new Element(49);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 12: {
                    Element created = new Element(28);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 13: {
                    Element created = new Element(12);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 14: {
                    Element created = new Element(6);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 15: {
                    Element created = new Element(38);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 16: value = readShorts(getHandle(element), element); break;
                case 17: {
                    Element created = new Element(7);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 18: {
                    Element created = new Element(64);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 19: {
                    Element created = new Element(89);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 20: {
                    Element created = new Element(29);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 21: {
                    Element created = new Element(47);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 22: {
                    Element created = new Element(4);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 23: {
                    Element created = new Element(90);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                // An unknown type still uses up its slot, which then holds null.
                default: value = null; break;
            }
            values[slot] = value;
            result = value;
        } else if (handle == 1) {
            result = null;
        } else {
            short index = (short) (handle - 2);
            int count = element.ints[5];
            // Back-references first search each non-null child's table of ints[3] entries in
            // order, subtracting each table's size, then this element's own first ints[4] entries.
            // An index beyond all of them gives null.
            for (int i = 0; i < count; i++) {
                Element child = ((Element[]) element.slots[2])[i];
                if (child != null) {
                    if (index < child.ints[3]) return ((Object[]) child.slots[3])[index];
                    index -= child.ints[3];
                }
            }
            if (index < element.ints[4]) result = ((Object[]) element.slots[4])[index];
            else result = null;
        }
        return result;
    }

}
