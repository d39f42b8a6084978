/*
 * Static helpers that lay out raw 7-bit Trend frames byte by byte. make7bitSingleFrame builds a
 * frame from an address, three tags, a message class and a data field. get7bitFrameLength gives
 * the matching length, so request constructors can pass both frame and length.
 * updateFramesAddressingData re-addresses a copy of an existing frame. Every frame uses the same
 * layout: byte 0 is STX (2), then destination, source, T1 to T3, message class, two address or tag
 * bytes, the data from index 9, and ETX (3) last.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.ITrendFrameConstants;

/**
 * Helper functionality for supporting the underlying Trend protocol. Handles
 * the bytes and basic datapoints of which the Trend frames are constructed.
 * <p>
 * All functionality provided is stateless and thread-safe.
 */
public class CoreBuildingUtils implements ITrendFrameConstants {

	/** Convenience constant to be used instead of "new byte[0]" constructs */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/** Trend framework utility class. Not to be instantiated. */
	private CoreBuildingUtils() {
	}

	/**
	 * Update the source and destination address fields in addition to the 2 tag
	 * fields in a copy of the frame.
	 *
	 * @param originalFrame
	 * @param srcAddress
	 * @param destAddress
	 * @param firstTag
	 * @param secondTag
	 * @return the updated copy of the frame
	 */
	public static byte[] updateFramesAddressingData(
			final byte[] originalFrame, final byte srcAddress,
			final byte destAddress, final byte firstTag, final byte secondTag) {

		// Works on a copy, so the caller's frame is never changed; the original must be at least 9
		// bytes long or the writes below throw ArrayIndexOutOfBoundsException.
		final byte[] result = new byte[originalFrame.length];

		System.arraycopy(originalFrame, 0, result, 0, originalFrame.length);

		// Update provided fields with provided data
		result[1] = destAddress; // dst
		// Bytes 1 and 2 swap their usual order in the parameter list: destination goes to 1,
		// source to 2.
		result[2] = srcAddress; // src

		// set tags regardless of initial value
		result[7] = firstTag; // tag1
		result[8] = secondTag; // tag2

		return result;
	}

	/**
	 * Builds a single 7-bit frame; the char tags are narrowed to bytes.
	 */
	public static byte[] make7bitSingleFrame(final TrendDeviceAddress ta,
			final char t1, final char t2, final char t3,
			final byte msgCls, final byte[] dataField) {
		// Narrowing keeps the low 8 bits of each char, so char 119 becomes byte 119.
		return make7bitSingleFrame(ta, (byte) t1, (byte) t2, (byte) t3,
				msgCls, dataField);
	}

	/**
	 * Generate a single 7-bit frame that can then be sent. For use with the
	 * more specialised RequestMessages that are implemented.
	 */
	public static byte[] make7bitSingleFrame(final TrendDeviceAddress ta,
			final byte t1, final byte t2, final byte t3,
			final byte msgCls, final byte[] dataField) {

		// Layout: STX, dst, src, T1, T2, T3, message class, two address/tag
		// bytes, data field, ETX
		final byte[] newFrame = new byte[dataField.length + 9
				+ 1];

		// STX
		newFrame[0] = 2;
		// ETX
		newFrame[newFrame.length - 1] = 3;

		// Source Address
		newFrame[2] = (byte) 0x00;

		// LAN address 0 puts the device address straight into the destination byte and writes '0'
		// (48) to both tag bytes. A non-zero LAN sends to the generic address 126 and carries
		// device and LAN in bytes 7 and 8.
		if (ta.getLanAddress() == 0) {
			// Destination device address
			newFrame[1] = (byte) (ta.getDeviceAddress() & 0xff);

			// Default tags ('0')
			newFrame[7] = 48;
			newFrame[8] = 48;
		} else {
			// Write in a generic address
			newFrame[1] = 126;

			// Remote device and LAN address
			newFrame[7] = (byte) (ta.getDeviceAddress() & 0xff);
			// Masking keeps only the low byte, so addresses above 255 would wrap.
			newFrame[8] = (byte) (ta.getLanAddress() & 0xff);
		}

		newFrame[3] = t1;
		newFrame[4] = t2;
		newFrame[5] = t3;

		// Message class sits between the three tags and the two address or tag bytes, just before
		// the data at index 9.
		newFrame[6] = msgCls;

		// Message
		System.arraycopy(dataField, 0, newFrame, 9, dataField.length);

		// End of Frame (ETX)
		newFrame[newFrame.length - 1] = 3;

		return newFrame;

	}

	/**
	 * Calculate the length of a 7-bit frame that is given the length of the
	 * datafield
	 * 
	 * @param dataFieldLength
	 * @return the frame length
	 */
	public static int get7bitFrameLength(final int dataFieldLength) {
		// Nine header bytes plus ETX; a 5-byte data field gives 15. This must stay in step with
		// the array size in make7bitSingleFrame.
		return dataFieldLength + 9 + 1;
	}
}
