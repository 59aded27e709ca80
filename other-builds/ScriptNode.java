/**
 * Evaluates scripted trigger conditions as a two-level tree. A group node (any kind but 1) loads
 * its header and a list of kind-1 condition children from a byte buffer. dispatch then routes game
 * events through applyToChild, which keeps a running value in the group's own state, into each
 * child's handleEvent; handleEvent sets triggered when its condition holds. When every child has
 * triggered, the group sets triggered and waiting, or latches. release and pause clear those flags
 * again, and update and reset re-arm the group. Nearly every method returns early while
 * Skater.disabled or Skater.stopped is set.
 */
public final class ScriptNode
{
    public byte     kind;
    public boolean  triggered;
    public boolean  hasAlternate;
    public int      state;
    public int      childCount;
    public int      param;
    public int      timer;
    public MoveState target;
    public ScriptNode[] children;
    public MoveState[] slots;
    public boolean  waiting;
    public boolean  pending;
    public boolean  done;
    public boolean  enabled;
    public boolean  latched;
    public boolean  repeating;

    /**
     * Parses one condition record and returns the position after it, or 0 when stopped. Record
     * sizes follow from state: a state-8 record is one byte; a state-23 record holds state, param
     * and timer (3 bytes); a state-6 record holds state, param, two area bytes, four bounds bytes
     * and a slot count n, followed by n byte pairs, for 9 + 2n bytes.
     */
    public int readFrom(int pos, IndexedBuffer buf)
    {
        int i = pos;
        if (Skater.stopped) {
            return 0;
        }

        state = buf.data[i++];

        // Handle state aliases: 8/9/10 → 11
        if (state == 8) {
            state = 11;
            param = 101;
        } else if (state == 10) {
            state = 11;
            param = 103;
        } else if (state == 9) {
            state = 11;
            param = 102;
        } else if (state == 11 || state == 6 || state == 17
                   || state == 23 || state == 24 || state == 25) {
            param = buf.data[i++];
        }

        // Only states 6 and 7 carry the second area byte, so a state-17 record is one byte shorter
        // here.
        if (state == 6 || state == 7 || state == 17) {
            int b0 = buf.data[i++];
            int b1 = 0;
            if (state == 6 || state == 7) {
                b1 = buf.data[i++];
            }
            int b2 = buf.data[i++];
            int b3 = buf.data[i++];
            int b4 = buf.data[i++];
            int b5 = buf.data[i++];
            target = new MoveState();
            target.set(1, b2, b3, b4, b5, false, b0, b1);
        }

        if (state == 3 || state == 4 || state == 15
                || state == 23 || state == 24) {
            timer = buf.data[i++];
        }

        if (state == 6 || state == 7 || state == 17) {
            childCount = buf.data[i++];
            if (childCount > 0) {
                int len = childCount;
                MoveState[] newSlots = new MoveState[len];
                for (int x = 0; x < len; x++) {
                    newSlots[x] = new MoveState();
                }
                slots = newSlots;

                for (int j = 0; j < childCount; j++) {
                    int b0 = buf.data[i++];
                    int b1 = buf.data[i++];
                    slots[j].set(1, 0, 0, 0, 0, false, b0, b1);
                }
            }
        }
        return i;
    }

    /**
     * Reads a group header of child count, param, timer and repeat flag, then each child record in
     * sequence, and returns the position after the group.
     */
    public int load(int pos, IndexedBuffer buf)
    {
        int l = pos;
        if (Skater.disabled)
            return 0;

        childCount = buf.data[l++];
        param = buf.data[l++];
        timer = buf.data[l++];
        repeating = buf.data[l++] != 0;

        int len = childCount;
        ScriptNode[] newChildren = new ScriptNode[len];
        for (int k = 0; k < len; k++)
            newChildren[k] = new ScriptNode(1);
        children = newChildren;

        for (int i = 0; i < childCount; i++) {
            ScriptNode child = children[i];
            int newPos = child.readFrom(l, buf);
            l = newPos;

            // A child of any of these states clears hasAlternate, the ordered-sequence flag the
            // constructor sets to true. Only a group with more than one child, none of them in
            // these states, reads the extra flag byte below.
            if (child.state == 3 || child.state == 4 || child.state == 6
                || child.state == 7 || child.state == 13 || child.state == 17
                || child.state == 23 || child.state == 24 || child.state == 25)
            {
                hasAlternate = false;
            }
        }

        if (hasAlternate) {
            if (childCount > 1) {
                int b = buf.data[l++];
                hasAlternate = b != 0;
            } else {
                hasAlternate = false;
            }
        }

        return l;
    }

