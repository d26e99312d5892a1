/*
 * Stand-in for the outside mailer program that EMail runs as
 * "java -jar BIN_DIR/mailer.jar -body file -to ...". The build puts it into
 * target/bin/mailer.jar. It sends the body file (HTML or plain text, with the
 * attachments) by plain SMTP, prints the SMTP replies and exits 0 when the
 * server accepted the mail.
 * Options it accepts but cannot use: -encryption (no TLS), -clientid,
 * -clientsecret, -authurl, -authscopes (no OAuth).
 */
package ch.tormelia.mailer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

public class Mailer {

    private BufferedReader in;
    private OutputStream out;

    /**
     * reads the options: each name is followed by its value
     */
    static Hashtable parseOptions(String[] args) {
        Hashtable options = new Hashtable();
        for (int i = 0; i < args.length - 1; i += 2) {
            options.put(args[i].substring(1), args[i + 1]);
        }
        return options;
    }

    /**
     * @return the addresses of a comma separated list, without names
     */
    static Vector addresses(String list) {
        Vector v = new Vector();
        if (list == null) {
            return v;
        }
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            String a = items[i].trim();
            if (a.indexOf('<') >= 0) {
                a = a.substring(a.indexOf('<') + 1, a.indexOf('>'));
            }
            if (!a.isEmpty()) {
                v.addElement(a);
            }
        }
        return v;
    }

    private static String base64Lines(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data) + "\r\n";
    }

    /**
     * @return the message: headers and a base64 body, multipart with the
     *         attachments
     */
    public static String buildMessage(Hashtable o, byte[] body) throws IOException {
        String type = "html".equals(o.get("mailtype")) ? "text/html" : "text/plain";
        if (o.get("charset") != null) {
            type += "; charset=" + o.get("charset");
        }
        String msg = "From: " + o.get("from") + "\r\nTo: " + o.get("to") + "\r\n";
        if (o.get("cc") != null) {
            msg += "Cc: " + o.get("cc") + "\r\n";
        }
        msg += "Subject: " + o.get("subject") + "\r\nMIME-Version: 1.0\r\n";
        String part = "Content-Type: " + type + "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + base64Lines(body);
        String attach = (String) o.get("attach");
        if (attach == null || attach.isEmpty()) {
            return msg + part;
        }
        String boundary = "=_part_" + System.currentTimeMillis();
        msg += "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary + "\r\n" + part;
        String[] files = attach.split(",");
        for (int i = 0; i < files.length; i++) {
            File f = new File(files[i].trim());
            String ftype = URLConnection.guessContentTypeFromName(f.getName());
            msg += "--" + boundary + "\r\nContent-Type: " + (ftype == null ? "application/octet-stream" : ftype)
                + "\r\nContent-Disposition: attachment; filename=\"" + f.getName()
                + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + base64Lines(Files.readAllBytes(f.toPath()));
        }
        return msg + "--" + boundary + "--\r\n";
    }

    /**
     * @return the reply of the server (all lines), printed
     */
    private String reply() throws IOException {
        String line;
        String all = "";
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("connection closed");
            }
            System.out.println(line);
            all += line + "\n";
        } while (line.length() > 3 && line.charAt(3) == '-');
        return all;
    }

    private void command(String line, String expect) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String r = reply();
        if (!r.startsWith(expect)) {
            throw new IOException("unexpected reply to " + line.split(" ")[0] + ": " + r.trim());
        }
    }

    /**
     * sends message by SMTP
     *
     * @param server     "host" or "host:port"
     * @param recipients the addresses of all recipients
     */
    public static void send(String server, String hostname, String user, String password, int timeout,
            String from, Vector recipients, String message) throws IOException {
        int index = server.indexOf(':');
        String host = index < 0 ? server : server.substring(0, index);
        int port = index < 0 ? 25 : Integer.parseInt(server.substring(index + 1));
        Socket s = new Socket(host, port);
        try {
            s.setSoTimeout(timeout * 1000);
            Mailer m = new Mailer();
            m.in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            m.out = s.getOutputStream();
            if (!m.reply().startsWith("220")) {
                throw new IOException("server not ready");
            }
            m.command("EHLO " + hostname, "250");
            if (user != null) {
                m.command("AUTH PLAIN " + Base64.getEncoder().encodeToString(
                    ("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)), "235");
            }
            m.command("MAIL FROM:<" + addresses(from).elementAt(0) + ">", "250");
            for (int i = 0; i < recipients.size(); i++) {
                m.command("RCPT TO:<" + recipients.elementAt(i) + ">", "25");
            }
            m.command("DATA", "354");
            m.command(message + ".", "250");
            m.command("QUIT", "221");
        } finally {
            s.close();
        }
    }

    public static void main(String[] args) {
        Hashtable o = parseOptions(args);
        Vector recipients = addresses((String) o.get("to"));
        recipients.addAll(addresses((String) o.get("cc")));
        recipients.addAll(addresses((String) o.get("bcc")));
        int tries = Integer.parseInt((String) o.getOrDefault("try", "1"));
        for (int i = 0; i < tries; i++) {
            try {
                byte[] body = Files.readAllBytes(new File((String) o.get("body")).toPath());
                send((String) o.get("server"), (String) o.getOrDefault("hostname", "localhost"),
                    (String) o.get("user"), (String) o.get("password"),
                    Integer.parseInt((String) o.getOrDefault("timeout", "30")),
                    (String) o.get("from"), recipients, buildMessage(o, body));
                System.exit(0);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(1);
    }
}
