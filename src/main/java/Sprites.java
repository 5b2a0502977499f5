import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The game's screen: an off-screen buffer drawn in world pixels, y up, around the camera
public class Sprites extends Canvas
{
	// Frame sizes of the sprite sheet
	public static int[] widths = new int[10];
	public static int[] heights = new int[10];

	// Off-screen buffer the game is drawn into
	private static Image buffer = null;
	private static Graphics graphics = null;

	private Image sheet = null;
	private Micro micro;

	// Camera point in world pixels, shown at the screen's centre
	public int cameraX, cameraY;

	// Constructor
	public Sprites(Micro micro)
	{
		this.micro = micro;
		setFullScreenMode(true);
		buffer = Image.createImage(getWidth(), getHeight());
		graphics = buffer.getGraphics();

		try
		{
			// Ten frames side by side
			sheet = Image.createImage("/sprites.png");
			// Each frame is a tenth of the sheet's width and as tall as the sheet. The division
			// drops any rest: 105 pixels give frames 10 wide.
			for (int i = 0; i < 10; i++)
			{
				widths[i] = sheet.getWidth() / 10;
				heights[i] = sheet.getHeight();
			}
		}
		catch (IOException e)
		{
			// Sheet stays null and the sizes 0; the game runs on, but drawFrame would throw.
			System.out.println("Failed to load sprites");
		}
	}

	// Draw a frame of the sheet with its top left corner at (x, y)
	public void drawFrame(Graphics g, int frame, int x, int y)
	{
		// frame * widths[frame] finds the frame only while all frames are equally wide.
		g.drawRegion(sheet, frame * widths[frame], 0, widths[frame], heights[frame], Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Fill the buffer with the background
	public static void clear()
	{
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}

	// World pixels to the screen
	private int toX(int x)
	{
		// x = cameraX lands on the middle column of the buffer.
		return x - cameraX + (buffer.getWidth() >> 1);
	}

	private int toY(int y)
	{
		// Screen y grows downward, so world y is flipped around the camera.
		return cameraY - y + (buffer.getHeight() >> 1);
	}

	public void setColor(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(toX(x1), toY(y1), toX(x2), toY(y2));
	}

	public void drawPixel(int x, int y)
	{
		graphics.fillRect(toX(x), toY(y), 1, 1);
	}

	// A circle of that diameter
	public void drawDot(int x, int y, int size)
	{
		drawRound(x, y, size, 0, 360, false);
	}

	// A quarter of a disc of radius r, facing the angle
	public void drawSector(int x, int y, int r, int angle)
	{
		// Starting 45 degrees before the angle centres the 90 degree sector on it; r << 1 is the
		// diameter.
		drawRound(x, y, r << 1, degrees(angle) - 45, 90, true);
	}

	// A cross over a wheel, upright or turned by variant
	public void drawSpoke(int x, int y, int variant)
	{
		if (variant == 0)
		{
			drawLine(x - 7, y, x + 7, y);
			drawLine(x, y - 7, x, y + 7);
		}
		else
		{
			drawLine(x - 5, y - 5, x + 5, y + 5);
			drawLine(x - 5, y + 5, x + 5, y - 5);
		}
	}

	// A circle looks the same at every angle
	public void drawCircle(int x, int y, int angle)
	{
		drawDot(x, y, 6);
	}

	public void fillCircle(int x, int y, int angle)
	{
		drawRound(x, y, 6, 0, 360, true);
	}

	// Half a circle, starting at the angle
	public void drawArc(int x, int y, int angle)
	{
		drawRound(x, y, 8, degrees(angle), 180, false);
	}

	// A line of that width, in 16.16 pixels
	public void drawLineWidth(int x1, int y1, int x2, int y2, int width)
	{
		// Whole pixels shifted to 16.16, the same at both ends.
		drawBand(x1, y1, x2, y2, width << 16, width << 16);
	}

	// A band of that width at its start, narrowed by scale at its end, in 16.16 pixels
	public void drawStrip(int x1, int y1, int x2, int y2, int width, int scale)
	{
		// scale acts as a 16.16 factor on the end width: 0x10000 gives equal ends, 0x8000 half.
		drawBand(x1, y1, x2, y2, width << 16, width * scale);
	}

	// 16.16 radians to degrees
	private static int degrees(int angle)
	{
		// The long keeps angle * 180 from overflowing; PI gives 180.
		return (int) ((long) angle * 180 / FixedMath.PI);
	}

	// An arc or a sector of a circle around (x, y)
	private void drawRound(int x, int y, int size, int start, int span, boolean fill)
	{
		if (fill)
			graphics.fillArc(toX(x) - size / 2, toY(y) - size / 2, size, size, start, span);
		else
			graphics.drawArc(toX(x) - size / 2, toY(y) - size / 2, size, size, start, span);
	}

	// A band from (x1, y1) as wide as w1 to (x2, y2) as wide as w2, all 16.16 pixels
	private void drawBand(int x1, int y1, int x2, int y2, int w1, int w2)
	{
		// The centre line is drawn in every case, also when the length below is 0.
		drawLine(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16);

		int length = MathTables.approxLength(x2 - x1, y2 - y1);
		// A zero length would divide by zero below.
		if (length == 0)
			return;

		// Half widths along the normal
		int nx1 = (int) ((long) (y1 - y2) * (w1 >> 1) / length);
		int ny1 = (int) ((long) (x2 - x1) * (w1 >> 1) / length);
		int nx2 = (int) ((long) (y1 - y2) * (w2 >> 1) / length);
		int ny2 = (int) ((long) (x2 - x1) * (w2 >> 1) / length);

		// Plus binds tighter than shift, so each corner is shifted after the offset.
		int ax = toX(x1 + nx1 >> 16), ay = toY(y1 + ny1 >> 16);
		int bx = toX(x1 - nx1 >> 16), by = toY(y1 - ny1 >> 16);
		int cx = toX(x2 + nx2 >> 16), cy = toY(y2 + ny2 >> 16);
		int dx = toX(x2 - nx2 >> 16), dy = toY(y2 - ny2 >> 16);
		// Triangles a-b-c and b-c-d together fill the quad.
		graphics.fillTriangle(ax, ay, bx, by, cx, cy);
		graphics.fillTriangle(bx, by, cx, cy, dx, dy);
	}

	// The buffer, and over it the open menu or a ride's outcome
	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

		// A menu hides the outcome text; both sit over the last frame.
		if (micro.menu != null)
			micro.menu.paint(g);
		else if (micro.outcome != 0)
		{
			g.setColor(0x000000);
			g.drawString(micro.outcome == MathTables.RESULT_FINISHED ? "Finished! Press a key" : "Crashed! Press a key",
					getWidth() / 2, 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	protected void keyPressed(int keyCode)
	{
		micro.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		micro.keyReleased(keyCode);
	}
}
