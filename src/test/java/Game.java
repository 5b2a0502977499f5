import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator without a window and presses its keys
public class Game
{
	// Key codes of MicroEmulator's default phone
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

	// Start the MIDlet as the emulator does and wait for its main menu
	static Micro start() throws InterruptedException
	{
		// Without the system class loader, the casts to Micro would meet a class the emulator
		// loaded separately.
		Headless.main(new String[] { "--usesystemclassloader", "Micro" });
		// The menu is set only once startApp has built the game.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof Micro) || ((Micro) MIDletBridge.getCurrentMIDlet()).menu == null)
			Thread.sleep(50);
		return (Micro) MIDletBridge.getCurrentMIDlet();
	}

	// Press and release each key in turn
	static void keys(Micro micro, int[] codes)
	{
		for (int i = 0; i < codes.length; i++)
		{
			// Calls the canvas handlers directly, on the test thread.
			micro.sprites.keyPressed(codes[i]);
			micro.sprites.keyReleased(codes[i]);
		}
	}

	// Wait up to a minute of play for the ride to stop, and return why
	static int waitForOutcome(Micro micro) throws InterruptedException
	{
		// 1200 waits of 50 ms make a minute; 0 means the ride did not stop in that time.
		for (int i = 0; i < 1200; i++)
		{
			// Reads outcome under the lock the loop holds while stepping.
			synchronized (micro)
			{
				if (micro.outcome != 0)
					return micro.outcome;
			}
			Thread.sleep(50);
		}
		return 0;
	}
}
