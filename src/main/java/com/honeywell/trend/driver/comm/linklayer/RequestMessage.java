/*
 * Adds request-side dispatch preparation to a frame. updatePredispatchFraming copies the frame,
 * adjusts source and destination addressing for the chosen uplink, builds a separate byte array in
 * 7-bit, 8-bit or 8-bit-with-checksum form, restores frameData, and keeps the array for one pickup
 * through getRawFrameToWrite. While a prepared array is pending, the addressing setters write into
 * it instead of frameData. Flags record whether a reply is expected, whether NAKs are ignored on
 * confirmed writes, whether X1 and X2 are locked, and whether the transaction is forced through
 * the local CNC.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.messaging.IResponseMapped;

import java.util.Arrays;

public class RequestMessage extends MessageFrame
		implements ITrendFrameConstants
{
	public RequestMessage(
			char frameType,
			byte[] frameData, 
			int dataLength) 
	{
		super(frameType, frameData, dataLength);
		// The instanceof test runs on the object being built, so a subclass that implements
		// IResponseMapped expects a reply.
		setReplyExpected(this instanceof IResponseMapped);
	}
	
	public RequestMessage(
			char frameType,
			byte[] frameData) 
	{
		this(frameType, frameData, frameData.length);
	}
	


	/**
	 * Determine whether the message is bound to an interface; certain transaction types
	 * (identified by the T1 field) are not.
	 * 
	 * @param reqMsg the request message to test
	 * @param newIfLanAddress the LAN address the transaction is going to be relative to
	 * @return
	 */
	public boolean isInterfaceBound(RequestMessage reqMsg, int newIfLanAddress)
	{
		// Reads the argument's T1 byte as stored, without parity masking, so a T1 with its top bit
		// set falls through to true.
		switch(reqMsg.getT1())
		{
			case(35):
			case(110):
			case(119):
				
				return false;
				
			default:
				
				return true;
		}
	}
	
	public void setIgnoreNakOnConfirmedWrite(boolean switched)
	{
		this.ignoreNaks = switched;
	}

	public boolean isIgnoreNakOnConfirmedWrite()
	{
		return this.ignoreNaks;
	}


	private boolean lockedAddressing = false;
	
	public void lockX1X2Values(int x1, int x2)
	{
		// Setting the lock stops updatePredispatchFraming from rewriting the source or the
		// destination, so the X1 and X2 written here survive dispatch.
		lockedAddressing = true;
		this.frameData[7] = (byte) (0x00FF & x1);
		this.frameData[8] = (byte) (0x00FF & x2);
	}
	

	
	/**
	 * Null until updatePredispatchFraming runs, and null again after getRawFrameToWrite hands it
	 * out.
	 */
	private byte[] dataToWrite;
	
	
	/**
	 * Prepare the data to dispatch via the given uplink, with regard to:<br>
	 *  - LAN addressing adjustments if the target device is on the local LAN<br>
	 *  - 7/8-bit conversions needed for target framing requirements<br>
	 * The frame data of the message itself is restored afterwards, allowing it to be dispatched more than once.
	 * @param endpointAddr The device the message is required to be routed via
	 */
	public void updatePredispatchFraming(IUplinkNode endpointAddr)
	{
		TrendDeviceAddress vCncAddr = endpointAddr.getConnectedDeviceAddress();
		
		// Re-addressing needs a known endpoint address other than NULL, and a frame that is not to
		// or from the CNC interface as judged by isFromOrToCncInterface.
		boolean localLanReaddressPossible = vCncAddr!=null && !vCncAddr.equals(TrendDeviceAddress.NULL) && !this.isFromOrToCncInterface();

		// Clone the array before performing any mutation on it otherwise it may not dispatch normal after having been manipulated
		byte[] originalFrame = Arrays.copyOf(this.frameData, this.frameData.length);
		char originalFrameType = this.frameType;
		
		// setSourceFrom and setDestinationTo target dataToWrite while it is non-null, so any
		// earlier prepared array should be collected with getRawFrameToWrite before this runs.
		if (localLanReaddressPossible && !lockedAddressing)
		{
			this.setSourceFrom(endpointAddr.getConnectedDeviceAddress().getDeviceAddress());
		}
		
		
		if (endpointAddr.getConnectedDeviceAddress()!=null && !lockedAddressing)
		{
			// test for being able to code the dest field for local lan comms - in order to address cnc we need to convert to destination LAN to 0x00 (means "this network")
			if (localLanReaddressPossible
					&& vCncAddr.getLanAddress() == getDestLanAddr())
			{
				// Example: the endpoint is on LAN 5 and the frame targets X2 5, X1 20; the
				// destination becomes 20, and X1 and X2 become '0'.
				setDestinationTo(0, getDestAddr());
			}
			
			
			if (
				   getSourceAddr()==getDestAddr()
				   && getDestAddr()==endpointAddr.getConnectedDeviceAddress().getDeviceAddress()
				   && getDestLanAddr() == 0)
			{
				// message addressed to the endpoint itself: send it to the CNC address from source 0
				setDestinationTo(0, 10);
				setSourceFrom(0);
			}
			
		}
		
		
		/*
		 * The operational mode of the endpoint decides the framing the raw frame is sent with
		 */
		Character targetFrameMode;
		
		// Any mode other than the two 8-bit ones, whatever it is, gets 7-bit framing.
		switch(endpointAddr.getOperationalMode())
		{
			case EightBitChkSum:
			
				targetFrameMode = FRAME_TYPE_8_BIT_CHKSUM;
				
				break;
		
			case EightBitNoChkSum:
		
				targetFrameMode = FRAME_TYPE_8_BIT_NO_CHKSUM;
			
				break;
				
			default:
		
				targetFrameMode = FRAME_TYPE_7_BIT;
				
		}

		byte[] rawFrameToWrite = null;
		
		switch (targetFrameMode)
		{
			case FRAME_TYPE_8_BIT_NO_CHKSUM:
				
				// getLastDataPositionInclusive is still computed with the frame's old type,
				// because frameType only changes after the conversion.
				rawFrameToWrite = FrameUtils.addEightBitLiteralisation(frameData, 1, getLastDataPositionInclusive());
				
				rawFrameToWrite[0] = (byte) 0x82;
				rawFrameToWrite[rawFrameToWrite.length-1] = (byte) 0x83;  // overwrite the odd parity byte
				this.frameType = FRAME_TYPE_8_BIT_NO_CHKSUM;
	
				break;
				
				
			case FRAME_TYPE_8_BIT_CHKSUM:
	
				// clone the existing array into a new one...
				rawFrameToWrite = new byte[frameData.length];

				System.arraycopy(frameData, 0, rawFrameToWrite, 0, rawFrameToWrite.length);

				// The byte at length-2, the end-marker position for checksum frames, is set to 3
				// before the data range is converted.
				rawFrameToWrite[0] = (byte) 0x82;
				
				// terminate the message before the checksum position
				rawFrameToWrite[rawFrameToWrite.length-2] = 3;
				
				rawFrameToWrite = FrameUtils.addEightBitLiteralisation(rawFrameToWrite, 1, getLastDataPositionInclusive());
				
				this.frameType = FRAME_TYPE_8_BIT_CHKSUM;

				break;

				
			default:
			case FRAME_TYPE_7_BIT:
				
				// clone the array ready to convert to 7-bit odd parity format
				rawFrameToWrite = new byte[frameData.length];				
				System.arraycopy(frameData, 0, rawFrameToWrite, 0, frameData.length);
				
				// The start byte is 2 and the last array byte 3, in place of the 0x82 start byte
				// used by the 8-bit modes.
				rawFrameToWrite[0] = 2;  
				
				rawFrameToWrite[rawFrameToWrite.length-1] = 3;
				
				boolean transformed = FrameUtils.transformEightBitBytes(rawFrameToWrite, dataStartPosition, getLastDataPositionInclusive());  // not start/end delimiters since these are transmitted as is
				
				// The endpoint's counter rises once per frame in which transformEightBitBytes
				// reports a change, not once per changed byte.
				if (transformed && endpointAddr instanceof BVirtualCnc2) 
				{
					((BVirtualCnc2) endpointAddr).totalFrames8BitDataRemoved++;
				}

				FrameUtils.addOddParity(rawFrameToWrite, destPosition, rawFrameToWrite.length-1);
				
				
				this.frameType = FRAME_TYPE_7_BIT;
		}
		
		// frameData gets back its pre-adjustment bytes and frameType its original mode, so
		// later end-marker and data-position calls follow the original framing.
		this.frameData=originalFrame;
		this.frameType=originalFrameType;
		this.dataToWrite = rawFrameToWrite;
	}
	
	
	
	
	public byte[] getRawFrameToWrite()
	{
		// One-shot: a second call returns null until the frame is prepared again.
		byte[] result = dataToWrite;
		dataToWrite = null;  // releasing the data also resets the variable back to null
		return result;
	}




	
	public boolean isReplyExpected()
	{
		return replyExpected;
	}

	
	public void setReplyExpected(boolean replyExpected)
	{
		this.replyExpected = replyExpected;
	}
	
	


	/**
	 * Jam a new destination into the frame (the data to write if prepared, otherwise the frame data).
	 * Set x1 and x2 according to the lan address setup and set the destination field.
	 * @param lanAddr Destination LAN address
	 * @param deviceAddr Destination Device address
	 */
	public void setDestinationTo(int lanAddr, int deviceAddr)
	{
		// Example: LAN 3, device 40 sets X1 40, X2 3 and destination 126. LAN 0, device 40 sets
		// both X fields to '0' and the destination to 40. LAN 0, device 126 sets all three to 126,
		// the case getDestLanAddr reads as LAN 0.
		byte[] arrayRef = this.dataToWrite!=null ? this.dataToWrite : this.frameData;
		
		if (lanAddr != 0)
		{
			arrayRef[7] = (byte) (0x00FF & deviceAddr);
			arrayRef[8] = (byte) (0x00FF & lanAddr);
			arrayRef[1] = (byte) 0x7E;
		}
		else
		{
			// Local LAN - x fields are '0' unless the device address is 126
			byte xFields = deviceAddr == 126 ? (byte)126 : (byte)'0';
			arrayRef[7] = xFields;
			arrayRef[8] = xFields;
			arrayRef[1] = (byte) (0x00FF & deviceAddr);
		}
	}
	

	
	/**
	 * Jam a new source into the frame<br>
	 * Note: does not adjust x1/x2 fields so ensure it only called for a local LAN address change.
	 * @param deviceAddr
	 */
	@Override
	public void setSourceFrom(int deviceAddr)
	{
		// Do we already have this reformatted to dispatch, in which case the instance cannot be changed directly?
		if (this.dataToWrite!=null)
		{
			// Unlike the base class, this does not check the array length before writing index 2.
			this.dataToWrite[2]=(byte) (0x00FF & deviceAddr);
		}
		else
		{
			this.frameData[2]=(byte) (0x00FF & deviceAddr);
		}
	}
	

	
	public void overrideT23(char t2, char t3) 
	{
		// Jam what was entered straight into the T23 header fields of the data frame
		frameData[4]=(byte)t2;
		frameData[5]=(byte)t3;
	}
	
	
	public long getReceptionTicks() {
		return receptionStartedTicks;
	}

	
	/**
	 * Stays -1 unless a subclass sets it.
	 */
	protected long receptionStartedTicks = -1;

	

	/**
	 * When this flag is set, the transaction is forced through the local CNC.
	 */
	protected boolean forceViaLocalCnc = false;
	
	/**
	 * Force the transaction through the local CNC. 
	 */
	public void forceTransactionThroughLocalCnc() {
		// Stays set until cancelForceThroughLocalCnc is called.
		this.forceViaLocalCnc=true;
	}

	protected void cancelForceThroughLocalCnc() {
		this.forceViaLocalCnc=false;
	}
	
	public boolean getForceTransactionThroughLocalCnc() {
		return forceViaLocalCnc;
	}

	
	/**
	 * Flag set at ctor time indicating if a reply is expected
	 * (true for messages implementing IResponseMapped).
	 */
	private boolean replyExpected;

	/**
	 * Ignore NAK responses on confirmed writes
	 */
	private boolean ignoreNaks;


}
