/*
 * Keeps per-board motion state for movement along a track of MotionState segments, and gathers
 * static helpers used across the game: keyed table lookup and row unpacking, tiled and clipped
 * drawing on a 240 by 320 area, record store reads and writes, a focus stack, random numbers and
 * byte-string conversion. updateTrack drives the motion: when targetPos passes a segment's end it
 * steps onto the next one, judges it by evaluateSegment or a height comparison, and moves state
 * among 0, 1, 2 and the absorbing 3. tryEnterPhase opens timed phases, or queues them in history
 * while one is open in state 2. finishSegment credits each phase into pendingScore, and
 * commitSegment folds that into capped bonus totals and passes it to the board. Speeds and gravity
 * are 16.16 fixed point and time deltas are divided by 1024, while shared static state such as the
 * random seed and the screen is reached through shared.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Handles one facet of trick state management. Part of the game's engine.
 */
public final class TrickState {
	 /**
	  * Read only by isSlotFilled in this class.
	  */
	 public static Vector cache = new Vector(3);
	 public static SoundPlayer2 cacheBase;
	 public static Skate game;
	 public static int sizes;
	 public static int[] table;
	 public static Painter painter;
	 public static boolean enabled = true;
	 public static Screen rootScreen;
	 public static SharedContext shared;
	 public static int tickBase;
	 public static int[] table2;
	 public static Image image;
	 public static String[][] names;
	 public static GameView gameView;
	 public static int seed;
	 public static int tableSize;
	 public static boolean muted;
	 // Set on resume, after a lag skip and on a panel change; the next paint then refreshes the
	 // whole screen once more.
	 public static boolean repaintRequested;
	 public static boolean soundOn;
	 public static Object lock;
	 public static Skate midlet;
	 
	 public GameBoard board;
	 public boolean active;
	 /**
	  * Changed only through setMode; recomputeSpeed uses the higher base speed when it is 1. It is
	  * separate from the field mode.
	  */
	 public int inputMode;
	 /**
	  * Set to -1 or 1 at random by computeTiming each time an eligible phase opens.
	  */
	 public int direction;
	 public int offset;
	 public int attempts;
	 public int score;
	 /**
	  * Index held before the last successful advanceIndex, so updateTrack can step back to it when
	  * a move onto the next segment is refused.
	  */
	 public int previousIndex;
	 public MotionState[] track = null;
	 public MotionState currentSegment;
	 public MotionState previousSegment;
	 public int segmentIndex;
	 public int trackLength;
	 /**
	  * Queue of phases requested while a phase is open in state 2; attempts counts entries, at
	  * most 5 as the array allows, and counter is the next entry finishSegment replays.
	  */
	 public int[] history = null;
	 public int slot;
	 public int turn;
	 public boolean flagged;
	 public boolean flagged2;
	 /**
	  * State 0 and 1 are re-judged per segment in updateTrack, 2 adds gravity in distanceFor and
	  * speedFor, 3 is absorbing because changeState refuses to leave it, and 4 is set at
	  * construction and by tryFinish; isIdleOrDone treats 0 and 4 alike.
	  */
	 public int state;
	 /**
	  * Height the motion aims at; setTrack and updateTrack raise or reset it from segments, and
	  * remainingTime measures it against the segment's prediction at targetPos.
	  */
	 public int targetTime;
	 /**
	  * Horizontal position along the track; updateTrack advances whenever it passes the current
	  * segment's end.
	  */
	 public int targetPos;
	 public int substate;
	 public int trackSlot;
	 public int startTime;
	 public int startPos;
	 public int delay;
	 public int speed;
	 public int elapsed;
	 /**
	  * Value of elapsed when the current phase opened; getPhaseScore and hasTimedOut measure from
	  * here.
	  */
	 public int eventTime;
	 public int remaining;
	 /**
	  * -1 until commitSegment sets a record, 0 after a streak record and 1 after a bonus record;
	  * once 0 it stays 0 until resetState.
	  */
	 public int bestIndex;
	 /**
	  * computeTiming sets it to segmentLength + windowSize, and isReady requires it to be at most
	  * windowSize.
	  */
	 public int windowEnd;
	 public int windowSize;
	 public int pending;
	 public int counter;
	 public int bestScore;
	 public int bestSpeed;
	 public int timer;
	 public int phase;
	 public int lastPhase;
	 /**
	  * Grows each time a phase different from lastPhase opens; it multiplies pendingScore in
	  * commitSegment and lowers computeScore.
	  */
	 public int streak;
	 /**
	  * Sum of getPhaseScore for phases credited since the last clearCounters.
	  */
	 public int pendingScore;
	 public int lastScore;
	 public int lastScore2;
	 public int totalScore;
	 public int totalBonus;
	 public int segmentLength;
	 /**
	  * Not the input mode: 2 together with a positive bonusTimer makes tryEnterPhase drop new
	  * phases.
	  */
	 public int mode;
	 public int bonusTimer;
	 public int minY;
	 public int maxY;
	 public int vertSpeed;
	 public int gravity;
	 public boolean released;
	 public int kickTime;
	 /**
	  * Count of credited phases indexed by phase number, raised in finishSegment and cleared in
	  * resetState.
	  */
	 public short[] buffer;
	 
	 static {
	     sizes = 9;
	     seed = 1428160549;
	     table = new int[] {1, 2, 4, 8, 9, 5, 10, 6};
	     tableSize = 8;
	     table2 = new int[8];
	     tickBase = 1000;
	     names = null;
	     lock = new Object();
	     soundOn = false;
	     muted = false;
	 }
	 
	 // Static helpers
	 private static int maxInt(int a, int b) {
	     return a > b ? a : b;
	 }
	 
	 /**
	  * Checks the size before the sign, so any index outside 0..size-1 gives false without
	  * touching the vector; a stored null also counts as empty.
	  */
	 public static boolean isSlotFilled(int i)
	    {
	        if(cache.size() <= i)
	            return false;
	        if(i < 0)
	            return false;
	        if(cache.elementAt(i) == null)
	            return false;
	        else
	            return true;
	    }
	 
	 /**
	  * The trailing 0 ends the string for zeroTerminatedLength and bytesToString, so the value
	  * reads back as one character.
	  */
	 public static BinaryValue wrapByte(byte b) {
	     byte[] data = {b, 0};
	     return new BinaryValue(data);
	 }
	 
	 /**
	  * Returns 0 when b is 0, a - c for other values, and half of a - c when b is 1; the
	  * arithmetic shift rounds down, so a=2, c=7 gives -5 >> 1 = -3.
	  */
	 public static short stepValue(byte b, short a, short c) {
	     short result;
	     if (b == 0) result = 0;
	     else result = (short) (a - c);
	     if (b != 1) return result;
	     return (short) (result >> 1);
	 }
	 
	 /**
	  * Tests all 32 bit positions including the sign bit, so 0x0B gives 3 and -1 gives 32.
	  */
	 public static int countBits(int i) {
	     int count = 0;
	     for (int bit = 0; bit < 32; bit++) {
	         if ((i & (1 << bit)) != 0) {
	             count++;
	         }
	     }
	     return count;
	 }
	 
	 public static short[] makePair(short a, short b) {
	     short[] result = new short[2];
	     result[0] = a;
	     result[1] = b;
	     return result;
	 }
	 
	 /**
	  * The bytes come from the platform's default charset.
	  */
	 public static BinaryValue encodeString(String str) {
	     byte[] bytes = str.getBytes();
	     BinaryValue s = new BinaryValue();
	     s.setData(bytes, 0, bytes.length);
	     return s;
	 }
	 
	 /**
	  * Counts bytes before the first 0; the array must contain a 0, or the scan runs off its end
	  * and throws ArrayIndexOutOfBoundsException.
	  */
	 public static int zeroTerminatedLength(byte[] data) {
	     int len = 0;
	     while (data[len] != 0) len++;
	     return len;
	 }
	 
