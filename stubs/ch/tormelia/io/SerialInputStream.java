/*
 * Stand-in for the outside class ch.tormelia.io.SerialInputStream: reads the
 * JSON values of SerialOutputStream one after another; maps come back as
 * ch.tormelia.util.Map, lists as Vector, whole numbers as Integer or Long.
 */
package ch.tormelia.io;

import ch.tormelia.util.Map;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

public class SerialInputStream {

    private final InputStream in;
    private JsonParser parser;

    public SerialInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next value; null at the end of the stream or on error
     */
    public Object read() {
        try {
            if (parser == null) {
                parser = SerialOutputStream.MAPPER.getFactory().createParser(in);
            }
            if (parser.nextToken() == null) {
                return null;
            }
            return convert(SerialOutputStream.MAPPER.readTree(parser));
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convert(JsonNode node) {
        if (node.isObject()) {
            Map map = new Map(node.size());
            for (Iterator<java.util.Map.Entry<String, JsonNode>> i = node.fields(); i.hasNext(); ) {
                java.util.Map.Entry<String, JsonNode> e = i.next();
                Object value = convert(e.getValue());
                if (value != null) {
                    map.put(e.getKey(), value);
                }
            }
            return map;
        }
        if (node.isArray()) {
            Vector v = new Vector(node.size());
            for (JsonNode item : node) {
                v.addElement(convert(item));
            }
            return v;
        }
        if (node.canConvertToInt() && node.isIntegralNumber()) {
            return Integer.valueOf(node.intValue());
        }
        if (node.canConvertToLong() && node.isIntegralNumber()) {
            return Long.valueOf(node.longValue());
        }
        if (node.isNumber()) {
            return node.numberValue();
        }
        if (node.isBoolean()) {
            return Boolean.valueOf(node.booleanValue());
        }
        if (node.isNull()) {
            return null;
        }
        return node.asText();
    }

    public static Object loadObject(String file) {
        try {
            FileInputStream f = new FileInputStream(file);
            try {
                return new SerialInputStream(f).read();
            } finally {
                f.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
