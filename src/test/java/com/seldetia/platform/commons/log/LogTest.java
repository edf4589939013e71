/*
 * Checks Log's backend switching end to end. Log4j 2 output is caught by a writer appender set up
 * once, JUL output by a handler on a static logger, and console output by swapping System.out
 * around an action. Tests choose a backend by short name or class name and set options, which are
 * cleared after each test; after all tests logging is turned off. The first test is ordered to run
 * first, because it expects the lines written when a backend is chosen for the first time.
 */
package com.seldetia.platform.commons.log;

import com.seldetia.platform.commons.PsdkCustomization;
import com.seldetia.platform.commons.PsdkCustomization.PsdkOption;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogTest {
    private static final StringWriter log4j2Out = new StringWriter();
    /**
     * Kept in a static field because java.util.logging holds its loggers weakly. Without it, the
     * logger and the handler added below could be collected and a fresh logger returned.
     */
    private static final java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("to.jul");

    @BeforeAll
    static void routeLog4j2ToAWriter() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The pattern "%p %c %m%n" yields lines like "INFO to.log4j2 a 1", the form the assertions
        // look for.
        Appender appender = WriterAppender.newBuilder().setName("test").setTarget(log4j2Out)
                .setLayout(PatternLayout.newBuilder().withPattern("%p %c %m%n").build()).build();
        appender.start();
        LoggerConfig root = context.getConfiguration().getRootLogger();
        // The root's existing appenders are removed and this one is added at level ALL, so every
        // event reaches the writer and no other output.
        root.getAppenders().keySet().forEach(root::removeAppender);
        root.addAppender(appender, Level.ALL, null);
        root.setLevel(Level.ALL);
        context.updateLoggers();
    }

    @AfterEach
    void clearOptions() {
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerConsoleLevel, null);
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerTraceMessages, "chat", null);
    }

    @AfterAll
    static void loggingOff() {
        Log.setLoggerFactory(Log.LOG_FACTORY_NONE);
    }

    /**
     * The finally block restores the real System.out even when the action throws, and the
     * autoflush stream has written all its bytes before they are read.
     */
    private static String console(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    @Order(1)
    void firstBackendChosenLogsEnvironmentAndVersions() {
        String out = console(() -> Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE));
        assertTrue(out.contains("INFO com.seldetia.platform.commons.log.Log Environment information: "
                + System.getProperty("os.name") + "/"), out);
        assertTrue(out.contains("PSDK jar in the classpath: commons.jar"), out);
        assertTrue(out.contains("Third-party jar in the classpath: Log4j2 API"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"log4j2", "LOG4J", "slf4j", "auto"})
    void log4j2BackedNamesReachLog4j2(String name) {
        Log.setLoggerFactory(name);
        Log.getLogger("to." + name).infoFormat("a {0}", 1);
        Log.getLogger("to." + name).fatalError("f");
        String out = log4j2Out.toString();
        assertTrue(out.contains("INFO to." + name + " a 1\n"), out);
        // SLF4J has no fatal level, so its adapter logs fatal as ERROR; the other names keep
        // FATAL.
        assertTrue(out.contains((name.equals("slf4j") ? "ERROR" : "FATAL") + " to." + name + " f\n"), out);
    }

    @Test
    void julAndJdkReachJavaUtilLogging() {
        List<String> got = new ArrayList<>();
        // Parent handlers are turned off, so JUL output goes only to the collecting handler, which
        // records "LEVEL message".
        julLogger.setUseParentHandlers(false);
        julLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                got.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Log.setLoggerFactory(Log.LOG_FACTORY_JUL);
        Log.getLogger("to.jul").infoFormat("a {0}", 1);
        Log.setLoggerFactory(Log.LOG_FACTORY_JDK);
        Log.getLogger("to.jul").warn("b");
        // Both short names reach JUL: the formatted info arrives as "INFO a 1" and the warn as
        // WARNING.
        assertEquals(List.of("INFO a 1", "WARNING b"), got);
    }

    @Test
    void consoleWritesALineAtOrAboveItsLevel() {
        // Mixed-case "Warn" sets the threshold at warn, so the info line stays hidden and only the
        // warn line appears.
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerConsoleLevel, "Warn");
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        String out = console(() -> {
            ILogger logger = Log.getLogger("to").createChildLogger("console");
            logger.info("hidden");
            logger.warnFormat("a {0}", 1);
        });
        // The line must hold a full timestamp, the level, the child name "to.console" and the
        // text.
        assertTrue(Pattern.compile("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN to\\.console a 1$",
                Pattern.MULTILINE).matcher(out).find(), out);
        assertFalse(out.contains("hidden"), out);

        // An unknown level name falls back to debug, so even debug lines are written.
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerConsoleLevel, "unknown");
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        assertTrue(console(() -> Log.getLogger("c").debug("shown")).contains("DEBUG c shown"));
    }

    @Test
    void unknownNameOrForeignClassLeavesLoggingOff() {
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        // Console is chosen first so that the switch is visible. An unknown class name and a class
        // that is not a logger factory, such as String, both leave logging off.
        Log.setLoggerFactory("no.such.Factory");
        assertFalse(Log.getLogger("x").isFatalError());
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        Log.setLoggerFactory(String.class.getName());
        assertFalse(Log.getLogger("x").isFatalError());
    }

    @Test
    void factoryClassNameIsUsedAndEarlierLoggersFollowIt() {
        Log.setLoggerFactory(Log.LOG_FACTORY_NONE);
        // The logger taken while logging is off must follow the later switch to the console
        // factory named by class.
        ILogger early = Log.getLogger(LogTest.class);
        assertFalse(early.isInfo());
        Log.setLoggerFactory(SimpleLoggerFactoryImpl.class.getName());
        String out = console(() -> early.info("now on"));
        assertTrue(out.contains("INFO " + LogTest.class.getName() + " now on"), out);
    }

    @Test
    void messageWithAThrowableGetsTheEnvironmentSuffix() {
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        String out = console(() -> Log.getLogger("env").error("boom", new IllegalStateException("why")));
        // A message with a throwable gets a bracketed environment suffix that starts with the OS
        // name, followed by the stack trace.
        assertTrue(out.contains("ERROR env boom [" + System.getProperty("os.name") + "/"), out);
        assertTrue(out.contains("java.lang.IllegalStateException: why"), out);
    }

    @Test
    void messageTraceLoggersFollowTheProtocolBranch() {
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerTraceMessages, "chat", "on");
        // Without the trace option on its branch, "voice" gets the shared null logger. With the
        // option on for chat, both message loggers have debug enabled.
        assertSame(NullLoggerImpl.SINGLETON, Log.getRequestLogger("voice"));
        assertTrue(Log.getRequestLogger("chat").isDebug());
        assertTrue(Log.getReceiveLogger("chat").isDebug());
    }
}
