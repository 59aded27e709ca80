/**
 * Moves a view offset smoothly toward a point derived from the rig's position, with positions and
 * velocities in fixed point with 8 fractional bits and times in milliseconds. setEndpoints fixes
 * the ranges that posX and posY are clamped to, and reset calls step with -1 so both axes snap
 * straight to the target. After that, step runs each frame with the elapsed time and springs
 * offsetX and baseY toward the target using acceleration, friction and a dead zone. A phase cycle
 * adds a fading random shake before the result is clamped into posX and posY.
 */
public final class ActorMotion
{
	public CharacterAnimator rig;
	public Hitbox terrain;
	public int baseY, maxOffset, accelX, accelY, frictionX;
	public int velocityX, velocityY, offsetX, frictionY, lastX, deadZone, turnLimit;
	public int gravity;
	
	public short posX, posY, originX, originY, idleX, terminalSpeed, spanX, spanY;
	public short targetY, idleY, targetX;
	public short terrainSlope;
	
	public int rangeLimit;
	public int phase, phaseTimer, phaseTime;
	
	public final void setEndpoints (final BaseView from, final BaseView to)
	{
		int scale;
		if (((GameScreen)Engine2.screens.current).game.mirrored)
		{
			scale = 32768;
		}
		else
		{
			scale = 45875;
		}
		// Scales the source x about the point 64, by 0.5 when mirrored or by 45875/65536 (about
		// 0.7) otherwise; for from.posX 192 this gives 64 + 64 = 128, or 89 + 64 = 153.
		originX = (short)(((scale * (from.posX - 64)) >> 16) + 64);
		originY = from.posY;
		spanX = (short)(to.width - from.width);
		targetY = to.posY;
		// targetY and targetX here are the lower and upper bounds that step clamps posY to,
		// targetX lying to.posX - from.posX above targetY.
		targetX = (short)(targetY + to.posX - from.posX);
	}
	
	public final void reset ()
	{
		if (!rig.isFacingLeft())
		{
			offsetX = spanX << 8;
		}
		step(-1);
	}
	
