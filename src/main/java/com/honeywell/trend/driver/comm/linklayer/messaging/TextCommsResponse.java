/*
 * Wraps the reply to a 'v' request and parses its frame text as attribute text comms. Construction
 * only passes through to AttributeCommsResponse. getSETR builds a fresh parser per call, so each
 * call reparses the whole frame text and returns a new tree.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;

/**<p>
 * Response to a {@link TextCommsRequest}, parsed as attribute text comms.</p>
 */
public class TextCommsResponse extends AttributeCommsResponse implements IValidatableResponse
{
	public TextCommsResponse(long responseTime, char T2, byte[] frame, int payloadSize)
	{
		super(responseTime,T2,frame,payloadSize);
	}
	public TextCommsResponse(long responseTime, char T2, byte[] frame)
	{
		super(responseTime,T2,frame);
	}
	public TextCommsResponse(ResponseMessage genericResponse)
	{
		super(genericResponse);
	}

	@Override
	public StrategyElementTreeRoot getSETR()
	{
		StrategyElementParser parser=new StrategyElementParser();
		// Attribute mode with lenient conformance, unlike the structured mode used for 't'
		// replies.
		return parser.parseElementTree(getFrameAsString(),TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,TextCommsSpecConformanceMode.LENIENT);	
	}
	
}
