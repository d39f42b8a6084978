/*
 * Builds a full precision log read as a 7-bit frame with T1 66, the caller's tags, message class
 * and data string, and maps each reply to a FullPrecisionLogResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.core.history.HistoryUtil;

/**
 * The request used to read a full precision log.
 */
public class FullPrecisionLogRequest extends RequestMessage implements
		IResponseMapped {

	public FullPrecisionLogRequest(final char frameType, final TrendDeviceAddress dstAddr,
			final byte msgCls, final byte t2, final byte t3, final String data) {
		// The length argument is the data's byte length from HistoryUtil plus 10, computed apart
		// from the built array, so both must agree.
		super(frameType, CoreBuildingUtils.make7bitSingleFrame(dstAddr, (byte) 66, t2,
				t3, msgCls, HistoryUtil.convertStringToBytes(data)),
				CoreBuildingUtils.get7bitFrameLength(HistoryUtil
						.getBytesLength(data)));
	}

	/**
	 * Each reply becomes a FullPrecisionLogResponse, which decodes the records itself.
	 */
	@Override
	public ResponseMessage getExpectedResponse(final ResponseMessage respMsg) {
		return new FullPrecisionLogResponse(respMsg);
	}
}
