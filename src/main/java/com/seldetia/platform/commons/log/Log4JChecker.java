package com.seldetia.platform.commons.log;

// checks if the Log4j 1.x API is available
public class Log4JChecker {
    public static boolean isAvailable() {
        boolean flag;
        try {
            flag = (Class.forName("org.apache.log4j.Logger") != null);
        } catch (final Throwable ignoreit) {
            flag = false;
        }
        return flag;
    }
}
