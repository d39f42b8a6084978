/*
 * Wraps a received attribute comms frame as a response whose validity check can be swapped at
 * runtime and whose frame text can be parsed into a strategy element tree. The three constructors
 * only hand frame data or an existing response to ResponseMessage. setValidationAlgorithm stores a
 * strategy, and isValidResponse delegates to it, passing this response. getSETR parses the frame
 * text again on every call.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;

import java.util.logging.Logger;

/**
 * ResponseMessage for Attribute Comms which includes specialised methods to 
 * support Attribute Comms-specific behaviour while maintaining inheritance from
 * ResponseMessage.
 */
public class AttributeCommsResponse extends ResponseMessage implements
		IValidatableResponse {

	/**
	 * Validation strategy used by isValidResponse; null means no check is made.
	 */
	protected ISpecifiedValidatableResponse ivr = null;

	/**
	 * Constructs an AttributeCommsResponse with frame data specified explicitly.
	 */
	public AttributeCommsResponse(final long receptionStartTime,
			final char frameType, final byte[] frameData,
			final int dataLength) {
		super(receptionStartTime, frameType, frameData, dataLength);
	}

	/**
	 * Constructs a AttributeCommsResponse with the length of the frame data
	 * determined by reading the length bytes in the frame.
	 */
	public AttributeCommsResponse(final long receptionStartTime,
			final char frameType, final byte[] frameData) {
		super(receptionStartTime, frameType, frameData);
	}

	/**
	 * Constructs a AttributeCommsResponse by essentially cloning what's passed
	 * in. Used by RequestMessage.getExpectedResponse() to pass back an instance
	 * of the response message.
	 */
	public AttributeCommsResponse(final ResponseMessage rspMsg) {
		super(rspMsg);
	}

	@Override
	public final boolean isValidResponse(final Logger trendLog,
			final String logPrefix) {
		// With no algorithm set, every response is accepted, so setValidationAlgorithm must be
		// called before isValidResponse for any check to run.
		if (this.ivr == null) {
			return true;
		}
		// Passes this response so the strategy can inspect its frame and tags.
		return this.ivr.isValidResponse(trendLog, logPrefix, this);
	}

	/**
	 * How to validate the response.
	 * 
	 * @param ivr
	 */
	public void setValidationAlgorithm(final ISpecifiedValidatableResponse ivr) {
		this.ivr = ivr;
	}

	/**
	 * Returns the StrategyElementTreeRoot of this response using a lenient
	 * parse.
	 * 
	 * @return the StrategyElementTreeRoot of this response.
	 */
	public StrategyElementTreeRoot getSETR() {
		StrategyElementParser parser = new StrategyElementParser();
		// A new parser runs a full parse on each call and nothing is cached, so callers that need
		// the tree more than once should keep the result. The frame text is read with the
		// attribute text comms rules in lenient conformance mode.
		return parser.parseElementTree(this.getFrameAsString(),
				TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,
				TextCommsSpecConformanceMode.LENIENT);
	}

}