	 /**
	  * Creates the SoundPlayer2 on the first call and returns that same instance afterwards.
	  */
	 public static final SoundPlayer2 getSharedCache() {
	        if(cacheBase == null)
	            cacheBase = new SoundPlayer2();
	        return cacheBase;
	    }

	    /**
	     * Clears totals, records and per-phase counts; buffer must already exist, which the
	     * constructor arranges before calling this.
	     */
	    public final void resetState() {
	     totalScore = 0;
	     bestScore = 0;
	     bestSpeed = 0;
	     for (int i = 0; i < buffer.length; i++) {
	         buffer[i] = 0;
	     }
	     bestIndex = -1;
	 }
	    
	    /**
	     * Starts in state 4 with no track; setTrack must install one before methods that read
	     * currentSegment, such as recomputeSpeed or remainingTime, are used. startTime feeds the
	     * 100 ms guard in isReady.
	     */
	    public TrickState(GameBoard board) {
	        buffer = new short[10];
	        track = null;
	        history = null;
	        startPos = 0;
	        state = 4;
	        targetPos = 0;
	        targetTime = 0;
	        vertSpeed = 0;
	        speed = 0;
	        gravity = 0;
	        phase = 0;
	        lastPhase = 0;
	        this.board = board;
	        active = true;
	        // toScreenX adds this offset to every world X.
	        offset = 18350;
	        inputMode = 0;
	        direction = 1;
	        startTime = (int) System.currentTimeMillis();
	        delay = 0;
	        mode = 0;
	        bestIndex = -1;
	        slot = 2;
	        // minY is -2.0 in 16.16 and also serves as gravity in slow motion through getInitialY.
	        minY = -131072;
	        maxY = 143819;
	        resetState();
	        history = new int[5];
	        // Set last because getInitialY reads the board. The value is -524288 (-8.0 in 16.16),
	        // or minY in slow motion.
	        gravity = getInitialY();
	    }

	    /**
	     * From state 0 it credits an open phase 1 against the previous segment and sets the input
	     * mode from the argument; from any other state it returns to state 0 with timer 250 and
	     * input mode 0. Speed is then rebuilt for the new input mode, so currentSegment must be
	     * set.
	     */
	    public final void endTurn(int mode)
	    {
	        if(state == 0)
	        {
	            if(phase == 1)
	                finishSegment(previousSegment, true);
	            if(1 == mode)
	            {
	                setMode(1);
	                flagged2 = true;
	            } else
	            {
	                setMode(0);
	            }
	        } else
	        {
	            timer = 250;
	            state = 0;
	            substate = 0;
	            setMode(0);
	        }
	        recomputeSpeed();
	        board.applyAction(null, 0, 4, 22, -1);
	    }

	    /**
	     * State 3 is left untouched and false returned, which makes 3 absorbing for every caller.
	     * Otherwise the board turn and local counters are reset and any open phase is dropped
	     * without credit, since phase is zeroed directly rather than through finishSegment;
	     * substate survives only when entering state 2. Returns true when targetTime is above the
	     * current segment's absolute Y, which updateTrack treats as an accepted advance.
	     */
	    public final boolean changeState(int newState)
	    {
	        if(state == 3)
	            return false;
	        board.movesLeft = board.maxDelay;
	        board.hasNext = false;
	        board.resetTurn();
	        if(mode != 0)
	        {
	            mode = 0;
	            setMode(0);
	        }
	        slot = 2;
	        turn = 0;
	        state = newState;
	        if(newState != 2)
	            substate = 0;
	        phase = 0;
	        clearCounters();
	        delay = 0;
	        if(mode != 0)
	        {
	            mode = 0;
	            setMode(0);
	        }
	        if(targetTime > currentSegment.getAbsoluteY())
	            return true;
	        else
	            return false;
	    }

	    public final boolean isReadyToRelease()
	    {
	        // Allowed in state 2 with negative speed once the remaining height is below 16384, or
	        // 32768 in slow motion.
	        if(state == 2 && speed < 0 && currentSegment != null)
	        {
	            int dy = remainingTime();
	            int maxDy = board.slowMotion ? 32768 : 16384;
	            if(dy < maxDy)
	                return true;
	        }
	        return false;
	    }

	    /**
	     * Same test as the start of isReadyToRelease, but gated on flag 0x40 of the current
	     * segment instead of the remaining height.
	     */
	    public final boolean isJumpable()
	    {
	        return state == 2 && speed < 0 && currentSegment != null && (currentSegment.flags & 0x40) != 0;
	    }

	    public final boolean isIdleOrDone()
	    {
	        return state == 0 || state == 4;
	    }

	    /**
	     * The track is stored before the lookup because advanceIndex reads it. When targetPos lies
	     * outside the track, findSegmentIndex gives -1, advanceIndex jumps to the last segment's
	     * end and this returns early. Otherwise targetTime is lifted to the segment's prediction,
	     * or, when it is more than 2234 above it in state 0 or 1, the open phase is credited and
	     * state 2 begins.
	     */
	    public final void setTrack(MotionState[] segments, int length)
	    {
	        track = segments;
	        trackLength = length;
	        if(!advanceIndex(findSegmentIndex(targetPos, track, trackLength)))
	            return;
	        int nextY = currentSegment.predictPosition(targetPos);
	        if(targetTime < nextY)
	        {
	            boolean foo = state == 3;
	            if(!foo)
	                targetTime = nextY;
	        } else
	        if(targetTime > nextY + 2234 && (state == 0 || state == 1))
	        {
	            finishSegment(previousSegment, true);
	            enterPhaseOne();
	        }
	        // Skipped after enterPhaseOne, which has already moved to state 2.
	        if(state == 0 || state == 1)
	            recomputeSpeed();
	    }

	    /**
	     * The local mode shadows the field: 1 means the bonus guard is on and the request is
	     * dropped, 2 means a phase is open in state 2 and the request is queued, 0 means the phase
	     * opens now. Queueing skips a repeat of the open phase or of the last queued entry; with
	     * phase 3 open, requests 3, 4, 4, 2 leave history [4, 2] and attempts 2. Requests beyond
	     * five are dropped.
	     */
	    public final void tryEnterPhase(int targetPhase)
	    {
	        boolean guard = bonusTimer > 0 && mode == 2;
	        int mode = (!guard) ? (state == 2 && this.phase != 0) ? 2 : 0 : 1;
	        if(mode != 0)
	        {
	            if(mode == 2 && attempts < 5)
	            {
	                if(attempts == 0)
	                {
	                    if(phase == targetPhase)
	                        return;
	                } else
	                if(targetPhase == history[attempts - 1])
	                    return;
	                history[attempts++] = targetPhase;
	            }
	            return;
	        }
	        slot = 2;
	        // Reopening the last credited phase does not extend streak.
	        if(lastPhase != targetPhase)
	            streak++;
	        // An open phase 1 to 5 is credited before the new one replaces it; phases 6 to 8 are
	        // overwritten without credit.
	        boolean isPhase1 = this.phase == 1;
	        if(!isPhase1)
	        {
	            int phase = this.phase;
	            if(phase >= 2 && phase <= 5)
	                finishSegment(currentSegment, true);
	        } else
	        {
	            finishSegment(currentSegment, true);
	        }
	        // Phases 1 to 5 open a window of 800, doubled to 1600 in slow motion.
	        if(isPhaseEligible(targetPhase))
	        {
	            if(targetPhase == 1)
	            {
	                segmentLength = 800;
	                windowSize = 800;
	            } else
	            if(targetPhase >= 2 && targetPhase <= 5)
	            {
	                segmentLength = 800;
	                windowSize = 800;
	            }
	            if(board.slowMotion)
	            {
	                segmentLength *= 2;
	                windowSize *= 2;
	            }
	            computeTiming();
	        }
	        phase = targetPhase;
	        eventTime = elapsed;
	    }

