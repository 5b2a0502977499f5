import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest
{
	// levels.mrg holds 3 worlds of 2 named tracks, each with its start above the ground, a start line,
	// and a finish with track past it
	@Test
	public void everyTrackLoadsRideable()
	{
		LevelManager manager = new LevelManager();

		for (int w = 0; w < 3; w++)
		{
			assertEquals(2, manager.levelNames[w].length);
			for (int t = 0; t < 2; t++)
			{
				assertTrue(manager.getLevelName(w, t).length() > 0);
				manager.selectLevel(w, t);
				Level level = manager.level;
				// Bike space is twice level space, hence startX << 1. The start must lie 2 to 3
				// units above the floor.
				int above = level.startY - manager.getFloorAt(level.startX << 1);
				assertTrue(above >= 0x20000 && above < 0x30000);
				assertTrue(level.startIndex > 0 && level.finishIndex > level.startIndex);
				// At least one point follows the finish's, so its segment has an end.
				assertTrue(level.finishIndex < level.pointCount - 1);
			}
		}
	}

	// The next track after the last of a world is its first
	@Test
	public void nextTrackWrapsInItsWorld()
	{
		LevelManager manager = new LevelManager();
		manager.selectLevel(2, 1);
		manager.initLevel();
		assertEquals(2, manager.worldIndex);
		assertEquals(0, manager.stageIndex);
	}

	// The floor between two points lies on the line between them, wherever the search starts
	@Test
	public void floorIsInterpolatedBetweenPoints()
	{
		LevelManager manager = new LevelManager();
		manager.selectLevel(1, 1);
		int[][] p = manager.level.points;

		for (int i = manager.level.pointCount - 2; i >= 0; i -= 3)
		{
			// The sum of two level x values is their midpoint in bike space; the delta of 2 allows
			// for rounding.
			int floor = manager.getFloorAt(p[i][0] + p[i + 1][0]);
			assertEquals((p[i][1] + p[i + 1][1]) / 2, floor, 2);
		}
	}

	// A window whose left edge lies past the last point does not walk the cursor off the track
	@Test
	public void cursorStopsAtTheLastPoint()
	{
		LevelManager manager = new LevelManager();
		int last = manager.level.points[manager.level.pointCount - 1][0] << 1;
		// A left edge past the last point must not throw, because the search stops at pointCount -
		// 2.
		manager.updateCursor(0, last, 0);
		manager.updateCursor(last + 0x40000, last, 0);
	}

	// Sine, cosine and angle in every quadrant, 16.16 radians
	@Test
	public void fixedMathInEveryQuadrant()
	{
		// 5 * PI checks the reduction: it folds to pi.
		int[] angles = { 0, FixedMath.HALF_PI, FixedMath.PI, -FixedMath.HALF_PI, 82354, -3 * FixedMath.PI / 4, 5 * FixedMath.PI };
		int[] sines = { 0, 65536, 0, -65536, 62328, -46341, 0 };
		int[] cosines = { 65536, 0, -65536, 0, 20252, -46341, -65536 };

		for (int i = 0; i < angles.length; i++)
		{
			assertEquals(sines[i], FixedMath.sin(angles[i]), 8);
			assertEquals(cosines[i], FixedMath.cos(angles[i]), 8);
		}

		for (int i = 0; i < angles.length - 1; i++)
		{
			// Scaled by 3 so the vector is not unit length; the angle does not depend on length.
			int a = FixedMath.angle(cosines[i] * 3, sines[i] * 3);
			// At pi the result may come out as pi or -pi, so only its size is checked.
			if (i != 2)
				assertEquals(angles[i], a, 8);
			else
				assertEquals(FixedMath.PI, Math.abs(a), 8);
		}
	}
}
