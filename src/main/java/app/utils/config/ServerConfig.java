/*
 * Reads the web server settings from AppConfig, fills in defaults, and derives from them the base
 * address, endpoint URIs, context paths and the management endpoints to expose. Each getter reads
 * AppConfig again on every call, so its result follows the current configuration. reload copies
 * protocol, host, port and servlet context path into system properties. When the protocol resolves
 * to HTTPS, it also builds CXF TLS server parameters and caches them in a static field that
 * getTLSConfig returns; that field is null until a reload sets it.
 */
package app.utils.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.http.HttpScheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds properties to configure the Webserver serving the JAX-RS REST endpoints.
 *
 */
public class ServerConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    public static final String PROTOCOL_SYS_PROP_KEY = "microservice.server.protocol";
    public static final String HOST_SYS_PROP_KEY = "microservice.server.host";
    public static final String PORT_SYS_PROP_KEY = "microservice.server.port";
    public static final String SERVLET_CONTEXT_PATH_SYS_PROP_KEY = "microservice.server.servlet.context-path";

    public static final String DEFAULT_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8065;
    public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/";

    public static final String MGMT_JOLOKIA_ENDPOINT = "jolokia";
    public static final String MGMT_PROMETHEUS_ENDPOINT = "prometheus";
    public static final String MGMT_HEALTH_ENDPOINT = "health";
    public static final String MGMT_CAMEL_HEALTH_ENDPOINT = "ready";
    public static final String MGMT_INFO_ENDPOINT = "info";
    public static final String MGMT_SHUTDOWN_ENDPOINT = "shutdown";
    /**
     * The "ready" name is not in this list, so a "*" exposure setting does not add it.
     */
    public static final List<String> MGMT_ALL_ENDPOINTS = List.of(
            MGMT_JOLOKIA_ENDPOINT, MGMT_PROMETHEUS_ENDPOINT,
            MGMT_HEALTH_ENDPOINT, MGMT_INFO_ENDPOINT, MGMT_SHUTDOWN_ENDPOINT);
    public static final String DEFAULT_MGMT_BASE_PATH = "/";

    /**
     * Written only by reload: set to null for plain HTTP, and left at its previous value if
     * building the TLS parameters throws.
     */
    private static TLSServerParameters tlsConfig;

    public static TLSServerParameters getTLSConfig() {
        return tlsConfig;
    }

    public static void reload() {
        setSystemProperties();
        // Jetty's HTTPS scheme name is compared case-insensitively with the resolved protocol,
        // which is either "https" or "http".
        if (HttpScheme.HTTPS.toString().equalsIgnoreCase(getProtocol())) {
            try {
                tlsConfig = loadTLSConfig();
            } catch (IOException | GeneralSecurityException e) {
                LOG.error(String.format("Loading SSL/TLS from %s resulted in exception, startup errors may occur",
                        AppConfig.getString("server.ssl.key-store", "config/servicestore.jks")), e);
            }
        } else {
            tlsConfig = null;
        }
    }

    private static void setSystemProperties() {
        // Expose the server settings as system properties
        System.setProperty(PROTOCOL_SYS_PROP_KEY, getProtocol());
        System.setProperty(HOST_SYS_PROP_KEY, getHost());
        System.setProperty(PORT_SYS_PROP_KEY, Integer.toString(getPort()));
        System.setProperty(SERVLET_CONTEXT_PATH_SYS_PROP_KEY, getServletContextPath());
    }

    /**
     * Client authentication is neither required nor requested, so clients can connect without
     * presenting certificates. The key password and the keystore password both come from the same
     * property. The checked exceptions come from the TLSServerParametersConfig constructor, which
     * builds the key managers from the keystore.
     */
    private static TLSServerParametersConfig loadTLSConfig() throws IOException, GeneralSecurityException {
        TLSServerParametersType tlsServerParameters = new TLSServerParametersType();
        tlsServerParameters.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));

        ClientAuthentication cau = new ClientAuthentication();
        cau.setRequired(false);
        cau.setWant(false);
        tlsServerParameters.setClientAuthentication(cau);

        KeyManagersType kmt = new KeyManagersType();
        kmt.setKeyStore(getKeystore());
        kmt.setKeyPassword(AppConfig.getString("server.ssl.key-store-password"));
        tlsServerParameters.setKeyManagers(kmt);

        return new TLSServerParametersConfig(tlsServerParameters);
    }

    private static KeyStoreType getKeystore() {
        KeyStoreType kst = new KeyStoreType();
        String source = AppConfig.getString("server.ssl.key-store", "config/servicestore.jks");
        // The path is checked relative to the working directory. If no such file exists, for
        // example with the default "config/servicestore.jks", the same string is used as a
        // classpath resource name.
        if (Files.exists(Path.of(source))) {
            // It is a FileSystem file reference
            kst.setFile(source);
        } else {
            // Lookup the file on the classpath; typically inside a 'resources' folder
            kst.setResource(source);
        }
        kst.setPassword(AppConfig.getString("server.ssl.key-store-password"));
        kst.setType(AppConfig.getString("server.ssl.key-store-type"));
        return kst;
    }

    /**
     * {@value #DEFAULT_PROTOCOL} or {@value #HTTPS_PROTOCOL}
     *
     * @return {@value #DEFAULT_PROTOCOL} if not otherwise configured
     */
    public static String getProtocol() {
        // A true security.require-ssl overrides server.protocol. Otherwise "HTTPS" in any letter
        // case gives "https", and anything else, including an unset value, gives "http".
        boolean isSSLEnabled = AppConfig.getBoolean("security.require-ssl", false);

        if (isSSLEnabled) {
            return HTTPS_PROTOCOL;
        } else {
            String protocol = AppConfig.getString("server.protocol");
            if (HTTPS_PROTOCOL.equalsIgnoreCase(protocol)) {
                return HTTPS_PROTOCOL;
            } else {
                return DEFAULT_PROTOCOL;
            }
        }
    }

    /**
     * @return {@value #DEFAULT_HOST} if not otherwise configured
     */
    public static String getHost() {
        return AppConfig.getNonEmptyString("server.host", DEFAULT_HOST);
    }

    /**
     * @return {@value #DEFAULT_PORT} if not otherwise configured
     */
    public static int getPort() {
        int result = AppConfig.getInt("server.port", -1);
        // A missing or negative port falls back to 8065. A port of 0 passes through, since 0 > -1.
        return (result > -1) ? result : DEFAULT_PORT;
    }

    public static String getAddress() {
        return String.format("%s://%s:%s", getProtocol(), getHost(), getPort());
    }

    public static String getAddress(String endpointFromContextFile) throws URISyntaxException {
        return getURI(endpointFromContextFile).toString();
    }

    public static URI getURI(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(getProtocol());
        uriBuilder.setHost(getHost());
        uriBuilder.setPort(getPort());
        return uriBuilder.build();
    }

    /*
     * If the Servlet Context Path is not set, the default {@value #DEFAULT_SERVLET_CONTEXT_PATH} path is returned.
     * If the configured path ends in / like /path/ then it is changed to /path
     */
    public static String getServletContextPath() {
        String result = AppConfig.getNonEmptyString("server.servlet.context-path", DEFAULT_SERVLET_CONTEXT_PATH);
        // Only one trailing slash is removed: "/path//" becomes "/path/". The root "/" is kept
        // because its length is 1.
        return (result.length() > 1 && result.endsWith("/")) ? result.substring(0, result.length() - 1) : result;
    }

    /*
     * see {@link #getServletContextPath()}
     *
     * If the configured path ends in / like /path/ then it is changed to
     * /path ensuring appended endpoints do not include a '//' double slash
     */
    public static String getMgmtContextPath() {
        String result = AppConfig.getNonEmptyString("management.server.base-path", DEFAULT_MGMT_BASE_PATH);
        return (result.length() > 1 && result.endsWith("/")) ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * @return endpoints should be appended to this path
     */
    public static String getMgmtEndpointsPrefix() {
        String mgmtPath = getMgmtContextPath();
        if (mgmtPath.endsWith("/")) {
            return String.format("%s%s", getAddress(), mgmtPath);
        } else {
            return String.format("%s%s/", getAddress(), mgmtPath);
        }
    }

    /**
     *
     * @return A limited list of management endpoints to add.
     */
    public static List<String> getMgmtEndpointsToAdd() {
        String stringValue = AppConfig.getString("management.endpoints.web.exposure.include", null);
        // An unset property exposes only the health endpoint, unlike a blank value, which exposes
        // none.
        if (null == stringValue) {
            return List.of(MGMT_HEALTH_ENDPOINT);
        }

        // All whitespace is removed, so " health , info " becomes "health,info".
        stringValue = stringValue.replaceAll("\\s+", "");
        if ("".equals(stringValue)) {
            return List.of();
        }

        Set<String> endpointsToAdd = new HashSet<>();
        // Names are not checked against the known endpoints. They are lowercased and deduplicated,
        // and an empty entry between two commas is kept as an empty name.
        for (String endpoint : stringValue.split(",")) {
            if ("*".equals(endpoint)) {
                // A "*" anywhere in the list returns every endpoint at once, whatever other names
                // appear.
                return MGMT_ALL_ENDPOINTS;
            } else {
                endpointsToAdd.add(endpoint.toLowerCase());
            }
        }

        // The result is unmodifiable, and its order follows the HashSet rather than the configured
        // order.
        return List.copyOf(endpointsToAdd);
    }

}
