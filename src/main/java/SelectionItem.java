/**
 * onUpdate shows the Dialog in the selected item's second child only when the selection has
 * changed since the last call. lastIndex starts at -1, so the first valid selection is shown.
 */
public final class SelectionItem extends LevelScreen {

	public int lastIndex = -1;

	public SelectionItem(GameStateManager screenParent, byte levelCount, int code) {
		super(screenParent, levelCount, code);
	}

	public final void onUpdate() {
		Container container = (Container)this.currentItem;
		int selected = container.index;
		if(selected != this.lastIndex) {
			if(selected != -1) {
				((Dialog)container.getItem(selected).getChild(1)).show();
			}

			this.lastIndex = selected;
		}
	}

}
