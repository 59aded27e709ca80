import javax.microedition.lcdui.Image;

public final class GameRules {
    // Writes the decimal digits of value right-aligned before a terminating zero at index 15;
    // returns the index of the first character.
    public static int writeDecimal(byte[] buffer, int value) {
        int pos = 15;
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        buffer[pos] = 0;
        do {
            buffer[--pos] = (byte) ('0' + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative) {
            buffer[--pos] = '-';
        }
        return pos;
    }

    public static boolean isActive2(Element e) {
        Element owner = BattleManager.getOwner(e);
        return owner != null && owner.mode != 0;
    }

    public static void applyToChildren(Element script, Element parent) {
        for (Element child = (Element) parent.slots[3]; child != null; child = (Element) child.slots[0]) {
            if (BattleManager.isVisible(child)) {
                BattleManager.applyEffect(script, child);
            }
        }
    }

    public static void clearIfIndex(int index, Element s) {
        for (int i = 0; i < 1; i++) {
            if (((int[]) s.slots[5])[0] == index) {
                BattleManager.resetSlot(0, s);
            }
        }
    }

    public static short[] getBounds(Element script) {
        return BattleManager.computeRect(script.mode, script.count, script.dirty, script.flag);
    }

    public static void setPosition(short x, short y, Element s) {
        BattleManager.invalidate(s);
        s.mode = x;
        s.count = y;
        BattleManager.refresh(s);
        BattleManager.invalidate(s);
    }

    private static void copyString(byte[] dst, byte[] src, int dstIdx, int srcIdx, int maxLen) {
        for (int i = 0; i < maxLen; i++) {
            dst[dstIdx + i] = src[srcIdx + i];
            if (src[srcIdx + i] == 0) {
                break;
            }
        }
    }

    public static boolean overlaps(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        return x2 + w2 >= x1 && y2 + h2 >= y1 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    public static int mapIndex(int index, Element script) {
        if (((short[]) script.slots[7])[index] != 0) {
            index = ((short[]) script.slots[7])[index];
        }
        return index;
    }

    private static void setOffset(short x, short y, Element target) {
        ((int[]) target.slots[1])[4] = x;
        ((int[]) target.slots[1])[5] = y;
    }

    public static void init(Element form) {
        form.active = 1;
        form.slots[4] = new int[1];
    }

    private static void clearKeyStates(Element script) {
        BattleManager.releaseSlot(47, script);
        BattleManager.releaseSlot(44, script);
        BattleManager.releaseSlot(45, script);
        BattleManager.releaseSlot(46, script);
    }

    public static boolean isValidKind(int kind) {
        return 2 == kind || 3 == kind || 4 == kind || 5 == kind || 6 == kind || 7 == kind || 8 == kind || 9 == kind || 10 == kind || 11 == kind || 12 == kind || 12 == kind;
    }

    public static void resetTimer(Element script) {
        if (script.ints[16] != 0) {
            script.ints[16] = 0;
            setMenuState(0, script);
        }
    }

    public static Element createChild(int flag, Element parent) {
        Element e = new Element(8);
        e.slots[0] = parent;
        e.flag = (short) flag;
        return e;
    }

    public static void clipAndDraw(Element dc, Element src, short x,
            short y, short w, short h, short clipX, short clipY) {
        if (x > -w && x < 208 && y > -h && y < 208) {
            drawClipped(dc, src, x, y, w, h, clipX, clipY);
        }
    }

    public static Element createFrame(int atlas, boolean pingPong, int cellW, int cellH, int sub, Element scheduler) {
        return BattleManager.createFrame(atlas, pingPong, cellW, cellH, sub, 85, scheduler);
    }

    public static void setRect(short x, short y, short w, short h, Element target) {
        int[] rects = (int[]) target.slots[1];
        rects[4] = x;
        rects[5] = y;
        rects[6] = w;
        rects[7] = h;
    }

    public static boolean isTouchActive(Element script) {
        return (script.ints[47] > 0) && (script.level != 0);
    }

    public static boolean isFinished(Element script) {
        return ((byte) script.active) == 6;
    }

    public static void setMode(int mode, Element script) {
        if (script.ints[29] != 0) {
            script.ints[29] = mode;
        }
    }

    public static void setPhase(int phase, Element script) {
        script.ints[45] = phase;
        if (phase != 2) {
            script.ints[10] = 0;
        }
    }

    public static Element createFrameAt(int atlas, boolean pingPong, int x, int y, Element scheduler) {
        return createFrame(atlas, pingPong, x, y, 85, scheduler);
    }

    public static short getRectBottom(int index, Element script) {
        return ((short[]) script.slots[1])[(index << 3) + 7];
    }

    public static short getRectRight(int index, Element script) {
        return ((short[]) script.slots[1])[(index << 3) + 6];
    }

    public static boolean hasElement(int index) {
        if (BattleManager.screens.size() <= index) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        if (BattleManager.screens.elementAt(index) == null) {
            return false;
        }
        return true;
    }

    public static void setFlag(boolean value, Element script) {
        script.count = (short) (value ? 1 : 0);
        updateTextColor(script);
    }

    private static int bitCount(int bits) {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((bits & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    public static Element fromByte(byte b) {
        return new Element(new byte[]{b, '\u0000'});
    }

    public static short[] getFrameData(Element script) {
        return makePair(getAbsolutePos(script), BattleManager.isTouchActive(script));
    }

    public static void showFrame(int playId, Element form) {
        setPage(playId, false, form);
    }

    private static Image getImage(Element script) {
        return (Image) script.slots[1];
    }

    private static int decayToward(int value, int numerator, int target) {
        if (value > target) {
            value -= value * numerator / 100;
        }
        if (value < target) {
            value = target;
        }
        return value;
    }

    public static void setVisibleFlag(boolean visible, Element script) {
        updateVisibility(visible, false, script);
    }

    public static void dispatch(int command, Element s) {
        BattleManager.sendCommand((byte) command, (Element) s.slots[10]);
    }

    public static boolean isSameOrAncestor(byte child, byte ancestor) {
        byte[] parents = BattleManager.parents;
        while (child != ancestor) {
            if (child == -1) {
                return false;
            }
            child = parents[child];
        }
        return true;
    }

    public static void resetAll(Element script) {
        for (int i = 0; i < 1; i++) {
            BattleManager.resetSlot(0, script);
        }
    }

    public static void allocateRects(Element target) {
        target.slots[1] = new int[12];
    }

    public static int getState(Element concept) {
        return (byte) concept.active;
    }

    public static boolean hasFlagsSet(Element script) {
        return (script.ints[3] & 0x0C) != 0;
    }

    public static short[] makePair(short a, short b) {
        return new short[]{a, b};
    }

    public static short getHandle(Element script) {
        return BattleManager.readHandle(script);
    }

    public static boolean hasCounter(Element script) {
        return script.ints[12] > 0;
    }

    public static int mapKeyToIndex(int key) {
        switch (key) {
            case 24:
                return 5;
            case 25:
                return 3;
            case 26:
                return 4;
            case 27:
                return 8;
            case 28:
                return 7;
            default:
                return 1;
        }
    }

    public static boolean isPressed(Element script) {
        return script.ints[47] > 0;
    }

    private static boolean isOverLimit(Element script) {
        return script.ints[2] >= 500;
    }

    public static short getY(Element script) {
        return script.count;
    }

    public static short getType(Element script) {
        return script.active;
    }

    private static boolean isIdle2(Element script) {
        return script.ints[31] == 0;
    }

    public static short getX(Element script) {
        return script.mode;
    }

    public static boolean hasTimer(Element script) {
        return script.ints[2] > 0;
    }

    public static boolean isSpecialKey(int key) {
        return key == 19
                || key == 15
                || key == 16
                || key == 13
                || key == 18;
    }

    public static boolean isDirectionKey(int key) {
        return key == 4
                || key == 5
                || key == 7
                || key == 2;
    }
}
