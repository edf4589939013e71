package com.seldetia.platform.commons;

import com.seldetia.platform.commons.util.ClassLoaderUtils;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Properties;

/**
 * PsdkCustomization is to provide a flexible customization ability for the specific features of the Genesys product
 * <p/>
 * Values of customization options are stored as Strings and can be converted to numeric type as necessary.
 * For boolean options values '1', 'true', 'yes' and 'on' considered as true-condition (case insensitive).
 * Any other value considered as false-condition.
 * Respective methods to obtain values for int and boolean types will return default value (second parameter) if value could not be correctly converted to desired numeric type.
 * <p/>
 * Any option could be set explicitly by using -Dname=value at command line or by a Property Manager (i.e. by System.setProperty).
 * Additionally option could be set by specifying string value in the dot separated format form a "PlatformSDK.xml" file located in the class root
 * (!) System properties has a higher priority than values from the "PlatformSDK.xml" file.
 * <p/>
 * Branches:
 * Option branching introduced for easy adjustment of individual connections behaviour.
 * Options with branching support means that value retrieving for any enumeration option supports specified branch-name to check for value specific for requested branch.
 * To define branch-specific option use full name of the option with branch-name inserted before its last dot-separated part.
 * For example:
 * [DisableUnknownProtocolMessageDelivery, WebMediaProtocolTargetXmlVersion, etc]
 * To activate support of branching for any option is necessary to define attribute isBrancheable = true
 */
@SuppressWarnings("unused")
public final class PsdkCustomization {

    /**
     * Contains all publicly exposed options.
     */
    public static enum PsdkOption {
        DefaultCharsetEncoding("com.seldetia.platform.defaultcharset"),
        PsdkConnectionFactory("com.seldetia.platform.commons.connection.factory.class"),
        NettyTransportType("com.seldetia.platform.commons.connection.impl.netty.transport"),
        NettyMinServerBossThreads("com.seldetia.platform.commons.connection.impl.netty.min-boss-threads"),
        NettyMaxServerBossThreads("com.seldetia.platform.commons.connection.impl.netty.max-boss-threads"),
        NettyMinServerWorkerThreads("com.seldetia.platform.commons.connection.impl.netty.min-worker-threads"),
        NettyMaxServerWorkerThreads("com.seldetia.platform.commons.connection.impl.netty.max-worker-threads"),
        ConnectionProxyHost("com.seldetia.platform.commons.connection.conn-proxy-host"),
        ConnectionProxyPort("com.seldetia.platform.commons.connection.conn-proxy-port"),
        ConnectionProxyType("com.seldetia.platform.commons.connection.conn-proxy-type"),
        ConnectionProxyUser("com.seldetia.platform.commons.connection.conn-proxy-user"),
        ConnectionProxyPass("com.seldetia.platform.commons.connection.conn-proxy-pass"),
        AuthorizationTicketAcquirer("com.genesys.protocol.auth.ticket.acquirer"),
        ConnExecKeepAlive("com.seldetia.platform.commons.connection.executor.keepAliveTime"),
        ConnExecMaxPoolSize("com.seldetia.platform.commons.connection.executor.maximumPoolSize"),
        ConnExecQueueSize("com.seldetia.platform.commons.connection.executor.queueSize"),
        LicenseManagerClass("com.seldetia.platform.license"),
        DOMDocumentBuilder("com.seldetia.platform.commons.xml-doc-builder-factory"),
        XMLTransformerFactory("com.seldetia.platform.commons.xml-transformer-factory"),
        @Deprecated
        XPathFactory("com.seldetia.platform.commons.xml-xpath-factory"),
        WebMediaProtocolTargetXmlVersion("com.seldetia.platform.WebMedia.target-xml-version", true),
        WebMediaProtocolReplaceIllegalUnicodeChars("com.seldetia.platform.WebMedia.replace-illegal-unicode-chars", true),
        WebMediaProtocolIllegalUnicodeCharsReplacement("com.seldetia.platform.WebMedia.illegal-unicode-chars-replacement", true),
        DisableUnknownProtocolMessageDelivery("com.seldetia.platform.disable-unknown-incoming-messages", true),
        @Deprecated
        KVBindingVersion("com.seldetia.platform.commons.collections.kvbinding.version"),
        PsdkLoggerFactory("com.seldetia.platform.commons.log.loggerFactory"),
        PsdkLoggerDebug("com.seldetia.platform.commons.log.debug"),
        PsdkLoggerConsoleLevel("com.seldetia.platform.commons.log.console.level"),
        PsdkTlsDefaultVersion("com.seldetia.platform.commons.connection.tlsDefaultVersion"),
        PsdkLoggerTraceMessages("com.seldetia.platform.trace-messages", true),
        PsdkTimerShutdownDelay("com.seldetia.platform.commons.timer.shutdownDelay"),
        StatServerClientCapabilities("com.seldetia.platform.reporting.protocol.statserver.clientCapabilities"),
        ConnectionExecutorCoreThreadCount("com.seldetia.platform.commons.connection.executor.coreThreadCount"),
        SupportURIWithIncorrectSyntax("com.seldetia.platform.commons.protocol.supportURIWithIncorrectSyntax"),
        LogConnectionTraffic("com.seldetia.platform.commons.connection.logTraffic"),
        DisableXmlConfData("com.seldetia.platform.configuration.protocol.disableXmlConfData"),
        TransportFactoryImpl("com.genesys.platform.protocol.transport.factory", false),
        PsdkSocketAddressResolver("com.seldetia.platform.commons.connection.socket-address-resolver"),
        DisableLazyParsing("com.seldetia.platform.configuration.protocol.DisableLazyParsing", true),
        DefaultBacklog("com.seldetia.platform.common.protocol.server.backlog", true),
        DefaultRESTReadTimeout("com.seldetia.platform.cloudtemplate.rest.read-timeout"),
        DefaultRESTConnectTimeout("com.seldetia.platform.cloudtemplate.rest.connect-timeout"),
        DefaultRESTRequestTimeout("com.seldetia.platform.cloudtemplate.rest.request-timeout"),
        UseNetty4SslContextProvider("com.seldetia.platform.common.connection.netty4-sslcontext-provider"),
        MissingAttributeNotificationEnabled("com.seldetia.platform.common.missing-attribute-notification-enabled"),
        EnabledCanceledTasks("com.seldetia.platform.commons.protocol.enabled-canceled-tasks"),
        /**
         * to determine whether session should be restored or both client and server sides should be initialized from scratch, when reconnecting after an Error event.
         */
        ReconnectOnErrorRestoreSession("com.seldetia.platform.configuration.protocol.reconnect-on-error-restore-session");

