package com.telteno.commons.java.exec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * Utilities for executing external processes with timeout and return value checks. Supply an <code>outAndErr</code> stream to write output
 * and error streams to.
 *
 */
public abstract class ExecutionUtils {

    public static void executeAsync(CommandLine commandLine, File workingDirectory, ExecuteWatchdog watchdog,
            OutputStream outAndErr, ExecuteResultHandler executeResultHandler, boolean destroyProcessOnJvmShutdown) throws IOException {
        Executor executor = createExecutor(workingDirectory, watchdog, outAndErr, destroyProcessOnJvmShutdown);
        // Returns without waiting for the process, so its exit value or failure reaches the caller
        // only through executeResultHandler.
        executor.execute(commandLine, executeResultHandler);
    }

    /**
     * Execute a process with timeout and return value. Standard out and err streams of the process are compiled into the
     * <code>stdOutAndErrLogger</code>. Only return value 0 is acceptable,any other return value will result in an exception.
     * 
     * @param processCommand
     * @param workingDirectory
     * @param timeout ms
     * @param stdOutAndErrLogger
     * @return Method returns process return value in case of success - no timeout and return value 0.
     * @throws IOException signals that an I/O exception has occurred.
     */
    public static int execute(CommandLine processCommand, File workingDirectory, long timeout, Logger stdOutAndErrLogger) throws IOException {
        // An empty array makes the executor apply its default check, so only exit value 0 counts
        // as success.
        return execute(processCommand, workingDirectory, timeout, stdOutAndErrLogger, ArrayUtils.EMPTY_INT_ARRAY);
    }

    /**
     * Execute a process with timeout and return value. Standard out and err streams of the process are compiled into the
     * <code>stdOutAndErrLogger</code>. <code>exitValues</code> defines which process status values are acceptable. If not strictly defined,
     * only return value 0 is acceptable and any other value will result in an exception.
     * 
     * @param processCommand
     * @param workingDirectory
     * @param timeout
     * @param stdOutAndErrLogger
     * @param exitValues acceptable status values. No values means only 0 is acceptable.
     * @return Method returns process return value in case of success - no timeout and acceptable return value.
     * @throws IOException signals that an I/O exception has occurred.
     */
    public static int execute(CommandLine processCommand, File workingDirectory, long timeout, Logger stdOutAndErrLogger,
            int[] exitValues) throws IOException {
        // The watchdog kills the process after timeout milliseconds, so a hung command cannot
        // block this call forever.
        ExecuteWatchdog executeWatchdog = new ExecuteWatchdog(timeout);
        // Synchronous runs always register for destruction on JVM shutdown.
        Executor executor = createExecutor(workingDirectory, executeWatchdog, new Slf4jLogOutputStream(stdOutAndErrLogger), true);
        executor.setExitValues(exitValues);
        // Blocks until the process ends; an exit value outside exitValues raises ExecuteException,
        // which is an IOException.
        return executor.execute(processCommand);
    }

    private static Executor createExecutor(File workingDirectory, ExecuteWatchdog executeWatchdog, OutputStream outAndErr,
            boolean destroyProcessOnJvmShutdown) {
        Executor executor = new DefaultExecutor();
        executor.setWatchdog(executeWatchdog);
        if (destroyProcessOnJvmShutdown) {
            // Registers a JVM shutdown hook that destroys the process if the JVM exits while it
            // still runs.
            executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());
        }
        // Stdout and stderr both write into the one stream, and no input is fed to the process.
        executor.setStreamHandler(new PumpStreamHandler(outAndErr));
        executor.setWorkingDirectory(workingDirectory);
        return executor;
    }
}
