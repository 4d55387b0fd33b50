/*
 * Keeps a static table of sounds and one shared MMAPI player, rebuilt only when a different sound
 * is requested. Each entry holds the raw bytes, an index into mimeTypes and a loop count.
 * setVolume records the level even with no player so the next play applies it, and a level of 0 or
 * less makes play do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static Player player;
	private static InputStream stream;

	public static Object[][] sounds = new Object[0][];

	private static byte volume;

	private static byte currentIndex = -1;
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi" };

	public static final void addSound(String path, int type, int loopCount) {
		int len = sounds.length;
		Object[][] temp = sounds;
		sounds = new Object[len + 1][];
		System.arraycopy(temp, 0, sounds, 0, len);
		sounds[len] = new Object[] { ResourceUtils.readResource(path),
				new Byte((byte) type), new Byte((byte) loopCount) };
	}

	public static final synchronized void play(int index) {
		// A playing sound is never interrupted, even by a different index.
		if (volume <= 0 || isPlaying()) {
			return;
		}

		try {
			// The same index reuses the realized player and stream.
			if (currentIndex != index) {
				releasePlayer();
				stream = new ByteArrayInputStream(
						(byte[]) sounds[index][0]);
				player = Manager.createPlayer(stream,
						mimeTypes[((Byte) sounds[index][1])
								.byteValue()]);
				player.realize();
				player
						.setLoopCount(((Byte) sounds[index][2])
								.byteValue());

				currentIndex = (byte) index;
			}

			setVolume(volume);
			player.start();
		} catch (Exception err) {
		}
	}

	private static void releasePlayer() {

		if (player != null) {
			player.close();
			player = null;
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException err) {
			}

			stream = null;
		}

		// Reset so the next play builds a new player.
		currentIndex = -1;
	}

	public static final void clear() {

		releasePlayer();

		sounds = null;
	}

	public static final void setVolume(int level) {
		volume = (byte) level;

		if (player != null) {
			((VolumeControl) player.getControl("VolumeControl"))
					.setLevel(level);
		}
	}

	private static boolean isPlaying() {
		if (player == null || player.getState() != Player.STARTED) {
			return false;
		}
		return true;
	}
}
