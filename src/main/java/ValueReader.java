/**
 * Decodes a block of serialized objects from a LevelLoader section into values, and later entries
 * may refer back to earlier objects. load steps through states 1, then 2 or 3, then 4, then 6, and
 * calls readValue once per top-level entry. readValue reads a compact-short code saying whether a
 * new object, null or a back-reference follows. Objects of class types are handed this reader
 * through their readState or readFrom methods, and stream is set at the start of load and cleared
 * at its end. Back-references resolve first against the child readers' values, then against refs,
 * the table of every object this reader has decoded.
 */
public final class ValueReader {
    public ResourceStream stream;
    public int refCount;
    /**
     * Load progress: 1 seeks and reads a flag byte, 2 means the flag was set and nothing is
     * decoded, 3 reads the header, 4 reads the entries, and 6 means done.
     */
    public byte state = 0;
    /**
     * Every object decoded, nested ones included, in order of first appearance; back-references
     * index it, and load releases it when finished.
     */
    public Object[] refs;
    public int childCount;
    /**
     * Selects this reader's start offset in section.offsets when state is 1.
     */
    public short argIndex;
    /**
     * Readers whose values come first in the back-reference index space; null entries take up no
     * indexes.
     */
    public ValueReader[] children;
    /**
     * Cursor used by valueAt(-1).
     */
    public int nextPending;
    public LevelLoader section;
    /**
     * Next free slot in refs.
     */
    public int objectCount;
    public int readIndex;
    /**
     * Top-level values, which other readers also read when they list this one among their
     * children.
     */
    public Object[] values;
    public int valueCount;

    public final void load() {
        section.loadTable();
        ResourceStream reader = section.reader;
        // Only a reader in state 1 seeks to its own offset; the flag byte below is read from
        // there.
        if (state == 1) {
            reader.seek(section.offsets[argIndex]);
        }
        TrickState.shared.screen.ready = true;
        stream = reader;
        if (state == 1) {
            // A non-zero flag byte leaves state at 2, so the rest of load reads nothing.
            state = (byte)(stream.readByte() != 0 ? 2 : 3);
        }
        int n = 0;
        if (state == 3) {
            // The header begins with a count of compact shorts that are read and discarded,
            // followed by the value count and the size of the reference table.
            for (int j = stream.readInt(), i = 0; i < j; ++i) {
                readCompactShort();
            }
            n = (valueCount = stream.readInt());
            values = new Object[n];
            refCount = stream.readInt();
            refs = new Object[refCount];
            // Both cursors start at zero, so object numbering matches the indexes that
            // back-references use.
            objectCount = 0;
            readIndex = 0;
            state = 4;
        }
        if (state == 4) {
            while (readIndex < n) {
                // Each top-level entry carries its own type byte because readType is true, so
                // defaultType 0 goes unused here.
                values[readIndex] = this.readValue((byte)0, true, true);
                ++readIndex;
            }
            nextPending = 0;
            // refs is needed only during decoding and is dropped; values stay for valueAt and for
            // readers that use this one as a child.
            refs = null;
            state = 6;
        }
        // The stream is released and a garbage collection requested whatever state was reached.
        stream = null;
        Runtime.getRuntime().gc();
    }

    // Variable-length value of up to three bytes; the low bit of a byte says another byte follows.
    public final short readCompactShort() {
        // Worked example: bytes 0x05, 0x04 give 2 from the first byte's upper seven bits plus 2 <<
        // 7 = 256 from the second, so 258; a lone byte is shifted signed, so 0xFE yields -1.
        final byte first = stream.readByte();
        int value = first >> 1;
        if ((first & 0x1) != 0x0) {
            final byte second = stream.readByte();
            // Bits 1 to 7 of the second byte become bits 7 to 13, its own low bit is masked off,
            // and the first byte is cut to seven unsigned bits.
            value = ((second << 6 & 0xFFFF80) | (value & 0x7F));
            if ((second & 0x1) != 0x0) {
                final byte third = stream.readByte();
                // The third byte fills bits 14 and up, but the short cast keeps only bits 14 and
                // 15 of it.
                value = ((third << 13 & 0xFFC000) | (value & 0x3FFF));
            }
        }
        return (short)value;
    }

