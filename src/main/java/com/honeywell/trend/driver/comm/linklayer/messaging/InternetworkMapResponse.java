/*
 * Gives internetwork map replies their own type while reusing LocalLanMapResponse's handling.
 * InternetworkMapRequest.getExpectedResponse builds it from the generic reply.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * A Honeywell (TREND) internetwork map response, handled as a LocalLanMapResponse.
 */
public class InternetworkMapResponse extends LocalLanMapResponse implements IValidatableResponse
{

	/**
	 * Constructor: Direct use of LocalLanMapResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameTypeParam the frame type
	 * @param frameData the frame data
	 * @param dataLength the length of the frame data
	 */
	public InternetworkMapResponse(long receptionStartTime, char frameTypeParam, byte[]frameData,int dataLength)
	{
		// Passes all frame details unchanged to LocalLanMapResponse.
		super(receptionStartTime, frameTypeParam, frameData,dataLength);
	}

	/**
	 * Constructor: Direct use of LocalLanMapResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameTypeParam the frame type
	 * @param frameData the frame data
	 */
	public InternetworkMapResponse(long receptionStartTime, char frameTypeParam, byte[]frameData)
	{
		// Same as the constructor above, without an explicit data length.
		super(receptionStartTime, frameTypeParam, frameData);
	}

	/**
	 * Initialize from a general ResponseMessage(e.g. as returned from the send() method)
	 * @param rspMsg The ResponseMessage to elevate to an InternetworkMapResponse
	 */

	public InternetworkMapResponse(ResponseMessage rspMsg)
	{
		// Converts a generic reply, such as one returned from send, into this type.
		super(rspMsg);
	}
}
