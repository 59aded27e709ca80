import java.util.Vector;

public final class WorldState
{
    public GameEngine ui;
    public Skate skate;
    public MediaData head;
    public MediaData tail;
    public int count;
    public Vector items = new Vector(0, 32);
}