	    /**
	     * Saturates at 0: remaining 30 with delta 50 gives 0, not -20.
	     */
	    public final void decrementCooldown(int delta)
	    {
	        int newRemaining = remaining < delta ? 0 : remaining - delta;
	        remaining = newRemaining;
	    }

	    /**
	     * Empties the phase queue and zeroes streak and pending score; with lastPhase 0, any
	     * non-zero phase opened next counts as a change.
	     */
	    public final void clearCounters()
	    {
	        attempts = 0;
	        counter = 0;
	        lastPhase = 0;
	        pendingScore = 0;
	        streak = 0;
	        score = 0;
	    }

	    /**
	     * Credits an open phase 1 to 5, commits the pending score, then reopens the same phase
	     * when it was 2 to 5. Because the commit cleared lastPhase, a reopened phase starts streak
	     * again at 1 unless tryEnterPhase drops or queues it.
	     */
	    public final void finishPhase()
	    {
	        int phase = this.phase;
	        int p = phase;
	        boolean flag = phase >= 2 && p <= 5;
	        if(flag || p == 1)
	            finishSegment(currentSegment, true);
	        if(pendingScore >= 0)
	            commitSegment();
	        if(flag)
	            tryEnterPhase(p);
	    }

	    /**
	     * When the board reports a busy cell or a done selection, counters are cleared first;
	     * streak is then 0, so the following commit yields a zero bonus even though the open phase
	     * still adds to pendingScore. allowIdle lets the finish run outside states 0 and 4, which
	     * is how resetAndClear can move state 3 to 4.
	     */
	    public final void tryFinish(boolean forceFinish, boolean allowIdle)
	    {
	        if(forceFinish || allowIdle)
	            if(board.isCellBusy() || board.isSelectedDone())
	                clearCounters();
	        if(isIdleOrDone() || allowIdle)
	        {
	            finishPhase();
	            // The first unforced finish arms the bonus guard instead of resetting: mode 2 with
	            // bonusTimer 583 makes tryEnterPhase drop requests.
	            if(mode != 2 && !forceFinish)
	            {
	                setMode(0);
	                mode = 2;
	                bonusTimer = 583;
	            } else
	            {
	                // A phase 2 to 5 reopened by finishPhase keeps the current state; anything
	                // else returns to state 4 with both speeds zeroed.
	                int phase = this.phase;
	                if(phase < 2 || phase > 5)
	                {
	                    if(mode != 0)
	                    {
	                        mode = 0;
	                        setMode(0);
	                    }
	                    slot = 2;
	                    setMode(0);
	                    state = 4;
	                    substate = 0;
	                    vertSpeed = 0;
	                    speed = 0;
	                }
	            }
	        }
	    }

	    private void advanceTrack()
	    {
	        // Moves to the last segment's end, arms the board and finishes the open phase. A
	        // satisfied, non-pending selected cell becomes looping and halted, and an ended one
	        // becomes blocked.
	        segmentIndex = trackLength - 1;
	        // trackLength must be at least 1.
	        currentSegment = track[segmentIndex];
	        targetPos = currentSegment.getAbsoluteX();
	        board.armed = true;
	        board.engine.finishPhase();
	        CommandGroup cmd = board.getSelectedCell();
	        if(cmd != null)
	        {
	            if(cmd.satisfied)
	            {
	                cmd.satisfied = false;
	                if(!cmd.pending)
	                {
	                    cmd.looping = true;
	                    cmd.halted = true;
	                }
	            }
	            if(cmd.ended)
	            {
	                cmd.ended = false;
	                cmd.blocked = true;
	            }
	        }
	    }

	    /**
	     * Phases 1 to 5 earn (2500 + 5 * elapsedTime) / 1000 in integer division, so 1000 gives 7
	     * and 0 gives 2. Phases 6 to 8 earn a flat 10 and any other phase 0.
	     */
	    public final int getPhaseScore(int p, int elapsedTime)
	    {
	        boolean flag = p == 1;
	        if(!flag && (p < 2 || p > 5))
	        {
	            boolean isNegScore = p >= 6 && p <= 8;
	            if(isNegScore)
	                return 10;
	            return 0;
	        } else
	        {
	            return 5 * (500 + elapsedTime) / 1000;
	        }
	    }

	    /**
	     * Does nothing when no phase is open. With z false the phase closes without credit; with z
	     * true the board records it with action 11, the per-phase count and pendingScore grow, and
	     * hasNext lets commitSegment pass the bonus on. In state 2 the next queued phase, if any,
	     * opens at once; in other states the score is recomputed instead.
	     */
	    public final void finishSegment(MotionState segment, boolean z)
	    {
	        if(phase != 0)
	        {
	            if(z)
	            {
	                board.applyAction(segment, phase, 0, 11, -1);
	                board.hasNext = true;
	                buffer[phase]++;
	                int baseScore = getPhaseScore(phase, elapsed - eventTime);
	                pendingScore += baseScore;
	                if(phase == 1)
	                    board.updateHover();
	                // Compared by tryEnterPhase to decide whether the next phase extends streak.
	                lastPhase = phase;
	            }
	            phase = 0;
	            if(state == 2)
	            {
	                released = true;
	                if(counter < attempts)
	                {
	                    tryEnterPhase(history[counter++]);
	                    return;
	                }
	            } else
	            {
	                computeScore();
	            }
	        }
	    }

	    /**
	     * Reduces value by rate percent of itself and never returns less than min: 1000 at 10%
	     * with min 950 gives 900, raised to 950. A value at or below min is not reduced, only
	     * lifted to min.
	     */
	    public static int decayTowards(int value, int rate, int min)
	    {
	        int result = value;
	        if(result > min)
	            result -= result * rate / 100;
	        if(result < min)
	            result = min;
	        return result;
	    }

	    public static boolean isPhaseEligible(int i)
	    {
	        boolean flag = i == 1;
	        if(!flag && (i < 2 || i > 5))
	            return false;
	        else
	            return true;
	    }

	    /**
	     * computeTiming leaves windowEnd at segmentLength + windowSize, e.g. 1600 against 800, so
	     * this stays false until windowEnd is at most windowSize, and also for the first 100 ms
	     * after construction.
	     */
	    public final boolean isReady()
	    {
	        if(isPhaseEligible(phase) && windowEnd <= windowSize)
	            if((int)System.currentTimeMillis() - startTime > 100)
	                return true;
	        return false;
	    }

	    /**
	     * randomShort(0, 1) advances the shared seed; 0 gives direction -1 and 1 gives +1.
	     */
	    public final void computeTiming()
	    {
	        windowEnd = segmentLength + windowSize;
	        int rand = (int)randomShort((short)0, (short)1);
	        if(rand == 0)
	        {
	            direction = -1;
	            return;
	        } else
	        {
	            direction = 1;
	            return;
	        }
	    }

	    /**
	     * Phases 6, 7 and 8 get shrinking windows; every other phase gets -1, so hasTimedOut
	     * reports a timeout once elapsed reaches eventTime - 1.
	     */
	    public static int getTimingWindow(int phase)
	    {
	        int base = -1;
	        if(phase == 6)
	            base = 667;
	        else
	        if(phase == 7)
	            base = 583;
	        else
	        if(phase == 8)
	            base = 500;
	        return base;
	    }

	    /**
	     * Closes the open phase without credit, then forces tryFinish through its idle path, which
	     * commits what is pending and returns to state 4 unless a phase 2 to 5 is open again.
	     */
	    public final void resetAndClear()
	    {
	        finishSegment(null, false);
	        tryFinish(true, true);
	        if(mode != 0)
	        {
	            mode = 0;
	            setMode(0);
	        }
	        slot = 2;
	    }

