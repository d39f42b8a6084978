/*
 * Decodes a full precision log reply into numeric records. Bytes 9–11 hold the record count as
 * text; from byte 12 onwards each record is six characters of decimal text parsed as a double.
 * Records get BAbsTime.DEFAULT as timestamp and ok status, so the caller must assign real times. A
 * frame shorter than 12 bytes, or exactly 12, yields an empty list.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.history.HistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BTypeSpec;

/**
 * Handles the response to a full precision log.
 */
public class FullPrecisionLogResponse extends ResponseMessage implements
        IValidatableResponse {

    /**
     * There should be a minimum of twelve bytes present in the data for it to
     * be considered to contain data. Otherwise the data is malformed or empty.
     */
    private static final int MIN_DATA_LENGTH = 12;

    /**
     * A property for a standard logger.
     */
    private TrendContextualisedLogger logger = TrendLogUtil
            .getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);

    /**
     * Constructor for a full precision log response.
     * 
     * @param responseMsg
     *            The core response that has been received from the destination.
     */
    public FullPrecisionLogResponse(final ResponseMessage responseMsg) {
        super(responseMsg);
    }

    /**
     * Sets the contextualised logger that appends a BOG ID to the log entries.
     * 
     * @param logger
     *            The contextualised logger.
     */
    public void setContextLogger(final TrendContextualisedLogger logger) {
        this.logger = logger;
    }

    /**
     * Is this a valid response.
     * 
     * @return is this a valid response.
     */
    @Override
    public boolean isValidResponse(final Logger log, final String logPrefix) {
        // Always accepts the reply; length is checked only when records are extracted.
        return true;
    }

    /**
     * Extracts the trend records from the received response message.
     * 
     * @param recordType
     *            The class of the record type which should be cast.
     * @return records that are of the type BNumericTrendRecord.
     */
    public List<BNumericTrendRecord> getHistoryRecords(final BTypeSpec recordType) {
        // Frame text converted back to bytes; indices refer to this array.
        final byte[] data = HistoryUtil.convertStringToBytes(this
                .getFrameAsString());
        final List<BNumericTrendRecord> output = new ArrayList<BNumericTrendRecord>();
        // Below 12 bytes the count field cannot be read, so the frame is logged at FINE and an
        // empty list returned.
        if (data.length < MIN_DATA_LENGTH) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "The full precision log response was too short: "
                                + this.getFrameAsString());
            }
            return output;
        }
        findNumbersRecords();
        // Exactly 12 bytes means the header and count with no record text.
        if (data.length > MIN_DATA_LENGTH) {
            return decodeHistoryRecords(data, recordType);
        }
        return new ArrayList<BNumericTrendRecord>();
    }

    /**
     * Run the algorithm to obtain the full precision log records. Each value
     * occupies six characters.
     * 
     * @param data
     *            The history data.
     * @param recordType
     *            The type specification of the expected records.
     * @return A list of records with their values set and a default timestamp.
     */
    private List<BNumericTrendRecord> decodeHistoryRecords(final byte[] data,
            final BTypeSpec recordType) {
        final List<BNumericTrendRecord> list = new ArrayList<BNumericTrendRecord>();
        int count = 0;
        StringBuilder valBuff = new StringBuilder();
        // With record text " 12.50-3.000" from index 12, the records are 12.5 and -3.0. Fewer than
        // six trailing bytes never complete a record and are dropped.
        for (int i = MIN_DATA_LENGTH; i < data.length; i++) {
            valBuff.append((char) data[i]);
            // count runs 0 to 5; the sixth char completes a record and both buffer and counter
            // restart.
            if (count == 5) {
                // The record type is expected to be a BNumericTrendRecord;
                // subclasses with further fields are not populated here.
                final BNumericTrendRecord record = (BNumericTrendRecord) recordType
                        .getInstance();
                // The frame carries no times, so every record gets the default timestamp.
                record.setTimestamp(BAbsTime.DEFAULT);
                record.setStatus(BStatus.ok);
                // Surrounding spaces are trimmed; text that is not a number throws
                // NumberFormatException and aborts the whole decode.
                record.setValue(Double.parseDouble(valBuff.toString().trim()));
                list.add(record);
                valBuff = new StringBuilder();
                count = 0;
            } else {
                count++;
            }
        }
        return list;
    }

    /**
     * Extracts the number of records which where recorded, read from the
     * three characters at index 9 to 11.
     * 
     * @return the number of records received.
     */
    public int findNumbersRecords() {
        final byte[] data = HistoryUtil.convertStringToBytes(this
                .getFrameAsString());
        final StringBuilder builder = new StringBuilder();
        // Needs at least 12 bytes or this throws ArrayIndexOutOfBoundsException; getHistoryRecords
        // checks the length first, but direct callers must too.
        builder.append((char) data[9]);
        builder.append((char) data[10]);
        builder.append((char) data[11]);
        // "  7" trims to 7; a blank or non-numeric field throws NumberFormatException.
        final int totalRecords = Integer.parseInt(builder.toString().trim());
        return totalRecords;
    }
}
