/*
 * Drives the game through its start on a Phone harness and checks the states it passes through and
 * the speed it ends with. One test forces a locale and presses fire until state 0. The other moves
 * through the language list with the keys, reading the list's index through list() and index().
 * Each test keeps its phone in a field so stop() shuts it down after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The start as a player sees it: language, sound question, splashes, intro, hints, play. */
public class StartTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void forcedLocaleSkipsLanguageChoiceAndRunsSplashesAndIntroToPlay() throws Exception {
		phone = Phone.start("Force-Locale: auto-fr");
		List<Integer> seen = new ArrayList<>();
		// Gives up after 40 seconds, so a stuck start fails the assertion below instead of hanging
		// the test.
		long end = System.currentTimeMillis() + 40000;
		while (phone.state() != 0 && System.currentTimeMillis() < end) {
			int state = phone.state();
			// Records a state only when it changes, so the list holds the order of states with no
			// repeats.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
				seen.add(state);
			}
			// Fire moves past states 6, 3 and 16, which wait for a key.
			if (state == 6 || state == 3 || state == 16) {
				phone.press(FIRE);
			}
			Thread.sleep(100);
		}
		// Adds the final state, which is 0 unless the deadline ran out.
		seen.add(phone.state());
		assertEquals("[6, 1, 2, 3, 16, 0]", seen.toString());
		assertEquals(5, ((Number) phone.get("TrickState.shared.screen.progress.speed")).intValue());
	}

	/** Down steps once per press and repeats while held (first repeat after 500 ms, then every 150 ms). */
	@Test
	public void languageIsChosenFromTheListWithTheKeys() throws Exception {
		phone = Phone.start();
		phone.waitForState(22);
		phone.waitFor("the language list", () -> list() != null);
		int first = index();
		phone.press(DOWN);
		phone.waitFor("the next language", () -> index() == first + 1);
		phone.press(DOWN);
		phone.press(UP);
		assertEquals(first + 1, index());
		phone.hold(DOWN, 1000);
		assertEquals(first + 4, index());
		phone.press(UP);
		phone.press(UP);
		phone.press(UP);
		phone.press(FIRE);
		phone.waitForState(6);
		assertEquals(7, ((Number) phone.get("TrickState.shared.screen.progress.speed")).intValue());
	}

	Object list() {
		Object screen = phone.get("TrickState.shared.screen.renderer");
		return screen == null ? null : Phone.field(screen, "currentItem");
	}

	int index() {
		Object list = list();
		// Returns -2 while there is no list, so the waits above keep polling.
		return list == null ? -2 : (Integer) Phone.field(list, "index");
	}
}