    public final short[] readShorts(final int n) {
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i) {
            array[i] = this.readCompactShort();
        }
        return array;
    }

    /**
     * defaultType applies only when readType is false, for nested fields whose type the enclosing
     * case fixes; topLevel is not read in this method.
     */
    public final Object readValue(final byte defaultType, final boolean readType, final boolean topLevel) {
        final short code = this.readCompactShort();
        if (code == 0) {
            byte type = defaultType;
            if (readType) {
                type = stream.readByte();
            }
            // The object's refs slot is reserved before its contents are read, so an enclosing
            // object gets a lower number than the objects nested in it.
            final int objectCount = this.objectCount;
            ++this.objectCount;
            final Object[] refs = this.refs;
            Object value = null;
            // A type with no case leaves value null but still uses up a refs slot.
            switch (type) {
                case 3: {
                    final PngImage pngImage = new PngImage();
                    pngImage.readImage(this);
                    value = pngImage;
                    break;
                }
                case 1: {
                    final BinaryValue binaryValue = new BinaryValue();
                    final short length = this.readCompactShort();
                    binaryValue.data = null;
                    final ResourceStream source = stream;
                    final byte[] data = new byte[length];
                    source.readBytes(data, 0, length);
                    binaryValue.data = data;
                    value = binaryValue;
                    break;
                }
                case 2: {
                    final FlippableSprite flippableSprite = new FlippableSprite();
                    flippableSprite.readState(this);
                    value = flippableSprite;
                    break;
                }
                case 4: {
                    // Three bytes per count plus four: a count of 2 reads 10 bytes.
                    final int size = this.readCompactShort() * 3 + 4;
                    final ResourceStream source = stream;
                    final byte[] bytes = new byte[size];
                    source.readBytes(bytes, 0, size);
                    value = bytes;
                    break;
                }
                case 5: {
                    final TextRenderer textRenderer = new TextRenderer();
                    // The glyph map's type is fixed by this case, while the font's type comes from
                    // the stream.
                    textRenderer.glyphMap = (LookupTable)this.readValue((byte)6, false, false);
                    textRenderer.font = (SpriteRenderer)this.readValue((byte)8, true, false);
                    textRenderer.style = stream.readByte();
                    // The font's vertex array is replaced by the glyph map's data; each glyph
                    // record is eight shorts, hence the shift by 3.
                    textRenderer.font.vertices = textRenderer.glyphMap.data;
                    final short[] vertices = textRenderer.font.vertices;
                    final int glyphCount = textRenderer.font.vertices.length >> 3;
                    final LookupTable glyphMap = textRenderer.glyphMap;
                    // table[2] stays zero until the index is built, so a map reached again through
                    // a back-reference is built only once.
                    if (glyphMap.table[2] == 0) {
                        // Build the character-to-glyph index table from the first and last glyph codes.
                        final int firstCode = vertices[7] & 0xFF;
                        final int lastCode = vertices[(glyphCount - 1 << 3) + 7] & 0xFF;
                        final short[] table = glyphMap.table;
                        for (int j = firstCode; j <= lastCode; ++j) {
                            table[3 + j - firstCode] = -1;
                        }
                        for (int k = 0; k < glyphCount; ++k) {
                            table[3 + (vertices[(k << 3) + 7] & 0xFF) - firstCode] = (short)k;
                        }
                        table[1] = (short)firstCode;
                        table[2] = (short)(lastCode - firstCode + 1);
                    }
                    value = textRenderer;
                    break;
                }
                case 6: {
                    final LookupTable lookupTable = new LookupTable();
                    // The data array is read without a type byte; the table's length comes from
                    // the stream, and only table[0] is filled here, since case 5 builds the rest.
                    lookupTable.data = (short[])this.readValue((byte)7, false, false);
                    lookupTable.table = new short[stream.readInt()];
                    lookupTable.table[0] = this.readCompactShort();
                    value = lookupTable;
                    break;
                }
                case 8: {
                    final SpriteRenderer spriteRenderer = new SpriteRenderer();
                    spriteRenderer.vertices = (short[])this.readValue((byte)7, false, false);
                    // The texture's type byte is read from the stream, so 235 never serves as its
                    // type.
                    spriteRenderer.texture = (Sprite)this.readValue((byte)235, true, false);
                    value = spriteRenderer;
                    break;
                }
                case 9: {
                    final MapValue mapValue = new MapValue();
                    mapValue.readFrom(this);
                    value = mapValue;
                    break;
                }
                case 10: {
                    value = new Integer(stream.readInt());
                    break;
                }
                case 11: {
                    final DataTable dataTable = new DataTable();
                    dataTable.count = stream.readInt();
                    final int count = dataTable.count;
                    final byte[] bytes = new byte[count * 4];
                    stream.readBytes(bytes, 0, count * 4);
                    final int[] values = new int[count];
                    int pos = 0;
                    int index = 0;
                    // Values are assembled big-endian from four bytes each, so 00 00 01 02 gives
                    // 258; the first byte stays signed and sets the sign.
                    final int end = count << 2;
                    while (pos < end) {
                        values[index] = (bytes[pos++] << 24 | (bytes[pos++] & 0xFF) << 16 | (bytes[pos++] & 0xFF) << 8 | (bytes[pos++] & 0xFF));
                        ++index;
                    }
                    dataTable.values = values;
                    value = dataTable;
                    break;
                }
                case 12: {
                    final SaveSlot saveSlot = new SaveSlot();
                    String name = null;
                    // A format code becomes a MIME type name, and any unmapped code gives
                    // Undefined; the payload length and its bytes follow.
                    switch (stream.readInt()) {
                        case 10: {
                            name = "audio/amr";
                            break;
                        }
                        case 3: {
                            name = "audio/vnd.qcelp";
                            break;
                        }
                        case 4: {
                            name = "audio/aac";
                            break;
                        }
                        case 5: {
                            name = "audio/x-tone-seq";
                            break;
                        }
                        case 6: {
                            name = "application/x-smaf";
                            break;
                        }
                        case 7: {
                            name = "text/x-imelody";
                            break;
                        }
                        case 0: {
                            name = "audio/x-wav";
                            break;
                        }
                        case 1: {
                            name = "audio/midi";
                            break;
                        }
                        case 8: {
                            name = "audio/mpeg";
                            break;
                        }
                        case 2:
                        case 9:
                        case 11:
                        case 12:
                        default: {
                            name = "Undefined";
                            break;
                        }
                    }
                    final int size = stream.readInt();
                    final ResourceStream source = stream;
                    final byte[] bytes = new byte[size];
                    source.readBytes(bytes, 0, size);
                    saveSlot.data = bytes;
                    saveSlot.name = name;
                    value = saveSlot;
                    break;
                }
                case 13: {
                    final Container2 container2 = new Container2();
                    container2.readState(this);
                    value = container2;
                    break;
                }
                case 16: {
                    // Case 16 reads count shorts, while case 7 reads eight shorts per count, the
                    // size of one glyph record.
                    value = this.readShorts(this.readCompactShort());
                    break;
                }
                case 7: {
                    value = this.readShorts(this.readCompactShort() << 3);
                    break;
                }
                // These negative codes come from the signed type byte and yield boxed primitives.
                case -4: {
                    value = new Short(this.readCompactShort());
                    break;
                }
                case -3: {
                    value = new Byte(stream.readByte());
                    break;
                }
                case -2: {
                    value = new Boolean(stream.readByte() != 0);
                    break;
                }
                case 15: {
                    final Animator2 animator2 = new Animator2();
                    animator2.readFrom(this);
                    value = animator2;
                    break;
                }
                case 20: {
                    final Animator animator = new Animator();
                    animator.readState(this);
                    value = animator;
                    break;
                }
                case 14: {
                    final Group group = new Group();
                    group.readFrom(this);
                    value = group;
                    break;
                }
                case 18: {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.readState(this);
                    value = menuItem;
                    break;
                }
                case 22: {
                    final Dialog dialog = new Dialog();
                    dialog.readState(this);
                    value = dialog;
                    break;
                }
                case 17: {
                    final TintedSprite tintedSprite = new TintedSprite();
                    tintedSprite.readState(this);
                    value = tintedSprite;
                    break;
                }
                case 21: {
                    final RangeListenerSet rangeListenerSet = new RangeListenerSet();
                    rangeListenerSet.readFrom(this);
                    value = rangeListenerSet;
                    break;
                }
                case 19: {
                    final SpriteObject spriteObject = new SpriteObject();
                    spriteObject.readState(this);
                    value = spriteObject;
                    break;
                }
                case 23: {
                    final Container container = new Container();
                    container.readState(this);
                    value = container;
                    break;
                }
            }
            // Stored only after the contents are decoded, so a back-reference to an object still
            // being built finds null.
            refs[objectCount] = value;
            return value;
        }
        if (code == 1) {
            return null;
        }
        // Codes above 1 refer to values already read, first those of the child readers, then this reader's own.
        short ref = (short)(code - 2);
        for (int i = 0; i < this.childCount; ++i) {
            final ValueReader valueReader = this.children[i];
            if (valueReader != null) {
                if (ref < valueReader.valueCount) {
                    return valueReader.values[ref];
                }
                ref -= valueReader.valueCount;
            }
        }
        if (ref < this.refCount) {
            return this.refs[ref];
        }
        return null;
    }

    public final boolean isDone() {
        // Becomes true only when load reaches state 6; a set flag byte (state 2) never gets there.
        return this.state == 6;
    }

    public final Object valueAt(final int index) {
        // Index -1 returns values in turn from nextPending, which load resets to 0; any other
        // index is read directly.
        return this.values[(index == -1) ? this.nextPending++ : index];
    }
}
