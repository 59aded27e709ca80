/**
 * Draws the skater as six segment widgets driven by AnimationState parts, choosing an animation
 * index each frame from the game object's state, trick, contact and timer fields. update is the
 * per-frame entry point: in slow motion it snapshots a six-entry trail ring, then calls
 * computeState, restarts the animation through setAnimation when the state, facing or animationKey
 * changes, and rewinds looping animations with applySpeedBonus. It then turns the game's
 * fixed-point position into screen coordinates. loadResources fills segments, parts, motion and
 * animTable from resource slot 48 and has to run before update. While the static Skater.frozen
 * flag is set, most methods return at once.
 */
public final class PacmanSprite extends MenuWidget {

	public short yOffset;
	public AnimationState[] parts;
	public int animState;
	public int lastY;
	public int lastDir;
	public Group motion;
	public int speed;
	public SliderWidget[] segments;
	public short[][] animTable;
	public short screenOffset;
	public int baseX;
	public boolean expired;
	public int moveTimer;
	public short xShift;
	public short yShift;
	public ObjectNode resources;
	public MenuWidget view;
	public WrappedText overlay;
	public short halfWidth;
	public int frameAccumulator;
    public int ringIndex;
    public int historyCount;
	public ValueBuffer[] history;
	public Skater game;

