import javax.microedition.rms.RecordStore;

public final class GameRules {

    public static void applyFlip(Element element) {
        int velocity;
        int scaleFactor;
        int hFlipBonus;
        if (element.ints[43] == 0) {
            velocity = BattleManager.scaledSpeed(0x20000, element);
        } else {
            // The non-zero branch starts from 0x28000 (2.5 in 16.16) instead of 0x20000 (2.0),
            // before scaling by the element.
            velocity = BattleManager.scaledSpeed(0x28000, element);
        }

        // A value of -1 reverses the direction, so both derived components below take the opposite
        // sign.
        if (element.ints[17] == -1) {
            velocity = -velocity;
        }

        switch (((Element) element.slots[0]).ints[3] & 0x1fff) {
            case 4:
            case 8: {
                scaleFactor = 61604;
                break;
            }
            case 128:
            case 256: {
                scaleFactor = 56754;
                break;
            }
            default: {
                scaleFactor = 65536;
                break;
            }
        }
        // 16.16 fixed-point multiply: the widening to long keeps velocity * scaleFactor from
        // overflowing int before the shift. A scale of 65536 is 1.0, so the default case leaves
        // the speed unchanged; 61604 is about 0.94 and 56754 about 0.87.
        element.ints[49] = (int) ((((long) (velocity)) * scaleFactor) >> 16);


        switch (((Element) element.slots[0]).ints[3] & 0x1fff) {
            case 4: {
                hFlipBonus = -22413;
                break;
            }
            case 8: {
                hFlipBonus = 22413;
                break;
            }
            case 128: {
                hFlipBonus = -32768;
                break;
            }
            case 256: {
                hFlipBonus = 32768;
                break;
            }
            default: {
                hFlipBonus = 0;
                break;
            }
        }
        // Same 16.16 multiply for the second component. The sign of hFlipBonus follows the case
        // pair, so 4 and 128 give the negated product and 8 and 256 the plain one; the default
        // gives 0.
        element.ints[50] = (int) ((((long) (velocity)) * hFlipBonus) >> 16);

        // For a boss, a positive ints[50] is cancelled: direction is toggled, ints[49] is negated
        // and ints[50] is cleared, so only ints[49] remains, with the opposite sign.
        if (IsBoss(element)
                && element.ints[50] > 0) {
            toggleDirection(element);
            element.ints[49] = -element.ints[49];
            element.ints[50] = 0;
        }
    }

