/*
 * Checks the server's access rules over real requests. Paths that leave the web root are refused,
 * and paths listed under HTTP_AUTHENTIFY need a user, whose name must begin with the prefix given
 * after a colon. Users can also come from REFERRER_ACCESS, matched by referrer, by socket address
 * or by the last X-Forwarded-For entry. It also checks the OPTIONS answer, a 501 for unhandled
 * methods and the redirect from the plain port to the SSL port. All tests share one server started
 * once, and each test installs its own settings before its requests.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccessRulesTest {

    /**
     * Picked once at start and kept so plainPortRedirectsToHttps can name the same SSL port when
     * it turns on HTTP_REDIRECT.
     */
    static int sslPort;

    /**
     * The opening of a settings object: private needs any user, and partner needs a user whose
     * name begins with ext_. Each test appends its own keys and the closing brace.
     */
    static final String AUTH = "\"HTTP_AUTHENTIFY\": [\"private\", \"partner:ext_\"], ";

    @BeforeAll
    static void start() throws Exception {
        // TestServer.keyStore() is called before start, which opens the SSL port named in the
        // settings.
        TestServer.keyStore();
        sslPort = TestServer.freePort();
        TestServer.start("{\"SSL_PORT\": " + sslPort + "}");
        // Each folder gets an a.txt holding the folder's own name, so a body of "pub" shows which
        // file was served.
        for (String dir : new String[] {"private", "partner", "pub"}) {
            Files.createDirectories(TestServer.dir.resolve("www/" + dir));
            Files.writeString(TestServer.dir.resolve("www/" + dir + "/a.txt"), dir);
        }
    }

    static String status(String... lines) throws Exception {
        // Keeps only the status line by splitting the response on CRLF and taking the first part.
        return TestServer.request(lines).split("\r\n")[0];
    }

    @Test
    void pathAboveTheRootIsRefused() throws Exception {
        TestServer.settings("{}");
        // Three forms of a climb above the root are tried: plain ../, percent-encoded dots and
        // backslashes. Each must give 403 rather than a file.
        assertEquals("HTTP/1.0 403 Forbidden", status("GET /pub/../../etc/passwd HTTP/1.0"));
        assertEquals("HTTP/1.0 403 Forbidden", status("GET /%2e%2e/etc/passwd HTTP/1.0"));
        assertEquals("HTTP/1.0 403 Forbidden", status("GET /pub\\..\\..\\etc\\passwd HTTP/1.0"));
    }

    @Test
    void listedPathNeedsUser() throws Exception {
        // private-fwd begins with the letters of private but is a redirector entry pointing at
        // /pub on this server. The last check shows it is forwarded without a user, so the private
        // rule does not match it as a mere text prefix.
        TestServer.settings("{" + AUTH + "\"REDIRECTOR\": {\"private-fwd\": [\"http://localhost:" + TestServer.port
                + "/pub\"]}}");
        String refused = TestServer.request("GET /private/a.txt HTTP/1.0");
        assertTrue(refused.startsWith("HTTP/1.0 401 Unauthorized") && refused.contains("WWW-Authenticate: Basic"));
        assertEquals("HTTP/1.0 200 OK", status("GET /private/a.txt HTTP/1.0", "Authorization: Basic Ym9iOnB3"));
        // the path as it is served
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET //private/a.txt HTTP/1.0"));
        // A doubled slash and a percent-encoded letter still name the private folder, and both
        // must still ask for a user.
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /%70rivate/a.txt HTTP/1.0"));
        // the user must begin with the prefix of the entry
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /partner/a.txt HTTP/1.0", "Authorization: Basic Ym9iOnB3"));
        assertEquals("HTTP/1.0 200 OK", status("GET /partner/a.txt HTTP/1.0", "Authorization: Basic ZXh0X2JvYjpwdw=="));
        // a header cannot set the user itself
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /private/a.txt HTTP/1.0", "user: admin"));
        assertEquals("HTTP/1.0 200 OK", status("GET /pub/a.txt HTTP/1.0"));
        assertTrue(TestServer.request("GET /private-fwd/a.txt HTTP/1.0").endsWith("\r\n\r\npub"));
    }

    @Test
    void userFromReferrerRemoteHostOrForwardedFor() throws Exception {
        // REFERRER_ACCESS maps a referrer host or an address to "user,password". A referrer whose
        // host ends in the partner entry's name gets a user with the ext_ prefix, while another
        // referrer gets none.
        TestServer.settings("{" + AUTH + "\"REFERRER_ACCESS\": {\"partner.org\": \"ext_shop,pw\", "
                + "\"192.0.2.7\": \"ext_proxy,pw\"}}");
        assertEquals("HTTP/1.0 200 OK", status("GET /partner/a.txt HTTP/1.0", "Referer: http://shop.partner.org"));
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /partner/a.txt HTTP/1.0", "Referer: http://other.com"));
        assertEquals("HTTP/1.0 200 OK", status("GET /partner/a.txt HTTP/1.0", "X-Forwarded-For: 10.1.1.1, 192.0.2.7"));
        // only the address that the nearest proxy added counts; the remote host is the socket's
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /partner/a.txt HTTP/1.0", "X-Forwarded-For: 192.0.2.7, 10.1.1.1"));
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /partner/a.txt HTTP/1.0", "Remote-Host: /192.0.2.7"));

        // The test client connects from the loopback address, so an entry for that address gives a
        // user with no header at all.
        TestServer.settings("{" + AUTH + "\"REFERRER_ACCESS\": {\"127.0.0.1\": \"ext_local,pw\"}}");
        assertEquals("HTTP/1.0 200 OK", status("GET /partner/a.txt HTTP/1.0"));
        // A DEFAULT entry gives every request the user guest. That user opens private but not
        // partner, because guest lacks the ext_ prefix.
        TestServer.settings("{" + AUTH + "\"REFERRER_ACCESS\": {\"DEFAULT\": \"guest,pw\"}}");
        assertEquals("HTTP/1.0 200 OK", status("GET /private/a.txt HTTP/1.0"));
        assertEquals("HTTP/1.0 401 Unauthorized", status("GET /partner/a.txt HTTP/1.0"));
    }

    @Test
    void optionsAndUnhandledMethods() throws Exception {
        TestServer.settings("{}");
        String options = TestServer.request("OPTIONS /pub/a.txt HTTP/1.0");
        // The preflight answer allows any origin and exactly these three methods, in this order
        // and spacing.
        assertTrue(options.contains("Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: POST, GET, OPTIONS"));
        assertEquals("HTTP/1.0 501 Not Implemented", status("PUT /pub/a.txt HTTP/1.0", "Content-Length: 0"));
    }

    @Test
    void plainPortRedirectsToHttps() throws Exception {
        // With HTTP_REDIRECT ON, a request on the plain port is sent with 301 to https on
        // SSL_PORT, keeping host name, path and query.
        TestServer.settings("{\"HTTP_REDIRECT\": \"ON\", \"SSL_PORT\": " + sslPort + "}");
        String redirect = TestServer.request("GET /pub/a.txt?x=1 HTTP/1.0", "Host: localhost:" + TestServer.port);
        assertTrue(redirect.startsWith("HTTP/1.0 301"), redirect);
        assertTrue(redirect.contains("Location: https://localhost:" + sslPort + "/pub/a.txt?x=1\r\n"), redirect);

        // A direct request on the SSL port is served normally and not redirected again.
        try (Socket s = SSLSocketFactory.getDefault().createSocket("localhost", sslPort)) {
            s.getOutputStream().write("GET /pub/a.txt HTTP/1.0\r\n\r\n".getBytes());
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            s.getInputStream().transferTo(response);
            assertTrue(response.toString().startsWith("HTTP/1.0 200 OK") && response.toString().endsWith("pub"));
        }
    }
}
