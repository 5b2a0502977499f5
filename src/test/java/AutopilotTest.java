import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutopilotTest
{
	// Autopilot rides the first track to the finish with no key pressed; Play then takes the keys again
	@Test
	public void autopilotRidesAndPlayDrivesAgain() throws Exception
	{
		Micro micro = Game.start();
		// Up from Play wraps to Exit; a second Up reaches Autopilot.
		Game.keys(micro, new int[] { Game.UP, Game.UP, Game.FIRE });
		assertTrue(micro.mathTables.frozen);
		assertEquals(MathTables.RESULT_FINISHED, Game.waitForOutcome(micro));

		// Autopilot is still chosen; two Downs wrap through Exit to Play.
		Game.keys(micro, new int[] { Game.BACK, Game.DOWN, Game.DOWN, Game.FIRE });
		assertFalse(micro.mathTables.frozen);
		micro.sprites.keyPressed(Game.UP);
		assertEquals(1, MathTables.inputLevel);
	}
}
