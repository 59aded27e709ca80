/**
 * Shows a frame from an owned sprite and, for loading commands while the owner's game has
 * pendingAction2 equal to 1, accumulates into values and selects that value offset by
 * centerOffset; other commands go to the base class.
 */
public final class SliderWidget extends WrappedText
{
    public PacmanSprite owner;
    public int centerOffset;

    public SliderWidget(PacmanSprite owner, SpriteFrames frameSet)
    {
        super(3);
        this.owner = owner;
        attachSprite(owner);
        frames = frameSet;
        selectFrame(frame);
        // Frames take eight shorts each, so 80 shorts give 10 frames and centerOffset 5.
        int offsetLen = frameSet.frameData.length >> 3;
        centerOffset = offsetLen / 2;
    }

    public final void handleCommand(int i, boolean flag, AnimationState state)
    {
        if (flag
                && owner.game.pendingAction2 == 1)
        {
            int[] vals = values;
            state.accumulate(vals, 1);
            selectFrame(vals[0] + centerOffset);
        }
        else
        {
            super.handleCommand(i, flag, state);
        }
    }
}
