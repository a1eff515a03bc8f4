import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host as a user starts it (the MIDlet class, on a
 * 240x320 screen, records kept in files under user.home), and acts and looks as a user: keys go
 * through the host's display, and what the game shows is read off the running MIDlet. Each start
 * loads the game's classes anew, as a restart of the program does.
 */
final class Emulator
{
	/**
	 * MIDP key codes: negative numbers for the arrows and soft keys, character codes for the
	 * digits, star and pound.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_5 = '5', STAR = '*', POUND = '#';
	// GameMIDlet phases and GameMenu string ids, as the game defines them.
	static final int INTRO = 0, MENU = 1, GAME = 2, SCREEN = 3;
	static final int NEW_GAME = 15, CONTINUE = 16, RESET = 17, SOUND_ON = 18, SOUND_OFF = 19, EXIT = 22,
		RESUME = 23, MAIN_MENU = 24, HIGH_SCORES = 193;

	/** Forgets all that earlier runs kept: the first start of a new install. */
	static void wipeRecords()
	{
		// The host's "file" records live under this directory, so deleting it forgets all earlier
		// runs.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// Children go first, because File.delete fails on a directory that is not empty.
		file.delete();
	}

	/** Starts the game and waits through the splash and the intro (tapping a key) for the main menu. */
	static void start() throws Exception
	{
		// "--rms file" keeps records in files, so they survive a restart and can be wiped.
		Headless.main(new String[] { "--quiet", "--rms", "file", "--resizableDevice", "240", "320", "SpongeBob" });
		// phase is null or negative while the splash is up.
		await("the splash to end", () -> get("phase") != null && (int) get("phase") >= 0, 20000);
		// Taps 5 every 300 ms until the intro gives way.
		while ((int) get("phase") == INTRO)
		{
			press(KEY_5);
			Thread.sleep(300);
		}
		await("the main menu", () -> (int) get("phase") == MENU, 10000);
	}

	static Object midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A field of the running MIDlet (or of its superclass). */
	static Object get(String name) throws Exception
	{
		return get(midlet(), name);
	}

	static Object get(Object target, String name) throws Exception
	{
		// getDeclaredField sees only one class, so the search walks up the superclasses.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			}
			catch (NoSuchFieldException e) {}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of one of the game's classes, as loaded for this run. */
	static Object getStatic(String className, String name) throws Exception
	{
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception
	{
		Method m = gameClass(className).getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static Class<?> gameClass(String name) throws ClassNotFoundException
	{
		// Uses the MIDlet's loader, because each start loads the classes anew; another loader
		// would give other copies, with other statics.
		return Class.forName(name, true, midlet().getClass().getClassLoader());
	}

	static int mode() throws Exception
	{
		return (int) get("mode");
	}

	static void press(int key) throws Exception
	{
		hold(key, 60);
	}

	static void hold(int key, int ms) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(ms);
		display.keyReleased(key);
		// The pause after release lets the game see it before the next press.
		Thread.sleep(120);
	}

	/** The string ids the open menu lists. */
	static int[] menuItems() throws Exception
	{
		return (int[]) get(get("menu"), "items");
	}

	static boolean menuHas(int item) throws Exception
	{
		for (int i : menuItems())
			if (i == item)
				return true;
		return false;
	}

	/** Moves down the open menu to the item and picks it. */
	static void choose(int item) throws Exception
	{
		// Checked first, so the loop below cannot run for an item that is not there.
		if (!menuHas(item))
			throw new AssertionError("the menu has no item " + item);
		while (menuItems()[(int) get(get("menu"), "selected")] != item)
			press(DOWN);
		press(FIRE);
	}

	/** Pages through a text screen with 5 until the game leaves the given mode. */
	static void pageThrough(int textMode) throws Exception
	{
		await("text " + textMode, () -> mode() == textMode, 15000);
		// Up to 30 presses, then the test fails.
		for (int i = 0; i < 30 && mode() == textMode; ++i)
			press(KEY_5);
		if (mode() == textMode)
			throw new AssertionError("text " + textMode + " did not close");
	}

	/** From the map, picks a world (1..9) and goes through its mission text into play. */
	static void dive(int world) throws Exception
	{
		await("the map", () -> mode() == 2, 15000);
		while ((int) get("selectedIndex") < world)
			press(DOWN);
		while ((int) get("selectedIndex") > world)
			press(UP);
		press(KEY_5);
		pageThrough(11);
		await("play", () -> mode() == 3, 15000);
	}

	/** Takes a photo and waits for the tally and the score banner to pass. */
	static void photo() throws Exception
	{
		press(KEY_5);
		// 3.6 s covers the tally and the score banner.
		Thread.sleep(3600);
	}

	/** What the game's canvas shows now, as 240x320 RGB pixels. */
	static int[] screen() throws Exception
	{
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		Object canvas = get("canvas");
		Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		// Paints the canvas into an image rather than reading the host's display.
		paint.invoke(canvas, image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; ++i)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	/** The lines of the text on screen, joined with spaces. */
	static String text() throws Exception
	{
		StringBuilder out = new StringBuilder();
		for (String[] page : (String[][]) get("pageLines"))
			if (page != null)
				for (String line : page)
					out.append(line).append(' ');
		return out.toString();
	}

	/** From the game, through the pause menu (the left soft key) to the main menu. */
	static void toMainMenu() throws Exception
	{
		press(SOFT_LEFT);
		await("the pause menu", () -> (int) get("phase") == MENU, 5000);
		choose(MAIN_MENU);
		await("the main menu", () -> (int) get("phase") == MENU && menuHas(EXIT), 5000);
	}

	/** Exits through the main menu, as a user closes the game. */
	static void exitFromMenu() throws Exception
	{
		await("the main menu", () -> (int) get("phase") == MENU, 10000);
		choose(EXIT);
		Thread.sleep(500);
	}

	/** Ends a run that a test left open, as the phone does when it closes the program. */
	static void stop()
	{
		try
		{
			// Errors are ignored, so a teardown never fails a test.
			if (midlet() != null && MIDletBridge.getMIDletAccess() != null)
				MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		catch (Throwable e) {}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	private static String state()
	{
		try
		{
			return "phase " + get("phase") + ", mode " + get("mode");
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	private static boolean holds(Condition condition)
	{
		try
		{
			// An exception counts as "not yet". For example, casting a field that is still null
			// throws.
			return condition.holds();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static void await(String what, Condition condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!holds(condition))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (" + state() + ")");
			Thread.sleep(50);
		}
	}
}
