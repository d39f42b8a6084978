package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;

import java.util.List;

import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;

/**
 * This interface exposes methods for history import related functions.
 *
 */
public interface ITrendHistoryImport
{
    /**
     * Starts an asynchronous history poll.
     *
     * @param finalStateMonitor - Final stage monitor to indicate the completion of overall API call.
     * @param dispatchPriority - Dispatch priority of the transaction.
     */
    public void pollHistory( TransactionDispatcher.StageMonitor finalStateMonitor, TransactionPriority dispatchPriority );

    /**
     * Saves the received list of records into the history database.
     *
     * @param records - The list of Trend records which needs to be stored in cNet.
     * @param database - The database object where all the histories are stored.
     * @param connection - The connection to the relational database from where history stored will be added /
     *   fetched.
     * @param structured - The flag denotes whether history import is structure or not.
     */
    public void saveHistory( List<BTrendRecord> records, BHistoryDatabase database,
        HistoryDatabaseConnection connection, boolean structured );

    /**
     * Get received records.
     *
     * @return List of records received in the response.
     */
    public List<BTrendRecord> getReceivedRecords();
}
