/**
 * Image that reuses the kept file data of another image with its own palette.
 */
public final class MapValue extends PngImage {

	public final void readFrom(ValueReader reader) {
		PngImage source = (PngImage)reader.readValue((byte)235, true, false);
		super.posX = source.posX;
		super.posY = source.posY;
		byte[] palette = (byte[])reader.readValue((byte)4, false, false);
		this.buildImage(source.data, palette);
		this.data = null;
	}
}
