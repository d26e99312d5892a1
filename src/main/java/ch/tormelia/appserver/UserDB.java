/*
 * Keeps the server's users in a static in-memory table keyed by name, so the table starts empty at
 * every start. createUser and updateUser overwrite any earlier entry under the same name, and
 * getUser returns null for an unknown name.
 */
package ch.tormelia.appserver;

import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;

/**
 * the users of the server, kept in memory
 */
public class UserDB {

    private static Hashtable users = new Hashtable();

    /**
     * a user of the server
     */
    static class User implements IServerUser {
        private String name;
        private String password;
        /**
         * base and preferences are set only through the setters; nothing in this class reads them.
         */
        String base;
        Hashtable preferences;

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public void setBase(String base) {
            this.base = base;
        }

        public void setPreferences(Hashtable preferences) {
            this.preferences = preferences;
        }
    }

    public static IServerUser createUser(String name, String password) {
        IServerUser user = new User(name, password);
        // A duplicate name replaces the earlier user.
        users.put(name, user);
        return user;
    }

    public static IServerUser getUser(String name) {
        return (IServerUser) users.get(name);
    }

    public static void updateUser(IServerUser user) {
        // Stored under the user's current name; an entry under a different earlier name stays in
        // the table.
        users.put(user.getName(), user);
    }

    public static void deleteUser(String name) {
        users.remove(name);
    }
}
