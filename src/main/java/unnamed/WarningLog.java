/*
 * Prints a warning message whenever the given condition is false; check does the same.
 */
package unnamed;

public final class WarningLog
{
	public static void warnIf(boolean condition, String message)
	{
		if(!condition)
		{
			System.out.println("警告：" + message);
		}
	}

	public static void check(boolean condition, String message)
	{
		warnIf(condition, message);
	}
}
