/*
 * Builds a fresh GameBoard and its TrickState before each test, then calls the rider's and board's
 * methods by hand and checks their public fields. ride and rideOnto lay out one lane of
 * MotionState areas and hand it to both the board and the rider. moveTo sets the rider's x, keeps
 * its height on the surface when not airborne, and lets updateTrack handle the move into the next
 * area. goal and item install a goal in cell 0, and trick opens a phase and credits it at chosen
 * elapsed times. Looping tests call board() again so each case starts from new state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a run rests on, called directly on the game's classes (no phone): trick windows,
 * moving from one track area to the next, scoring and goals. Positions are 16.16 fixed point
 * (U is one unit); a rider's targetPos is its x and targetTime its height.
 */
public class RulesTest {
	/**
	 * TOLERANCE is the height step the rolling tests probe: TOLERANCE - 1 up or down is followed,
	 * a full TOLERANCE up crashes and a full TOLERANCE down falls.
	 */
	static final int U = 65536, GROUND = 744, TOLERANCE = 2234;
	static final int ROLLING = 0, GRINDING = 1, AIR = 2, CRASHED = 3;
	/**
	 * Phase codes given to tryEnterPhase and read back from phase and lastPhase; codes 1 to 5
	 * score by duration and 6 to 8 score a flat 10, as tricksScoreByKind checks.
	 */
	static final int MANUAL = 1, GRIND = 2, KICKFLIP = 6, HEELFLIP = 7, SHOVE_IT = 8;

	GameBoard board;
	/**
	 * The board's own engine, so changes through rider and through board act on the same state.
	 */
	TrickState rider;

	@Before
	public void board() {
		// The static painter and shared context are replaced before the GameBoard is built, so no
		// state carries over from an earlier test.
		TrickState.painter = new ScreenPainter(new int[] {240, 320, 0});
		TrickState.shared = new SharedContext();
		new Screen();
		board = new GameBoard();
		rider = board.engine;
	}

	/**
	 * offsetX comes out as the length and getAbsoluteY as the end height, which the lane and ramp
	 * tests rely on.
	 */
	static MotionState area(int flags, int x, int y, int length, int height) {
		MotionState area = new MotionState();
		area.setState(flags, x, y, length, height, true, 0, -1);
		return area;
	}

	/** One lane of areas laid end to end from x 0, the rider rolling half a unit into the first. */
	void ride(MotionState... lane) {
		// The board gets the lane as its only shape row, and the rider gets the same array through
		// setTrack; selectTrack starts it at x U/2.
		board.shapes = new MotionState[][] {lane};
		board.offsets = new int[] {lane.length};
		board.count = 1;
		rider.selectTrack(0, U / 2);
		rider.setTrack(lane, lane.length);
		rider.endTurn(1);
	}

	/** Flat ground, then next (starting at x 2), then flat ground at next's end height. */
	void rideOnto(MotionState next) {
		// The last area starts at x 4 U, which fits because every caller passes a next of length 2
		// U; moving to 2 U + 100 crosses just past the first boundary.
		ride(area(2, 0, GROUND, 2 * U, 0), next, area(2, 4 * U, next.getAbsoluteY(), 2 * U, 0));
		moveTo(2 * U + 100);
	}

	void moveTo(int x) {
		rider.targetPos = x;
		// In the air, height is left as the caller set it.
		if (rider.state != AIR) {
			rider.targetTime = rider.currentSegment.predictPosition(x);
		}
		rider.updateTrack();
	}

	/** The goal the player picked: one group of items for this stage, in cell 0. */
	CommandGroup goal(boolean chained, InputState... items) {
		// Setting trigger to the board's state and row and column to 0 makes this the goal in
		// play; with chained true the items count only in order.
		CommandGroup goal = board.cells[0] = new CommandGroup();
		goal.items = items;
		goal.itemCount = items.length;
		goal.trigger = board.state;
		goal.required = chained;
		board.row = 0;
		board.selectedColumn = 0;
		return goal;
	}

	static InputState item(int capacity, int stateCode, int index) {
		InputState item = new InputState();
		item.capacity = capacity;
		item.stateCode = stateCode;
		item.index = index;
		return item;
	}

	/** Opens trick phase at elapsed time start and credits it at end (air tricks need state 2). */
	void trick(int phase, int start, int end) {
		rider.elapsed = start;
		rider.tryEnterPhase(phase);
		rider.elapsed = end;
		rider.finishSegment(rider.currentSegment, true);
	}

	// ---- trick windows

