/*
 * Turns one inbound TCP connection from a site into a source of alarms for the alarm manager. The
 * frame parser's new-frame handler queues each parsed frame and schedules processNextQueuedFrame
 * on a background pool, which drains the queue one frame at a time into processNewFrame. There,
 * reply frames are wrapped as typed responses, and a state machine in cState decides whether
 * lastAlarmFrame can be forwarded now or whether the site GUID, MAC address or LAN number must
 * first be requested from the connected device through dispatchRequest. The queue and
 * processingData are shared with the parser thread under pendingProcessingLock, and writes are
 * serialized on dataOutputLock.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.IAlarmSourceInterface;
import com.honeywell.trend.driver.comm.linklayer.IUplinkNode;
import com.honeywell.trend.driver.comm.linklayer.IVCncInterface;
import com.honeywell.trend.driver.comm.linklayer.MessageFrame;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TrendFrameParser;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanDetailsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanDetailsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsReply;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.NotYetConnectedException;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.baja.util.BUuid;

/**
 * Entity that represents a connected site that is sending alarm data. A
 * SiteTcpAlarmConnectionHandler is associated with a remotely connected
 * {@link AsynchronousSocketChannel}.
 * 
 */
public final class SiteTcpAlarmConnectionHandler implements IUplinkNode, IAlarmSourceInterface {
	
	/**
	 * Creates a new alarm connection handler for data received in comms frames
	 * over a raw TCP socket connection.
	 * 
	 * @param asc
	 *            Remotely connected TCP/IP socket. The socket should not have
	 *            any unprocessed data available for reading.
	 * @param alTcpServer
	 *            Reference to the TCP socket server with which this connection
	 *            is associated.
	 */
	public SiteTcpAlarmConnectionHandler(AsynchronousSocketChannel asc, BAlarmTcpServer alTcpServer) {
		// Field initializers have already run at this point, so the queue, lock and loggers that
		// setupReadBuffer uses exist; the log prefixes get the remote address only afterwards.
		setupReadBuffer();
		this.remotelyConnectedSocket = asc;
		this.alarmServerRef = alTcpServer;
		try {
			if (asc != null && asc.isOpen()) {
				// If the remote address cannot be read, the IOException is swallowed and both
				// loggers keep the plain prefix.
				alarmLogger.setContextPrefix(LOG_CONTEXT_PREFIX + " [" + asc.getRemoteAddress().toString() + ']');
				ioLogger.setContextPrefix(LOG_CONTEXT_PREFIX + " [" + asc.getRemoteAddress().toString() + ']');

			}
		} catch (IOException e) {
			// do nothing
		}
	}
	
	@Override
	public Optional<String> getAlarmManagerSessionId() {
		return cachedSession;
	}
	
	@Override
	public Optional<String> getSiteGuid() {
		return siteGuid;
	}
	
	@Override
	public Optional<String> getMacRoutingAddress() {
		return macAddress;
	}

	/**
	 * Incremented once for each alarm that processNewFrame hands to the alarm manager.
	 */
	private volatile int alarmCount = 0;
	
	/**
	 * Gets the number of alarms that have been received and processed on this
	 * connection.
	 * 
	 * @return Number of alarms received.
	 */
	public int getRxAlarmCount() {
		return this.alarmCount;
	}

	/**
	 * Denotes the current state of this connection. 
	 * 
	 */
	public static enum ConnectionState {
		/** Reading data from a newly connected site point. Will transition to ReadingAlarmData upon success. */
		ReadingInitialData,
		/** Reading alarm data. This is the fully connected state. */
		ReadingAlarmData,
		/** Network UID read request has been issued. */
		ReadingNetworkUid,
		/** Local LAN details request has been issued. */
		ReadingNetworkLan
	}
	
	/**
	 * Starting here makes the first frame go through readInitialStateData, which either finds a
	 * site GUID or asks the device for one.
	 */
	private ConnectionState cState = ConnectionState.ReadingInitialData;

	/**
	 * Returns the current state of this connection.
	 */
	public ConnectionState getConnectionState() {
		return this.cState;
	}
	