        private static final long serialVersionUID = 3131902399506407072L;

        private final String key;
        private final boolean isBrancheable;

        private PsdkOption(String keyName) {
            this(keyName, false);
        }

        private PsdkOption(String keyName, boolean isBrancheable) {
            this.key = keyName;
            this.isBrancheable = isBrancheable;
        }

        public String key() {
            return this.key;
        }

        public boolean isBrancheable() {
            return this.isBrancheable;
        }
    }


    /**
     * Default option values loaded from the "PlatformSDK.xml" resource
     */
    private static final Properties propertiesDefaults = new Properties();

    static {
        // A missing resource makes the stream null, loadFromXML throws, and the exception is
        // swallowed; defaults then stay empty and only system properties apply.
        try (InputStream resources = ClassLoaderUtils.getClassLoader(PsdkCustomization.class).getResourceAsStream("PlatformSDK.xml")) {
            propertiesDefaults.loadFromXML(resources);
            // Only these XML factory options are copied into system properties, presumably so that
            // JDK lookups reading system properties see them; other defaults are read only through
            // getOption.
            copyDefaultOption(PsdkOption.DOMDocumentBuilder);
            copyDefaultOption(PsdkOption.XMLTransformerFactory);
            copyDefaultOption(PsdkOption.XPathFactory);

        } catch (Exception ignored) {
        }
    }

