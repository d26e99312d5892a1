/*
 * Handles one client connection from start to finish: it reads the request line and header lines
 * into a shared environment table, decides whether the caller may see the requested path, runs the
 * single-sign-on check, and then answers directly, passes the request to a redirector, or creates
 * a GET, POST or OPTIONS handler that writes the response. Every step reads and writes the same
 * env table. parseRequestHeader must run first, because authentified, authentifiedSSO and
 * dispatchRequest all read the "URL", "Request-Protocol" and header keys it stores. The credential
 * lookups also write "user" and "password" into that table, where later handlers can read them.
 * The streams and socket are closed in run's finally block.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.UserDB;
import ch.tormelia.appserver.http.auth.NegotiateAuthenticator;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.appserver.util.Worker;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.util.Base64Codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * parses the request header and dispatches
 * to the appropriate request handler.
 * Implements the Worker interface, which
 * provides a 'run' method.
 */
public class HTTPRequest implements Worker {

    /**
     * Method codes stored in reqMethod. rUNK and rPUT have no case in dispatchRequest's switch, so
     * both end in a 501 response unless a redirect or an earlier check answers first.
     */
    static final int rUNK = 0;
    static final int rGET = 1;
    static final int rPOST = 2;
    static final int rHEAD = 3;
    static final int rPUT = 4;
    static final int rOPTIONS = 5;

    /**
     * The socket of this request
     */
    private Socket socket;

    /**
     * The request method (rGET, rPOST, rHEAD, rPUT, rOPTIONS)
     */
    private int reqMethod;

    /**
     * The environment (request header)
     */
    private Hashtable env;

    /**
     * The input stream
     */
    private InputStream in;

    /**
     * The output stream
     */
    private OutputStream out;

    /**
     * private instance methods
     */
    /**
     * @return true if a user is specified (already in env as "user")
     */
    private boolean getUser() {
        // parseRequestHeader never stores a header line named user, so a client cannot set this
        // key through a header.
        String user = (String) env.get("user");
        if (user == null) {
            return false;
        }
        return true;
    }

    /**
     * @return true if authorization info found; false otherwise
     */
    private boolean getUserByAuthorization() {
        // Both capitalisations are looked up because parseRequestHeader stores header names
        // exactly as received.
        String auth;
        auth = (String) env.get("Authorization");
        if (auth == null) {
            auth = (String) env.get("authorization");
            if (auth == null) {
                return false;
            }
        }
        // Only the Basic scheme is read here; any other scheme returns false so authentified tries
        // the next source of user info.
        if (!auth.startsWith("Basic ")) {
            return false;
        }
        String decode = Base64Codec.decode(auth.substring(6));
        // The decoded text is split at its first colon only, so "u1:p:w" gives user "u1" and
        // password "p:w"; text with no colon yields no user.
        int index = decode.indexOf(":");
        if (index < 0) {
            return false;
        }
        env.put("user", decode.substring(0, index));
        env.put("password", decode.substring(index + 1));
        return true;
    }

    /**
     * @return true if a referrer was found
     */
    private boolean getUserByReferrer() {
        String referrer;
        Map accessm = ConfigDB.getReferrerAccess();
        Vector auth;
        if (accessm == null) {
            // no referrer access mapping
            if (ConfigDB.referrerDebug()) {
                Log.message(">>> referrer access mapping is empty");
            }
            return false;
        }
        referrer = (String) env.get("Referer");
        if (referrer == null) {
            // Remote-Host holds InetAddress.toString(), which is "/address" when no host name is
            // known; substring(1) drops that first character before the lookup.
            referrer = (String) env.get("Remote-Host");
            if (referrer == null && ConfigDB.referrerDebug()) {
                Log.message(">>> no Referer found in " + envForLog());
                return false;
            } else
                referrer = referrer.substring(1);
        }
        if (ConfigDB.referrerDebug()) {
            Log.message(">>> Referer is " + referrer);
        }

        while (referrer != null) {
            String value = (String) accessm.get(referrer);
            if (value != null) {
                auth = StringUtil.toVector(value);
                env.put("user", auth.elementAt(0));
                env.put("password", auth.elementAt(1));
                return true;
            }
            int i = referrer.indexOf(".");
            if (i >= 0)
                referrer = referrer.substring(i + 1);
            else
                referrer = null;
        }
        String value = (String) accessm.get("DEFAULT");
        if (value != null) {
            auth = StringUtil.toVector(value);
            env.put("user", auth.elementAt(0));
            env.put("password", auth.elementAt(1));
            return true;
        }

        return false;
    }

