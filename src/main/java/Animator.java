/**
 * Text label (type 20): a zero-terminated text drawn with a bitmap font, on one line or wrapped
 * to the widget width.
 */
public final class Animator extends Widget {
	public BinaryValue text;
	public TextRenderer font;
	/** 0 left, 1 centred, anything else right. */
	public byte align;
	public boolean wrapping;
	/** Line count; 1 while not wrapping. */
	public short rows;
	/** Width the lines were last wrapped to. */
	public short wrapWidth;
	/** Start offset of each line plus a final entry at the text end, and each line's width. */
	public short[] lineStarts;
	public short[] lineWidths;

	public Animator() {
		this.align = 0;
		this.text = new BinaryValue();
		this.rows = 1;
	}

	/**
	 * Splits the text into lines no wider than the widget and sizes the widget to them. Does
	 * nothing while the width is zero or there is no font. Without wrapping only rows is set.
	 */
	public final void wrapText() {
		short maxW = this.width;
		TextRenderer f = this.font;
		if(maxW == 0 || f == null) {
			return;
		}

		if(!this.wrapping) {
			this.rows = 1;
			return;
		}

		byte[] data = this.text.data;
		short pos = 0;
		short lastSpace = -1;
		int lineW = 0;
		int widthBeforeSpace = 0;
		// Sized for one line per character plus one, the most the text can break into.
		int cap = TrickState.zeroTerminatedLength(data) + 1;
		short[] starts = new short[cap];
		short[] widths = new short[cap];
		short lines = 1;
		starts[0] = 0;
		while(true) {
			byte ch = data[pos];
			if(ch == 0) {
				break;
			}

			// 13 and 32 are break points; the width up to them excludes the character itself.
			if(ch == 13 || ch == 32) {
				lastSpace = pos;
				widthBeforeSpace = lineW;
			}

			// The test uses the character's tight extent, the line advances by its full advance.
			// A 13 always breaks. A line's first character always stays on it.
			if(ch != 13 && (pos == starts[lines - 1] || lineW + f.getCharAdvance(ch, lineW == 0, true, true) <= maxW)) {
				lineW += f.getCharAdvance(ch, lineW == 0, false, true);
			} else {
				byte left = 0;
				// Without a space the line breaks before the current character.
				if(lastSpace == -1) {
					lastSpace = (short)(pos - 1);
					widthBeforeSpace = lineW;
					left = data[lastSpace];
				} else if(lastSpace > 0) {
					left = data[lastSpace - 1];
				}

				// The line's last character counts with its tight extent, not its advance.
				widthBeforeSpace += f.getCharAdvance(left, widthBeforeSpace == 0, true, true) - f.getCharAdvance(left, widthBeforeSpace == 0, false, true);
				widths[lines - 1] = (short)widthBeforeSpace;
				starts[lines++] = (short)(lastSpace + 1);
				pos = lastSpace;
				lastSpace = -1;
				lineW = 0;
			}

			pos++;
		}

		short[] starts2 = new short[lines + 1];
		short[] widths2 = new short[lines];
		for(int k = 0; k < lines; k++) {
			starts2[k] = starts[k];
			widths2[k] = widths[k];
		}

		if(pos > 0) {
			byte last = data[pos - 1];
			lineW += f.getCharAdvance(last, lineW == 0, true, true) - f.getCharAdvance(last, lineW == 0, false, true);
		}

		starts2[lines] = pos;
		widths2[lines - 1] = (short)lineW;
		this.lineStarts = starts2;
		this.lineWidths = widths2;
		this.rows = lines;
		this.wrapWidth = maxW;
		// One line height per line plus the font's gap between lines.
		this.setSize(maxW, (short)((lines - 1) * (f.getBaseHeight() + f.style) + f.getBaseHeight()));
	}

	/** Measures the text as one line into lineWidths[0]; flush is passed on to the glyph measure. */
	public final void layoutText(boolean flush) {
		TextRenderer f = this.font;
		BinaryValue b = this.text;
		if(b == null || f == null) {
			return;
		}

		if(this.wrapping && this.lineStarts == null) {
			return;
		}

		short[] widths = new short[this.rows];
		int w = 0;
		int length = TrickState.zeroTerminatedLength(b.data);
		LookupTable glyphMap = f.glyphMap;
		SpriteRenderer glyphs = f.font;
		int start = 0;
		if(length > 0) {
			boolean first = true;
			byte ch;
			// trailing newlines and characters without a glyph are not measured
			do {
				ch = b.data[start + length - 1];
			} while((ch == -1 || ch == 10 || glyphMap.mapIndex(ch) == 255) && --length > 0);

			while(length-- > 0) {
				byte c = b.data[start++];
				w += glyphMap.lookupValue(glyphs, c, first, length <= 0, flush);
				first = false;
			}
		}

		widths[0] = (short)w;
		this.lineWidths = widths;
	}

