/*
 * Decodes a packed binary resource into a tree of nodes, each holding a table of decoded objects.
 * A root node built from a ByteString reads a header of section offsets, and nodes made by
 * createChild each decode one section. load takes the parent's shared stream, seeks to the node's
 * section and steps through a small state machine that reads the section's counts and then each
 * top-level object through readObject. readObject reads a compact-short tag that selects null, a
 * back-reference into objects already decoded in child nodes or in this node, or a new object
 * whose type code picks its constructor. The reference table lives only during load; afterwards
 * getObject hands out the decoded objects.
 */
import java.lang.Runtime;

public final class ObjectNode
{    public static final byte STATE_EMPTY = ( byte )0;
    public ObjectNode parent;
    /**
     * Position of this node's section in the parent's offsets table.
     */
    public short index;
    public ByteString source;
    public RecordStreamBuffer stream;
    /**
     * Section start positions read by readHeader; the array has one more slot than entries, and
     * that last slot stays 0.
     */
    public int[] offsets;
    public Object[] objects;
    public byte state;
    public final boolean isLoaded(){return state==6;}

    
    public final boolean readBoolean(){return stream.readByte()!=0;}
    public final byte readByte(){return stream.readByte();}
    /**
     * Uses the variable-length encoding of readCompactShort, not a fixed two-byte field.
     */
    public final short readShort(){return readCompactShort();}
    public final int readInt(){return stream.readInt();}

    /**
     * Runs its body only on the first call, because it returns as soon as stream is set, so the
     * shared stream and offsets are built once per root.
     */
    private void readHeader(){
        if(stream!=null)return;
        stream=new RecordStreamBuffer(source,0);
        // A bare node bound to the same stream lends its read helpers; the two leading ints are
        // read only to move past them.
        ObjectNode _header=new ObjectNode();
        _header.stream=stream;
        _header.readInt();
        _header.readInt();
        int length2=_header.readShort();
        offsets=new int[length2+1];
        for(int i=0;i<length2;++i){
            offsets[i]=_header.readInt();
        }
    }
    
    /**
     * Must be called on a node that has a parent, since it reads the parent's header and borrows
     * its stream; nested objects are decoded with this node's readObject while the stream is
     * borrowed.
     */
    public final void load(){
        
        ObjectNode parentNode=parent;
        parentNode.readHeader();
        RecordStreamBuffer stream=parentNode.stream;
        int objectCount=0;
        // Only state 1 seeks, so a node already past that state keeps reading from the stream's
        // current position.
        if(state==1)
        {
            stream.seek(parentNode.offsets[index]);
        }

        this.stream=stream;
        if(state ==1)
        {
            // A true flag leads to state 2, which none of the later steps handle, so such a node
            // returns with no objects read.
            state=readBoolean()?(byte)2:(byte)3;
        }
        
        if(state==3)
        {
            // The compacted keys are read only to move the stream past them; their values are
            // discarded.
            int compactedKeysCount=readInt();
            for(int i=0;i<compactedKeysCount;i++){
               readShort();
            }          
            // The object count goes both into the field used by parents' back-reference lookup and
            // into the local that bounds the loop below.
            objects=new Object[this.objectCount=objectCount=readInt()];
            refCount=readInt();
            references=new Object[refCount];
            // Reference slots and the object cursor both restart at 0, so back-reference numbers
            // count from the start of this section.
            readIndex=cellIndex=0;
            state=4;
        }
        if(state==4)
        {
            // The bound is the local count set in the state-3 step, so objects are read only when
            // that step ran in this same call.
            while(cellIndex<objectCount)
            {
                objects[cellIndex]=readObject((byte)0,true,true);
                cellIndex++;
            }
           // After loading, the references table is dropped and refIndex restarts, so
           // getObject(-1) walks objects from the first.
           refIndex=0;
           references=null;
            state=6;
        }
        // The stream stays owned by the parent; this node only held it while reading.
        this.stream=null;
        Runtime.getRuntime().gc();
    }
    
    
    
