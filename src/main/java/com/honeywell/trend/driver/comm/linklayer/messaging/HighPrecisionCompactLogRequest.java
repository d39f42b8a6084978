/*
 * Builds a high precision compact log read as a 7-bit frame with T1 115 and maps each reply to a
 * HighPrecisionCompactLogResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.core.history.HistoryUtil;

/**
 * The request used to read a compact log with high precision.
 */
public class HighPrecisionCompactLogRequest extends RequestMessage implements
		IResponseMapped {

	public HighPrecisionCompactLogRequest(final char frameType, final TrendDeviceAddress dstAddr,
			final byte msgCls, final byte t2, final byte t3, final String data) {
		// The caller's tags, message class and data string go into the frame, and the length is
		// the data's byte length plus 10, which must match the built array.
		super(frameType, CoreBuildingUtils.make7bitSingleFrame(dstAddr,
				(byte) 115, t2, t3, msgCls,
				HistoryUtil.convertStringToBytes(data)),
				CoreBuildingUtils.get7bitFrameLength(HistoryUtil
						.getBytesLength(data)));
	}

	/**
	 * Unlike CompactLogRequest, no interval is handed to the response.
	 */
	@Override
	public ResponseMessage getExpectedResponse(ResponseMessage respMsg) {
		return new HighPrecisionCompactLogResponse(respMsg);
	}

}
