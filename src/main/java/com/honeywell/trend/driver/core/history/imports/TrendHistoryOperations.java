/*
 * Shared history persistence and timing helpers used by the import implementations. saveHistory
 * takes a batch of records and creates or reconfigures the target history from the first record
 * and the import's settings. It appends only records newer than the import's last record
 * timestamp, advancing that timestamp as it goes, and then flushes the connection and database.
 * Rejected records are only logged. The remaining helpers read integer parameter values, derive
 * t-chars from sensor numbers and work out the last expected record time of a synchronised plot by
 * rounding the current site time down to an interval boundary.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.HistoryGroupingHelper;
import com.honeywell.trend.driver.core.history.HistoryUtil;
import com.tridium.history.BHistory;

import java.util.List;
import java.util.logging.Level;

import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * This class contains the methods and the required utilities to be used by the different type of imports (like TrendStructured,
 * FullPrecision, CompactLog) for saving history in the cNet history database and other operations related to history import.
 */
public class TrendHistoryOperations
{
    /**
     * Used by findLastRecordTimeForSyncPlot to round minutes down to the half hour.
     */
    private static final int INTERVAL_30_MINUTES = 30;
    /**
     * Used by findLastRecordTimeForSyncPlot to round hours down to a six-hour boundary.
     */
    private static final int INTERVAL_6_HOURS = 6;

    /**
     * Method to save history received via history import.
     *
     * @param records received from poll.
     * @param database - Database used to create and retrieve from persistent storage.
     * @param connection - Connection used to flush and transport records.
     * @param historyImport - Instance of the import used to configure and import the records.
     * @param structured - Whether or not the history is structured.
     */
    public static void saveHistory( List<BTrendRecord> records, BHistoryDatabase database,
        HistoryDatabaseConnection connection, BTrendHistoryImport historyImport, boolean structured )
    {
        BHistoryConfig config = null;
        // The history id comes from the import's shorthand id resolved against the device's name.
        BHistoryId historyId = historyImport.getHistoryId().fromShorthand( historyImport.getDevice().getName() );
        BIHistory history = null;
        // The current time in UTC, used only when logging rejected records.
        BAbsTime currentTime = BAbsTime.make( BAbsTime.now(), BTimeZone.UTC );

        // An empty list does nothing at all: no history is configured and nothing is flushed.
        if( !records.isEmpty() )
        {
            for( BTrendRecord record : records )
            {
                // Configuration happens once per batch, from the first record, whose type fixes
                // the record type of the history; it runs even if that record is later rejected.
                if( config == null )
                {
                    config = getHistoryConfig( connection, historyId, record, historyImport );
                    history = connection.getHistory( historyId );
                }

                // For example, with a last timestamp of 10:00 and records at 10:05, 10:05 and
                // 10:03, only the first is appended: it moves the last timestamp to 10:05, so the
                // duplicate and the older record are rejected.
                if( isRecordTimeInTheValidRange( record, historyImport ) )
                {
                    // A copy is appended, so the stored record is not the object held in the
                    // caller's list.
                    connection.append( history, ( BTrendRecord )record.newCopy() );
                    // Updated per record, so the ordering check for the next record in the same
                    // batch compares against this one.
                    historyImport.setLastRecordTimestamp( record.getTimestamp() );
                }
                else
                {
                    logInvalidRecordMessage( historyImport, record, currentTime );
                }
            }

            // Flush the data into history database once the list of records are added into the history.
            TrendHistoryOperations.saveHistory( connection, database, history, historyImport );
        }
    }

    /**
     * Updates the value facets of the history configuration with the point facets.
     *
     * @param config - the History configuration object.
     * @param historyImport - object encapsulating the input required for history import.
     */
    private static void updateHistoryFacets( BHistoryConfig config, BTrendHistoryImport historyImport )
    {
        // Adds the valueFacets slot when the config has none and replaces its value otherwise, in
        // both cases from the import's point facets.
        if( config.get( "valueFacets" ) == null )
        {
            config.add( "valueFacets", BFacets.make( historyImport.getPointFacets() ) );
        }
        else
        {
            config.set( "valueFacets", BFacets.make( historyImport.getPointFacets() ) );
        }
    }