    /**
     * Tag 0 means a new object, 1 means null, and any larger tag n means back-reference number
     * n-2; the last parameter is not read here.
     */
    public final Object readObject( byte type, boolean notByteType, boolean idq)    {
        final short ref =readShort();
        Object result;
        short[] frames;
        if (ref ==0)
        {
            byte typeCode = type;
            if (notByteType) {
                // When the type code comes from the stream, the passed type is ignored.
                typeCode = readByte();
            }
            // The slot is reserved before any nested reads, so a container gets a lower reference
            // number than the objects read inside it.
            int slot = readIndex;
            readIndex = slot + 1;
            Object[] refs = references;
            Object res = null;
            switch (typeCode) {
                case -4:
                    res = new Short(readShort());
                    break;
                case -3:
                    res = new Byte(readByte());
                    break;
                case -2:
                    res = new Boolean(readBoolean());
                    break;
                case 1:
                    res = new ByteString();
                    ByteString byteString = (ByteString) res;
                    short length3 = (short) (readShort());
                    byteString.data = null;
                    byteString.data = (byte[]) readBytes(length3);
                    break;
                case 2:
                    res = new WrappedText(2);
                    ((WrappedText) res).load(this);
                    break;
                case 3:
                    res = new SpriteFrames(3);
                    ((SpriteFrames) res).readFrom(this);
                    break;
                case 4:
                    // Reads a count n, then n*3+4 raw bytes; for example a count of 2 reads 10
                    // bytes.
                    res = readBytes(readShort() * 3 + 4);
                    break;
                case 5:
                    TextLayout t = new TextLayout(1);
                    res = t;
                    // The fallback layout is read with fixed type 6; the font reads its own type
                    // code from the stream.
                    t.fallback = (TextLayout) readObject((byte) 6, false, false);
                    t.font = (SpriteFrames) readObject((byte) 8, true, false);
                    t.baseChar = readByte();

                    // The font's frame data and the fallback's advances become the same array, 8
                    // shorts per frame.
                    t.font.frameData = t.fallback.advances;
                    frames = t.font.frameData;
                    // Frame count is the array length divided by 8; the low byte of each frame's
                    // eighth short is its character code.
                    int length = t.font.frameData.length >> 3;
                    // build the character-to-frame lookup once
                    if (t.fallback.map[2] == 0) {
                        // Codes are taken from the first and last frames, so frames are expected
                        // in ascending code order; for codes 65 to 67 over three frames, map[3..5]
                        // become 0, 1, 2, map[1] is 65 and map[2] is 3, and codes with no frame
                        // stay -1.
                        int start=frames[7] & 0xFF;
                        int end=(frames[((length - 1)<< 3) + 7] & 0xFF);
                        short[] map=t.fallback.map;
                        for(int code=start;code<=end;++code)
                        {
                            map[3+code-start]= -1;
                        }
                        for(int frame=0;frame<length;frame++)
                        {
                            map[3+(frames[(frame<<3) + 7] & 0xFF)-start]=(short)frame;
                        }
                        map[1]=(short)start;
                        map[2]=(short)(1+end-start);
                    }
                    break;
                case 6:
                    res = new TextLayout(0);
                    TextLayout layout = ((TextLayout) res);
                    short[] advances = (short[]) readObject((byte) 7, false, false);
                    layout.advances = advances;
                    // The map's size comes from the stream and must reach 3 plus the code span for
                    // the lookup built in case 5.
                    layout.map = new short[(int) readInt()];
                    layout.map[0] = readShort();
                    break;
                case 7:
                    // A frame count read from the stream is multiplied by 8 to get the number of
                    // compact shorts.
                    res = readShortArray(readShort() << 3);
                    break;
                case 8:
                    res = new SpriteFrames(2);
                    ((SpriteFrames) res).readFrom(this);
                    break;
                case 9:
                    res = new SpriteFrames(1);
                    ((SpriteFrames) res).readFrom(this);
                    break;
                case 10:
                    res = new Integer(readInt());
                    break;
                case 11:
                    res = new IndexedBuffer();
                    IndexedBuffer buffer = (IndexedBuffer) res;
                    buffer.length = readInt();
                    int wordCount = buffer.length;
                    int[] words = new int[wordCount];
                    int wordIndex = 0;
                    byte[] bytes = new byte[(wordCount * 4)];
                    stream.readFully(bytes, 0, (wordCount * 4));
                    int pos = 0;
                    int byteCount = (wordCount << 2);
                    // big-endian 32-bit words
                    while (pos < byteCount) {
                        int second = pos + 1;
                        int third = second + 1;
                        // Assembles each word from four bytes, high byte first; bytes 00 00 01 02
                        // give 258.
                        int word = (((bytes[pos] << 24) | ((bytes[second] & 255) << 16)) | ((bytes[third] & 255) << 8)) | (bytes[third + 1] & 255);
                        pos = third + 2;
                        words[wordIndex] = word;
                        wordIndex++;
                    }
                    buffer.data = words;
                    break;
                case 12:
                    res = new MediaData(3);
                    MediaData mediaData = (MediaData) res;
                    String mimeType = "Undefined";
                    // The stream's code picks a MIME type; codes not listed and the listed
                    // undefined codes keep "Undefined".
                    switch (readInt()) {
                        case 0:
                            mimeType = "audio/x-wav";
                            break;
                        case 1:
                            mimeType = "audio/midi";
                            break;
                        case 2:
                            mimeType = "Undefined";
                            break;
                        case 3:
                            mimeType = "audio/vnd.qcelp";
                            break;
                        case 4:
                            mimeType = "audio/aac";
                            break;
                        case 5:
                            mimeType = "audio/x-tone-seq";
                            break;
                        case 6:
                            mimeType = "application/x-smaf";
                            break;
                        case 7:
                            mimeType = "text/x-imelody";
                            break;
                        case 8:
                            mimeType = "audio/mpeg";
                            break;
                        case 9:
                            mimeType = "Undefined";
                            break;
                        case 10:
                            mimeType = "audio/amr";
                            break;
                        case 11:
                            mimeType = "Undefined";
                            break;
                        case 12:
                            mimeType = "Undefined";
                            break;
                    }
                    mediaData.holder = new MediaPlayerHolder();
                    mediaData.holder.mimeType = mimeType;
                    // The media bytes follow as an int length and that many raw bytes.
                    mediaData.holder.data = readBytes(readInt());
                    break;
                case 13:
                    res = new MenuWidget(2);
                    ((MenuWidget) res).load(this);
                    break;
                case 14:
                case 21:
                    // Type 14 gives mode 0 and type 21 mode 1; a nonzero mode reads the full
                    // state.
                    res = new Group(typeCode == 14 ? 0 : 1);
                    Group group = (Group) res;
                    if (group.mode != 0) {
                        group.readFullState(this);
                        break;
                    } else {
                        group.readState(this);
                        break;
                    }
                case 15:
                    res = new AnimationState(0);
                    AnimationState animationState = (AnimationState) res;
                    // Whether a short array of type 16 follows depends on the kind the constructed
                    // state reports.
                    if (animationState.kind != 1) {
                        animationState.readFrom(this);
                        animationState.shortBuffer = (short[]) readObject((byte) 16, false, false);
                        break;
                    } else {
                        animationState.readFrom(this);
                        break;
                    }
                case 16:
                    res = readShortArray(readShort());
                    break;
                case 17:
                    res = new MenuWidget(1);
                    ((MenuWidget) res).load(this);
                    break;
                case 18:
                    res = new WrappedText(0);
                    ((WrappedText) res).load(this);
                    break;
                case 19:
                    res = new WrappedText(3);
                    ((WrappedText) res).load(this);
                    break;
                case 20:
                    res = new WrappedText(1);
                    ((WrappedText) res).load(this);
                    break;
                case 22:
                    res = new MenuWidget(3);
                    ((MenuWidget) res).load(this);
                    break;
                case 23:
                    res = new MenuWidget(0);
                    ((MenuWidget) res).load(this);
                    break;
                default:
                    res = null;
                    break;
            }
            // Unknown type codes still use up a slot, storing null, so later reference numbers
            // stay aligned.
            refs[slot] = res;
            result = res;
        }
        else
        {
            if (ref == 1)
                result = null;
            else
            {
                // back-reference: first into the children's objects, then into own references
                short refNumber=(short)(ref- 2);
                // Child object tables come first in numbering, in child order, then this node's
                // own references; with child counts 5 and 3, tag 9 gives number 7, which skips the
                // first child and returns the second child's objects[2].
                int count=childCount;
                for (int childIndex = 0; childIndex < count; childIndex++)
                {
                    ObjectNode child = children[childIndex];
                    if (child != null)
                    {
                        if (refNumber < child.objectCount)
                            return child.objects[refNumber];
                        refNumber -= child.objectCount;
                    }
                }
                // A number beyond all tables yields null instead of failing.
                if (refNumber < refCount)
                    result = references[refNumber];
                else
                    result = null;
            }
        }
        return result;
    }

