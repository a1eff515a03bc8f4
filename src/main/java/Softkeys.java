import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two soft keys of the full-screen canvas. As on the host's device, Back, Cancel, Stop and
 * Exit commands go on the left key (-6) and the others on the right key (-7); a command shows
 * its icon when it has one, else its label.
 */
public final class Softkeys implements CommandDispatcher
{
	static final int LEFT_KEY = -6;
	static final int RIGHT_KEY = -7;

	private final Command[] commands = new Command[2];
	private final Image[] icons = new Image[2];
	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public void add(Command command, Image icon)
	{
		int side = sideOf(command);
		// One command per side: a new one replaces whatever was on its key.
		commands[side] = command;
		icons[side] = icon;
	}

	public void remove(Command command)
	{
		for (int side = 0; side < 2; ++side)
			if (commands[side] == command)
			{
				commands[side] = null;
				icons[side] = null;
			}
	}

	/** A screen is done with this command: it leaves its key. */
	public void dispatch(Command command)
	{
		remove(command);
	}

	/** The command on the soft key with this key code, or null. */
	Command commandFor(int keyCode)
	{
		// Slot 0 is the left key and slot 1 the right.
		return keyCode == LEFT_KEY ? commands[0] : keyCode == RIGHT_KEY ? commands[1] : null;
	}

	void paint(Graphics g)
	{
		int w = GameMIDlet.screenWidth;
		int h = GameMIDlet.screenHeight;
		g.setClip(0, 0, w, h);
		g.setFont(FONT);
		for (int side = 0; side < 2; ++side)
		{
			if (commands[side] == null)
				continue;
			int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
			int x = side == 0 ? 2 : w - 2;
			if (icons[side] != null)
			{
				g.drawImage(icons[side], x, h - 2, anchor);
			}
			else
			{
				String label = commands[side].getLabel();
				int lw = FONT.stringWidth(label);
				g.setColor(0x000000);
				// A black box 4 pixels wider and 2 pixels taller than the label, flush with the
				// screen edge.
				g.fillRect(side == 0 ? 0 : w - lw - 4, h - FONT.getHeight() - 2, lw + 4, FONT.getHeight() + 2);
				g.setColor(0xffffff);
				g.drawString(label, x, h - 1, anchor);
			}
		}
	}

	private static int sideOf(Command command)
	{
		// Every other type, such as OK, SCREEN, ITEM or HELP, goes to the right key.
		switch (command.getCommandType())
		{
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
				return 0;
		}
		return 1;
	}
}
