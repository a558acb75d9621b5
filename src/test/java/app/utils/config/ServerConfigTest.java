/*
 * Tests ServerConfig by setting system properties, calling its getters or reload, and checking
 * results, published properties and the TLS parameters. Each test records the keys it sets, and an
 * after-each hook clears them, together with the four keys reload publishes, so no test sees
 * another's settings.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Settings come as system properties; the test key store's password, type and alias from the test
 * application.properties.
 */
class ServerConfigTest {

    /**
     * These four start in the list because reload writes them as system properties, and they must
     * be cleared even in tests that never set them.
     */
    private final List<String> keysSet = new ArrayList<>(List.of(ServerConfig.PROTOCOL_SYS_PROP_KEY,
            ServerConfig.HOST_SYS_PROP_KEY, ServerConfig.PORT_SYS_PROP_KEY,
            ServerConfig.SERVLET_CONTEXT_PATH_SYS_PROP_KEY));

    /**
     * The key is recorded before it is set, so the after-each hook clears it. A key set twice is
     * listed twice, and clearing it twice does no harm.
     */
    private void set(String key, String value) {
        keysSet.add(key);
        System.setProperty(key, value);
    }

    @AfterEach
    void clearSettings() {
        keysSet.forEach(System::clearProperty);
    }

    @Test
    void reloadPublishesSettingsAsSystemProperties() {
        set("server.host", "0.0.0.0");
        set("server.port", "9000");
        set("server.servlet.context-path", "/api/");
        // Expected trace: no protocol is set, so "http" is published, and the context path "/api/"
        // is published without its trailing slash as "/api".
        ServerConfig.reload();
        assertEquals("http", System.getProperty(ServerConfig.PROTOCOL_SYS_PROP_KEY));
        assertEquals("0.0.0.0", System.getProperty(ServerConfig.HOST_SYS_PROP_KEY));
        assertEquals("9000", System.getProperty(ServerConfig.PORT_SYS_PROP_KEY));
        assertEquals("/api", System.getProperty(ServerConfig.SERVLET_CONTEXT_PATH_SYS_PROP_KEY));
    }

    @Test
    void reloadWithHttpsLoadsKeyStoreFromFilePathAndHttpClearsIt() {
        set("server.protocol", "https");
        set("server.ssl.key-store", "src/test/resources/config/servicestore.jks");
        // The key store's password, type and alias come from the test application.properties, so
        // the expected alias is "server" with one key manager.
        ServerConfig.reload();
        TLSServerParameters tls = ServerConfig.getTLSConfig();
        assertNotNull(tls);
        assertEquals(1, tls.getKeyManagers().length);
        assertEquals("server", tls.getCertAlias());

        set("server.protocol", "http");
        // Reloading with http must drop the TLS parameters built by the previous reload.
        ServerConfig.reload();
        assertNull(ServerConfig.getTLSConfig());
    }

    @Test
    void reloadWithHttpsLoadsDefaultKeyStoreFromClasspath() {
        set("security.require-ssl", "true");
        // Only the require-ssl flag is set, so reload must switch to https and find the key store
        // without a key-store path.
        ServerConfig.reload();
        assertNotNull(ServerConfig.getTLSConfig());
    }

    @Test
    void keyStoreWithWrongPasswordIsLoggedAndLeavesNoTlsConfig() {
        ServerConfig.reload();
        set("server.protocol", "https");
        set("server.ssl.key-store-password", "wrong");
        // System.err is swapped to capture the ERROR line, and restored in finally so a failing
        // reload does not leave it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ServerConfig.reload();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("ERROR app.utils.config.ServerConfig - Loading SSL/TLS from config/servicestore.jks"));
        assertNull(ServerConfig.getTLSConfig());
        // Failing to load the key store leaves no TLS parameters, yet https is still published.
        assertEquals("https", System.getProperty(ServerConfig.PROTOCOL_SYS_PROP_KEY));
    }

    @Test
    void addressFromProtocolHostAndPort() {
        set("server.protocol", "https");
        set("server.host", "example.local");
        set("server.port", "8443");
        assertEquals("https://example.local:8443", ServerConfig.getAddress());
    }

    @Test
    void protocolRules() {
        set("server.protocol", "http");
        set("security.require-ssl", "true");
        // require-ssl overrides an explicit http; "HtTpS" is matched without regard to case; an
        // unknown protocol such as "ftp" falls back to http.
        assertEquals("https", ServerConfig.getProtocol());
        set("security.require-ssl", "false");
        set("server.protocol", "HtTpS");
        assertEquals("https", ServerConfig.getProtocol());
        set("server.protocol", "ftp");
        assertEquals("http", ServerConfig.getProtocol());
    }

    @Test
    void emptyHostAndNegativePortGiveDefaultsAndZeroPortIsKept() {
        set("server.host", "");
        set("server.port", "-5");
        assertEquals("http://127.0.0.1:8065", ServerConfig.getAddress());
        set("server.port", "0");
        assertEquals(0, ServerConfig.getPort());
    }

    @Test
    void endpointTakesSchemeHostAndPortFromConfig() throws Exception {
        set("server.port", "9000");
        String endpoint = "ftp://other:1/orders?id=1";
        // The endpoint's scheme, host and port ("ftp", "other", 1) are replaced by the configured
        // ones; its path and query stay.
        assertEquals("http://127.0.0.1:9000/orders?id=1", ServerConfig.getURI(endpoint).toString());
        assertEquals("http://127.0.0.1:9000/orders?id=1", ServerConfig.getAddress(endpoint));
    }

    @Test
    void servletContextPathLosesTrailingSlashButRootStays() {
        set("server.servlet.context-path", "/api/");
        assertEquals("/api", ServerConfig.getServletContextPath());
        set("server.servlet.context-path", "/");
        assertEquals("/", ServerConfig.getServletContextPath());
    }

    @Test
    void mgmtEndpointsPrefix() {
        // Without a base path the prefix is the address plus "/"; with "/mgmt/" the context path
        // loses its trailing slash, and the prefix adds one back.
        assertEquals("http://127.0.0.1:8065/", ServerConfig.getMgmtEndpointsPrefix());
        set("management.server.base-path", "/mgmt/");
        assertEquals("/mgmt", ServerConfig.getMgmtContextPath());
        assertEquals("http://127.0.0.1:8065/mgmt/", ServerConfig.getMgmtEndpointsPrefix());
    }

    @Test
    void mgmtEndpointsToAdd() {
        String key = "management.endpoints.web.exposure.include";
        assertEquals(List.of("health"), ServerConfig.getMgmtEndpointsToAdd());
        set(key, "   ");
        assertEquals(List.of(), ServerConfig.getMgmtEndpointsToAdd());
        set(key, " health , INFO,info");
        List<String> endpoints = ServerConfig.getMgmtEndpointsToAdd();
        assertEquals(2, endpoints.size());
        // " health , INFO,info" is trimmed, lower-cased and deduplicated to two entries; their
        // order is not checked, hence the set comparison.
        assertEquals(Set.of("health", "info"), Set.copyOf(endpoints));
        set(key, "info,*");
        // A "*" anywhere in the list yields MGMT_ALL_ENDPOINTS.
        assertEquals(ServerConfig.MGMT_ALL_ENDPOINTS, ServerConfig.getMgmtEndpointsToAdd());
    }

}
