/** What a player does on the phone's keys: the start, the pause menu, the main menu. */
final class Moves {
	static final int DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static final String EN = "Force-Locale: en";

	private Moves() {
	}

	/** Waits until the screen for state is up and takes keys. */
	static void ready(Phone phone, int state) throws Exception {
		phone.waitFor("screen " + state, () -> {
			Object screen = phone.get("TrickState.shared.screen.renderer");
			return phone.state() == state && screen != null
					&& ((Number) Phone.field(screen, "kind")).intValue() == state
					&& Phone.field(screen, "bounds") != null;
		});
	}

	/** Answers the sound question; the save is read back here. */
	static void answerSound(Phone phone, boolean yes) throws Exception {
		ready(phone, 6);
		if (!yes) {
			phone.press(RIGHT);
		}
		phone.press(FIRE);
		phone.waitForState(1);
	}

	/** From the sound question (sound on) through the splashes, intro and hints page to play. */
	static void toPlay(Phone phone) throws Exception {
		toPlay(phone, true);
	}

	static void toPlay(Phone phone, boolean sound) throws Exception {
		answerSound(phone, sound);
		ready(phone, 3);
		phone.press(FIRE);
		phone.waitFor("the hints page or play", () -> phone.state() == 16 || phone.state() == 0);
		if (phone.state() == 16) {
			ready(phone, 16);
			phone.press(FIRE);
		}
		ready(phone, 0);
	}

	/** Waits in play until the ride is set up: the game then counts as one in progress. */
	static void rideSetUp(Phone phone) throws Exception {
		phone.waitFor("the ride", () -> Boolean.FALSE.equals(phone.get("TrickState.shared.screen.progress.running")));
	}

	/** From play through the pause menu to the main menu. */
	static void toMainMenu(Phone phone) throws Exception {
		phone.press(RIGHT_SOFT);
		ready(phone, 18);
		choose(phone, "Main menu");
		ready(phone, 11);
		phone.press(FIRE);
		ready(phone, 4);
	}

	/** Moves down the current list to the item labelled label and selects it. */
	static void choose(Phone phone, String label) throws Exception {
		for (int i = 0; i < 10 && !label.equals(focused(phone)); i++) {
			phone.press(DOWN);
		}
		if (!label.equals(focused(phone))) {
			throw new AssertionError("no item " + label + " in " + phone.texts());
		}
		phone.press(FIRE);
	}

	/** The label of the focused menu item, or null. */
	static String focused(Phone phone) {
		Object focus = phone.get("TrickState.shared.screen.focus");
		if (focus == null || !focus.getClass().getName().equals("MenuItem")) {
			return null;
		}
		Object label = Phone.field(focus, "firstChild");
		return label != null && label.getClass().getName().equals("Animator") ? Phone.text(Phone.field(label, "text")) : null;
	}
}
