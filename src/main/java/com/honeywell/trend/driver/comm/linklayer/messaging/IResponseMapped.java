package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * Signals that a RequestMessage expects a specific type of ResponseMessage to be received.
 * 
 */
@FunctionalInterface
public interface IResponseMapped
{
	/**
	 * Return the most appropriate type of response given the {@code ResponseMessage} supplied
	 * 
	 * @param respMsg The {@code ResponseMessage} to convert to another more appropriate type.
	 * @return The most appropriate type of response message.
	 */
	public ResponseMessage getExpectedResponse(ResponseMessage respMsg);
}
