/**
 * Draws byte strings glyph by glyph from a sprite font. glyphMap maps each byte to a glyph index,
 * and x advances by each glyph's width plus bearing.
 */
public final class TextRenderer {
   public SpriteRenderer font;
   public byte style;
   public LookupTable glyphMap;

   public final void drawText(Painter painter, BinaryValue text, short x, short y, int offset, int length) {
    LookupTable glyphMap = this.glyphMap;
    SpriteRenderer font = this.font;
    int remaining = length;
    if (length == 0) {
        return;
    }
    // A negative length draws from offset up to the zero terminator, and returns when nothing is
    // left.
    if (length < 0) {
        remaining = TrickState.zeroTerminatedLength(text.data) - offset;
        if (remaining <= 0) {
            return;
        }
    }
    int index = offset;
    short currentX = x;
    int count = remaining;
    int firstChar = 1;
    do {
        int next = index;
        index = next + 1;
        byte ch = text.data[next];
        // Newlines, carriage returns and unmapped glyphs (0xff) draw nothing but still use up the
        // count.
        if (ch != '\n' && ch != '\r') {
            int glyphIndex = glyphMap.mapIndex(ch);
            if (glyphIndex != 0xff) {
                short drawX = currentX;
                short[] vertices = font.vertices;
                int base = glyphIndex << 3;
                // Only the first drawn glyph is pulled left by its bearing, so the text starts at
                // x. Example: x 10, bearing 2, width 8 draws at 8 and moves the next glyph to 18.
                if (firstChar != 0) {
                    drawX = (short) (currentX - vertices[base + 4]);
                }
                font.draw(glyphIndex, painter, drawX, y, vertices[base + 6], vertices[base + 7], false, false);
                currentX = (short) (drawX + vertices[base + 6] + vertices[base + 4]);
                firstChar = 0;
            }
        }
        count--;
    } while (count != 0);
}

   public final int getCharAdvance(byte ch, boolean boldFlag, boolean italicFlag, boolean underlineFlag) {
      return this.glyphMap.lookupValue(this.font, ch, boldFlag, italicFlag, underlineFlag);
   }

   public final int getBaseHeight() {
      return this.glyphMap.table[0];
   }
}
