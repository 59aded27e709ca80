/**
 * Abstract drawing callback that takes an id, a painter, a rectangle and mirror flags.
 */
public abstract class Painter2 {
  public abstract void draw(int id, Painter painter, short x, short y, short width, short height, boolean mirrorX, boolean mirrorY);
}