	@Test
	public void airTrickIsCreditedWhenItsWindowEnds() {
		// Each row holds a phase and its window in ms; opened at 1000, a kickflip is still open at
		// 1666 and credited at 1667.
		int[][] windows = {{KICKFLIP, 667}, {HEELFLIP, 583}, {SHOVE_IT, 500}};
		for (int[] w : windows) {
			board();
			rider.state = AIR;
			rider.elapsed = 1000;
			rider.tryEnterPhase(w[0]);
			rider.elapsed = 1000 + w[1] - 1;
			rider.checkTimeout();
			assertEquals("trick " + w[0] + " still open", w[0], rider.phase);
			rider.elapsed = 1000 + w[1];
			rider.checkTimeout();
			assertEquals(0, rider.phase);
			assertEquals(w[0], rider.lastPhase);
			assertEquals(10, rider.pendingScore);
		}
	}

	@Test
	public void balanceTapsAreTakenInTheSecondHalfOfTheWindowTwiceAsLongInSlowMotion() {
		ride(area(2, 0, GROUND, 10 * U, 0));
		// startTime 1000 ms back; the manual opens with a window of 1600 and isReady stays false
		// until windowEnd falls to 800, half of it.
		rider.startTime = (int) System.currentTimeMillis() - 1000;
		rider.tryEnterPhase(MANUAL);
		assertEquals(1600, rider.windowEnd);
		assertFalse(rider.isReady());
		rider.windowEnd = 801;
		assertFalse(rider.isReady());
		rider.windowEnd = 800;
		assertTrue(rider.isReady());

		board();
		ride(area(2, 0, GROUND, 10 * U, 0));
		// Slow motion doubles windowEnd to 3200 while windowSize keeps the 1600.
		board.slowMotion = true;
		rider.tryEnterPhase(MANUAL);
		assertEquals(3200, rider.windowEnd);
		assertEquals(1600, rider.windowSize);
	}

	@Test
	public void airTricksAskedForDuringATrickFollowItInOrderWithoutRepeats() {
		rider.state = AIR;
		// The first kickflip opens; the repeated asks are dropped, leaving attempts at 2, the
		// heelflip and shove-it waiting behind it.
		rider.tryEnterPhase(KICKFLIP);
		rider.tryEnterPhase(KICKFLIP);
		rider.tryEnterPhase(HEELFLIP);
		rider.tryEnterPhase(HEELFLIP);
		rider.tryEnterPhase(SHOVE_IT);
		assertEquals(KICKFLIP, rider.phase);
		assertEquals(2, rider.attempts);
		rider.finishSegment(null, true);
		assertEquals(HEELFLIP, rider.phase);
		rider.finishSegment(null, true);
		assertEquals(SHOVE_IT, rider.phase);
		// Each finish opens the next waiting trick: 3 air tricks at 10 each give 30, and three
		// kinds give a streak of 3.
		rider.finishSegment(null, true);
		assertEquals(0, rider.phase);
		assertEquals(30, rider.pendingScore);
		assertEquals(3, rider.streak);
	}

	// ---- from one area to the next

	@Test(timeout = 5000)
	public void findSegmentIndexGivesTheAreaHoldingX() {
		for (int count = 1; count <= 20; count++) {
			MotionState[] lane = new MotionState[count];
			int x = 0;
			for (int i = 0; i < count; i++) {
				// Lengths cycle 1, 2, 3 units; each area is probed just inside its start, at its
				// middle and just before its end, and x outside the lane gives -1.
				lane[i] = area(2, x, GROUND, (1 + i % 3) * U, 0);
				x += lane[i].offsetX;
			}
			for (int i = 0; i < count; i++) {
				int start = lane[i].originX, end = lane[i].getAbsoluteX();
				for (int at : new int[] {start + 1, (start + end) / 2, end - 1}) {
					assertEquals("area of x " + at + " among " + count, i, TrickState.findSegmentIndex(at, lane, count));
				}
			}
			assertEquals(-1, TrickState.findSegmentIndex(-1, lane, count));
			assertEquals(-1, TrickState.findSegmentIndex(x + 1, lane, count));
		}
	}

	@Test
	public void rollingOnFollowsGroundWithinTheTolerance() {
		// A step just under the tolerance, up or down, keeps rolling in area 1 with the height of
		// the new ground.
		for (int step : new int[] {TOLERANCE - 1, 1 - TOLERANCE}) {
			board();
			rideOnto(area(2, 2 * U, GROUND + step, 2 * U, 0));
			assertEquals(ROLLING, rider.state);
			assertEquals(1, rider.segmentIndex);
			assertEquals(GROUND + step, rider.targetTime);
		}
	}

