import javax.microedition.lcdui.Graphics;

// An entry of a menu screen
public interface MenuNode
{
	// Paint the entry with its top left corner at (x, y)
	public void paint(Graphics g, int y, int x);

	// Keys: 1 select, 2 next, 3 previous
	public void handleKey(int key);
}
