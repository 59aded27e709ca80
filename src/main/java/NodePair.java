/**
 * Pairs a FlippableSprite with a BinaryValue, with no behaviour of its own.
 */
public final class NodePair {
	public FlippableSprite primary;
	public BinaryValue secondary;
}
