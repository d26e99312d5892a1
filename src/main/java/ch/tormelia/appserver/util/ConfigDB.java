/*
 * Holds the server settings in one static map, which load replaces as a whole with a map read
 * through SerialInputStream. load must run before the getters can return values from the file.
 * Values may be strings, nested maps (sections such as POST_SERVERS, SERVERS or REDIRECTOR) or
 * vectors, and the getters convert them. Numbers are parsed from text, with 0 for an absent name.
 * Switches count as on only for ON in any case. An absent section reads as an empty map, and most
 * text settings fall back to a given default or to null.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * the settings of the server, read once at start from a serial map
 */
public class ConfigDB {

    /**
     * Replaced as a whole by load; every getter reads whichever map is current.
     */
    private static Hashtable config = new ch.tormelia.util.Map(10);

    /**
     * reads the settings file
     *
     * @param file the settings file (a serial map)
     */
    public static void load(String file) throws IOException {
        Object o = SerialInputStream.loadObject(file);
        // Anything other than a Hashtable, null included, is rejected, so a bad file leaves the
        // previous settings in place.
        if (!(o instanceof Hashtable)) {
            throw new IOException("unable to read settings " + file);
        }
        config = (Hashtable) o;
    }

    private static Object get(String name) {
        return config.get(name);
    }

    private static int getInt(String name) {
        Object value = get(name);
        // An absent name gives 0, which the port checks treat as off; a non-numeric value throws
        // NumberFormatException, while "8443" gives 8443.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    private static boolean isOn(String name) {
        // An absent name or any value other than ON, in any case, counts as off.
        return getOptionNVL(name, "OFF").equalsIgnoreCase("ON");
    }

    public static String getOption(String name) {
        Object value = get(name);
        // toString lets non-string values, such as a number stored as an Integer, be read as text
        // too.
        return value == null ? null : value.toString();
    }

    public static String getOptionNVL(String name, String def) {
        String value = getOption(name);
        return value == null ? def : value;
    }

    public static String getOptionNVL(String section, String name, String def) {
        // A null section reads from the top level, so getOptionNVL(null, "HOST", d) is the same as
        // getOptionNVL("HOST", d).
        if (section == null) {
            return getOptionNVL(name, def);
        }
        Object value = getLocalOptions(section).get(name);
        return value == null ? def : value.toString();
    }

    /**
     * @return the map section; an empty map if absent
     */
    public static Hashtable getLocalOptions(String section) {
        Object value = get(section);
        // An absent name, or a value that is not a map, yields a new empty map, so callers can
        // call get on it without a null check; any change made to that map is lost.
        return value instanceof Hashtable ? (Hashtable) value : new ch.tormelia.util.Map(0);
    }

    public static int getSslPort() {
        return getInt("SSL_PORT");
    }

    public static int getAdminPort() {
        return getInt("ADMIN_PORT");
    }

    public static String getUserDir() {
        // The default "." resolves against the working directory of the process, as do the other
        // directory defaults below.
        return getOptionNVL("USER_DIR", ".");
    }

    public static String getSystemDir() {
        return getOptionNVL("SYSTEM_DIR", ".");
    }

    public static String getDataDir() {
        return getOptionNVL("DATA_DIR", ".");
    }

    public static String getTempDir() {
        // Defaults to the JVM's temporary directory.
        return getOptionNVL("TEMP_DIR", System.getProperty("java.io.tmpdir"));
    }

    public static String getBinDir() {
        return getOptionNVL("BIN_DIR", ".");
    }

    /**
     * @return the paths ("path" or "path:userprefix") that need a user
     */
    public static Vector getHTTPAuthentify() {
        Object value = get("HTTP_AUTHENTIFY");
        // An absent or non-vector value gives a new empty vector.
        return value instanceof Vector ? (Vector) value : new Vector();
    }

    /**
     * @return referrer host, IP or "DEFAULT" to "user,password"
     */
    public static Hashtable getReferrerAccess() {
        // Returns null when REFERRER_ACCESS is absent, unlike the section getters.
        return (Hashtable) get("REFERRER_ACCESS");
    }

    public static boolean referrerDebug() {
        return isOn("REFERRER_DEBUG");
    }

    public static boolean redirectorDebug() {
        return isOn("REDIRECTOR_DEBUG");
    }

    public static boolean redirectorXDebug() {
        return isOn("REDIRECTOR_XDEBUG");
    }

    /**
     * @return [base URL, user, password] for the first path part; null if
     *         the path is not forwarded
     */
    public static Vector getRedirector(String prefix) {
        // Keyed by the first path part; null when that part has no entry.
        return (Vector) getLocalOptions("REDIRECTOR").get(prefix);
    }

    /**
     * @return the proxy host for server; null without proxy or for a server
     *         listed in REDIRECTOR_PROXY_EXCEPTIONS
     */
    public static String getRedirectorProxyHost(String server) {
        Vector exceptions = (Vector) get("REDIRECTOR_PROXY_EXCEPTIONS");
        // Vector.contains matches the whole server string, so "host" in the list does not exempt
        // "host:8080".
        if (exceptions != null && exceptions.contains(server)) {
            return null;
        }
        return getOption("REDIRECTOR_PROXY_HOST");
    }

    public static int getRedirectorProxyPort() {
        return getInt("REDIRECTOR_PROXY_PORT");
    }

    public static String getRedirectorProxyUser() {
        return getOption("REDIRECTOR_PROXY_USER");
    }

    public static String getRedirectorProxyPassword() {
        return getOption("REDIRECTOR_PROXY_PASSWORD");
    }

    /**
     * @return [server, password] of the mail proxy; null if none
     */
    public static Vector getEMailProxyServer() {
        return (Vector) get("EMAIL_PROXY_SERVER");
    }

    /**
     * @return the SMTP hosts ("host" or "host:port"); empty for an address
     *         without "@"
     */
    public static Vector getSMTPHosts(String dest) {
        Object value = get("SMTP_HOSTS");
        // dest is checked first: a null dest, or one without "@", gets an empty list even when
        // hosts are set; otherwise the settings' own vector is returned.
        if (dest == null || dest.indexOf("@") < 0 || !(value instanceof Vector)) {
            return new Vector();
        }
        return (Vector) value;
    }

    public static String getSMTPUser() {
        return getOption("SMTP_USER");
    }

    public static String getSMTPPassword() {
        return getOption("SMTP_PASSWORD");
    }

    public static String getSMTPEncryption() {
        return getOption("SMTP_ENCRYPTION");
    }

    public static String getSMTPClientId() {
        return getOption("SMTP_CLIENT_ID");
    }

    public static String getSMTPClientSecret() {
        return getOption("SMTP_CLIENT_SECRET");
    }

    public static String getSMTPAuthUrl() {
        return getOption("SMTP_AUTH_URL");
    }

    public static String getSMTPAuthScopes() {
        return getOption("SMTP_AUTH_SCOPES");
    }

    public static String getAppServerEMail() {
        return getOption("APPSERVER_EMAIL");
    }

    public static String getBccEMail() {
        return getOption("BCC_EMAIL");
    }

    public static String getJavaExecutable() {
        // Defaults to bin/java under java.home, that is, the JVM running the server.
        return getOptionNVL("JAVA_EXECUTABLE",
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    }

    public static String getHost() {
        String host = getOption("HOST");
        if (host != null) {
            return host;
        }
        try {
            // Falls back to the local host name, and to "localhost" when it cannot be resolved,
            // since UnknownHostException is an IOException.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}
