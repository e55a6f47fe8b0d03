package com.ibm.iDoctor.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Stand-in for the iDoctor log library, which this project does not have: a log file under the
 * user's home that receives System.out and System.err while they still reach the console.
 */
public class Log {
    // -----------------
    // Local parameters
    // -----------------
    private static PrintStream out  = System.out;
    private static PrintStream err  = System.err;
    private static PrintStream file = null;

    public static Log on( String vendor, String product, String fileName, boolean append,
                          String title, boolean captureOut, boolean captureErr )
        throws FileNotFoundException {
        File folder = new File( new File( System.getProperty("user.home"), vendor ), product );
        folder.mkdirs();
        file = new PrintStream( new FileOutputStream( new File(folder, fileName), append ), true );
        file.println( title + " - " + new Date() );
        if( captureOut ) {
            System.setOut( tee(out) );
        }
        if( captureErr ) {
            System.setErr( tee(err) );
        }
        return new Log();
    }
    public void println() {
        file.println();
    }
    public static void restore() {
        System.setOut( out );
        System.setErr( err );
        file.close();
    }
    private static PrintStream tee(PrintStream console) {
        return new PrintStream( new OutputStream() {
            public void write(int b) {
                console.write(b);
                file.write(b);
            }
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                file.write(b, off, len);
            }
        }, true );
    }
}
