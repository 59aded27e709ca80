import com.nokia.mid.sound.Sound;
import java.util.Vector;

public final class GameRules {

    public static void saveState(Element element) {
        // Skips saving when the element's tag is 82 or its command byte is 10; both checks cast to
        // byte, so only the low eight bits are compared.
        if ((byte) element.tag == 82 || (byte) element.shorts[5] == 10) {
            return;
        }

        Element local = (Element) element.slots[14];
        Element out = new Element((Element) local.slots[7], (byte) 1);
        Element d = (Element) local.slots[5];

        // The write order below is the record layout; any reader must consume fields in exactly
        // this order and width, so inserting, removing or reordering a write changes the format.
        BattleManager.writeInt(BattleManager.recordHeader, out);

        // Flags are stored as one byte each, 1 for any nonzero value and 0 for zero.
        BattleManager.writeByte((byte) (local.shorts[4] != 0 ? 1 : 0), out);
        // Narrowed to a byte, so only the low eight bits survive; a value of 300 is stored as 44.
        BattleManager.writeByte((byte) local.ints[6], out);

        BattleManager.writeInt(d.ints[32], out);
        BattleManager.writeInt(d.ints[20], out);
        // This field is cut to 16 bits before writing, unlike the full ints around it.
        sendShort((short) d.ints[28], out);
        BattleManager.writeInt(d.ints[19], out);

        // Exactly 20 shorts are written, so the array in slot 6 must hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            sendShort(((short[]) d.slots[6])[i], out);
        }
        BattleManager.writeByte((byte) d.ints[35], out);

