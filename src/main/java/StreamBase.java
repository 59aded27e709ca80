/** Common base of the resource and record streams. */
public abstract class StreamBase {
}