    public void setTargetActive(boolean active)
    {
        if (Skater.stopped)
            return;
        if (target != null)
            target.mirrored = active;
    }

    public boolean checkParam()
    {
        if (Skater.disabled)
            return false;
        return Skater.isCommandAllowed(param);
    }

    public void setActive(boolean active)
    {
        if (Skater.disabled)
            return;
        for (int i = 0; i < childCount; i++)
            children[i].setTargetActive(active);
    }

    /**
     * param selects a range of event ids. Example: param 102 accepts ids 2 to 5, and param 0
     * accepts any id. Values without a case must equal the id exactly.
     */
    private boolean matchesEvent(int i)
    {
        if (Skater.stopped) {
            return false;
        }
        switch (param) {
            case 0: return true;
            case 101: return i == 1;
            case 102: return i >= 2 && i <= 5;
            case 103: return (i >= 6 && i <= 8) || i == 9 || (i >= 12 && i <= 16);
            case 104: return i == 11 || i == 10;
            case 105: return i >= 12 && i <= 16;
            default: return param == i;
        }
    }

    public boolean isFirstChildState(int i)
    {
        if (Skater.disabled)
            return false;
        if (children[0].state == i)
            return true;
        return false;
    }

    /**
     * dispatch completes a group by setting triggered and waiting together. release and pause each
     * clear one of the two, and whichever runs second calls setLatched(true).
     */
    public void release()
    {
        if (Skater.disabled)
            return;
        if (triggered) {
            triggered = false;
            if (!waiting)
                setLatched(true);
        }
    }

    // Latched enable/disable
    public void setLatched(boolean enabled)
    {
        if (Skater.disabled)
            return;
        latched = enabled;
        // When writing 'latched', also poke at 'enabled'
        this.enabled = enabled;
    }

    // Reset to initial state
    public void reset()
    {
        // Group nodes take the full reset, which also clears the latch.
        if (kind != 1) {
            reset(true);
            return;
        }
        // This branch is for child nodes (kind == 1)
        if (Skater.stopped)
            return;
        triggered = false;
        if (state == 6 || state == 7)
            setTargetActive(false);
        for (int i = 0; i < childCount; i++)
            slots[i].mirrored = false;
    }

    // Full/partial reset; a full reset also clears the latch
    public void reset(boolean fullReset)
    {
        if (Skater.disabled)
            return;
        if (fullReset)
            latched = false;
        // For a group node, state is the running total that applyToChild accumulates.
        state = 0;
        triggered = false;
        waiting = false;
        pending = false;
        enabled = false;
        done = false;
        for (int i = 0; i < childCount; i++)
            children[i].reset();
    }

    public void pause()
    {
        if (Skater.disabled)
            return;
        if (waiting) {
            waiting = false;
            if (!triggered)
                setLatched(true);
        }
        if (pending) {
            pending = false;
            done = true;
        }
    }

    /**
     * Re-arms an ordered group that is not waiting. A repeating group is reopened, then marked
     * pending or done depending on whether its param command is allowed.
     */
    public void update()
    {
        if (Skater.disabled)
            return;
        if (hasAlternate && !waiting) {
            triggered = false;
            resetChildren();
        }
        if (repeating) {
            triggered = false;
            waiting = false;
            if (checkParam())
                pending = true;
            else
                done = true;
        }
    }

