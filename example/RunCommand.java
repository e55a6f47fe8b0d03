// Signs in with a key file and its passphrase, runs a command and prints its output:
//   java -cp target/classes example/RunCommand.java HOST USER KEYFILE PASSPHRASE COMMAND
import ssh.CommandExecution;
import ssh.Connection;

public class RunCommand {
    public static void main(String[] args) throws Exception {
        Connection conn = new Connection(args[0], args[1], args[2], args[3]);
        CommandExecution cmd = conn.execCommand(args[4]);
        System.out.print(cmd.getStdout());
        System.err.print(cmd.getStderr());
        conn.close();
        System.exit(cmd.getExitStatus());
    }
}
