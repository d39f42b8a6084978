/*
 * Wraps a raw link-layer frame as a byte array, its used length and a frame-type code ('7', '8' or
 * 'C'), and reads header fields from fixed offsets. Addressing combines fields: a destination or
 * source byte of 126 (0x7E) means the real device and LAN addresses sit in X1 and X2. The end of
 * the data field comes from the used length and the frame type, less two more bytes on
 * continuation frames, whose trailer holds a marker and a frame number. Subclasses share the
 * mutable frameData array, and the setters write into it in place.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.TrendNumberEncoding;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;

public abstract class MessageFrame implements ITrendFrameConstants
{
	
	

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC ACCESS TO MAGIC VALUES
	
	// positions of fields in data frames - useful for byte array manipulation
	public static final int destPosition = 1;
	public static final int srcPosition = 2;
	public static final int t1Position = 3;
	public static final int t2Position = 4;
	public static final int t3Position = 5;
	public static final int classPosition = 6;
	public static final int x1Position = 7;
	public static final int x2Position = 8;
	/**
	 * Index 0 is not a field; it holds the start byte, which RequestMessage writes as 2 or 0x82
	 * when it prepares a frame for dispatch.
	 */
	public static final int dataStartPosition = 9;
	
	
/////////////////////////////////////////////////////////////////////////////////////////////////////
	// INSTANCE METHODS

	protected MessageFrame(
			char frameType,
			byte[] frameData, 
			int dataLength)  
	{
		// dataLength may be shorter than the array; end-marker and data positions follow
		// dataLength, while getHasLLFraming and isContinuationFrame test frameData.length.
		this.frameData = frameData;
		this.dataLength = dataLength;
		this.frameType = frameType;
	}

	protected MessageFrame(
			char frameType,
			byte[] frameData)  
	{
		this.frameData = frameData;
		this.dataLength = frameData.length;
		this.frameType = frameType;
	}
	
	
	/**
	 * Jam a normal LAN address in to the source field.
	 */
	public void setSourceFrom(int deviceAddr)
	{
		// Does nothing if the array cannot hold index 2; only the low 8 bits are stored, so an
		// address of 300 is written as 44.
		if (frameData!=null && frameData.length > 2)
		{
			this.frameData[2]=(byte) (0x00FF & deviceAddr);
		}
	}
	
	
	/**
	 * Set the original source into X1 and X2 and mark the source field as extended (126).
	 * @param localDeviceAddress Device address written to X1
	 * @param localLanAddress LAN address written to X2
	 */
	public void overrideSourceAsFrom(int localDeviceAddress, int localLanAddress) 
	{
		// Needs an array of at least 9 bytes. Once the source byte is 126, getSourceAddr and
		// getLanAddr read the address back from X1 and X2.
		this.frameData[7] = (byte) (0x00FF & localDeviceAddress);
		this.frameData[8] = (byte) (0x00FF & localLanAddress);
		this.frameData[2]=126;
	}


	
	@Override
	public String toString()
	{
		return toDebugString();
	}
	
	public String toDebugString()
	{
		StringBuilder sb = new StringBuilder(256);

		boolean isSevenBit = frameType == FRAME_TYPE_7_BIT;
		
		// Header values are masked to 7 bits so the parity bit of 7-bit frames does not change the
		// printed numbers.
		sb.append("DEST="+(getDest()&0x7F)).
			append(" SRC="+(getSrc()&0x7F)).
			append(" T123="+(char) (getT1()&0x7F)+(char) (getT2()&0x7F)+(char) (getT3()&0x7F)).
			append(" CLASS="+getMsgClsString()).
			append(" X1="+(getX1()&0x7F)).
			append(" X2="+(getX2()&0x7F)).		
			append(" DATA=");
			
		// getDataFieldBytes returns a fresh array, so stripping parity here leaves frameData
		// untouched, unlike removeParityBits.
		byte[] dataBytes = getDataFieldBytes();
		if (isSevenBit)  
		{
			FrameUtils.removeOddParity(dataBytes);
		}
		
		String datafield = new String(dataBytes, isSevenBit?StandardCharsets.US_ASCII:StandardCharsets.UTF_8);
		for (char c : datafield.toCharArray()) 
		{
			// Control characters below space are printed as bracketed hex, so a carriage return in
			// the data stays visible instead of breaking the line.
			if (c<' ')
			{
				sb.append('[').append(TextUtil.byteToHexString(c)).append(']');
			} 
			else
			{
				sb.append(c);
			}
		}

		// If the trailer number cannot be parsed, getContinuationFrameNumber prints -1.
		if (isContinuationFrame())
		{
			sb.append(" #="+getContinuationFrameNumber());
			
			if (isContinuationFrameLastEntryMarked()) {
				
				sb.append(" (end)");
			}
		}
		else
		{
			sb.append(" #=n/a");
		}
		if (isSevenBit)  
		{
			sb.append(" 7-BIT");
		} 
		else  
		{
			sb.append(" 8-BIT");
		}

		return sb.toString();
	}


	public String getMsgClsString()
	{
		// The class byte is masked to 7 bits before matching, but the fallback prints the unmasked
		// byte in hex between question marks.
		switch (getClsCode()&0x7F)
		{
			case 4:
				return "EOT";
			case 5:
				return "ENQ";
			case 21:
				return "NAK";
			case 6:
				return "ACK";
			case 7:
				return "BEL";
			case 12:
				return "FF";
			case 13:
				return "CR";
			case 22:
				return "SYN";
			case 14:
				return "SOH";
		}
		return "?0x"+Integer.toHexString(getClsCode())+"?";
	}
	
	///////////////////////////////////////////////////////////////////////////
	// RAW MESSAGE BYTES ACCESS
	
	/**
	 * Get the raw hex dump of bytes for this frame
	 * @return
	 */
	public String getRawFrame()
	{
		// Dumps only the first dataLength bytes, not any spare tail of the array.
		return ByteArrayUtil.toHexString(this.frameData, 0, this.dataLength);
	}
	
	


	///////////////////////////////////////////////////////////////////////////
	// FRAME CONTENTS ACCESS
	
	public int getLastDataPositionInclusive()
	{
		// Index dataLength-1 is the end byte; checksum frames move it one earlier, and
		// continuation frames drop two trailer bytes. Example: a checksum continuation frame with
		// dataLength 20 gives 18, then 17, then 15, so data spans indices 9 to 15.
		int lastDataPosition = dataLength-2;
	
		if (frameType == FRAME_TYPE_8_BIT_CHKSUM) 
		{
			lastDataPosition -= 1;
		}

		if (this.isContinuationFrame())
		{
			// offset if last field contains continuation
			lastDataPosition -= 2;
		}
		
		return lastDataPosition;
	}
	
	
	public String getFrameAsString()
	{
		// Falls back to the platform default charset if the expected charset name is rejected, and
		// gives an empty string if that also fails.
		try {
			return extractString(getCharsetExpected());
		} catch (UnsupportedEncodingException uee) {
			try {
				return extractString(null);
			} catch (UnsupportedEncodingException uee2) {
			}
		}
		return "";
	}
	
	
	public byte[] getDataFieldBytes()
	{
		// Example: a 9-byte 7-bit frame has its last data position at 7, so len is -1 and is
		// clamped to 0, giving an empty array.
		int len = (this.getLastDataPositionInclusive()-dataStartPosition) + 1;
		if (len<0)
		{
			len=0;
		}
		byte[] bytes = new byte[len];  
		if (len>0)
		{
			System.arraycopy(this.frameData, dataStartPosition, bytes, 0, len);
		}
		return bytes;
	}

	private String extractString(String charsetToExtractAs)
		throws UnsupportedEncodingException
	{
		/*
		 * Attempts to extract the string data of this frame
		 */
		try
		{
			// Offset 9 below equals dataStartPosition. A null charset uses the platform default;
			// an unknown charset name throws to the caller, while an out-of-range length is caught
			// and yields an empty string.
			int expLength = (this.getLastDataPositionInclusive()-dataStartPosition) + 1;
			if (expLength<=0)
			{
				return "";
			} 
			else {
				if (charsetToExtractAs==null)
				{
					return new String(this.frameData, 9, (this.getLastDataPositionInclusive()-dataStartPosition) + 1);
				}
				return new String(this.frameData, 9, (this.getLastDataPositionInclusive()-dataStartPosition) + 1, charsetToExtractAs);
			}
		}
		catch (StringIndexOutOfBoundsException e)
		{
			// frame not laid out as expected!  Return the empty string.
		}
		return "";
	}


	/**
	 * Determine the charset this frame can be interpreted with without needing encoding
	 * @return Defaults to UTF-8 for 8-bit frames, ASCII for 7-bit frames.
	 */
	public String getCharsetExpected()
	{
		// Both 8-bit frame types read as UTF-8; only '7' frames use US-ASCII.
		return frameType == FRAME_TYPE_7_BIT ? CHARSET_ASCII : CHARSET_UTF8;
	}


	/** UTF-8 character set identifier a string can be got into (should contain no extended characters) */
	public static final String CHARSET_UTF8 = "UTF-8".intern();  
	
	/** ASCII character set identifier a string can be got into */
	public static final String CHARSET_ASCII = "US-ASCII".intern();
	
	

	public byte getDest()
	{
		return frameData[destPosition];
	}
	public byte getSrc()
	{
		return frameData[srcPosition];
	}
	public byte getT1()
	{
		return frameData[t1Position];
	}
	public byte getT2()
	{
		return frameData[t2Position];
	}
	public byte getT3()
	{
		return frameData[t3Position];
	}
	public byte getClsCode()
	{
		return frameData[classPosition];
	}
	public byte getX1()
	{
		return frameData[x1Position];
	}
	public byte getX2()
	{
		return frameData[x2Position];
	}
	
	
	public boolean getHasLLFraming()
	{
		return frameData.length > x2Position;
	}
	
	public TrendDeviceAddress getSourceTrendDeviceAddress()
	{
		// The LAN comes first and is 0 for a plain local source; both values are narrowed to
		// short.
		TrendDeviceAddress result = new TrendDeviceAddress((short)getLanAddr(), (short)getSourceAddr());  
		return result;
	}
	
	public TrendDeviceAddress getDestTrendDeviceAddress()
	{
		TrendDeviceAddress result = new TrendDeviceAddress((short)getDestLanAddr(), (short)getDestAddr());  
		return result;
	}
	
	public int getDestAddr()
	{
		// Example: destination 126 with X1 5 gives 5, while destination 20 gives 20 whatever X1
		// holds.
		return getDest()==0x7E ? getX1() : getDest();
	}


	public int getDestLanAddr()
	{
		// All three fields at 126 is a special case that returns 0 rather than X2's 126; otherwise
		// X2 is returned only for extended destinations.
		if (getX1()==0x7E && getX2()==0x7E && getDest()==0x7E)  
		{
			// Special address - no defined LAN address given (so use usual LAN setting)
			return 0;
		}
		return getDest()==0x7E ? getX2() : 0;
	}

	public int getLanAddr()
	{
		// Mirrors getDestLanAddr, using the source byte in place of the destination byte.
		if (getX1()==0x7E && getX2()==0x7E && getSrc()==0x7E)  
		{
			// Special address - no defined LAN address given (so use usual LAN setting)
			return 0;
		}
		return getSrc()==0x7E ? getX2() : 0;
	}

	

	public int getSourceAddr()
	{
		return getSrc()==0x7E ? getX1() : getSrc();
	}
	

	/**
	 * Determine if the devices are addressed on the LAN
	 * @return true if the source is 7e
	 */
	public boolean isExtendedAddressed()
	{
		// Looks only at the source byte; an extended destination alone does not count.
		return this.frameData[srcPosition]==0x7E;
	}


	/**
	 * Is the source the visitor address
	 * @return true if the source is 7f
	 */
	public boolean isVisitorAddressed()
	{
		return this.frameData[srcPosition]==0x7F;
	}	
	

	
	/**
	 * Determine if this frame is from the gateway interface of the controller.
	 * @return
	 */
	public boolean isFromCncInterface()
	{
		// True when the source and destination bytes sum to zero, as when both are 0, or when the
		// destination is 10. A source of 10 is not tested here, unlike isFromOrToCncInterface.
		return getSrc()+getDest()==0 || getDest() == 10;
	}
	
	
	/**
	 * Determine if this frame is from or to the gateway interface of the controller.
	 * @return
	 */
	public boolean isFromOrToCncInterface()
	{
		return getSrc()+getDest()==0 
				|| getSrc() == 10 
				|| getDest() == 10;
	}


	/**
	 * Checks for any interface: the source and x1 must both be 126, x2 is not checked.
	 * i.e. as long as x1 is set, it is treated as coming from the addressable interface.
	 * @return
	 */
	public boolean isFromIncInterface()
	{
		return getSrc() == 126 && this.getX1() == 126;
	}
	

	/**
	 * Checks for interface running on this very same LAN
	 * @return
	 */
	public boolean isFromLocalIncInterface()
	{
		return 		getSrc() == 126 
				&& 	this.getX1() == 126
				&& 	this.getX2() == 126;
	}


	/**
	 * Determine if this is a continuation frame (FF class with a continuation marker before the end)
	 */
	public boolean isContinuationFrame()
	{
		// Needs class 12 (FF) after masking and an array of more than 12 bytes. The marker is read
		// unmasked two bytes before the end marker: a 7-bit frame with dataLength 16 has its end
		// marker at 15 and the marker at 13.
		if ( (getClsCode()&0x7F)  == 12 && this.frameData.length>12 )
		{
			// flag identifying if the byte before the last is 01 (continue) or 04 (end of continues)
			switch(this.frameData[getEndMarkerPosition()-2]) {
			
				case 1:
				
				case 4:
					return true;
				default:
					return false;
			}
		}
		else {
			return false;
		}
	}

	
	public boolean isContinuationFrameLastEntryMarked()
	{
		// flag identifying if the byte before the last is 01 (continue) or 04 (end of continues)
		return this.frameData[getEndMarkerPosition()-2] == 4;
	}
	
	
	

	public int getContinuationFrameNumber()
	{
		int result = -1;
		try {
			// The frame number is the byte just before the end marker; -1 is returned when
			// TCNToInt rejects it.
			result = TrendNumberEncoding.TCNToInt(this.frameData[getEndMarkerPosition()-1]);
		} catch (IllegalArgumentException numParseException) {
		}
		return result;
	}


	
	public char getFrameType()
	{
		return frameType;
	}
	
	/**
	 * Validate the frame type; an unknown frame type throws.
	 */
	public boolean validateFrame()
	{
		// Never returns false; any unknown type throws.
		switch (frameType)
		{
			case FRAME_TYPE_7_BIT:
				return true;
				
			case FRAME_TYPE_8_BIT_NO_CHKSUM:
				return true;
				
			case FRAME_TYPE_8_BIT_CHKSUM:
				return true;

			default:
				throw new RuntimeException("Unexpected frame type '"+frameType+"' cannot validate frame");
		}
	}
	
	
	/**
	 * Strip the 8th parity bit out of the frame data if this message frame has it to remove.
	 */
	public void removeParityBits() 
	{
		if (this.frameType == FRAME_TYPE_7_BIT)
		{
			// Rewrites frameData in place; 8-bit frames are left unchanged.
			FrameUtils.removeOddParity(this.frameData);
		}
	}
	
	
	
	/**
	 * Get the end byte position, which will depend on the message type
	 * @return The marker position
	 */
	public int getEndMarkerPosition()
	{
		// Checksum frames end with the checksum byte, so their end marker sits one position
		// earlier. An unknown type throws, and so does every caller that reaches this switch.
		switch (frameType)
		{
			case FRAME_TYPE_7_BIT:
				return dataLength-1;
				
			case FRAME_TYPE_8_BIT_NO_CHKSUM:
				return dataLength-1;
				
			case FRAME_TYPE_8_BIT_CHKSUM:
				return dataLength-2;
				
			default:
				throw new RuntimeException("Unexpected frame type '"+frameType+"' cannot determine end marker position!");
		}
	}
	

	
	/**
	 * Get the 3 t-fields in a debug friendly String layout.
	 * Values + 0x80 are stripped off to get a clean interpretation.
	 * @return The T-field interpretation as a String.
	 */
	public String getTFieldsDebugString()
	{
		String UNPRINTABLE_HEX_FORMAT = "[%02X]";

		StringBuilder strBldr = new StringBuilder(10); 
		
		// Each T byte is masked to 7 bits first. A byte that is not printable is shown as a hex
		// pair, so a space (32) appears as [20].
		byte 
			t1 = (byte)(getT1() & 0x7F),
			t2 = (byte)(getT2() & 0x7F),
			t3 = (byte)(getT3() & 0x7F);
		
		if (isPrintableCharacter(t1))
		{
			strBldr.append((char)t1);
		}
		else 
		{
			strBldr.append(String.format(UNPRINTABLE_HEX_FORMAT, t1));
		}

		if (isPrintableCharacter(t2))
		{
			strBldr.append((char)t2);
		}
		else 
		{
			strBldr.append(String.format(UNPRINTABLE_HEX_FORMAT, t2));
		}

		if (isPrintableCharacter(t3))
		{
			strBldr.append((char)t3);
		}
		else 
		{
			strBldr.append(String.format(UNPRINTABLE_HEX_FORMAT, t3));
		}
		
		return strBldr.toString();
	}
	
	/**
	 * Check if a give byte is a printable ASCII character (and so supports a hex string format in a String interpretation)
	 * @param ch The char to test
	 * @return True if it is printable ASCII char (33 to 126)
	 */
	private static boolean isPrintableCharacter(byte ch) 
	{
		// Space (32) and DEL (127) fall outside the range and are printed as hex.
		return ch >= 33 && ch <= 126;
	}


	/**
	 * Direct reference to the underlying frame bytes (not a copy)
	 */
	public byte[] getRawDataRef()
	{
		// Writes through this reference change this frame directly.
		return frameData;
	}


///////////////////////////////////////////////////////////////////////////
// MAGIC VALUES
	

	
	protected byte[] frameData = null;
	/**
	 * The 'r' default lasts only until a constructor sets the real type.
	 */
	protected char frameType = 'r';
	protected int dataLength = 0;

	
	public static final char ZERO = '0'; 
	
	public static final char FRAME_TYPE_7_BIT = '7';

	public static final char FRAME_TYPE_8_BIT_NO_CHKSUM = '8';

	public static final char FRAME_TYPE_8_BIT_CHKSUM = 'C';
	

	/**
	 * Unknown codes are returned with the code appended rather than throwing, unlike
	 * validateFrame.
	 */
	public static final String getFrameTypeString(char frameTypeCode)
	{
		switch (frameTypeCode)
		{
			case FRAME_TYPE_7_BIT:
				return "7-BIT";
				
			case FRAME_TYPE_8_BIT_NO_CHKSUM:
				return "8-BIT-NO-CHKSUM";
				
			case FRAME_TYPE_8_BIT_CHKSUM:
				return "8-BIT-CHKSUM";
				
			default:
				return "UNKNOWN-FRAME-TYPE-"+frameTypeCode;
		}
	}

}