	    /**
	     * For ref at or above step, tests whether value reaches the next threshold above ref, with
	     * thresholds at step + k * divisor. With ref 250 for type 1 the remainder is 50, so 290
	     * gives 40 + 50 = 90 (false) and 320 gives 120 (true). value must also be at least step.
	     * Only types 0 and 1 set a divisor; any other leaves 0 and the % throws
	     * ArithmeticException.
	     */
	    private boolean checkBonus(int value, int bonusType)
	    {
	        int ref = 0;
	        int step = 0;
	        int divisor = 0;
	        switch(bonusType)
	        {
	        case 0:
	            ref = bestScore;
	            step = 4;
	            divisor = 2;
	            break;

	        case 1:
	            ref = bestSpeed;
	            step = 200;
	            divisor = 100;
	            break;

	        default:
	            break;
	        }
	        int diff = value - ref;
	        int remainder = (ref - step) % divisor;
	        int total = diff + remainder;
	        if(total >= divisor && value >= step)
	            return true;
	        else
	            return false;
	    }

	    /**
	     * Runs only while targetPos is past the current segment's end. Each pass moves one segment
	     * forward, judges it by state, and either keeps it or steps back and clamps targetPos into
	     * the old segment, then recurses, so a targetPos several segments ahead advances one at a
	     * time. The walk ends because a step back clamps targetPos to the segment end,
	     * advanceTrack sets it to the last end, and state 3 stops it outright.
	     */
	    public final void updateTrack()
	    {
	        if(targetPos > currentSegment.getAbsoluteX())
	        {
	            // -1 past the last segment makes advanceIndex jump to the end and return false,
	            // skipping the evaluation.
	            int nextIndex = segmentIndex >= trackLength - 1 ? -1 : segmentIndex + 1;
	            if(advanceIndex(nextIndex))
	            {
	                boolean advanced;
	                if(state != 2)
	                {
	                    boolean foo = state == 3;
	                    if(!foo)
	                        targetTime = getSegmentValue(previousSegment, true);
	                }
	                // Each accepted change breaks out so the new state is not judged again on the
	                // same segment; enterPhaseTwo sets state 1, which the next block would
	                // otherwise re-check.
	                evaluate:
	                {
	                    if(state == 0)
	                    {
	                        int evalResult = evaluateSegment(segmentIndex, false);
	                        boolean stateChanged;
	                        // Results: 0 within 2234 keeps going, 1 (flag 0x40) enters state 1, 2
	                        // (more than 2234 lower) enters state 2, 3 freezes.
	                        if(evalResult == 0)
	                        {
	                            stateChanged = true;
	                        } else
	                        if(evalResult == 1)
	                        {
	                            enterPhaseTwo();
	                            stateChanged = true;
	                        } else
	                        if(evalResult == 2)
	                        {
	                            enterPhaseOne();
	                            stateChanged = true;
	                        } else
	                        if(evalResult == 3)
	                        {
	                            boolean changed = changeState(evalResult);
	                            stateChanged = changed;
	                        } else
	                        {
	                            changeState(3);
	                            stateChanged = false;
	                        }
	                        if(stateChanged)
	                        {
	                            advanced = true;
	                            break evaluate;
	                        }
	                    }
	                    if(state == 1)
	                    {
	                        // Compares the new segment's value with the previous one's, taken from
	                        // originY or absolute Y by flag 8 and flag 4. Within 2234 the move is
	                        // kept only for a 0x40 segment without flag 8; a drop beyond that
	                        // enters state 2 and a rise freezes.
	                        int curY = getSegmentValue(currentSegment, false);
	                        int prevY = getSegmentValue(previousSegment, true);
	                        int dy = curY - prevY;
	                        boolean stateChanged;
	                        if(dy < 0)
	                            dy = -dy;
	                        if(dy < 2234)
	                        {
	                            if((currentSegment.flags & 0x40) != 0)
	                            {
	                                boolean no8flag = currentSegment == null || (currentSegment.flags & 8) == 0;
	                                if(!no8flag)
	                                {
	                                    changeState(3);
	                                    stateChanged = false;
	                                } else
	                                {
	                                    stateChanged = true;
	                                }
	                            } else
	                            {
	                                changeState(3);
	                                stateChanged = false;
	                            }
	                        } else
	                        if(curY < prevY)
	                        {
	                            enterPhaseOne();
	                            stateChanged = true;
	                        } else
	                        {
	                            changeState(3);
	                            stateChanged = false;
	                        }
	                        if(stateChanged)
	                        {
	                            advanced = true;
	                            break evaluate;
	                        }
	                    }
	                    if(state == 2)
	                    {
	                        int evalResult = evaluateSegment(segmentIndex, false);
	                        boolean stateChanged;
	                        // Only results 3 and 4 freeze here; the state otherwise stays 2.
	                        if(evalResult == 3)
	                        {
	                            changeState(evalResult);
	                            stateChanged = false;
	                        } else
	                        if(evalResult == 4)
	                        {
	                            changeState(3);
	                            stateChanged = false;
	                        } else
	                        {
	                            boolean flag = evalResult == 5;
	                            stateChanged = !flag;
	                        }
	                        if(stateChanged)
	                            advanced = true;
	                        else
	                            advanced = false;
	                    } else
	                    {
	                        advanced = false;
	                    }
	                }
	                if(!advanced)
	                {
	                    // Step back to the previous segment and keep the position inside it
	                    advanceIndex(previousIndex);
	                    int pos = targetPos;
	                    int segEnd = currentSegment.getAbsoluteX();
	                    // Example: targetPos 500 in a segment spanning 200 to 400 becomes 400; the
	                    // max keeps it no lower than originX.
	                    int clamped = pos >= segEnd ? segEnd : pos;
	                    targetPos = maxInt(clamped, currentSegment.originX);
	                } else
	                if(state != 2)
	                {
	                    boolean flag1 = state == 3;
	                    if(!flag1)
	                    {
	                        // Only states 0 and 1 follow the segment's prediction; state 2 keeps
	                        // its own targetTime.
	                        targetTime = currentSegment.predictPosition(targetPos);
	                        if(state == 0 || state == 1)
	                            recomputeSpeed();
	                    }
	                }
	            }
	            // Any state but 3 retries in case targetPos is still past the new segment.
	            boolean isFrozen = state == 3;
	            if(!isFrozen)
	                updateTrack();
	        }
	    }

	    private boolean hasTimedOut(int elapsedTime)
	    {
	        int timeout = getTimingWindow(phase);
	        int endTime = eventTime + timeout;
	        if(elapsedTime >= endTime)
	            return true;
	        else
	            return false;
	    }

	    /**
	     * Clearing the field mode first stops tryEnterPhase's bonus guard from dropping the phase,
	     * and setting state 1 before the call makes the request open at once instead of being
	     * queued as in state 2. A delay of 2 to 5 picks that phase; otherwise delay is cleared and
	     * phase 2 opens.
	     */
	    public final void enterPhaseTwo()
	    {
	        if(mode != 0)
	        {
	            mode = 0;
	            setMode(0);
	        }
	        slot = 2;
	        state = 1;
	        substate = 0;
	        int y1 = delay;
	        if(y1 >= 2 && y1 <= 5)
	        {
	            tryEnterPhase(delay);
	            return;
	        } else
	        {
	            delay = 0;
	            tryEnterPhase(2);
	            return;
	        }
	    }

