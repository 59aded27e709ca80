/*
 * Runs a rider simulation over rows of Hitbox sections, and also holds static helpers for drawing,
 * keyframe curves, record storage, text buffers and a two-thread lock. The public constructor
 * builds an owner instance that holds the 48 goals, the rows of sections and the active row index,
 * and it creates one rider instance through the private constructor. The rider tracks its
 * horizontal targetPos, height pos, speeds, trick and combo state along the section array it is
 * attached to. Rider methods report events upward through parent.dispatchTo to the owner's current
 * Goal, and the owner's boosted flag halves the rider's speeds and changes its gravity. The
 * drawing helpers only draw inside a 176 by 220 area and the canvas clip, and they shift the
 * source rectangle by however much the destination was clipped.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instances built with mode 1 take the owner branch of resetSections and resetSome, and any other
 * mode takes the rider branch, so the same fields carry different meanings on the two sides.
 */
public final class Engine2 {
    /**
     * Link table walked by reachable: entry i holds the index reached from i, and -1 ends a chain;
     * with the static values only index 2 links on, to 3.
     */
    public static byte[] linkA;
    public int prevIndex;
    public Channel channel;
    public int subState;
    public int level;
    public Bytes dataBuf;
    public boolean spareFlag;
    public int row;
    public int recoverTime;
    public static Skate skate;
    public int gravity;
    public byte mode;
    public Hitbox prevHit;
    public boolean trickQueued;
    public int pushSpeed;
    public int trickTime;
    public boolean finished;
    public int time;
    /**
     * On the owner this is the index of the active row in rows; the rider's constructor sets it to
     * 13107, and requestAction uses it as a height margin above the section anchor.
     */
    public int segment;
    public boolean cleared;
    public int bonusLift;
    /**
     * Twelve cells, indexed 0 to 11 by countCells and resetSections.
     */
    public Cell[] cells;
    public int offset;
    public int gravityLow;
    public int cursor;
    /**
     * Rider only: the Hitbox row it is attached to, set by attach, with sectionCount valid entries
     * that findSegment searches in start order.
     */
    public Hitbox[] sections;
    public int spinDir;
    /**
     * Last clock value handed out by nowMillis; it only ever grows.
     */
    public static int lastTime;
    public boolean primed;
    public int recordType;
    public boolean switching;
    public int sectionCount;
    /**
     * Owner only: one Hitbox array per row, with rowSizes giving how many entries of each are
     * used.
     */
    public Hitbox[][] rows;
    public boolean dirty;
    public static boolean globalFlag;
    public int gravityHigh;
    public static Object lock;
    /**
     * Eight slots shared by every fillValues call: the keyframe row goes in 0 to 3 and the
     * following row in 4 to 7, so a curve may have at most four outputs.
     */
    public static int[] scratch;
    public Goal lastGoal;
    public boolean sticky;
    public boolean queued;
    /**
     * Second link table, walked by reachableB: 0 and 2 lead to 3, 1 leads to 2, and 3 ends the
     * chain.
     */
    public static byte[] linkB;
    public int velocity;
    public static int maxLevel;
    public static Loader loader;
    public int airJumps;
    public boolean chained;
    public int facing;
    public int boostSpeed;
    public int jumpState;
    /**
     * Owner: the row restored by setStateCode. Rider: the constructor sets 78643, and moveTo adds
     * it to velocity on a boosted drop.
     */
    public int savedSegment;
    public int lastCombo;
    public boolean airborne;
    public Gauge gauge;
    /**
     * Rider: how many times each trick id from 0 to 16 was awarded, counted in endSegment and
     * cleared by resetSome.
     */
    public short[] trickCounts;
    public Slot[] slots;
    public int altSpeedNormal;
    public int pendingAction;
    public int speedBrake;
    public int trickDuration;
    public int altSpeedBrake;
    /**
     * Owner: 48 goals laid out four per level, found at level * 4 + cursor.
     */
    public Goal[] goals;
    /**
     * The owner's rider; the rider's own child field stays null because the private constructor
     * does not set it.
     */
    public Engine2 child;
    public Hitbox current;
    public int scrollSpeed;
    public int lastTrick;
    public int lastTick;
    public int timeBonus;
    public boolean active;
    /**
     * Set only on the rider, pointing back to the owner whose goals receive its events.
     */
    public Engine2 parent;
    public int falls;
    public int bestTotal;
    public boolean completed;
    public int comboPoints;
    public int speedPlain;
    public boolean allowed;
    public static Scene scene;
    public boolean rowUp;
    public int pendingTrick;
    public boolean bonusUsed;
    public int targetPos;
    public int gravityAlt;
    public int extraSpeed;
    /**
     * Owner: a state code tested by isValidKind and replaced by setStateCode. Rider: a countdown
     * set by stepSection to 333 minus what remained, which blocks another row change in the same
     * direction while above zero.
     */
    public int lifeTicks;
    public int slideTime;
    public static byte[] tableC;
    /**
     * Owner: the number of rows, used by stepSection and rowOffset as the bound. Rider: the time
     * the current trick started, which isDeadline adds trickLength to.
     */
    public int rowCount;
    public int trackIndex;
    public byte dataState;
    public int resetCounter;
    public int spinCount;
    public int altSpeedBrakeNormal;
    /**
     * Rider state: land sets 0, startGrind sets 1, launch, beginRun and onPress set 2, interrupt
     * on a 0x30 section sets 3, startDive sets 4, and handleStop and the constructors set 7;
     * isJumping accepts 3, 5 and 6, and isBusy accepts 3 and 4.
     */
    public int state;
    public int pos;
    public static boolean defaultFlag = true;
    public boolean scoreDirty;
    public boolean aborting;
    public int shownValue;
    /**
     * Owner: goal timer phase, where startGoal sets 1 and checkGoalCollision moves it to 2. Rider:
     * the best combo count, updated in commitCombo.
     */
    public int progress;
    public int[] rowSizes;
    public int timeMode;
    /**
     * Owner holds ten slots read by popQueue through queueTop; the rider holds five trick ids that
     * requestAction appends while a trick runs in the air and that endSegment consumes through
     * cursor.
     */
    public int[] queue;
    /**
     * Eight masks: four single bits and then the pair ORs 9 = 8|1, 5 = 4|1, 10 = 8|2 and 6 = 4|2.
     */
    public static int[] directionMasks;
    public int currentCmd;
    public int queueTop;
    public int score;
    public int comboCount;
    public int slideDuration;
    public static Engine engine;
    public int queueLen;
    public int bonusSpeed;
    /**
     * Nesting counts for acquireLock, slot 1 for mainSkate's main thread and slot 0 for every
     * other thread.
     */
    public static int[] lockCounts;
    public boolean enabled;
    public static Canvas canvas;
    public boolean effectsOn;
    /**
     * Turn value of the two-thread lock: the slot whose turn it is to proceed while both slots
     * hold a count.
     */
    public static int locknum = 1;
    public static Image image;
    public int trickHold;
    public int startPos;
    public int goalTimer;
    public static Skate mainSkate;
    public int brakeMode;
    public static int seedValue;
    public int landTime;
    public boolean boosted;

    static {
        // Only linkA, linkB, tableC, directionMasks, lockCounts, scratch, maxLevel, seedValue,
        // lock and globalFlag keep values from this block; the local arrays are dropped when it
        // ends.
        lockCounts = new int[2];
        scratch = new int[8];
        byte[] spareLinks1 = { 1, 6, 1, 1, 6, 1, -1, 1, 1, 6, 6 };
        maxLevel = 9;
        byte[] spareLinks2 = { -1, 0 };
        byte[] spareLinks3 = { -1, -1 };
        seedValue = 1956642855;
        directionMasks = new int[] { 1, 2, 4, 8, 9, 5, 10, 6 };
        byte[] spareLinks4 = { -1, -1 };
        byte[] spareLinks5 = { -1, -1 };
        tableC = new byte[] { -1, 0 };
        byte[] spareLinks6 = { -1, -1, -1 };
        byte[] spareLinks7 = { -1, -1 };
        byte[] spareLinks8 = { -1, -1, -1, -1 };
        byte[] spareLinks9 = { -1, -1 };
        linkA = new byte[] { -1, -1, 3, -1 };
        linkB = new byte[] { 3, 2, 3, -1 };
        byte[] spareLinks10 = { -1, 0 };
        byte[] spareLinks11 = { -1, 0, -1, 2, 1 };
        lock = new Object();
        globalFlag = false;
    }

