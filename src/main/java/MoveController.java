/**
 * Positions and animates the rider figure each frame from the TrickState passed in. update() keeps
 * a ring of up to six trail snapshots while slow motion is on, and maps the rider's state and
 * phase to an animation state. Some states loop by rewinding the timeline past a limit, and a
 * change of state or direction goes through setState(). It then turns the rider's fixed-point
 * position into screen coordinates and a surfaceY. stateFrames, animators, tiles and timeline must
 * be filled in before update runs.
 */
public final class MoveController extends Container2 {
    /**
     * Six tiles whose frame2 values are copied into each trail snapshot.
     */
    public TileView[] tiles = new TileView[6];
    public int trailIndex;
    public ValueReader reader;
    public short offsetY;
    public Container2 owner;
    public int trailCount;
    public int trailTimer;
    public FlippableSprite sprite;
    public int baseY;
    public int state;
    public short surfaceY;
    public short[][] stateFrames;
    /**
     * A ring of six snapshots: trailIndex is the next slot to write, and trailCount is how many
     * slots are filled, at most 6.
     */
    public Placement[] trail;
    public Group timeline;
    public short leanOffset;
    public Animator2[] animators = new Animator2[6];
    public TrickState player;
    /**
     * 16.16 fixed point, so 1114112 / 65536 gives 17.0.
     */
    public int scale;
    public short baseX;
    public int variant;
    public short offsetX;

    public MoveController(TrickState rider) {
        this.stateFrames = new short[16][];
        this.trail = new Placement[6];
        this.player = rider;
        // 17 is also the state update() falls back to for rider states outside 0 to 4.
        this.state = 17;
        this.scale = 1114112;

        for (int i = 0; i < this.tiles.length; i++) {
            this.tiles[i] = null;
        }
        for (int i = 0; i < 6; i++) {
            this.trail[i] = new Placement();
        }
    }

