/*
 * Builds one fixed broadcast poll frame of frame type '7' and maps every reply to a
 * CncPollResponse. Several replies can come back to one poll.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

/**
 * Trend CNC Poll request. It is a Trend specific broadcast message that C-Bus
 * CNCs respond to. More than one can be in a response.
 */
public class CncPollRequest extends RequestMessage implements
		IResponseMapped {

	public CncPollRequest() {
		// Tags 119, 54, 57, message class 5 and an empty data field, sent to a fixed
		// TrendDeviceAddress through make7bitSingleFrame.
		super(
				'7',
				CoreBuildingUtils.make7bitSingleFrame(new TrendDeviceAddress(
						(short) 0, (short) 10), (char) 119, (char) 54,
						(char) 57, (byte) 5,
						CoreBuildingUtils.EMPTY_BYTE_ARRAY));
	}

	/**
	 * Each reply is wrapped as a CncPollResponse so callers can tell poll acknowledgements apart
	 * by their class.
	 */
	@Override
	public ResponseMessage getExpectedResponse(
			final ResponseMessage respMsg) {
		return new CncPollResponse(respMsg);
	}

}
