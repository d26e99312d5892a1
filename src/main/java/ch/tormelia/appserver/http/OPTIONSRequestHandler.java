/*
 * Answers a CORS preflight request with a fixed 200 response that allows any origin, the POST, GET
 * and OPTIONS methods and the Content-Type header, and has an empty body. The stored env and input
 * stream are not read.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Builds a response of OPTIONS request
 */
public class OPTIONSRequestHandler implements HTTPRequestHandler {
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
     * Private constructor
     */
    private OPTIONSRequestHandler() {
    }

    /**
     * Constructor
     *
     * @param env the environment
     * @param in  the input stream
     * @param out the output stream
     */
    public OPTIONSRequestHandler(Hashtable env, InputStream in, OutputStream out) {
        this.env = env;
        this.in = in;
        this.out = out;
    }

    // ====================================================================
    // Public instance methods
    // ====================================================================

    /**
     * Executes an OPTIONS request
     */
    public void executeRequest() {
        String header =
            "HTTP/1.0 200 OK\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: POST, GET, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type\r\n" +
            "Content-Length: 0\r\n" +
            "\r\n";
        // A write failure is only logged; HTTPRequest.run closes the connection afterwards.
        try {
            out.write(header.getBytes());
            out.flush();
        } catch (IOException e) {
            Log.error("writeOPTIONSResponseHeader: " + e.toString());
        }
    }
}
