/*
 * Exercises POST_SERVERS, where a POST to a registered service is handed to its module. A serial
 * request carries deflated, serialized arguments, and its reply is a deflated error code followed
 * by the results or a message. A plain request gets whatever response the module writes itself.
 * The serial helper builds the binary request by hand and reads the reply from the raw bytes.
 * Errors on the serial path still come back as 200 with a nonzero code rather than as an HTTP
 * error.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PostServicesTest {

    @BeforeAll
    static void start() throws Exception {
        // broken names a class that does not exist, so the server knows that service but cannot
        // load its module.
        TestServer.start("{\"POST_SERVERS\": {\"echo\": \"ch.tormelia.appserver.EchoModule\", "
                + "\"broken\": \"ch.tormelia.appserver.NoSuchModule\"}}");
        Files.createDirectories(TestServer.dir.resolve("www"));
        Files.writeString(TestServer.dir.resolve("www/form.igs"), "igs page");
    }

    /**
     * @return the error code and the results (or message) of a serial request
     */
    static Object[] serial(String path, Object arguments) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // finish() writes the deflater's last block into body without closing it, so body.size()
        // is the full length sent as Content-Length.
        DeflaterOutputStream z = new DeflaterOutputStream(body);
        new SerialOutputStream(z).write(arguments);
        z.finish();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(("POST " + path + " HTTP/1.0\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes());
        body.writeTo(request);
        // ISO-8859-1 maps each byte to one char and back, so the compressed body survives the trip
        // through String unchanged.
        String response = new String(TestServer.send(request.toByteArray()), "ISO-8859-1");
        assertTrue(response.startsWith("HTTP/1.0 200 OK") && response.contains("Content-Type: text/x-zip-compressed"));
        byte[] content = response.substring(response.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        SerialInputStream in = new SerialInputStream(new InflaterInputStream(new ByteArrayInputStream(content)));
        // A reply is two serialized objects: the error code, then the results or the error
        // message.
        return new Object[] {in.read(), in.read()};
    }

    @Test
    void serialRequestIsAnsweredByTheModule() throws Exception {
        Vector arguments = new Vector();
        arguments.add("hello");
        arguments.add(42);
        // The query holds four colon-separated numbers. The module sees the first as the port, as
        // a String, the second as the session and the third as the request id.
        Object[] reply = serial("/echo?7:12:3:1700000000000", arguments);
        assertEquals(0, reply[0]);
        Hashtable results = (Hashtable) reply[1];
        assertEquals(arguments, results.get("arguments"));
        assertEquals("7", results.get("port"));
        assertEquals(12, results.get("session"));
        assertEquals(3, results.get("request"));
    }

    @Test
    void plainRequestGetsTheModulesResponse() throws Exception {
        String response = TestServer.request("POST /echo HTTP/1.0", "Content-Length: 5", "", "a=b&c");
        assertTrue(response.endsWith("\r\n\r\necho:a=b&c"), response);
    }

    @Test
    void errorsComeBackAsSerialReplies() throws Exception {
        Vector arguments = new Vector();
        arguments.add("fail");
        // Code 3 covers an unknown service, a module that cannot be loaded and a query without
        // four parts. Code 4 covers a module that throws, with its message in the reply.
        assertEquals(3, serial("/unknown?1:1:1:1", arguments)[0]);
        assertEquals(3, serial("/broken?1:1:1:1", arguments)[0]);
        Object[] invalid = serial("/echo?port-only", arguments);
        assertEquals(3, invalid[0]);
        assertEquals("invalid query string port-only", invalid[1]);
        Object[] failed = serial("/echo?1:1:1:1", arguments);
        assertEquals(4, failed[0]);
        assertTrue(((String) failed[1]).contains("module failed"));
    }

    @Test
    void postOfIgsFileIsServedAsGet() throws Exception {
        // A POST to a .igs file is not handed to a module but served like a GET of that file.
        assertTrue(TestServer.request("POST /form.igs HTTP/1.0", "Content-Length: 0").endsWith("igs page"));
    }
}
