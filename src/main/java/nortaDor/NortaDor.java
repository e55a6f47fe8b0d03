/*
 * Command-line tool that logs into a host over SSH with a user and password and swaps an
 * authorized public key there by running nortador -r and then nortador -a. main checks for four
 * arguments, quotes the key for the remote shell, connects, runs the removal and, only if it
 * succeeds, the addition, then closes the connection. Each outcome ends through exit with its own
 * return code: 1 for bad arguments, 2 for an unknown host, 3 for a failed login, 5 for removal, 6
 * for addition and 0 for success.
 */
package nortaDor;

import arch.Bytes;

import com.ibm.iDoctor.util.log.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

import ssh.CommandExecution;
import ssh.Connection;

public class NortaDor {
    // -----------------
    // Local parameters
    // -----------------
    private static Log    log = null;
    private static String version = "V01.03.00";
    /**
     * Packs the version into a number by prefixing 9 to its three two-digit parts: V01.03.00 gives
     * "9"+"01"+"03"+"00", that is 9010300, which the version argument returns as its exit code.
     */
    private static int    intVersion = Integer.valueOf("9" + version.substring(1, 3) +
                                                             version.substring(4, 6) +
                                                             version.substring(7));
    // -------------
    // Main program
    // -------------

    public static void main(String args[]) {
        Connection   conn;
        CommandExecution cmd;

        try {
            // If the log file cannot be opened, log stays null, and exit then skips its log
            // output.
            log = Log.on( "IBM",
                          "iDoctor",
                          "NortaDor.log",
                          false,
                          "Make Authorization Keys",
                          true,
                          true );
        } catch( FileNotFoundException e ) {
            System.err.println( "Error: Unable to set up logging" );
            e.printStackTrace();
        }

        System.out.println( "Make Authorized Keys - " + version );

        if( args.length == 1 && args[0].equalsIgnoreCase("version") ) {
            exit(intVersion);
        }

        if( args.length != 4 ) {
            System.err.println( "Incorrect number of parameters."
                              + "  Need four parameters:  "
                              + "hostname, user, password, publickey" );
            System.err.println( "NortaDor parameters provided:" );
            for( int i = 0; i < args.length; i++ ) {
                System.err.println( "\tParm: " + args[i] );
            }
            exit(1);
        }

        String hostname    = args[0];
        String user        = args[1];
        String password    = args[2];
        // Escaping the key and wrapping it in double quotes passes it as one argument to the
        // remote command, keeping its spaces and stopping the shell from expanding $, backquotes
        // or quotes in it.
        String publickey   = '"' + escapeForDoubleQuotes(args[3]) +  '"';    // add ""
                System.err.println( "NortaDor parameters:" );
                System.err.println( "\tHostName:\t\t" + hostname );
                System.err.println( "\tHostName:\t\t" + Bytes.toHexString(hostname.getBytes()) );
                System.err.println( "\tUser:\t\t\t" + user );
                System.err.println( "\tUser:\t\t\t" + Bytes.toHexString(user.getBytes()) );
                System.err.println( "\tPublic Key:\t" + publickey );
        //get last parm
        String keyuser    = '"' + publickey.substring(publickey.lastIndexOf(' ')+1);    // add ""
        
        // keyuser is the key's last space-separated word, requoted; because publickey ends with a
        // quote, the key "ssh-rsa AAAA user@host" gives "user@host" with both quotes, and that is
        // what the -r command receives.
        String rmvCmd      = "nortador -r " + keyuser;
        String addCmd      = "nortador -a " + publickey;
        // connect
        try {
            conn = new Connection(hostname, user, password);
        } catch( UnknownHostException e ) {
            e.printStackTrace();
            System.err.println( "Could not connect to the System manager." );
            exit(2);
            // As far as the compiler knows, exit is an ordinary method, so this return is needed
            // for conn to be definitely assigned after the try.
            return;
        } catch( IOException e )  {
            System.err.println(e);
            e.printStackTrace();
            System.err.println( "Authentication with the System manager failed." );
            exit(3);
            return;
        }

        // Remove
        try {
            cmd = conn.execCommand(rmvCmd);
            // A nonzero remote status stops the run before the add step, after the command and its
            // output are printed.
            if( cmd.getExitStatus() != 0 ) {
                System.err.println( "Error issuing the nortador -r command to the System manager." );
                System.err.println( "Cmd: " + rmvCmd );
                System.err.println( "ExitStatus: " + cmd.getExitStatus() );
                System.err.println( "StdOut: " + cmd.getStdout() );
                System.err.println( "StdErr: " + cmd.getStderr() );
                try {
                    // A failure to close is ignored because the run ends with exit code 5 either
                    // way.
                    conn.close();
                } catch( IOException e ) {
                    // don't really care
                }
                exit(5);
            }
        } catch( IOException e ) {
            System.err.println( "Error issuing the nortador -r command to the System manager." );
            e.printStackTrace();
            try {
                conn.close();
            } catch( IOException ee ) {
                // don't really care
            }
            exit(5);
        }

        // Add
        try {
            cmd = conn.execCommand(addCmd);
            if( cmd.getExitStatus() != 0 ) {
                System.err.println( "Error issuing the nortador -a command to the System manager." );
                try {
                    conn.close();
                } catch( IOException e ) {
                    // don't really care
                }
                exit(6);
            }
        } catch( IOException e ) {
            System.err.println( "Error issuing the nortador -a command to the System manager." );
            e.printStackTrace();
            try {
                conn.close();
            } catch( IOException ee ) {
                // don't really care
            }
            exit(6);
        }

        // disconnect
        try {
            conn.close();
        } catch( IOException e ) {
            // don't really care
        }
        
        System.out.println( "NortaDor Completed Successfully" );

        exit(0);
    }
    private static String escapeForDoubleQuotes(String s) {
        // Puts a backslash before each character that stays special inside shell double quotes, so
        // a$b becomes a\$b.
        StringBuilder sb = new StringBuilder(s.length());
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt(i);
            if( c == '\\' || c == '"' || c == '$' || c == '`' ) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    private static void exit(int rc) {
        // Log output and Log.restore happen only when logging was set up; the return code reaches
        // System.exit in every case.
        if( log != null ) {
            log.println();
            System.out.println( "NortaDor exiting with return code: " + rc );
            Log.restore();
        }
        System.exit(rc);
    }
}