        int i = 0;
        // Writes one presence byte for each of 44 entries; the array in slot 2 must hold at least
        // 44 non-null elements.
        for (int j = 0; j < 44; j++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[2])[j].flag != 0 ? 1 : 0), out);
        }

        // Ten values from the int array, each cut to a byte.
        for (i = 0; i < 10; i++) {
            BattleManager.writeByte((byte) ((int[]) local.slots[9])[i], out);
        }

        BattleManager.writeByte((byte) local.ints[14], out);

        i = local.offset;
        byte b1;
        if (i != 0) {
            b1 = 1;
        } else {
            b1 = 0;
        }

        BattleManager.writeByte((byte) b1, out);
        BattleManager.writeByte((byte) local.ints[9], out);
        BattleManager.writeByte((byte) local.ints[8], out);
        BattleManager.writeByte((byte) local.ints[15], out);

        // Two passes over the same 11 entries: all active flags first, then all plain flags, not
        // interleaved.
        for (i = 0; i < 11; i++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[6])[i].active != 0 ? 1 : 0), out);
        }

        for (i = 0; i < 11; i++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[6])[i].flag != 0 ? 1 : 0), out);
        }

        b1 = (byte) (getDisplayState().active != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        b1 = (byte) (local.ready != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        b1 = (byte) (local.shorts[9] != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);
        BattleManager.writeByte((byte) local.ints[16], out);
        BattleManager.writeByte((byte) local.ints[18], out);
        BattleManager.writeByte((byte) local.ints[17], out);

        b1 = (byte) (local.mode != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        BattleManager.writeByte((byte) local.ints[24], out);
        BattleManager.writeByte((byte) local.ints[11], out);

        // The record is only complete once flushed; returning early before this point would leave
        // it unwritten.
        BattleManager.flushRecord(out);
    }

    /**
     * Routes one directional input through the current phase and mode; talk picks the direction,
     * -1 when true and 1 otherwise.
     */
    public static void updateTurn(boolean talk, Element element) {
        Element d = (Element) element.slots[21];
        int phase = d.ints[45];
        int activeMode = BattleManager.getState(d);
        int i;

        switch (phase) {
            case 0:
            case 1:
            case 2:
                boolean hasPendingTurn = false;

                if (activeMode == 1 || activeMode == 6) {
                    hasPendingTurn = true;
                }

                if (hasPendingTurn || isDirectionKey(activeMode)) {
                    // Consumes the pending input flag so one press is handled only once.
                    if (element.shorts[0] != 0) {
                        element.shorts[0] = 0;
                        i = talk ? -1 : 1;
                        if (canAct(d)) {
                            // Pressing the same way as the current direction plays an effect and
                            // reduces both speeds; the opposite way only sets the flag in slot 8.
                            if (i == d.ints[6]) {
                                int animId;
                                if (d.ints[48] == 1 || d.ints[48] == 6) {
                                    animId = 18;
                                } else {
                                    animId = 19;
                                }

                                BattleManager.playEffect(null, 0, 0, animId, -1, (Element) ((Element) BattleManager.root.slots[1]).slots[14]);

                                if (d.ints[48] == 1 || d.ints[48] == 6) {
                                    // A smaller step of 10 applies in modes 1 and 6, and 15
                                    // otherwise; both are bounded by 700.
                                    d.ints[7] = decayToward(d.ints[7], 10, 700);
                                    d.ints[9] = decayToward(d.ints[9], 10, 700);
                                } else {
                                    d.ints[7] = decayToward(d.ints[7], 15, 700);
                                    d.ints[9] = decayToward(d.ints[9], 15, 700);
                                }

                                setDirection(d);
                            } else {
                                d.ints[8] = 1;
                            }

                            // The time is cut to an int, so it can wrap; only differences between
                            // such stamps are meaningful.
                            int turnTime = (int) System.currentTimeMillis();
                            d.ints[23] = turnTime;
                            return;
                        } else {
                            return;
                        }

                    }
                } else if (activeMode == 14 || activeMode == 17 || isActive(d) || d.count != 0) {
                    // In phase 2 with a nonzero count, talk picks command 13 and otherwise command
                    // 16.
                    if (phase == 2 && d.count != 0) {

                        if (talk) {
                            handleCommand(13, d);
                        } else {
                            handleCommand(16, d);
                        }

                        return;
                    }
                } else {

                    Element otherV = (Element) element.slots[20];
                    // On a successful step, records which way it went: 1 for talk and 2 otherwise.
                    if (tryStep(talk, element.shorts[1] != 0, otherV)) {
                        element.ints[15] = talk ? 1 : 2;
                        return;
                    } else if (element.shorts[1] != 0) {
                        // Keeps the step flag set only while the state is not 11.
                        element.shorts[1] = (short) (BattleManager.getState(d) != 11 ? 1 : 0);

                        return;
                    }

                }

                break;
            case 7:
                break;
            case 4:
                // In phase 4 only the false direction marks slot 27 with 14.
                if (BattleManager.isPending(d) && !talk) {
                    ((Element) element.slots[21]).ints[27] = 14;
                }
                return;
        }
    }

    /** Adds a rectangle to the dirty list; once three are held it is merged where the combined area is smallest. */
    public static void addDirtyRect(short x, short y, short width, short height, Element rects) {
        if (width <= 0) {
            return;
        }

        if (height <= 0) {
            return;
        }

        // The area is computed as an int, so multiplying two shorts cannot overflow here.
        int area2 = width * height;
        boolean combined = false;
        int combined2Index = 1;
        short overlabXByIndex = 0;
        short overlabYByIndex = 0;
        short overlapWidthByIndex = 0;
        short overlaoHeightByIndex = 0;
        // Starts above any reachable union area so the first candidate always wins.
        int bestCombins = 2000000;
        int bestIndex = 0;

        int[] array = (int[]) rects.slots[0];
        int length = rects.ints[2];

        // First pass: the new rectangle is merged into the first stored one whose union wastes no
        // more than the allowance in ints[1]; for example 10x10 joined with a 10x10 touching it
        // gives 20x10, which wastes 0.
        for (int j = 0; j < length; j++) {
            short element_x = ((short[]) rects.slots[3])[j];
            short element_y = ((short[]) rects.slots[4])[j];
            short element_width = ((short[]) rects.slots[5])[j];
            short element_height = ((short[]) rects.slots[2])[j];

            short area_x = x;
            if (element_x < x) {
                area_x = element_x;
            }

            short area_y = y;
            if (element_y < y) {
                area_y = element_y;
            }

            // Right and bottom edges are summed in short arithmetic, so coordinates near 32767
            // wrap around.
            short area_right = (short) (element_x + element_width);
            short rightBound = (short) (x + width);
            if (area_right > rightBound) {
                rightBound = area_right;
            }

            short newWidth = (short) (rightBound - area_x);
            short areaBottom = (short) (element_y + element_height);
            short bottomBound = (short) (y + height);
            if (areaBottom > bottomBound) {
                bottomBound = areaBottom;
            }

            short newHeight = (short) (bottomBound - area_y);
            int newArea = newWidth * newHeight;

            // Grow this rectangle when the merge wastes no more than the allowed area
            if (newArea - (((int[]) rects.slots[0])[j] + area2) <= rects.ints[1]) {
                ((short[]) rects.slots[3])[j] = area_x;
                ((short[]) rects.slots[4])[j] = area_y;
                ((short[]) rects.slots[5])[j] = newWidth;
                ((short[]) rects.slots[2])[j] = newHeight;
                array[j] = newArea;
                return;
            }

            if (newArea < bestCombins) {
                bestCombins = newArea;
                overlabXByIndex = area_x;
                overlabYByIndex = area_y;
                overlapWidthByIndex = newWidth;
                overlaoHeightByIndex = newHeight;
                bestIndex = j;
            }
        }

        // With fewer than three entries the new rectangle is appended, so the arrays must hold at
        // least three slots.
        if (length < 3) {
            ((short[]) rects.slots[3])[length] = x;
            ((short[]) rects.slots[4])[length] = y;
            ((short[]) rects.slots[5])[length] = width;
            ((short[]) rects.slots[2])[length] = height;
            array[length] = width * height;
            rects.ints[2] = rects.ints[2] + 1;
            return;
        }

        // Look for two stored rectangles whose union is cheaper, freeing a slot for the new one
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                short x1 = ((short[]) rects.slots[3])[i];
                short y1 = ((short[]) rects.slots[4])[i];
                short width1 = ((short[]) rects.slots[5])[i];
                short height1 = ((short[]) rects.slots[2])[i];
                short x2 = ((short[]) rects.slots[3])[j];
                short y2 = ((short[]) rects.slots[4])[j];
                short width2 = ((short[]) rects.slots[5])[j];
                short height2 = ((short[]) rects.slots[2])[j];

                short left = x2;
                if (x1 < x2) {
                    left = x1;
                }

                short top = y2;
                if (y1 < y2) {
                    top = y1;
                }

                short right1 = (short) (x1 + width1);
                short right = (short) (x2 + width2);
                if (right1 > right) {
                    right = right1;
                }

                short unionWidth = (short) (right - left);
                short bottom1 = (short) (y1 + height1);
                short bottom = (short) (y2 + height2);
                if (bottom1 > bottom) {
                    bottom = bottom1;
                }

                short unionHeight = (short) (bottom - top);
                int combinedArea = unionWidth * unionHeight;
                if (combinedArea < bestCombins) {
                    combined = true;
                    bestCombins = combinedArea;
                    overlabXByIndex = left;
                    overlabYByIndex = top;
                    overlapWidthByIndex = unionWidth;
                    overlaoHeightByIndex = unionHeight;
                    // When a pair wins, its lower index takes the union and its higher index takes
                    // the new rectangle.
                    bestIndex = i;
                    combined2Index = j;
                }
            }
        }

        ((short[]) rects.slots[3])[bestIndex] = overlabXByIndex;
        ((short[]) rects.slots[4])[bestIndex] = overlabYByIndex;
        ((short[]) rects.slots[5])[bestIndex] = overlapWidthByIndex;
        ((short[]) rects.slots[2])[bestIndex] = overlaoHeightByIndex;
        // Without a pair win, bestIndex is the stored entry found in the first pass, and the new
        // rectangle is absorbed into it.
        array[bestIndex] = bestCombins;
        if (combined) {
            ((short[]) rects.slots[3])[combined2Index] = x;
            ((short[]) rects.slots[4])[combined2Index] = y;
            ((short[]) rects.slots[5])[combined2Index] = width;
            ((short[]) rects.slots[2])[combined2Index] = height;
            array[combined2Index] = width * height;
        }
    }

    /**
     * Handles one input state; state equal to ints[17] of the data element means the same choice
     * as before.
     */
    public static void handleState(int state, Element element) {
        // Any existing child under slot 13 is cleared before the input is processed.
        if ((Element) ((Element) ((Element) element.slots[12]).slots[13]).slots[1] != null) {
            BattleManager.clearChild((Element) ((Element) element.slots[12]).slots[13]);
        }

        Element d = (Element) element.slots[21];
        int phase = d.ints[45];
        int activeMode = BattleManager.getState(d);

        int hadoChild = d.ints[17];

        switch (phase) {

            case 0:
            case 7:

                if (activeMode == 14 || activeMode == 17) {
                    // The mask 0x94 tests a group of bits together; the action fires only when any
                    // of them being set matches state being 1.
                    int isForwardChargeActive = (((Element) d.slots[0]).ints[3] & 0x94);
                    if ((isForwardChargeActive != 0 ? 1 : 0) == (state == 1 ? 1 : 0)) {
                        BattleManager.triggerAction(d);
                    }

                    return;
                }
                // A different state in phase 7 is dropped when the other element's kind is valid.
                if (state != hadoChild) {

                    if (isValidKind(((Element) element.slots[20]).ints[6]) && phase != 0) {
                        return;
                    }
                } else if (phase == 0 && d.ints[43] == 1 && activeMode != 6) {

                    handleCommand(6, d);
                    return;
                }

                BattleManager.applyInput(state, d);
                break;

            case 2:

                // A blocked element only records the result in slot 37: 7 for the same state and 4
                // for a different one.
                if (isBlocked(d)) {
                    if (state == hadoChild) {
                        ((Element) element.slots[21]).ints[37] = 7;
                        return;
                    } else {
                        ((Element) element.slots[21]).ints[37] = 4;
                        return;
                    }
                }

                if (hasFreeSpace(d)) {

                    if (state == hadoChild && d.ints[43] == 1) {
                        d.ints[37] = 6;
                        return;
                    }

                } else if (d.count != 0) {

                    if (state == hadoChild) {
                        int direction = getDirection((Element) element.slots[20]);

                        if (direction == 1) {
                            // Direction 1 falls through to the end without issuing a command.
                            break;
                        }

                        handleCommand(18, (Element) element.slots[21]);
                        return;
                    }
                    handleCommand(15, (Element) element.slots[21]);
                    return;
                } else {
                    if (state == hadoChild) {
                        handleCommand(3, (Element) element.slots[21]);
                        return;
                    }
                    handleCommand(8, (Element) element.slots[21]);
                    return;
                }
                break;

            case 4:

                if (BattleManager.isPending(d) && state != hadoChild) {
                    d.ints[27] = 17;
                }

                break;
        }

    }

    /**
     * Returns false only when sound is disabled in the global settings; otherwise true, even when
     * nothing is started.
     */
    public static boolean updateSoundChannel(int bassClef, Element global) {

        if (((Element) ((Element) BattleManager.root.slots[1]).slots[14]).shorts[8] == 0) {
            return false;
        }
        // Only channel 0 is used.
        int trebleClef = 0;

        // Skips work when the channel already plays this track and is active.
        if (((int[]) global.slots[5])[trebleClef] != bassClef || ((Element[]) global.slots[3])[trebleClef].active == 0) {

            assignChannel(((Element[]) global.slots[4])[bassClef], ((Element[]) global.slots[3])[trebleClef]);
            ((Element[]) global.slots[3])[trebleClef].active = 0;

            if (((Element[]) global.slots[3])[trebleClef].flag == 0) {
                Element soundBlock = BattleManager.getSettings();
                int soundToPlay = ((Element) ((Element[]) global.slots[3])[trebleClef].slots[0]).ints[0];

                int loopNumber = 1;
                if (((Element[]) global.slots[3])[trebleClef].active != 0) {
                    loopNumber = -1;
                }

                if (soundBlock.active != 0 && isSpecialKey(soundToPlay)) {
                    Sound sound = (Sound) BattleManager.sounds.elementAt(soundToPlay);

                    // A loop count of -1 is turned into 0 before play.
                    if (loopNumber == -1) {
                        loopNumber = 0;
                    }

                    if (sound != null) {
                        sound.play(loopNumber);
                    }
                }

            } else {
                Element soundBlock = BattleManager.getSettings();
                int soundToPlay = ((Element) ((Element[]) global.slots[3])[trebleClef].slots[0]).ints[0];

                // A paused channel is resumed instead of restarted, and the pause flag is cleared.
                if (soundBlock.active != 0 && isSpecialKey(soundToPlay)) {
                    Sound sound = (Sound) BattleManager.sounds.elementAt(soundToPlay);
                    if (sound != null) {
                        sound.resume();
                    }
                }
                ((Element[]) global.slots[3])[trebleClef].flag = 0;
            }

            ((int[]) global.slots[5])[trebleClef] = bassClef;
        }
        return true;
    }

    /**
     * Pushes a command onto the stack in slot 9 and builds the matching child; the previous
     * command is kept in shorts[6].
     */
    public static void pushCommand(byte command, Element parent) {
        Element child = null;

        parent.shorts[6] = (byte) parent.shorts[5];
        parent.shorts[5] = command;

        if ((Element) parent.slots[5] != null) {
            BattleManager.clearState(0);
        }

        switch (command) {
            case 0:
                // Commands 0 and 7 reset the index to -1, so after the increment below they are
                // stored in slot 0 and start a new stack.
                parent.ints[5] = -1;
                child = new Element(parent, 87);
                break;

            case 1:
                selectEntry(0, (Element) parent.slots[14]);
                child = new Element(parent, 87);
                break;

            case 2:
            case 3:
                selectEntry(1, (Element) parent.slots[14]);
                child = new Element(parent, 87);
                break;

            case 5:

                child = new Element(parent, command, 51, 3000, false);

                updateSoundChannel(4, (Element) parent.slots[13]);
                break;

            case 4:
                child = new Element(parent, command, 54, 3000, false);

                Element s1 = (Element) parent.slots[13];
                Element matchesByID = BattleManager.findEntry(20, true, (Element) BattleManager.root.slots[1]);

                s1.slots[2] = matchesByID;
                matchesByID = BattleManager.findEntry(21, true, (Element) BattleManager.root.slots[1]);

                s1.slots[1] = matchesByID;
                linkTo(s1, (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                break;

            case 6:
                child = new Element(parent, command, 52, 0);
                break;

            case 7:
                parent.ints[5] = -1;
                child = new Element(parent, command, 71, 66);
                break;

            case 8:
                child = new Element(parent, command, 72, 66);
                break;

            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 30:
                child = new Element(parent, command, 73, 66);
                break;

            case 16:
                child = new Element(parent, command, 74, 26);

                break;

            case 12:
                child = new Element(parent, command, 83, 66);
                break;

            case 17:
                child = new Element(parent, command, 75, 91);
                break;

            case 18:

                child = new Element(parent, command, 76, 16);
                break;

            case 19:
                child = new Element(parent, command, 55, 63);
                break;

            case 20:
                child = new Element(parent, command, 80, 66);
                break;

            case 21:
                child = new Element(parent, command, 82, 51);
                break;

            case 22:
                child = new Element(parent, command, 77, 66);
                break;

            case 23:
                child = new Element(parent, command, 78, 66);
                break;

            case 24:
            case 25:
            case 26:
                child = new Element(parent, command, 79, 59);
                break;

            case 27:
            case 28:
                child = new Element(parent, command, 81, 67);
                break;

            case 29:
                child = new Element(parent, command, 57, 76);
                break;
        }

        // No bound is checked; pushing beyond the byte array's length throws an index error.
        parent.ints[5] = parent.ints[5] + 1;
        byte[] commandQueue = ((byte[]) parent.slots[9]);

        commandQueue[parent.ints[5]] = command;
        BattleManager.attachChild(parent, child);
        setPage((byte) 2, child, -2);
    }

    /**
     * Moves the selection by count steps; a container with tag 4 scrolls to the next selectable
     * model instead of stepping the index.
     */
    private static void cycleSelection(int count, boolean active, Element container) {

        if ((byte) container.tag == 4) {
            int i = -1;
            short wrapper[] = new short[2];
            Element[] models = ((Element[]) container.slots[4]);
            int j;

            if (count == 1) {
                for (j = 0; j < container.ints[1]; j++) {
                    tryStepRange(wrapper, models[j], true, (Element) container.slots[7]);
                    if (wrapper[1] > 0 && BattleManager.isSelectable(models[j])) {
                        i = j;
                        break;
                    }
                }

            } else {

                for (j = container.ints[1] - 1; j >= 0; j--) {
                    tryStepRange(wrapper, models[j], false, (Element) container.slots[7]);
                    if (wrapper[1] < 0 && BattleManager.isSelectable(models[j])) {
                        i = j;
                        break;
                    }
                }
            }

            if (i >= 0) {
                if (((models[i] instanceof Element) && isSameOrAncestor((byte) models[i].tag, (byte) 29))) {
                    Element e = (Element) models[i].slots[2];

                    int n = BattleManager.getSpacing(e);
                    int n2 = count * (n + getExtent(e));
                    BattleManager.scrollBy((short) 0, (short) n2, (Element) container.slots[7]);

                } else {
                    Element m = (Element) container.slots[7];
                    boolean direction;
                    if (count == 1) {
                        direction = true;
                    } else {
                        direction = false;
                    }

                    measureStep((Element) models[i], direction, m);

                }
                updateEdges(container);
                updateVisibility(container, -112, 0, container);
            }
            return;
        }

        int i = container.ints[2];
        int m = i;
        int min = container.ints[1];
        int overflow = container.shorts[0];
        int underflow = container.shorts[1];
        // Steps the index with wraparound; with wrap enabled, a full cycle back to the start ends
        // the loop.
        do {

            i += count;
            int n2 = i;
            if (i < 0) {
                i = min - 1;
            }
            if (i >= min) {
                i = 0;
            }

            if (overflow != 0) {
                if (i != m) {

                    continue;

                }
                break;

            }
            // Without wrap the index is clamped to the last in-range value, and it falls back to
            // the current one when that entry is not selectable.
            if (i != n2) {
                i = n2 - count;
                if (underflow != 0 && ((Element[]) container.slots[4])[i].offset == 0) {
                    i = container.ints[2];
                }
                break;

            }

        } while (underflow != 0 && ((Element[]) container.slots[4])[i].offset == 0);

        // When active, the saved index in ints[3] is restored before the new index is selected
        // through selectIndex.
        if (active) {
            if (container.ints[3] != container.ints[2]) {

                container.ints[2] = container.ints[3];
            }
            selectIndex(i, true, container);

            updateVisibility(container, -112, 0, container);

        } else {
            container.ints[2] = i;
        }
    }

    /**
     * Releases an element according to its tag; tag 87 also disposes the element in slot 17
     * recursively.
     */
    public static void dispose(Element obj) {
        Element parent;
        switch ((byte) obj.tag) {
            case 0:
                BattleManager.detach((Element) obj.slots[16], (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                BattleManager.destroy(obj);
                return;

            case 87:
                updateFrameOf(obj);

                setMode(22, (Element) obj.slots[12]);
                obj.slots[19] = null;
                Vector vector = (Vector) ((Element) ((Element) obj.slots[20]).slots[8]).slots[0];
                int i = vector.indexOf((Element) obj.slots[41]);
                if (i >= 0) {
                    BattleManager.unregister(obj);
                }

                BattleManager.destroy(obj);
                dispose((Element) obj.slots[17]);
                parent = (Element) obj.slots[12];
                setMode(41, parent);

                break;

            case 26:
                BattleManager.destroy(obj);
                parent = (Element) obj.slots[12];
                if ((byte) parent.shorts[5] != 11) {
                    ((Element) ((Element) obj.slots[12]).slots[14]).shorts[0] = 1;
                }
                break;

            case 59:
                BattleManager.releaseResources(obj);
                BattleManager.destroy(obj);
                break;

            case 78:
                parent = (Element) BattleManager.root.slots[1];
                if ((Element) obj.slots[9] != null) {
                    BattleManager.detach((Element) obj.slots[9], (Element) ((Element) parent.slots[14]).slots[8]);
                    obj.slots[9] = null;
                }
                int aux = obj.ints[0];

                // Only values below 84 are passed to setMode before mode 6.
                if (aux < 84) {
                    setMode(obj.ints[0], parent);
                }
                setMode(6, parent);
                break;

            default:
                BattleManager.destroy(obj);
                break;
        }

        return;
    }
}
