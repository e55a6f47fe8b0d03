/*
 * Runs the main class as a separate Java process with the temporary directory as its home. It then
 * checks the exit codes, the remote user's authorized_keys file, and the log written under that
 * home.
 */
package nortaDor;

import static org.junit.jupiter.api.Assertions.*;
import static ssh.ConnectionTest.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts NortaDor as a process against the System manager stand-in. */
public class NortaDorTest {
    @TempDir
    Path home;

    /**
     * Starts the current Java runtime on the compiled classes, merges stderr into the out file,
     * and blocks until the process exits, returning its exit status.
     */
    private int run(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-Duser.home=" + home, "-cp", "target/classes", "nortaDor.NortaDor");
        pb.command().addAll(java.util.List.of(args));
        return pb.redirectOutput(home.resolve("out").toFile()).redirectErrorStream(true).start().waitFor();
    }

    private String pub(String name) throws Exception {
        return Files.readString(Path.of(keyPair(home, name, "") + ".pub")).trim();
    }

    @Test
    void replacesKey() throws Exception {
        // The third key is given the first key's comment, so the test expects it to replace that
        // key while the unrelated key stays.
        String other = pub("other"), first = pub("me"), second = pub("me2").replace("me2@test", "me@test");
        assertEquals(0, run(HOST, USER, PASSWORD, other));
        assertEquals(0, run(HOST, USER, PASSWORD, first));
        assertEquals(0, run(HOST, USER, PASSWORD, second));
        String keys = Files.readString(Path.of("/home", USER, ".ssh/authorized_keys"));
        assertTrue(keys.contains(other) && keys.contains(second) && !keys.contains(first), keys);
        String log = Files.readString(Files.walk(home).filter(p -> p.endsWith("NortaDor.log")).findFirst().get());
        assertTrue(log.strip().endsWith("NortaDor exiting with return code: 0"), log);
    }

    @Test
    void returnCodes() throws Exception {
        // A process exit status keeps only its low eight bits, so the expected value is masked
        // with 255.
        assertEquals(9010300 & 255, run("version"));
        assertEquals(1, run("a", "b"));
        assertEquals(3, run(HOST, USER, "wrong", "ssh-rsa AAAA x@test"));
        assertEquals(6, run(HOST, USER, PASSWORD, "no key x@test"));
    }
}