    // Index of the first untriggered child whose target matches the given area, or -1
    public int findChildAt(int x, int y, int width, int height, int depth)
    {
        // While disabled this returns 0 rather than -1.
        if (Skater.disabled)
            return 0;
        for (int i = 0; i < childCount; i++) {
            ScriptNode child = children[i];
            if (!child.triggered) {
                MoveState area = child.target;
                if (area != null && Skater.overlaps(x, y, width, height, depth,
                        area.x, area.y, area.width, area.height, area.depth))
                    return i;
            }
        }
        return -1;
    }

    public void resetChildren()
    {
        if (Skater.disabled)
            return;
        // Children in states 3, 6, 7 and 17 keep their triggered flag through this reset.
        for (int i = 0; i < childCount; i++) {
            if (children[i].state != 7
                    && children[i].state != 6
                    && children[i].state != 3
                    && children[i].state != 17)
                children[i].reset();
        }
        // A group whose only child is state 3 keeps its running total.
        if (childCount != 1 || !isFirstChildState(3))
            state = 0;
    }

    /**
     * Children built by load are all kind 1, so each is activated rather than ticked.
     */
    public void tick()
    {
        if (Skater.disabled)
            return;
        for (int i = 0; i < childCount; i++) {
            ScriptNode child = children[i];
            if (child.kind != 1)
                child.tick();
            else
                child.activate();
        }
        if (isFirstChildState(25))
            ((GameEngine)Skater.world.ui).engine.lockInput(true);
    }

    public void activate()
    {
        if (Skater.stopped)
            return;
        // The timeout is a random value between 20% and 80% of the looked-up amount. For example,
        // 1000 gives 200 to 800; when no amount is found it is 300.
        if (state == 17) {
            int s = Skater.lookupTimeout(param);
            if (s != -1) {
                timer = Skater.randomBetween(
                    (short)(20 * s / 100),
                    (short)(80 * s / 100));
            } else {
                timer = 300;
            }
        }
        if (state == 7)
            setTargetActive(true);
        for (int i = 0; i < childCount; i++)
            slots[i].mirrored = true;
    }

    public void dispatchDefault(int eventType, Skater skater,
            MoveState move, int a1, int a2, int code)
    {
        dispatch(eventType, skater, move, a1, a2, code, -1);
    }

    public void dispatch(int eventType, Skater skater,
            MoveState move, int a1, int a2, int code, int val)
    {
        if (Skater.disabled)
            return;

        // A group with param 14 accepts every event type.
        boolean eventMatch = (param == 14) || (param == eventType);
        if (eventMatch) {
            for (int i = 0; i < childCount; i++) {
                ScriptNode child = children[i];
                if (child.triggered)
                    continue;

                applyToChild(i, skater, move, a1, a2, code, val);
                if (child.triggered) {
                    // The group completes only when every child has triggered, and only if it is
                    // not already pending or done.
                    if (countTriggered() == childCount) {
                        if (!pending && !done) {
                            if (hasAlternate || checkParam()) {
                                triggered = hasAlternate;
                                waiting   = checkParam();
                            } else {
                                setLatched(true);
                            }
                        }
                    } else if (isFirstChildState(25)) {
                        ((GameEngine)Skater.world.ui).engine.lockInput(true);
                    }

                    // Tested after every child trigger, not only when the group completes.
                    if (isSatisfied())
                        ((GameEngine)Skater.world.ui).engine.pendingCounter = 0;

                    return;
                }
                // Ordered scripts stop at the first untriggered child
                if (Skater.disabled || !hasAlternate
                        && !isFirstChildState(25)
                        && !isFirstChildState(20))
                    continue;
                break;
            }
        }

        // An ordered group that is still open restarts on a code-3 or code-11 event: children are
        // reset and the same event is offered to the first child.
        if (hasAlternate
                && (code == 11 || code == 3)
                && !triggered
                && !waiting)
        {
            resetChildren();
            applyToChild(0, skater, move, a1, a2, code, val);
        }
    }

    public int countTriggered()
    {
        if (Skater.disabled)
            return 0;
        int triggeredCount = 0;
        for (int i = 0; i < childCount; i++) {
            if (children[i].triggered)
                triggeredCount++;
        }
        return triggeredCount;
    }