    /**
     * Sprite metrics hold eight shorts per sprite: source x and y at +0 and +1, frame width and
     * height at +2 and +3, and the frame's offset from the draw point at +4 and +5. With clip set,
     * the frame is placed at its offset minus (offsetX, offsetY) and cut to the (x, y, w, h)
     * window; without it, the whole frame is drawn at its offset. Example without clip: x 10 and
     * frame offset 2 put the frame at 12, and if canvas.clipX is 15 the draw starts at 15 with
     * srcX = metrics + 3.
     */
    public static void drawSprite(Canvas canvas, FontSet font, int spriteIndex, short x, short y, short w, short h, short offsetX, short offsetY, boolean clip) {
        short frameX = font.metrics[(spriteIndex << 3) + 4];
        short frameY = font.metrics[(spriteIndex << 3) + 5];
        short frameW = font.metrics[(spriteIndex << 3) + 2];
        short frameH = font.metrics[(spriteIndex << 3) + 3];
        short originX = (short) (x + frameX);
        short originY = (short) (y + frameY);
        short drawW;
        short drawH;
        // The window keeps the intersection of the caller's box and the shifted frame, so a
        // scrolled frame shows only inside (x, y, w, h).
        if (clip) {
            short left = (short) (x + frameX - offsetX);
            short top = (short) (y + frameY - offsetY);
            int right = left + frameW;
            int limitRight = x + w;
            int bottom = top + frameH;
            int limitBottom = y + h;
            if (left > x) {
                x = left;
            }
            if (top > y) {
                y = top;
            }
            if (right < limitRight) {
                limitRight = right;
            }
            if (bottom < limitBottom) {
                limitBottom = bottom;
            }
            drawW = (short) (limitRight - x);
            drawH = (short) (limitBottom - y);
        } else {
            x += frameX;
            y += frameY;
            drawW = frameW;
            drawH = frameH;
        }
        // Second intersection, with the canvas clip, so drawFrame never receives pixels outside
        // it.
        short clipX = canvas.clipX;
        short clipY = canvas.clipY;
        int clipRight = clipX + canvas.clipW;
        int right = x + drawW;
        int clipBottom = clipY + canvas.clipH;
        int bottom = y + drawH;
        if (clipX > x) {
            x = clipX;
        }
        if (clipY > y) {
            y = clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleW = (short) (right - x);
        short visibleH = (short) (bottom - y);
        // The source start moves by exactly as far as x moved from the unclipped frame origin,
        // which keeps the pixels aligned after clamping.
        int srcX = font.metrics[(spriteIndex << 3) + 0] + x - originX;
        int srcY = font.metrics[(spriteIndex << 3) + 1] + y - originY;
        // In clip mode the frame was drawn shifted back by the offset, so the source moves forward
        // by it; with x 10, frame offset 0 and offsetX 4, srcX becomes metrics + 4.
        if (clip) {
            srcX += offsetX;
            srcY += offsetY;
        }
        // An empty or negative intersection means nothing is visible, and the draw and flush are
        // skipped.
        if (visibleW > 0 && visibleH > 0) {
            canvas.drawFrame(font.pixels, x, y, srcX, srcY, visibleW, visibleH, (byte) 0);
            canvas.flush();
        }
    }

    /**
     * Returns -1 when targetAct lies before the first start or past the last end, otherwise the
     * index of a segment covering it. The search steps by a divisor that halves but never drops
     * below 1, so the last phase walks one segment at a time until start <= targetAct <= endOf.
     */
    public static int findSegment(int targetAct, Hitbox[] segments, int numSegments) {
        if (targetAct < segments[0].start || targetAct > segments[numSegments - 1].endOf()) return -1;
        int divisor = numSegments / 2;
        int k = divisor;

        boolean divided = false;
        while (!divided) {
            if (divisor > 1) divisor /= 2;

            if (segments[k].start > targetAct) {
                k -= divisor;
            } else {
                if (segments[k].endOf() < targetAct) {
                    k += divisor;
                    continue;
                }
                divided = true;
            }
        }

        // A segment carrying neither flag 16 nor 32 can hand the result to a neighbour: the
        // previous one when it has flag 32 and targetAct is within 2234 of this segment's start,
        // or the next one when it has flag 16 and targetAct is within 2234 of this end. The first
        // and last segments never switch.
        boolean splitAct = (segments[k].flags & 0x30) != 0;
        int result = k;

        if (!splitAct && k > 0 && k < numSegments - 1) {
            if (segments[k - 1].hasFlag(32) && distanceTo(targetAct, -1, k, segments, numSegments) < 2234) {
                result = k - 1;
            } else if (segments[k + 1].hasFlag(16) && distanceTo(targetAct, 1, k, segments, numSegments) < 2234) {
                result = k + 1;
            }
        }

        return result;
    }

    /**
     * Curve layout shared with fillRow and wrapIndex: [0] key count, [1] outputs per key, [2]
     * bytes per value, [4] interpolation flag, [5] loop period or 0, [6] cached key index or -1,
     * then the key times from [7], then the value data. Returns the last key whose time is at most
     * expected.
     */
    private static int findIndex(int expected, short[] curve) {
        // curve[6] caches the last key found; try it and its successor first
        if (curve[6] != -1) {
            short cached = curve[6];
            // next and nextNext wrap to 0 past the last key, and a wrapped 0 counts as having no
            // upper bound.
            short next = cached < curve[0] - 1 ? (short) (cached + 1) : 0;
            short nextNext = next < curve[0] - 1 ? (short) (next + 1) : 0;
            if (curve[7 + cached] <= expected && (next == 0 || curve[7 + next] > expected)) {
                return cached;
            }
            if (curve[7 + next] <= expected && (nextNext == 0 || curve[7 + nextNext] > expected)) {
                curve[6] = next;
                return next;
            }
        }
        // Binary search for the largest key time <= expected. Example with keys 0, 10, 20, 30 and
        // expected 25: mid 2 holds 20 < 25, so lo 2 and mid 3; 30 > 25 gives hi 2, so the loop
        // ends and 2 is returned.
        int lo = 0;
        int hi = curve[0] - 1;
        int mid = curve[0] >> 1;
        while (hi != lo) {
            short val = curve[7 + mid];
            if (val < expected) {
                lo = mid;
                int step = (hi - mid) >> 1;
                if (step <= 0) step = 1;
                mid += step;
            } else if (val > expected) {
                hi = mid - 1;
                int step = (hi - lo) >> 1;
                mid = hi - step;
            } else {
                curve[6] = (short) mid;
                return mid;
            }
        }
        // expected lies before the first key. A looping curve searches again for its period, which
        // lands on the last key, so time wraps back to it; a non-looping curve returns -1.
        if (lo == 0 && curve[7] > expected) {
            curve[6] = -1;
            if (curve[5] != 0) {
                return findIndex(curve[5], curve);
            }
            return -1;
        }
        curve[6] = (short) lo;
        return lo;
    }

    /**
     * Draws an image strip: a first tile cut to width - sx, then tileCount - 2 full tiles, then a
     * last tile that fills up to totalWidth. Example: tile width 16, sx 4, destX 0, tileCount 4
     * and totalWidth 50 draw 12 pixels at 0, full tiles at 12 and 28, and 6 pixels at 44.
     */
    public static void drawTiled(Canvas canvas, FontSet font, int tileCount, short destX, short destY, short totalWidth, short totalHeight, short sx, short sy) {
        int tilesX = tileCount - 2;
        if (destY > -totalHeight && destY < 220) {
            short fontWidth = font.width;
            short fontHeight = font.height;

            // When the strip is cut vertically, every middle tile needs the clipped path;
            // otherwise drawImage is used directly with anchor 20, which is TOP | LEFT in MIDP
            // Graphics.
            boolean shouldClip = (sy != 0) || (fontHeight != totalHeight);

            short firstTileW = (short) (fontWidth - sx);
            if (destX > -firstTileW && destX < 176) {
                drawClipped(canvas, font, destX, destY, firstTileW, totalHeight, sx, sy);
            }

            short x = (short) (destX + firstTileW);

            // Tiles wholly left of 0 or at or past x 176 are skipped, but x still advances so the
            // later tiles stay in place.
            for (int i = 0; i < tilesX; i++) {
                if (x > -fontWidth && x < 176) {
                    if (shouldClip) {
                        drawClipped(canvas, font, x, destY, fontWidth, totalHeight, (short) 0, sy);
                    } else {
                        ((Screen) canvas).graphics.drawImage(font.image, x, destY, 20);
                    }
                }
                x += fontWidth;
            }

            short lastTileW = (short) (destX + totalWidth - x);
            if (x > -lastTileW && x < 176) {
                drawClipped(canvas, font, x, destY, lastTileW, totalHeight, (short) 0, sy);
            }
        }
    }

    // interpolates between the two keyframes around the given time when curve[4] == 1
    public static void fillValues(int actual, int[] out, short[] curve) {
        int idx;
        int outputDim = curve[1];
        int period = curve[5];
        int[] tmp = scratch;
        int expected = actual;
        // A looping curve folds time into [0, period), so actual -5 with period 100 becomes 95.
        if (period != 0) {
            expected %= period;
            if (expected < 0) expected += period;
        }
        idx = findIndex(expected, curve);
        fillRow(idx, tmp, 0, curve);
        if (curve[4] == 1) {
            int k;
            // Before the first key idx is -1, and wrapIndex clamps both idx and idx + 1 to key 0,
            // so act is 0 and the first key's values are returned unchanged.
            fillRow(idx + 1, tmp, 4, curve);
            int row0 = wrapIndex(idx, curve);
            int row1 = wrapIndex(idx + 1, curve);
            int start = curve[7 + row0];
            int end = curve[7 + row1];
            // When the pair wraps from the last key to the first, end moves up by one period, and
            // so does expected if it is past the wrap point, so the interpolation span stays
            // positive.
            if (row0 > row1) {
                if (expected < end) expected += period;
                end += period;
            }
            int act = end - start;
            if (act == 0) {
                for (k = 0; k < outputDim; k++) {
                    out[k] = tmp[k];
                }
                return;
            }
            // Adding half of the span with the sign of the sum rounds to the nearest integer.
            // Example: keys at 0 and 100 holding 10 and 30, expected 25: (75 * 10 + 25 * 30 + 50)
            // / 100 = 15.
            int half = act >> 1;
            if (half < 0) half = -half;
            for (k = 0; k < outputDim; k++) {
                int idx2 = (end - expected) * tmp[k] + (expected - start) * tmp[4 + k];
                tmp[k] = (idx2 + (idx2 < 0 ? -half : half)) / act;
            }
        }
        for (int i = 0; i < outputDim; i++) {
            out[i] = tmp[i];
        }
    }

    /**
     * Same layout as drawTiled, but each tile is sprite spriteIndex taken from the metrics table,
     * and the tile size comes from frame 0 whatever sprite is drawn.
     */
    public static void drawSpriteTiled(Canvas canvas, FontSet font, int spriteIndex, int totalTiles, short destX, short destY, short totalWidth, short totalHeight, short sx, short sy) {
        int tilesX = totalTiles - 2;
        if (destY > -totalHeight && destY < 220) {
            short cellWidth = font.widthOf(0);
            short cellHeight = font.heightOf(0);

            boolean shouldClip = (sy != 0) || (cellHeight != totalHeight);

            short firstTileW = (short) (cellWidth - sx);
            if (destX > -firstTileW && destX < 176) {
                drawSprite(canvas, font, spriteIndex, destX, destY, firstTileW, totalHeight, sx, sy, true);
            }

            short x = (short) (destX + firstTileW);

            for (int i = 0; i < tilesX; i++) {
                if (x > -cellWidth && x < 176) {
                    if (shouldClip) {
                        drawSprite(canvas, font, spriteIndex, x, destY, cellWidth, totalHeight, (short) 0, sy, true);
                    } else {
                        // Full-height middle tiles with no vertical offset need no window, so the
                        // frame is drawn at its own offset without clipping.
                        drawSpriteNoFlip(canvas, font, spriteIndex, x, destY, cellWidth, totalHeight, (short) 0, (short) 0);
                    }
                }
                x += cellWidth;
            }

            short lastTileW = (short) (destX + totalWidth - x);
            if (x > -lastTileW && x < 176) {
                drawSprite(canvas, font, spriteIndex, x, destY, lastTileW, totalHeight, (short) 0, sy, true);
            }
        }
    }

    /**
     * Distance from targetAct back to a segment's start (direction -1) or forward to its end
     * (direction 1). A negative result means targetAct is past that edge, and the search moves on
     * to the neighbour; running off the array gives 0. Example: segments [0,100] and [100,200],
     * targetAct 150, direction 1, segment 0: 100 - 150 < 0, so segment 1 gives 200 - 150 = 50.
     */
    public static int distanceTo(int targetAct, int direction, int segment, Hitbox[] segments, int numSegments) {
        if (segment == -1) return 0;

        int dist;
        if (direction == -1) {
            dist = targetAct - segments[segment].start;
        } else {
            dist = segments[segment].endOf() - targetAct;
        }

        if (dist < 0) return distanceTo(targetAct, direction, nextIndex(direction, segment, numSegments), segments, numSegments);

        return dist;
    }

    /**
     * Intersects the destination box with the canvas clip, and moves the source start (sx, sy) by
     * the amount cut from the left and top.
     */
    private static void drawClipped(Canvas canvas, FontSet font, short dx, short dy, short dw, short dh, short sx, short sy) {
        short origX = dx;
        short origY = dy;
        short clipX = canvas.clipX;
        short clipY = canvas.clipY;
        int clipRight = clipX + canvas.clipW;
        int right = dx + dw;
        int clipBottom = clipY + canvas.clipH;
        int bottom = dy + dh;

        if (clipX > dx) dx = clipX;
        if (clipY > dy) dy = clipY;
        if (clipRight < right) right = clipRight;
        if (clipBottom < bottom) bottom = clipBottom;

        short finalW = (short) (right - dx);
        short finalH = (short) (bottom - dy);

        if (finalW > 0 && finalH > 0) {
            canvas.drawFrame(font, dx, dy, sx + dx - origX, sy + dy - origY, finalW, finalH, (byte) 0);
            canvas.flush();
        }
    }

    /**
     * Draws the whole image at (dx, dy) with the TOP | LEFT anchor, but only when some part of it
     * overlaps the 176 by 220 area.
     */
    public static void drawAt(Canvas canvas, FontSet font, int dx, int dy) {
        short cx = (short) dx;
        short cy = (short) dy;

        short w = font.width;
        short h = font.height;

        if (cx > -w && cx < 176 && cy > -h && cy < 220) {
            ((Screen) canvas).graphics.drawImage(font.image, cx, cy, 20);
        }
    }

    /**
     * Treats d0 as how many levels deeper dest is than source. Each step climbs the deeper side,
     * or both sides at depth 0, until the two meet. On the way up every source-side widget gets
     * command -128 with 0. While the recursion unwinds, every dest-side widget gets -128 with 1,
     * from the one nearest the shared ancestor down to dest. Nothing is sent to the shared
     * ancestor itself.
     */
    public static void linkChain(Widget source, Widget dest, int d0) {
        if (source == dest) return;

        int d1 = d0;
        Widget srcLevel = source;
        Widget dstLevel = null;
        if (d0 <= 0) {
            srcLevel.sendCommand(srcLevel, -128, 0);
            srcLevel = srcLevel.parent;
            d1 = d0 + 1;
        }

        if (d0 >= 0) {
            dstLevel = dest;
            dest = dest.parent;
            d1--;
        }

        linkChain(srcLevel, dest, d1);

        if (dstLevel != null) {
            dstLevel.sendCommand(dstLevel, -128, 1);
        }
    }

    // two-thread lock: each side marks its entry and waits while the other side holds it and has the turn
    public static void acquireLock() {
        Thread thread = Thread.currentThread();
        int field = (thread == mainSkate.mainThread) ? 1 : 0;

        if (lockCounts[field] <= 0) {
            int otherField = (thread == mainSkate.mainThread) ? 0 : 1;

            synchronized (lock) {
                lockCounts[field] = 1;
                // The turn is given to the other side before waiting, so when both sides enter
                // together the one that wrote locknum last waits.
                locknum = otherField;
            }

            while (true) {
                synchronized (lock) {
                    if (lockCounts[otherField] <= 0 || locknum == field) {
                        break;
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            synchronized (lock) {
                lockCounts[field]++;
            }
        }
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, starting value all ones and a
     * final inversion. The 256-entry table is rebuilt on every call, and the & 0xFF keeps signed
     * data bytes from spoiling the index.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) crc = (crc >> 1) ^ 0xEDB88320L;
                else crc >>= 1;
            }
            table[i] = crc;
        }
        long crcValue = 0xFFFFFFFFL;
        for (int i = offset; i < offset + length; i++) {
            int index = (int) (crcValue ^ data[i]) & 0xFF;
            crcValue = (crcValue >> 8) ^ table[index];
        }
        return crcValue ^ 0xFFFFFFFFL;
    }

    // reads one row of channel values, 16-bit when curve[2] == 2, else packed bytes
    private static void fillRow(int index, int[] target, int offset, short[] curve) {
        int numSegments = curve[0];
        int bytesPerValue = curve[2];
        int outputDim = curve[1];
        int dataOffset = 7 + numSegments;

        // The value index is key * outputs; for 16-bit data it is turned into a short index just
        // after the key times.
        int bitPos = wrapIndex(index, curve) * bytesPerValue * outputDim;

        if (bytesPerValue > 1) {
            bitPos = (bitPos >> 1) + dataOffset;
        }

        for (int i = 0; i < outputDim; i++) {
            int k;

            if (bytesPerValue == 2) {
                k = curve[bitPos];
            } else {
                // One-byte values are packed two to a short, high byte first: an even index shifts
                // right by 8 and an odd index by 0, and the byte cast sign-extends. Example: the
                // short 0x12FE yields 18 for index 0 and -2 for index 1.
                k = (byte) (curve[dataOffset + (bitPos >> 1)] >> ((~bitPos & 1) << 3));
            }
            bitPos++;

            target[i + offset] = k;
        }
    }

    /**
     * Reads bytes up to the first zero and maps each one to the char with the same unsigned value,
     * 0 to 255.
     */
    public static String toJavaString(Bytes text) {
        char[] chars = new char[strLen(text.data)];

        for (int i = 0; i < strLen(text.data); ++i) {
            chars[i] = (char) (text.data[i] & 255);
        }

        return new String(chars);
    }

    /**
     * With update, the store named by key is deleted and recreated holding a single record of
     * buffer's first length bytes, or the whole buffer for -1. Without update, the store must
     * already exist, and the record with id getNextRecordID() - 1 replaces buffer. Every failure
     * is swallowed, so the caller gets back the buffer it passed in, and the store is closed
     * whenever it opened.
     */
    public static byte[] persist(Bytes key, byte[] buffer, int length, boolean update) {
        String name = toJavaString(key);
        RecordStore store = null;

        if (update) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Throwable ignored) {
            }
        }