    /**
     * Same map and same "DEFAULT" fallback as getUserByReferrer, but the key is the last entry of
     * the X-Forwarded-For list, trimmed. This source is only consulted when the Authorization and
     * referrer lookups have both returned false.
     */
    private boolean getUserByXForwardedFor() {
        String forwarder;
        Map accessm = ConfigDB.getReferrerAccess();
        Vector auth;
        if (accessm == null) {
            return false;
        }
        forwarder = (String) env.get("X-Forwarded-For");
        if (forwarder == null)
            return false;
        Vector fv = StringUtil.toVector(forwarder);
        // only the last address, the one that the nearest proxy added, can be trusted
        if (fv.size() > 0) {
            String f = ((String)fv.lastElement()).trim();
            String value = (String) accessm.get(f);
            if (value != null) {
                auth = StringUtil.toVector(value);
                env.put("user", auth.elementAt(0));
                env.put("password", auth.elementAt(1));
                return true;
            }
        }
        String value = (String) accessm.get("DEFAULT");
        if (value != null) {
            auth = StringUtil.toVector(value);
            env.put("user", auth.elementAt(0));
            env.put("password", auth.elementAt(1));
            return true;
        }

        return false;
    }

    /**
     * @return true if the header name denotes an environment key that
     *         holds or selects credentials and is set by this class only
     */
    private static boolean isCredentialKey(String name) {
        // The name is trimmed and compared case-insensitively, so " User" or "PASSWORD" is also
        // rejected. Remote-Host is included because getUserByReferrer falls back to it and
        // parseRequestHeader sets it from the socket.
        String key = name.trim();
        return key.equalsIgnoreCase("user") || key.equalsIgnoreCase("password") || key.equalsIgnoreCase("Remote-Host");
    }

    /**
     * @return a copy of the environment without credentials, for logging
     */
    private Hashtable envForLog() {
        // Works on a clone so that removing these headers does not change the env the handlers
        // use.
        Hashtable logEnv = (Hashtable) env.clone();
        logEnv.remove("Authorization");
        logEnv.remove("authorization");
        logEnv.remove("Cookie");
        return logEnv;
    }