    /**
     * Logs the invalid record if logging is enabled.
     *
     * @param historyImport - History import object to get required items for log.
     * @param record - The record which is being read.
     * @param currentTime - The current time from the station.
     */
    private static void logInvalidRecordMessage( BTrendHistoryImport historyImport, BTrendRecord record,
                                                 BAbsTime currentTime )
    {
        // Called only for records rejected by isRecordTimeInTheValidRange; the two checks below
        // log independently, so one record can produce both messages.
        TrendContextualisedLogger log = historyImport.getContextLogger();

        if( ( record.getTimestamp().isBefore( historyImport.getLastRecordTimestamp() ) ) &&
                log.isLoggable( Level.FINEST ) )
        {
            log.log( Level.FINEST, "The record time is older than last processed record time. " +
                    "Last record time = " + historyImport.getLastRecordTimestamp().toString() +
                    ", new record time = " + record.getTimestamp().toString() + '.' );
        }

        // A record ahead of the station clock is mentioned only when it was already rejected for
        // its ordering; the ordering check alone decides rejection.
        if( ( record.getTimestamp().isAfter( currentTime ) ) && log.isLoggable( Level.FINEST ) )
        {
            log.log( Level.FINEST, "The record time is ahead of current time. Current time = " +
                    currentTime.toString() + ", record time = " + record.getTimestamp().toString() + '.' );
        }
    }

    /**
     * Checks if the record time is valid or not by comparing it with last read record time.
     *
     * @param record - the record which is being read.
     * @param historyImport - object encapsulating the input required for history import.
     * @return boolean value
     */
    private static boolean isRecordTimeInTheValidRange( BTrendRecord record, BTrendHistoryImport historyImport )
    {
        boolean result = true;
        // Before any record has been taken, the last timestamp is the BAbsTime.NULL instance and
        // every record is accepted; after that a record must be strictly later, so equal
        // timestamps are rejected.
        if( ( historyImport.getLastRecordTimestamp() != BAbsTime.NULL ) &&
                ( !record.getTimestamp().isAfter( historyImport.getLastRecordTimestamp() ) ) )
        {
            result = false;
        }
        return result;
    }

    /**
     * Method to create (or) get the stored history object on the station.
     *
     * @param connection - The relational database connection through which the data is added or fetched.
     * @param id - TrendStation as parent, device name, history column path.
     * @param rec - The record read from device.
     * @param historyImport - object encapsulating the input required for history import.
     * @return - history config object.
     */
    public static BHistoryConfig getHistoryConfig( HistoryDatabaseConnection connection, BHistoryId id, BTrendRecord
            rec, BTrendHistoryImport historyImport )
    {
        // The history's record type is taken from the runtime type of the given record.
        BTypeSpec recordType = BTypeSpec.make( rec.getType() );
        BHistoryConfig config = new BHistoryConfig( id, recordType );
        // The history uses the station's local time zone, and the import's plot interval becomes
        // its collection interval.
        config.setTimeZone( BTimeZone.getLocal() );
        config.setInterval( BCollectionInterval.make( historyImport.getPlotInterval() ) );
        // Facets are set before makeLocalConfig runs, so the local config is applied on top of
        // them.
        updateHistoryFacets( config, historyImport );

        // Apply the local history config if any.
        config = historyImport.makeLocalConfig( config );

        // The config passed here is the one returned by makeLocalConfig, so local settings applied
        // there are what the history is created or reconfigured with.
        configureHistory( connection, id, config, historyImport );

        return config;
    }

