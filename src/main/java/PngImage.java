import javax.microedition.lcdui.Image;

public class PngImage extends Sprite {
	public Image image;

	public static int writeChunk(ValueReader reader, int length, byte[] dst, int offset) {
		reader.stream.readBytes(dst, offset, length);
		return offset + length;
	}

	public final void buildImage(byte[] dst, byte[] palette) {
		int len = palette.length - 4;

		dst[33] = 0;
		dst[34] = 0;
		dst[35] = (byte)(len >>> 8);
		dst[36] = (byte)(len & 255);
		TrickState.writeChars("\u504C\u5445", dst, 37);
		System.arraycopy(palette, 0, dst, 41, palette.length);
		Image created = Image.createImage(dst, 0, dst.length);
		super.posX = (short)created.getWidth();
		super.posY = (short)created.getHeight();
		this.image = created;
	}

	// rebuilds the image file from the packed stream data
	public void readImage(ValueReader reader) {
		int chunkSize = reader.stream.readInt();
		int dataSize = chunkSize;
		short width = reader.readCompactShort();
		short height = reader.readCompactShort();
		boolean keepImageData = reader.stream.readByte() != 0;
		int pngLen = 33;
		int paletteSpace = width * 3;
		if(width > 0) {
			paletteSpace += 12;
			pngLen = 33 + paletteSpace;
		}

		if(height > 0) {
			pngLen += height + 12;
			dataSize = chunkSize - (height + 4);
		}

		byte[] png = new byte[pngLen + (4 + dataSize - 21 + 10 + 4)];
		int offset = writeChunk(reader, 17, png, TrickState.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", png, 0)) + paletteSpace;
		if(height > 0) {
			png[offset++] = 0;
			png[offset++] = 0;
			png[offset++] = (byte)(height >>> 8);
			png[offset++] = (byte)(height & 255);
			offset = writeChunk(reader, height + 4, png, TrickState.writeChars("\u7452\u4E53", png, offset));
		}

		offset = writeChunk(reader, 4, png, offset);
		offset = TrickState.writeChars("\u4944\u4154", png, offset);
		offset = writeChunk(reader, dataSize - 21, png, offset);
		TrickState.writeChars("\u0000\u0000\u4945\u4E44\uAE42", png, offset);
		byte[] palette = (byte[])reader.readValue((byte)4, false, false);
		this.buildImage(png, palette);

		if(!keepImageData) {
			png = null;
		}
		this.data = png;
	}
}
