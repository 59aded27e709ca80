/**
 * An options screen that, for kind 12, sets three toggles to match music, vibration and hints.
 * Highlighting a MenuItem changes the left label by its layer. Unloading pauses progress unless
 * state2 is 7.
 */
public final class OptionsItem extends LevelScreen {

	public OptionsItem(GameStateManager screenParent, byte levelCount, int code) {
		super(screenParent, levelCount, code);
	}

	public final void refresh() {
		super.refresh();
		this.onUpdate();
	}

	public final void onUpdate() {
		Container container = (Container)this.currentItem;
		// In each toggle, choice 0 means on and choice 1 means off.
		if(kind == 12) {
			((Container)container.getItem(0).getChild(1)).
					select(this.manager.progress.musicOn?0:1, false);
			((Container)container.getItem(1).getChild(1)).
					select(TrickState.getVibrationHelper().enabled?0:1, false);
			((Container)container.getItem(2).getChild(1)).
					select(this.manager.progress.hintsOn?0:1, false);
		}

	}

	public final boolean handleEvent(Widget widget, int eventId, int value) {
		if(widget instanceof MenuItem) {
			Container2 item = (MenuItem)widget;
			// On value 1, layer 21 shows the label from slot 5 and layer 5 clears it; other layers
			// keep it. Every event still goes to super.
			if(value == 1) {
				if(item.layer == 21) {
					this.setLeftLabel((BinaryValue)this.items.valueAt(5));
				} else if(item.layer == 5) {
					this.setLeftLabel((BinaryValue)null);
				}
			}
		}

		return super.handleEvent(widget, eventId, value);
	}

	public final void unload() {
		super.unload();
		if(this.manager.state2 != 7) {
			this.manager.progress.paused = true;
		}

	}
}
