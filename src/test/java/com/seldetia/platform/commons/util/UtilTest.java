/*
 * Tests for the commons utilities: splicing a rethrow site into an exception's stack trace,
 * rendering an exception and its causes as text, listing jar versions, and loading resources
 * through a class loader.
 */
package com.seldetia.platform.commons.util;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    /**
     * Creating the exception in its own method gives its trace a top frame other than the test
     * method.
     */
    private static RuntimeException thrownInside() {
        return new RuntimeException("inner");
    }

    @Test
    void upgradeCallstackSplicesTheRethrowSiteAboveTheOriginalTrace() {
        RuntimeException e = thrownInside();
        StackTraceElement[] inner = e.getStackTrace();
        CallstackUtils.upgradeCallstack(e);
        StackTraceElement[] spliced = e.getStackTrace();
        // The count of frames added in front of the original trace. For example, 60 spliced frames
        // over 30 inner ones gives 30, so index 29 is the separator.
        int outer = spliced.length - inner.length;
        assertEquals("upgradeCallstackSplicesTheRethrowSiteAboveTheOriginalTrace", spliced[0].getMethodName());
        // A ".." class with a "throw" method marks the boundary between the rethrow site and the
        // original trace.
        assertEquals("..", spliced[outer - 1].getClassName());
        assertEquals("throw", spliced[outer - 1].getMethodName());
        assertArrayEquals(inner, Arrays.copyOfRange(spliced, outer, spliced.length));
    }

    @Test
    void throwableTextListsCausesAndEndsOnACycle() {
        IllegalStateException top = new IllegalStateException("top");
        IllegalArgumentException cause = new IllegalArgumentException("cause", top);
        // Makes the cause chain circular, top to cause to top. The single "Caused by" checked
        // below shows the text stops at the repeat instead of looping.
        top.initCause(cause);
        String text = CallstackUtils.getCallstackInfo(top);
        assertTrue(text.startsWith("java.lang.IllegalStateException: top\n       at "), text);
        assertTrue(text.contains("Caused by: java.lang.IllegalArgumentException: cause\n"), text);
        assertEquals(text.indexOf("Caused by"), text.lastIndexOf("Caused by"));
    }

    @Test
    void versionRowsNameTheCommonsJarAndLoggingJars() {
        // Each row holds a name in column 0 and a version in column 1.
        assertTrue(Arrays.stream(PsdkVersionInfo.getJarsVersions()).anyMatch(row -> row[0].equals("commons.jar")));
        String[] log4j = Arrays.stream(PsdkVersionInfo.get3rdPartiesJarsVersions())
                .filter(row -> row[0].equals("Log4j2 API")).findFirst().orElseThrow();
        assertTrue(log4j[1].startsWith("2."), Arrays.toString(log4j));
    }

    @Test
    void resourceIsLoadedThroughTheClassLoader() throws Exception {
        // The stream is closed by try-with-resources. The resource must be on the test class path.
        try (InputStream in = ResourcesUtil.getResourceAsStream("PlatformSDK.xml", UtilTest.class)) {
            assertNotNull(in);
        }
        // A missing resource yields null rather than an exception, even with String.class as the
        // lookup anchor.
        assertNull(ResourcesUtil.getResourceAsStream("missing.xml", String.class));
    }
}
