package sts.drivers.cardholder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import sts.common.Queue;
import sts.logging.application.STSAppLog;

public class STSIPServerManager
{
  //Record of all other STSIPServerManagers, so that the same port can't be managed by multiple ServerManagers.  Key is Integer portNo, value is the STSIPServerManager.  Hashtable for synchronization
  protected static Hashtable managers= new Hashtable();

  protected ServerSocket server;
  protected SocketThread socketThread;
  protected boolean open= false;
  protected Queue sockets= new Queue(); //if closed, this is also used as notification of closure
  /**
   * The logger's class reference is loaded on first use and cached in the static field, which
   * close() also uses as its lock.
   */
  private STSAppLog log= STSAppLog.getLogger(STSIPServerManager.serverManagerClass == null ? (STSIPServerManager.serverManagerClass = loadClass("sts.drivers.cardholder.STSIPServerManager")) : STSIPServerManager.serverManagerClass);

  // Lazily loaded class references, used for the loggers and as the class-wide lock
  static Class serverManagerClass;
  static Class managedSocketClass;
  static Class socketThreadClass;

  /**
   * Static synchronized, so two callers asking for the same unmanaged port cannot both create a
   * manager; only one ServerSocket is bound and registered.
   */
  public static synchronized STSIPServerManager getManager(int port) throws IOException
  {
    STSIPServerManager manager= getExistingManager(port);
    if (manager == null)
    {
      manager= new STSIPServerManager(port);
      managers.put(new Integer(port), manager);
    }

    return manager;
  }

  public static synchronized STSIPServerManager getManager(ServerSocketFactory serverSocketFactory, int port) throws IOException
  {
    STSIPServerManager manager= getExistingManager(port);
    if (manager == null)
    {
      manager= new STSIPServerManager(serverSocketFactory.createServerSocket(port));
      managers.put(new Integer(port), manager);
    }

    return manager;
  }

  /**
   * Not synchronized itself; the Hashtable lookup is. A result may be stale once the class lock is
   * released.
   */
  public static STSIPServerManager getExistingManager(int port)
  {
    return (STSIPServerManager) managers.get(new Integer(port));
  }

  public static synchronized STSIPServerManager manage(ServerSocket serverSocket) throws IOException
  {
    int port= serverSocket.getLocalPort();
    STSIPServerManager manager= (STSIPServerManager) managers.get(new Integer(port));
    // A different ServerSocket on an already managed port replaces the old manager. The old one is
    // closed, so its waiting callers get null.
    if ((manager != null) && !serverSocket.equals(manager.server))
    {
      manager.close();
      manager= null;
    }

    if (manager == null)
    {
      manager= new STSIPServerManager(serverSocket);
      managers.put(new Integer(port), manager);
    }

    return manager;
  }

  protected STSIPServerManager(int port) throws IOException
  {
    this(new ServerSocket(port));
  }

  /**
   * The accept thread starts before open is set to true. A caller that runs in that window sees
   * open as false and gets null at once.
   */
  protected STSIPServerManager(ServerSocket server) throws IOException
  {
    log.debug("<constructor>", "Creating server manager from " + server);
    this.server= server;
    socketThread= new SocketThread(this);
    socketThread.start();

    open= true;
  }

  /**
   * Unsynchronized snapshot; the pool may change before the caller acts on it.
   */
  public boolean isSocketAvailable()
  {
    return sockets.size() > 0;
  }

  /**
   * Return array of available <code>ManagedSocket</code>s.  Use with
   * caution because the exact state of the sockets may have changed
   * upon receipt of the list from this call.
   */
  public ManagedSocket[] getAvailableSockets()
  {
    synchronized (sockets)
    {
      ManagedSocket[] retval= new ManagedSocket[sockets.size()];
      for (int i= 0; i < retval.length; i++)
        retval[i]= (ManagedSocket) sockets.get(i);
      return retval;
    }
  }