	@Test
	public void rollingIntoAStepCrashesAndKeepsTheRiderInTheAreaBefore() {
		rideOnto(area(2, 2 * U, GROUND + TOLERANCE, 2 * U, 0));
		assertEquals(CRASHED, rider.state);
		assertEquals(0, rider.segmentIndex);
		// The rider is held at 2 U, the end of area 0, although moveTo asked for 2 U + 100.
		assertEquals(2 * U, rider.targetPos);
	}

	@Test
	public void rollingOffALedgeFalls() {
		rideOnto(area(2, 2 * U, GROUND - TOLERANCE, 2 * U, 0));
		assertEquals(AIR, rider.state);
		assertEquals(1, rider.segmentIndex);
	}

	@Test
	public void rollingOntoARailAtTheSameHeightGrindsIt() {
		rideOnto(area(0x40, 2 * U, GROUND, 2 * U, 0));
		assertEquals(GRINDING, rider.state);
		assertEquals(GRIND, rider.phase);
	}

	@Test
	public void aGrindRunsOverJoinedRailsAndIsCreditedByItsLengthWhenItDropsOff() {
		// A rail, a second rail TOLERANCE - 1 higher, then ground one unit lower so leaving the
		// rail is a drop.
		ride(area(2, 0, GROUND, 2 * U, 0), area(0x40, 2 * U, GROUND, U, 0),
				area(0x40, 3 * U, GROUND + TOLERANCE - 1, U, 0), area(2, 4 * U, GROUND - U, 2 * U, 0));
		rider.elapsed = 1000;
		moveTo(2 * U + 100);
		assertEquals(GRIND, rider.phase);
		moveTo(3 * U + 100);
		assertEquals("on to the next rail", GRINDING, rider.state);
		rider.elapsed = 2000;
		moveTo(4 * U + 100);
		assertEquals(AIR, rider.state);
		assertEquals(GRIND, rider.lastPhase);
		// The grind runs from elapsed 1000 to 2000: 5 * (500 + 1000) / 1000 = 7 points, banked at
		// 2000 + (1000 - 100 * streak 1) = 2900.
		assertEquals(5 * (500 + 1000) / 1000, rider.pendingScore);
		assertEquals("banked 900 ms on", 2900, rider.score);
	}

	@Test
	public void rampsRiseAndFallAlongTheirSlope() {
		// Flag 8 rises and flag 4 falls by 47688 over 2 U, so at the midpoint 3 U each is 23844
		// from its start height; with 0x40 added the height is the top already at the midpoint.
		MotionState up = area(8, 2 * U, GROUND, 2 * U, 47688);
		MotionState down = area(4, 2 * U, GROUND, 2 * U, 47688);
		assertEquals(GROUND, up.predictPosition(2 * U));
		assertEquals(GROUND + 23844, up.predictPosition(3 * U));
		assertEquals(GROUND + 47688, down.predictPosition(2 * U));
		assertEquals(GROUND + 47688 - 23844, down.predictPosition(3 * U));
		assertEquals(GROUND + 47688, area(0x40 | 8, 2 * U, GROUND, 2 * U, 47688).predictPosition(3 * U));

		rideOnto(up);
		assertEquals(ROLLING, rider.state);
		assertTrue("climbs", rider.speed > 0);
		moveTo(4 * U + 100);
		assertEquals(ROLLING, rider.state);
		assertEquals(GROUND + 47688, rider.targetTime);
		assertEquals(0, rider.speed);
	}

	@Test
	public void theTrackEndStopsTheRiderBanksTheOpenTrickAndCompletesOnlyAMetGoal() {
		for (boolean jumped : new boolean[] {true, false}) {
			board();
			// Flag 0x40 makes the second area a rail as in the grind tests.
			CommandGroup jump = goal(false, item(0, 0, 0));
			ride(area(2, 0, GROUND, 2 * U, 0), area(0x40, 2 * U, GROUND, 2 * U, 0));
			if (jumped) {
				// Only on the first pass is the jump item's phase 0 reported before the run.
				board.applyAction(null, 0, 0, 0, -1);
			}
			moveTo(2 * U + 100);
			rider.elapsed = 1000;
			// moveTo past the lane's end at 4 U clamps the rider there; the grind started at
			// elapsed 0 and ended at 1000, so 7 points are banked into totalBonus.
			moveTo(5 * U);
			assertEquals(4 * U, rider.targetPos);
			assertEquals(5 * (500 + 1000) / 1000, rider.totalBonus);
			assertEquals(jumped, jump.looping && jump.halted);
		}
	}

