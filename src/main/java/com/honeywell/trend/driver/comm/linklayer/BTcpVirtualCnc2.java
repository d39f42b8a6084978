/*
 * Maintains a TCP link to a remote CNC over NIO2 asynchronous socket channels, as a vCNC component
 * with configurable local and remote endpoints. activateConnectionProcess opens and tunes the
 * channel, binds it locally if configured, and runs a blocking connect with a 60 second timeout on
 * the connection thread pool. ConnectionCompletionHandler then allocates the read buffer and frame
 * parser, arms the first read and starts the handshake sequence. ReadCompletionHandler feeds each
 * chunk to the frame parser and re-arms the read, while a CncPoller, restarted on every frame,
 * detects silence and on-demand idleness. The socket channel, SSH client and active request are
 * shared state guarded by socketConnectionLock, and shutdownConnection tears them all down and
 * resets the link to disconnected 7-bit mode.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.linklayer.backgroundtasks.CncPoller;
import com.honeywell.trend.driver.comm.linklayer.security.BForwardedSSHPort;
import com.honeywell.trend.driver.comm.linklayer.security.BVCncSecurityState;
import com.honeywell.trend.driver.comm.linklayer.security.ISshClientSessionHolder;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.util.SlotUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.UnresolvedAddressException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.firewall.BIpProtocolEnum;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Virtual CNC that communicates over TCP/IP using Java NIO2 asynchronous socket channels.
 */
