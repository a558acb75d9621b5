import app.utils.config.ServerConfig;

/**
 * Prints the server settings that ServerConfig reads from -D flags.
 * The first argument is an endpoint as a context file would name it.
 */
public class ServerConfigExample {

    public static void main(String[] args) throws Exception {
        // reload publishes the resolved settings under these keys as system properties, so without
        // it the loop below may print null for keys not passed as -D flags.
        ServerConfig.reload();
        System.out.println("address: " + ServerConfig.getAddress());
        for (String key : new String[] {ServerConfig.PROTOCOL_SYS_PROP_KEY, ServerConfig.HOST_SYS_PROP_KEY,
                ServerConfig.PORT_SYS_PROP_KEY, ServerConfig.SERVLET_CONTEXT_PATH_SYS_PROP_KEY}) {
            System.out.println(key + ": " + System.getProperty(key));
        }
        System.out.println("servlet context path: " + ServerConfig.getServletContextPath());
        System.out.println("management endpoints prefix: " + ServerConfig.getMgmtEndpointsPrefix());
        System.out.println("management endpoints to add: " + ServerConfig.getMgmtEndpointsToAdd());
        // Only the endpoint's path and query are kept; scheme, host and port come from the
        // configuration.
        System.out.println("endpoint URI: " + ServerConfig.getURI(args.length > 0 ? args[0] : "/"));
        System.out.println(ServerConfig.getTLSConfig() == null ? "TLS: not loaded"
                : "TLS: loaded, certificate alias " + ServerConfig.getTLSConfig().getCertAlias());
    }
}
