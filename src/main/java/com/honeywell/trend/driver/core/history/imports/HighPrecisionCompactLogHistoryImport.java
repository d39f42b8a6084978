/*
 * Requests a plot's high precision compact log from a Trend device in one asynchronous
 * transaction, decodes the reply into trend records and keeps them for the caller to read back or
 * save. pollHistory wraps a per-poll stage monitor around pollRecords. The completion callback of
 * pollRecords adds decoded records to the shared records list and reports success or an error code
 * to that monitor, which then reports to the caller's monitor. Saving is delegated to the
 * inherited TrendHistoryOperations logic, and getReceivedRecords hands out a copy of the collected
 * list.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.HighPrecisionCompactLogResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.HistoryUtil;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BRelTime;

/**
 * This class represents a high precision IQ Eco specific compact log message
 * import to cNet History.
 *
 */
public class HighPrecisionCompactLogHistoryImport extends TrendHistoryOperations implements ITrendHistoryImport
{
    /**
     * Import configuration that supplies the plot number, the logger and the target of the saved
     * history.
     */
    private BTrendHistoryImport historyImport;
    private BTrendDevice trendDevice;
    /**
     * Records gathered by every successful response; the shown code only adds to it, so successive
     * polls on one instance accumulate.
     */
    private List<BTrendRecord> records;
    /**
     * Obtained once from the device's Trend system in the constructor and used for every request.
     */
    private MessageCommunicator comm;

    private static final BRelTime transStartTimeout = BRelTime.makeMinutes( 1 );
    private static final BRelTime transReplyTimeout = BRelTime.makeSeconds( 20 );

    /**
     * Millisecond timeouts for the transaction, narrowed to int from the values above: 60000 to
     * start and 20000 for the reply.
     */
    private static final Timeouts timeouts =  new Timeouts( ( int ) transStartTimeout.getMillis(), ( int )
            transReplyTimeout.getMillis() );

    private TrendContextualisedLogger log = null;

    /**
     * Reported to the stage monitor when the request fails with a throwable other than
     * CommsTransactionException.
     */
    private static final int UNEXPECTED_ERROR_CODE = 100;
    /**
     * Reported to the stage monitor when the device answers with a NAK or SYN instead of log data.
     */
    private static final int NAK_ERROR_CODE = 101;

    /**
     * Constructs History import object.
     *
     * @param historyImport - History import from station
     * @param trendDevice - Trend device received from which history is imported.
     */
    public HighPrecisionCompactLogHistoryImport( BTrendHistoryImport historyImport, BTrendDevice trendDevice )
    {
        this.historyImport = historyImport;
        this.trendDevice = trendDevice;
        this.records = new ArrayList<>();
        comm = TrendUtil.getTrendSystem( trendDevice ).getCommunicator();
        log = historyImport.getContextLogger();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.honeywell.trend.driver.core.history.imports.ITrendHistoryImport#pollHistory(
     * com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor,
     * com.honeywell.trend.driver.comm.linklayer.TransactionPriority)
     */
    @Override
    public void pollHistory( TransactionDispatcher.StageMonitor finalStateMonitor, TransactionPriority dispatchPriority )
    {
        // A fresh monitor for each poll collects the outcome of the single request before anything
        // is reported to the caller's monitor.
        TransactionDispatcher.StageMonitor commonMonitor =
                new TransactionDispatcher.StageMonitor( "NonStructuredHistoryImport" );

        // When the per-poll monitor completes, its error code, if it has one, is forwarded to the
        // caller's monitor; otherwise the caller is told of plain success.
        commonMonitor.setCompletionRunnable( () ->
        {
            if( commonMonitor.hasErrorCode() )
            {
                finalStateMonitor.notifyTaskFinished( Thread.currentThread(), null, commonMonitor.getErrorCode() );
            }
            else
            {
                finalStateMonitor.notifyTaskFinished( Thread.currentThread(), null );
            }
        } );

        // Registers and sends the request; it must run before notifyAllTasksSubmitted below so the
        // request's task is already counted when the monitor is told no more tasks will come.
        pollRecords( commonMonitor, dispatchPriority );

        // Counts this import as one task on the caller's monitor, which the completion runnable
        // above finishes.
        finalStateMonitor.notifyTaskSubmitted();
        commonMonitor.notifyAllTasksSubmitted();
    }

