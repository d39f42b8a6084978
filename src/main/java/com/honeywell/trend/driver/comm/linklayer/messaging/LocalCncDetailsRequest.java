/*
 * Requests the local CNC's own details, and optionally lets subclasses send other frames. Every
 * instance is forced through the local CNC and draws its transaction IDs from the NetworkMapComms
 * generator. Replies become LocalCncDetailsResponse objects, which subclasses replace with their
 * own mapping.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * The Get Local CNC Details request.
 * <p>
 * This command requests the information about itself from the local CNC.
 * 
 */
public class LocalCncDetailsRequest extends RequestMessage implements IResponseMapped, IUniqueTransactionSequence
{
	/** Local CNC details request frame in 7-bit mode */ 
	private static final byte[]LOCAL_CNC_DETAILS_FRAME_7BIT =
	{ 0x02, 0x00, 0x00, 0x6E, 0x30, 0x31, 0x05, 0x30, 0x30, 0x03 };

	/**
	 * Constructor for a local CNC details request
	 */
	public LocalCncDetailsRequest()
	{
		// The template is cloned, so the static array itself is not handed to the request.
		super('7', ByteArrayUtil.clone(LOCAL_CNC_DETAILS_FRAME_7BIT), LOCAL_CNC_DETAILS_FRAME_7BIT.length);
		
		// Routes the transaction through the local CNC rather than to a remote address.
		forceTransactionThroughLocalCnc();
	}
	
	/**
	 * Constructor used by derived types to supply their own frame
	 * @param frameType the frame type
	 * @param inFrame the frame data
	 * @param frameDataLength the length of the frame data
	 */
	protected LocalCncDetailsRequest(char frameType, byte[] inFrame, int frameDataLength)
	{
		super(frameType, inFrame, frameDataLength);
		
		// The subclass path gets the same local CNC routing as the default constructor.
		forceTransactionThroughLocalCnc();
	}

	
	@Override
	public ResponseMessage getExpectedResponse(ResponseMessage respMsg)
	{
		// Subclasses override this to get their own reply type.
		return new LocalCncDetailsResponse(respMsg);
	}

	@Override
	public boolean getRequiresUidSequence()
	{
		// Returning true makes the request take a transaction ID from the generator returned
		// below.
		return true;
	}

	@Override
	public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg)
	{
		// The same network map counter is shared by this request and by its subclasses.
		return puidg.NetworkMapComms;
	}
}
