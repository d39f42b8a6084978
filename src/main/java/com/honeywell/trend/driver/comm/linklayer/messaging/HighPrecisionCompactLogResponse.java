/*
 * Decodes a compact log reply into trend records. The text header before '#' is parsed into module
 * parameters: T is the last timestamp, P the plot interval, C the record count, d the data type,
 * and M and A the minimum and maximum. The character after '#' chooses one or two bytes per
 * sample, and the sample bytes follow it. getHistoryRecords reads the header and passes positions
 * and scaling to one of two decoders. Each decoder walks the samples from the newest timestamp
 * backwards, one interval per sample, and stops at the first timestamp that is not after the
 * history import's last stored record.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.history.BSynchronisedPlotLoggingInterval;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.HistoryUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.timezone.BTimeZone;

/**
 * Response to a high precision compact log request, decoded into history records.
 */
public class HighPrecisionCompactLogResponse extends ResponseMessage implements IValidatableResponse
{
	/**
	 * Full-scale raw value for one-byte samples: a raw 99 maps to the maximum, so raw / 99 gives
	 * the fraction of the range.
	 */
	private static final double MAX_TCN_VALUE = 99.0;
	/**
	 * Full-scale raw value for two-byte samples: a raw 9999 maps to the maximum.
	 */
	private static final double MAX_TIN_VALUE = 9999.0;
	/**
	 * Boolean threshold: a decoded two-byte sample of 4500 or more gives true, and 4499 or less
	 * gives false.
	 */
	private static final int NUMBER_4500 = 4500;
	/**
	 * Data type value to indicate that the response records are Boolean
	 */
	private static final int BOOLEAN_TYPE_RECORDS = 1;
	/** The logger */
	private TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);

	/**
	 * Constructor with values
	 * 
	 * @param responseMsg the response message
	 */
	public HighPrecisionCompactLogResponse(ResponseMessage responseMsg)
	{
		// Wraps the generic reply so its frame can be read through getFrameAsString.
		super(responseMsg);
	}

	/**
	 * Sets the logger
	 * @param logger the logger to set
	 */
	public void setContextLogger(TrendContextualisedLogger logger)
	{
		// Replaces the default history logger; call it before getHistoryRecords for its output to
		// use this logger.
		this.logger = logger;
	}

	/**
	 * Retrieves the history records from the response.
	 * 
	 * @param historyImport the history import supplying the last record timestamp and the point facets
	 * @param timeZone the timezone for the returned trend records
	 * @return the high precision compact log trend records extracted from the response, or null if the header could not be parsed
	 */
	public List<BTrendRecord> getHistoryRecords(BTrendHistoryImport historyImport, BTimeZone timeZone)
	{
		// Both decoders skip samples at or before this time, so only records newer than the last
		// import are returned.
		BAbsTime lastSuccessRecordTime = historyImport.getLastRecordTimestamp();
		// Ensure we return an empty list if no history data is to be parsed.
		List<BTrendRecord> list = new ArrayList<BTrendRecord>();
		// The decoders index the byte form of this same frame with positions found in this string.
		String responseData = getFrameAsString();
		// The '#' marks the end of the header; the character after it is the precision flag
		int precisionMarker = responseData.indexOf('#');
		// A frame with no '#' has no sample section, so it yields an empty list rather than the
		// null used for a header parse failure.
		if (precisionMarker == -1)
		{
			return list;
		}
		// These defaults stand if the header parses to no modules; the DEFAULT timestamp then
		// causes an early empty return.
		BAbsTime lastRecordTime = BAbsTime.DEFAULT;
		BSynchronisedPlotLoggingInterval plotInterval = null;
		int recordCount = 0;
		double range = 0.0;
		int dataType = BOOLEAN_TYPE_RECORDS;
		BDouble minimum = BDouble.make(0.0);
		// Only the text before '#' is handed to the parser, so the sample bytes never reach it.
		List<ModuleElement> modules = getModules(responseData.substring(0, precisionMarker));
		if (modules == null)
		{
			// Null tells the caller the header could not be parsed, which differs from an empty
			// list meaning no new data.
			return null;
		}
		boolean isSinglePrecision = true;
		// Only '2' selects two bytes per sample; any other character leaves one byte per sample.
		char precisionFlag = responseData.charAt(precisionMarker + 1);
		if (precisionFlag == '2')
		{
			isSinglePrecision = false;
		}
		// Every module overwrites the same locals, so with several modules the last one's values
		// are the ones used.
		for (ModuleElement element : modules)
		{
			lastRecordTime = parseRecordTimestamp(element, timeZone);
			plotInterval = parsePlotInterval(element);
			recordCount = parseRecordCount(element);
			dataType = parseDataType(element);
			minimum = BDouble.make(parseDoubleParameter(element, "M"));
			BDouble maximum = BDouble.make(parseDoubleParameter(element, "A"));
			// For example, M=10 and A=30 give a range of 20, the span that a full-scale raw value
			// covers above the minimum.
			range = maximum.getDouble() - minimum.getDouble();
		}

		// Skip processing if the response does not contain a last record timestamp
		if ((lastRecordTime == null) || (lastRecordTime.equals(BAbsTime.DEFAULT)))
		{
			return list;
		}

		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "The last record timestamp in the higher precision log response was: " + lastRecordTime.toString());
		}
		// Data type 1, or a missing d parameter, selects boolean decoding; any other value selects
		// numeric or enum decoding.
		if (dataType == BOOLEAN_TYPE_RECORDS)
		{
			list = decodeBooleanHistoryRecords(precisionMarker, recordCount, lastRecordTime, plotInterval, lastSuccessRecordTime);
		}
		else
		{
			list = decodeNumericHistoryRecords(precisionMarker, recordCount, lastRecordTime, range, minimum, plotInterval, isSinglePrecision,
				lastSuccessRecordTime, historyImport);
		}
		return list;
	}

	/**
	 * Decode the response as a list of boolean trend records.
	 * 
	 * @param precisionMarker The position of the precision marker in the response.
	 * @param recordCount The number of history records.
	 * @param lastRecordTime The time of the last record
	 * @param interval the plot logging interval
	 * @param lastSuccessRecordTime the time of the last record already imported
	 * @return the list of boolean history records.
	 */
	private List<BTrendRecord> decodeBooleanHistoryRecords(int precisionMarker, int recordCount, BAbsTime lastRecordTime,
		BSynchronisedPlotLoggingInterval interval, BAbsTime lastSuccessRecordTime)
	{
		String responseData = getFrameAsString();
		byte[] rawData = HistoryUtil.convertStringToBytes(responseData);
		List<BTrendRecord> list = new ArrayList<BTrendRecord>();
		// Samples start two characters after '#', skipping the marker itself and the precision
		// flag.
		int startPosition = precisionMarker + 2;
		// The first sample is stamped with the header's last timestamp, expressed in UTC.
		BAbsTime recordTime = BAbsTime.make(lastRecordTime, BTimeZone.UTC);
		// Each boolean sample takes two bytes, and the end is clamped to the frame. For example,
		// marker 20 and count 5 give start 22 and end 32, unless the frame is shorter.
		int endPosition = Math.min(rawData.length, startPosition + recordCount * 2);
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, String.format("Found a total of %d boolean records in the log response.", (endPosition - startPosition) / 2));
		}
		// Convert two bytes to a new record
		for (int i = startPosition; i + 1 < endPosition; i++)
		{
			// Samples run newest first, so the first one not after the last import means all later
			// samples are older; the loop breaks.
			if (recordTime.isAfter(lastSuccessRecordTime))
			{
				BBooleanTrendRecord record = new BBooleanTrendRecord();
				record.setTimestamp(recordTime);
				// Each record takes the byte pair at i and i + 1.
				int rawValue = HistoryUtil.decodeTIN(rawData[i], rawData[i + 1]);
				record.setValue(rawValue >= NUMBER_4500);
				record.setStatus(BStatus.ok);
				list.add(record);
				// Each following sample is one plot interval earlier.
				recordTime = recordTime.subtract(interval.asRelTime());
				// This extra step, together with the loop's own increment, advances two bytes per
				// record.
				i++;
			}
			else
			{
				if (logger.isLoggable(Level.FINEST))
				{
					logger.log(Level.FINEST, "A record with the timestamp " + recordTime.toString() + " was already processed in an earlier request.");
				}
				break;
			}
		}
		return list;
	}

	/**
	 * Decode the response as a list of numeric or enum trend records.
	 * 
	 * @param precisionMarker The position of the precision marker in the response.
	 * @param recordCount The number of history records.
	 * @param lastRecordTime The time of the last record
	 * @param range the range of the point
	 * @param minimum the minimum logged value
	 * @param interval the plot logging interval
	 * @param isSinglePrecision whether the response has single precision (TCN values) or double precision (TIN values)
	 * @param lastSuccessRecordTime the time of the last record already imported
	 * @param historyImport the import object containing the facets for the point
	 * @return the list of numeric history records.
	 */
	private List<BTrendRecord> decodeNumericHistoryRecords(int precisionMarker, int recordCount, BAbsTime lastRecordTime, double range,
		BDouble minimum, BSynchronisedPlotLoggingInterval interval, boolean isSinglePrecision, BAbsTime lastSuccessRecordTime,
		BTrendHistoryImport historyImport)
	{
		// The "range" facet picks the record kind: an enum range yields enum records, and anything
		// else leaves NULL and numeric records.
		BEnumRange enumRange = BEnumRange.NULL;
		BObject rangeFacet = historyImport.getPointFacets().get("range", BEnumRange.NULL);
		if (rangeFacet instanceof BEnumRange)
		{
			enumRange = (BEnumRange) rangeFacet;
		}
		String responseData = getFrameAsString();
		BAbsTime recordTime = BAbsTime.make(lastRecordTime, BTimeZone.UTC);
		byte[] rawData = HistoryUtil.convertStringToBytes(responseData);
		int startPosition = precisionMarker + 2;
		// One-byte samples need recordCount bytes and two-byte samples need twice that, always
		// clamped to the frame length.
		int endPosition = Math.min(rawData.length, startPosition + ((isSinglePrecision) ? (recordCount) : (recordCount * 2)));
		List<BTrendRecord> list = new ArrayList<BTrendRecord>();
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, String.format("Found a total of %d numeric records in the log response.", (endPosition - startPosition) / 2));
		}
		// Used to detect a zero range, in which case every sample is reported as the minimum.
		BDouble zero = BDouble.make("0");
		for (int i = startPosition; i < endPosition - (isSinglePrecision ? 0 : 1); i++)
		{
			if (recordTime.isAfter(lastSuccessRecordTime))
			{
				BTrendRecord record;
				BDouble tempMin = minimum;
				BDouble tempRange = BDouble.make(range);
				// This placeholder is never kept: an unread value is replaced by the minimum
				// below.
				double value = -1.0;
				boolean isValueRead = false;
				if (isSinglePrecision)
				{
					// Example: min 10, range 20, raw 99 gives 99/99*20+10 = 30, and raw 49 gives
					// about 19.9.
					int rawValue = HistoryUtil.decodeTCN(rawData[i]);
					// A raw TCN value of zero is treated as no value
					if (rawValue != 0)
					{
						value = (rawValue / MAX_TCN_VALUE) * range + tempMin.getDouble();
						isValueRead = true;
					}
				}
				else
				{
					// Example: min 10, range 20, raw 5000 gives 5000/9999*20+10, about 20.0.
					int rawValue = HistoryUtil.decodeTIN(rawData[i], rawData[i + 1]);
					// A raw TIN value of 0x0000 is treated as no value
					if (rawValue != 0)
					{
						value = (rawValue / MAX_TIN_VALUE) * range + tempMin.getDouble();
						isValueRead = true;
					}
					// Consumes the second byte of the pair, so the loop moves two bytes per
					// record.
					i++;
				}

				// If no value was read or the range is zero, fill with the minimum for the data range
				if ((zero.equals(tempRange)) || (!isValueRead))
				{
					value = tempMin.getDouble();
				}

				// Use enum records when the point facets carry an enum range, numeric records otherwise
				if (enumRange.isNull())
				{
					// The record comes from the import's numeric type spec, and the cast requires
					// that spec to create a BNumericTrendRecord.
					record = (BTrendRecord) historyImport.getNumericRecordTypeSpec().getInstance();
					((BNumericTrendRecord) record).setValue(value);
				}
				else
				{
					// The cast truncates toward zero, so a scaled 2.7 becomes ordinal 2 in the
					// point's enum range.
					BDynamicEnum enumVal = BDynamicEnum.make((int) value, enumRange);
					record = new BEnumTrendRecord();
					((BEnumTrendRecord) record).setValue(enumVal);
				}
				record.setTimestamp(recordTime);
				record.setStatus(BStatus.ok);
				list.add(record);
				// Each following sample is one plot interval earlier, as in the boolean decoder.
				recordTime = recordTime.subtract(interval.asRelTime());
			}
			else
			{
				if (logger.isLoggable(Level.FINEST))
				{
					logger.log(Level.FINEST, "A record with the timestamp " + recordTime.toString() + " was already processed in an earlier request.");
				}
				break;
			}
		}
		return list;
	}

	/**
	 * Attempts to convert the header of the high precision compact log response into a series of ModuleElement instances.
	 * If not possible, the error is logged at FINE level.
	 * 
	 * @param input The {@code String} representation of the response to parse.
	 * @return A list of ModuleElement instances that represents the contents of the response, or null on a parse error.
	 */
	private List<ModuleElement> getModules(String input)
	{
		// Lenient attribute-text parsing of the header; any exception is logged at FINE and turned
		// into a null result.
		StrategyElementParser parser = new StrategyElementParser();
		List<ModuleElement> output;
		try
		{
			output = parser.parseElementTree(input, TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS, TextCommsSpecConformanceMode.LENIENT).modules();
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.log(Level.FINE, "Unexpected error parsing the response of the higher precision compact log response.", e);
			}
			output = null;
		}

		// Returns the parsed modules, or null after a caught exception.
		if (output != null)
		{
			return output;
		}
		return null;
	}

	/**
	 * Parses the value of the {@code parameter} contained in {@code element} as a double. If the parameter is
	 * missing, zero is returned instead.
	 * 
	 * @param element The ModuleElement that contains the parameter-value to parse out.
	 * @param parameter The parameter name to search for.
	 * @return The value of the parameter as a double, or zero if the parameter is missing.
	 */
	private double parseDoubleParameter(ModuleElement element, String parameter)
	{
		ParameterElement parameterElement = element.parameter(parameter);

		if (parameterElement != null)
		{
			// A value that is not numeric throws NumberFormatException, and nothing in this class
			// catches it.
			return Double.parseDouble(parameterElement.getParameterValue().getValue().toString());
		}
		return 0.0;
	}

	/**
	 * Parses the value of the 'C' parameter contained in {@code element} as an int. If the parameter is
	 * missing, zero is returned instead.
	 * 
	 * @param element The ModuleElement that contains the parameter-value to parse out.
	 * @return The record count of the returned module.
	 */
	private int parseRecordCount(ModuleElement element)
	{
		ParameterElement parameterElement = element.parameter("C");

		if (parameterElement != null)
		{
			// A missing C gives zero, which makes start and end equal, so no records are decoded.
			return Integer.parseInt(parameterElement.getParameterValue().getValue().toString());
		}
		return 0;
	}

	/**
	 * Parses the value of the 'd' parameter contained in {@code element} as an int. If the parameter is
	 * missing, BOOLEAN_TYPE_RECORDS is returned instead.
	 * 
	 * @param element The ModuleElement that contains the parameter-value to parse out.
	 * @return The data type of the returned module.
	 */
	private int parseDataType(ModuleElement element)
	{
		ParameterElement parameterElement = element.parameter("d");

		if (parameterElement != null)
		{
			// A non-integer d throws NumberFormatException out of getHistoryRecords.
			return Integer.parseInt(parameterElement.getParameterValue().getValue().toString());
		}
		return BOOLEAN_TYPE_RECORDS;
	}

	/**
	 * Gets the plot interval parameter value from the supplied element.
	 * 
	 * @param element the element to read the parameter from
	 * @return the plot interval, or the default interval if the parameter is missing
	 */
	private BSynchronisedPlotLoggingInterval parsePlotInterval(ModuleElement element)
	{
		ParameterElement parameterElement = element.parameter("P");

		if (parameterElement != null)
		{
			// The integer P value is handed to BSynchronisedPlotLoggingInterval.make; the decoders
			// step back by its asRelTime.
			return BSynchronisedPlotLoggingInterval.make(Integer.parseInt(parameterElement.getParameterValue().getValue().toString()));
		}
		return BSynchronisedPlotLoggingInterval.DEFAULT;
	}

	/**
	 * Gets the last record timestamp parameter value from the supplied element.
	 * 
	 * @param element the element to read the parameter from
	 * @param timeZone the timezone of the timestamp
	 * @return the last record timestamp, or null if the parameter is missing
	 */
	private BAbsTime parseRecordTimestamp(ModuleElement element, BTimeZone timeZone)
	{
		ParameterElement parameterElement = element.parameter("T");

		if (parameterElement != null)
		{
			// The parsed value must be a LocalDateTime; it is read as wall-clock time in the
			// supplied time zone's ID.
			final ZonedDateTime dateTime = ((LocalDateTime) parameterElement.getParameterValue().getValue()).atZone(ZoneId.of(timeZone.getId()));
			// Converted to epoch milliseconds, so the instant is fixed even though the BAbsTime
			// carries the supplied zone.
			return BAbsTime.make(dateTime.toInstant().toEpochMilli(), timeZone);
		}
		return null;
	}

	/**
	 * Always true: this reply has no format checks, and header errors are instead reported by
	 * getHistoryRecords returning null.
	 */
	@Override
	public boolean isValidResponse(Logger log, String logPrefix)
	{
		// No additional checks are made for this response
		return true;

	}
}
