public final class OptionsItem extends LevelScreen {

	public OptionsItem(GameStateManager screenParent, byte levelCount, int code) {
		super(screenParent, levelCount, code);
	}

	public final void refresh() {
		super.refresh();
		this.onUpdate();
	}

	public final void onUpdate() {
		Container container = (Container)this.container;
		if(levelType == 12) {
			((Container)container.getItem(0).getChild(1)).
					setSelected(Group.board.fullscreen?0:1, false);
			((Container)container.getItem(1).getChild(1)).
					setSelected(TrickState.getSettings().sound?0:1, false);
			((Container)container.getItem(2).getChild(1)).
					setSelected(Group.board.optionEnabled?0:1, false);
		}

	}

	public final boolean onEvent(Widget widget, int eventId, int value) {
		if(widget instanceof MenuItem) {
			Container2 item = (MenuItem)widget;
			if(value == 1) {
				if(item.layer == 21) {
					this.setLeftLabel((BinaryValue)Resources.getSlot(5));
				} else if(item.layer == 5) {
					this.setLeftLabel((BinaryValue)null);
				}
			}
		}

		return super.onEvent(widget, eventId, value);
	}

	public final void unload() {
		super.unload();
		if(Group.boardState != 7) {
			Group.board.paused = true;
		}

	}
}
