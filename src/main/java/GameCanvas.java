import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas of the game. It keeps the screen size in GameMIDlet.screenWidth and
 * screenHeight, queues keys, taps and hiding for the loop thread, and runs that loop: each frame
 * it hands the queued events, the time since the last frame and the time since the start (both in
 * milliseconds) to the MIDlet, then paints whatever is current.
 */
final class GameCanvas extends Canvas implements Runnable
{
	static final int FRAME_MS = 40;
	static final int EVENT_RELEASE = 0;
	static final int EVENT_PRESS = 1;
	static final int EVENT_HIDE = 2;
	/** A tap of the pointer, which the game takes as a key press of no real key. */
	static final int TAP_KEY = -999;

	private final GameMIDlet midlet;
	/**
	 * Vector is synchronized: input callbacks add to it and the loop thread takes from it.
	 */
	private final Vector events = new Vector();
	/**
	 * Volatile, so a stop() from another thread ends the loop.
	 */
	private volatile boolean running;

	GameCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		GameMIDlet.screenWidth = getWidth();
		GameMIDlet.screenHeight = getHeight();
	}

	void start()
	{
		running = true;
		new Thread(this).start();
	}

	void stop()
	{
		running = false;
	}

	void post(int type, int key)
	{
		events.addElement(new int[] { type, key });
	}

	public void run()
	{
		long start = System.currentTimeMillis();
		long last = start;
		while (running)
		{
			long now = System.currentTimeMillis();
			try
			{
				while (!events.isEmpty())
				{
					int[] event = (int[]) events.elementAt(0);
					events.removeElementAt(0);
					// A tap is not a real key code, so its game action is 0.
					midlet.handleEvent(event[0], event[1], event[1] == TAP_KEY ? 0 : gameAction(event[1]));
				}
				midlet.tick((int) (now - last), (int) (now - start));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			last = now;
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try
			{
				// Aims at a 40 ms frame, but sleeps at least 5 ms even when a frame runs over.
				Thread.sleep(Math.max(5, FRAME_MS - spent));
			}
			catch (InterruptedException e) {}
		}
	}

	private int gameAction(int key)
	{
		try
		{
			// getGameAction throws on a key code it does not know; such keys get action 0.
			return getGameAction(key);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	protected void paint(Graphics g)
	{
		try
		{
			midlet.paintCurrent(g);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	protected void keyPressed(int keyCode)
	{
		post(EVENT_PRESS, keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		post(EVENT_RELEASE, keyCode);
	}

	protected void pointerPressed(int x, int y)
	{
		post(EVENT_PRESS, TAP_KEY);
	}

	protected void hideNotify()
	{
		post(EVENT_HIDE, 0);
	}

	protected void sizeChanged(int w, int h)
	{
		GameMIDlet.screenWidth = w;
		GameMIDlet.screenHeight = h;
	}
}