    /**
     * Configures the history.
     *
     * @param connection - connection used to create the history.
     * @param id - history id object corresponding to history to configure.
     * @param config - config object.
     * @param historyImport - object encapsulating the input required for history import.
     */
    public static void configureHistory( HistoryDatabaseConnection connection, BHistoryId id,
        BHistoryConfig config, BTrendHistoryImport historyImport )
    {
        // A missing history is created and given its grouping metadata; metadata is added only on
        // creation, while an existing history is just reconfigured with the new config.
        if( connection.getHistory( config.getId() ) == null )
        {
            connection.recreateHistory( config, true );
            //Adding metadata to Logs.
            HistoryGroupingHelper.addOrUpdateHistoryMetadata( historyImport );
        }
        else
        {
            connection.reconfigureHistory( config );
        }

        // The display name format is set on the history resolved through a history ORD built from
        // the id's device and history names, with the import as the resolution base; this runs
        // after both creation and reconfiguration.
        BHistory.setHistoryDisplayNameFormat( ( BIHistory )BOrd.make(
            "history:/" + id.getDeviceName() + "/" + id.getHistoryName() ).get( historyImport ),
            makeDefaultHistoryDisplayNameFormat( historyImport ), null );
    }

    /**
     * Creates and returns a default history display name format, which contains the display name of the history import.
     *
     * @param historyImport - object encapsulating the input required for history import.
     * @return the default display name format of the history import.
     */
    private static BFormat makeDefaultHistoryDisplayNameFormat( BTrendHistoryImport historyImport )
    {
        // escape any % signs
        return BFormat.make( historyImport.getDisplayName( null ).replace( "%", "%%" ) );
    }

    /**
     * This method writes the given records to the history database.
     *
     * @param connection - The relational database connection through which the data is added or fetched.
     * @param database - The database object where all the histories are stored.
     * @param history  - A nre history object.
     * @param historyImport - object encapsulating the input required for history import.
     */
    public static void saveHistory( HistoryDatabaseConnection connection, BHistoryDatabase database, BIHistory history,
            BTrendHistoryImport historyImport )
    {
        try
        {
            // A null history means no record was configured, so nothing is flushed.
            if( history != null )
            {
                // The connection's pending appends for this history are flushed before the
                // database itself.
                connection.flush( history );
                database.flush();
            }
        }
        catch( Exception e )
        {
            // Any failure of either flush is logged at FINEST and reported through executeFail
            // rather than thrown to the caller.
            TrendContextualisedLogger log = historyImport.getContextLogger();
            if( log.isLoggable( Level.FINEST ) )
            {
                log.log( Level.FINEST, "Unexpected error while flushing the data " +
                        "into the history database.", e );
            }

            // this is the call back method which indicates the failure of the API call.
            historyImport.executeFail( "Failed saving History Log records" );
        }
    }

    /**
     * Forms history parameter value based on its type.
     *
     * @param element - it contains the actual paramter data.
     * @return - the actual value of the paramter.
     */
    protected int getParameterValue( ParameterElement element )
    {
        Object obj = element.getParameterValue().getValue();

        // Only a Long value is accepted, narrowed with intValue so values outside the int range
        // wrap; for example, 300L gives 300, and any other value type gives -1.
        if( obj instanceof Long )
        {
            return ( ( Long )obj ).intValue();
        }

        return -1;
    }

    /**
     * Find the t-chars for the given sensor number.
     *
     * @param sensorNumber - the sensor number based on which record time calculation is being done.
     */
    protected char[] findT2AndT3( int sensorNumber )
    {
        // Sensor numbers are one-based here: sensor 1 uses the characters made from 0.
        return HistoryUtil.createHexDualChars( sensorNumber - 1 );
    }

