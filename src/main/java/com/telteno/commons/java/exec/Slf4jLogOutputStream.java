package com.telteno.commons.java.exec;

import org.apache.commons.exec.LogOutputStream;
import org.slf4j.Logger;

/**
 * LogOutputStream implementation that redirects process out and err streams into a logger. Uses INFO level logger writes by both out and
 * err streams of the process.
 *
 */
public class Slf4jLogOutputStream extends LogOutputStream {
    private final Logger logger;

    public Slf4jLogOutputStream(Logger logger) {
        this.logger = logger;
    }

    /** {@inheritDoc} **/
    @Override
    protected void processLine(String line, int level) {
        // The level is ignored, so lines from stderr and stdout are both logged at INFO.
        logger.info(line);
    }
}
