import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LevelManager
{
	// Collision result codes
	public static final int COLLISION_FULL = 0;
	public static final int COLLISION_PARTIAL = 1;
	public static final int COLLISION_NONE = 2;

	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;

	// Perspective: draw the track's far edge and ride above its line
	public static boolean perspective = true;
	// Special math bounds or edges to account for
	public static boolean wrapX = true;

	// Normal vectors for each level point
	private int[][] normals = null;

	/// Current level loaded
	public Level level = null;

	private int outerRadiusSq[] = new int[3];
	private int innerRadiusSq[] = new int[3];
	public int worldIndex = 0; // Currently active/goto world
	public int stageIndex = -1; // Currently active/goto level

	// Names of the levels in every world
	public String[][] levelNames = new String[3][];

	// Byte offsets of every level inside the level merge
	private static int[][] levelIds = new int[3][];

	public int startX, startY;
	public int maxInteriorX;

	private int normalsCapacity = 0;
	private static int segStart = 0;
	private static int segEnd = 0;
	private static int cursorLeft = 0;
	private static int cursorRight = 0;

	public int resultX, resultY;

	// Constructor
	public LevelManager()
	{
		// Precompute the squared outer and inner collision radii for every size
		for (int i = 0; i < 3; i++)
		{
			// Radii are 16.16 fixed point; each bound is widened or narrowed by 0x4CCC, halved
			// into level space, then squared with a long product shifted back by 16 so the square
			// stays 16.16 and the int multiply cannot overflow.
			outerRadiusSq[i] = (int) ((long) ((MathTables.strengths[i] + 0x4CCC) >> 1) * ((MathTables.strengths[i] + 0x4CCC) >> 1) >> 16);
			innerRadiusSq[i] = (int) ((long) ((MathTables.strengths[i] - 0x4CCC) >> 1) * ((MathTables.strengths[i] - 0x4CCC) >> 1) >> 16);
		}

		try
		{
			// A failed header read is only logged; initLevel below still runs and then depends on
			// levelNames having been filled.
			loadHeader();
		}
		catch (IOException e)
		{
			System.out.println("Failed to load header from level merge");
		}

		initLevel();
	}

	// Open a resource
	public InputStream openResource(String resource)
	{
		InputStream stream = null;

		// getResourceAsStream on the class resolves names without a leading slash relative to the
		// class package, so a slash is added to make every name absolute. An empty name throws
		// here.
		if (resource.charAt(0) == '/')
			stream = this.getClass().getResourceAsStream(resource);
		else
			stream = this.getClass().getResourceAsStream("/" + resource);

		return stream;
	}

	// Open header of level merge to obtain all names of levels
	private void loadHeader()
			throws IOException
	{
		String name = "levels.mrg";
		InputStream in = openResource(name);
		DataInputStream stream = new DataInputStream(in);
		byte[] stringBuf = new byte[40];

		// For every world, read the amount of levels, and then the levels
		// themselves
		int[] totalLevels = new int[3];

		// The header holds three worlds in a row, each as a level count followed by that many
		// entries of an int offset and a name of at most 40 bytes ending in a zero byte.
		for (int i = 0; i < 3; i++)
		{
			totalLevels[i] = stream.readInt();
			levelIds[i] = new int[totalLevels[i]];
			levelNames[i] = new String[totalLevels[i]];

			for (int j = 0; j < totalLevels[i]; j++)
			{
				// Read ID
				int levelId = stream.readInt();
				levelIds[i][j] = levelId;

				// Read name
				for (int k = 0; k < 40; k++)
				{
					stringBuf[k] = stream.readByte();
					// A name that uses all 40 bytes with no zero byte leaves its entry null, and
					// the next read then starts mid-record.
					if (stringBuf[k] == 0)
					{
						levelNames[i][j] = new String(stringBuf, 0, k);
						break;
					}
				}
			}
		}
		stream.close();
	}

	// Get level name, or a placeholder when out of range
	public String getLevelName(int worldIndex, int stageIndex)
	{
		// Only the upper bounds are checked, so negative indices still throw.
		if (worldIndex < levelNames.length && stageIndex < levelNames[worldIndex].length)
			return levelNames[worldIndex][stageIndex];
		else
			return "---";
	}

	// Initialize and select next level
	public void initLevel()
	{
		// Advances to the next stage; stageIndex starts at -1 so the first call loads stage 0.
		selectLevel(worldIndex, stageIndex + 1);
	}

	// Select level
	public int selectLevel(int worldIndex, int stageIndex)
	{
		this.worldIndex = worldIndex;
		this.stageIndex = stageIndex;

		// Wrap stage if needed
		if (this.stageIndex >= levelNames[this.worldIndex].length)
			this.stageIndex = 0;

		// Get level ID and load data
		loadLevelData(this.worldIndex + 1, this.stageIndex + 1);

		// Announce if failed loaded
		if (level == null)
			System.err.println("Fatal: No level loaded.");

		return this.stageIndex;
	}

	// Load level data
	private void loadLevelData(int worldId, int stageId)
	{
		InputStream in = null;
		DataInputStream stream = null;
		int levelsToSkip = 0;

		in = openResource("/levels.mrg");
		stream = new DataInputStream(in);

		try
		{
			// Skip to correct position
			levelsToSkip = levelIds[worldId - 1][stageId - 1];
			// skipBytes may skip fewer bytes than asked, so it repeats until the whole offset is
			// consumed. If it returns 0 at end of stream this loop never ends.
			while (levelsToSkip > 0)
			{
				levelsToSkip -= stream.skipBytes(levelsToSkip);
			}

			//
			// Load level
			//
			if (level == null)
				level = new Level();
			level.load(stream);
			stream.close();
			computeNormals(level);
		}
		catch (IOException e)
		{
			System.out.println("Failed to load level " + worldId + "." + stageId);
			e.printStackTrace();
		}
	}

	public void updateSize(int vp)
	{
		// Remember the start position
		startX = (level.startX) << 1;
		startY = (level.startY) << 1;
	}

	// Get the x of the finish and start lines
	public int getFinishLine()
	{
		return (level.points[level.finishIndex][0] << 1);
	}

	public int getStartLine()
	{
		return (level.points[level.startIndex][0] << 1);
	}

	// Get the start position
	public int getStartX()
	{
		return (level.startX << 1);
	}

	public int getStartY()
	{
		return (level.startY << 1);
	}

	// Get floor at point
	public int getFloorAt(int x)
	{
		return level.getFloorAt(x >> 1);
	}

	// Computes the normal for every point in the level
	public void computeNormals(Level levelToCalc)
	{
		// Base normal off of the provided level
		maxInteriorX = Integer.MIN_VALUE;
		level = levelToCalc;
		int size = level.pointCount;
		// The array is reused between levels and only grows, never shrinks.
		boolean needs_resize = normals == null || normalsCapacity < level.pointCount;

		// Allocate normal space
		if (needs_resize == true)
		{
			normals = null;
			System.gc();
			// Capacity is at least 100, so small levels share one allocation size.
			normalsCapacity = (level.pointCount < 100) ? 100 : level.pointCount;
			normals = new int[normalsCapacity][2];
			if (normalsCapacity > 100)
			{
				System.out.println("Normals was allocated at a size of " + normalsCapacity);
				System.out.println("Level has TOO MANY (>100) points");
			}
		}

		//
		// Compute one-time normals
		//
		segStart = 0;
		segEnd = 0;
		cursorLeft = level.points[segStart][0];
		cursorRight = level.points[segEnd][0];

		for (int i = 0; i < size; i++)
		{
			// Compute normal segment
			int nextIndex = (i + 1) % size;
			int x = level.points[nextIndex][0] - level.points[i][0];
			int y = level.points[nextIndex][1] - level.points[i][1];

			// Largest X of the points between the first and the last one
			if (i != 0 && i != size - 1)
				maxInteriorX = ((maxInteriorX) < (level.points[i][0])) ? (level.points[i][0]) : (maxInteriorX);

			// Normalize segment
			int xx, yy, length;

			// Rotating the segment (x, y) by 90 degrees to (-y, x) gives its normal; for a segment
			// running in +x that points in +y.
			xx = -y;
			yy = x;
			length = MathTables.approxLength(xx, yy);
			// Shifting left 32 before dividing, then right 16, gives a unit normal in 16.16; for
			// example xx = 3, yy = 4 with length 5 gives about 0.6 and 0.8. A zero-length segment
			// divides by zero here.
			normals[i][0] = (int) ((((long) (xx)) << 32) / length >> 16);
			normals[i][1] = (int) ((((long) (yy)) << 32) / length >> 16);

			// Remember the first points past the start and past the finish
			if (level.startIndex == 0 && level.points[i][0] > level.startX)
				level.startIndex = i + 1;
			if (level.finishIndex == 0 && level.points[i][0] > level.finishX)
				level.finishIndex = i;
		}

		// The cursor state is reset so the next updateCursor starts again from point 0.
		segStart = 0;
		segEnd = 0;
		cursorLeft = 0;
		cursorRight = 0;
	}

	// Adjust a point of the level
	public void adjustPoint(int point, int offset)
	{
		level.adjustPoint(point, offset);
	}

	// Draw to arbitrary position
	public void renderAt(Sprites renderer, int offsetX, int offsetY)
	{
		if (renderer == null)
			return;

		renderer.setColor(0x00, 0xAA, 0x00);
		level.render(renderer, offsetX >> 1, offsetY >> 1);
	}

	// Draw to the main canvas
	public void render(Sprites renderer)
	{
		renderer.setColor(0x00, 0xFF, 0x00);
		level.render(renderer);
	}

	// Update the leftX value and the rightX value
	public void updateCursor(int left, int right, int y)
	{
		// Update the level's own cursor with a narrowed range
		level.updateCursor(left + 0x18000 >> 1, right - 0x18000 >> 1, y >> 1);

		int rightX = right >> 1;
		int leftX = left >> 1;

		// The cursor has to start at the segment index
		segEnd = (segEnd < level.pointCount - 1) ? segEnd : level.pointCount - 1;
		segStart = (segStart < 0) ? 0 : segStart;

		// Check right
		if (rightX > cursorRight)
		{
			// Walks segEnd right until it passes the right edge or reaches the last point.
			while (segEnd < level.pointCount - 1 && rightX > level.points[++segEnd][0])
				;
		}

		// Check left
		else if (leftX < cursorLeft)
		{
			// Walks segStart left until its point is at or left of the left edge.
			while (segStart > 0 && leftX < level.points[--segStart][0])
				;
		}

		else
		{
			// Check left
			for (; segStart < level.pointCount - 1 && leftX > level.points[++segStart][0];)
				;
			segStart = (segStart > 0) ? segStart - 1 : segStart;

			// Check right
			for (; segEnd > 0 && rightX < level.points[--segEnd][0];)
				;
			segEnd = (segEnd + 1 < level.pointCount - 1) ? segEnd + 1 : level.pointCount - 1;
		}

		// Remember to initialize cursors
		cursorLeft = level.points[segStart][0];
		cursorRight = level.points[segEnd][0];
	}

	// Resolve collision for the given position
	public int resolveCollision(Mover mover, int sIndex)
	{
		// Only segments between segStart and segEnd are tested, so updateCursor must run first.
		boolean collided = false;
		int hitCount = 0;
		int s, newNx = 0, newNy = 0;
		int val = 0;
		int tx, ty, tt, tb, xx, yy, dx, dy, px, py, ox, oy, proj, lengthSq;
		long distSq;

		// Scale position to level space
		xx = mover.x >> 1;
		yy = mover.y >> 1;

		// In perspective the test is shifted down by 1.0 in 16.16.
		if (perspective)
			yy -= 0x10000;

		newNx = 0;
		newNy = 0;

		//
		// Using the scaled position, check against each segment between the points
		// of the level
		//

		for (s = segStart; s < segEnd; s++)
		{
			// Segment end points
			tx = level.points[s][0];
			ty = level.points[s][1];
			tt = level.points[s + 1][0];
			tb = level.points[s + 1][1];
			int top = ty < tb ? tb : ty;

			// Cheap x-range reject; it compares x against a squared radius, used as a distance.
			if ((xx - outerRadiusSq[sIndex] <= tt) && (xx + outerRadiusSq[sIndex] >= tx))
			{
				// ALGORITHM:
				// 1. Get point on segment that is closest to the circle
				// 2. See if point is inside the circle
				// 3. If it's inside, do collision, otherwise don't

				// Find the point
				dx = tx - tt;
				dy = ty - tb;
				lengthSq = (int) (((long) dx) * dx >> 16) + (int) (((long) dy) * dy >> 16);
				// proj is the position along the segment from tx to tt as a 16.16 fraction after
				// the divide below, with 0 at tx and 1.0 at tt.
				proj = (int) (((long) (xx - tx)) * (-dx) >> 16) + (int) (((long) (yy - ty)) * (-dy) >> 16);

				// Prevent zero divides
				if ((lengthSq >= 0 ? lengthSq : -lengthSq) >= 3)
					proj = (int) ((((long) (proj)) << 32) / lengthSq >> 16);
				else
				{
					proj = (proj > 0 ? 1 : -1) * (lengthSq > 0 ? 1 : -1);
					proj *= 0x7FFFFFFF;
				}

				// Snap to segment
				if (proj < 0)
					proj = 0;
				if (proj > 1 << 16)
					proj = 1 << 16;

				// Compute position
				px = tx + (int) (((long) proj) * (-dx) >> 16); // Final X coordinate of point on segment
				py = ty + (int) (((long) proj) * (-dy) >> 16); // Final Y coordinate of point on segment

				//
				// Step 2: now we need to find the difference between the circle center and
				// the projected segment point
				//
				ox = xx - px;
				oy = yy - py;

				distSq = (((long) ox) * ox >> 16) + (((long) oy) * oy >> 16);

				// 0 = inside the inner radius, 1 = between the radii, 2 = outside
				if (distSq < outerRadiusSq[sIndex])
				{
					val = 1;
					if (distSq < innerRadiusSq[sIndex])
						val = 0;
				}
				else
					val = 2;

				// Inside the inner radius against the normal is a full hit; between the
				// radii the normals of all such segments are summed up
				if (val == 0 && (((int) (((long) (normals[s][0])) * mover.vx >> 16)) +
						((int) (((long) (normals[s][1])) * mover.vy >> 16)) < 0))
				{
					resultX = normals[s][0];
					resultY = normals[s][1];
					return COLLISION_FULL;
				}
				else if (val == 1 && (((int) (((long) (normals[s][0])) * mover.vx >> 16)) +
						((int) (((long) (normals[s][1])) * mover.vy >> 16)) < 0))
				{
					hitCount++;
					collided = true;
					if (hitCount == 1)
					{
						newNx = normals[s][0];
						newNy = normals[s][1];
					}
					else
					{
						newNx += normals[s][0];
						newNy += normals[s][1];
					}
				}
			}
		}

		if (collided)
		{
			// The summed normals are kept only if they still oppose the mover's normal; otherwise
			// the result is reported as no collision.
			if ((((int) (((long) (newNx)) * mover.vx >> 16)) +
					((int) (((long) (newNy)) * mover.vy >> 16)) < 0))
			{
				resultX = newNx;
				resultY = newNy;
			}
			else
				return COLLISION_NONE;
			return COLLISION_PARTIAL;
		}

		// No collision occurred
		return COLLISION_NONE;
	}
}
