package ch.tormelia.appserver.module;

/**
 * a module that serves the POST requests of one service
 */
public interface RequestServer {

    /**
     * executes the request
     *
     * @param r the request: a SerialRequest, whose results the module sets,
     *          or an HttpRequest, whose response the module writes
     */
    public void execute(Request r) throws Exception;
}
