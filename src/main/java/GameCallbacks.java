import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the framework calls on the game each time something happens: the loop's tick and paint,
 * keys and soft key commands, a menu choice, and the game's start and end.
 */
public interface GameCallbacks
{
	void initGame();

	void destroyGame();

	/**
	 * delta is the time since the previous tick and now the time since the loop began, both in ms.
	 */
	void onTick(int delta, int now);

	/**
	 * fullRedraw is true only on the first paint after the game phase starts.
	 */
	void paint(Graphics g, boolean fullRedraw);

	void onKeyPressed(int key, int keyAction);

	void onKeyReleased(int key, int keyAction);

	void onCommand(Command command);

	void onStateChanged();

	void applyPendingAction();

	void onEvent(int event);

	int[][] getFixedPairs();

	String formatNumber(int level, int column, int value);
}
