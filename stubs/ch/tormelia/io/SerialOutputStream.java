/*
 * Stand-in for the outside class ch.tormelia.io.SerialOutputStream: writes
 * values one after another as JSON (Jackson) and leaves the stream open.
 */
package ch.tormelia.io;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialOutputStream {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

    private final JsonGenerator generator;

    public SerialOutputStream(OutputStream out) throws IOException {
        generator = MAPPER.getFactory().createGenerator(out);
    }

    public void write(Object object) throws IOException {
        MAPPER.writeValue(generator, object);
        generator.writeRaw('\n');
        generator.flush();
    }

    public static void saveObject(String file, Object object) throws IOException {
        FileOutputStream f = new FileOutputStream(file);
        try {
            new SerialOutputStream(f).write(object);
        } finally {
            f.close();
        }
    }
}
