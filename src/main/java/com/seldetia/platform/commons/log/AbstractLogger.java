/*
 * Gives every backend adapter the same level handling, so an adapter only maps five level indices
 * onto its backend. Each check runs before any message work. The Format variants call
 * MessageFormat only once the level is enabled, so a disabled level costs just the isEnabled call.
 */
package com.seldetia.platform.commons.log;

import java.text.MessageFormat;

/**
 * What the backend adapters share: each level's methods go through {@link #isEnabled(int)} and
 * {@link #log(int, Object, Throwable)}, and a child logger comes from the same factory.
 */
public abstract class AbstractLogger implements ILogger {
    /**
     * Indices 0 to 4 rise in severity. Each adapter uses them to index its own five-entry LEVELS
     * array, and the console backend compares them with >=, so their order matters.
     */
    protected static final int DEBUG = 0;
    protected static final int INFO = 1;
    protected static final int WARN = 2;
    protected static final int ERROR = 3;
    protected static final int FATAL = 4;

    protected final String name;
    private final ILoggerFactory factory;

    protected AbstractLogger(final String name, final ILoggerFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    protected abstract boolean isEnabled(int level);

    protected abstract void log(int level, Object message, Throwable e);

    /**
     * Formatted messages never carry a throwable. For example, infoFormat("formatted: {0} and
     * {1}", "one", 2) logs "formatted: one and 2".
     */
    private void format(final int level, final String message, final Object[] args) {
        if (isEnabled(level)) {
            log(level, MessageFormat.format(message, args), null);
        }
    }

    @Override
    public void debug(final Object message) {
        // The one-argument forms pass a null throwable on to the two-argument form, so each
        // level's enabled check sits in one place.
        debug(message, null);
    }

    @Override
    public void debug(final Object message, final Throwable e) {
        if (isEnabled(DEBUG)) {
            log(DEBUG, message, e);
        }
    }

    @Override
    public void debugFormat(final String message, final Object... args) {
        format(DEBUG, message, args);
    }

    @Override
    public void info(final Object message) {
        info(message, null);
    }

    @Override
    public void info(final Object message, final Throwable e) {
        if (isEnabled(INFO)) {
            log(INFO, message, e);
        }
    }

    @Override
    public void infoFormat(final String message, final Object... args) {
        format(INFO, message, args);
    }

    @Override
    public void warn(final Object message) {
        warn(message, null);
    }

    @Override
    public void warn(final Object message, final Throwable e) {
        if (isEnabled(WARN)) {
            log(WARN, message, e);
        }
    }

    @Override
    public void warnFormat(final String message, final Object... args) {
        format(WARN, message, args);
    }

    @Override
    public void error(final Object message) {
        error(message, null);
    }

    @Override
    public void error(final Object message, final Throwable e) {
        if (isEnabled(ERROR)) {
            log(ERROR, message, e);
        }
    }

    @Override
    public void errorFormat(final String message, final Object... args) {
        format(ERROR, message, args);
    }

    @Override
    public void fatalError(final Object message) {
        fatalError(message, null);
    }

    @Override
    public void fatalError(final Object message, final Throwable e) {
        if (isEnabled(FATAL)) {
            log(FATAL, message, e);
        }
    }

    @Override
    public void fatalErrorFormat(final String message, final Object... args) {
        format(FATAL, message, args);
    }

    @Override
    public boolean isDebug() {
        return isEnabled(DEBUG);
    }

    @Override
    public boolean isInfo() {
        return isEnabled(INFO);
    }

    @Override
    public boolean isWarn() {
        return isEnabled(WARN);
    }

    @Override
    public boolean isError() {
        return isEnabled(ERROR);
    }

    @Override
    public boolean isFatalError() {
        return isEnabled(FATAL);
    }

    @Override
    public ILogger createChildLogger(final String childName) {
        // Joins the names with a dot, so "to" and "console" give "to.console". The child is
        // requested from the factory, so it is a fresh logger of that backend.
        return factory.getLogger(name + "." + childName);
    }
}
