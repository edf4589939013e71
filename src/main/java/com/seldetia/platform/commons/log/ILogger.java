package com.seldetia.platform.commons.log;

/**
 * Logger used by the library. The xxxFormat methods take {@link java.text.MessageFormat} patterns
 * with {0}-style placeholders.
 */
public interface ILogger {
    void debug(Object message);

    void debug(Object message, Throwable e);

    /**
     * Single quotes in the pattern are MessageFormat escapes. A literal quote must be written as
     * two quotes.
     */
    void debugFormat(String message, Object... args);

    void info(Object message);

    void info(Object message, Throwable e);

    void infoFormat(String message, Object... args);

    void warn(Object message);

    void warn(Object message, Throwable e);

    void warnFormat(String message, Object... args);

    void error(Object message);

    void error(Object message, Throwable e);

    void errorFormat(String message, Object... args);

    void fatalError(Object message);

    void fatalError(Object message, Throwable e);

    void fatalErrorFormat(String message, Object... args);

    /**
     * Lets a caller skip building a costly message when the level is off.
     */
    boolean isDebug();

    boolean isInfo();

    boolean isWarn();

    boolean isError();

    boolean isFatalError();

    /**
     * @param name name of the child, appended to this logger's name after a dot
     * @return logger named "parent.name"
     */
    ILogger createChildLogger(String name);
}
