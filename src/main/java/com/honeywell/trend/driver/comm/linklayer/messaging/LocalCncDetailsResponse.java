/*
 * Validates and decodes a local CNC details reply, which is a frame of key/value pairs.
 * isValidResponse parses the frame into the inherited responseKeyValues map and checks the format
 * of each field. extractDataFields reads that map, parsing the frame itself if validation never
 * ran, and stores the results in cache fields. The getters only return those cached values, so
 * they give null or -1 until extractDataFields has been called.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Honeywell (TREND) local CNC details response.
 * 
 */
public class LocalCncDetailsResponse extends NetworkInterrogationResponse implements IValidatableResponse
{
	// Field cache variables to avoid repetitive calculation overhead...
	private String deviceVersion = null;
	/**
	 * -1 and null mark values that have not been extracted or could not be obtained.
	 */
	private short deviceAddress = -1;
	private String addressSet = null;
	private Boolean networkState = null;
	private int lapTime = -1;
	
	// Fields used in validation
	private static String[] expectedKeys = { "TS", "VN", "AS", "DA", "TT", "NK" };
	
	/**
	 * TT counts in units of 20 ms: hex 0032 is 50, which gives 1000 ms.
	 */
	private static final int CYCLE_TIME_TO_MILLIS_MULTIPLIER = 20;

	/**
	 * Constructor: Direct use of NetworkInterrogationResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameType the frame type
	 * @param frameData the frame data
	 * @param dataLength the length of the frame data
	 */
	public LocalCncDetailsResponse(long receptionStartTime, char frameType, byte[] frameData, int dataLength) 
	{
		super(receptionStartTime, frameType, frameData, dataLength);
	}

	/**
	 * Constructor: Direct use of NetworkInterrogationResponse implementation
	 * @param receptionStartTime the time the reception of the frame started
	 * @param frameType the frame type
	 * @param frameData the frame data
	 */
	public LocalCncDetailsResponse(long receptionStartTime, char frameType, byte[] frameData)
	{
		super(receptionStartTime, frameType, frameData);
	}

	/**
	 * Initialize from a general ResponseMessage(e.g. as returned from the send() method)
	 * @param rspMsg The ResponseMessage to elevate to a LocalCncDetailsResponse
	 */
	public LocalCncDetailsResponse(ResponseMessage rspMsg)
	{
		super(rspMsg);
	}

	/**
	 * Take the raw frame response and check it makes sense against protocol.
	 * 
	 * @param log the logger to send deeper frame validation reasons to
	 * @param logPrefix the prefix to put additional logging information at the front of the messages
	 * @return true: correct frame and each field is as expected from the protocol
	 */
	@Override
	public boolean isValidResponse(Logger log, String logPrefix)
	{
		// Failures are accumulated instead of returned at once, so every field check still runs
		// and logs.
		boolean result = true;
		if (!checkIsReplyMsgClass(log, logPrefix))
		{
			result = false;
		}

		// Set the dataframe we have received against the data model
		try
		{
			// The parsed map is kept for extractDataFields, which then does not parse the frame
			// again.
			responseKeyValues = CoreParsingUtils.getKeyValuePairs(getFrameAsString());
		}
		catch (CoreParsingUtils.GenericParsingException gpe)
		{
			if (log.isLoggable(Level.FINEST))
				log.finest("Frame validation: Extraction of tuples failed for" + getFrameAsString() + " with error " + gpe.getMessage());
			// Without key/value pairs none of the field checks can run.
			return false;		// Don't try anything else as there is no valid data frame to check
		}

		// Check that the expected keys are present
		if (!checkForExpectedKeys(expectedKeys, log, logPrefix))
		{
			result = false;
		}

		// Check each of the fields in turn...
		if (!checkHexValue("TS", 4, log, logPrefix))
		{
			result = false;
		}
		// VN must be four digits, which later become the "nn.nn" version.
		if (!checkDigitValue("VN", 4, log, logPrefix))
		{
			result = false;
		}
		// AS is checked as an encoded address map.
		if (!checkAddressMap("AS", log, logPrefix))
		{
			result = false;
		}
		// DA must be two hex characters.
		if (!checkHexValue("DA", 2, log, logPrefix))
		{
			result = false;
		}
		// OM must be two digits.
		if (!checkDigitValue("OM", 2, log, logPrefix))
		{
			result = false;
		}
		// EN must be two digits.
		if (!checkDigitValue("EN", 2, log, logPrefix))
		{
			result = false;
		}

		// Cycle time and network status
		if (!checkHexValue("TT", 4, log, logPrefix))
		{
			result = false;
		}
		// NK must be two digits.
		if (!checkDigitValue("NK", 2, log, logPrefix))
		{
			result = false;
		}

		return result;
	}

