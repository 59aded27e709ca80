/**
 * Computes a clamped two-axis pixel offset, outX and outY, that follows the owning sprite.
 * configure derives a centre and limits from two widgets, reset snaps to the target, and
 * updateFrame advances by the elapsed time, where -1 forces a snap. Positions and velocities are
 * 8.8 fixed point and move like a damped spring toward a target chosen from the sprite's current
 * state. The position jumps straight to the target when the gap is too large. A four-phase timer
 * cycle adds a decaying random shake after the game reports it is finished.
 */
public final class SpriteTracker {
    public PacmanSprite owner;
    /**
     * Position error in 8.8 units below which no acceleration is applied. 2048 is 8 pixels.
     */
    public int maxDeadband;
    public int accelX;
    public int accelY;
    public int dampingX;
    public int dampingY;
    /**
     * Any velocity whose magnitude falls below this is set to zero.
     */
    public int deadZone;
    /**
     * If the integrated move is within this many 8.8 units (512 is 2 pixels) of the target's own
     * step, the target step is used instead.
     */
    public int threshold;
    /**
     * Multiplier for moveState.originX. 2883584 is 44 in 16.16 fixed point.
     */
    public int scale;
    public int stateTimer;
    public int wobblePeriod;
    public int phase;
    public int phaseTimer;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    /**
     * targetX from the previous updateFrame, used to measure how far the target moved since then.
     */
    public int prevPos;
    public short walkOffset;
    public short standOffset;
    public short jumpOffset;
    public short crouchOffset;
    public short centerX;
    public short anchorY;
    public short anchorYSrc;
    public short spanX;
    public short rangeY;
    public short baseSpeed;
    public MoveState lastMotion;
    public short outX;
    public short outY;

    public SpriteTracker(PacmanSprite owner, MenuWidget bounds, MenuWidget tiles) {
        this.walkOffset = 64;
        this.standOffset = 82;
        this.jumpOffset = 91;
        this.crouchOffset = 55;
        this.maxDeadband = 2048;
        this.accelX = 7680;
        this.accelY = 7680;
        this.dampingX = 1536;
        this.dampingY = 1536;
        this.deadZone = 26;
        this.threshold = 512;
        this.scale = 2883584;
        this.wobblePeriod = 1000;
        this.phase = 3;
        this.prevPos = 0;
        this.posX = 0;
        this.posY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.outX = 0;
        this.outY = 0;
        this.owner = owner;
        // configure has to run before reset, because reset reads spanX and updateFrame reads
        // centerX and the clamp limits.
        this.configure(bounds, tiles);
        this.reset();
    }

    public final void configure(MenuWidget bounds, MenuWidget tiles) {
        int scaleFactor;
        // scaleFactor is a 16.16 fraction: 32768 is 0.5 and 45875 is about 0.7. For a bounds
        // height of 320, centerX comes out as 192 in fast mode and 243 otherwise.
        if (((GameEngine)GameCore.app.ui).engine.fastMode) {
            scaleFactor = 32768;
        } else {
            scaleFactor = 45875;
        }

        this.centerX = (short)((scaleFactor * (bounds.height - 64) >> 16) + 64);
        this.anchorY = bounds.screenY;
        // X is clamped from 0 to the width difference. Y is clamped from the tiles' screenY up to
        // that value plus the height difference.
        this.spanX = (short)(tiles.width - bounds.width);
        this.anchorYSrc = tiles.screenY;
        this.rangeY = (short)(this.anchorYSrc + tiles.height - bounds.height);
    }

    public final void reset() {
        int paused = this.owner.game.pendingAction2 == 1 ? 1 : 0;
        if (paused == 0) {
            this.posX = this.spanX << 8;
        }

        // Passing -1 makes updateFrame snap both positions and reload both velocities.
        this.updateFrame(-1);
    }