        try {
            store = RecordStore.openRecordStore(name, update);
            if (update) {
                if (length == -1) {
                    length = buffer.length;
                }

                store.addRecord(buffer, 0, length);
            } else {
                buffer = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable ignored) {
        }

        return buffer;
    }

    // linear congruential generator
    public static short randomShort(short min, short max) {
        if (max == min) {
            return min;
        }
        Engine current = engine;
        // Advances the shared engine.seed and takes bits 16 to 30 of the new state, reduced modulo
        // the range size; max is included, so (0, 1) returns 0 or 1.
        int next = engine.seed * 214013 + 2531011;
        current.seed = next;
        return (short) (min + (next >> 16 & 0x7FFF) % (max - min + 1));
    }

    private static int wrapIndex(int p0, short[] curve) {
        int numSegments = curve[0];

        // looping curves (curve[5] != 0) wrap around, others clamp
        if (p0 < 0) {
            // Example with 4 keys: -1 becomes 3 on a looping curve and 0 otherwise, and 4 becomes
            // 0 on a looping curve and 3 otherwise.
            int k = curve[5] != 0 ? (numSegments - 1) : 0;
            p0 = k;
        } else if (p0 >= numSegments) {
            int k = curve[5] != 0 ? 0 : (numSegments - 1);
            p0 = k;
        }

        return p0;
    }

    /**
     * Writes value as decimal ASCII ending at index 14, with a zero terminator at 15, and returns
     * the index of the first character; the buffer needs at least 16 bytes. Example: -42 fills 12
     * with '-', 13 with '4' and 14 with '2', and returns 12.
     */
    public static int formatInt(byte[] buffer, int value) {
        boolean negative = false;

        if (value < 0) {
            negative = true;
            value = -value;
        }

        int index = 15;
        buffer[15] = 0;

        // The do-while writes at least one digit, so 0 becomes "0".
        do {
            --index;
            buffer[index] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);

        if (negative) {
            --index;
            buffer[index] = 45;
        }

        return index;
    }

    /**
     * index -2 links the panel on top of the scene's panel stack before it is told of the change;
     * other indexes leave the stack as it is and only pass the index on with event -118.
     */
    public static void pushPanel(byte transition, Panel panel, int index) {
        Scene activeScene = engine.scene;
        if (index == -2) {
            panel.next = activeScene.topPanel;
            activeScene.topPanel = panel;
        }
        activeScene.transition = transition;
        activeScene.refresh();
        panel.handle(activeScene.topPanel, -118, index);
    }

    /**
     * Copies at most skip bytes and stops after copying a zero, so a terminator is carried over
     * only when it falls within skip bytes.
     */
    public static void copyStr(byte[] buffer, byte[] str, int index, int offset, int skip) {
        for (int i = 0; i < skip; ++i) {
            buffer[index + i] = str[offset + i];
            if (str[offset + i] == 0) {
                return;
            }
        }
    }

