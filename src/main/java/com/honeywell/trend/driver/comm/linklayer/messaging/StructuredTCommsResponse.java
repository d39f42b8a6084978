/*
 * Wraps the reply to a 't' request and parses its frame text into a strategy element tree in
 * structured text mode. The constructors only pass through to AttributeCommsResponse. getSETR
 * makes a new parser on every call, so repeated calls reparse the frame rather than reuse a tree.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;

/**<p>
 * Response to a {@link StructuredTCommsRequest}.</p>
 */
public class StructuredTCommsResponse extends AttributeCommsResponse implements IValidatableResponse
{
	public StructuredTCommsResponse(long responseTime, char T2, byte[] frame, int payloadSize)
	{
		super(responseTime,T2,frame,payloadSize);
	}
	public StructuredTCommsResponse(long responseTime, char T2, byte[] frame)
	{
		super(responseTime,T2,frame);
	}
	public StructuredTCommsResponse(ResponseMessage genericResponse)
	{
		super(genericResponse);
	}

	@Override
	public StrategyElementTreeRoot getSETR()
	{
		StrategyElementParser parser=new StrategyElementParser();
		// Lenient conformance is requested, so the parser runs in its lenient mode rather than a
		// strict one.
		return parser.parseElementTree(getFrameAsString(),TextCommsProtocolType.STRUCTURED_TEXT_COMMS,TextCommsSpecConformanceMode.LENIENT);
	}
}
