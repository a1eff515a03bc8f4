import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tracks (data entries 110..115, MIDI) through MMAPI, one at a time. While it is
 * disabled, play does nothing. A host that cannot play MIDI only loses the music.
 */
public final class MusicPlayer
{
	private Player player;
	private boolean enabled = true;
	/** The track that is playing, or -1. */
	int track = -1;

	/** loops -1 plays the track endlessly. */
	public void play(int id, int loops)
	{
		// Stops first, so a disabled player or a failed start leaves nothing playing and track at
		// -1.
		stopAll();
		if (!enabled)
			return;
		try
		{
			player = Manager.createPlayer(GameResources.openStream(id), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
			track = id;
		}
		catch (Throwable e)
		{
			// Any failure, including a host without MIDI, closes whatever was made, and track
			// stays -1.
			stopAll();
		}
	}

	public void stopAll()
	{
		track = -1;
		if (player == null)
			return;
		try
		{
			player.close();
		}
		catch (Throwable e) {}
		player = null;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (!enabled)
			stopAll();
	}
}
