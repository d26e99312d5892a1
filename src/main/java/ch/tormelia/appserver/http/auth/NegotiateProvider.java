/*
 * Runs the server side of a Negotiate or NTLM handshake on a raw HTTP connection, handing each
 * client token to an IWindowsAuthProvider. doFilter reads the Authorization header and the
 * SSOSessionId cookie, and passes the token to the provider with that cookie value as the
 * connection id. It then either finishes with the caller's Windows identity or, while the provider
 * wants another round, writes a complete 401 reply itself and returns null. A pending context is
 * stored under a fresh random session id that goes back to the client as the SSOSessionId cookie,
 * so the client's next request resumes the same handshake.
 */
package ch.tormelia.appserver.http.auth;

import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import waffle.util.Base64;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;

/**
 * One instance keeps the continue flag across calls; doFilter only ever sets it, so it shows
 * whether any call has sent a 401 since a caller last cleared it.
 */
public class NegotiateProvider {

    /**
     * The Constant NEGOTIATE.
     */
    private static final String NEGOTIATE = "Negotiate"; //$NON-NLS-1$

    /**
     * The Constant NTLM.
     */
    private static final String NTLM = "NTLM"; //$NON-NLS-1$

    /**
     * The protocols.
     */
    private List<String> protocols = new ArrayList<String>();

    /**
     * The auth.
     */
    private final IWindowsAuthProvider auth;

    /** The is continue token. */
    private boolean isContinueToken;

    /**
     * Instantiates a new negotiate provider.
     *
     * @param newAuthProvider
     *            the auth
     */
    public NegotiateProvider(final IWindowsAuthProvider newAuthProvider)
    {
        auth = newAuthProvider;
        // Default order is Negotiate, then NTLM; isSecurityPackageSupported compares against these
        // without regard to case.
        protocols.add(NEGOTIATE);
        protocols.add(NTLM);
        isContinueToken = false;
    }

    /**
     * Gets the protocols.
     *
     * @return the protocols
     */
    public List<String> getProtocols()
    {
        return protocols;
    }

    /**
     * Sets the protocols.
     *
     * @param values
     *            the new protocols
     */
    public void setProtocols(final List<String> values)
    {
        // The given list is kept as passed, not copied, so later changes to it change which
        // packages are accepted; a null list makes isSecurityPackageSupported throw.
        protocols = values;
    }

    /**
     * Builds its result the same way doFilter decides whether to reset the stored token, so a
     * caller can test that case before filtering; the parsed header is logged as well.
     */
    public boolean isPrincipalException(Hashtable header)
    {
		AuthorizationHeader authorizationHeader = new AuthorizationHeader(header);
		boolean ntlmPost = authorizationHeader.isNtlmType1PostAuthorizationHeader();
		Log.debug("authorization: {" + authorizationHeader + "}, ntlm post: {" + ntlmPost + "}");

		return ntlmPost;
    }

