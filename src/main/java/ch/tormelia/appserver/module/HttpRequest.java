/*
 * Makes parseInput and marshalOutput no-ops, so arguments stays null and no results are
 * marshalled; the module works on the raw streams itself.
 */
package ch.tormelia.appserver.module;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * the plain request: the module reads the body from the input stream
 * and writes its whole HTTP response to the output stream
 */
public class HttpRequest extends Request {

    @Override
    public void parseInput(InputStream in) {
        // the module reads the body itself
    }

    @Override
    public void marshalOutput(OutputStream out) {
        // the module writes its response itself
    }
}