  public ServerSocket getServerSocket()
  {
    log.trace("getServerSocket", "");
    return server;
  }

  /**
   * Return free socket of any type.  The timeout is infinite (blocking).
   */
  public ManagedSocket getManagedSocket()
  {
    log.trace("getManagedSocket", "no parameters");
    return getManagedSocket(-1);
  }

  /**
   * Return free socket of any type.  If
   * <code>timeoutMilliSecs == -1</code> then infinite (blocking).  If
   * <code>timeoutMilliSecs == 0</code> then non-blocking.  Otherwise,
   * <code>timeoutMilliSecs</code> is the number of milliseconds to
   * block on.
   */
  public ManagedSocket getManagedSocket(int timeoutMilliSecs)
  {
    log.trace("getManagedSocket", String.valueOf(timeoutMilliSecs));
    return getMatchingManagedSocket((EnhancedSocketMatcher) null, timeoutMilliSecs);
  }

  /**
   * Return free socket matching the criteria for <code>socketMatcher</code>.  The timeout is infinite (blocking).
   */
  public ManagedSocket getMatchingManagedSocket(SocketMatcher socketMatcher)
  {
    log.trace("getMatchingManagedSocket", "called with SocketMatcher");
    return getMatchingManagedSocket(new SimpleEnhancedSocketMatcher(socketMatcher));
  }

  /**
   * Return free socket matching the criteria for <code>socketMatcher</code>.
   * If <code>timeoutMilliSecs == -1</code> then infinite (blocking).
   * If <code>timeoutMilliSecs == 0</code> then non-blocking.
   * Otherwise, <code>timeoutMilliSecs</code> is the number of milliseconds to block on.
   */
  public ManagedSocket getMatchingManagedSocket(SocketMatcher socketMatcher, int timeoutMilliSecs)
  {
    log.trace("getMatchingManagedSocket", "called with SocketMatcher, timeout");
    return getMatchingManagedSocket(new SimpleEnhancedSocketMatcher(socketMatcher), timeoutMilliSecs);
  }

  public ManagedSocket getMatchingManagedSocket(EnhancedSocketMatcher socketMatcher)
  {
    return getMatchingManagedSocket(socketMatcher, -1);
  }

  public ManagedSocket getMatchingManagedSocket(EnhancedSocketMatcher socketMatcher, int timeoutMilliSecs)
  {
    log.debug("getMatchingManagedSocket", "called with EnhancedSocketMatcher and timeout " + timeoutMilliSecs);
    synchronized (sockets)
    {
      log.trace("getMatchingManagedSocket", "In synchronised section");
      // Only used when timeoutMilliSecs > 0. For example, 5000 ms requested at time T gives a
      // deadline of T+5000.
      long timeoutTime= System.currentTimeMillis() + timeoutMilliSecs;
      // close() sets open to false and notifies, so every waiter leaves this loop and returns
      // null.
      while (open)
      {
        for (int i= 0, n= sockets.size(); i < n; i++)
        {
          log.trace("getMatchingManagedSocket", "Retrieving socket " + i);
          // Each socket is taken out of the pool while it is tested. Non-matching ones are pushed
          // back, and dead ones are closed and not put back.
          ManagedSocket managedSocket= (ManagedSocket) sockets.shift();
          //ugly code, but we need to know if the socket is dead here, so we're calling getInputStream().available() to find out
          try
          {
            managedSocket.getSocket().getInputStream().available();
            log.trace("getMatchingManagedSocket", "Calling socketMatcher.isMatchingManagedSocket");
            if ((socketMatcher == null) || socketMatcher.isMatchingManagedSocket(managedSocket))
            {
              log.debug("getMatchingManagedSocket", "Matched socket " + managedSocket);
              // Marking the socket in use lets releaseForReuse later accept it back into the pool.
              managedSocket.setInUse(true);
              return managedSocket;
            }
            else
            {
              log.trace("getMatchingManagedSocket", "No match");
              sockets.push(managedSocket);
            }
          }
          catch (Exception indicatesSocketClosed)
          {
            log.error("getMatchingManagedSocket", "No match, closing socket due to exception ", indicatesSocketClosed);
            try
            {
              managedSocket.close();
            }
            catch (Exception ignore)
            {
            }
          }
        }

        // Zero means a single pass over the pool, then null.
        if (timeoutMilliSecs == 0)
        {
          log.debug("getMatchingManagedSocket", "No match and timeout==0, returning no match");
          return null; //blocking not required, return null
        }
        else if (timeoutMilliSecs > 0)
        {
          if (System.currentTimeMillis() >= timeoutTime)
          {
            log.debug("getMatchingManagedSocket", "No match and timeout has expired, returning no match");
            return null; //timeout expired
          }
          else
          {
            log.trace("getMatchingManagedSocket", "No match and timeout has expired, waiting for a new match");
            try
            {
              // Woken early by addNewSocket, releaseForReuse or close. Each wait lasts at most the
              // remaining time, and the deadline is checked again on the next pass.
              sockets.wait(Math.max(1, timeoutTime - System.currentTimeMillis()));
            }
            catch (InterruptedException ignore)
            {
            }
          }
        }
        else
        {
          log.trace("getMatchingManagedSocket", "No match and infinite timeout, waiting for a new match");
          try
          {
            sockets.wait();
          }
          catch (InterruptedException ignore)
          {
          }
        }
      }
    }

    log.debug("getMatchingManagedSocket", "ServerManager closed");
    return null; //ServerManager closed
  }

