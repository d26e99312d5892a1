/*
 * Carries one POST request to a RequestServer module. The caller fills in the header map, service,
 * port, ids and streams through the setters. parseInput fills arguments from the body, the
 * module's execute sets results or an error, and marshalOutput writes them back. Subclasses decide
 * the wire format of both steps; arguments has no setter here and is left for subclasses to fill.
 */
package ch.tormelia.appserver.module;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * a POST request handed to a module
 */
public abstract class Request {

    protected Hashtable env;
    protected String service;
    protected String port;
    protected int requestId;
    protected int sessionId;
    protected InputStream in;
    protected OutputStream out;

    /**
     * the arguments of the request
     */
    protected Vector arguments;

    /**
     * the results set by the module
     */
    protected Object results;

    /**
     * the error code (0: no error) and its message
     */
    protected int error;
    protected String message;

    /**
     * reads the arguments from the input stream
     */
    public abstract void parseInput(InputStream in);

    /**
     * writes the results to the output stream
     */
    public abstract void marshalOutput(OutputStream out);

    public void setEnv(Hashtable env) {
        this.env = env;
    }

    public Hashtable getEnv() {
        return env;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public Vector getArguments() {
        return arguments;
    }

    public void setResults(Object results) {
        this.results = results;
    }

    /**
     * Code and message are always set together, so a message never stays behind from an earlier
     * code.
     */
    public void setError(int error, String message) {
        this.error = error;
        this.message = message;
    }
}
