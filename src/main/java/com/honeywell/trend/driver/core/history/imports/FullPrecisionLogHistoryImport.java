/*
 * Imports a sensor's log from a Trend device through a chain of full precision log requests, each
 * sent from the completion callback of the one before. findDeviceSession starts a session,
 * pollNumberOfRecords requests group 0 only to learn how many records the log holds, and
 * calculateStartingGroup uses the last stored timestamp to decide how many of the newest
 * ten-record groups are needed. pollGroupByGroup then fetches those groups one at a time up to the
 * last one. Once the last group arrives, the collected records are re-timestamped backwards from
 * the device's latest plot time. A single StageMonitor counts every request, and its completion is
 * forwarded to the caller's monitor with any error code.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.FullPrecisionLogResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.HistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.util.BTypeSpec;

/**
 * History import implementation using the full precision log protocol.
 */
public class FullPrecisionLogHistoryImport extends TrendHistoryOperations implements ITrendHistoryImport
{
    // Private Attributes
    private BTrendHistoryImport history_import;
    /** The Trend Device managing this history import. */
    private BTrendDevice trendDevice;
    /** The List of collected records. */
    private List<BTrendRecord> records;
    /** The history import's message communicator. */
    private MessageCommunicator comm;
    /** The history import numeric record type. */
    private BTypeSpec recordType;

