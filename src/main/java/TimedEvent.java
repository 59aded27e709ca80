/**
 * A component that adds itself to the shared screen's bgm group and holds three Step bars. onTick
 * adds delta to elapsed while level is nonzero.
 */
public final class TimedEvent extends Component {

	public Step[] bars;
	public int[] counters;
	public int level;
	public int elapsed;
	public boolean triggered;
	public boolean finished;
	public int counter;

	public TimedEvent() {
		this.counters = new int[2];
		level = 0;
		this.bars = new Step[3];
		this.reset();

		// The bars are built in the order 0, 2, 1, and each gets a new values array.
		int[] values = new int[3];
		values[0] = 8;
		values[1] = 8;
		values[2] = 7;
		this.bars[0] = new Step(values, 3);
		values = new int[3];
		values[0] = 14;
		values[1] = 14;
		values[2] = 7;
		this.bars[2] = new Step(values, 3);
		values = new int[3];
		values[0] = 8;
		values[1] = 8;
		values[2] = 8;
		this.bars[1] = new Step(values, 3);
		TrickState.shared.screen.bgm.addChild(this);

	}

	/**
	 * Leaves elapsed, triggered and level unchanged, so a reset does not re-arm the timed trigger.
	 */
	public final void reset() {
		for(int i = 0; i < 2; ++i) {
			this.counters[i] = 0;
		}

		this.finished = false;
		this.counter = 0;
	}

	public final void onTick(int tick, int delta) {
		if(level != 0) {
			this.elapsed += delta;
		}
		GameStateManager gameStateManager;

		// At level 16, once 3000 has built up in elapsed, keys 9, 11, 12, 13 and 15 are unmapped
		// if the manager is initialized, and every bar is zeroed and enabled. While triggered
		// stays true, this does not run again.
		if(!this.triggered && level == 16 && this.elapsed >= 3000) {
			this.triggered = true;
			gameStateManager = (GameStateManager) TrickState.shared.screen;
			if(gameStateManager.initialized) {
				gameStateManager.mapKey(9, 0);
				gameStateManager.mapKey(11, 0);
				gameStateManager.mapKey(12, 0);
				gameStateManager.mapKey(13, 0);
				gameStateManager.mapKey(15, 0);
				gameStateManager.initialized = false;
			}

			for(int i = 0; i < 3; ++i) {
				Step bar = this.bars[i];
				bar.value = 0;
				bar.enabled = true;
			}
		}
	}
}
