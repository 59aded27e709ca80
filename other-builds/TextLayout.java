/**
 * Maps byte characters to glyph frames through a codepoint table and uses each glyph's eight-short
 * frame record to measure and draw text. Lookups and spacing go through the fallback layout's
 * table, while drawing and measuring read the font held here.
 */
public final class TextLayout
{
    public short[] advances;
    public short[] map;       // [0]=spacing, [1]=first codepoint,
                              // [2]=count, [3+]=index mapping
    public SpriteFrames font;
    public byte baseChar;
    public TextLayout fallback;// decoder used for lookups and spacing

    public TextLayout(int i)
    {
        if (i != 1) {
            map = null;
            return;
        }
    }

    public final int measureChar(SpriteFrames font, byte ch,
            boolean skipRange, boolean skipLeft, boolean skipRight)
    {
        int i = 0;
        short[] frameData = font.frameData;
        int index = lookupIndex(ch);
        if (ch != -1 && ch != 10 && index != 255) {
            // Offset 2 is used only when both skip flags are set; otherwise the width at offset 6.
            // The offset-4 value is added unless skipRange is set. Bytes -1, 10 and unmapped
            // glyphs measure 0.
            int j = index << 3;
            if (skipLeft && skipRight)
                i = frameData[j + 2];
            else
                i = frameData[j + 6];
            if (!skipRange)
                i += frameData[j + 4];
        }
        return i;
    }

    public final int measure(byte ch, boolean skipRange, boolean skipLeft)
    {
        return fallback.measureChar(font, ch, skipRange, skipLeft, true);
    }

    public final void drawText(RegionPacker table, ByteString string,
        short x, short y, int offset, int length)
    {
        TextLayout decoder = fallback;
        SpriteFrames tileset = font;
        int i = 1;
        int j = offset;

        if (length == 0) {
            return;
        }

        if (length < 0) {
            // A negative length means draw up to the end of the string, measured from offset.
            length = Skater.textLength(string.data) - offset;
            if (length == 0) {
                return;
            }
        }

        do {
            byte charCode = string.data[j++];
            // Newlines draw nothing but still use up one unit of length.
            if (charCode == 10 || charCode == 13) {
                // Skip newline characters
            } else {
                int index = decoder.lookupIndex(charCode);
                if (index != 255) {
                    int l1 = x;
                    short[] frameData = tileset.frameData;
                    int k1 = index << 3;
                    // Only the first drawn glyph is shifted left by its offset-4 value. Trace: x
                    // 10, offset 2, width 6 draws the first glyph at 8 and moves to 14; a second
                    // such glyph draws at 14 and moves to 22.
                    if (i != 0) {
                        l1 -= frameData[k1 + 4];
                    }
                    tileset.draw(index, table, (short)l1, y,
                        frameData[k1 + 6], frameData[k1 + 7], false, false);
                    x = (short)(l1 + frameData[k1 + 6] + frameData[k1 + 4]);
                    i = 0;
                }
            }
        } while (--length != 0);
    }

    public final int lookupIndex(byte ch)
    {
        // The index is unsigned and relative to the first codepoint. With map[1] = 32, byte 65
        // gives 33, which reads map[36] if 33 is below the count; otherwise 255 marks no glyph.
        short index = (short)((ch & 0xFF) - (map[1] & 0xFF));
        if (index >= 0 && index < (map[2] & 0xFF))
            return map[3 + index] & 0xFF;
        else
            return 255;
    }

    public final int getSpacing()
    {
        return fallback.map[0];
    }
}