	    public final void recomputeSpeed()
	    {
	        // Base speed is 131072 (2.0 in 16.16), or 0x28000 (2.5) in input mode 1, and is halved
	        // by scaleByMode in slow motion.
	        int baseSpeed = inputMode != 1 ? scaleByMode(131072) : scaleByMode(0x28000);
	        int xComp = baseSpeed;
	        int yComp = baseSpeed;
	        // Only an exact low-13-bit value of 4 or 8 tilts the speeds: base 131072 with kind 4
	        // gives vertSpeed 2 * 61604 = 123208 and speed 2 * -22413 = -44826, while kind 8 gives
	        // +44826. Other kinds keep vertSpeed at the base and speed at 0.
	        int kind = currentSegment.flags & 0x1fff;
	        int p1;
	        int p2;
	        switch(kind)
	        {
	        case 4:
	            p1 = 61604;
	            break;

	        case 8:
	            p1 = 61604;
	            break;

	        default:
	            p1 = 65536;
	            break;
	        }
	        vertSpeed = (int)((long)yComp * p1 >> 16);
	        int kind2 = currentSegment.flags & 0x1fff;
	        switch(kind2)
	        {
	        case 4:
	            p2 = -22413;
	            break;

	        case 8:
	            p2 = 22413;
	            break;

	        default:
	            p2 = 0;
	            break;
	        }
	        speed = (int)((long)xComp * p2 >> 16);
	        // In state 3 a positive speed drops to 0; a negative one is kept.
	        boolean flag3 = state == 3;
	        if(flag3 && speed > 0)
	            speed = 0;
	    }

	    /**
	     * Adds gravity times delta / 1024, floored at 0xfffb0000, -5.0 in 16.16. With gravity
	     * -524288 and delta 16 speed drops by 8192. The product is int, so with that gravity delta
	     * must stay at most 4096.
	     */
	    public final void applyGravity(int delta)
	    {
	        speed += (gravity * delta) >> 10;
	        speed = maxInt(speed, 0xfffb0000);
	    }

	    /**
	     * 1000 less 100 per streak step, never below 500, plus elapsed: streak 3 with elapsed 40
	     * gives 740, streak 7 gives 540.
	     */
	    public final void computeScore()
	    {
	        score = 1000 - streak * 100;
	        int minScore = 500;
	        if(score > 500)
	            minScore = score;
	        score = minScore;
	        score += elapsed;
	    }

	    /**
	     * Turns the pending score into a bonus of streak * pendingScore, capped at 999999 like the
	     * running totalBonus; streak 5 with pending 60 adds 300. totalScore keeps the larger of
	     * itself and totalBonus, records are checked through checkBonus, and counters are cleared
	     * at the end.
	     */
	    public final void commitSegment()
	    {
	        int streakVal = streak;
	        lastScore = streakVal;
	        int pendingVal = pendingScore;
	        lastScore2 = pendingVal;
	        int product = streakVal * pendingVal;
	        if(product >= 999999)
	            product = 999999;
	        int bonus = product;
	        int sum = totalBonus + bonus;
	        if(sum >= 999999)
	            sum = 999999;
	        totalBonus = sum;
	        // The board is credited only when a phase was credited since the last commit and the
	        // bonus is non-zero. Its own bonus grows only for streaks above 1 outside slow
	        // motion, capped at 500.
	        if(board.hasNext && bonus != 0)
	        {
	            board.applyAction(null, 0, bonus, 3, streakVal);
	            if(streakVal > 1 && !board.slowMotion && !board.hadNext)
	            {
	                board.bonus += bonus;
	                if(board.bonus > 500)
	                    board.bonus = 500;
	            }
	        }
	        // Both board flags are cleared on every commit, credited or not.
	        board.hadNext = false;
	        board.hasNext = false;
	        int total = totalScore;
	        int newTotal = totalBonus;
	        totalScore = total > newTotal ? total : newTotal;
	        // bestIndex 0 is never replaced by 1 here, so a streak record outranks a bonus record
	        // until resetState.
	        if(streakVal > bestScore && checkBonus(streakVal, 0))
	        {
	            if(bestIndex != 0)
	                bestIndex = 0;
	            bestScore = streakVal;
	        }
	        if(bonus > bestSpeed && checkBonus(bonus, 1))
	        {
	            if(bestIndex != 0)
	                bestIndex = 1;
	            bestSpeed = bonus;
	        }
	        clearCounters();
	    }

	    /**
	     * Credits the open phase against previousSegment once its window has passed.
	     */
	    public final void checkTimeout()
	    {
	        if(phase != 0)
	            if(hasTimedOut(elapsed))
	                finishSegment(previousSegment, true);
	    }

	    /**
	     * -1 jumps to the end and returns false; otherwise current shifts into previous and the
	     * old index is kept for a step back in updateTrack. newIndex must be inside the track.
	     */
	    private boolean advanceIndex(int newIndex)
	    {
	        if(newIndex == -1)
	        {
	            advanceTrack();
	            return false;
	        }
	        previousSegment = currentSegment;
	        currentSegment = track[newIndex];
	        previousIndex = segmentIndex;
	        segmentIndex = newIndex;
	        return true;
	    }

	    /**
	     * Looks ahead one segment without moving onto it. evaluateSegment compares against the
	     * higher of targetTime and the current segment's value; results 3 and 4 freeze, 5 (no next
	     * segment) jumps to the end through advanceTrack, and 0 to 2 change nothing.
	     */
	    public final void tryNextSegment()
	    {
	        int next = segmentIndex + 1;
	        int nextIdx;
	        if(next >= trackLength)
	            nextIdx = -1;
	        else
	            nextIdx = next;
	        int evalResult = evaluateSegment(nextIdx, true);
	        boolean foo = evalResult == 3;
	        if(foo)
	        {
	            changeState(evalResult);
	            return;
	        } else
	        if(evalResult == 4)
	        {
	            changeState(3);
	            return;
	        } else
	        if(evalResult == 5)
	        {
	            advanceTrack();
	            return;
	        } else
	        {
	            return;
	        }
	    }

	    /**
	     * -1 gives 5. Within 2234 of the reference: 3 if any 0x1a00 flag, else 1 for flag 0x40,
	     * else 0. Beyond it: 3 if higher, 2 if lower. With refY 10000, y 11000 goes to the flag
	     * checks, 13000 gives 3 and 6000 gives 2.
	     */
	    private int evaluateSegment(int index, boolean flag)
	    {
	        if(index == -1)
	            return 5;
	        int refY = targetTime;
	        if(flag)
	        {
	            int curY = getSegmentValue(currentSegment, true);
	            if(curY > refY)
	                refY = curY;
	        }
	        MotionState seg = track[index];
	        int y = getSegmentValue(seg, false);
	        int off = y - refY;
	        boolean abs = off < 0;
	        if(abs)
	            off = -off;
	        if(off < 2234)
	        {
	            if((seg.flags & 0x1a00) != 0)
	                return 3;
	            if((seg.flags & 0x40) != 0)
	                return 1;
	            return 0;
	        }
	        if(y > refY)
	            return 3;
	        else
	            return 2;
	    }

	    /**
	     * The phase is credited before state becomes 2, so finishSegment recomputes the score
	     * instead of replaying the state-2 queue, unless the state was already 2.
	     */
	    private void enterPhaseOne()
	    {
	        slot = 2;
	        if(mode != 0)
	        {
	            mode = 0;
	            setMode(0);
	        }
	        finishSegment(currentSegment, true);
	        state = 2;
	    }

	    /**
	     * Flag 4 is checked first, so flags carrying both 4 and 8 use findAdjacentIndex with
	     * false.
	     */
	    public final int pickOffset(int flags, int baseIndex)
	    {
	        if((flags & 4) != 0)
	            return board.findAdjacentIndex(baseIndex, false);
	        if((flags & 8) != 0)
	            return board.findAdjacentIndex(baseIndex, true);
	        else
	            return board.currentIndex;
	    }

	    /**
	     * Changes inputMode, not the field mode. Board action 14 fires only on a change into 1, so
	     * repeated calls with 1 do not repeat it.
	     */
	    public final void setMode(int m)
	    {
	        if(m == 1 && inputMode != 1)
	            board.applyAction(null, 0, 0, 14, -1);
	        inputMode = m;
	    }

