/*
 * Start of the server with the logon stand-in in place of the Windows logon:
 * java -Dos.name=Windows ... ch.tormelia.logon.SsoStart [settings file]
 */
package ch.tormelia.logon;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.http.auth.NegotiateAuthenticator;
import ch.tormelia.appserver.http.auth.WindowsAuthProviderImpl;

public class SsoStart {

    public static void main(String[] args) throws Exception {
        new NegotiateAuthenticator().setAuth(new WindowsAuthProviderImpl(new LogonStandIn()));
        AppServerMain.main(args);
    }
}
