/**
 * Maps an item type through table to a record index and reads shorts from a renderer's vertices in
 * eight-short records. table[1] is the first type, table[2] the entry count, and table[3] onward
 * the indices. 255 means no mapping, and the value is then 0.
 */
public final class LookupTable {

	public short[] table = null;

	public short[] data;

	public final int lookupValue(SpriteRenderer component, byte itemType, boolean persistent, boolean x, boolean y) {
		int value = 0;
		short[] values = component.vertices;
		int index = mapIndex(itemType);
		if ((itemType != -1) && (itemType != 10) && (index != 255)) {
			int ofs = index << 3;
			if (x && y) {
				value = values[(ofs + 2)];
			}
			else {
				value = values[(ofs + 6)];
			}

			if (!persistent) {
				value = (value+values[(ofs + 4)]);
			}
		}

		return value;
	}

	public final int mapIndex(byte itemType) {
		short index = (short)((itemType&0xFF)-(this.table[1]&0xFF));
		if ((index >= 0) && (index < (this.table[2]&0xFF)))  {
			return (this.table[3 + index]&0xFF);
		}

		return 255;
	}
}