    /**
     * Find the last record time from the IQlinterval information for ASCI import.
     *
     * @param iQinterval - the interval on which the history import is done.
     * @param siteTimeZone - time zone of the site.
     * @return - The last record time.
     */
    public static BAbsTime findLastRecordTimeForSyncPlot( BLoggingInterval iQinterval, BTimeZone siteTimeZone )
    {
        int hours;
        int minutes;
        // Starts from the current wall-clock time in the site's time zone; hours and minutes are
        // read from it before any rounding.
        BAbsTime outputTime = BAbsTime.make( System.currentTimeMillis(), siteTimeZone );
        hours = outputTime.getHour();
        minutes = outputTime.getMinute();

        // Ordinals 1, 6, 7 and 8 round the minutes down to a multiple of the interval's minutes;
        // for example, 10:47 with a 15-minute interval gives 10:45:00.000.
        if( isInputInTheExpectedList( iQinterval.getOrdinal() ) )
        {
            minutes = adjustMinutes( minutes, iQinterval.asRelTime() );
            outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(), outputTime.getDay(),
                    outputTime.getHour(), minutes, 0, 0, siteTimeZone );
        }
        else
        {
            switch( iQinterval.getOrdinal() )
            {
                // Midnight at the start of the previous day.
                case 2:
                    outputTime = outputTime.prevDay();
                    outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                        outputTime.getDay(), 0, 0, 0, 0, siteTimeZone );
                    break;
                // Keeps the current minute and zeroes seconds and milliseconds.
                case 3:
                    outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                        outputTime.getDay(), outputTime.getHour(), outputTime.getMinute(), 0, 0,
                                siteTimeZone );
                    break;
                // Start of the current hour.
                case 4:
                    outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                        outputTime.getDay(), outputTime.getHour(), 0, 0, 0, siteTimeZone );
                    break;
                case 5:
                    // For example, 10:47 gives 10:30 and 10:12 gives 10:00.
                    minutes = ( minutes < INTERVAL_30_MINUTES ) ? 0 : INTERVAL_30_MINUTES;
                    outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                        outputTime.getDay(), outputTime.getHour(), minutes, 0, 0,
                                siteTimeZone );
                    break;
                case 9:
                    // Before 06:00 the result is midnight at the start of today.
                    if( hours < INTERVAL_6_HOURS )
                    {
                        outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                                outputTime.getDay(), 0, 0, 0, 0, siteTimeZone );
                    }
                    else
                    {
                        // For example, 14:20 gives 12:00 and 23:59 gives 18:00.
                        hours = hours - ( hours % INTERVAL_6_HOURS );
                        outputTime = BAbsTime.make( outputTime.getYear(), outputTime.getMonth(),
                                outputTime.getDay(), hours, 0, 0, 0, siteTimeZone );
                    }
                    break;
                // Any other ordinal keeps the unrounded current time, seconds included.
                default:
            }
        }

        // The same instant re-expressed in UTC.
        return BAbsTime.make( outputTime, BTimeZone.UTC );
    }

    /**
     * Method to know whether iq interval is in the expected list for sync plot last record time calculation.
     *
     * @param input - it is the interval value in BLoggingInterval.
     * @return - boolean value
     */
    private static boolean isInputInTheExpectedList( int input )
    {
        boolean output = false;
        if( ( input == 6 ) || ( input == 7 ) || ( input == 1 ) || ( input == 8 ) )
        {
            output = true;
        }

        return output;
    }

    /**
     * Adjusts minutes for sync plot last record time calculation.
     *
     * @param minutes - present minutes .
     * @param inputIntervalTime - interval time.
     * @return - the adjusted minutes.
     */
    private static int adjustMinutes( int minutes, BRelTime inputIntervalTime )
    {
        int returnVal;
        // Minutes below one interval always give 0, for example 10 with a 15-minute interval;
        // otherwise they are floored to a multiple of the interval, for example 47 gives 45.
        if( minutes < inputIntervalTime.getMinutes() )
        {
            returnVal = 0;
        }
        else
        {
            returnVal = minutes - ( minutes % inputIntervalTime.getMinutes() );
        }

        return returnVal;
    }
}
