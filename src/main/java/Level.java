import java.io.DataInputStream;
import java.io.IOException;

// One track: its points, start and finish
public class Level
{
	// Points in level space, 16.16, [i][0] x and [i][1] y, y up
	public int[][] points = null;
	public int pointCount = 0;

	// Start point
	public int startX, startY;
	// Finish x
	public int finishX;

	// First points past the finish and past the start, filled by LevelManager.computeNormals
	public int finishIndex, startIndex;

	// Last point left of the collision window, where getFloorAt starts its search
	private int cursor = 0;

	// The rider's x range of a crash in level space, redrawn in red
	private int markFrom, markTo;

	// Read one track where the stream stands
	public void load(DataInputStream stream)
			throws IOException
	{
		startX = stream.readInt();
		startY = stream.readInt();
		finishX = stream.readInt();
		pointCount = stream.readInt();
		points = new int[pointCount][2];

		for (int i = 0; i < pointCount; i++)
		{
			points[i][0] = stream.readInt();
			points[i][1] = stream.readInt();
		}

		finishIndex = 0;
		startIndex = 0;
		cursor = 0;

		// Nothing marked
		markFrom = Integer.MAX_VALUE;
		// With MAX above MIN, the overlap test in render never matches.
		markTo = Integer.MIN_VALUE;
	}

	// Draw the track in the renderer's colour, and a crash's part again in red
	public void render(Sprites renderer)
	{
		for (int i = 0; i < pointCount - 1; i++)
			drawSegment(renderer, i, false, 0, 0);

		// Leaves the renderer's colour red after the call.
		renderer.setColor(0xFF, 0x00, 0x00);
		for (int i = 0; i < pointCount - 1; i++)
		{
			// A segment is redrawn when its x span overlaps the marked range.
			if (points[i + 1][0] >= markFrom && points[i][0] <= markTo)
				drawSegment(renderer, i, false, 0, 0);
		}
	}

	// Draw the far edge of the track around the rider at (x, y)
	public void render(Sprites renderer, int x, int y)
	{
		for (int i = 0; i < pointCount - 1; i++)
			drawSegment(renderer, i, true, x, y);
	}

	// Draw the segment after point i; far moves both ends toward (x, y) by an eighth
	private void drawSegment(Sprites renderer, int i, boolean far, int x, int y)
	{
		int x1 = points[i][0];
		int y1 = points[i][1];
		int x2 = points[i + 1][0];
		int y2 = points[i + 1][1];

		if (far)
		{
			// Minus binds tighter than shift, so the difference is what gets divided by 8.
			x1 += x - x1 >> 3;
			y1 += y - y1 >> 3;
			x2 += x - x2 >> 3;
			y2 += y - y2 >> 3;
		}

		// Level space to world pixels
		renderer.drawLine(x1 << 3 >> 16, y1 << 3 >> 16, x2 << 3 >> 16, y2 << 3 >> 16);
	}

	// Move the cursor to the last point left of the window
	public void updateCursor(int left, int right, int y)
	{
		cursor = indexAt(left, cursor);
	}

	// Height of the track at x, interpolated between the points around it
	public int getFloorAt(int x)
	{
		int i = indexAt(x, cursor);
		// The long product keeps the slope times distance from overflowing. Point i + 1 needs a
		// larger x than point i, or this divides by zero. Outside the track it extrapolates the
		// first or last segment.
		return points[i][1] + (int) ((long) (points[i + 1][1] - points[i][1]) * (x - points[i][0]) / (points[i + 1][0] - points[i][0]));
	}

	// Index of the segment under x, searched from index i
	private int indexAt(int x, int i)
	{
		// Walking back and then forward works from a start on either side of x. The result stays
		// in 0..pointCount - 2, so i + 1 is always a point, as long as there are at least two
		// points.
		while (i > 0 && points[i][0] > x)
			i--;
		while (i < pointCount - 2 && points[i + 1][0] <= x)
			i++;
		return i;
	}

	// Move the start point
	public void adjustPoint(int x, int y)
	{
		startX = x;
		startY = y;
	}

	// Mark the track under a crash, given in the bike's space
	public void markSegment(int from, int to)
	{
		// Bike space is twice level space, so both ends are halved.
		markFrom = from >> 1;
		markTo = to >> 1;
	}
}
