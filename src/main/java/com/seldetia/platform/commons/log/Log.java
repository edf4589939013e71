/*
 * Log keeps one process-wide logger factory, chosen when the class loads from the
 * PsdkLoggerFactory customization option and replaceable later through setLoggerFactory. getLogger
 * hands out WrappedLogger objects that remember which factory wrapper created them. Before every
 * call they compare that wrapper with the current one and, if it changed, fetch a new backend
 * logger by the same name, so loggers obtained earlier follow a factory switch. Failures while
 * creating or using loggers are swallowed, and a null logger is used in their place. Each factory
 * install also tries to log the environment and jar versions, until one attempt succeeds at info
 * level.
 */
package com.seldetia.platform.commons.log;

import com.seldetia.platform.commons.PsdkCustomization;
import com.seldetia.platform.commons.util.CallstackUtils;
import com.seldetia.platform.commons.util.PsdkVersionInfo;

import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Entry point for PSDK logging.<br>
 * Additional logging information includes: OS name, OS version, OS architecture, Java version, JVM version,
 * default charset, PSDK and third-party jars versions
 */
public final class Log {
    public static final String LOG_FACTORY_LOG4J = "log4j";
    public static final String LOG_FACTORY_LOG4J2 = "log4j2";
    public static final String LOG_FACTORY_SLF4J = "slf4j";
    public static final String LOG_FACTORY_JUL = "jul";
    @Deprecated
    public static final String LOG_FACTORY_JDK = "jdk"; //for backward compatibility - "jul" should be used
    public static final String LOG_FACTORY_CONSOLE = "console";
    public static final String LOG_FACTORY_AUTO = "auto";
    public static final String LOG_FACTORY_NONE = "none";
    public static final String MESSAGE_RECEIVE_LOGGER_NAME = "com.seldetia.platformmessage.receive";
    public static final String MESSAGE_REQUEST_LOGGER_NAME = "com.seldetia.platformmessage.request";
    /**
     * True when the PsdkLoggerDebug option is present at all, whatever its value; it enables
     * call-stack output on factory changes and error reports on standard error.
     */
    private static final boolean LOG_FACTORY_DEBUG = PsdkCustomization.getOption(PsdkCustomization.PsdkOption.PsdkLoggerDebug) != null;
    /**
     * Captured once at class initialization, so a later System.setErr does not redirect logging
     * error reports.
     */
    private static final PrintStream LOGGING_ERR_STREAM = System.err;
    /**
     * Always holds a WrappedLoggerFactory; its identity serves as the version that
     * WrappedLogger.updateLogger checks. Volatile so that check can read it without the class
     * lock, while writes happen under that lock.
     */
    private static volatile WrappedLoggerFactory loggerFactory = null;
    /**
     * Set only after the version report has been written at info level; until then every factory
     * install retries the report.
     */
    private static boolean areJarsVersionsPrinted;
    /**
     * Cached slash-separated environment string built lazily by getEnvInfo.
     */
    private static String envInfo;
    /**
     * Cached bracketed form of envInfo, appended to messages logged with a throwable.
     */
    private static String envInfoEx;

    static {
        try { // the try block is here because initLoggerFactory might throw an exception
            // An absent option or an unknown name still installs a factory, because
            // getLoggerFactoryClass falls back to NullLoggerFactoryImpl.
            initLoggerFactory();
        } catch (final Throwable e) {
            // ignored
        }
        // reset after the factory initialization
        areJarsVersionsPrinted = false;
        // Clearing the flag above means the next setLoggerFactory call writes the environment and
        // jar report again, even if initialization already wrote it. The cached strings are
        // rebuilt on next use.
        envInfo = null;
        envInfoEx = null;
    }

    /**
     * Not instantiable; all access is through static methods.
     */
    private Log() {
    }

    /**
     * Obtain a named <code>{@link ILogger}</code>.
     * @param name  name of the logger.
     * @return  instance of <code>{@link ILogger}</code>.
     */
    public static ILogger getLogger(final String name) {
        ILogger log = null;
        // getLoggerFactory installs a null factory if none is set yet, so lFactory is never null
        // here.
        final WrappedLoggerFactory lFactory = getLoggerFactory();
        try {
            log = lFactory.getLogger(name);
        } catch (final Throwable thr) {
            reportLoggingError("Exception creating logger", thr);
        } finally {
            // Runs both when the factory threw and when it returned null. The fallback records
            // lFactory, so it stays silent until a different factory is installed; updateLogger
            // then rebinds it by name.
            if (log == null) {
                log = new WrappedLogger(NullLoggerImpl.SINGLETON, name, lFactory);
            }
        }
        return log;
    }