    /**
     * Function copies option from the default options store to system properties
     * System properties take precedence to the default options
     *
     * @param option
     */
    private static void copyDefaultOption(PsdkOption option) {
        String optVal = propertiesDefaults.getProperty(option.key());
        if (optVal != null) {
            try {
                String defVal = System.getProperty(option.key());
                if (defVal == null) {
                    // An existing system property is never overwritten, so command-line values win
                    // over the resource file.
                    System.setProperty(option.key(), optVal);
                }
            } catch (Exception ex) {
                // nothing
            }
        }
    }

    /**
     * Gets string value of specified option or null if option is not defined
     *
     * @param option option name
     * @return value of specified option or null if option is not defined
     */
    public static String getOption(PsdkOption option) {
        return getOption(option, null, null);
    }

    /**
     * Gets string value of specified option in contest of branch or null if option is not defined in any context.
     *
     * @param option  option name
     * @param branch  branch name or null
     * @param orOther value to return if specified option is not defined. May be null
     * @return value of specified option or orOther value if option is not defined of null if is is not defined and orOther is null
     */
    public static String getOption(PsdkOption option, String branch, String orOther) {
        String value = null;

        // Lookup order: branch key in system properties, branch key in defaults, plain key in
        // system properties, plain key in defaults, then orOther.
        String branchKey = makeBranchKey(option, branch);
        if (branchKey != null) {
            // consider a branch-target option

            // first of all - look through system properties
            try {
                // A SecurityManager may refuse property access; that source is then skipped
                // instead of failing the lookup.
                value = System.getProperty(branchKey);
                if (value != null) return value;
            } catch (Exception ex) {
                // nothing to do
            }

            // take a look to the default options store
            value = propertiesDefaults.getProperty(branchKey);
            if (value != null) return value;
        }

        String key = option.key();

        // first of all - look through system properties
        try {
            value = System.getProperty(key);
            if (value != null) return value;
        } catch (Exception ex) {
            // nothing to do
        }

        // take a look to the default options store
        value = propertiesDefaults.getProperty(key);
        if (value != null) return value;

        return orOther;
    }

    /**
     * Gets int value of specified option
     *
     * @param option       option name
     * @param defaultValue value to return if specified option is not defined or has invalid format.
     * @return value of specified option or defaultValue if option is not defined.
     * May be null if default value is null and option is not defined.
     */
    public static Integer getIntOption(PsdkOption option, Integer defaultValue) {
        return getIntOption(option, null, defaultValue);
    }

    /**
     * Gets int value of specified option in contest of branch
     *
     * @param option       option name
     * @param branch       branch name or null
     * @param defaultValue value to return if specified option is not defined or has invalid format.
     * @return value of specified option or defaultValue if option is not defined.
     * May be null if default value is null and option is not defined.
     */
    public static Integer getIntOption(PsdkOption option, String branch, Integer defaultValue) {
        String value = getOption(option, branch, null);
        Integer iVal = defaultValue;
        if (value != null) {
            try {
                // An unparsable value such as "12a" falls back to defaultValue instead of
                // throwing.
                iVal = Integer.parseInt(value);
            } catch (NumberFormatException nex) {
                // ignore
            }
        }
        return iVal;
    }

    /**
     * Gets boolean value of specified option
     *
     * @param option       option name
     * @param defaultValue value to return if specified option is not defined.
     */
    public static Boolean getBoolOption(PsdkOption option, Boolean defaultValue) {
        return getBoolOption(option, null, defaultValue);
    }

    /**
     * Gets boolean value of specified option in contest of branch
     *
     * @param option       option name
     * @param branch       branch name or null
     * @param defaultValue value to return if specified option is not defined.
     */
    public static Boolean getBoolOption(PsdkOption option, String branch, Boolean defaultValue) {
        String value = getOption(option, branch, null);
        Boolean bVal = defaultValue;
        if (value != null) {
            value = value.trim();
            // Any defined value outside "1", "true", "yes" and "on" yields false, not
            // defaultValue; for example "  Yes " gives true after trimming.
            bVal = value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
        }
        return bVal;
    }

    /**
     * Sets specified option
     *
     * @param option      option name
     * @param optionValue value to set. Null parameter value causes to remove any previously set value for specified option.
     */
    public static void setOption(PsdkOption option, String optionValue) {
        setOption(option, null, optionValue);
    }