    /**
     * authentifies user/password and path
     *
     * @return true if authentified; false otherwise
     */
    private boolean authentified() {

        // A request passes when it has no URL, when its first path segment has a redirector, or
        // when no configured path prefix matches. Otherwise the first matching entry of the form
        // "prefix" or "prefix:userprefix" decides. Example: the entry "admin/:ops" with served
        // path "admin/x" passes user "Ops1" (lowercased to "ops1"), fails user "guest", and fails
        // when no user was found. Because the first match wins, the order of the configured
        // entries matters.
        String user;
        String path = (String) env.get("URL");
        if (path == null) {
            // the local file without path is accessible
            // without any authentification
            return true;
        }

        // split off the first part if any
        String part1 = null;
        int index = path.indexOf("/");
        if (index < 0) {
            part1 = path;
        } else {
            part1 = path.substring(0, index);
        }
        if (ConfigDB.getRedirector(part1) != null) {
            // Redirections dont need authentication
            return true;
        }

        // go through all sources of user info
        user = null;
        // The sources are tried in a fixed order and stop at the first success. Each successful
        // lookup leaves "user" and "password" in env, even when the path turns out to need no
        // login.
        if (getUser()) {
            user = (String) env.get("user");
        } else if (getUserByAuthorization()) {
            user = (String) env.get("user");
        } else if (getUserByReferrer()) {
            user = (String) env.get("user");
        } else if (getUserByXForwardedFor()) {
            user = (String) env.get("user");
        }

        // check if authentification is required
        Vector paths = ConfigDB.getHTTPAuthentify();
        // Matching uses GETRequestHandler.getServedPath in lower case, and the configured prefixes
        // are lowercased too, so the comparison ignores case.
        String servedPath = GETRequestHandler.getServedPath(path).toLowerCase();

        for (int i=0; i<paths.size(); i++) {
            String p = ((String) paths.elementAt(i)).toLowerCase();
            String user_filter = null;
            int ind = p.indexOf(":");
            // A colon at position 0 is not treated as a separator, so such an entry is used whole
            // as a prefix.
            if (ind > 0) {
                user_filter = p.substring(ind+1);
                p = p.substring(0,ind);
            }
            if (servedPath.startsWith(p)) {
                // this path requires authentification
                if (user == null) {
                    return false;
                }
                if (user_filter == null)
                    return true;
                else {
                    if (user.toLowerCase().startsWith(user_filter))
                        return true;
                    else
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * splits path and query string
     *
     * @param url the complete url
     */
    private void putURL(String url) {
        // The first character of the request target is always dropped, as the leading slash. For
        // example "/a/b?x=1" stores URL "a/b" and Query-String "x=1", "/a?" stores an empty
        // Query-String, and "/" stores an empty URL.
        int index = url.indexOf('?');
        if (index >= 0) {
            // a query string exists
            env.put("URL", url.substring(1, index));
            if (index < url.length()) {
                // the query string is not empty
                env.put("Query-String",
                        url.substring(index + 1));
            }
        } else {
            // no query string
            env.put("URL", url.substring(1));
        }
    }
    
    /**
     * parses the request header
     */
    private void parseRequestHeader() {
        // Reads lines until a blank line or the end of the stream. A line whose first token is a
        // known method name is treated as the request line; every other line is a header, split at
        // its first colon, with the value trimmed and the name kept as sent. A line with no colon
        // is stored with an empty value. Request-Protocol is derived from the local port only when
        // no header of that name was read, with the SSL and admin ports mapping to "https".
        String reqMethodStr;
        StringTokenizer tok;

        try {
            // Reset first so that a request with no recognised method line stays rUNK.
            reqMethod = rUNK;

            // set remote host
            env.put("Remote-Host",
                    socket.getInetAddress().toString()
            );
            for (;;) {
                String buffer = FileUtil.readln(in);
                if (buffer == null || buffer.equals("")) {
                    // request header finished
                    env.put("Request-Port",
                            "" + socket.getLocalPort()
                    );
                    if (env.get("Request-Protocol") == null) {
                        if (socket.getLocalPort() == ConfigDB.getSslPort())
                            env.put("Request-Protocol", "https");
                        else if (socket.getLocalPort() == ConfigDB.getAdminPort())
                            env.put("Request-Protocol", "https");
                        else
                            env.put("Request-Protocol", "http");
                    }
                    Log.debug("HTTP request: "+envForLog());
                    break;
                }
                // A line containing only spaces makes nextToken throw; the catch below logs this,
                // and parsing stops with env as filled so far.
                tok = new StringTokenizer(buffer);
                reqMethodStr = tok.nextToken();
                if (reqMethodStr.equals("GET")) {
                    reqMethod = rGET;
                    env.put("Request-Method", reqMethodStr);
                    if (tok.hasMoreTokens()) {
                        putURL(tok.nextToken());
                    }
                } else if (reqMethodStr.equals("POST")) {
                    reqMethod = rPOST;
                    env.put("Request-Method", reqMethodStr);
                    if (tok.hasMoreTokens()) {
                        putURL(tok.nextToken());
                    }
                } else if (reqMethodStr.equals("HEAD")) {
                    reqMethod = rHEAD;
                    env.put("Request-Method", reqMethodStr);
                    if (tok.hasMoreTokens()) {
                        putURL(tok.nextToken());
                    }
                } else if (reqMethodStr.equals("PUT")) {
                    reqMethod = rPUT;
                    env.put("Request-Method", reqMethodStr);
                    if (tok.hasMoreTokens()) {
                        putURL(tok.nextToken());
                    }
                } else if (reqMethodStr.equals("OPTIONS")) {
                    reqMethod = rOPTIONS;
                    env.put("Request-Method", reqMethodStr);
                    if (tok.hasMoreTokens()) {
                        putURL(tok.nextToken());
                    }
                } else {
                    int index = buffer.indexOf(":");
                    if (index > 0) {
                        String name = buffer.substring(0, index);
                        if (!isCredentialKey(name)) {
                            env.put(name,
                                    buffer.substring(index + 1).trim());
                        }
                    } else if (!isCredentialKey(buffer)) {
                        env.put(buffer, "");
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so run continues with whatever env holds.
            Log.error("Exception parseRequestHeader()", e);
        }
    }

    /**
     * dispatch the request to the appropriate
     * request handler. A new request handler is created.
     */
    private void dispatchRequest() {
        // Works on a local copy of URL with every leading slash removed. An empty path is mapped
        // to geoshop/index.html when that file exists under the user directory, or else under the
        // system directory, and only env is updated in that case. After the path check, the
        // HTTP_REDIRECT option and the redirector table, the request method selects the handler.
        HTTPRequestHandler req = null;
        String url = (String) env.get("URL");
        
        // strip leading slashes
        if (url!=null)
            while (url.startsWith("/"))
                url = url.substring(1);

        // check if index.html is found
        // check in user and system directories
        if (url==null || url.length()<=0) {
        	boolean indexfound = false;
        	String indexurl = "geoshop/index.html";
        	if (!indexfound) {
            	String indexfile = ConfigDB.getUserDir()+File.separator+"www"+File.separator+indexurl;
            	indexfile = indexfile.replace('/', File.separatorChar);
            	indexfound = FileUtil.fileExists(indexfile);
            }
            if (!indexfound) {
            	String indexfile = ConfigDB.getSystemDir()+File.separator+"www"+File.separator+indexurl;
            	indexfile = indexfile.replace('/', File.separatorChar);
            	indexfound = FileUtil.fileExists(indexfile);
            }
            if (indexfound)
            	env.put("URL", indexurl);
        }
        
        // check url for path traversal
        if (url != null) {
            try {
                // Percent escapes are decoded before the check, so "%2e%2e/x" is counted as
                // "../x". A malformed escape makes decode throw; this is logged and the method
                // returns without writing a response.
                String testUrl = URLDecoder.decode(url, "UTF-8");
                boolean isValid = checkURI(testUrl);
                if (!isValid) {
                    Log.debug("URL test: <"+testUrl+"> is invalid");
                    HTTPMessage.writeResponseHeader(out,403);
                    return;

                }
            } catch (Exception e) {
                Log.error("Exception in HTTPRequest::dispatchRequest", e);
                return;
            }
        }
 
        // When the HTTP_REDIRECT option is ON, every plain "http" request is answered by
        // HTTPMessage's redirect and goes no further.
        if (url != null && ConfigDB.getOptionNVL("HTTP_REDIRECT", "OFF").equalsIgnoreCase("ON")) {
            String requestProtocol = (String)env.get("Request-Protocol");
            if (requestProtocol.equalsIgnoreCase("http")) {
                HTTPMessage.writeResponseHeaderRedirect(out,env);
                return;
            }
        }
        
        // check if we need to redirect the request
        if (url != null) {
            // split off the first part if any
            String part1 = null;
            String part2 = null;
            // The path is split at its first slash. For example "svc/a/b" gives part1 "svc" and
            // part2 "/a/b", while "svc" gives part2 "". The redirector entry holds the base at
            // index 0 and, when it is longer than one element, a user at 1 and a password at 2.
            int index = url.indexOf("/");
            if (index < 0) {
                part1 = url;
                part2 = "";
            } else {
                part1 = url.substring(0, index);
                part2 = url.substring(index);
            }
            Vector redirect = ConfigDB.getRedirector(part1);
            if (redirect != null) {
                // Redirection needed
                String redirect_base = (String) redirect.elementAt(0);
                String user = null;
                String password = null;
                if (redirect.size() > 1) {
                    user = (String) redirect.elementAt(1);
                    password = (String) redirect.elementAt(2);
                }
                Redirector.redirectResource(part1, redirect_base, part2,
                        env, in, out, user, password);
                return;
            }
        }

        // HEAD is handled by the GET handler. A POST whose path ends in ".igs", or in "index.html"
        // in any case, is also served by the GET handler. PUT and unrecognised methods leave req
        // null.
        switch (reqMethod) {
            case rGET:
                req = new GETRequestHandler(env,in,out);
                break;
            case rHEAD:
                // HEAD is served like GET
                req = new GETRequestHandler(env,in,out);
                break;
            case rPOST:
                if (url.endsWith(".igs")) {
                    req = new GETRequestHandler(env,in,out);
                } else if (url.toLowerCase().endsWith("index.html")) {
                    req = new GETRequestHandler(env,in,out);
                } else  {
                    req = new POSTRequestHandler(env,in,out);
                }
                break;
            case rOPTIONS:
                req = new OPTIONSRequestHandler(env,in,out);
        }

        if (req != null) {
            req.executeRequest();
        } else {
            HTTPMessage.writeResponseHeader(out,501);
        }
    }

    /**
     * implementation of the 'run' method inherited from
     * the Worker interface
     *
     * @param data the Socket object
     */
    @Override
    public void run(Object data) {
        // env is declared as a Hashtable, so ch.tormelia.util.Map must be a Hashtable subtype. The
        // order of the steps matters: parsing fills env, the path check can answer 401, and the
        // SSO step can answer on its own and stop before dispatch.
        try {
            socket = (Socket) data;

            // create environment
            env = new ch.tormelia.util.Map(10);

            // get in and output streams
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // parse request header
            parseRequestHeader();

            // check if user is
            // authenticated
            if (!authentified()) {
                HTTPMessage.writeResponseHeader(out,401);
                return;
            }

            // check SSO authentication
            if (!authentifiedSSO()) return;
            
            // dispatch
            dispatchRequest();

            // If any step throws, it is logged and the connection is still closed in finally.
            out.flush();
        } catch (Exception e) {
            Log.error("IOException in ClientRequest", e);
        } finally {
            // A close failure, including one caused by streams that were never obtained, is
            // swallowed by the empty catch.
            try {
                // waiting a little before closing connection
                Thread.sleep(100);

                out.close();
                in.close();
                socket.close();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false when this method has already written the response, so run must not dispatch. A
     * request needs Negotiate authentication when its served path matches one of the wildcard
     * patterns in SECURITY_FILTER. A query that contains a "user=$SSO..." parameter gets special
     * handling: without an SSOSessionId cookie it is answered with a 303 redirect, and with the
     * cookie the named user is scheduled for deletion.
     */
    private boolean authentifiedSSO() throws Exception {
        Map ssoOptions = ConfigDB.getLocalOptions("SSO");
        Vector<String> filters = (Vector) ssoOptions.get("SECURITY_FILTER");
        String url = (String) env.get("URL");
        boolean authenticationRequired = false;

        if (url != null) {
            if (filters != null) {
                    String servedPath = GETRequestHandler.getServedPath(url);
                    for (String filter : filters) {
                            authenticationRequired = StringUtil.matchesWithWildcards(servedPath, filter);
                            if (authenticationRequired)
                                    break;
                    }
                }
        }

        String requestQueryString = env.containsKey("Query-String") ? (String) env
                        .get("Query-String") : "";

        // The "&" prefix lets the test match the parameter in first position as well, so both
        // "user=$SSO1" and "a=1&user=$SSO1" match.
        if (("&" + requestQueryString).contains("&user=$SSO")) {
                // One time authentication when first entering
                Map<String, String> query_pairs = new LinkedHashMap<>();
                String query = "";
                String[] pairs = requestQueryString.split("&");
                for (String pair : pairs) {
                        int idx = pair.indexOf("=");
                        if (idx < 0) {
                                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                                continue;
                        }
                        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
                String newUsername = query_pairs.get("user");
                String requestProtocol = (String) env.get("Request-Protocol");
                String requestHost = (String) env.get("Host");
                String requestUrl = (String) env.get("URL");
                String redirectUrl = requestProtocol + "://" + requestHost + "/" + requestUrl;
                String connectionId = "";
                String cookies = (String) env.get("Cookie");
                if (cookies != null) {
                        Vector cookiesVector = StringUtil.toVector(cookies, ";");
                        for (Object entry : cookiesVector) {
                                String sentry = (String) entry;
                                // Splitting on "=" means a cookie value is taken only up to its
                                // next "=".
                                String[] keyValue = sentry.split("=");
                                if (keyValue.length < 2)
                                    continue;
                                if (keyValue[0].equals("SSOSessionId")) {
                                        connectionId = keyValue[1];
                                }
                        }
                }

                // No session cookie: the browser is sent back to the same URL, without the user
                // and password parameters. For example the query "user=$SSO1&password=x&map=3"
                // becomes "?map=3".
                if (connectionId.trim().equals("")) {
                        for (Map.Entry<String, String> entry : query_pairs.entrySet()) {

                                // redirect without user and password in the query
                                if (!entry.getKey().equals("user") && !entry.getKey().equals("password")) {
                                        if (query.isEmpty()) {
                                                query += "?";
                                        } else {
                                                query += "&";
                                        }
                                        query += URLEncoder.encode(entry.getKey());
                                        query += "=";
                                        query += URLEncoder.encode(entry.getValue());
                                }
                        }

                        // The Location is built from Request-Protocol, the Host header and the
                        // stored URL. If the write fails, the error is only logged and execution
                        // falls through to the filter check below.
                        String headerRedirect = "HTTP/1.0 303 See Other\r\n" + "Location: "
                                        + redirectUrl + query + "\r\n\r\n";

                        try {
                                out.write(headerRedirect.getBytes());
                                out.flush();
                                return false;
                        } catch (IOException e) {
                                Log.debug("writeResponseHeader(1): " + e.toString());
                        }
                } else {
                        try {
                                // remove the temporary user after a delay
                                Thread thread = new Thread() {
                                        public void run() {
                                                try {
                                                        Thread.sleep(5000);
                                                } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                }
                                                IServerUser user = UserDB.getUser(newUsername);
                                                if (user != null)
                                                        UserDB.deleteUser(newUsername);
                                        }
                                };
                                thread.start();
                        } catch (Exception e) {

                        }
                }
        }

        // Negotiate runs only for filtered paths whose query has no user parameter. Its result
        // decides whether run dispatches the request.
        if (authenticationRequired && !("&" + requestQueryString).contains("&user=")) {
                // check if we have to authenticate based on filters
                      NegotiateAuthenticator authenticator = new NegotiateAuthenticator();
                      authenticator.init(ssoOptions);
                   boolean dispatchContent = authenticator.authenticate(in, out, env, ssoOptions);
                   return dispatchContent;
        }

        return true;
   }

    /**
     * Walks the path segments split on "/" or "\" and keeps a depth: a normal name adds 1, while
     * ".." or "." subtracts 1. The path is rejected as soon as the depth drops below 1. For
     * example "a/b/../c" gives 1, 2, 1, 2 and passes, "a/../b" reaches 0 and fails, and "./x"
     * fails at once. Empty segments, as in "a//b", are ignored.
     */
    private boolean checkURI(String input) {
        
        // URL is split by "/" : "/path1/path2/path3/path4"
        
        // strip URL parameters
        int indexOfParams = input.indexOf("?");
        if (indexOfParams>-1) {
            input = input.substring(0, indexOfParams);
        }
        String[] splitted = input.split("/|\\\\");
        int count = 0;
        for (int i=0; i<splitted.length; i++) {
            String content = splitted[i];
            if (!content.isEmpty()) {
                if (content.equals("..")) {
                    count--;
                } else if (content.equals(".")) {
                    count--;
                } else {
                    count++;
                }
                if (count<1)
                    return false;
            }
        }
        
        return true;
    }
    
    
}
