/**
 * A holder for a save's name, slot number and data; the slot starts at -1 and the data at null.
 */
public final class SaveSlot {

	public String name = new String();
	public int slot = -1;
	public byte[] data = null;

	public SaveSlot() {
	}

}
