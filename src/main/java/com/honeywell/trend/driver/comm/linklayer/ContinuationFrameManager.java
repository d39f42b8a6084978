/*
 * Reassembles a response that arrives split across continuation frames. processNewTrendFrame files
 * each frame under its transaction id in a map of FragmentedFrameSequence buckets, at the slot
 * given by its continuation number, and returns true once a frame marked as last is present with
 * no gaps before it. The caller then calls getFullyBuiltResponseMessage, which merges the data
 * sections into one ResponseMessage and drops the bucket. ensureNoDataForTransactionId and
 * removeFrameSegments drop a bucket early. Map access in the count, lookup, removal and processing
 * paths is guarded by exclusiveLock.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Manager for multiple in bound frames. This will manage and hold responses until all data responses have been received. 
 * Once all frames are received it will then generate the message and return it.
 *
 *
 */
public final class ContinuationFrameManager
{
	/**
	 * Guards sequenceLookupMap for the count, lookup, removal and frame-processing methods.
	 */
	private final Object exclusiveLock = new Object();

	/**
	 * Creates a new instance of the <code>ContinuationFrameManager</code>
	 * 
	 * @param log The logger to log messages against
	 */
	public ContinuationFrameManager(TrendContextualisedLogger log)
	{
		// Rejecting a null logger here lets every later path log without a null check.
		if (log == null)
			throw new RuntimeException("Programatic error: Logger cannot be null for ContinuationFrameManager!");

		this.log = log;
	}

	/**
	 * Gets the count of all the frame segment combinations waiting to be completed.
	 * That is, the number of buckets awaiting the completion of one of their fragments.
	 * 
	 * @return The count of pending frame segments awaiting completion
	 */
	public int getContinuationFrameSegmentsInProcess()
	{
		synchronized (this.exclusiveLock)
		{
			return this.sequenceLookupMap.size();
		}
	}

	/**
	 * Removes any collected frame data for the specified transaction identifier. In the event of a connection timeout
	 * we can have partially collected and stored non-processed messages.
	 * 
	 * @param transactionId The transaction identifier to remove the data for
	 */
	public void ensureNoDataForTransactionId(long transactionId)
	{
		synchronized (this.exclusiveLock)
		{
			// Removing an id that has no bucket does nothing, so this may be called whether or not
			// frames were stored.
			this.sequenceLookupMap.remove(transactionId);
		}
	}

	public void removeFrameSegments(ResponseMessage frameFromSequence)
	{
		// Uses only the frame's transaction id; the rest of the frame is not inspected.
		ensureNoDataForTransactionId(frameFromSequence.getTransactionId());
	}

	/**
	 * Processes the new response data, if the response a frame sequence, it will stored against it's unit for frame assemble.
	 * 
	 * @param rxTf The response to process
	 * @return Returns {@code true} if all frames have been collected. 
	 */
	public final boolean processNewTrendFrame(ResponseMessage rxTf)
	{
		synchronized (this.exclusiveLock)
		{
			// The whole lookup, insert and completeness check runs under the lock, so it sees one
			// consistent bucket.
			return processThreadProtectedNewTrendFrame(rxTf);
		}
	}