    /**
     * Polls the high precision compact log records for the plot of the history import.
     *
     * @param commonMonitor - Common state monitor to monitor various stages of
     *   the sequencer API call.
     * @param dispatchPriority - Dispatch priority of the transaction
     */
    private void pollRecords( TransactionDispatcher.StageMonitor commonMonitor, TransactionPriority dispatchPriority )
    {
        // Built from the plot number; for example, plot 3 gives the plot family comms name
        // followed by "3#2(v1-1000)".
        String recordsQuery = formDataQuery();
        // The first two characters produced from the plot number are passed as bytes in the
        // request.
        char[] tChars = HistoryUtil.createHexDualChars( historyImport.getPlotNumber() );

        if( log.isLoggable( Level.FINEST ) )
        {
            log.log( Level.FINEST, String.format( "Sending request for a higher precision compact log. Plot = %d.",
                    historyImport.getPlotNumber() ) );
        }

        final RequestMessage request = HistoryUtil.createHighPrecisionCompactLogRequest( trendDevice, recordsQuery,
                ( byte )5, ( byte )tChars[0], ( byte )tChars[1] );

        // Registered before the request is sent, so the callback's finish can never reach the
        // monitor ahead of its submission.
        commonMonitor.notifyTaskSubmitted();
        CompletableFuture<ResponseMessage> future = comm.requestMessage( dispatchPriority, request, timeouts );

        // Runs on whichever thread completes the future, and it writes to the shared records list
        // from there.
        future.whenComplete( ( response, err ) ->
        {
            // Stays Integer.MIN_VALUE unless a NAK/SYN reply or a throwable sets it; the finally
            // block always reports this value.
            int errCode = Integer.MIN_VALUE;
            boolean finished = false;
            try
            {
                if( response != null )
                {
                    // NAK and SYN replies carry no log data and are reported as NAK_ERROR_CODE.
                    if( !response.isNAK() && !response.isSYN() )
                    {
                        // Any other reply to this request is taken to be a high precision compact
                        // log response.
                        HighPrecisionCompactLogResponse logResponse = ( HighPrecisionCompactLogResponse )response;
                        logResponse.setContextLogger( log );
                        // Record timestamps are decoded using the device's active time zone.
                        List<BTrendRecord> list =
                            logResponse.getHistoryRecords( historyImport, trendDevice.getActiveTimezone() );

                        // A reply that yields no list is only logged, not reported as an error.
                        if( list == null )
                        {
                            if( log.isLoggable( Level.FINEST ) )
                            {
                                log.log( Level.FINEST, String.format( "Unable to read any records from the higher " +
                                        "precision compact log response. Response = %s.", response.toDebugString() ) );
                            }
                        }
                        else
                        {
                            if( log.isLoggable( Level.FINEST ) )
                            {
                                log.log( Level.FINEST, String.format( "Higher precision compact log response received, " +
                                        "read %d records.", list.size() ) );
                            }

                            records.addAll( list );
                        }

                        commonMonitor.notifyTaskFinished( Thread.currentThread(), null );
                        finished = true;
                    }
                    else
                    {
                        if( log.isLoggable( Level.FINEST ) )
                        {
                            log.log( Level.FINEST, "Received a NAK/SYN response for the higher precision " +
                                    "compact log request." );
                        }

                        errCode = NAK_ERROR_CODE;
                    }
                }
                else if( err != null )
                {
                    if( err instanceof CommsTransactionException )
                    {
                        CommsTransactionException ex = ( CommsTransactionException )err;
                        errCode = ex.getErrorCode();
                    }
                    else
                    {
                        errCode = UNEXPECTED_ERROR_CODE;
                    }

                    if( log.isLoggable( Level.FINEST ) )
                    {
                        log.log( Level.FINEST, String.format( "The higher precision compact log response " +
                                "timed out (error = %s).", err ) );
                    }
                }
            }
            catch( Exception e )
            {
                if( log.isLoggable( Level.FINEST ) )
                {
                    log.log( Level.FINEST, "An unexpected error occurred when reading the higher precision " +
                            "compact log response.", e );
                }

                errCode = UNEXPECTED_ERROR_CODE;
            }
            finally
            {
                // Reached on every path, including when decoding throws, so the monitor always
                // receives one finish for the submitted task unless success already reported it.
                if( !finished )
                {
                    commonMonitor.notifyTaskFinished( Thread.currentThread(), null, errCode );
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.honeywell.trend.driver.core.history.imports.ITrendHistoryImport
     * #saveHistory (java.util.List,
     * javax.baja.history.db.BHistoryDatabase,
     * javax.baja.history.db.HistoryDatabaseConnection,
     * boolean)
     */
    @Override
    public void saveHistory( List<BTrendRecord> records, BHistoryDatabase database,
        HistoryDatabaseConnection connection, boolean structured )
    {
        // Saves the list passed in, not the collected records field, against this import's history
        // settings.
        saveHistory( records, database, connection, historyImport, structured );
    }

    /**
     * Forms the query string for the high precision compact log request for the
     * given plot.
     *
     * @return Formatted data query string.
     */
    private String formDataQuery()
    {
        StringBuilder builder = new StringBuilder();
        // Concatenates the plot family comms name, the plot number and a fixed suffix, with no
        // separator between the first two.
        builder.append( ModuleFamily.PLOT.getFamilyTextCommsName() ).append( historyImport.getPlotNumber() ).
                append( "#2(v1-1000)" );

        return builder.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.honeywell.trend.driver.core.history.imports.ITrendHistoryImport
     * #getReceivedRecords()
     */
    @Override
    public List<BTrendRecord> getReceivedRecords()
    {
        // ArrayList.clone makes a shallow copy, so callers can change the returned list without
        // touching the records field, though the record objects themselves are shared; the cast
        // holds because the constructor always creates an ArrayList.
        return ( List<BTrendRecord> )( ( ArrayList<BTrendRecord> )records ).clone();
    }
}