	/**
	 * Filled lazily by getSessionId; getAlarmManagerSessionId returns this field as it stands, so
	 * it stays empty until getSessionId has been called on an open socket.
	 */
	private Optional<String> cachedSession = Optional.empty();
	private ByteBuffer rawReadBuffer;
	private TrendFrameParser frameParser;
	private AsynchronousSocketChannel remotelyConnectedSocket;

	public ByteBuffer getRawReadBuffer() {
		return this.rawReadBuffer;
	}
	
	public TrendFrameParser getFrameParser() {
		return this.frameParser;
	}
	
	public AsynchronousSocketChannel getRemotelyConnectedSocket() {
		return this.remotelyConnectedSocket;
	}
	
	/**
	 * Gets the address of the remote end point.
	 * 
	 * @return Remote end point address, or an empty string if the socket is
	 *         not open or its address cannot be read.
	 */
	public String getRemoteEpName() {
		if (null != this.remotelyConnectedSocket && this.remotelyConnectedSocket.isOpen()) {
			try {
				return this.remotelyConnectedSocket.getRemoteAddress().toString();
			} catch (IOException ioe) {
				// Fall through and return an empty name.
			}
		}
		return "";
	}
	
	/**
	 * Returns the alarm manager session ID associated with this connection,
	 * creating it on first use. The ID is a compact UUID string appended with
	 * a "&lt;" char and then the remote address of the connected client.
	 * 
	 * @return Alarm manager session ID, or empty if the socket is not open or
	 *         its remote address cannot be read.
	 */
	public Optional<String> getSessionId() {
		if (!this.cachedSession.isPresent()) {
			if (null == this.remotelyConnectedSocket || !this.remotelyConnectedSocket.isOpen()) {
				return Optional.empty();
			} else {
				try {
					this.cachedSession = Optional.of(BUuid.make().toCompactString() + '<' + this.remotelyConnectedSocket.getRemoteAddress().toString());
				} catch (IOException ioe) {
					// Leaving the cache empty means the next call tries again to build an ID.
					this.cachedSession = Optional.empty();
				}
			}
		}
		return this.cachedSession;
	}

	/**
	 * Reuses the existing buffer and parser where present, resetting them instead of reallocating;
	 * any frames still queued from earlier input are discarded.
	 */
	private void setupReadBuffer() {
		if (!pendingProcessing.isEmpty()) {
			pendingProcessing.clear(); // Drop any pending data.
		}
		
		if (this.rawReadBuffer == null) {
			// The 256-byte direct buffer is created only once per handler; later calls just clear
			// it.
			this.rawReadBuffer = ByteBuffer.allocateDirect(256);
		} else {
			this.rawReadBuffer.clear();
		}

		if (this.frameParser == null) {
			this.frameParser = new TrendFrameParser(getAlarmLogger());
			// The handler runs on whichever thread feeds bytes to the parser, so it only queues
			// the frame and leaves the processing to the pool thread.
			this.frameParser.overrideNewFrameHandler((nf) -> {
				synchronized (pendingProcessingLock) {
					pendingProcessing.add(nf);
					if (ioLogger.isLoggable(Level.FINE)) {
						ioLogger.fine("[RX] " + nf.toDebugString());
					}
					// A drain task is submitted only while processingData is false; a drain loop
					// that is already running sees the new frame because it checks the queue again
					// under this same lock before clearing the flag.
					if (!processingData) { 
						processingData = true;
						// Process queued frames on the background thread pool.
						BackgroundCommsProcessors.instance().siteAlarmCommThdPool.submit(() -> {
							processNextQueuedFrame();
						});
					}
				}
			});
		} else {
			this.frameParser.resetParser();
		}
		if (alarmLogger != null && alarmLogger.isLoggable(Level.FINEST)) {
			alarmLogger.finest("Created new I/O read buffer and frame parser.");
		}
	}

	/**
	 * After this, getRawReadBuffer and getFrameParser return null until setupReadBuffer runs
	 * again.
	 */
	private void teardownReadBuffer() {
		this.rawReadBuffer = null;
		this.frameParser = null;
		if (alarmLogger != null && alarmLogger.isLoggable(Level.FINEST)) {
			alarmLogger.finest("Destroyed I/O buffer and frame parser.");
		}
	}

	TrendContextualisedLogger getAlarmLogger() {
		return this.alarmLogger;
	}