	/**
	 * Processes the new response data, if the response a frame sequence, it will stored against it's unit for frame assemble.
	 * 
	 * @param rxTf The response to process
	 * @return Returns {@code true} if all frames have been collected. 
	 */
	private boolean processThreadProtectedNewTrendFrame(ResponseMessage rxTf)
	{
		if (rxTf == null)
			return false;

		boolean isContinuationFrame = rxTf.isContinuationFrame();
		// The lookup takes exclusiveLock again, which Java monitors allow because the lock is
		// reentrant.
		FragmentedFrameSequence ffs = getFragmentedFrameSequenceForUid(rxTf.getTransactionId());
		// A non-continuation frame with no bucket is an ordinary single response and is left
		// alone. A non-continuation frame whose id already has a bucket is still added to it.
		if (isContinuationFrame == false && ffs == null)
			return false;

		if (this.log.isLoggable(Level.FINEST))
		{
			if (ffs == null)
				this.log.finest("First continuation frame detected for messsage with id " + TransactionId.toDebugString(rxTf.getTransactionId()) + '.');
			else
				this.log.finest("Next continuation frame recieved for messsage with id " + TransactionId.toDebugString(rxTf.getTransactionId()) + ". Continuation number = " + rxTf.getContinuationFrameNumber() + '.');
		}

		// The first frame seen for an id creates the bucket; later frames reuse it.
		if (ffs == null)
		{
			ffs = new FragmentedFrameSequence(rxTf.getTransactionId());
			this.sequenceLookupMap.put(rxTf.getTransactionId(), ffs);
		}

		addContinuationFrame(rxTf.getTransactionId(), rxTf, ffs);

		// Completeness is judged over the whole bucket, so an out-of-order frame that fills the
		// last gap also returns true.
		if (ffs.hasAllFrames())
		{
			if (this.log.isLoggable(Level.FINEST))
				this.log.finest("All continuation frames received for message with id " + rxTf.getTransactionId() + '.');

			return true;
		}

		return false;
	}

	/**
	 * Adds the continuation frame to the specified message state container.
	 * 
	 * @param uidRef The unique identifier of this segment
	 * @param rxTf The new segment
	 * @param ffs The actual state of all the segments received up to this point
	 */
	private void addContinuationFrame(long uidRef, ResponseMessage rxTf, FragmentedFrameSequence ffs)
	{
		// The received number is mapped to an absolute slot so sequences can pass 100 frames; with
		// 98 slots filled, a received 0 becomes slot 100.
		int contNumber = ffs.calculateTrueContId(rxTf.getContinuationFrameNumber());
		// Pads with nulls up to the slot, so frames arriving out of order leave gaps that
		// hasAllFrames detects. For example, with size 3 and slot 5 the loop adds slots 3, 4 and 5
		// as null, then slot 5 is set.
		if (contNumber >= ffs.size())
		{
			// Reserves ten spare slots beyond the target, so the next few frames do not force the
			// list to grow.
			ffs.ensureCapacity(contNumber + 10);
			while (ffs.size() <= contNumber)
				ffs.add(null);

			ffs.set(contNumber, rxTf);
		}
		else if (ffs.get(contNumber) == null)
			ffs.set(contNumber, rxTf);
		else
		{
			// A duplicate keeps the first copy; the new frame is dropped and logged only at
			// FINEST.
			if (this.log.isLoggable(Level.FINEST))
				this.log.finest("Duplicate continuation number " + contNumber + " received for message with id " + TransactionId.toDebugString(rxTf.getTransactionId()) + '.');
		}
	}

	/**
	 * Gets the current frame segment information for the specified unique identifier.
	 * 
	 * @param uid The ID of the frame segment state to retrieve
	 * @return The state, {@code null} if not state is contained
	 */
	public final FragmentedFrameSequence getFragmentedFrameSequenceForUid(long uid)
	{
		synchronized (this.exclusiveLock)
		{
			// Returns the live bucket rather than a copy.
			return this.sequenceLookupMap.get(uid);
		}
	}

