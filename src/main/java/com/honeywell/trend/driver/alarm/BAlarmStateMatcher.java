/*
 * Decides whether an incoming alarm should be routed, and when it is a clear for a paired alarm
 * code it clears the matching raised records already in the alarm database.
 * applyAlarmTransformation first sets the ack flag on the new record, then looks up the alarm
 * specification for the frame's code and leaves every non-clear or unpaired code to route
 * unchanged. For a clear, an ExistingOffNormalCursor from getExistingAlarmRecordCursor walks the
 * source's stored records and yields those that carry the paired code in the raised state. Copies
 * of those records are moved to normal and re-routed, and the new alarm is suppressed by returning
 * false. The cursor owns its database connection and is closed by try-with-resources.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Alarm filter that turns a clear alarm into updates of the stored raised alarms it pairs with,
 * instead of routing it as a separate record.
 */
@SuppressWarnings({"squid:MaximumInheritanceDepth", "squid:ClassVariableVisibilityCheck",})
@NiagaraType
public final class BAlarmStateMatcher extends BAlarmFilter
{
    @Override public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAlarmStateMatcher.class);
    
    // Read once when the class loads. A missing property counts as true, but if reading it throws,
    // the flag keeps this false initialiser.
    private static boolean enableStopOnClearOptimisation = false;
    static {
        try {
            // The property read runs in a privileged block so a restrictive security manager does
            // not block it during class loading.
            enableStopOnClearOptimisation = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                @Override
                public Boolean run() {
                    return Boolean.parseBoolean(System.getProperty("iqvision.enableStopOnClearAlarmOptimisation", "true"));
                }
            });
        } catch (Exception ex) {
            // Do nothing, default to false
        }
    }

    /**
     * Matches the state of an incoming alarm against the current state of records in the alarm database. If
     * a match is found, it is possible to define actions to be taken on the alarm state, including ultimately
     * suppressing the routing of the alarm.
     */
    @Override
    public boolean applyAlarmTransformation(AlarmFrame af, BAlarmRecord newRecord, BTrendNetwork srcNetwork,
                                            String siteGuid, String srcMacAddr, String srcSessionId,
                                            ProcessedAlarmResults results) {

        // Return value convention throughout: true lets the new alarm route as-is and false
        // suppresses it, so every failure path below returns true.
        BAlarmService as = getAlarmService();
        if (as == null) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning("Could not find the alarm service. Please check the station configuration.");
            }
            return true;
        }

        // Determine whether an ack is required from the alarm class's ack-required transitions
        BAlarmClass validAc = as.lookupAlarmClass(newRecord.getAlarmClass());

        // Default to true if the alarm class isn't found
        boolean ackRequired = true;
        if (validAc != null) {
            // Ack is required only if the class's ack-required transitions include the new
            // record's source state. This is set before any early return, so even unknown or
            // unpaired codes route with the flag applied.
            ackRequired = validAc.getAckRequired().includes(newRecord.getSourceState());
        }
        newRecord.setAckRequired(ackRequired);

        // Only standard frames take part in matching. Any other frame type falls through to the
        // final return true.
        if (af instanceof AlarmStandardFrame) {
            final String alarmCode = af.getAlarmCode();
            // An empty Optional means the code has no specification, so the clear or raise state
            // cannot be known.
            Optional<AlarmSpecification> alSpec = getAlarmSpec(alarmCode);
            if (!alSpec.isPresent()) {
                if (log.isLoggable(Level.INFO)) {
                    log.info(String.format("Received an alarm with an unknown code \"%s\" (record %s). " +
                                                "Cannot determine the state of this alarm", alarmCode, newRecord.getUuid()));
                }
                return true;
            }

            if (!alSpec.get().getHasPairedAlarmCode()) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine(String.format("The alarm code \"%s\" does not appear to have a paired code. " +
                            "Not attempting to match.", alarmCode));
                }
                return true;
            }

            AlarmSpecification spec = alSpec.get();
            // Ordinals are compared, so only a specification whose state is exactly Clear
            // continues. Raise codes route normally and are matched later by their own clear.
            if (spec.getAlarmState().ordinal() != AlarmSpecification.AlarmStates.Clear.ordinal()) {
                // Only clear alarms are matched against existing records
                return true;
            }

            // The guard exists because getSource().get(0) can throw, for example on an empty
            // source list. A logging failure must not stop the matching.
            try {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, String.format("Clearing all alarms against source \"%s\" that " +
                            "match the alarm code \"%s\".",
                        newRecord.getSource().get(0), spec.getPairedAlarmCode()));
                }
            } catch (Exception ex) {
                // Logging only
            }

            // Matches are gathered in full before any is changed, so the cursor and its connection
            // are released by the try-with-resources before records are re-routed.
            ArrayList<BAlarmRecord> recordsToUpdate = new ArrayList<>();
            try (ExistingOffNormalCursor cursor = getExistingAlarmRecordCursor(spec, as.getAlarmDb(), newRecord.getSource())) {
                while (cursor.next()) {
                    BAlarmRecord rec = cursor.get();
                    // Each record is copied so later edits work on a detached record, not on the
                    // one held by the still-open cursor.
                    recordsToUpdate.add((BAlarmRecord)rec.newCopy(true));
                }
                if (log.isLoggable(Level.FINEST)) {
                    log.finest(String.format("Finished looking for open alarms for source \"%s\". Needed to read " +
                                    "%d alarm records from db.", newRecord.getSource().get(0),
                            cursor.getTotalCount()));
                }
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "An unexpected error occurred trying to match existing alarms " +
                            "in the database.", ex);
                }
                // If the cursor cannot be opened or read, the new clear routes as a standalone
                // alarm and no stored record is changed.
                return true;
            }

            // Only do the following if a matching alarm to be cleared can be found, otherwise just let it route
            if (!recordsToUpdate.isEmpty()) {
                for (BAlarmRecord record : recordsToUpdate) {
                    try {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine(String.format("Clearing existing alarm record with id %s. Record contents = %s.",
                                    record.getUuid(), record.toString(null)));
                        }

                        // A record is skipped here only if the cursor's required state is itself
                        // normal. Even if every record is skipped, the method still returns false
                        // below.
                        if (record.getSourceState() == BSourceState.normal) {
                            // Already in the cleared state, don't need to update
                            continue;
                        }

                        // The transition is taken from the record's state before the line after
                        // next overwrites it with normal. Reordering these lines would record
                        // normal as the transition.
                        record.setAlarmTransition(record.getSourceState());
                        record.setNormalTime(newRecord.getNormalTime());
                        record.setSourceState(BSourceState.normal);
                        // The clear counts as a new event, so the record goes back to unacked with
                        // the ack flag derived from the new record's state.
                        record.setAckState(BAckState.unacked);
                        record.setAckRequired(ackRequired);

                        if (record.getPriority() != newRecord.getPriority()) {
                            record.setPriority(newRecord.getPriority());
                        }

                        // Copy any new alarm data into the existing record, but don't overwrite anything.
                        BFacets newFacets = newRecord.getAlarmData();
                        // New facets only fill keys the existing record lacks. For example, if the
                        // old data has msgText "A" and the new data has msgText "B" and
                        // clearCodeDescription "C", the merge keeps "A", and the step below then
                        // replaces it with "C".
                        for (String key : newFacets.list()) {
                            if (record.getAlarmData().get(key) == null) {
                                record.setAlarmData(BFacets.make(record.getAlarmData(), key,
                                        (BIDataValue) newFacets.get(key)));
                            }
                        }

                        // Use the clear code description as the alarm text, if present
                        if (newFacets.get("clearCodeDescription") != null) {
                            // This runs after the merge so the clear description overrides any
                            // message text, including one just kept from the old record.
                            record.setAlarmData(BFacets.make(record.getAlarmData(), "msgText",
                                    (BIDataValue) newFacets.get("clearCodeDescription")));
                        }

                        // Let the alarm source handle the transition to normal (if known)
                        try {
                            // Only the first ord of the source list is resolved, relative to this
                            // component. Any failure here is swallowed so the record is still
                            // routed.
                            BOrd sourceOrd = record.getSource().get(0);
                            if (sourceOrd != null && !sourceOrd.isNull()) {
                                BObject src = sourceOrd.get(this);
                                if (src instanceof ITrendAlarmSupportProvider) {
                                    ((ITrendAlarmSupportProvider) src).getAs().toNormal(record);
                                }
                            }
                        } catch (Exception ex) {
                            // Do nothing
                        }

                        // The updated copy goes back through the alarm service as the record's
                        // normal transition.
                        as.routeAlarm(record);
                    } catch (Exception ex) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.log(Level.FINEST, "An unexpected error occurred when reading the alarm " +
                                "database for record with id " + record.getUuid(), ex);
                        }
                        // A failure on one record lets the new clear route too. Records already
                        // routed earlier in the loop stay routed.
                        return true;
                    }
                }

                // The existing records have been cleared and routed, so suppress the newly created alarm.
                return false;
            }
        }

       return true;
    }
    
    // Chooses how to find stored records for the source and wraps them in an
    // ExistingOffNormalCursor that filters by the paired code. Any failure is logged and rethrown,
    // and the caller turns it into routing the alarm unchanged.
    protected ExistingOffNormalCursor getExistingAlarmRecordCursor(AlarmSpecification alarmSpec, BAlarmDatabase alarmDatabase, BOrdList source)
            throws IOException {
    	
    	try {
	        ExistingOffNormalCursor wrapper = null;
	        
	        // Orion alarm databases are queried via BQL, matched by class name
	        if ("javax.baja.alarmOrion.BOrionAlarmDatabase".equals(alarmDatabase.getClass().getName())) {
	        	
	        	// Build the query from the encoded source BOrdList
				String bql = "alarm:|bql:select * where source = OrdList '" + SlotPath.escape(source.encodeToString()) + "' and sourceState = alarm:SourceState.offnormal";
				// The database is matched by class name, so this path needs no compile-time
				// dependency on that type. The query already limits rows to offnormal records
				// whose source equals the escaped, encoded ord list.
				BOrd query = BOrd.make(bql);
				Cursor<BAlarmRecord> cursor = ((BITable<BAlarmRecord>) query.resolve(alarmDatabase).get()).cursor();
				// No connection is passed because the ord resolution opens none here, so close
				// releases only the cursor. Stop-on-normal stays off, since the query returns no
				// normal rows.
				wrapper = new ExistingOffNormalCursor(alarmSpec, null, cursor);
	        	
	        } else {
		        // The connection is handed to the wrapper, which closes it in close. A null
		        // context is passed.
		        AlarmDbConnection connection = alarmDatabase.getDbConnection(null);
		        Cursor<BAlarmRecord> cursor;
		        try {
		            cursor = connection.getAlarmsForSource(source);
		        } catch (Exception fetchEx) {
		            try {
		                connection.close();
		            } catch (Exception closeEx) {
		                if (log.isLoggable(Level.FINEST)) {
		                    log.log(Level.FINEST, "Unexpected error closing alarm database connection.", closeEx);
		                }
		            }
		            throw fetchEx;
		        }
		        
		        boolean breakOnFirstNormal = false;
		        
		        // If the optimisation is enabled and a reverse cursor is available, walk the records in
		        // reverse and stop on the first normal record.
		        if (cursor instanceof AbstractReverseCursor && enableStopOnClearOptimisation) {
	                // In reverse order, the latest records are read first, so the walk can stop at
	                // the most recent clear instead of reading the whole history.
	                cursor = ((AbstractReverseCursor)cursor).getReverseCursor();
	                breakOnFirstNormal = true;
	            }
		        wrapper = new ExistingOffNormalCursor(alarmSpec, connection, cursor, breakOnFirstNormal);
	        }
	        
	        return wrapper;
	        
    	} catch (Exception ex) {
    		if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Error occurred obtaining alarm cursor for existing offnormal " +
                		"alarms.", ex);
            }
    		throw ex;
    	}
        
    }

    @Override
    public boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork) {
        // Every frame is accepted whenever the filter is enabled. The real selection happens
        // inside applyAlarmTransformation.
        return getEnabled();
    }
    
    /**
     * Wraps an alarm database connection and cursor over the alarm records for a specific source. Both are
     * released on {@link #close()}.<p/>
     *
     * The cursor walks through the set, searching for alarm records that have been raised using the required
     * alarm code. If a record is found with the required state, the cursor halts and the record can be
     * retrieved with {@link #get()}.<p/>
     *
     * Optionally, the search stops on the first normal record with the required alarm code.<p/>
     */
    private class ExistingOffNormalCursor implements Cursor<BAlarmRecord> {

        /**
         * Null when the rows come from a query. Both this and the cursor are nulled on close so a
         * second close does nothing.
         */
        private AlarmDbConnection connection;
        private Cursor<BAlarmRecord> cursor;
        private final BSourceState requiredState;
        private final String requiredAlarmCode;
        private final boolean breakOnFirstNormal;

        /**
         * Counts every record read, including those skipped for code or state. It only feeds the
         * log in applyAlarmTransformation.
         */
        private int count;

        /**
         * Defaults to reading every record without stopping on a clear.
         */
        ExistingOffNormalCursor(AlarmSpecification spec, AlarmDbConnection connection, Cursor<BAlarmRecord> cursor) {
            this(spec, connection, cursor, false);
        }

        /** Additional option to stop search on first cleared alarm instead of looking for all offnormal alarms */
        ExistingOffNormalCursor(AlarmSpecification spec, AlarmDbConnection connection, Cursor<BAlarmRecord> cursor, boolean breakOnFirstNormal) {
            this.connection = connection;
            this.cursor = cursor;
            this.breakOnFirstNormal = breakOnFirstNormal;

            // Retrieve the details of the paired alarm code
            Optional<AlarmSpecification> clearsAlarmCodeSpec = getAlarmSpec(spec.getPairedAlarmCode());

            // Calculate the expected source state of the alarm that needs the clearing (i.e. the raised version)
            requiredState = BAlarmFilter.getSourceStateForAlarm(clearsAlarmCodeSpec);
            // The paired code is trimmed, but the stored alarmCode facet is compared untrimmed, so
            // a stored code with surrounding spaces does not match.
            requiredAlarmCode = spec.getPairedAlarmCode().trim();
        }

        /**
         * Cursor and connection are closed in separate guarded blocks so a failure closing the
         * cursor still lets the connection close.
         */
        @Override public void close() {
            try {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "Unexpected error closing alarm database cursor.", ex);
                }
            }

            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "Unexpected error closing alarm database connection.", ex);
                }
            }
        }

        /**
         * Delegates to the current cursor.
         */
        @Override public Context getContext() {
            return cursor.getContext();
        }

        /**
         * Advances until a record both carries the required code and is in the required state,
         * leaving the underlying cursor on it for get. For example, with newest-first records [X
         * offnormal, Y normal, X normal, X offnormal], required code X, state offnormal and
         * stop-on-normal on: the first call returns true at #1. The second skips Y, stops at the
         * normal X and returns false with count 3, so the older X is never read.
         */
        @Override public boolean next() {
            boolean more = false;
            while (cursor.next()) {
                BAlarmRecord rec = cursor.get();
                count++;
                if (log.isLoggable(Level.FINEST)) {
                    log.finest(String.format("Looking at next alarm record (#%d) for source, %s.", count, rec));
                }

                // A record without an alarmCode facet gets the default string and so never matches
                // a real code.
                BString raisedCode = (BString)rec.getAlarmData().get("alarmCode", BString.DEFAULT);
                if (!raisedCode.getString().equals(requiredAlarmCode)) {
                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(String.format("Alarm record with code \"%s\" not paired with code \"%s\" (%s), " +
                                "skipping...", raisedCode, requiredAlarmCode, rec.getUuid()));
                    }
                    continue;
                }

                // Compared by ordinal. When required state is offnormal, the record is returned
                // even if other fields differ.
                if (rec.getSourceState().getOrdinal() == requiredState.getOrdinal()) {
                    more = true;
                    break;
                }

                // Non-normal records in another state are always skipped. Normal records are
                // skipped only when stop-on-normal is off.
                if (!rec.isNormal() || !breakOnFirstNormal) {
                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(String.format("Alarm record with source state \"%s\" doesn't match the target " +
                            "one of \"%s\" (%s), skipping...", rec.getSourceState(), requiredState, rec.getUuid()));
                    }
                    continue;
                }

                // A normal record was found and the search stops on the first normal record
                if (log.isLoggable(Level.FINEST)) {
                    log.finest(String.format("Found a clear alarm record for source/alarm type \"%s\" (%s). " +
                            "Not looking any further...", requiredAlarmCode, rec.getUuid()));
                }
                // Ends the walk at the newest clear with the required code, since raised records
                // older than it count as already cleared.
                more = false;
                break;
            }

            return more;
        }

        /**
         * Valid only after next returned true. It returns the record the underlying cursor stopped
         * on.
         */
        @Override public BAlarmRecord get() {
            return cursor.get();
        }

        /**
         * Total records read so far, not the number of matches returned.
         */
        int getTotalCount() {
            return count;
        }
    }
}
