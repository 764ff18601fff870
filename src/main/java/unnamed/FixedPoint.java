/*
 * Mutable 24.8 fixed-point number in which raw holds the value times 256. The integer constructor
 * and setInt shift left by 8, and toInt shifts right by 8. Instance methods change raw in place,
 * while the static helpers work on plain ints.
 */
package unnamed;

public final class FixedPoint

{

    public int raw;

    static

    {

	// Unused quarter-wave sine table (degrees 0..90, scaled by 256)
	short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104,
		108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181,
		184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233,
		235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255,
		255, 255, 256};

    }



    public FixedPoint()

    {

	raw = 0;

    }



    public FixedPoint(int i)

    {

	raw = i << 8;

    }



    public FixedPoint(FixedPoint other)

    {

	raw = other.raw;

    }



    public int toInt()

    {

	// The arithmetic shift floors, so a raw of -1 gives -1, not 0.
	return raw >> 8;

    }



    public int get()

    {

	return toInt();

    }



    public void add(FixedPoint other)

    {

	raw += other.raw;

    }



    public void addInt(int i)

    {

	// This adds raw units, not whole numbers, so addInt(256) adds 1.0.
	raw += i;

    }



    public void subtract(FixedPoint other)

    {

	raw -= other.raw;

    }



    public void subtractInt(int i)

    {

	raw -= i;

    }



    public void multiplyBy(int i)

    {

	raw *= i;

    }



    public void scaleBy(int i)

    {

	// i is itself fixed-point, so scaleBy(128) halves the value: raw 512 becomes 256. raw * i must
	// fit in an int.
	raw = (raw * i) >> 8;

    }



    public String toString()

    {

	// The fraction maps 0..255 onto 0..999 with no zero padding, so raw 384 gives 1.501 and raw
	// 257 gives 1.3.
	return String.valueOf(raw >> 8) + "." + String.valueOf((raw & 0xff) * 999 / 255);

    }



    public void negate()

    {

	raw = -raw;

    }



    public void divideBy(int i)

    {

	raw <<= 8;

	raw /= i;

    }



    public static int shiftBits(int i, int j)

    {

	return 16;

    }



    public static int fromThousandths(int i)

    {

	// Converts thousandths to raw units, so 500 gives 128, which is 0.5.
	return (i << 8) / 1000;

    }



    // Octagonal approximation of sqrt(i*i + j*j)
    public static int approxMagnitude(int i, int j)

    {

	int absI = Math.abs(i);

	int absJ = Math.abs(j);

	int min = Math.min(absI, absJ);

	// This works out to max + min/4 + min/16. For 30 and 40 it gives 70 - 15 - 7 + 1 = 49, against
	// a true 50.
	int result = (absI + absJ) - (min >> 1);

	result -= min >> 2;

	return result + (min >> 4);

    }



    public void setInt(int i)

    {

	raw = i << 8;

    }



    public void copyFrom(FixedPoint other)

    {

	raw = other.raw;

    }



    public void setRaw(int i)

    {

	raw = i;

    }

}