	/**
	 * Bulds the full frame sequence as one singular response message object using the specified unique identifier.
	 * 
	 * @param tid The unique identifier for the frame segments to combine
	 * @return A merged response object
	 */
	public ResponseMessage getFullyBuiltResponseMessage(long tid)
	{
		// Expects a complete bucket for this id, that is, one for which processNewTrendFrame has
		// returned true.
		FragmentedFrameSequence ffs = getFragmentedFrameSequenceForUid(tid);

		// Size of the data from each segment, discarding the 9 header bytes,
		// plus the 9 header bytes and the 3 trailing bytes of the merged frame
		int totalDataLength = ffs.stream().map(rm -> 1 + (rm.getLastDataPositionInclusive() - 9)).mapToInt(i -> i).sum();
		// Two segments whose last data positions are 20 and 15 give 12 + 7 = 19 data bytes, so the
		// merged array is 19 + 9 + 3 = 31 bytes.
		byte[] newRawDatafield = new byte[totalDataLength + 9 + 3];
		// Data is packed straight after the 9-byte header, in slot order, which is continuation
		// order.
		int insertPos = 9;
		for (ResponseMessage rm : ffs)
		{
			int lengthToClone = rm.getLastDataPositionInclusive() - 9 + 1;
			// Copies each segment's data section, from index 9 through its last data position
			// inclusive.
			System.arraycopy(rm.getRawDataRef(), 9, newRawDatafield, insertPos, lengthToClone);
			insertPos += lengthToClone;
		}

		// Now we copy over the header and trailer from the last received segment
		ResponseMessage lastMsg = ffs.get(ffs.size() - 1);
		byte[] rawDataRef = lastMsg.getRawDataRef();
		System.arraycopy(rawDataRef, 0, newRawDatafield, 0, 9);
		// The 3 bytes just after the last segment's data become the final 3 bytes of the merged
		// array.
		System.arraycopy(rawDataRef, lastMsg.getLastDataPositionInclusive() + 1, newRawDatafield, newRawDatafield.length - 3, 3);

		// The frame type of the merged message is derived from the first segment
		ResponseMessage firstResp = ffs.get(0);
		char newFrameType;
		// '7' stays '7', while '8' and 'C' both become '8'. Any other type throws before the
		// bucket is removed, so its frames stay stored.
		switch (firstResp.getFrameType())
		{
			case '7':
				newFrameType = '7';
				break;

			case '8':
			case 'C':
				newFrameType = '8';
				break;

			default:
				throw new RuntimeException("Unexpected frame type! '" + firstResp.getFrameType() + "'");
		}

		// The bucket is dropped only after a successful merge, so a later frame with this id
		// starts a fresh sequence.
		ensureNoDataForTransactionId(tid);
		// Reception ticks come from the first segment, while header and trailer come from the
		// last.
		return new ResponseMessage(firstResp.getReceptionTicks(), newFrameType, newRawDatafield);
	}

	/**
	 * Represents a collection of loosely related frame sequences. This is used as we know jobs get a ranged Id set aside for them
	 * so if we assign an Id to this class and put it into a LUTS then we can simply lookup against it and not have to deal with as much rubbish from mixing.
	 * 
	 *
	 */
	private static class FragmentedFrameSequence implements Iterable<ResponseMessage>
	{
		/**
		 * Creates a new instance of a frame sequence state
		 * 
		 * @param uid The unique ID for this bucket of segments
		 */
		public FragmentedFrameSequence(long uid)
		{
			this.uid = uid;
		}

		/**
		 * It is theoretically possible for frames to go over 100
		 * and recycles back to 0, this function works out based on
		 * what is currently in the array and the frame number we
		 * want to add what final Id it should be.
		 * 
		 * n is (size + 50) / 100.
		 * . If frameNumber % 100 is under 50 we add n * 100 to it
		 * . Otherwise we add (n - 1) * 100 to it, or nothing when n is 0
		 * 
		 * Examples:
		 * 	- If we are at ranged Id 95 with size 95 we need to legit ID=95
		 *  - If we are at ranged Id 98 with size 98 we need to legit ID=98
		 *  - If we are at ranged id  0 with size 98 we need to legit ID=100, we need to look 2 back
		 *  - If we are at ranged id  0 with size 99 we need to legit ID=100, we need to look 1 back
		 *  - If we are at ranged id  1 with size 99 we need to legit ID=101, we need to look 1 back
		 *  - If we are at ranged id  1 with size 98 we need to legit ID=101, we need to look 2 back
		 *  - If we are at ranged id 99 with size 98 we need to legit ID=99
		 *  - If we are at ranged id 99 with size 99 we need to legit ID=99
		 *  - If we are at ranged id 98 with size 99 we need to legit ID=98
		 * 
		 * @param rangedContId The continuation number as received in the frame
		 * @return The position of the frame in the collection
		 */
		public int calculateTrueContId(int rangedContId)
		{
			// n is the number of hundreds to add for low received numbers. With 150 slots filled,
			// n is 2: a received 3 becomes 203, and a received 60 gets (2 - 1) * 100 added to
			// become 160.
			int hundredOffsetForunderFifty = (this.framesRead.size() + 50) / 100;
			return rangedContId + (rangedContId % 100 < 50 ? (hundredOffsetForunderFifty * 100) : (Math.max(hundredOffsetForunderFifty, 1) - 1) * 100);
		}

