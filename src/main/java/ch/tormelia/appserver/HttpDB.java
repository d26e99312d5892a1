/*
 * Maps a POST request path to the RequestServer module named for it in the POST_SERVERS section of
 * the settings. Each module is created by reflection on first use and cached by path, so every
 * later request to that path shares one instance.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.util.Hashtable;

/**
 * the modules that serve POST requests (POST_SERVERS in the settings)
 */
public class HttpDB {

    /**
     * the modules created so far, by url
     */
    private static Hashtable servers = new Hashtable();

    /**
     * @param url the path of the request
     * @return the module registered for url, created once; null if unknown
     *         or not loadable
     */
    public static synchronized RequestServer getPOSTServer(String url) {
        RequestServer rs = (RequestServer) servers.get(url);
        if (rs != null) {
            return rs;
        }
        String className = ConfigDB.getOptionNVL("POST_SERVERS", url, null);
        if (className == null) {
            return null;
        }
        try {
            // The class needs a no-argument constructor; any failure is logged and null is
            // returned, and because nothing is cached the load is tried again on the next request.
            rs = (RequestServer) Class.forName(className).getDeclaredConstructor().newInstance();
            servers.put(url, rs);
        } catch (Exception e) {
            Log.error("unable to load POST server " + className, e);
        }
        return rs;
    }
}
