/**
 * Holds three four-entry BinaryValue arrays (slots, backup and cache), several single BinaryValue
 * references, two flags and two indices. The constructor sets every array entry to null and both
 * indices to -1.
 */
public final class SlotTable {
	public BinaryValue[] slots;
	public boolean locked;
	public BinaryValue previous;
	public BinaryValue current;
	public boolean dirty;
	public BinaryValue pending;
	public BinaryValue[] cache = new BinaryValue[4];
	public int activeIndex;
	public BinaryValue[] backup;
	public BinaryValue last;
	public int lastIndex;
	public SlotTable() {
		slots = new BinaryValue[4];
		backup = new BinaryValue[4];
		activeIndex = -1;
		lastIndex = -1;
		for(int index = 0; index < cache.length; ++index)
			cache[index] = null;

		for(int index = 0; index < slots.length; ++index)
			slots[index] = null;

		for(int index = 0; index < backup.length; ++index)
			backup[index] = null;

	}
}
