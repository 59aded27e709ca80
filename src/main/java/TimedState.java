public final class TimedState extends MenuScreen {
	public Container2 config;
	public Animator bar;
	public int offsetY;
	public int maxValue;
	public int stepSize;
	public int value;

	public TimedState(GameStateManager c, byte tf, int num) {
		super(c, tf, num);
	}

	public final void refresh() {
		super.refresh();
		ValueReader reader = this.manager.loadObject(35, true);
		this.bar=(Animator)reader.valueAt(4);
		this.config=(Container2)reader.valueAt(3);
		// The bar is rows*19 pixels high. If it overflows config.height, stepSize is the time units
		// per pixel; otherwise the bar is centred. For example, 10 rows give 190 against 130, so delta
		// is 60 and stepSize is 6000/60 = 100.
		int barSize = this.bar.rows * 19;
		int delta = barSize - this.config.height;
		// Starts at -2000, so the first 2000 time units do not scroll.
		this.value = -2000;
		this.maxValue = 6000;
		if( delta > 0 ) {
			this.stepSize = this.maxValue / delta;
		} else {
			this.offsetY = -delta / 2;
		}
		short[] size = TrickState.makePair(this.bar.width, (short)barSize);
		this.bar.setSize(size[ 0 ], size[ 1 ]);
		this.bar.setPosition(this.bar.posX, (short)this.offsetY);
	}

	public final void onTick(int X, int Y) {
		this.value+=Y;
		// Past 10000 the app finishes. The screen's dirty flag ensures the focused widget gets -116
		// only once.
		if(this.value>10000) {
			TrickState.getSlotManager().slots[0].playSound(null);
			Screen screen = TrickState.shared.screen;
			if(!screen.dirty) {
				Widget focused = screen.focus;
				if(focused != null) {
					focused.dispatchEvent(focused, -116, -1);
				}
				screen.dirty = true;
			}
			TrickState.game.exitApp();
			return;
		}
		if(this.stepSize>0&&this.value>0&&this.value<=this.maxValue) {
			this.offsetY-=Y;
			this.bar.setPosition(this.bar.posX, (short)(this.offsetY/this.stepSize));
		}
	}

	public final void onKey(int deltaTime) {
		// Any key press sets value to 10000, so the next frame tick exits.
		this.value=10000;
	}
}
