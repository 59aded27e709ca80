import com.samsung.util.AudioClip;

public final class SoundPlayer2 {

	public boolean	enabled	= true;

	/**
	 * Does nothing while disabled or when the slot is empty.
	 */
	public final void stopClip( int index )
	{
		if( !this.enabled )
		{
			return;
		}

		if( !Globals.isSlotFilled( index ) )
		{
			return;
		}

		AudioClip clip = ( AudioClip ) Globals.cache.elementAt( index );
		if( clip != null )
		{
			clip.stop();
		}
	}
}
