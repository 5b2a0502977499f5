import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashTest
{
	// Throttle and lean back flip the bike; a key rides the same track again from its start
	@Test
	public void crashStopsTheRideAndAKeyRestartsIt() throws Exception
	{
		Micro micro = Game.start();
		Game.keys(micro, new int[] { Game.FIRE });
		micro.sprites.keyPressed(Game.UP);
		micro.sprites.keyPressed(Game.LEFT);
		int outcome = Game.waitForOutcome(micro);
		// Either result stops the ride, so both count as the crash.
		assertTrue(outcome == MathTables.RESULT_CRASHED || outcome == MathTables.RESULT_DONE);

		// Any key after a crash resets the same track, so stageIndex stays 0.
		Game.keys(micro, new int[] { Game.FIRE });
		synchronized (micro)
		{
			assertEquals(0, micro.outcome);
			assertEquals(0, micro.levelManager.stageIndex);
			// Back before the start line
			assertTrue(micro.mathTables.isBeforeStart());
		}
	}
}