    public final void update(int frameNum, int delta) {
        // Snapshots are only taken in slow motion; otherwise trailCount drops to 0,
        // discarding the recorded history.
        if (((GameStateManager) TrickState.shared.screen).progress.slowMotion) {
            // With a delta of 40 each frame the timer reads 40, 80, 120, so the third frame takes
            // a snapshot and leaves 20.
            this.trailTimer += delta;
            // take a trail snapshot each time the timer passes 100
            if (this.trailTimer > 100) {
                this.trailTimer -= 100;
                this.trail[this.trailIndex].offsetX = (short) (this.posX + this.offsetX);
                this.trail[this.trailIndex].offsetY = (short) (this.posY + this.offsetY);
                for (int i = 0; i < 6; i++) {
                    // Requires all six tiles to be set by the time slowMotion is true.
                    this.trail[this.trailIndex].coords[i] = this.tiles[i].frame2;
                }
                // The index wraps from 5 back to 0, so the seventh snapshot overwrites the oldest.
                this.trailIndex = (this.trailIndex + 1) % 6;
                if (this.trailCount < 6) {
                    this.trailCount++;
                }
            }
        } else {
            this.trailCount = 0;
        }

        int playerState = player.state;
        int playerAction = player.phase;
        int state = 17;
        switch (playerState) {
            case 0:
                if (playerAction == 1) {
                    state = 5;
                    break;
                }
                // The tests run in order and the first match wins: phase 1, then remaining with
                // flagged, then remaining alone, then inputMode 1.
                if (player.remaining > 0 && player.flagged) {
                    state = 2;
                    break;
                }
                if (player.remaining > 0) {
                    state = 3;
                    break;
                }
                if (player.inputMode == 1) {
                    state = 8;
                    break;
                }
                // State 15 holds while flagged2 is set or until its timeline passes 750.
                // Entering it clears the flag on the shared progress engine.
                if (!player.flagged2 && (this.state != 15 || this.timeline.position >= 750)) {
                    state = 1;
                    break;
                }
                ((GameStateManager) TrickState.shared.screen).progress.engine.flagged2 = false;
                state = 15;
                break;
            case 1:
                switch (playerAction) {
                    case 2:
                        state = 11;
                        break;
                    case 3:
                        state = 10;
                        break;
                    case 4:
                        state = 7;
                        break;
                    case 5:
                        state = 6;
                        break;
                    default:
                        state = 11;
                        break;
                }
                break;
            case 2:
                switch (playerAction) {
                    case 6:
                        state = 13;
                        break;
                    case 7:
                        state = 12;
                        break;
                    case 8:
                        state = 9;
                        break;
                    default:
                        if (player.inputMode == 1) {
                            state = 8;
                            break;
                        }
                        state = 4;
                        break;
                }
                break;
            case 3:
                state = 14;
                break;
            case 4:
                state = 0;
                break;
            default:
                break;
        }

        MotionState surface = this.player.currentSegment;
        // A segment counts as a surface only when flag bits 0x40 and 0x1000 are clear and the
        // rider is not in state 3.
        boolean onSurface = surface != null
                && (surface.flags & 0x40) == 0
                && this.player.state != 3
                && (surface.flags & 0x1000) == 0;

        // The timeline advances before the loop check below, so the rewind acts on this frame's
        // position.
        this.timeline.onTick(frameNum, delta);

        // An unchanged looping state jumps back by rewind once it passes limit and propagates the
        // negative step. For example, state 5 at 420 goes to 87, and state 11 at 1005 goes to 5.
        if (state == this.state) {
            int rewind = 0;
            int limit = -1;
            switch (state) {
                case 5:
                    rewind = 333;
                    limit = 416;
                    break;
                case 6:
                    rewind = 333;
                    limit = 416;
                    break;
                case 10:
                    rewind = 333;
                    limit = 416;
                    break;
                case 11:
                    rewind = 1000;
                    limit = 1000;
                    break;
                case 13:
                    rewind = 571;
                    limit = 761;
                    break;
                default:
                    break;
            }
            if ((limit != -1) && (this.timeline.position > limit)) {
                Group group = this.timeline;
                int step = -rewind;
                group.position += step;
                group.propagate(group.position, step);
            }
        }

        int variant = this.player.direction;
        // A new state or direction resets the timeline scale to 65536 (1.0), clears the offsets
        // and restarts the state at time 0.
        if ((this.state != state) || (this.variant != variant)) {
            this.timeline.setScale(65536);
            this.offsetX = 0;
            this.offsetY = 0;
            setState(state, 0);
            this.variant = variant;
        }

        // world coordinates are scaled by 44 in 16.16 fixed point
        short screenX = (short) (((int) ((long) this.player.targetPos * 2883584 >> 16) >> 16) - this.baseX);
        // The lean is minus scale times the segment speed in 16.16, so speed 65536 with scale 17.0
        // gives -17.
        this.leanOffset = (short) (surface != null ? -(this.scale * surface.speed >> 16) : 0);
        if (this.player.remaining > 0) {
            short lean = this.leanOffset;
            int scale = this.scale;
            int amount;
            if (player.flagged) {
                amount = -player.remaining;
            } else {
                amount = player.remaining;
            }
            // While remaining is positive, scale*remaining/333 is added, with the sign flipped
            // when flagged. With scale 17.0 and remaining 333 this adds 17.
            this.leanOffset = (short) (lean + (scale * amount / 333 >> 16));
        }
        short screenY = (short) (this.baseY - this.leanOffset);

        if (onSurface && (surface != null)) {
            // Segments with bit 0x4 or 0x8 set compute the height at the rider's position, and
            // others use their fixed originY. A surfaceY of -1 marks no surface.
            if ((surface.flags & 0xC) != 0) {
                this.surfaceY = (short) (screenY - ((int) ((long) surface.predictPosition(this.player.targetPos) * 2883584 >> 16) >> 16));
            } else {
                this.surfaceY = (short) (screenY - ((int) ((long) surface.originY * 2883584 >> 16) >> 16));
            }
        } else {
            this.surfaceY = -1;
        }

        // The top edge sits height minus 14 above screenY less the scaled targetTime, so the
        // sprite's bottom ends 14 pixels below that point.
        setPosition(screenX, (short) (screenY - ((int) ((long) this.player.targetTime * 2883584 >> 16) >> 16) - this.height + 14));
    }

    public final boolean isBusy() {
        boolean flag = true;
        // The rider is reported idle only when its state is neither 4 nor 3, its timer is not
        // positive and pending is 0.
        if ((this.player.state != 4) && (this.player.state != 3) && (this.player.timer <= 0) && (this.player.pending == 0))
            flag = false;
        return flag;
    }

    /**
     * Points all six animators at the state's frame table. Any animator with dirtyFlag set copies
     * its offsets and sends its command to its parent unmirrored, then its mirrored value is
     * restored. Each animator's flags are cleared, and the timeline is set to time, ticked with
     * zero delta and unhalted.
     */
    public final void setState(int state, int time) {
        this.state = state;

        short[] s = this.stateFrames[state];
        for (int index = 0; index < 6; index++) {
            this.animators[index].frames = s;
            Keyframe keyframe = this.animators[index];

            if (keyframe.dirtyFlag != 0) {
                keyframe.copyOffsets(0, 4);

                byte oldMirrored = keyframe.mirrored;

                keyframe.mirrored = 0;

                keyframe.parent.handleCommand(keyframe.parentId, true, keyframe);

                keyframe.mirrored = oldMirrored;
            }

            keyframe.flags = 0;
        }

        this.timeline.position = time;
        this.timeline.onTick(time, 0);
        this.timeline.halted = false;
    }
}
