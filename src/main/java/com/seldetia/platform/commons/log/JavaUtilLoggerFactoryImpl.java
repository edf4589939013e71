/*
 * Adapts java.util.logging: each logger wraps the JUL logger of the same name and maps the five
 * level indices onto JUL levels.
 */
package com.seldetia.platform.commons.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "jul" (or "jdk") backend: java.util.logging.
 */
public class JavaUtilLoggerFactoryImpl extends AbstractLoggerFactory {
    /**
     * Debug maps to FINE, and error and fatal both map to SEVERE, since JUL has no level above it.
     */
    private static final Level[] LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE};

    @Override
    public ILogger getLogger(final String name) {
        final Logger logger = Logger.getLogger(name);
        return new AbstractLogger(name, this) {
            @Override
            protected boolean isEnabled(final int level) {
                return logger.isLoggable(LEVELS[level]);
            }

            @Override
            protected void log(final int level, final Object message, final Throwable e) {
                logger.log(LEVELS[level], String.valueOf(message), e);
            }
        };
    }
}
