/*
 * Start of the server with the logon stand-in in place of the Windows logon:
 * java ... ch.tormelia.logon.SsoStart [settings file]
 * NegotiateAuthenticator runs SSO only where os.name names Windows. A JVM
 * started with -Dos.name=Windows cannot open sockets on another system, so
 * this start first opens one (the JVM reads os.name then) and sets os.name
 * afterwards.
 */
package ch.tormelia.logon;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.http.auth.NegotiateAuthenticator;
import ch.tormelia.appserver.http.auth.WindowsAuthProviderImpl;

import java.net.ServerSocket;

public class SsoStart {

    public static void main(String[] args) throws Exception {
        new ServerSocket(0).close();
        System.setProperty("os.name", "Windows");
        new NegotiateAuthenticator().setAuth(new WindowsAuthProviderImpl(new LogonStandIn()));
        AppServerMain.main(args);
    }
}
