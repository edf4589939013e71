/*
 * Checks option reads against the values the test run starts with: a plain 1.0 and a chat-branch
 * 2.0 for the XML version option, plus a DOM builder setting. Each test may set options. clear
 * resets every option the tests touch to null after each test, so the starting values come back.
 */
package com.seldetia.platform.commons;

import com.seldetia.platform.commons.PsdkCustomization.PsdkOption;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PsdkCustomizationTest {
    private static final PsdkOption XML_VERSION = PsdkOption.WebMediaProtocolTargetXmlVersion;

    @AfterEach
    void clear() {
        PsdkCustomization.setOption(XML_VERSION, null);
        PsdkCustomization.setOption(XML_VERSION, "chat", null);
        PsdkCustomization.setOption(PsdkOption.ConnExecQueueSize, null);
        PsdkCustomization.setOption(PsdkOption.LogConnectionTraffic, null);
    }

    @Test
    void systemPropertyWinsOverTheFileUntilCleared() {
        assertEquals("1.0", PsdkCustomization.getOption(XML_VERSION));
        PsdkCustomization.setOption(XML_VERSION, "3.0");
        assertEquals("3.0", PsdkCustomization.getOption(XML_VERSION));
        // Setting null removes the override, and the read falls back to the starting 1.0.
        PsdkCustomization.setOption(XML_VERSION, null);
        assertEquals("1.0", PsdkCustomization.getOption(XML_VERSION));
        // An option with no value anywhere returns the caller's default.
        assertEquals("x", PsdkCustomization.getOption(PsdkOption.ConnExecQueueSize, null, "x"));
    }

    @Test
    void branchValueWinsOverThePlainOne() {
        assertEquals("2.0", PsdkCustomization.getOption(XML_VERSION, "chat", null));
        // A branch with no value of its own falls back to the plain value.
        assertEquals("1.0", PsdkCustomization.getOption(XML_VERSION, "email", null));
        PsdkCustomization.setOption(XML_VERSION, "chat", "4.0");
        assertEquals("4.0", PsdkCustomization.getOption(XML_VERSION, "chat", null));
        // PsdkLoggerDebug accepts no branch, so asking for one is an error.
        assertThrows(IllegalArgumentException.class,
                () -> PsdkCustomization.getOption(PsdkOption.PsdkLoggerDebug, "chat", null));
    }

    @Test
    void intAndBooleanReadsFallBack() {
        PsdkCustomization.setOption(PsdkOption.ConnExecQueueSize, "12a");
        // A value that is not a whole integer, such as "12a", yields the default.
        assertEquals(7, PsdkCustomization.getIntOption(PsdkOption.ConnExecQueueSize, 7));
        PsdkCustomization.setOption(PsdkOption.ConnExecQueueSize, "12");
        assertEquals(12, PsdkCustomization.getIntOption(PsdkOption.ConnExecQueueSize, 7));

        assertTrue(PsdkCustomization.getBoolOption(PsdkOption.LogConnectionTraffic, true));
        PsdkCustomization.setOption(PsdkOption.LogConnectionTraffic, "  Yes ");
        // Boolean text is trimmed and read regardless of case, so "  Yes " is true. Unrecognised
        // text such as "maybe" gives false, even with a true default.
        assertTrue(PsdkCustomization.getBoolOption(PsdkOption.LogConnectionTraffic, false));
        PsdkCustomization.setOption(PsdkOption.LogConnectionTraffic, "maybe");
        assertFalse(PsdkCustomization.getBoolOption(PsdkOption.LogConnectionTraffic, true));
    }

    @Test
    void dumpListsValuesAndBranches() {
        String dump = PsdkCustomization.toStringDump();
        assertTrue(dump.startsWith("PsdkCustomization(\n"), dump);
        assertTrue(dump.contains("WebMediaProtocolTargetXmlVersion(" + XML_VERSION.key() + ") = \"1.0\"\n"
                + "            + [\"chat\"] = 2.0"), dump);
        // Options without a value do not appear in the dump.
        assertTrue(dump.endsWith(")") && !dump.contains("ConnExecQueueSize"), dump);
    }

    @Test
    void xmlFactoryOptionsAreCopiedIntoSystemProperties() {
        assertEquals("test.DocumentBuilderFactory", System.getProperty(PsdkOption.DOMDocumentBuilder.key()));
    }
}
