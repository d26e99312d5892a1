/*
 * Wraps the Authorization value of a parsed request header together with the request method and
 * Content-Length, so that Negotiate or NTLM handshakes can be inspected. The value is split at its
 * first space into the security package name and a Base64 token. The class also recognises the
 * empty POST or PUT that opens a new handshake.
 */
package ch.tormelia.appserver.http.auth;

import java.util.Hashtable;

import waffle.util.Base64;
import waffle.util.NtlmMessage;
import waffle.util.SPNegoMessage;

/**
 * the Authorization value of a request header
 */
public class AuthorizationHeader {

    private String header;
    private String method;
    private String contentLength;

    public AuthorizationHeader(Hashtable env) {
        header = (String) env.get("Authorization");
        if (header == null) {
            // Env keys are case sensitive, so the lowercase spelling is tried when the usual one
            // is missing.
            header = (String) env.get("authorization");
        }
        method = (String) env.get("Request-Method");
        contentLength = (String) env.get("Content-Length");
    }

    public boolean isNull() {
        return header == null || header.trim().length() == 0;
    }

    /**
     * @return the first word, e.g. Negotiate or NTLM
     */
    public String getSecurityPackage() {
        // Callers check isNull first; with a null header this and getTokenBytes throw.
        int index = header.indexOf(" ");
        return index < 0 ? header : header.substring(0, index);
    }

    /**
     * @return the decoded token after the security package
     */
    public byte[] getTokenBytes() {
        int index = header.indexOf(" ");
        // With no space there is no token, so an empty string is decoded.
        return Base64.decode(index < 0 ? "" : header.substring(index + 1).trim());
    }

    /**
     * @return true for a POST or PUT without content that starts a new
     *         NTLM or SPNEGO handshake
     */
    public boolean isNtlmType1PostAuthorizationHeader() {
        // Content-Length must be exactly the string "0"; a missing header or any other spelling of
        // zero does not match.
        if (!("POST".equals(method) || "PUT".equals(method)) || !"0".equals(contentLength) || isNull()) {
            return false;
        }
        byte[] token = getTokenBytes();
        // Either an NTLM type 1 message or an SPNEGO NegTokenInit counts as the start of a
        // handshake.
        return NtlmMessage.isNtlmMessage(token) && NtlmMessage.getMessageType(token) == 1
            || SPNegoMessage.isNegTokenInit(token);
    }
}
