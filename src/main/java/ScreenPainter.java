import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws PngImage sprites and filled rectangles onto the LCDUI Graphics held in graphics, which
 * must be set before any draw call. drawSegment and drawSpan replace the Graphics clip, so a later
 * drawImage draws inside whatever clip they left.
 */
public final class ScreenPainter extends Painter {
	public Graphics graphics;
	public ScreenPainter(int[] config) {
		super(config);
	}
	@Override
	public final void drawSegment(Sprite sprite, int x, int y, int srcX, int srcY, int width, int height, byte transform) {
		Image image = ((PngImage)sprite).image;
		graphics.setClip(x, y, width, height);
		if(transform != 0) {
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			// With no transform, the whole image is shifted back by the source offset, so the clip
			// set at x,y shows only the requested region.
			graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		}
	}
	@Override
	public final void drawImage(Sprite sprite, int x, int y) {
		graphics.drawImage(((PngImage)sprite).image, x, y, Graphics.LEFT | Graphics.TOP);
	}
	@Override
	public final void drawSpan(short x, short y, short width, short height, int red, int green, int blue) {
		graphics.setColor(red, green, blue);
		x += this.offsetX;
		y += this.offsetY;
		short left = x;
		short top = y;
		// intersect the rectangle with the current clip area
		int clipRight;
		int right;
		if((clipRight = this.clipX + this.clipW) < (right = x + width)) {
			right = clipRight;
		}

		int clipBottom;
		int bottom;
		if((clipBottom = this.clipY + this.clipH) < (bottom = y + height)) {
			bottom = clipBottom;
		}

		if(this.clipX > x) {
			left = this.clipX;
		}

		if(this.clipY > y) {
			top = this.clipY;
		}

		Graphics g = this.graphics;
		// E.g. a span at x 10 with width 50 against a clip from 0 to 40 gives left 10, right 40
		// and width 30.
		width = (short)(right - left);
		height = (short)(bottom - top);
		g.setClip(left, top, width, height);
		this.graphics.fillRect(left, top, width, height);
	}
}
