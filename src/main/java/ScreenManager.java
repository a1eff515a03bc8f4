import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Runs the pages that a Screen builds with Renderer: it shows them with their commands on the
 * soft keys, moves the list selection (kept in SaveDataStore.savedState) and scrolls text, takes
 * typed letters into text field 0 for a name, and takes the screen down again.
 */
public final class ScreenManager
{
	/** The notice a screen gives when it is done. */
	static final int NOTICE_CLOSED = 2;
	/** Phases a screen can return to: the main menu, or the menu it was opened from. */
	static final int PHASE_MAIN_MENU = 1;
	static final int PHASE_BACK = 2;

	private final GameMIDlet midlet;

	ScreenManager(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** kind 0: a list of items; 1: text; 3: a name typed into text field 0. */
	public void showMenu(int kind, int items, Command[] commands)
	{
		Renderer.kind = kind;
		// The preselected item counts as the choice, even if the user never moves.
		SaveDataStore.savedState = Renderer.selected;
		for (int i = 0; i < commands.length; ++i)
			midlet.softkeys.add(commands[i], null);
		// The name starts empty, so key presses and drawFrame can append to it.
		if (kind == Renderer.KIND_NAME && SaveDataStore.getText(0) == null)
			SaveDataStore.setText(0, "");
	}

	public void showNotice(int notice, int screenId)
	{
		if (notice == NOTICE_CLOSED)
			Renderer.kind = -1;
	}

	public void setPhase(int phase)
	{
		// Any phase but PHASE_MAIN_MENU returns to the menu the screen was opened from.
		midlet.closeScreen(phase == PHASE_MAIN_MENU ? GameMenu.MAIN : midlet.menu.kind);
	}

	/** Letters and digits typed while a name is asked for; -8 clears the last one. */
	public void forwardKeyPress(int keycode, int game)
	{
		if (Renderer.kind != Renderer.KIND_NAME)
			return;
		String name = SaveDataStore.getText(0);
		// -8 deletes the last character. Printable ASCII 33..126 (no space) is appended, up to 10
		// characters.
		if (keycode == -8 && name.length() > 0)
			SaveDataStore.setText(0, name.substring(0, name.length() - 1));
		else if (keycode > 32 && keycode < 127 && name.length() < 10)
			SaveDataStore.setText(0, name + (char) keycode);
	}

	/** Up and down move the list selection or scroll the text. */
	public void forwardKeyAction(int keycode, int game)
	{
		int step = game == Canvas.UP ? -1 : game == Canvas.DOWN ? 1 : 0;
		if (Renderer.kind == Renderer.KIND_LIST)
		{
			// Clamped to 0..items.length-1. An empty list gives min -1, and max makes it 0.
			Renderer.selected = Math.max(0, Math.min(Renderer.items.length - 1, Renderer.selected + step));
			SaveDataStore.savedState = Renderer.selected;
		}
		else if (Renderer.kind == Renderer.KIND_TEXT)
		{
			// Text can scroll until only its last line is shown.
			Renderer.top = Math.max(0, Math.min(Renderer.lines.length - 1, Renderer.top + step));
		}
	}

	/** A command the screen leaves to the framework: it closes the screen. */
	public void forwardCommand(Command command)
	{
		midlet.softkeys.dispatch(command);
		// The page comes down before the menu returns.
		Renderer.kind = -1;
		setPhase(PHASE_BACK);
	}
}
