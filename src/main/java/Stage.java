public final class Stage extends MenuScreen {
	public RangeListenerSet target;
	public int elapsed;
	public boolean finished;
	public Stage(GameStateManager manager, byte kind, int id) {
		super(manager, kind, id);
	}
	public final void refresh() {
		super.refresh();
		// The target is registered with bgm but starts inactive, and unload removes it again.
		target = (RangeListenerSet)SlotManager.get(3);
		TrickState.shared.screen.bgm.add(target);
		target.active = false;
	}
	/**
	 * elapsed adds up each delta. GameFlow.next is called once onTick has fired or 9334 ms have
	 * accumulated.
	 */
	public final void onPointerDrag(int time, int delta) {
		super.onPointerDrag(time, delta);
		elapsed += delta;
		if(finished || elapsed >= 9334) GameFlow.next();

	}
	public final void onTick(int value) {
		finished = true;
	}
	public final void hide() {
		super.hide();
	}
	public final void unload() {
		TrickState.shared.screen.bgm.remove(target);
		super.unload();
	}
}
