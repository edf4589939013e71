package com.seldetia.platform.commons.log;

// checks if the Log4j 1.x API is available
public class Log4JChecker {
    public static boolean isAvailable() {
        try {
            // Catching Throwable also covers linkage errors such as NoClassDefFoundError, not only
            // ClassNotFoundException.
            return Class.forName("org.apache.log4j.Logger") != null;
        } catch (final Throwable ignoreit) {
            return false;
        }
    }
}
