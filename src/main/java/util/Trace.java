/*
 * Writes each trace message to standard output as one line, adding no level or timestamp.
 */
package util;

public class Trace {
    // ----------------
    // Public methods
    // ----------------
    public static void logInfo(String message) {
        System.out.println( message );
    }
}
