/*
 * Stand-in for the outside class ch.tormelia.util.Map: a Hashtable with the
 * constructor that the server calls.
 */
package ch.tormelia.util;

import java.util.Hashtable;

public class Map extends Hashtable {

    public Map(int size) {
        super(size);
    }
}
