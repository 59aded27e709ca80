/**
 * Pairs a ByteString path with a WrappedText effect and has no behavior.
 */
public final class EffectEntry {
	public ByteString path;
	public WrappedText effect;
}
