public final class SelectionItem extends LevelScreen {

	public int lastIndex = -1;

	public SelectionItem(GameStateManager screenParent, byte levelCount, int code) {
		super(screenParent, levelCount, code);
	}

	public final void onUpdate() {
		Container container = (Container)this.container;
		int selected = container.selectedIndex;
		if(selected != this.lastIndex) {
			if(selected != -1) {
				((Dialog)container.getItem(selected).getChild(1)).onUpdate();
			}

			this.lastIndex = selected;
		}
	}

}
