/*
 * Exercises the connection against a local SSH host: password and key sign-in, commands with
 * separate stdout, stderr and exit status, tracing, and subsystems. Failed sign-ins must throw
 * IOException with a fixed message and must leave the process's open file count unchanged.
 */
package ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the System manager stand-in (stubs/system-manager start). */
public class ConnectionTest {
    public static final String HOST = "localhost", USER = "smuser", PASSWORD = "smpass";

    /** Makes a key pair with ssh-keygen and returns the private key file. */
    public static Path keyPair(Path dir, String name, String passphrase) throws Exception {
        // The -m PEM option asks ssh-keygen for the PEM private key format, and name@test becomes
        // the key comment that tests later pass to nortador -r.
        Path key = dir.resolve(name);
        Process p = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", passphrase,
                "-C", name + "@test", "-f", key.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return key;
    }

    /**
     * Counts this process's open descriptors through the Linux /proc file system, so a socket left
     * open by a failed connect shows up as a difference.
     */
    static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    void passwordSignInRunsCommand() throws Exception {
        Connection conn = new Connection(HOST, USER, PASSWORD);
        CommandExecution cmd = conn.execCommand("echo out; echo err >&2; exit 3");
        assertEquals("out\n", cmd.getStdout());
        assertEquals("err\n", cmd.getStderr());
        assertEquals(3, cmd.getExitStatus());
        conn.close();
        int open = openFiles();
        // The count is taken after the good connection has closed, so any extra descriptor can
        // only come from the failed attempt.
        IOException e = assertThrows(IOException.class, () -> new Connection(HOST, USER, "wrong"));
        assertEquals("Password incorrect for user.", e.getMessage());
        assertEquals(open, openFiles()); // the socket is closed
    }

    @Test
    void keySignIn(@TempDir Path dir) throws Exception {
        Path listed = keyPair(dir, "listed", "secret"), unlisted = keyPair(dir, "unlisted", "");
        String pub = Files.readString(Path.of(listed + ".pub")).trim();
        Connection conn = new Connection(HOST, USER, PASSWORD);
        // The key is added through a password sign-in before key sign-in can work, and it is
        // quoted because the key line contains spaces.
        assertEquals(0, conn.execCommand("nortador -a \"" + pub + "\"").getExitStatus());
        conn.close();

        conn = new Connection(HOST, USER, listed.toString(), "secret");
        CommandExecution cmd = conn.execCommand("id -un");
        assertEquals(USER + "\n", cmd.getStdout());
        // Removes the key again by its comment, so the account's key list ends as it began.
        assertEquals(0, conn.execCommand("nortador -r listed@test").getExitStatus());
        conn.close();

        int open = openFiles();
        IOException e = assertThrows(IOException.class,
                () -> new Connection(HOST, USER, unlisted.toString(), null));
        assertEquals("Public key not accepted.", e.getMessage());
        assertEquals(open, openFiles());
        // A wrong passphrase must fail with some exception, while passing the .pub file must
        // specifically raise AppException.
        assertThrows(Exception.class, () -> new Connection(HOST, USER, listed.toString(), "wrong"));
        assertThrows(util.AppException.class,
                () -> new Connection(HOST, USER, listed + ".pub", null));
    }

    @Test
    void tracing() throws Exception {
        Connection conn = new Connection(HOST, USER, PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The trace is captured by swapping System.out for an auto-flushing buffer, and the
        // finally block restores the console even if the command throws.
        System.setOut(new PrintStream(out, true));
        try {
            conn.setTracing(true);
            conn.execCommand("true");
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("Write Packet\n===================\nSSH_MSG_CHANNEL_REQUEST"));
        assertTrue(out.toString().contains("Read Packet\n===================\nSSH_MSG_CHANNEL_CLOSE"));
        conn.close();
    }

    @Test
    void subsystem() throws Exception {
        Connection conn = new Connection(HOST, USER, PASSWORD);
        Subsystem sftp = conn.startSubsystem("sftp");
        // receive runs on its own thread because it blocks until a reply arrives.
        FutureTask<byte[]> reply = new FutureTask<>(sftp::receive);
        new Thread(reply).start();
        Thread.sleep(500); // a reader waits while the request is sent
        sftp.send(new byte[] {0, 0, 0, 5, 1, 0, 0, 0, 3}); // SSH_FXP_INIT, version 3
        assertEquals(2, reply.get()[4]); // SSH_FXP_VERSION
        sftp.close();
        assertThrows(IOException.class, () -> conn.startSubsystem("nosuch"));
        conn.close();
    }
}
