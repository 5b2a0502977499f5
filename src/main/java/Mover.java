// One state of a point of the bike, all 16.16 fixed point; MathTables' links reuse it
public class Mover
{
	public int x, y; // Position
	public int vx, vy; // Velocity
	public int fx, fy; // Force
	/**
	 * Spin counterparts of the force, velocity and position above.
	 */
	public int force; // Spin force
	public int speed; // Spin
	public int offset; // Spin angle

	// Zero every value
	public void reset()
	{
		x = y = vx = vy = fx = fy = force = speed = offset = 0;
	}
}
