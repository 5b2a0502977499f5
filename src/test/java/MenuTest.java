import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest
{
	// World and Track pick world 2's second track through their child menus, League changes the tuning,
	// and the back key leads to the main menu
	@Test
	public void picksWorldTrackAndLeague() throws Exception
	{
		Micro micro = Game.start();
		MenuGroup main = micro.menu;

		// Down, Fire opens World's child menu.
		Game.keys(micro, new int[] { Game.DOWN, Game.FIRE });
		assertNotSame(main, micro.menu);
		Game.keys(micro, new int[] { Game.BACK });
		assertSame(main, micro.menu);
		// Fire opens it again; Down, Fire picks the second world and returns to the main menu.
		Game.keys(micro, new int[] { Game.FIRE, Game.DOWN, Game.FIRE });
		assertSame(main, micro.menu);
		// Down to Track, then its second track.
		Game.keys(micro, new int[] { Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE });
		assertSame(main, micro.menu);

		// League: right takes the next tuning, left the one before
		Game.keys(micro, new int[] { Game.DOWN, Game.RIGHT });
		assertEquals(2, MathTables.league);
		assertEquals(78643200, MathTables.maxSpeed);
		Game.keys(micro, new int[] { Game.LEFT, Game.LEFT });
		assertEquals(0, MathTables.league);

		// Three Ups lead from League back to Play.
		Game.keys(micro, new int[] { Game.UP, Game.UP, Game.UP, Game.FIRE });
		assertNull(micro.menu);
		// Indices are zero based, so the second world and track are 1.
		assertEquals(1, micro.levelManager.worldIndex);
		assertEquals(1, micro.levelManager.stageIndex);
		assertEquals("Gap", micro.levelManager.getLevelName(1, 1));

		Game.keys(micro, new int[] { Game.BACK });
		assertSame(main, micro.menu);
	}
}