    /**
     * <p>Get logger for messages filtering.</p>
     * @return  Instance of ILogger.
     */
    public static ILogger getMessageFilteringLogger() {
        // Not gated by the message trace option, unlike the request and receive loggers.
        return getLogger("com.seldetia.platformmessage.filtering");
    }

    /**
     * <p>Get data logger.</p>
     *
     * @deprecated  This method deprecated. Use <code>{@link #getRequestLogger(String)}</code> and
     *              <code>{@link #getReceiveLogger(String)}</code> instead.
     * @return data logger
     */
    @Deprecated
    public static ILogger getDataLogger() {
        // Checks the trace option with no protocol name. When it is off, the bare NullLoggerImpl
        // returned is not a WrappedLogger, so it never rebinds to a later factory.
        if (isMessagesTraceEnabled(null)) {
            return getLogger("com.seldetia.platformmessages");
        }
        return NullLoggerImpl.SINGLETON;
    }

    /**
     * <p>Determine whether messages tracing feature is turned on.</p>
     *
     * @param protocolName  name of the protocol, that must be mentioned in messages tracing statements.
     * @return <code>true</code> - enabled, <code>false</code> - disabled.
     */
    public static boolean isMessagesTraceEnabled(final String protocolName) {
        // Boolean.FALSE is passed as the fallback value, so tracing stays off unless the option
        // resolves to true.
        return PsdkCustomization.getBoolOption(PsdkCustomization.PsdkOption.PsdkLoggerTraceMessages, protocolName, Boolean.FALSE);
    }

    /**
     * <p>Get logger for logging of outgoing messages.</p>
     *
     * @param protocolName  name of the protocol to check whether it's trace option is turned on
     * @return instance of <code>{@link ILogger}</code>
     */
    public static ILogger getRequestLogger(final String protocolName) {
        // The decision is made once, at call time: a caller that got the null logger while tracing
        // was off keeps it even if the option is turned on later.
        if (isMessagesTraceEnabled(protocolName)) {
            return getLogger(MESSAGE_REQUEST_LOGGER_NAME);
        }
        return NullLoggerImpl.SINGLETON;
    }

    /**
     * <p>Get logger for logging of incoming messages.</p>
     *
     * @param protocolName  name of the protocol to check whether it's trace option is turned on
     * @return instance of <code>{@link ILogger}</code>
     */
    public static ILogger getReceiveLogger(final String protocolName) {
        if (isMessagesTraceEnabled(protocolName)) {
            return getLogger(MESSAGE_RECEIVE_LOGGER_NAME);
        }
        return NullLoggerImpl.SINGLETON;
    }

    /**
     * Obtain named <code>{@link ILogger}</code>.
     * @param clazz class, which name will be used as a logger name.
     * @return  instance of <code>{@link ILogger}</code>.
     */
    public static ILogger getLogger(final Class clazz) {
        ILogger log = null;
        final WrappedLoggerFactory lFactory = getLoggerFactory();
        try {
            // WrappedLoggerFactory.getLogger(Class) calls clazz.getName(), so a null clazz throws
            // NullPointerException here. That exception is reported, and the fallback below is
            // named with an empty string.
            log = lFactory.getLogger(clazz);
        } catch (final Throwable thr) {
            reportLoggingError("Exception creating logger", thr);
        } finally {
            if (log == null) {
                String name = "";
                if (clazz != null) {
                    name = clazz.getName();
                }
                log = new WrappedLogger(NullLoggerImpl.SINGLETON, name, lFactory);
            }
        }
        return log;
    }

