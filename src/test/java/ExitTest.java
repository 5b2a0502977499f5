import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	// Exit, the last entry, ends the MIDlet and the emulator shows its launcher
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Micro micro = Game.start();
		// Up from Play wraps to Exit.
		Game.keys(micro, new int[] { Game.UP, Game.FIRE });
		// Waits up to five seconds for the MIDlet to go.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == micro; i++)
			Thread.sleep(50);
		assertNotSame(micro, MIDletBridge.getCurrentMIDlet());
	}
}