	// ---- scoring

	@Test
	public void tricksScoreByKind() {
		for (int hold = MANUAL; hold <= 5; hold++) {
			// Duration tricks score 5 * (500 + ms) / 1000: 99 ms gives 2 (2995 / 1000), 100 gives
			// 3, 1499 gives 9 and 1500 gives 10.
			assertEquals(2, rider.getPhaseScore(hold, 99));
			assertEquals(3, rider.getPhaseScore(hold, 100));
			assertEquals(9, rider.getPhaseScore(hold, 1499));
			assertEquals(10, rider.getPhaseScore(hold, 1500));
		}
		for (int air = KICKFLIP; air <= SHOVE_IT; air++) {
			assertEquals(10, rider.getPhaseScore(air, 0));
			assertEquals(10, rider.getPhaseScore(air, 5000));
		}
		assertEquals(0, rider.getPhaseScore(0, 1000));
		assertEquals(0, rider.getPhaseScore(9, 1000));
	}

	@Test
	public void aNewKindOfTrickRaisesTheStreakARepeatDoesNot() {
		rider.state = AIR;
		// Each trick lasts 100 ms; the second kickflip repeats the one before and leaves the
		// streak at 1, while the kickflip after the heelflip raises it to 3; four tricks at 10
		// make 40.
		trick(KICKFLIP, 0, 100);
		trick(KICKFLIP, 100, 200);
		assertEquals(1, rider.streak);
		trick(HEELFLIP, 200, 300);
		trick(KICKFLIP, 300, 400);
		assertEquals(3, rider.streak);
		assertEquals(40, rider.pendingScore);
	}

	@Test
	public void aCommitBanksStreakTimesTrickPointsCappedAt999999AndTheBestTotalIsKept() {
		// 2 times 19 banks 38; 1000 times 1000 is capped at 999999, and after reset totalBonus
		// starts again while totalScore keeps the best 999999.
		rider.streak = 2;
		rider.pendingScore = 19;
		rider.commitSegment();
		assertEquals(38, rider.totalBonus);
		assertEquals(38, rider.totalScore);
		assertEquals(0, rider.streak);
		assertEquals(0, rider.pendingScore);
		rider.streak = 1000;
		rider.pendingScore = 1000;
		rider.commitSegment();
		assertEquals(999999, rider.totalBonus);
		assertEquals(999999, rider.totalScore);
		board.reset();
		rider.streak = 2;
		rider.pendingScore = 5;
		rider.commitSegment();
		assertEquals(10, rider.totalBonus);
		assertEquals(999999, rider.totalScore);
	}

	@Test
	public void longerStreaksAreBankedSoonerButNotBefore500() {
		rider.elapsed = 10000;
		// Each row holds a streak and its wait: 1000 - 100 * streak gives 900 and 700, and 500 is
		// the floor for streaks 5 and 8.
		int[][] waits = {{1, 900}, {3, 700}, {5, 500}, {8, 500}};
		for (int[] w : waits) {
			rider.streak = w[0];
			rider.computeScore();
			assertEquals("streak " + w[0], 10000 + w[1], rider.score);
		}
	}

	@Test
	public void aRecordNeedsToPassTheNextStep() {
		// A banked 30 sets no record; streak 4 times 50 banks 200, recorded at index 0 with the
		// streak in bestScore; later a single 299 sets none and 300 takes index 1.
		rider.streak = 3;
		rider.pendingScore = 10;
		rider.commitSegment();
		assertEquals(-1, rider.bestIndex);
		rider.streak = 4;
		rider.pendingScore = 50;
		rider.commitSegment();
		assertEquals(0, rider.bestIndex);
		assertEquals(4, rider.bestScore);
		assertEquals(200, rider.bestSpeed);
		rider.bestIndex = -1;
		rider.streak = 1;
		rider.pendingScore = 299;
		rider.commitSegment();
		assertEquals(-1, rider.bestIndex);
		assertEquals(200, rider.bestSpeed);
		rider.streak = 1;
		rider.pendingScore = 300;
		rider.commitSegment();
		assertEquals(1, rider.bestIndex);
		assertEquals(300, rider.bestSpeed);
	}

	// ---- goals

