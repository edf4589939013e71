package com.seldetia.platform.commons.log;

/**
 * Creates the loggers of one logging backend; chosen with {@link Log#setLoggerFactory}.
 */
public interface ILoggerFactory {
    ILogger getLogger(Class clazz);

    /**
     * The name becomes the logger's name. Child loggers ask for "parent.child".
     */
    ILogger getLogger(String name);
}
