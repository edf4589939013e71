package com.seldetia.platform.commons.log;

/**
 * Names a class's logger after the class.
 */
public abstract class AbstractLoggerFactory implements ILoggerFactory {
    /**
     * Uses Class.getName, so a nested class's logger is named "Outer$Inner".
     */
    @Override
    public ILogger getLogger(final Class clazz) {
        return getLogger(clazz.getName());
    }
}
