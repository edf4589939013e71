package com.seldetia.platform.commons.log;

/**
 * The "none" backend: logging off.
 */
public class NullLoggerFactoryImpl extends AbstractLoggerFactory {
    @Override
    public ILogger getLogger(final String name) {
        // Every name gets the same shared instance, so the name is dropped.
        return NullLoggerImpl.SINGLETON;
    }
}
