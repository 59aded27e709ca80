/**
 * Moves a camera toward a point derived from the player's position, facing and situation. It eases
 * a quarter of the gap per update in 8.8 fixed point and jumps when the gap is large or on reset.
 * computeLayout sets the bounds from two containers, and update uses them to clamp screenX and
 * clampedY. A four-phase timer adds a short shake after the player reaches state 3.
 */
public final class CameraController
{
	public MoveController owner;
	public int phase;
	public short groundOffset;
	public int shakeDuration;
	public int phaseTimer;
	public int shakeAmount;
	public int scale;

	public int targetX;
	public int camOffsetY;
	public short screenX;
	public short screenY;
	public short standHeight;
	public short jumpHeight;
	public short crouchHeight;
	public short offsetX;
	public short spread;
	public short groundY;
	public short clampedY;
	public short anchorY;
	public short bottomY;
	public MotionState lastTarget;


	public CameraController( MoveController game, Container2 f, Container2 b )
	{
		owner = game;
		targetX = ( camOffsetY = 0 );
		screenX = ( clampedY = 0 );
		groundOffset = 52;
		standHeight = 65;
		jumpHeight = 72;
		crouchHeight = 45;
		scale = 22 * 65536;
		shakeDuration = 1000;
		phase = 3;
		computeLayout( f, b );
		reset();
	}


	public final void computeLayout( Container2 f, Container2 b )
	{
		boolean slowMotion = ( ( GameStateManager )TrickState.shared.screen ).progress.slowMotion;
		// 0.5 or about 0.7 in 16.16 fixed point. For example, with f.height 132 this gives offsetX
		// 32 + 50 = 82 in slow motion, otherwise 32 + 69 = 101.
		int offset = slowMotion ? 32768 : 45875;
		offsetX = ( ( short )( ( ( offset * ( f.height - 32 ) ) >> 16 ) + 32 ) );
		anchorY = f.posY;
		// spread is the widest horizontal scroll and bottomY the lowest vertical position, each
		// being the room left in b after f.
		spread = ( ( short )( b.width - f.width ) );
		groundY = b.posY;
		bottomY = ( ( short )( ( groundY + b.height ) - f.height ) );
	}


	public final void update( int dt )
	{
		MoveController game = owner;
		MotionState player = game.player.currentSegment;

		if( player != null && player != lastTarget )
		{
			lastTarget = player;
			// Recomputed only when the segment changes: originY times 22, divided by 65536, so
			// originY 65536 gives 22.
			screenY = ( ( short )( ( int )( ( ( long )player.originY * scale ) >> 16 ) >> 8 >> 8 ) );
		}
		boolean flipped = game.player.direction == 1;
		int extraY;

		// Lead distance in priority order: segment flags 16 or 32, then a busy cell, then a busy
		// game, then input mode 1, else a default; each pair depends on facing.
		boolean hit = ( player != null ) && ( ( player.flags & 48 ) != 0 );
		if( hit )
		{
			extraY = flipped ? jumpHeight : crouchHeight;
		}
		else if( ( ( GameStateManager )TrickState.shared.screen ).progress.isCellBusy() )
		{
			extraY = flipped ? groundOffset : standHeight;
		}
		else if( game.isBusy() )
		{
			extraY = flipped ? 35 : 82;
		}
		else if( game.player.inputMode == 1 )
		{
			extraY = flipped ? 3 : 114;
		}
		else
		{
			extraY = flipped ? 19 : 98;
		}

		int rawTargetX = ( game.posX + game.offsetX + ( ( game.width - 15 ) / 2 ) ) - extraY;
		short targetXWorld = ( ( short )rawTargetX );
		int targetY = ( screenY - ( short )( game.baseY - game.leanOffset ) + offsetX );
		int targetYAdjusted = targetY;

		int newHeroX = ( targetXWorld << 8 );
		int newHeroY = ( targetYAdjusted << 8 );

		int diffX = newHeroX - targetX;
		int diffY = newHeroY - camOffsetY;

		// Jump straight to the target on reset or when it is too far away, otherwise ease towards it
		boolean snap = ( dt == -1 )
				|| ( ( diffX < 0 ? -diffX : diffX ) >> 8 > 198 )
				|| ( ( diffY < 0 ? -diffY : diffY ) >> 8 > 264 );

		// Moves a quarter of the gap per call, e.g. a 100 pixel gap closes by 25; gaps above 198
		// pixels across or 264 down snap at once.
		targetX = snap ? newHeroX : targetX + ( diffX >> 2 );
		int cameraX = ( targetX >> 8 );

		camOffsetY = snap ? newHeroY : camOffsetY + ( diffY >> 2 );
		int cameraY = ( short )( -( camOffsetY >> 8 ) );

		int bottomBound = ( short )( ( ( game.posY + game.offsetY + game.height - 32 ) - 7 ) - 5 );
		if( cameraY > bottomBound )
		{
			cameraY = ( ( short )bottomBound );
		}
		// The shake uses the amplitude from before this update's phase step: a random value from
		// -4 to 4 scaled by shakeAmount/shakeDuration.
		if( phase == 1 )
		{
			cameraX += ( ( TrickState.randomShort( ( short )-4, ( short )4 ) * shakeAmount ) / shakeDuration );
			cameraY += ( ( TrickState.randomShort( ( short )-4, ( short )4 ) * shakeAmount ) / shakeDuration );
		}
		// Phase 3 waits for player state 3, phase 0 waits 250 before shaking, phase 1 shakes while
		// shakeAmount runs down from shakeDuration, and phase 2 waits 1250, then returns to 3.
		switch( phase )
		{
		case 0:
			phaseTimer -= dt;
			if( phaseTimer <= 0 )
			{
				phase = 1;
				shakeAmount = shakeDuration;
			}
			break;
		case 1:
			shakeAmount -= dt;
			if( shakeAmount <= 0 )
			{
				phase = 2;
				phaseTimer = 1250;
			}
			break;
		case 2:
			phaseTimer -= dt;
			if( phaseTimer <= 0 )
			{
				phase = 3;
			}
			break;
		case 3:
			hit = owner.player.state == 3;
			if( hit )
			{
				phase = 0;
				phaseTimer = 250;
			}
			break;
		}
		screenX = clamp( ( ( short )cameraX ), ( ( short )0 ), spread );
		clampedY = clamp( ( ( short )cameraY ), groundY, bottomY );
	}


	public final void reset()
	{
		boolean flipped = owner.player.direction == 1;
		if( !flipped )
		{
			targetX = ( spread << 8 );
		}
		// dt -1 makes update snap straight to the target.
		update( -1 );
	}


	private static short clamp( short value, short min, short max )
	{
		if( value < min )
		{
			value = min;
		}
		else if( value > max )
		{
			value = max;
		}
		return value;
	}
}
