/*
 * Reports whether the SLF4J factory class loads; any Throwable from the lookup, linkage errors
 * included, yields false.
 */
package com.seldetia.platform.commons.log;

// checks if SLF4J is available
public class Slf4JChecker {
    public static boolean isAvailable() {
        try {
            return Class.forName("org.slf4j.LoggerFactory") != null;
        } catch (final Throwable ignoreit) {
            return false;
        }
    }
}
