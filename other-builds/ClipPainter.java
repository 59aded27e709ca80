/*
 * Draws spans and image segments through a MIDP Graphics, using the clip rectangle and offsets it
 * inherits from RegionPacker. Callers must assign graphics before any call. onReset copies the
 * inherited clip onto the Graphics, and drawSpan narrows it further.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter extends RegionPacker {
	public Graphics graphics;

	public ClipPainter(int[] regions_) {
		super(regions_);
	}

	public final void onReset() {
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawSpan(short x_, short y_, short w_, short h_, int r, int g, int b) {
		graphics.setColor(r, g, b);
		short x, y, j, k;
		int right, bottom, clipRight, clipBottom;
		// Offsets shift the span. For example, x_ 10, offsetX 5, clipX 20, w_ 30 and clip right 40
		// give x 20 and width 20.
		j = (short)(x_ + offsetX);
		k = (short)(y_ + offsetY);
		x = j;
		y = k;
		clipRight = clipX + clipW;
		right = j + w_;
		clipBottom = clipY + clipH;
		bottom = k + h_;
		if (clipX > j) {
			x = clipX;
		}
		if (clipY > k) {
			y = clipY;
		}
		if (clipRight < right) {
			right = clipRight;
		}
		if (clipBottom < bottom) {
			bottom = clipBottom;
		}
		graphics.setClip(x, y, (short)(right - x), (short)(bottom - y));
		graphics.fillRect(x, y, (short)(right - x), (short)(bottom - y));
	}

	public final void drawSegment(SpriteFrames argb, int x, int y, int off, int off_, int w, int h, byte flip) {
		Image isrc = argb.image;

		graphics.setClip(x, y, w, h);

		if (flip != 0) {
			graphics.drawRegion(isrc, off, off_, w, h, flip, x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		graphics.drawImage(isrc, x - off, y - off_, Graphics.LEFT | Graphics.TOP);
	}
}
