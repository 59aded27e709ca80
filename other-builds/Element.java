/*
 * Builds and compares the many kinds of game object that share this single class; the kind is
 * chosen by a numeric argument or by which constructor overload is used. Every constructor branch
 * starts with BattleManager.allocate, passing a tag and three counts. It then fills the generic
 * slots, ints and shorts arrays in the layout that kind expects, handing most of the detailed
 * setup to BattleManager and GameRules. Elements nest: kind 1 builds kind 30, kind 30 builds kind
 * 18 and dozens of child elements, and kind 87 builds a kind-78 element that in turn builds a
 * tag-40 element. Several kinds reach shared state through BattleManager.root.slots[1],
 * registering with its slots[6] or reading its slots[14]. Only tag-46 elements compare by content;
 * every constructor that calls setStringData allocates tag 46.
 */
import java.io.InputStream;
import java.util.Vector;

public final class Element {
    /**
     * Content equality applies only to tag 46, the tag every text-building constructor allocates;
     * any other tag falls back to Object identity. For tag 46 the other object must be an Element
     * whose tag GameRules.isSameOrAncestor accepts against 46, and GameRules.bytesEqual then
     * decides.
     */
    public final boolean equals(Object obj) {
        // The tag is narrowed to a byte before the check, so only its low eight bits take part in
        // the comparison.
        if ((byte) this.tag != 46) {
            return super.equals(obj);
        } else if (obj instanceof Element && GameRules.isSameOrAncestor((byte) ((Element) obj).tag, (byte) 46)) {
            return GameRules.bytesEqual((Element) obj, this);
        } else {
            return false;
        }
    }

    public short ready;
    public short mode;
    public short level;
    public short index;
    public short offset;
    public short dirty;
    public short active;
    public short count;
    public short phase;
    public short tag;
    /**
     * Holds per-kind values of mixed types: arrays, other elements, strings, an InputStream or a
     * Vector. Readers cast each entry to whatever the constructor for that tag stored there, so
     * reading a slot as the wrong type fails at run time with ClassCastException.
     */
    public Object[] slots;
    public short flag;
    public short extra;
    public int[] ints;
    public short[] shorts;