	public final boolean isActive() {
		// Only bonusMode 1 counts as active; update then uses the shorter start offset 466 and a
		// 1.25 playback scale for state 4.
		if (game.bonusMode == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Keeps a looping animation inside its range: once motion.position passes the limit for the
	 * current animation index, it steps back by step and propagates the same negative delta. For
	 * example, index 13 at position 800 goes to 800 - 571 = 229. Indices not listed leave limit at
	 * -1 and change nothing.
	 */
	private void applySpeedBonus(int code) {
		if (Skater.frozen) {
			return;
		}
		int step = 0;
		int limit = -1;
		switch (code) {
		case 19:
			step = 167;
			limit = 250;
			break;
		case 20:
			step = 167;
			limit = 250;
			break;
		case 13:
			step = 571;
			limit = 761;
			break;
		case 10:
		case 6:
		case 5:
		case 7:
			step = 333;
			limit = 416;
			break;
		case 35:
			step = 250;
			limit = 333;
			break;
		case 34:
			step = 833;
			limit = 1000;
			break;
		case 11:
			// With step equal to limit, position 1200 becomes 200, so the loop restarts from near
			// zero.
			step = 1000;
			limit = 1000;
			break;
		}
		if ((limit != -1) && (motion.position > limit)) {
			motion.position -= step;
			motion.propagate(motion.position, -step);
		}
	}
	
	/**
	 * Only the transition animations 26, 27 and 28 have an offset curve, read from animTable rows
	 * 39, 37 and 38.
	 */
	private void updateShift(int code) {
		if (Skater.frozen) {
			return;
		}
		int shift;
		if (code == 27) {
			shift = 37;
		} else if (code == 28) {
			shift = 38;
		} else if (code == 26) {
			shift = 39;
		} else {
			return;
		}
		int[] vals = new int[2];
		// Samples the curve at the current motion position into an x,y pair.
		Skater.sampleTable(motion.position, vals, animTable[shift]);
		// The x offset is mirrored by facing: it keeps its sign when facing is -1 and is negated
		// otherwise.
		if (game.facing == -1) {
			xShift = (short) vals[0];
		} else {
			xShift = (short) -vals[0];
		}
		yShift = (short) vals[1];
	}

	/**
	 * Maps the game state to an animation index, returning 42 when the state is outside 0 to 7.
	 * Within state 0 the checks run in priority order and the first match wins, so a trick code
	 * beats spinning, which beats bounce, and so on.
	 */
	private int computeState() {
		Skater skater = game;
		int state = skater.state;
		int trick = skater.trick;
		int result = 42;
		switch (state) {
		case 0:
			if (trick == 1)
			{
				result = 5;
				break;
			}
			if (trick == 10)
			{
				result = 35;
				break;
			}
			if (trick == 11)
			{
				result = 31;
				break;
			}
			if (skater.isSpinning()) {
				result = 2;
				break;
			}
			if (skater.bounce > 0) {
				result = 3;
				break;
			}
			if (skater.contact == 0)
			{
				if (skater.isAlternate()) {
					result = 21;
				} else {
					result = 22;
				}
				break;
			}
			if (skater.contact == 1) {
				result = 8;
				break;
			}
			if (skater.hitTimer > 0) {
				result = 16;
				break;
			}
			if (skater.moveState != null) {
				// Bits 2 and 3 of the move flags select the two mirrored move animations 19 and
				// 20.
				if ((skater.moveState.flags & 0xc) != 0) {
					if (skater.isAlternate())
					{
						result = 20;
					} else {
						result = 19;
					}
					break;
				}
			}
			if (skater.landingTimer > 0) {
				result = 23;
				break;
			}
			if (skater.balance == 1) {
				result = 18;
				break;
			}
			if (skater.balance == 2) {
				result = 17;
				break;
			}
			// Once the idle animation 15 has started, it keeps playing until the motion position
			// reaches 750, even if waiting has been cleared.
			if ((skater.waiting != true)
					&& ((animState != 15) || (motion.position >= 750))) {
				result = 1;
				break;
			}
			((GameEngine) Skater.app.ui).engine.idleState.pending = false;
			result = 15;
			break;
		case 1:
			switch (trick) {
			case 2:
				result = 11;
				break;
			case 3:
				result = 10;
				break;
			case 4:
				result = 7;
				break;
			case 5:
				result = 6;
				break;
			default:
				result = 22;
				break;
			}
			break;
		case 2:
			switch (trick) {
			case 6:
				result = 12;
				break;
			case 7:
				result = 9;
				break;
			case 8:
				result = 13;
				break;
			case 9:
				result = 25;
				break;
			case 12:
				result = 36;
				break;
			case 13:
				result = 33;
				break;
			case 14:
				result = 32;
				break;
			case 15:
				result = 34;
				break;
			default:
				if (skater.inTrick)
				{
					if (skater.velocityY < 0) {
						result = 40;
					} else {
						result = 29;
					}
				} else {
					if (skater.grabbing) {
						result = 30;
					} else {
						if (skater.contact == 0) {
							result = 22;
						} else {
							if (skater.contact == 1) {
								result = 8;
							} else {
								result = 4;
							}
						}
					}
				}
			}
			break;
		case 3:
			result = 26;
			break;
		case 4:
			if (skater.isAlternate()) {
				result = 27;
			} else {
				result = 28;
			}
			break;
		case 5:
			result = 14;
			break;
		case 6:
			result = 24;
			break;
		case 7:
			result = 0;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Sets expired once moveTimer reaches zero or below; update stops calling this after that.
	 */
	private void decreaseTimer(int dt) {
		if (Skater.frozen) {
			return;
		}
		moveTimer -= dt;
		if (moveTimer <= 0) {
			expired = true;
		}
	}

	public final boolean shouldMove() {
		// True when the state is 7, or the skater is falling, has been hit or is off balance.
		if (game.state == 7 || game.isFalling() || (game.hitTimer > 0) || (game.balance != 0)) {
			return true;
		}
		return false;
	}

	public final void loadResources() {
		if (Skater.frozen) {
			return;
		}
		// Slot 48 is laid out as: 0 view, 1 motion group, 2 to 7 segment frames, 8 overlay, 9 to
		// 14 animation parts, 15 to 55 animation tables.
		resources = ((GameEngine) Skater.app.ui).getSlot(48, false);
		view = (MenuWidget) resources.getObject(0);
		setBounds(view.screenX, view.screenY, view.width, view.height);
		view.setParent(this);
		overlay = (WrappedText) resources.getObject(8);
		overlay.setParent(this);
		motion = (Group) resources.getObject(1);
		for (int i = 0; i < 6; i++) {
			SpriteFrames frames = (SpriteFrames) resources.getObject(2 + i);
			segments[i] = new SliderWidget(this, frames);
			parts[i] = (AnimationState) resources.getObject(9 + i);
			parts[i].target = segments[i];
			parts[i].tag = 7;
			parts[i].started = 0;
			parts[i].looped = 0;
		}
		for (int j = 0; j < 41; j++) {
			animTable[j] = (short[]) resources.getObject(15 + j);
		}
		// halfWidth centres the sprite horizontally on the skater's x in update.
		halfWidth = (short) (width / 2);
		update(0, 0);
		setAnimation(0, 0);
	}

	/**
	 * Points all six parts at the new animation table. Parts that have already started copy values
	 * 0 to 4 and resend their command with direction forced to 0, then get their old direction
	 * back, so the new pose is applied at once. Finally the motion group jumps to the given
	 * position.
	 */
	private void setAnimation(int state, int position) {
		if (Skater.frozen) {
			return;
		}
		animState = state;
		short[] table = animTable[state];
		for (int i = 0; i < 6; i++) {
			parts[i].shortBuffer = table;
			AnimationState part = parts[i];
			if (part.started != 0) {
				part.copyValues(0, 4);
				byte oldDir = part.direction;
				part.direction = 0;
				part.target.handleCommand(part.tag, true, part);
				part.direction = oldDir;
			}
			part.looped = 0;
		}
		motion.position = position;
		motion.onTick(position, 0);
		motion.active = false;
	}

	public PacmanSprite(Skater g) {
		super(2);
		segments = new SliderWidget[6];
		parts = new AnimationState[6];
		animTable = new short[41][];
		history = new ValueBuffer[6];
		game = g;
		animState = 42;
		// 1114112 is 17 in 16.16 fixed point; it scales getLift into yOffset.
		speed = 1114112;
		lastDir = g.facing;
		// Updates are suppressed while the initial setup runs
		Skater.frozen = true;
		update(0, 0);
		if (!Skater.frozen) {
			resources = ((GameEngine) Skater.app.ui).getSlot(48, true);
		}
		if (!Skater.frozen) {
			GameEngine engine = (GameEngine) Skater.app.ui;
			for (int i = 0; i < 6; i++) {
				segments[i] = null;
			}
			if (view != null) {
				view.setParent(null);
				view = null;
			}
			if (overlay != null) {
				overlay.setParent(null);
				overlay = null;
			}
			resources = null;
			engine.clearResource(48);
			engine.clearResource(45);
			engine.clearResource(46);
			engine.clearResource(47);
			engine.clearResource(24 + engine.engine.boardIndex);
			engine.clearResource(30 + engine.engine.outfitIndex);
			engine.clearResource(36 + engine.engine.characterIndex);
		}
		loadResources();
		baseX = 0;
		setAnimation(0, 0);
		computeState();
		decreaseTimer(0);
		applySpeedBonus(0);
		updateShift(0);
		if (!Skater.frozen) {
			lastDir = 1;
		}
		// Clearing the flag re-enables every guarded method; segments stays null until
		// loadResources fills it again.
		Skater.frozen = false;
		for (int j = 0; j < segments.length; j++) {
			segments[j] = null;
		}
		for (int j = 0; j < 6; j++) {
			history[j] = new ValueBuffer();
		}
	}

	/**
	 * forceReset is used as the elapsed-time delta for the trail accumulator, the motion tick and
	 * the timer.
	 */
	public final void update(int initAnim, int forceReset) {
	    if (Skater.frozen) {
	        return;
	    }
	    if (((GameEngine) Skater.app.ui).engine.slowMotion) {
	        // Takes a snapshot each time 100 units have built up: deltas of 40, 40 and 40 reach
	        // 120, record one snapshot and leave 20.
	        frameAccumulator += forceReset;
	        if (frameAccumulator > 100) {
	            frameAccumulator -= 100;
	            if (!Skater.frozen) {
	                // Snapshot the sprite position and segment frames into the trail ring
	                history[ringIndex].offsetY = (short) (screenX + xShift);
	                history[ringIndex].offsetX = (short) (screenY + yShift);
	                for (int seg = 0; seg < 6; seg++) {
	                    history[ringIndex].values[seg] = segments[seg].frame;
	                }
	                // The ring wraps after six entries, and historyCount stays at 6 once full.
	                ringIndex = (ringIndex + 1) % 6;
	                if (historyCount < 6) {
	                    historyCount++;
	                }
	            }
	        }
	    } else {
	        // Leaving slow motion drops the trail.
	        historyCount = 0;
	    }

	    int state = computeState();
	    int dir = game.facing;
	    int pos = 0;
	    boolean flag1 = false;
	    MoveState moveState = game.moveState;
	    if (moveState != null) {
	        // flag1 ends up true only when a move exists, none of the 448 bits are set, the skater
	        // is not falling, is not in a trick with the 48 bits set, is not in state 4 and has no
	        // 4096 flag. It decides whether screenOffset is measured against the move.
	        boolean blocked = (moveState.flags & 448) != 0;
	        if (!blocked && !game.isFalling()) {
	            if (game.inTrick && ((moveState.flags & 48) != 0)) {
	                flag1 = false;
	            } else {
	                if ((game.state == 4) || moveState.hasFlag(4096)) {
	                    flag1 = false;
	                } else {
	                    flag1 = true;
	                }
	            }
	        }
	    }

	    motion.onTick(initAnim, forceReset);
	    // Rewinding is only safe while the same animation keeps playing in the same direction; a
	    // change restarts it below.
	    if ((state == animState) && (lastDir == dir)) {
	        applySpeedBonus(state);
	    }
	    if (!expired) {
	        decreaseTimer(forceReset);
	    }
	    int y = game.animationKey;
	    // A change of animation, facing or animationKey restarts the animation at pos, which is 0
	    // unless one of the cases below sets it.
	    if ((animState != state) || (lastDir != dir) || (lastY != y)) {
	        motion.setScale(65536);
	        if (game.state == 3) {
	            // State 3 resumes partway through: a stateTimer of 100 starts at 317.
	            pos = 417 - game.stateTimer;
	        } else if (game.state == 4) {
	            int baseOff;
	            if (state == 28) {
	                baseOff = isActive() ? 466 : 583;
	            } else {
	                baseOff = isActive() ? 466 : 583;
	            }
	            // 65536 is a scale of 1.0. Active adds 0.25, and slow motion halves both scale and
	            // elapsed time: active, airTime 100 and slow motion give scale 40960 and pos 466 -
	            // 50 = 416.
	            int scale = 65536;
	            if (isActive()) {
	                scale += 16384;
	            }
	            int elapsed = game.airTime;
	            if (((GameEngine) Skater.app.ui).engine.slowMotion) {
	                scale /= 2;
	                elapsed /= 2;
	            }
	            motion.setScale(scale);
	            pos = baseOff - elapsed;
	        }
	        // Transition animations take their shift from updateShift instead of these fixed trick
	        // offsets.
	        boolean transition = (state == 27) || (state == 28) || (state == 26);
	        if (!transition) {
	            if (game.inTrick) {
	                yShift = 0;
	                if (game.trick == 10) {
	                    xShift = (short) (game.facing == -1 ? 9 : -9);
	                    yShift = 2;
	                } else if (game.trick == 11) {
	                    xShift = (short) (game.facing == -1 ? -12 : 12);
	                    yShift = 6;
	                } else {
	                    xShift = (short) (game.facing == -1 ? 18 : -18);
	                }
	            } else {
	                xShift = 0;
	                yShift = 0;
	            }
	        }
	        // Going from 22 to 21 starts at 250 rather than 0, so the motion continues.
	        if ((state == 21) && (animState == 22)) {
	            pos = 250;
	        }
	        setAnimation(state, pos);
	        lastY = y;
	        if (!Skater.frozen) {
	            lastDir = dir;
	        }
	    }
	    if ((state == 27) || (state == 28) || (state == 26)) {
	        updateShift(state);
	    }
	    // 2883584 is 44 in 16.16, so this is posX times 44 with the fraction dropped, minus
	    // halfWidth to centre the sprite.
	    short x = (short) ((((int) (((long) game.posX * 2883584L) >> 16)) >> 16) - halfWidth);
	    yOffset = (short) (-(speed * game.getLift() >> 16));
	    if (game.bounce > 0) {
	        short disp = yOffset;
	        int spd = speed;
	        int base = game.inverted ? -game.bounce : game.bounce;
	        // Bounce raises or lowers the sprite by speed times bounce over 333, with the sign
	        // flipped when inverted.
	        yOffset = (short) (disp + (spd * base / 333 >> 16));
	    }
	    short screenY = (short) (baseX - yOffset);
	    if (flag1 && (moveState != null) && ((moveState.flags & 12) != 0)) {
	        screenOffset = (short) (screenY - (((int) (((long) moveState.computeX(game.posX) * 2883584L)
	                >> 16)) >> 16));
	    } else {
	        // screenOffset is -1 when there is no usable move.
	        screenOffset = (short) ((flag1 && (moveState != null))
	                ? screenY - (((int) (((long) moveState.originX * 2883584L)
	                >> 16)) >> 16)
	                : -1);
	    }
	    // The vertical position puts the sprite's bottom, plus 14, at the scaled posY measured up
	    // from screenY.
	    setPosition((short) x,
	            (short) (screenY - (((int) (((long) game.posY * 2883584L)
	                    >> 16)) >> 16) - height + 14));
	}

}
