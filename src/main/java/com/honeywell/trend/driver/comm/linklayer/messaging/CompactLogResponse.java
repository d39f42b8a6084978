/*
 * Turns a compact log reply into numeric trend records. Bytes 1–3 and 4–6 give the minimum and
 * maximum of the log. Every byte from index 10 on is one sample, decoded to a percentage and
 * scaled between those limits. The frame carries no timestamps: the newest sample gets the
 * expected latest logging time for the interval and site time zone, and each older sample one
 * interval earlier. Decoding stops at the first timestamp that is not after the last stored
 * record, so only new samples are returned, newest first.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.history.HistoryUtil;
import com.honeywell.trend.driver.core.history.imports.BLoggingInterval;
import com.honeywell.trend.driver.core.history.imports.TrendHistoryOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/**
 * Handles the response to a compact trend log.
 */
public class CompactLogResponse extends ResponseMessage implements
        IValidatableResponse {

    /** Required to write the loggable value. */
    private BRelTime interval = BRelTime.DEFAULT;

    /**
     * Index of the first sample byte in the data; a response no longer than
     * this holds no records.
     */
    private static final int START_INDEX_OF_DATA = 10;

    /**
     * Divisor that turns the decoded sample into a fraction of the range. With min 10, max 30 and
     * a decoded sample of 25, the value is 25 / 100 * 20 + 10 = 15; 0 gives min and 100 gives max.
     */
    private static final double DOUBLE_HUNDRED = 100.0;

    /**
     * A property for a standard logger.
     */
    private TrendContextualisedLogger logger = TrendLogUtil
            .getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);

    /**
     * Constructor for a compact log response.
     * 
     * @param responseMsg
     *            The core response that has been received from the destination.
     * @param interval
     *            The interval between recordings.
     */
    public CompactLogResponse(final ResponseMessage responseMsg,
            final BRelTime interval) {
        // Interval handed over by the request; it is the step between consecutive sample
        // timestamps, so a wrong interval shifts every record's time.
        super(responseMsg);
        this.interval = interval;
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
     * Is this response valid.
     * 
     * @return is this response valid.
     */
    @Override
    public boolean isValidResponse(final Logger log, final String logPrefix) {
        // Always accepts the reply; short frames are handled only when records are extracted.
        return true;
    }

    /**
     * Extracts the trend records from the received response message.
     * 
     * @param lastSuccessRecordTime
     *            The date time of the last record which was successfully
     *            processed.
     * @param siteTimeZone
     *            The site's timezone.
     * @param recordType
     *            The class of the record type which should be cast from the
     *            numeric values.
     * @return records that are of the type BTrendRecord.
     */
    public List<BTrendRecord> getHistoryRecords(
            final BAbsTime lastSuccessRecordTime, final BTimeZone siteTimeZone,
            final BTypeSpec recordType) {
        // Frame text converted back to bytes; all indices below refer to this array.
        final byte[] data = HistoryUtil.convertStringToBytes(getFrameAsString());
        // Ten bytes or fewer means a header with no samples. This check also guarantees that bytes
        // 1 to 6, read for min and max, exist.
        if (data.length <= START_INDEX_OF_DATA) {
            return new ArrayList<BTrendRecord>();
        }
        // The newest sample's time comes from the logging interval and site time zone, not from
        // the reply.
        final BAbsTime lastRecordTime = TrendHistoryOperations
                .findLastRecordTimeForSyncPlot(
                        BLoggingInterval.make(this.interval), siteTimeZone);
        return decodeHistoryRecords(data, lastRecordTime,
                lastSuccessRecordTime, recordType);
    }

    /**
     * Runs the algorithm to obtain the compact log records.
     * 
     * @param data
     *            The history data.
     * @param lastRecordTime
     *            The date time of the latest record in a log.
     * @param lastSuccessRecordTime
     *            The date time of the last record which was successfully
     *            processed.
     * @param recordType
     *            The type specification of the expected records.
     * @return a list of the records.
     */
    private List<BTrendRecord> decodeHistoryRecords(final byte[] data,
            final BAbsTime lastRecordTime, final BAbsTime lastSuccessRecordTime,
            final BTypeSpec recordType) {
        // Header bytes 4–6 hold the maximum and 1–3 the minimum, each decoded by
        // HistoryUtil.decodeTRN.
        final double max = HistoryUtil.decodeTRN(data[4], data[5], data[6]);
        final double min = HistoryUtil.decodeTRN(data[1], data[2], data[3]);
        BAbsTime dateTime = lastRecordTime;
        final List<BTrendRecord> list = new ArrayList<BTrendRecord>();
        // Samples are walked from the newest (last byte) backwards in time
        for (int index = data.length - 1; index >= START_INDEX_OF_DATA;) {
            // With a 15 minute interval, latest time 10:00 and last stored 09:30, samples at 10:00
            // and 09:45 are taken and the loop stops at 09:30, giving two records.
            if (dateTime.isAfter(lastSuccessRecordTime)) {
                final double value = HistoryUtil.decodeTCN(data[index])
                        / DOUBLE_HUNDRED * (max - min) + min;
                // The record type is expected to be a BNumericTrendRecord;
                // subclasses with further fields are not populated here.
                final BNumericTrendRecord record = (BNumericTrendRecord) recordType
                        .getInstance();
                record.setTimestamp(dateTime);
                record.setStatus(BStatus.ok);
                record.setValue(value);
                list.add(record);
                // Timestamp and index step back together, so each sample byte is paired with
                // exactly one time.
                dateTime = dateTime.subtract(interval);
                index--;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "A record with timestamp "
                            + dateTime.toString()
                            + " has already been processed in the last request.");
                }
                // Every older sample is older still, so all of them were stored before and the
                // loop ends.
                break;
            }
        }
        return list;
    }
}
