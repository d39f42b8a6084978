/*
 * Keeps one process-wide Apache MINA SSHD client, which a static initializer creates, configures
 * and starts once inside a privileged action, and opens password-authenticated sessions from it.
 * makeSshClient connects and attaches the password and two logging listeners. It then
 * authenticates within a single 10-second budget and opens a local port forward from an ephemeral
 * loopback port to the given port on the remote loopback address, wrapping everything in a session
 * holder. A connect timeout or an unsuccessful authentication returns null, and any session that
 * did not end up in a holder is closed first. The nested listeners only log, each message prefixed
 * with the host, and a global request handler answers one keep-alive request name.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.io.IOException;
import java.net.SocketAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.sys.Clock;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntry;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.ExplicitPortForwardingTracker;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.core.CoreModuleProperties;

public final class VCncSshClientFactory {
	/**
	 * Returns null for every host, so no host config entry is resolved and connect works only from
	 * the user, host and port passed to it.
	 */
	private static final HostConfigEntryResolver HOST_CONFIG_ENTRY_RESOLVER = new HostConfigEntryResolver() {

		@Override
		public HostConfigEntry resolveEffectiveHost(final String host, final int port,
				final SocketAddress localAddress, final String username, final String proxyJump,
				final AttributeRepository context) throws IOException {
			return null;
		}
	};

	/**
	 * Every session made here shares this client, which is assigned only once, in the static block
	 * below; shutdown closes it and nothing here creates it again.
	 */
	private static SshClient client;

	static {
		// Configuration has to happen before start so that the resolver, rekey limits and request
		// handlers are in place for every later connect.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			client = SshClient.setUpDefaultClient();
			configureSshClient(client);
			client.start();

			return null;
		});
	}

	private VCncSshClientFactory() {

	}

	/**
	 * Connect and authentication share one 10000-tick budget: if connecting took 3000 ticks,
	 * authentication may wait up to 7000. The result is a holder that owns the session, or null.
	 */
	public static ISshClientSessionHolder makeSshClient(final String host, final int port, final int forwardingPort,
			final String user, final String password, final boolean isAnonymous, final TrendContextualisedLogger log)
			throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<ISshClientSessionHolder>() {

			@Override
			public ISshClientSessionHolder run() throws Exception {
				ISshClientSessionHolder sessionHolder = null;

				long start = Clock.ticks();
				long timeout = 10000;

				// connect is asynchronous; the await below bounds how long the caller blocks.
				ConnectFuture future = client.connect(user, host, port);

				if (future.await(timeout)) {
					ClientSession session = future.getSession();
					SessionListener sessionListener = new VCncSessionListener(log, host);
					ChannelListener channelListener = new VCncChannelListener(log, host);

					// The password has to be registered before auth() is called, because
					// authentication draws on the identities already on the session.
					session.addPasswordIdentity(password);

					session.addSessionListener(sessionListener);
					session.addChannelListener(channelListener);

					timeout = timeout - (Clock.ticks() - start);

					try {
						AuthFuture authFuture = session.auth();
						// The boolean from await is ignored. If authentication has not finished in
						// time, neither isSuccess nor isFailure is true, so nothing is logged and
						// the session is closed.
						authFuture.await(timeout);
						if (authFuture.isSuccess()) {
							ExplicitPortForwardingTracker tracker = session.createLocalPortForwardingTracker(
									new SshdSocketAddress("127.0.0.1", 0),
									new SshdSocketAddress("127.0.0.1", forwardingPort));

							sessionHolder = new SshClientSessionHolder(session, tracker, sessionListener, channelListener,
									isAnonymous, log);

						}
						else if (authFuture.isFailure() && log.isLoggable(Level.FINE)) {
							log.log(Level.FINE, String.format("[%s] SSH authentication failed with error.", host),
									authFuture.getException());
						}
					}
					finally {
						// This also runs when auth() or the forwarding setup throws, so an
						// unwrapped session is always closed immediately and the exception still
						// propagates.
						if (sessionHolder == null) {
							session.close(true);
						}
					}
				}
				else {
					// Cancels the pending connect so that a session cannot complete later without
					// anyone holding it.
					future.cancel();
				}

				return sessionHolder;
			}
		});
	}

	/**
	 * Closes the shared client immediately and discards any exception the close throws.
	 */
	public void shutdown() {
		try {
			if (client != null) {
				client.close(true);
			}
		}
		catch (final Exception e) {
		}
	}

	private static void configureSshClient(final SshClient client) {
		client.setHostConfigEntryResolver(HOST_CONFIG_ENTRY_RESOLVER);

		// Setting the byte, packet and block limits to -1 and the time limit to zero turns off
		// each trigger for automatic rekeying.
		CoreModuleProperties.REKEY_BYTES_LIMIT.set(client, -1L);
		CoreModuleProperties.REKEY_TIME_LIMIT.set(client, Duration.ZERO);
		CoreModuleProperties.REKEY_PACKETS_LIMIT.set(client, -1L);
		CoreModuleProperties.REKEY_BLOCKS_LIMIT.set(client, -1L);

		// Register global request handlers for the session
		List<RequestHandler<ConnectionService>> handlers = new LinkedList<RequestHandler<ConnectionService>>();
		// The client's existing handlers are copied first, because setGlobalRequestHandlers
		// replaces the whole list and the defaults would otherwise be lost.
		handlers.addAll(client.getGlobalRequestHandlers());
		handlers.add(new MocanaKeepAliveRequestHandler());
		client.setGlobalRequestHandlers(handlers);
	}

	/**
	 * Logs session lifecycle events at FINE; each session gets its own instance, carrying the host
	 * used for prefixes.
	 */
	private static final class VCncSessionListener implements SessionListener {
		private final TrendContextualisedLogger log;
		private final String host;

		VCncSessionListener(final TrendContextualisedLogger log, final String host) {
			this.log = log;
			this.host = host;
		}

		@Override
		public void sessionCreated(final Session session) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.fine("Secure VCNC SSH session created.");
			}
		}

		@Override
		public void sessionNegotiationStart(final Session session, final Map<KexProposalOption, String> clientProposal,
				final Map<KexProposalOption, String> serverProposal) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.fine("Secure VCNC SSH session negotiation started.");
			}
		}

		@Override
		public void sessionNegotiationEnd(final Session session, final Map<KexProposalOption, String> clientProposal,
				final Map<KexProposalOption, String> serverProposal,
				final Map<KexProposalOption, String> negotiatedOptions, final Throwable reason) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.fine(format("Secure VCNC SSH session negotiation finished."));
			}
		}

		@Override
		public void sessionEvent(final Session session, final SessionListener.Event event) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.log(Level.FINE, format("Secure VCNC SSH session event: {0}."), event.toString());
			}
		}

		@Override
		public void sessionException(final Session session, final Throwable t) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.log(Level.FINE, format("Secure VCNC SSH session encountered an error."), t);
			}
		}

		@Override
		public void sessionClosed(final Session session) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.fine(format("Secure VCNC SSH session closed."));
			}
		}

		/**
		 * For host "hostA" this gives "hostA - Secure VCNC SSH session closed.".
		 */
		private String format(final String msg) {
			return String.format("%s - %s", this.host, msg);
		}
	}

	/**
	 * Traces channel opens and normal closes at FINEST and logs failures at FINE, with one
	 * server-reported failure hint raised to WARNING.
	 */
	private static final class VCncChannelListener implements ChannelListener {
		private final TrendContextualisedLogger log;
		private final String host;

		VCncChannelListener(final TrendContextualisedLogger log, final String host) {
			this.log = log;
			this.host = host;
		}

		@Override
		public void channelOpenSuccess(final Channel channel) {
			if (this.log.isLoggable(Level.FINEST)) {
				this.log.finest(format("SSH channel opened successfully."));
			}
		}

		@Override
		public void channelOpenFailure(final Channel channel, final Throwable reason) {
			if (this.log.isLoggable(Level.FINE)) {
				this.log.log(Level.FINE, format("Failed to open SSH channel for secure vCNC."), reason);
			}
		}

		@Override
		public void channelStateChanged(final Channel channel, final String hint) {
			// This check is independent of the FINEST trace below, so when FINEST is enabled this
			// hint is logged twice.
			if ("SSH_MSG_CHANNEL_OPEN_FAILURE".equals(hint) && this.log.isLoggable(Level.WARNING)) {
				this.log.warning(
						format("** SSH channel open failure for secure vCNC. May require controller restart. **"));
			}
			if (this.log.isLoggable(Level.FINEST)) {
				this.log.finest(format("SSH channel state change: " + hint));
			}
		}

		@Override
		public void channelClosed(final Channel channel, final Throwable reason) {
			// A null reason marks a normal close, which is traced only at FINEST.
			if (reason == null) {
				if (this.log.isLoggable(Level.FINEST)) {
					this.log.finest(format("SSH channel closed."));
				}
			}
			else if (this.log.isLoggable(Level.FINE)) {
				this.log.log(Level.FINE, format("SSH channel closed with exception."), reason);
			}
		}

		private String format(final String msg) {
			return String.format("%s - %s", this.host, msg);
		}
	}

	/**
	 * Accepts the global request named by the constant and passes every other request name to the
	 * base class.
	 */
	private static final class MocanaKeepAliveRequestHandler extends AbstractConnectionServiceRequestHandler {
		private static final String KEEP_ALIVE_PING_MSG = "ping-mocana-com";

		@Override
		public Result process(final ConnectionService connectionService, final String request, final boolean wantReply,
				final Buffer buffer) throws Exception {
			if (MocanaKeepAliveRequestHandler.KEEP_ALIVE_PING_MSG.equals(request)) {
				// Replied tells the connection service that the request is handled here, so no
				// failure reply is sent for it.
				return Result.Replied;
			}
			else {
				return super.process(connectionService, request, wantReply, buffer);
			}

		}
	}
}
