/*
 * Forwards an incoming HTTP request to a remote URL and streams the remote response back to the
 * client. redirectResource parses the scheme, host and port from redirect_base plus part2. It then
 * opens one of three connections: a TLS socket (direct, or inside a CONNECT tunnel built by
 * buildTunnel), a plain socket to a configured proxy, or a plain direct socket. It forwards the
 * request headers with a few of them rewritten and copies Content-Length bytes of request body. It
 * relays the response headers and adds a CORS header, and for WFS or WMS capability requests it
 * rewrites the body line by line. Every outgoing header line goes through writeln, which also
 * echoes it to the log in extended debug mode.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.util.Base64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Redirector {

    /**
     * Appends CRLF, as HTTP header lines require; getBytes uses the platform default charset.
     */
    private static void writeln(OutputStream o, String line) throws IOException {
        if (ConfigDB.redirectorXDebug()) {
            Log.message(">>> " + line); 
        }
        o.write((line+"\r\n").getBytes());
    }

    /**
     * Opens a plain socket to the proxy configured for server and asks it, with CONNECT, to relay
     * to server:port. It returns null when no proxy is configured for that host, when the proxy
     * refuses, or on any exception, and it closes the socket in the error cases. On success the
     * socket is returned positioned just after the proxy's response headers, ready for a TLS
     * handshake.
     */
    private static Socket buildTunnel(String server, int port){
    	Socket tunnel = null;
    	try{
	    	String proxy_host = ConfigDB.getRedirectorProxyHost(server);
	    	if (proxy_host == null) {
	    		return null;
		    }
		    int proxy_port = ConfigDB.getRedirectorProxyPort();    	
		    String proxy_user = ConfigDB.getRedirectorProxyUser();    	
		    
		    if (ConfigDB.redirectorDebug()) {
				Log.message("Redirector: creating tunnel "+proxy_host+":"+proxy_port+" -> "+server+":"+port+" ...");
		    }
	        tunnel = new Socket(proxy_host,proxy_port);
	        OutputStream rout =  tunnel.getOutputStream();
	        // This writes a minimal CONNECT for an HTTP/1.0 proxy server
	        writeln(rout,"CONNECT "+server+":"+port+" HTTP/1.0");
	        // We can also add other headers per the HTTP/1.0 standard
	        writeln(rout,"Host: "+server+":"+port);
	        // Basic credentials are the Base64 of "user:password"; the log shows only the user
	        // name.
	        if (proxy_user != null) {
		        writeln(rout,"Proxy-Authorization: Basic " + Base64Codec.encode(proxy_user+":"+ConfigDB.getRedirectorProxyPassword()));
		        if (ConfigDB.redirectorDebug()) {
		            Log.message("Redirector: Proxy-Authorization: Basic *** ("+proxy_user+")");
			    }
			}
	        writeln(rout,"User-Agent: GeoShop/Redirector");
	        writeln(rout,"Proxy-Connection: Keep-Alive");
	        // A blank line signals the end of the client headers
	        writeln(rout,"");
	        
	        InputStream rin = tunnel.getInputStream();
           	// Reads the status line, then drains header lines up to a blank line or end of stream,
           	// so no proxy bytes remain ahead of the TLS handshake.
           	String response = FileUtil.readln(rin);
           	String buffer;
  			do {
            	buffer = FileUtil.readln(rin);
      		} while (buffer != null && !buffer.equals(""));
			// This is a substring test on the status line; for example "HTTP/1.0 200 Connection
			// established" passes.
			if (response.indexOf("200") >= 0) {
				return tunnel;
			} else {
				Log.error("Redirector: "+response);
				tunnel.close();
				return null;
			}
		} catch (Exception e) {
			Log.error("Redirector: "+e);
			try { if (tunnel != null) tunnel.close(); } catch (IOException e1) {}
			return null;
		}
    }
    
    /**
     * lets the handshake check that the certificate is the server's
     */
    private static void checkHostName(SSLSocket s) {
        // With the algorithm set to HTTPS, the handshake fails when the certificate does not match
        // the host name the socket was created for.
        SSLParameters params = s.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(params);
    }

    /**
     * The target is redirect_base + part2 and must contain "://". part1 only decides whether the
     * body is rewritten, and a non-null user adds an Authorization header. env holds request
     * headers plus keys such as "Request-Method" and "Query-String". Errors are logged rather than
     * thrown, and the socket is always closed on the way out.
     */
    public static void redirectResource(String part1, String redirect_base, String part2, Hashtable env, InputStream in, OutputStream out, String user, String password) {

		Socket s = null;
		try {
            String url = redirect_base+part2;
            String method = (String) env.get("Request-Method");
            
            // OPTIONS requests are answered locally and are never forwarded.
            if (method.equals("OPTIONS")) {
		        HTTPRequestHandler req = new OPTIONSRequestHandler(env,in,out);
		        req.executeRequest();
		        return;
            }
            
			int index = url.indexOf(":");
			String protocol = url.substring(0,index).toLowerCase();
			url = url.substring(index+3);
			index = url.indexOf("/");
			String server = null;
			if (index < 0) {
				server = url;
				url = "/";
			} else {
				server = url.substring(0,index).toLowerCase();
				url = url.substring(index);
			}
			int port = 80;
			index = server.indexOf(":");
			// An explicit port wins; otherwise the port defaults from the scheme.
			if (index > 0){
				port = Integer.parseInt(server.substring(index+1));
				server = server.substring(0,index);
			} else {
				if (protocol.equals("http")) {
					port =  80;
				} else if (protocol.equals("https")) {
					port = 443;
				} else {
					port = 999;
				}
			}
				
			// This flag is true only for non-HTTPS traffic through a proxy. In that case the
			// request line carries the absolute URL and Proxy-Authorization goes into the request
			// itself.
			boolean proxy_mode = false;
			try {
				if (protocol.equals("https")) {
					Socket t = buildTunnel(server,port);
					// When a proxy is configured but the tunnel failed, the method gives up
					// instead of connecting directly, and the client gets no response.
					if (ConfigDB.getRedirectorProxyHost(server) != null && t == null) return;
					SSLSocketFactory f = HttpsURLConnection.getDefaultSSLSocketFactory();	
					if (t != null) {
					    if (ConfigDB.redirectorDebug()) {
							Log.message("Redirector: creating ssl tunnel socket for "+server+":"+port+" ...");
						}
		        		// TLS is layered over the connected tunnel and named for server:port, so
		        		// the host name check applies to the target and not to the proxy. The
		        		// handshake is then started explicitly.
		        		s = f.createSocket(t,server,port,true);
		        		checkHostName((SSLSocket)s);
		        		((SSLSocket)s).startHandshake();
		        		
					} else {
						if (ConfigDB.redirectorDebug()) {
							Log.message("Redirector: creating ssl direct socket for "+server+":"+port+" ...");
						}
		        		s = f.createSocket(server,port);
		        		checkHostName((SSLSocket)s);
	        		}	
				} else if (ConfigDB.getRedirectorProxyHost(server) != null) {
					if (ConfigDB.redirectorDebug()) {
						Log.message("Redirector: creating proxy socket on "+ConfigDB.getRedirectorProxyHost(server)+":"+ConfigDB.getRedirectorProxyPort()+" ...");
					}
					proxy_mode = true;
					s = new Socket(ConfigDB.getRedirectorProxyHost(server), ConfigDB.getRedirectorProxyPort());					
				} else {					
					if (ConfigDB.redirectorDebug()) {
						Log.message("Redirector: creating direct socket for "+server+":"+port+" ...");
					}
					s = new Socket(server,port);
				}
			} catch (Exception e) {
				Log.error("Redirector: "+e);
				return;
			}
			
			// Stays -1, so no body is sent, unless a parsable Content-Length header is found
			// below.
			int contentLength = -1;

			String query_string = (String) env.get("Query-String");

            OutputStream rout = s.getOutputStream();

			String remote_url = url;
			if (proxy_mode) remote_url = protocol+"://"+server+":"+port+url;

            if (query_string != null) remote_url += "?"+query_string;
			if (ConfigDB.redirectorDebug()) {
				Log.message("Redirector: redirect to "+remote_url);
			}
            writeln(rout,method+" "+remote_url+" HTTP/1.0");
            
            // Every env entry except Accept-Encoding is written as a header. URL, Host and
            // Request-Port are replaced with values for the remote side, for example Host becomes
            // "server:port".
            Enumeration e = env.keys();
            while (e.hasMoreElements()) {
                String key = ((String) e.nextElement());
                String val = (String) env.get(key);
                    
                if (key.toLowerCase().equals("url")) {
                	val = url;
            	} else if (key.toLowerCase().equals("host")) {
            		val = server+":"+port;
            	} else if (key.toLowerCase().equals("request-port")) {
            		val = ""+port;
            	} else if (key.toLowerCase().equals("accept-encoding")) {
            		// Accept-Encoding is not forwarded
            		continue;
            	}

                writeln(rout,key+": "+val);
                // The length is taken from the forwarded header; an unparsable value leaves -1.
                if (key.toLowerCase().equals("content-length")) {
                	try {
                    	contentLength = Integer.parseInt(val);
                	} catch (Exception e1) {
                    	contentLength = -1;
                	}
            	}
            }
            if (user != null) {
            	writeln(rout,"Authorization: Basic " + Base64Codec.encode(user+":"+password));
            	if (ConfigDB.redirectorDebug()) {
            		Log.message("Redirector: Authorization: Basic *** ("+user+")");
            	}
            }
            String proxy_user = ConfigDB.getRedirectorProxyUser();
            if (proxy_user != null && proxy_mode) {
            	writeln(rout,"Proxy-Authorization: Basic " + Base64Codec.encode(proxy_user+":"+ConfigDB.getRedirectorProxyPassword()));
                if (ConfigDB.redirectorDebug()) {
                    Log.message("Redirector: Proxy-Authorization: Basic *** ("+proxy_user+")");
			    }
			}
            writeln(rout,"");
        
            // Reads up to contentLength bytes from the client and stops early if the stream ends.
            if (contentLength > 0) {
                int lengthRead = 0;
                byte[] buffer = new byte[contentLength];
                do {
                    int l = in.read(buffer,lengthRead,contentLength-lengthRead);
                    if (l < 0) break;
                    lengthRead += l;
                } while (lengthRead != contentLength);
                rout.write (buffer);
                buffer = null;
            }
            rout.flush();

			if (ConfigDB.redirectorDebug()) {
				Log.message("Redirector: getting response header ...");
			}
			InputStream rin = s.getInputStream();

           String buffer;
           // && binds tighter than ||, so any part1 containing "wfs" rewrites, while "wms" also
           // needs a query containing "getcapabilities". Example: part1 "/WMS" with query
           // "request=GetCapabilities" gives true.
           boolean rewrite = part1.toLowerCase().indexOf("wfs") >= 0 || 
           		part1.toLowerCase().indexOf("wms") >= 0 && query_string != null && query_string.toLowerCase().indexOf("getcapabilities") >= 0;
  			do {
            	buffer = FileUtil.readln(rin);
                // A blank line or end of stream ends the remote header block; the CORS header goes
                // in just before the blank line the client sees.
                if (buffer == null || buffer.equals("")) {
                	// add CORS header
                	writeln(out,"Access-Control-Allow-Origin: *");
                	writeln(out,"");
                    if (ConfigDB.redirectorDebug()) {
                        Log.message("Redirector: getting response body ...");
                    }
                	if (rewrite) {
                  		// Each line is rewritten and re-terminated with "\n". The public base URL
                  		// is rebuilt from the client's own request.
                  		while(true) {
                            String buffer1 = FileUtil.readln(rin);
                            if (buffer1 == null) break;
							// replace url enpoints
							String reqProtocol = (String)env.get("Request-Protocol");
							String reqHost = ((String)env.get("Host")).split(":")[0];
							String reqPort = (String)env.get("Request-Port");

							String base_url = reqProtocol+"://"+reqHost;
							if (reqProtocol.equalsIgnoreCase("https") && !reqPort.equals("443")) {
								base_url += ":"+reqPort;
							} else if (reqProtocol.equalsIgnoreCase("http") && !reqPort.equals("80")) {
								base_url += ":"+reqPort;
							}
							String replace = protocol+"://localhost:8080/geoserver/schemas";
							String replace_by = base_url+"/schemas";
							buffer1 = buffer1.replace(replace,replace_by);
	                    	if (ConfigDB.redirectorDebug()) {
	                        	Log.message("Redirector: replacing "+replace+" by "+replace_by);
	                    	}	
							replace = protocol+"://localhost:8080/geoserver/lkzh/wfs";
							replace_by = base_url+"/WFS";
							buffer1 = buffer1.replace(replace,replace_by);
	                    	if (ConfigDB.redirectorDebug()) {
	                        	Log.message("Redirector: replacing "+replace+" by "+replace_by);
	                    	}	

	                   		// ISO-8859-1 writes each char as a single byte.
	                   		out.write((buffer1+"\n").getBytes("ISO-8859-1"));
                   		} 
                  	} else {
						// copy the body unchanged
                   		byte[] buffer1=new byte[1024];
						int n;
                  		while ((n=rin.read(buffer1)) > -1) {
                    		out.write(buffer1,0,n);
                		}
                  	}
                   	out.flush();
                   	if (ConfigDB.redirectorDebug()) {
                        Log.message("Redirector: done.");
                    }
                   	return;
		       	}
				// The remote CORS header is dropped, so only the one added above reaches the
				// client.
				if (buffer.startsWith("Access-Control-Allow-Origin")) {
					continue;
				}
				// Without a length header, the client reads the body until the connection closes.
				if (rewrite && buffer.toLowerCase().startsWith("content-length")) {
					// the rewritten body has another length
					continue;
				}
               	writeln(out,buffer);
           } while (true);

        } catch (Exception e) {
            Log.error("Redirector: "+e, e);
        } finally {
            // closes the tunnel under an ssl socket too
            try { if (s != null) s.close(); } catch (IOException e) {}
        }
    }
    
	/**
	 * Reads bytes up to and including '\r', then appends one more byte as the line feed. If the
	 * stream ends before the '\r', it returns whatever was read. Each byte becomes one char, for
	 * example "OK\r\n" is returned as "OK\r\n".
	 */
	public static String getResponseLine(InputStream inputStream) throws IOException{
		StringBuffer sb = new StringBuffer();
		int charRead;
		do {
			charRead = inputStream.read();
			if (charRead < 0) return sb.toString();
			sb.append((char)charRead);
		}while ((char)charRead!='\r');
		sb.append((char) inputStream.read());	//get line break
		return sb.toString();
	}
    
}
