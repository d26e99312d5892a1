/*
 * Sends mail through EMail.send to an in-process GreenMail SMTP server and checks what arrives. It
 * covers recipients, the cc and BCC_EMAIL copies, an HTML body with attachment, a plain ISO-8859-1
 * text body, a script that rewrites or aborts the mail, delivery through EMAIL_PROXY_SERVER, and
 * masking of secrets in the debug log. The SMTP server, the two body files and the base settings
 * are made once. Before each test the mailboxes are emptied and the settings go back to the base,
 * so a test that changes settings does not leak into the next.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.util.EMail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EMailTest {

    static GreenMail smtp;
    static String html;
    static String text;
    /**
     * Holds the SMTP host with GreenMail's port, the sender and an absolute BIN_DIR as JSON
     * members without braces, so tests can add keys after them.
     */
    static String mailSettings;

    @BeforeAll
    static void start() throws Exception {
        // GreenMail is bound to the loopback address on a free port, and that port goes into
        // SMTP_HOSTS below.
        smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        // TestServer.dir is pointed at a fresh temporary folder for the body files; this class
        // never calls TestServer.start.
        TestServer.dir = Files.createTempDirectory("email");
        // Files.writeString returns the path it wrote, so html and text hold the full file names
        // that EMail.send takes as the body.
        html = Files.writeString(TestServer.dir.resolve("report.html"), "<html><b>report</b></html>").toString();
        text = Files.writeString(TestServer.dir.resolve("note.txt"), "plain note").toString();
        mailSettings = "\"SMTP_HOSTS\": [\"127.0.0.1:" + smtp.getSmtp().getPort() + "\"], \"APPSERVER_EMAIL\": \"app@example.com\", "
                + "\"BIN_DIR\": \"" + Path.of("target", "bin").toAbsolutePath() + "\"";
    }

    @BeforeEach
    void reset() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        TestServer.settings("{" + mailSettings + "}");
    }

    static MimeMessage[] received(int count) {
        // Waits up to five seconds for count messages and fails the test if they do not arrive,
        // then returns every message received so far.
        assertTrue(smtp.waitForIncomingEmail(5000, count));
        return smtp.getReceivedMessages();
    }

    @Test
    void mailIsDeliveredWithCcBccAndAttachment() throws Exception {
        TestServer.settings("{" + mailSettings + ", \"BCC_EMAIL\": \"archive@example.com\"}");
        Vector attach = new Vector();
        attach.add(text);
        // One mail goes to three recipients: to, cc and the BCC_EMAIL copy. GreenMail keeps one
        // message per recipient, so three arrive.
        assertTrue(EMail.send("to@example.com", "cc@example.com", "Monthly report", html, attach));
        MimeMessage[] messages = received(3);
        assertEquals(3, messages.length);
        MimeMessage m = messages[0];
        assertEquals("Monthly report", m.getSubject());
        assertEquals("app@example.com", m.getFrom()[0].toString());
        assertEquals("cc@example.com", m.getHeader("Cc")[0]);
        // An HTML body with attachments arrives as multipart, with the HTML first and then each
        // attachment under its own file name.
        MimeMultipart parts = (MimeMultipart) m.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<html><b>report</b></html>", parts.getBodyPart(0).getContent());
        assertEquals("note.txt", parts.getBodyPart(1).getFileName());
        assertEquals("plain note", parts.getBodyPart(1).getContent());

        smtp.purgeEmailFromAllMailboxes();
        // the subject is one argument of the mailer, quotes and all
        assertTrue(EMail.send("to@example.com", "The \"best\" offer", text));
        MimeMessage note = received(1)[0];
        assertEquals("The \"best\" offer", note.getSubject());
        assertEquals("to@example.com", note.getAllRecipients()[0].toString());
        // A .txt body without attachments arrives as a single text/plain part declared as
        // ISO-8859-1.
        assertTrue(note.isMimeType("text/plain") && note.getContentType().contains("ISO-8859-1"));
        assertEquals("plain note", note.getContent());
    }

    @Test
    void invalidAddressOrRefusingServerGivesFalse() throws Exception {
        // An address without a domain, and a port where nothing listens, both make send return
        // false rather than throw.
        assertFalse(EMail.send("nobody", "Note", text));
        // Swaps only the port in SMTP_HOSTS for a free one that has no server behind it.
        TestServer.settings("{" + mailSettings.replace(":" + smtp.getSmtp().getPort() + "\"", ":" + TestServer.freePort() + "\"") + "}");
        assertFalse(EMail.send("to@example.com", "Note", text));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void scriptChangesOrAbortsTheMail() throws Exception {
        Path script = TestServer.dir.resolve("script.map");
        // The script file is a map whose entries replace fields of the mail: dest replaces the
        // recipient and subject the subject.
        Files.writeString(script, "{\"dest\": \"other@example.com\", \"subject\": \"Changed\"}");
        String scriptSettings = ", \"SEND_EMAIL_SCRIPT\": \"" + script + "\"";
        TestServer.settings("{" + mailSettings + scriptSettings + ", \"SERVERS\": {\"igs\": [\"localhost:7000\"]}}");
        assertTrue(EMail.send("to@example.com", "Note", text));
        MimeMessage m = received(1)[0];
        assertEquals("Changed", m.getSubject());
        assertEquals("other@example.com", m.getAllRecipients()[0].toString());

        smtp.purgeEmailFromAllMailboxes();
        Files.writeString(script, "{\"abort_email\": \"true\"}");
        // With abort_email the call still reports true but nothing is sent. The same script
        // without the SERVERS entry makes send report false, and the final count shows neither
        // call delivered a message.
        assertTrue(EMail.send("to@example.com", "Note", text));
        TestServer.settings("{" + mailSettings + scriptSettings + "}");
        assertFalse(EMail.send("to@example.com", "Note", text));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void mailGoesThroughTheProxyServer() throws Exception {
        // SMTP_HOSTS is emptied, so the mail can only go out through the proxy entry, which holds
        // an address and a password.
        TestServer.settings("{" + mailSettings + ", \"EMAIL_PROXY_SERVER\": [\"127.0.0.1:" + smtp.getSmtp().getPort()
                + "\", \"pw\"], \"SMTP_HOSTS\": []}");
        assertTrue(EMail.send("to@example.com", "By proxy", html));
        assertEquals("By proxy", received(1)[0].getSubject());
    }

    @Test
    void debugLogMasksSecrets() throws Exception {
        TestServer.settings("{" + mailSettings + ", \"DEBUG_EMAIL\": \"ON\", \"SMTP_PASSWORD\": \"pa55word\", "
                + "\"SMTP_CLIENT_SECRET\": \"cl1ent\"}");
        // System.out is captured only for the call and restored in finally, so a failing send
        // cannot leave the console redirected.
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(EMail.send("to@example.com", "Note", text));
        } finally {
            System.setOut(console);
        }
        // The logged command names the body file and shows *** in place of the password and client
        // secret values.
        assertTrue(log.toString().contains("mailer.jar -body " + text), log.toString());
        assertTrue(log.toString().contains("-password *** -clientsecret ***"), log.toString());
        assertFalse(log.toString().contains("pa55word") || log.toString().contains("cl1ent"));
    }
}
