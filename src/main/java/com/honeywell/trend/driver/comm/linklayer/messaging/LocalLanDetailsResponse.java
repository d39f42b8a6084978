/*
 * Gives local LAN details replies their own type while keeping LocalCncDetailsResponse's
 * validation, field extraction and getters. LocalLanDetailsRequest.getExpectedResponse creates it
 * from the generic reply.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * A Honeywell (TREND) local LAN details response, handled as a LocalCncDetailsResponse.
 */
public class LocalLanDetailsResponse extends LocalCncDetailsResponse implements IValidatableResponse
{
	/**
	 * Constructor: Direct use of LocalCncDetailsResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameType the frame type
	 * @param frameData the frame data
	 * @param dataLength the length of the frame data
	 */
	public LocalLanDetailsResponse(long receptionStartTime, char frameType, byte[]frameData,int dataLength)
	{
		// Passes all frame details unchanged to LocalCncDetailsResponse.
		super(receptionStartTime, frameType, frameData, dataLength);
	}

	/**
	 * Constructor: Direct use of LocalCncDetailsResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameType the frame type
	 * @param frameData the frame data
	 */
	public LocalLanDetailsResponse(long receptionStartTime, char frameType, byte[]frameData)
	{
		// Same as the constructor above, without an explicit data length.
		super(receptionStartTime, frameType, frameData);
	}

	/**
	 * Initialize from a general ResponseMessage(e.g. as returned from the send() method)
	 * @param rspMsg The ResponseMessage to elevate to a LocalLanDetailsResponse
	 */
	public LocalLanDetailsResponse(ResponseMessage rspMsg)
	{
		// Converts a generic reply, such as one returned from send, into this type.
		super(rspMsg);
	}
}
