/*
 * Reads and writes big-endian ints, shorts and bytes through two backends: a byte buffer saved as
 * one record, whose first 4 bytes hold a checksum of the rest, or a sequence of numbered resource
 * files read as one continuous stream. mode picks the path: nonzero works directly on buffer at
 * bufPos, zero pulls bytes from the current resource stream and moves to the next file when one
 * runs out. The two-argument constructor opens the resources; the three-argument one loads or
 * creates the record buffer, and release writes the checksum and stores it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStreamBuffer extends StreamBase {

	public byte[] buffer;
	public ByteString name;
	public int pos;
	public int bufPos;
	public int blockSize;

	public byte[] scratch;
	public int bufLimit;
	public int consumed;
	public boolean ready;

	public InputStream stream;

	public byte kind;
	public byte mode;

	private static int headerSize()
	{
		return 4;
	}

	/**
	 * Kind 0 loads the saved record and sets ready only when the stored checksum matches the
	 * payload; kinds 1 and 2 make an empty buffer of bufSize payload bytes plus the header.
	 */
	private void initStream(ByteString name, byte kind, int bufSize, boolean write)
	{
		RecordStore store = null;
		String fileName;
		scratch = new byte[4];
		this.kind = kind;
		pos = -1;
		this.name = new ByteString(name);
		switch (this.kind)
		{
		case 0:
			if (pos < 0)
			{
				int res = 0;
				try
				{
					fileName = Skater.toText(this.name);
					store = RecordStore.openRecordStore(fileName, true);
					int res2 = store.getNextRecordID() - 1;
					// The size of the last record becomes the first guess for the buffer length;
					// any failure leaves it at 0.
					res = store.getRecordSize(res2);
				}
				catch (Throwable _ex) { }
				try
				{
					if (store != null)
					{
						store.closeRecordStore();
					}
				}
				catch (Throwable _ex) {}
				pos = res;
			}
			bufLimit = pos;
			buffer = new byte[bufLimit];
			buffer = Skater.accessRecord(this.name, null, 0, false);
			
			int length;
			if (buffer == null)
			{
				length = -1;
			}
			else
			{
				bufLimit = buffer.length;
				pos = bufLimit;
				length = bufLimit;
				blockSize = length;
				bufPos = headerSize();
			}
			if (length == -1)
			{
				ready = false;
				return;
			}
			ready = false;
			if (pos > headerSize())
			{
				// The checksum covers only the payload after the 4-byte header; bufPos is moved to
				// 0 to read the stored value and then back to the payload start.
				int hash0 = (int) Skater.checksum(buffer, headerSize(), blockSize - headerSize());
				bufPos = 0;
				int hash1 = readInt();
				bufPos = headerSize();
				if (hash0 == hash1)
				{
					ready = true;
				}
			}
			break;
		case 1:
		case 2:
			bufSize += headerSize();
			bufLimit = bufSize;
			buffer = new byte[bufLimit];
			// Writing starts after the header, which release fills in later.
			pos = headerSize();
			bufPos = pos;
			blockSize = pos;
			ready = true;
			break;
		}
	}

	public RecordStreamBuffer(ByteString name, int write)
	{
		mode = (byte) write;
		buffer = new byte[4];
		this.name = new ByteString();
	     this.name.appendString(Skater.getString((byte) 47).concat(name.data).concat(Skater.getString((byte) 46).data));
		openResource(0);
		if (stream != null)
		{
	         // With bufPos at bufLimit, the header ints are read from the stream, not from buffer.
	         bufLimit = 4096;
	         bufPos = bufLimit;
	         
	         int first_record = readInt();
	         int last_record = readInt();
	         consumed += 8;
	         // The first int is the length of each file and the second the total length; if the
	         // first is 0 or larger than the total, everything is taken to be in one file.
	         if (first_record == 0 || last_record < first_record)
	             first_record = last_record;
	         bufLimit = first_record;
	         bufPos = last_record;
	         blockSize = bufLimit;
			seek(0);
		}
	}

	public RecordStreamBuffer(ByteString name, byte kind, int write)
	{
		mode = (byte) write;
        initStream(name, kind, 1024, true);
	}

	public final byte readByte()
	{
		int res = 0;
		if (mode != 0)
		{
			res = buffer[bufPos++];
			return (byte)res;
		}
		else
		{
			// When the current file is used up, the next numbered resource is opened before
			// reading.
			if (consumed >= bufLimit)
			{
				closeStream();
				pos++;
				openResource(pos);
			}
			try
			{
				while (res <= 0)
				{
					res = stream.read(buffer, 0, 1);
					if (res < 0)
					{
						throw new IOException();
					}
				}
			}
			catch (Exception _e)
			{
			}
			consumed += 1;
		}
		return buffer[0];
	}

	private void closeStream()
	{
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		stream = null;
	}

	/**
	 * Copies len bytes across file boundaries: with 3 bytes left in the current file, a 10-byte
	 * read takes 3, opens the next file and takes 7. If the stream fails, it returns the count
	 * copied so far.
	 */
	public final int readFully(byte[] buf, int start, int len)
	{
		int res;
		int avail = len;
		int blockEnd = start + len;
		do
		{
			res = bufLimit - consumed;
			
			if (res <= 0)
			{
				closeStream();
				pos++;
				openResource(pos);
				res = bufLimit;
			}
			
			int toRead;
			toRead = Math.min(res, avail);

			int read = 0;
			try
			{
				do
				{
					int off = blockEnd - avail + read;
					int n = stream.read(buf, off, toRead - read);
					if (n < 0)
					{
						throw new IOException();
					}
					read += n;
				} while (read != toRead);
			}
			catch (Exception _e)
			{
				consumed += read;
				return len - avail + read;
			}
			consumed += toRead;
			avail -= toRead;
		} while (avail > 0);
		return len;
	}

	public final short readShort()
	{
		if (mode == 0)
		{
			readFully(buffer, 0, 2);
			return (short)(((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff));
		}
		byte first = buffer[bufPos];
		byte second = buffer[bufPos + 1];
		short res = (short)(((first & 0xff) << 8) + (second & 0xff));
		
		bufPos += 2;
		
		return res;
	}

	public final int readInt()
	{
		int res;
		if (mode != 0)
		{
			int idx = bufPos;
			byte a = buffer[idx];
			
			byte b = buffer[idx + 1];
			byte c = buffer[idx + 2];
			byte d = buffer[idx + 3];
			res = ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((c & 0xff) << 8) | (d & 0xff);
			bufPos += 4;
		}
		else
		{
			byte[] buf = buffer;
			
			readFully(buf, 0, 4);
			
			res = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		}
		return res;
	}

	/**
	 * Copies at bufPos and raises blockSize and pos as a high-water mark, so release checksums and
	 * stores only the written length. The buffer does not grow, so callers must stay within the
	 * capacity set in initStream.
	 */
	private int writeBytes(byte[] buf, int len)
	{
		System.arraycopy(buf, 0, buffer, bufPos, len);
		bufPos += len;
		if (bufPos > blockSize)
		{
			blockSize = bufPos;
			pos = bufPos;
		}
		return len;
	}

	private void openResource(int index)
	{
		int blockEnd = blockSize;
		if (blockEnd > 0)
		{
			// Every file before the last holds a full blockSize; the last holds the rest. With
			// blockSize 4096 and a total of 10000, files 0 and 1 get 4096 and file 2 gets 1808.
			int blockIndex = bufPos / blockEnd;
			blockEnd = index < blockIndex ? blockEnd : bufPos - blockIndex * blockEnd;
			bufLimit = blockEnd;
		}
		consumed = 0;
		String path = Skater.toText(name.concat(new ByteString(index).data));
		InputStream stream = System.out.getClass().getResourceAsStream(path);
		if (stream == null)
		{
			this.stream = null;
		}
		else
		{
			this.stream = stream;
		}
	}

	public final void writeByte(byte value)
	{
		scratch[0] = value;
		writeBytes(scratch, 1);
	}

	public final void writeShort(short value)
	{
		scratch[0] = (byte)((value >> 8) & 0xFF);
		scratch[1] = (byte)(value & 0xFF);
        writeBytes(scratch, 2);
	}

	public final void seek(int offset)
	{
		int limit = getPosition();
		int skipped = 0;
		
		int blockSize = this.blockSize;
		// Splits the offset into a file index and an offset within that file: with blockSize 4096,
		// offset 5000 becomes file 1 at 904. Offsets at or past the end clamp to the end of the
		// last file.
		int base = (limit - 1) / blockSize;
		
		if (offset >= limit)
		{
			offset = limit - (base * blockSize);
		}
		else
		{
			base = offset / blockSize;
			offset %= blockSize;
		}
		// Streams only move forward, so a different file or a backward move reopens the file;
		// otherwise it skips only the remaining distance.
		if ((base != pos) || (offset < consumed))
		{
			pos = base;
			closeStream();
			openResource(pos);
		}
		else
		{
			offset -= consumed;
		}
		int prevSkipped = -1;
		try
		{
			// Stops when skip returns 0, so a short file cannot loop forever.
			while ((skipped < offset) && (prevSkipped != 0))
			{
				prevSkipped = (int)stream.skip(offset - skipped);
				skipped += prevSkipped;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		consumed += skipped;
	}

	public final int getPosition()
	{
		// In buffer mode this is the number of payload bytes written, without the header.
		if (mode != 0)
	        return pos - headerSize();
	    else
	        return bufPos;
	}

	public final void release() {
		if (kind != 0) 
		{
			int headerSize = headerSize();
			int offset = headerSize;
			int length = blockSize - headerSize();
			
			int checksum = (int) Skater.checksum(buffer, offset, length);
			
			// The checksum goes into the 4 header bytes; writing there leaves blockSize unchanged
			// because bufPos stays below it.
			bufPos = 0;
			
			writeInt(checksum);
			
			Skater.accessRecord(name, buffer, blockSize, true);
		}
		if (stream != null)
		{
			closeStream();
		}
		buffer = null;
		name = null;
	}

	public final void writeInt(int value) {
		scratch[0] = (byte)((value >> 24) & 0xFF);
		scratch[1] = (byte)((value >> 16) & 0xFF);
		scratch[2] = (byte)((value >> 8) & 0xFF);
		scratch[3] = (byte)(value & 0xFF);
                
        writeBytes(scratch, 4);
	}

}
