/*
 * Typed wrapper that copies a reply to a CncPollRequest and adds no behaviour of its own.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * Acknowledgment to a CNC poll. More than one can be in a response.
 */
public class CncPollResponse extends ResponseMessage {

	public CncPollResponse(final ResponseMessage msg) {
		super(msg);
	}

}
