import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RideTest
{
	// Play rides the first track; throttle and lean forward reach the finish; a key takes the next track
	@Test
	public void ridesToTheFinishAndGoesOnToTheNextTrack() throws Exception
	{
		Micro micro = Game.start();
		Game.keys(micro, new int[] { Game.FIRE });
		assertNull(micro.menu);

		micro.sprites.keyPressed(Game.UP);
		micro.sprites.keyPressed(Game.RIGHT);
		assertEquals(MathTables.RESULT_FINISHED, Game.waitForOutcome(micro));

		// Any key after the finish loads the next track, stageIndex 1.
		Game.keys(micro, new int[] { Game.FIRE });
		assertEquals(0, micro.outcome);
		assertEquals(1, micro.levelManager.stageIndex);

		// Track followed: Play from the menu rides that track again
		Game.keys(micro, new int[] { Game.BACK, Game.FIRE });
		assertEquals(1, micro.levelManager.stageIndex);
	}
}
