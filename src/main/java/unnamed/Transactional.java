package unnamed;

import java.util.Hashtable;

/**
 * One transaction of the request queue: begin, execute, read the body, close.
 */
public interface Transactional {
    public void begin(ResultListener listener, Object token);

    /**
     * response receives the results. RequestQueue passes the request map itself.
     */
    public void execute(String url, int offset, int length, String request, byte[] send, Hashtable response);

    public int read(byte[] buffer, int index, int length);

    public void close2();
}
