/*
 * Runs a POST against the module that HttpDB registers for the request path. Without a query
 * string, the module gets an HttpRequest with the raw streams and writes its own response. With a
 * query string, the query is read as "port:session:request:number", the body is unmarshalled into
 * a SerialRequest, and the request is marshalled back to the client after execution. Failures are
 * reported as serialized error objects, with state 3 for an unknown service or a bad query and 4
 * for an exception during execution.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.HttpDB;
import ch.tormelia.appserver.module.HttpRequest;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.module.SerialRequest;
import ch.tormelia.appserver.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * handles a POST request
 */
public class POSTRequestHandler implements HTTPRequestHandler {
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

    // ====================================================================
    // Constructor
    // ====================================================================
    /**
     * Private constructor
     */
    private POSTRequestHandler() {
    }

    /**
     * Constructor
     *
     * @param env the environment
     * @param in  the input stream
     * @param out the output stream
     */
    public POSTRequestHandler(Hashtable env, InputStream in, OutputStream out) {
        this.env = env;
        this.in = in;
        this.out = out;
    }

    // ====================================================================
    // Public instance methods
    // ====================================================================
    /**
     * returns the error as igs object
     *
     * @param state   method return state
     * @param message method return message
     */
    public void sendError(int state, String message) {
        // Builds a fresh SerialRequest just to carry env and the error state, so even a plain HTTP
        // POST receives its error in serialized form.
        SerialRequest r;

        r = new SerialRequest();
        r.setEnv(env);
        r.setError(state, message);

        // send the igs object to output stream
        r.marshalOutput(out);
    }

    /**
     * Executes a POST request.
     */
    public void executeRequest() {
        RequestServer rs;
        String port;
        String url;
        String queryString;
        Request r;
        int sessionid;
        int reqid;

        // fill the server name
        env.put("SERVER_SOFTWARE", "AppServer 2025.0a");

        // get service,application and shell name from url
        url = (String) env.get("URL");
        queryString = (String) env.get("Query-String");

        // strip ../ from URL
        while (url.startsWith("../")) {
            url = url.substring(3);
        }

        if(url.startsWith("/")) {
            url = url.substring(1);
        }

        // get requestServer from DB
        rs = HttpDB.getPOSTServer(url);
        if (rs == null) {
            // unknown service
            sendError(3, "unknown service " + url);
            return;
        }

        // creating object r, which will receive the parsed HTTP request
        if (queryString == null) {
            // plain HTTP request
            r = new HttpRequest();
            r.setService(url);
            r.setPort(url);
            r.setEnv(env);
            // set the requests streams
            r.setInputStream(in);
            r.setOutputStream(out);
        } else {

            // this is necessary to locate resources like custom marshaller
            // from where the module is loaded
            ClassLoader cl = rs.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(cl);
            
            // SerialRequest
            r = new SerialRequest();
            try {
                // Fewer than four tokens, or a number that will not parse, gives error 3.
                // Integer.decode also accepts hex ("0x1F") and octal ("010" is 8). The fourth
                // token is parsed only to validate it and is then discarded, and any extra tokens
                // are ignored.
                StringTokenizer t = new StringTokenizer(queryString, ":");
                port = t.nextToken();
                sessionid = Integer.decode(t.nextToken());
                reqid = Integer.decode(t.nextToken());
                Long.parseLong(t.nextToken());
            } catch (Exception e) {
                sendError(3, "invalid query string " + queryString);
                return;
            }
            r.setService(url);
            r.setPort(port);
            r.setRequestId(reqid);
            r.setSessionId(sessionid);
            r.setEnv(env);

            // unmarshal the input stream to fill request var
            r.parseInput(in);
        }

        // execute the request
        try {
            rs.execute(r);
        } catch (Exception e) {
            // The exception becomes error state 4 on the request; only a SerialRequest is then
            // written back, below.
            Log.error("server error (post): " + e.toString(), e);
            r.setError(4, e.toString());
        }

        // send the object to output stream in case
        // the argument was parsed as igs file
        if (queryString != null) {
            r.marshalOutput(out);
        }
    }
}
