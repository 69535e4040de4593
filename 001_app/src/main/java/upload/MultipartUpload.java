/*
 * Builds a multipart/form-data request body once, in the constructor, from text fields plus one
 * file part, and posts it to a fixed URL with send. The body is the header string from
 * buildHeader, then the raw file bytes, then a closing boundary line. send reuses that stored
 * array on each call, so the same upload can be retried with different write strategies. The
 * boundary literal appears in the constructor and in send's Content-Type header, and the two must
 * match.
 */
package upload;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MultipartUpload
{
  private byte[] body = null;
  private String url = null;

  /**
   * The body is built eagerly, and data is written verbatim between the file part's headers and
   * the closing delimiter.
   */
  public MultipartUpload(String url, Hashtable params, String fileParamName, String fileName, String fileContentType, byte[] data)
    throws IOException
  {
    this.url = url;

    String header = buildHeader("----------V2ymHFg03ehbqgZCaKO6jy", params, fileParamName, fileName, fileContentType);
    String footer = "\r\n" + "--" + "----------V2ymHFg03ehbqgZCaKO6jy" + "--" + "\r\n";

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // getBytes uses the platform default encoding, so non-ASCII field values go out in whatever
    // charset the device defaults to.
    baos.write(header.getBytes());
    baos.write(data);
    baos.write(footer.getBytes());

    this.body = baos.toByteArray();

    baos.close();
  }

  /**
   * Each Hashtable entry becomes its own part, in the table's enumeration order. Each part is
   * closed by a boundary line that also opens the next part. The file part's headers come last and
   * end in the blank line after which the constructor appends the file bytes. Keys and values must
   * be Strings or the casts throw. An empty table yields just the opening boundary followed by the
   * file part headers.
   */
  private static String buildHeader(String boundary, Hashtable parms, String fileParamName, String fileName, String fileContentType)
  {
    StringBuffer header = new StringBuffer();

    header.append("--" + boundary + "\r\n");

    Enumeration e = parms.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      String val = (String)parms.get(name);

      header.append("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n");
      header.append("\r\n");
      header.append(val + "\r\n");
      header.append("--" + boundary + "\r\n");
    }

    header.append("Content-Disposition: form-data;" + " name=\"" + fileParamName + "\";" + " filename=\"" + fileName + "\"" + "\r\n");
    header.append("Content-Type: " + fileContentType + "\r\n\r\n");

    return header.toString();
  }

  // sendMode values of 4 and above also send Content-Length; the rest selects how the body is written
  // (0: whole, 1: whole and flush, 2: 1024-byte chunks, 3: chunks and flush).
  public String send(byte sendMode)
  {
    HttpConnection conn = null;
    InputStream in = null;
    StringBuffer response = new StringBuffer();

    try {
      // A fresh connection is opened on every call, so repeated sends are separate requests.
      conn = (HttpConnection)Connector.open(this.url);

      conn.setRequestMethod("POST");

      // For example, mode 6 sets Content-Length and then writes in chunks as mode 2 does.
      if (sendMode >= 4) {
        conn.setRequestProperty("Content-Length", String.valueOf(this.body.length));
        sendMode = (byte)(sendMode - 4);
      }

      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "----------V2ymHFg03ehbqgZCaKO6jy");

      DataOutputStream dos = conn.openDataOutputStream();
      int bufSize = 0;
      if (sendMode == 0) {
        dos.write(this.body);
      } else if (sendMode == 1) {
        dos.write(this.body);
        dos.flush();
      } else if (sendMode == 2) {
        bufSize = 1024;

        // With a 2500-byte body the loop writes 1024 bytes at offset 0, 1024 at 1024, then 452 at
        // 2048, because 2048 + 1024 exceeds 2500.
        for (int i = 0; i < this.body.length; i += 1024) {
          if (i + 1024 > this.body.length) {
            bufSize = this.body.length - i;
          }

          dos.write(this.body, i, bufSize);
        }
      } else if (sendMode == 3) {
        bufSize = 1024;

        for (int i = 0; i < this.body.length; i += 1024) {
          if (i + 1024 > this.body.length) {
            bufSize = this.body.length - i;
          }

          dos.write(this.body, i, bufSize);
        }

        dos.flush();
      }
      // Closing the output before opening the input ends the request body, and the reply is then
      // read one byte at a time.
      dos.close();
      in = conn.openInputStream();
      int ch;
      // Bytes 192..255 are windows-1251 Cyrillic letters; shift them to their Unicode range
      while ((ch = in.read()) != -1)
        if ((ch >= 192) && (ch <= 255))
          response.append((char)(ch + 848));
        else
          response.append((char)ch);
    }
    catch (Exception ex) {
      // Failures never propagate: the exception text is appended to whatever reply was already
      // read, so callers detect success only by inspecting the returned string.
      response.append("\n" + ex.toString());
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        if (in != null) {
          in.close();
        }

        if (conn != null)
          conn.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return response.toString();
  }
}
