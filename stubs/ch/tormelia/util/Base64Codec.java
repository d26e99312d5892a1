/*
 * Stand-in for the outside class ch.tormelia.util.Base64Codec: encodes and
 * decodes strings through java.util.Base64.
 */
package ch.tormelia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Codec {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }
}
