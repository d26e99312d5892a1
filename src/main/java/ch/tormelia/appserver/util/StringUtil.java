/*
 * Splits delimited text into trimmed items and tests text against simple wildcard patterns. Both
 * rest on StringTokenizer, and the wildcard test first turns the pattern into a regular
 * expression.
 */
package ch.tormelia.appserver.util;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * @return the comma separated items of text, each trimmed
     */
    public static Vector toVector(String text) {
        return toVector(text, ",");
    }

    /**
     * @return the items of text split on separator, each trimmed
     */
    public static Vector toVector(String text, String separator) {
        Vector v = new Vector();
        // StringTokenizer skips empty items between separators, so " a,,b ,c" gives [a, b, c] and
        // empty text gives an empty Vector. Trimming happens only after the split.
        StringTokenizer tok = new StringTokenizer(text, separator);
        while (tok.hasMoreTokens()) {
            v.addElement(tok.nextToken().trim());
        }
        return v;
    }

    /**
     * @return true if text matches pattern, where '*' stands for any
     *         characters and '?' for one character
     */
    public static boolean matchesWithWildcards(String text, String pattern) {
        StringBuffer regex = new StringBuffer();
        // With returnDelims true, each '*' and '?' comes back as its own token, so "a*.txt" yields
        // a, *, .txt and becomes a quoted a, then .*, then a quoted .txt.
        StringTokenizer tok = new StringTokenizer(pattern, "*?", true);
        while (tok.hasMoreTokens()) {
            String part = tok.nextToken();
            if (part.equals("*")) {
                regex.append(".*");
            } else if (part.equals("?")) {
                regex.append(".");
            } else {
                regex.append(Pattern.quote(part));
            }
        }
        // Pattern.matches must cover the whole text, so "a*.txt" matches "ab.txt" but not
        // "ab.txt.bak". Literal parts are quoted, so the dot in .txt matches only a dot.
        return Pattern.matches(regex.toString(), text);
    }
}
