/*
 * Adapts SLF4J 2 through its fluent API: each logger wraps the SLF4J logger of the same name and
 * uses the level that LEVELS holds at the given index.
 */
package com.seldetia.platform.commons.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The "slf4j" backend: SLF4J 2, with fatal errors logged as errors.
 */
public class Slf4JLoggerFactoryImpl extends AbstractLoggerFactory {
    private static final Level[] LEVELS = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.ERROR};

    @Override
    public ILogger getLogger(final String name) {
        final Logger logger = LoggerFactory.getLogger(name);
        return new AbstractLogger(name, this) {
            @Override
            protected boolean isEnabled(final int level) {
                return logger.isEnabledForLevel(LEVELS[level]);
            }

            @Override
            protected void log(final int level, final Object message, final Throwable e) {
                // The message is turned into text with String.valueOf before the builder's log
                // call.
                logger.atLevel(LEVELS[level]).setCause(e).log(String.valueOf(message));
            }
        };
    }
}
