/*
 * Stand-in for the outside interface IServerUser: the members of a server
 * user that the server calls.
 */
package ch.tormelia.geoshop.server;

import java.util.Hashtable;

public interface IServerUser {

    public String getName();

    public String getPassword();

    /**
     * @param base the name of the user whose rights this user takes
     */
    public void setBase(String base);

    public void setPreferences(Hashtable preferences);
}
