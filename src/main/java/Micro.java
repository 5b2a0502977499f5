import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the game and the menus and runs the rides
public class Micro extends MIDlet implements MenuListener, Runnable
{
	// Tyre circles instead of spokes
	public static boolean showTyres = false;

	// The left soft key leads back
	public static final int KEY_BACK = -6;

	public Sprites sprites = null;
	public LevelManager levelManager;
	public MathTables mathTables;

	// The open menu, or null during a ride
	public MenuGroup menu = null;
	// The result that stopped the ride, or 0 while it runs
	public int outcome = 0;

	private MenuGroup mainMenu;
	private MenuItem play, world, track, league, exit;
	private MenuItem options, autopilot;
	private MenuGroup optionsMenu;
	// Option toggles, selected 0 is On
	private MenuItem perspective, lookAhead, bareBike, boldRider, tyres;
	private boolean running = true;

	protected void startApp()
	{
		// Coming back from a pause keeps the game
		if (sprites != null)
			return;

		levelManager = new LevelManager();
		mathTables = new MathTables(levelManager);
		mathTables.setMode(1);
		sprites = new Sprites(this);

		// Entries have the main menu as parent, so their child menus lead back to it
		mainMenu = new MenuGroup("Main menu", this, null, null);
		// The add order sets the rows: Play first and Exit last, so Up from Play wraps to Exit.
		play = new MenuItem("Play", 0, this, null, false, this, mainMenu, true);
		world = new MenuItem("World", 0, this, new String[] { "Easy", "Medium", "Hard" }, false, this, mainMenu, false);
		track = new MenuItem("Track", 0, this, levelManager.levelNames[0], false, this, mainMenu, false);
		league = new MenuItem("League", MathTables.league, this, new String[] { "Basic", "Club", "National", "World" }, false, this, mainMenu, false);
		options = new MenuItem("Options", 0, this, null, false, this, mainMenu, true);
		autopilot = new MenuItem("Autopilot", 0, this, null, false, this, mainMenu, true);
		exit = new MenuItem("Exit", 0, this, null, false, this, mainMenu, true);
		mainMenu.addItem(play);
		mainMenu.addItem(world);
		mainMenu.addItem(track);
		mainMenu.addItem(league);
		mainMenu.addItem(options);
		mainMenu.addItem(autopilot);
		mainMenu.addItem(exit);

		// Each toggle starts from its switch
		String[] onOff = new String[] { "On", "Off" };
		perspective = new MenuItem("Perspective", LevelManager.perspective ? 0 : 1, this, onOff, true, this, null, false);
		// Look ahead starts on in MathTables, which has no getter for it
		lookAhead = new MenuItem("Look ahead", 0, this, onOff, true, this, null, false);
		// Bit 0x1 is bare bike and 0x2 bold rider, the same bits onChildSelected sets.
		bareBike = new MenuItem("Bare bike", (mathTables.getFlags() & 0x1) != 0 ? 0 : 1, this, onOff, true, this, null, false);
		boldRider = new MenuItem("Bold rider", (mathTables.getFlags() & 0x2) != 0 ? 0 : 1, this, onOff, true, this, null, false);
		tyres = new MenuItem("Tyres", showTyres ? 0 : 1, this, onOff, true, this, null, false);
		optionsMenu = new MenuGroup("Options", this, mainMenu, new MenuNode[] { perspective, lookAhead, bareBike, boldRider, tyres });
		menu = mainMenu;

		Display.getDisplay(this).setCurrent(sprites);
		// The loop thread starts last, once every field it reads is set.
		new Thread(this).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Only ends the loop; the thread leaves after its current pass and sleep.
		running = false;
	}

	// The game loop
	public void run()
	{
		while (running)
		{
			// The lock keeps key and menu handlers from changing the state mid-step. Repaint and
			// sleep run outside it so they do not hold those handlers up.
			synchronized (this)
			{
				if (menu == null && outcome == 0)
					ride();
			}

			sprites.repaint();
			sprites.serviceRepaints();

			try
			{
				// At most about 50 passes a second.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	// One step of a ride
	private void ride()
	{
		int result = mathTables.advance();
		mathTables.saveState();
		mathTables.restoreState();
		sprites.cameraX = mathTables.getPosX();
		sprites.cameraY = mathTables.getPosY();
		mathTables.draw(sprites);

		// The finish and crashes stop the ride; before the start line it rides on
		if (result == MathTables.RESULT_FINISHED || result == MathTables.RESULT_CRASHED || result == MathTables.RESULT_DONE)
			outcome = result;
	}

	// Start a ride on the loaded track
	private void startRide()
	{
		mathTables.resetState(true);
		outcome = 0;
		menu = null;
	}

	public synchronized void keyPressed(int keyCode)
	{
		if (menu != null)
			menu.handleKey(keyCode);
		else if (keyCode == KEY_BACK)
			onShow(mainMenu, true);
		else if (outcome == MathTables.RESULT_FINISHED)
		{
			// Finished: on to the next track
			levelManager.initLevel();
			track.setSelected(levelManager.stageIndex);
			startRide();
		}
		else if (outcome != 0)
		{
			// Crashed: ride the track again
			mathTables.resetState(false);
			outcome = 0;
		}
		else
			mathTables.updateInputCounts(input(keyCode));
	}

	public synchronized void keyReleased(int keyCode)
	{
		// Only releases during a running ride reach the ride, like the presses.
		if (menu == null && outcome == 0)
			mathTables.releaseInput(input(keyCode));
	}

	// The INPUT_ flag of a key
	private int input(int keyCode)
	{
		switch (sprites.getGameAction(keyCode))
		{
			case Canvas.UP:
				return MathTables.INPUT_ACCEL;
			case Canvas.DOWN:
				return MathTables.INPUT_BRAKE;
			case Canvas.LEFT:
				return MathTables.INPUT_LEFT;
			case Canvas.RIGHT:
				return MathTables.INPUT_RIGHT;
		}
		return 0;
	}

	public synchronized void onChildSelected(MenuNode child)
	{
		if (child == play || child == autopilot)
		{
			// Cleared first so Play after Autopilot drives again; freeze sets it only for
			// autopilot.
			mathTables.frozen = false;
			levelManager.selectLevel(world.getSelected(), track.getSelected());
			// On autopilot the bike rides itself and keys do not drive it
			if (child == autopilot)
				mathTables.freeze();
			startRide();
		}
		else if (child == options)
			onShow(optionsMenu, false);
		else if (child == exit)
		{
			destroyApp(true);
			notifyDestroyed();
		}
		else if (((MenuItem) child).consumeClick())
			onShow(((MenuItem) child).getChildMenu(), false);
		else if (child == world)
			track.setOptions(levelManager.levelNames[world.getSelected()]);
		else if (child == league)
			mathTables.setLeague(league.getSelected());
		else if (child == perspective)
			LevelManager.perspective = perspective.getSelected() == 0;
		else if (child == lookAhead)
			mathTables.setSmoothing(lookAhead.getSelected() == 0);
		else if (child == bareBike)
			mathTables.setFlags(mathTables.getFlags() & ~0x1 | (bareBike.getSelected() == 0 ? 0x1 : 0));
		else if (child == boldRider)
			mathTables.setFlags(mathTables.getFlags() & ~0x2 | (boldRider.getSelected() == 0 ? 0x2 : 0));
		else if (child == tyres)
			showTyres = tyres.getSelected() == 0;
	}

	public synchronized void onShow(MenuGroup menu, boolean wasBack)
	{
		// Only stores the menu; the loop stops stepping and the next repaint paints it.
		this.menu = menu;
	}
}
