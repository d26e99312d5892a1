/*
 * Builds HTTP/1.0 response headers that carry no body: plain status responses and a 301 redirect
 * to the HTTPS port. Each header is built as one string ending in a blank line, then written and
 * flushed at once. Write failures are logged only at debug level.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;

/**
 * writes the response headers that carry no content
 */
public class HTTPMessage {

    /**
     * Codes not listed get the reason "Error"; for example 500 gives the status line "HTTP/1.0 500
     * Error".
     */
    private static String getReason(int status) {
        switch (status) {
            case 200: return "OK";
            case 301: return "Moved Permanently";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 501: return "Not Implemented";
            default: return "Error";
        }
    }

    /**
     * @return the current date in RFC 1123 format
     */
    public static String getGMTDate() {
        // Formatted in UTC with the RFC 1123 pattern that HTTP Date headers use.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * writes a response header without content
     *
     * @param out    the output stream
     * @param status the HTTP status
     */
    public static void writeResponseHeader(OutputStream out, int status) {
        String header = "HTTP/1.0 " + status + " " + getReason(status) + "\r\n" +
            "Date: " + getGMTDate() + "\r\n" +
            "Content-Length: 0\r\n";
        // Only a 401 carries a Basic challenge, which makes a browser ask for a user name and
        // password.
        if (status == 401) {
            header += "WWW-Authenticate: Basic realm=\"AppServer\"\r\n";
        }
        header += "\r\n";
        try {
            out.write(header.getBytes());
            out.flush();
        } catch (IOException e) {
            Log.debug("writeResponseHeader: " + e.toString());
        }
    }

    /**
     * redirects the request to https on SSL_PORT
     *
     * @param out the output stream
     * @param env the environment (request header)
     */
    public static void writeResponseHeaderRedirect(OutputStream out, Hashtable env) {
        String host = (String) env.get("Host");
        int index = host.indexOf(":");
        if (index >= 0) {
            host = host.substring(0, index);
        }
        if (ConfigDB.getSslPort() != 443) {
            host += ":" + ConfigDB.getSslPort();
        }
        String location = "https://" + host + "/" + env.get("URL");
        // The query string, if present, is appended after "?".
        if (env.get("Query-String") != null) {
            location += "?" + env.get("Query-String");
        }
        String header = "HTTP/1.0 301 " + getReason(301) + "\r\n" +
            "Date: " + getGMTDate() + "\r\n" +
            "Location: " + location + "\r\n" +
            "Content-Length: 0\r\n\r\n";
        try {
            out.write(header.getBytes());
            out.flush();
        } catch (IOException e) {
            Log.debug("writeResponseHeaderRedirect: " + e.toString());
        }
    }
}
