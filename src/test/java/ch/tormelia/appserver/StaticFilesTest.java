/*
 * Serves static files over HTTP. A request path is looked up first in the www folder of
 * TestServer.dir, then in the www folder under SYSTEM_DIR. GET and HEAD give the same headers, and
 * a missing file gives 404. The system folder is a fresh temporary directory passed in the
 * settings and read back through ConfigDB.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticFilesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("{\"SYSTEM_DIR\": \"" + Files.createTempDirectory("system") + "\"}");
        Files.createDirectories(TestServer.dir.resolve("www/docs"));
        // The space in the file name checks that %20 in the request is decoded.
        Files.writeString(TestServer.dir.resolve("www/docs/page one.html"), "<p>user page</p>");
        Path system = Path.of(ch.tormelia.appserver.util.ConfigDB.getSystemDir(), "www");
        Files.createDirectories(system.resolve("geoshop"));
        // A request for / is answered with this geoshop/index.html from the system folder.
        Files.writeString(system.resolve("geoshop/index.html"), "<p>index</p>");
        Files.writeString(system.resolve("logo.txt"), "system file");
    }

    @Test
    void servesFilesFromUserThenSystemFolder() throws Exception {
        String get = TestServer.request("GET /docs/page%20one.html HTTP/1.0");
        assertTrue(get.startsWith("HTTP/1.0 200 OK\r\n"), get);
        // Content-Length 16 is the byte count of <p>user page</p>: 3 for <p>, 9 for the text and 4
        // for </p>.
        assertTrue(get.contains("Content-Type: text/html\r\n") && get.contains("Content-Length: 16\r\n"), get);
        assertTrue(get.endsWith("\r\n\r\n<p>user page</p>"), get);

        String head = TestServer.request("HEAD /docs/page%20one.html HTTP/1.0");
        // HEAD gives the same length but ends after the empty line, with no body.
        assertTrue(head.contains("Content-Length: 16\r\n") && head.endsWith("\r\n\r\n"), head);

        assertTrue(TestServer.request("GET /logo.txt HTTP/1.0").endsWith("system file"));
        String index = TestServer.request("GET / HTTP/1.0");
        assertTrue(index.startsWith("HTTP/1.0 200 OK") && index.endsWith("<p>index</p>"), index);
    }

    @Test
    void missingFileGives404() throws Exception {
        assertEquals("HTTP/1.0 404 Not Found", TestServer.request("GET /docs/none.html HTTP/1.0").split("\r\n")[0]);
    }
}