    /**
     * <p>Set name of the <code>{@link ILoggerFactory}</code> implementation to be used.</p>
     *
     * @param factoryName   name of the factory
     */
    public static void setLoggerFactory(final String factoryName) {
        ILoggerFactory factory = null;
        // getLoggerFactoryClass never returns null; it returns NullLoggerFactoryImpl for null,
        // empty, unknown or non-factory names. So a bad name quietly selects the null factory
        // rather than throwing.
        final Class<? extends ILoggerFactory> factoryClass = getLoggerFactoryClass(factoryName);
        if (factoryClass != null) {
            try {
                // Needs a no-argument constructor reachable from here. Any failure, including an
                // exception thrown by the constructor, becomes an IllegalArgumentException with
                // the original as its cause.
                factory = factoryClass.getDeclaredConstructor().newInstance();
            } catch (final Throwable thr) {
                final IllegalArgumentException ex = new IllegalArgumentException(
                        "Can't create LoggerFactory with name " + factoryName);
                ex.initCause(thr);
                throw ex;
            }
            // Delegates to the synchronized overload, which performs the actual switch.
            setLoggerFactory(factory);
        } else {
            throw new IllegalArgumentException("Can't create LoggerFactory with name " + factoryName);
        }
    }

    /**
     * <p>Set an instance of the <code>{@link ILoggerFactory}</code> implementation to be used.</p>
     *
     * @param factory   instance of the factory
     */
    public static synchronized void setLoggerFactory(final ILoggerFactory factory) {
        // A null argument is ignored and the current factory stays in place.
        if (factory != null) {
            final ILoggerFactory loggerFactoryOld = loggerFactory;
            // In debug mode the call stack is logged through the old factory before the switch and
            // through the new one after it.
            final boolean debug = LOG_FACTORY_DEBUG && (factory != loggerFactory);
            if (debug && (loggerFactoryOld != null)) {
                final ILogger logger = loggerFactoryOld.getLogger(Log.class);
                logCallStack("Changing logger factory to " + factory + " from " + loggerFactoryOld, logger);
            }
            // Every install creates a new wrapper, even for a factory already in use. Every
            // existing WrappedLogger then sees a different reference and rebinds on its next call.
            loggerFactory = wrap(factory);
            if (debug) {
                final ILogger logger = factory.getLogger(Log.class);
                logCallStack("Changed logger factory to " + factory + " from " + loggerFactoryOld, logger);
            }
            // Runs on every install while still holding the class lock, but writes nothing once a
            // report has succeeded.
            printPSDKVersions();
        }

    }

    /**
     * Appends the current call stack to the message, so debug output shows which code changed the
     * factory.
     */
    private static void logCallStack(final String info, final ILogger logger) {
        logger.info(info +
                "\n[CALLSTACK]\n" +
                CallstackUtils.getCallstackInfo(1));
    }

    /**
     * Same stack text as logCallStack, prefixed with the marker but without the newline in
     * between.
     */
    @Deprecated
    public static String getCallStackInfo() {
        return "[CALLSTACK]" + CallstackUtils.getCallstackInfo(1);
    }

    /**
     * Synchronized with setLoggerFactory, so the null check and the install happen as one step.
     * Java's reentrant locking lets the nested synchronized call proceed.
     */
    private static synchronized WrappedLoggerFactory getLoggerFactory() {
        if (loggerFactory == null) {
            setLoggerFactory(new NullLoggerFactoryImpl());
        }
        return loggerFactory;
    }

    /**
     * Any failure is reported, including the IllegalArgumentException for a factory that cannot be
     * constructed. loggerFactory may then stay null until getLoggerFactory fills it with the null
     * factory.
     */
    private static void initLoggerFactory() {
        try {
            setLoggerFactory(PsdkCustomization.getOption(PsdkCustomization.PsdkOption.PsdkLoggerFactory));
        } catch (final Throwable thr) {
            reportLoggingError("Exception creating logger factory", thr);
        }
    }

