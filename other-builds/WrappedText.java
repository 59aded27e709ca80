/**
 * A widget whose behaviour is set by the mode given at construction: mode 0 draws text, mode 1
 * fills its box with a colour, mode 2 draws one frame of a sprite sheet, and any other mode draws
 * an image. decode, handleEvent and paint each switch on the mode, so the fields serve different
 * roles; in mode 1 lineStarts holds red, green and blue instead of line offsets. For text,
 * wrapText splits the zero-terminated bytes into lines against the widget width and layoutText
 * measures one unwrapped line. Both need text and font set first, and paint reads the arrays they
 * build. Animation events of type 7 and 8 drive the frame and the colour.
 */
public class WrappedText
        extends Widget {
    public byte mode;
    public Bytes text;
    public TextRenderer font;
    public short lineCount;
    /**
     * Width the current lines were wrapped for; onResized rewraps only when the widget width
     * differs.
     */
    public short wrapWidth;
    public short firstLine;
    /**
     * For wrapped text, the byte offset where each line starts, plus one last entry holding the
     * offset of the terminating zero, so line k spans lineStarts[k] up to lineStarts[k+1].
     */
    public short[] lineStarts;
    /**
     * Pixel width of each line, which paint uses for alignment.
     */
    public short[] lineWidths;
    public FontSet sprite;
    public int[] counter;
    public int frame;
    public byte align;
    public boolean wrapping;
    public boolean bold;
    public boolean italic;
    public boolean shadowed;
    public FontSet imageSprite;

    public final void wrapText() {
        short maxW = this.width;
        TextRenderer f = this.font;
        // With no width or no font, the previous line data stays unchanged.
        if (maxW == 0 || f == null) {
            return;
        }
        if (!this.wrapping) {
            // Unwrapped text is one line: layoutText supplies its width and lineStarts is left as
            // it was.
            this.lineCount = (short) 1;
            return;
        }
        Bytes b = this.text;
        short bytePos = 0;
        short lastSpace = -1;
        int lineW = 0;
        int widthLastBefore = 0;
        // Line arrays are sized at the text length plus one. Every line holds at least one
        // character, so the text can never need more entries than this.
        int cap = Engine2.sizeOf(b.data) + 1;
        short[] starts = new short[cap];
        short[] widths = new short[cap];
        short i = 1;
        starts[0] = 0;
        while (true) {
            byte ch = b.data[bytePos];
            if (ch == 0) {
                break;
            }
            if (ch == 13 || ch == 32) {
                // A 13 or a space is a break candidate, and the width before it is kept so a later
                // break can end the line there.
                lastSpace = bytePos;
                widthLastBefore = lineW;
            }
            // The width check uses the tight extent (true) of the character, but the line advances
            // by its full advance (false). A 13 always forces a break. The first character of a
            // line is always kept on it, even when it is wider than the widget.
            if (ch != 13 && (bytePos == starts[i - 1] || lineW + f.charWidth(ch, lineW == 0, true) <= maxW)) {
                lineW += f.charWidth(ch, lineW == 0, false);
            } else {
                // break after the last space, or before the current character if the line has none
                byte left = 0;
                if (lastSpace == -1) {
                    // With no space on the line, the break falls before the current character: the
                    // new line starts at bytePos and that character is measured again there.
                    lastSpace = (short) (bytePos - 1);
                    widthLastBefore = lineW;
                    left = b.data[lastSpace];
                } else if (lastSpace > 0) {
                    left = b.data[lastSpace - 1];
                }
                // Replaces the full advance of the last character kept on the line with its tight
                // extent, so trailing spacing is not counted. With lastSpace 0, the character
                // measured is a zero byte.
                widthLastBefore += f.charWidth(left, widthLastBefore == 0, true) - f.charWidth(left, widthLastBefore == 0, false);
                widths[i - 1] = (short) widthLastBefore;
                starts[i++] = (short) (lastSpace + 1);
                bytePos = lastSpace;
                lastSpace = -1;
                lineW = 0;
            }
            bytePos++;
        }
        // The arrays are trimmed to the lines found, and starts2 keeps one extra entry for the end
        // offset.
        short[] starts2 = new short[i + 1];
        short[] widths2 = new short[i];
        for (int k = 0; k < i; k++) {
            starts2[k] = starts[k];
            widths2[k] = widths[k];
        }
        if (bytePos > 0) {
            byte last = b.data[bytePos - 1];
            // The last line gets the same tight-extent correction for its final character.
            lineW += f.charWidth(last, lineW == 0, true) - f.charWidth(last, lineW == 0, false);
        }
        starts2[i] = bytePos;
        widths2[i - 1] = (short) lineW;
        this.lineStarts = starts2;
        this.lineWidths = widths2;
        this.lineCount = i;
        this.wrapWidth = maxW;
        // Height is one line height plus line height and f.flags for each further line: 3 lines of
        // height 10 with flags 2 give 2 * 12 + 10 = 34.
        this.setSize(maxW, (short) ((i - 1) * (f.getLineHeight() + f.flags) + f.getLineHeight()));
    }

    public WrappedText(int mod) {
        this.mode = (byte) mod;
        // Mode 0 starts with empty text and one line, mode 1 reserves three shorts for the colour,
        // and mode 2 a one-entry counter.
        switch (mod) {
            case 0: {
                this.align = 0;
                this.text = new Bytes();
                this.lineCount = 1;
                break;
            }
            case 1: {
                this.lineStarts = new short[3];
                break;
            }
            case 2: {
                this.counter = new int[1];
            }
        }
    }

    public final void selectFrame(int slot) {
        FontSet lv = this.sprite;
        if (lv != null) {
            // The table has 8 entries per frame, so the frame count is its length shifted right by
            // 3 and the slot wraps modulo it: a 40-entry table has 5 frames and slot 7 becomes
            // frame 2.
            this.frame = slot %= lv.table.length >> 3;
            short w = lv.frameX(slot);
            short h = lv.frameY(slot);
            // The wrapping and bold flags keep the widget's current width and height instead of
            // the frame's.
            if (this.wrapping) {
                w = this.width;
            }
            if (this.bold) {
                h = this.height;
            }
            this.setSize(w, h);
        }
    }

    public final void setFont(TextRenderer fnt) {
        if (this.font != fnt) {
            this.font = fnt;
            this.wrapText();
            // Only unwrapped text is measured here; wrapText already set the widths of wrapped
            // lines.
            if (!this.wrapping) {
                this.layoutText(true);
            }
            this.invalidate();
        }
    }

    public final void setText(Bytes lv) {
        this.text = lv;
        this.wrapText();
        if (!this.wrapping) {
            this.layoutText(true);
        }
        this.firstLine = (short) (0 >= this.lineCount && this.lineCount > 0 ? this.lineCount - 1 : 0);
        this.invalidate();
    }

    public final void readFlags(DataReader q) {
        super.decode(q);
        this.imageSprite = (FontSet) q.readObject((byte) -21, true, false);
        byte v = q.readByte();
        // The low four bits of one byte give the four flags, which selectFrame uses for sizing and
        // paint for drawing.
        this.wrapping = (v & 1) != 0;
        this.bold = (v & 2) != 0;
        this.italic = (v & 4) != 0;
        this.shadowed = (v & 8) != 0;
    }

    public final void readPalette(DataReader q) {
        super.decode(q);
        short v = q.readShort();
        // expand the RGB565 colour to 8 bits per channel
        short[] rgb = new short[3];
        // Each channel moves to the top of a byte and its low bits are filled with ones: 0xF800
        // gives red 0xFF, green 3 and blue 7.
        rgb[0] = (short) ((v & 0xF800) >> 8 | 7);
        rgb[1] = (short) ((v & 0x7E0) >> 3 | 3);
        rgb[2] = (short) ((v & 0x1F) << 3 | 7);
        // Stored in lineStarts, which mode 1 uses as its colour.
        Engine2.copyShorts(rgb, this.lineStarts);
    }

    public final void applyCounter(int type, boolean inverse, AnimationState state) {
        if (type != 7) {
            super.handleEvent(type, inverse, state);
            return;
        }
        if (inverse) {
            int[] value = this.counter;
            // Applying takes the frame from slot 0, plus the base in slot 4 when relative. The
            // counter keeps this value before selectFrame wraps it, and capturing stores the
            // current frame in slot 4.
            value[0] = state.slots[0];
            if (state.relative != 0) {
                value[0] += state.slots[4];
            }
            this.selectFrame(value[0]);
        } else {
            state.slots[4] = this.frame;
        }
    }

    public final void applyColor(int type, boolean inverse, AnimationState state) {
        if (type != 8) {
            super.handleEvent(type, inverse, state);
            return;
        }
        if (inverse) {
            // Each channel is narrowed to a byte and masked, so relative sums wrap modulo 256: 200
            // + 100 gives 44.
            short r = (short) ((byte) (state.relative != 0 ? state.slots[0] + state.slots[4] : state.slots[0]) & 255);
            short g = (short) ((byte) (state.relative != 0 ? state.slots[1] + state.slots[5] : state.slots[1]) & 255);
            short b = (short) ((byte) (state.relative != 0 ? state.slots[2] + state.slots[6] : state.slots[2]) & 255);
            boolean same = this.lineStarts[0] == r && this.lineStarts[1] == g && this.lineStarts[2] == b;
            // A repaint is requested only when the colour actually changes.
            if (!same) {
                Engine2.copyShorts(new short[] {r, g, b}, this.lineStarts);
                this.invalidate();
            }
        } else {
            short[] lv2 = this.lineStarts;
            int[] arr = state.slots;
            // Capturing saves the current colour in slots 4 to 6 as the base for relative values.
            arr[4] = lv2[0];
            arr[5] = lv2[1];
            arr[6] = lv2[2];
        }
    }

    public final void layoutText(boolean flush) {
        TextRenderer f = this.font;
        Bytes b = this.text;
        if (b == null) {
            return;
        }
        if (f == null) {
            return;
        }
        // Wrapped text needs line data from wrapText before it can be measured.
        if (this.wrapping && this.lineStarts == null) {
            return;
        }
        // Only lineWidths[0] is filled, because the whole text is measured as a single line.
        short[] widths = new short[this.lineCount];
        int w = 0;
        int length = Engine2.sizeOf(b.data);
        TextRenderer renderer = f.next;
        FontSet fontSet = f.fontSet;
        int start = 0;
        if (length < 0) {
            length = Engine2.sizeOf(b.data) - start;
        }
        if (length > 0) {
            boolean first = true;
            byte ch;
            // ignore trailing newlines and characters without a glyph
            do {
                ch = b.data[start + length - 1];
            } while ((ch == -1 || ch == 10 || renderer.glyphIndex(ch) == 255) && --length > 0);
            while (length-- > 0) {
                byte c = b.data[start++];
                // measureChar is told which character comes first and which comes last.
                w += renderer.measureChar(fontSet, c, first, length <= 0, flush);
                first = false;
            }
        }
        widths[0] = (short) w;
        this.lineWidths = widths;
    }

    public void handleEvent(int type, boolean enter, AnimationState state) {
        switch (this.mode) {
            case 2: {
                this.applyCounter(type, enter, state);
                break;
            }
            case 1: {
                this.applyColor(type, enter, state);
                break;
            }
            default: {
                super.handleEvent(type, enter, state);
            }
        }
    }

    public final void decode(DataReader q) {
        switch (this.mode) {
            case 0: {
                this.readBasic(q);
                break;
            }
            case 1: {
                this.readPalette(q);
                break;
            }
            case 2: {
                // Mode 2 reads the image and flags, then the sprite sheet and start frame;
                // selectFrame sizes the widget from that frame.
                this.imageSprite = null;
                this.readFlags(q);
                this.sprite = (FontSet) q.readObject((byte) -58, true, false);
                this.frame = q.readInt();
                this.selectFrame(this.frame);
                break;
            }
            default: {
                this.readFlags(q);
            }
        }
    }

    public final void readBasic(DataReader in) {
        super.decode(in);
        this.text = null;
        this.text = (Bytes) in.readObject((byte) 1, false, false);
        this.font = (TextRenderer) in.readObject((byte) 5, false, false);
        this.align = in.readByte();
        // One short is read and discarded to keep the stream position aligned.
        in.readShort();
        this.wrapping = in.readBoolean();
        // Text and font are read first, so wrapText and layoutText have what they measure.
        this.wrapText();
        if (!this.wrapping) {
            this.layoutText(true);
        }
    }

    public final void paint(Canvas g) {
        switch (this.mode) {
            case 1: {
                g.fillRect(this.posX, this.posY, this.width, this.height, this.lineStarts[0], this.lineStarts[1], this.lineStarts[2]);
                break;
            }
            case 2: {
                if (this.sprite == null) break;
                this.sprite.drawFrame(this.frame, g, this.posX, this.posY, this.width, this.height, this.italic, this.shadowed, this.wrapping, this.bold);
                break;
            }
            case 0: {
                Bytes lv = this.text;
                TextRenderer p = this.font;
                // Text whose first byte is the zero terminator draws nothing.
                if (lv.data[0] == 0 || p == null) {
                    return;
                }
                if (this.wrapping && this.lineCount > 1) {
                    short[] starts = this.lineStarts;
                    short count = this.lineCount;
                    short x = this.posX;
                    short y = this.posY;
                    short w = this.width;
                    short h = this.height;
                    short first = this.firstLine;
                    byte align = this.align;
                    short[] widths = this.lineWidths;
                    if (p == null) {
                        return;
                    }
                    int lineSpan = p.getLineHeight();
                    int firstSpan = lineSpan;
                    int lineStep = lineSpan + p.flags;
                    short l = (short) (x + g.offsetX);
                    short offsetY = g.offsetY;
                    short t = (short) (y + offsetY);
                    // Horizontal fit is worked out once; a line is drawn with clipped set only if
                    // it also fits vertically.
                    boolean fullyVisible = l >= g.clipLeft && (short) (l + w - 1) <= (short) (g.clipLeft + g.clipWidth - 1);
                    short minTop = g.clipTop;
                    short clipBottom = (short) (g.clipTop + g.clipHeight - 1);
                    short footerTop = (short) (t + h - 1);
                    int hidden = minTop - t;
                    int lineIdx = first;
                    int visibleTop = t;
                    // skip the lines above the clip area
                    if (hidden > 0) {
                        visibleTop = t + hidden;
                        if (hidden > lineSpan) {
                            // The first line takes lineSpan pixels and each later one lineStep.
                            // With span 10, step 12 and 30 hidden pixels, 1 + 20 / 12 = 2 lines
                            // past first, which is the line from 24 to 34.
                            lineIdx = first + 1 + (hidden - lineSpan) / lineStep;
                            firstSpan = lineStep;
                        }
                    }
                    // A clip top below the last line means nothing is drawn.
                    if (lineIdx > count - 1) {
                        return;
                    }
                    short bottom = footerTop;
                    if (footerTop > clipBottom) {
                        bottom = clipBottom;
                    }
                    int skipped = (lineIdx - first) * lineStep;
                    // yy is the line's top in widget coordinates, since t minus the offset is
                    // posY.
                    short yy = (short) (t - g.offsetY + skipped);
                    int minY = visibleTop - offsetY;
                    int endY = bottom - offsetY;
                    int lineIndex = lineIdx;
                    int yTop = y + skipped;
                    int yBot = yTop + firstSpan;
                    // Draws at least one line and stops when the lines run out or a line's top
                    // passes the clip bottom. Each line draws the bytes up to the next line's
                    // start.
                    do {
                        g.clipped = fullyVisible && yTop >= minY && yBot - 1 <= endY;
                        int adv = starts[lineIndex + 1] - starts[lineIndex];
                        p.drawText(g, lv, (short) (x + Engine2.alignOffset(align, w, widths[lineIndex])), yy, starts[lineIndex], adv);
                        yy += lineStep;
                        ++lineIndex;
                        yTop = yBot;
                        yBot += lineStep;
                    } while (lineIndex < count && yTop <= endY);
                    // clipped is reset so later drawing doesn't inherit it.
                    g.clipped = false;
                    return;
                }
                short x = this.posX;
                short y = this.posY;
                short w = this.width;
                short h = this.height;
                byte align = this.align;
                int length = Engine2.sizeOf(this.text.data);
                short lineWidth = this.lineWidths[0];
                if (lv.data[0] == 0) {
                    return;
                }
                short l = (short) (x + g.offsetX);
                short t = (short) (y + g.offsetY);
                short clipLeft = g.clipLeft;
                short clipTop = g.clipTop;
                short clipWidth = g.clipWidth;
                short clipHeight = g.clipHeight;
                // Fully inside the clip, the text is drawn with clipped set. With no overlap
                // nothing is drawn, and a partial overlap draws with clipped clear.
                if (l >= clipLeft && t >= clipTop && (short) (l + w - 1) <= (short) (clipLeft + clipWidth - 1)
                        && (short) (t + h - 1) <= (short) (clipTop + clipHeight - 1)) {
                    g.clipped = true;
                } else if (!(l + w >= clipLeft && t + h >= clipTop && clipLeft + clipWidth >= l && clipTop + clipHeight >= t)) {
                    return;
                }
                p.drawText(g, lv, (short) (x + Engine2.alignOffset(align, w, lineWidth)), y, 0, length);
                g.clipped = false;
                break;
            }
            default: {
                if (this.imageSprite == null) break;
                // Without the wrapping or bold flags the image is drawn from its origin into the
                // widget box. Otherwise the whole frameWidth by frameHeight image is mapped onto
                // that box.
                if (!this.wrapping && !this.bold) {
                    g.drawImage(this.imageSprite, this.posX, this.posY, (short) 0, (short) 0, this.width, this.height, this.italic, this.shadowed);
                    break;
                }
                g.drawImage(this.imageSprite, this.imageSprite.frameWidth, this.imageSprite.frameHeight, (short) 0, (short) 0, (short) 0, (short) 0, this.imageSprite.frameWidth, this.imageSprite.frameHeight, this.posX, this.posY, this.width, this.height);
            }
        }
    }

    public final void onVisibilityChanged() {
        if (this.mode != 0) {
            super.onVisibilityChanged();
        } else {
            // Text widgets go through refresh, which also runs the base handling.
            this.refresh();
        }
    }

    public final void onResized() {
        if (this.mode != 0) {
            super.onResized();
        } else if (this.wrapping && this.wrapWidth != this.width) {
            this.wrapText();
        }
    }

    public final void refresh() {
        // Only visible wrapped text is invalidated, while the base visibility handling always
        // runs.
        if (this.visible && this.wrapping) {
            this.invalidate();
        }
        super.onVisibilityChanged();
    }
}