    /**
     * Do filter.
     *
     * @param in
     *            the request input stream
     * @param out
     *            the response output stream
     * @param header
     *            the request header fields
     * @return the Windows identity, or null if a continue response was sent
     * @throws Exception on error
     */
    public IWindowsIdentity doFilter(InputStream in, OutputStream out, Hashtable header) throws Exception
    {
    	AuthorizationHeader authorizationHeader = new AuthorizationHeader(header);
    	boolean ntlmPost = authorizationHeader.isNtlmType1PostAuthorizationHeader();
    	String connectionId = null;

        // Scans the cookies for SSOSessionId; entries without '=' are skipped and a later match
        // overrides an earlier one, so "SSOSessionId=7" gives "7". With no such cookie the
        // connection id stays null and goes to the provider as null.
        String cookies = (String) header.get("Cookie");
        if(cookies != null) {
        	Vector cookiesVector = StringUtil.toVector(cookies, ";");
            for (Object entry : cookiesVector) {
            	String sentry = (String) entry;
                String[] keyValue = sentry.split("=");
                if (keyValue.length < 2) {
                    continue;
                }
                
                if (keyValue[0].equals("SSOSessionId")) {
                    connectionId = keyValue[1];
                }
            }
        }

        String securityPackage = authorizationHeader.getSecurityPackage();
		Log.debug("security package: {" + securityPackage + "}, connection id: {" + connectionId + "}");

        // For this case the provider's stored context for the connection is dropped first, so the
        // token below starts a new handshake instead of continuing an old one.
        if (ntlmPost) {
        	auth.resetSecurityToken(connectionId);
        }

        final byte[] tokenBuffer = authorizationHeader.getTokenBytes();
        Log.debug("token buffer: {" + tokenBuffer.length + "} byte(s)");

        // The provider pairs the token with any context already held under connectionId; its
        // result decides between the 401 branch and returning an identity.
        final IWindowsSecurityContext securityContext = auth.acceptSecurityToken(connectionId, tokenBuffer, securityPackage);

        String scAuthenticate = "";
    	byte[] continueTokenBytes = securityContext.getToken();
    	// A WWW-Authenticate line is added only when the context produced a non-empty token;
    	// otherwise the 401 goes out without that header.
    	if(continueTokenBytes != null && continueTokenBytes.length > 0) {
    		String continueToken = new String(Base64.encode(continueTokenBytes));
        	Log.debug("continue token: {" + continueToken + "}");
    		scAuthenticate += "WWW-Authenticate: " + securityPackage + " " + continueToken + "\r\n";
    	}

		Log.debug("continue required: {" + securityContext.isContinue() + "}");

		if (securityContext.isContinue()) {
		    isContinueToken = true;

            // The id is a non-negative int below Integer.MAX_VALUE, sent back as the cookie; auth
            // must be a WindowsAuthProviderImpl here, or the cast on the next line throws
            // ClassCastException.
            String sessionId = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
            ((WindowsAuthProviderImpl)auth).addContinueContext(securityContext, sessionId);

            String scStr = "401";
            String scHTML = " \r\n";
            String scConnection = "keep-alive";
            String scCookie = "Set-Cookie:SSOSessionId=" + sessionId + "\r\n";

            // Check if using IE
        	final String userAgent = (String) header.get("User-Agent");
        	// Only user agents containing MSIE, Edge/ or Trident/ keep the connection alive; every
        	// other agent, and a request with no User-Agent, gets Connection: close.
        	if (userAgent == null || userAgent.indexOf("MSIE") == -1 && userAgent.indexOf("Edge/") == -1 && userAgent.indexOf("Trident/") == -1) {
        		scConnection = "close";
        	}

        	// The body is the three bytes " \r\n", so Content-Length is 3 and matches what follows
        	// the blank line.
        	String headerResult = 
        		"HTTP/1.0 " + scStr + "\r\n" +
        		scAuthenticate +
        		"Connection: " + scConnection + "\r\n" +
        		"Content-Length: " + scHTML.getBytes().length + "\r\n" +
        		"Date: " + HTTPMessage.getGMTDate() + "\r\n" +
        		scCookie +
        		"\r\n" +
        		scHTML;
        				
        	// A failed write is only logged; the method still returns null as if the 401 had been
        	// sent.
        	try
        	{
        	  out.write(headerResult.getBytes());
        	  out.flush();
        	}
        	catch (IOException e)
        	{
        	  Log.debug("writeResponseHeader(1): " + e.toString());
        	}

            return null;
		}

		// The identity is read before dispose is called, since the context is released once the
		// handshake is complete.
		final IWindowsIdentity identity = securityContext.getIdentity();
        securityContext.dispose();

        return identity;
    }

    /**
     * Checks if is security package supported.
     *
     * @param securityPackage
     *            the security package
     * @return true, if is security package supported
     */
    public boolean isSecurityPackageSupported(final String securityPackage)
    {
        // A null or unknown package gives false, as does an empty list; "negotiate" matches
        // "Negotiate".
        for (final String protocol : protocols)
        {
            if (protocol.equalsIgnoreCase(securityPackage))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isContinueToken() {
    	return isContinueToken;
    }

    public void setContinueToken(boolean value) {
    	isContinueToken = value;
    }
}
