/*
 * Imports a sensor's log from a Trend device with a single compact log request. pollHistory wraps
 * the work in its own StageMonitor, sends the request through pollPlotRecords, and forwards that
 * monitor's completion, with any error code, to the caller's monitor. The response callback
 * appends parsed records to the records list, which getReceivedRecords copies and saveHistory
 * passes to the inherited save routine. The query names the import's plot interval by its
 * BLoggingInterval ordinal, and the same interval is also set on the request.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompactLogRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompactLogResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.HistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BRelTime;
import javax.baja.util.BTypeSpec;

/**
 * History import using compact log protocol.
 */
public class CompactLogHistoryImport extends TrendHistoryOperations implements ITrendHistoryImport
{
    /** The reference to the history import being performed. */
    private BTrendHistoryImport history_import;

    /** The reference to the device containing the history import. */
    private BTrendDevice trendDevice;

    /** The list of records fetched for this import so far. */
    private List<BTrendRecord> records;

    /** The communicator for the import. */
    private MessageCommunicator comm;

    /** The numeric history record type spec. */
    private BTypeSpec recordType;

    /** The transaction start timeout. */
    private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);

    /** The transaction reply timeout. */
    private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);

    /** The timeouts to be used for the import. */
    private static final Timeouts timeouts = new Timeouts((int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());

    /** The logging info instance. */
    private TrendContextualisedLogger log = null;

    /** The substitution character; used for the interval QERY. */
    private static final byte SUB = 0x1A;

    /** Error code returned when an unexpected exception occurs. */
    private static final int UNEXPECTED_ERROR_CODE = 100;

    /** Error code returned when a NAK occurs. */
    private static final int NAK_ERROR_CODE = 101;

    /**
     * Constructor.
     * 
     * @param history_import
     *          This import.
     * @param trendDevice
     *          The device.
     */
    public CompactLogHistoryImport(BTrendHistoryImport history_import, BTrendDevice trendDevice)
    {
        // Record type, communicator and logger are captured once here; every later request and
        // parse uses these copies.
        this.history_import = history_import;
        this.trendDevice = trendDevice;
        this.records = new ArrayList<>();
        this.recordType = history_import.getNumericRecordTypeSpec();
        this.comm = TrendUtil.getTrendSystem(trendDevice).getCommunicator();
        this.log = history_import.getContextLogger();
    }

    @Override
    public void pollHistory(StageMonitor finalStateMonitor, TransactionPriority dispatchPriority)
    {
        StageMonitor commonMonitor = new StageMonitor("IQLHistoryImport");

        // Runs when the common monitor completes; it passes an error code on only when one was
        // recorded, otherwise it reports plain success.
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

        // The request is submitted before notifyAllTasksSubmitted is called, so the monitor
        // already has this task counted when it is told that submission is over.
        pollPlotRecords(commonMonitor, dispatchPriority);

        // The caller's monitor gets one task for this whole import, finished by the completion
        // runnable above.
        finalStateMonitor.notifyTaskSubmitted();
        commonMonitor.notifyAllTasksSubmitted();
    }

    private void pollPlotRecords(StageMonitor commonMonitor, TransactionPriority dispatchPriority)
    {
        String currentTimeQuery = recordsQuery();
        // Two characters derived from the sensor number, sent as single bytes in the request.
        char[] tChars = findT2AndT3(history_import.getSensorNumber());

        if (log.isLoggable(Level.FINEST))
        {
            log.log(Level.FINEST, String.format("Sending request for legacy compact log. Sensor = %d.", history_import.getSensorNumber()));
        }

        CompactLogRequest request = HistoryUtil.createCompactLogRequest(trendDevice, currentTimeQuery, (byte) 0x05, (byte) tChars[0], (byte) tChars[1]);
        // The plot interval is set on the request as well as being encoded in the query string.
        request.setInterval(history_import.getPlotInterval());

        // Counted before sending, so the monitor knows of the task even if the future completes at
        // once.
        commonMonitor.notifyTaskSubmitted();
        CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, request, timeouts);

        future.whenComplete((response, err) ->
        {
            // Integer.MIN_VALUE is what gets reported when no error code is set: after a parsed
            // response, and also when both response and err are null.
            int errCode = Integer.MIN_VALUE;

            try
            {
                if (response != null)
                {
                    // A NAK or SYN reply adds no records and reports NAK_ERROR_CODE.
                    if (response.isNAK() || response.isSYN())
                    {
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, "Received a NAK/SYN response for compact log request.");
                        }
                        errCode = NAK_ERROR_CODE;
                    }
                    else
                    {
                        // Any other reply is taken to be a CompactLogResponse and is given the
                        // import's logger before parsing.
                        CompactLogResponse logResponse = (CompactLogResponse) response;
                        logResponse.setContextLogger(history_import.getContextLogger());

                        // Parsing is given the timestamp of the last stored record, the device's
                        // active time zone and the numeric record type.
                        List<BTrendRecord> list =
                            logResponse.getHistoryRecords(history_import.getLastRecordTimestamp(), trendDevice.getActiveTimezone(), recordType);

                        records.addAll(list);

                        if (log.isLoggable(Level.FINEST))
                        {
                            log.log(Level.FINEST, String.format("Compact log response received, read %d records.", list.size()));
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
                        log.log(Level.FINEST, String.format("The compact log response timed out (error = %s).", err));
                    }
                }
            }
            catch (Exception e)
            {
                // An unexpected reply type or a parse failure reports UNEXPECTED_ERROR_CODE.
                errCode = UNEXPECTED_ERROR_CODE;
                log.log(Level.FINE, "Failed to process compact log response.", e);
            }
            finally
            {
                // Runs on every path, so each submitted task is matched by exactly one finished
                // call, carrying whatever errCode was set.
                commonMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
            }
        });
    }

    @Override
    public void saveHistory(List<BTrendRecord> records, BHistoryDatabase database, HistoryDatabaseConnection connection, boolean structured)
    {
        // Delegates to the inherited overload, adding this import as the extra argument.
        saveHistory(records, database, connection, history_import, structured);
    }

    private String recordsQuery()
    {
        byte[] bytes = new byte[2];
        // Two-byte query: the encoded ordinal of the plot interval, for example ordinal 1 for a 15
        // minute plot, followed by SUB.
        bytes[0] = HistoryUtil.encodeTCN(BLoggingInterval.make(history_import.getPlotInterval()).getOrdinal());
        bytes[1] = SUB;
        return new String(bytes);
    }

    @Override
    public List<BTrendRecord> getReceivedRecords()
    {
        // Returns a shallow copy: later additions by the callback do not appear in the returned
        // list, but the record objects themselves are shared.
        return (List<BTrendRecord>) ((ArrayList<BTrendRecord>) records).clone();
    }
}
