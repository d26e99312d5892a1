/*
 * Stand-in for the outside script engine client: executeService "runs" the
 * script by putting the entries of the map in the options' "script" file over
 * the map in "input", saving the result to "output" and appending a line to
 * "log".
 */
package ch.tormelia.service.ics.client;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.FileWriter;
import java.util.Hashtable;

public class ClientSession {

    private final String server;

    public ClientSession(String server) {
        this.server = server;
    }

    /**
     * @return 0 on success; non-zero when a file can't be read or written
     */
    public int executeService(String service, Hashtable options) {
        try {
            Hashtable input = (Hashtable) SerialInputStream.loadObject((String) options.get("input"));
            Hashtable script = (Hashtable) SerialInputStream.loadObject((String) options.get("script"));
            if (input == null || script == null) {
                return 1;
            }
            input.putAll(script);
            SerialOutputStream.saveObject((String) options.get("output"), input);
            FileWriter log = new FileWriter((String) options.get("log"), true);
            log.write(service + "@" + server + ": " + options.get("script") + " done\r\n");
            log.close();
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }
}
