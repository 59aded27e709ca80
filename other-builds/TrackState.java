/**
 * Holds byte-string slots, as single references and three four-element arrays, all starting null.
 * count, lastIndex and index start at -1 instead of 0.
 */
public final class TrackState {
	public ByteString current;
	public int count, lastIndex, index;
	public boolean flagged, locked;

	public ByteString[] stack, items;
	public ByteString top;

	public ByteString[] cache = new ByteString[4];
	public ByteString head, tail;

	public TrackState() {
		items = new ByteString[4];
		stack = new ByteString[4];
		count = -1;
		lastIndex = -1;
		index = -1;

		for (int i = 0; i < cache.length; ++i) {
			cache[i] = null;
		}
		for (int i = 0; i < items.length; ++i) {
			items[i] = null;
		}
		for (int i = 0; i < stack.length; ++i) {
			stack[i] = null;
		}
	}
}
