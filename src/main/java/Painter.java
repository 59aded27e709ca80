/**
 * Tracks up to three rectangles to redraw and clips tiled and single blits before handing each
 * piece to the subclass's drawSegment. Coordinates passed to setBounds, tileRegion and paintRect
 * are local; offsetX and offsetY turn them into the absolute space where the clip rectangle is
 * kept, and getClipX/getClipY turn the clip back. tileRegion cuts a region into pieces aligned to
 * its tile grid and passes each to paintRect, setting inTile so that paintRect skips its own
 * clipping. allocateRegion adds a rectangle to the set, merging boxes when the wasted area stays
 * within slack.
 */
public abstract class Painter {
    /**
     * Copy of the first three constructor parameters.
     */
    public int[] sizes;
    /**
     * Built by TrickState.makeQuad from a zero origin and parameters[0] and parameters[1].
     */
    public short[] viewport;
    /**
     * Slots for the rectangles kept by allocateRegion; only the first count entries are in use.
     */
    public short[] rectX = new short[3];
    public short[] rectY = new short[3];
    public short[] rectW = new short[3];
    public short[] rectH = new short[3];
    /**
     * Cached width*height of each slot, so merge tests need not recompute the areas of existing
     * rectangles.
     */
    public int[] areas = new int[3];
    public int count;
    /**
     * Largest extra area a merge may add over the two parts' summed areas and still be done at
     * once; set to parameters[0] by the constructor.
     */
    public int slack;
    public int lastIndex = -1;
    public boolean dirty = true;
    /**
     * Set by tileRegion while painting a piece already known to be inside the clip, telling
     * paintRect to skip clipping; reset to false after the tiling loop.
     */
    public boolean inTile;
    /**
     * Translation added to local coordinates to get absolute ones; the clip fields already include
     * it.
     */
    public short offsetX;
    public short offsetY;
    public short clipX;
    public short clipY;
    public short clipW;
    public short clipH;

    public abstract void drawSegment(Sprite sprites, int x, int y, int frameX, int frameY, int width, int height, byte hasMask);

    public void onReset() {
    }

    public abstract void drawSpan(short x, short y, short width, short height, int paletteOffset, int colorDepth, int flags);

    public abstract void drawImage(Sprite sprite, int x, int y);

    public final short getClipX() {
        // The stored clip is absolute, so removing the offset gives its left edge in local
        // coordinates.
        return (short)(this.clipX - this.offsetX);
    }

    public final short getClipY() {
        return (short)(this.clipY - this.offsetY);
    }

    public final void setBounds(short x, short y, short width, short height) {
        // Converts a local origin to absolute before storing; width and height need no change.
        this.storeClip((short)(x + this.offsetX), (short)(y + this.offsetY), width, height);
    }

