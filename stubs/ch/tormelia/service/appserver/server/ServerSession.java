/*
 * Stand-in for the outside client of a remote mail proxy: sendEMail delivers
 * the message itself by SMTP to the server ("host[:port]"), from
 * APPSERVER_EMAIL.
 */
package ch.tormelia.service.appserver.server;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.mailer.Mailer;

import java.util.Hashtable;
import java.util.Vector;

public class ServerSession {

    private final String server;

    public ServerSession(String server) {
        this.server = server;
    }

    /**
     * @return true when the server accepted the mail
     */
    public boolean sendEMail(String password, String dest, String subject, byte[] content) {
        try {
            Hashtable o = new Hashtable();
            o.put("from", ConfigDB.getAppServerEMail());
            o.put("to", dest);
            o.put("subject", subject);
            o.put("mailtype", new String(content).toLowerCase().contains("<html") ? "html" : "mime");
            Vector recipients = new Vector();
            recipients.addElement(dest);
            Mailer.send(server, ConfigDB.getHost(), null, null, 30, ConfigDB.getAppServerEMail(), recipients,
                Mailer.buildMessage(o, content));
            return true;
        } catch (Exception e) {
            System.out.println("mail proxy stand-in: " + e);
            return false;
        }
    }
}
