/*
 * Stops the cached AudioClip at an index, only when enabled and the slot is filled.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer2 {

	public boolean	enabled	= true;

	public final void stopClip( int index )
	{
		if( !this.enabled )
		{
			return;
		}

		if( !TrickState.isSlotFilled( index ) )
		{
			return;
		}

		AudioClip clip = ( AudioClip ) TrickState.cache.elementAt( index );
		if( clip != null )
		{
			clip.stop();
		}
	}
}