    public final void storeClip(short x, short y, short w, short h) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }

    // Adds a rectangle to at most three regions, merging it into an existing one when cheap enough.
    public final void allocateRegion(short x, short y, short width, short height) {
        // Empty or negative sizes are ignored, so no zero-area slot is ever stored.
        if (width > 0 && height > 0) {
            boolean splitRequired = false;
            short bestX = 0;
            short bestY = 0;
            short bestW = 0;
            short bestH = 0;
            // Starting value that the first candidate's area replaces when smaller.
            int bestArea = 2000000;
            int mergeIndex = 0;
            int splitIndex = 1;
            // Both operands are widened to int before multiplying, so the product of two shorts
            // cannot overflow.
            int targetArea = width * height;
            int[] rects = this.areas;
            int count = this.count;
            for (int i = 0; i < count; i++) {
                short left = this.rectX[i];
                short top = this.rectY[i];
                short w = this.rectW[i];
                short h = this.rectH[i];
                short mergedX = x;
                if (left < x) {
                    mergedX = left;
                }

                short mergedY = y;
                if (top < y) {
                    mergedY = top;
                }

                short rectRight = (short)(left + w);
                short right = (short)(x + width);
                if (rectRight > right) {
                    right = rectRight;
                }

                short mergedW = (short)(right - mergedX);
                short rectBottom = (short)(top + h);
                short bottom = (short)(y + height);
                if (rectBottom > bottom) {
                    bottom = rectBottom;
                }

                short mergedH = (short)(bottom - mergedY);
                int mergedArea = mergedW * mergedH;
                // Example with slack 240: a slot (0,0,10,10) of area 100 and a new (10,0,10,10) of
                // area 100 give the bounding box (0,0,20,10) of area 200, waste 200-(100+100)=0,
                // so the slot grows in place and the method returns. Overlapping boxes can even
                // give negative waste.
                if (mergedArea - (this.areas[i] + targetArea) <= this.slack) {
                    this.rectX[i] = mergedX;
                    this.rectY[i] = mergedY;
                    this.rectW[i] = mergedW;
                    this.rectH[i] = mergedH;
                    rects[i] = mergedArea;
                    return;
                }

                // Remembers the cheapest merge of the new rectangle with one slot, used only if
                // all three slots are full.
                if (mergedArea < bestArea) {
                    bestArea = mergedArea;
                    bestX = mergedX;
                    bestY = mergedY;
                    bestW = mergedW;
                    bestH = mergedH;
                    mergeIndex = i;
                }
            }

            // No cheap merge was found and a slot is free, so the rectangle is stored on its own.
            if (count < 3) {
                this.rectX[count] = x;
                this.rectY[count] = y;
                this.rectW[count] = width;
                this.rectH[count] = height;
                rects[count] = width * height;
                ++this.count;
                return;
            }

            // With all three slots full, also tries merging two existing slots j<k; if that box is
            // smaller than merging the new rectangle into a slot, it frees slot k for the new
            // rectangle.
            for(int j = 0; j < 2; ++j) {
                for(int k = j + 1; k < 3; ++k) {
                    short leftJ = this.rectX[j];
                    short topJ = this.rectY[j];
                    short widthJ = this.rectW[j];
                    short heightJ = this.rectH[j];
                    short leftK = this.rectX[k];
                    short topK = this.rectY[k];
                    short widthK = this.rectW[k];
                    short heightK = this.rectH[k];
                    short mergedX = leftK;
                    if (leftJ < leftK) {
                        mergedX = leftJ;
                    }

                    short mergedY = topK;
                    if (topJ < topK) {
                        mergedY = topJ;
                    }

                    short rightJ = (short)(leftJ + widthJ);
                    short right = (short)(leftK + widthK);
                    if (rightJ > right) {
                        right = rightJ;
                    }

                    short mergedW = (short)(right - mergedX);
                    short bottomJ = (short)(topJ + heightJ);
                    short bottom = (short)(topK + heightK);
                    if (bottomJ > bottom) {
                        bottom = bottomJ;
                    }

                    short mergedH = (short)(bottom - mergedY);
                    int mergedArea = mergedW * mergedH;
                    if (mergedArea < bestArea) {
                        splitRequired = true;
                        bestArea = mergedArea;
                        bestX = mergedX;
                        bestY = mergedY;
                        bestW = mergedW;
                        bestH = mergedH;
                        mergeIndex = j;
                        splitIndex = k;
                    }
                }
            }

            // Slot mergeIndex gets the chosen bounding box: either the new rectangle merged into
            // it, or slots j and k merged.
            this.rectX[mergeIndex] = bestX;
            this.rectY[mergeIndex] = bestY;
            this.rectW[mergeIndex] = bestW;
            this.rectH[mergeIndex] = bestH;
            rects[mergeIndex] = bestArea;
            // Only a pair merge frees a slot; after the first loop's merge the new rectangle is
            // already inside mergeIndex.
            if (splitRequired) {
                this.rectX[splitIndex] = x;
                this.rectY[splitIndex] = y;
                this.rectW[splitIndex] = width;
                this.rectH[splitIndex] = height;
                rects[splitIndex] = width * height;
            }
        }
    }

    public Painter(int[] parameters) {
        // parameters needs at least three entries.
        this.sizes = new int[]{parameters[0], parameters[1], parameters[2]};
        this.viewport = TrickState.makeQuad((short)0, (short)0, (short)parameters[0], (short)parameters[1]);
        this.slack = parameters[0];
    }

    // Fills the clipped region with repeated tiles of size tileW x tileH.
    public final void tileRegion(Sprite frame, short tileW, short tileH, short destX, short destY, short frameX, short frameY, short maxW, short maxH, short regionX, short regionY, short regionW, short regionH) {
        short offsetX = this.offsetX;
        short offsetY = this.offsetY;
        short left = (short)(regionX + offsetX);
        short top = (short)(regionY + offsetY);
        // Right and bottom edges are computed as int to compare with the clip without short
        // wraparound.
        int clipRight = this.clipX + this.clipW;
        int right = left + regionW;
        int clipBottom = this.clipY + this.clipH;
        int bottom = top + regionH;
        // Intersects the region, offset to absolute, with the clip rectangle; an empty result
        // draws nothing.
        if (this.clipX > left) {
            left = this.clipX;
        }

        if (this.clipY > top) {
            top = this.clipY;
        }

        if (clipRight < right) {
            right = clipRight;
        }

        if (clipBottom < bottom) {
            bottom = clipBottom;
        }

        short visibleW = (short)(right - left);
        short visibleH = (short)(bottom - top);
        if (visibleW > 0 && visibleH > 0) {
            // True when the region's top edge and full height both survived clipping vertically.
            boolean fullHeight = regionY + offsetY == top && regionH == visibleH;
            int startX = left - offsetX;
            int endX = (short)(left + visibleW - 1) - offsetX;
            int endY = (short)(top + visibleH - 1) - offsetY;
            int doneY = 0;
            // Walks rows in local coordinates; because the clipped top is never above the region,
            // tileY-regionY is never negative and cellY stays in 0..tileH-1.
            int tileY = top - offsetY;
            while (tileY <= endY) {
                int doneX = 0;
                int cellY = (tileY - regionY) % tileH;
                // A row ends at the next tile boundary or at the end of the visible area,
                // whichever comes first.
                short rowLeft = (short)(tileH - cellY);
                short rowH = (short)(visibleH - doneY);
                if (rowLeft < rowH) {
                    rowH = rowLeft;
                }

                // The drawn height is further cut by destY and capped at maxH.
                short spanH = (short)(rowH - destY);
                short drawH = maxH;
                if (spanH < maxH) {
                    drawH = spanH;
                }

                int tileX = startX;
                while (tileX <= endX) {
                    // Example: regionX 0, tileW 16, clipped start x 5 gives cellX 5 and a first
                    // column 11 wide, sampled from frameX+5; the next column starts at x 16 with
                    // cellX 0.
                    int cellX = (tileX - regionX) % tileW;
                    short colLeft = (short)(tileW - cellX);
                    short colW = (short)(visibleW - doneX);
                    if (colLeft < colW) {
                        colW = colLeft;
                    }

                    short spanW = (short)(colW - destX);
                    short drawW = maxW;
                    if (spanW < maxW) {
                        drawW = spanW;
                    }

                    // Only full-height, tile-aligned columns that end before endX are drawn
                    // without a second clip in paintRect.
                    this.inTile = fullHeight && tileX >= startX && tileX + tileW < endX && cellX == 0;
                    this.paintRect(frame, (short)(tileX + destX), (short)(tileY + destY), (short)(frameX + cellX), (short)(frameY + cellY), drawW, drawH);
                    tileX += colW;
                    doneX += colW;
                }

                tileY += rowH;
                doneY += rowH;
            }

            // Cleared so later direct calls to paintRect clip again.
            this.inTile = false;
        }
    }

    public final void paintRect(Sprite frame, short x, short y, short frameX, short frameY, short width, short height) {
        // Local to absolute, the space of the clip fields.
        short left = (short)(x + this.offsetX);
        short top = (short)(y + this.offsetY);
        short drawX = left;
        short drawY = top;
        short drawW = width;
        short drawH = height;
        if (!this.inTile) {
            short clipLeft = this.clipX;
            short clipTop = this.clipY;
            int clipRight = clipLeft + this.clipW;
            int right = left + width;
            int clipBottom = clipTop + this.clipH;
            int bottom = top + height;
            // Example: left 10 and clipX 14 give drawX 14, and the source below moves by the same
            // 4 pixels to frameX+4.
            if (clipLeft > left) {
                drawX = clipLeft;
            }

            if (clipTop > top) {
                drawY = clipTop;
            }

            if (clipRight < right) {
                right = clipRight;
            }

            if (clipBottom < bottom) {
                bottom = clipBottom;
            }

            drawW = (short)(right - drawX);
            drawH = (short)(bottom - drawY);
        }

        // Anything clipped away to nothing is dropped; drawSegment always gets 0 for hasMask from
        // here.
        if (drawW > 0 && drawH > 0) {
            this.drawSegment(frame, drawX, drawY, frameX + (drawX - left), frameY + (drawY - top), drawW, drawH, (byte)0);
        }
    }
}
