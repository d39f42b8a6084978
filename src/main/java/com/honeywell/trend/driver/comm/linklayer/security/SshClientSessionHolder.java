package com.honeywell.trend.driver.comm.linklayer.security;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.support.InvalidOperationException;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.baja.spy.SpyWriter;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.ExplicitPortForwardingTracker;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.net.SshdSocketAddress;

/**
 * <p>This class centralises the management of an SSH client session, ensuring that its use does not conflict with other
 * usage of that session, such as establishment of port forwarding sockets. It also provides clean openness/closure of that
 * session.</p>
 * <p>Note also that it is permitted to connect forwarding channels simultaneously, i.e. using Future<Void> connectPortForwardingSocketChannel</p>
 *
 */
public class SshClientSessionHolder
    implements ISshClientSessionHolder
{
  /**
   * The holder takes the session and tracker as given and closes both in close(); callers should
   * not close them separately.
   */
  SshClientSessionHolder(ClientSession session, ExplicitPortForwardingTracker portForwardingTracker, SessionListener sessionListener,
      ChannelListener channelListener, boolean isAnonymous, TrendContextualisedLogger log)
  {
    this.session = session;
    this.portForwardingTracker = portForwardingTracker;
    this.sessionListener = sessionListener;
    this.channelListener = channelListener;
    this.isAnonymous = isAnonymous;
    this.log = log;
  }
  
  /**
   * Registers the tracker's bound port with the CNC and connects the client channel
   * to that port on the loopback address.
   */
  @Override
  public Future<Void> connectPortForwardingSocketChannel(AsynchronousSocketChannel client, BTcpVirtualCnc2 cnc)
      throws Exception
  {
    // The check runs before any use of the tracker, so a closed holder never touches a closed
    // session.
    if (this.closed)
    {
      throw new InvalidOperationException("SSH client/session already closed.");
    }
    
    // The tracker lookup, the port registration and the socket connect all run with this code's
    // own permissions.
    return AccessController.doPrivileged(new PrivilegedExceptionAction<Future<Void>>()
    {
      @Override
      public Future<Void> run() throws Exception
      {
        SshdSocketAddress address = portForwardingTracker.getBoundAddress();
        
        if (log.isLoggable(Level.FINEST))
        {
          log.finest(String.format("Connecting to forwarding socket channel using tracker's address %s.", address.toString()));
        }
        
        // The port is registered with the CNC before the connect starts.
        cnc.addSshForwardingPort(address.getPort());
        // The connect is asynchronous; the caller must wait on or check the returned Future to
        // learn whether it succeeded.
        return client.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), address.getPort()));
      }
    });
  }
  /**
   * allow Spy access to internal stats/settings
   */
  public void writeSpyProperties(SpyWriter out)
  {
    // The session and tracker are queried only while open, because they have been released after
    // close.
    if (!closed)
    {
      out.prop("Anonymous CNC authentication", isAnonymous);
      out.prop("Session authenticated", this.session.isAuthenticated());
      out.prop("Session idle timeout (ms)", this.session.getIdleTimeout());
      out.prop("Bound address", this.portForwardingTracker.getBoundAddress().toString());
      out.prop("Remote address", this.portForwardingTracker.getRemoteAddress().toString());
    }
    out.prop("SSH client closed", this.closed);
  }
  
  public boolean isClosed()
  {
    return this.closed;
  }

  public void close()
  {
    // close can be called more than once; after the first call, closed is true and later calls do
    // nothing.
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        if (!closed)
        {
          try
          {
            // The tracker is closed before the session. Each close has its own try, so a failure
            // in one still lets the other run.
            if (portForwardingTracker != null)
            {
              portForwardingTracker.close();
            }
          }
          catch (Exception e)
          {
            // EMPTY
          }
          
          try
          {
            if (session != null)
            {
              // The listener is removed first, so it receives no events from this close.
              if (sessionListener != null)
              {
                session.removeSessionListener(sessionListener);
              }
              // close(true) asks Apache MINA SSHD to close the session immediately rather than
              // gracefully.
              session.close(true);
            }
          }
          catch (Exception e)
          {
            // EMPTY
          }
          // closed is set even when a close threw, so the holder never retries a failed close.
          closed = true;
        }
        return null;
      }
    });
  }
  
  private final ClientSession session;
  private final ExplicitPortForwardingTracker portForwardingTracker;
  private final SessionListener sessionListener;
  private final ChannelListener channelListener;
  private final boolean isAnonymous;
  /**
   * closed starts false. Only close() sets it, and it is never reset.
   */
  private boolean closed;
  private final TrendContextualisedLogger log;
}