    /**
     * An index of -1 takes the next object in sequence through refIndex, which load resets to 0.
     */
    public final Object getObject(int index)
    {
        if(index==-1)
            index=refIndex++;
        return objects[index];
    }    
    
    
    // variable-length value: 7 bits per byte, low bit of each byte marks a following byte
    private short readCompactShort()
    {
        // The first byte is signed, so a leading 0xFE gives -1 with no continuation; bytes 0x03
        // 0x04 give 1 from the first and 2 shifted left 7 from the second, which is 257.
        int first = readByte();
        int value = first >> 1;
        if ((first & 1) != 0)
        {
            int second = readByte();
            // The second byte's upper seven bits fill value bits 7 to 13 and the low seven bits
            // already read are kept; a third byte fills bits 14 and up the same way.
            value = ((second << 6) & ~127) | (value & 127);
            if ((second & 1) != 0)
                value = ((readByte() << 13) & ~16383) | (value & 16383);
        }
        return (short)value;
    }
    
    
    /**
     * Reference-table bookkeeping used only while load runs.
     */
    public   int     refCount;
    public   int     refIndex;
    public   int     readIndex;
    public   int cellIndex;
    public Object[] references;
    /**
     * Children searched by readObject for back-references; entries may be null and are skipped,
     * and childCount sets how many are checked.
     */
    public  ObjectNode[] children;
    public int objectCount;
    public int childCount;

