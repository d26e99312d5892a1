/*
 * Runs Windows Negotiate single sign-on for a request and, on success, creates a temporary user
 * whose credentials go back to the client in a redirect. init must run first: it builds the
 * NegotiateProvider over an IWindowsAuthProvider shared statically by all instances. authenticate
 * stores the SSO options, answers 401 when no Authorization header is present, and lets the
 * provider drive the handshake. Once an identity is known it calls createUser, which picks a base
 * user from PRIVILEGES by user or group, fills preferences from directory fields per
 * FIELD_MAPPING, and replies 303 with user and password appended to the query.
 */
package ch.tormelia.appserver.http.auth;

import ch.tormelia.appserver.UserDB;
import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.geoshop.server.IServerUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.security.auth.Subject;

import waffle.servlet.WindowsPrincipal;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;

/**
 * Windows SSO (Negotiate) authentication that creates a temporary user
 * and redirects the client with its credentials.
 */
public class NegotiateAuthenticator {

	/**
	 * Cached OS check; it stays null until the first isWindows call.
	 */
	private static Boolean windows;

	private PrincipalFormat principalFormat = PrincipalFormat.FQN;
	private PrincipalFormat roleFormat = PrincipalFormat.FQN;

	/**
	 * Windows authentication provider instance.
	 */

	private static IWindowsAuthProvider auth;

	/**
	 * Nothing in this class sets it to true, so guest identities are always refused.
	 */
	private boolean allowGuestLogin = false;

	/**
	 * Holds the options from the latest authenticate call. sendUnauthorized, getFieldMapping and
	 * getLDAPServerURL all read it, so they depend on authenticate having set it.
	 */
	private Map ssoOptions;
	
	private Subject subject;
	private NegotiateProvider provider;

	public NegotiateAuthenticator() {
		Log.debug("NegotiateAuthenticator loaded");
	}


	public void destroy() {
		Log.debug("NegotiateAuthenticator stopped");
	}

	/**
	 * Authenticates the request via the Negotiate handshake.
	 * 
	 * @return true if the request should be processed further without SSO
	 */
	public boolean authenticate(InputStream in, OutputStream out, Hashtable header, Map ssoOptions) {
		this.ssoOptions = ssoOptions;
		final String requestMethod = (String) header.get("Request-Method");
		final String contentLength = (String) header.get("Content-Length");
		final String requestUri = (String) header.get("Request-URI");
		Log.debug(requestMethod + " " + requestUri + " content-length:" + contentLength);

		// On non-Windows hosts SSO is skipped, and true tells the caller to go on normally.
		if (!isWindows()) {
			Log.debug("Running in a non windows environment, SSO skipped");
			return true;
		}
		AuthorizationHeader authorizationHeader = new AuthorizationHeader(header);
		// With no Authorization header, the 401 lists the configured protocols so the client can
		// start the handshake.
		if (authorizationHeader.isNull()) {
			sendUnauthorized(out, true);
			return false;

		} else {

			final IWindowsIdentity windowsIdentity;
			try {
				// A continue token means another round trip is needed. The flag is reset so the
				// next request is not taken as a continuation, and false stops processing of this
				// one.
				windowsIdentity = provider.doFilter(in, out, header);
                if (provider.isContinueToken()) {
                	// Waits that the client sends the second request
                	// with the authentication header
                    provider.setContinueToken(false);
                    return false;
                            
                }
                if (windowsIdentity == null) {
        			sendUnauthorized(out, true);
        			return false;                	
                }
			} catch (Exception e) {
				Log.error("error logging in user", e);
				sendUnauthorized(out, true);
				return false;
			} 
			
			try {
				// A guest identity gets a 401, though dispose in the finally block still runs.
				if (!allowGuestLogin && windowsIdentity.isGuest()) {
					Log.warning("guest login disabled: { " + windowsIdentity.getFqn() + " }");
	    			sendUnauthorized(out, true);
	        		return false;
				}

				Log.debug("logged in user: {" + windowsIdentity.getFqn() + "} ({" + windowsIdentity.getSidString()
						+ "})");
				subject = new Subject();

				// add Authorization.Principals to the Subject
				WindowsPrincipal windowsPrincipal = new WindowsPrincipal(windowsIdentity, principalFormat, roleFormat);
				subject.getPrincipals().add(windowsPrincipal);

				Log.security("successfully logged in user: {" + windowsIdentity.getFqn() + "}");
				
				try {
					// If user creation fails, true lets the request continue without SSO.
					createUser(out, header, windowsIdentity);
				} catch (Exception e) {
					Log.error("unable to create user: {" + windowsIdentity.getFqn() + "}");
					return true;
				}
			} finally {
				// free the token
				windowsIdentity.dispose();
			}
		}
		// Reached after the 303 redirect has been written, so the caller must not answer again.
		return false;
	}


