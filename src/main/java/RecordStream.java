/*
 * Keeps one RecordStore record in memory behind a 4-byte big-endian checksum header. Mode 0 loads
 * the record through TrickState.readOrWriteRecord and sets valid when the stored header equals
 * TrickState.computeCrc over the bytes after it. Modes 1 and 2 start an empty buffer with position
 * and length at 4. The write methods append big-endian values at position and the read methods
 * consume them. For any nonzero mode, close must follow the last write: it fills in the header,
 * stores the buffer, then drops the buffer and name.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStream extends StreamBase {
   public byte mode;
   public boolean valid;
   public BinaryValue storeName;
   public byte[] buffer;
   public int length;
   public int capacity;
   public int position;
   public int used;
   public byte[] scratch = new byte[4];

   public final int write(byte[] data, int count) {
      // The buffer is never enlarged, so the caller must keep position + count within capacity;
      // arraycopy throws otherwise.
      System.arraycopy(data, 0, this.buffer, this.position, count);
      this.position += count;
      // Length is the highest position reached, so writing again after moving position back never
      // shortens the record.
      if(this.position > this.length) {
         this.used = this.length = this.position;
      }

      return count;
   }

   public final void writeShort(short value) {
      // Big-endian: the high byte goes first.
      this.scratch[0] = (byte)(255 & value >> 8);
      this.scratch[1] = (byte)(255 & value);
      this.write(this.scratch, 2);
   }

   public final void writeInt(int value) {
      byte[] bytes = this.scratch;
      // Big-endian, for example 0x12345678 is written as 12 34 56 78.
      bytes[0] = (byte)((value & -16777216) >> 24 & 255);
      bytes[1] = (byte)((value & 16711680) >> 16 & 255);
      bytes[2] = (byte)((value & '\uff00') >> 8 & 255);
      bytes[3] = (byte)(value & 255);
      this.write(bytes, 4);
   }

   public final byte readByte() {
      return this.buffer[this.position++];
   }

   public final short readShort() {
      // Masking each byte with 255 stops sign extension; for example bytes 01 FF give 0x01FF =
      // 511.
      short value = (short)(((this.buffer[this.position] & 255) << 8) + (this.buffer[this.position + 1] & 255));
      this.position += 2;
      return value;
   }

   public final int readInt() {
      // Reassembles four big-endian bytes, the reverse of writeInt.
      int value = ((this.buffer[this.position] & 255) << 8 | this.buffer[this.position + 1] & 255) << 16 | ((this.buffer[this.position + 2] & 255) << 8 | this.buffer[this.position + 3] & 255);
      this.position += 4;
      return value;
   }

   public final void close() {
      if(this.mode != 0) {
         byte[] data = this.buffer;
         // The checksum covers everything after the header, bytes 4 to length - 1.
         int count = this.length - 4;
         int checksum = (int)TrickState.computeCrc(data, 4, count);
         // Rewinding to 0 makes writeInt overwrite the header; length is unchanged because
         // position ends at 4.
         this.position = 0;
         this.writeInt(checksum);
         TrickState.readOrWriteRecord(this.storeName, this.buffer, this.length, true);
      }

      this.buffer = null;
      this.storeName = null;
   }

   public RecordStream(BinaryValue name, byte mode) {
      this(name, mode, 1024);
   }

   private RecordStream(BinaryValue name, byte mode, int size) {
      this(name, mode, size, true);
   }

   private RecordStream(BinaryValue name, byte mode, int size, boolean flag) {
      this.mode = mode;
      // A negative used value makes mode 0 probe the store for the record size.
      this.used = -1;
      this.storeName = new BinaryValue(name);
      switch(this.mode) {
      case 0:
         if(this.used < 0) {
            BinaryValue storeName = this.storeName;
            int recordSize = 0;
            RecordStore store = null;
            try {
               store = RecordStore.openRecordStore(TrickState.bytesToString(storeName), true);
               // Takes the size of the record whose ID is one below the next free ID. Any failure
               // leaves the size at 0.
               recordSize = store.getRecordSize(store.getNextRecordID() - 1);
            } catch (Throwable e) {}

            try {
               if(store != null) {
                  store.closeRecordStore();
               }
            } catch (Throwable e) {}

            this.used = recordSize;
         }

         this.capacity = this.used;
         this.buffer = new byte[this.capacity];
         this.buffer = TrickState.readOrWriteRecord(this.storeName, (byte[])null, 0, false);
         int readSize;
         // A null result means nothing was read, and the stream is marked invalid.
         if(this.buffer == null) {
            readSize = -1;
         } else {
            this.capacity = this.buffer.length;
            this.used = this.capacity;
            readSize = this.capacity;
            this.length = readSize;
            // Reads start after the header.
            this.position = 4;
         }

         if(readSize == -1) {
            this.valid = false;
            return;
         }

         boolean matches;
         // A record of 4 bytes or fewer has no payload and counts as invalid.
         if(this.used > 4) {
            // the first four bytes hold a checksum of the rest
            int checksum = (int)TrickState.computeCrc(this.buffer, 4, this.length - 4);
            this.position = 0;
            int stored = this.readInt();
            this.position = 4;
            matches = checksum == stored;
         } else {
            matches = false;
         }

         this.valid = matches;
         return;
      case 1:
      case 2:
         // Four extra bytes are reserved for the checksum header that close writes.
         this.capacity = size + 4;
         this.buffer = new byte[this.capacity];
         this.used = 4;
         this.position = 4;
         this.length = 4;
         this.valid = true;
         break;
      default:
         break;
      }

   }

}