	protected void closeDownConnection() {
		// The session is removed before the socket is closed, because getSessionId can only create
		// an ID while the socket is still open.
		Optional<String> alarmSessionId = getSessionId();
		if (alarmSessionId.isPresent()) {
			BAlarmManager alMan = TrendUtil.getTrendNetwork(this.alarmServerRef).getAlarmManager();
			alMan.removeSession(alarmSessionId.get());
		}
		// A second call returns here after the session removal, since the first call nulls the
		// socket.
		if (null == this.remotelyConnectedSocket) {
			return;
		}
		try {
			// Each shutdown and close step swallows its own failure so the remaining steps still
			// run.
			this.remotelyConnectedSocket.shutdownInput();
		} catch (Exception e) {
		}
		try {
			this.remotelyConnectedSocket.shutdownOutput();
		} catch (Exception e) {
		}
		try {
			if (this.remotelyConnectedSocket.isOpen()) {
				this.remotelyConnectedSocket.close();
			}
		} catch (Exception ignore) {
			try {
				// If the guarded close threw, close is tried once more and that failure is ignored
				// too.
				this.remotelyConnectedSocket.close();
			} catch (Exception e) {}
		}
		// Buffer and parser are released, then the socket reference is cleared, which later calls
		// rely on to skip the close steps.
		teardownReadBuffer();
		this.remotelyConnectedSocket = null;
	}
	
	/**
	 * Blacklist the remote end point from submitting alarms to the alarm server
	 * associated with this connection handler, then close the connection.
	 */
	protected void garbageProtect() {
		if (alarmServerRef != null) {
			try {
				// The cast assumes the channel's remote address is an InetSocketAddress, as it is
				// for TCP channels.
				alarmServerRef.blacklistSocketAddress((InetSocketAddress) this.remotelyConnectedSocket.getRemoteAddress());
				if (alarmLogger.isLoggable(Level.INFO)) {
					alarmLogger.info("Blacklisting incoming IP alarm connection from addr \"" +
							((InetSocketAddress) this.remotelyConnectedSocket.getRemoteAddress()).getAddress() +
							"\" as it is sending invalid data.");
				}
			} catch (IOException e) {
				if (alarmLogger.isLoggable(Level.FINEST)) {
					alarmLogger.log(Level.FINEST, "An error occurred trying to blacklist a TCP alarm connection.", e);
				}
			}
		}
		if (alarmLogger.isLoggable(Level.FINE)) {
			alarmLogger.fine("Closing incoming alarm IP connection due to the reception of invalid data.");
		}
		// The connection is closed even if blacklisting failed.
		closeDownConnection();
	}
	
