/**
 * Drives a six-part character view from the state of an Engine2 world object. Each update picks a
 * pose number from world.mode, action, footing and other flags. It then loops or restarts the
 * shared EntryList clock in motion, and positions the view with setPivot. setPose installs the
 * animTable row for a pose on all six channels and seeks the clock, so animTable, channels and
 * motion must be filled before update runs. While slow motion is on, update also keeps up to six
 * snapshots of position and part frames in the history ring.
 */
public final class CharacterAnimator extends BaseView
{

	public final boolean isTall()
	{
		return world.bodyType == 1;
	}

	public final void update(int time, int delta)
	{
		GameScreen screen = (GameScreen)Engine2.app.screen;
		if(screen.game.slowMotion)
		{
			// Snapshots are taken once per 100 units of accumulated delta, and the remainder
			// carries over: deltas of 60 and 60 give 120, which records one snapshot and leaves
			// 20.
			tickAccumulator += delta;
			if(tickAccumulator > 100)
			{
				tickAccumulator -= 100;
				history[historyIndex].x = (short)(super.posX + offsetX);
				history[historyIndex].y = (short)(super.posY + offsetZ);
				for(int k = 0; k < 6; k++)
					history[historyIndex].frames[k] = parts[k].frame;

				// The index wraps modulo 6, so the oldest snapshot is overwritten; historyCount
				// stops at 6 and drops to 0 as soon as slow motion ends.
				historyIndex = (historyIndex + 1) % 6;
				if(historyCount < 6)
					historyCount++;
			}
		} else
		{
			historyCount = 0;
		}
		// 42 is the fallback when world.mode matches no case; the constructor also starts state at
		// 42.
		int pose = 42;
		switch(world.mode)
		{
		case 0: // '\0'
			// In mode 0 the conditions are tested in order and the first match wins, so actions
			// outrank recoil, recoil outranks footing, and pose 1 is the last resort.
			if(world.action == 1)
				pose = 5;
			else
			if(world.action == 10)
				pose = 35;
			else
			if(world.action == 11)
				pose = 31;
			else
			if(world.recoil > 0 && world.recoilBack)
				pose = 2;
			else
			if(world.recoil > 0)
				pose = 3;
			else
			if(world.footing == 0)
			{
				if(world.isRunning())
					pose = 21;
				else
					pose = 22;
			} else
			if(world.footing == 1)
				pose = 8;
			else
			if(world.stunTimer > 0)
				pose = 16;
			else
			if(world.hitbox != null && (world.hitbox.flags & 0xc) != 0)
			{
				if(world.isRunning())
					pose = 20;
				else
					pose = 19;
			} else
			if(world.holdTimer > 0)
				pose = 23;
			else
			if(world.stance == 1)
				pose = 18;
			else
			if(world.stance == 2)
				pose = 17;
			else
			if(world.poseRequested || state == 15 && motion.time < 750)
			{
				// Pose 15 holds while a request is pending or while it is already playing and the
				// clock is under 750; the flag cleared is the one on the active game's player.
				pose = 15;
				GameScreen activeScreen = (GameScreen)Engine2.app.screen;
				activeScreen.game.player.poseRequested = false;
			} else
			{
				pose = 1;
			}
			break;

		case 1: // '\001'
			switch(world.action)
			{
			case 2: // '\002'
				pose = 11;
				break;

			case 3: // '\003'
				pose = 10;
				break;

			case 4: // '\004'
				pose = 7;
				break;

			case 5: // '\005'
				pose = 6;
				break;

			default:
				pose = 22;
				break;
			}
			break;

		case 2: // '\002'
			switch(world.action)
			{
			case 7: // '\007'
				pose = 9;
				break;

			case 6: // '\006'
				pose = 12;
				break;

			case 9: // '\t'
				pose = 25;
				break;

			case 14: // '\016'
				pose = 32;
				break;

			case 12: // '\f'
				pose = 36;
				break;

			case 15: // '\017'
				pose = 34;
				break;

			case 13: // '\r'
				pose = 33;
				break;

			case 8: // '\b'
				pose = 13;
				break;

			default:
				// Without a listed action, hanging picks 40 while velocityY is negative and 29
				// otherwise; after that, sliding and then footing decide.
				if(world.hanging)
					if(world.velocityY < 0)
						pose = 40;
					else
						pose = 29;
				else
				if(world.sliding)
					pose = 30;
				else
				if(world.footing == 0)
					pose = 22;
				else
				if(world.footing == 1)
					pose = 8;
				else
					pose = 4;
				break;
			}
			break;

		case 3: // '\003'
			pose = 26;
			break;

		case 4: // '\004'
			if(world.isRunning())
				pose = 27;
			else
				pose = 28;
			break;

		case 5: // '\005'
			pose = 14;
			break;

		case 6: // '\006'
			pose = 24;
			break;

		case 7: // '\007'
			pose = 0;
			break;
		}
		int facing = world.facing;
		Hitbox hitbox = world.hitbox;
		// The hitbox is shown only if it exists, has no bit of 448 set and the world is not
		// locked; when hanging, it also must lack the bits of 48. Mode 4 or flag 4096 hides it
		// again.
		int showHitbox = 0;
		if(hitbox != null && (hitbox.flags & 448) == 0 && !world.isLocked())
		{
			if(world.hanging)
			{
				if((hitbox.flags & 48) == 0)
					showHitbox = 1;
			} else
			{
				showHitbox = 1;
			}
			if(showHitbox != 0 && (world.mode == 4 || hitbox.hasFlag(4096)))
				showHitbox = 0;
		}
		// The clock advances before the loop check, so the limit is compared against this frame's
		// time.
		motion.advance(time, delta);
		// Looping applies only while pose and facing are unchanged since the last restart; e.g.
		// pose 5 at time 430 exceeds 416, so the clock steps back by 333 to 97 and onSeek receives
		// the step -333.
		if(pose == state && lastMode == facing)
		{
			int rewind = 0;
			int limit = -1;
			switch(pose)
			{
			case 5: // '\005'
				rewind = 333;
				limit = 416;
				break;

			case 6: // '\006'
				rewind = 333;
				limit = 416;
				break;

			case 7: // '\007'
				rewind = 333;
				limit = 416;
				break;

			case 10: // '\n'
				rewind = 333;
				limit = 416;
				break;

			case 11: // '\013'
				rewind = 1000;
				limit = 1000;
				break;

			case 13: // '\r'
				rewind = 571;
				limit = 761;
				break;

			case 19: // '\023'
				rewind = 167;
				limit = 250;
				break;

			case 20: // '\024'
				rewind = 167;
				limit = 250;
				break;

			case 34: // '"'
				rewind = 833;
				limit = 1000;
				break;

			case 35: // '#'
				rewind = 250;
				limit = 333;
				break;
			}
			// looping poses jump back once they pass their limit
			if(limit != -1 && motion.time > limit)
			{
				EntryList clock = motion;
				int step = -rewind;
				clock.time += step;
				clock.onSeek(clock.time, step);
			}
		}
		// cooldown counts down by delta, and finished latches true once it reaches zero or below;
		// nothing in this method sets it back.
		if(!finished)
		{
			cooldown -= delta;
			if(cooldown <= 0)
				finished = true;
		}
		int variant = world.variant;
		// A change of pose, facing or variant restarts the animation through setPose at a computed
		// start time; the speed returns to 65536 unless mode 4 overrides it.
		if(state != pose || lastMode != facing || lastY != variant)
		{
			int speed = 65536;
			motion.setSpeed(speed);
			int startTime = 0;
			if(world.mode == 3)
			{
				// The start time counts back from 417 by airTime: airTime 100 starts the clock at
				// 317.
				startTime = 417 - world.airTime;
			} else
			if(world.mode == 4)
			{
				// Both branches give the same values: 466 when isTall, 583 otherwise.
				int base;
				if(pose == 28)
					if(isTall())
						base = 466;
					else
						base = 583;
				else
				if(isTall())
					base = 466;
				else
					base = 583;
				int rollSpeed = 65536;
				if(isTall())
					rollSpeed = 81920;
				int elapsed = world.rollTime;
				// Slow motion halves both values: a tall character gets rollSpeed 40960, and
				// rollTime 200 becomes 100, so the start time is 466 - 100 = 366.
				if(((GameScreen)Engine2.app.screen).game.slowMotion)
				{
					rollSpeed /= 2;
					elapsed /= 2;
				}
				motion.setSpeed(rollSpeed);
				startTime = base - elapsed;
			}
			// Poses 26 to 28 take their offsets from the curve sampled below, so the hanging
			// offsets are skipped for them.
			boolean curvePose = false;
			if(pose == 27 || pose == 28 || pose == 26)
				curvePose = true;
			if(!curvePose)
				if(world.hanging)
				{
					// The hanging offset is mirrored by facing. With facing -1 it is 9 with dz 2
					// for action 10, -12 with dz 6 for action 11, and 18 otherwise; any other
					// facing negates dx.
					int dz = 0;
					if(world.action == 10)
					{
						int dx;
						if(world.facing == -1)
							dx = 9;
						else
							dx = -9;
						offsetX = (short)dx;
						dz = 2;
					} else
					if(world.action == 11)
					{
						int dx;
						if(world.facing == -1)
							dx = -12;
						else
							dx = 12;
						offsetX = (short)dx;
						dz = 6;
					} else
					{
						int dx;
						if(world.facing == -1)
							dx = 18;
						else
							dx = -18;
						offsetX = (short)dx;
					}
					offsetZ = (short)dz;
				} else
				{
					offsetX = 0;
					offsetZ = 0;
				}
			// Going from pose 22 to 21 starts the new clip at 250 instead of 0.
			if(pose == 21 && state == 22)
				startTime = 250;
			setPose(pose, startTime);
			// Recording variant and facing here means that the next update restarts only when one
			// of them changes.
			lastY = variant;
			lastMode = facing;
		}
		if(pose == 27 || pose == 28 || pose == 26)
		{
			int curve;
			if(pose == 27)
				curve = 37;
			else
			if(pose == 28)
				curve = 38;
			else
			if(pose == 26)
				curve = 39;
			else
				curve = 0;
			int point[] = new int[2];
			// The curve rows are 37, 38 and 39 of animTable, sampled at the current clock time; x
			// is negated unless facing is -1.
			Engine2.sampleCurve(motion.time, point, animTable[curve]);
			if(world.facing == -1)
				offsetX = (short)point[0];
			else
				offsetX = (short)-point[0];
			offsetZ = (short)point[1];
		}
		// The tilt is multiplied in 64-bit and shifted right by 32 bits in total: tilt 65536 gives
		// 2883584 after the first shift and 44 after the second, and pivotX subtracts shift from
		// that.
		int tiltPx = (int)(((long)world.tilt * 2883584L) >> 16);
		tiltPx >>= 16;
		short pivotX = (short)(tiltPx - shift);
		// The lift is scaled by speedScale and negated into hitOffsetY; recoil then adds
		// (speedScale * recoil) / 333 >> 16, with the sign flipped when recoilBack is set.
		int lift = (speedScale * world.getLift()) >> 16;
		hitOffsetY = (short)(-lift);
		if(world.recoil > 0)
		{
			int recoil = world.recoil;
			short current = hitOffsetY;
			int scale = speedScale;
			if(world.recoilBack)
				recoil = -recoil;
			hitOffsetY = (short)(current + ((scale * recoil) / 333 >> 16));
		}
		short top = (short)(baseLine - hitOffsetY);
		// hitOffsetX is top minus the hitbox height, scaled like the tilt; heightAt(tilt) is used
		// when flag bits 12 are set, and -1 marks that no hitbox is shown.
		if(showHitbox != 0 && hitbox != null)
		{
			if((hitbox.flags & 12) != 0)
			{
				int surface = (int)(((long)hitbox.heightAt(world.tilt) * 2883584L) >> 16);
				surface >>= 16;
				hitOffsetX = (short)(top - surface);
			} else
			{
				int surface = (int)(((long)hitbox.height * 2883584L) >> 16);
				surface >>= 16;
				hitOffsetX = (short)(top - surface);
			}
		} else
		{
			hitOffsetX = -1;
		}
		// The elevation gets the same scaling and is taken from top along with drawOffset; the
		// pivot y adds 14.
		int elevation = (int)(((long)world.elevation * 2883584L) >> 16);
		elevation >>= 16;
		elevation = (short)(top - elevation - drawOffset);
		setPivot(pivotX, (short)(elevation + 14));
	}