    /**
     * Sets specified option in particular context of the branch
     *
     * @param option      option name
     * @param branch      branch name or null
     * @param optionValue value to set. Null parameter value causes to remove any previously set value for specified option.
     */
    public static void setOption(PsdkOption option, String branch, String optionValue) {
        // With no branch the plain key is used; a non-null branch on a non-branchable option
        // throws IllegalArgumentException.
        String key = makeBranchKey(option, branch);
        if (key == null) key = option.key();

        try {
            if (optionValue == null)
                System.clearProperty(key);
            else
                System.setProperty(key, optionValue);
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /**
     * Dumps all current PsdkCustomization options and their values
     *
     * @return string represents all PSDK customization options and their values
     */
    public static String toStringDump() {
        StringBuilder sb = new StringBuilder("PsdkCustomization(\n    ");
        for (PsdkOption opt : PsdkOption.values()) {
            String optName = opt.key();
            LinkedList<String> branches = null;

            if (opt.isBrancheable()) {
                // For "a.b.c" the prefix is "a.b." and the suffix ".c"; a key "a.b.X.c" matches
                // and yields branch "X".
                int dotPos = optName.lastIndexOf('.');
                String optPref = optName.substring(0, dotPos + 1);
                String optSuff = optName.substring(dotPos);

                branches = new LinkedList<>();
                try {
                    for (Object okey : System.getProperties().keySet()) {
                        String ikey = okey.toString();
                        // The length check excludes the plain key itself, whose prefix and suffix
                        // overlap on the dot.
                        if (ikey.startsWith(optPref) && ikey.endsWith(optSuff) && ikey.length() > optName.length()) {
                            branches.add(ikey.substring(optPref.length(), ikey.length() - optSuff.length()));
                        }
                    }
                } catch (Exception ex) {
                    // nothing to do
                }
                // Branches already found in system properties are not added again, so each branch
                // is listed once.
                for (Object okey : propertiesDefaults.keySet()) {
                    String ikey = okey.toString();
                    if (ikey.startsWith(optPref) && ikey.endsWith(optSuff) && ikey.length() > optName.length()) {
                        String brName = ikey.substring(optPref.length(), ikey.length() - optSuff.length());
                        if (!branches.contains(brName))
                            branches.add(brName);
                    }
                }
            }

            String val = getOption(opt);
            // Options with neither a plain value nor any branches are omitted from the dump.
            if (val == null && (branches == null || branches.isEmpty()))
                continue;

            sb.append(opt.name()).append('(').append(opt.key()).append(") ");

            if (val != null) {
                sb.append("= \"").append(val).append('"');
            } else {
                sb.append("is not set");
            }
            sb.append("\n    ");

            if (branches != null && !branches.isEmpty()) {
                for (String branch : branches) {
                    sb.append("        + [\"").append(branch).append("\"] = ").append(getOption(opt, branch, null)).append("\n    ");
                }
            }
        }

        // Removes the trailing newline and four-space indent; with no options printed this leaves
        // "PsdkCustomization()".
        sb.setLength(sb.length() - 5);
        sb.append(')');

        return sb.toString();
    }

    //======================================================================================================================
    // (NON PUBLIC)
    //======================================================================================================================

    /**
     * Prevents instance creation
     */
    private PsdkCustomization() {
    }

    /**
     * Builds branched option name
     *
     * @param option psdk source option
     * @param branch branch name or null of branching does not require
     * @return If branch name is not specified returns null
     * @throws IllegalArgumentException if specified option does not supports branching
     */
    private static String makeBranchKey(PsdkOption option, String branch) {
        // An empty or null branch means no branching and is accepted for any option.
        if (branch == null || branch.length() <= 0) return null;

        String key = option.key();
        if (!option.isBrancheable())
            throw new IllegalArgumentException("Option '" + key + "' does not support branching");

        int pos = key.lastIndexOf('.');
        // The branch goes before the last key segment: "com.x.target" with branch "b1" becomes
        // "com.x.b1.target"; a key with no dot, or a dot at index 0, gives null.
        return (pos > 0) ? (key.substring(0, pos) + '.' + branch + key.substring(pos)) : null;
    }
}
