/*
 * Starts the server: it loads the settings from the file named by the first argument, or
 * appserver.map by default, then opens up to three listening sockets. The SSL and admin sockets
 * are opened only when their setting is above zero, and each gets a background thread that loops
 * on accept. The plain HTTP socket is served on the main thread, so main never returns. Every
 * accepted connection is handed to a fresh HTTPRequest on a thread of its own.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPRequest;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * starts the server: java ch.tormelia.appserver.AppServerMain [settings file]
 */
public class AppServerMain {

    /**
     * One instance, created when the class loads and shared by every request through getAppServer.
     */
    private static AppServer appServer = new AppServer();

    public static AppServer getAppServer() {
        return appServer;
    }

    /**
     * hands each connection to a new HTTPRequest on a thread of its own
     */
    private static void accept(ServerSocket server) {
        // Loops forever; an IOException from accept is logged and the loop goes on, so one failed
        // connection does not close the port.
        for (;;) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        new HTTPRequest().run(socket);
                    }
                }.start();
            } catch (IOException e) {
                Log.error("accept on port " + server.getLocalPort() + ": " + e.toString());
            }
        }
    }

    private static void listen(final ServerSocket server) {
        Log.message("listening on port " + server.getLocalPort());
        new Thread() {
            public void run() {
                accept(server);
            }
        }.start();
    }

    public static void main(String[] args) throws Exception {
        // The settings must be loaded before any port is read, because the port getters read the
        // loaded map; an absent SSL_PORT or ADMIN_PORT reads as 0 and skips that listener.
        ConfigDB.load(args.length > 0 ? args[0] : "appserver.map");
        if (ConfigDB.getSslPort() > 0) {
            listen(SSLServerSocketFactory.getDefault().createServerSocket(ConfigDB.getSslPort()));
        }
        if (ConfigDB.getAdminPort() > 0) {
            listen(SSLServerSocketFactory.getDefault().createServerSocket(ConfigDB.getAdminPort()));
        }
        // HTTP_PORT has no default: if it is absent, getOption returns null and Integer.parseInt
        // throws, ending main after any SSL listeners have already started.
        ServerSocket http = new ServerSocket(Integer.parseInt(ConfigDB.getOption("HTTP_PORT")));
        Log.message("listening on port " + http.getLocalPort());
        // Blocks here for the life of the process.
        accept(http);
    }
}
