/*
 * Runs the application server inside the test JVM and talks to it over raw sockets. start makes a
 * temp directory and takes a free port. It then writes and loads the settings and runs the
 * server's main on a daemon thread. Last, it polls the port until a connection succeeds. The
 * static port and dir are shared by every method, so start has to run before settings, send or
 * request.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * runs the server of a test class (each class has a JVM of its own) on a free
 * port, with settings that a test may change
 */
class TestServer {

    static int port;
    static Path dir;

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again so the server
     * can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * makes a key for localhost that this JVM uses and trusts
     */
    static void keyStore() throws Exception {
        Path keys = Files.createTempDirectory("keys").resolve("server.p12");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start().waitFor();
        // One PKCS12 file is both key store and trust store, so clients in this JVM trust the
        // self-signed CN=localhost key; these properties must be set before the default SSL
        // context is first built, as it reads them then.
        System.setProperty("javax.net.ssl.keyStore", keys.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStore", keys.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    /**
     * writes the settings (JSON without HTTP_PORT) and reads them in
     */
    static void settings(String json) throws Exception {
        Path file = dir.resolve("test.map");
        // Drops the opening brace so the test's members follow the three fixed ones: for "{}" rest
        // is "}" and no comma is added; for "{"A": 1}" rest is ""A": 1}" and a comma joins it.
        String rest = json.trim().substring(1).trim();
        Files.writeString(file, "{\"HTTP_PORT\": " + port + ", \"USER_DIR\": \"" + dir + "\", \"TEMP_DIR\": \""
                + dir + "\"" + (rest.startsWith("}") ? "" : ", ") + rest);
        ConfigDB.load(file.toString());
    }

    /**
     * starts the server as its start does, with these settings
     */
    static void start(String json) throws Exception {
        dir = Files.createTempDirectory("appserver");
        port = freePort();
        settings(json);
        Thread t = new Thread(() -> {
            try {
                AppServerMain.main(new String[] {dir.resolve("test.map").toString()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread does not keep the JVM alive if the server's main never returns.
        t.setDaemon(true);
        t.start();
        // Up to 100 tries 50 ms apart, about 5 seconds; if the port never opens, start returns
        // anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }

    static byte[] send(byte[] request) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            out.write(request);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reads until the server closes the connection, with no timeout, so the call only
            // returns once the server closes it.
            in.transferTo(response);
            return response.toByteArray();
        }
    }

    /**
     * @return the whole response to the request lines (CRLF added)
     */
    static String request(String... lines) throws Exception {
        // Lines are joined by CRLF and an empty line ends the headers, e.g. "GET / HTTP/1.0" goes
        // out as "GET / HTTP/1.0\r\n\r\n"; ISO-8859-1 keeps one byte per char both ways.
        return new String(send((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
                StandardCharsets.ISO_8859_1);
    }
}
