/*
 * Tests a process-execution helper by running real sh, ls and sleep commands in a temporary folder
 * and checking exit values, thrown ExecuteException and timeouts. Output is checked through a
 * mocked SLF4J logger, whose info calls each test verifies line by line. The async test waits on a
 * result handler instead of a return value, and the last test writes bytes straight into the
 * logging stream.
 */
package com.telteno.commons.java.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;

public class ExecutionUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Logger logger = mock(Logger.class);

    /**
     * The whole script is one argument to sh -c; false keeps Commons Exec from quoting it, so
     * shell syntax such as ";" and ">&2" reaches sh unchanged.
     */
    private static CommandLine sh(String script) {
        return new CommandLine("sh").addArgument("-c").addArgument(script, false);
    }

    @Test
    public void executeRunsInWorkingDirectoryAndLogsEachLine() throws IOException {
        folder.newFile("marker");
        assertEquals(0, ExecutionUtils.execute(sh("ls; echo two"), folder.getRoot(), 5000, logger));
        verify(logger).info("marker");
        verify(logger).info("two");

        // A line written to stderr is expected at info level too, the same as stdout.
        ExecutionUtils.execute(sh("echo err >&2"), folder.getRoot(), 5000, logger);
        verify(logger).info("err");
    }

    @Test
    public void executeFailsOnNonZeroExitAndOnTimeout() throws IOException {
        ExecuteException e = assertThrows(ExecuteException.class,
                () -> ExecutionUtils.execute(sh("exit 3"), folder.getRoot(), 5000, logger));
        assertEquals(3, e.getExitValue());

        // sleep itself, not under sh, so that killing it also closes its output
        long start = System.currentTimeMillis();
        // A 300 ms timeout against a 10 s sleep; the 5000 ms bound below shows the watchdog ended
        // the process rather than the test waiting for it to exit.
        assertThrows(ExecuteException.class,
                () -> ExecutionUtils.execute(new CommandLine("sleep").addArgument("10"), folder.getRoot(), 300, logger));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void executeAcceptsOnlyGivenExitValues() throws IOException {
        // Exit 3 is in this list and is returned; exit 4 is not, so it throws carrying 4.
        int[] accepted = {0, 3};
        assertEquals(3, ExecutionUtils.execute(sh("exit 3"), folder.getRoot(), 5000, logger, accepted));
        ExecuteException e = assertThrows(ExecuteException.class,
                () -> ExecutionUtils.execute(sh("exit 4"), folder.getRoot(), 5000, logger, accepted));
        assertEquals(4, e.getExitValue());
    }

    @Test
    public void executeAsyncReportsToHandler() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        ExecutionUtils.executeAsync(sh("sleep 0.5; echo out"), folder.getRoot(), new ExecuteWatchdog(5000), out, handler, true);
        // The half-second sleep keeps the process running, so no result yet shows the call
        // returned without waiting.
        assertFalse(handler.hasResult());
        handler.waitFor();
        assertEquals(0, handler.getExitValue());
        assertEquals("out\n", out.toString());

        DefaultExecuteResultHandler failing = new DefaultExecuteResultHandler();
        // The same out stream is reused; "exit 2" prints nothing, so only the handler's exception
        // is checked.
        ExecutionUtils.executeAsync(sh("exit 2"), folder.getRoot(), new ExecuteWatchdog(5000), out, failing, false);
        failing.waitFor();
        assertEquals(2, failing.getException().getExitValue());
    }

    @Test
    public void logStreamPassesLastLineOnFlushAndClose() throws IOException {
        Slf4jLogOutputStream stream = new Slf4jLogOutputStream(logger);
        // The newline releases "a" at once, while "b" stays buffered until flush.
        stream.write("a\nb".getBytes());
        verify(logger).info("a");
        verify(logger, never()).info("b");
        stream.flush();
        verify(logger).info("b");

        // "c" has no newline, so only close passes it to the logger.
        stream.write("c".getBytes());
        stream.close();
        verify(logger).info("c");
    }
}
