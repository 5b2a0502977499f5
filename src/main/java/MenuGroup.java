import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A menu screen: a title and its entries, one of them chosen
public class MenuGroup
{
	private String title;
	private Micro micro;
	private MenuGroup parent;
	private Vector items = new Vector();
	private int chosen = 0;

	// Constructor
	public MenuGroup(String title, Micro micro, MenuGroup parent, MenuNode[] items)
	{
		this.title = title;
		this.micro = micro;
		this.parent = parent;

		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
				addItem(items[i]);
		}
	}

	// Append an entry
	public void addItem(MenuNode item)
	{
		items.addElement(item);
	}

	// Paint the title and the entries, the chosen one on a bar
	public void paint(Graphics g)
	{
		int lineHeight = g.getFont().getHeight() + 2;

		g.setColor(0x000000);
		g.drawString(title, 4, 2, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < items.size(); i++)
		{
			// Row 0 holds the title, so entries start one line down.
			int y = 6 + (i + 1) * lineHeight;

			if (i == chosen)
			{
				g.setColor(0xC0C0C0);
				g.fillRect(0, y - 1, g.getClipWidth(), lineHeight);
			}

			g.setColor(0x000000);
			((MenuNode) items.elementAt(i)).paint(g, y, 8);
		}
	}

	// Up and down choose; fire, right and left go to the chosen entry; back shows the parent
	public void handleKey(int keyCode)
	{
		// Back is matched by raw key code before any game action; on the main menu, with no
		// parent, it does nothing.
		if (keyCode == Micro.KEY_BACK)
		{
			if (parent != null)
				micro.onShow(parent, true);
			return;
		}

		// Needs at least one entry: elementAt throws on an empty menu, and the modulo below would
		// divide by zero.
		MenuNode item = (MenuNode) items.elementAt(chosen);

		switch (micro.sprites.getGameAction(keyCode))
		{
			case Canvas.UP:
				// Adding size - 1 instead of subtracting 1 keeps the index nonnegative, so Up from
				// the first entry wraps to the last.
				chosen = (chosen + items.size() - 1) % items.size();
				break;
			case Canvas.DOWN:
				chosen = (chosen + 1) % items.size();
				break;
			case Canvas.FIRE:
				// 1, 2 and 3 are MenuNode's select, next and previous.
				item.handleKey(1);
				break;
			case Canvas.RIGHT:
				item.handleKey(2);
				break;
			case Canvas.LEFT:
				item.handleKey(3);
				break;
		}
	}
}
