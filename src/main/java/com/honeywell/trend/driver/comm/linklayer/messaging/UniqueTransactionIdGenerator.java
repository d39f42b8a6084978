/*
 * Hands out transaction IDs whose T2 and T3 characters come from one shared byte counter, steering
 * new requests away from IDs still held by pending transactions. setupTransactionIdForMessage
 * picks the ID and writes its T2/T3 back into the message, so the frame that goes out matches the
 * ID the matcher will look up. Besides the counter, each ID folds in the site ID, the destination
 * LAN and address, and a hash of T1, T2 and T3. The counter is only stepped under a lock, so
 * concurrent senders never get the same counter value.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionId;
import com.honeywell.trend.driver.comm.linklayer.TransactionMatcher;
import com.honeywell.trend.driver.core.BTrendSystem;

/**<p>
 * Assigns Transaction IDs so as to ensure that each message sent through a given CNC ('C3' Unit type) interface is unique in the T2 and T3 field combination.
 * This is intended to minimize the chance of 'cross-over' where a delayed packet for some PCT that has timed out is received, and a second PCT is also created
 * with the same transaction ID which then mistakenly gets that packet 'assigned' to it.</p>
 */
public class UniqueTransactionIdGenerator
{
	/**
	 * Assigns the next unique T2/T3 values to the message.
	 *
	 * @return The transaction ID used for the message.
	 */
	public long setupTransactionIdForMessage(BTrendSystem trendSystem, RequestMessage requestMessage)
	{
		long transactionId=getTransactionIdForNextSequenceNumber(trendSystem,requestMessage);
		// Override any T2/T3 values from message building with the new values
		char t2=(char)TransactionId.getT2(transactionId);
		char t3=(char)TransactionId.getT3(transactionId);
		// Must follow ID selection: T2/T3 set while the message was built are replaced so replies
		// match this ID.
		requestMessage.overrideT23(t2,t3);
		return transactionId;
	}

	
	/**
	 * <p>
	 * Advances the counter until the resulting transaction ID is not used by any transaction still being processed.
	 * The upper four bits of the counter give the T2 field and the lower four bits the T3 field.</p>
	 * 
	 * @param trendSystem
	 * @param newRequestMessage
	 * @return Encoded transaction ID
	 */
	private long getTransactionIdForNextSequenceNumber(BTrendSystem trendSystem, RequestMessage newRequestMessage)
	{
		// Remembered so the search can tell when the counter has come back round to where it
		// began.
		byte start=currentCounter; // for unlikely case where we actually wrap around
		final int siteId=trendSystem.getVCncConnectionManager().getSiteId();
		final TransactionMatcher transactionMatcher=trendSystem.getTransactionMatcher();
		boolean hasFixedLanAddr=newRequestMessage.isFromOrToCncInterface() || newRequestMessage.getForceTransactionThroughLocalCnc();
		// Site ID and matcher are read outside the lock; only the counter step and the search are
		// serialized.
		synchronized (exclusiveAccessLock)
		{
			while (true)  // loop till found an acceptable ID
			{
				if ((currentCounter&0xFF)==255)
				{
					currentCounter=1; // Start over at 1
				}
				else
					++currentCounter;
				if (!hasFixedLanAddr)
				{
					long transactionId=encodeTransactionIdFromCurrentCounter(siteId,newRequestMessage);
					// Test whether this transactionId is already in use
					if (transactionMatcher.RetrievePctForTransactionId(transactionId)==null)
						return transactionId;
					// Once the counter is back at start, every value has been tried, so control
					// drops to the return rather than looping forever.
					if (currentCounter!=start)
						continue;
				}
				// Messages through or to the CNC skip the uniqueness check; after a full wrap the current ID is used anyway
				return encodeTransactionIdFromCurrentCounter(siteId,newRequestMessage);
			}
		}
	}
	
	/**
	 * Encode transaction ID without any check for uniqueness.
	 * 
	 * @param siteId
	 * @param newRequestMessage
	 * @return Encoded transaction ID
	 */
	private long encodeTransactionIdFromCurrentCounter(final int siteId, RequestMessage newRequestMessage)
	{
		byte t1Byte=newRequestMessage.getT1();
		// Example: counter 0x2B gives (0x20)>>>4 = 2, so T2 is '2', and 0xB gives T3 'B'. A
		// negative byte widens to int, but the masks still leave 0 to 15.
		byte t2Byte=(byte)getHexCharacter((currentCounter&0xF0)>>>4); // upper 4 bits
		byte t3Byte=(byte)getHexCharacter(currentCounter&0xF); // lower 4 bits
		return TransactionId.encode(siteId,(short)newRequestMessage.getDestLanAddr(),(short)newRequestMessage.getDestAddr(),TransactionId.calculateMessageTypeHash(t1Byte,t2Byte,t3Byte));
	}

	/**
	 * @param fourBitValue Any value 0-15 (shown in hex)
	 * @return Corresponding 'hex' character (0-9A,B,C,D,E,F)
	 */
	private static char getHexCharacter(int fourBitValue)
	{
		// Both callers mask to four bits, so this throw is not reached from within this class.
		if (fourBitValue<0 || fourBitValue>15)
			throw new RuntimeException("Cannot convert 0x"+Integer.toHexString(fourBitValue)+" to simple hex character");
		// 0 to 9 map to '0' to '9' and 10 to 15 to 'A' to 'F'; for example 12 gives 'A'+2 = 'C'.
		return (char)((fourBitValue<10)?('0'+fourBitValue):('A'+(fourBitValue-10)));
	}

	/**
	 * Shared by every message using this generator instance and read or written only while
	 * exclusiveAccessLock is held.
	 */
	private byte currentCounter=0;
	private final Object exclusiveAccessLock = new Object();


}
