/*
 * Stand-in for the platform's trace log (com.cisco.log.Log): hands on to the slf4j logger of the
 * same name.
 */
package com.cisco.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }

    /**
     * @param level one of LogLevels
     */
    public boolean isEnabled(int level) {
        return level >= LogLevels.DEBUG ? logger.isDebugEnabled() : logger.isErrorEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }
}