	/**
	 * Uses LOG_CONTEXT_PREFIX before its declaration; this compiles and holds the right value
	 * because a static final String set from a literal is a compile-time constant.
	 */
	private final TrendContextualisedLogger alarmLogger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, LOG_CONTEXT_PREFIX);
	private final static String LOG_CONTEXT_PREFIX = "[IP Alarms]";
	private final TrendContextualisedLogger ioLogger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_COMMS_IO, LOG_CONTEXT_PREFIX);
	private BAlarmTcpServer alarmServerRef;
	
	/**
	 * Frames parsed but not yet processed; read and changed only while holding
	 * pendingProcessingLock.
	 */
	private final LinkedList<ResponseMessage> pendingProcessing = new LinkedList<>();
	private final Object pendingProcessingLock = new Object();
	/**
	 * True while a drain task is pending or a drain loop is running, which tells the parser
	 * handler not to submit another drain task.
	 */
	private volatile boolean processingData = false;

	/**
	 * Resolves the next queued frame into a new frame to process.
	 */
	protected void processNextQueuedFrame() {
		// Each pass takes at most one frame under the lock, processes it outside the lock, then
		// decides under the lock whether to stop.
		boolean continueProcessing = true;
		while (continueProcessing) {
			ResponseMessage nextMessage = null;
			synchronized (pendingProcessingLock) {
				if (!pendingProcessing.isEmpty()) {
					nextMessage = pendingProcessing.poll();
				}
				// Setting this flag from within the locked block before performing 
				// processing allows us to ensure that thread A will enter here at the same 
				// time that thread B processing earlier frames finishes (so that no new 
				// frames are added that would not be processed if both encountered an empty 
				// queue while holding the lock).
				if (nextMessage != null) {
					processingData = true;
				}
			}
			try {
				if (nextMessage != null) {
					// Processing happens outside the lock so the parser handler can keep queuing
					// frames in the meantime.
					processNewFrame(nextMessage);
				}
			} finally {
				synchronized (pendingProcessingLock) {
					// The flag is cleared in the same locked block that sees an empty queue, so
					// the handler either finds processingData true and its frame is picked up by
					// the next pass, or finds it false and submits a new task.
					if (pendingProcessing.isEmpty()) {
						this.processingData = false;
						continueProcessing = false;
					}
				}
			}
		}
	}

	/**
	 * Processes a full frame of data received on this connection. It could be
	 * an alarm frame or a reply to a request issued by this handler.
	 * 
	 * @param recvFrame
	 *            Frame of data that has been received.
	 */
	protected void processNewFrame(ResponseMessage recvFrame) {
		// Recorded for every frame; getOperationalMode and the GUID request in
		// readInitialStateData both use it.
		this.lastFrameTypeRead = recvFrame.getFrameType();
		
		// 7-bit parity codes are stripped out immediately on receive.
		if (this.lastFrameTypeRead == '7') {
			recvFrame.removeParityBits();
		}

		if (alarmLogger.isLoggable(Level.FINE)) {
			alarmLogger.fine(String.format("New incoming frame from TCP alarm listener - %s.",
					recvFrame.toDebugString()));
		}

		// 'F' frames are kept as lastAlarmFrame whatever the state; 'n', 't' and 'v' frames are
		// replaced by typed response wrappers for the state readers; other T1 values pass through
		// unchanged.
		switch (recvFrame.getT1()) {
			case 'F':
				AlarmFrame.TcAlarmFormats format = AlarmFrame.TcAlarmFormats.getTcAlarmFormat(recvFrame.getT1(), recvFrame.getT2(), recvFrame.getT3());
				if (alarmLogger.isLoggable(Level.FINEST)) {
					alarmLogger.finest("New incoming 'F' alarm frame, format =" + format.name() + '.');
				}
				lastAlarmFrame = recvFrame;
				break;

			case 'n':
				/* Local LAN details */
				recvFrame = new LocalLanDetailsResponse(recvFrame);
				break;
			
			case 't':
				/* structured T read */
				recvFrame = new StructuredTCommsResponse(recvFrame);
				break;
			
			case 'v':
				recvFrame = new TextCommsResponse(recvFrame);
				break;
				
			case 'w':
				/* Overview reply */
				if (recvFrame.getClsCode() == 5) {
					OverviewCommsReply ocr = new OverviewCommsReply();
					dispatchRequest(ocr, true);
				}
				// Nothing further to process for overview frames.
				return;
		}
		// Learns the remote device address only while the stored device address is still zero,
		// from the first frame with a non-zero destination; for example, a destination of 11 gives
		// the address (0, 11).
		if (remoteConnectionAddr.getDeviceAddress() == 0 && recvFrame.getDestAddr() > 0) {
			remoteConnectionAddr = new TrendDeviceAddress((short) 0, (short) recvFrame.getDestAddr());
		}
			
		boolean alarmReady = false;
		// Each reader returns true only when lastAlarmFrame should now be forwarded; it may also
		// send a request and change cState.
		switch (cState) {
			case ReadingAlarmData:
				alarmReady = readAlarmData(recvFrame);
				break;
			case ReadingInitialData:
				alarmReady = readInitialStateData(recvFrame);
				break;
			case ReadingNetworkUid:
				alarmReady = readNetworkUid(recvFrame);
				break;
			case ReadingNetworkLan:
				alarmReady = readNetworkLan(recvFrame);
				break;
		}
		
		if (alarmReady) {		
			if (alarmLogger.isLoggable(Level.FINEST)) {
				alarmLogger.finest("Remotely connected device address = " + getConnectedDeviceAddress());
				alarmLogger.finest("LAN Number of existing alarm = " + this.lastAlarmFrame.getLanAddr());
			}			
			/* Resolve the alarm's source LAN from the connected device address if the alarm carries none */
			if (lastAlarmFrame.getLanAddr() == 0 && remoteConnectionAddr != null && remoteConnectionAddr.getLanAddress() != 0) {
				if (alarmLogger.isLoggable(Level.FINEST)) {
					alarmLogger.finest(String.format("Resolved addresses of incoming alarm. LAN = %d. Source device = %d",
							remoteConnectionAddr.getLanAddress(), lastAlarmFrame.getSourceAddr()));
				}				
				lastAlarmFrame.overrideSourceAsFrom(lastAlarmFrame.getSourceAddr(), remoteConnectionAddr.getLanAddress());
			}
			if (alarmLogger.isLoggable(Level.FINE)) {
				alarmLogger.fine(String.format("Processing received IP alarm %s from site with GUID \"%s\".", lastAlarmFrame.getTFieldsDebugString(), siteGuid.orElse("unknown")));
			}
			BAlarmManager alMan = TrendUtil.getTrendNetwork(this.alarmServerRef).getAlarmManager();
			// This handler is passed as the alarm's source along with the frame.
			alMan.processNewAlarmFrame(lastAlarmFrame, this);
			this.alarmCount++;				
		}
	}

	/**
	 * Reads the quoted-string parameter "O" of the address module; siteGuid changes only when the
	 * text matches SITE_GUID_REGEX_PATTERN, so a non-matching reply never clears an earlier GUID.
	 */
	private void extractSiteGuid(StrategyElementTreeRoot setr) {
		String extractedSiteGuid = "";
		ModuleElement me = setr.module(ModuleFamily.ADDRESS.getFamilyTextCommsName());
		if (me != null) {
			ParameterElement pe = me.parameter("O");
			if (pe != null) {
				ParameterValue pv = pe.getParameterValue();
				if (pv.getType().equals(ParameterValueType.QUOTED_STRING)) {
					extractedSiteGuid = pv.getValue().toString();
				}
			}
		}
		if (TrendUtil.SITE_GUID_REGEX_PATTERN.matcher(extractedSiteGuid).matches()) {
			siteGuid = Optional.of(extractedSiteGuid);
			if (alarmLogger.isLoggable(Level.FINE)) {
				alarmLogger.fine(String.format("Using Site GUID \"%s\" for incoming TCP alarm connection.", siteGuid));
			}
		}
	}
	
	/**
	 * Same pattern as extractSiteGuid, for parameter "s" validated against MAC_REGEX_PATTERN.
	 */
	private void extractMacAddress(StrategyElementTreeRoot setr) {
		String extractedMacAddress = "";
		ModuleElement me = setr.module(ModuleFamily.ADDRESS.getFamilyTextCommsName());
		if (me != null) {
			ParameterElement pe = me.parameter("s");
			if (pe != null) {
				ParameterValue pv = pe.getParameterValue();
				if (pv.getType().equals(ParameterValueType.QUOTED_STRING)) {
					extractedMacAddress = pv.getValue().toString();
				}
			}
		}
		if (TrendUtil.MAC_REGEX_PATTERN.matcher(extractedMacAddress).matches()) {
			macAddress = Optional.of(extractedMacAddress);
			if (alarmLogger.isLoggable(Level.FINE)) {
				alarmLogger.fine(String.format("Using Ethernet MAC address \"%s\" for incoming TCP alarm connection.", macAddress));
			}
		}
	}

	/**
	 * Always returns false: with a GUID the state just moves to ReadingAlarmData for the next
	 * frame; without one the frame is held and a request is sent.
	 */
	private boolean readInitialStateData(ResponseMessage recvFrame) {
		if (recvFrame instanceof AttributeCommsResponse) {
			StrategyElementTreeRoot setr = ((AttributeCommsResponse) recvFrame).getSETR();		
			extractSiteGuid(setr);
		}
		/*
		 * Without a site GUID, request the address module parameters from the
		 * connected device and wait for the reply.
		 */
		if (siteGuid.isPresent()) {
			// Site GUID found, go back to reacting to alarms as normal.
			cState = ConnectionState.ReadingAlarmData;
		} else {
			cState = ConnectionState.ReadingNetworkUid;
			lastAlarmFrame = recvFrame;

			TextCommsRequest netUidRequest = new TextCommsRequest(
					lastFrameTypeRead, LOCAL_INC_DEVICE_ADDRESS, (byte) 5, "R(s,O,C)");
			netUidRequest.overrideT23('9', '9');
			netUidRequest.lockX1X2Values(126, 126);
			dispatchRequest(netUidRequest, true);
		}
		return false; 
	}

	/**
	 * Only a LocalLanDetailsResponse with a non-zero value advances; anything else leaves the
	 * state at ReadingNetworkLan and is not forwarded.
	 */
	private boolean readNetworkLan(ResponseMessage recvFrame) {
		if (recvFrame instanceof LocalLanDetailsResponse) {
			LocalLanDetailsResponse lldr = (LocalLanDetailsResponse) recvFrame;
			lldr.extractDataFields();
			if (lldr.getDeviceAddress() != 0) {
				// The reply's value is the first constructor argument, and the previously learned
				// device address is kept as the second.
				this.remoteConnectionAddr = new TrendDeviceAddress(lldr.getDeviceAddress(), this.remoteConnectionAddr.getDeviceAddress());
				// With no held alarm there is nothing to forward, so the state stays at
				// ReadingNetworkLan.
				if (this.lastAlarmFrame != null) {
					this.cState = ConnectionState.ReadingAlarmData;
					return true;
				}
			}
		}
		return false;
	}

	private boolean readAlarmData(ResponseMessage recvFrame) {
		// Every frame in this state becomes the held frame; one with a non-zero LAN is forwarded
		// at once.
		lastAlarmFrame = recvFrame;
		if (recvFrame.getLanAddr() != 0) {
			return true;
		}
		startNetworkLanRead(recvFrame); // Hunt for the LAN address
		return false;
	}

	private void startNetworkLanRead(ResponseMessage recvFrame) {
		cState = ConnectionState.ReadingNetworkLan;
		// The request goes to the current frame's destination address, cut down to a byte.
		LocalLanDetailsRequest lldReq = new LocalLanDetailsRequest((byte) recvFrame.getDestAddr());
		lldReq.overrideT23('9', '9');
		dispatchRequest(lldReq, true);
	}

	/**
	 * A site GUID or a MAC address is enough to continue; if neither is found, the state stays at
	 * ReadingNetworkUid and waits for another reply.
	 */
	private boolean readNetworkUid(ResponseMessage recvFrame) {
		if (recvFrame instanceof AttributeCommsResponse) {
			StrategyElementTreeRoot setr = ((AttributeCommsResponse) recvFrame).getSETR();		
			extractSiteGuid(setr);
			extractMacAddress(setr);
		}
		if (siteGuid.isPresent() || macAddress.isPresent()) {
			// Site GUID or MAC address found; go back to reacting to alarms once the LAN is known.
			if (lastAlarmFrame == null || lastAlarmFrame.getLanAddr() != 0 || this.remoteConnectionAddr.getLanAddress() != 0) { 
				cState = ConnectionState.ReadingAlarmData;
				return true;
			}
			
			startNetworkLanRead(recvFrame); // Hunt for the LAN address
		} 
		return false;
	}

	/**
	 * Sends a stateless request automatically.
	 */
	protected final boolean dispatchRequest(RequestMessage reqMsg, boolean bypassCommsLayers) {
		// When bypassCommsLayers is false nothing is sent and the result is always true.
		if (bypassCommsLayers) {
			try {
				// Framing is completed from this handler's address and mode; if it throws, the
				// frame is still sent as it is.
				reqMsg.updatePredispatchFraming(this);
				if (alarmLogger.isLoggable(Level.FINEST)) {
					alarmLogger.finest(String.format("Message updated prior to dispatch. Destination address is %s. Frame type is %s.", 
							reqMsg.getDestTrendDeviceAddress(), MessageFrame.getFrameTypeString(reqMsg.getFrameType())));
				}
			} catch (Exception e) {
				/* Ignore; the frame is sent as it is. */
			}
			boolean result = writeRawBytes(reqMsg.getRawFrameToWrite());
			if (result && ioLogger.isLoggable(Level.FINE)) {
				ioLogger.fine("[TX] " + reqMsg.toDebugString());
			}
			// Checked after the write, so the request still goes out before the socket is closed
			// when the listener is not ready to bind.
			if (!alarmServerRef.getIsReadyToBind() && this.remotelyConnectedSocket != null) {
				try {
					if (alarmLogger.isLoggable(Level.FINE)) {
						alarmLogger.fine("Closing TCP connection as the alarm listener is not enabled.");
					}
					this.remotelyConnectedSocket.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
			return result;
		} else {
			return true;
		}
	}

	/**
	 * Returns false when the socket is closed, not yet connected or has been nulled, or when the
	 * write fails; an interrupted write falls through to true.
	 */
	private final boolean writeRawBytes(byte[] bytes) {
		if (this.remotelyConnectedSocket == null || !this.remotelyConnectedSocket.isOpen()) {
			if (alarmLogger.isLoggable(Level.FINEST)) {
				alarmLogger.finest("Not writing data as the socket is not open.");
			}
			return false;
		}
		int bytesWritten = 0;
		ByteBuffer writeBuffer = ByteBuffer.wrap(bytes);
		try {
			Future<Integer> bytesWrittenResult;
			// An AsynchronousSocketChannel allows only one outstanding write, so each write is
			// waited on, and the lock keeps concurrent callers from interleaving their frames.
			synchronized (dataOutputLock) {
				// An asynchronous write may send only part of the buffer; the loop repeats until
				// all bytes are out, and the shared buffer's position carries on from where the
				// last write stopped.
				while (bytesWritten != bytes.length) {
					bytesWrittenResult = this.remotelyConnectedSocket.write(writeBuffer);
					bytesWritten += bytesWrittenResult.get().intValue();
				}
			}
			if (alarmLogger.isLoggable(Level.FINEST)) {
				alarmLogger.finest(String.format("Sending %d bytes of data to connected IP alarm socket.", bytesWritten));
			}
		} catch (NotYetConnectedException e) {
			if (alarmLogger.isLoggable(Level.FINEST)) {
				alarmLogger.log(Level.FINEST, "Cannot write to alarm TCP connection as it is not connected.", e);
			}
			return false;
		} catch (InterruptedException ie) {
			// Restores the interrupt flag for the calling thread.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			if (alarmLogger.isLoggable(Level.FINEST)) {
				alarmLogger.log(Level.FINEST, "Unexpected excecution exception writing to TCP alarm socket.", e);
			}
			return false;
		} catch (NullPointerException npe) {
			// A null socket means closeDownConnection ran in the meantime, so this is reported as
			// a failed write; any other NullPointerException is rethrown.
			if (this.remotelyConnectedSocket == null) {
				return false;
			} else {
				throw npe;
			}
		}
		return true;
	}

	/**
	 * Serializes writeRawBytes across the pool threads and any other callers.
	 */
	private Object dataOutputLock = new Object();
	
	private Optional<String> siteGuid = Optional.empty();
	private Optional<String> macAddress = Optional.empty();
	/**
	 * Holds the alarm while identification or LAN replies are awaited; readNetworkLan forwards
	 * only when it is set.
	 */
	private ResponseMessage lastAlarmFrame = null;
	/** Default remote device address for the endpoint of this connection. Must not be null! */
	private TrendDeviceAddress remoteConnectionAddr = TrendDeviceAddress.ZERO_ADDRESS;

	@Override
	public TrendDeviceAddress getConnectedDeviceAddress() {
		return this.remoteConnectionAddr;
	}

	@Override
	public IVCncInterface.CommMode getOperationalMode() {
		// '7', and the initial blank before any frame arrives, both fall to the default seven-bit
		// mode.
		switch (this.lastFrameTypeRead) {
			case 'C':
				return IVCncInterface.CommMode.EightBitChkSum;
			case '8':
				return IVCncInterface.CommMode.EightBitNoChkSum;
			default:
				return IVCncInterface.CommMode.SevenBit;
			}
	}
	/**
	 * Destination of the GUID request sent by readInitialStateData.
	 */
	private final static TrendDeviceAddress LOCAL_INC_DEVICE_ADDRESS = new TrendDeviceAddress((short) 0, (short) 126);
	private char lastFrameTypeRead = ' ';
}