	public final void setFont(TextRenderer font) {
		if(this.font != font) {
			this.font = font;
			this.wrapText();
			if(!this.wrapping) {
				this.layoutText(true);
			}

			this.invalidate();
		}
	}

	/** A new text is laid out again and shown from its first line. */
	public final void setText(BinaryValue text) {
		this.text = text;
		this.wrapText();
		if(!this.wrapping) {
			this.layoutText(true);
		}

		this.invalidate();
	}

	public final void readState(ValueReader reader) {
		super.readState(reader);
		this.text = (BinaryValue)reader.readValue((byte)1, false, false);
		this.font = (TextRenderer)reader.readValue((byte)5, false, false);
		this.align = reader.stream.readByte();
		reader.readCompactShort();
		this.wrapping = reader.stream.readByte() != 0;
		this.wrapText();
		if(!this.wrapping) {
			this.layoutText(true);
		}
	}

	public final void onLayout() {
		if(this.wrapping && this.wrapWidth != this.width) {
			this.wrapText();
		}
	}

	private static short alignOffset(byte align, short size, short inner) {
		short result = 0;
		if(align != 0) {
			result = (short)(size - inner);
			if(align == 1) {
				result >>= 1;
			}
		}

		return result;
	}

	/**
	 * Wrapped text draws only the lines that meet the vertical clip range. A line, or the single
	 * line, that lies fully inside the clip is drawn with clipping off.
	 */
	public final void paint(Painter g) {
		BinaryValue text = this.text;
		TextRenderer f = this.font;
		if(text.data[0] == 0 || f == null) {
			return;
		}

		short x = this.posX;
		short y = this.posY;
		short w = this.width;
		short h = this.height;
		byte align = this.align;
		if(this.wrapping && this.rows > 1) {
			short[] starts = this.lineStarts;
			short count = this.rows;
			short[] widths = this.lineWidths;
			int lineSpan = f.getBaseHeight();
			int firstSpan = lineSpan;
			int lineStep = lineSpan + f.style;
			short left = (short)(x + g.offsetX);
			short offsetY = g.offsetY;
			short top = (short)(y + offsetY);
			boolean fullyInsideX = left >= g.clipX && (short)(left + w - 1) <= (short)(g.clipX + g.clipW - 1);
			short clipTop = g.clipY;
			short clipBottom = (short)(g.clipY + g.clipH - 1);
			short boxBottom = (short)(top + h - 1);
			int hidden = clipTop - top;
			int line = 0;
			int visibleTop = top;
			// skip the lines above the clip area: the first covers lineSpan pixels, later ones lineStep
			if(hidden > 0) {
				visibleTop = top + hidden;
				if(hidden > lineSpan) {
					line = 1 + (hidden - lineSpan) / lineStep;
					firstSpan = lineStep;
				}
			}

			if(line > count - 1) {
				return;
			}

			short bottom = boxBottom;
			if(boxBottom > clipBottom) {
				bottom = clipBottom;
			}

			int skipped = line * lineStep;
			short lineY = (short)(top - offsetY + skipped);
			int minY = visibleTop - offsetY;
			int endY = bottom - offsetY;
			int lineTop = y + skipped;
			int lineBottom = lineTop + firstSpan;
			do {
				g.inTile = fullyInsideX && lineTop >= minY && lineBottom - 1 <= endY;
				int length = starts[line + 1] - starts[line];
				f.drawText(g, text, (short)(x + alignOffset(align, w, widths[line])), lineY, starts[line], length);
				lineY += lineStep;
				++line;
				lineTop = lineBottom;
				lineBottom += lineStep;
			} while(line < count && lineTop <= endY);

			g.inTile = false;
			return;
		}

		int length = TrickState.zeroTerminatedLength(text.data);
		// needs lineWidths from layoutText
		short lineWidth = this.lineWidths[0];
		short left = (short)(x + g.offsetX);
		short top = (short)(y + g.offsetY);
		short clipX = g.clipX;
		short clipY = g.clipY;
		short clipW = g.clipW;
		short clipH = g.clipH;
		if(left >= clipX && top >= clipY && (short)(left + w - 1) <= (short)(clipX + clipW - 1) && (short)(top + h - 1) <= (short)(clipY + clipH - 1)) {
			g.inTile = true;
		} else if(!(left + w >= clipX && top + h >= clipY && clipX + clipW >= left && clipY + clipH >= top)) {
			return;
		}

		f.drawText(g, text, (short)(x + alignOffset(align, w, lineWidth)), y, 0, length);
		g.inTile = false;
	}
}
