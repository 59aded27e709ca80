/*
 * Drives the game in a headless emulator through Phone and Moves: each test presses keys, waits
 * for a state number and its screen, then reads the game's own fields by reflection. Two-run tests
 * keep the first run in earlier and start the second on its record stores, so the save is read
 * back as on a real phone. The helpers read the progress record, the help page in view, the game
 * clock, the states run from the start queue and whether a clip is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The game's jobs as a player reaches them: the save, options, help, version, credits, more
 * games, pause, exit.
 */
public class JobsTest {
	/**
	 * Key codes handed to the Canvas by press.
	 */
	static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	/**
	 * JAD line forcing English so the on-screen texts match the expected strings.
	 */
	static final String EN = "Force-Locale: en";

	Phone phone;
	/**
	 * The first run of a two-run test; its records feed the second start.
	 */
	Phone earlier;

	@After
	public void stop() throws Exception {
		// Both phones are stopped; stop does nothing for one that has already ended.
		for (Phone p : new Phone[] {earlier, phone}) {
			if (p != null) {
				p.stop();
			}
		}
	}

	@Test
	public void progressIsSavedOnLeavingAndTheGoalGoesOnAtTheNextStart() throws Exception {
		earlier = Phone.start(EN);
		Moves.toPlay(earlier);
		pickFirstGoal(earlier);
		Moves.toMainMenu(earlier);
		// The record only appears once the game is left through Exit.
		assertNull(saved(earlier));
		leave(earlier);
		assertNotNull(saved(earlier));

		// Second start on the first run's record stores.
		phone = Phone.start(earlier.records, EN);
		Moves.toPlay(phone);
		// Column 0 is the goal picked in the first run, so the restored progress is in use.
		assertEquals(0, progress("selectedColumn"));
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 18);
		assertTrue(phone.texts(), phone.texts().contains("[Give up]"));
		Moves.choose(phone, "Main menu");
		Moves.ready(phone, 11);
		phone.press(FIRE);
		Moves.ready(phone, 4);
		Moves.choose(phone, "Play");
		Moves.ready(phone, 9);
		// With progress restored, Play first asks whether to keep it; fire answers with the
		// focused choice.
		assertTrue(phone.texts(), phone.texts().contains("[Keep your][progress?]"));
		phone.press(FIRE);
		Moves.ready(phone, 0);
		assertEquals(0, progress("selectedColumn"));
	}

	@Test
	public void optionsSwitchMusicAndVibrationAndAreKeptInTheSave() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "Options");
		Moves.ready(phone, 12);

		// music: off, on (the menu music starts), off again (it stops)
		phone.press(RIGHT);
		phone.press(FIRE);
		// Keys are handled on the game's own thread, so each change is polled for; RIGHT then FIRE
		// picks Off and LEFT then FIRE picks On.
		phone.waitFor("music off", () -> progress("musicOn").equals(false));
		phone.press(LEFT);
		phone.press(FIRE);
		phone.waitFor("the music", () -> progress("musicOn").equals(true) && musicPlaying(phone));
		phone.press(RIGHT);
		phone.press(FIRE);
		phone.waitFor("music off", () -> progress("musicOn").equals(false));
		synchronized (phone.lock()) {
			assertFalse(musicPlaying(phone));
		}

		// vibration: off, on (a 200 ms buzz to feel it), off
		phone.press(DOWN);
		phone.press(RIGHT);
		phone.press(FIRE);
		phone.waitFor("vibration off", () -> vibration().equals(false));
		// Vibrate calls made before the switch are counted so only the new ones are compared
		// below.
		int buzzes = phone.vibrations.size();
		phone.press(LEFT);
		phone.press(FIRE);
		phone.waitFor("vibration on", () -> vibration().equals(true));
		assertEquals(Collections.singletonList(200), phone.vibrations.subList(buzzes, phone.vibrations.size()));
		phone.press(RIGHT);
		phone.press(FIRE);
		phone.waitFor("vibration off", () -> vibration().equals(false));

		// hints off
		phone.press(DOWN);
		phone.press(RIGHT);
		phone.press(FIRE);
		phone.waitFor("hints off", () -> progress("hintsOn").equals(false));
		// The option changes are not saved until the screen is left with the right soft key.
		assertNull(saved(phone));
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 4);
		phone.waitFor("the save", () -> saved(phone) != null);
		phone.stop();
		earlier = phone;

		phone = Phone.start(earlier.records, EN);
		// Answering yes sets music on again, so only vibration and hints are checked as read back
		// from the save.
		Moves.answerSound(phone, true);
		// Read under the game's lock so both values come from the same moment between ticks.
		synchronized (phone.lock()) {
			assertEquals(false, vibration());
			assertEquals(false, progress("hintsOn"));
		}
		Moves.ready(phone, 3);
		phone.press(FIRE);
		Moves.ready(phone, 0);
		// The start queue ran states 6, 1, 2, 3 and then 0; with hints off the hints page, state
		// 16, is skipped.
		assertEquals(Arrays.asList(6, 1, 2, 3, 0), visited());
	}

	@Test
	public void helpTurnsItsPagesWithLeftAndRight() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "Help");
		Moves.ready(phone, 13);
		// helpPage gives the index of the page aligned with the view, -1 for none and -2 for
		// several.
		assertEquals(0, helpPage());
		phone.press(RIGHT);
		phone.waitFor("page 2", () -> helpPage() == 1);
		phone.press(LEFT);
		phone.waitFor("page 1", () -> helpPage() == 0);
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 4);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		phone = Phone.start(EN);
		assertEquals("Skate version 1.32.66", about());
	}

	@Test
	public void aboutMarksAnotherVersionAsAnError() throws Exception {
		// A different MIDlet-Version line in the JAD makes the game add -Error to the version it
		// shows.
		phone = Phone.start(EN, "MIDlet-Version: 1.0.0");
		assertEquals("Skate version 1.32.66-Error", about());
	}

	@Test
	public void creditsRollAndEndTheGameByThemselves() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "Exit");
		Moves.ready(phone, 5);
		phone.press(FIRE);
		Moves.ready(phone, 15);
		// State 15 is the credits; the game ends there without any key, and the save is written on
		// the way.
		assertTrue(phone.texts(), phone.texts().startsWith("[Credits]"));
		assertFalse(phone.ended());
		phone.waitFor("the end", phone::ended);
		assertNotNull(saved(phone));
	}

	@Test
	public void exitFromTheMainMenuEndsTheGame() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "Exit");
		Moves.ready(phone, 5);
		assertTrue(phone.texts(), phone.texts().contains("[Exit][the game?]"));
		// The right soft key answers the exit question without ending the game, returning to the
		// main menu.
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 4);
		assertFalse(phone.ended());
		leave(phone);
		// A plain exit hands nothing to platformRequest.
		assertTrue(phone.requests.isEmpty());
	}

	@Test
	public void moreGamesHandsTheAddressToThePhoneAndEndsTheGame() throws Exception {
		// These JAD properties add the more-games item, state 23; the address reaches requests
		// through the message listener in Phone.
		phone = Phone.start(EN, "MoreGames_Impl: wap", "MoreGames_WAP_URI: http://127.0.0.1/");
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "More games");
		Moves.ready(phone, 23);
		phone.press(FIRE);
		phone.waitFor("the end", phone::ended);
		phone.waitFor("the request", () -> !phone.requests.isEmpty());
		assertEquals(Collections.singletonList("http://127.0.0.1/"), phone.requests);
		assertNotNull(saved(phone));
	}

	@Test
	public void noMoreGamesWithoutTheJadProperties() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		// Without those properties the list has no more-games item; the strings also include the
		// title and soft key labels.
		assertEquals("[SKATE][Play][Options][Help][About][Exit][Select][Exit]", phone.texts());
	}

	@Test
	public void pauseStopsTheClockAndTheMusicAndStartAppGoesOn() throws Exception {
		phone = Phone.start(EN);
		Moves.toPlay(phone);
		phone.waitFor("the music", () -> musicPlaying(phone));
		phone.pause();
		// Waits for the MIDlet's own paused flag, set by its pauseApp.
		phone.waitFor("the pause", () -> (Boolean) phone.get("TrickState.midlet.paused"));
		long stopped;
		// Clock and music are read under the lock so both come from the same tick.
		synchronized (phone.lock()) {
			stopped = gameTime();
			assertFalse(musicPlaying(phone));
		}
		Thread.sleep(1000);
		assertEquals(stopped, gameTime());
		phone.resume();
		phone.waitFor("the clock", () -> gameTime() > stopped);
		// The clock picks up near where it stopped, so the paused second is not counted.
		assertTrue("resumed at " + gameTime() + " after " + stopped, gameTime() - stopped < 500);
		assertEquals(false, phone.get("TrickState.midlet.paused"));
	}

	/** Main menu, Exit, Yes, and any key in the credits: the game saves and ends. */
	static void leave(Phone phone) throws Exception {
		// State 5 is the exit question and 15 the credits; fire there ends the game.
		Moves.choose(phone, "Exit");
		Moves.ready(phone, 5);
		phone.press(FIRE);
		Moves.ready(phone, 15);
		phone.press(FIRE);
		phone.waitFor("the end", phone::ended);
	}

	/** In play: OK on the goal hint, the first goal (Jump), Go. */
	static void pickFirstGoal(Phone phone) throws Exception {
		phone.waitFor("the goal hint", () -> phone.texts().contains("[Pick a goal, then ride to the end.]"));
		phone.press(FIRE);
		// Fire on the hint focuses the goal list, whose first item is Jump.
		phone.waitFor("the goals", () -> "Jump".equals(Moves.focused(phone)));
		phone.press(FIRE);
		phone.waitFor("the jump hint", () -> phone.texts().contains("[Press fire to jump.]"));
		phone.press(FIRE);
		phone.waitFor("the goal", () -> ((Number) phone.get("TrickState.shared.screen.progress.selectedColumn")).intValue() == 0);
	}

	/** The progress record, or null when there is none. */
	static byte[] saved(Phone phone) throws Exception {
		String[] names = phone.records.listRecordStores();
		// listRecordStores returns null when the phone has no stores at all.
		if (names == null || !Arrays.asList(names).contains("A.dat")) {
			return null;
		}
		RecordStore store = phone.records.openRecordStore("A.dat", false);
		try {
			// Record IDs are handed out in increasing order, so the ID just below getNextRecordID
			// is the newest record.
			return store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
		} finally {
			// Each open is paired with a close, as RMS counts opens per store.
			store.closeRecordStore();
		}
	}

	String about() throws Exception {
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "About");
		Moves.ready(phone, 14);
		String texts = phone.texts();
		// Takes the text between the bracket before "Skate version" and the next closing bracket.
		return texts.substring(texts.indexOf("[Skate version") + 1, texts.indexOf(']', texts.indexOf("[Skate version")));
	}

	Object progress(String field) {
		return phone.get("TrickState.shared.screen.progress." + field);
	}

	Object vibration() {
		return phone.get("TrickState.shared.vibration.enabled");
	}

	/** The help page in the view: the one whose left edge is at the view's left edge. */
	int helpPage() {
		synchronized (phone.lock()) {
			Object pages = phone.get("TrickState.shared.screen.renderer.currentItem");
			Object view = Phone.field(pages, "view");
			int scroll = ((Number) Phone.field(view, "scrollX")).intValue();
			Object[] items = (Object[]) Phone.field(pages, "items");
			int shown = -1;
			// Only the first count entries of items are checked.
			for (int i = 0; i < ((Number) Phone.field(pages, "count")).intValue(); i++) {
				if (((Number) Phone.field(items[i], "posX")).intValue() - scroll == 0) {
					// A second aligned page turns the result into -2, so a test sees the overlap
					// instead of one index.
					shown = shown == -1 ? i : -2;
				}
			}
			return shown;
		}
	}

	long gameTime() {
		return ((Number) phone.get("TrickState.midlet.gameTime")).longValue();
	}

	/** The states run so far from the start queue. */
	java.util.List<Integer> visited() {
		// scriptPos marks how far the queue has run; each byte is one state number.
		byte[] queue = (byte[]) phone.get("TrickState.shared.screen.commandQueue");
		int pos = ((Number) phone.get("TrickState.shared.screen.scriptPos")).intValue();
		java.util.List<Integer> states = new java.util.ArrayList<>();
		for (int i = 0; i < pos; i++) {
			states.add((int) queue[i]);
		}
		return states;
	}

	/** True while one of the game's clips plays (its MMAPI player is started). */
	static boolean musicPlaying(Phone phone) {
		// The cache may hold null entries; each other entry is taken to have an MMAPI player
		// field.
		for (Object clip : (java.util.Vector<?>) phone.get("TrickState.cache")) {
			if (clip != null && ((javax.microedition.media.Player) Phone.field(clip, "player")).getState()
					== javax.microedition.media.Player.STARTED) {
				return true;
			}
		}
		return false;
	}
}
