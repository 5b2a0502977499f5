// One point of the bike with its six state slots
public class Wheel
{
	/**
	 * All six slots are made here, so none is null; reset zeroes them in place.
	 */
	public Mover[] movers = new Mover[6];
	public int strength; // Collision radius
	public int kind; // Index into MathTables.strengths
	public int mass; // Inverse mass times scale
	public int factor; // Spin force factor

	// Constructor
	public Wheel()
	{
		for (int i = 0; i < movers.length; i++)
			movers[i] = new Mover();
	}

	// Reset every slot
	public void reset()
	{
		for (int i = 0; i < movers.length; i++)
			movers[i].reset();
	}
}
