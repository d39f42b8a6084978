/*
 * Builds the internetwork map request from a fixed template and routes it through the local CNC.
 * It uses the parent's UID sequencing and maps the reply to an InternetworkMapResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * Internetwork map request, sent through the local CNC.
 */
public class InternetworkMapRequest extends LocalCncDetailsRequest
{
	/** Internetwork map request frame in 7-bit mode */
	private static final byte[] INTERNETWORK_MAP_FRAME_7BIT =
	{ 0x02,	0x7E, 0x00, 0x6E,	0x30, 0x32, 0x05,	0x7E, 0x7E, 0x4E, 0x53,	0x03 };

	/**
	 * Constructor: Constructs an internetwork map request
	 */
	public InternetworkMapRequest()
	{
		// The template's addressing fields are set through CoreBuildingUtils, and the length is
		// the template's length.
		super('7', CoreBuildingUtils.updateFramesAddressingData(INTERNETWORK_MAP_FRAME_7BIT, (byte) 0, (byte) 0x7E, (byte) 0x7E, (byte) 0x7E),
			INTERNETWORK_MAP_FRAME_7BIT.length);
	}

	@Override
	public final ResponseMessage getExpectedResponse(ResponseMessage respMsg)
	{
		// Replaces the parent mapping, so replies are handled as internetwork map responses.
		return new InternetworkMapResponse(respMsg);
	}
}
