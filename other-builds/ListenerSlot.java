public final class ListenerSlot {

    public MediaPlayerHolder[] listeners;
    public int[] buffer;
    public int count;

    public static void setEnabled(boolean enabled) {
        Skater.getAudio().enabled = enabled;
        if (enabled) {
            Skater.getAudio().resume();
        }
    }

    public ListenerSlot() {
        listeners = new MediaPlayerHolder[1];
        buffer = new int[1];
    }

    public final void removeListener(MediaPlayerHolder holder) {
        synchronized (this) {
            for (int i = 0; i < 1; ++i) {
                if (listeners[0] == holder) {
                    listeners[0] = null;
                    break;
                }
            }
        }
    }
}
