/*
 * Stand-in for the phone vendor's sound class com.samsung.util.AudioClip, which the phone ships
 * and no registry serves. Only the members the game calls; it hands the clip's bytes on to a
 * javax.microedition.media Player of the MIME type its format code stands for.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioClip {
	public static final int TYPE_MMF = 1;
	public static final int TYPE_MP3 = 2;
	public static final int TYPE_MIDI = 3;

	private final Player player;

	public AudioClip(int format, byte[] data, int offset, int length) throws IOException {
		String type;
		switch (format) {
		case TYPE_MMF: type = "application/x-smaf"; break;
		case TYPE_MP3: type = "audio/mpeg"; break;
		case TYPE_MIDI: type = "audio/midi"; break;
		default: throw new IllegalArgumentException("format " + format);
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), type);
		} catch (MediaException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Plays from the start; loops 0 or less repeats without end. The volume (1-5) is not used. */
	public void play(int loops, int volume) {
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops <= 0 ? -1 : loops);
			player.start();
		} catch (MediaException ignored) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (MediaException ignored) {
		}
	}

	public void resume() {
		try {
			player.start();
		} catch (MediaException ignored) {
		}
	}
}
