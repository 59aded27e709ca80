/*
 * Wraps one media Player built from the in-memory data, with name passed as its content type, and
 * takes the engine lock around each player call. open creates and realizes the player, ignoring
 * failures; getState gives 0 without a player; dispose deallocates it and close closes it, and
 * both remove the clip from the audio clip list.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioClip
{
	public String name;
	public byte[] data;
	public Player player;
	
	public AudioClip ()
	{
		name = new String();
		data = null;
	}
	
	public final int getState ()
	{
		Engine2.lock();
		int state = 0;
		if (player != null)
		{
			state = player.getState();
		}
		Engine2.unlock();
		return state;
	}
	
	public final void close ()
	{
		Engine2.lock();
		Engine2.audio().clips.remove(this);
		player.close();
		player = null;
		Engine2.unlock();
	}
	
	public final void dispose ()
	{
		Engine2.lock();
		try
		{
			Engine2.audio().clips.remove(this);
			player.deallocate();
		}
		catch (Throwable e)
		{
		}
		Engine2.unlock();
	}
	
	public final void open ()
	{
		Engine2.lock();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), name);
			player.realize();
		}
		catch (Throwable e)
		{
		}
		Engine2.unlock();
	}
		
}
