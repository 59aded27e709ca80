/*
 * Checks the three option flags through the options screen, reading and setting the game's fields
 * by reflection. Vibration off must send exactly one vibrate(0), the options rows must show the
 * flags as set, and sound off at the start must leave play silent. Dropping kept progress leads to
 * the hints page, state 16, unless hints are off, in which case play comes straight after.
 * toOptionsFromPause and dropProgress are the shared key sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The three option flags: music (GameBoard.musicOn, also set by the sound question),
 * vibration (VibrationHelper.enabled) and hints (GameBoard.hintsOn).
 */
public class OptionFlagsTest {
	static final int DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/** VibrationHelper.setEnabled(false) is meant to send vibrate(0) to stop a running vibration. */
	@Test
	public void switchingVibrationOffStopsTheVibrator() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		toOptionsFromPause();
		phone.press(DOWN);
		phone.press(RIGHT);
		// Counted before fire so only the calls made by this switch are compared.
		int before = phone.vibrations.size();
		phone.press(FIRE);
		phone.waitFor("vibration off", () -> phone.get("TrickState.shared.vibration.enabled").equals(false));
		assertEquals("Display.vibrate calls", Arrays.asList(0), phone.vibrations.subList(before, phone.vibrations.size()));
	}

	@Test
	public void optionsShowTheFlagsAsTheyAre() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone, false);
		synchronized (phone.lock()) {
			// Set under the lock so no tick runs halfway through the change.
			Phone.set(phone.get("TrickState.shared.vibration"), "enabled", false);
		}
		toOptionsFromPause();
		// Music Off from the sound answer, vibration Off as just set, hints still On.
		assertEquals(Arrays.asList(1, 1, 0), choices());
	}

	@Test
	public void withSoundOffPlayHasNoMusic() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone, false);
		Thread.sleep(1000);
		assertEquals(false, phone.get("TrickState.shared.screen.progress.musicOn"));
		assertEquals(5, ((int[]) phone.get("TrickState.shared.screen.sounds.ids"))[0]);
		assertFalse(JobsTest.musicPlaying(phone));
	}

	@Test
	public void notKeepingProgressShowsTheHintsPageBeforePlay() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		// A ride must be set up first, so that Play asks whether to keep progress.
		Moves.rideSetUp(phone);
		Moves.toMainMenu(phone);
		dropProgress();
		Moves.ready(phone, 16);
		phone.press(FIRE);
		Moves.ready(phone, 0);
	}

	@Test
	public void notKeepingProgressWithHintsOffGoesStraightToPlay() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		Moves.rideSetUp(phone);
		Moves.toMainMenu(phone);
		Moves.choose(phone, "Options");
		Moves.ready(phone, 12);
		// Two DOWNs reach the hints row, and RIGHT then FIRE sets it to Off.
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(RIGHT);
		phone.press(FIRE);
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 4);
		dropProgress();
		List<Integer> seen = new ArrayList<>();
		phone.waitFor("play", () -> {
			int state = phone.state();
			// Records each state change seen while polling, so any screen between the question and
			// play would show up.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
				seen.add(state);
			}
			return state == 0;
		});
		assertEquals(Arrays.asList(0), seen);
	}

	/** Main menu, Play, and No to "Keep your progress?" (offered once a ride was set up). */
	void dropProgress() throws Exception {
		Moves.choose(phone, "Play");
		Moves.ready(phone, 9);
		phone.press(RIGHT);
		// RIGHT moves focus from the first answer to No.
		assertEquals("No", Moves.focused(phone));
		phone.press(FIRE);
		phone.waitFor("the next screen", () -> phone.state() != 9);
	}

	void toOptionsFromPause() throws Exception {
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 18);
		Moves.choose(phone, "Options");
		Moves.ready(phone, 12);
	}

	/** The choice shown in each options row: 0 On, 1 Off (music, vibration, hints). */
	List<Integer> choices() {
		synchronized (phone.lock()) {
			Object[] rows = (Object[]) phone.get("TrickState.shared.screen.renderer.currentItem.items");
			Integer[] choices = new Integer[3];
			for (int i = 0; i < 3; i++) {
				// The second child of each row holds the selected choice's index.
				Object choice = Phone.field(rows[i], "firstChild");
				choice = Phone.field(choice, "nextSibling");
				choices[i] = (Integer) Phone.field(choice, "index");
			}
			return Arrays.asList(choices);
		}
	}
}
