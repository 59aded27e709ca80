/**
 * Builds a table of int offsets from a copy of the given data when constructed, and creates
 * ValueReader entries that refer back to this loader through a short index.
 */
public final class LevelLoader {
	public int[] offsets = null;
	public ResourceStream reader;
	public BinaryValue source;
	public LevelLoader(BinaryValue data) {
		this.source = new BinaryValue(data);
		this.loadTable();
	}
	public final ValueReader newEntry(int index) {
		ValueReader entry = new ValueReader();
		entry.section = this;
		entry.argIndex = (short)index;
		return entry;
	}
	public final void loadTable() {
		// The reader doubles as a loaded flag, so a second call reads nothing more.
		if(this.reader != null) return;
		this.reader = new ResourceStream(this.source);
		ValueReader header = new ValueReader();
		header.stream = this.reader;
		header.stream.readInt();
		header.stream.readInt();
		short count = header.readCompactShort();
		offsets = new int[count + 1];

		for(int index = 0; index < count; ++index) {
			int offset = header.stream.readInt();
			offsets[index] = offset;
		}
	}
}