    /**
     * Picks a layout from kind and allocates it. Some kinds share a tag: 9 and 89 allocate tag 89,
     * 10 and 78 allocate tag 10, 12, 40 and 61 allocate tag 12, 19, 62 and 80 allocate tag 62. Any
     * unlisted kind becomes tag 31. The stored tag can therefore differ from the kind that was
     * passed in.
     */
    public Element(int kind) {
        switch (kind) {
            case 1:
                BattleManager.allocate((short) 1, 16, 7, 6, this);
                GameRules.initScreen(this);
                // Kind 1 is the top-level setup. It allocates its own arrays first, then creates
                // nested elements, sets the language, queues startup bytes and finally points the
                // shared cursor.
                this.slots[12] = new Element[84];
                this.slots[9] = new byte[31];
                this.slots[8] = new byte[BattleManager.bufferSize];
                // Both are set to 31, the length given to the slots[9] byte array just above.
                this.shorts[6] = 31;
                this.shorts[5] = 31;
                this.ints[5] = -1;
                // Creates the kind-30 element that kind 87 and kind 78 later reach through a
                // slots[14] path. Its own slots[5] holds the kind-18 element.
                this.slots[14] = new Element(30);
                this.shorts[4] = 0;
                GameRules.setValueAt(5, 24, this);
                BattleManager.initMain(this);
                // The current time in milliseconds is truncated to an int. This write runs after
                // BattleManager.initMain, so it goes to whatever BattleManager.root refers to at
                // that point.
                BattleManager.root.ints[0] = (int) System.currentTimeMillis();

                for (int k = 0; k < ((Element[]) this.slots[12]).length; ++k) {
                    ((Element[]) this.slots[12])[k] = null;
                }

                Element gameName = new Element(46);
                // The result of copying "game" into a fresh text element is passed with kind 55.
                // That kind copies the text into its own element and calls GameRules.loadData.
                this.slots[11] = new Element(BattleManager.copyText(BattleManager.fromString("game"), gameName), 55);
                BattleManager.setState(2, false, this);
                this.slots[13] = new Element(84);
                this.slots[10] = new Element(44);
                this.ints[4] = GameRules.getMoreGamesMode(BattleManager.app);
                // Settings come from the shared root, not from this element, so the language
                // choice below reads and writes root.slots[1].shorts[2].
                Element settings = (Element) BattleManager.root.slots[1];
                byte[] langKey = new byte[5];

                int keyIndex;
                // Fills the five-byte key with 7, 3, 4, 5, 8 in index order. The default branch is
                // never reached because keyIndex stays below 5.
                for (keyIndex = 0; keyIndex < langKey.length; ++keyIndex) {
                    switch (keyIndex) {
                        case 0:
                            langKey[keyIndex] = 7;
                            break;
                        case 1:
                            langKey[keyIndex] = 3;
                            break;
                        case 2:
                            langKey[keyIndex] = 4;
                            break;
                        case 3:
                            langKey[keyIndex] = 5;
                            break;
                        case 4:
                            langKey[keyIndex] = 8;
                            break;
                        default:
                            langKey[keyIndex] = 3;
                    }
                }

                // Choose a language only when none is stored yet
                if ((byte) settings.shorts[2] == 0) {
                    // The property bytes become a String in the platform default charset before
                    // any comparison.
                    String code = new String(GameRules.readProperty(langKey, 5, BattleManager.app));
                    byte languageId;
                    // The "menu" check is exact and case-sensitive because it runs before
                    // toLowerCase.
                    if (code.equals("menu")) {
                        languageId = 2;
                    } else {
                        String lower = code.toLowerCase();
                        // Each code in the list takes three characters, two letters and a dash.
                        // Dividing the match position by 3 therefore gives the code's order in the
                        // list. For example, "fr" matches at 6, and 3 + 6/3 = 5; "tc" matches at
                        // 42, giving 17.
                        int position = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(lower);
                        // A code that is not in the list gets id 1. Listed codes get 3 through 17,
                        // and "menu" gets 2.
                        if (position == -1) {
                            languageId = 1;
                        } else {
                            languageId = (byte) (3 + position / 3);
                        }
                    }
                    settings.shorts[2] = languageId;
                }

                // Applies whichever language is now stored, new or kept from before, to the
                // kind-30 element.
                BattleManager.applyLanguage((byte) settings.shorts[2], (Element) this.slots[14]);
                // Appends a fixed startup sequence to the slots[8] byte buffer, using ints[2] as
                // the write position. The sequence is seven bytes, or eight when the kind-30
                // element's level is zero, so BattleManager.bufferSize must be at least that
                // large.
                if (((Element) this.slots[14]).level == (short) 0) {
                    ((byte[]) this.slots[8])[this.ints[2]++] = 29;
                }
                ((byte[]) this.slots[8])[this.ints[2]++] = 10;
                ((byte[]) this.slots[8])[this.ints[2]++] = 4;
                ((byte[]) this.slots[8])[this.ints[2]++] = 5;
                ((byte[]) this.slots[8])[this.ints[2]++] = 6;
                ((byte[]) this.slots[8])[this.ints[2]++] = 24;
                ((byte[]) this.slots[8])[this.ints[2]++] = 20;
                ((byte[]) this.slots[8])[this.ints[2]++] = 0;
                // Runs after the whole sequence is queued, so it sees every byte written above.
                GameRules.readNextByte(this);
                // Aims at the same root.slots[1].slots[6] element that kinds 11 and 30 register
                // into with addIfAbsent.
                GameRules.setCursor(56033, (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                return;
            case 2:
                BattleManager.allocate((short) 2, 0, 0, 0, this);
                return;
            case 4:
                BattleManager.allocate((short) 4, 8, 0, 2, this);
                GameRules.reset(this);
                return;
            case 5:
                BattleManager.allocate((short) 5, 7, 0, 3, this);
                // Three parallel four-entry element arrays. The -1 values in ints[0] through
                // ints[2] are set after allocate, replacing whatever it left there.
                this.slots[6] = new Element[4];
                this.slots[4] = new Element[4];
                this.slots[5] = new Element[4];
                this.ints[0] = -1;
                this.ints[1] = -1;
                this.ints[2] = -1;

                for (int k = 0; k < ((Element[]) this.slots[6]).length; ++k) {
                    ((Element[]) this.slots[6])[k] = null;
                }

                for (int k = 0; k < ((Element[]) this.slots[4]).length; ++k) {
                    ((Element[]) this.slots[4])[k] = null;
                }

                for (int k = 0; k < ((Element[]) this.slots[5]).length; ++k) {
                    ((Element[]) this.slots[5])[k] = null;
                }

                return;
            case 6:
                BattleManager.allocate((short) 6, 1, 0, 3, this);
                BattleManager.clearEntries(this);
                return;
            case 7:
                BattleManager.allocate((short) 7, 3, 0, 0, this);
                this.active = 1;
                // A three-entry short array in slots[2], set after allocate.
                this.slots[2] = new short[3];
                return;
            case 8:
                BattleManager.allocate((short) 8, 5, 0, 6, this);
                this.active = 0;
                return;
            case 9:
            case 89:
                // Kinds 9 and 89 share tag 89, and GameRules.init finishes the setup.
                BattleManager.allocate((short) 89, 5, 0, 1, this);
                GameRules.init(this);
                return;
            case 10:
            case 78:
                BattleManager.allocate((short) 10, 2, 0, 0, this);
                this.active = 1;
                return;
            case 11:
                BattleManager.allocate((short) 11, 2, 0, 3, this);
                // slots[0] is cleared and then replaced by a four-entry array before
                // BattleManager.setupSlots runs, so setupSlots sees the new empty array.
                this.slots[1] = new int[2];
                this.slots[0] = null;
                this.ints[0] = 0;
                this.slots[0] = new Element[4];
                BattleManager.setupSlots(this);
                ((Element[]) this.slots[0])[0] = new Element(new int[]{8, 8, 7}, 3, 54);
                ((Element[]) this.slots[0])[2] = new Element(new int[]{14, 14, 7}, 3, 54);
                ((Element[]) this.slots[0])[1] = new Element(new int[]{8, 8, 8}, 3, 54);
                ((Element[]) this.slots[0])[3] = new Element(new int[]{8, 10, 10}, 3, 54);
                // Registers this element with the shared root.slots[1].slots[6] list. Going by its
                // name, addIfAbsent leaves a duplicate registration out.
                GameRules.addIfAbsent(this, (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                return;
            case 12:
            case 40:
            case 61:
                BattleManager.allocate((short) 12, 4, 0, 0, this);
                this.active = 1;
                this.index = -1;
                return;
            case 13:
                BattleManager.allocate((short) 13, 0, 0, 0, this);
                return;
            case 15:
                BattleManager.allocate((short) 15, 0, 0, 0, this);
                this.active = 1;
                this.flag = 1;
                return;
            case 19:
            case 62:
            case 80:
                BattleManager.allocate((short) 62, 0, 0, 0, this);
                return;
            case 21:
                BattleManager.allocate((short) 21, 2, 0, 0, this);
                this.slots[1] = null;
                return;
            case 23:
                BattleManager.allocate((short) 23, 2, 0, 4, this);
                this.slots[1] = null;
                this.ints[3] = 16;
                this.ints[2] = 0;
                return;
            case 24:
                BattleManager.allocate((short) 24, 2, 0, 0, this);
                return;
            case 25:
                BattleManager.allocate((short) 25, 2, 0, 0, this);
                return;
            case 27:
                BattleManager.allocate((short) 27, 0, 0, 7, this);
                this.ints[3] = 1;
                this.ints[5] = 0;
                this.ints[6] = 0;
                this.ints[4] = 0;
                this.ints[0] = 0;
                this.ints[1] = -1;
                return;
            case 28:
                BattleManager.allocate((short) 28, 2, 0, 1, this);
                // Starts with an empty String in slots[1], a null short array in slots[0] and -1
                // in ints[0].
                this.slots[1] = new String();
                this.slots[0] = (short[]) null;
                this.ints[0] = -1;
                return;
            case 29:
                BattleManager.allocate((short) 29, 6, 0, 0, this);
                this.active = 1;
                this.index = 0;
                // A fresh tag-46 text element, which equals() compares by content.
                this.slots[3] = new Element(46);
                this.ready = 1;
                return;
            case 30:
                // Kind 30 nulls its array slots, sets its counters, builds its child elements, and
                // only then calls BattleManager.initGame. initGame therefore finds slots[2],
                // slots[4], slots[6] and slots[9] already filled.
                BattleManager.allocate((short) 30, 11, 11, 26, this);
                this.slots[3] = (Element[][]) null;
                this.slots[10] = null;
                this.slots[9] = new int[10];
                this.slots[2] = (Element[]) null;
                this.slots[6] = null;
                this.slots[4] = (Element[]) null;
                this.ints[6] = 1;
                this.ints[19] = 0;
                this.ints[4] = 2;
                this.ints[25] = 2;
                this.shorts[4] = 1;
                this.shorts[1] = 1;
                this.ints[14] = -1;
                this.shorts[10] = 1;
                this.shorts[8] = 1;
                this.ready = 1;
                this.ints[5] = 0;
                this.ints[13] = 0;
                this.ints[8] = -1;
                this.ints[22] = -1;
                this.ints[24] = 2;
                this.ints[11] = 0;
                this.slots[7] = new Element(46);
                this.slots[8] = new Element(6);
                // Passes this element as the source of a kind-18 child, which keeps it in its own
                // slots[3].
                this.slots[5] = new Element(this, 18);
                Element display = GameRules.getDisplayState();
                // Marks the shared display state active, whatever its previous value was.
                if (display.active != 1) {
                    display.active = 1;
                }

                this.slots[0] = new Element(11);
                Element[] buttons = new Element[4];

                int slotIndex;
                // Builds four kind-24 elements in slots[4], eleven kind-5 elements in slots[6] and
                // forty-four kind-57 elements in slots[2]. These sizes replace the nulls assigned
                // above.
                for (slotIndex = 0; slotIndex < buttons.length; ++slotIndex) {
                    buttons[slotIndex] = new Element(24);
                }

                this.slots[4] = buttons;
                Element[] cells = new Element[11];

                for (slotIndex = 0; slotIndex < cells.length; ++slotIndex) {
                    cells[slotIndex] = new Element(5);
                }

                this.slots[6] = cells;
                Element[] items = new Element[44];

                for (slotIndex = 0; slotIndex < items.length; ++slotIndex) {
                    items[slotIndex] = new Element(57);
                }

                this.slots[2] = items;

                // Marks all ten entries of slots[9] as -1 before initGame runs.
                for (slotIndex = 0; slotIndex < ((int[]) this.slots[9]).length; ++slotIndex) {
                    ((int[]) this.slots[9])[slotIndex] = -1;
                }

                BattleManager.initGame(this);
                // Loads the text built from "A.dat" into slots[7], replacing the empty text
                // created earlier.
                BattleManager.setText(GameRules.cloneFromData(BattleManager.fromString("A.dat"), new Element(46)), (Element) this.slots[7]);
                // Registers the kind-6 element from slots[8], not this element itself, with the
                // shared root.slots[1].slots[6] list.
                GameRules.addIfAbsent((Element) this.slots[8], (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                return;
            case 35:
                BattleManager.allocate((short) 35, 0, 0, 0, this);
                return;
            case 36:
                BattleManager.allocate((short) 36, 2, 0, 0, this);
                return;
            case 38:
                BattleManager.allocate((short) 38, 3, 0, 1, this);
                GameRules.allocateRects(this);
                return;
            case 39:
                BattleManager.allocate((short) 39, 0, 0, 0, this);
                return;
            case 41:
                BattleManager.allocate((short) 41, 0, 0, 0, this);
                return;
            case 42:
                BattleManager.allocate((short) 42, 1, 0, 0, this);
                this.slots[0] = (Element[]) null;
                // Stores itself in the shared root.slots[2] before its single kind-60 child is
                // built. That child's constructor calls GameRules.getMenuState and
                // BattleManager.refresh.
                BattleManager.root.slots[2] = this;
                Element[] children = new Element[1];

                for (int k = 0; k < 1; ++k) {
                    children[k] = new Element(60);
                }

                this.slots[0] = children;
                return;
            case 44:
                BattleManager.allocate((short) 44, 0, 0, 0, this);
                return;
            case 46:
                BattleManager.allocate((short) 46, 1, 0, 0, this);
                // A tag-46 element starts as text built from a one-byte array holding 0, with
                // start 0 and length 0.
                GameRules.setStringData(new byte[]{0}, 0, 0, this);
                return;
            case 47:
                BattleManager.allocate((short) 47, 2, 0, 3, this);
                BattleManager.clearEntries(this);
                this.slots[1] = null;
                return;
            case 48:
                BattleManager.allocate((short) 48, 0, 0, 0, this);
                return;
            case 49:
                BattleManager.allocate((short) 49, 1, 0, 1, this);
                this.slots[0] = (byte[]) null;
                return;
            case 50:
                BattleManager.allocate((short) 50, 0, 0, 0, this);
                return;
            case 53:
                BattleManager.allocate((short) 53, 0, 0, 0, this);
                return;
            case 56:
                BattleManager.allocate((short) 56, 2, 0, 0, this);
                this.slots[0] = (short[]) null;
                return;
            case 57:
                BattleManager.allocate((short) 57, 1, 0, 4, this);
                this.slots[0] = (byte[]) null;
                this.dirty = 1;
                return;
            case 58:
                BattleManager.allocate((short) 58, 5, 0, 1, this);
                // A Vector with initial capacity 0 that grows 32 entries at a time.
                this.slots[4] = new Vector(0, 32);
                return;
            case 60:
                BattleManager.allocate((short) 60, 1, 0, 0, this);
                // The menu state is fetched but its result is discarded; the call is made before
                // BattleManager.refresh.
                GameRules.getMenuState();
                BattleManager.refresh();
                return;
            case 64:
                BattleManager.allocate((short) 64, 5, 3, 0, this);
                this.active = 1;
                this.index = -1;
                return;
            case 65:
                BattleManager.allocate((short) 65, 2, 0, 0, this);
                this.slots[0] = (byte[]) null;
                return;
            case 69:
                BattleManager.allocate((short) 69, 0, 0, 0, this);
                return;
            case 70:
                BattleManager.allocate((short) 70, 0, 0, 0, this);
                return;
            case 71:
                BattleManager.allocate((short) 71, 3, 0, 0, this);
                this.active = 1;
                return;
            case 72:
                BattleManager.allocate((short) 72, 1, 0, 0, this);
                // A six-int array of zeros. Kind 40's slots[8] holds six of these elements.
                this.slots[0] = new int[6];

                for (int k = 0; k < ((int[]) this.slots[0]).length; ++k) {
                    ((int[]) this.slots[0])[k] = 0;
                }
                return;
            case 73:
                BattleManager.allocate((short) 73, 2, 0, 1, this);
                GameRules.allocateRects(this);
                return;
            case 74:
                BattleManager.allocate((short) 74, 0, 0, 0, this);
                return;
            case 81:
                BattleManager.allocate((short) 81, 0, 0, 0, this);
                return;
            case 82:
                BattleManager.allocate((short) 82, 8, 3, 2, this);
                GameRules.initScreen(this);
                return;
            case 83:
                BattleManager.allocate((short) 83, 0, 0, 0, this);
                return;
            case 84:
                BattleManager.allocate((short) 84, 6, 0, 0, this);
                // Starts five null element entries and five zero bytes. Its single slots[3] entry
                // is the first element of the menu state's slots[0], paired with the value 5 in
                // slots[5].
                this.slots[4] = new Element[5];
                this.slots[0] = new byte[5];
                this.slots[3] = new Element[1];
                this.slots[5] = new int[1];

                int entryIndex;
                for (entryIndex = 0; entryIndex < ((Element[]) this.slots[4]).length; ++entryIndex) {
                    ((Element[]) this.slots[4])[entryIndex] = null;
                }

                for (entryIndex = 0; entryIndex < ((byte[]) this.slots[0]).length; ++entryIndex) {
                    ((byte[]) this.slots[0])[entryIndex] = 0;
                }

                for (entryIndex = 0; entryIndex < 1; ++entryIndex) {
                    ((int[]) this.slots[5])[entryIndex] = 5;
                    ((Element[]) this.slots[3])[entryIndex] = ((Element[]) GameRules.getMenuState().slots[0])[0];
                }
                return;
            case 86:
                BattleManager.allocate((short) 86, 0, 0, 0, this);
                return;
            case 88:
                BattleManager.allocate((short) 88, 1, 0, 0, this);
                this.slots[0] = (byte[]) null;
                return;
            case 90:
                BattleManager.allocate((short) 90, 8, 2, 4, this);
                // GameRules.reset runs first, and the fields set after it replace whatever reset
                // left in ints[2], ints[3], shorts[1] and offset.
                GameRules.reset(this);
                this.ints[2] = -1;
                this.ints[3] = -1;
                this.shorts[1] = 1;
                this.offset = 0;
                return;
            default:
                // Any kind not listed above becomes tag 31, with active set to 1 and index set to
                // -1.
                BattleManager.allocate((short) 31, 5, 0, 0, this);
                this.active = 1;
                this.index = -1;
        }
    }

    /**
     * Builds decimal text for value; marker is not read.
     */
    public Element(int value, int marker) {
        BattleManager.allocate((short) 46, 1, 0, 0, this);
        byte[] digits = new byte[16];
        // setStringData takes bytes from start to the end of the 16-byte buffer.
        // GameRules.writeDecimal must therefore put the digits at the tail and return where they
        // begin; a return of 13, for example, gives three bytes at indices 13 to 15.
        int start = GameRules.writeDecimal(digits, value);
        GameRules.setStringData(digits, start, 16 - start, this);
    }

    public Element(byte[] text) {
        BattleManager.allocate((short) 46, 1, 0, 0, this);
        // Text length comes from BattleManager.stringLength rather than text.length, so
        // setStringData may use only part of the array.
        GameRules.setStringData(text, 0, BattleManager.stringLength(text), this);
    }

    /**
     * Kind 3 allocates tag 3 with eight slots. Any other kind allocates tag 34 with seven slots.
     * Both then hand values to GameRules.initPalette.
     */
    public Element(int[] values, int kind) {
        switch (kind) {
            case 3:
                BattleManager.allocate((short) 3, 8, 0, 3, this);
                GameRules.initPalette(values, this);
                return;
            default:
                BattleManager.allocate((short) 34, 7, 0, 3, this);
                GameRules.initPalette(values, this);
        }
    }

    /**
     * Same decimal-text path as the int overload, for a byte value.
     */
    public Element(byte value) {
        BattleManager.allocate((short) 46, 1, 0, 0, this);
        byte[] digits = new byte[16];
        int start = GameRules.writeDecimal(digits, value);
        GameRules.setStringData(digits, start, 16 - start, this);
    }

    /**
     * Same decimal-text path as the int overload, for a short value.
     */
    public Element(short value) {
        BattleManager.allocate((short) 46, 1, 0, 0, this);
        byte[] digits = new byte[16];
        int start = GameRules.writeDecimal(digits, value);
        GameRules.setStringData(digits, start, 16 - start, this);
    }

    /**
     * Used by kind 11 for its four tag-54 entries. kind is not read, and values is stored by
     * reference, so later changes to the caller's array show through.
     */
    private Element(int[] values, int size, int kind) {
        BattleManager.allocate((short) 54, 1, 0, 2, this);
        this.slots[0] = null;
        this.slots[0] = values;
        this.ints[0] = size;
        this.flag = 1;
    }

    /**
     * Same as the four-argument overload with kind 80, but with the size fixed at 1024.
     */
    public Element(Element source, byte id) {
        BattleManager.allocate((short) 80, 3, 0, 4, this);
        GameRules.initStore(source, id, 1024, true, this);
    }

    public Element(Element parent, Element first, Element second) {
        // The constants are stored before BattleManager.link and BattleManager.finishSetup run.
        // Those two calls come last, so they see every field assigned here.
        BattleManager.allocate((short) 17, 2, 1, 17, this);
        this.slots[1] = parent;
        this.ints[3] = 0;
        this.ints[4] = 0;
        this.ints[5] = 0;
        this.ints[6] = 0;
        this.ints[7] = 0;
        this.flag = 0;
        this.mode = 0;
        this.level = 79;
        this.index = 99;
        this.offset = 110;
        this.ready = 68;
        this.ints[8] = 2048;
        this.ints[9] = 7680;
        this.ints[10] = 7680;
        this.ints[13] = 1536;
        this.ints[14] = 1536;
        this.ints[16] = 26;
        this.ints[15] = 512;
        this.ints[12] = 2883584;
        this.ints[11] = 1000;
        this.ints[0] = 3;
        BattleManager.link(first, second, this);
        BattleManager.finishSetup(this);
    }

    public Element(Element parent, Element target) {
        BattleManager.allocate((short) 9, 6, 0, 1, this);
        // GameRules.init runs before the parent and target are stored. GameRules.selectFrame then
        // uses whatever ints[0] holds after init.
        GameRules.init(this);
        this.slots[5] = parent;
        BattleManager.bindParent(parent, this);
        this.slots[3] = target;
        GameRules.selectFrame(this.ints[0], this);
    }

    /**
     * Builds text from length bytes of source's slots[0], starting at start. source must be a text
     * element whose slots[0] is a byte array.
     */
    public Element(Element source, int start, int length) {
        BattleManager.allocate((short) 46, 1, 0, 0, this);
        GameRules.setStringData((byte[]) source.slots[0], start, length, this);
    }

    public Element(Element source, int kind) {
        switch (kind) {
            case 18:
                // Kind 18 sets its counters and constants, records the start time in ints[23],
                // keeps source in slots[3], and then runs BattleManager.initSimulation. slots[4]
                // is still null during that call and receives its fifteen-int array only
                // afterward.
                BattleManager.allocate((short) 18, 7, 0, 68, this);
                this.slots[5] = new int[8];
                this.slots[2] = null;
                this.slots[4] = (int[]) null;
                this.slots[6] = new short[20];
                this.ints[42] = 0;
                this.ints[45] = 7;
                this.ints[33] = 0;
                this.ints[34] = 0;
                this.ints[49] = 0;
                this.ints[50] = 0;
                this.ints[0] = 0;
                this.ints[48] = 0;
                this.ints[26] = 0;
                this.slots[3] = source;
                this.active = 1;
                this.ints[64] = 18350;
                this.ints[43] = 0;
                this.ints[31] = 2;
                this.ints[6] = 1;
                this.ints[23] = (int) System.currentTimeMillis();
                this.ints[37] = 0;
                this.ints[16] = 0;
                this.ints[29] = -1;
                this.ints[17] = 1;
                this.ints[35] = 1;
                this.ints[27] = 0;
                this.ints[66] = 16384;
                this.ints[53] = -170394;
                this.ints[54] = 119276;
                this.ints[52] = 161874;
                this.ints[65] = 13107;
                this.ints[67] = 144179;
                this.ints[58] = -131072;
                this.ints[59] = 126157;
                this.ints[61] = 143819;
                this.ints[56] = -42598;
                this.ints[57] = 59638;
                this.ints[55] = 80937;
                this.ints[60] = 88473;
                this.ints[62] = 100860;
                this.ints[63] = 72089;
                BattleManager.initSimulation(this);
                this.slots[4] = new int[15];

                int slot;
                // The first loop zeros all eight entries. The second loop then writes 0 through 7,
                // so slots[5] ends up holding its own indices.
                for (slot = 0; slot < ((int[]) this.slots[5]).length; ++slot) {
                    ((int[]) this.slots[5])[slot] = 0;
                }

                for (slot = 0; slot < 8; ++slot) {
                    ((int[]) this.slots[5])[slot] = slot;
                }

                GameRules.updateTextColor(this);
                return;
            case 19:
                // Kind 19 builds a text path from source and opens a resource. Its counters are
                // set only when GameRules.openResource leaves a non-null InputStream in slots[2];
                // otherwise they keep the values left by allocate.
                BattleManager.allocate((short) 19, 3, 0, 5, this);
                this.slots[0] = new byte[4];
                this.slots[1] = new Element(46);
                Element target = (Element) this.slots[1];
                Element path = GameRules.cloneFromData(source, GameRules.readBytes((byte) 47));
                BattleManager.setText(GameRules.cloneFromData(GameRules.readBytes((byte) 46), path), target);
                GameRules.openResource(0, this);
                if ((InputStream) this.slots[2] != null) {
                    // Both fields hold 4096 while the two BattleManager.readInt calls run, and are
                    // overwritten with the values read just after.
                    this.ints[1] = 4096;
                    this.ints[4] = this.ints[1];
                    int first = BattleManager.readInt(this);
                    int second = BattleManager.readInt(this);
                    this.ints[2] = this.ints[2] + 8;

                    // Use the second value when the first is zero or larger
                    if (first == 0 || second < first) {
                        first = second;
                    }

                    this.ints[4] = first;
                    this.ints[1] = second;
                    this.ints[3] = first;
                    // GameRules.seekStream is called with 0 after ints[1], ints[3] and ints[4]
                    // hold the values read.
                    GameRules.seekStream(0, this);
                }

                return;
            case 78:
                BattleManager.allocate((short) 78, 15, 0, 1, this);
                this.active = 1;
                // One four-entry short row for each of BattleManager.rowCount rows.
                this.slots[14] = new short[BattleManager.rowCount][];

                int row;
                for (row = 0; row < BattleManager.rowCount; ++row) {
                    ((short[][]) this.slots[14])[row] = new short[4];
                }

                this.slots[13] = (short[]) null;
                this.slots[2] = (byte[][]) null;
                this.slots[12] = (short[][]) null;
                this.slots[5] = (Element[][]) null;
                this.slots[3] = (byte[][]) null;
                this.ints[0] = 84;
                // The row counter is reused as the kind. Since 40 is not one of this constructor's
                // cases, the child goes to the default branch with tag 40, and its source is the
                // slots[5] of root.slots[1].slots[14].
                row = 40;
                this.slots[6] = new Element((Element) ((Element) ((Element) BattleManager.root.slots[1]).slots[14]).slots[5], row);
                return;
            case 87:
                BattleManager.allocate((short) 87, 48, 6, 16, this);
                BattleManager.setup(source, (byte) 0, 56, this);
                this.slots[31] = new Element[7];
                this.slots[32] = new Element[7];
                // Reads source.slots[14] and its slots[5]. For a kind-1 source these are the
                // kind-30 element and its kind-18 child. The write to shorts[4] below changes that
                // shared kind-30 element.
                this.slots[20] = (Element) source.slots[14];
                this.slots[21] = (Element) ((Element) this.slots[20]).slots[5];
                this.shorts[3] = 1;
                this.ints[15] = 0;
                this.shorts[1] = 1;
                this.ints[3] = 6;
                this.ints[4] = -1;
                this.shorts[0] = 1;
                this.shorts[4] = 1;
                this.slots[24] = new Element(46);
                this.slots[23] = new Element(46);
                // Two small text elements, holding " " and " X".
                BattleManager.setText(BattleManager.fromString(" "), (Element) this.slots[24]);
                BattleManager.setText(BattleManager.fromString(" X"), (Element) this.slots[23]);

                for (int k = 0; k < ((Element[]) this.slots[31]).length; ++k) {
                    ((Element[]) this.slots[31])[k] = null;
                }

                ((Element) this.slots[20]).shorts[4] = 0;
                // Built last, after all of this element's slots are set, because the kind-78 child
                // receives this element as its source.
                this.slots[17] = new Element(this, 78);
                return;
            case 46:
                BattleManager.allocate((short) 46, 1, 0, 0, this);
                // Copies the whole text of source, with the length taken from
                // BattleManager.stringLength.
                GameRules.setStringData((byte[]) source.slots[0], 0, BattleManager.stringLength((byte[]) source.slots[0]), this);
                return;
            case 55:
                BattleManager.allocate((short) 55, 3, 0, 0, this);
                this.slots[2] = (InputStream) null;
                // Copies source as text with kind 46 before GameRules.loadData runs, with the
                // InputStream slot starting null.
                this.slots[1] = new Element(source, 46);
                GameRules.loadData(this);
                return;
            default:
                // Tag 40 with three six-entry element arrays and 42 short rows. The rows of
                // slots[12] stay null. ints[3] copies source.ints[17], so source must be non-null
                // and have at least eighteen ints.
                BattleManager.allocate((short) 40, 13, 4, 9, this);
                this.active = 1;
                this.index = -1;
                this.slots[7] = new Element[6];
                this.slots[4] = new Element[6];
                this.slots[12] = new short[42][];
                this.slots[8] = new Element[6];
                this.slots[6] = source;
                this.ints[1] = 43;
                this.ints[8] = 1114112;
                this.ints[3] = source.ints[17];

                int entry;
                for (entry = 0; entry < ((Element[]) this.slots[7]).length; ++entry) {
                    ((Element[]) this.slots[7])[entry] = null;
                }

                // Fills slots[8] with six kind-72 elements, each holding six zero ints.
                for (entry = 0; entry < 6; ++entry) {
                    ((Element[]) this.slots[8])[entry] = new Element(72);
                }

        }
    }

    /**
     * Tag 37 uses the shared BattleManager.setup path, then stores enabled as 1 or 0 in shorts[0]
     * and value in ints[4].
     */
    public Element(Element parent, byte id, int size, int value, boolean enabled) {
        BattleManager.allocate((short) 37, 16, 2, 5, this);
        BattleManager.setup(parent, id, size, this);
        this.shorts[0] = (short) (enabled ? 1 : 0);
        this.ints[4] = value;
    }

    /**
     * Tag 61, which differs from the tag-12 result of new Element(61). The four bounds entries
     * from GameRules.getBounds(parent) go to BattleManager.setBounds in order.
     */
    public Element(int value, Element parent) {
        BattleManager.allocate((short) 61, 10, 0, 1, this);
        this.active = 1;
        this.index = -1;
        this.ints[0] = value;
        this.slots[6] = parent;
        short[] bounds = GameRules.getBounds(parent);
        BattleManager.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
    }

    /**
     * Most kinds run BattleManager.setup after allocate. Kind 80 instead runs GameRules.initStore
     * with the caller's size, and any unlisted kind becomes tag 51.
     */
    public Element(Element parent, byte id, int size, int kind) {
        switch (kind) {
            case 0:
                BattleManager.allocate((short) 0, 17, 1, 4, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 16:
                BattleManager.allocate((short) 16, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 26:
                BattleManager.allocate((short) 26, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 59:
                BattleManager.allocate((short) 59, 18, 0, 6, this);
                BattleManager.setup(parent, id, size, this);
                // Kind 59 additionally gets six null element entries in slots[16].
                this.slots[16] = new Element[6];

                for (int k = 0; k < ((Element[]) this.slots[16]).length; ++k) {
                    ((Element[]) this.slots[16])[k] = null;
                }

                return;
            case 63:
                BattleManager.allocate((short) 63, 18, 0, 7, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 66:
                BattleManager.allocate((short) 66, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 67:
                BattleManager.allocate((short) 67, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 76:
                BattleManager.allocate((short) 76, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
                return;
            case 80:
                BattleManager.allocate((short) 80, 3, 0, 4, this);
                GameRules.initStore(parent, id, size, true, this);
                return;
            case 91:
                BattleManager.allocate((short) 91, 16, 0, 4, this);
                BattleManager.setup(parent, id, size, this);
                // Kind 91 overrides ints[3] with -1 after setup, so it replaces whatever setup
                // stored there.
                this.ints[3] = -1;
                return;
            default:
                BattleManager.allocate((short) 51, 16, 0, 3, this);
                BattleManager.setup(parent, id, size, this);
        }
    }
}