    /**
     * The child starts in state 0 with no stream; its section is found later through index and the
     * parent's offsets.
     */
    public final ObjectNode createChild(int childIndex)   {
        ObjectNode result=new ObjectNode();
        result.parent =    this;
        result.index =    (short)childIndex;
        return result;
    }
    
    /**
     * A loaded or empty node drops its objects; in any other state it is taken off the engine's
     * pending list and reset to 0 with its objects left in place.
     */
    public final void release()    {
        if((state==6)||state==0)
        {
            objects=null;
            state= (byte)0;
            return;
        }
        Game.engine.pendingNodes.removeElement(this);
        this.state=(byte)0;
    }
    
    /**
     * Reads exactly i raw bytes from the borrowed stream into a new array.
     */
    private byte[] readBytes(int i){
        RecordStreamBuffer stream=this.stream;
        byte[]bytes=new byte[i];
        stream.readFully(bytes,0,i);
        return bytes;
    }
    /**
     * Each element uses the compact encoding, so the byte length varies with the values.
     */
    public final short[] readShortArray(int length){
        final short [] result=new short[length];
        for(int i=0;i<length;i++)
            result[i]=readCompactShort();
        return result;

    }

    /**
     * Used for header reader nodes and children, which get their stream or parent set afterwards.
     */
    private ObjectNode()    {
        state = STATE_EMPTY;
    }
    /**
     * Reads the header at once, so the root's stream and offsets are ready before any child loads.
     */
    public ObjectNode(ByteString source)    {
        offsets = null;
        this.source =      new ByteString( source);
        readHeader();
    }


}
