package unnamed;

import Fashion.MainPRG;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host creates: it sets the game up, which makes the canvas and starts the
 * game thread.
 */
public final class WRAPPER extends MainPRG
{
	private static boolean ended = false;

	public WRAPPER()
	{
		setup();
	}

	//============
	//= 'shutdown' =
	//============
	public static void shutdown(MIDlet midlet)
	{
		// The host calls destroyApp again when told the MIDlet is done, so it is told once.
		if(ended) return;
		ended = true;
		midlet.notifyDestroyed();
	}

	//============
	//= 'destroyApp2' =
	//============
	public final void destroyApp2(boolean unconditional)
	{
		// Goes through shutdown, so notifyDestroyed is sent at most once.
		shutdown(this);
	}
}
