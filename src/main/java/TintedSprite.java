/**
 * A widget that fills its rectangle with one colour, kept as three 0 to 255 channels in tint.
 * readState() decodes the colour from an RGB565 value. Command 8 with flag set applies a
 * keyframe's colour, repainting only on a change; without the flag, it writes the current tint
 * into keyframe offsets 4 to 6.
 */
public final class TintedSprite extends Widget
{
	public short[] tint;

	public TintedSprite()
	{
		tint = new short[3];
	}

	public final void paint(Painter painter)
	{
		painter.drawSpan(posX, posY, width, height, tint[0], tint[1], tint[2]);
	}

	public final void readState(ValueReader r)
	{
		super.readState(r);
		int val = r.readCompactShort();
		// expand RGB565 to 8 bits per channel
		short[] rgb = new short[3];
		// For example, 0xFFFF gives 255, 255, 255, and 0 gives 7, 3, 7.
		rgb[0] = (short)((short)((val & 0xf800) >> 8) | 7);
		rgb[1] = (short)((short)((val & 0x7e0) >> 3) | 3);
		rgb[2] = (short)((short)((val & 0x1f) << 3) | 7);
		TrickState.copyHeader(rgb, tint);
	}

	public final void handleCommand(int cmd, boolean flag, Keyframe sym)
	{
		if(cmd == 8)
		{
			if(flag)
			{
				int iCel[] = sym.offsets;
				short[] rgb = new short[3];
				if(sym.mirrored != 0)
				{
					// Mirrored keyframes add offsets 4 to 6 and wrap to an unsigned byte, so 200
					// plus 100 gives 44.
					rgb[0] = (short)((byte)(iCel[0] + iCel[4]) & 0xff);
					rgb[1] = (short)((byte)(iCel[1] + iCel[5]) & 0xff);
					rgb[2] = (short)((byte)(iCel[2] + iCel[6]) & 0xff);
				} else
				{
					rgb[0] = (short)((byte)iCel[0] & 0xff);
					rgb[1] = (short)((byte)iCel[1] & 0xff);
					rgb[2] = (short)((byte)iCel[2] & 0xff);
				}
				if(tint[0] != rgb[0] || tint[1] != rgb[1] || tint[2] != rgb[2])
				{
					TrickState.copyHeader(rgb, tint);
					invalidate();
				}
			} else
			{
				int iCel[] = sym.offsets;
				iCel[4] = tint[0];
				iCel[5] = tint[1];
				iCel[6] = tint[2];
			}
		} else
		{
			super.handleCommand(cmd, flag, sym);
		}
	}
}
