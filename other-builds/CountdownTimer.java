/**
 * Runs a one-shot countdown when its type is 1. Time passed to onTick accumulates while phase is
 * nonzero. Once phase equals 16 with at least 3000 accumulated, it zeroes five engine keys (only
 * if the engine is still initialized) and marks each of its four child timers dirty with nothing
 * remaining. Other types hand ticks to the base component. The public constructor builds the four
 * children from fixed value arrays and registers the timer with the UI cache.
 */
public final class CountdownTimer extends Component
{
    public int[] values;
    public byte type;
    public boolean dirty;
    public int remaining;
    public boolean expired;
    public CountdownTimer[] children;
    public int phase;
    public int elapsed;

    /**
     * Child form: stores the passed array reference, puts i in elapsed and starts dirty. Every
     * child is built with kind 0, so its onTick goes to the base class.
     */
    private CountdownTimer(int[] vals, int i, int kind)
    {
        type = (byte)kind;
        values = null;
        values = vals;
        elapsed = i;
        dirty = true;
    }

    public CountdownTimer(int i)
    {
        type = (byte)i;
        values = new int[2];
        children = null;
        phase = 0;
        children = new CountdownTimer[4];
        // Has to come after values is allocated, because reset writes both of its slots.
        reset();
        int[] wtf0 = new int[3];
        wtf0[0] = 8;
        wtf0[1] = 8;
        wtf0[2] = 7;
        children[0] = new CountdownTimer(wtf0,3,0);
        int[] wtf = new int[3];
        wtf[0] = 14;
        wtf[1] = 14;
        wtf[2] = 7;
        children[2] = new CountdownTimer(wtf,3,0);
        int[] wtf2 = new int[3];
        wtf2[0] = 8;
        wtf2[1] = 8;
        wtf2[2] = 8;
        children[1] = new CountdownTimer(wtf2,3, 0);
        int[] wtf3 = new int[3];
        wtf3[0] = 8;
        wtf3[1] = 10;
        wtf3[2] = 10;
        children[3] = new CountdownTimer(wtf3,3, 0);
        Skater.world.ui.cache.register(this);
    }

    public final void reset()
    {
        for (int j = 0; j < 2; j++)
            values[j] = 0;
        dirty = false;
        remaining = 0;
    }

    public final void onTick(int i, int j)
    {
        if (type != 1)
        {
            super.onTick(i, j);
            return;
        }
        // Example: with phase 16 and ticks of j = 1000, elapsed reaches 3000 on the third tick and
        // the expiry fires; the expired flag then stops it from firing again.
        if (phase != 0)
            elapsed += j;
        if (expired || phase != 16 || elapsed < 3000)
        {
            return;
        } else {
            expired = true;
            GameEngine engine = (GameEngine)Skater.world.ui;
            if (engine.initialized != false)
            {
                engine.setKey(9, 0);
                engine.setKey(11, 0);
                engine.setKey(12, 0);
                engine.setKey(13, 0);
                engine.setKey(15, 0);
                // Cleared here, so the keys are zeroed at most once until something sets
                // initialized again.
                engine.initialized = false;
            }
            for (int k = 0; k < 4; k++)
            {
                CountdownTimer child = children[k];
                child.remaining = 0;
                child.dirty = true;
            }

            return;
        }
    }

    public final void clearBranch(byte index)
    {
        CountdownTimer child = children[index];
        child.expired = false;
    }
}
