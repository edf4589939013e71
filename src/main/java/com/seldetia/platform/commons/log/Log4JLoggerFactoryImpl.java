/*
 * Adapts the Log4j 1.x API: each logger wraps Log4j's logger of the same name, with one Log4j
 * level per index, fatal included.
 */
package com.seldetia.platform.commons.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The "log4j" backend: the Log4j 1.x API.
 */
public class Log4JLoggerFactoryImpl extends AbstractLoggerFactory {
    private static final Level[] LEVELS = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL};

    @Override
    public ILogger getLogger(final String name) {
        final Logger logger = Logger.getLogger(name);
        return new AbstractLogger(name, this) {
            @Override
            protected boolean isEnabled(final int level) {
                // isEnabledFor tests the level against the logger's effective threshold before any
                // message work is done.
                return logger.isEnabledFor(LEVELS[level]);
            }

            @Override
            protected void log(final int level, final Object message, final Throwable e) {
                logger.log(LEVELS[level], message, e);
            }
        };
    }
}
