/*
 * Holds five sound clips with byte flags and one channel taken from the shared slot manager.
 * ids[0] records which clip index that channel last played, and 5 means none. onTick waits until
 * the secondary loader is done, and the primary one too if set. It then copies clips and flags 0
 * to 3 from secondary and clip 4 from primary, and detaches itself from the screen's bgm group.
 * play starts or resumes a clip through the Samsung AudioClip cache only while music is on.
 */
import com.samsung.util.AudioClip;

public final class ItemSlots extends Component {
	public SoundPlayer[] channels;
	public ValueReader primary;
	public SaveSlot[] clips = new SaveSlot[5];
	public int[] ids;
	public byte[] flags = new byte[5];
	public ValueReader secondary;

	public ItemSlots() {
		this.channels = new SoundPlayer[1];
		this.ids = new int[1];
		for( int i = 0; i < this.clips.length; ++i ) {
			this.clips[i] = null;
		}
		for( int i = 0; i < this.flags.length; ++i ) {
			this.flags[i] = 0;
		}
		for( int i = 0; i < 1; ++i ) {
			// Shares the channel of the shared SlotManager.
			this.channels[0] = TrickState.getSlotManager().slots[0];
			this.ids[0] = 5;
		}
	}

	public final void onTick(int deltaTime, int dt) {
		// Runs the copy only once both loaders are done. A missing primary leaves slot 4 empty.
		if(this.secondary!=null && this.secondary.isDone() && (this.primary==null || this.primary.isDone())) {
			for(int n = 0; n < 4; n++) {
				this.clips[n]=(SaveSlot)this.secondary.valueAt(0+n);
				this.flags[n]=(byte)((Integer)this.secondary.valueAt(4+n)).intValue();
			}
			if(this.primary!=null) {
				this.clips[4]=(SaveSlot)this.primary.valueAt(0);
				this.flags[4]=(byte)((Integer)this.primary.valueAt(1)).intValue();
			}
			TrickState.shared.screen.bgm.removeChild(this);
		}
	}

	public final void release() {
		if(this.primary!=null) {
			// Checked before stopIfActive resets ids[0] to 5.
			boolean active = 4 == this.ids[0];
			stopIfActive(4);
			if(active) {
				this.channels[0].playSound((SaveSlot)null);
			}
			this.clips[4] = null;
			((GameStateManager)TrickState.shared.screen).unloadObject(19);
		}
		this.primary=null;
	}

	public final boolean play(int num, boolean loop) {
		boolean played = false;
		if(((GameStateManager)TrickState.shared.screen).progress.musicOn) {
			// The same clip is left alone if it is already marked looping.
			if(this.ids[0]!=num || !this.channels[0].looping) {
				this.channels[0].playSound(this.clips[num]);
				this.channels[0].looping = loop;
				SoundPlayer channel = this.channels[0];
				if(!channel.playing) {
					SoundPlayer2 audio = TrickState.getSharedCache();
					int slot = channel.clip.slot;
					int loops;
					if(channel.looping) {
						loops = -1;
					} else {
						loops = 1;
					}
					if(audio.enabled && TrickState.isSlotFilled(slot)) {
						AudioClip clip = (AudioClip) TrickState.cache.elementAt(slot);
						// loops is -1 for looping sounds, so only non-looping clips are restarted
						// here.
						if(clip != null && loops >= 0) {
							clip.stop();
							clip.play(1, 5);
						}
					}
				} else {
					SoundPlayer2 audio = TrickState.getSharedCache();
					int slot = channel.clip.slot;
					if(audio.enabled && TrickState.isSlotFilled(slot)) {
						AudioClip clip = (AudioClip) TrickState.cache.elementAt(slot);
						if(clip!=null) {
							clip.resume();
						}
					}
					channel.playing = false;
				}
				this.ids[0] = num;
			}
			// True whenever the music option is on, even if nothing was restarted.
			played = true;
		}
		return played;
	}

	public final void stopChannel(int i) {
		this.channels[i].stop();
		this.ids[i] = 5;
	}

	public final void stopIfActive(int id) {
		for (int j = 0; j < 1; j++) {
			if (this.ids[0] == id) {
				stopChannel(0);
			}
		}
	}

	public final void vibrateFor(int value) {
		if (TrickState.getVibrationHelper().enabled) {
			stopChannel(0);
			TrickState.getVibrationHelper().vibrate(value);
		}
	}
}
