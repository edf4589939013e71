package com.seldetia.platform.commons.util;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Optional;

/**
 * Utility class for getting PSDK version info. It aggregates version information of modules the library consists of.
 *
 */
public class PsdkVersionInfo {

    /**
     * Gets full version info as a 2D array of String. Each element is 4-value array consisting of <FileName, Version, Title, Vendor>
     * @return Full version information consisting of file names, versions, titles, vendors of PSDK modules
     */
    public static String[][] getJarsVersions() {
        // Version rows for the library's own jars.
        return getJarsVersions(psdkComponents);
    }

    /**
     * Gets full version info as a 2D array of String. Each element is 4-value array consisting of <FileName, Version, Title, Vendor>
     * @return Full version information of 3rd parties components that PSDK uses.
     */
    public static String[][] get3rdPartiesJarsVersions() {
        // Version rows for the third-party libraries it uses.
        return getJarsVersions(psdk3rdPartiesComponents); }

    /**
     * Reference to J9 helper code.
     */
    private static Optional<Method> J9Helper = null;

    /**
     * Returns version as a 2D array of String.
     * Each element is 4-value array: <FileName, Version, Title, Vendor >
     * @param componentsDefs 2D Array of 2-value elements: <FileName, ComponentClass>
     * @return 2D Array of String. Each element is 4-value array: <FileName, Version, Title, Vendor > .
     */
    private static String[][] getJarsVersions(String[][] componentsDefs) {
        // Lookup result is cached. null means not looked up yet; an empty Optional means the
        // helper is absent.
        if(J9Helper == null) {
            Method method = null;
            try {
                // The helper class is this class's name plus "_J9". Any failure to load it or find
                // its method leaves it absent.
                Class<?> j9helper = Class.forName(PsdkVersionInfo.class.getName() + "_J9");
                if(j9helper != null) {
                    method = j9helper.getDeclaredMethod("getJarsVersions", String[][].class);
                }
            }
            catch( Throwable ignored) {}
            J9Helper = Optional.ofNullable(method);
        }

        Method j9helper = J9Helper.orElse(null);
        if(j9helper != null) {
            try {
                // The cast to Object passes the array as one argument instead of spreading it as
                // varargs. Any failure falls back to the generic path below.
                return (String[][])j9helper.invoke(null, (Object)componentsDefs);
            }
            catch( Throwable ignored) {}
        }

        // Components whose class cannot be loaded are left out, so the result can be shorter than
        // the input. Version, title and vendor are null when the package has no such manifest
        // entries.
        LinkedList<String[]> resultSet = new LinkedList<>();

        for (int i = 0; i < componentsDefs.length; ++i) {
            String strJar = componentsDefs[i][0];
            String strClass = componentsDefs[i][1];

            String vers = null;
            String title = null;
            String vendor = null;

            try {
                // Loading also initializes the class.
                Class<?> oClass = Class.forName(strClass);
                if(oClass != null) {
                    Package oPkg = oClass.getPackage();
                    if (oPkg != null) {
                        vers = oPkg.getImplementationVersion();
                        title = oPkg.getImplementationTitle();
                        vendor = oPkg.getImplementationVendor();
                    }

                    resultSet.add(new String[] {
                            strJar,
                            vers,
                            title,
                            vendor
                    });
                }
            } catch (Throwable ignored) {}
        }

        return resultSet.toArray(new String[resultSet.size()][]);
    }


