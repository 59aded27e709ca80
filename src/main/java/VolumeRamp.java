public final class VolumeRamp extends MenuScreen {
    public boolean finished;
    public boolean loop;
    public int limit;
    public int position;

    public VolumeRamp(final GameStateManager gameStateManager, final byte nm, final int n, final int limit, final boolean loop) {
        super(gameStateManager, nm, n);
        this.loop = loop;
        this.limit = limit;
    }

    @Override
    public final void onKey(final int n) {
        if (loop) {
            finished = true;
        }
    }

    @Override
    public final void onTick(final int n, final int amount) {
        // Frame deltas add up across calls. Reaching limit runs the next command, and so does any
        // frame after a key press when loop is set.
        position += amount;
        if (finished || position >= limit) {
            manager.runNextCommand();
        }
    }

    @Override
    public final void loadItems() {
        super.loadItems();
        manager.loadObject(27, true);
    }

    @Override
    public final void hide() {
        super.hide();
    }
}
