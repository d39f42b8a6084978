/*
 * Builds attribute comms requests that carry T1 field 'v' and maps their replies to
 * TextCommsResponse. Free-form text is encoded as UTF-8 and wrapped by the byte constructor in one
 * 7-bit frame, with the frame length computed from the payload size. Prebuilt frames and
 * length-only empty frames are also accepted. IDs come from the AttributeVComms generator.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;

import java.nio.charset.StandardCharsets;

/**<p>
 * Attribute text comms request, sent with the 'v' T1 field.</p>
 */
public class TextCommsRequest extends AttributeCommsRequest implements IResponseMapped
{
	public TextCommsRequest(char T2, TrendDeviceAddress destAddr, byte messageClass, String payloadAsFreeformText)
	{
		// A null text throws NullPointerException before the byte constructor runs.
		this(T2,destAddr,messageClass,payloadAsFreeformText.getBytes(StandardCharsets.UTF_8));
	}
	public TextCommsRequest(char T2, TrendDeviceAddress destAddr, byte messageClass, byte[] payloadBytes)
	{
		// Byte 118 is ASCII 'v', matching getT1Field.
		super(T2,CoreBuildingUtils.make7bitSingleFrame(destAddr,(byte) 118,(byte) 0,(byte) 0,messageClass,payloadBytes),CoreBuildingUtils.get7bitFrameLength(payloadBytes.length));
	}
	public TextCommsRequest(char T2, TrendDeviceAddress destAddr, int payloadLength)
	{
		// Leaves the frame empty and passes payloadLength through as given.
		super(T2,CoreBuildingUtils.EMPTY_BYTE_ARRAY,payloadLength);
	}
	public TextCommsRequest(char T2, byte[] frameBytes)
	{
		super(T2,frameBytes);
	}

	@Override
	public final char getT1Field() { return 'v'; }
	
	public void setExpectedResponseFields(String[] fields)
	{
		// Null is swapped for the shared empty array.
		expectedResponseFields=(fields!=null?fields:CoreParsingUtils.EMPTY_STRING_ARRAY);
	}
	@Override
	public ResponseMessage getExpectedResponse(ResponseMessage rawResponseMessage)
	{
		return new TextCommsResponse(rawResponseMessage);
	}

	@Override
	public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator protocolUidGenerator)
	{
		return protocolUidGenerator.AttributeVComms;
	}


	private String[] expectedResponseFields=CoreParsingUtils.EMPTY_STRING_ARRAY;
	private String rawRequest=null;

}