    /**
     * Stores each char as two big-endian bytes and returns the index after the last byte written,
     * so calls can be chained.
     */
    public static int writeChars(String text, byte[] buffer, int index) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            buffer[index++] = (byte) (ch >>> 8);
            buffer[index++] = (byte) (ch & 0xff);
        }
        return index;
    }

    /**
     * Skips the draw entirely when the box lies outside the 176 by 220 area, then draws through
     * the windowed sprite path.
     */
    public static void drawCell(Canvas canvas, FontSet font, int spriteIndex, short dx, short dy, short dw, short dh, short sx, short sy) {
        if (dx > -dw && dx < 176 && dy > -dh && dy < 220) {
            drawSprite(canvas, font, spriteIndex, dx, dy, dw, dh, sx, sy, true);
        }
    }

    /**
     * When a panel lies under the top one, it is shown again through pushPanel with transition 1;
     * otherwise the scene is refreshed, left without a top panel, and the old top is closed.
     */
    public static void popPanel(int index) {
        Scene activeScene = engine.scene;
        Panel top = activeScene.topPanel;
        Panel next = top.next;
        if (next != null) {
            pushPanel((byte) 1, next, index);
            return;
        }
        activeScene.refresh();
        activeScene.topPanel = null;
        top.close((Handler) null);
    }

    public static void drawIfVisible(Canvas canvas, FontSet font, short dx, short dy, short dw, short dh, short sx, short sy) {
        if (dx > -dw && dx < 176 && dy > -dh && dy < 220) {
            drawClipped(canvas, font, dx, dy, dw, dh, sx, sy);
        }
    }

    /**
     * Created on first use and kept on the engine, so later calls and hasFeedback share the same
     * instance.
     */
    public static Feedback vibrationFeedback() {
        if (engine.vibration == null) {
            engine.vibration = new Feedback(2);
        }
        return engine.vibration;
    }

    public static Feedback soundFeedback() {
        if (engine.sound == null) {
            engine.sound = new Feedback(1);
        }
        return engine.sound;
    }

    public static short[] makeQuad(short a, short b, short c, short d) {
        short[] values = new short[4];
        values[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        return values;
    }

    /**
     * Returns target so the call can be used as an expression.
     */
    public static short[] copyTriple(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    private static int maxOf(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Undoes one acquireLock; slot 1 is used by mainSkate's main thread and slot 0 by every other
     * thread, matching acquireLock.
     */
    public static void releaseLock() {
        int[] counts = lockCounts;
        int field = (Thread.currentThread() == mainSkate.mainThread) ? 1 : 0;
        synchronized (lock) {
            counts[field]--;
        }
    }

    /**
     * Neighbour index in direction step, or -1 past either end; for example segment 0 with step -1
     * gives -1, and segment 2 of 3 with step 1 also gives -1.
     */
    private static int nextIndex(int step, int segment, int numSegments) {
        if (step == -1) {
            if (segment <= 0) return -1;
            return segment - 1;
        } else {
            if (segment >= numSegments - 1) return -1;
            return segment + 1;
        }
    }

    /**
     * Builds a one-character zero-terminated byte string.
     */
    public static Bytes byteToBytes(byte elementType) {
        byte[] data = new byte[] { elementType, 0 };
        return new Bytes(data);
    }

    /**
     * Align 0 keeps the start, align 1 centres by taking half the spare space, and any other value
     * puts the content at the end. Example: size 100 and inner 40 give 0, 30 or 60.
     */
    public static short alignOffset(byte align, short size, short inner) {
        short result = 0;
        if (align != 0) {
            result = (short) (size - inner);
            if (align == 1) {
                result >>= 1;
            }
        }
        return result;
    }

    /**
     * Tests all 32 bits, so a negative value counts its sign bit too.
     */
    public static int bitCount(int value) {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((value & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    public static void drawSpriteNoFlip(Canvas canvas, FontSet font, int spriteIndex, short dx, short dy, short dw, short dh, short sx, short sy) {
        drawSprite(canvas, font, spriteIndex, dx, dy, dw, dh, sx, sy, false);
    }

    /**
     * Follows linkA from start until target appears or -1 ends the chain. Example: from 2 the
     * chain reaches 3 and returns true, while from 0 it stops at -1 and returns false.
     */
    public static boolean reachable(byte start, byte target) {
        byte current = start;
        byte[] table = linkA;

        while (current != target) {
            if (current == -1) return false;
            current = table[current];
        }

        return true;
    }

    /**
     * Same walk over linkB; from 1 it passes 2 and reaches 3, so reachableB(1, 3) is true.
     */
    public static boolean reachableB(byte start, byte target) {
        byte current = start;
        byte[] table = linkB;

        while (current != target) {
            if (current == -1) return false;
            current = table[current];
        }

        return true;
    }

    public static short[] makePair(short a, short b) {
        short[] values = new short[2];
        values[0] = a;
        values[1] = b;
        return values;
    }

    /**
     * When the clock has not moved past lastTime, lastTime + 1 is returned without being stored,
     * so repeated calls within the same millisecond all return that value.
     */
    public static int nowMillis() {
        int r = (int) System.currentTimeMillis();
        if (lastTime < r) {
            lastTime = r;
            return r;
        } else {
            return lastTime + 1;
        }
    }

    /**
     * Converts with the platform default charset and copies the bytes into a new Bytes.
     */
    public static Bytes toAd(String str) {
        byte[] data = str.getBytes();
        Bytes result = new Bytes();
        result.append(data, 0, data.length);
        return result;
    }

    /**
     * Counts bytes before the first zero; the array must contain one.
     */
    public static int strLen(byte[] data) {
        int i;
        for (i = 0; data[i] != 0; ++i) {
        }

        return i;
    }

    /**
     * The public constructor builds the owner. The queue, cells and goals must exist before
     * resetSections, because its mode-1 branch resets every goal and cell and then resets the
     * rider. The static engine and its scene must already be set, because feedback, the gauge list
     * and the data buffer go through them.
     */
    public Engine2(int mode) {
        this.mode = (byte) mode;
        rows = null;
        rowSizes = null;
        queue = new int[10];
        goals = null;
        cells = null;
        slots = null;
        lifeTicks = 2;
        timeBonus = 0;
        spinCount = 2;
        brakeMode = 2;
        enabled = true;
        allowed = true;
        queueTop = -1;
        dataState = 1;
        effectsOn = true;
        primed = true;
        resetCounter = 0;
        progress = 0;
        cursor = -1;
        shownValue = -1;
        scrollSpeed = -1;
        velocity = 1;
        gravityAlt = 0;
        dataBuf = new Bytes();
        gauge = new Gauge(0);
        // The private constructor sets the rider's tuned speeds and gravities, and it links back
        // through parent before calling updateGravity, which reads parent.boosted.
        child = new Engine2(this, 0);
        Feedback feedback = vibrationFeedback();
        if (!feedback.vibrationEnabled) {
            feedback.vibrationEnabled = true;
        }
        channel = new Channel(1);
        Slot[] newSlots = new Slot[4];
        for (int i = 0; i < 4; i++) {
            newSlots[i] = new Slot();
        }
        slots = newSlots;
        Cell[] newCells = new Cell[12];
        for (int i = 0; i < 12; i++) {
            newCells[i] = new Cell();
        }
        cells = newCells;
        Goal[] newGoals = new Goal[48];
        for (int i = 0; i < 48; i++) {
            newGoals[i] = new Goal(0);
        }
        goals = newGoals;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        resetSections();
        Bytes target = dataBuf;
        // Appends the zero-terminated text "A.dat" to dataBuf, without its terminator.
        Bytes loaded = new Bytes().copyFrom(toAd("A.dat").data);
        target.append(loaded.data, 0, strLen(loaded.data));
        engine.scene.gauges.add(gauge);
    }

    /**
     * True exactly for 3 through 13.
     */
    public static boolean isValidKind(int n) {
        if (n != 3 && n != 4 && n != 5 && n != 6 && n != 7 && n != 8 && n != 9 && n != 10 && n != 11 && n != 12 && n != 13 && n != 13 && n != 13 && n != 13) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True for trick 1 and for tricks 2 through 5.
     */
    public static boolean isHoldTrick(int trick) {
        boolean grab = trick == 1;
        if (!grab && (trick < 2 || trick > 5)) {
            return false;
        }
        return true;
    }

    /**
     * Duration used by isDeadline, with -1 for tricks that have no entry, including 0 to 5.
     */
    public static int trickLength(int trick) {
        int length = -1;
        if (trick == 6) {
            length = 583;
        } else if (trick == 7) {
            length = 500;
        } else if (trick == 8) {
            length = 667;
        } else if (trick == 9) {
            length = 900;
        } else if (trick == 10) {
            length = 900;
        } else if (trick == 11) {
            length = 900;
        } else if (trick == 9) {
            length = 900;
        } else if (trick == 10) {
            length = 1250;
        } else if (trick == 11) {
            length = 1500;
        } else if (trick == 12) {
            length = 583;
        } else if (trick == 13) {
            length = 750;
        } else if (trick == 14) {
            length = 750;
        } else if (trick == 15) {
            length = 917;
        } else if (trick == 16) {
            length = 150;
        }
        return length;
    }

    /**
     * True while the rider is in the air, moving down, over a section with any of the 0x1c0 flags.
     */
    public final boolean isFallingOnRail() {
        if (state == 2 && velocity < 0 && current != null && (current.flags & 0x1c0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether trick may start: 0 starts it, 1 drops it and 2 queues it. While sticky, only
     * trick 16 is checked, and it needs the rider airborne, not falling, a next section in facing,
     * and pos at least the current anchor plus the segment margin and the next section's entry
     * anchor. Otherwise the request is dropped while recovering in timeMode 2, while trick 9 runs,
     * or for tricks 12 to 16. In the air with a trick running it is queued.
     */
    public final void requestAction(int trick) {
        int blocked;
        check: {
            if (sticky) {
                if (trick == 16) {
                    int dir = facing;
                    int next = nextIndex(dir, trackIndex, sectionCount);
                    if (!airborne) {
                        blocked = 1;
                        break check;
                    }
                    boolean falling = velocity < 0;
                    if (falling || next < 0 || next >= sectionCount) {
                        blocked = 1;
                        break check;
                    }
                    boolean low = pos < current.anchor() + segment;
                    if (low || pos < anchorOf(sections[next], dir, false)) {
                        blocked = 1;
                        break check;
                    }
                }
            } else {
                boolean stunned = recoverTime > 0 && timeMode == 2;
                if (stunned || currentCmd == 9 || trick >= 12 && trick <= 16) {
                    blocked = 1;
                    break check;
                }
            }
            if (state == 2 && currentCmd != 0) {
                blocked = 2;
            } else {
                blocked = 0;
            }
        }
        if (blocked != 0) {
            // while airborne a busy trick queues the next one
            if (blocked == 2 && queueLen < 5) {
                if (queueLen == 0) {
                    if (currentCmd == trick) {
                        return;
                    }
                } else if (trick == queue[queueLen - 1]) {
                    return;
                }
                queue[queueLen++] = trick;
            }
            return;
        }
        jumpState = 2;
        spinCount = 0;
        // The combo count grows only when the trick differs from the previous one.
        if (lastTrick != trick) {
            comboCount++;
        }
        // A running grab or hold trick (1 to 5) is awarded and ended before the new one replaces
        // it.
        boolean grab = currentCmd == 1;
        if (!grab) {
            int cmd = currentCmd;
            if (cmd >= 2 && cmd <= 5) {
                endSegment(current, true);
            }
        } else {
            endSegment(current, true);
        }
        if (isHoldTrick(trick)) {
            if (trick == 1) {
                trickDuration = 800;
                trickHold = 800;
            } else if (trick >= 2 && trick <= 5) {
                trickDuration = 800;
                trickHold = 800;
            }
            // Boost doubles the hold timing, to 1600 from 800, matching the halved speeds.
            if (parent.boosted) {
                trickDuration *= 2;
                trickHold *= 2;
            }
            randomizeSpin();
        }
        currentCmd = trick;
        // Records the start time that isDeadline and the award in endSegment measure from.
        rowCount = time;
        // Trick 16 aims at the near edge of the next section, the start when facing 1 and the end
        // when facing -1, pushes toward it at pushSpeed, leaves sticky mode and advances through
        // sections at once.
        if (trick == 16) {
            int next = nextIndex(facing, trackIndex, sectionCount);
            Hitbox target = sections[next];
            int edge;
            if (facing == 1) {
                edge = target.start;
            } else {
                edge = target.endOf();
            }
            targetPos = edge;
            int speed;
            if (facing == 1) {
                speed = pushSpeed;
            } else {
                speed = -pushSpeed;
            }
            scrollSpeed = speed;
            sticky = false;
            updateGravity();
            airborne = false;
            finished = true;
            advanceWhile();
            parent.dispatchTo(null, 0, 0, 2, -1);
        }
        if (trick == 9) {
            airJumps++;
            int lift;
            if (parent.boosted) {
                lift = bonusLift;
            } else {
                lift = speedPlain;
            }
            velocity = lift;
        }
    }

    /**
     * Example with offset 18350: x 100000 facing -1 gives 81650, and a sticky rider keeps x
     * unchanged.
     */
    public int adjustOffset(int x) {
        if (!this.sticky) {
            if (this.facing == -1) {
                x -= this.offset;
            } else {
                x += this.offset;
            }
        }
        return x;
    }

    /**
     * Owner method: restores spinCount from brakeMode and, unless the rider stands on a 0x1c0
     * section, completes a pending goal that is not waiting; scoreDirty then follows whether the
     * rider has a combo running.
     */
    public final void resetGrace() {
        spinCount = brakeMode;
        if ((child.current.flags & 0x1c0) != 0) {
            return;
        }
        Goal goal = currentGoal();
        if (goal != null && !goal.done && goal.pending) {
            goal.pending = false;
            if (!goal.waiting) {
                goal.unlocked = true;
                goal.done = true;
            }
        }
        scoreDirty = child.comboCount > 0;
    }

    /**
     * Counts the unlocked goals among the four at the current level, so the result runs from 0 to
     * 4.
     */
    public final int countCompletedTracks() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (isUnlocked(level, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Effect 0 plays only when both flags are set; any other call stops it, including on without
     * immediate.
     */
    public final void setEffects(boolean on, boolean immediate) {
        this.effectsOn = on;
        if (on && immediate) {
            engine.scene.effects.play(0, false);
            return;
        }
        Effects effects = engine.scene.effects;
        for (int i = 0; i < 1; i++) {
            effects.stop(0);
        }
    }

    public final boolean isDeadline(int now) {
        if (now >= rowCount + trickLength(currentCmd)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the rider in the air: any wait is cleared first, so setBrake runs before state changes,
     * and the current trick is awarded and ended.
     */
    private void beginRun() {
        jumpState = 2;
        spinCount = 0;
        clearWait();
        endSegment(current, true);
        state = 2;
    }

    /**
     * Called when the rider runs past the last section. If the owner's state code is a valid kind,
     * the rider is pinned to the end of the last section, the owner is marked finished, any trick
     * is settled, and a waiting goal completes unless still pending while an armed one fails.
     * Otherwise the rider bounces back.
     */
    private void tryLaunch() {
        if (isValidKind(this.parent.lifeTicks)) {
            trackIndex = sectionCount - 1;
            current = sections[trackIndex];
            targetPos = current.endOf();
            Engine2 owner = this.parent;
            owner.finished = true;
            owner.child.finishTrick();
            Goal goal = owner.currentGoal();
            if (goal != null) {
                if (goal.waiting) {
                    goal.waiting = false;
                    if (!goal.pending) {
                        goal.unlocked = true;
                        goal.done = true;
                    }
                }
                if (goal.armed) {
                    goal.armed = false;
                    goal.failed = true;
                }
            }
            return;
        }
        bounce();
    }

    public final int countCells(int kind) {
        int count = 0;
        for (int i = 0; i < 12; i++) {
            Cell cell = cells[i];
            if (cell.kind == kind && cell.found) {
                count++;
            }
        }
        return count;
    }

    /**
     * Owner method: starts the goal under the cursor, timed unless its type is 1. A positive limit
     * sets progress to 1, and checkGoalCollision moves it to 2 on its next call. Rider counters
     * and owner motion are reset last.
     */
    public final void startGoal() {
        int index = level * 4 + cursor;
        goals[index].activate(false);
        Goal goal = goals[index];
        if (goal.type != 1) {
            goal.startTimed();
        } else {
            goal.startUntimed();
        }
        goalTimer = goals[index].timeLimit;
        if (goalTimer > 0) {
            progress = 1;
        }
        child.resetCounters();
        resetMotion();
    }

    public final boolean gaugeActive() {
        return gauge.isActive();
    }

    public final boolean isGoalDone() {
        Goal goal = currentGoal();
        if (goal != null && goal.done) {
            return true;
        }
        return false;
    }

    /**
     * -1 means there is no next section, which hands over to tryLaunch and reports failure;
     * otherwise the previous section and index are kept so moveTo can roll back.
     */
    private boolean switchTrack(int index) {
        if (index == -1) {
            this.tryLaunch();
            return false;
        } else {
            this.prevHit = this.current;
            this.current = this.sections[index];
            this.prevIndex = this.trackIndex;
            this.trackIndex = index;
            return true;
        }
    }

    public final void resetCounters() {
        queueLen = 0;
        cursor = 0;
        lastTrick = 0;
        comboPoints = 0;
        comboCount = 0;
        timeBonus = 0;
        falls = 0;
    }

    /**
     * Walks section by section while targetPos lies beyond the current section's edge in facing,
     * and stops early once moveTo has put the rider into a jumping state.
     */
    public final void advanceWhile() {
        while (this.facing == 1 ? this.targetPos > this.current.endOf() : this.targetPos < this.current.start) {
            this.moveTo(nextIndex(this.facing, this.trackIndex, this.sectionCount));
            if (this.isJumping()) {
                return;
            }
        }
    }

    /**
     * Owner method: tries to move the rider one row up (segment - 1) or down. The check yields 0
     * for no move, 1 to move, or 2 to ask for trick 9. It refuses while the rider recovers in
     * timeMode 2, while an earlier row change in the same direction still counts down, outside the
     * row range, or when the rider's air direction disagrees.
     */
    public final boolean stepSection(boolean up, boolean allowJump) {
        int next = this.segment + (up ? -1 : 1);
        int childSub = child.subState;
        int dirSign = up ? -1 : 1;
        Engine2 rider = child;
        boolean stunned = rider.recoverTime > 0 && rider.timeMode == 2;
        int result;
        check: {
            if (!stunned) {
                if (child.lifeTicks > 0) {
                    Engine2 moving = child;
                    boolean wasUp = moving.lifeTicks > 0 && moving.rowUp;
                    if (up == wasUp) {
                        result = 0;
                        break check;
                    }
                }
                if (next >= 0 && next < rowCount && (child.state != 2 || childSub == 0 || childSub == dirSign)) {
                    int x = child.targetPos;
                    Hitbox[] row = rows[next];
                    int index = findSegment(x, row, rowSizes[next]);
                    if (index == -1) {
                        result = 0;
                    } else {
                        Hitbox hit = row[index];
                        int childState = child.state;
                        // While jumping, a section with any of the 0x1c0 flags is never entered.
                        if (child.isJumping()) {
                            if ((hit.flags & 0x1c0) != 0) {
                                result = 0;
                                break check;
                            }
                        }
                        // On the ground, sections with flag 2048, 4096 or any 0x1c0 flag are
                        // refused. reach is the rider's height plus a 2234 margin.
                        if (childState != 0 || !hit.hasFlag(2048) && !hit.hasFlag(4096) && (hit.flags & 0x1c0) == 0) {
                            int reach = child.pos + 2234;
                            // Moving up in the air below a section's limit, with under two air
                            // jumps used and no 0x8000 flag, asks for trick 9 instead of changing
                            // row.
                            if (up && child.state == 2 && child.airJumps < 2 && (hit.flags & 0x8000) == 0 && reach < hit.limit) {
                                result = 2;
                            } else if ((hit.flags & 0x30) != 0) {
                                result = 0;
                            } else if (reach < hit.anchorFor(x)) {
                                result = 0;
                            } else if (child.state == 2) {
                                // In the air each row change spends one spinCount, and none left
                                // refuses the move.
                                if (spinCount == 0) {
                                    result = 0;
                                } else {
                                    spinCount--;
                                    result = 1;
                                }
                            } else {
                                result = 1;
                            }
                        } else {
                            result = 0;
                        }
                    }
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
        }
        switch (result) {
            case 1: {
                if (child.state == 2) {
                    child.subState = up ? -1 : 1;
                }
                if (up) {
                    this.segment--;
                } else {
                    this.segment++;
                }
                child.attach(rows[this.segment], rowSizes[this.segment]);
                Engine2 moving = child;
                // A fresh change turns 0 into 333, and one made while 100 remain gives 233.
                moving.lifeTicks = 333 - moving.lifeTicks;
                moving.rowUp = up;
                dispatchTo(null, 0, up ? 1 : 2, 22, -1);
                return true;
            }
            case 2:
                if (allowJump) {
                    child.requestAction(9);
                }
                break;
            case 3:
                child.interrupt(5);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Ticks to cover distance at |scrollSpeed|, with speed in distance per 1024 ticks and at least
     * 1 tick. Example: distance 65536 at speed 131072 gives 512, and distanceIn(512) turns that
     * back into 65536.
     */
    public final int timeFor(int distance) {
        long scaled = (long) distance << 10;
        int speed = this.scrollSpeed;
        if (speed < 0) {
            speed = -speed;
        }
        int ticks;
        if ((ticks = (int) ((((long) scaled << 16) / speed) >> 16)) < 1) {
            ticks = 1;
        }
        return ticks;
    }

    /**
     * Halves the value under boost and gives it facing's sign, so 131072 facing -1 under boost
     * becomes -65536.
     */
    private int scaleSpeed(int value) {
        if (parent.boosted) {
            value /= 2;
        }
        return value * facing;
    }

    /**
     * Owner method: a new code resets the rider and starts it in row 0; the same code, when it is
     * a valid kind or a restart is under way, rebuilds the rider in savedSegment at x = timeBonus
     * and attaches it to that row.
     */
    public void setStateCode(int code) {
        this.finished = false;
        if (code != this.lifeTicks) {
            this.switching = true;
            this.child.lifeTicks = 0;
            this.child.reset();
            this.lifeTicks = code;
            this.segment = 0;
            this.child.dirty = true;
            return;
        }
        if (isValidKind(this.lifeTicks) || this.aborting) {
            this.switching = true;
            this.child.lifeTicks = 0;
            this.child.reset();
            this.segment = this.savedSegment;
            this.child.setSpeed(this.segment, this.timeBonus);
            this.child.attach(this.rows[this.segment], this.rowSizes[this.segment]);
        }
    }

    public final int distanceIn(int ticks) {
        return scrollSpeed * ticks >> 10;
    }

    public final void turnAround() {
        int dir;
        if (facing == -1) {
            dir = 1;
        } else {
            dir = -1;
        }
        facing = dir;
    }

    public final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 48; i++) {
            if (goals[i].unlocked) {
                count++;
            }
        }
        return count;
    }

    /**
     * No range check: stage * 4 + track must be below 48.
     */
    public final boolean isUnlocked(int stage, int track) {
        return goals[stage * 4 + track].unlocked;
    }

    /**
     * Null when the cursor is -1 or the index falls outside 0 to 47.
     */
    public final Goal currentGoal() {
        if (cursor == -1) {
            return null;
        }
        int index = level * 4 + cursor;
        if (index < 48 && cursor >= 0) {
            return goals[index];
        }
        return null;
    }

    /**
     * 1000 minus 100 per combo step, floored at 500, then minus 20 per fall, floored at 100, plus
     * time. Example: combo 3, falls 2 and time 40 give 700, then 660, then 700.
     */
    public final void computeTimeBonus() {
        this.timeBonus = 1000 - comboCount * 100;
        int bonus = this.timeBonus;
        int value = 500;
        if (bonus > 500) {
            value = bonus;
        }
        this.timeBonus = value;
        this.timeBonus -= falls * 20;
        int reduced = this.timeBonus;
        int floor = 100;
        if (reduced > 100) {
            floor = reduced;
        }
        this.timeBonus = floor;
        this.timeBonus += time;
    }

    /**
     * An expired goal that is not waiting is finished. A complete goal is armed when its kind is
     * valid, so tryLaunch can fail it later, and otherwise it fails at once.
     */
    public final void updateGoal() {
        Goal goal = currentGoal();
        if (goal != null) {
            if (goal.expired && !goal.waiting) {
                goal.pending = false;
                goal.finish();
            }
            if (goal.complete) {
                goal.pending = false;
                goal.waiting = false;
                if (isValidKind(goal.kind)) {
                    goal.armed = true;
                    return;
                }
                goal.failed = true;
            }
        }
    }

    /**
     * Looks one section ahead in facing: a wall code interrupts, blocked bounces, the track end
     * goes through tryLaunch, and flat, rail or drop codes do nothing here.
     */
    public final void checkAhead() {
        int step = classifyStep(nextIndex(facing, trackIndex, sectionCount), true);
        if (step != 5 && step != 6) {
            if (step == 7) {
                bounce();
                return;
            }
            if (step == 8) {
                tryLaunch();
            }
            return;
        }
        interrupt(step);
    }

    /**
     * Returns the rider to the ground at brake mode 1 with fresh speeds, and replays a press that
     * was held back by onPress.
     */
    public final void land() {
        pendingTrick = 0;
        computeTimeBonus();
        state = 0;
        subState = 0;
        setBrake(1);
        updateSpeeds();
        if (queued) {
            onPress();
        }
    }

    public final int parentSegment() {
        return parent.segment;
    }

    /**
     * Counts down recoverTime. Once it runs out, timeMode 2 ends in a soft halt and the other
     * modes turn the rider around at brake 0. Meanwhile speeds are recomputed from scratch and
     * scaled by the time left over the full 583 or 750, so the scaling never compounds; 375 of 750
     * gives half speed.
     */
    public void dash(int amount) {
        this.recoverTime -= amount;
        if (this.recoverTime <= 0) {
            if (this.timeMode == 2) {
                this.halt(false);
            } else {
                this.turnAround();
                this.setBrake(0);
                this.updateSpeeds();
            }

            this.timeMode = 0;
            return;
        }
        this.updateSpeeds();
        int full = 583;
        if (this.timeMode == 1) {
            full = 750;
        }

        this.scrollSpeed = this.scrollSpeed * this.recoverTime / full;
        this.velocity = this.velocity * this.recoverTime / full;
    }

    /**
     * In the air, arrival lands the rider facing dir with a 250 delay. On the ground, the same
     * direction sets brake 1, and the opposite direction starts a 750 recovery in timeMode 1
     * unless one is running, or, for a valid-kind owner, just sets brake 0.
     */
    public void handleArrival(int dir) {
        if (this.state == 0) {
            if (this.currentCmd == 1) {
                this.endSegment(this.prevHit, true);
            }

            if (this.facing == dir) {
                this.setBrake(1);
                this.primed = true;
            } else {
                if (this.timeMode == 1) {
                    return;
                }

                if (isValidKind(this.parent.lifeTicks)) {
                    this.setBrake(0);
                } else {
                    this.timeMode = 1;
                    this.recoverTime = 750;
                }
            }
        } else {
            this.pendingAction = 250;
            this.state = 0;
            this.subState = 0;
            this.setBrake(0);
            this.facing = dir;
        }

        this.updateSpeeds();
        this.parent.dispatchTo((Hitbox) null, 0, this.facing == 1 ? 4 : 3, 22, -1);
    }

    // 0 flat, 1 rail, 2 drop, 5/6 wall, 7 blocked, 8 end of track
    private int classifyStep(int index, boolean useCurrent) {
        // -1 is the track end. base is the rider's height, raised to the current section's exit
        // anchor when useCurrent is set, and it is compared with the next section's entry anchor.
        if (index == -1) {
            return 8;
        }
        int height = this.pos;
        int base = height;
        if (useCurrent) {
            int anchor = anchorOf(current, facing, true);
            if (anchor > height) {
                base = anchor;
            }
        }
        Hitbox next = this.sections[index];
        int nextAnchor = anchorOf(next, facing, false);
        int diff = nextAnchor - base;
        if (diff < 0) {
            diff = -diff;
        }
        if (diff < 2234) {
            if ((next.flags & 0x1a00) != 0) {
                return 5;
            }
            if ((next.flags & 0x1c0) != 0) {
                return 1;
            }
            return 0;
        }
        // A rise is blocked unless the rider is grinding, the owner's code is a valid kind, or the
        // section has the direction's pass flag: 0x4000 facing -1, 0x2000 facing 1. A rise of at
        // most 29491 seen from the ground gives 5, and any other rise gives 6.
        if (nextAnchor > base) {
            if (state != 1 && !isValidKind(parent.lifeTicks) && (facing == -1 ? (next.flags & 0x4000) == 0 : (next.flags & 0x2000) == 0)) {
                return 7;
            }
            boolean tall = nextAnchor > base + 29491;
            if (!tall && state != 1 && state != 2) {
                return 5;
            }
            return 6;
        }
        return 2;
    }

    /**
     * Called by moveTo when the rider passes from one 0x30 section to another. Pending trick 10 or
     * 11 keeps it on the ground and performs that trick. Otherwise it takes off with two air jumps
     * and a lift picked by brake mode and boost. Both paths stop horizontal motion and make the
     * rider sticky.
     */
    public final void launch() {
        finished = false;
        int pending = this.pendingTrick;
        if (pending != 11 && pending != 10) {
            state = 2;
            airborne = true;
            airJumps = 2;
            int lift;
            if (brakeMode == 1) {
                if (parent.boosted) {
                    lift = this.altSpeedBrakeNormal;
                } else {
                    lift = speedBrake;
                }
            } else if (parent.boosted) {
                lift = altSpeedBrake;
            } else {
                lift = altSpeedNormal;
            }
            velocity = lift;
        } else {
            state = 0;
            subState = 0;
            setBrake(0);
            requestAction(this.pendingTrick);
            airborne = false;
            velocity = 0;
        }
        scrollSpeed = 0;
        queued = false;
        sticky = true;
        updateGravity();
        jumpState = 2;
        spinCount = 0;
        this.pendingTrick = 0;
    }

    public int currentXScaled() {
        return this.adjustOffset(this.targetPos);
    }

    /**
     * Awards and ends a running grab or hold trick and commits any combo; a hold trick (2 to 5) is
     * then started again through requestAction.
     */
    public final void finishTrick() {
        int cmd = this.currentCmd;
        boolean hold = cmd >= 2 && cmd <= 5;
        if (hold || cmd == 1) {
            endSegment(current, true);
        }
        if (comboPoints >= 0) {
            commitCombo();
        }
        if (hold) {
            requestAction(cmd);
        }
    }

    /**
     * Moves the rider onto section index and settles its state. On the ground a change between
     * 0x30 and other sections launches or lands; otherwise the step code picks slide, dive, grind,
     * run or bounce. A grinding rider keeps grinding only on a level rail that is not uphill. An
     * airborne one stops only at walls, blocks and the end. When nothing accepts the move, the old
     * section is restored and targetPos is clamped into it.
     */
    private void moveTo(int index) {
        if (!switchTrack(index)) {
            return;
        }
        // Off the ground, height is first set to the exit anchor of the section being left, so
        // classifyStep measures from there.
        if (state != 2 && !isJumping()) {
            pos = anchorOf(prevHit, facing, true);
        }
        boolean handled;
        check: {
            if (state == 0) {
                boolean done;
                if ((prevHit.flags & 0x30) != 0) {
                    if ((current.flags & 0x30) != 0) {
                        launch();
                    } else {
                        land();
                    }
                    done = true;
                } else {
                    int step = classifyStep(trackIndex, false);
                    if (step == 0) {
                        if ((current.flags & 0x30) != 0) {
                            if (isUphill()) {
                                clearWait();
                                jumpState = 2;
                                spinCount = 0;
                                pendingTrick = 0;
                                if (currentCmd == 1) {
                                    endSegment(prevHit, true);
                                }
                                state = 4;
                                subState = 0;
                                if (brakeMode == 1) {
                                    slideDuration = 466;
                                } else {
                                    slideDuration = 583;
                                }
                                if (this.parent.boosted) {
                                    slideDuration *= 2;
                                }
                            } else {
                                startDive();
                            }
                        }
                        done = true;
                    } else if (step == 1) {
                        startGrind();
                        done = true;
                    } else if (step == 2) {
                        // Dropping off a 0x0c section while rising with a press queued adds a
                        // fifth to scrollSpeed and extra lift, larger when spinCount + 300 <= 0.
                        if ((prevHit.flags & 0xc) != 0 && velocity > 0 && queued) {
                            scrollSpeed += scrollSpeed / 5;
                            if (spinCount + 300 <= 0) {
                                int lift = velocity;
                                int add;
                                if (this.parent.boosted) {
                                    add = boostSpeed;
                                } else {
                                    add = 203162;
                                }
                                velocity = lift + add;
                                Engine2 owner = this.parent;
                                owner.dispatchTo(null, 0, 0, 1, -1);
                                owner.scoreDirty = true;
                            } else {
                                int lift = velocity;
                                int add;
                                if (this.parent.boosted) {
                                    add = savedSegment;
                                } else {
                                    add = 157286;
                                }
                                velocity = lift + add;
                                Engine2 owner = this.parent;
                                owner.dispatchTo(null, 0, 0, 0, -1);
                                owner.scoreDirty = true;
                            }
                        }
                        beginRun();
                        done = true;
                    } else if (step != 5 && step != 6) {
                        bounce();
                        done = false;
                    } else {
                        done = interrupt(step);
                    }
                }
                if (done) {
                    handled = true;
                    break check;
                }
            }
            if (state == 1) {
                int anchor = anchorOf(current, facing, false);
                int prevAnchor = anchorOf(prevHit, facing, true);
                int diff = anchor - prevAnchor;
                if (diff < 0) {
                    diff = -diff;
                }
                boolean kept;
                if (diff < 2234) {
                    if ((current.flags & 0x1c0) != 0 && !isUphill()) {
                        kept = true;
                    } else {
                        interrupt(6);
                        kept = false;
                    }
                } else if (anchor < prevAnchor) {
                    beginRun();
                    kept = true;
                } else {
                    interrupt(6);
                    kept = false;
                }
                if (kept) {
                    handled = true;
                    break check;
                }
            }
            if (state == 2) {
                int step = classifyStep(trackIndex, false);
                boolean kept;
                if (step != 5 && step != 6) {
                    if (step != 7) {
                        kept = step != 8;
                    } else {
                        bounce();
                        kept = false;
                    }
                } else {
                    interrupt(step);
                    kept = false;
                }
                if (kept) {
                    handled = true;
                    break check;
                }
            }
            handled = state == 3 || state == 4;
        }
        if (!handled) {
            switchTrack(this.prevIndex);
            int x = this.targetPos;
            int end = current.endOf();
            if (x < end) {
                end = x;
            }
            this.targetPos = maxOf(end, current.start);
            return;
        }
        // Sliding or diving riders are pinned to the downhill end of the new section, chosen by
        // facing and slope.
        if (isBusy()) {
            boolean right = facing == 1;
            if (right == isUphill()) {
                this.targetPos = current.endOf();
            } else {
                this.targetPos = current.start;
            }
            pos = current.anchor();
            return;
        }
        if (state != 2 && !isJumping()) {
            pos = current.anchorFor(this.targetPos);
            if (state == 0 || state == 1) {
                updateSpeeds();
            }
        }
    }

    /**
     * For sections with any 0x1bc flag, returns limit when the slope flag matches the direction
     * (0x94 for 1, 0x128 for -1) and anchor() otherwise. forward false reverses the direction
     * first, so the same section yields its opposite end.
     */
    private static int anchorOf(Hitbox seg, int dir, boolean forward) {
        if ((seg.flags & 0x1bc) != 0) {
            if (!forward) {
                int flipped;
                if (dir == 1) {
                    flipped = -1;
                } else {
                    flipped = 1;
                }
                dir = flipped;
            }
            if (dir == 1 ? (seg.flags & 0x94) != 0 : (seg.flags & 0x128) != 0) {
                return seg.limit;
            }
        }
        return seg.anchor();
    }

    /**
     * A hard or forced stop clears the rider's counters once the owner's goal has failed or
     * completed. Only an idle rider on the ground or stopped is halted, unless forced. A soft stop
     * starts a 583 recovery in timeMode 2. A running hold trick (2 to 5) is left going. Otherwise
     * the rider stops fully in state 7 with no speed.
     */
    private void handleStop(boolean hard, boolean forced) {
        if ((hard || forced) && (parent.goalFailed() || parent.isGoalDone())) {
            resetCounters();
        }
        int cmd = this.currentCmd;
        boolean sliding = cmd == 11 || cmd == 10;
        boolean idle = !sliding && (state == 0 || state == 7);
        if (!idle && !forced) {
            return;
        }
        finishTrick();
        if (timeMode != 2 && !hard) {
            setBrake(0);
            timeMode = 2;
            this.recoverTime = 583;
            return;
        }
        int current = this.currentCmd;
        if (current >= 2 && current <= 5) {
            return;
        }
        clearWait();
        jumpState = 2;
        spinCount = 0;
        setBrake(0);
        state = 7;
        subState = 0;
        scrollSpeed = 0;
        velocity = 0;
    }

    /**
     * A goal counts as failed when flagged, when its timer ran out after the timed phase began, or
     * when its kind is valid and the run has finished; a completed goal never counts.
     */
    public final boolean goalFailed() {
        Goal goal = currentGoal();
        if (goal == null) {
            return false;
        }
        if (goal.done) {
            return false;
        }
        if (goal.failed) {
            return true;
        }
        if (goal.timeLimit > 0 && progress == 2 && goalTimer <= 0) {
            return true;
        }
        if (isValidKind(goal.kind) && finished) {
            return true;
        }
        return false;
    }

    /**
     * Adds gravity over ticks with the same 1024 scaling as distanceIn, and never lets the fall
     * speed go below -327680.
     */
    public final void applyGravity(int ticks) {
        velocity += gravity * ticks >> 10;
        velocity = maxOf(velocity, -327680);
    }

    /**
     * Owner method: clears the timer phase, activates the goal under level and cursor when both
     * are in range, and refreshes an unlocked goal that has rule 6.
     */
    public final void selectGoal() {
        progress = 0;
        if (level >= 0 && level < 12 && cursor >= 0 && cursor < 4) {
            Goal goal = goals[level * 4 + cursor];
            goal.activate(false);
            if (goal.unlocked && goal.hasRule(6)) {
                goal.refresh(true);
            }
            lastGoal = goal;
        }
    }

    public final int firstTrackKind() {
        return goalKind(level * 4 + 0);
    }

    /**
     * With award, the running trick is reported to the goal as event 11, counted, and scored by
     * hold time into comboPoints, and a grab also resets the owner's grace. In the air the next
     * queued trick then starts; on the ground the time bonus is recomputed.
     */
    public final void endSegment(Hitbox hit, boolean award) {
        if (currentCmd != 0) {
            if (award) {
                Engine2 owner = this.parent;
                owner.dispatchTo(hit, currentCmd, 0, 11, -1);
                owner.scoreDirty = true;
                owner.trickTime = 0;
                trickCounts[currentCmd]++;
                comboPoints = trickScore(currentCmd, time - rowCount) + comboPoints;
                if (currentCmd == 1) {
                    this.parent.resetGrace();
                }
                lastTrick = currentCmd;
            }
            currentCmd = 0;
            if (state == 2) {
                chained = true;
                if (cursor < queueLen) {
                    requestAction(queue[cursor++]);
                    return;
                }
            } else {
                computeTimeBonus();
            }
        }
    }

    /**
     * Score gains combo * comboPoints, with both the gain and the total capped at 999999. A gain
     * is reported only when the owner has scoring pending, and multi-trick gains also feed the
     * owner's comboPoints up to 500 when not boosted and no bonus was taken.
     */
    public final void commitCombo() {
        int combo = this.comboCount;
        lastCombo = combo;
        shownValue = comboPoints;
        int total = combo * comboPoints;
        int capped = 999999;
        if (total < 999999) {
            capped = total;
        }
        int points = capped;
        int sum = this.score + capped;
        int newScore = 999999;
        if (sum < 999999) {
            newScore = sum;
        }
        this.score = newScore;
        Engine2 owner = this.parent;
        if (owner.scoreDirty && points != 0) {
            owner.dispatchTo(null, 0, points, 3, combo);
            if (combo > 1 && !owner.boosted && !owner.bonusUsed) {
                owner.comboPoints += points;
                if (owner.comboPoints > 500) {
                    owner.comboPoints = 500;
                }
            }
        }
        owner.bonusUsed = false;
        owner.scoreDirty = false;
        owner.trickTime = 0;
        int best = this.bestTotal;
        int result;
        if (best > (result = this.score)) {
            result = best;
        }
        this.bestTotal = result;
        if (combo > 1) {
            // passedMilestone runs before progress and level are overwritten, because it reads the
            // old bests.
            if (combo > progress) {
                boolean passedCombo = passedMilestone(combo, 0);
                progress = combo;
                if (passedCombo && recordType != 0) {
                    recordType = 0;
                }
            }
            if (points > level) {
                boolean passedPoints = passedMilestone(points, 1);
                level = points;
                if (passedPoints && recordType != 1) {
                    recordType = 1;
                }
            }
        }
        resetCounters();
    }

    /**
     * Only leaves a wait when one is active, so brake mode stays unchanged otherwise.
     */
    private void clearWait() {
        if (timeMode != 0) {
            timeMode = 0;
            setBrake(0);
        }
    }

    /**
     * Reverses the rider at base speed 131072, or interrupts into state 5 when the owner's code is
     * a valid kind. In the air it restores two air jumps and halves upward speed; on the ground
     * vertical speed flips.
     */
    private void bounce() {
        if (!isValidKind(parent.lifeTicks)) {
            clearWait();
            jumpState = 2;
            spinCount = 0;
            endSegment(current, false);
            if (state != 2 && comboCount > 0) {
                commitCombo();
            }
            if (state == 2) {
                airJumps = 2;
                if (velocity >= 0) {
                    velocity >>= 1;
                }
            } else {
                velocity = -velocity;
            }
            turnAround();
            setBrake(0);
            scrollSpeed = scaleSpeed(131072);
            return;
        }
        interrupt(5);
    }

    // ticks needed to cover the distance: solves the ballistic equation in the air, linear on the ground
    public int estimateTime(int distance) {
        int time;
        if (this.state == 2) {
            int negVel = -this.velocity;
            int vel = this.velocity;
            // Takes the root of v^2 + 2 * g * d in 16.16 form and divides (-v - root) by gravity,
            // then scales to ticks like timeFor; on the ground it is distance * 1024 / velocity.
            time = (int) (((long) (negVel
                    - (int) Math.sqrt((long) ((int) ((long) vel * vel >> 16) + ((int) ((long) this.gravity * distance >> 16) << 1)) << 16))
                    << 16) / this.gravity) << 10 >> 16;
        } else {
            time = (int) ((((long) distance << 10 << 16) / this.velocity) >> 16);
        }

        if (time < 1) {
            time = 1;
        }

        return time;
    }

    /**
     * Takes the top of the owner's queue, marks the slot empty with -1 and lowers queueTop; the
     * queue must not be empty.
     */
    public final int popQueue() {
        int value = queue[queueTop];
        queue[queueTop--] = -1;
        return value;
    }

    /**
     * Tricks 1 to 5 and 9 score by hold time: 5 * (500 + held) / 1000, so 0 ms gives 2 and 700 ms
     * gives 6. Tricks 6 to 8 and 12 to 16 give 10, tricks 10 and 11 give 15, and anything else
     * gives 0.
     */
    public final int trickScore(int trick, int held) {
        boolean grab = trick == 1;
        if (!grab) {
            boolean hold = trick >= 2 && trick <= 5;
            if (!hold && trick != 9) {
                if (trick >= 6 && trick <= 8 || trick == 9 || trick >= 12 && trick <= 16) {
                    return 10;
                }
                if (trick != 11 && trick != 10) {
                    if (trick >= 12 && trick <= 16) {
                        return 20;
                    }
                    return 0;
                }
                return 15;
            }
        }
        return 5 * (500 + held) / 1000;
    }

    public static boolean hasFeedback() {
        return vibrationFeedback().vibrationEnabled;
    }

    public final boolean isJumping() {
        if (state != 5 && state != 3 && state != 6) {
            return false;
        }
        return true;
    }

    /**
     * Base speed is 163840 at brake mode 1 and 131072 otherwise, halved by boost and signed by
     * facing. Only sections whose low 13 flag bits equal exactly 4, 8, 128 or 256 scale horizontal
     * speed by factor / 65536 and get vertical speed from base * slope / 65536.
     */
    public final void updateSpeeds() {
        int base;
        if (brakeMode == 1) {
            base = scaleSpeed(163840);
        } else {
            base = scaleSpeed(131072);
        }
        int factor;
        switch (current.flags & 0x1fff) {
            case 4:
            case 8:
                factor = 61604;
                break;
            case 128:
            case 256:
                factor = 56754;
                break;
            default:
                factor = 65536;
                break;
        }
        scrollSpeed = (int) ((long) base * factor >> 16);
        int slope;
        switch (current.flags & 0x1fff) {
            case 4:
                slope = -22413;
                break;
            case 8:
                slope = 22413;
                break;
            case 128:
                slope = -32768;
                break;
            case 256:
                slope = 32768;
                break;
            default:
                slope = 0;
                break;
        }
        velocity = (int) ((long) base * slope >> 16);
        // A jumping rider heading upward is turned back with no vertical speed.
        if (isJumping() && velocity > 0) {
            turnAround();
            scrollSpeed = -scrollSpeed;
            velocity = 0;
        }
    }

    /**
     * Starts grinding with a pending hold trick 2 to 5, or with trick 2 when none is pending.
     */
    public final void startGrind() {
        clearWait();
        jumpState = 2;
        spinCount = 0;
        state = 1;
        subState = 0;
        int pending = this.pendingTrick;
        if (pending >= 2 && pending <= 5) {
            requestAction(this.pendingTrick);
            return;
        }
        this.pendingTrick = 0;
        requestAction(2);
    }

    /**
     * Sticky riders use gravityLow or gravityHigh under boost; others use -524288, or gravityAlt
     * under boost.
     */
    public final void updateGravity() {
        if (sticky) {
            int value;
            if (parent.boosted) {
                value = gravityHigh;
            } else {
                value = gravityLow;
            }
            gravity = value;
            return;
        }
        int value;
        if (parent.boosted) {
            value = this.gravityAlt;
        } else {
            value = -524288;
        }
        gravity = value;
    }

    /**
     * The countdown is the trick length plus its hold, and the spin direction is -1 or 1 with
     * equal chance from randomShort.
     */
    public final void randomizeSpin() {
        trickTime = trickDuration + trickHold;
        if (randomShort((short) 0, (short) 1) == 0) {
            spinDir = -1;
            return;
        }
        spinDir = 1;
    }

    /**
     * Owner method: moving to a different cursor settles the rider's trick and resets owner
     * motion; the value shown always follows the cursor.
     */
    public void selectNode(int index) {
        if (this.cursor != index) {
            this.child.finishTrick();
            this.resetMotion();
            this.cursor = index;
        }

        this.scrollSpeed = -1;
        this.shownValue = this.cursor;
    }

    /**
     * Fraction of the current section already covered, in 16.16, reversed on 0x94 sections.
     * Example: targetPos a quarter along gives 16384, or 49152 reversed.
     */
    private int slideFraction() {
        Hitbox hit = this.current;
        int start = hit.start;
        long length = hit.length;
        int fraction = (int) (((long) (targetPos - start) << 16) / length);
        int result = fraction;
        if ((this.current.flags & 0x94) != 0) {
            result = 65536 - fraction;
        }
        return result;
    }

    /**
     * Owner method: clears scoring. Leaving boost doubles the gauge limit and restores the rider's
     * doubled speeds and halved trick timings.
     */
    public void resetMotion() {
        this.comboPoints = 0;
        this.gravity = 0;
        this.score = 0;
        this.bonusSpeed = 0;
        this.bonusUsed = this.scoreDirty;
        if (!this.boosted) {
            return;
        }
        this.boosted = false;
        this.gauge.setLimit(this.gauge.limit() * 2);
        Engine2 rider = this.child;
        rider.updateGravity();
        rider.scrollSpeed *= 2;
        rider.velocity *= 2;
        rider.trickDuration /= 2;
        rider.trickTime /= 2;
        rider.trickHold /= 2;
    }

    /**
     * Distance over ticks is v * t, plus g * t^2 / 2 while in the air, each term scaled down by
     * 1024 per tick factor.
     */
    public final int verticalDistance(int ticks) {
        int distance = velocity * ticks >> 10;
        int result = distance;
        if (state == 2) {
            result = distance + (((gravity >> 1) * ticks >> 10) * ticks >> 10);
        }
        return result;
    }

    public final void decreaseLifeTicks(int amount) {
        int value;
        if (lifeTicks < amount) {
            value = 0;
        } else {
            value = lifeTicks - amount;
        }
        lifeTicks = value;
    }

    public final boolean isBusy() {
        if (state != 4 && state != 3) {
            return false;
        }
        return true;
    }

    /**
     * Attaches the rider to a new row at its current targetPos, and does nothing more when no
     * section covers it. A sticky rider on a 0x30 section snaps to that section's flag-32 or
     * flag-16 edge. A rider below the ground is lifted unless jumping, one more than 2234 above a
     * ground or rail section takes to the air, and one level with a 0x30 section dives.
     */
    public void attach(Hitbox[] segments, int count) {
        this.sections = segments;
        this.sectionCount = count;
        if (!this.switchTrack(findSegment(this.targetPos, this.sections, this.sectionCount))) {
            return;
        }
        if (this.sticky) {
            if (this.current.hasFlag(32)) {
                this.targetPos = this.current.endOf();
            } else if (this.current.hasFlag(16)) {
                this.targetPos = this.current.start;
            }
        }
        int anchor = this.current.anchorFor(this.targetPos);
        if (this.pos < anchor) {
            if (!this.isJumping()) {
                this.pos = anchor;
            }
        } else if (this.pos > anchor + 2234) {
            if (this.state == 0 || this.state == 1) {
                this.endSegment(this.prevHit, true);
                this.beginRun();
            }
        } else if ((this.current.flags & 48) != 0 && !this.isBusy() && !this.sticky) {
            this.startDive();
        }
        int cmd;
        // Speeds are recomputed only for a grinding rider or a grounded one not doing trick 10 or
        // 11.
        if ((this.state != 0 || (cmd = this.currentCmd) == 11 || cmd == 10) && this.state != 1) {
            return;
        }
        this.updateSpeeds();
    }

    /**
     * Flag 4 picks the row delta below, flag 8 the row delta above, and otherwise the owner's
     * current row; out-of-range rows come back as -1.
     */
    public final int rowFor(int flags, int delta) {
        int result;
        if ((flags & 4) != 0) {
            result = parent.rowOffset(delta, false);
        } else if ((flags & 8) != 0) {
            result = parent.rowOffset(delta, true);
        } else {
            result = parent.segment;
        }
        return result;
    }

    /**
     * Handles the jump button. It is ignored while recovering in timeMode 2 and queued while
     * diving. A second press during an air trick ends the trick, marking a follow-up unless it is
     * a hold trick. On the ground near a drop edge within 45875 it waits for the edge. Otherwise
     * the rider jumps, with extra lift when spinCount + 300 <= 0.
     */
    public void onPress() {
        if (this.recoverTime > 0 && this.timeMode == 2) {
            return;
        }
        if (this.state == 4) {
            this.queued = true;
            this.jumpState = 0;
            return;
        }
        if (this.jumpState == 2) {
            this.jumpState = 0;
            if (this.currentCmd != 9) {
                int cmd = this.currentCmd;
                boolean hold = cmd >= 2 && cmd <= 5;
                if (!hold) {
                    this.trickQueued = true;
                }
            }
            this.spinCount = 0;
            this.endSegment(this.current, true);
            return;
        }
        this.jumpState = 1;
        if (this.state == 0) {
            if (this.timeMode == 1) {
                this.recoverTime = 0;
                this.dash(0);
            }

            if ((this.current.flags & 12) != 0 && nextIndex(this.facing, this.trackIndex, this.sectionCount) != -1) {
                int nextIndex = nextIndex(this.facing, this.trackIndex, this.sectionCount);
                Hitbox nextSeg = this.sections[nextIndex];
                int here = anchorOf(this.current, this.facing, true);
                int there = anchorOf(nextSeg, this.facing, false);
                int distance = distanceTo(this.targetPos, this.facing, this.trackIndex, this.sections, this.sectionCount);
                if (here > there && distance <= 45875) {
                    this.jumpState = 0;
                    this.queued = true;
                    return;
                }
            }
        }

        boolean grab = this.currentCmd == 1;
        if (!grab) {
            int cmd = this.currentCmd;
            if (cmd >= 2 && cmd <= 5) {
                this.endSegment(this.current, true);
            }
        } else {
            this.endSegment(this.current, true);
        }

        this.state = 2;
        if (this.spinCount + 300 <= 0) {
            int lift;
            if (this.parent.boosted) {
                lift = this.extraSpeed;
            } else {
                lift = 275251;
            }
            this.velocity = lift;
            Engine2 owner = this.parent;
            owner.dispatchTo((Hitbox) null, 0, 0, 1, -1);
            owner.scoreDirty = true;
            return;
        }
        int lift = this.velocity;
        int add;
        if (this.parent.boosted) {
            add = this.bonusSpeed;
        } else {
            add = 245760;
        }
        this.velocity = lift + add;
        Engine2 owner = this.parent;
        owner.dispatchTo((Hitbox) null, 0, 0, 0, -1);
        owner.scoreDirty = true;
    }

    /**
     * Kind 0 tracks combos in steps of 2 from 4, and kind 1 tracks points in steps of 100 from
     * 200. True when value reaches start and crosses a step boundary above the old best. Example
     * for points: best 250 and value 320 give 50 + 70 >= 100, true; best 310 and value 390 give 10
     * + 80, false.
     */
    private boolean passedMilestone(int value, int kind) {
        int best = 0;
        int start = 0;
        int step = 0;
        switch (kind) {
            case 0:
                best = progress;
                start = 4;
                step = 2;
                break;
            case 1:
                best = level;
                start = 200;
                step = 100;
                break;
            default:
                break;
        }
        if ((best - start) % step + (value - best) >= step && value >= start) {
            return true;
        }
        return false;
    }

    /**
     * Drops any trick without award, leaves sticky mode and forces a full stop, clearing wait and
     * jump state.
     */
    public void reset() {
        this.endSegment((Hitbox) null, false);
        this.sticky = false;
        this.updateGravity();
        this.handleStop(true, true);
        this.clearWait();
        this.jumpState = 2;
        this.spinCount = 0;
        this.resetCounter = 0;
    }

    /**
     * Removes percent of a value above floor and never returns less than floor. Example: 200, 10
     * and 100 give 180, while 105 gives 94 and is raised to 100.
     */
    public static int decay(int value, int percent, int floor) {
        if (value > floor) {
            value -= value * percent / 100;
        }
        if (value < floor) {
            value = floor;
        }
        return value;
    }

    /**
     * Inputs 0, 1 and 2 set bits 4, 2 and 1 of velocity; other inputs change nothing.
     */
    public final void addInputBit(int input) {
        if (input == 0) {
            velocity |= 4;
        }
        if (input == 1) {
            velocity |= 2;
        }
        if (input == 2) {
            velocity |= 1;
        }
    }

    /**
     * Uphill means the slope flags oppose the facing: 0x94 when facing -1 and 0x128 when facing 1.
     */
    public final boolean isUphill() {
        if (current != null && (facing == -1 ? (current.flags & 0x94) != 0 : (current.flags & 0x128) != 0)) {
            return true;
        }
        return false;
    }

    public final int heightAbove() {
        return pos - current.anchorFor(targetPos);
    }

    /**
     * Starts a dive down the current 0x30 section: facing follows its flag 16, a running combo
     * counts a fall, and the dive lasts the covered fraction of 466 or 583, doubled by boost and
     * at least 1, before moving to the next section.
     */
    public final void startDive() {
        clearWait();
        jumpState = 2;
        spinCount = 0;
        pendingTrick = 0;
        boolean grab = this.currentCmd == 1;
        int cmd;
        if (grab || (cmd = this.currentCmd) == 11 || cmd == 10) {
            endSegment(prevHit, true);
        }
        parent.resetGrace();
        int dir;
        if (current.hasFlag(16)) {
            dir = 1;
        } else {
            dir = -1;
        }
        facing = dir;
        state = 4;
        subState = 0;
        sticky = false;
        updateGravity();
        if (comboCount > 0) {
            falls++;
        }
        if (brakeMode == 1) {
            slideDuration = slideFraction() * 466 >> 16;
        } else {
            slideDuration = slideFraction() * 583 >> 16;
        }
        if (parent.boosted) {
            slideDuration *= 2;
        }
        if (slideDuration == 0) {
            slideDuration = 1;
        }
        moveTo(nextIndex(facing, trackIndex, sectionCount));
    }

    /**
     * Ends the running trick when its length has passed, or for trick 9 once the rider is no
     * longer under the limit of the section in the row below, or when there is no row below.
     */
    public void checkHold() {
        if (this.currentCmd != 0) {
            boolean due = this.isDeadline(this.time);
            boolean ended = due;
            if (this.currentCmd == 9 && !due) {
                int belowRow = this.parent.segment - 1;
                if (belowRow < 0) {
                    ended = true;
                } else {
                    int x = this.currentXScaled();
                    Engine2 owner = this.parent;
                    int idx = findSegment(x, owner.rows[belowRow], owner.rowSizes[belowRow]);
                    Hitbox below;
                    if (idx == -1) {
                        below = null;
                    } else {
                        below = owner.rows[belowRow][idx];
                    }
                    if (below == null || this.pos >= below.limit) {
                        ended = true;
                    }
                }
            }

            if (ended) {
                this.endSegment(this.prevHit, true);
            }
        }
    }

    public void setBrake(int i) {
        if (i == 1 && this.brakeMode != 1 && this.state != 4 && !this.sticky) {
            this.parent.dispatchTo((Hitbox) null, 0, 0, 14, -1);
        }

        this.brakeMode = i;
    }

    /**
     * True for a grab or hold trick in its hold phase once more than 100 ms have passed since
     * lastTick.
     */
    public boolean canAnimate() {
        if (isHoldTrick(this.currentCmd) && this.trickTime <= this.trickHold && nowMillis() - this.lastTick > 100) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falling riders within 16384 of the ground count as landing, or within 32768 under boost.
     */
    public final boolean isLanding() {
        if (state == 2 && velocity < 0 && current != null) {
            int above = heightAbove();
            int limit;
            if (parent.boosted) {
                limit = 32768;
            } else {
                limit = 16384;
            }
            if (above < limit) {
                return true;
            }
        }
        return false;
    }

    // tests whether the rider's move from (prevX, prevY) crossed one of the goal's areas (outcode clipping)
    public final void checkGoalCollision(int prevX, int prevY) {
        if (progress == 1) {
            progress = 2;
        }
        Goal goal = currentGoal();
        if (goal != null && !goal.failed && !goal.done && (goal.hasRule(7) || goal.hasRule(6) || goal.hasRule(17))) {
            int x = child.targetPos;
            int y = child.pos;
            int currentRow = this.segment;
            int i = 0;
            int hitIndex;
            while (true) {
                if (i >= goal.partCount) {
                    hitIndex = -1;
                    break;
                }
                Goal part = goal.parts[i];
                if (!part.pending) {
                    Hitbox area = part.area;
                    int left = area.start;
                    int bottom = area.limit;
                    int width = area.length;
                    int height = area.height;
                    boolean crossed;
                    if (area.row != currentRow) {
                        crossed = false;
                    } else {
                        int codeA = 0;
                        int codeB = 0;
                        int top = bottom + height;
                        int right = left + width;
                        if (prevY > top) {
                            codeA = 8;
                        }
                        if (y > top) {
                            codeB = 8;
                        }
                        if (prevY < bottom) {
                            codeA |= 4;
                        }
                        if (y < bottom) {
                            codeB |= 4;
                        }
                        if (prevX > right) {
                            codeA |= 2;
                        }
                        if (x > right) {
                            codeB |= 2;
                        }
                        if (prevX < left) {
                            codeA |= 1;
                        }
                        if (x < left) {
                            codeB |= 1;
                        }
                        if (codeA != 0 && codeB != 0 && (codeA | codeB) != 3 && (codeA | codeB) != 12) {
                            if ((codeA & codeB) == 0) {
                                int dx = x - prevX;
                                int dy = y - prevY;
                                int bottomEdge = (int) ((long) (bottom - prevY) * dx >> 16);
                                int topEdge = (int) ((long) (top - prevY) * dx >> 16);
                                int rightEdge = (int) ((long) (right - prevX) * dy >> 16);
                                int leftEdge = (int) ((long) (left - prevX) * dy >> 16);
                                if ((int) ((long) (bottomEdge - rightEdge) * (bottomEdge - leftEdge) >> 16) <= 0) {
                                    crossed = true;
                                } else if ((int) ((long) (topEdge - rightEdge) * (topEdge - leftEdge) >> 16) <= 0) {
                                    crossed = true;
                                } else if ((int) ((long) (topEdge - rightEdge) * (bottomEdge - rightEdge) >> 16) <= 0) {
                                    crossed = true;
                                } else if ((int) ((long) (topEdge - leftEdge) * (bottomEdge - leftEdge) >> 16) <= 0) {
                                    crossed = true;
                                } else {
                                    crossed = false;
                                }
                            } else {
                                crossed = false;
                            }
                        } else {
                            crossed = true;
                        }
                    }
                    if (crossed) {
                        hitIndex = i;
                        break;
                    }
                }
                i++;
            }
            if (hitIndex >= 0) {
                goal.report(lifeTicks, child, goal.parts[hitIndex].area, child.currentCmd, 0, 5, -1);
            }
            return;
        }
    }

    /**
     * Places the rider at x on the given row, standing on the section found there, facing 1; x
     * must lie inside the row, since a -1 index is not guarded.
     */
    public final void setSpeed(int rowIndex, int x) {
        Hitbox[] segments = parent.rows[rowIndex];
        Hitbox hit = segments[findSegment(x, segments, parent.rowSizes[rowIndex])];
        this.targetPos = x;
        pos = hit.anchorFor(x);
        facing = 1;
        jumpState = 2;
        spinCount = 0;
        startPos = this.targetPos;
        row = rowIndex;
    }

    /**
     * Row delta steps above or below the current one, or -1 outside 0 to rowCount - 1.
     */
    private int rowOffset(int delta, boolean up) {
        int base = this.segment;
        int result;
        if (up) {
            result = base - delta;
        } else {
            result = base + delta;
        }
        if (result >= rowCount || result < 0) {
            result = -1;
        }
        return result;
    }

    /**
     * Owner method: marks a restart so setStateCode rebuilds the rider even when the code is
     * unchanged, after clearing the cursor, rider records and owner motion.
     */
    public final void restart(int code) {
        aborting = true;
        selectGoal();
        cursor = -1;
        allowed = false;
        child.resetCounters();
        child.recordType = -1;
        active = false;
        dirty = false;
        child.resetCounters();
        Engine2 rider = child;
        rider.shownValue = 0;
        rider.lastCombo = 0;
        resetMotion();
        child.reset();
        setStateCode(code);
    }

    public final int goalKind(int index) {
        return goals[index].kind;
    }

    /**
     * Stops any trick and motion bonus and enters newState, except that a rider on a 0x30 section
     * slides in state 3 down its slope and queueTop holds the slide's end time. Jumping riders are
     * left alone. The result is true when the owner's code is not a valid kind and the rider is
     * above the section's anchor.
     */
    public final boolean interrupt(int newState) {
        if (isJumping()) {
            return false;
        }
        Engine2 owner = this.parent;
        owner.spinCount = owner.brakeMode;
        owner.scoreDirty = false;
        owner.resetMotion();
        clearWait();
        jumpState = 2;
        spinCount = 0;
        sticky = false;
        updateGravity();
        finished = false;
        if ((current.flags & 0x30) != 0) {
            this.state = 3;
            subState = 0;
            slideTime = slideFraction() * 417 >> 16;
            queueTop = time + slideTime + 1250;
            int dir;
            if (current.hasFlag(16)) {
                dir = 1;
            } else {
                dir = -1;
            }
            facing = dir;
            moveTo(nextIndex(facing, trackIndex, sectionCount));
            // The 10-unit nudge keeps the rider past the section edge it was just moved to.
            if (facing == 1) {
                targetPos += 10;
            } else {
                targetPos -= 10;
            }
        } else {
            landTime = 0;
            this.state = newState;
            if (newState != 2) {
                subState = 0;
            }
        }
        currentCmd = 0;
        resetCounters();
        pendingTrick = 0;
        clearWait();
        if (!isValidKind(this.parent.lifeTicks) && pos > current.anchor()) {
            return true;
        }
        return false;
    }

    /**
     * The rider branch clears position, speeds, combo and trick state and parks the rider in state
     * 7. The owner branch resets every goal, cell and queue slot and then resets the rider as
     * well.
     */
    public final void resetSections() {
        if (mode != 1) {
            dirty = true;
            score = 0;
            state = 7;
            targetPos = 0;
            pos = 0;
            scrollSpeed = 0;
            velocity = 0;
            comboCount = 0;
            comboPoints = 0;
            score = 0;
            lastCombo = 0;
            shownValue = 0;
            currentCmd = 0;
            lastTrick = 0;
            queued = false;
            time = 0;
            rowCount = 0;
            timeBonus = 0;
            landTime = 0;
            lifeTicks = 0;
            trackIndex = 0;
            current = null;
            prevHit = null;
            brakeMode = 0;
            cursor = 0;
            facing = 1;
            pendingTrick = 0;
            airborne = false;
            finished = false;
            return;
        }
        lifeTicks = 6;
        aborting = false;
        velocity = 1;
        enabled = true;
        for (int i = 0; i < 48; i++) {
            goals[i].reset();
        }
        shownValue = -1;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        queueTop = -1;
        gravityAlt = 0;
        resetMotion();
        selectGoal();
        targetPos = 0;
        level = 0;
        pendingTrick = 0;
        cursor = -1;
        scrollSpeed = -1;
        for (int i = 0; i < 12; i++) {
            cells[i].seen = false;
            cells[i].found = false;
        }
        falls = 0;
        startPos = 0;
        gravityHigh = 0;
        completed = false;
        cleared = false;
        child.resetSections();
    }

    /**
     * The rider clears its best totals, milestone records and trick counts; the owner clears the
     * rider's records and then resets sections.
     */
    public final void resetSome() {
        if (mode != 1) {
            bestTotal = 0;
            progress = 0;
            level = 0;
            for (int i = 0; i < trickCounts.length; i++) {
                trickCounts[i] = 0;
            }
            recordType = -1;
            return;
        }
        child.resetSome();
        resetSections();
    }

    /**
     * Events reach only a current goal that has neither failed nor completed.
     */
    public final void dispatchTo(Hitbox hit, int trick, int value, int event, int extra) {
        Goal goal = currentGoal();
        if (goal != null && !goal.failed && !goal.done) {
            goal.report(lifeTicks, child, hit, trick, value, event, extra);
        }
    }

    /**
     * Rider constructor: trickCounts must exist before resetSome clears them, and the queue is
     * replaced by five slots afterwards.
     */
    private Engine2(Engine2 owner, int mode) {
        this.mode = (byte) mode;
        this.sections = null;
        this.queue = null;
        this.trickCounts = new short[17];
        this.startPos = 0;
        this.state = 7;
        this.targetPos = 0;
        this.pos = 0;
        this.scrollSpeed = 0;
        this.velocity = 0;
        this.gravity = 0;
        this.currentCmd = 0;
        this.lastTrick = 0;
        this.parent = owner;
        this.dirty = true;
        this.offset = 18350;
        this.brakeMode = 0;
        this.spinDir = 1;
        this.lastTick = nowMillis();
        this.pendingTrick = 0;
        this.timeMode = 0;
        this.recordType = -1;
        this.facing = 1;
        this.goalTimer = 1;
        this.pushSpeed = 16384;
        this.gravityLow = -170394;
        this.altSpeedNormal = 110756;
        this.speedBrake = 146539;
        this.segment = 13107;
        this.jumpState = 2;
        this.speedPlain = 98304;
        this.gravityAlt = -131072;
        this.bonusSpeed = 122880;
        this.extraSpeed = 137625;
        this.gravityHigh = -42598;
        this.altSpeedBrake = 55378;
        this.altSpeedBrakeNormal = 73269;
        this.savedSegment = 78643;
        this.boostSpeed = 101581;
        this.bonusLift = 49152;
        this.resetSome();
        this.queue = new int[5];
        this.updateGravity();
    }

    /**
     * Stops through handleStop without forcing, so only an idle rider is halted.
     */
    public final void halt(boolean hard) {
        handleStop(hard, false);
    }
}
