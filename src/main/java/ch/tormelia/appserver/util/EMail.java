/*
 * Sends an email either through a configured proxy server or by running an external mailer jar
 * once per SMTP host until one exits with status 0. When SEND_EMAIL_SCRIPT is set, the script runs
 * first through a remote igs service; it can replace the recipients, subject, body and
 * attachments, or cancel the send. exec starts the mailer and collects its output lines, and
 * maskSecrets hides the SMTP password and client secret before a command line is logged. The
 * static send overloads fill absent arguments with null and use a new instance for each mail.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.appserver.server.ServerSession;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EMail
{
  /**
   * Looked up once when the class is initialized and shared by all sends; used to find a free igs
   * server.
   */
  private static AppServer app = AppServerMain.getAppServer();

  private EMail()
  {
  }

  // hides the SMTP password and client secret in a command line meant for logging
  private static String maskSecrets(Vector command)
  {
    // The elements are joined with single spaces, and every occurrence of either configured secret
    // anywhere in the line becomes "***". With no command, as after a loop over zero hosts, the
    // result is null.
    if (command == null) return null;

    String masked = String.join(" ", command);

    String smtpPassword = ConfigDB.getSMTPPassword();
    if ((smtpPassword != null) && (!smtpPassword.isEmpty())) masked = masked.replace(smtpPassword, "***");

    String smtpClientSecret = ConfigDB.getSMTPClientSecret();
    if ((smtpClientSecret != null) && (!smtpClientSecret.isEmpty())) masked = masked.replace(smtpClientSecret, "***");

    return masked;
  }

  /**
   * Returns the mailer's exit status, or -1 when starting it fails or the wait is interrupted;
   * each output line is appended to logv.
   */
  private int exec(Vector command, Vector logv)
  {
    try
    {
      int status = 0;

      // The command is logged masked before its elements are turned into strings below.
      if (ConfigDB.getOptionNVL("DEBUG_EMAIL", "OFF").equals("ON"))
	Log.message(">>> " + maskSecrets(command));

      // a value that is not set goes as the text null, as on a command line
      command.replaceAll(String::valueOf);
      // the mailer's errors come with its output, so that a full pipe cannot block it
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      try
      {
	String buffer;

	if (p.getInputStream() != null)
	{
	  InputStream log = p.getInputStream();

	  for (;;)
	  {
	    buffer = FileUtil.readln(log);

	    if (buffer == null) break;

	    logv.add(buffer);
	  }

	  log.close();
	  log = null;
	}

	// Closing the mailer's input signals that nothing will be written to it.
	if (p.getOutputStream() != null) p.getOutputStream().close();

	// With the error stream merged into the output, this stream yields no lines; the errors were
	// already collected above.
	if (p.getErrorStream() != null)
	{
	  InputStream err = p.getErrorStream();

	  for (;;)
	  {
	    buffer = FileUtil.readln(err);

	    if (buffer == null) break;

	    logv.add(buffer);
	  }

	  err.close();
	  err = null;
	}

	// The wait comes only after the output has been read to its end.
	status = p.waitFor();

	p = null;
      }
      catch (InterruptedException e)
      {
	Log.error(e.toString());

	status = -1;
      }

      return status;
    }
    catch (IOException e)
    {
      Log.error(e.toString());

      return -1;
    }
  }

  /**
   * Writes one line per option, the name followed by a space and the value, ending in CRLF; an
   * empty value gives the name alone, so "silent" becomes "silent\r\n". Lines follow the order in
   * which options.keys() yields them. Returns false after logging when writing fails.
   */
  private boolean createOptionFile(String tempDir, Hashtable options)
  {
    String optfile = tempDir + File.separator + "igs.opt";

    // The option file's own path is added before writing, so it is listed in the file as well.
    options.put("optfile", optfile);

    try
    {
      FileOutputStream f = new FileOutputStream(optfile);

      for (Enumeration e = options.keys(); e.hasMoreElements(); )
      {
	String name = (String)e.nextElement();
	String value = ((String)options.get(name)).trim();

	f.write(name.getBytes());
	if ((value != null) && (!value.equals("")))
	{
	  f.write((" " + value).getBytes());
	}
	f.write("\r\n".getBytes());
      }
      f.close();

      return true;
    }
    catch (Exception e)
    {
      Log.error("unable to create option file " + optfile, e);

      return false;
    }
  }

  /**
   * Runs the script on a free igs server with file-based input and output maps. It returns the
   * output map, or the input map when no output was loaded, or null when no server is free, the
   * service reports failure or anything throws.
   */
  private Hashtable executeMailScript(String script, String dest, String cc, String subject, String file, Vector attach, String job)
  {
    try
    {
      String service = "igs";
      String server = app.getFreeServer(service, 0L);
      if (server == null) return null;

      String tempDir;

      // With IGS_DEBUG on, the shared temp dir is used and the later deleteDirectory calls skip
      // it, so its files stay for inspection.
      if (ConfigDB.getOptionNVL(null, "IGS_DEBUG", "OFF").equals("ON"))
      {
	tempDir = ConfigDB.getTempDir();
      }
      else
      {
	tempDir = FileUtil.createTempDir();
      }
      String logfile = tempDir + File.separator + "email.log";
      
      Map options = new Map(100);

      options.put("silent", "");
      options.put("success", "3501");
      options.put("system_dir", ConfigDB.getSystemDir());
      options.put("user_dir", ConfigDB.getUserDir());
      options.put("data_dir", ConfigDB.getDataDir());

      options.put("temp_dir", tempDir);

      options.put("script", script);
      options.put("log", logfile);

      String input_file = tempDir + File.separator + "input.map";

      options.put("input", input_file);

      String output_file = tempDir + File.separator + "output.map";

      options.put("output", output_file);

      createOptionFile(tempDir, options);

      // Only arguments that are not null are put in the input map, so the script sees just the
      // keys it was given.
      Map input = new Map(10);

      if (dest != null) input.put("dest", dest);

      if (cc != null) input.put("cc", cc);

      if (subject != null) input.put("subject", subject);

      if (file != null) input.put("content", file);

      if (attach != null) input.put("attach", attach);

      if (job != null) input.put("job", job);

      SerialOutputStream.saveObject(input_file, input);

      if (ConfigDB.getOptionNVL("DEBUG_EMAIL", "OFF").equals("ON"))
	Log.message("email> executing script " + script + " ...");

      // A non-zero result counts as failure: the script's log is copied to the shared temp dir and
      // a private temp dir is removed.
      if (new ClientSession(server).executeService(service, options) != 0)
      {
	FileUtil.copyFile(logfile, ConfigDB.getTempDir());

	if (!tempDir.equals(ConfigDB.getTempDir())) FileUtil.deleteDirectory(tempDir);

	return null;
      }
      else
      {
	// After success the log is copied only when DEBUG_EMAIL is on and a private temp dir is in
	// use.
	if ((ConfigDB.getOptionNVL("DEBUG_EMAIL", "OFF").equals("ON")) && (!tempDir.equals(ConfigDB.getTempDir()))) FileUtil.copyFile(logfile, ConfigDB.getTempDir());

	Map output = (Map)SerialInputStream.loadObject(output_file);

	if (!tempDir.equals(ConfigDB.getTempDir())) FileUtil.deleteDirectory(tempDir);

	// When loading yields null, the input map is returned, so sendMail keeps the values it passed
	// in.
	if (output != null)
	{
	  return output;
	}
	else
	{
	  return input;
	}
      }
    }
    catch (Exception e)
    {
      Log.error("executeMailScript()", e);

      return null;
    }
  }

  /**
   * Element 0 of the proxy setting is the server and element 1 the password. The body file is read
   * into a buffer sized to the file, and cc, attachments and job are not passed on. Any exception
   * gives false.
   */
  private boolean sendMailByProxy(String dest, String subject, String file)
  {
    try
    {
      Vector v = ConfigDB.getEMailProxyServer();
      String server = (String)v.elementAt(0);
      String password = (String)v.elementAt(1);

      ServerSession s = new ServerSession(server);

      BufferedInputStream f = new BufferedInputStream(new FileInputStream(file));
      byte[] content = new byte[(int)FileUtil.getFileSize(file)];

      f.read(content);
      f.close();

      return s.sendEMail(password, dest, subject, content);
    }
    catch (Exception e)
    {
      Log.error("unable to send email by proxy", e);

      return false;
    }
  }

  private boolean sendMail(String dest, String cc, String subject, String file, Vector attach, String job)
  {
    // A configured proxy bypasses the script, the host lookup and the mailer entirely.
    if (ConfigDB.getEMailProxyServer() != null) return sendMailByProxy(dest, subject, file);

    // Hosts are resolved from the original recipient; an empty result ends the send before any
    // script runs.
    Vector hosts = ConfigDB.getSMTPHosts(dest);
    if (hosts.size() == 0)
    {
      Log.error("invalid email address " + dest);

      return false;
    }

    String host = null;
    Vector command = null;

    String source = ConfigDB.getAppServerEMail();
    String mailtype = "";
    String charset = "";

    // HTML bodies are sent as html with no charset flag; all others go as mime with ISO-8859-1.
    if (FileUtil.isHTMLFile(file))
    {
      mailtype = "html";
    }
    else
    {
      mailtype = "mime";
      charset = "ISO-8859-1";
    }
    
    Vector logv = new Vector(0);
    String tempfile = null;

    // The debug file is created only under DEBUG_EMAIL, and it is written only under the same
    // check further down.
    if (ConfigDB.getOptionNVL("DEBUG_EMAIL", "OFF").equals("ON"))
      tempfile = FileUtil.createTempFile() + ".email";

    String script = ConfigDB.getOption("SEND_EMAIL_SCRIPT");

    if (script != null)
    {
      Hashtable values = executeMailScript(script, dest, cc, subject, file, attach, job);

      if (values == null)
      {
	Log.error("unable to execute SEND_EMAIL_SCRIPT " + script + ", see email.log file for details");

	return false;
      }
      else
      {
	// Each value the script returned replaces the matching argument; missing keys leave the
	// argument as it was.
	if (values.get("dest") != null) dest = (String)values.get("dest");

	if (values.get("cc") != null) cc = (String)values.get("cc");

	if (values.get("subject") != null) subject = (String)values.get("subject");

	if (values.get("content") != null) file = (String)values.get("content");

	if (values.get("attach") != null) attach = (Vector)values.get("attach");

	// The mere presence of abort_email ends the send and reports success without running the
	// mailer.
	if (values.get("abort_email") != null) return true;
      }
      // Hosts are looked up again because the script may have changed the recipient; an empty list
      // skips the loop and ends in the failure log with a null command.
      hosts = ConfigDB.getSMTPHosts(dest);
    }

    // Hosts are tried in order and the command is rebuilt for each; the first exit status 0
    // returns true.
    for (int i = 0; i < hosts.size(); i++)
    {
      host = (String)hosts.elementAt(i);

      command = new Vector(Arrays.asList(ConfigDB.getJavaExecutable(), "-jar", ConfigDB.getBinDir() + File.separator + "mailer.jar"));
      command.addAll(Arrays.asList("-body", file));
      command.addAll(Arrays.asList("-try", "3"));
      command.addAll(Arrays.asList("-timeout", "5"));
      command.addAll(Arrays.asList("-hostname", ConfigDB.getHost()));

      command.addAll(Arrays.asList("-server", host));
      command.addAll(Arrays.asList("-from", source));
      command.addAll(Arrays.asList("-subject", subject));

      if (cc != null)
      {
	command.addAll(Arrays.asList("-cc", cc));
      }
      
      String bccEmail = ConfigDB.getBccEMail();
      if (bccEmail != null)
      {
        command.addAll(Arrays.asList("-bcc", bccEmail));
      }

      command.addAll(Arrays.asList("-to", dest));
      command.addAll(Arrays.asList("-mailtype", mailtype));
      if (!charset.isEmpty()){
        command.addAll(Arrays.asList("-charset", charset));
      }
     
      // Attachments are joined with commas, so ["a.pdf", "b.txt"] becomes "a.pdf,b.txt"; an empty
      // vector still adds -attach with an empty value.
      if (attach != null)
	{
        	  String attachSeparated = "";
        	  for (int j = 0; j < attach.size(); j++) {
        		  if(attachSeparated == "") {
        			  attachSeparated = (String)attach.elementAt(j);
        		  }
        		  else {
        			  attachSeparated = attachSeparated + "," + attach.elementAt(j);
        		  }

        	  }
        	  command.addAll(Arrays.asList("-attach", attachSeparated));
      }
        
      // Each optional flag below is added only when its setting is not null.
      String encryption = ConfigDB.getSMTPEncryption();
      if (encryption != null)
      {
        command.addAll(Arrays.asList("-encryption", encryption));
      }

      String smtpUser = ConfigDB.getSMTPUser();
      if (smtpUser != null)
      {
        command.addAll(Arrays.asList("-user", smtpUser));
      }

      String smtpPassword = ConfigDB.getSMTPPassword();
      if (smtpPassword != null)
      {
        command.addAll(Arrays.asList("-password", smtpPassword));
      }

      String smtpClientId = ConfigDB.getSMTPClientId();
      if (smtpClientId != null)
      {
        command.addAll(Arrays.asList("-clientid", smtpClientId));
      }

      String smtpClientSecret = ConfigDB.getSMTPClientSecret();
      if (smtpClientSecret != null)
      {
        command.addAll(Arrays.asList("-clientsecret", smtpClientSecret));
      }

      String smtpAuthUrl = ConfigDB.getSMTPAuthUrl();
      if (smtpAuthUrl != null)
      {
        command.addAll(Arrays.asList("-authurl", smtpAuthUrl));
      }

      String smtpAuthScopes = ConfigDB.getSMTPAuthScopes();
      if (smtpAuthScopes != null)
      {
        command.addAll(Arrays.asList("-authscopes", smtpAuthScopes));
      }
      
      // The output list is renewed for each host, so after every host has failed only the last
      // host's output is logged.
      logv = new Vector(0);

      int status = exec(command, logv);
      
      if (ConfigDB.getOptionNVL("DEBUG_EMAIL", "OFF").equals("ON"))
      {
	FileUtil.appendLine(tempfile, maskSecrets(command));

	for (int j = 0; j < logv.size(); j++) FileUtil.appendLine(tempfile, "BLAT> " + logv.elementAt(j));
      }

      if (status == 0) return true;
    }

    // The command shown is the one built for the last host tried.
    Log.error("unable to send email <" + maskSecrets(command) + ">");

    for (int i = 0; i < logv.size(); i++) Log.message("BLAT> " + logv.elementAt(i));

    return false;
  }

  /**
   * Each call builds its own instance, so no state carries over from one mail to the next.
   */
  public static boolean send(String dest, String cc, String subject, String file, Vector attach, String job)
  {
    return new EMail().sendMail(dest, cc, subject, file, attach, job);
  }

  public static boolean send(String dest, String cc, String subject, String file, Vector attach)
  {
    return send(dest, cc, subject, file, attach, null);
  }

  public static boolean send(String dest, String subject, String file, Vector attach)
  {
    return send(dest, null, subject, file, attach, null);
  }

  public static boolean send(String dest, String subject, String file)
  {
    return send(dest, null, subject, file, null, null);
  }

}
