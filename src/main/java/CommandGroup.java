/**
 * Tracks a group of InputState items that must all become pressed before the group counts as
 * complete. update accepts events by trigger and hands each one to unpressed items through
 * applyItem. Once countSatisfied equals itemCount, it sets pending and satisfied, or looping and
 * halted. One counter is shared by every item for running totals, bit sets and hit counts, so
 * reset or clearUnfinished must clear it between attempts. When required is set, or the first item
 * has capacity 25 or 20, items are tried strictly in order; otherwise any unpressed item may
 * match.
 */
public final class CommandGroup {
    public int accumulator;
    public InputState[] items;
    public boolean satisfied;
    public boolean ended;
    public int counter;
    public boolean required;
    /**
     * Event kind that update accepts; the value 11 accepts every kind.
     */
    public int trigger;
    public boolean pending;
    public boolean looping;
    public boolean blocked;
    public boolean halted;
    /**
     * Number of used entries in items; every loop stops at it rather than at the array length.
     */
    public int itemCount;
    public boolean enabled;

    /**
     * items starts null, so firstItemIs needs items assigned first; a new group is required by
     * default.
     */
    public CommandGroup() {
        items = null;
        required = true;
    }

    /**
     * Tests one item against one event and sets its pressed flag on a match; amount may first be
     * replaced by the shared counter, so the checks below see an accumulated total rather than
     * this event's value.
     */
    private void applyItem(final int index, final TrickState trickState, final MotionState motionState, final int state, int amount, final int event, final int time) {
        final InputState inputState = items[index];
        // Some item kinds accumulate the event amount before it is checked.
        if (event == 3 && (inputState.capacity == 3 || inputState.capacity == 4)) {
            counter += amount;
            amount = counter;
        }
        else if (event == 22 && inputState.capacity == 13) {
            // The amounts 2, 4 and 1 each set their own bit (8, 2, 4); after all three have
            // arrived, in any order, counter holds 14, the value case 22 waits for. Any other
            // amount adds nothing.
            counter |= ((amount == 2) ? 8 : ((amount == 4) ? 2 : ((amount == 1) ? 4 : 0)));
            amount = counter;
        }
        else if (event == 11 && inputState.matchesState(state)) {
            // Capacity 23 counts matching events; capacity 24 records each state as bit 1 <<
            // state, so repeats of one state leave the counter unchanged.
            if (inputState.capacity == 23) {
                ++counter;
                amount = counter;
            }
            else if (inputState.capacity == 24) {
                counter |= 1 << state;
                amount = counter;
            }
        }
        final int value = amount;
        switch (event) {
            case 0:
            case 1:
            case 2:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21: {
                // These events press an item only when its capacity equals the event number.
                if (inputState.capacity == event) {
                    inputState.pressed = true;
                    break;
                }
                break;
            }
            case 3: {
                if (inputState.capacity == 3 || inputState.capacity == 4) {
                    // Worked example: with index 10 and amounts 4 then 7, counter becomes 4 and
                    // then 11, pressing on the second event. In a required group the reset after
                    // the switch zeroes the counter after the 4 instead.
                    if (inputState.index <= value) {
                        inputState.pressed = true;
                        break;
                    }
                    break;
                }
                else if (inputState.capacity == 15 && time >= inputState.index) {
                    inputState.pressed = true;
                    break;
                }
                break;
            }
            case 5: {
                // Only an item bound to this motionState in a matching state reacts; capacities 7
                // and 6 press at once and store opposite current flags, and capacity 17 waits
                // until elapsed minus eventTime reaches index.
                if (inputState.current == motionState && inputState.matchesState(state)) {
                    if (inputState.capacity == 7) {
                        inputState.setCurrentFlag(false);
                        inputState.pressed = true;
                    }
                    else if (inputState.capacity == 6) {
                        inputState.setCurrentFlag(true);
                        inputState.pressed = true;
                    }
                    else if (inputState.capacity == 17 && trickState.elapsed - trickState.eventTime >= inputState.index) {
                        inputState.pressed = true;
                        ((GameStateManager)TrickState.shared.screen).progress.locked = true;
                    }
                    if (inputState.pressed) {
                        // A pressed motion item clears the active flag of all its slots.
                        for (int i = 0; i < inputState.count; ++i) {
                            inputState.slots[i].active = false;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                // Capacities 11 and 25 press on any matching event; 23 needs the hit count to
                // reach index, and 24 compares TrickState.countBits of the state bit set with
                // index.
                if (inputState.matchesState(state) && (inputState.capacity == 11 || inputState.capacity == 25 || (inputState.capacity == 23 && amount >= inputState.index) || (inputState.capacity == 24 && TrickState.countBits(value) >= inputState.index))) {
                    inputState.pressed = true;
                    break;
                }
                break;
            }
            case 22: {
                if (inputState.capacity == 13) {
                    // Only the low byte is compared, so the item presses once exactly bits 8, 4
                    // and 2 are set there.
                    if ((byte)amount == 14) {
                        inputState.pressed = true;
                        break;
                    }
                    break;
                }
                else if (inputState.capacity == 22) {
                    inputState.pressed = true;
                    break;
                }
                break;
            }
        }
        // In a required group, an accumulating event that leaves the item unpressed discards the
        // running total, so one amount must reach the target on its own.
        if (event == 3) {
            if (required) {
                if (!inputState.pressed) {
                    counter = 0;
                }
            }
        }
    }

    public final boolean firstItemIs(final int code) {
        // Reads items[0] directly, so the group must hold at least one item.
        return items[0].capacity == code;
    }

    /**
     * Starts a fresh attempt by clearing the counter, the outcome flags and every used item;
     * looping survives unless clearLooping is true.
     */
    public final void reset(final boolean clearLooping) {
        if (clearLooping) {
            looping = false;
        }
        counter = 0;
        pending = false;
        satisfied = false;
        ended = false;
        halted = false;
        blocked = false;
        for (int i = 0; i < itemCount; ++i) {
            items[i].reset();
        }
    }

    public final void resetItems(final boolean current) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setCurrentFlag(current);
        }
    }

    public final int countSatisfied() {
        int count = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].pressed) {
                ++count;
            }
        }
        return count;
    }

    public final void clearUnfinished() {
        for (int i = 0; i < itemCount; ++i) {
            // Partly restarts a sequence: items with capacity 7, 6, 3 or 17 keep their state, and
            // all others are reset.
            if (items[i].capacity != 7 && items[i].capacity != 6 && items[i].capacity != 3 && items[i].capacity != 17) {
                items[i].reset();
            }
        }
        // A group made of a single capacity-3 item keeps its running total; any other group drops
        // the counter.
        if (itemCount != 1 || !firstItemIs(3)) {
            counter = 0;
        }
    }

    public final void update(final int kind, final TrickState trickState, final MotionState motionState, final int state, final int amount, final int event, final int time) {
        // Events whose kind differs from trigger skip the item loop, unless trigger is 11, but
        // they still reach the restart check at the end.
        if (this.trigger == 11 || this.trigger == kind) {
            for (int i = 0; i < itemCount; ++i) {
                final InputState inputState = items[i];
                if (!inputState.pressed) {
                    applyItem(i, trickState, motionState, state, amount, event, time);
                    if (inputState.pressed) {
                        // The group completes only when this press leaves every item pressed;
                        // ended or blocked groups record nothing.
                        if (countSatisfied() == itemCount) {
                            if (!ended && !blocked) {
                                // required is copied into pending and the known-code test into
                                // satisfied; a group that is neither only marks looping and
                                // halted.
                                if (this.required || TrickState.isKnownCode(this.trigger)) {
                                    pending = this.required;
                                    satisfied = TrickState.isKnownCode(this.trigger);
                                }
                                else {
                                    looping = true;
                                    halted = true;
                                }
                            }
                        }
                        else if (this.firstItemIs(25)) {
                            // Partial progress in a group led by a capacity-25 item flags the game
                            // board and sets its time limit to 7000.
                            final GameBoard progress = ((GameStateManager)TrickState.shared.screen).progress;
                            progress.flagged = true;
                            if (progress.flagged) {
                                progress.timeLimit = 7000;
                            }
                        }
                        // At most one item is pressed per event, because the method returns right
                        // after a press.
                        return;
                    }
                    // Ordered groups stop at the first unpressed item that did not match, so later
                    // items cannot be satisfied out of turn.
                    if (this.required || this.firstItemIs(25) || this.firstItemIs(20)) {
                        break;
                    }
                }
            }
        }
        // Reached only when no item was pressed. A required group that is not yet complete
        // restarts on a counting event (11 or 3): clearUnfinished drops partial progress, then the
        // same event is offered to the first item, so a mismatch mid-sequence can begin a new
        // attempt.
        if (this.required && (event == 11 || event == 3) && !this.pending && !this.satisfied) {
            this.clearUnfinished();
            this.applyItem(0, trickState, motionState, state, amount, event, time);
        }
    }
}
