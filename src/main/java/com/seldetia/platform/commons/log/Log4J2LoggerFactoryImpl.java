/*
 * Adapts the Log4j 2 API: each logger wraps LogManager's logger of the same name and checks and
 * logs through the level taken from LEVELS by index.
 */
package com.seldetia.platform.commons.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The "log4j2" backend: the Log4j 2 API.
 */
public class Log4J2LoggerFactoryImpl extends AbstractLoggerFactory {
    private static final Level[] LEVELS = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL};

    @Override
    public ILogger getLogger(final String name) {
        final Logger logger = LogManager.getLogger(name);
        return new AbstractLogger(name, this) {
            @Override
            protected boolean isEnabled(final int level) {
                return logger.isEnabled(LEVELS[level]);
            }

            @Override
            protected void log(final int level, final Object message, final Throwable e) {
                // Unlike the JUL and SLF4J adapters, this one passes the message as an Object,
                // without String.valueOf.
                logger.log(LEVELS[level], message, e);
            }
        };
    }
}
