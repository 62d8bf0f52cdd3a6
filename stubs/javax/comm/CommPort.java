/*
 * Stand-in for javax.comm.CommPort of the Java Communications API: an open communications port
 * with its streams and a receive timeout.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** Makes a read of the input stream return after at most <code>rcvTimeout</code> ms. */
    public abstract void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException;

    public abstract void close();
}
