/**
 * Base for ticked objects; both hooks do nothing until overridden.
 */
public class Component
{
    public void onTick(int i, int j)
    {
    }

    public void handleCommand(int i, boolean flag, Keyframe state)
    {
    }
}
