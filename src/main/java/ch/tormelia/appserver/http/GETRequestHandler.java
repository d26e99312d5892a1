/*
 * Serves static files for GET and HEAD. The decoded request path is looked up first under
 * USER_DIR/www and then under SYSTEM_DIR/www, so a user file shadows a system file of the same
 * name. A missing file gets a 404 with no body. Otherwise the response is a 200 header, with a
 * content type guessed from the file name and the file length, followed by the file bytes unless
 * the method is HEAD. Errors are logged and leave the response as written so far.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * serves a static file from USER_DIR/www, else SYSTEM_DIR/www
 */
public class GETRequestHandler implements HTTPRequestHandler {
    /**
     * The environment (request header)
     */
    private Hashtable env;

    /**
     * The input stream
     */
    private InputStream in;

    /**
     * The output stream
     */
    private OutputStream out;

    /**
     * Constructor
     *
     * @param env the environment
     * @param in  the input stream
     * @param out the output stream
     */
    public GETRequestHandler(Hashtable env, InputStream in, OutputStream out) {
        this.env = env;
        this.in = in;
        this.out = out;
    }

    /**
     * @return the path of the url as it is served: decoded, without leading
     *         slashes
     */
    static String getServedPath(String url) {
        // Decoding comes before the slashes are stripped, so an encoded "%2F" at the start is
        // stripped too, and "+" decodes to a space; for example "/docs/a%20b.html" becomes "docs/a
        // b.html".
        String path = URLDecoder.decode(url, StandardCharsets.UTF_8);
        // Removes every leading slash, so "//x" and "/x" serve the same file and the path resolves
        // relative to the www folder.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Executes a GET or HEAD request
     */
    public void executeRequest() {
        try {
            String url = getServedPath((String) env.get("URL"));
            File file = new File(ConfigDB.getUserDir() + File.separator + "www", url);
            // isFile is false for directories too, so a request for a folder falls through to the
            // system folder and then to 404.
            if (!file.isFile()) {
                file = new File(ConfigDB.getSystemDir() + File.separator + "www", url);
            }
            if (!file.isFile()) {
                HTTPMessage.writeResponseHeader(out, 404);
                return;
            }
            // The guess is made from the file name alone; an unknown extension gives null and
            // falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) {
                type = "application/octet-stream";
            }
            String header = "HTTP/1.0 200 OK\r\n" +
                "Date: " + HTTPMessage.getGMTDate() + "\r\n" +
                "Content-Type: " + type + "\r\n" +
                "Content-Length: " + file.length() + "\r\n\r\n";
            out.write(header.getBytes());
            // HEAD gets the same header, including the full Content-Length, but no body.
            if (!"HEAD".equals(env.get("Request-Method"))) {
                Files.copy(file.toPath(), out);
            }
            out.flush();
        } catch (Exception e) {
            Log.error("GETRequestHandler: " + e.toString());
        }
    }
}
