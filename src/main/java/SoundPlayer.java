import com.samsung.util.AudioClip;

/**
 * Plays one SaveSlot at a time as a Samsung AudioClip kept in the shared TrickState.cache vector,
 * with the SaveSlot's slot field recording its index there. playSound stops the previous clip and
 * clears its entry before building the new clip. stop halts the current clip through the shared
 * cache.
 */
public final class SoundPlayer {
	public SaveSlot clip;
	public boolean playing;
	public boolean looping;
	public SoundPlayer() {
		TrickState.getSlotManager();
		TrickState.getSharedCache();
	}
	public final void stop() {
		this.playing = false;
		if(this.clip == null) {
			return;
		}

		TrickState.getSharedCache().stopClip(this.clip.slot);
	}
	public final void playSound(SaveSlot sound) {
		if(this.clip != null) {
			SaveSlot previous = this.clip;
			TrickState.getSharedCache();
			int slot = previous.slot;
			AudioClip oldClip;
			if(TrickState.isSlotFilled(slot) && (oldClip = (AudioClip)TrickState.cache.elementAt(slot)) != null) {
				oldClip.stop();
				TrickState.cache.setElementAt(null, slot);
			}
		}

		// Passing null only stops and releases the previous clip.
		if((this.clip = sound) != null) {
			SaveSlot current = this.clip;
			TrickState.getSharedCache();
			byte[] data = current.data;
			String type = current.name;
			int slot = -1;

			try {
				int format = -1;
				// The slot's name picks the format; any other name passes -1 to AudioClip.
				if(type.equals("[MMF]")) {
					format = AudioClip.TYPE_MMF;
				} else if(type.equals("audio/midi")) {
					format = AudioClip.TYPE_MIDI;
				} else if(type.equals("audio/mpeg")) {
					format = AudioClip.TYPE_MP3;
				}

				AudioClip audio = new AudioClip(format, data, 0, data.length);

				// store in a free cache slot, or append one
				for(int index = 0; index < TrickState.cache.size(); ++index) {
					if(TrickState.cache.elementAt(index) == null) {
						TrickState.cache.setElementAt(audio, index);
						slot = index;
						break;
					}
				}

				if(slot == -1) {
					TrickState.cache.addElement(audio);
					slot = TrickState.cache.size() - 1;
				}
			} catch (Exception ignored) {}

			// If building the clip throws, slot stays -1 and the clip gets no cache entry.
			current.slot = slot;
		}
	}
}