    public static void wrapText(Element textObject) {
        Element renderParams;
        short availableWidth;
        short[] lineEdges;
        short[] linePositions;
        int currentWidth;
        short lastSpacePos;
        byte currentChar;
        int currentPos;
        short lineCount;
        byte previousChar;
        short[] offsetArray;
        short[] heightArray;
        short i;

        availableWidth = BattleManager.getWidth(textObject); // width of rect for word wrapping
        renderParams = (Element) textObject.slots[2];
        // A zero width or missing render parameters leaves the object's existing line data
        // untouched.
        if ((availableWidth == 0) || (renderParams == null)) {
            return;
        }

        // When extra is 0 no wrapping is done and the object is marked as holding a single line.
        if (textObject.extra == 0) {
            textObject.ready = 1;
        } else {
            currentWidth = 0;    // Line width up to the last break candidate
            currentPos = 0;      // Width of the current line
            lastSpacePos = -1;   // Position of last space encountered

            // Get text buffer reference
            Element textSource = (Element) textObject.slots[3];

            // Maximum number of lines (length/8 + 32)
            int textLength = BattleManager.textLength((byte[]) textSource.slots[0]);
            // Capacity is one line per 8 characters plus 32 spare. Each break consumes at least
            // one character, so text that breaks more often than that would overflow these arrays.
            int numLines = (textLength >> 3) + 32;
            // Initialize arrays for line positions and widths
            linePositions = new short[numLines];
            lineEdges = new short[numLines];

            // Store first line's starting position
            linePositions[0] = 0;
            lineCount = 1;  // Current line count
            i = 0;           // Buffer position

            // Process text until end of string
            while ((currentChar = ((byte[]) textSource.slots[0])[i]) != 0) {
                // Track spaces and line endings
                if (currentChar == 32 || currentChar == 13) {
                    // Spaces and carriage returns are break candidates. currentWidth records the
                    // line width up to, but not including, this character.
                    lastSpacePos = i;
                    currentWidth = currentPos;
                }

                // A carriage return always forces a break; any other character is added only while
                // it still fits within availableWidth.
                if (currentChar != 13
                        && currentPos + BattleManager.charWidth(currentChar, currentPos == 0, true, renderParams) <= availableWidth) {
                    // Add character width
                    currentPos += BattleManager.charWidth(currentChar, currentPos == 0, false, (Element) textObject.slots[2]);
                } else {
                    // Line break: end the line at the last space, or before the current character
                    previousChar = 0;
                    // With no break candidate on the line, the line is split just before the
                    // current character. If this happens at i == 0, lastSpacePos becomes -1 and
                    // the array read below fails, so the first character must fit on its own.
                    if (lastSpacePos == -1) {
                        lastSpacePos = (short) (i - 1);
                        currentWidth = currentPos;
                        previousChar = ((byte[]) textSource.slots[0])[lastSpacePos];
                    } else if (lastSpacePos > 0) {
                        previousChar = ((byte[]) textSource.slots[0])[lastSpacePos - 1];
                    }

                    // Calculate line width
                    currentWidth = currentWidth
                            + (BattleManager.charWidth(previousChar, currentWidth == 0, true, renderParams)
                            - BattleManager.charWidth(previousChar, currentWidth == 0, false, renderParams));

                    lineEdges[lineCount - 1] = (short) currentWidth;
                    linePositions[lineCount++] = (short) (lastSpacePos + 1);
                    // Scanning resumes after the break point, so characters after the last space
                    // are measured again on the new line. The i += 1 below moves past the space or
                    // split point.
                    i = lastSpacePos;
                    lastSpacePos = -1;
                    currentPos = 0;
                }

                i += 1;
            }

            // Copy final arrays
            offsetArray = new short[lineCount + 1];
            heightArray = new short[lineCount];
            for (int line = 0; line < lineCount; line++) {
                offsetArray[line] = linePositions[line];
                heightArray[line] = lineEdges[line];
            }

            // Handle final line
            if (i > 0) {
                byte lastChar = ((byte[]) textSource.slots[0])[i - 1];
                int adjustedWidth = currentPos + (BattleManager.charWidth(lastChar, currentPos == 0, true, renderParams)
                        - BattleManager.charWidth(lastChar, currentPos == 0, false, renderParams));
                currentPos = adjustedWidth;
            }

            // Set final line position
            offsetArray[lineCount] = i;
            heightArray[lineCount - 1] = (short) currentPos;

            // Store results
            textObject.slots[4] = offsetArray;
            textObject.slots[5] = heightArray;
            textObject.ready = lineCount;
            textObject.offset = (short) availableWidth;

            // Update text dimensions
            int totalHeight = (lineCount - 1) * (BattleManager.getLineHeight(renderParams) + getState(renderParams))
                    + BattleManager.getLineHeight(renderParams);
            BattleManager.setSize(availableWidth, (short) totalHeight, textObject);

        }
    }

