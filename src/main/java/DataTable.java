public final class DataTable {

    public int[] data = null;
    public int length;
}
