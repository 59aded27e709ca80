import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Runs as a player plays them, on the keys only: the first row of goals to the result screen, a
 * balanced manual, and the pause menu in a run. The popups of a run: 0 the row's hint, 1 the goal
 * list, 3 the goal's hint (Go), 6 goal done, 7 row done.
 */
public class PlayTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static final String BOARD = "TrickState.shared.screen.progress.";
	static final String RIDER = BOARD + "engine.";
	static final String SCREEN = "TrickState.shared.screen.renderer.";
	static final int KICKFLIP = 6, GRIND = 2;

	Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/**
	 * Each goal of row 0 (jump, air trick, score 10, grind) is ridden the same way: a kickflip,
	 * then a grind along the rail. TrickState's rules: an air trick earns 10, a grind 5 * (500 +
	 * its ms) / 1000, two different tricks make a streak of 2, and the streak times the points is
	 * banked (1000 - 100 * streak ms after the grind) into the score the HUD shows.
	 */
	@Test
	public void theFirstRowIsPlayedToTheResultScreenAndEveryRunBanksItsTricks() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		popup(0);
		int total = 0;
		for (int goal = 0; goal < 4; goal++) {
			phone.waitFor("the goal list", () -> popupKind() == 1);
			assertEquals("the next goal is offered", goal, Phone.field(Phone.field(popupHandler(), "target"), "index"));
			popup(1);
			popup(3);
			assertEquals(goal, number(BOARD + "selectedColumn"));
			total += rideKickflipAndGrind(total);
			popup(6);
		}
		popup(7);
		Moves.ready(phone, 20);
		assertEquals(total, number(RIDER + "totalScore"));
		Object medal = Phone.field(Phone.field(phone.get(SCREEN + "currentItem"), "firstChild"), "firstChild");
		Object next = Phone.field(Phone.field(medal, "nextSibling"), "nextSibling");
		assertEquals("row 0 won", 1, Phone.field(medal, "frame2"));
		assertEquals("row 1 not", 0, Phone.field(next, "frame2"));
	}

	/** One run of the goal just picked; returns the points it banked. */
	int rideKickflipAndGrind(int before) throws Exception {
		waitForTheRun();
		phone.press(RIGHT); // roll off
		phone.press(RIGHT); // the faster stance
		phone.press(FIRE);
		phone.waitFor("the jump", () -> number(RIDER + "state") == 2);
		phone.press(FIRE);
		phone.waitFor("the kickflip", () -> number(RIDER + "phase") == KICKFLIP);
		phone.waitFor("the landing", () -> number(RIDER + "state") == 0);
		assertEquals(KICKFLIP, number(RIDER + "lastPhase"));
		assertEquals(10, number(RIDER + "pendingScore"));
		phone.waitFor("x 4", () -> number(RIDER + "targetPos") >= 4 * 65536);
		phone.press(FIRE); // onto the rail
		phone.waitFor("the grind", () -> number(RIDER + "phase") == GRIND);
		phone.waitFor("the drop off the rail", () -> number(RIDER + "lastPhase") == GRIND);
		int streak, points, grind;
		synchronized (phone.lock()) {
			streak = number(RIDER + "streak");
			points = number(RIDER + "pendingScore");
			grind = number(RIDER + "score") - (1000 - 100 * streak) - number(RIDER + "eventTime");
		}
		assertEquals(2, streak);
		assertEquals("grind of " + grind + " ms", 10 + 5 * (500 + grind) / 1000, points);
		phone.waitFor("the bank", () -> number(RIDER + "streak") == 0);
		assertEquals(before + streak * points, number(RIDER + "totalBonus"));
		String banked = streak + " x " + streak * points, score = String.valueOf(before + streak * points);
		phone.waitFor("'" + banked + "' on the HUD", () -> banked.equals(label("moneyLabel")));
		phone.waitFor("the score " + score + " on the HUD", () -> score.equals(label("levelLabel")));
		return streak * points;
	}

	String label(String name) {
		return Phone.text(Phone.field(phone.get(SCREEN + name), "text"));
	}

	/**
	 * A manual (right in the faster stance) has a balance window of 1600 ms, open to a tap in its
	 * second half; a tap the way the arrow shows starts a shorter one, so the manual outlasts the
	 * first. Left ends it and credits 5 * (500 + its ms) / 1000.
	 */
	@Test
	public void aManualLastsWhileTheTapsFollowTheArrowAndLeftCreditsIt() throws Exception {
		toFirstGoal();
		phone.press(RIGHT);
		phone.press(RIGHT);
		phone.press(RIGHT);
		phone.waitFor("the manual", () -> number(RIDER + "phase") == 1);
		phone.waitFor("the balance window", () -> number(RIDER + "windowEnd") <= number(RIDER + "windowSize"));
		phone.press(number(RIDER + "direction") == -1 ? UP : DOWN);
		phone.waitFor("1700 ms of manual", () -> number(RIDER + "elapsed") - number(RIDER + "eventTime") >= 1700);
		assertEquals(1, number(RIDER + "phase"));
		phone.press(LEFT);
		phone.waitFor("the manual's end", () -> number(RIDER + "lastPhase") == 1);
		int points, manual;
		synchronized (phone.lock()) {
			points = number(RIDER + "pendingScore");
			manual = number(RIDER + "score") - 900 - number(RIDER + "eventTime");
		}
		assertEquals("manual of " + manual + " ms", 5 * (500 + manual) / 1000, points);
	}

	/** The pause menu freezes the run; Continue goes on from the same spot, Main menu leaves it. */
	@Test
	public void thePauseMenuHoldsTheRunAndLeadsBackToIt() throws Exception {
		toFirstGoal();
		phone.press(RIGHT);
		phone.waitFor("x 2", () -> number(RIDER + "targetPos") >= 2 * 65536);
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 18);
		int at = number(RIDER + "targetPos");
		Thread.sleep(500);
		assertEquals(at, number(RIDER + "targetPos"));
		assertEquals("Continue", Moves.focused(phone));
		phone.press(FIRE);
		Moves.ready(phone, 0);
		phone.waitFor("the ride on", () -> number(RIDER + "targetPos") > at);
		assertTrue("went on from " + at, number(RIDER + "targetPos") < at + 65536);
		assertEquals(0, number(BOARD + "selectedColumn"));
		Moves.toMainMenu(phone);
	}

	/** From the start to the run of the first goal (Jump), ready for keys. */
	void toFirstGoal() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		popup(0);
		popup(1);
		popup(3);
		waitForTheRun();
	}

	/** The run starts once its popups are closed and its opening pause is over. */
	void waitForTheRun() throws Exception {
		phone.waitFor("the run", () -> popupHandler() == null && !(Boolean) phone.get(BOARD + "sceneGroup.halted"));
	}

	/** The open popup of the run, or null (also when play has gone to another screen). */
	Object popupHandler() {
		Object screen = phone.get("TrickState.shared.screen.renderer");
		return screen != null && screen.getClass().getName().equals("BattleScreen") ? Phone.field(screen, "activePhase") : null;
	}

	int popupKind() {
		Object handler = popupHandler();
		return handler == null ? -1 : (Integer) Phone.field(handler, "kind");
	}

	/** Waits for the run's popup of this kind and takes its offer with fire. */
	void popup(int kind) throws Exception {
		phone.waitFor("popup " + kind, () -> popupKind() == kind);
		phone.press(FIRE);
		phone.waitFor("popup " + kind + " closed", () -> popupKind() != kind);
	}

	int number(String path) {
		return ((Number) phone.get(path)).intValue();
	}
}