    /**
     * Each entry pairs a jar file name with a class from that jar. The version is read from that
     * class's package.
     */
    static private final String[][] psdkComponents =
            new String[][]{
                    new String[]{"kvlists.jar", "com.seldetia.platform.commons.collections.KeyValueCollection"},
                    new String[]{"kvlistbinding.jar", "com.seldetia.platform.commons.collections.keyvaluebinding.Action"},
                    new String[]{"commons.jar", "com.seldetia.platform.commons.util.CallstackUtils"},
                    new String[]{"system.jar", "com.seldetia.platform.commons.processing.Sink"},

                    new String[]{"connection.jar", "com.seldetia.platform.commons.connection.ConnectionException"},
                    new String[]{"protocol.jar", "com.seldetia.platform.commons.protocol.Referenceable"},

                    new String[]{"configurationprotocol.jar", "com.seldetia.platform.configuration.protocol.ConfServerProtocolHandshakeOptions"},
                    new String[]{"contactsprotocol.jar", "com.seldetia.platform.contacts.protocol.UniversalContactServerProtocolHandshakeOptions"},
                    new String[]{"managementprotocol.jar", "com.seldetia.platform.management.protocol.MessageServerProtocolHandshakeOptions"},

                    new String[]{"openmediaprotocol.jar", "com.seldetia.platform.openmedia.protocol.InteractionServerProtocolHandshakeOptions"},
                    new String[]{"outboundprotocol.jar", "com.seldetia.platform.outbound.protocol.OutboundServerProtocolHandshakeOptions"},
                    new String[]{"routingprotocol.jar", "com.seldetia.platform.routing.protocol.customserver.Status"},
                    new String[]{"reportingprotocol.jar", "com.seldetia.platform.reporting.protocol.StatServerProtocolHandshakeOptions"},
                    new String[]{"voiceprotocol.jar", "com.seldetia.platform.voice.protocol.TServerProtocolHandshakeOptions"},
                    new String[]{"webmediaprotocol.jar", "com.seldetia.platform.webmedia.protocol.BasicChatProtocolHandshakeOptions"},
                    new String[]{"dbserverprotocol.jar", "com.seldetia.platform.dbserver.protocol.dbserver.DbHeaderCollection"},
                    new String[]{"ursprotocol.jar", "com.seldetia.platform.routing.protocol.RoutingServerProtocolHandshakeOptions"},

                    new String[]{"switchpolicy.jar", "com.seldetia.platform.switchpolicy.SwitchPolicy"},

                    new String[]{"logging.jar", "com.seldetia.platform.logging.LoggerPolicy"},
                    new String[]{"commonsappblock.jar", "com.seldetia.platform.applicationblocks.commons.Action"},
                    new String[]{"comappblock.jar", "com.seldetia.platform.applicationblocks.com.WellKnownDBIDs"},
                    new String[]{"warmstandbyappblock.jar", "com.seldetia.platform.standby.WSDelayType"},
                    new String[]{"clusterprotocolappblock.jar", "com.seldetia.platform.clusterprotocol.ClusterProtocol"},

                    new String[]{"apptemplate.jar", "com.seldetia.platform.apptemplate.util.ConfigurationUtil"}, // attention - here appears type from apptemplate
                    new String[]{"apptemplate-log4j2.jar", "com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerDeliveryManager"}, // attention - here appears type from apptemplate

                    new String[]{"messagebrokerappblock.jar", "com.seldetia.platform.applicationblocks.commons.PredicateBase"},
                    new String[]{"protocolmanagerappblock.jar", "com.seldetia.platform.applicationblocks.commons.protocols.ProtocolConfiguration"}
            };


    /**
     * Here the first value is a display name, not a file name.
     */
    static private final String[][] psdk3rdPartiesComponents =
            new String[][]{
                    new String[]{"Netty", "io.netty.channel.ChannelException"},
                    new String[]{"Log4j v1.x", "org.apache.log4j.Level"},
                    new String[]{"Log4j2 API", "org.apache.logging.log4j.Level"},
                    new String[]{"Log4j2 Core", "org.apache.logging.log4j.core.LifeCycle"},
                    new String[]{"Log4j2 Slf4J Binding", "org.apache.logging.slf4j.Log4jMarker"},
                    new String[]{"Slf4j API", "org.slf4j.Marker"},
                    new String[]{"Slf4j Ext", "org.slf4j.ext.EventException"}
            };

}
