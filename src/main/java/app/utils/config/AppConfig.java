package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the application settings. A key's value is the system property of that name when it is set,
 * else the one in application.properties at the classpath root, else the given default.
 *
 */
public class AppConfig {

    /**
     * Declared before FILE_PROPERTIES because static fields initialise in order and
     * loadFileProperties uses LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    private static final String PROPERTIES_RESOURCE = "application.properties";

    /**
     * Read once, at class initialisation, so later edits to the file are not seen.
     */
    private static final Properties FILE_PROPERTIES = loadFileProperties();

    private static Properties loadFileProperties() {
        Properties properties = new Properties();
        // No file on the classpath means no values from it.
        try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(PROPERTIES_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Logged rather than thrown, so class initialisation still completes.
            LOG.error(String.format("Reading %s from the classpath failed", PROPERTIES_RESOURCE), e);
        }
        return properties;
    }

    /**
     * @return the configured value, or null if the key is not set
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        // Looked up at each call, so a system property set since is seen.
        return System.getProperty(key, FILE_PROPERTIES.getProperty(key, defaultValue));
    }

    /**
     * @return defaultValue if the key is not set or its value is empty
     */
    public static String getNonEmptyString(String key, String defaultValue) {
        String result = getString(key);
        return (result == null || result.isEmpty()) ? defaultValue : result;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String result = getString(key);
        // Any value but "true" in any case gives false, e.g. "yes" or "", not the default.
        return (result == null) ? defaultValue : Boolean.parseBoolean(result.trim());
    }

    public static int getInt(String key, int defaultValue) {
        String result = getString(key);
        // A non-numeric or empty value throws NumberFormatException; surrounding spaces are
        // allowed, e.g. " 9000 " gives 9000.
        return (result == null) ? defaultValue : Integer.parseInt(result.trim());
    }

}
