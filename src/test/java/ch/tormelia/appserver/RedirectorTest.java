/*
 * Checks the REDIRECTOR, which forwards requests under a configured path prefix to another server
 * and passes the answer back. Two Peer threads act as a backend and an HTTP proxy, and each
 * records the last request it read so a test can inspect the forwarded method, path, headers and
 * body. The tests cover rewriting of path, Host and credentials, the proxy with CONNECT for https
 * and its exceptions, rewriting of backend URLs in capabilities answers, and host name checking
 * against an https server's certificate. settings clears what both peers received, so a check
 * never sees an earlier test's request.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.util.FileUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedirectorTest {

    /**
     * a backend or proxy: keeps the last request it got and sends its reply
     */
    static class Peer extends Thread {
        final ServerSocket server;
        final String reply;
        /**
         * Written by the peer thread and read by the test thread, hence volatile. It stays null
         * until a request arrives after settings cleared it.
         */
        volatile String received;

        Peer(String reply) throws Exception {
            this(new ServerSocket(0), reply);
        }

        Peer(ServerSocket server, String reply) {
            this.server = server;
            this.reply = reply;
            // The thread is a daemon, so its endless accept loop does not keep the JVM alive after
            // the tests. It starts inside the constructor.
            setDaemon(true);
            start();
        }

        public void run() {
            for (;;) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    String line;
                    int length = 0;
                    // Reads header lines up to the empty one, keeping each line and the value of
                    // Content-Length. The body then reads exactly that many bytes, or zero if no
                    // length was sent.
                    while ((line = FileUtil.readln(in)) != null && !line.isEmpty()) {
                        head += line + "\n";
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // Headers are joined with \n and followed by one empty line before the body,
                    // so tests match "\n\n" where HTTP uses CRLF.
                    received = head + "\n" + new String(in.readNBytes(length));
                    // The same fixed reply goes back for every request, as ISO-8859-1 bytes.
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // Any failure on a connection ends the loop, and the peer then serves no
                    // further requests.
                    return;
                }
            }
        }

        int port() {
            return server.getLocalPort();
        }
    }

    static Peer backend;
    static Peer proxy;

    @BeforeAll
    static void start() throws Exception {
        TestServer.keyStore();
        TestServer.start("{}");
        // the body in UTF-8: "Z\u00fcrich" is Z\u00c3\u00bcrich in ISO-8859-1
        backend = new Peer("HTTP/1.0 200 OK\r\nAccess-Control-Allow-Origin: http://backend\r\nContent-Length: 132\r\n\r\n"
                + "<a href=\"http://localhost:8080/geoserver/schemas/wfs.xsd\"/>\n"
                + "<b href=\"http://localhost:8080/geoserver/lkzh/wfs?service=WFS\"/>Z\u00c3\u00bcrich\n");
        // The proxy refuses everything, and tests only look at what it received.
        proxy = new Peer("HTTP/1.0 403 Forbidden\r\n\r\n");
    }

    /**
     * Replaces the REDIRECTOR entries and appends further top-level keys, which must begin with a
     * comma.
     */
    static void settings(String redirector, String more) throws Exception {
        TestServer.settings("{\"REDIRECTOR\": {" + redirector + "}" + more + "}");
        backend.received = null;
        proxy.received = null;
    }

    @Test
    void forwardsMethodPathBodyAndCredentials() throws Exception {
        // An entry holds the target URL and, optionally, a user and password for the backend.
        settings("\"api\": [\"http://localhost:" + backend.port() + "/base\", \"svc\", \"secret\"]", "");
        String response = TestServer.request("POST /api/items?x=1 HTTP/1.0", "Host: front:81",
                "Accept-Encoding: gzip", "Content-Length: 4", "", "data");
        String received = backend.received;
        // The prefix /api is replaced by the target path /base, while the rest of the path and the
        // query follow unchanged.
        assertTrue(received.startsWith("POST /base/items?x=1 HTTP/1.0\n"), received);
        // Host becomes the backend's own rather than the client's front:81. Accept-Encoding is
        // dropped, and an Authorization header is added for the entry's credentials.
        assertTrue(received.contains("Host: localhost:" + backend.port() + "\n"), received);
        assertTrue(received.contains("Authorization: Basic c3ZjOnNlY3JldA==\n"), received);
        assertFalse(received.contains("Accept-Encoding"), received);
        assertTrue(received.endsWith("\n\ndata"), received);
        // The backend's headers come back with Access-Control-Allow-Origin replaced by * and
        // placed after Content-Length.
        assertTrue(response.startsWith("HTTP/1.0 200 OK\r\nContent-Length: 132\r\nAccess-Control-Allow-Origin: *\r\n\r\n<a href"), response);

        // The bare prefix with nothing after it maps to the bare target path.
        TestServer.request("GET /api HTTP/1.0");
        assertTrue(backend.received.startsWith("GET /base HTTP/1.0\n"), backend.received);

        backend.received = null;
        assertTrue(TestServer.request("OPTIONS /api/items HTTP/1.0").contains("Access-Control-Allow-Methods"));
        // OPTIONS is answered by this server and never reaches the backend.
        assertNull(backend.received);
    }

    @Test
    void goesThroughTheProxyUnlessExcepted() throws Exception {
        String proxySettings = ", \"REDIRECTOR_PROXY_HOST\": \"localhost\", \"REDIRECTOR_PROXY_PORT\": " + proxy.port()
                + ", \"REDIRECTOR_PROXY_USER\": \"pu\", \"REDIRECTOR_PROXY_PASSWORD\": \"pp\"";
        // api goes through the proxy as plain HTTP and sec as a CONNECT tunnel. local, whose host
        // is listed in REDIRECTOR_PROXY_EXCEPTIONS, goes straight to the backend.
        settings("\"api\": [\"http://backend.test:8081/base\"], \"sec\": [\"https://secure.test:8443/base\"], "
                + "\"local\": [\"http://localhost:" + backend.port() + "/base\"]",
                proxySettings + ", \"REDIRECTOR_PROXY_EXCEPTIONS\": [\"localhost\"]");

        TestServer.request("GET /api/items?x=1 HTTP/1.0");
        // Through the proxy the request line carries the full URL, and Proxy-Authorization is
        // added from the proxy user and password.
        assertTrue(proxy.received.startsWith("GET http://backend.test:8081/base/items?x=1 HTTP/1.0\n"), proxy.received);
        assertTrue(proxy.received.contains("Proxy-Authorization: Basic cHU6cHA=\n"), proxy.received);

        TestServer.request("GET /sec/items HTTP/1.0");
        // The proxy answers 403, so only the CONNECT request is recorded and the tunnel is never
        // used.
        assertTrue(proxy.received.startsWith("CONNECT secure.test:8443 HTTP/1.0\nHost: secure.test:8443\n"
                + "Proxy-Authorization: Basic cHU6cHA=\n"), proxy.received);

        proxy.received = null;
        TestServer.request("GET /local/items HTTP/1.0");
        assertTrue(backend.received.startsWith("GET /base/items HTTP/1.0\n"), backend.received);
        assertNull(proxy.received);
    }

    @Test
    void capabilitiesUrlsAreRewrittenToThisServer() throws Exception {
        // The WFS answer and the WMS GetCapabilities answer get the backend's URLs rewritten,
        // while the GetMap answer keeps them as sent.
        settings("\"lkzh-wfs\": [\"http://localhost:" + backend.port() + "/wfs\"], \"wms\": [\"http://localhost:"
                + backend.port() + "/wms\"]", "");
        String here = "http://localhost:" + TestServer.port;
        String wfs = TestServer.request("GET /lkzh-wfs?request=GetFeature HTTP/1.0", "Host: localhost:" + TestServer.port);
        assertTrue(wfs.endsWith("\r\n\r\n<a href=\"" + here + "/schemas/wfs.xsd\"/>\n<b href=\"" + here
                + "/WFS?service=WFS\"/>Z\u00c3\u00bcrich\n"), wfs);
        String wms = TestServer.request("GET /wms?REQUEST=GetCapabilities HTTP/1.0", "Host: localhost:" + TestServer.port);
        assertTrue(wms.contains(here + "/schemas/wfs.xsd"), wms);
        String map = TestServer.request("GET /wms?REQUEST=GetMap HTTP/1.0", "Host: localhost:" + TestServer.port);
        assertTrue(map.contains("http://localhost:8080/geoserver/schemas/wfs.xsd\"/>\n"), map);
    }

    @Test
    void httpsServerMustBeTheOneOfItsCertificate() throws Exception {
        // The peer listens through the JVM's default SSL server factory. Through byip the
        // connection fails, so the peer's body never reaches the client.
        Peer secure = new Peer(SSLServerSocketFactory.getDefault().createServerSocket(0), "HTTP/1.0 200 OK\r\n\r\nsecure");
        settings("\"byname\": [\"https://localhost:" + secure.port() + "\"], \"byip\": [\"https://127.0.0.1:"
                + secure.port() + "\"]", "");
        assertTrue(TestServer.request("GET /byname/x HTTP/1.0").endsWith("\r\n\r\nsecure"));
        // the certificate is for localhost, not for 127.0.0.1
        assertFalse(TestServer.request("GET /byip/x HTTP/1.0").contains("secure"));
    }
}