    public final void updateFrame(int deltaTime) {
        PacmanSprite sprite = this.owner;
        MoveState tempMove = this.owner.game.moveState;
        // baseSpeed is recomputed only when a different MoveState object appears. originX*44 is
        // divided by 65536, so an originX of 65536 gives 44.
        if (tempMove != null && tempMove != this.lastMotion) {
            this.lastMotion = tempMove;
            this.baseSpeed = (short)((int)((long)tempMove.originX * this.scale >> 16) >> 8 >> 8);
        }

        boolean pauseScreen = sprite.game.pendingAction2 == 1;
        MoveState currentMove = sprite.game.moveState;
        short frameOffset;
        // Flag bits 16 or 32 select the jump/crouch pair. Otherwise the engine, move and active
        // checks decide, in that order. pendingAction2 == 1 picks the first value of each pair.
        if (currentMove != null && (currentMove.flags & 48) != 0) {
            frameOffset = pauseScreen ? this.jumpOffset : this.crouchOffset;
        } else if (((GameEngine)GameCore.app.ui).engine.isEnabled()) {
            frameOffset = pauseScreen ? this.walkOffset : this.standOffset;
        } else if (sprite.shouldMove()) {
            frameOffset = (short)(pauseScreen ? 41 : 105);
        } else if (sprite.isActive()) {
            frameOffset = (short)(pauseScreen ? -1 : 147);
        } else {
            frameOffset = (short)(pauseScreen ? 20 : 126);
        }

        int targetX = (short)((short)(sprite.bodyTop + sprite.xShift + (sprite.bodyHeight - 30) / 2) - frameOffset) << 8;
        int targetY = this.baseSpeed - (short)(sprite.baseX - sprite.yOffset) + this.centerX << 8;
        int errorX = targetX - this.posX;
        int adjustedErrorX = errorX;
        int errorY = targetY - this.posY;
        int stepX = targetX - this.prevPos;
        this.prevPos = targetX;
        // When the sprite is not moving on its own and the target moved less than 10 pixels, three
        // times that step is added to the X error so the position leads the motion. For example, a
        // 5-pixel step (1280) adds 3840.
        if (!sprite.shouldMove()) {
            int absStep = stepX < 0 ? -stepX : stepX;
            if (absStep >> 8 < 10) {
                adjustedErrorX = errorX + stepX * 3;
            }
        }

        // Damping uses the elapsed time capped at 125, while acceleration and the position step
        // use the full deltaTime.
        int timeSlice = deltaTime < 125 ? deltaTime : 125;

        // Jump straight to the target on reset or when it is too far away.
        boolean snap;
        if (deltaTime != -1) {
            int absErrorX = adjustedErrorX < 0 ? -adjustedErrorX : adjustedErrorX;
            if (absErrorX >> 8 <= 264) {
                int absErrorY = errorY < 0 ? -errorY : errorY;
                snap = absErrorY >> 8 > 312;
            } else {
                snap = true;
            }
        } else {
            snap = true;
        }

        // On a snap, the velocities are reloaded from the game's speedCode and stateCode rather
        // than set to zero.
        if (snap) {
            this.posX = targetX;
            this.velocityX = this.owner.game.speedCode >> 8;
        } else {
            int absErrorX = adjustedErrorX < 0 ? -adjustedErrorX : adjustedErrorX;
            if (absErrorX > this.maxDeadband) {
                // Example with deltaTime 40: 7680*40>>10 is 300, so an error of 4096 (16 pixels)
                // adds 300*4096>>8 = 4800 to velocityX. Damping then removes (1536*40>>10)*4800>>8
                // = 1125, leaving 3675. This moves posX by 3675*40>>10 = 143, about half a pixel.
                this.velocityX += (int)((long)(this.accelX * deltaTime >> 10) * adjustedErrorX >> 8);
            }

            if (this.velocityX != 0) {
                this.velocityX -= (int)((long)(this.dampingX * timeSlice >> 10) * this.velocityX >> 8);
                int absVelocity = this.velocityX < 0 ? -this.velocityX : this.velocityX;
                if (absVelocity < this.deadZone) {
                    this.velocityX = 0;
                } else {
                    int move = this.velocityX * deltaTime >> 10;
                    int step = move;
                    if (!sprite.shouldMove()) {
                        int difference = move - stepX;
                        if (difference < 0) {
                            difference = -difference;
                        }

                        // Uses the target's own step when the integrated move is within threshold
                        // of it, so the position advances exactly as far as the target did.
                        if (difference < this.threshold) {
                            step = stepX;
                        }
                    }

                    this.posX += step;
                }
            }
        }

        short screenX = (short)(this.posX >> 8);
        if (snap) {
            this.posY = targetY;
            this.velocityY = this.owner.game.stateCode >> 8;
        } else {
            int absErrorY = errorY < 0 ? -errorY : errorY;
            if (absErrorY > this.maxDeadband) {
                this.velocityY += (int)((long)(this.accelY * deltaTime >> 10) * errorY >> 8);
            }

            if (this.velocityY != 0) {
                this.velocityY -= (int)((long)(this.dampingY * timeSlice >> 10) * this.velocityY >> 8);
                int absVelocity = this.velocityY < 0 ? -this.velocityY : this.velocityY;
                if (absVelocity < this.deadZone) {
                    this.velocityY = 0;
                } else {
                    this.posY += this.velocityY * deltaTime >> 10;
                }
            }
        }

        // Y is negated on conversion to pixels, then capped from above by a ceiling built from the
        // sprite's foot and body fields.
        short screenY = (short)-(this.posY >> 8);
        short ceiling = (short)((short)(sprite.footY + sprite.footMargin + sprite.bodyWidth - 64 - 14) - 10);
        if (screenY > ceiling) {
            screenY = ceiling;
        }

        if (this.phase == 1) {
            // The shake amplitude shrinks linearly as phaseTimer runs down from wobblePeriod to 0.
            // With phaseTimer 500, a random 7 gives 7*500/1000 = 3 after integer division.
            screenX += (short)(GameCore.randomInRange((short)-8, (short)8) * this.phaseTimer / this.wobblePeriod);
            screenY += (short)(GameCore.randomInRange((short)-8, (short)8) * this.phaseTimer / this.wobblePeriod);
        }

        // 0: delay before shaking, 1: shaking, 2: cooldown, 3: idle until the game reports it is finished
        switch(this.phase) {
            case 0:
                this.stateTimer -= deltaTime;
                if (this.stateTimer <= 0) {
                    this.phase = 1;
                    this.phaseTimer = this.wobblePeriod;
                }
                break;
            case 1:
                this.phaseTimer -= deltaTime;
                if (this.phaseTimer <= 0) {
                    this.phase = 2;
                    this.stateTimer = 1250;
                }
                break;
            case 2:
                this.stateTimer -= deltaTime;
                if (this.stateTimer <= 0) {
                    this.phase = 3;
                }
                break;
            case 3:
                if (this.owner.game.isFinished()) {
                    this.phase = 0;
                    this.stateTimer = 250;
                }
                break;
            default:
                break;
        }

        // Clamping runs last, so neither the shake nor the ceiling can place the output outside
        // the configured ranges.
        this.outX = clampValue(screenX, (short)0, this.spanX);
        this.outY = clampValue(screenY, this.anchorYSrc, this.rangeY);
    }

    private static short clampValue(short value, short min, short max) {
        // The lower bound is tested first, so if max were below min, a value under min would still
        // return min.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }
}
