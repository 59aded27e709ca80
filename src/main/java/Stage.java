public final class Stage extends MenuScreen {
	public RangeListenerSet target;
	public int elapsed;
	public boolean finished;
	public Stage(GameStateManager manager, byte kind, int id) {
		super(manager, kind, id);
	}
	public final void refresh() {
		super.refresh();
		// The target is registered with bgm and set running (halted cleared); unload removes it again.
		target = (RangeListenerSet)items.valueAt(3);
		TrickState.shared.screen.bgm.addChild(target);
		target.halted = false;
	}
	/**
	 * elapsed adds up each delta. manager.runNextCommand is called once onKey has fired or 9334 ms
	 * have accumulated.
	 */
	public final void onTick(int time, int delta) {
		super.onTick(time, delta);
		elapsed += delta;
		if(finished || elapsed >= 9334) manager.runNextCommand();

	}
	public final void onKey(int value) {
		finished = true;
	}
	public final void hide() {
		super.hide();
	}
	public final void unload() {
		TrickState.shared.screen.bgm.removeChild(target);
		super.unload();
	}
}