	public final boolean isReady()
	{
		if(world.mode == 7 || world.isLocked() || world.stunTimer > 0 || world.stance != 0)
			return true;
		else
			return false;
	}

	public final boolean isFacingLeft()
	{
		return world.facing == 1;
	}

	/**
	 * Sets state to pose, installs that animTable row on all six channels and moves the clock to
	 * startTime.
	 */
	public final void setPose(int pose, int startTime)
	{
		state = pose;
		short frames[] = animTable[pose];
		for(int k = 0; k < 6; k++)
		{
			channels[k].frames = frames;
			AnimationState channel = channels[k];
			// Channels with a nonzero eventMask fire(0, 4) and reapply their current frame with
			// level forced to 0, then get their previous level back.
			if(channel.eventMask != 0)
			{
				channel.fire(0, 4);
				byte level = channel.level;
				channel.level = 0;
				channel.target.apply(channel.frame, true, channel);
				channel.level = level;
			}
			channel.elapsed = 0;
		}

		motion.time = startTime;
		// Advancing with delta 0 makes the frames match startTime at once, and clearing ended lets
		// the clip play again.
		motion.advance(startTime, 0);
		motion.ended = false;
	}

	/**
	 * Builds empty arrays and six snapshots; every parts entry stays null, and motion is not set
	 * here, so both must be assigned before update runs.
	 */
	public CharacterAnimator(Engine2 world)
	{
		super(3);
		parts = new MenuPanel[6];
		channels = new AnimationState[6];
		animTable = new short[41][];
		history = new Snapshot[6];
		this.world = world;
		state = 42;
		speedScale = 0x110000;
		lastMode = world.facing;
		for(int i = 0; i < parts.length; i++)
			parts[i] = null;

		for(int j = 0; j < 6; j++)
			history[j] = new Snapshot();

	}

	public BaseView owner;
	public MenuPanel parts[];
	public AnimationState channels[];
	public short animTable[][];
	public short shift;
	public int speedScale;
	public int baseLine;
	public int lastY;
	public Engine2 world;
	public EntryList motion;
	public int tickAccumulator;
	public int historyIndex;
	public int historyCount;
	public Snapshot history[];
	public boolean finished;
	public int cooldown;
	/**
	 * Holds the facing recorded at the last restart.
	 */
	public int lastMode;
	public WrappedText trail;
	public Overlay overlay;
	/**
	 * Holds the pose last passed to setPose.
	 */
	public int state;
	public short offsetX;
	public short offsetZ;
	public short hitOffsetX;
	public short hitOffsetY;
}
