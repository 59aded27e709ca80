/**
 * One key sequence of the cheat tracker (TimedEvent): the first length keys of values, of which
 * value have been matched so far. enabled stays set while the sequence can still match.
 */
public final class Step {

	public int[] values;
	public int length;
	public int value;
	public boolean enabled;

	public Step(int[] values, int length) {
		this.values = values;
		this.length = length;
		this.enabled = true;
	}
}