    public static void initStore(Element owner, byte storeMode, int dataSize, boolean recordExists, Element storeElement) {
        storeElement.slots[1] = new byte[4];
        storeElement.flag = storeMode;
        // -1 marks the record size as not yet known. This makes mode 0 query the record store just
        // below.
        storeElement.ints[3] = -1;
        storeElement.slots[2] = new Element(owner, 46);

        switch ((byte) storeElement.flag) {
            case 0: {
                if (storeElement.ints[3] < 0) {
                    Element nameSource = (Element) storeElement.slots[2];
                    RecordStore recordStore = null;
                    int recordSize = 0;
                    try {
                        recordStore = RecordStore.openRecordStore(BattleManager.getStoreName(nameSource), true);
                        // The newest record is assumed to have the ID just below
                        // getNextRecordID(). Any failure, such as an empty store, gives a size of
                        // 0.
                        recordSize = recordStore.getRecordSize(recordStore.getNextRecordID() - 1);
                    } catch (Throwable exception) {
                        recordSize = 0;
                    }
                    // The close is done in a separate try so that a failed open or size query
                    // still closes the store, and a failed close is ignored.
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Throwable exception2) {
                        // Ignore.
                    }
                    storeElement.ints[3] = recordSize;
                }
                storeElement.ints[0] = storeElement.ints[3];
                // This buffer is replaced straight away by the result of loadData, so the size
                // read from the store only seeds ints[0] and ints[3].
                storeElement.slots[0] = new byte[storeElement.ints[0]];
                storeElement.slots[0] = loadData(((Element) storeElement.slots[2]), (byte[]) null, 0, false);
                int length = (storeElement.slots[0] == null ? -1 : ((byte[]) storeElement.slots[0]).length);
                // A null load marks the store inactive. Otherwise ints[0], ints[2] and ints[3] all
                // take the loaded length and reading starts just after the header.
                if (length == -1) {
                    storeElement.active = 0;
                } else {
                    storeElement.ints[0] = ((byte[]) storeElement.slots[0]).length;
                    storeElement.ints[3] = storeElement.ints[0];
                    storeElement.ints[2] = length;
                    storeElement.ints[1] = BattleManager.headerSize();
                    // The checksum covers only the bytes after the header. The store is active
                    // only when this matches the value saved in the header.
                    int checksum = (int) BattleManager.checksum(((byte[]) storeElement.slots[0]), BattleManager.headerSize(), storeElement.ints[2] - BattleManager.headerSize());
                    // The stored checksum is read with the position reset to the start
                    storeElement.ints[1] = 0;
                    int expected = BattleManager.storedChecksum(storeElement);
                    storeElement.ints[1] = BattleManager.headerSize();
                    storeElement.active = (short) (checksum == expected ? 1 : 0);
                }
                break;
            }
            case 1:
            case 2: {
                // Modes 1 and 2 start with an empty buffer of header plus dataSize bytes, and the
                // read, write and length positions all sit at the header end.
                storeElement.ints[0] = BattleManager.headerSize() + dataSize;
                storeElement.slots[0] = new byte[storeElement.ints[0]];
                storeElement.ints[3] = BattleManager.headerSize();
                storeElement.ints[1] = BattleManager.headerSize();
                storeElement.ints[2] = BattleManager.headerSize();
                storeElement.active = 1;
                break;
            }
            default:
                break;

        }
    }

    public static void renderPart(int anchorMode, boolean useExistingSize, Element src, Element target) {
        if (useExistingSize) {
            short width = 0;
            short height = 0;
            if (anchorMode == 1 || anchorMode == 2 || anchorMode == 3) {
                int[] sizes = (int[]) src.slots[1];
                // When src.active is set, the size includes the extra amounts held in sizes[4] and
                // sizes[5].
                width = (short) (((byte) src.active != 0) ? (sizes[0] + sizes[4]) : (short) sizes[0]);
                sizes = (int[]) src.slots[1];
                height = (short) (((byte) src.active != 0) ? (sizes[1] + sizes[5]) : (short) sizes[1]);
            }
            switch (anchorMode) {
                case 1: {
                    resize(width, height, target);
                    break;
                }
                case 2: {
                    BattleManager.setSize(width, height, target);
                    break;
                }
                case 3: {
                    // Mode 3 keeps the target's centre fixed: the new bounds start at centre minus
                    // half the new size.
                    BattleManager.setBounds(
                            (short) ((GameRules.getX(target) + (BattleManager.getWidth(target) >> 1)) - (width >> 1)),
                            (short) ((GameRules.getY(target) + (BattleManager.getHeight(target) >> 1)) - (height >> 1)), width, height, target);
                    break;
                }
                case 4: {
                    short[] regionData = BattleManager.getBounds(src);
                    BattleManager.setBounds(regionData[0], regionData[1], regionData[2], regionData[3], target);
                    break;
                }
                case 5: {
                    int[] sizes = (int[]) src.slots[1];
                    int sizeValue = ((byte) src.active != 0) ? (sizes[0] + sizes[4]) : sizes[0];
                    setVisibleFlag2((sizeValue & 1) != 0, target);
                    break;
                }
            }
        } else {
            switch (anchorMode) {
                case 5: {
                    ((int[]) src.slots[1])[4] = BattleManager.isVisible(target) ? 1 : 0;
                    break;
                }
                case 1: {
                    storeValues(target.mode, target.count, src);
                    break;
                }
                case 2:
                case 3: {
                    storeValues(target.dirty, target.flag, src);
                    break;
                }
                case 4: {
                    storeBounds(target.mode, target.count, target.dirty, target.flag, src);
                    break;
                }
            }
        }
    }

    public static void updateScrollArrows(Element list) {
        if ((byte) list.tag != 4) {
            if ((Element) list.slots[5] != null) {
                if (list.shorts[0] == 0) {
                    int current = list.ints[2];
                    int lastIndex = list.ints[1] - 1;
                    int lastActive = -1;
                    int firstActive = -1;
                    // Find the first and last entries with a non-zero offset
                    for (int n = 0; n < list.ints[1]; n++) {
                        if (firstActive == -1 && ((Element[]) list.slots[4])[n].offset != 0) {
                            firstActive = n;
                        }
                        if (lastActive == -1 && ((Element[]) list.slots[4])[lastIndex - n].offset != 0) {
                            lastActive = lastIndex - n;
                        }
                        // (firstActive | lastActive) is -1 only while both are still -1, so the
                        // loop breaks once either side is found. The unfound side stays -1 and its
                        // arrow depends only on current.
                        if ((firstActive | lastActive) != -1) {
                            break;
                        }
                    }
                    // The down arrow in slot 5 is enabled while an active entry lies after
                    // current, and the up arrow in slot 6 while one lies before it.
                    BattleManager.setEnabled(current < lastActive, (Element) list.slots[5]);
                    BattleManager.setEnabled(current > firstActive, (Element) list.slots[6]);
                    return;
                }
                // When shorts[0] is non-zero, both arrows are always enabled.
                BattleManager.setEnabled(true, (Element) list.slots[5]);
                BattleManager.setEnabled(true, (Element) list.slots[6]);
            }
            return;
        }
        // For tag 4, the arrows depend on how far the first and last items lie from the visible
        // area held in slot 7.
        if ((Element) list.slots[5] != null && list.ints[1] > 0) {
            short[] scroll = new short[2];
            measureScroll(scroll, getFirstItem(list), false, (Element) list.slots[7]);
            BattleManager.setEnabled(scroll[1] < 0, (Element) list.slots[6]);
            measureScroll(scroll, BattleManager.getLastItem(list), true, (Element) list.slots[7]);
            BattleManager.setEnabled(scroll[1] > 0, (Element) list.slots[5]);
        }
    }

    private static boolean handleEvent(Element object, int event, int intflag, Element source) {
        boolean isTempOffline = false;

        if (event == -123 || event == -127 || event == -126 || event == -128 || event == -125) {
            // -123 is forwarded only with a non-zero intflag; the other listed events are
            // forwarded unconditionally. Tag 61 sources take the list path.
            if (event != -123 || intflag != 0) {
                if ((object instanceof Element) && isSameOrAncestor((byte) ((Element) object).tag, (byte) 64)) {
                    byte sourceTag = (byte) source.tag;
                    if (sourceTag != 61) {
                        BattleManager.forwardEvent(object, source);
                    } else {
                        BattleManager.forwardListEvent(object, source);
                    }
                }
            }
        }

        switch (event) {
            case -127: {
                if (((byte) source.tag) == 26) {
                    if (object instanceof Element) {
                        if (isSameOrAncestor((byte) ((Element) object).tag, (byte) 64)) {
                            if (intflag == 1) {
                                if (((byte) object.index) == 21) {
                                    BattleManager.setContent((Element) getObject(5, (Element) source.slots[9]), source);
                                } else if (((byte) object.index) == 5) {
                                    BattleManager.setContent(null, source);
                                }
                            }
                        }
                    }
                }
                isTempOffline = false;
                break;
            }
            case -126: {
                isTempOffline = false;
                break;
            }
            case -125: {
                isTempOffline = false;
                if (intflag == 0) {
                    isTempOffline = BattleManager.handleKey((byte) object.shorts[1], source);
                }
                break;
            }
            case -123: {
                if (object == source && intflag == 0) {
                    BattleManager.dismiss(source);
                }
                // -123 always reports the event as handled, whether or not a dismiss happened.
                isTempOffline = true;
                break;
            }
            case -122: {
                isTempOffline = BattleManager.moveSelection(intflag, true, source);
                break;
            }
            case -121: {
                isTempOffline = BattleManager.moveSelection(intflag, false, source);
                break;
            }
            case -118: {
                // The session's element in slot 1 is activated before the children are allocated
                // and the source is added to its list.
                BattleManager.setActive(true, (Element) BattleManager.session.slots[1]);
                allocateChildren(source);
                addIfAbsent(source, (Element) ((Element) BattleManager.session.slots[1]).slots[6]);
                isTempOffline = true;
                break;
            }
            default: {
                break;
            }
        }
        return isTempOffline;
    }

    private static void resetState2(Element element) {
        element.extra = 0;
        if (element.ints[27] != 0) {
            setMenuState(0, element);
            setPhase(0, element);
            handleCommand(element.ints[27], element);
            element.ints[50] = 0;
            element.ints[49] = 0;
            element.index = 0;
            element.ints[27] = 0;
            setFlag(true, element);
        } else {
            // Without a pending command, ints[50] takes one of four values chosen by ints[43] and
            // by whether slot 3 is active.
            element.ints[51] = 2;
            setPhase(2, element);
            setFlag(true, element);
            element.index = 1;
            int verticalMovementImmune;
            if (element.ints[43] == 0) {
                if (((Element) element.slots[3]).active != 0) {
                    verticalMovementImmune = element.ints[57];
                } else {
                    verticalMovementImmune = element.ints[54];
                }
            } else {
                if (((Element) element.slots[3]).active != 0) {
                    verticalMovementImmune = element.ints[55];
                } else {
                    verticalMovementImmune = element.ints[52];
                }
            }
            element.ints[50] = verticalMovementImmune;
            element.ints[49] = 0;
        }
        int eventId = 0;
        element.dirty = eventId;
        element.ints[31] = 2;
        element.ints[30] = 0;
    }

    public static void setFrame(int currSpeed, Element element) {
        element.shorts[5] = 0;
        // Passing the current value again rebuilds the item list for the selected entry, unless
        // the kind is invalid and mode is 0. A new value instead resets the selection to entry 0
        // and activates slot 5.
        if (currSpeed == element.ints[6]) {
            if ((!isValidKind(element.ints[6]))
                    && element.mode == 0) {
            } else {
                element.shorts[7] = 1;
                element.ints[7] = element.ints[20];
                ((Element) element.slots[5]).ints[47] = 0;
                resetAll2((Element) element.slots[5]);
                selectItem(element.ints[7], element.ints[19], (Element) element.slots[5]);
                BattleManager.setItems(((Element[][]) element.slots[3])[element.ints[7]], ((int[]) element.slots[10])[element.ints[7]], (Element) element.slots[5]);
            }
        } else {
            element.ints[6] = currSpeed;
            element.ints[7] = 0;
            element.shorts[7] = 1;
            ((Element) element.slots[5]).ints[47] = 0;
            resetAll2((Element) element.slots[5]);
            ((Element) element.slots[5]).active = 1;
        }
    }

    public static void releaseTarget(Element element) {
        // With nothing held in slot 18, there is nothing to release.
        if (((Element) element.slots[18]) == null) {
        } else {
            if (BattleManager.matches((Element) ((Element) BattleManager.session.slots[1]).slots[4], (Element) ((Element) element.slots[18]).slots[4])) {
                BattleManager.restoreFocus(element, (Element) BattleManager.session.slots[1]);
            }
            element.ints[13] = 0;
            element.ints[3] = 7;
            refreshMode(element);
            dispatch(0, element);
            updateTarget((Element) getObject(7, (Element) element.slots[9]), element);
            BattleManager.setSlot(5, element);
            setVisibleFlag2(false, (Element) element.slots[22]);
            BattleManager.dismiss((Element) element.slots[18]);
            BattleManager.setOwner(null, (Element) element.slots[18]);
            // Slot 18 is cleared only after dismiss and setOwner have used it.
            element.slots[18] = null;
            ((Element) BattleManager.session.slots[1]).ints[1] = 0;
            Element menuElement = BattleManager.getCurrent((Element) element.slots[20]);
            if ((menuElement != null) && hasTimer(menuElement)) {
                updateTimer(true, element);
            }
            BattleManager.refresh((Element) element.slots[20]);
        }
    }

    public static int computeOffset(int currSpeed, Element element) {
        // Any of the bits in 0x1a42 skips the slope table entirely and returns the base offset.
        if ((element.ints[3] & 0x1a42) != 0) {
            return BattleManager.baseOffset(element);
        }
        // From here currSpeed is relative to ints[5], so the result is the base value at ints[5]
        // and changes linearly away from it.
        currSpeed -= element.ints[5];

        int slope;
        switch (element.ints[3] & 0x1fff) {
            case 4: {
                slope = -23844;
                break;
            }
            case 8: {
                slope = 23844;
                break;
            }
            case 16: {
                slope = -60222;
                break;
            }
            case 32: {
                slope = 60222;
                break;
            }
            case 128: {
                slope = -37838;
                break;
            }
            case 256: {
                slope = 37838;
                break;
            }
            default: {
                slope = 0;
                break;
            }
        }

        if (slope > 0) {
            // 16.16 multiply of the slope by the distance from ints[5]. A positive slope is
            // measured from ints[6], and zero or negative from baseOffset. For example, slope
            // 23844 with a distance of 0x10000 adds 23844 to ints[6].
            return (int) ((((long) (slope)) * currSpeed) >> 16) + element.ints[6];
        } else {
            return (int) ((((long) (slope)) * currSpeed) >> 16) + BattleManager.baseOffset(element);
        }
    }

    public static void measureText(boolean ellipsis, Element textObject) {
        int totalWidth = 0;
        Element renderParams = (Element) textObject.slots[2];
        Element textBuffer = (Element) textObject.slots[3];
        if (textBuffer == null) {
        } else if ((renderParams == null)) {
        } else if ((textObject.extra == 0) || ((short[]) textObject.slots[4] != null)) {
            // Only result[0] is written, with the total width of the whole text. Any further
            // entries stay 0, and if ready is 0 this line fails.
            short[] result = new short[textObject.ready];
            int textLength = BattleManager.textLength((byte[]) textBuffer.slots[0]);
            Element font = (Element) renderParams.slots[0];
            Element renderFlags = (Element) renderParams.slots[1];
            int index = 0;

            if (textLength < 0) {
                textLength = BattleManager.textLength((byte[]) textBuffer.slots[0]) - 0;
            }
            if (textLength > 0) {
                byte ch;
                // Skip trailing padding, line feeds and characters without a glyph
                do {
                    ch = ((byte[]) textBuffer.slots[0])[0 + textLength - 1];
                } while (((ch == -1) || (ch == 0xA) || (lookupIndex(ch, font) == 255)) && (--textLength > 0));
                boolean isFirstChar = true;
                while (textLength-- > 0) {
                    byte next = ((byte[]) textBuffer.slots[0])[index++];
                    // The last character is flagged when textLength reaches 0, so end-of-text
                    // spacing or the ellipsis applies only to it.
                    totalWidth = totalWidth + getTableValue(renderFlags, next, isFirstChar, textLength <= 0, ellipsis, font);
                    isFirstChar = false;
                }
            }

            result[0] = (short) totalWidth;
            textObject.slots[5] = result;
        }
    }

    public static void advanceTick(Element element, boolean var, Element element2)
    {
        if (element2.ints[48] != 0) {
            if (var) {
                // A non-zero ints[48] counts a hit, adds its bonus to ints[1] and is cleared
                // below, so each pending value is applied only once.
                ++((short[]) element2.slots[6])[element2.ints[48]];
                element2.ints[1] = calcBonus(element2.ints[48], element2.ints[46] - element2.ints[44], element2) + element2.ints[1];
                BattleManager.playEffect(element, element2.ints[48], 0, 11, -1, ((Element) element2.slots[3]));
                ((Element) element2.slots[3]).count = 1;
                if (element2.ints[48] == 1) {
                    updateFocus((Element) element2.slots[3]);
                } else if (element2.ints[48] == 6) {
                    updateFocus((Element) element2.slots[3]);
                }
                element2.ints[26] = element2.ints[48];
            }
            element2.ints[48] = 0;
            if (element2.ints[45] == 2) {
                element2.ready = 1;
                // Commands are taken in order from slot 4, one per call, while ints[3] is below
                // the count in ints[2].
                if (element2.ints[3] < element2.ints[2]) {
                    handleCommand(((int[]) element2.slots[4])[element2.ints[3]++], element2);
                }
            } else {
                computeDelay(element2);
            }
        }
    }

    public static void buildWidget(Element optWidget, int customFrame, int itemWidth, int itemFrame, Element bossBattleMode, int slotIndex, Element callback, int warnDurationFrames, Element element3)
    {
        Element data22 = (Element) BattleManager.getChild(56, true, (Element) BattleManager.session.slots[1]);
        element3.slots[7] = (Element) getObject(16, (Element) data22);

        BattleManager.setOwner((Element) element3.slots[8], (Element) element3.slots[7]);

        element3.slots[4] = (Element) element3.slots[7];
        setWidgetFlag(optWidget, ((Element) getObject(22, (Element) data22)));
        showFrame(customFrame, (Element) element3.slots[4]);
        Element data23 = (Element) getObject(23, (Element) data22);
        Element data24 = (Element) getObject(24, (Element) data22);

        BattleManager.setIndex((byte) itemWidth, data23);
        BattleManager.setIndex((byte) itemFrame, data24);

        dispatch(warnDurationFrames, (Element) element3.slots[6]);
        BattleManager.setSlot(slotIndex, (Element) element3.slots[6]);
        BattleManager.setContent(callback, (Element) element3.slots[6]);
        updateTarget(bossBattleMode, (Element) element3.slots[6]);
    }

    public static void finish(Element element) {
        // In state 2 the element in slot 46 is shown, and in state 1 nothing extra happens; any
        // other state ends the game and renders the scene.
        if (((Element) element.slots[20]).ints[5] == 2) {
            setVisibleFlag2(true, ((Element) element.slots[46]));
        } else if (((Element) element.slots[20]).ints[5] == 1) {
        } else {
            endGame(element);
            renderScene((Element) element.slots[17]);
        }
        BattleManager.resetList((Element) ((Element) element.slots[17]).slots[4]);
        Element data17 = (Element) element.slots[40];
        data17.flag = 0;
        // The element in slot 40 is restarted with a flag of 0 and a value of 2000 in ints[2].
        data17.ints[2] = 2000;
        update(0, 0, data17);
        BattleManager.start(data17);
        BattleManager.refresh((Element) element.slots[20]);
        Element data19 = BattleManager.getCurrent((Element) element.slots[20]);
        // The element in slot 10 stays hidden only when the current item has a non-zero count and
        // a non-zero mode.
        if ((data19 != null)) {
            if ((data19.count != 0)) {
                if (data19.mode != 0)
                    return;
            }
        }
        setVisibleFlag2(true, ((Element) element.slots[10]));
    }

    private static void allocateChildren(Element element) {
        switch ((byte) element.tag) {
            default: {
                Element data17 = BattleManager.getChild(element.ints[2], true, ((Element) element.slots[12]));
                element.slots[9] = data17;
                break;
            }
            case 87: {
                Element data16 = BattleManager.getChild(element.ints[2], true, ((Element) element.slots[12]));
                element.slots[9] = data16;
                // Tag 87 also allocates for its slot 17 child. Slot 19 is filled only when slot 20
                // has no children.
                allocateChildren(((Element) element.slots[17]));
                if (!hasChildren((Element) element.slots[20])) {
                    Element data18 = BattleManager.getChild(22, true, ((Element) element.slots[12]));
                    element.slots[19] = data18;
                }
                break;
            }
            case 40: {
                Element data19 = BattleManager.getChild(47, true, ((Element) BattleManager.session.slots[1]));
                element.slots[5] = data19;
                break;
            }
            case 78: {
                allocateChildren(((Element) element.slots[6]));
                break;
            }
        }
    }
}