	/**
	 * Extract known field values from the local CNC response and store them in the class.
	 * Values that are unobtainable or invalid are left as null or -1.
	 */
	public void extractDataFields()
	{

		// Extract each of the fields
		if (responseKeyValues == null)
		{
			try
			{
				// On a parse failure the trace is printed, the map stays null, and every field
				// below falls back to null or -1.
				responseKeyValues = CoreParsingUtils.getKeyValuePairs(getFrameAsString());
			}
			catch (CoreParsingUtils.GenericParsingException gpe)
			{
				gpe.printStackTrace();
			}
		}

		String vnValueStr = responseKeyValues != null ? responseKeyValues.get("VN") : null; 
		// VN "0412" becomes "04.12", and the next line strips the one leading zero to give "4.12";
		// "1203" gives "12.03". Any other length gives null.
		deviceVersion = vnValueStr != null && vnValueStr.length() == 4 ?
			vnValueStr.substring(0,2).concat(".").concat(vnValueStr.substring(2,4)) : null;
		if (deviceVersion != null && deviceVersion.charAt(0) == '0') deviceVersion = deviceVersion.substring(1);
		
		try
		{
			String value = responseKeyValues != null ? responseKeyValues.get("DA") : null;
			// DA "1F" gives 31; a wrong length gives -1, and bad hex is caught below and also
			// gives -1.
			deviceAddress = (short)(value != null && value.length() == 2 ? Integer.parseInt(value, 16) : -1);
		}
		catch (RuntimeException re)
		{
			deviceAddress = -1;
		}

		// Store the raw address map
		String asValueStr = responseKeyValues != null ? responseKeyValues.get("AS") : null; 
		// The address map is kept only at exactly 32 characters; otherwise address lookups report
		// false.
		addressSet = (asValueStr != null && asValueStr.length() == 32) ? asValueStr : null;
		
		// Cycle time is reported as a hex count, converted to milliseconds
		String ttValueStr = responseKeyValues!= null ? responseKeyValues.get("TT") : null;
		if (ttValueStr != null)
		{
			try
			{
				// A value that is not hex is caught and gives -1.
				lapTime = Integer.parseInt(ttValueStr, 16) * CYCLE_TIME_TO_MILLIS_MULTIPLIER;
			}
			catch (RuntimeException re)
			{
				lapTime = -1;
			}
		}
		else
			lapTime = -1;

		// NK: 0 means the network is OK, 1 means it is not, any other value is indeterminate
		String nkValueStr = responseKeyValues != null ? responseKeyValues.get("NK") : null;
		if (nkValueStr != null)
		{
			try
			{
				// NK is parsed as decimal, so "00" gives 0 (TRUE), "01" gives FALSE, and "02"
				// falls to null.
				switch (Integer.parseInt(nkValueStr))
				{
					case 0:
						networkState = Boolean.TRUE;
						break;
					case 1:
						networkState = Boolean.FALSE;
						break;
					default:
						networkState = null;
				}
			}
			catch (RuntimeException re)
			{
				networkState = null;
			}
		}
		else
			networkState = null;
	}

	/**
	 * Gets the version number of the device, as set by {@link #extractDataFields()}.
	 * 
	 * @return a string representation of the version as "nn.nn" without a leading zero, or null if unavailable
	 */
	public final String getVersionNumber()
	{
		return deviceVersion;
	}

	/**
	 * Gets the device address of the response, as set by {@link #extractDataFields()}.
	 * 
	 * @return the device address, or -1 if not determined
	 */
	public final short getDeviceAddress()
	{
		return deviceAddress;
	}

	/**
	 * Return whether an address is present in the address set as defined from the local CNC.
	 * 
	 * @param address The address to determine presence in the address set for (0-127 valid)
	 * @return
	 * <ul>
	 * <li> true if the address is recognised as a member of the address set
	 * <li> false if the address is not a member of the set or the address set is not available
	 * </ul>
	 * @throws IllegalArgumentException if the address is outside of the 0 - 127 range
	 */
	public final boolean getAddressInAddressSet(int address)
	{
		// The range check comes before the null check, so an out-of-range address throws even when
		// no address set is held.
		if (address < 0 || address > 127) throw new IllegalArgumentException("Logic error: Address must be between 0 - 127 inclusive");
		
		// With no valid address map, membership is false; otherwise the inherited isAddressInMap
		// decodes the 32-character string.
		if (addressSet == null)
			return false;
		else
			return isAddressInMap(address, addressSet);
	}

	/**
	 * Return an accessor for the raw address set reference.
	 * 
	 * @return the raw encoded reference to the address set stored for this response as received, null if not present
	 */
	public String getRawAddressSetRef()
	{
		return addressSet;
	}
	
	/**
	 * Return whether the network is healthy or not.
	 * 
	 * @return
	 * <ul>
	 * <li>null: indeterminate - Fields not obtainable or invalid
	 * <li>true: network is OK state
	 * <li>false: network status is NOT OK
	 * </ul>
	 */
	public final Boolean getNetworkIsOk()
	{
		return networkState;
	}

	/**
	 * Return the cycle time of the network.
	 * 
	 * @return the CNC cycle time in mS; -1 if the value could not be obtained
	 */
	public final int getLapTime()
	{
		return lapTime;
	}
}
