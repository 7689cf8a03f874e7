/*
 * Wraps a MIDI Player: load builds it from a resource opened through GameCore.openResource, then
 * play, stop and close drive it. play and close use player directly, so load must have succeeded
 * first; stop checks for null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements javax.microedition.media.PlayerListener {
	public Player player = null;

	public MidiPlayer() {
	}

	/**
	 * -1 as loopCount repeats without end.
	 */
	public final void load(String s,int loopCount) {
		InputStream in = GameCore.openResource(getClass(), s);

		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("null");
		}
	}

	public final void play() {
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void close() {
		try {
			player.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void playerUpdate(Player player, String s, Object obj) {
	}
}
