/**
 * Pairs an int array, null until set, with a separate count.
 */
public final class DataTable {

    public int[] values = null;
    public int count;
}
