package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Media players by slot. A player that cannot be made or started stays silent and the game goes
 * on.
 */
public final class SoundPlayer
{
	/**
	 * Five slots, chosen by the slot argument. A slot never loaded is null, and every call on it
	 * then ends in the swallowed exception.
	 */
	private Player[] players = new Player[5];
	// true where the player has a volume control, so the volume can be stepped
	public boolean enabled = false;

	//============
	//= 'load' =
	//============
	// Every sound is a MIDI file: kind 1.
	public final void load(int slot, String name, int kind)
	{
		try
		{
			players[slot] = Manager.createPlayer(getClass().getResourceAsStream(name + ".mid"), "audio/midi");
			players[slot].realize();
			// Only the last load sets this, so it describes that player alone.
			enabled = players[slot].getControl("VolumeControl") != null;
		}
		catch(Exception e) { }
	}

	//============
	//= 'playAt' =
	//============
	public final void playAt(int slot, int percent, int loops)
	{
		// Stopped first because a started player refuses a new loop count.
		stop(slot);
		setVolume(slot, percent);
		try
		{
			players[slot].setLoopCount(loops);
			players[slot].start();
		}
		catch(Exception e) { }
	}

	//============
	//= 'setVolume' =
	//============
	public final void setVolume(int slot, int percent)
	{
		try
		{
			((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(percent);
		}
		catch(Exception e) { }
	}

	//============
	//= 'stop' =
	//============
	public final void stop(int slot)
	{
		try
		{
			players[slot].stop();
		}
		catch(Exception e) { }
	}

	//============
	//= 'release' =
	//============
	public final void release(int slot)
	{
		try
		{
			players[slot].close();
		}
		catch(Exception e) { }
		// The slot is emptied even when close fails, so later calls on it do nothing.
		players[slot] = null;
	}
}
