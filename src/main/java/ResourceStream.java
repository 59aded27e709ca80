import java.io.IOException;
import java.io.InputStream;

/** Resource stream whose data is split over numbered resource files. */
public final class ResourceStream extends StreamBase {

	public InputStream stream;
	public int bufferEnd;
	public int totalLength;
	public BinaryValue path;
	public int blockSize;
	public int blockIndex;
	public byte[] scr = new byte[4];
	public int bufferPos;

	/**
		copies data from the stream buffer into the destination array with the given length.
		performs automatic switching to the next buffer if necessary.
	*/
	public final int readBytes(byte[] dst, int ofs, int len) {

		int remaining = len;
		int max = ofs + len;
		// When the current block is used up, the next numbered file is opened and its length taken
		// from bufferEnd. A failed read ends it and reports the bytes read before it.
		do {
			int blockLen = this.bufferEnd-this.bufferPos;
			if(blockLen<=0) {
				this.closeStream();
				this.blockIndex++;
				this.openBlock(this.blockIndex);
				blockLen=this.bufferEnd;
			}
			if(remaining<blockLen) {
				blockLen=remaining;
			}
			int dstOfs = max - remaining;
			// read the maximum number of bytes
			try{
				int result = 0;
				while(true) {
					// read may return fewer bytes than asked, so it loops until blockLen is
					// reached; end of stream ends the loop through the caught exception.
					result += this.stream.read( dst, dstOfs+result, blockLen-result );
					if(result==blockLen) {
						break;
					}
					if(result<0) {
						throw new IOException();
					}
				}
			} catch(Exception e) {
				return len - remaining;
			}

			// advance buffer and decrement remaining length
			this.bufferPos+=blockLen;
			remaining-=blockLen;
		} while(remaining> 0);
		return len;
	}

	/**
		moves the stream to the given position and switches the buffer if necessary.
	*/
	public final void seek(int position) {
		int sequence;
		// Positions past the end clamp to the end of the last block. With blockSize 4096 and
		// totalLength 10000, seek(5000) gives block 1, offset 904, and seek(12000) gives block 2,
		// offset 1808.
		if(position>=this.totalLength)  {
			sequence=(this.totalLength-1)/this.blockSize;
			position=this.totalLength-sequence*this.blockSize;
		} else {
			sequence=position/this.blockSize;
			position%=this.blockSize;
		}

		// verify the buffer
		if(sequence==this.blockIndex&&position>=this.bufferPos) {
			position-=this.bufferPos;
		} else {
			this.blockIndex=sequence;
			this.closeStream();
			this.openBlock(this.blockIndex);
		}

		// skip the maximum number of bytes
		int result = 0;
		int delta = -1;
		try{
			while(result<position && delta!=0) {
				delta = (int)this.stream.skip(position-result);
				result+=delta;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.bufferPos+=result;
	}

	private void closeStream() {
		try {
			this.stream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.stream=null;
	}

	private void openBlock(int index) {
		if(this.blockSize>0) {
			// The last block holds the remainder: 10000 / 4096 gives count 2, so block 2 has 1808
			// bytes. While blockSize is 0, bufferEnd is left unchanged.
			int count = this.totalLength / this.blockSize;
			this.bufferEnd=index<count?this.blockSize:this.totalLength-count*this.blockSize;
		}
		this.bufferPos=0;
		String filename = TrickState.bytesToString( this.path.concat( new BinaryValue(index).data ) );
		InputStream in = System.out.getClass().getResourceAsStream( filename );
		if( in == null ) {
			this.stream = null;
			return;
		}
		this.stream=in;
	}

	public final byte readByte() {
		if(this.bufferPos>=this.bufferEnd) {
			this.closeStream();
			this.blockIndex++;
			this.openBlock(this.blockIndex);
		}
		byte[] b = this.scr;
		try {
			while(true) {
				int result = this.stream.read( b, 0, 1 );
				if(result>=1) {
					break;
				}
				if(result<0) {
					throw new IOException();
				}
			}
		} catch(Exception e) {
		}
		++this.bufferPos;
		return b[0];
	}

	public final int readInt() {
		byte[] dst = this.scr;
		this.readBytes( dst, 0, 4 );
		// Big-endian.
		return ((int)dst[ 0]&255)<<24|((int)dst[ 1]&255)<<16|((int)dst[ 2]&255)<<8|(int)dst[ 3]&255;
	}

	public ResourceStream(BinaryValue required) {
		this.path = new BinaryValue();
		this.path.set( TrickState.wrapByte((byte)'/').append(required.data).append( TrickState.wrapByte((byte)'.').data ) );
		this.openBlock(0);

		if(this.stream != null) {
			// A temporary 4096-byte limit lets the two header ints be read from block 0. x is the
			// block size and y the total length. When x is 0 or larger than y, all data is one
			// block of y bytes.
			this.totalLength=0x1000;
			this.bufferEnd=this.totalLength;
			int x=this.readInt();
			int y=this.readInt();
			this.bufferPos+=2*4;
			if(x==0||y<x)
				x=y;
			this.bufferEnd=x;
			this.totalLength=y;
			this.blockSize=x;

			// bufferPos is past 0 here, so this reopens block 0. Positions therefore count from
			// the start of the file, header included.
			this.seek(0);
		}
	}

}