    public boolean isSatisfied()
    {
        if (Skater.disabled)
            return false;
        return isFirstChildState(3)
            || isFirstChildState(23)
            || isFirstChildState(24)
            || childCount > 1 && (
                isFirstChildState(6)
                || isFirstChildState(7)
                || isFirstChildState(17)
                || isFirstChildState(25));
    }

    /**
     * Turns the raw argument a2 into the value the child tests, using the group's state as an
     * accumulator for counting and bitmask conditions, then passes that value to handleEvent.
     */
    public void applyToChild(int index, Skater skater,
            MoveState move, int a1, int a2, int code, int val)
    {
        if (Skater.disabled)
            return;

        int adjusted = a2;
        ScriptNode child = children[index];

        if (code == 3
                && (child.state == 3 || child.state == 4)) {
            state += a2;
            adjusted = state;
        } else if (code == 22
                && child.state == 13) {
            // Each of a2 = 2, 4 and 1 sets its own bit. Seeing all three gives 8 | 2 | 4 = 14, the
            // value a state-13 child waits for.
            adjusted = state |=
                (a2 == 2) ? 8 :
                (a2 == 4) ? 2 :
                (a2 == 1) ? 4 : 0;
        } else if (code == 11
                && child.matchesEvent(a1)) {
            if (child.state == 23) {
                state++;
                adjusted = state;
            } else if (child.state == 24) {
                // A state-24 child gathers one bit per matching event id. Its timer is then
                // compared with Skater.getCounter of that mask.
                state |= 1 << a1;
                adjusted = state;
            }
        }

        child.handleEvent(skater, move, a1, adjusted, code, val);

        // In an ordered group, a code-3 event the child does not accept wipes the running total.
        // An unordered group keeps adding: with timer 5, amounts of 3 and 3 reach 6 and trigger on
        // the second event.
        if (code == 3
                && hasAlternate
                && !child.triggered)
        {
            state = 0;
        }
    }

    /**
     * Condition check on a child node: it sets triggered when the event code and the node's state
     * agree, using the adjusted value from the group.
     */
    public void handleEvent(Skater skater, MoveState move,
            int a1, int adjusted, int code, int val)
    {
        if (Skater.stopped)
            return;

        switch (code) {
            case 0:
            case 1:
            case 2:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
                if (state == code)
                    triggered = true;
                break;

            case 22:
                if (this.state == 13) {
                    if ((byte)adjusted == 14)
                        triggered = true;
                } else if (this.state == 22)
                    triggered = true;
                break;

            case 3:
                if (state == 3 || state == 4) {
                    // States 3 and 4 compare against the group's accumulated value, while state 15
                    // compares against val.
                    if (timer <= adjusted)
                        triggered = true;
                } else if (state == 15
                        && val >= timer) {
                    triggered = true;
                }
                break;

            case 11:
                if (matchesEvent(a1)) {
                    if (state == 11
                            || state == 25
                            || (state == 23 && adjusted >= timer)
                            || (state == 24 && Skater.getCounter(adjusted) >= timer))
                    {
                        triggered = true;
                    }
                }
                break;

            case 5:
                if (target == move
                        && matchesEvent(a1))
                {
                    if (state == 7) {
                        setTargetActive(false);
                        triggered = true;
                    } else if (state == 6) {
                        setTargetActive(true);
                        triggered = true;
                    } else if (state == 17
                            && skater.timestamp - skater.lastTrigger >= timer) {
                        triggered = true;
                        ((GameEngine)Skater.world.ui).engine.shadowed = true;
                    }
                    // Once a movement condition fires, each of its slots is unmirrored.
                    if (triggered) {
                        for (int i = 0; i < childCount; i++) {
                            slots[i].mirrored = false;
                        }
                    }
                }
                break;
        }
    }

    public ScriptNode(int kind)
    {
        this.kind = (byte)kind;
        // Group nodes start in ordered mode, which load may switch off.
        if (kind != 1) {
            children     = null;
            hasAlternate = true;
            return;
        }
        slots = null;
        // Condition nodes start in state 16 with param 0, which matchesEvent treats as any id.
        state = 16;
        param = 0;
    }
}
