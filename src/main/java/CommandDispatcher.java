import javax.microedition.lcdui.Command;

/** Takes the commands a screen is done with. */
public interface CommandDispatcher
{
	void dispatch(Command command);
}
