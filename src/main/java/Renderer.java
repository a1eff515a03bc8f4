import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text layout, and the page that a Screen builds and drawFrame draws: a title, then either a list
 * of items (the selected one marked) or lines of text (drawText breaks lines at the two
 * characters backslash and n), and the banner that showBanner puts up.
 */
public final class Renderer
{
	static final int KIND_LIST = 0;
	static final int KIND_TEXT = 1;
	static final int KIND_NAME = 3;

	static int kind = -1;
	static String title;
	static Image titleIcon;
	static int titleColour;
	static int pageX;
	static int pageY;
	static String footer;
	static String[] items;
	static String[] lines;
	static int selected;
	static int top;

	static String[] bannerLines;
	static int bannerY;
	static Font bannerFont;

	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private Renderer() {}

	/** Breaks text into lines no wider than width, at spaces and newlines. */
	public static String[] wrapText(String text, int width, Font font)
	{
		Vector out = new Vector();
		if (text != null)
		{
			int start = 0;
			// The "<=" runs once more after a trailing newline, so "a\n" gives "a" and an empty
			// line, and "" gives one empty line; null gives no lines.
			while (start <= text.length())
			{
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				wrapLine(text.substring(start, end), width, font, out);
				start = end + 1;
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private static void wrapLine(String line, int width, Font font, Vector out)
	{
		// Breaks at the last space that fits and drops that space, or mid-word when there is none.
		// For example, if "hello wor" fits of "hello world", it emits "hello" and goes on with
		// "world".
		while (font.stringWidth(line) > width)
		{
			int cut = line.length() - 1;
			// cut never goes below 1.
			while (cut > 1 && font.substringWidth(line, 0, cut) > width)
				--cut;
			int space = line.lastIndexOf(' ', cut);
			int end = space > 0 ? space : cut;
			out.addElement(line.substring(0, end));
			line = line.substring(space > 0 ? space + 1 : cut);
		}
		out.addElement(line);
	}

	/** Puts text up as a banner across the screen at y, until bannerLines is cleared. */
	public static void showBanner(String text, int y, int width, Font font)
	{
		// Wrapped once here, so drawFrame lays nothing out each frame.
		bannerLines = wrapText(text, width, font);
		bannerY = y;
		bannerFont = font;
	}

	/**
	 * Starts a new page: its title (and icon), drawn at x, y in colour; a list of itemCount items
	 * with selected preselected, or text shown from line top (-1 for the defaults); footer under
	 * it when it is not empty.
	 */
	public static void drawTitle(int itemCount, Image icon, String text, int x, int y, int colour,
	                             int selected, int top, String footer)
	{
		title = text;
		titleIcon = icon;
		titleColour = colour;
		pageX = x;
		pageY = y;
		Renderer.footer = footer;
		// drawMenuItem fills these slots by index.
		items = new String[itemCount];
		// A new page drops the lines of the last one.
		lines = new String[0];
		// -1 (the default) and any negative value become 0.
		Renderer.selected = Math.max(selected, 0);
		Renderer.top = Math.max(top, 0);
	}

	public static void drawTitle(Image icon, String text, int x, int y, int colour, int selected,
	                             int top, String footer)
	{
		drawTitle(0, icon, text, x, y, colour, selected, top, footer);
	}

	public static void drawMenuItem(int index, Image icon, String label, int colour)
	{
		items[index] = label;
	}

	public static void drawText(String text)
	{
		Vector out = new Vector();
		int start = 0;
		while (true)
		{
			// The break is the two characters backslash and n, not a newline, so start skips both.
			int end = text.indexOf("\\n", start);
			// The 16 pixels leave the 8-pixel inset of the text on each side.
			wrapLine(text.substring(start, end < 0 ? text.length() : end), GameMIDlet.screenWidth - 16,
			         FONT, out);
			if (end < 0)
				break;
			start = end + 2;
		}
		lines = new String[out.size()];
		out.copyInto(lines);
	}

	/** Draws the page, if one is up, and the banner, if one is up. */
	public static void drawFrame(Graphics g)
	{
		int w = GameMIDlet.screenWidth;
		int h = GameMIDlet.screenHeight;
		g.setClip(0, 0, w, h);
		// kind -1 means no page is up. ScreenManager sets it when it shows a page and when it
		// takes one down.
		if (kind >= 0 && title != null)
		{
			int lineHeight = FONT.getHeight() + 2;
			int y = pageY + 8;
			g.setColor(0x1c3a5e);
			// The panel stops one line height short of the bottom of the screen.
			g.fillRect(pageX + 4, pageY + 4, w - 8, h - 8 - lineHeight);
			g.setColor(0xffffff);
			// drawRect covers one pixel more than its width and height, so the outline fits the
			// fill above.
			g.drawRect(pageX + 4, pageY + 4, w - 9, h - 9 - lineHeight);
			if (titleIcon != null)
			{
				g.drawImage(titleIcon, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += titleIcon.getHeight();
			}
			g.setFont(TITLE_FONT);
			// 0 means the default yellow.
			g.setColor(titleColour == 0 ? 0xffff00 : titleColour);
			g.drawString(title, pageX + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
			y += TITLE_FONT.getHeight() + 6;
			g.setFont(FONT);
			if (kind == KIND_LIST)
			{
				for (int i = 0; i < items.length; ++i, y += lineHeight)
				{
					g.setColor(i == selected ? 0xffff00 : 0xffffff);
					g.drawString((i == selected ? "> " : "") + items[i], pageX + (w >> 1), y,
					             Graphics.TOP | Graphics.HCENTER);
				}
			}
			else if (kind == KIND_NAME)
			{
				g.setColor(0xffffff);
				// Text field 0 is never null here, since showMenu sets it to "" for a name page.
				// The underscore stands for the cursor.
				g.drawString(SaveDataStore.getText(0) + "_", pageX + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.setColor(0xffffff);
				// Stops two line heights above the bottom, where the footer goes.
				for (int i = top; i < lines.length && y < h - 2 * lineHeight; ++i, y += lineHeight)
					g.drawString(lines[i], pageX + 8, y, Graphics.TOP | Graphics.LEFT);
			}
			if (footer != null && footer.length() > 0)
				g.drawString(footer, pageX + (w >> 1), h - 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		if (bannerLines != null)
		{
			g.setFont(bannerFont);
			int lineHeight = bannerFont.getHeight();
			// Centres the block on bannerY. For example, 3 lines of 16 pixels at bannerY 160 start
			// at 136.
			int y = bannerY - lineHeight * bannerLines.length / 2;
			g.setColor(0x000000);
			g.fillRect(0, y - 2, w, lineHeight * bannerLines.length + 4);
			g.setColor(0xffffff);
			for (int i = 0; i < bannerLines.length; ++i)
				g.drawString(bannerLines[i], w >> 1, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