	@Test
	public void aChainedGoalTakesItsTricksInOrder() {
		// Of the pairs reported, only the grind followed directly by the heelflip satisfies the
		// chain.
		CommandGroup chain = goal(true, item(11, 102, 0), item(11, 103, 0));
		board.applyAction(null, KICKFLIP, 0, 11, -1);
		board.applyAction(null, GRIND, 0, 11, -1);
		assertFalse(chain.satisfied);
		board.applyAction(null, MANUAL, 0, 11, -1);
		board.applyAction(null, KICKFLIP, 0, 11, -1);
		assertFalse("a manual between breaks the chain", chain.satisfied);
		board.applyAction(null, GRIND, 0, 11, -1);
		board.applyAction(null, HEELFLIP, 0, 11, -1);
		assertTrue(chain.satisfied);
	}

	@Test
	public void aScoreGoalAddsUpTheBankedPoints() {
		// Banked 4 and then 5 make 9, under the item's 10; one more point reaches it.
		CommandGroup score = goal(false, item(3, 0, 10));
		for (int points : new int[] {4, 5}) {
			board.hasNext = true;
			rider.streak = 1;
			rider.pendingScore = points;
			rider.commitSegment();
		}
		assertFalse(score.satisfied);
		board.hasNext = true;
		rider.streak = 1;
		rider.pendingScore = 1;
		rider.commitSegment();
		assertTrue(score.satisfied);
	}

	@Test
	public void countGoalsCountTricksOrDifferentTricks() {
		// Two grinds and a kickflip leave the goal open; phase 5 then completes it.
		CommandGroup grinds = goal(false, item(23, 102, 3));
		board.applyAction(null, GRIND, 0, 11, -1);
		board.applyAction(null, KICKFLIP, 0, 11, -1);
		board.applyAction(null, GRIND, 0, 11, -1);
		assertFalse(grinds.satisfied);
		board.applyAction(null, 5, 0, 11, -1);
		assertTrue(grinds.satisfied);

		CommandGroup different = goal(false, item(24, 103, 2));
		// Three kickflips count as one kind; the shove-it makes the second.
		for (int i = 0; i < 3; i++) {
			board.applyAction(null, KICKFLIP, 0, 11, -1);
		}
		assertFalse(different.satisfied);
		board.applyAction(null, SHOVE_IT, 0, 11, -1);
		assertTrue(different.satisfied);
	}

	@Test
	public void aTimedGoalFailsOnlyOnceItsClockRanOut() {
		CommandGroup timed = goal(false, item(0, 0, 0));
		timed.accumulator = 20000;
		// finishCell moves to phase 1 with the goal's accumulator of 20000 as its delay.
		board.finishCell();
		assertEquals(1, board.phase);
		assertEquals(20000, board.delayTicks);
		board.delayTicks = 0;
		assertFalse("the clock starts with the first move", board.isCellBusy());
		board.phase = 2;
		board.delayTicks = 1;
		assertFalse(board.isCellBusy());
		board.delayTicks = 0;
		// Only phase 2 with the delay at 0 counts as busy.
		assertTrue(board.isCellBusy());
	}

	@Test
	public void aMoveAcrossAGoalItemsBoxCollectsIt() {
		InputState letter = item(7, 0, 0);
		letter.current = area(0, U, U, U, U);
		// currentIndex 0 makes the letter the item checked by the drag.
		goal(false, letter);
		board.currentIndex = 0;
		rider.targetPos = 0;
		rider.targetTime = 5 * U / 2;
		// The move runs from x 0, height 5U/2 to x 5U/2, height 0; its midpoint 5U/4, 5U/4 lies in
		// the box from U to 2U.
		board.handlePointerDrag(5 * U / 2, 0);
		assertTrue("the move from below left to above right runs through the box", letter.pressed);
	}

	@Test(timeout = 5000)
	public void anEmptyTextDrawsNothing() {
		TextRenderer text = new TextRenderer();
		text.glyphMap = new LookupTable();
		// An empty BinaryValue is drawn with a three-entry glyph table; the timeout fails the test
		// if drawing does not return.
		text.glyphMap.table = new short[] {0, 32, 0};
		text.drawText(null, new BinaryValue(), (short) 0, (short) 0, 0, -1);
	}

	@Test
	public void aSoundThatCannotBeMadeLeavesItsChannelUsable() {
		SaveSlot sound = new SaveSlot();
		sound.name = "audio/unknown";
		sound.data = new byte[1];
		SoundPlayer channel = new SoundPlayer();
		// The sound is played twice on the same channel, so the second call runs after the first
		// failed.
		channel.playSound(sound);
		channel.playSound(sound);
		assertEquals(-1, sound.slot);
	}
}
