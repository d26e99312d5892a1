package ch.tormelia.appserver.http;

/**
 * handles one request method
 */
public interface HTTPRequestHandler {

    /**
     * executes the request and writes the response
     */
    public void executeRequest();
}
