import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A page that the framework makes current in place of the game, such as the high-score table.
 * Key code -999 is no real key: the framework sends it to let the screen bring itself up to date.
 */
public interface Screen
{
	void init(GameMIDlet midlet, ScreenManager manager, CommandDispatcher dispatcher);

	/**
	 * game is the Canvas game action for keycode; ScreenManager compares it with Canvas.UP and
	 * DOWN.
	 */
	void onKeyPress(int keycode, int game);

	void onKeyAction(int keycode, int game);

	void onKeyRelease(int keycode, int game);

	void onCommand(Command command);

	void paint(Graphics graphics, boolean redraw);

	void flushPendingAction();

	void checkPendingAction();
}