  public void close() throws IOException
  {
    log.trace("close", "");
    // Same lock as the static synchronized methods, so deregistration cannot interleave with
    // getManager or manage.
    synchronized (STSIPServerManager.serverManagerClass == null ? (STSIPServerManager.serverManagerClass = loadClass("sts.drivers.cardholder.STSIPServerManager")) : STSIPServerManager.serverManagerClass)
    {
      synchronized (sockets)
      {
        managers.remove(new Integer(server.getLocalPort()));
        open= false;
        // This only clears the loop flag. The accept thread stays blocked in accept() until
        // server.close() below makes it throw.
        socketThread.close();
        // Waiters wake, see open as false and return null.
        sockets.notifyAll();
        while (sockets.size() > 0)
        {
          try
          {
            ((ManagedSocket) sockets.shift()).close();
          }
          catch (Exception ignore)
          {
          }
        }
        server.close();
      }
    }
    log.trace("close", "completed successfully");
  }

///////////
// Other //
///////////

  protected void addNewSocket(Socket newSocket)
  {
    log.debug("addNewSocket", String.valueOf(newSocket));
    ManagedSocket managedSocket= new ManagedSocket(newSocket);
    // Listeners get the socket first; a claimed socket never enters the pool.
    if (!fireSocketConnectedEvent(managedSocket))
    {
      synchronized (sockets)
      {
        managedSocket.setInUse(false);
        sockets.push(managedSocket);
        sockets.notifyAll();
      }
    }

  }

  protected void releaseForReuse(ManagedSocket managedSocket)
  {
    log.debug("releaseForReuse", String.valueOf(managedSocket));
    synchronized (sockets)
    {
      // Only sockets handed out, or claimed by a listener, go back to the pool. Releasing one that
      // is not in use, e.g. a second release, closes it instead.
      if (managedSocket.isInUse())
      {
        log.debug("releaseForReuse", "releasing in-use socket");
        managedSocket.setInUse(false);
        // Released sockets go in with unshift, while new ones from addNewSocket go in with push.
        sockets.unshift(managedSocket);
        sockets.notifyAll();
      }
      else
      {
        log.warn("releaseForReuse", "socket was not in use - closing");
        try
        {
          managedSocket.close();
        }
        catch (Exception ignore)
        {
        }
      }
    }
  }

  ///////////////
  // Listeners //
  ///////////////
  private final Hashtable socketConnectedListeners= new Hashtable();