@NiagaraType
@NiagaraProperties({
  // The defaults, flags and facets declared here are repeated in the static Property definitions
  // near the end of the class, which are what the getters and setters actually read and write.
  @NiagaraProperty(name="lastDisconnectCause", type="String", defaultValue="", flags=11),
  @NiagaraProperty(name="locallyBoundAddress", type="String", defaultValue="", flags=264),
  @NiagaraProperty(name="locallyBoundPort", type="int", defaultValue="-1", facets={@Facet(name="BFacets.MIN", value="1080"), @Facet(name="BFacets.MAX", value="65535"), @Facet(name="BFacets.PRECISION", value="0")}),
  @NiagaraProperty(name="anyLocallyBoundPort", type="boolean", defaultValue="true"),
  @NiagaraProperty(name="remoteAddress", type="String", defaultValue="127.0.0.1", flags=264),
  @NiagaraProperty(name="remoteBoundPort", type="int", defaultValue="10000", flags=264, facets={@Facet(name="BFacets.MIN", value="1"), @Facet(name="BFacets.MAX", value="65535"), @Facet(name="BFacets.PRECISION", value="0")}),
  @NiagaraProperty(name="cncUser", type="String", defaultValue="", flags=8),
  @NiagaraProperty(name="cncPassword", type="BPassword", defaultValue="BPassword.DEFAULT", flags=8),
  @NiagaraProperty(name="securityState", type="BVCncSecurityState", defaultValue="BVCncSecurityState.make(0)", flags=267)
})
@NiagaraActions({
  // Both actions are fired through connect() and disconnect(), which invoke them on the component
  // and reach doConnect and doDisconnect.
  @NiagaraAction(name="connect", flags=280),
  @NiagaraAction(name="disconnect", flags=264)
})
public class BTcpVirtualCnc2 
  extends BVirtualCnc2
  implements CncPoller.CncPollListener
{
    ////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ////////////////////////////////////////////////////////////////
    
    @Override
    public void started()
        throws Exception
    {
      // The base start-up runs first, so the component is fully started before slot visibility is
      // changed or the poller is built.
      super.started();
      updateForSystemType(TrendUtil.getTrendSystem(this).getSystemType());
      
      // The poller exists only after started() has run; onNewFrameReceived,
      // connectionSequenceHasSucceeded and disconnectedWithCause all dereference cncPoller without
      // a null check.
      cncPoller = new CncPoller(getCommunicator(), getLog());
      cncPoller.setPollListener(this);
    }
    
    /**
     * Locate the device whose TCP/IP vCNC configuration matches this vCNC's LAN and device address.
     * 
     * @return The hosting device, or null if none could be found.
     */
    public BTrendDevice getVCncHostingDevice()
    {
      // The result is cached after the first successful lookup; deactivateConnection clears the
      // cache, and a failed lookup leaves it null so the query is retried on the next call.
      if (hostingDevice != null)
      {
        return hostingDevice;
      }
      
      BTrendSystem system = TrendUtil.getTrendSystem(this);
      // An address of -1 on either the LAN or the device means it is unset, and the lookup is
      // skipped, returning whatever is cached (null here).
      if ((system != null) && (getLanAddress() != -1) && (getDeviceAddress() != -1))
      {
        BTrendLan lan = system.getLan(getLanAddress());
        if (lan == null)
        {
          return null;
        }
        
        // Builds an ord from the LAN's slot path plus a BQL select of vCNC TCP/IP configuration
        // objects whose deviceAddress equals this vCNC's; for device address 5 the query ends in
        // "where deviceAddress = 5".
        String vcncHostLocateBql = lan.getSlotPath().toString()
            + "|bql:select from TrendN4:TrendVcncTcpIp where deviceAddress = " + getDeviceAddress();
        BOrd query = BOrd.make(vcncHostLocateBql);
        Cursor<BTrendVcncTcpIp> c = ((BITable) query.resolve(this).get()).cursor();
        try
        {
          // Only the first matching configuration is used; any further matches are ignored.
          if (c.next())
          {
            BTrendVcncTcpIp vcncHostObject = (BTrendVcncTcpIp) c.get();
            hostingDevice = TrendUtil.getTrendDevice(vcncHostObject);
          }
        }
        finally
        {
          c.close();
        }
      }
      
      return hostingDevice;
    }
    
    ////////////////////////////////////////////////////////////////
    // EVENTS - CNC POLL
    ////////////////////////////////////////////////////////////////
    
    /*
     * @see com.honeywell.trend.driver.comm.linklayer.backgroundtasks.CncPoller.CncPollListener#cncPollSuccceded()
     */
    @Override
    public void cncPollSuccceded()
    {
      // Permanent connections ignore poll success entirely; only an on-demand profile is checked
      // for idleness here.
      if ((getCommunicationsProfile() != null) && !getCommunicationsProfile().getPermanentConnection())
      {
        // For an on-demand vCNC connection, disconnect once no messages other than the CNC poll and its
        // response have been received for the minimum idle time.
        long lastFrameTicks = getLastNonCncPollFrameReceivedTicks();
        // Example: a last real frame at ticks 100000 and a minimum idle time of 300000 ms
        // disconnect on the first successful poll after ticks 400000; until then the else branch
        // only logs.
        if ((lastFrameTicks + getCommunicationsProfile().getMinimumIdleTimePreDisconnect().getMillis()) < Clock.ticks())
        {
          // Too long since any real message exchange, so lets shut down the connection.
          if (log.isLoggable(Level.INFO))
          {
            log.info("Disconnecting idle on-demand vCNC.");
          }
          
          // deactivateConnection clears the cached hosting device and performs a normal
          // disconnection, so an idle timeout is not reported as a failure.
          deactivateConnection();
        }
        else
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("On-demand vCNC is still in use, last msg received @ " + lastFrameTicks);
          }
        }
      }
    }
    
    // Invoked by the poller when too many poll responses are missed; this is treated as an
    // abnormal loss, unlike the idle disconnect above.
    @Override
    public void maxCncPollsFailed()
    {
      if (log.isLoggable(Level.FINE))
      {
        // The elapsed time is measured from the last frame of any kind; with no frame parser
        // getLastFrameReceivedTicks returns -1, so the figure is then the current ticks plus one.
        log.fine(String.format("The remote connection appears to be lost as we have missed too many poll responses from the vCNC. Elapsed connection time = %s.", BRelTime.make(Clock.ticks() - getLastFrameReceivedTicks())));
      }
      
      remoteConnectionLost("No response from remote CNC - maximum polls missed.");
    }
    
    /**
     * Restarts the CNC poll timer on every frame received while connected, and records the last frame that was
     * neither our poll response nor a poll from the CNC.
     */
    @Override
    public void onNewFrameReceived(MessageFrame msg)
    {
      // Frames that arrive before the connection reaches the connected state, such as handshake
      // traffic, neither restart the poll schedule nor count as real traffic.
      if (isConnected())
      {
        // Cancelling before scheduling restarts the poll schedule from this frame, so polling
        // continues only while the link is otherwise quiet.
        cncPoller.cancelCncPoll();
        cncPoller.scheduleCncPoll();
        
        // Poll traffic in both directions is excluded so that the on-demand idle check in
        // cncPollSuccceded sees only real message exchange.
        if (!isOurCncPollResponse(msg) && !isPollFromCnc(msg))
        {
          // We track the ticks and a summary of the last non-poll frame received, to ensure we aren't disconnect too quickly.
          lastNonPollFrameTicks = Clock.ticks();
          lastNonPollFrame = msg.toDebugString();
        }
      }
    }
    
    /**
     * Returns true if the message is a poll response and was an actual response to our poll request.
     * 
     * @param msg The message to test.
     * 
     * @return true if the message is a poll response and was an actual response to our poll request.
     */
    private boolean isOurCncPollResponse(MessageFrame msg)
    {
      // All four header fields must match: class code 12, T1 of 119, destination 10 and a source
      // equal to this vCNC's device address; any mismatch leaves the result false.
      boolean isPollResponse = false;
      if (msg.getClsCode() == 12)
      {
        if (msg.getT1() == 119)
        {
          if (msg.getDestAddr() == 10)
          {
            if (msg.getSourceAddr() == getDeviceAddress())
            {
              isPollResponse = true;
            }
          }
        }
      }
      
      return isPollResponse;
    }
    
    /**
     * Returns true if the message is a poll sent by the CNC.
     * 
     * @param msg The message to test.
     * 
     * @return true if the message is a poll sent by the CNC.
     */
    private static boolean isPollFromCnc(MessageFrame msg)
    {
      // Static because, unlike isOurCncPollResponse, the match uses only fixed values: class code
      // 5, T1 of 119, and source and destination both 0.
      boolean isPoll = false;
      if (msg.getClsCode() == 5)
      {
        if (msg.getT1() == 119)
        {
          if (msg.getDestAddr() == 0)
          {
            if (msg.getSourceAddr() == 0)
            {
              isPoll = true;
            }
          }
        }
      }
      
      return isPoll;
    }
    
    /**
     * Retrieve the absolute ticks when we last received a frame, or -1 if there is no frame parser.
     */
    @Override
    public long getLastFrameReceivedTicks()
    {
      // The parser is nulled by teardownReadBuffer and shutdownConnectionProcess, so this also
      // returns -1 after any disconnection until the next connection allocates one.
      return ((frameParser == null) ? -1 : frameParser.getTicksOfLastFrameRx());
    }
    
    /**
     * Retrieve the absolute ticks when we last received a frame that was not the CNC poll request. With devices on-demand, we shouldn't regard
     * the CNC poll in this calculation as the poll will continually be issued by the CNC, regardless of real message traffic between it and the device.
     */
    @Override
    public long getLastNonCncPollFrameReceivedTicks()
    {
      // Starts at construction time and is reset when a connection succeeds, so every new
      // on-demand connection gets a full idle period before it can be dropped.
      return lastNonPollFrameTicks;
    }
    
    /** Initialise with current time. */
    private volatile long lastNonPollFrameTicks = Clock.ticks();
    
    /** The last non-poll message received. */
    private volatile String lastNonPollFrame;
    
    ////////////////////////////////////////////////////////////////
    // FIELDS
    ////////////////////////////////////////////////////////////////
    
    /** The connection sequence currently in progress. */
    private VCncTcpConnectionSequence activeConnectionStartup;
    
    /** The CNC Poller. This is used to detect lost communications. */
    private CncPoller cncPoller;
    
    /** Socket read buffer. */
    private ByteBuffer rawReadBuffer;
    
    /** Asynchronous I/O Socket Channel */
    private AsynchronousSocketChannel asyncSocketChannel;
    
    /**
     * Start the TCP vCNC connection sequence when the given state has ordinal 300.
     * 
     * @param currentstate The current connection state.
     */
    public final void handleHandshakeSequence(BVCncConnectionStateEnum currentstate)
    {
      // Any other state is ignored, so a call with a different state starts nothing.
      if (currentstate.getOrdinal() == 300)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("Starting TCP vCNC connection sequence...");
        }
        
        // The sequence is kept in activeConnectionStartup until connectionSequenceHasSucceeded or
        // connectionSequenceHasFailed clears it.
        activeConnectionStartup = new VCncTcpConnectionSequence(this, TrendUtil.getTrendSystem(this).getSystemType());
        // run() is invoked directly, on the thread that delivered the connect completion.
        activeConnectionStartup.run();
      }
    }
    
    /**
     * Allocate (or reset) the read buffer and the frame parser.
     */
    private void setupReadBuffer()
    {
      // The buffer is allocated only when absent; because shutdown paths null it, a fresh 256-byte
      // direct buffer is the usual result after a disconnection, while an SSH switch reuses the
      // existing one.
      if (rawReadBuffer == null)
      {
        rawReadBuffer = ByteBuffer.allocateDirect(AIO_READ_BUFFER_SIZE);
      }
      else
      {
        // clear() resets position and limit so bytes left from the previous channel are
        // overwritten rather than parsed again.
        rawReadBuffer.clear();
      }
      
      if (frameParser == null)
      {
        // A new parser is wired to the message manager's continuation frame handler; the reset
        // path keeps the wiring of the existing parser.
        frameParser = new TrendFrameParser(getLog());
        frameParser.continuationFrameHandlerAllocated(vcncMsgMgr.cfm);
      }
      else
      {
        frameParser.resetParser();
      }
      
      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Created new I/O read buffer and frame parser.");
      }
    }
    
    /**
     * ASSUMES THAT I/O LOCK IS ALREADY ACQUIRED FROM shutdownConnection().
     */
    private void teardownReadBuffer()
    {
      // Nulling rather than clearing forces setupReadBuffer to allocate afresh; read completions
      // that race with this see null and land in ReadCompletionHandler's NullPointerException
      // handling.
      rawReadBuffer = null;
      frameParser = null;
      
      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Destroyed I/O buffer and frame parser.");
      }
    }
    
    /** Asynchronous read/write requires more than one thread, but we still need an explicit lock on our socket connection code. */
    private final Object socketConnectionLock = new Object();
    
    /**
     * A client that handles the vCNC SSH port forwarding connection if present.
     * 
     * DO NOT access this field outside socketConnectionLock.
     */
    private ISshClientSessionHolder sshClient;
    
    /**
     * Tune the socket options.
     * 
     * PRE CONDITION - Inherits socketConnectionLock.
     */
    private void initialiseAsyncSocketChannel(AsynchronousSocketChannel asc)
    {
      // KEEP_ALIVE
      try
      {
        // Each option is set in its own try block, so one unsupported or failing option is only
        // logged and never stops the others or the connection.
        asc.setOption(StandardSocketOptions.SO_KEEPALIVE, Boolean.TRUE);
      }
      catch (UnsupportedOperationException | IOException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "Failed to set SO_KEEPALIVE option on socket.", e);
        }
      }
      
      // LINGER
      try
      {
        // SO_LINGER is set only if the channel reports support for it; a negative linger value
        // disables lingering on close.
        if (asc.supportedOptions().contains(StandardSocketOptions.SO_LINGER))
        {
          asc.setOption(StandardSocketOptions.SO_LINGER, Integer.valueOf(-1));
        }
      }
      catch (UnsupportedOperationException | IOException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "Failed to set SO_LINGER option on socket", e);
        }
      }
      
      // NAGLE's ALGORITHM
      try
      {
        // Setting TCP_NODELAY to false leaves Nagle's algorithm enabled, so small writes may be
        // coalesced before sending.
        asc.setOption(StandardSocketOptions.TCP_NODELAY, Boolean.FALSE);
      }
      catch (UnsupportedOperationException | IOException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "Failed to set TCP_NODELAY option on socket.", e);
        }
      }
      
      // SEND & RECEIVE BUFFER SIZES
      try
      {
        // Requests a 65534-byte receive buffer and a 2048-byte send buffer; the operating system
        // may adjust either, and spy() shows the values actually in effect.
        asc.setOption(StandardSocketOptions.SO_RCVBUF, 65534);
        asc.setOption(StandardSocketOptions.SO_SNDBUF, 2048);
      }
      catch (IOException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "Failed to set SO_RCVBUF and SO_SNDBUF options on socket.", e);
        }
      }
      
      // REUSE ADDRESS AND PORT
      try
      {
        // Address reuse affects only a later bind, so it must be set before
        // bindLocalSocketRequiredSocketAddress runs.
        asc.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
      }
      catch (UnsupportedOperationException | IOException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "Failed to set SO_REUSEADDR option on socket.", e);
        }
      }
      
      if (log.isLoggable(Level.FINEST))
      {
        log.finest("TCP socket options configured.");
      }
    }
    
    /**
     * Bind the socket to the LocalSocketRequiredSocketAddress, if configured.
     * 
     * PRE CONDITION - Inherits socketConnectionLock.
     * 
     * @param asc The socket to bind the local address to.
     */
    private void bindLocalSocketRequiredSocketAddress(AsynchronousSocketChannel asc)
    {
      // The bind runs as a privileged action so it executes with this code's own permissions
      // rather than those of the calling stack.
      AccessController.doPrivileged(
        new PrivilegedAction<Void>()
        {
          @Override
          public Void run()
          {
            try
            {
              String localAddress = getLocallyBoundAddress();
              int localPort = getLocallyBoundPort();
              
              // A bind happens only when anyLocallyBoundPort is false; when true the channel stays
              // unbound and the connect lets the operating system pick the local address and port.
              if (localAddress.length() > 0)
              {
                // Locally bound address and port
                if (!getAnyLocallyBoundPort())
                {
                  asc.bind(new InetSocketAddress(localAddress, localPort));
                }
              }
              else
              {
                // Just locally bound port
                if (!getAnyLocallyBoundPort())
                {
                  // With no address configured, the channel binds the given port on the wildcard
                  // address, for example any local interface on port 2000.
                  asc.bind(new InetSocketAddress(localPort));
                }
              }
            }
            catch (IOException e)
            {
              StringBuffer localAddress = new StringBuffer(20);
              if (getLocallyBoundAddress().length() > 0)
              {
                localAddress.append(getLocallyBoundAddress()).
                             append(":");
              }
              if (getLocallyBoundPort() > 1024)
              {
                localAddress.append(getLocallyBoundPort());
              }
              
              // A bind failure is only logged; the connect still goes ahead, and the channel is
              // then bound automatically by the operating system.
              if (log.isLoggable(Level.FINEST))
              {
                log.log(Level.FINEST, "An unexpected error occurred binding the TCP socket to a local address.", e);
              }
            }
            
            return null;
          }            
        }
      );
    }
    
    /**
     * Handler for the connect action.
     */
    public final void doConnect()
    {
      // The action always asks for the sequence to run off the calling thread.
      runConnectionSequence(false);
    }
    
    @Override
    public final void runConnectionSequence(boolean runInCallingThread)
    {
      // A false result means no connect attempt was started, so failure is reported at once; a
      // true result leaves the outcome to ConnectionCompletionHandler.
      if (!activateConnection())
      {
        setConnectionState(BVCncConnectionStateEnum.disconnected);
        connectionFailure(DisconnectionReason.GENERAL_CONNECTION_FAILURE);
      }
    }
    
    /**
     * Return the address we are attempting to connect to.
     * 
     * @return The address we are attempting to connect to.
     */
    private SocketAddress getTargetAddress()
    {
      // The properties are read outside the privileged block, which then only builds the address;
      // InetSocketAddress tries to resolve the host name, and an unresolvable name yields an
      // unresolved address.
      final String remoteAddress = getRemoteAddress();
      final int remotePort = getRemoteBoundPort();
      
      SocketAddress socketAddr = AccessController.doPrivileged(
        new PrivilegedAction<InetSocketAddress>()
        {
          @Override
          public InetSocketAddress run()
          {
            return new InetSocketAddress(remoteAddress, remotePort);
          }
        }
      );
      
      return socketAddr;
    }

    /**
     * Handler for the disconnect action.
     */
    public final void doDisconnect()
    {
      // Same path as an on-demand idle timeout: a normal disconnection that also clears the cached
      // hosting device.
      deactivateConnection();
    }
    
    // One shared handler serves every instance; all per-attempt state travels in the
    // ConnectionRequestContext passed to it.
    private static final ConnectionCompletionHandler connectHandler = new ConnectionCompletionHandler();
    
    @Override
    public final boolean shutdownConnectionProcess(final boolean stopping)
    {   
      // Repeated calls are harmless: once disconnected nothing is done, and the result is true
      // either way.
      if (!getConnectionState().equals(BVCncConnectionStateEnum.disconnected))
      {
        // The state is set to disconnected before standardDisconnection runs, so read completions
        // triggered by closing the channel are not reported as a remote loss.
        setConnectionState(BVCncConnectionStateEnum.disconnected);
        standardDisconnection(stopping);
        // Setting these to null is just making sure that the old buffers and parser are fully discarded before reconnect.
        rawReadBuffer = null;
        frameParser = null;     
      }
      
      return true;
    }
    
    ////////////////////////////////////////////////////////////////
    // STATUS
    ////////////////////////////////////////////////////////////////
    
    @Override
    public void spy(SpyWriter out)
              throws Exception
    {
      super.spy(out);
      // A stopped component shows only the base information.
      if (!isRunning())
      {
        return;
      }
      
      try
      {
        // Read once into a local, so a concurrent shutdown that nulls the field cannot change the
        // channel halfway through the report.
        AsynchronousSocketChannel soc = asyncSocketChannel;
        
        out.startProps("Socket Information");
        if (soc != null)
        {
          String address = soc.getLocalAddress().toString();
          if (address.startsWith("/") && (address.length() > 1))
          {
            address = address.substring(1);
          }
          out.prop("Local address", address);
          
          address = soc.getRemoteAddress().toString();
          if (address.startsWith("/") && (address.length() > 1))
          {
            address = address.substring(1);
          }
          out.prop("Remote address", address);
          
          // Each option is read in its own try block, so one unreadable option is left out without
          // hiding the rest.
          try { out.prop("Re-use addr", (!soc.getOption(StandardSocketOptions.SO_REUSEADDR).booleanValue()) ? "Disabled" : "Enabled"); } 
          catch (Exception ignore) { } 
          
          try { out.prop("Linger", (soc.getOption(StandardSocketOptions.SO_LINGER).intValue() < 0) ? "Disabled" : BRelTime.make(soc.getOption(StandardSocketOptions.SO_LINGER).intValue())); }
          catch (Exception ignore) { }
          
          try { out.prop("Recv buffer", TrendUtil.getUserFriendDataTransfer(soc.getOption(StandardSocketOptions.SO_RCVBUF).intValue())); }
          catch (Exception ignore) { }
          
          try { out.prop("Send buffer", TrendUtil.getUserFriendDataTransfer(soc.getOption(StandardSocketOptions.SO_SNDBUF).intValue())); }
          catch (Exception ignore) { }
          
          try { out.prop("Keep alive", soc.getOption(StandardSocketOptions.SO_KEEPALIVE).booleanValue() ? "Enabled" : "Disabled"); }
          catch (Exception ignore) { }
          
          try { out.prop("I/O buffer size", (rawReadBuffer == null) ? "N/A" : TrendUtil.getUserFriendDataTransfer(rawReadBuffer.capacity())); }
          catch (Exception ignore) { }
        }
        else
        {
          out.prop("Socket", "None");
        }
        out.endProps();

        // Copied into a local for the same reason as the channel above, since this read is made
        // without socketConnectionLock.
        ISshClientSessionHolder ssh = sshClient;
        out.startProps("Security");
        
        if (ssh != null)
        {
          out.prop("Encrypted", true);
          ssh.writeSpyProperties(out);
        }
        else
        {
          out.prop("Encrypted", false);
        }
        
        try
        {
          // Shown only for on-demand profiles; if the profile is missing the resulting exception
          // is swallowed and the section is omitted.
          if (!getCommunicationsProfile().getPermanentConnection())
          {
            out.startProps("On-Demand vCNC");
            out.prop("Minimum idle time", getCommunicationsProfile().getMinimumIdleTimePreDisconnect().toString(null));
            out.prop("Last non-poll msg", (lastNonPollFrame != null) ? lastNonPollFrame : "-");
            out.prop("Last non-poll msg received @ ", String.valueOf(lastNonPollFrameTicks));
            out.prop("Current ticks ", String.valueOf(Clock.ticks()));
            // Shows how close an on-demand connection is to the minimum idle time checked in
            // cncPollSuccceded.
            out.prop("Time since last non-poll msg ", BRelTime.make(Clock.ticks() - lastNonPollFrameTicks));
            out.endProps();
          }
        }
        catch (Exception ignore) { }
        
        out.startProps("Failure Summary");
        // The counter is maintained by the base class.
        out.prop("Sequential connection failures", String.valueOf(sequentialConnectionFailures));
        out.endProps();
        
        if (frameParser != null)
        {
          frameParser.spy(out);
        }
      }
      catch (Exception e)
      {
        
      }
    }
    
    // Ready means the handshake completed and the state reached connected, not merely that the
    // socket is open.
    @Override
    public boolean isReady()
    {
      // The vCNC connection is now ready when we've successfully completed the handshake.
      return isConnected();
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean isTransportReady()
    {
      try
      {
        // getRemoteAddress is non-null only once the channel has connected; this check ignores the
        // connection state, unlike isConnected.
        return ((asyncSocketChannel != null) && asyncSocketChannel.isOpen() && (asyncSocketChannel.getRemoteAddress() != null));
      }
      catch (IOException e)
      {
        return false;
      }
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public final boolean isSetup()
    {
      // A blank or whitespace-only remote address, or a port of -1, means the vCNC is not set up.
      return (getRemoteAddress().trim().length() >= 1) && (getRemoteBoundPort() != -1);
    }
    
    ////////////////////////////////////////////////////////////////
    // DEVICE SET UP
    ////////////////////////////////////////////////////////////////
    
    /**
     * Show the CNC credential slots only for systems that are not IQ5.
     * 
     * @param systemType The system type to configure for.
     */
    public void updateForSystemType(BTrendSystemType systemType)
    {
      // IQ5 systems hide the CNC user and password slots; every other system type shows them.
      boolean isIq5 = BTrendSystemType.iq5.equals(systemType);
  
      SlotUtil.setSlotVisibility(this, BTcpVirtualCnc2.cncUser, !isIq5);
      SlotUtil.setSlotVisibility(this, BTcpVirtualCnc2.cncPassword, !isIq5);
    }
    
    /**
     * Called when the vCNC connection sequence has completed successfully. Marks the vCNC as connected and,
     * unless this is a transient connection check, dispatches pending messages, informs the load balancer
     * and starts polling the CNC.
     */
    @Override
    protected void connectionSequenceHasSucceeded()
    {
      // The manager is told the attempt is over before any other step, whatever happens next.
      BVirtualCncConnectionManager2 cncConnectionMgr = getVCncManager();
      cncConnectionMgr.onConnectionAttemptComplete(this);
      
      activeConnectionStartup = null;
      // Restarting the idle clock here gives an on-demand connection the full minimum idle time
      // from the moment it comes up.
      lastNonPollFrameTicks = Clock.ticks();
      connectionSuccess();
      setConnectionState(BVCncConnectionStateEnum.connected);
      // A transient connection check only proves the link can be made, so it dispatches no
      // messages, is not offered to the load balancer and is never polled.
      if (!isTransientConnectionCheckCnc())
      {
        if (vcncMsgMgr.canOfferTask())
        {
          vcncMsgMgr.tryDispatchNextMessage();
        }
        
        cncConnectionMgr.getLoadBalancer().connectionReady(this);
        // Polling starts only now; onNewFrameReceived restarts the schedule on each later frame.
        cncPoller.scheduleCncPoll();
      }
    }
    
    /**
     * Called when the vCNC connection sequence has failed.
     * 
     * @param finalState The connection state when we failed.
     * @param reason The reason for the failure.
     * @param description A description of the connection failure.
     */
    @Override
    protected void connectionSequenceHasFailed(BVCncConnectionStateEnum finalState, DisconnectionReason reason, String description)
    {
      // Mirrors the success path: the manager is notified and the sequence cleared first, then the
      // socket is shut down and the cause recorded before the failure is reported.
      BVirtualCncConnectionManager2 cncConnectionMgr = getVCncManager();
      cncConnectionMgr.onConnectionAttemptComplete(this);
      
      activeConnectionStartup = null;
      setConnectionState(BVCncConnectionStateEnum.disconnected);
      disconnectedWithCause(reason, description);
      connectionFailure(reason);
    }
    
    //////////////////////////////////////////////////////////////
    // LINK LAYER - ACTIVATION
    //////////////////////////////////////////////////////////////
    
    /**
     * Open the socket channel and start an asynchronous connection attempt to the remote address on the
     * connection thread pool.
     * 
     * @return true if the connection attempt was started, false otherwise.
     */
    @Override
    public boolean activateConnectionProcess()
    {
      // The whole activation runs under socketConnectionLock, so concurrent connect requests
      // cannot both open or replace the channel.
      synchronized (socketConnectionLock)
      {
        // Connections are refused outright when no station is running.
        if (Sys.getStation() == null)
        {
          throw new RuntimeException("Cannot start outside of a running station");
        }
        
        // If a socket still exists, only continue when the vCNC is disconnected, shutting the old socket down first.
        if (shutdownPossible())
        {
          // A channel with any state other than disconnected means a connection is in progress or
          // established, so this request is declined.
          if (!getConnectionState().equals(BVCncConnectionStateEnum.disconnected))
          {
            if (log.isLoggable(Level.FINE))
            {
              log.fine(String.format("Not starting TCP connection as one is already in progress. Current connection state = %s", getConnectionState()));
            }

            return false;
          }
          else
          {
            // A leftover channel on a disconnected vCNC is shut down first, which also nulls it so
            // a fresh one is opened below.
            shutdownConnection();
          }
        }
        
        // Set before the open, so a failure to open leaves the state at openingConnection until
        // runConnectionSequence resets it to disconnected.
        setConnectionState(BVCncConnectionStateEnum.openingConnection);
        
        try
        {
          // An existing channel is reused only when no shutdown was needed above.
          if (asyncSocketChannel == null)
          {
            asyncSocketChannel = AsynchronousSocketChannel.open();
          }
        }
        catch (IOException e)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.log(Level.FINEST, "An unexpected error occurred opening the TCP socket. Cannot connect.", e);
          }

          // Give up now if we can't open a socket
          return false;
        }
        
        if ((asyncSocketChannel != null) && asyncSocketChannel.isOpen())
        {
          SocketAddress targetAddress = getTargetAddress();
          
          try
          {
            // A non-null remote address means the channel is already connected: a different target
            // is an error, while the same target simply declines the request.
            if (asyncSocketChannel.getRemoteAddress() != null)
            {
              if (!asyncSocketChannel.getRemoteAddress().equals(targetAddress))
              {
                if (log.isLoggable(Level.FINEST))
                {
                  log.log(Level.FINEST, String.format("Ignoring connection request to %s as we are still connected to %s.", targetAddress, asyncSocketChannel.getRemoteAddress()));
                }
                
                throw new RuntimeException("Unexpected request to connect to alternative address " + targetAddress + ", when already connected to " + asyncSocketChannel.getRemoteAddress() + " disconnect first!");
              }
              else
              {
                if (log.isLoggable(Level.FINEST))
                {
                  log.log(Level.FINEST, String.format("Ignoring connection request to %s as we are already connected to this host.", targetAddress));
                }
              }
              
              return false;
            }
          }
          catch (IOException e)
          {
            if (log.isLoggable(Level.FINEST))
            {
              log.log(Level.FINEST, "An unexpected error occurred when checking the currrent connection state of the vCNC.", e);
            }            
          }
        }
        
        // A pending request not yet cleared by the completion handler blocks a second attempt,
        // even after a fresh channel was opened.
        if (activeConnectionRequest != null)
        {
          // We're still trying to contact the CNC, ignore this request to start.
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("Ignoring connection request as a connection attempt is already in progress.");
          }
          
          return false;
        }
        
        // Partially initialise the socket
        initialiseAsyncSocketChannel(asyncSocketChannel);
        
        // Before ever connecting to anything, bind the socket.
        bindLocalSocketRequiredSocketAddress(asyncSocketChannel);
        
        BTrendNetwork network = TrendUtil.getTrendNetwork(this);
        if (network == null)
        {
          throw new RuntimeException("Cannot start link when not under a network");
        }
        
        // Each attempt gets a context with a new ID, which the completion handlers compare against
        // activeConnectionRequest to discard stale results.
        activeConnectionRequest = new ConnectionRequestContext(this);
        
        try
        {
          // Connect with a 60 second timeout and report the outcome to the connection completion handler.
          Runnable taskToRun = () ->
          {
            AccessController.doPrivileged
            (
              new PrivilegedAction<Void>()
              {
                @Override
                public Void run()
                {
                  if (log.isLoggable(Level.INFO))
                  {
                    log.info("Starting connection...");
                  }
                  
                  Future connectFuture = null;
                  try
                  {
                    // The address is built afresh from the properties rather than reusing the one
                    // checked above.
                    connectFuture = asyncSocketChannel.connect(new InetSocketAddress(getRemoteAddress(), getRemoteBoundPort()));
                    connectFuture.get(60, TimeUnit.SECONDS);
                    connectHandler.completed(null, activeConnectionRequest);
                  }
                  catch (TimeoutException te)
                  {
                    // connectFuture is always set here, since only get() can raise
                    // TimeoutException; an attempt still pending is cancelled before failure is
                    // reported.
                    if (!connectFuture.isDone())
                    {
                      connectFuture.cancel(true);
                    }
                    connectHandler.failed(new TimeoutException("connection timeout of 60 " + TimeUnit.SECONDS.toString() + " was reached"), activeConnectionRequest);
                  }
                  catch (Exception e)
                  {
                    connectHandler.failed(e, activeConnectionRequest);
                  }
                  
                  return null;
                }
              }
            );
          };
            
          // A true result means only that the attempt was queued; success or failure arrives later
          // through connectHandler.
          BVirtualCncConnectionManager2.connectionThdPool.execute(taskToRun);
          return true;
        }
        catch (RejectedExecutionException e)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.log(Level.FINEST, "The thread pool is too busy to start the connection sequence.", e);
          }
          
          activeConnectionRequest = null;
          return false;
        }
      }
    }
    
    /** The connection request currently in progress, if any. */
    private volatile ConnectionRequestContext activeConnectionRequest = null;
    
    @Override
    public void deactivateConnection()
    {
      // Clearing the cache makes the next getVCncHostingDevice call look the device up again.
      hostingDevice = null;
      standardDisconnection(false);
    }
    
    @Override
    public boolean isSystemShutdown()
    {
      // Not relevant for TCP connections.
      return false;
    }
    
    @Override  
    public StringBuffer toDebugJSON(StringBuffer strBldr)
    {
      // The debug output is just the transaction matcher's state; this instance adds nothing of
      // its own.
      txMatcher.toDebugJSON(strBldr);
    
      return strBldr;
    }
    
    ////////////////////////////////////////////////////////////////
    // ACCESSORS
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean isConnected()
    {
      // Connected needs all three: mounted, a state ordinal of exactly 1000 and a live channel
      // reference.
      return isMounted() && (getConnectionState().getOrdinal() == 1000) && (asyncSocketChannel != null);
    }
    
    @Override 
    public boolean isConnecting()
    {
      // Any ordinal strictly between 0 and 1000 counts as connecting; for example, ordinal 300,
      // which starts the handshake, does.
      return isMounted() && (getConnectionState().getOrdinal() > 0) && (getConnectionState().getOrdinal() < 1000);
    }
    
    public IVirtualCncConnectionManager getVCncConnMgr()
    {
      // Exposes the same manager as getVCncManager through the interface type.
      return getVCncManager();
    }
    
    ////////////////////////////////////////////////////////////////
    // SEND & RECEIVE
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean shutdownPossible()
    {
      // Only the presence of a channel is checked; an open, closed or unconnected channel all
      // count.
      synchronized (socketConnectionLock)
      {
        return asyncSocketChannel != null;
      }
    }
    
    // Replaces the plain socket with one connected through the SSH client's port forwarding, all
    // under socketConnectionLock; exceptions from the forwarding connect propagate to the caller.
    boolean switchToPortForwardingSshConnection(ISshClientSessionHolder sshClient)
        throws Exception
    {
      synchronized (socketConnectionLock)
      {
        // Controlled clean up of original (non-SSH) connection
        try
        { 
          // The field is checked here, not the parameter of the same name, so any earlier SSH
          // client is closed before its replacement is stored.
          if (this.sshClient != null)
          {
            this.sshClient.close();
            this.sshClient = null;
          }
        }
        catch (Exception ignore)
        {
        }

        // Closing the old channel completes its pending read; ReadCompletionHandler ignores that
        // end-of-stream while the state is securingConnection.
        try
        {
          asyncSocketChannel.shutdownInput();
        }
        catch (Exception ignore)
        {
          
        }
        
        try
        {
          asyncSocketChannel.shutdownOutput();
        }
        catch (Exception ignore)
        {
          
        }
        
        // Only attempt to close the asynch socket when already open
        try
        { 
          if (asyncSocketChannel.isOpen())
          {
            asyncSocketChannel.close();
          }
        }
        catch (Exception ignore)
        {
        }
        
        // Now initialise and open the forwarding SSH channel
        asyncSocketChannel = AsynchronousSocketChannel.open();
        initialiseAsyncSocketChannel(asyncSocketChannel);
        
        // The lock stays held while blocking on the forwarding connect, so connect, shutdown and
        // shutdownPossible calls wait until it finishes.
        Future<Void> future = sshClient.connectPortForwardingSocketChannel(asyncSocketChannel, this);
        // Automatically throws whatever exception occurs during connection
        future.get();
        
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("SSH client now connected to port forwarding socket channel.");
        }
        
        // A channel that closed during the forwarding connect returns false and the new client is
        // not stored.
        if (asyncSocketChannel.isOpen())
        {
          // The buffer and parser are reset before the read is armed, because the read handler
          // passes each chunk to frameParser.
          setupReadBuffer();
          asyncSocketChannel.read(rawReadBuffer, new ReadRequestContext(this), readRequestContext);
          this.sshClient = sshClient;
        }
        else
        {
          return false;
        }
        
      }
      
      return true;
    }
    
    /**
     * Add a server port slot for the internal SSH forwarding port, replacing any existing one.
     * 
     * @param port The SSH forwarding port.
     */
    public void addSshForwardingPort(int port)
    {
      // Any existing slot is removed first so the add below does not meet a slot with the same
      // name.
      tryRemoveSSHForwardingPort();
      
      if (log.isLoggable(Level.FINEST))
      {
        log.finest(String.format("Adding Niagara BServerPort for internal SSH forwarding port %d.", port));
      }
      
      // Describes the forwarding port as a TCP server port on any adapter, with a rule hint
      // override applied.
      BForwardedSSHPort serverPort = new BForwardedSSHPort();
      serverPort.setPublicServerPort(port);
      serverPort.setIpProtocol(BIpProtocolEnum.tcp);
      serverPort.setAdapter("any");
      serverPort.setRuleHintOverride("TrendN4.portForwarding");
      
      // The slot name is fixed, so at most one forwarding port exists per vCNC; shutdownConnection
      // removes it again.
      add(SSH_SERVER_PORT_SLOT, serverPort, 7, Context.NULL);
    }
    
    private void tryRemoveSSHForwardingPort()
    {
      try
      {
        // Absence is checked first, and any failure during removal is only logged.
        if (this.get(SSH_SERVER_PORT_SLOT) != null)
        {
          remove(SSH_SERVER_PORT_SLOT);
        }
      }
      catch (Exception e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "An unexpected error occurred when removing the SSH forwarding server port.", e);
        }
      }
    }

    /**
     * @param cause The cause of the connection loss.
     */
    public void remoteConnectionLost(String cause)
    {
      // Reports an unexpected loss: the socket is shut down unless a shutdown is already running,
      // and the manager and listeners are always told.
      if (log.isLoggable(Level.FINEST))
      {
        log.log(Level.FINEST, "The remote end of the socket connection has closed.");
      }
      
      // While shutdownConnection is running, a second disconnection would only repeat the
      // teardown, so just the notifications below are sent.
      if (!this.shutdownInProgressLock)
      {
        disconnectedWithCause(BVirtualCnc2.DisconnectionReason.GENERAL_CONNECTION_FAILURE, cause);
      }
      
      // Told of the failure even when the teardown was skipped above.
      getVCncManager().vcncConnectionFailed(this, true);
      notifyListenersOfNewState(VcncStateListener.ConnectionState.DISCONNECTION_COMMS_FAILURE);
    }
    
    // Every disconnection path ends here: polling stops, the socket is shut down and the cause
    // recorded, and abnormal reasons also mark the vCNC down.
    protected void disconnectedWithCause(DisconnectionReason reason, String cause)
    {
      if (log.isLoggable(Level.INFO))
      {
        log.info("Connection closed. " + cause);
      }
      
      // Polling is cancelled before teardown so no poll is issued on a channel being closed.
      cncPoller.cancelCncPoll();
      
      synchronized (socketConnectionLock)
      {
        // shutdownConnection takes the same lock again, which Java's reentrant monitors allow;
        // false only means there was no channel left to close.
        boolean result = shutdownConnection();
        if (!result)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("shutdownConnection() returned false after vCNC disconnection.");
          }
        }
        
        // Recorded under the lock so the cause matches the shutdown just performed.
        setLastDisconnectCause(cause);
      }
      
      // Abnormal disconnections are reported to the load balancer and put the vCNC into the down status.
      if (reason != DisconnectionReason.NORMAL_DISCONNECTION)
      {
        BVirtualCncConnectionManager2 mgr = getVCncManager();
        if (mgr != null)
        {
          mgr.getLoadBalancer().connectionFailed(this);
        }

        toDownStatus(cause);
      }
    }
    
    // Uses the lexicon's standard-disconnect text as the cause, then tells the load balancer the
    // connection closed, passing on whether the component is stopping.
    protected void standardDisconnection(boolean stopping)
    {
      disconnectedWithCause(BVirtualCnc2.DisconnectionReason.NORMAL_DISCONNECTION, LEX.get("vcnc.standardDisconnect"));
      getVCncManager().getLoadBalancer().connectionClosed(this, stopping);
      notifyListenersOfNewState(VcncStateListener.ConnectionState.DISCONNECTION_NORMAL);
    }
    
    /**
     * Shutdown the currently held TCP connection and SSH client, and reset the connection state.
     * 
     * @return false if there was no connection to shut down, true otherwise.
     */
    protected boolean shutdownConnection()
    {
      // All channel and SSH state is released under socketConnectionLock; the state changes at the
      // end happen after the lock is released.
      synchronized (socketConnectionLock)
      {
        // Shutdown any currently held connection
        if (asyncSocketChannel == null)
        {
          // With no channel nothing is changed, not even the connection state.
          return false;
        }
        
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("Starting to shut down the TCP connection. Closing the socket channel.");
        }
  
        // While this flag is set, read and write completions caused by the close below are not
        // reported as a remote loss.
        shutdownInProgressLock = true;
        try
        {
          // Each close step has its own try block, so a failure in one never skips the remaining
          // steps.
          asyncSocketChannel.shutdownInput();
        }
        catch (Exception ignore)
        {
          
        }
        
        try
        {
          asyncSocketChannel.shutdownOutput();
        }
        catch (Exception ignore)
        {
          
        }
        
        try
        {
          if (asyncSocketChannel.isOpen())
          {
            asyncSocketChannel.close();
          }
        }
        catch (Exception ignore)
        {
          
        }
        
        try
        {
          if (sshClient != null)
          {
            if (log.isLoggable(Level.FINEST))
            {
              log.finest("Closing the secure vCNC SSH client.");
            }
            
            sshClient.close();
          }
        } 
        catch (Exception e)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.log(Level.FINEST, "An unexpected error occurred when closing the SSH client.", e);
          }
        }
        
        // The forwarding port slot is removed even when no SSH client was present.
        tryRemoveSSHForwardingPort();
        
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("The vCNC is now disconnected.");
        }
        
        // Frame parser used for reading
        teardownReadBuffer();
        
        // The channel and client references are nulled only after every close step, so code
        // holding the lock never sees a half-closed channel as absent.
        disconnectTime = Clock.ticks();
        asyncSocketChannel = null;
        sshClient = null;
        shutdownInProgressLock = false;
      }
      
      // Connection mode and transfer mode are reset together, so the next connection starts in
      // unsecured 7-bit mode.
      setConnectionState(BVCncConnectionStateEnum.disconnected);
      setConnectionMode(BConnectedMode.NoSecurity7Bit);
      // Reset to the default 7-bit transfer mode.
      operationTransferMode = IVCncInterface.CommMode.SevenBit;
      
      return true;
    }
    
    private volatile boolean shutdownInProgressLock = false;
    
    @Override
    public final boolean writeRawBytes(byte[] bytes)
    {
      // Only transport readiness is needed, so bytes can be sent during the handshake before
      // isConnected is true.
      if (!isTransportReady())
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine(String.format("Ignoring request to send %d bytes as the connection is not yet ready.", bytes.length));
        }
        
        // Should not write to the transport unless it has been ready.
        return false;
      }
      
      int bytesWritten = 0;
      // wrap() shares the caller's array, so the bytes must not change while this call is in
      // progress.
      ByteBuffer writeBuffer = ByteBuffer.wrap(bytes);
      
      try
      {
        // Only one write to a channel at a time is allowed.
        synchronized (dataOutputLock)
        {        
          // A write may send only part of the buffer; for 300 bytes, a first write of 256 leaves
          // 44 for the next pass.
          while (writeBuffer.hasRemaining())
          {
            // A Future<Integer> is returned, which is used to check whether the write succeeded or not.
            // The number of bytes actually written is provided by the get() method.
            final int count = asyncSocketChannel.write(writeBuffer).get().intValue();
            
            if (count >= 0)
            {
              bytesWritten += count;
            }
            else
            {
              if (log.isLoggable(Level.WARNING))
              {
                log.warning(String.format("Write to socket channel returned a negative result - %d.", count));
              }
            }
          }
        }
        
        if (log.isLoggable(Level.FINEST))
        {
          log.finest(String.format("Successfully wrote %d bytes of data to remote vCNC.", bytesWritten));
        }
      }
      catch (NotYetConnectedException e)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.FINE, "An unexpected error occurred trying to write to an I/O channel that is not yet ready.", e);
        }
        
        return false;
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "ExecutionException writing bytes to vCNC " + getName(), e);
        }
        
        return false;
      }
      catch (NullPointerException npe)
      {
        if (asyncSocketChannel == null)
        {
          // The socket can be set to null during shutdown while another thread is still writing.
          return false;
        }
        else
        {
          // We don't know what happened. Throw it on.
          throw npe;
        }
      }
      
      return true;
    }
    
    ////////////////////////////////////////////////////////////////
    // Connection Management
    ////////////////////////////////////////////////////////////////
    
    @Override
    public BVirtualCncConnectionManager2 getConnectionMgr()
    {
      // Assumes the parent of a mounted vCNC is its connection manager; an unmounted one has none.
      return isMounted() ? (BVirtualCncConnectionManager2) getParent() : null;
    }
    
    ////////////////////////////////////////////////////////////////
    // Write Operations
    ////////////////////////////////////////////////////////////////
    
    private final Object dataOutputLock = new Object();
    
    @Override
    public String getUID()
    {
      // The slot path identifies a mounted vCNC; an unmounted one falls back to its identity hash
      // code, which is not unique across instances.
      if (isMounted())
      {
        return getSlotPath().toString();
      }
      
      return String.valueOf(hashCode());
    }
    
    ////////////////////////////////////////////////////////////////
    // Internal instance of a connection process
    ////////////////////////////////////////////////////////////////
    
    /**
     * Identifies a connection request, so that completions belonging to an earlier request can be recognised.
     */
    private static class ConnectionRequestContext
    {
      /**
       * Every context, including the read and write subclasses, takes an ID from the one shared
       * counter.
       */
      public ConnectionRequestContext(BTcpVirtualCnc2 vcncInstance)
      {
        uniqueId = getNextId();
        this.vcncInstance = vcncInstance;
      }
      
      /** The next unique ID to hand out to a request; wraps round after Integer.MAX_VALUE. */
      private static volatile int nextId = Integer.MIN_VALUE + 1;
      /**
       * Returns the current value and then advances it, wrapping from Integer.MAX_VALUE to
       * Integer.MIN_VALUE; for example, after MAX_VALUE is handed out the next ID is MIN_VALUE,
       * and since IDs are only compared for equality they stay distinct for 2^32 requests.
       */
      static int getNextId()
      {
        int newUniqueId = nextId;
        if (nextId != Integer.MAX_VALUE)
        {
          nextId++;
        }
        else
        {
          nextId = Integer.MIN_VALUE;
        }
        
        return newUniqueId;
      }
      
      /**
       * Returns the unique ID to associate with a connection request.
       * 
       * @return The unique ID to associate with a connection request.
       */
      public int getUniqueId()
      {
        return uniqueId;
      }
      
      public BTcpVirtualCnc2 getTargetVCnc()
      {
        return vcncInstance;
      }
      
      /**
       * The MIN_VALUE default is always replaced by the constructor.
       */
      private int uniqueId = Integer.MIN_VALUE;
      private BTcpVirtualCnc2 vcncInstance = null;
    }
    
    /**
     * Completion handler that receives notification of the success or failure of an asynchronous socket connection request.
     */
    static class ConnectionCompletionHandler implements CompletionHandler<Void, ConnectionRequestContext>
    {
      /**
       * Runs on the pool thread that made the connect call, and acts only when the context is
       * still the active request.
       */
      @Override
      public void completed(Void v, ConnectionRequestContext requestCx)
      {
        BTcpVirtualCnc2 originalVCnc = requestCx.getTargetVCnc();
        boolean isActiveConnectionReq = false;
        
        try
        {
          if (originalVCnc.activeConnectionRequest.getUniqueId() == requestCx.getUniqueId())
          {
            isActiveConnectionReq = true;
            // A null channel means a shutdown overtook the connect, so nothing is started and only
            // the request is cleared below.
            if (originalVCnc.asyncSocketChannel != null)
            {
              originalVCnc.connectedTime = Clock.ticks();
              
              if (originalVCnc.log.isLoggable(Level.FINEST))
              {
                originalVCnc.log.finest(String.format("The TCP socket is now connected, local address = %s, remote address = %s.", originalVCnc.asyncSocketChannel.getLocalAddress(), originalVCnc.asyncSocketChannel.getRemoteAddress()));
              }
              
              // The buffer and parser must exist before the first read is armed, and the read
              // before the handshake starts, so no reply from the CNC is missed.
              originalVCnc.setupReadBuffer();
              originalVCnc.asyncSocketChannel.read(originalVCnc.rawReadBuffer, new ReadRequestContext(originalVCnc), readRequestContext);
              // Starts the handshake on this same thread.
              originalVCnc.handleHandshakeSequence(BVCncConnectionStateEnum.readingCncDetails);
            }
          }
          else
          {
            if (originalVCnc.log.isLoggable(Level.FINEST))
            {
              originalVCnc.log.finest(String.format("TCP connection succeeded, but was for a previous connection request (prev id %s, current id %s).", originalVCnc.activeConnectionRequest.getUniqueId(), requestCx.getUniqueId()));
            }
          }
        }
        catch (Exception e)
        {
          if (originalVCnc.log.isLoggable(Level.FINEST))
          {
            originalVCnc.log.log(Level.FINEST, "An unexpected error occurred connecting to the TCP socket.", e);
          }
          
          if (isActiveConnectionReq)
          {
            failed(e, requestCx);
          }
        }
        finally
        {
          // Only the active request is cleared, so a stale completion never clears a newer
          // attempt; clearing it lets the next activateConnectionProcess proceed.
          synchronized (originalVCnc.socketConnectionLock)
          {
            if (isActiveConnectionReq)
            {
              originalVCnc.activeConnectionRequest = null;
            }
          }
        }
      }

      @Override
      public void failed(Throwable e, ConnectionRequestContext requestCx)
      {
        // A plain failure from the connect task is treated as a general connection failure.
        failed(e, requestCx, BVirtualCnc2.DisconnectionReason.GENERAL_CONNECTION_FAILURE);
      }

      /**
       * Indicate a more detailed failure status.
       * @param e The error that caused the failure.
       * @param requestCx The request context to indicate the failure of.
       * @param reason More detail on the reason why the connection failed.
       */
      public void failed(Throwable e, ConnectionRequestContext requestCx, BVirtualCnc2.DisconnectionReason reason)
      {
        BTcpVirtualCnc2 originalVCnc = requestCx.getTargetVCnc();
        
        // Only handle the failure when it belongs to the active connection request.
        if ((originalVCnc.activeConnectionRequest == null) || (originalVCnc.activeConnectionRequest.getUniqueId() != requestCx.getUniqueId()))
        {
          if (originalVCnc.log.isLoggable(Level.FINEST))
          {
            ConnectionRequestContext activeRequest = originalVCnc.activeConnectionRequest;
            originalVCnc.log.finest(String.format("TCP connection failed, but was for a previous connection request (prev id %s, current id %s).", (activeRequest != null) ? activeRequest.getUniqueId() : null, requestCx.getUniqueId()));
          }
          
          return;
        }
        
        if (originalVCnc.log.isLoggable(Level.FINEST))
        {
          String msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
          originalVCnc.log.log(Level.FINEST, String.format("TCP socket failed to connect to remote host. Reason = %s.", msg != null ? msg.trim() : "Unknown error"), e);
        }
        
        // The manager is looked up before the disconnection, and may be null if the vCNC is not
        // mounted.
        BVirtualCncConnectionManager2 mgr = originalVCnc.getConnectionMgr();
        
        // Build a single line, user friendly cause message.
        String cause = getFailureCauseMessage(e);
        
        // An abnormal reason also reports the failure to the load balancer and marks the vCNC
        // down.
        originalVCnc.disconnectedWithCause(reason, cause);

        // The request is cleared in a finally block so that even if connectionFailure throws,
        // later connect attempts are not blocked.
        synchronized (originalVCnc.socketConnectionLock)
        {
          try
          {
            originalVCnc.connectionFailure(reason);
          }
          finally
          {
            originalVCnc.activeConnectionRequest = null;
          }
        }
        
        if (mgr != null)
        {
          mgr.onConnectionAttemptComplete(originalVCnc);
        }
      }
    }
    
    /**
     * Convert an exception into one with an appropriate message.
     * 
     * @param err The underlying cause of the failure to convert.
     * 
     * @return A user friendly error message.
     */
    private static String getFailureCauseMessage(Throwable err)
    {
      // Walks to the root cause, stopping at an exception that is its own cause; an
      // ExecutionException wrapping a ConnectException reports the ConnectException message
      // through the IOException branch.
      while ((err.getCause() != null) && (err.getCause() != err))
      {
        err = err.getCause();
      }
      
      String msg = err.getLocalizedMessage();
      if (msg == null)
      {
        msg = err.getMessage();
        if (msg == null)
        {
          // A placeholder is used when the root cause carries no message.
          msg = "???";
        }
      }
      
      String cause;
      
      // UnknownHostException is itself an IOException, so it must be tested before the IOException
      // branch or its specific text would never be used.
      if (err instanceof UnknownHostException)
      {
        cause = String.format(LEX.get("vcnc.errorUnknownHost"), msg);
      }
      else if (err instanceof UnresolvedAddressException)
      {
        // UnresolvedAddressException is not an IOException; it arises when the target host name
        // could not be resolved, and its text takes no message.
        cause = LEX.get("vcnc.errorUnresolvedSocketAddress");
      }
      else if (err instanceof IOException)
      {
        cause = String.format(LEX.get("vcnc.errorCommunicationFailure"), msg);
      }
      else
      {
        cause = String.format(LEX.get("vcnc.errorGenericOther"), msg);
      }
      
      // We need this to be a single line message.
      cause = cause.replace("\r", "");
      cause = cause.replace("\n", "");
      
      return cause;
    }
    
    private ConnectionRequestContext requestCx = null;
    
    /**
     * Connection context that stores the connection that triggered the completion call.
     */
    private static class ReadRequestContext extends ConnectionRequestContext
    {
      /**
       * A new context is created for every read, each taking a fresh ID, although the read handler
       * only uses it to find the vCNC.
       */
      public ReadRequestContext(BTcpVirtualCnc2 vcncInstance)
      {
        super(vcncInstance);
      }
    }
    
    /**
     * Completion handler for asynchronous socket reads. Passes received data to the frame parser and starts the next read.
     */
    static class ReadCompletionHandler implements CompletionHandler<Integer, ReadRequestContext>
    {
      @Override
      public void completed(Integer result, ReadRequestContext readContext)
      {
        // Runs on a channel thread once a read completes; result is the byte count, or -1 when the
        // remote end closed the stream.
        BTcpVirtualCnc2 vcnc = readContext.getTargetVCnc();
        try
        {
          if (result == -1)
          {
            // During a switch to SSH port forwarding the old channel is closed on purpose, so its
            // end-of-stream is expected and ignored.
            if (vcnc.getConnectionState() == BVCncConnectionStateEnum.securingConnection)
            {
              if (vcnc.log.isLoggable(Level.FINEST))
              {
                vcnc.log.finest("Read completion handler closed during swtich to secure vCNC.");
              }
            }
            else
            {
              // The remote end of the socket has been closed.
              if (!vcnc.shutdownInProgressLock && (vcnc.getConnectionState() != BVCncConnectionStateEnum.disconnected))
              {
                vcnc.remoteConnectionLost("Connection lost");
              }
            }
            
            return;
          }
          
          if (vcnc.log.isLoggable(Level.FINEST))
          {
            vcnc.log.finest(String.format("Asynchronous read of %d bytes successfully completed.", result));
          }
          
          // We need to hand the read buffer over to the frame parser to process.
          vcnc.frameParser.receiveFrames(vcnc, vcnc.rawReadBuffer);
          
          // Re-arming after each chunk keeps exactly one read pending; reads continue only while
          // data keeps arriving, and stop once a read fails or the stream ends.
          vcnc.asyncSocketChannel.read(vcnc.rawReadBuffer, new ReadRequestContext(vcnc), BTcpVirtualCnc2.readRequestContext);
        }
        catch (NullPointerException npe)
        {
          // A shutdown can null the channel, buffer or parser between completion and re-arming;
          // that case is ignored, and any other null pointer is rethrown.
          if (vcnc.shutdownInProgressLock || (vcnc.asyncSocketChannel == null))
          {
            if (vcnc.log.isLoggable(Level.FINEST))
            {
              vcnc.log.finest("Ignoring incoming data received after connection was closed.");
            }
          }
          else
          {
            throw npe;
          }
        }
      }

      @Override
      public void failed(Throwable exc, ReadRequestContext readReqContext)
      {
        // A read failed by closing its channel locally (as the switch to SSH port forwarding does)
        // is only logged; other failures use the same guard as end-of-stream.
        BTcpVirtualCnc2 vcnc = readReqContext.getTargetVCnc();
        
        if (vcnc.log.isLoggable(Level.FINE))
        {
          vcnc.log.log(Level.FINE, "Failed to read from TCP socket.", exc);
        }
        
        if (!(exc instanceof java.nio.channels.AsynchronousCloseException) && !vcnc.shutdownInProgressLock && (vcnc.getConnectionState() != BVCncConnectionStateEnum.disconnected))
        {
          vcnc.remoteConnectionLost("Connection lost - read failure");
        }
      }
    }
    
    // One stateless handler is shared by every read of every instance; the vCNC is found through
    // the context passed with each read.
    protected static ReadCompletionHandler readRequestContext = new ReadCompletionHandler();

    ////////////////////////////////////////////////////////////////
    // Receive
    ////////////////////////////////////////////////////////////////
    
    /** The frame parser processes data received from the CNC. */
    private TrendFrameParser frameParser;
    
    /**
     * Size of the asynchronous socket read buffer.
     */
    public static final int AIO_READ_BUFFER_SIZE = 256; 
    
    ////////////////////////////////////////////////////////////////
    // Send
    ////////////////////////////////////////////////////////////////
    
    /**
     * Connection context that stores the connection that triggered the completion call.
     */
    private static class WriteRequestContext extends ConnectionRequestContext
    {
      /**
       * Like ReadRequestContext, this only carries the vCNC to the handler, together with an ID
       * drawn from the shared counter.
       */
      public WriteRequestContext(BTcpVirtualCnc2 vcncInstance)
      {
        super(vcncInstance);
      }
    }
    
    /**
     * Completion handler for asynchronous socket writes.
     */
    static class WriteCompletionHandler implements CompletionHandler<Integer, WriteRequestContext>
    {
      /**
       * End-of-stream on a write reports a remote loss unless a local shutdown is running.
       */
      @Override
      public void completed(Integer result, WriteRequestContext writeContext)
      {
        BTcpVirtualCnc2 vcnc = writeContext.getTargetVCnc();
        
        if (result == -1)
        {
          // The remote end of the socket has been closed.
          if (!vcnc.shutdownInProgressLock)
          {
            vcnc.remoteConnectionLost("Connection lost");
          }
          return;
        }
        
        if (vcnc.log.isLoggable(Level.FINEST))
        {
          vcnc.log.finest(String.format("Asynchronous write of %d bytes successfully completed.", result));
        }
        
        // We need to hand the read buffer over to the frame parser to process.
        vcnc.frameParser.receiveFrames(vcnc, vcnc.rawReadBuffer);
      }

      @Override
      public void failed(Throwable exc, WriteRequestContext writeReqContext)
      {
        // Unlike read failures, a write failure always disconnects, with a general failure reason.
        BTcpVirtualCnc2 vcnc = writeReqContext.getTargetVCnc();
        
        if (vcnc.log.isLoggable(Level.FINE))
        {
          vcnc.log.log(Level.FINE, "Failed to write to TCP socket.", exc);
        }
        
        vcnc.disconnectedWithCause(BVirtualCnc2.DisconnectionReason.GENERAL_CONNECTION_FAILURE, "Connection lost - write failure");
      }
    }
    
    ////////////////////////////////////////////////////////////////
    // Identification
    ////////////////////////////////////////////////////////////////
    
    @Override
    public Optional<String> getSiteGuid()
    {
      // An unmounted vCNC has no site GUID at all.
      if (!isMounted())
      {
        return Optional.empty();
      }
      
      String siteGuid = "";

      // Attempt to get the GUID from the TrendSystem above.
      {
        // The system's GUID is preferred; the hosting device is used only when the system has
        // none.
        BTrendSystem system = TrendUtil.getTrendSystem(this);
        if (system != null)
        {
          siteGuid = system.getSiteGuid();
        }
      }
      
      // If we fail to get the System GUID, then lets attempt to use the GUID of the hosting device object.
      if (siteGuid.length() == 0)
      {
        // The first call may run the BQL lookup in getVCncHostingDevice; if neither source yields
        // a GUID the result holds an empty string rather than being empty.
        BTrendDevice hostDevice = getVCncHostingDevice();
        if (hostDevice != null)
        {
          siteGuid = hostDevice.getConfiguration().getIdentification().getSiteGUID();
        }
      }
      
      return Optional.of(siteGuid);
    }

    // TCP routing has no MAC routing address, so this is always empty.
    @Override
    public Optional<String> getMacRoutingAddress()
    {
      // Not relevant in TCP routing.
      return Optional.empty();
    }
    
    @Override
    public String formatAlarmSourceName()
    {
      // Use the IP address as the identifying part of the alarm source name
      return getLexicon().getText(
        "vcnc.alarmSourceName",
        new Object[] {
          getSlotPath().toDisplayString(),
          getRemoteAddress() + ':' + getRemoteBoundPort()
        });
    }
    
    /////////////////////////////////////////////////////////////////////
    // Properties and actions
    /////////////////////////////////////////////////////////////////////
    
    public void setLastDisconnectCause(String lastDisconnectCause)
    {
      // Called from disconnectedWithCause under socketConnectionLock.
      setString(BTcpVirtualCnc2.lastDisconnectCause, lastDisconnectCause, null);
    }

    public String getLastDisconnectCause()
    {
      return getString(BTcpVirtualCnc2.lastDisconnectCause);
    }

    // Static slot definitions backing the accessors below; each carries the same flags, default
    // and facets as its entry in the annotation at the top of the class.
    public static final Property lastDisconnectCause = newProperty(11, "", null);
    public static final Property locallyBoundAddress = newProperty(264, "", null);
    // Three single-entry facets, a minimum of 1080, a maximum of 65535 and a precision of 0, are
    // merged into one facet set.
    public static final Property locallyBoundPort = newProperty(0, -1, BFacets.make(BFacets.make(BFacets.make("min", 1080), BFacets.make("max", 65535)), BFacets.make("precision", 0)));
    public static final Property anyLocallyBoundPort = newProperty(0, true, null);
    public static final Property remoteAddress = newProperty(264, "127.0.0.1", null);
    public static final Property remoteBoundPort = newProperty(264, 10000, BFacets.make(BFacets.make(BFacets.make("min", 1), BFacets.make("max", 65535)), BFacets.make("precision", 0)));
    public static final Property cncUser = newProperty(8, "", null);
    public static final Property cncPassword = newProperty(8, BPassword.DEFAULT, null);
    public static final Property securityState = newProperty(267, BVCncSecurityState.make(0), null);    
    // Invoking this action reaches doConnect, which asks for the connection sequence to run.
    public static final Action connect = newAction(280, null);

    /** Start a connection to the remote vCNC. */
    public void connect() {  invoke(connect, null, null); }

    // Invoking this action reaches doDisconnect, which performs a normal disconnection.
    public static final Action disconnect = newAction(264, null);

    /** Close the connection to the remote vCNC. */
    public void disconnect() {  invoke(disconnect, null, null); }
    
    /** Locally bound address. */
    public String getLocallyBoundAddress() { return getString(locallyBoundAddress); }
    public void setLocallyBoundAddress(String v) { setString(locallyBoundAddress, v, null); }
    
    /** Locally bound port. */
    public int getLocallyBoundPort() { return getInt(locallyBoundPort); }
    public void setLocallyBoundPort(int v) { setInt(locallyBoundPort, v, null); }
    
    /** Use any available locally bound port. */
    public boolean getAnyLocallyBoundPort() { return getBoolean(anyLocallyBoundPort); }
    public void setAnyLocallyBoundPort(boolean v) { setBoolean(anyLocallyBoundPort, v, null); }
    
    /** The remote address to connect to. */
    public String getRemoteAddress() { return getString(remoteAddress); }
    public void setRemoteAddress(String v) { setString(remoteAddress, v, null); }
    
    /** The remote port to connect to. */
    public int getRemoteBoundPort() { return getInt(remoteBoundPort); }
    public void setRemoteBoundPort(int v) { setInt(remoteBoundPort, v, null); }
    
    /** The CNC user required to make a security connection. */
    public String getCncUser() { return getString(cncUser); }
    public void setCncUser(String v) { setString(cncUser, v, null); }
    
    // The stored value is cast back to a BPassword; the set below stores the object as given.
    public BPassword getCncPassword() { return (BPassword)get(cncPassword); }
    public void setCncPassword(BPassword v) { set(cncPassword, v, null); }
    
    /** The security state of the vCNC connection. */
    public BVCncSecurityState getSecurityState() { return (BVCncSecurityState)get(securityState); }
    public void setSecurityState(BVCncSecurityState v) { set(securityState, v, null); }
    
    @Override
    public Type getType() { return TYPE; }    
    // Loaded once per class and returned by getType for every instance.
    public static final Type TYPE = Sys.loadType(BTcpVirtualCnc2.class);
    
    /** Reference to hosting device if any. */
    private volatile BTrendDevice hostingDevice = null;
    
    // Shared by addSshForwardingPort and tryRemoveSSHForwardingPort, so both always act on the
    // same slot.
    private static final String SSH_SERVER_PORT_SLOT = "serverPort";
    // Supplies the vcnc.* texts used for disconnect causes and connection error messages.
    private static final Lexicon LEX = Lexicon.make(BTcpVirtualCnc2.class);
}
