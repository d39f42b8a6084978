/*
 * Received frame that extends MessageFrame with the time reception started, a transaction id and a
 * flag showing whether it was matched to a request. It also classifies the frame by its class
 * code.
 */
package com.honeywell.trend.driver.comm;

import com.honeywell.trend.driver.comm.linklayer.ITrendFrameConstants;
import com.honeywell.trend.driver.comm.linklayer.MessageFrame;

public class ResponseMessage extends MessageFrame implements ITrendFrameConstants
{
	public ResponseMessage(long receptionStartTime, char frameType, byte[] frameData, int dataLength)
	{
		super(frameType, frameData, dataLength);
		this.receptionStartedTicks = receptionStartTime;
	}

	// Shorter constructor without length (that will then take the whole data length)
	public ResponseMessage(long receptionStartTime, char frameType, byte[] frameData)
	{
		super(frameType, frameData);
		this.receptionStartedTicks = receptionStartTime;
	}

	/**
	 * The copy takes only the frame type, data, length and reception time; the transaction id and
	 * the matched flag start again at 0 and false.
	 */
	public ResponseMessage(ResponseMessage rspMsg)
	{
		super(rspMsg.frameType, rspMsg.frameData, rspMsg.dataLength);
		this.receptionStartedTicks = rspMsg.receptionStartedTicks;
	}

	/*******************************************************************************/
	// Methods
	public final boolean isSYN()
	{
		// Compares the class code with 22 here and with 21 in isNAK. The sequenced task uses isNAK
		// to let NAK'd confirmed writes continue.
		return this.getClsCode() == 22;
	}

	public final boolean isNAK()
	{
		return this.getClsCode() == 21;
	}

	public long getReceptionTicks()
	{
		return this.receptionStartedTicks;
	}

	/*******************************************************************************/
	// Support structure to store start time of request receptions
	protected long receptionStartedTicks = -1; // Unknown

	public long getFrameStartReadTicks()
	{
		return this.receptionStartedTicks;
	}

	public int getRawReadLength()
	{
		return this.dataLength;
	}

	/*******************************************************************************/
	// Allows to derive matching with request transaction object
	private long transactionId = 0;

	public long getTransactionId()
	{
		return this.transactionId;
	}

	public void setTransactionId(long txId)
	{
		this.transactionId = txId;
	}

	/**
	 * Neither this flag nor transactionId is set by any constructor; both keep their defaults
	 * until the setters run.
	 */
	private boolean matchedToRequest = false;

	public boolean getMatchedToRequest()
	{
		return this.matchedToRequest;
	}

	public void setMatchedToRequest(boolean matchedToRequest)
	{
		this.matchedToRequest = matchedToRequest;
	}
	/*******************************************************************************/
}
