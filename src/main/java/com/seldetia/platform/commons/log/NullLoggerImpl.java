/*
 * A single shared logger whose checks all answer false and whose log call does nothing.
 */
package com.seldetia.platform.commons.log;

/**
 * Logger with every level off: it writes nothing.
 */
public final class NullLoggerImpl extends AbstractLogger {
    public static final NullLoggerImpl SINGLETON = new NullLoggerImpl();

    private NullLoggerImpl() {
        // A null factory does no harm here, because createChildLogger is overridden to return this
        // same instance.
        super("", null);
    }

    @Override
    protected boolean isEnabled(final int level) {
        return false;
    }

    @Override
    protected void log(final int level, final Object message, final Throwable e) {
    }

    @Override
    public ILogger createChildLogger(final String childName) {
        return this;
    }
}
