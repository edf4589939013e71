/*
 * Reports whether Log4j 2 classes can be loaded by probing a class with Class.forName. Any
 * failure, linkage errors included, yields false.
 */
package com.seldetia.platform.commons.log;

// checks if Log4J2 is available
public class Log4J2Checker {
    public static boolean isAvailable() {
        try {
            return Class.forName("org.apache.logging.log4j.LogManager") != null;
        } catch (final Throwable ignoreit) {
            return false;
        }
    }

    /**
     * Probes the core configuration class rather than the API.
     */
    public static boolean isCoreAvailable() {
        try {
            return Class.forName("org.apache.logging.log4j.core.config.Configuration") != null;
        } catch (final Throwable ignoreit) {
            return false;
        }
    }
}
