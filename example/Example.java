import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.exec.CommandLine;
import org.slf4j.LoggerFactory;

import com.telteno.commons.java.exec.ExecutionUtils;

/**
 * Runs the command line given as arguments in the current directory with a 10 s timeout, logs its output and prints
 * its exit value.
 */
public class Example {

    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(args[0]);
        // false: each argument is passed as it is, without quoting
        commandLine.addArguments(Arrays.copyOfRange(args, 1, args.length), false);
        try {
            int exitValue = ExecutionUtils.execute(commandLine, new File("."), 10000, LoggerFactory.getLogger("process"));
            System.out.println("exit value: " + exitValue);
        } catch (IOException e) {
            System.out.println("failed: " + e.getMessage());
        }
    }
}
