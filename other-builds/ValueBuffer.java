/**
 * Holds six ints, zeroed by the constructor, plus two short offsets.
 */
public final class ValueBuffer {
    public int[] values = new int[6];
    public short offsetX;
    public short offsetY;

    public ValueBuffer() {
        for(int i = 0; i < this.values.length; ++i) {
            this.values[i] = 0;
        }

    }
}
