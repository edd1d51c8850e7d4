/*
 * Performs one HTTP request per execute call over a MIDP HttpConnection, on top of the stream
 * transaction base that owns the input and output streams, the watchdog and the profiler. execute
 * opens the connection and sets a byte range, any headers the caller supplied, and a Referer:
 * either a fixed one or a tracking path built by addRequestHeaders from the request Hashtable, app
 * properties and persisted values. It then writes the body, opens the input stream, and parses the
 * status, transfer encoding and Content-Range into contentLength, fileLength and chunked. It
 * copies these back into the same Hashtable as http.* entries. The inherited read and readAll
 * consume the body afterwards, and close2 releases everything and resets fileLength.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * This class provides HTTP transactions over TCP/IP.
 */

public final class HttpTransaction extends StreamTransaction
{
   /**
    * The stream connection.
    */
   private StreamConnection connection = null;

   /**
    * The content-length for the current file.
    */
   private long contentLength = 0;

   /**
    * Whether we're receiving chunked encoding.
    */
   private boolean chunked = false;

   /**
    * The HTTP response code.
    */
   private int responseCode = 0;

   /**
    * The full file length for the current file.
    */
   private long fileLength = 0;

   /**
    * Closes the connected streams and connection.
    */
   public final void close2()
      {
      // fileLength must return to zero here because execute only takes the total from
      // Content-Range while fileLength is zero, so the first range response after a close sets it.
      fileLength = 0;

      // stop the watchdog
      super.close2();

      // The base close2 guards itself with a closed flag, but this block runs on every call;
      // nulling the connection makes a second call skip it, and close failures are swallowed.
      try
         {
         if (connection != null)
            {
            connection.close();
            connection = null;
            }
         }
      catch (Exception e)
         {
         }
      }

   /**
    * Returns the content length of all data.
    *
    * @return the length
    */
   public final long getContentLength()
      {
      // Filled by execute from conn.getLength() on a 200 or 206 that is not chunked, and zeroed on
      // a 416.
      return contentLength;
      }

   /**
    * Returns the content length of this file.
    *
    * @return the length
    */
   public final long getFileLength()
      {
      // The total size from a Content-Range such as "bytes 0-99/5000" (giving 5000), else the
      // content length, or the requested offset after a 416.
      return fileLength;
      }

   /**
    * Indicates if the current transaction returned data chunked
    *
    * @return true if data chunked, false otherwise
    */
   public final boolean isChunked()
      {
      // Reset to false at each response, then set by a chunked Transfer-Encoding header or an
      // unknown length (-1).
      return chunked;
      }

