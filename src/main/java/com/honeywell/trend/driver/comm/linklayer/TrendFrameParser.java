/*
 * Turns raw channel bytes into ResponseMessage frames with a byte-at-a-time state machine, then
 * hands each frame either to the RX frame manager thread or to an override handler. The state,
 * partial frame buffer and mode flag live in fields, so a frame split across two reads is finished
 * on the next receiveFrames call; nothing in this class locks them. A frame runs from an STX to an
 * ETX byte, the top bit of each marker picks 7-bit or 8-bit handling, and a plain ETX is followed
 * by one checksum byte. Receive counters and times feed spy and the getters.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.CoreParsingUtils;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

public class TrendFrameParser implements ITrendFrameConstants {

	/**
	 * Handler that receives parsed frames in place of the RX frame manager
	 * thread.
	 *
	 */
	public static interface INewFrameHandler {
		/**
		 * Called directly from receiveFrames, on the caller's thread, once per complete frame.
		 */
		public void handleNewFrame(ResponseMessage msg);
	}

	public TrendFrameParser(final TrendContextualisedLogger cncLogger) {
		this.cncLogger = cncLogger;
		this.ioLogger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_COMMS_IO, cncLogger.getContextPrefix());
	}

	public void overrideNewFrameHandler(final INewFrameHandler nfh) {
		// Passing null removes the override, so frames go back to the RX frame manager thread.
		this.redirectedFrameHandler = nfh == null ? Optional.empty() : Optional.of(nfh);
	}

	private Optional<TrendFrameParser.INewFrameHandler> redirectedFrameHandler = Optional.empty();

	/**
	 * Ties this parser to its continuation frame manager.
	 *
	 * @param cfm
	 *            The parent continuation frame manager instance.
	 */
	protected void continuationFrameHandlerAllocated(final ContinuationFrameManager cfm) {
		this.cfm = cfm;
	}

	/**
	 * Parses the received bytes into frames and passes each frame on.
	 *
	 * @param vcnc
	 *            the virtual CNC the frames were received on.
	 * @param buffer
	 *            a byte buffer with data to process into frames - the buffer is
	 *            flipped into read mode and read to its limit and then cleared.
	 */
	public void receiveFrames(final BVirtualCnc2 vcnc, final ByteBuffer buffer) {
		// Flip turns the write position into the read limit, so the caller must leave the buffer
		// in write mode.
		buffer.flip();

		while (buffer.hasRemaining()) {
			// Null means the buffer ran out mid-frame; the partial frame stays in recvBuffer and
			// resumes on the next call.
			final ResponseMessage inboundMsg = receive(buffer);
			if (inboundMsg != null) {
				if (ioLogger.isLoggable(Level.FINE)) {
					ioLogger.fine("[RX] " + inboundMsg.toDebugString());
				}
				// update the stats - record last time of non-w00 commands
				if (!CoreParsingUtils.isOverviewComms(inboundMsg)) {
					// Uses the message's own reception ticks, taken when the frame completed.
					rxTimeNonW00 = inboundMsg.getReceptionTicks();
				}
				if (!redirectedFrameHandler.isPresent()) {
					// submit an RX Message received task to the RX frame manager thread
					RxFrameManagerThread.submitTask(new RxFrameManagerThread.RxMessageReceivedTask(vcnc, inboundMsg));
				} else {
					redirectedFrameHandler.get().handleNewFrame(inboundMsg);
				}
			}
		}
		// Readies the buffer for the next channel read; any unfinished frame is kept in
		// recvBuffer.
		buffer.clear();
	}

	/**
	 * Reads bytes from the buffer until a frame is complete or the buffer is
	 * empty.
	 *
	 * @param buffer
	 *            the read buffer passed in from the channel manager - This must be
	 *            previously flipped.
	 * @return A non-null frame encoded inside a {@link ResponseMessage} if a frame
	 *         has become available otherwise null.
	 */
	private ResponseMessage receive(final ByteBuffer buffer) {
		ResponseMessage rm;
		final byte CR = 0xd;

		while (buffer.hasRemaining()) {
			byte readValue = buffer.get();
			switch (currentState) {
			case WAIT_STX:
				// Masking off the top bit makes 0x02 and 0x82 both count as STX, and 0x03 and 0x83
				// both as ETX; the unmasked byte then picks the mode.
				switch (readValue & 0xff & 0x7f) {
				case 2: // STX
					// A position above zero means leftover bytes; bad logs and drops them before
					// the new STX is stored at position 0.
					if (recvBufferPos > 0)
						bad("got another STX before previous ETX");
					recvBuffer[recvBufferPos++] = readValue;
					if (readValue == 2) // plain STX: 7-bit mode
						is7bitMode = true;
					else { // full and unchanged 8-bit mode
						is7bitMode = false;
						// Seeds checksum with the 8-bit STX byte; nothing else in this class
						// changes it before the trailing byte is compared.
						checksum = readValue;
					}
					currentState = WAIT_ETX;
					break;
				case 3: // ETX
					bad("got ETX while waiting for STX");
					break;
				default:
					/*
					 * Catch the case where we erroneously think we have the start of a new frame
					 * when we really have the end of the last frame - we don't want to clear the
					 * recve buff if this is the case.
					 */
					if (readValue != CR)
						bad("got data while waiting for STX");
				}
				break;

			case WAIT_ETX:
				switch (readValue & 0xff & 0x7f) {
				case 2: // STX
					// A fresh STX mid-frame restarts the frame: the bytes so far are logged and
					// dropped, and the new STX becomes byte 0 with no state change.
					if (recvBufferPos > 0)
						bad("got STX while waiting for ETX");
					recvBuffer[recvBufferPos++] = readValue;
					if (readValue == 2) // plain STX: 7-bit mode
						is7bitMode = true;
					else { // full and unchanged 8-bit mode
						is7bitMode = false;
						checksum = readValue;
					}
					break;
				case 3: // ETX
					// The ETX byte is kept in the frame; if the buffer is full, storeFrameByte has
					// already dropped the frame and gone back to WAIT_STX.
					if (!storeFrameByte(readValue))
						break;
					// The count includes STX and ETX, so at least 8 bytes must lie between them. A
					// plain 0x03 means a checksum byte still follows; a 0x83 ends the frame at
					// once.
					if (recvBufferPos < 10) { // minimum frame size
						bad("received frame was below minimum size");
						currentState = WAIT_STX;
					} else if (readValue == 3) // plain ETX: a checksum byte follows
						currentState = WAIT_SERIAL_CHECKSUM;
					else { // frame complete
						rm = createReceivedMessage();
						resetParser();
						currentState = WAIT_STX;
						return rm;
					}
					break;
				case '\\':

					// Only an unmasked backslash in 8-bit mode escapes the next byte, and that
					// backslash is not stored; in 7-bit mode, or for 0xDC, the byte is stored like
					// any other.
					if (readValue == '\\' && !is7bitMode) {
						// this is a literal value - don't do anything now but place
						// the next byte straight in the buffer.
						currentState = WAIT_LITERALISING;
						break;
					}
					// otherwise it is just a regular byte - fall through
				default:
					// The result is ignored here: on overflow the state is already WAIT_STX, so
					// the rest of the oversized frame is skipped until the next STX.
					storeFrameByte(readValue);
				}
				break;
			// never set by this parser
			case WAIT_CHECKSUM:
				bad("read byte while waiting for checksum");
				currentState = WAIT_STX;
				break;
			case WAIT_LITERALISING:
				// The escaped byte is stored as is, even when it equals STX or ETX, and then
				// normal scanning resumes.
				if (storeFrameByte(readValue))
					currentState = WAIT_ETX;
				break;
			case WAIT_SERIAL_CHECKSUM:
				rm = null;
				/*
				 * a checksum equal to STX is received incremented by one
				 */
				if (checksum == 2)
					readValue--;
				// Example: with checksum 2, a received 3 is decremented to 2 and matches. The
				// checksum byte itself is never stored in the frame.
				if (readValue == checksum)
					rm = createReceivedMessage();
				else {
					chksumErrors++;
					bad("wrong checksum on frame, expected " + checksum + ", got " + readValue);
				}
				// Whether or not the checksum matched, the buffer is reset and the parser waits
				// for the next STX.
				resetParser();
				currentState = WAIT_STX;
				if (rm != null)
					return rm;
				break;
			}
		}
		return null;
	}

	/**
	 * Appends a byte to the frame being assembled, discarding the frame if it
	 * does not fit in the receive buffer.
	 *
	 * @return true if the byte was stored.
	 */
	private boolean storeFrameByte(final byte value) {
		// recvBuffer holds 512 bytes, so a longer frame, STX and ETX included, is discarded whole.
		if (recvBufferPos >= recvBuffer.length) {
			bad("received frame exceeded receive buffer size");
			currentState = WAIT_STX;
			return false;
		}
		recvBuffer[recvBufferPos++] = value;
		return true;
	}

	/**
	 * Must run before resetParser, because both the copy length and the stats update read
	 * recvBufferPos. lastRxTime records when the frame completed, not when its STX arrived.
	 */
	private ResponseMessage createReceivedMessage() {
		lastRxTime = Clock.ticks();
		final byte[] frame = new byte[recvBufferPos];
		System.arraycopy(recvBuffer, 0, frame, 0, frame.length);
		// '7' or '8' tells the message which mode the frame arrived in.
		final ResponseMessage rm = new ResponseMessage(lastRxTime, is7bitMode ? '7' : '8', frame, frame.length);
		updateRxFramesStats();
		return rm;
	}

	private void bad(final String msg) {
		// Counts discard events, one per call, not the number of bytes thrown away.
		binnedBytes++;
		// Logs before resetting so that the hex dump shows the bytes being discarded.
		if (cncLogger.isLoggable(Level.FINEST))
			cncLogger.finest("Bad incoming frame data: " + msg + " ("
					+ ByteArrayUtil.toHexString(recvBuffer, 0, recvBufferPos) + ").");

		resetParser();
	}

	/**
	 * Only rewinds the buffer position; callers set currentState themselves.
	 */
	public void resetParser() {
		recvBufferPos = 0;

	}

	/**
	 * Both stay -1 until the first frame; volatile so that the getters, which take no lock, see
	 * the latest write.
	 */
	private volatile long lastRxTime = -1;
	private volatile long rxTimeNonW00 = -1;

	/**
	 * @return ticks of last non-w00 frame received, see {@link Clock}
	 */
	public long getTicksOfLastDataNonW00FrameRx() {
		return rxTimeNonW00;
	}

	/**
	 * @return ticks of last frame received, see {@link Clock}
	 */
	public long getTicksOfLastFrameRx() {
		return lastRxTime;
	}

	private final byte[] recvBuffer = new byte[512]; // bytes of the frame being assembled
	private int recvBufferPos;
	private boolean is7bitMode;
	private byte checksum;

	/**
	 * A logger for the parent virtual Trend C&C channel from which this parser is
	 * instantiated.
	 */
	private TrendContextualisedLogger cncLogger;

	/**
	 * Logs received frames at FINE level.
	 */
	private TrendContextualisedLogger ioLogger;

	/**
	 * Continuation frame manager reference...
	 */
	private ContinuationFrameManager cfm;

	/**
	 * Kept between calls so that a frame can span several buffers.
	 */
	private int currentState = WAIT_STX;
	private static final int WAIT_STX = 0;
	private static final int WAIT_ETX = 1;
	private static final int WAIT_CHECKSUM = 2;
	private static final int WAIT_LITERALISING = 3;
	private static final int WAIT_SERIAL_CHECKSUM = 4;

	public static final int MAX_FRAME_7BIT_LENGTH = 102;
	public static final int MAX_FRAME_8BIT_LENGTH = 284;

	public final void spy(final SpyWriter out) throws Exception {
		out.startProps("Receiver Session Stastics");

		// Any exception while filling the table is swallowed, so endProps always closes the
		// section.
		try {
			final DecimalFormat df0dp = new DecimalFormat("#");

			out.prop("Current state", getDebugStateString(currentState));
			// Converts ticks to wall time by subtracting the ticks elapsed since the last frame
			// from the current time; blank before any frame.
			out.prop("Last frame start time",
					(lastRxTime != -1)
							? (BAbsTime.now().subtract(BRelTime.make(Clock.ticks() - lastRxTime))
									.toString(TrendUtil.showSecMsContext))
							: "");
			final BAbsTime lastReset = BAbsTime.make(lastStatsResetTime.getMillis());
			if (!lastReset.isNull())
				out.prop("Last stats reset time", lastReset.toString(TrendUtil.showSecMsContext));
			out.prop("Total framed", TrendUtil.getUserFriendDataTransfer(totalBytes));
			out.prop("Unframed", TrendUtil.getUserFriendDataTransfer(binnedBytes));
			out.prop("Parity error frames", df0dp.format(parityErrors));
			out.prop("Checksum error frames", df0dp.format(chksumErrors));
			out.prop("Total frames read", df0dp.format(totalMessagesReceived));
			// Guarded against zero frames; e.g. 3000 framed bytes over 30 frames shows 100.
			if (totalMessagesReceived > 0)
				out.prop("Average frame size",
						TrendUtil.getUserFriendDataTransfer(Math.round((double) totalBytes / totalMessagesReceived)));

		} catch (final Exception e) {
		}

		out.endProps();
	}

	/**
	 * WAIT_CHECKSUM and WAIT_SERIAL_CHECKSUM share one label.
	 */
	private static final String getDebugStateString(final int state) {
		switch (state) {
		case WAIT_STX:
			return "Awaiting start of frame";

		case WAIT_ETX:
			return "Awaiting end of frame";

		case WAIT_SERIAL_CHECKSUM:
		case WAIT_CHECKSUM:
			return "Awaiting 8-bit frame checksum";

		case WAIT_LITERALISING:
			return "Awaiting literalised character";
		}

		return "Unknown state [" + state + ']';
	}

	/**
	 * Updates Rx stats.
	 */
	private void updateRxFramesStats() {
		// reset the counters before totalBytes can overflow
		if (totalBytes > (Long.MAX_VALUE - 200)) {
			// All counters restart together so the averages stay consistent, and the reset time is
			// recorded for spy.
			totalBytes = 0;
			binnedBytes = 0;
			parityErrors = 0;
			chksumErrors = 0;
			totalMessagesReceived = 0;
			lastStatsResetTime = BAbsTime.now();
		}

		// Adds the stored frame length, which counts STX and ETX but never a trailing checksum
		// byte.
		totalBytes += recvBufferPos;
		totalMessagesReceived++;
	}

	/**
	 * Total messages received.
	 *
	 * @return the number of frames received since the last stats reset.
	 */
	public long getTotalMessagesReceived() {
		return totalMessagesReceived;
	}

	/**
	 * @return the number of times incoming data was discarded as bad.
	 */
	public long getBinnedBytes() {
		return binnedBytes;
	}

	protected long totalBytes;
	protected long binnedBytes;
	protected long parityErrors;
	protected long chksumErrors;
	protected long totalMessagesReceived;
	protected BAbsTime lastStatsResetTime;

	{
		// Counters start at zero and the reset time at BAbsTime.NULL until the first overflow
		// reset.
		totalBytes = binnedBytes = parityErrors = chksumErrors = totalMessagesReceived = 0;
		lastStatsResetTime = BAbsTime.NULL;
	}

}
