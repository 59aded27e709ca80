/*
 * Bundles the screen, MIDlet, slot manager, vibration helper, a seed and a growable load queue.
 */
import java.util.Vector;

public final class SharedContext
{
    public Screen screen;
    public Skate midlet;
    public int seed;
    public SlotManager slotManager;
    public VibrationHelper vibration;
    public Vector loadQueue = new Vector(0, 32);
}
