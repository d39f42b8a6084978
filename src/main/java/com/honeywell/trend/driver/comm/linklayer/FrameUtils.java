/*
 * Static helpers for frame bytes: setting and stripping an odd parity bit in bit 7, replacing
 * bytes that have bit 7 set with a placeholder, and inserting an escape byte before certain values
 * in a data range. All except addEightBitLiteralisation change the given array in place; that one
 * returns a new array.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.io.ByteArrayOutputStream;

/**
 * This contains frame helper functions. There is no instance to develop from as it is only
 * static support methods.
 *
 *
 */
public final class FrameUtils implements ITrendFrameConstants
{
	/**
	 * Private so as it cannot be instantiated
	 */
	private FrameUtils()
	{
		// None
	}

	/** Test constant for the MSB being set */
	private static final int MSB_POSITIVE_VALUE = 128;

	/**
	 * Set the ODD parity bits for the bytes range. 
	 * 
	 * @param bytes is the byte array
	 * @param startIdx is start index from which ODD parity needs to be calculated
	 * @param endIdx is end index of the array after which ODD parity needs not to be calculated
	 */
	public static void addOddParity(byte[] bytes, int startIdx, int endIdx)
	{
		// endIdx is inclusive.
		for (int i = startIdx; i <= endIdx; i++)
		{
			// Counts the set bits among the low seven; if that count is even, bit 7 is set so the
			// byte's total becomes odd. For example, 0x03 with two bits becomes 0x83, while 0x07
			// with three bits is left as it is.
			boolean even = true;
			int value = bytes[i];

			if ((value & 0x01) == 0x01)
				even = !even;

			if ((value & 0x02) == 0x02)
				even = !even;

			if ((value & 0x04) == 0x04)
				even = !even;

			if ((value & 0x08) == 0x08)
				even = !even;

			if ((value & 0x10) == 0x10)
				even = !even;

			if ((value & 0x20) == 0x20)
				even = !even;

			if ((value & 0x40) == 0x40)
				even = !even;

			if (even)
				bytes[i] |= 0x80;
		}
	}

	/**
	 * Calculates the ODD parity bit for the lower seven bits of the value. 
	 * 
	 * @param value The value to calculate the parity bit for
	 * @return returns 0x80 if the parity bit must be set to make the parity odd, otherwise 0
	 */
	public static int isParityOdd(int value)
	{
		// Same bit count as addOddParity, but returns the bit instead of applying it; 0x41 has two
		// bits set and gives 0x80.
		boolean even = true;

		if ((value & 0x01) == 0x01)
			even = !even;

		if ((value & 0x02) == 0x02)
			even = !even;

		if ((value & 0x04) == 0x04)
			even = !even;

		if ((value & 0x08) == 0x08)
			even = !even;

		if ((value & 0x10) == 0x10)
			even = !even;

		if ((value & 0x20) == 0x20)
			even = !even;

		if ((value & 0x40) == 0x40)
			even = !even;

		if (even)
			return 0x80;

		return 0x00;
	}

	/**
	 * Remove odd parity. 
	 * 
	 * @param bytes is the byte array 
	 */
	public static void removeOddParity(byte[] bytes)
	{
		// Clears bit 7 of every byte in the whole array, not just a range.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] &= 0x7F;

	}

	/**
	 * Remove odd parity. 
	 * 
	 * @param b is the byte value 
	 */
	public static int removeOddParity(int b)
	{
		return b & 0x7F;
	}

	/**
	 * Transform eight bit bytes, replacing any byte with the MSB set.
	 * 
	 * @param bytes the Byte Array
	 * @param startIdx the index to start transforming at
	 * @param finalIdx the index to stop transforming at
	 * 
	 * @return Returns {@code true} if one of the values where not ascii compatible.
	 */
	public static boolean transformEightBitBytes(byte[] bytes, int startIdx, int finalIdx)
	{
		boolean appliedModification = false;
		for (int pos = startIdx; pos <= finalIdx; pos++)
		{
			// Any byte with bit 7 set is replaced, and the range is inclusive of finalIdx.
			if ((bytes[pos] & MSB_POSITIVE_VALUE) == MSB_POSITIVE_VALUE)
			{
				bytes[pos] = 0x3f; // Default if broken is Question mark
				appliedModification = true;
			}
		}

		return appliedModification;
	}

	/**
	 * Applies the 8 bit literalisation code for the data range.
	 *
	 * @param data The frame data
	 * @param dataStartIx The index of the first data byte
	 * @param dataFinalChar The index of the last data byte
	 *
	 * @return The frame data with the escape bytes inserted
	 */
	public static byte[] addEightBitLiteralisation(byte[] data, int dataStartIx, int dataFinalChar)
	{
		// Sized to the input as a starting capacity; the stream grows by one byte for each escape
		// written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

		// The prefix is copied unchanged
		baos.write(data, 0, dataStartIx);

		// For example, data bytes 0x41 0x03 come out as 0x41 0x5C 0x03, and a 0x5C in the data is
		// itself doubled.
		for (int pos = dataStartIx; pos <= dataFinalChar; pos++)
		{
			switch (data[pos])
			{
				// The casts are needed because Java bytes are signed, so 0x82 and 0x83 only match
				// as (byte) values.
				case (byte)0x82:
				case (byte)0x83:
				case 0x02:
				case 0x03:
				case 0x5C:

					// Prefix the byte with the escape byte
					baos.write(0x5C);

					break;
			}

			baos.write(data[pos]);
		}

		// The suffix is copied unchanged
		baos.write(data, dataFinalChar + 1, data.length - dataFinalChar - 1);

		// Everything outside the data range is copied unchanged, so only the data range can grow.
		return baos.toByteArray();
	}
}
