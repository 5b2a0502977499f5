// 16.16 fixed-point trigonometry with angles in 16.16 radians, by CORDIC
public class FixedMath
{
	public static final int PI = 205887;
	public static final int HALF_PI = 102944;

	// atan(2^-i) for every step
	private static final int[] ATAN = { 51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2 };

	// Inverse of the gain of all steps
	private static final int GAIN = 39797;

	public static int sin(int a)
	{
		return rotate(a, true);
	}

	public static int cos(int a)
	{
		return rotate(a, false);
	}

	// Rotate (1, 0) by the angle and return its y or its x
	private static int rotate(int a, boolean wantSin)
	{
		// Bring the angle to -pi..pi, then to -pi/2..pi/2 with a flip
		a %= PI << 1;
		// % keeps the sign of a, so the remainder lies in -2pi..2pi and is folded in from either
		// side.
		if (a > PI)
			a -= PI << 1;
		if (a < -PI)
			a += PI << 1;

		int sign = 1;
		// Turning by pi negates both sine and cosine, so a single sign flip serves both results.
		if (a > HALF_PI)
		{
			a -= PI;
			sign = -1;
		}
		else if (a < -HALF_PI)
		{
			a += PI;
			sign = -1;
		}

		// Starting at the inverse gain makes the rotated vector unit length with no multiply at
		// the end.
		int x = GAIN, y = 0;
		for (int i = 0; i < ATAN.length; i++)
		{
			int nx;
			if (a >= 0)
			{
				nx = x - (y >> i);
				y += x >> i;
				a -= ATAN[i];
			}
			else
			{
				nx = x + (y >> i);
				y -= x >> i;
				a += ATAN[i];
			}
			x = nx;
		}

		return sign * (wantSin ? y : x);
	}

	// Direction of the vector (x, y), -pi..pi
	public static int angle(int x, int y)
	{
		int a = 0;

		// Turn a vector that points left by pi first
		if (x < 0)
		{
			// Negating the vector adds pi; the sign of y picks pi or -pi so the sum stays in
			// -pi..pi.
			a = (y >= 0) ? PI : -PI;
			x = -x;
			y = -y;
		}

		for (int i = 0; i < ATAN.length; i++)
		{
			int nx;
			if (y > 0)
			{
				nx = x + (y >> i);
				y -= x >> i;
				a += ATAN[i];
			}
			else
			{
				nx = x - (y >> i);
				y += x >> i;
				a -= ATAN[i];
			}
			x = nx;
		}

		return a;
	}
}