	    /**
	     * Sets targetPos, startPos and targetTime from the chosen track's prediction but installs
	     * neither the track nor currentSegment. position must lie inside the track, since
	     * findSegmentIndex returns -1 otherwise and the array read throws.
	     */
	    public final void selectTrack(int targetSlot, int position)
	    {
	        MotionState[] trackArray = board.shapes[targetSlot];
	        int rangeStart = board.offsets[targetSlot];
	        int idx = findSegmentIndex(position, trackArray, rangeStart);
	        MotionState segment = trackArray[idx];
	        targetPos = position;
	        targetTime = segment.predictPosition(position);
	        slot = 2;
	        startPos = targetPos;
	        trackSlot = targetSlot;
	    }

	    /**
	     * Positive when targetTime is above the current segment's prediction at targetPos.
	     */
	    public final int remainingTime()
	    {
	        int pos = targetPos;
	        int seg = currentSegment.predictPosition(pos);
	        return targetTime - seg;
	    }

	    /**
	     * isPrev selects flag 4, otherwise flag 8; a set flag gives the segment's originY, a clear
	     * one its absolute Y.
	     */
	    private static int getSegmentValue(MotionState segment, boolean isPrev)
	    {
	        int mask = isPrev ? 4 : 8;
	        if((segment.flags & mask) != 0)
	            return segment.originY;
	        else
	            return segment.getAbsoluteY();
	    }

	    public final int toScreenX(int worldX)
	    {
	        return worldX + offset;
	    }

	    public final int getInitialY()
	    {
	        if(board.slowMotion)
	            return minY;
	        else
	            return -524288;
	    }

	    /**
	     * Halving is integer division, so 0x28000 becomes 0x14000 and odd bases round toward zero.
	     */
	    private int scaleByMode(int base)
	    {
	        if(board.slowMotion)
	            base /= 2;
	        int result = base;
	        result = result * 1;
	        return result;
	    }

	    /**
	     * Returns the time delta, in the units distanceFor takes, needed to cover distance, never
	     * below 1. Outside state 2 it divides: distance 65536 at speed 131072 gives 512, and
	     * distanceFor(512) gives 65536 back. In state 2 it solves distance = speed*t +
	     * gravity*t*t/2 with the minus root. Speed must be non-zero outside state 2 and gravity
	     * inside it; a negative discriminant makes Math.sqrt NaN, which casts to 0.
	     */
	    public final int speedFor(int distance)
	    {
	        int speedVal = 0;
	        if(state == 2)
	        {
	            int negSpeed = -speed;
	            int speedSquared = (int)((long)speed * speed >> 16);
	            int gravDist = (int)((long)gravity * distance >> 16);
	            long discriminant = (long)(speedSquared + (gravDist << 1)) << 16;
	            int sqrtVal = (int)Math.sqrt(discriminant);
	            long numerator = (long)(negSpeed - sqrtVal) << 16;
	            int result = (int)(numerator / gravity) << 10;
	            speedVal = result >> 16;
	        } else
	        {
	            long numerator = ((long)distance << 10) << 16;
	            int result = (int)((numerator / speed) >> 16);
	            speedVal = result;
	        }
	        int minVal = 1;
	        if(speedVal < minVal)
	            speedVal = minVal;
	        return speedVal;
	    }

	    /**
	     * Inverse of heightFor: delta * 1024 / |vertSpeed|, at least 1, so vertSpeed 123208 with
	     * delta 123208 gives 1024. vertSpeed must be non-zero.
	     */
	    public final int timeFor(int delta)
	    {
	        long scaledDelta = (long)delta << 10;
	        int absSpeed = vertSpeed;
	        if(absSpeed < 0)
	            absSpeed = -absSpeed;
	        long numerator = scaledDelta << 16;
	        int result = (int)((numerator / absSpeed) >> 16);
	        int minVal = 1;
	        if(result < minVal)
	            result = minVal;
	        return result;
	    }

	    /**
	     * Linear term speed * delta / 1024, plus in state 2 half gravity times the squared scaled
	     * delta. With speed 131072, gravity -524288 and delta 512: 65536 - 65536 = 0.
	     */
	    public final int distanceFor(int delta)
	    {
	        int dx = (speed * delta) >> 10;
	        if(state == 2)
	        {
	            int halfGrav = gravity >> 1;
	            int halfGravScaled = (halfGrav * delta) >> 10;
	            int t = (halfGravScaled * delta) >> 10;
	            dx += t;
	        }
	        return dx;
	    }

	    public final int heightFor(int delta)
	    {
	        return (vertSpeed * delta) >> 10;
	    }

	    // Static utility methods
	    public static int searchShorts(int key, short[] data) {
	        // Check cached position first
	        if (data[6] != -1) {
	            // Finds the last of the data[0] ascending keys from data[7] that is at or below
	            // key, remembering the hit in data[6]. The cached entry and the one after it are
	            // tried first; an entry whose successor wraps to index 0 needs only the lower
	            // bound.
	            short cached = data[6];
	            short nextCached;
	            if (cached < data[0] - 1) {
	                nextCached = (short)(cached + 1);
	            } else {
	                nextCached = 0;
	            }
	            if (data[cached + 7] <= key && (nextCached == 0 || data[nextCached + 7] > key)) {
	                return cached;
	            }
	            short prevCached = nextCached;
	            if (prevCached < data[0] - 1) {
	                nextCached = (short)(prevCached + 1);
	            } else {
	                nextCached = 0;
	            }
	            if (data[prevCached + 7] <= key && (nextCached == 0 || data[nextCached + 7] > key)) {
	                data[6] = prevCached;
	                return prevCached;
	            }
	        }
	        
	        // Binary search
	        int low = 0;
	        // Example: keys 0, 100, 200, 300 with key 250 move mid from 2 to 3, then high drops to
	        // 2 and 2 is returned.
	        int high = data[0] - 1;
	        int mid = data[0] >> 1;
	        
	        for (;;) {
	            if (high == low) {
	                break;
	            }
	            int v = data[mid + 7];
	            if (v < key) {
	                low = mid;
	                int step = (high - mid) >> 1;
	                if (step <= 0) step = 1;
	                mid += step;
	            } else if (v <= key) {
	                data[6] = (short)mid;
	                return mid;
	            } else {
	                high = mid - 1;
	                int step = (high - low) >> 1;
	                mid = high - step;
	            }
	        }
	        
	        // A key below the first entry clears the cache; a non-zero data[5] then repeats the
	        // search with data[5] as key, otherwise -1 is returned.
	        if (low != 0 || data[7] <= key) {
	            data[6] = (short)low;
	            return low;
	        }
	        data[6] = (short)-1;
	        if (data[5] != 0) {
	            return searchShorts(data[5], data);
	        }
	        return -1;
	    }

	    /**
	     * Segments must be ordered by X; positions before the first origin or past the last end
	     * give -1. The probe starts in the middle with a step halved each pass down to 1, so count
	     * 8 with x in segment 5 visits 4, 6, then 5.
	     */
	    public static int findSegmentIndex(int x, MotionState[] segments, int count) {
	        // Check bounds
	        if (x < segments[0].originX) return -1;
	        if (x > segments[count - 1].getAbsoluteX()) return -1;
	        
	        int index = count / 2;
	        int step = index;
	        boolean found = false;
	        
	        while (!found) {
	            if (step > 1) step /= 2;
	            if (segments[index].originX > x) {
	                index -= step;
	            } else if (segments[index].getAbsoluteX() < x) {
	                index += step;
	            } else {
	                found = true;
	            }
	        }
	        return index;
	    }