	private void createUser(OutputStream out, Hashtable header, IWindowsIdentity windowsIdentity) {
		Log.debug("getting AD-Userinfo");
		final Hashtable fieldMapping = this.getFieldMapping();
		Log.debug(fieldMapping.toString());
		// Joins the mapping keys into a comma list of attribute names; for example keys {mail, l}
		// give "mail,l" in Hashtable order.
		final String requestedFields = fieldMapping.keySet().toString().replace("[","").replace("]","").replace(" ","");
		final String ldapServerURL = this.getLDAPServerURL();
		final String fqn = windowsIdentity.getFqn();
		
		final ActiveDirectoryUserInfo userInfo = ActiveDirectoryUserInfo.getInstance(fqn, requestedFields, ldapServerURL);
		final Map<String, String> infoMap = userInfo.getInfoMap();

		final Hashtable privileges = (Hashtable) this.ssoOptions.get("PRIVILEGES");
		// Base user precedence is: a "User\\<fqn lowercase>" entry, then the first matching group
		// in the order getGroups returns them, then "DEFAULT", then "BASE".
		String baseUserName = privileges.containsKey("DEFAULT") ? (String) privileges.get("DEFAULT") : "BASE";
		
		final String userPrivilege = "User\\" + windowsIdentity.getFqn().toLowerCase();
		if (privileges.containsKey(userPrivilege)) {
			baseUserName = (String)privileges.get(userPrivilege);
		} else {
			for (IWindowsAccount account : windowsIdentity.getGroups()) {
				final String groupPrivilege = "Group\\" + account.getFqn().toLowerCase();
				final String iso88591GroupPrivilege;
				try {
					// The group key is turned into its UTF-8 bytes read as ISO-8859-1, so it
					// matches PRIVILEGES keys stored in that form; for example "ü" becomes the two
					// chars "Ã¼".
					iso88591GroupPrivilege = new String(groupPrivilege.getBytes("UTF-8"), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					//this should never occur
					continue;
				}

				if (privileges.containsKey(iso88591GroupPrivilege)) {
					baseUserName = (String)privileges.get(iso88591GroupPrivilege);
					break;
				}
			}
		}
		
		Log.debug("create user");
		final Random rnd = new SecureRandom();
		// The name is "$SSO_" plus a number from 0 to 99999; the password is 128 random bits
		// written in base 36.
		int randomNumber = rnd.nextInt(100000);
		String randomUserPass = new BigInteger(128, rnd).toString(36);
		IServerUser newUser = UserDB.createUser("$SSO_" + randomNumber, randomUserPass);
		newUser.setBase(baseUserName);
		Hashtable preferences = new Hashtable<String, String>();
		final Enumeration fieldMappingEnumeration = fieldMapping.keys();
		
		// Attributes mapped to the same field are joined by spaces in enumeration order; by
		// default givenName and SN both fill "order.name1". Missing attributes add "".
		while (fieldMappingEnumeration.hasMoreElements()) {
			final String key = (String)fieldMappingEnumeration.nextElement();
			final String userKey = (String)fieldMapping.get(key);
			
			final String adValue = getValueOrDefault(infoMap, key, "");
			final String orderKey = "order." + userKey;
			
			if (preferences.containsKey(orderKey)) {
				final String oldValue = preferences.get(orderKey).toString();
				preferences.put(orderKey, oldValue + " " + adValue);
			} else {
				preferences.put(orderKey, adValue);
			}
		}
		newUser.setPreferences(preferences);
		UserDB.updateUser(newUser);
		
		String requestQueryString = (String) header.get("Query-String");
		
		// Example: Query-String "a=1" gives "?a=1&user=$SSO_42&password=…".
		if (requestQueryString == null || requestQueryString.trim().isEmpty()) {
			requestQueryString = "?user=" + newUser.getName() + "&password=" + newUser.getPassword();
		} else {
			requestQueryString = "?" + requestQueryString + "&user=" + newUser.getName() + "&password=" + newUser.getPassword();
		}
		final String requestProtocol = (String) header.get("Request-Protocol");
		final String requestHost = (String) header.get("Host");
		final String requestUrl = (String) header.get("URL"); 
		
		String redirectUrl = requestProtocol + "://" + requestHost + "/"  + requestUrl;
		String headerRedirect = "HTTP/1.0 303 See Other\r\n" 
          + "Location: " + redirectUrl + requestQueryString + "\r\n\r\n";
		try {
			out.write(headerRedirect.getBytes());
			out.flush();
		} catch (IOException e) {
			Log.debug("writeResponseHeader(1): " + e.toString());
		}
	}


	/**
	 * The static provider is created only when none exists, so one set earlier through setAuth is
	 * kept. PROTOCOLS must be a Vector of strings.
	 */
	public void init(Map config) throws Exception{
		Log.debug("NegotiateAuthenticator starting");
		Log.debug("NegotiateAuthenticator authProvider");
		if (auth == null)
			auth = new WindowsAuthProviderImpl(); 

		provider = new NegotiateProvider(auth);
		
		Vector<String> protocols = (Vector<String>)config.get("PROTOCOLS");
		provider.setProtocols(protocols);
		Log.debug("NegotiateAuthenticator started");
	}

	/**
	 * Set the desired format of the Principal name.
	 * 
	 * @param format
	 *            SAM, FQN or UPN
	 */
	public void setPrincipalFormat(String format) {
		// Names are upper-cased with the English locale, so "upn" works; names outside the enum
		// throw IllegalArgumentException.
		principalFormat = PrincipalFormat.valueOf(format.toUpperCase(Locale.ENGLISH));
		Log.message("principal format: " + principalFormat);
	}

	/**
	 * Get the desired format of the Principal name.
	 */
	public PrincipalFormat getPrincipalFormat() {
		return principalFormat;
	}

	/**
	 * Set the desired format of the Roles set.
	 * 
	 * @param format
	 *            SAM, FQN or UPN
	 */
	public void setRoleFormat(String format) {
		roleFormat = PrincipalFormat.valueOf(format.toUpperCase(Locale.ENGLISH));
		Log.message("role format: " + roleFormat);
	}

	/**
	 * Get the desired format of the Roles set.
	 */
	public PrincipalFormat getRoleFormat() {
		return roleFormat;
	}

	/**
	 * Send a 401 response with the configured authentication protocols.
	 * 
	 * @param out
	 *            - the HTTP response stream
	 * @param close
	 *            - indicates if the channel should be closed
	 */

	private void sendUnauthorized(OutputStream out, boolean close) {
		// Writes one WWW-Authenticate line per configured protocol and an empty SSOSessionId
		// cookie. Content-Length counts the HTML body in bytes. close chooses between the "close"
		// and "keep-alive" Connection headers.
		final String scStr = "401";
		final String scHTML =
			"<html><body><h1>401 Unauthorized</h1><hr>You are not authorized to access the requested data.</body></html>\r\n";
		String scAuthenticate = "";
		String scConnection = "keep-alive";
		String scCookie = "Set-Cookie:SSOSessionId=\r\n";

		if (close) {
			scConnection = "close";
		}
		Vector<String> protocols = (Vector<String>)ssoOptions.get("PROTOCOLS");
		for (String protocol : protocols) {
			scAuthenticate += "WWW-Authenticate: " + protocol + "\r\n"; 
		}

		String header = 
		"HTTP/1.0 " + scStr + "\r\n"
			+scAuthenticate
			+"Connection: " + scConnection+"\r\n"
			+"Content-Length: "+scHTML.getBytes().length+"\r\n"
			+"Date: "+HTTPMessage.getGMTDate()+"\r\n"
		    + scCookie 
			+"\r\n"
			+scHTML;
		
		try {
			out.write(header.getBytes());
			out.flush();
		} catch (IOException e) {
			Log.debug("writeResponseHeader(1): " + e.toString());
		}

	}	

	public IWindowsAuthProvider getAuth() {
		return auth;
	}

	/**
	 * This replaces the provider shared by all instances, but a NegotiateProvider already built in
	 * init keeps the old one.
	 */
	public void setAuth(IWindowsAuthProvider provider) {
		NegotiateAuthenticator.auth = provider;
	}

	public boolean isAllowGuestLogin() {
		return allowGuestLogin;
	}

	private static boolean isWindows() {
		if( windows == null) {
			// Any os.name containing "win", such as "Windows Server", counts as Windows.
			windows = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("win");
		}
		return windows.booleanValue();
	}

	/**
	 * The default is used only when the key is absent.
	 */
	private static String getValueOrDefault(Map<String, String> ht, String key, String def) {
		if (ht.containsKey(key)) {
			return ht.get(key);
		} else {
			return def;
		}
	}

	private Hashtable getFieldMapping() {
		// The built-in mapping applies only when FIELD_MAPPING is absent from the options.
		Hashtable fieldMapping = (Hashtable)this.ssoOptions.get("FIELD_MAPPING");
		if (fieldMapping == null) {
			fieldMapping = new Hashtable<String, String>();

			fieldMapping.put("streetAddress", "adr1");
			fieldMapping.put("postOfficeBox", "adr2");
			fieldMapping.put("l", "city");
			fieldMapping.put("co", "country");
			fieldMapping.put("mail", "email");
			fieldMapping.put("facsimileTelephoneNumber", "fax");
			fieldMapping.put("givenName", "name1");
			fieldMapping.put("SN", "name1");
			fieldMapping.put("telephoneNumber", "tel");
			fieldMapping.put("postalCode", "zip");
		}
		return fieldMapping;
	}
	
	private String getLDAPServerURL() {
		// Returns "" when LDAP_SERVER is missing or null.
		if (this.ssoOptions.containsKey("LDAP_SERVER")) {
			String ldapServer = (String)this.ssoOptions.get("LDAP_SERVER");
			return ldapServer == null ? "" : ldapServer;
		}
		return "";
	}
}