   /**
    * Adds the tracking headers and the referer to the request.
    */
   private static void addRequestHeaders(HttpConnection connection, Hashtable req) throws IOException
      {
      // Builds a Referer made of /name/value path segments, and sets X-* headers as well only
      // while sendTrackingHeaders is true.
      ServiceRegistry sr = ServiceRegistry.getInstance();
      DeviceUtils utils = (DeviceUtils) sr.lookup("UtilsIntf.class.getName()");
      AppProperties prop = (AppProperties) sr.lookup("PropertiesIntf");
      PlatformInfo platform = utils.getPlatformInfo();

      // True only when the property is exactly "false"; a missing property gives false.
      boolean sendTrackingHeaders = "false".equals(prop.getProperty("Jigsee-Chocolate"));

      String packageId = prop.getProperty("Jigsee-Package-Id");
      if (packageId == null)
         {
         packageId = "default";
         }

      String buildVersion = prop.getProperty("Jigsee-Build-Version");
      if (buildVersion == null)
         {
         buildVersion = "unknown";
         }

      if (sendTrackingHeaders)
         {
         connection.setRequestProperty("X-Package-ID", packageId);
         connection.setRequestProperty("X-Device-ID", utils.getDeviceId());
         }

      // A missing instance id is sent as "0" in the path, the headers and the auth hash alike.
      String iid = utils.getInstanceId();
      if (iid == null)
         {
         iid = "0";
         }

      PersistHash ph = (PersistHash) sr.lookup("PersistHashIntf");
      StringBuffer sb = new StringBuffer();

      String cmd  = (String) req.get("cmd");

      // decode the host name if one is given
      String hostName = (String) req.get("acck");
      // With no "acck" entry the fixed default host is used; otherwise the entry is decrypted with
      // the persisted "jk" value.
      if (hostName == null)
         {
         sb.append("http://www.exampleco.example");
         }
      else
         {
         hostName = Base64Encoder.decryptWithKey(hostName, ph.getValue("jk"));
         sb.append("http://").append(hostName);
         }

      if (sendTrackingHeaders)
         {
         connection.setRequestProperty("X-Event", cmd);
         }

      // Segment order is fixed: event, iid, pkg, ver, build, os, appstore, then the optional parts
      // below.
      sb.append("/event/").append(cmd);
      sb.append("/iid/").append(iid);
      sb.append("/pkg/").append(packageId);
      sb.append("/ver/").append(prop.getVersion());
      sb.append("/build/").append(buildVersion);
      sb.append("/os/").append("j2me");

      if (sendTrackingHeaders)
         {
         connection.setRequestProperty("X-Instance-ID", iid);
         connection.setRequestProperty("X-User-ID", iid);
         connection.setRequestProperty("X-App-Version", prop.getVersion());
         connection.setRequestProperty("X-Platform", prop.getPlatform());
         }

      String appstoreid = prop.getProperty("Jigsee-AppStore-Id");
      if (appstoreid == null)
         {
         appstoreid = "unknown";
         }

      if (sendTrackingHeaders)
         {
         connection.setRequestProperty("X-AppStore-ID", appstoreid);
         }

      sb.append("/appstore/").append(appstoreid);

      // Ad channel and slot segments appear only when the request Hashtable carries those keys.
      if (req.containsKey("ad.chanid"))
         {
         sb.append("/adchannelid/").append(req.get("ad.chanid"));
         }

      if (req.containsKey("ad.slot"))
         {
         sb.append("/adslot/").append(req.get("ad.slot"));
         }

      String eventid = null;

      // Any exception here, for example from the event-history lookup, silently drops the rest of
      // this block, while segments already appended stay in the path.
      try
         {
         // the emulator sends no event id
         if (!platform.isEmulator())
            {
            if ((eventid = (String) req.get("event-id")) != null)
               {
               if (sendTrackingHeaders)
                  {
                  connection.setRequestProperty("X-Event-Id", eventid);
                  }
               sb.append("/eid/").append(eventid);
               }
            }

         String clipsessid = (String) req.get("clipsessid");

         if (clipsessid != null)
            {
            if (sendTrackingHeaders)
               {
               connection.setRequestProperty("X-Event-Data-2", clipsessid);
               }
            sb.append("/clipsessid/").append(clipsessid);

            EventHistory eh = (EventHistory) sr.lookup("event-history");
            String subscribe = eh.getSubscription(clipsessid);
            if (subscribe != null)
               {
               sb.append("/sub").append(subscribe);
               }
            }
         }
      catch (Exception e)
         {
         }

      // StringBuffer.append of a null String writes "null", and "" + null also gives "null", so
      // missing persisted values still produce a segment or header.
      try
         {
            if ( sendTrackingHeaders )
            {
              connection.setRequestProperty("X-Ccode", "" + ph.getValue("ccode"));
              connection.setRequestProperty("X-Country", "" + ph.getValue("country"));
              connection.setRequestProperty("X-City", "" + ph.getValue("city"));
            }

            sb.append("/ccode/").append(ph.getValue("ccode"));
            sb.append("/country/").append(ph.getValue("country"));
            sb.append("/city/").append(ph.getValue("city"));
            sb.append("/isp/").append(ph.getValue("isp"));
            sb.append("/appid/").append(ph.getValue("appid"));
            sb.append("/cpkey/").append(ph.getValue("cpkey"));
         }
      catch (Exception e)
         {
         }

      // Hash of the inherited authKey, iid, cmd and eventid; a null eventid (for example on the
      // emulator) enters the string as "null".
      String auth = Base64Encoder.md5Hex(authKey + iid + cmd + eventid);

      if (sendTrackingHeaders)
         {
         connection.setRequestProperty("X-Authorization", auth);
         }

      sb.append("/ath/").append(auth);

      String platformName;
      // On the emulator the name "emulator" is used; elsewhere the configured platform name is
      // used, and that may be null, which omits the segment.
      if (platform.isEmulator())
         {
         platformName = "emulator";
         }
      else
         {
         platformName = prop.getPlatform();
         }

      if (platformName != null)
         {
         // a "/" in the name would split the url path
         platformName = platformName.replace('/', '`');
         // For example "a/b" is sent as "a`b".
         sb.append("/platform/").append(platformName);
         }

      // The whole built URL string, not a header set, is what this method delivers as the Referer
      // value.
      connection.setRequestProperty("Referer", sb.toString());
      }
   /**
    * Executes the requested transaction.
    *
    * @param url      the url
    * @param offset   the offset to seek to
    * @param length   the length to seek
    * @param request  the request type
    * @param send     the content to send
    * @param response the response information to store
    */
   public final void execute(String url, int offset, int length, String request,
                             byte[] send, Hashtable response)
      {
      try
         {
         ServiceRegistry sr = ServiceRegistry.getInstance();
         // Sync commands (appsync, sstart, sprog) get the longer sync transfer time for connecting
         // and receiving.
         int transferTime = NetworkSettings.getInstance().getTransferTime();
         String cmd = (String) response.get("cmd");
         if ((cmd != null) && (
            cmd.equals("appsync") ||
            cmd.equals("sstart") ||
            cmd.equals("sprog")))
            {
            transferTime = NetworkSettings.getInstance().getSyncTransferTime();
            }

         // restart the watchdog
         watchdog.restart(transferTime);

         // The watchdog covers only the blocking open; disarming right after stops it from firing
         // during header setup.
         long start = System.currentTimeMillis();
         connection = (StreamConnection)Connector.open(url);
         watchdog.disarm();
         profiler.record("open", start, System.currentTimeMillis());

         // This cast assumes Connector.open returned an HTTP connection, which holds for http
         // URLs.
         HttpConnection conn = (HttpConnection)connection;

         // set the request type
         conn.setRequestMethod(request);

         // extract the host name
         String temp = url.substring(7);
         String name = temp.substring(0, temp.indexOf("/"));

         // For example offset 100 and length 50 give "bytes=100-149"; length 0 or a "no-range"
         // flag of "true" sends no Range.
         if ((length > 0) && !"true".equals(response.get("no-range")))
            {
            // set the byte range
            conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
            }

         // inject any headers specified in the request
         DeviceUtils utils = (DeviceUtils) sr.lookup("UtilsIntf.class.getName()");
         try
            {
            // Headers come as "nhttpheaders"=N and "httpheader1".."httpheaderN", each
            // "name:value"; only the first two split parts are used, and any failure, including a
            // missing count, stops the loop silently.
            int count = Integer.parseInt((String) response.get("nhttpheaders"));
            Vector v = new Vector();
            for (int i = 1; i <= count; i++)
               {
               String val = (String) response.get("httpheader" + i);
               v.removeAllElements();
               utils.split(val, ":", v);
               conn.setRequestProperty((String) (v.elementAt(0)), (String) (v.elementAt(1)));
               }
            }
         catch (Exception e)
            {
            }

         // A "no-headers" flag of "true" replaces all tracking data with a fixed referer.
         String noHeaders = "";
         if (((noHeaders = (String) response.get("no-headers")) != null) &&
             noHeaders.equals("true"))
            {
            conn.setRequestProperty("referer", "ExampleCo");
            }
         else if (response != null)
            {
            addRequestHeaders(conn, response);
            }

         // Set before the output stream opens, because headers cannot change once it is open.
         if (send != null)
            {
            conn.setRequestProperty("Content-Length", "" + send.length);
            }

         // open the output stream
         watchdog.restart(timeout);
         start = System.currentTimeMillis();
         // Opening the output stream commits the request headers, so every header must be set
         // before this line.
         output = conn.openDataOutputStream();
         watchdog.disarm();
         profiler.record("d.openos", start, System.currentTimeMillis());

         // The thrown exception reaches the catch below and propagates to the caller; finally
         // still disarms the watchdog.
         if ("true".equals(response.get("invalid")))
            {
            throw new Exception("jhttp: transaction no longer valid");
            }

         // write whatever was provided to the output stream
         if (send != null)
            {
            watchdog.restart(timeout);
            start = System.currentTimeMillis();
            output.write(send);
            watchdog.disarm();
            profiler.record("write", start, System.currentTimeMillis());
            }

         // start a max-time watchdog again
         watchdog.restart(transferTime);
         start = System.currentTimeMillis();
         // The transfer-time watchdog covers sending the request and waiting for the response to
         // start.
         try
            {
            input = conn.openDataInputStream();
            }
         catch (IOException e)
            {
            // Some hosts refuse the input of an error status; the status check below reports it.
            if (conn.getResponseCode() < 400)
               {
               throw e;
               }
            }
         // When an error status swallowed the IOException, input stays null and the status check
         // below throws instead.
         profiler.record("d.openstream", start, System.currentTimeMillis());

         // stop the watchdog
         watchdog.disarm();

         // A transaction marked invalid at this point returns quietly, without http.* entries in
         // the response table.
         if ("true".equals(response.get("invalid")))
            {
            return;
            }

         // read back the response code
         responseCode = conn.getResponseCode();
         chunked = false;
         // 416 (range not satisfiable) is read as the file being exactly offset bytes long, with
         // nothing left to read.
         if (responseCode == 416)
            {
            contentLength = 0;
            fileLength = offset;
            }
         else if ((responseCode == HttpConnection.HTTP_PARTIAL) ||
                  (responseCode == HttpConnection.HTTP_OK))
            {
            String transferEncoding = conn.getHeaderField("Transfer-Encoding");

            // Tries the lowercase name in case the header lookup is case-sensitive.
            if (transferEncoding == null)
               {
               transferEncoding = conn.getHeaderField("transfer-encoding");
               }

            if ((transferEncoding != null) && transferEncoding.equalsIgnoreCase("chunked"))
               {
               chunked = true;
               }
            // A length of -1 means no Content-Length, so the body is treated as running to end of
            // stream.
            if (conn.getLength() == -1)
               {
               chunked = true;
               }

            if (!chunked)
               {
               // get the content length
               contentLength = conn.getLength();

               // get the file length
               String range = conn.getHeaderField("Content-Range");
               if (range != null)
                  {
                  // bytes start-end/total
                  // 0-x/total "total" is file len
                  String cfl = range.substring(range.indexOf('/') + 1);
                  // Only the first Content-Range after a close sets the total; later ranges in the
                  // same transaction keep it.
                  if (0 == fileLength)
                     {
                     fileLength = Long.parseLong(cfl);
                     }
                  }
               else
                  {
                  fileLength = contentLength;
                  }
               }
            }
         else
            {
            // Any status besides 200, 206 and 416 ends the transaction with the status code as the
            // message.
            throw new HttpStatusException(responseCode + "");
            }
         // store response details
         response.put("http.filelen", fileLength + "");
         // An absent header is stored as the string "null" because of the concatenation.
         response.put("http.date", conn.getHeaderField("Date") + "");
         response.put("http.amzreqid", conn.getHeaderField("x-amz-request-id") + "");
         }
      catch (Exception e)
         {
         // Rethrows the original exception, checked or not, without wrapping it, so callers see
         // its real type.
         throw rethrowUnchecked(e);
         }
      finally
         {
         try
            {
            watchdog.disarm();
            }
         catch (Exception e)
            {
            }
         }
      }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
      {
      // Because of erasure the cast to T is not checked at runtime, so a checked Throwable leaves
      // here undeclared; the RuntimeException return type only lets callers write "throw".
      throw (T) thrown;
      }
   }