	    /**
	     * Draws a strip img_w wide at (srcX, srcY) from tiles sized by image.posX and posY,
	     * skipped unless the row can touch the 240 by 320 area. The first piece is cut to sw -
	     * dstX pixels starting dstX into the tile, count - 2 whole tiles follow, and the last
	     * piece fills up to srcX + img_w: sw 32, dstX 10, img_w 100, count 4 gives 22 + 32 + 32 +
	     * 14. Whole tiles go through drawClipped when dstY is non-zero or the tile height differs
	     * from img_h.
	     */
	    public static void drawTiled(Painter graphics, Sprite image, int count, short srcX, short srcY, 
	            short img_w, short img_h, short dstX, short dstY) {
	        int i = count - 2;
	        if (srcY > -img_h && srcY < 320) {
	            short sw = image.posX;
	            short sh = image.posY;
	            boolean needScale = (dstY != 0 || sh != img_h);
	            
	            short startX = (short)(sw - dstX);
	            if (srcX > -startX && srcX < 240) {
	                drawClipped(graphics, image, srcX, srcY, startX, img_h, dstX, dstY);
	            }
	            
	            short curX = (short)(srcX + startX);
	            for (int j = 0; j < i; j++) {
	                if (curX > -sw && curX < 240) {
	                    if (needScale) {
	                        drawClipped(graphics, image, curX, srcY, sw, img_h, (short)0, dstY);
	                    } else {
	                        graphics.drawImage(image, curX, srcY);
	                    }
	                }
	                curX += sw;
	            }
	            
	            short endX = (short)(srcX + img_w - curX);
	            if (curX > -endX && curX < 240) {
	                drawClipped(graphics, image, curX, srcY, endX, img_h, (short)0, dstY);
	            }
	        }
	    }

	    /**
	     * Intersects the destination rectangle with the painter's clip and draws only that part,
	     * shifting the source by how far the clip cut into the left or top: x -5, width 30, clip
	     * from 0 draws 25 pixels starting 5 into the source. graphics must be a ScreenPainter,
	     * whose Graphics clip is reset to the painter's clip after each draw.
	     */
	    private static void drawClipped(Painter graphics, Sprite image, short dstX, short dstY, 
	            short w, short h, short offX, short offY) {
	        int left = dstX;
	        int top = dstY;
	        short clipX = graphics.clipX;
	        short clipY = graphics.clipY;
	        short clipW = graphics.clipW;
	        short clipH = graphics.clipH;
	        
	        int right = clipX + clipW;
	        int dRight = dstX + w;
	        int bottom = clipY + clipH;
	        int dBottom = dstY + h;
	        
	        short drawW = clipX > dstX ? clipX : dstX;
	        short drawH = clipY > dstY ? clipY : dstY;
	        int drawR = right < dRight ? right : dRight;
	        int drawB = bottom < dBottom ? bottom : dBottom;
	        
	        short clippedW = (short)(drawR - drawW);
	        short clippedH = (short)(drawB - drawH);
	        
	        if (clippedW > 0 && clippedH > 0) {
	            graphics.drawSegment(image, drawW, drawH, 
	                    drawW + offX - left, drawH + offY - top, 
	                    clippedW, clippedH, (byte)0);
	            ((ScreenPainter)graphics).graphics.setClip(
	                    graphics.clipX, graphics.clipY, 
	                    graphics.clipW, graphics.clipH);
	        }
	    }

	    /**
	     * Skips the clip work for rectangles fully outside the 240 by 320 area.
	     */
	    public static void drawIfVisible(Painter graphics, Sprite image, short x, short y, 
	            short w, short h, short offX, short offY) {
	        if (x > -w && x < 240 && y > -h && y < 320) {
	            drawClipped(graphics, image, x, y, w, h, offX, offY);
	        }
	    }

	    /**
	     * Walks forward from index to the first segment ending at or past targetX and returns that
	     * end minus targetX, or 0 when the walk runs off the end; each skipped segment adds one
	     * recursion level.
	     */
	    public static int distanceToSegment(int targetX, int targetY, int index, MotionState[] segments, int count) {
	        if (index == -1) return 0;
	        int d = segments[index].getAbsoluteX() - targetX;
	        if (d < 0) {
	            int nextIdx = (index >= count - 1) ? -1 : index + 1;
	            d = distanceToSegment(targetX, targetY, nextIdx, segments, count);
	        }
	        return d;
	    }

	    /**
	     * type is child's depth minus parent's: while negative only parent climbs, while positive
	     * only child climbs, at 0 both climb, until they meet. Parent-side nodes get event -128
	     * with 0 on the way up, from the start node upward; child-side nodes get -128 with 1 after
	     * the recursion returns, so those run from the top down to the original child.
	     */
	    public static void linkNodes(Widget parent, Widget child, int type) {
	        if (parent == child) return;
	        
	        int nextType = type;
	        Widget save = null;
	        if (type <= 0) {
	            parent.dispatchEvent(parent, -128, 0);
	            parent = parent.parent;
	            nextType = type + 1;
	        }
	        if (type >= 0) {
	            save = child;
	            child = child.parent;
	            nextType--;
	        }
	        linkNodes(parent, child, nextType);
	        if (save != null) {
	            save.dispatchEvent(save, -128, 1);
	        }
	    }

	    /**
	     * CRC-32 with the reflected polynomial 0xEDB88320 and all-ones preset and final XOR; the
	     * table is rebuilt on every call and the 32-bit result sits in the low bits of the long.
	     */
	    public static long computeCrc(byte[] data, int offset, int length) {
	        long[] table = new long[256];
	        for (int i = 0; i < 256; i++) {
	            long crc = i;
	            for (int j = 0; j < 8; j++) {
	                if ((crc & 1L) != 0L) {
	                    crc = 0xEDB88320L ^ (crc >> 1);
	                } else {
	                    crc = crc >> 1;
	                }
	            }
	            table[i] = crc;
	        }
	        long result = 0xFFFFFFFFL;
	        for (int i = offset; i < offset + length; i++) {
	            long b = (data[i] & 0xFF) ^ result;
	            result = table[(int)(b & 0xFF)] ^ (result >> 8);
	        }
	        return 0xFFFFFFFFL ^ result;
	    }

	    /**
	     * Rows follow the 7 header shorts and the data[0] keys that searchShorts scans. data[1] is
	     * the column count and data[2] the element size: 2 reads whole shorts, 1 reads signed
	     * bytes. rowIndex is clamped or wrapped by clampIndex first. With size 1 and 3 columns,
	     * row 1 reads bytes 3, 4 and 5: the low byte of short src + 1 and both bytes of src + 2.
	     */
	    public static void unpackRow(int rowIndex, int[] output, int outOffset, short[] data) {
	        short entryCount = data[0];
	        short totalCols = data[2];
	        short cols = data[1];
	        int src = 7 + entryCount;
	        int idx = clampIndex(rowIndex, data) * totalCols * cols;
	        if (totalCols > 1) {
	            idx = (idx >> 1) + src;
	        }
	        for (int col = 0; col < cols; col++) {
	            short value;
	            if (totalCols == 2) {
	                value = data[idx];
	            } else {
	                // Two byte-sized values are packed into each short, high byte first
	                value = (byte)(data[src + (idx >> 1)] >> ((~idx & 1) << 3));
	            }
	            idx++;
	            output[col + outOffset] = value;
	        }
	    }

	    /**
	     * Maps each byte before the first 0 to the char of the same unsigned value, so bytes above
	     * 127 become Latin-1 characters; s.data must contain a 0.
	     */
	    public static String bytesToString(BinaryValue s) {
	        char[] chars = new char[zeroTerminatedLength(s.data)];
	        for (int i = 0; i < zeroTerminatedLength(s.data); i++) {
	            chars[i] = (char)(s.data[i] & 0xFF);
	        }
	        return new String(chars);
	    }