  /**
   * Add the given listener
   */
  public void addSocketConnectedListener(SocketConnectedListener listener)
  {
    log.trace("addSocketConnectedListener", String.valueOf(listener));
    // Keyed by the listener itself, so adding the same listener twice registers it once. Hashtable
    // order is unspecified, so which listener sees a socket first is not fixed.
    socketConnectedListeners.put(listener, listener);
  }

  /**
   * Remove the listener previously added with
   * addSocketConnectedListener.
   */
  public void removeSocketConnectedListener(SocketConnectedListener listener)
  {
    log.trace("removeSocketConnectedListener", String.valueOf(listener));
    socketConnectedListeners.remove(listener);
  }

  private boolean fireSocketConnectedEvent(ManagedSocket managedSocket)
  {
    log.debug("fireSocketConnectedEvent", String.valueOf(managedSocket));
    SocketConnectedEvent event= new SocketConnectedEvent(managedSocket);

    for (Enumeration e= socketConnectedListeners.elements(); e.hasMoreElements(); )
    {
      SocketConnectedListener listener= (SocketConnectedListener) e.nextElement();
      log.trace("fireSocketConnectedEvent", "Firing listener " + listener);
      try
      {
        listener.socketConnected(event);
      }
      catch (Exception exception)
      {
        log.error("fireSocketConnectedEvent", "Exception from listener " + listener + " while handling event " + event, exception);
      }
      // The first claim ends delivery, so later listeners never see the socket.
      if (event.isSocketClaimed())
      {
        log.trace("fireSocketConnectedEvent", listener + " claimed the socket");
        break;
      }
    }

    if (event.isSocketClaimed())
      log.debug("fireSocketConnectedEvent", "The ManagedSocket was claimed");
    else
      log.debug("fireSocketConnectedEvent", "The ManagedSocket was not claimed");

    return event.isSocketClaimed();
  }

  protected static class SocketThread extends Thread
  {
    private boolean open;
    private STSAppLog log= STSAppLog.getLogger(STSIPServerManager.socketThreadClass == null ? (STSIPServerManager.socketThreadClass = loadClass("sts.drivers.cardholder.STSIPServerManager$SocketThread")) : STSIPServerManager.socketThreadClass);
    final STSIPServerManager manager;

    protected SocketThread(STSIPServerManager manager)
    {
      this.manager= manager;
      log.trace("<constructor>", String.valueOf(manager.server));
      open= true;
      // Daemon, so a blocked accept() does not keep the JVM alive.
      setDaemon(true);
      setName("SocketThread:" + manager.server);
    }

    public void run()
    {
      log.trace("run", "Started socket thread for " + manager.server);
      try
      {
        while (open)
        {
          // Runs only on this thread; each accepted socket is then handed to addNewSocket on a
          // thread of its own.
          final Socket newSocket= manager.server.accept();
          // each new socket is handed over in its own thread so that listeners can't block the accept loop
          manager.runInThread("NewSocket[" + newSocket + "]", new Runnable()
          {
            public void run()
            {
              manager.addNewSocket(newSocket);
            }
          });
        }
      }
      catch (IOException ignore)
      {
      }
      log.trace("run", "Finished " + manager.server);
    }

    protected void close()
    {
      log.trace("close", "");
      open= false;
    }
  }

  public class SocketConnectedEvent
  {
    private ManagedSocket managedSocket;

    private SocketConnectedEvent(ManagedSocket managedSocket)
    {
      this.managedSocket= managedSocket;
    }

    public ManagedSocket getManagedSocket()
    {
      return managedSocket;
    }

    /**
     * Claiming and "in use" are the same flag, so a claimed socket is also one that
     * releaseForReuse will take back.
     */
    public ManagedSocket claimManagedSocket()
    {
      managedSocket.setInUse(true);
      return managedSocket;
    }

    private boolean isSocketClaimed()
    {
      return managedSocket.isInUse();
    }
  }

