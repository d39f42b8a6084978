/*
 * Builds attribute comms requests that carry T1 field 't' and maps their replies to
 * StructuredTCommsResponse. The string constructor encodes its text as UTF-8 and hands it to the
 * byte constructor. That constructor wraps the payload in one 7-bit frame addressed to destAddr
 * and passes the computed frame length up. The other constructors take a prebuilt frame, or an
 * empty frame with a caller-given length.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;

import java.nio.charset.StandardCharsets;

/**<p>
 * Structured text comms request, sent with the 't' T1 field.</p>
 */
public class StructuredTCommsRequest extends AttributeCommsRequest implements IResponseMapped
{
	public StructuredTCommsRequest(char T2, TrendDeviceAddress destAddr, byte messageClass, String payloadAsStructuredTComms)
	{
		// A null string throws NullPointerException here, before any frame is built.
		this(T2,destAddr,messageClass,payloadAsStructuredTComms.getBytes(StandardCharsets.UTF_8));
	}
	public StructuredTCommsRequest(char T2, TrendDeviceAddress destAddr, byte messageClass, byte[] payloadBytes)
	{
		// Byte 116 is ASCII 't', the same value getT1Field reports.
		super(T2,CoreBuildingUtils.make7bitSingleFrame(destAddr,(byte) 116,(byte) 0,(byte) 0,messageClass,payloadBytes),CoreBuildingUtils.get7bitFrameLength(payloadBytes.length));
	}
	public StructuredTCommsRequest(char T2, TrendDeviceAddress destAddr,int payloadLength)
	{
		// No frame is built: the frame is empty and payloadLength is passed on unconverted, unlike
		// the get7bitFrameLength step above.
		super(T2,CoreBuildingUtils.EMPTY_BYTE_ARRAY,payloadLength);
	}
	public StructuredTCommsRequest(char T2, byte[] frameBytes)
	{
		super(T2,frameBytes);
	}

	@Override
	public final char getT1Field() { return 't'; }

	public void setExpectedResponseFields(String[] fields)
	{
		// Null becomes the shared empty array, so the field never holds null.
		expectedResponseFields=(fields!=null?fields:CoreParsingUtils.EMPTY_STRING_ARRAY);
	}
	@Override
	public ResponseMessage getExpectedResponse(ResponseMessage rawResponseMessage)
	{
		return new StructuredTCommsResponse(rawResponseMessage);
	}

	@Override
	public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator protocolUidGenerator)
	{
		return protocolUidGenerator.AttributeTComms;
	}


	private String[] expectedResponseFields=CoreParsingUtils.EMPTY_STRING_ARRAY;
	private String rawRequest=null;

}
