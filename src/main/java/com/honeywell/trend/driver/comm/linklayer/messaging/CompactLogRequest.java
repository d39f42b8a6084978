/*
 * Builds a compact log read as a 7-bit frame with T1 121, the caller's tags, message class and
 * data string, and maps the reply to a CompactLogResponse. Call setInterval before the reply
 * arrives, because getExpectedResponse copies the interval into the response, which uses it to
 * timestamp every sample.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.core.history.HistoryUtil;

import javax.baja.sys.BRelTime;

/**
 * The compact trend log is achieved with this request message.
 */
public class CompactLogRequest extends RequestMessage implements
		IResponseMapped {

	/**
	 * Used unchanged when setInterval is never called, so every timestamp step then equals
	 * BRelTime.DEFAULT.
	 */
	private BRelTime interval = BRelTime.DEFAULT;

	public CompactLogRequest(final char frameType, final TrendDeviceAddress dstAddr,
			final byte msgCls, final byte t2, final byte t3, final String data) {
		// The frame length is passed separately as the data's byte length plus 10, which must
		// match the size of the array built by make7bitSingleFrame.
		super(frameType, CoreBuildingUtils.make7bitSingleFrame(dstAddr, (byte) 121, t2,
				t3, msgCls, HistoryUtil.convertStringToBytes(data)),
				CoreBuildingUtils.get7bitFrameLength(HistoryUtil
						.getBytesLength(data)));
	}

	/**
	 * Sets the interval so that it is included in the response.
	 * 
	 * @param interval
	 */
	public void setInterval(BRelTime interval) {
		this.interval = interval;
	}

	/**
	 * A new CompactLogResponse is created per reply, holding the interval as it stands at that
	 * moment.
	 */
	@Override
	public ResponseMessage getExpectedResponse(ResponseMessage respMsg) {
		return new CompactLogResponse(respMsg, this.interval);
	}

}
