/*
 * Reads and writes a byte stream split into numbered chunks. In mode 0 the first constructor opens
 * resource chunk 0 and reads two header ints, the first chunk size and the total size. read and
 * readByte then move chunk by chunk, opening the resource named from source and the next index
 * whenever chunkOffset reaches chunkLimit. With any nonzero mode, reads come from buffer at
 * bufferPos. The second constructor builds or loads a buffer whose first four bytes hold a
 * checksum; writes append to it, and close stores it with a fresh checksum when type is nonzero.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ChunkedStreamReader extends StreamBase
{
	/**
	 * In buffered mode recordIndex is the write high-water mark, so the four header bytes are
	 * excluded; in stream mode bufferPos holds the total size set by the constructor.
	 */
	public final int size()
	{
		if(mode != 0)
			return recordIndex - HEADER_SIZE();
		else
			return bufferPos;
	}

	private static int HEADER_SIZE()
	{
		return 4;
	}

	public final byte readByte()
	{
		if(mode != 0)
			return buffer[bufferPos++];
		if(chunkOffset >= chunkLimit)
		{
			closeStream();
			recordIndex++;
			openChunk(recordIndex);
		}
		try
		{
			int count;
			// Retries while read returns 0, stopping on one byte or on end of stream.
			do
				count = stream.read(buffer, 0, 1);
			while(count < 1 && count >= 0);
			if(count < 1)
				throw new IOException();
		}
		catch(Exception exception) { }
		chunkOffset++;
		return buffer[0];
	}

	/**
	 * readShort reads from the in-memory buffer in buffered mode and from the stream otherwise.
	 */
	public final short readShort()
	{
		if(mode == 0)
		{
			read(buffer, 0, 2);
			// Big-endian: bytes 0x01 and 0x02 give 258.
			return (short)(((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff));
		}
		short value = (short)(((buffer[bufferPos] & 0xff) << 8) + (buffer[bufferPos + 1] & 0xff));
		bufferPos += 2;
		return value;
	}

	public final int readInt()
	{
		if(mode != 0)
		{
			int value = (buffer[bufferPos] & 0xff) << 24 | (buffer[bufferPos + 1] & 0xff) << 16 | (buffer[bufferPos + 2] & 0xff) << 8 | buffer[bufferPos + 3] & 0xff;
			bufferPos += 4;
			return value;
		} else
		{
			read(buffer, 0, 4);
			return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
		}
	}

	public final int read(byte dest[], int offset, int length)
	{
		// Copies across chunk boundaries: asking for 10 bytes with 4 left in the chunk copies 4,
		// opens the next chunk, then copies 6. Each copy lands at offset + (length - remaining).
		int remaining = length;
		int end = offset + length;
		do
		{
			int available = chunkLimit - chunkOffset;
			if(available <= 0)
			{
				closeStream();
				recordIndex++;
				openChunk(recordIndex);
				available = chunkLimit;
			}
			int count = remaining;
			if(count >= available)
				count = available;
			try
			{
				int done = 0;
				do
				{
					done += stream.read(dest, end - remaining + done, count - done);
					if(done == count)
						break;
				} while(done >= 0);
				if(done != count)
					throw new IOException();
			}
			catch(Exception exception)
			{
				// On failure, returns the number of bytes completed in earlier passes.
				return length - remaining;
			}
			chunkOffset += count;
			remaining -= count;
		} while(remaining > 0);

		// The requested length is returned once every chunk has been read in full.
		return length;
	}

	public final void close()
	{
		if(type != 0)
		{
			// Checksums the bytes after the header, then writes the sum at position 0; bufferPos 4
			// stays within chunkSize, so the size is not changed.
			int sum = (int)Engine2.checksum(buffer, HEADER_SIZE(), chunkSize - HEADER_SIZE());
			bufferPos = 0;
			writeInt(sum);
			Engine2.accessRecord(source, buffer, chunkSize, true);
		}
		if(stream != null)
			closeStream();
		buffer = null;
		source = null;
	}

	public final void writeByte(byte value)
	{
		scratch[0] = value;
		append(scratch, 1);
	}

	public final void writeShort(short value)
	{
		scratch[0] = (byte)(value >> 8 & 0xff);
		scratch[1] = (byte)(value & 0xff);
		append(scratch, 2);
	}

	/**
	 * Tracks a high-water mark: writing an int at position 4 when chunkSize is 4 moves chunkSize
	 * and recordIndex to 8, so size() becomes 4.
	 */
	private int append(byte data[], int length)
	{
		System.arraycopy(data, 0, buffer, bufferPos, length);
		bufferPos += length;
		if(bufferPos > chunkSize)
		{
			chunkSize = bufferPos;
			recordIndex = bufferPos;
		}
		return length;
	}

	public final void writeInt(int value)
	{
		scratch[0] = (byte)(value >> 24 & 0xff);
		scratch[1] = (byte)(value >> 16 & 0xff);
		scratch[2] = (byte)(value >> 8 & 0xff);
		scratch[3] = (byte)(value & 0xff);
		append(scratch, 4);
	}

	public final void seek(int position)
	{
		int total = size();
		int chunk = chunkSize;
		int index;
		int offset;
		// Positions at or past the end clamp to the end of the last chunk: with chunk 4096 and
		// total 5000 that is index 1, offset 904.
		if(position >= total)
		{
			index = (total - 1) / chunk;
			offset = total - index * chunk;
		} else
		{
			index = position / chunk;
			offset = position % chunk;
		}
		// A different chunk or a backward move reopens the chunk from its start; otherwise only
		// the gap past chunkOffset is skipped.
		if(index != recordIndex || offset < chunkOffset)
		{
			recordIndex = index;
			closeStream();
			openChunk(recordIndex);
		} else
		{
			offset -= chunkOffset;
		}
		int skipped = 0;
		try
		{
			// Stops when skip returns 0, so chunkOffset counts only the bytes actually skipped.
			for(int step = -1; skipped < offset && step != 0; skipped += step)
				step = (int)stream.skip(offset - skipped);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		chunkOffset += skipped;
	}

	private void openChunk(int index)
	{
		if(chunkSize > 0)
		{
			// Every chunk is full size except the last: with total 5000 and chunk 4096, index 0
			// gets 4096 and index 1 gets 904.
			int lastIndex = bufferPos / chunkSize;
			int limit;
			if(index < lastIndex)
				limit = chunkSize;
			else
				limit = bufferPos - lastIndex * chunkSize;
			chunkLimit = limit;
		}
		chunkOffset = 0;
		String name = Engine2.asString(source.concat(new Bytes(index).data));
		// A missing resource leaves stream null.
		InputStream inputstream = System.out.getClass().getResourceAsStream(name);
		if(inputstream == null)
		{
			stream = null;
			return;
		} else
		{
			stream = inputstream;
			return;
		}
	}

	private void closeStream()
	{
		try
		{
			stream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		stream = null;
	}

	private void openSource(Bytes bytes, byte kind, int capacity, boolean create)
	{
		scratch = new byte[4];
		type = kind;
		recordIndex = -1;
		source = new Bytes(bytes);
		// Types 1 and 2 start an empty buffer of capacity plus 4 header bytes, with every position
		// just past the header. Type 0 loads the stored record, and ready reports whether its
		// checksum matches.
		switch(type)
		{
		case 1: // '\001'
		case 2: // '\002'
			int header = HEADER_SIZE();
			chunkLimit = capacity + header;
			buffer = new byte[chunkLimit];
			chunkSize = recordIndex = bufferPos = header;
			ready = true;
			return;

		case 0: // '\0'
			if(recordIndex < 0)
			{
				Bytes storeName = source;
				int recordSize = 0;
				RecordStore recordstore = null;
				try
				{
					recordstore = RecordStore.openRecordStore(Engine2.asString(storeName), true);
					int lastId = recordstore.getNextRecordID() - 1;
					recordSize = recordstore.getRecordSize(lastId);
				}
				catch(Throwable throwable) { }
				try
				{
					if(recordstore != null)
						recordstore.closeRecordStore();
				}
				catch(Throwable throwable1) { }
				recordIndex = recordSize;
			}
			int valid = 0;
			chunkLimit = recordIndex;
			buffer = new byte[chunkLimit];
			buffer = Engine2.accessRecord(source, null, 0, false);
			int length;
			if(buffer == null)
			{
				length = -1;
			} else
			{
				length = chunkLimit = recordIndex = chunkSize = buffer.length;
				bufferPos = HEADER_SIZE();
			}
			if(length == -1)
			{
				ready = false;
				return;
			}
			// the first four bytes hold a checksum of the rest of the record
			if(recordIndex > HEADER_SIZE())
			{
				int expected = (int)Engine2.checksum(buffer, HEADER_SIZE(), chunkSize - HEADER_SIZE());
				bufferPos = 0;
				int stored = readInt();
				bufferPos = HEADER_SIZE();
				valid = expected != stored ? 0 : 1;
			}
			ready = valid != 0;
			return;
		}
	}

	public ChunkedStreamReader(Bytes bytes, int mode)
	{
		this.mode = (byte)mode;
		buffer = new byte[4];
		source = new Bytes();
		Bytes target = source;
		// resource path: '/' + name + '.'
		Bytes prefix = Engine2.bytesOf((byte)47).concat(bytes.data);
		Bytes path = prefix.concat(Engine2.bytesOf((byte)46).data);
		target.set(path.data, 0, Engine2.textLength(path.data));
		openChunk(0);
		if(stream != null)
		{
			// The temporary 4096 limit keeps the two header reads inside chunk 0.
			bufferPos = 4096;
			chunkLimit = bufferPos;
			int firstChunk = readInt();
			int totalSize = readInt();
			chunkOffset += 8;
			// A zero first size, or one larger than the total, makes the whole stream a single
			// chunk: 0 with total 300 gives chunk size 300.
			if(firstChunk == 0 || totalSize < firstChunk)
				firstChunk = totalSize;
			chunkLimit = firstChunk;
			bufferPos = totalSize;
			chunkSize = firstChunk;
			seek(0);
		}
	}

	public ChunkedStreamReader(Bytes bytes, byte kind, int mode)
	{
		this.mode = (byte)mode;
		openSource(bytes, kind, 0x400, true);
	}

	public byte buffer[];
	public int bufferPos;
	public int chunkSize;
	public boolean ready;
	public InputStream stream;
	/**
	 * Serves as the chunk index in stream mode and as the high-water mark in buffered mode.
	 */
	public int recordIndex;
	public int chunkOffset;
	public int chunkLimit;
	public byte scratch[];
	public Bytes source;
	public byte type;
	public byte mode;
}
