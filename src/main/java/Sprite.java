/**
 * Base for drawable images, holding raw byte data and a short position.
 */
public abstract class Sprite {
	public byte[] data = null;
	public short posX;
	public short posY;
}