    /**
     * Shared by every request in the chain: one minute for the transaction start and twenty
     * seconds for the reply, passed on as 60000 and 20000 milliseconds.
     */
    private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
    private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);
    private static final Timeouts timeouts = new Timeouts((int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());

    /** The substitution character; used for interval QERY requests. */
    private static final byte SUB = 0x1A;

    /**
     * Taken from the import and also handed to each parsed response for its own logging.
     */
    private TrendContextualisedLogger log;

    /** Non-requested error code. */
    private static final int UNEXPECTED_ERROR_CODE = 100;
    /** NAK response error code. */
    private static final int NAK_ERROR_CODE = 101;
    /** The number of records per group in the full precision log. */
    private static final int RECORDS_PER_GROUP = 10;

    /**
     * Constructor
     * 
     * @param history_import
     *          The history import.
     * @param trendDevice
     *          The Trend Device managing this history import.
     */
    public FullPrecisionLogHistoryImport(BTrendHistoryImport history_import, BTrendDevice trendDevice)
    {
        // Logger, communicator and record type are captured once; every request in the chain uses
        // these copies.
        this.history_import = history_import;
        this.log = history_import.getContextLogger();
        this.trendDevice = trendDevice;
        this.records = new ArrayList<>();
        this.comm = TrendUtil.getTrendSystem(trendDevice).getCommunicator();
        this.recordType = history_import.getNumericRecordTypeSpec();
    }

    @Override
    public void pollHistory(StageMonitor finalStateMonitor, TransactionPriority dispatchPriority)
    {
        StageMonitor commonMonitor = new StageMonitor("NonStructuredHistoryImport");
        // Runs when every task counted on the common monitor has finished; it forwards an error
        // code only when one was recorded.
        commonMonitor.setCompletionRunnable(() ->
        {
            if (commonMonitor.hasErrorCode())
            {
                finalStateMonitor.notifyTaskFinished(Thread.currentThread(), null, commonMonitor.getErrorCode());
            }
            else
            {
                finalStateMonitor.notifyTaskFinished(Thread.currentThread(), null);
            }
        });

        // Only the first request is sent here; each later one is sent from a callback and counted
        // on commonMonitor before the previous task reports finished.
        findDeviceSession(commonMonitor, dispatchPriority);

        // The caller's monitor counts this whole import as one task, finished by the completion
        // runnable above.
        finalStateMonitor.notifyTaskSubmitted();
        commonMonitor.notifyAllTasksSubmitted();
    }

    /**
     * Start a new full precision log session on the device.
     * 
     * @param commonMonitor
     *          The common stage monitor.
     * @param dispatchPriority
     *          The dispatch priority.
     */
    private void findDeviceSession(StageMonitor commonMonitor, TransactionPriority dispatchPriority)
    {
        String numberOfRecordsQuery = numberOfRecordsQuery();
        // Only the session request addresses the sensor through these two characters; later
        // requests put a group number in the same positions.
        char[] tChar = findT2AndT3(history_import.getSensorNumber());

        if (log.isLoggable(Level.FINEST))
        {
            log.log(Level.FINEST, String.format("Starting new full precision log session. Sensor = %d.", history_import.getSensorNumber()));
        }

        // Uses the same query string as the group requests but with the 0x04 byte and the
        // sensor-derived characters.
        RequestMessage request = HistoryUtil.createFullPrecisionLogRequest(trendDevice, numberOfRecordsQuery, (byte) 0x04, (byte) tChar[0], (byte) tChar[1]);

        commonMonitor.notifyTaskSubmitted();
        CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, request, timeouts);
        future.whenComplete((response, err) ->
        {
            // Integer.MIN_VALUE is reported when no error code was set, including when both
            // response and err are null.
            int errCode = Integer.MIN_VALUE;
            try
            {
                if (response != null)
                {
                    if (response.isNAK() || response.isSYN())
                    {
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, "Received a NAK/SYN while trying to start new full precision log session.");
                        }
                        errCode = NAK_ERROR_CODE;
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, "Full precision log session started successfully.");
                        }

                        // The next request is sent and counted inside this callback, before the
                        // finally block reports this task finished, so the follow-up task is
                        // registered first.
                        pollNumberOfRecords(commonMonitor, dispatchPriority);
                    }
                }
                else if (err != null)
                {
                    // Comms failures carry their own error code; any other throwable becomes
                    // UNEXPECTED_ERROR_CODE.
                    if (err instanceof CommsTransactionException)
                    {
                        errCode = ((CommsTransactionException) err).getErrorCode();
                    }
                    else
                    {
                        errCode = UNEXPECTED_ERROR_CODE;
                    }

                    if (log.isLoggable(Level.FINEST))
                    {
                        log.log(Level.FINEST, String.format("Timed out trying to start full precision log session (error = %s).", err));
                    }
                }
            }
            finally
            {
                // Runs on every path, so each submitted request gets exactly one finished call.
                commonMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
            }
        });
    }

    /**
     * Query to the device to find the number of records.
     * 
     * @param commonMonitor
     *          The common stage monitor.
     * @param dispatchPriority
     *          The dispatch priority.
     */
    private void pollNumberOfRecords(StageMonitor commonMonitor, TransactionPriority dispatchPriority)
    {
        String numberOfRecordsQuery = numberOfRecordsQuery();
        // Group 0 is requested here only for its record count; its records are not stored, and
        // pollGroupByGroup requests group 0 again if it starts there.
        char[] tChar = HistoryUtil.createHexDualChars(0);

        if (log.isLoggable(Level.FINEST))
        {
            log.log(Level.FINEST, "Requesting the first full precision log group...");
        }

        RequestMessage request = HistoryUtil.createFullPrecisionLogRequest(trendDevice, numberOfRecordsQuery, (byte) 0x05, (byte) tChar[0], (byte) tChar[1]);

        commonMonitor.notifyTaskSubmitted();

        CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, request, timeouts);
        future.whenComplete((response, err) ->
        {
            int errCode = Integer.MIN_VALUE;
            try
            {
                if (response != null)
                {
                    if (response.isNAK() || response.isSYN())
                    {
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, "Got a NAK/SYN response when requesting the first full precision group.");
                        }
                        errCode = NAK_ERROR_CODE;
                    }
                    else
                    {
                        try
                        {
                            FullPrecisionLogResponse logResponse = (FullPrecisionLogResponse) response;
                            logResponse.setContextLogger(log);

                            // findNumbersRecords can throw; that failure is caught below, reported
                            // as UNEXPECTED_ERROR_CODE, and no groups are polled.
                            int numberOfRecords = logResponse.findNumbersRecords();

                            if (log.isLoggable(Level.FINEST))
                            {
                                log.log(Level.FINEST, String.format("First full precision group repsonse received. Found %d records in the log.", numberOfRecords));
                            }

                            // A count of zero ends the import here with no error code and no
                            // re-timestamping.
                            if (numberOfRecords > 0)
                            {
                                pollRecords(commonMonitor, dispatchPriority, numberOfRecords);
                            }
                        }
                        catch (Exception e)
                        {
                            if (log.isLoggable(Level.FINEST))
                            {
                                log.log(Level.FINEST, "An unexpected error occurred when trying to request the first full precision group.", e);
                            }
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                    }
                }
                else if (err != null)
                {
                    if (err instanceof CommsTransactionException)
                    {
                        errCode = ((CommsTransactionException) err).getErrorCode();
                    }
                    else
                    {
                        errCode = UNEXPECTED_ERROR_CODE;
                    }

                    if (log.isLoggable(Level.FINEST))
                    {
                        log.log(Level.FINEST, String.format("The request to find the first group timed out (error = %s).", err));
                    }
                }
            }
            finally
            {
                // Reports this request finished after any follow-up request has already been
                // counted.
                commonMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
            }
        });
    }

    /**
     * Begin polling the records from the log.
     * 
     * @param commonMonitor
     *          The common stage monitor.
     * @param dispatchPriority
     *          The dispatch priority.
     * @param numberOfRecords
     *          The number of records reported in the log.
     */
    private void pollRecords(StageMonitor commonMonitor, TransactionPriority dispatchPriority, int numberOfRecords)
    {
        // Repeats the caller's check so the group arithmetic below never runs with zero records.
        if (numberOfRecords < 1)
        {
            return;
        }

        // Rounds up to whole groups of ten: 95 records give 9 full groups plus one partial, so 10
        // groups.
        int plotGroupCapacity = numberOfRecords / RECORDS_PER_GROUP;
        if (numberOfRecords % RECORDS_PER_GROUP > 0)
        {
            plotGroupCapacity++;
        }

        // The last stored timestamp, the plot interval and the plot capacity together decide how
        // far back in the log to start reading.
        int startingGroup = calculateStartingGroup(
            history_import.getLastRecordTimestamp(), history_import.getPlotInterval(), history_import.getPlotCapacity(), plotGroupCapacity);

        // A result of -1 means no whole interval has passed since the last stored record, so
        // nothing is fetched and the import ends with no error.
        if (startingGroup != -1)
        {
            pollGroupByGroup(commonMonitor, dispatchPriority, startingGroup, plotGroupCapacity);
        }
        else
        {
            if (log.isLoggable(Level.FINEST))
            {
                log.log(Level.FINEST, "There are no records to collect from the log. The import is finished.");
            }
        }
    }

    /**
     * Calculate the first group to begin querying from.
     * 
     * @param timeOfLastHistoryRecord
     *          The timestamp of the last history record in the history DB.
     * @param interval
     *          The config interval of the import.
     * @param plotCapacity
     *          The plot capacity of the import.
     * @param plotGroupCapacity
     *          The plot group capacity of the import.
     * @return The zero based starting group, or -1 if no intervals are missing.
     */
    private int calculateStartingGroup(BAbsTime timeOfLastHistoryRecord, BRelTime interval, int plotCapacity, int plotGroupCapacity)
    {
        // With no last-record time the result stays 0, so reading starts at the first group and
        // covers the whole log.
        int result = 0;

        if (!timeOfLastHistoryRecord.isNull())
        {
            // Time elapsed from the last stored record to now in UTC, divided by the interval into
            // whole intervals; the interval must be non-zero for this division. The count is
            // capped at plotCapacity, so a long gap reads no more than the plot holds.
            BRelTime difference = timeOfLastHistoryRecord.delta(BAbsTime.now().toUtcTime());
            int numberOfIntervalsMissing = (int) (difference.getMillis() / interval.getMillis());
            numberOfIntervalsMissing = Math.min(plotCapacity, numberOfIntervalsMissing);

            // A zero or negative count means no new interval is due.
            if (numberOfIntervalsMissing < 1)
            {
                return -1;
            }

            // Up to ten missing intervals need one group; more are rounded up to whole groups, so
            // 25 intervals give 3 groups.
            int numberOfGroupsMissing = 1;
            if (numberOfIntervalsMissing > RECORDS_PER_GROUP)
            {
                numberOfGroupsMissing = numberOfIntervalsMissing / RECORDS_PER_GROUP;
                if (numberOfIntervalsMissing % RECORDS_PER_GROUP > 0)
                {
                    numberOfGroupsMissing++;
                }
            }

            // One extra group is read beyond the missing ones, and the start never drops below
            // group 0: with 10 groups and 3 missing, reading starts at group 6 and covers groups 6
            // to 9.
            result = Math.max(0, plotGroupCapacity - (numberOfGroupsMissing + 1));
        }

        return result;
    }

    /**
     * Method to poll all groups of the log.
     * 
     * @param commonMonitor
     *          The common stage monitor.
     * @param dispatchPriority
     *          The transaction priority to be used when polling the history.
     * @param groupNumber
     *          The group number to query (zero based group numbering).
     * @param plotGroupCapacity
     *          The total number of groups in the plot.
     */
    private void pollGroupByGroup(StageMonitor commonMonitor, TransactionPriority dispatchPriority, int groupNumber, int plotGroupCapacity)
    {
        // The chain stops once the group number reaches the group count; each step is started from
        // the previous response's callback rather than from a loop.
        if (groupNumber < plotGroupCapacity)
        {
            String plotDataQuery = numberOfRecordsQuery();
            // The group number goes as two characters in the positions where the session request
            // carried the sensor.
            char[] tChar = HistoryUtil.createHexDualChars(groupNumber);

            if (log.isLoggable(Level.FINEST))
            {
                log.log(Level.FINEST, String.format("Requesting the next full precision log group %d.", groupNumber));
            }

            RequestMessage request = HistoryUtil.createFullPrecisionLogRequest(trendDevice, plotDataQuery, (byte) 0x05, (byte) tChar[0], (byte) tChar[1]);

            commonMonitor.notifyTaskSubmitted();

            CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, request, timeouts);
            future.whenComplete((response, err) ->
            {
                int errCode = Integer.MIN_VALUE;
                try
                {
                    if (response != null)
                    {
                        if (response.isNAK() || response.isSYN())
                        {
                            if (log.isLoggable(Level.FINEST))
                            {
                                log.log(Level.FINEST, String.format("Received a NAK/SYN response while requesting full precision log group %d.", groupNumber));
                            }
                            errCode = NAK_ERROR_CODE;
                        }
                        else
                        {
                            try
                            {
                                FullPrecisionLogResponse logResponse = (FullPrecisionLogResponse) response;
                                logResponse.setContextLogger(log);

                                // Parses this group's numeric records using the import's record type;
                                // their timestamps are overwritten after the last group only if every
                                // group succeeds.
                                List<BNumericTrendRecord> list = logResponse.getHistoryRecords(recordType);

                                if (log.isLoggable(Level.FINEST))
                                {
                                    log.log(Level.FINEST, String.format("Got response for full precision log group %d, read %d records.", groupNumber, list.size()));
                                }

                                records.addAll(list);
                                // Requests the next group before this task reports finished; a NAK or
                                // error on any group ends the chain and skips the re-timestamping
                                // below.
                                pollGroupByGroup(commonMonitor, dispatchPriority, groupNumber + 1, plotGroupCapacity);
                            }
                            catch (Exception e)
                            {
                                if (log.isLoggable(Level.FINEST))
                                {
                                    log.log(Level.FINEST, String.format("An unexpected error occurred when reading full precision log group %d.", groupNumber), e);
                                }
                                errCode = UNEXPECTED_ERROR_CODE;
                            }
                        }
                    }
                    else if (err != null)
                    {
                        // Comms failures carry their own error code; any other throwable becomes
                        // UNEXPECTED_ERROR_CODE.
                        if (err instanceof CommsTransactionException)
                        {
                            errCode = ((CommsTransactionException) err).getErrorCode();
                        }
                        else
                        {
                            errCode = UNEXPECTED_ERROR_CODE;
                        }

                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, String.format("The request for full precision log group %d timed out (error = %s).", groupNumber, err));
                        }
                    }
                }
                finally
                {
                    // Reports this group's request finished, after any next-group request has been
                    // counted.
                    commonMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            });
        }
        else // Set timestamps backwards from the last sync plot record time
        {
            // Runs inside the last group's callback, before that callback's finally block reports
            // its task finished.
            BRelTime interval = history_import.getPlotInterval();
            // The newest record takes the device's last sync plot time for this interval in its
            // active time zone, and each earlier record is one interval before the next: with 15
            // minute plots and a last time of 10:45, three records get 10:15, 10:30 and 10:45.
            BAbsTime timeStamp = TrendHistoryOperations.findLastRecordTimeForSyncPlot(BLoggingInterval.make(interval), trendDevice.getActiveTimezone());

            // Walks backwards from the end of the list, so each record's timestamp depends only on
            // its position, with the oldest first.
            for (int i = records.size() - 1; i >= 0; i--)
            {
                records.get(i).setTimestamp(timeStamp);
                timeStamp = timeStamp.subtract(interval);
            }
        }
    }

    /**
     * Imports the specified records into the configured history database.
     * 
     * @param records
     *          The records to import.
     * @param database
     *          The history database.
     * @param connection
     *          The history database connection.
     * @param structured
     *          True if the call is coming from the structured import thread, false if it is coming from the non-structured import
     *          thread.
     */
    @Override
    public void saveHistory(List<BTrendRecord> records, BHistoryDatabase database, HistoryDatabaseConnection connection, boolean structured)
    {
        // Delegates to the inherited overload, adding this import as the extra argument.
        saveHistory(records, database, connection, history_import, structured);
    }

    /**
     * Create query string for obtaining the number of records in the plot.
     * 
     * @return The 3 byte query string.
     */
    private String numberOfRecordsQuery()
    {
        // Three-byte query: the encoded sensor number minus one, the encoded plot interval ordinal
        // (for example 1 for a 15 minute plot), then SUB. Every request in the chain sends this
        // same query.
        byte[] bytes = new byte[3];
        bytes[0] = HistoryUtil.encodeTCN(history_import.getSensorNumber() - 1);
        bytes[1] = HistoryUtil.encodeTCN(BLoggingInterval.make(history_import.getPlotInterval()).getOrdinal());
        bytes[2] = SUB;

        return new String(bytes);
    }

    @Override
    public List<BTrendRecord> getReceivedRecords()
    {
        // Returns a shallow copy: records added by later callbacks do not appear in it, but the
        // record objects are shared with this import.
        return (List<BTrendRecord>) ((ArrayList<BTrendRecord>) records).clone();
    }
}