		/**
		 * Gets the unique identifier assigned to this bucket
		 * @return the uid
		 */
		public final long getUid()
		{
			return this.uid;
		}

		// Delegate methods on to the held list.
		public void add(ResponseMessage msg)
		{
			this.framesRead.add(msg);
		}

		public ResponseMessage get(int index)
		{
			return this.framesRead.get(index);
		}

		public void set(int index, ResponseMessage msg)
		{
			this.framesRead.set(index, msg);
		}

		public int size()
		{
			return this.framesRead.size();
		}

		public Stream<ResponseMessage> stream()
		{
			return this.framesRead.stream();
		}

		@Override
		public Iterator<ResponseMessage> iterator()
		{
			return framesRead.iterator();
		}

		public void ensureCapacity(int minCapacity)
		{
			this.framesRead.ensureCapacity(minCapacity);
		}

		/**
		 * Checks the collection to see if the given number of continuation frames has been received or not.
		 * 
		 * @return Returns true if we have received all frames
		 */
		public boolean hasAllFrames()
		{
			// Checks the highest slot first: unless it holds a frame marked as the last entry, the
			// sequence cannot be complete and the full scan is skipped.
			ResponseMessage lastFrame = this.framesRead.get(this.framesRead.size() - 1);
			if (lastFrame == null || lastFrame.isContinuationFrameLastEntryMarked() == false)
				return false;

			// Now ensure all the other frames are present
			for (int i = 0; i < this.framesRead.size(); i++)
			{
				// A null slot is a gap left by the padding in addContinuationFrame, meaning a
				// frame in the middle is still missing.
				if (this.framesRead.get(i) == null)
					return false;
			}

			// All present
			return true;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("FFS={uid=\"").append(this.uid).append(",CurrentFrameCount=").append(this.framesRead.size());

			if (this.framesRead.size() > 0)
			{
				sb.append(",FramesRead=");
				// Null gaps print as NULL, so missing frames show up in the output.
				sb.append(this.framesRead.stream().map(i -> ("[" + (i == null ? "NULL" : i.toDebugString()) + "]")).collect(Collectors.joining(",")));
			}

			sb.append("}");
			return sb.toString();
		}

		/** An empty array of response messages */
		private static ResponseMessage[] RETURN_CAST = new ResponseMessage[0];

		/** The unique Id of this collection */
		private long uid;

		/** The segments contained within this collection, indexed by continuation number */
		private ArrayList<ResponseMessage> framesRead = new ArrayList<>();
	}

	@Override
	public String toString()
	{
		// Lists each transaction id with its bucket's description, joined by commas.
		return this.sequenceLookupMap.keySet().stream().map(x -> x.toString() + "=" + this.sequenceLookupMap.get(x).toString()).collect(Collectors.joining(","));
	}

	/** The lookup map for the transaction identifiers to the current states */
	private final HashMap<Long, FragmentedFrameSequence> sequenceLookupMap = new HashMap<>();

	/** The trend logger, ensures this must be set for all paths going in */
	private final TrendContextualisedLogger log;
}
