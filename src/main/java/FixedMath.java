/**
 * 16.16 fixed-point arithmetic in ints, where 1.0 is 65536. Products and quotients widen to long
 * to keep the extra bits, and lengthFixed and splineInterpolate build on sqrtFixed, mulFixed and
 * divFixed.
 */
public class FixedMath {

	private static final int[] smoothCoefficients =
			{ 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0 };
	private static final int[] smoothOffsets =
			{ 0, 45426, 90852, 136278, 181704, 227130, 272557,
					317983, 363409, 408835, 454261, 499687, 545113, 590539,
					635965, 681391, 626817, 772244 };

	public static final int integerPart( int f )
	{
		return ( ( f ) >> 16 );
	}

	public static final int toFixed( int i )
	{
		return ( ( i ) << 16 );
	}

	public static final int fractionPart( int f )
	{
		return ( ( f ) & 0xFFFF );
	}

	public static final int mulFixed( int a, int b )
	{
		// Example: 1.5 (98304) times 2.0 (131072) shifts down to 196608, which is 3.0.
		return (int) ( ( (long) a * b ) >> 16 );
	}

	public static final int divFixed( int n, int d )
	{
		// Example: 3.0 over 2.0 yields 98304, or 1.5; a zero d throws ArithmeticException.
		return (int) ( ( (long) n << 32 ) / d >> 16 );
	}

	public static final int sqrtFixed( long x )
	{
		// Initial estimate
		long xn = ( x + 65536 ) >> 1;

		// Newton iteration
		for ( int i = 0; i < 8; i++ )
		{
			// Newton step on the 16.16 root: for x of 4.0 the estimate goes 2.5, about 2.05, then
			// on toward 131072 (2.0).
			xn = ( xn + ( ( x << 16 ) / xn ) ) >> 1;
		}

		return (int) xn;
	}

	public static final int lengthFixed( int x, int y )
	{
		return sqrtFixed( ( (long) x * x + (long) y * y ) >> 16 );
	}

	public static final int splineInterpolate( int[] times, int[] values, int[] slopes, int n, int t )
	{
		int k0, k1;

		// Find starting key.
		k0 = 0;
		k1 = n - 1;
		// When times ascends and t lies inside it, the binary search ends with times[k0] <= t <
		// times[k1].
		while ( k1 - k0 > 1 )
		{
			int km = ( k1 + k0 ) >> 1;
			if ( times[km] > t )
			{
				k1 = km;
			} else
			{
				k0 = km;
			}
		}

		// Calculate interpolation parameters.
		int den = ( times[k1] - times[k0] );
		int t0 = divFixed( times[k1] - t, den );
		int t1 = divFixed( t - times[k0], den );

		// Return interpolated value.
		return ( mulFixed( t0, values[k0] ) + mulFixed( t1, values[k1] ) +
				mulFixed( mulFixed( mulFixed( mulFixed( t0, t0 ) - 0x10000, times[k1] - t ), slopes[k0] ) +
						mulFixed( mulFixed( mulFixed( t1, t1 ) - 0x10000, t - times[k0] ), slopes[k1] ),
						mulFixed( den, 10923 ) ) );
	}

}
