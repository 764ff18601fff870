/*
 * Keeps only the first exception passed to recordError; the data string is never stored.
 */
package unnamed;

public final class ErrorLog {

    private static Exception firstError;

    public static void recordError(Exception e, String data) {
        if (ErrorLog.firstError == null) {
            ErrorLog.firstError = e;
        }
    }
}
