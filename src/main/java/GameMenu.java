/*
 * Builds, steers and draws the main and pause menus for GameMIDlet. show picks the kind, rebuilds
 * the item list from the store's flags and the locale count, adds the select soft key and puts the
 * MIDlet in its menu phase. In that phase the loop sends key presses to keyPressed and calls paint
 * each frame. A choice changes a setting in place, opens the high-score screen, exits, or stores a
 * state in SaveDataStore.savedState and hands over to the game. Each path that leaves the menu
 * removes the select soft key first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu (kind 1) and the pause menu (kind 2), drawn over the moving backdrop. What the
 * main menu offers follows the store's flags: a new game when flag 8 is 1, continue and reset
 * when flag 10 is 1. A choice that plays sets the store's state and hands over to the game.
 */
public final class GameMenu
{
	static final int MAIN = 1;
	static final int PAUSE = 2;

	/** States a choice leaves in the store for the game (SpongeBob.onStateChanged, onTick). */
	static final int STATE_PLAY = 0;
	static final int STATE_WIPE = 9;
	static final int STATE_MAIN_MENU = 15;

	// String ids of the labels.
	static final int NEW_GAME = 15;
	static final int CONTINUE = 16;
	static final int RESET = 17;
	static final int SOUND_ON = 18;
	static final int SOUND_OFF = 19;
	static final int LANGUAGE = 20;
	static final int EXIT = 22;
	static final int RESUME = 23;
	static final int MAIN_MENU = 24;
	static final int HIGH_SCORES = 193;
	static final int SELECT = 8;

	private static final int FLAG_LOCALE = 2;
	private static final int FLAG_SOUND_OFF = 3;
	private static final int FLAG_NEW_GAME = 8;
	private static final int FLAG_RESUME = 9;
	private static final int FLAG_CONTINUE = 10;
	private static final int FLAG_HIGH_SCORES = 12;

	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private final GameMIDlet midlet;
	int kind;
	int[] items = new int[0];
	int selected;
	private Command selectCommand;

	GameMenu(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	public void show(int kind)
	{
		this.kind = kind;
		selected = 0;
		build();
		// The command is made once and kept, so close removes the same object that add registered.
		if (selectCommand == null)
			selectCommand = new Command(GameResources.getString(SELECT), Command.OK, 1);
		midlet.softkeys.add(selectCommand, null);
		midlet.showMenuPhase();
	}

	private void build()
	{
		// Seven slots fit the longest list, the main menu with new game, continue, reset, sound,
		// language, high scores and exit.
		int[] all = new int[7];
		int n = 0;
		if (kind == PAUSE)
		{
			all[n++] = RESUME;
		}
		else
		{
			if (SaveDataStore.getFlag(FLAG_NEW_GAME) == 1)
				all[n++] = NEW_GAME;
			if (SaveDataStore.getFlag(FLAG_CONTINUE) == 1)
			{
				all[n++] = CONTINUE;
				all[n++] = RESET;
			}
		}
		// The label names the current setting: flag 3 at 0 shows SOUND_ON.
		all[n++] = SaveDataStore.getFlag(FLAG_SOUND_OFF) == 0 ? SOUND_ON : SOUND_OFF;
		if (kind == PAUSE)
		{
			all[n++] = MAIN_MENU;
		}
		else
		{
			if (GameResources.loadLocales().length > 1)
				all[n++] = LANGUAGE;
			all[n++] = HIGH_SCORES;
			all[n++] = EXIT;
		}
		items = new int[n];
		System.arraycopy(all, 0, items, 0, n);
	}

	void keyPressed(int key, int action)
	{
		// The selection wraps both ways: with three items, up from 0 gives (0 + 3 - 1) % 3 = 2.
		if (key == Canvas.KEY_NUM2 || action == Canvas.UP)
			selected = (selected + items.length - 1) % items.length;
		else if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
			selected = (selected + 1) % items.length;
		else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE || midlet.softkeys.commandFor(key) == selectCommand)
			choose(items[selected]);
	}

	void choose(int item)
	{
		switch (item)
		{
			case SOUND_ON:
			case SOUND_OFF:
				// Choosing SOUND_ON stores 1 (sound off), and the rebuild swaps the label;
				// selected is kept, so the cursor stays on the same row.
				SaveDataStore.writeFlag(FLAG_SOUND_OFF, item == SOUND_ON ? 1 : 0);
				midlet.updateSoundSetting();
				build();
				return;
			case LANGUAGE:
			{
				// Cycles through the locales: with three, index 2 goes back to 0. Labels are
				// fetched again on each paint, so the new language shows at once without a
				// rebuild.
				int locale = (SaveDataStore.getFlag(FLAG_LOCALE) + 1) % GameResources.loadLocales().length;
				SaveDataStore.writeFlag(FLAG_LOCALE, locale);
				GameResources.loadLocale(locale);
				return;
			}
			case HIGH_SCORES:
				SaveDataStore.setFlag(FLAG_HIGH_SCORES, 1);
				close();
				midlet.openScreen(midlet.highScores);
				return;
			case EXIT:
				close();
				midlet.exit();
				return;
			case RESUME:
				SaveDataStore.setFlag(FLAG_RESUME, 1);
				play(STATE_PLAY);
				return;
			case MAIN_MENU:
				play(STATE_MAIN_MENU);
				return;
			case RESET:
				play(STATE_WIPE);
				return;
			default:
				play(STATE_PLAY);
		}
	}

	private void play(int state)
	{
		close();
		SaveDataStore.savedState = state;
		midlet.showGamePhase();
		// STATE_MAIN_MENU is only stored; every other state is also passed on through
		// onStateChanged.
		if (state != STATE_MAIN_MENU)
			midlet.onStateChanged();
	}

	private void close()
	{
		midlet.softkeys.remove(selectCommand);
	}

	void paint(Graphics g)
	{
		int w = GameMIDlet.screenWidth;
		int lineHeight = FONT.getHeight() + 6;
		// Centres the rows vertically: at height 320 with five rows of 26 px, y = (320 - 130) / 2
		// = 95.
		int y = (GameMIDlet.screenHeight - lineHeight * items.length) >> 1;
		g.setClip(0, 0, w, GameMIDlet.screenHeight);
		g.setFont(FONT);
		g.setColor(0x1c3a5e);
		// The panel is inset by an eighth of the width on each side, so at width 240 it spans x 30
		// to 210. It reaches 6 px above and below the rows.
		g.fillRect(w >> 3, y - 6, w - (w >> 2), lineHeight * items.length + 12);
		for (int i = 0; i < items.length; ++i, y += lineHeight)
		{
			if (i == selected)
			{
				g.setColor(0xffcc00);
				g.fillRect(w >> 3, y - 3, w - (w >> 2), lineHeight);
			}
			g.setColor(i == selected ? 0x000000 : 0xffffff);
			g.drawString(GameResources.getString(items[i]), w >> 1, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
