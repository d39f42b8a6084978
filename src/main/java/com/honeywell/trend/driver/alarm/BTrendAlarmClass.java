/*
 * Stores alarm records in the station's alarm database and then notifies listeners, optionally
 * replacing each record's priority with the one this class sets for its source state. doRouteAlarm
 * stamps the record, appends it or updates it by UUID over a single connection, and then fires the
 * plain alarm topic and any escalation topics in cumulative order. logRoutedAlarm runs only after
 * a successful write and reports a one-line summary at FINE level.
 */
package com.honeywell.trend.driver.alarm;

import java.util.logging.Level;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "forceStandardNiagaraPrioritys", type = "boolean", defaultValue = "false", flags = 264)
public class BTrendAlarmClass extends BAlarmClass {

    public boolean getForceStandardNiagaraPrioritys() {
        return getBoolean(forceStandardNiagaraPrioritys);
    }

    public void setForceStandardNiagaraPrioritys(boolean newValue) {
        setBoolean(forceStandardNiagaraPrioritys, newValue, null);
    }

    /**
     * Backs the boolean slot. When it is true, doRouteAlarm overwrites the incoming priority with
     * this class's priority for the record's source state.
     */
    public static final Property forceStandardNiagaraPrioritys = newProperty(264, false, null);

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BTrendAlarmClass.class);

    @Override
    public void doRouteAlarm(final BAlarmRecord alarm) {
        try {
            // When the class is not running, nothing is stamped, stored or fired.
            if (!isRunning()) {
                return;
            }

            BSourceState newState = alarm.getSourceState();

            if (getForceStandardNiagaraPrioritys()) {
                alarm.setPriority(this.getPriority().getPriority(newState));
            }

            alarm.setAlarmClass(getName());

            boolean ackReq = this.getAckRequired().includes(newState);
            alarm.setAckRequired(ackReq);

            // An alert that is already acknowledged is stored as a return to normal, with alert
            // kept as its transition.
            if (alarm.getSourceState() == BSourceState.alert && alarm.getAckState() == BAckState.acked) {
                alarm.setSourceState(BSourceState.normal);
                alarm.setAlarmTransition(BSourceState.alert);
            }

            //append the escalated flag if not present
            if (alarm.getAlarmData().get("escalated") == null) {
                // The empty value keeps the facet present but matches no escalation level below,
                // so no escalation fires until the value is changed.
                alarm.addAlarmFacet("escalated", BString.make(""));
            }

            alarm.setLastUpdate(BAbsTime.now());

            BAlarmService alarmService = this.getAlarmService();

            // The lookup and the write share one connection, which try-with-resources closes.
            // Checking by UUID first means that routing the same record again replaces the stored
            // copy instead of adding a duplicate.
            try (final AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null)) {
                if (conn.getRecord(alarm.getUuid()) == null) {
                    conn.append(alarm);
                } else {
                    conn.update(alarm);
                }

                logRoutedAlarm(alarm);
            }
            catch (Exception e) {
                // Any failure in the lookup, the write or the logging is rethrown as an
                // AlarmException. In that case the last-alarm time is not set and no topics fire.
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "An unexpected error occurred writing an alarm to the database via the Trend alarm class.", e);
                }
                throw new AlarmException("Failed to route alarm to database.", e);
            }

            if (alarm.isAlarm()) {
                // Only records for which isAlarm is true move the time of last alarm.
                setTimeOfLastAlarm(alarm.getTimestamp());
            }

            fireAlarm(alarm);
            BString escalatedLevel = (BString) alarm.getAlarmData().get("escalated");

            if (escalatedLevel != null) {

                // Escalation is cumulative. For example, "level3" fires levels 1, 2 and 3,
                // "level2" fires levels 1 and 2, and "level1" fires only level 1, each only if
                // that level is enabled.
                if (getEscalationLevel1Enabled() && (escalatedLevel.equals(BString.make("level1")) || escalatedLevel.equals(BString.make("level2")) || escalatedLevel.equals(BString.make("level3")))) {
                    fireEscalatedAlarm1(alarm);
                }

                if (getEscalationLevel2Enabled() && (escalatedLevel.equals(BString.make("level2")) || escalatedLevel.equals(BString.make("level3")))) {
                    fireEscalatedAlarm2(alarm);
                }

                if (getEscalationLevel3Enabled() && escalatedLevel.equals(BString.make("level3"))) {
                    fireEscalatedAlarm3(alarm);
                }
            }
        } catch (ServiceNotFoundException e) {
            // If the alarm service cannot be found, the alarm is logged here and dropped without
            // being stored or fired.
            if (log.isLoggable(Level.WARNING)) {
                log.log(Level.WARNING, "The alarm service was not found. Please check the station configuration.", e);
            }
        }
    }

    private void logRoutedAlarm(final BAlarmRecord alarm) {
        if (log.isLoggable(Level.FINE)) {
            // "?" is reported when the record has no source, and only the first source ord is
            // shown.
            String src = "?";
            final BOrdList sourceOrds = alarm.getSource();
            if (sourceOrds != null && sourceOrds.size() > 0) {
                src = sourceOrds.get(0).toString(null);
            }

            log.fine(String.format("Trend alarm class \"%s\" routed alarm %s to the alarm database. Source = %s. State = %s. Ack state = %s.", SlotPath.unescape(this.getName()), alarm.getUuid(), src, alarm.getSourceState(), alarm.getAckState()));
        }
    }

}
