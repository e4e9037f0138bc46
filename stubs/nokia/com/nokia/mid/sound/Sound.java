// Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
// one plays nothing, so a sound is done as soon as it starts, and its listener hears SOUND_STOPPED.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_STOPPED = 1;

	private SoundListener listener;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		stop();
	}

	public void stop() {
		if (listener != null)
			listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
