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
    public final void onTick(final int n) {
        if (loop) {
            finished = true;
        }
    }

    @Override
    public final void onPointerDrag(final int n, final int amount) {
        // Drag amounts add up across calls. Reaching limit unloads the canvas, and so does any
        // drag after a tick when loop is set.
        position += amount;
        if (finished || position >= limit) {
            canvas.unload();
        }
    }

    @Override
    public final void loadItems() {
        super.loadItems();
        canvas.enable(27, true);
    }

    @Override
    public final void hide() {
        super.hide();
    }
}
