/*
 * Writes timestamped lines to standard output at the levels INFO, WARNING, SECURITY, ERROR and
 * DEBUG, the last only while the DEBUG setting is ON.
 */
package ch.tormelia.appserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * writes the messages of the server to the console
 */
public class Log {

    private static void print(String level, String text) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe and request
        // threads log at the same time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println(time + " " + level + " " + text);
    }

    public static void message(String text) {
        print("INFO", text);
    }

    public static void warning(String text) {
        print("WARNING", text);
    }

    public static void security(String text) {
        print("SECURITY", text);
    }

    public static void error(String text) {
        print("ERROR", text);
    }

    public static void error(String text, Throwable t) {
        print("ERROR", text);
        // The stack trace goes to standard output too, so it follows its log line.
        t.printStackTrace(System.out);
    }

    /**
     * writes the message only when DEBUG is ON
     */
    public static void debug(String text) {
        // The setting is read on every call, so it follows whichever settings map is current.
        if (ConfigDB.getOptionNVL("DEBUG", "OFF").equalsIgnoreCase("ON")) {
            print("DEBUG", text);
        }
    }
}
