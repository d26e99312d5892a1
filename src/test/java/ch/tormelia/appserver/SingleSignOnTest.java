/*
 * Drives single sign-on for paths under SECURITY_FILTER. A Negotiate handshake runs over two
 * requests tied together by the SSOSessionId cookie. After it, the server creates a temporary
 * $SSO_ user and redirects with that user and a random password appended to the query. Tokens here
 * are plain text checked by LogonStandIn: "HELLO" with the names, then the challenge with
 * CHALLENGE turned into RESPONSE. User details come from an in-memory LDAP directory. The tests
 * check the base user chosen from PRIVILEGES, the preferences taken from LDAP, that the temporary
 * user lapses, and the refusals.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.http.auth.NegotiateAuthenticator;
import ch.tormelia.appserver.http.auth.WindowsAuthProviderImpl;
import ch.tormelia.logon.LogonStandIn;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SingleSignOnTest {

    static final String PAGE = "GET /secure/page.html?lang=de HTTP/1.0";

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Without a schema, entries with attributes such as sAMAccountName are accepted as given.
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: cn=jdoe,dc=example,dc=com", "objectClass: person", "sAMAccountName: jdoe",
                "givenName: John", "sn: Doe", "mail: jdoe@example.com", "l: Zurich");
        // Negotiate tokens are checked by a WindowsAuthProviderImpl built on LogonStandIn.
        new NegotiateAuthenticator().setAuth(new WindowsAuthProviderImpl(new LogonStandIn()));
        // PRIVILEGES maps User\domain\name and Group\domain\name to a base user, with DEFAULT for
        // anyone else. A user entry wins over a group entry, as baseUserFromUserEntryElseDefault
        // shows.
        TestServer.start("{\"SSO\": {\"SECURITY_FILTER\": [\"secure/*\"], \"PROTOCOLS\": [\"Negotiate\", \"NTLM\"], "
                + "\"PRIVILEGES\": {\"DEFAULT\": \"BASE\", \"User\\\\corp\\\\boss\": \"ADMIN\", "
                + "\"Group\\\\corp\\\\staff\": \"STAFF\"}, "
                + "\"LDAP_SERVER\": \"ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com\"}}");
        // after the sockets are open: the JVM reads os.name when it opens the first one
        System.setProperty("os.name", "Windows");
        Files.createDirectories(TestServer.dir.resolve("www/secure"));
        Files.writeString(TestServer.dir.resolve("www/secure/page.html"), "secret page");
    }

    static String token(String text) {
        // The text itself is Base64-encoded as the token, with no other Negotiate encoding.
        return "Authorization: Negotiate " + Base64.getEncoder().encodeToString(text.getBytes());
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    /**
     * the two steps of the handshake
     *
     * @return the answer to the second step
     */
    static String logon(String names, boolean answer) throws Exception {
        // without User-Agent, as a client may send it
        String first = TestServer.request(PAGE, token("HELLO " + names));
        assertTrue(first.startsWith("HTTP/1.0 401"), first);
        // The first answer carries the challenge in WWW-Authenticate and the session number in a
        // cookie, and the second request must send both back.
        String challenge = new String(Base64.getDecoder().decode(find("WWW-Authenticate: Negotiate (\\S+)", first)));
        String session = find("Set-Cookie:SSOSessionId=(\\d+)\r\n", first);
        // The second step adds Host, which the redirect Location uses, and a User-Agent. With
        // answer false it sends a response that does not fit the challenge.
        return TestServer.request(PAGE, "Host: here", "User-Agent: curl", "Cookie: SSOSessionId=" + session,
                token(answer ? challenge.replace("CHALLENGE", "RESPONSE") : "RESPONSE 0"));
    }

    @Test
    void logonMakesTemporaryUserAndRedirects() throws Exception {
        String none = TestServer.request(PAGE, "User-Agent: curl");
        // With no token, the server offers both protocols and sets an empty session cookie.
        assertTrue(none.startsWith("HTTP/1.0 401") && none.contains("WWW-Authenticate: Negotiate\r\nWWW-Authenticate: NTLM\r\n")
                && none.contains("Set-Cookie:SSOSessionId=\r\n"), none);
        // only the parameter user itself skips the handshake
        assertTrue(TestServer.request("GET /secure/page.html?enduser=$SSO_1 HTTP/1.0").startsWith("HTTP/1.0 401"));
        assertTrue(TestServer.request("GET //secure/page.html HTTP/1.0").startsWith("HTTP/1.0 401"));

        String redirect = logon("CORP\\jdoe,CORP\\staff", true);
        assertTrue(redirect.startsWith("HTTP/1.0 303 See Other"), redirect);
        // The original lang=de is kept, user and password are appended, and the Location host
        // comes from the Host header.
        String query = find("Location: http://here/secure/page.html(\\?lang=de&user=\\$SSO_\\d+&password=\\w+)\r\n", redirect);
        String name = find("user=(\\$SSO_\\d+)", query);
        // the password is random, not the number of the name
        assertTrue(find("password=(\\w+)", query).length() > 20, query);
        UserDB.User user = (UserDB.User) UserDB.getUser(name);
        // jdoe has no user entry, so the staff group gives STAFF. His name, mail and city are
        // copied from LDAP into order preferences.
        assertEquals("STAFF", user.base);
        assertEquals("jdoe@example.com", user.preferences.get("order.email"));
        assertEquals("Zurich", user.preferences.get("order.city"));
        assertTrue(user.preferences.get("order.name1").toString().matches("John Doe|Doe John"));

        // Without the session cookie, the credentials are stripped and the client is sent to the
        // page without them. With the cookie, the page is served.
        String without = TestServer.request("GET /secure/page.html" + query + " HTTP/1.0", "Host: localhost:1");
        assertTrue(without.contains("Location: http://localhost:1/secure/page.html?lang=de\r\n"), without);
        String page = TestServer.request("GET /secure/page.html" + query + " HTTP/1.0", "Cookie: SSOSessionId=1");
        assertTrue(page.startsWith("HTTP/1.0 200 OK") && page.endsWith("secret page"), page);
        // After 5.5 seconds the temporary user is gone, so its lifetime in this setup is shorter
        // than that.
        Thread.sleep(5500);
        assertNull(UserDB.getUser(name));
    }

    @Test
    void baseUserFromUserEntryElseDefault() throws Exception {
        String boss = find("user=(\\$SSO_\\d+)", logon("CORP\\boss,CORP\\staff", true));
        assertEquals("ADMIN", ((UserDB.User) UserDB.getUser(boss)).base);
        // other matches neither a user nor a group entry and gets the DEFAULT base user.
        String other = find("user=(\\$SSO_\\d+)", logon("CORP\\other", true));
        assertEquals("BASE", ((UserDB.User) UserDB.getUser(other)).base);
    }

    @Test
    void guestAndRejectedTokenAreUnauthorized() throws Exception {
        // A Guest logon and a response that does not fit the challenge both end in 401.
        assertTrue(logon("CORP\\Guest", true).startsWith("HTTP/1.0 401"));
        assertTrue(logon("CORP\\jdoe", false).startsWith("HTTP/1.0 401"));
    }
}
