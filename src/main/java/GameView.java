/*
 * Draws the game at a fixed 240x320 into a shared off-screen image and turns device keys into game
 * codes posted to TrickState.game. paint holds TrickState.lock while it reads the painter's
 * viewport on the first paint, merges the painter's dirty rectangles, and repaints each one
 * through the screen with a narrowed clip; then it copies the image to the display. Key events
 * pass through getGameAction, which maps soft keys to -9996 or -9997 and fire on non-select keys
 * to 99999. The constructor needs TrickState.painter to already be a ScreenPainter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas
{
	public short    viewW;
	public short    viewX;
	public long     frameTime;
	/**
	 * Device codes for the left [0] and right [1] soft keys; key handling compares raw codes
	 * against them.
	 */
	public int[]    softKeyCodes = new int[2];
	/**
	 * Set after the first paint, so the viewport is copied only once.
	 */
	public boolean  initialized;
	public short    viewY;
	public ScreenPainter region;
	public short    viewH;

	public GameView() {
		super();
		setFullScreenMode(true);
		this.softKeyCodes[0] = -6;
		this.softKeyCodes[1] = -7;
		// The off-screen image is created once and reused by every later view.
		if( TrickState.image == null ) {
			TrickState.image = Image.createImage( 240, 320 );
		}
		// region and the painter used in paint are the same object, seen through two types.
		this.region = (ScreenPainter) TrickState.painter;
	}

	/**
	 * Maps values returned by getGameAction to game codes: directions 1 to 4, fire and left soft
	 * key 5, right soft key 6, star 17, pound 18, 99999 to 21, and anything else 0. Digits map to
	 * 7 to 16; for example KEY_NUM3 (51) gives 51 - 48 + 7 = 10.
	 */
	public static int mapKeyCode(int key) {
		switch(key)
		{
		case -9997: // right soft key
			return 6;
		case -9996: // left soft key
			return 5;
		case Canvas.UP:
			return 1;
		case Canvas.LEFT:
			return 3;
		case Canvas.RIGHT:
			return 4;
		case Canvas.DOWN:
			return 2;
		case Canvas.FIRE:
			return 5;
		default:
			if( key == Canvas.KEY_STAR ) {
				return 17;
			}
			if( key == Canvas.KEY_POUND ) {
				return 18;
			}
			if( key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 ) {
				return key - Canvas.KEY_NUM0 + 7;
			}
			if( key == 99999 ) { // fire pressed on a key other than select
				return 21;
			}
			return 0;
		}
	}

	@Override
	public final void hideNotify() {
		TrickState.game.pauseApp();
	}

	@Override
	public final void showNotify() {
		// Restarts the game and invalidates the screen, so it is drawn again after being hidden.
		TrickState.game.startApp();
		TrickState.shared.screen.invalidate();
	}

	@Override
	public final int getWidth() {
		// The size stays 240x320 to match the off-screen image, whatever the display is, and
		// sizeChanged ignores resizes.
		return 240;
	}

	@Override
	public final int getHeight() {
		return 320;
	}

	@Override
	public final void sizeChanged(int width, int height) {
	}

	@Override
	public final int getGameAction(int key) {
		// Digit, star and pound codes, codes equal to the four direction constants, and 99999 are
		// returned unchanged.
		if( (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == Canvas.KEY_POUND
			|| key == Canvas.KEY_STAR || key == Canvas.UP || key == Canvas.DOWN
			|| key == Canvas.RIGHT || key == Canvas.LEFT || key == 99999 ) {
			return key;
		}

		// Once 99999 has returned above, this is true for every key except -8, which falls through
		// and is returned as is.
		if( key != 99999 && key != 99999 && key != -8 || key == -6 || key == -7 || key == -5 ) {
			if( key == this.softKeyCodes[0] )  return -9996;
			if( key == this.softKeyCodes[1] )  return -9997;

			int val = Integer.MAX_VALUE;
			// Codes the platform rejects leave val at Integer.MAX_VALUE, so they reach mapKeyCode
			// as 0.
			try {
				val = super.getGameAction( key );
			} catch( Exception e ) {
			}

			// The select key (-5) counts as the left soft key, while any other fire key becomes
			// 99999.
			if( val == Canvas.FIRE ) {
				if( key != -5 ) return 99999;
				return -9996;
			}
			return val;
		}
		return key;
	}

	@Override
	public final void keyPressed(int key) {
		if( key == 0 ) return;
		// Every press posts its mapped code with 0. Soft keys, and fire on non-digit keys, then
		// also post the soft-key code with 1 at once.
		TrickState.game.postEvent( this.getGameAction( key ), 0 );
		if( key == this.softKeyCodes[1] ) {
			TrickState.game.postEvent( -9997, 1 );
			return;
		}
		if( key == this.softKeyCodes[0] ) {
			TrickState.game.postEvent( -9996, 1 );
			return;
		}
		if( (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && super.getGameAction(key) == Canvas.FIRE ) {
			TrickState.game.postEvent( -9996, 1 );
		}
	}

	@Override
	public final void keyReleased(int key) {
		if( key == 0 ) return;
		// Non-digit fire keys are skipped because keyPressed already posted their 1 event.
		if( (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || super.getGameAction(key) != Canvas.FIRE ) {
			TrickState.game.postEvent( this.getGameAction( key ), 1 );
		}
	}

	@Override
	public final void paint(Graphics g) {
		Graphics ig = TrickState.image.getGraphics();
		// Dirty-rectangle state is read and reset only under TrickState.lock.
		synchronized( TrickState.lock ) {

			// Done here, under the lock, so the viewport is read before the first clip is set.
			if( !this.initialized ) {
				// get region of view
				short[] viewRect = TrickState.painter.viewport;
				this.viewX = viewRect[0];
				this.viewY = viewRect[1];
				this.viewW = viewRect[2];
				this.viewH = viewRect[3];
				this.initialized = true;
			}

			this.region.storeClip( this.viewX, this.viewY, this.viewW, this.viewH );
			this.region.graphics = ig;

			Painter e = TrickState.painter;

			// Without the dirty flag the dirty list is dropped and allocateRegion gets the full bounds.
			if( !e.dirty ) {
				e.count = 0;
				e.allocateRegion((short)0, (short)0, (short)e.sizes[0], (short)e.sizes[1]);
			}

			// merge dirty rectangles whose union wastes little area
			int[] dirtyAreas = e.areas;
			// Two rectangles merge when their bounding box wastes at most slack area. For
			// 10x10 at (0,0) and 10x10 at (10,0), the box is 20x10 = 200 and the areas sum to 200,
			// so the waste is 0. After a merge, later entries shift down and j steps back, so the
			// shifted entry is tested against the grown rectangle.
			for( int i = 0; i < e.count - 1; ++i ) {
				short x1 = e.rectX[ i ];
				short y1 = e.rectY[ i ];
				short w1 = e.rectW[ i ];
				short h1 = e.rectH[ i ];
				for( int j = i + 1; j < e.count; ++j ) {
					short x2 = e.rectX[ j ];
					short y2 = e.rectY[ j ];
					short w2 = e.rectW[ j ];
					short h2 = e.rectH[ j ];
					short x = ((x1 < x2) ? x1 : x2);
					short y = ((y1 < y2) ? y1 : y2);
					short right1 = (short)(x1 + w1);
					short right = (short)(x2 + w2);
					if( right1 > right ) right = right1;
					short w = (short)(right - x);
					short bottom1 = (short)(y1 + h1);
					short bottom = (short)(y2 + h2);
					if( bottom1 > bottom ) bottom = bottom1;
					short h = (short)(bottom - y);

					int a0 = w * h;
					if( a0 - (dirtyAreas[ i ] + dirtyAreas[ j ]) <= e.slack ) {
						e.rectX[ i ] = x;
						e.rectY[ i ] = y;
						e.rectW[ i ] = w;
						e.rectH[ i ] = h;
						dirtyAreas[ i ] = a0;
						for (int n = j + 1; n < e.count; ++n) {
							e.rectX[n - 1] = e.rectX[n];
							e.rectY[n - 1] = e.rectY[n];
							e.rectW[n - 1] = e.rectW[n];
							e.rectH[n - 1] = e.rectH[n];
							dirtyAreas[ n - 1 ] = dirtyAreas[ n ];
						}
						x1 = e.rectX[ i ];
						y1 = e.rectY[ i ];
						w1 = e.rectW[ i ];
						h1 = e.rectH[ i ];
						e.count -= 1;
						j -= 1;
					}
				}
			}

			// paint each dirty rectangle, clipped to the saved clip rect
			e.lastIndex = 0;
			short mx = e.clipX;
			short my = e.clipY;
			short mw = e.clipW;
			short mh = e.clipH;
			while(true) {
				boolean hasNext;
				// Narrows the painter clip to the rectangle. With clip (0,0,240,320) and rectangle
				// (200,300,100,50), the clip becomes (200,300,40,20). A rectangle outside the clip
				// gives a width or height of zero or less, which is passed on unchanged.
				if( e.lastIndex >= e.count ) {
					hasNext = false;
				} else {
					int ks = e.lastIndex;
					short x2 = e.rectX[ks];
					short y2 = e.rectY[ks];
					int right = x2 + e.rectW[ks];
					int clipRight = e.clipX + e.clipW;
					int bottom = y2 + e.rectH[ks];
					int clipBottom = e.clipY + e.clipH;
					if( x2 > e.clipX ) e.clipX = x2;
					if( y2 > e.clipY ) e.clipY = y2;
					if( right < clipRight ) clipRight = right;
					if( bottom < clipBottom ) clipBottom = bottom;
					e.clipW = (short)(clipRight - e.clipX);
					e.clipH = (short)(clipBottom - e.clipY);
					e.lastIndex++;
					hasNext = true;
				}

				if( !hasNext ) {
					// mark as done
					e.lastIndex = -1;
					// The list is emptied, so the next frame collects fresh dirty rectangles.
					e.count = 0;
					break;
				}

				short mx2 = e.clipX;
				short my2 = e.clipY;
				short mw2 = e.clipW;
				// Intersects again with the saved clip before the screen paints with it.
				int ix2a = mx + mw;
				int ix2 = mx2 + mw2;
				int iy2a = my + mh;
				int iy2 = my2 + e.clipH;
				if( mx > mx2 ) mx2 = mx;
				if( my > my2 ) my2 = my;
				if( ix2a < ix2 ) ix2 = ix2a;
				if( iy2a < iy2 ) iy2 = iy2a;
				e.storeClip( mx2, my2, (short)(ix2 - mx2), (short)(iy2 - my2) );
				TrickState.shared.screen.paint( e );
				// Restores the saved clip so the next rectangle starts from the full clip.
				e.storeClip( mx, my, mw, mh );
			}
		}

		// A pending repaintRequested turns enabled back on and invalidates the screen once more
		// before the flag clears. The image is copied to the display outside the lock.
		TrickState.enabled = false;
		if( TrickState.repaintRequested ) {
			TrickState.enabled = true;
			TrickState.shared.screen.invalidate();
			TrickState.repaintRequested = false;
		}

		g.drawImage( TrickState.image, 0, 0, Graphics.LEFT | Graphics.TOP );
	}
}