	    /**
	     * With flag true the named store is deleted and recreated with one record of the first
	     * offset bytes of data, or all of them when offset is -1. With flag false the existing
	     * store is opened without creation and the record with ID one below getNextRecordID is
	     * returned. Failures are swallowed, so a failed read hands back the data argument; the
	     * store is closed either way.
	     */
	    public static byte[] readOrWriteRecord(BinaryValue name, byte[] data, int offset, boolean flag) {
	        String slotName = bytesToString(name);
	        RecordStore rs = null;
	        slotName.length();
	        if (flag) {
	            try {
	                RecordStore.deleteRecordStore(slotName);
	            } catch (Throwable e) {
	            }
	        }
	        try {
	            rs = RecordStore.openRecordStore(slotName, flag);
	            if (flag) {
	                if (offset == -1) {
	                    offset = data.length;
	                }
	                rs.addRecord(data, 0, offset);
	            } else {
	                data = rs.getRecord(rs.getNextRecordID() - 1);
	            }
	        } catch (Throwable e) {
	        }
	        try {
	            if (rs != null) {
	                rs.closeRecordStore();
	            }
	        } catch (Throwable e) {
	        }
	        return data;
	    }

	    /**
	     * button -2 stacks renderer above the screen's current one through its parent2 link; other
	     * values leave the stack alone. Mode and focus are set before event -118 carrying button
	     * is dispatched on renderer.
	     */
	    public static void pushFocus(byte mode, FocusNode renderer, int button) {
	        Screen screen = shared.screen;
	        if (button == -2) {
	            renderer.parent2 = screen.renderer;
	            screen.renderer = renderer;
	        }
	        screen.mode = mode;
	        shared.screen.setFocus((Widget) screen);
	        renderer.dispatchEvent(screen.renderer, -118, button);
	    }

	    /**
	     * Event -3 comes when the root panel takes over as renderer; the whole screen is then
	     * repainted once.
	     */
	    public static void notifyEvent(int event) {
	        if (event == -3) {
	            repaintRequested = true;
	            shared.screen.invalidate();
	        }
	    }

	    /**
	     * When the current renderer has a parent2 link, that parent gets focus through pushFocus
	     * with mode 1; otherwise focus returns to the screen, the renderer slot is emptied and the
	     * node detached. screen.renderer must be non-null.
	     */
	    public static void popFocus(int button) {
	        Screen screen = shared.screen;
	        FocusNode current = screen.renderer;
	        FocusNode parent = current.parent2;
	        if (parent != null) {
	            pushFocus((byte) 1, parent, button);
	        } else {
	            shared.screen.setFocus((Widget) screen);
	            screen.renderer = null;
	            current.setParent((Container2) null);
	        }
	    }

	    /**
	     * Linear congruential step on shared.seed, not on this class's seed field; bits 16 to 30
	     * are reduced modulo the range, giving min..max inclusive for ranges up to 32768 values.
	     * Seed 0 becomes 2531011, whose bits give 38, and 38 % 2 gives 0 for (0, 1). Equal bounds
	     * return min without advancing the seed.
	     */
	    public static short randomShort(short min, short max) {
	        if (max == min) return min;
	        SharedContext ctx = shared;
	        ctx.seed = (ctx.seed * 214013) + 2531011;
	        return (short)(min + (((ctx.seed >> 16) & 0x7FFF) % (max - min + 1)));
	    }

	    /**
	     * Out-of-range indexes wrap to the opposite end when tuning[5] is non-zero and clamp
	     * otherwise: with 4 entries, -1 gives 3 or 0 and 4 gives 0 or 3. The wrap is one step, not
	     * a modulo, so -5 also gives 3.
	     */
	    public static int clampIndex(int val, short[] tuning) {
	        short maxIdx = tuning[0];
	        if (val < 0) {
	            if (tuning[5] != 0) {
	                return maxIdx - 1;
	            }
	            return 0;
	        }
	        if (val >= maxIdx) {
	            if (tuning[5] != 0) {
	                return 0;
	            }
	            return maxIdx - 1;
	        }
	        return val;
	    }

	    /**
	     * x and y are cut to short before culling, so values outside the short range wrap.
	     */
	    public static void drawImageAt(Painter graphics, Sprite image, int x, int y) {
	        short ix = (short) x;
	        short iy = (short) y;
	        short w = image.posX;
	        short h = image.posY;
	        if (ix > -w && ix < 240 && iy > -h && iy < 320) {
	            graphics.drawImage(image, ix, iy);
	        }
	    }

	    /**
	     * Writes digits right-aligned ending at index 14 with a 0 terminator at 15 and returns the
	     * first index; buf needs at least 16 bytes. -42 fills indexes 12 to 14 with '-', '4', '2'
	     * and returns 12.
	     */
	    public static int writeDecimal(byte[] buf, int val) {
	        boolean neg = false;
	        if (val < 0) {
	            neg = true;
	            val = -val;
	        }
	        int pos = 15;
	        buf[15] = 0;
	        do {
	            buf[--pos] = (byte)(48 + (val % 10));
	            val /= 10;
	        } while (val != 0);
	        if (neg) {
	            buf[--pos] = 45;
	        }
	        return pos;
	    }

	    /**
	     * Edges are inclusive, so rectangles that only touch overlap: (0, 0, 10, 10) and (10, 0,
	     * 5, 5) give true.
	     */
	    public static boolean rectsOverlap(short ax, short ay, short aw, short ah, short bx, short by, short bw, short bh) {
	        if (bx + bw >= ax && by + bh >= ay && ax + aw >= bx && ay + ah >= by) {
	            return true;
	        } else {
	            return false;
	        }
	    }

	    /**
	     * Copies at most idx bytes from src at offset into dest at count, stopping right after a 0
	     * byte, which is copied too.
	     */
	    public static void copyUntilZero(byte[] dest, byte[] src, int count, int offset, int idx) {
	        for (int i = 0; i < idx; i++) {
	            dest[count + i] = src[offset + i];
	            if (src[offset + i] == 0) return;
	        }
	    }

	    /**
	     * Each char becomes two big-endian bytes with no length or terminator, so "A" gives 0x00
	     * 0x41; returns the index after the last byte.
	     */
	    public static int writeChars(String name, byte[] buf, int offset) {
	        int len = name.length();
	        int pos = offset;
	        for (int i = 0; i < len; i++) {
	            int c = name.charAt(i);
	            buf[pos] = (byte)(c >>> 8);
	            buf[pos + 1] = (byte)(c & 0xFF);
	            pos += 2;
	        }
	        return pos;
	    }

	    /**
	     * True exactly for codes 0 to 10.
	     */
	    public static boolean isKnownCode(int code) {
	        if (code == 0) return true;
	        if (code == 1) return true;
	        if (code == 2) return true;
	        if (code == 3) return true;
	        if (code == 4) return true;
	        if (code == 5) return true;
	        if (code == 6) return true;
	        if (code == 7) return true;
	        if (code == 8) return true;
	        if (code == 9) return true;
	        if (code == 10) return true;
	        if (code == 10) return true;
	        if (code == 10) return true;
	        if (code == 10) return true;
	        return false;
	    }

	    // Static accessors
	    public static SlotManager getSlotManager() {
	        // Created on first use and stored in shared, so later callers get the same instance;
	        // shared must already be set.
	        if (shared.slotManager == null) {
	            shared.slotManager = new SlotManager();
	        }
	        return shared.slotManager;
	    }

	    public static VibrationHelper getVibrationHelper() {
	        // Same lazy creation in shared as getSlotManager.
	        if (shared.vibration == null) {
	            shared.vibration = new VibrationHelper();
	        }
	        return shared.vibration;
	    }

	    public static short[] makeQuad(short a, short b, short c, short d) {
	        short[] result = new short[4];
	        result[0] = a;
	        result[1] = b;
	        result[2] = c;
	        result[3] = d;
	        return result;
	    }

	    /**
	     * Copies the entry count, column count and element size that unpackRow reads; the rest of
	     * dest is left as it was.
	     */
	    public static short[] copyHeader(short[] src, short[] dest) {
	        dest[0] = src[0];
	        dest[1] = src[1];
	        dest[2] = src[2];
	        return dest;
	    }
}
