/*
 * Asks the local CNC for details of its LAN by reusing the local CNC details request path with its
 * own frame. It keeps the NetworkMapComms transaction numbering and local CNC routing, and maps
 * replies to LocalLanDetailsResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * Gets details of the local LAN.
 * This follows the LocalCncDetailsRequest / LocalCncDetailsResponse relationship, with the
 * response being a LocalLanDetailsResponse.
 * 
 */
public class LocalLanDetailsRequest extends LocalCncDetailsRequest implements IUniqueTransactionSequence
{
	/** Local LAN details request frame in 7-bit mode */
	private static final byte[]LOCAL_LAN_DETAILS_FRAME_7BIT =
	{
		0x02,
		0x7E,
		0x00,
		0x6E,
		0x30,
		0x32,
		0x05,
		0x7E,
		0x7E,
		0x03
	};


	/**
	* Constructor: Get local LAN details by addressing the base request as appropriate
	* @param localCncAddress The address of the local CNC to forward the command through to the network
	*/

	public LocalLanDetailsRequest(byte localCncAddress)
	{
		// The caller's local CNC address is set in the template through CoreBuildingUtils, and the
		// parent's protected constructor also forces local CNC routing.
		super('7', CoreBuildingUtils.updateFramesAddressingData(LOCAL_LAN_DETAILS_FRAME_7BIT, localCncAddress, (byte) 0x7E, (byte) 0x7E, (byte) 0x7E),
			LOCAL_LAN_DETAILS_FRAME_7BIT.length);	

		// Enforce that the local CNC should be queried for this response
		forceTransactionThroughLocalCnc();
	}

	@Override
	public final ResponseMessage getExpectedResponse(ResponseMessage respMsg)
	{
		// Replies are handled as LAN details, which keeps the local CNC field decoding and
		// validation.
		return new LocalLanDetailsResponse(respMsg);
	}

	@Override
	public boolean getRequiresUidSequence()
	{
		// Requires a transaction ID, like the parent.
		return true;
	}

	@Override
	public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg)
	{
		// Shares the network map counter with the parent request.
		return puidg.NetworkMapComms;
	}
}