	public final void step (final int delta)
	{
		short adjustedY, adjustedX;
		final CharacterAnimator rig = this.rig;
		Hitbox terrain = rig.world.ground;
		if (terrain != null && terrain != this.terrain)
		{
			this.terrain = terrain;
			// Recomputed only when the ground hitbox changes; gravity 2883584 is 44 << 16, so this
			// is slope * 44 >> 16, and a slope of 65536 gives 44.
			terrainSlope = (short)((int)(((long)terrain.slope * gravity) >> 16) >> 8 >> 8);
		}
		boolean flip = rig.isFacingLeft();
		terrain = rig.world.ground;
		short slope;
		if (terrain == null || (terrain.flags & 0x30) == 0)
		{
			if (((GameScreen)Engine2.screens.current).game.isPaused())
			{
				slope = flip ? idleX : terminalSpeed;
			}
			else
			{
				if (rig.isReady())
				{
					slope = (short)(flip ? 41 : 105);
				}
				else
				{
					if (rig.isTall())
					{
						slope = (short)(flip ? -1 : 147);
					}
					else
					{
						slope = (short)(flip ? 20 : 126);
					}
				}
			}
		}
		else
		{
			slope = flip ? spanY : idleY;
		}
		int targetX = (short)((short)(rig.anchorX + rig.offsetX + (rig.height - 30) / 2) - slope) << 8;
		int targetY = (terrainSlope - (short)(rig.baseLine - rig.hitOffsetY) + originX) << 8;
		int distX = targetX - offsetX;
		int distY = targetY - baseY;
		int variance = targetX - lastX;
		lastX = targetX;
		// Follow small target movements more closely.
		if (!rig.isReady() && ((variance < 0 ? -variance : variance) >> 8) < 10)
        {
			distX += variance * 3;
        }
		int frameDt = delta < 125 ? delta : 125;
		// Jump straight to the target on reset or when it is far away.
		boolean snap = delta == -1 || 
		((distX < 0 ? -(distX) : distX) >> 8) > 264 || 
		((distY < 0 ? -(distY) : distY) >> 8) > 330;
		if (snap)
		{
			offsetX = targetX;
			velocityX = rig.world.windX >> 8;
		}
        else
		{
			if ((distX < 0 ? -distX : distX) > maxOffset)
			{
				// Adds (accelX * delta >> 10) * distX >> 8; with delta 40 and distX of 20 px
				// (5120) that is 300 * 5120 >> 8 = 6000, while friction below uses the delta
				// capped at 125 ms.
				velocityX = (int)((long)((accelX * delta) >> 10) * distX >> 8) + velocityX;
			}
			if (velocityX != 0)
			{
				velocityX -= (int)((long)((frictionX * frameDt) >> 10) * velocityX >> 8);
				if ((velocityX < 0 ? -velocityX : velocityX) < deadZone)
				{
					velocityX = 0;
				}
				else
				{
					int step = (velocityX * delta) >> 10;
					// If the spring's step is within turnLimit (2 px) of the target's own
					// movement, the offset moves exactly with the target so the two stay locked
					// together.
					if (!rig.isReady() && ((step - variance) < 0 ? -(step - variance) : step - variance) < turnLimit)
					{
						step = variance;
					}
					offsetX += step;
				}
			}
		}
		adjustedX = (short)(offsetX >> 8);
		if (snap)
		{
			baseY = targetY;
			velocityY = rig.world.windY >> 8;
		}
        else
		{
			if ((distY < 0 ? -distY : distY) > maxOffset)
			{
				velocityY = (int)((long)((accelY * delta) >> 10) * distY >> 8) + velocityY;
			}
			if (velocityY != 0)
			{
				velocityY -= (int)((long)((frictionY * frameDt) >> 10) * velocityY >> 8);
				if ((velocityY < 0 ? -velocityY : velocityY) < deadZone)
				{
					velocityY = 0;
				}
				else
				{
					baseY += ((velocityY * delta) >> 10);
				}
			}
		}
		adjustedY = (short)-(baseY >> 8);
		short limitY = (short)((short)(rig.anchorY + rig.offsetY + rig.spanHeight - 64 - 14) - 10);
		if (adjustedY > limitY)
		{
			adjustedY = limitY;
		}
		// Shake while in the first phase.
		if (phase == 1)
		{
			// The ±8 pixel jitter is scaled by phaseTime/rangeLimit, so it shrinks from full size
			// to zero as phaseTime counts down during phase 1.
			adjustedX += (short)(Engine2.randomBetween((short)-8, (short)8) * phaseTime / rangeLimit);
			adjustedY += (short)(Engine2.randomBetween((short)-8, (short)8) * phaseTime / rangeLimit);
		}
		
		// Phases cycle 0, 1, 2, 3: wait phaseTimer, shake for rangeLimit ms, hold 1250 ms, then
		// wait for the world to report done and restart with 250 ms.
		switch (phase)
		{
			case 0:
			{
				if ((phaseTimer -= delta) <= 0)
				{
					phase = 1;
					phaseTime = rangeLimit;
				}
				break;
			}
			case 1:
			{
				if ((phaseTime -= delta) <= 0)
				{
					phase = 2;
					phaseTimer = 1250;
				}
				break;
			}
			case 2:
			{
				if ((phaseTimer -= delta) <= 0)
				{
					phase = 3;
				}
				break;
			}
			case 3:
			{
				if (this.rig.world.isDone())
				{
					phase = 0;
					phaseTimer = 250;
				}
				break;
			}
		}
		
		posX = clampShort(adjustedX, (short)0, spanX);
		posY = clampShort(adjustedY, this.targetY, this.targetX);
	}
	
	private static short clampShort (short value, short min, short max)
	{
		if (value < min)
		{
			return min;
		}
		if (value > max)
		{
			return max;
		}
		return value;
	}
	
	public ActorMotion (CharacterAnimator rig, BaseView from, BaseView to)
	{
		this.rig = rig;
		lastX = offsetX = baseY = 0;
		velocityX = velocityY = 0;
		posX = posY = 0;
		idleX = 64;
		terminalSpeed = 82;
		spanY = 91;
		idleY = 55;
		maxOffset = 2048;
		accelX = 7680;
		accelY = 7680;
		frictionX = 1536;
		frictionY = 1536;
		deadZone = 26;
		turnLimit = 512;
		gravity = 2883584;
		rangeLimit = 1000;
		phase = 3;
		// setEndpoints must run before reset, since step clamps with spanX, targetY and targetX;
		// starting in phase 3 means no shake begins before the world reports done.
		setEndpoints(from, to);
		reset();
	}
	
}
