package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.SocketConnection;

/**
 * Base class for all stream-based connections (tcp/ip).
 */

public class StreamTransaction implements Transactional, Stoppable, ResultListener
   {
   /**
    * The watchdog timeout value.
    */
   protected long timeout = NetworkSettings.getInstance().getTimeout();

   /**
    * The authorization key.
    */
   protected final static String authKey = Base64Encoder.decryptWithDefaultKey("0071e40bac9b38c47b118ecb320aa755215c9542edafe47e43aca72b");

   /**
    * The platform connection.
    */
   private SocketConnection socket = null;

   /**
    * The output stream.
    */
   protected DataOutputStream output = null;

   /**
    * The input stream.
    */
   protected DataInputStream input = null;

   /**
    * The watchdog timer.
    */
   protected Watchdog watchdog = null;

   /**
    * The result listener.
    */
   private ResultListener listener = null;

   /**
    * The result listener token.
    */
   private Object listenerToken = null;

   /**
    * The closed flag.
    */
   private boolean closed = false;

   /**
    * The thread safe mechanism.
    */
   private Object lock = new Object();

   /**
    * Timer started during close2. If closing the streams hangs past it, the listener is completed
    * anyway.
    */
   private Timeout timer;
   private boolean done = false;

   protected Profiler profiler;

   /**
    * Constructor
    */
   public StreamTransaction()
      {
      // create the watchdog
      watchdog = ((DeviceUtils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()")).createWatchdog();
      PersistHash ph = (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");

      // It is initialised and then disarmed so nothing is timed until a restart. It runs unless
      // the stored "watchdog" value is "disabled".
      watchdog.init(this, timeout, null);
      watchdog.disarm();

      if (!"disabled".equals(ph.getValue("watchdog")))
         {
         watchdog.start();
         }

      timer = ((DeviceUtils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()")).createTimer();
      timer.setListener(this);
      timer.setToken(this);
      done = false;

      profiler = Profiler.getInstance();
      }

   /**
    * Returns the content length.
    *
    * @return the length
    */
   public long getContentLength()
      {
      return 0;
      }

   /**
    * Closes the connected streams and connection.
    */
   public void close2()
      {
      // make sure we do this once
      synchronized (lock)
         {
         // Close runs once; later calls return at once, even from other threads.
         if (closed)
            {
            return;
            }

         closed = true;
         }

      if (watchdog != null)
         {
         watchdog.shutdown();
         }
      boolean timerStarted = false;
      try
         {
         if (output != null)
            {
            DataOutputStream s = output;
            output = null;
            // The timer starts before close because close may block. Only one timer is started for
            // both streams.
            timer.startTimer(30 * 1000, 0L);
            timerStarted = true;
            s.close();
            }
         }
      catch (Exception e)
         {
         }

      try
         {
         if (input != null)
            {
            DataInputStream s = input;
            input = null;
            if (!timerStarted)
               {
               timer.startTimer(30 * 1000, 0L);
               }

            s.close();
            }
         }
      catch (Exception e)
         {
         }

      // Set after both closes. A timer firing later sees it and does not complete the listener a
      // second time. The listener is kept until then so that a timer firing first can complete it.
      done = true;
      listener = null;
      listenerToken = null;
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
   public void execute(String url, int offset, int length, String request,
                       byte[] send, Hashtable response)
      {
      }

   /**
    * Reads from the input stream into the start of the buffer.
    *
    * @param buffer the buffer to fill
    * @param index  the index requested by the caller
    * @param length the maximum number of bytes to read
    * @return the number of bytes read, or -1 at the end of the stream
    */

   public final int read(byte[] buffer, int index, int length)
      {
      int retCode = 0;
      long start;
      try
         {
         // Each read gets a fresh watchdog period, disarmed again in finally.
         watchdog.rearm();
         int remaining = 0;
         // limit the read to what is available
         if ((remaining = input.available()) > 0)
            {
            // With 10 bytes available and length 512, at most 10 are read. With nothing available,
            // the read may block for up to length bytes. Data always lands at buffer[0] and index
            // is not used.
            if (remaining < length)
               {
               length = remaining;
               }
            }
         start = System.currentTimeMillis();
         retCode = input.read(buffer, 0, length);
         profiler.record("read", start, System.currentTimeMillis());
         }
      catch (IOException ioe)
         {
         // I/O failures reach callers as StreamException carrying the same message.
         throw rethrowUnchecked(new StreamException(ioe.getMessage()));
         }
      catch (Exception e)
         {
         throw rethrowUnchecked(e);
         }
      finally
         {
         if (watchdog != null)
            {
            watchdog.disarm();
            }
         }
      return retCode;
      }

   /**
    * Indicates if chunked encoding was used
    *
    * @return true if chunked, false otherwise
    */
   public boolean isChunked()
      {
      return false;
      }

   public final void complete(Object o)
      {
      watchdog.disarm();
      if (listener != null)
         {
         listener.complete(listenerToken);
         }
      }

   public final void begin(ResultListener l, Object t)
      {
      listener = l;
      listenerToken = t;

      // the initial token in this case is the Hashtable
      try
         {
         // The token must be a Hashtable with "cmd". If it is not a Hashtable, timeout keeps its
         // previous value. If "cmd" is missing, the default timeout set next is kept.
         String cmd = (String) ((Hashtable) listenerToken).get("cmd");
         timeout = NetworkSettings.getInstance().getTimeout();
         if (cmd.equals("appsync") || cmd.equals("sstart") ||
             cmd.equals("sprog"))
            {
            timeout = NetworkSettings.getInstance().getSyncTimeout();
            }
         }
      catch (Exception e)
         {
         }

      watchdog.setTimeout(timeout);
      }

   public final void onTimeout(Object obj)
      {
      timer.cancelTimer();

      // Completes the listener only when close2 did not finish in time.
      if (!done)
         {
         complete(listenerToken);
         }
      }

   /**
    * Returns the full length of the file served by this stream.
    *
    * @return the filesize
    */
   public long getFileLength()
      {
      return 0;
      }

   /**
    * Reads the entire stream and returns it to a byte array.
    *
    * @return the byte array
    */
   public final byte[] readAll()
      {
      // verify the streams ...
      if (input == null)
         {
         return null;
         }

      try
         {
         // read the bytes
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         int bt;
         // Reads one byte at a time up to end of stream. Any error returns null and the bytes read
         // so far are dropped.
         while ((bt = input.read()) != -1)
            {
            baos.write(bt);
            }

         return baos.toByteArray();
         }
      catch (Exception e)
         {
         }

      return null;
      }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
      {
      throw (T) thrown;
      }

   }
