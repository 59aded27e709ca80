public final class IndexedBuffer {

    public int[] data = null;
    public int length;
}
