import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The framework under the game's MIDlet. startApp shows the licence splash (GameScreen); when it
 * ends, the splash calls initialize() and showMainMenu(). From then on one canvas and its loop
 * run whatever is current: the intro, a menu over the moving backdrop, the game, or a Screen.
 */
public abstract class GameMIDlet extends MIDlet implements GameCallbacks
{
	public static int screenWidth;
	public static int screenHeight;

	static final int INTRO = 0;
	static final int MENU = 1;
	static final int GAME = 2;
	static final int SCREEN = 3;

	/** onEvent: the game's canvas was hidden, or the MIDlet paused. */
	static final int EVENT_HIDE = 1;

	private static final int FLAG_LOCALE = 2;

	protected Softkeys softkeys;
	protected GameMenu menu;
	protected HighScoreScreen highScores;
	protected MusicPlayer musicPlayer;
	ScreenManager screenManager;
	GameCanvas canvas;
	/**
	 * Until showMainMenu sets a phase, tick does nothing and paint draws nothing, not even the
	 * soft keys.
	 */
	int phase = -1;
	Screen screen;
	private boolean fullRedraw;
	private boolean started;

	protected abstract void loadGame();

	protected abstract void saveGame();

	protected abstract void loadSplashResources();

	protected abstract boolean updateIntro(int delta, int now);

	protected abstract void paintIntro(Graphics g);

	protected abstract void freeSplashResources();

	protected abstract void initBackdrop();

	protected abstract void updateBackdrop(int delta, int now);

	protected abstract void paintBackdrop(Graphics g);

	protected abstract void onHide();

	protected abstract void updateSoundSetting();

	protected void startApp()
	{
		if (canvas != null)
		{
			// Back from pauseApp. Setting the canvas again while it is current would hide it once more.
			if (Display.getDisplay(this).getCurrent() != canvas)
				Display.getDisplay(this).setCurrent(canvas);
		}
		else if (!started)
		{
			started = true;
			// started keeps a second startApp before setupBase from making another splash.
			final GameScreen splash = new GameScreen(this);
			// The splash loop waits while it is not shown: start it once the display has shown it.
			Display.getDisplay(this).callSerially(new Runnable()
			{
				public void run()
				{
					splash.startThread();
				}
			});
		}
	}

	protected void pauseApp()
	{
		if (canvas != null)
			canvas.post(GameCanvas.EVENT_HIDE, 0);
	}

	protected void destroyApp(boolean unconditional)
	{
		// Without a canvas, setupBase has not run and there is nothing to save.
		if (canvas != null)
		{
			saveGame();
			destroyGame();
		}
	}

	/**
	 * Opens the store, loads the resources (the language found on a first start), the game and its
	 * saved progress, and applies the kept sound setting.
	 */
	public void initialize()
	{
		// A false result means a first start, so the language is looked up once.
		boolean known = SaveDataStore.open();
		GameResources.load();
		if (!known)
		{
			int locale = GameResources.findLocaleIndex();
			// A negative index leaves the strings already loaded.
			if (locale >= 0)
			{
				SaveDataStore.writeFlag(FLAG_LOCALE, locale);
				GameResources.loadLocale(locale);
			}
		}
		initGame();
		loadGame();
		updateSoundSetting();
	}

	/** Runs the intro, then the main menu over the backdrop. */
	public void showMainMenu()
	{
		loadSplashResources();
		phase = INTRO;
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	/** Makes the framework's parts: soft keys, menus, music, the canvas and the high-score screen. */
	protected void setupBase()
	{
		softkeys = new Softkeys();
		menu = new GameMenu(this);
		musicPlayer = new MusicPlayer();
		screenManager = new ScreenManager(this);
		canvas = new GameCanvas(this);
		highScores = new HighScoreScreen();
		highScores.init(this, screenManager, softkeys);
	}

	protected void teardownBase()
	{
		canvas.stop();
		musicPlayer.stopAll();
		GameResources.close();
	}

	/** Draws the current screen again at once (used while a level loads). */
	public void refresh()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public void onEvent(int event)
	{
		// Hides outside the game are dropped.
		if (event == EVENT_HIDE && phase == GAME)
			onHide();
	}

	void showMenuPhase()
	{
		phase = MENU;
	}

	void showGamePhase()
	{
		phase = GAME;
		fullRedraw = true;
	}

	void openScreen(Screen screen)
	{
		this.screen = screen;
		phase = SCREEN;
		screen.checkPendingAction();
		screen.onKeyPress(GameCanvas.TAP_KEY, 0);
	}

	void closeScreen(int menuKind)
	{
		screen = null;
		menu.show(menuKind);
	}

	void exit()
	{
		saveGame();
		destroyGame();
		notifyDestroyed();
	}

	/** A queued event, on the loop thread. */
	void handleEvent(int type, int key, int action)
	{
		// A hide is handled whatever the phase, before any key mapping.
		if (type == GameCanvas.EVENT_HIDE)
		{
			onEvent(EVENT_HIDE);
			return;
		}
		boolean pressed = type == GameCanvas.EVENT_PRESS;
		// Only presses map to soft key commands; a release never does.
		Command command = pressed ? softkeys.commandFor(key) : null;
		switch (phase)
		{
			// The intro and menus ignore releases.
			case INTRO:
				if (pressed)
					onKeyPressed(key, action);
				break;
			case MENU:
				if (pressed)
					menu.keyPressed(key, action);
				break;
			case GAME:
				if (command != null)
					onCommand(command);
				else if (pressed)
					onKeyPressed(key, action);
				else
					onKeyReleased(key, action);
				break;
			case SCREEN:
				if (command != null)
				{
					screen.onCommand(command);
					screen.onKeyPress(GameCanvas.TAP_KEY, 0);
				}
				else if (pressed)
				{
					screen.onKeyPress(key, action);
					screen.onKeyAction(key, action);
				}
				else
				{
					screen.onKeyRelease(key, action);
				}
				break;
		}
	}

	void tick(int delta, int now)
	{
		switch (phase)
		{
			case INTRO:
				if (!updateIntro(delta, now))
				{
					freeSplashResources();
					Renderer.bannerLines = null;
					initBackdrop();
					menu.show(GameMenu.MAIN);
				}
				break;
			case SCREEN:
				screen.flushPendingAction();
				// fall through: the backdrop moves on behind a screen too
			case MENU:
				updateBackdrop(delta, now);
				break;
			case GAME:
				onTick(delta, now);
				// An action set during the tick is applied in the same frame.
				applyPendingAction();
				break;
		}
	}

	void paintCurrent(Graphics g)
	{
		switch (phase)
		{
			case INTRO:
				paintIntro(g);
				Renderer.drawFrame(g);
				break;
			case MENU:
				paintBackdrop(g);
				menu.paint(g);
				break;
			case GAME:
				paint(g, fullRedraw);
				// Only the first frame after showGamePhase is a full redraw.
				fullRedraw = false;
				break;
			case SCREEN:
				paintBackdrop(g);
				screen.paint(g, true);
				break;
			default:
				// Returns before the soft keys are drawn.
				return;
		}
		softkeys.paint(g);
	}
}
