/*
 * Handles a request whose arguments arrive as a zlib-compressed serialized Vector, and answers in
 * the same compressed serial form. marshalOutput writes the error code followed by either the
 * message or the results, buffers the compressed bytes to learn their length, then sends an
 * HTTP/1.0 200 header with that Content-Length and the payload.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class SerialRequest extends Request
{

  @Override
  public String toString()
  {
    return "SerialRequest " + arguments;
  }

  @Override
  public void parseInput(InputStream in)
  {
    // InflaterInputStream expects the zlib format that DeflaterOutputStream produces in
    // marshalOutput, so both directions use the same framing.
    SerialInputStream si = new SerialInputStream(new InflaterInputStream(in));

    arguments = (Vector)si.read();
  }

  public String convert(InputStream in, String encoding) throws java.io.IOException
  {
    // the whole stream, not only what is available now
    byte bytes[] = in.readAllBytes();
    // An unknown encoding name makes the String constructor throw UnsupportedEncodingException,
    // which is an IOException.
    return new String(bytes, encoding);
  }


  @Override
  public void marshalOutput(OutputStream out)
  {
    try
    {
      // The whole compressed reply is held in memory so its size is known before the header is
      // written.
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DeflaterOutputStream z = new DeflaterOutputStream(o);
      SerialOutputStream so = new SerialOutputStream(z);

      // The reader must take the error code first, then a message when it is non-zero or the
      // results when it is zero.
      so.write(error);
      if (error != 0)
      {
	so.write(message);
      }
      else
      {
	so.write(results);
      }
      // Closing the deflater finishes the compressed stream into o; o.size() is only complete
      // after this.
      z.close();

      String header = "HTTP/1.0 200 OK\r\n" +
	"MIME-Version: 1.0\r\n" +
	"Access-Control-Allow-Origin: *\r\n" +
	"Server: " + env.get("SERVER_SOFTWARE") + "\r\n" +
	"Content-Type: text/x-zip-compressed\r\n" +
	"Content-Length: " + o.size() + "\r\n\r\n";

      out.write(header.getBytes());
      out.flush();
      o.writeTo(out);
      out.flush();
      o.close();
      o = null;
    }
    catch (Exception e)
    {
      // Any failure is only logged; the caller is not told and may have received a partial reply.
      Log.error("HTTPCallServer::sendResults(): " + e.toString());
    }
  }

}
