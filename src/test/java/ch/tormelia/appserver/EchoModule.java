/*
 * Its serial answer puts the arguments, the port, the session and the request id into a Hashtable
 * and sets it as the results. Its plain answer writes a raw HTTP response made of the service
 * name, a colon and the body. The exception thrown on "fail" reaches the client as error code 4 in
 * PostServicesTest.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.module.SerialRequest;

import java.util.Hashtable;

/**
 * the tests' module: answers a serial request with what it got, a plain one
 * with its body; fails on the argument "fail"
 */
public class EchoModule implements RequestServer {

    public void execute(Request r) throws Exception {
        if (r instanceof SerialRequest) {
            if (r.getArguments().contains("fail")) {
                throw new IllegalStateException("module failed");
            }
            Hashtable results = new Hashtable();
            results.put("arguments", r.getArguments());
            results.put("port", r.getPort());
            results.put("session", r.getSessionId());
            results.put("request", r.getRequestId());
            r.setResults(results);
        } else {
            // Reads exactly Content-Length bytes. A plain request without that header makes
            // parseInt throw, because the value passed in is null.
            byte[] body = r.getInputStream().readNBytes(Integer.parseInt((String) r.getEnv().get("Content-Length")));
            r.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + r.getService() + ":" + new String(body)).getBytes());
        }
    }
}
