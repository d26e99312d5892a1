/*
 * Picks a server for a service from the SERVERS section of the settings, where each service maps
 * to a list of servers.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.ConfigDB;

import java.util.Vector;

/**
 * the servers (SERVERS in the settings) that run the services
 */
public class AppServer {

    /**
     * @param service the service
     * @param timeout how long to wait for a server (ms)
     * @return the first server listed for service; null if none
     */
    public String getFreeServer(String service, long timeout) {
        // Always the first listed server; timeout is not used by this code.
        Vector servers = (Vector) ConfigDB.getLocalOptions("SERVERS").get(service);
        if (servers == null || servers.size() == 0) {
            return null;
        }
        return (String) servers.elementAt(0);
    }
}