  public class ManagedSocket
  {
    private boolean inUse= false;
    private Socket socket;
    private final Hashtable info= new Hashtable();
    private STSAppLog log= STSAppLog.getLogger(STSIPServerManager.managedSocketClass == null ? (STSIPServerManager.managedSocketClass = loadClass("sts.drivers.cardholder.STSIPServerManager$ManagedSocket")) : STSIPServerManager.managedSocketClass);

    protected ManagedSocket(Socket socket)
    {
      log.trace("<constructor>", "called with " + socket);
      this.socket= socket;

    }

    public Socket getSocket()
    {
      log.trace("getSocket", "");
      return socket;
    }

    /**
     * Convenience method to release the socket for reuse via
     * <code>releaseForReuse(this)</code>.
     */
    public void release()
    {
      // releaseForReuse already clears the flag. Because of that, a second release() call closes
      // the socket.
      log.debug("release", "");
      synchronized (sockets)
      {
        releaseForReuse(this);
        setInUse(false);
      }
    }

    public void setInfo(Object key, Object value)
    {
      log.debug("setInfo", key + " = " + value);
      info.put(key, value);
    }

    public Object getInfo(Object key)
    {
      log.trace("getInfo", String.valueOf(key));
      return info.get(key);
    }

    /**
     * This socket has been retrieved and is not available to other threads
     */
    private boolean isInUse()
    {
      log.trace("isInUse", "");
      return inUse;
    }

    /**
     * This socket has been retrieved and is not available to other threads
     */
    private void setInUse(boolean inUse)
    {
      log.trace("setInUse", String.valueOf(inUse));
      this.inUse= inUse;
    }

    private void close() throws IOException
    {
      log.debug("close", "Closing ManagedSocket " + this);
      socket.close();
    }

    public String toString()
    {
      StringBuffer sb= new StringBuffer();
      sb.append("ManagedSocket[socket=");
      sb.append(socket);

      try
      {
        for (Enumeration e= info.keys(); e.hasMoreElements(); )
        {
          Object key= e.nextElement();
          sb.append(";").append(key).append("=").append(info.get(key));
        }
        sb.append("]");
      }
      catch (Exception dodgyInfo)
      {
      }
      return sb.toString();
    }
  }

  public interface ServerSocketFactory
  {
    public abstract ServerSocket createServerSocket(int port) throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog) throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException;
  }

  public interface EnhancedSocketMatcher
  {
    /** Indicates whether this socket matches the (possibly client information based) criteria for this matcher */
    public boolean isMatchingManagedSocket(ManagedSocket socket) throws IOException;
  }

  public interface SocketMatcher
  {
    /** Indicates whether this socket matches the criteria for this matcher */
    public boolean isMatchingSocket(Socket socket) throws IOException;
  }

  public interface SocketConnectedListener
  {
    /** Indicates that a new socket has connected.  The listener can claim the socket so that it is not passed along the chain. */
    public abstract void socketConnected(SocketConnectedEvent event);
  }

  interface Marker
  {
  }

  private static class SimpleEnhancedSocketMatcher implements EnhancedSocketMatcher
  {
    private SocketMatcher base;

    public SimpleEnhancedSocketMatcher(SocketMatcher base)
    {
      // A null SocketMatcher is rejected here. To match any socket, pass a null
      // EnhancedSocketMatcher instead.
      if (base == null)
        throw new NullPointerException("SimpleEnhancedSocketMatcher.base must not be null");

      this.base= base;
    }

    public boolean isMatchingManagedSocket(ManagedSocket managedSocket) throws IOException
    {
      return base.isMatchingSocket(managedSocket.getSocket());
    }
  }

  private void runInThread(String threadName, Runnable runnable)
  {
    // One new thread per call; nothing limits or pools them.
    new Thread(runnable, threadName).start();
  }

  // Loads a class by name, used to lazily initialise the class references above.
  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
