/*
 * Wraps one JSR-135 Player built from in-memory bytes and a MIME type, with every player access
 * guarded by the shared GameCore lock.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MediaPlayerHolder {
    public Player player;
    public String mimeType;
    public byte[] data;

    public MediaPlayerHolder() {
        this.mimeType = new String();
        this.data = null;
    }

    /**
     * Removes this holder from the lock's registry and closes the player. Garbage collection is
     * requested only after the lock is released.
     */
    public final void release() {
        synchronized(GameCore.lock()) {
            GameCore.lock().registry.remove(this);
            if (this.player != null) { this.player.close(); }
            this.player = null;
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Returns 0, the same value as Player.CLOSED, when no player exists.
     */
    public final int getState() {
        int state = 0;
        synchronized(GameCore.lock()) {
            if (this.player != null) {
                state = this.player.getState();
            }
        }

        return state;
    }

    public final void restart() {
        synchronized(GameCore.lock()) {
            this.release();
            this.createPlayer();
        }
    }

    /**
     * Any failure is swallowed. If realize throws, the unrealized player stays assigned.
     */
    public final void createPlayer() {
        try {
            synchronized(GameCore.lock()) {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.mimeType);
                this.player.realize();
            }
        } catch (Throwable ignored) {
        }

    }
}