    private static Class<? extends ILoggerFactory> getLoggerFactoryClass(final String factoryClassName) {
        Class<? extends ILoggerFactory> factoryClass = null;
        // Null or empty names skip the lookup and end at the null factory below.
        if ((factoryClassName != null) && !factoryClassName.isEmpty()) {
            try {
                // Names are compared case-insensitively. "auto" prefers Log4j 2, then SLF4J, then
                // Log4j, and finally java.util.logging, which needs no extra library.
                if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_AUTO)) {
                    if (Log4J2Checker.isAvailable()) {
                        factoryClass = Log4J2LoggerFactoryImpl.class;
                    } else {
                        if (Slf4JChecker.isAvailable()) {
                            factoryClass = Slf4JLoggerFactoryImpl.class;
                        } else if (Log4JChecker.isAvailable()) {
                            factoryClass = Log4JLoggerFactoryImpl.class;
                        } else {
                            factoryClass = JavaUtilLoggerFactoryImpl.class;
                        }
                    }
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_LOG4J2)) {
                    factoryClass = Log4J2LoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_LOG4J)) {
                    factoryClass = Log4JLoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_SLF4J)) {
                    factoryClass = Slf4JLoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_JUL)) {
                    factoryClass = JavaUtilLoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_JDK)) {
                    factoryClass = JavaUtilLoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_CONSOLE)) {
                    factoryClass = SimpleLoggerFactoryImpl.class;
                } else if (factoryClassName.equalsIgnoreCase(LOG_FACTORY_NONE)) {
                    factoryClass = NullLoggerFactoryImpl.class;
                } else {
                    // Any other text is taken as a fully qualified class name. If the class is
                    // missing, Class.forName throws, and the catch below leaves factoryClass null.
                    final Class<?> fClass = Class.forName(factoryClassName);
                    // A loaded class that does not implement ILoggerFactory throws here and is
                    // caught below, so it also ends as the null factory.
                    if (ILoggerFactory.class.isAssignableFrom(fClass)) {
                        factoryClass = (Class<? extends ILoggerFactory>) fClass;
                    } else {
                        throw new IllegalArgumentException("Logger factory \"" + factoryClassName + "\" has to implement ILoggerFactory interface");
                    }
                }
            } catch (final Throwable thr) {
                // Reported on standard error only in debug mode; otherwise a bad setting fails
                // silently.
                reportLoggingError("Exception initializing logger factory", thr);
            }
        }
        if (factoryClass == null) {
            return NullLoggerFactoryImpl.class;
        }
        return factoryClass;
    }

    private static void printPSDKVersions() {
        if (!areJarsVersionsPrinted) {
            // Obtained through the newly installed factory, so the report goes to the new backend.
            final ILogger logger = getLogger(Log.class);
            // If info is disabled, the flag stays false and the report is retried on the next
            // factory install.
            if (logger.isInfo()) {
                logger.infoFormat("Environment information: {0}", getEnvInfo());
                logger.info("Checking PSDK jars versions:");

                // Each entry is read at indexes 0 to 3, so every array needs at least four
                // elements. Index 0 is always printed, 1 follows " of ", and 2 and 3 go in
                // parentheses with "by" before 3. For example {"a.jar","X","1.0","Y"} gives "PSDK
                // jar in the classpath: a.jar of X (1.0 by Y)", and {"a.jar",null,null,"Y"} gives
                // "a.jar (by Y)".
                for (final String[] version : PsdkVersionInfo.getJarsVersions()) {
                    final StringBuilder msg = new StringBuilder("PSDK jar in the classpath: ").append(version[0]);
                    if (version[1] != null) {
                        msg.append(" of " + version[1]);
                    }
                    if ((version[2] != null) || (version[3] != null)) {
                        msg.append(" (");
                        if (version[2] != null) {
                            msg.append(version[2]);
                            if (version[3] != null) {
                                msg.append(' ');
                            }
                        }
                        if (version[3] != null) {
                            msg.append("by ").append(version[3]);
                        }
                        msg.append(')');
                    }
                    logger.info(msg.toString());
                }

                // Same layout as the PSDK loop, with a different prefix.
                for (final String[] version : PsdkVersionInfo.get3rdPartiesJarsVersions()) {
                    final StringBuilder msg = new StringBuilder("Third-party jar in the classpath: ").append(version[0]);
                    if (version[1] != null) {
                        msg.append(" of " + version[1]);
                    }
                    if ((version[2] != null) || (version[3] != null)) {
                        msg.append(" (");
                        if (version[2] != null) {
                            msg.append(version[2]);
                            if (version[3] != null) {
                                msg.append(' ');
                            }
                        }
                        if (version[3] != null) {
                            msg.append("by ").append(version[3]);
                        }
                        msg.append(')');
                    }
                    logger.info(msg.toString());
                }
                areJarsVersionsPrinted = true;
            }
        }
    }

    private static String getEnvInfo() {
        if (envInfo == null) {
            String str;
            try {
                // Joins six values with slashes, for example
                // "Linux/5.15/amd64/17.0.2/17.0.2+8/UTF-8". A missing property prints as "null".
                str = System.getProperty("os.name") + "/" +
                        System.getProperty("os.version") + "/" +
                        System.getProperty("os.arch") + "/" +
                        System.getProperty("java.version") + "/" +
                        System.getProperty("java.vm.version") + "/" +
                        Charset.defaultCharset();
            } catch (final Throwable thr) {
                // Covers any failure while reading the properties or the charset, such as a
                // SecurityException.
                str = "unknown env";
            }
            envInfo = str;
        }
        return envInfo;
    }

    private static String getExEnvInfo() {
        if (envInfoEx == null) {
            // The leading space and brackets let it be appended directly to a message: "Connect
            // failed" becomes "Connect failed [Linux/...]".
            envInfoEx = " [" + getEnvInfo() + "]";
        }
        return envInfoEx;
    }

    private static WrappedLoggerFactory wrap(final ILoggerFactory factory) {
        return new WrappedLoggerFactory(factory);
    }

    /**
     * Delegates to the real factory. Each wrapper's identity marks one install, and WrappedLogger
     * compares against it.
     */
    static class WrappedLoggerFactory implements ILoggerFactory {
        private final ILoggerFactory factory;

        public WrappedLoggerFactory(final ILoggerFactory factory) {
            this.factory = factory;
        }

        @Override
        public ILogger getLogger(final Class clazz) {
            // A null class throws NullPointerException, which callers of this method catch.
            return getLogger(clazz.getName());
        }

        @Override
        public ILogger getLogger(final String name) {
            // The new logger records this wrapper, so it is treated as current until another
            // wrapper is installed.
            return new WrappedLogger(factory.getLogger(name), name, this);
        }

        /**
         * Used by updateLogger to get the raw backend logger without wrapping it a second time.
         */
        private ILogger getNotWrappedLogger(final String name) {
            return factory.getLogger(name);
        }
    }

    /**
     * Holds one immutable LogRef that is replaced as a whole, so readers never see a logger paired
     * with the wrong name or factory. Only the name survives serialization. After deserialization
     * the stored factory is null, so the first updateLogger rebinds by name to the current
     * factory.
     */
    static class WrappedLogger implements ILogger, Serializable {
        private static final long serialVersionUID = -5453128289385267050L;
        /**
         * Volatile so a LogRef published by updateLogger on one thread is seen by calls on other
         * threads.
         */
        private volatile LogRef logRef;

        public WrappedLogger(final ILogger logger, final String name, final WrappedLoggerFactory ref) {
            this.logRef = new LogRef(logger, name, ref);
        }

        @Override
        public void warnFormat(final String message, final Object... args) {
            try {
                // Every public logging method follows this pattern: rebind if the factory changed,
                // re-read logRef, then call the backend, turning any Throwable into a report.
                updateLogger();
                logRef.getLogger().warnFormat(message, args);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void warn(final Object message, final Throwable e) {
            try {
                updateLogger();
                // For String messages logged with a throwable, the bracketed environment string is
                // appended. Other message objects are passed through unchanged.
                if (message instanceof String)
                    logRef.getLogger().warn(message + getExEnvInfo(), e);
                else
                    logRef.getLogger().warn(message, e);

            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void warn(final Object message) {
            try {
                updateLogger();
                logRef.getLogger().warn(message);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public boolean isWarn() {
            try {
                updateLogger();
                return logRef.getLogger().isWarn();
            } catch (final Throwable thr) {
                // A failing backend check yields false, so callers skip the guarded message
                // instead of failing.
                reportLoggingError("Failed to log message", thr);
            }
            return false;
        }

        @Override
        public boolean isInfo() {
            try {
                updateLogger();
                return logRef.getLogger().isInfo();
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
            return false;
        }

        @Override
        public boolean isFatalError() {
            try {
                updateLogger();
                return logRef.getLogger().isFatalError();
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
            return false;
        }

        @Override
        public boolean isError() {
            try {
                updateLogger();
                return logRef.getLogger().isError();
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
            return false;
        }

        @Override
        public boolean isDebug() {
            try {

                updateLogger();
                return logRef.getLogger().isDebug();
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
            return false;
        }

        @Override
        public void infoFormat(final String message, final Object... args) {
            try {
                updateLogger();
                logRef.getLogger().infoFormat(message, args);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void info(final Object message, final Throwable e) {
            try {
                updateLogger();
                if (message instanceof String)
                    logRef.getLogger().info(message + getExEnvInfo(), e);
                else
                    logRef.getLogger().info(message, e);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void info(final Object message) {
            try {
                updateLogger();
                logRef.getLogger().info(message);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void fatalErrorFormat(final String message, final Object... args) {
            try {
                updateLogger();
                logRef.getLogger().fatalErrorFormat(message, args);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void fatalError(final Object message, final Throwable e) {
            try {
                updateLogger();
                if (message instanceof String)
                    logRef.getLogger().fatalError(message + getExEnvInfo(), e);
                else
                    logRef.getLogger().fatalError(message, e);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void fatalError(final Object message) {
            try {
                updateLogger();
                logRef.getLogger().fatalError(message);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void errorFormat(final String message, final Object... args) {
            try {
                updateLogger();
                logRef.getLogger().errorFormat(message, args);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void error(final Object message, final Throwable e) {
            try {
                updateLogger();
                if (message instanceof String)
                    logRef.getLogger().error(message + getExEnvInfo(), e);
                else
                    logRef.getLogger().error(message, e);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void error(final Object message) {
            try {
                updateLogger();
                logRef.getLogger().error(message);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void debugFormat(final String message, final Object... args) {
            try {
                updateLogger();
                logRef.getLogger().debugFormat(message, args);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void debug(final Object message, final Throwable e) {
            try {
                updateLogger();
                if (message instanceof String)
                    logRef.getLogger().debug(message + getExEnvInfo(), e);
                else
                    logRef.getLogger().debug(message, e);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public void debug(final Object message) {
            try {
                updateLogger();
                logRef.getLogger().debug(message);
            } catch (final Throwable thr) {
                reportLoggingError("Failed to log message", thr);
            }
        }

        @Override
        public ILogger createChildLogger(final String name) {
            // Unlike the other methods, there is no try block here, so exceptions from the backend
            // reach the caller.
            updateLogger();
            // Read once, so the backend logger, name and factory all come from the same snapshot.
            final LogRef loggerRef = logRef;
            // The child name is the parent name, a dot and the given name, for example "a.b" with
            // "c" gives "a.b.c". The child is bound to the parent's factory, so it rebinds on its
            // own if that factory is stale.
            return new WrappedLogger(loggerRef.getLogger().createChildLogger(name),
                    loggerRef.loggerName() + "." + name, loggerRef.getFactory());
        }

        private void updateLogger() {
            // Both volatile fields are read once into locals, so the comparison and the rebuild
            // use consistent values.
            final WrappedLoggerFactory factory = loggerFactory;
            final LogRef ref = logRef;
            // Identity comparison: reinstalling the same backend factory still counts as a change,
            // because setLoggerFactory wraps it anew.
            if ((factory != null) && (factory != ref.getFactory())) {
                ILogger logger = null;
                String name = ref.loggerName();
                try {
                    logger = factory.getNotWrappedLogger(name);
                } catch (final Throwable thr) {
                    reportLoggingError("Exception creating logger", thr);
                } finally {
                    // Also covers a factory that returned null. The new LogRef is published in
                    // every case, so a failing factory is not retried on every call.
                    if (logger == null) {
                        logger = NullLoggerImpl.SINGLETON;
                    }
                    logRef = new LogRef(logger, name, factory);
                }
            }
        }

        /**
         * Immutable triple of backend logger, name and factory wrapper. The first two are
         * transient, so only the name is serialized.
         */
        private static class LogRef implements Serializable {
            private static final long serialVersionUID = 5567160168754947534L;
            private final transient ILogger logger;
            private final transient WrappedLoggerFactory ref;
            private final String name;

            public LogRef(final ILogger logger, final String name, final WrappedLoggerFactory ref) {
                this.logger = logger;
                this.ref = ref;
                this.name = name;
            }

            public WrappedLoggerFactory getFactory() {
                return ref;
            }

            public ILogger getLogger() {
                return logger;
            }

            public String loggerName() {
                return name;
            }
        }
    }

    /**
     * Silent unless debug mode is on. It prints the message and, when a throwable is given, ": "
     * followed by its stack trace. With a null throwable no newline is written.
     */
    protected static void reportLoggingError(final String msg, final Throwable thr) {
        if (LOG_FACTORY_DEBUG) {
            LOGGING_ERR_STREAM.print(msg);
            if (thr != null) {
                LOGGING_ERR_STREAM.print(": ");
                thr.printStackTrace(LOGGING_ERR_STREAM);
            }
        }
    }
}
