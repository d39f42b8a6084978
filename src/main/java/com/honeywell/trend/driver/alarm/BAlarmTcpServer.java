/*
 * Runs a TCP listener that accepts incoming alarm connections on a configured local address and
 * port, and reports the bind outcome through the status and faultCause properties. Binding happens
 * when descendants start and again whenever the address, port or enabled property changes, and
 * unbinding happens when the component stops. Accepts are chained one at a time through static
 * completion handlers that receive this server as their attachment. Each accepted socket is
 * checked against a timed blacklist, tuned with socket options, and wrapped in a
 * SiteTcpAlarmConnectionHandler session. Reads then loop continuously, feeding a frame parser
 * until the peer closes or the read fails.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendFrameParser;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.driver.BNetworkExt;
import javax.baja.firewall.BIpProtocolEnum;
import javax.baja.firewall.BServerPort;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
	{
		@NiagaraProperty(
			name = "enabled",
			type = "boolean",
			flags = 8,
			defaultValue = "true"
		),
		@NiagaraProperty(
			name = "status",
			type = "BStatus",
			flags = 75,
			defaultValue = "BStatus.ok"
		),
		@NiagaraProperty(
			name = "faultCause",
			type = "String",
			flags = 75,
			defaultValue = ""
		),
		@NiagaraProperty(
			name = "locallyBoundAddress",
			type = "String",
			flags = 8,
			defaultValue = "*"
		),
		@NiagaraProperty(
			name = "locallyBoundPort",
			type = "int",
			defaultValue = "2774",
			facets =
			{
					@javax.baja.nre.annotations.Facet(name = "BFacets.MIN", value = "1080"),
					@javax.baja.nre.annotations.Facet(name = "BFacets.MAX", value = "65535"),
					@javax.baja.nre.annotations.Facet(name = "BFacets.PRECISION", value = "0")
			}
		)
	})
public class BAlarmTcpServer
	extends BNetworkExt
{
	public static final Property enabled = newProperty(8, true, null);
	public boolean getEnabled() { return getBoolean(enabled); }
	public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

	public static final Property status = newProperty(75, BStatus.ok, null);
	public BStatus getStatus() { return (BStatus)get(status); }
	public void setStatus(BStatus v) { set(status, v, null); }

	public static final Property faultCause = newProperty(75, "", null);
	public String getFaultCause() { return getString(faultCause); }
	public void setFaultCause(String v) { setString(faultCause, v, null); }

	public static final Property locallyBoundAddress = newProperty(8, "*", null);
	public String getLocallyBoundAddress() { return getString(locallyBoundAddress); }
	public void setLocallyBoundAddress(String v) { setString(locallyBoundAddress, v, null); }

	// The facets limit the editable port to 1080 through 65535 as a whole number, and the default
	// of 2774 sits inside that range.
	public static final Property locallyBoundPort = newProperty(0, 2774, BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 1080), BFacets.make(BFacets.MAX, 65535)), BFacets.make(BFacets.PRECISION, 0)));
	public int getLocallyBoundPort() { return getInt(locallyBoundPort); }
	public void setLocallyBoundPort(int v) { setInt(locallyBoundPort, v, null); }

	//region Type
	@Override
	public Type getType() { return TYPE; }

	public static final Type TYPE = Sys.loadType(BAlarmTcpServer.class);
	//endregion Type

	private static final String SERVER_PORT_SLOT = "serverPort";

	public enum ServerState
	{
		Unbound,
		Bound,
		ReadyForConnections;
	}

	private static final int getAioBufferSize() { return 256; }

	/**
	 * Provide a thread pool which will handle processing alarm records.
	 * Note that it is allowed to timeout (the core size is set to zero).
	 */
	private final static ExecutorService inboundAlarmsThreadPool = new ThreadPoolExecutor(
		0,
		(int)Math.max(1, Runtime.getRuntime().availableProcessors() * 0.5),
		1L,
		TimeUnit.MINUTES,
		new LinkedBlockingQueue<Runnable>(2000),
		new ThreadPoolExecutor.AbortPolicy()
	);

	/**
	 * Shuts down the inbound alarm thread pool.
	 */
	public static void shutdown()
	{
		// The pool is static and shared by every instance, so shutting it down affects all servers
		// in the VM, and any exception from the shutdown is swallowed.
		try
		{
			inboundAlarmsThreadPool.shutdown();
		}
		catch(Exception e)
		{
			// Ignored
		}
	}

	/**
	 * Rebinds the server according to the current configuration.
	 */
	public void updateStatus() { bindOrRebindServer(); }

	// Reports whether binding should be attempted. An exception from isMounted or getNetwork
	// counts as not ready rather than propagating to the caller.
	public boolean getIsReadyToBind()
	{
		if (!this.getEnabled())
			return false;

		try
		{
			if (!this.isMounted())
				return false;
			if (!this.getNetwork().getEnabled())
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}


	@Override
	public boolean isParentLegal(BComponent parent) { return parent instanceof BTrendNetwork; }

	@Override
	public void changed(final Property property, final Context context)
	{
		// Nothing is rebound while there is no running station.
		if (Sys.getStation() == null)
			return;

		// Only these three properties trigger a rebind, so the status and faultCause writes made
		// during bindOrRebindServer never re-enter this method.
		if (property.equals(BAlarmTcpServer.locallyBoundAddress) || property.equals(BAlarmTcpServer.locallyBoundPort) || property.equals(BAlarmTcpServer.enabled))
		{
			// The binding configuration changed, so rebind the server port
			bindOrRebindServer();
		}
	}

	@Override
	public void started() throws Exception
	{
		super.started();
		// Starts the self-rescheduling blacklist cleanup cycle, which keeps repeating only while
		// the component is running.
		clearIrrelevantBlacklistedAddresses();
	}

	@Override
	public void descendantsStarted() throws Exception
	{
		super.descendantsStarted();
		// We've been started, so bind the server port now
		bindOrRebindServer();
	}

	@Override
	public void stopped() throws Exception
	{
		super.stopped();
		unbindServer();
	}



	private void bindOrRebindServer()
	{
		// Any previous channel is closed and the server port slot removed first, so a rebind to a
		// new address or port never leaves the old listener open.
		unbindServer();

		if (!this.getIsReadyToBind())
		{
			// When binding is not wanted, the disabled bit is set and no channel is opened. The
			// fault bit is left as it was.
			this.setStatus(BStatus.makeDisabled(this.getStatus(), true));
			return;
		}
		else
			this.setStatus(BStatus.makeDisabled(this.getStatus(), false));

		try
		{
			serverChannel = AsynchronousServerSocketChannel.open();

			String serverLocalAddress = this.getLocallyBoundAddress().trim();
			// Both an empty address and "*" mean the wildcard address, so the listener accepts
			// connections on every local interface.
			if (serverLocalAddress.length() == 0 || serverLocalAddress.equals("*"))
			{
				serverLocalAddress = "0.0.0.0";
			}
			final String addressToBindTo = serverLocalAddress;
			// The socket address is built inside a privileged block because constructing an
			// InetSocketAddress from a host string can trigger a name lookup.
			SocketAddress socketAddr = (SocketAddress) AccessController.doPrivileged
			(new PrivilegedAction<Object>()
				{
					public Object run()
					{
						return new InetSocketAddress(addressToBindTo, getLocallyBoundPort());
					}
				});

			if (socketAddr != null)
			{
				serverChannel.bind(socketAddr);
				// The firewall server port slot is added only after bind succeeds, so a failed
				// bind leaves no port advertised.
				addServerPort();
			}
			else
				this.unbindServer();

			// Arms the first accept. Every later accept is re-armed from the connection handler
			// itself.
			acceptNextConnection();

			// A successful bind clears any fault left over from an earlier failed attempt.
			if (this.getFaultCause().length() > 0)
			{
				this.setFaultCause("");
			}
			if (this.getStatus().isFault())
			{
				this.setStatus(BStatus.makeFault(this.getStatus(), false));
			}
		}
		catch (java.io.IOException ioe)
		{
			// The localized message is preferred, with getMessage as the fallback. A bind failure
			// such as a port already in use ends up here and marks the status as fault.
			this.setFaultCause(ioe.getLocalizedMessage() == null ? ioe.getMessage() : ioe.getLocalizedMessage());
			this.setStatus(BStatus.makeFault(this.getStatus(), true));
		}
		catch (Exception e)
		{
			this.setFaultCause(e.getLocalizedMessage() == null ? e.getMessage() : e.getLocalizedMessage());
			this.setStatus(BStatus.makeFault(this.getStatus(), true));
		}
	}

	// Describes the listening port to the platform's firewall model as TCP on any adapter, using
	// the configured port number. Any existing slot is removed first so the add does not collide
	// with the existing slot name.
	private void addServerPort()
	{
		try
		{
			removeServerPort();
			BServerPort serverPort = new BServerPort();
			serverPort.setPublicServerPort(getLocallyBoundPort());
			serverPort.setIpProtocol(BIpProtocolEnum.tcp);
			serverPort.setAdapter("any");
			serverPort.setRuleHintOverride("TrendN4.ipAlarmListener");
			add(SERVER_PORT_SLOT, serverPort, 7, Context.NULL);
		}
		catch (Exception e)
		{
			if (this.log.isLoggable(Level.WARNING))
				this.log.log(Level.WARNING, "Failed to add server port for Trend TCP alarm listener.", e);
		}
	}

	private void removeServerPort()
	{
		try
		{
			if (this.get(SERVER_PORT_SLOT) != null)
				this.remove(SERVER_PORT_SLOT);
		}
		catch (Exception e)
		{
			if (this.log.isLoggable(Level.WARNING))
				this.log.log(Level.WARNING, "Failed to remove server port from Trend TCP alarm listener.", e);
		}
	}

	// Each option is applied only if the channel lists it as supported, and each sits in its own
	// try so that a failure on one option still lets the remaining options be applied.
	private void initialiseAsyncSocketChannel(AsynchronousSocketChannel asc)
	{
		Set<SocketOption<?>> supportedOpts = asc.supportedOptions();

		// We don't require this, but it's often an option...
		try
		{
			if (supportedOpts.contains(StandardSocketOptions.SO_KEEPALIVE))
				asc.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, "Error setting socket SO_KEEPALIVE option for TCP alarm listener.");
		}

		// A negative value disables lingering on close
		try
		{
			if (supportedOpts.contains(StandardSocketOptions.SO_LINGER))
				asc.setOption(StandardSocketOptions.SO_LINGER, -1);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, "Error setting socket SO_LINGER option for TCP alarm listener.");
		}


		try
		{
			// Leave the Nagle algorithm enabled
			if (supportedOpts.contains(StandardSocketOptions.TCP_NODELAY))
				asc.setOption(StandardSocketOptions.TCP_NODELAY, false);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, "Error setting socket TCP_NODELAY option for TCP alarm listener.");
		}

		try
		{
			// These buffer sizes ask for a large receive buffer and a small send buffer on each
			// accepted connection.
			if (supportedOpts.contains(StandardSocketOptions.SO_RCVBUF))
				asc.setOption(StandardSocketOptions.SO_RCVBUF, 65534);
			if (supportedOpts.contains(StandardSocketOptions.SO_SNDBUF))
				asc.setOption(StandardSocketOptions.SO_SNDBUF, 2048);
		}
		catch (IOException ioe)
		{
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, "Error setting socket SO_RCVBUF/SO_SNDBUF options for TCP alarm listener.");
		}

		try
		{
			if (supportedOpts.contains(StandardSocketOptions.SO_REUSEADDR))
				asc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, "Error setting socket SO_REUSEADDR option for TCP alarm listener.");
		}

		if (log.isLoggable(Level.FINEST))
			log.finest("Socket options set on TCP alarm listener.");
	}

	// Idempotent, so it can be called when nothing is bound. The server port slot is always
	// removed, even when no channel exists.
	private void unbindServer()
	{
		removeServerPort();

		if (serverChannel == null)
			return;

		if (serverChannel.isOpen() == true)
		{
			try
			{
				serverChannel.close();
			}
			catch (IOException e)
			{
				// No action required
			}
			finally
			{
				serverChannel = null;
			}
		}
	}

	// At most one accept is outstanding at a time. The open check means that once unbindServer
	// closes the channel, the accept chain stops by itself.
	private void acceptNextConnection()
	{
		final BAlarmTcpServer attachment = this;
		AccessController.doPrivileged
		(new PrivilegedAction<Object>()
			{
				public Object run()
				{
					if (serverChannel != null && serverChannel.isOpen() == true)
						serverChannel.accept(attachment, connectHandler);

					return null;
				}
			});
	}


	//region CompletionHandlers
	private AsynchronousServerSocketChannel serverChannel = null;
	// Keys are InetAddress.toString() values without the port, so one entry blocks every
	// connection from that host. Values are the Clock.ticks() at the moment the host was
	// blacklisted.
	private final ConcurrentHashMap<String, Long> blacklistedIps = new ConcurrentHashMap<>();
	// The handlers hold no per-server state, so a single static instance serves every server and
	// connection through the attachment argument.
	private static ConnectionCompletionHandler connectHandler = new ConnectionCompletionHandler();
	protected static ReadCompletionHandler ReadRequestContext = new ReadCompletionHandler();
	// Five minutes in milliseconds, which is 300000.
	private static long BLACKLIST_DURATION_TICKS = BRelTime.makeMinutes(5).getMillis();

	static
	{
		((ThreadPoolExecutor)inboundAlarmsThreadPool).allowCoreThreadTimeOut(true);
	}


	static class ConnectionCompletionHandler implements CompletionHandler<AsynchronousSocketChannel, BAlarmTcpServer>
	{
		@Override
		public void completed(final AsynchronousSocketChannel result, final BAlarmTcpServer attachment)
		{
			// The next accept is re-armed before this connection is handled, so a slow or rejected
			// connection never stops new clients from being accepted.
			attachment.acceptNextConnection();

			TrendContextualisedLogger log = attachment.getLog();
			try
			{
				InetSocketAddress iSockAddr = (InetSocketAddress) result.getRemoteAddress();

				if (log.isLoggable(Level.FINE))
					log.fine(String.format("TCP alarm listener connection established with %s. Checking IP against blacklist...", iSockAddr));

				// Only the presence of the key is checked, not its age. An expired entry keeps
				// blocking until the next cleanup pass removes it, which is up to about one minute
				// past the five-minute duration.
				if (attachment.blacklistedIps.containsKey(iSockAddr.getAddress().toString()))
				{
					if (log.isLoggable(Level.WARNING))
						log.warning(String.format("TCP alarm listener closing blacklisted connection from %s.", iSockAddr));

					// Expired blacklist entries are cleared by a scheduled task rather than checked here
					try
					{
						result.close();
						return;
					}
					catch (IOException ioe2)
					{
						if (log.isLoggable(Level.FINEST))
							log.log(Level.FINEST, String.format("Error shutting down an incoming connection from a blacklisted IP address %s.", iSockAddr), ioe2);
						return;
					}
				}
				else
				{
					if (log.isLoggable(Level.INFO))
						log.info(String.format("TCP alarm listener connection accepted from %s.", iSockAddr));
				}
			}
			catch (IOException ioe)
			{
				// A connection whose remote address cannot be read is closed, and no session is
				// created for it.
				if (log.isLoggable(Level.FINEST))
					log.finest("Could not determine the remote address of an incoming TCP alarm listener connection. Closing connection...");

				try
				{
					result.close();
				}
				catch (IOException ioe2)
				{
					if (log.isLoggable(Level.FINEST))
						log.log(Level.FINEST, "An unexpected error occurred shutting down an unidentified remote TCP alarm connection.", ioe2);
				}
				return;
			}

			attachment.initialiseAsyncSocketChannel(result);

			// The session owns the socket, the read buffer and the frame parser from here on.
			SiteTcpAlarmConnectionHandler connectionSession = new SiteTcpAlarmConnectionHandler(result, attachment);

			Optional<String> alarmSessionId = connectionSession.getSessionId();
			// Only sessions that report an id are registered with the network's alarm manager. A
			// session without an id still reads data but is not added to the alarm manager.
			if (alarmSessionId.isPresent() == true)
			{
				BAlarmManager alMan = TrendUtil.getTrendNetwork(attachment).getAlarmManager();
				alMan.addSession(alarmSessionId.get(), connectionSession, true);
			}

			// Get the loop rolling...
			connectionSession.getRemotelyConnectedSocket().read(connectionSession.getRawReadBuffer(), connectionSession, BAlarmTcpServer.ReadRequestContext);
		}

		@Override
		public void failed(Throwable exc, BAlarmTcpServer attachment)
		{
			// The accept is re-armed after a failure unless its channel was closed, so one bad
			// handshake does not end the listener.
			if (!(exc instanceof ClosedChannelException))
				attachment.acceptNextConnection();

			TrendContextualisedLogger log = attachment.getLog();
			if (log.isLoggable(Level.FINE))
				log.log(Level.FINE, "Incoming TCP alarm connection setup failed.", exc);
		}
	}

	// Drives the continuous read loop for each session. Each completion parses the buffer and then
	// queues the next read into the same buffer.
	static class ReadCompletionHandler implements CompletionHandler<Integer, SiteTcpAlarmConnectionHandler>
	{
		@Override
		public void completed(final Integer result, final SiteTcpAlarmConnectionHandler attachment)
		{
			TrendContextualisedLogger log = attachment.getAlarmLogger();

			try
			{
				// A result of -1 means the peer closed its end. The finally block still runs, but
				// its open check stops any further read on the closed socket.
				if (result == -1)
				{
					if (log.isLoggable(Level.FINE))
						log.fine("TCP alarm connection closed as there is no more data to read from the socket.");
					attachment.closeDownConnection();
					return;
				}

				TrendFrameParser frameParser = attachment.getFrameParser();
				ByteBuffer readBuffer = attachment.getRawReadBuffer();
				// A null first argument is passed, and the parser takes its bytes from the
				// session's raw read buffer.
				frameParser.receiveFrames(null, readBuffer);

				// Too much junk without a single valid frame, so protect against garbage data
				if ((frameParser.getTotalMessagesReceived() == 0) && (frameParser.getBinnedBytes() > 256L))
				{
					// The check triggers only before the first valid frame has been parsed. For
					// example, a client that sends 300 bytes with no recognisable frame exceeds
					// 256 binned bytes and triggers garbageProtect.
					attachment.garbageProtect();
				}

			}
			catch (NullPointerException npe)
			{
				// The socket may already have been closed
				if (attachment.getRemotelyConnectedSocket() == null)
				{
					// A null socket here means the connection was torn down during parsing, so the
					// exception is logged and the session closed. Any other NullPointerException
					// is rethrown.
					if (log.isLoggable(Level.FINEST))
						log.log(Level.FINEST, "Error reading from the incoming alarm connection.", npe);
					attachment.closeDownConnection();
				}
				else
					throw npe;
			}
			finally
			{
				// Queue the next read while the socket is still open
				AsynchronousSocketChannel socketChannel = attachment.getRemotelyConnectedSocket();
				// The open check is the only thing that ends the loop. It covers the -1 path, the
				// closed-during-parse path, and the rethrow path alike.
				if (socketChannel != null && socketChannel.isOpen() == true)
				{
					ByteBuffer readBuffer = attachment.getRawReadBuffer();
					socketChannel.read(readBuffer, attachment, BAlarmTcpServer.ReadRequestContext);
				}
			}
		}

		@Override
		public void failed(Throwable exc, SiteTcpAlarmConnectionHandler attachment)
		{
			TrendContextualisedLogger log = attachment.getAlarmLogger();
			if (log.isLoggable(Level.FINE))
				log.log(Level.FINE, "Failed to read data from incoming TCP alarm connection. Closing connection...", exc);
			attachment.closeDownConnection();
		}
	}

	static class WriteCompletionHandler implements CompletionHandler<Integer, SiteTcpAlarmConnectionHandler>
	{
		@Override
		public void completed(final Integer result, final SiteTcpAlarmConnectionHandler attachment)
		{
			TrendContextualisedLogger log = attachment.getAlarmLogger();

			// A result of -1 is treated as a failed write and closes the session, because the
			// acknowledgement may not have reached the peer.
			if (result == -1)
			{
				if (log.isLoggable(Level.INFO))
					log.info("Write to incoming alarm socket failed, an alarm acknowledgement may not have been sent.");
				attachment.closeDownConnection();
				return;
			}
			else
			{
				if (log.isLoggable(Level.FINEST))
					log.finest("Finished writing " + result + " bytes of data to alarm socket.");
			}

			// Resume reading while the socket is still open
			AsynchronousSocketChannel socketChannel = attachment.getRemotelyConnectedSocket();
			// After a successful write, reading resumes through the shared read handler, but only
			// while the socket is still open.
			if(socketChannel == null || socketChannel.isOpen() == false)
				return;

			socketChannel.read(attachment.getRawReadBuffer(), attachment, BAlarmTcpServer.ReadRequestContext);
		}

		@Override
		public void failed(Throwable exc, SiteTcpAlarmConnectionHandler attachment)
		{
			if (attachment.getAlarmLogger().isLoggable(Level.INFO))
				attachment.getAlarmLogger().info("Write to TCP alarm socket failed, an alarm acknowledgement may not have been sent.");
			attachment.closeDownConnection();
		}
	}
	//endregion CompletionHandlers

	//region Blacklist
	protected void blacklistSocketAddress(InetSocketAddress sa)
	{
		// The port is dropped from the key, and blacklisting an already listed host overwrites its
		// timestamp, which restarts the five-minute period.
		blacklistedIps.put(sa.getAddress().toString(), new Long(Clock.ticks()));
	}

	// Each pass removes entries older than five minutes. While the component is running, a pass
	// also schedules the next one a minute ahead through the receive frame manager, and that
	// scheduled task hands the work to the background thread pool.
	public void clearIrrelevantBlacklistedAddresses()
	{
		if (this.isRunning() == true)
		{
			// Reschedule the cleanup
			try
			{
				// A scheduling error is ignored, so the cleanup below still runs. The cycle ends
				// once the component is no longer running.
				BTrendNetwork network = TrendUtil.getTrendNetwork(this);

				network.getRxFrameManager().AddTask(
										Clock.ticks() + BRelTime.MINUTE.getMillis(), 0L,
										() -> BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> { this.clearIrrelevantBlacklistedAddresses(); } ));

			}
			catch (Exception e) { /* Ignored */ }
		}

		// For example, at 1000000 ticks the cutoff is 700000, so an entry stamped at 650000 is
		// removed and one stamped at 720000 is kept.
		long clearOlderThan = Clock.ticks() - BLACKLIST_DURATION_TICKS;
		Iterator<String> blacklistedSaItor = blacklistedIps.keySet().iterator();

		// A ConcurrentHashMap key iterator is weakly consistent, so removing entries while
		// iterating does not throw ConcurrentModificationException.
		while(blacklistedSaItor.hasNext())
		{
			final String saKey = blacklistedSaItor.next();
			final Long ticksOfEntry = blacklistedIps.get(saKey);
			if (ticksOfEntry < clearOlderThan)
			{
				blacklistedIps.remove(saKey);
				if (log.isLoggable(Level.FINEST))
					log.finest(String.format("Clearing blacklisted site alarm source %s after timeout.", saKey));
			}
		}
	}
	//endregion Blacklist

	protected final TrendContextualisedLogger getLog() { return log; }
	public final String getDebugName() { return TrendUtil.getDebugName(this, "SiteTcpAlarmServer"); }

	// Every message from this server is logged under the alarms logger name with the "[TcpAlarms]"
	// tag.
	private final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[TcpAlarms]");
}
