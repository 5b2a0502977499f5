import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
	// Each toggle in Options flips its switch; the two flag toggles keep each other's bit
	@Test
	public void togglesFlipTheirSwitches() throws Exception
	{
		Micro micro = Game.start();
		MenuGroup main = micro.menu;

		// A toggle made without options keeps its Off, and a press turns it On
		MenuItem sound = new MenuItem("Sound", 1, micro, null, true, micro, null, false);
		assertEquals(1, sound.getSelected());
		sound.handleKey(1);
		assertEquals(0, sound.getSelected());

		// Four Downs reach Options.
		Game.keys(micro, new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE });
		assertNotSame(main, micro.menu);

		// Perspective starts On, so one press turns it off.
		Game.keys(micro, new int[] { Game.FIRE });
		assertFalse(LevelManager.perspective);
		// Flags start at 0: Bare bike sets 0x1, Bold rider adds 0x2, and Bare bike again clears
		// only 0x1.
		Game.keys(micro, new int[] { Game.DOWN, Game.DOWN, Game.FIRE });
		assertEquals(0x1, micro.mathTables.getFlags());
		Game.keys(micro, new int[] { Game.DOWN, Game.FIRE });
		assertEquals(0x3, micro.mathTables.getFlags());
		Game.keys(micro, new int[] { Game.UP, Game.FIRE });
		assertEquals(0x2, micro.mathTables.getFlags());
		// Two Downs from Bare bike reach Tyres.
		Game.keys(micro, new int[] { Game.DOWN, Game.DOWN, Game.FIRE });
		assertTrue(Micro.showTyres);

		// Look ahead off: the camera stays on the bike while it speeds up
		Game.keys(micro, new int[] { Game.UP, Game.UP, Game.UP, Game.FIRE, Game.BACK });
		assertSame(main, micro.menu);
		Game.keys(micro, new int[] { Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE });
		micro.sprites.keyPressed(Game.UP);
		micro.sprites.keyPressed(Game.RIGHT);
		// A second of riding first, so the bike has speed.
		Thread.sleep(1000);
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(50);
			synchronized (micro)
			{
				// << 2 >> 16 takes the anchor from bike space to world pixels, as Level's << 3
				// does from level space.
				assertEquals(micro.mathTables.anchors[0].x << 2 >> 16, micro.sprites.cameraX);
			}
		}
	}
}
