/*
 * Holds one alarm code's spec: its state, category, database logging flag, optional paired code
 * and the attribute definitions that raise it. AlarmSpecXmlHandler passes an empty definition
 * array to the constructor and assigns attributeDefinitions directly once the element closes, so
 * that field alone is mutable. AlarmXmlSpecCollection reads alarmState and attributeDefinitions
 * directly to index specs by attribute. getPairedAlarmSpecification resolves the paired code back
 * through a TrendAlarmSpecs lookup.
 */
package com.honeywell.trend.driver.specs.alarms;

import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Representation of the basic information required to present an alarm with.
 * <p>
 * These are designed to encompass the Trend Alarms.
 */
public class AlarmSpecification
{
    /**
     * Alarm states.
     */
    public static enum AlarmStates
    {
        /**
         * The spec file's AlarmState attribute is matched to these names by valueOf, so they must
         * match exactly, including case; Unknown is also the collection's not-found result.
         */
        Unknown, Event, InAlarm, Clear, Fault;
    }

    /**
     * The four-character TREND alarm code.
     */
    protected final String alarmCode;

    /**
     * The paired, inverse alarm code.
     * Empty if no paired alarm code.
     */
    protected final Optional<String> pairedCode;

    /**
     * The state of this alarm.
     */
    protected final AlarmStates alarmState;

    /**
     * If this is an alarm that should be logged to the database.
     */
    protected final boolean logToDb;

    /**
     * The category of the alarm.
     */
    protected final AlarmEventCategory category;

    /**
     * The collection of "<Module Letter><Alarm Ordinal>" pairs that include this alarm.
     */
    protected String[] attributeDefinitions;

    /**
     * Category enum references which can be easily tracked in the TREND Spec File.
     */
    public enum AlarmEventCategory
    {
        /**
         * Names must match the Category attribute exactly, since the parser uses valueOf; Unknown
         * is also what the collection returns for unmatched codes or load failures.
         */
        Unknown,
        AccessControl,
        DeviceState,
        NetworkState,
        PointState,
        PointFailure,
        ControlFailure,
        ControlEvent,
        CommunicationFailure,
        LifeSafety,
        SystemSecurity,
        ChangeOfValue,
        ApplicationEvent,
        OtherAlarm,
        OtherEvent
    };

    /**
     * Represents a cached empty collection for initialising attribute definitions.
     * A single reference is used rather than new instances for each spec created.
     */
    protected static final String[] EMPTY_ATTRIBUTE_DEFINITIONS = new String[0];

    /**
     * Alarm Code for an "unknown" alarm.
     */
    public static final String UNKNOWN_ALARM_CODE = "UNKN";

    /**
     * Constructor.
     *
     * @param alarmCode The String alarm code.
     * @param pairedCode An optional other paired alarm code.
     * @param alarmState The alarm state.
     * @param logToDb Whether the alarm should be logged to DB.
     * @param category The category of event.
     * @param attributeDefinitions The list of attributes in "slot" format, which generate this alarm code.
     */
    public AlarmSpecification(final String alarmCode,
                              final Optional<String> pairedCode,
                              final AlarmStates alarmState,
                              final boolean logToDb,
                              final AlarmEventCategory category,
                              final String[] attributeDefinitions)
    {
        // Codes are interned so specs loaded with the same code share one String instance.
        this.alarmCode = alarmCode.intern();
        this.pairedCode = pairedCode.isPresent() ? Optional.of(pairedCode.get().intern()) : Optional.empty();
        this.alarmState = alarmState;
        this.logToDb = logToDb;
        this.category = category;
        // Null and empty arrays both collapse to the shared EMPTY_ATTRIBUTE_DEFINITIONS, which
        // toString checks by identity to detect that no definitions exist.
        this.attributeDefinitions =
            attributeDefinitions != null && attributeDefinitions.length != 0
                ? attributeDefinitions
                : EMPTY_ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Get the full four-character TREND alarm code.
     *
     * @return The four-character TREND alarm code.
     */
    public String getAlarmCode()
    {
        return alarmCode;
    }

    /**
     * Whether this alarm type has a paired alarm.
     *
     * @return {@code true} if this alarm has a paired alarm code.
     */
    public boolean getHasPairedAlarmCode()
    {
        return pairedCode.isPresent();
    }

    /**
     * Get the full four-character TREND alarm code for the paired alarm.
     * <p>
     * Returns an empty string where {@link #getHasPairedAlarmCode()} returns {@code false}.
     * @return The four-character TREND alarm code for the paired alarm.
     */
    public String getPairedAlarmCode()
    {
        // An absent pair yields an empty string, never null, so use getHasPairedAlarmCode to tell
        // absence apart.
        return pairedCode.isPresent() ? pairedCode.get() : "";
    }

    /**
     * Return the {@link Optional} of the paired alarm code.
     *
     * @return The Optional of the paired alarm code.
     */
    public Optional<String> getPairedCode()
    {
        return pairedCode;
    }

    /**
     * Return the Alarm Specification for the paired alarm, if it exists.
     * Can be empty if this alarm has no paired alarm.
     *
     * @param adc The TREND Alarm Code object to resolve the paired Alarm Specification against.
     * @return The Alarm Specification for the paired alarm.
     * @throws TsomSpecificationException Error thrown if the spec data is unable to be loaded.
     */
    public Optional<AlarmSpecification> getPairedAlarmSpecification(final TrendAlarmSpecs adc)
        throws TsomSpecificationException
    {
        // Without a pair no lookup is made, so adc is not touched and no
        // TsomSpecificationException can arise.
        if(!getHasPairedAlarmCode())
        {
            return Optional.empty();
        }
        // With a pair, the result is still empty if adc has no spec for that code, e.g. a paired
        // code missing from the spec file.
        return adc.getAlarmSpecificationForCode(getPairedAlarmCode());
    }

    /**
     * Whether this alarm should be logged to the TREND database.
     *
     * @return {@code true} if this alarm should be logged to the TREND database.
     */
    public boolean getLogToDb()
    {
        return logToDb;
    }

    /**
     * Get the alarm state corresponding to this alarm code (is {@code AlarmStates.Event} for "event" majors).
     * @return The alarm state corresponding to this alarm code.
     */
    public AlarmStates getAlarmState()
    {
        // Parsed from the AlarmState attribute; the collection groups its attribute lookup tables
        // by this value.
        return alarmState;
    }

    /**
     * Get the category of this event.
     * @return The category of this event.
     */
    public AlarmEventCategory getCategory()
    {
        return category;
    }

    /**
     * Report the contents of this specification as a string.
     *
     * @return The string describing this specification.
     */
    @Override
    public final String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("AlarmSpec=")
            .append("{")
            .append("\"Code\"=")
            .append(getAlarmCode())
            .append(",");
        // The PairedCode entry is left out for specs without a pair.
        if(getHasPairedAlarmCode())
        {
            sb.append("\"PairedCode\"=")
                .append(getPairedAlarmCode())
                .append(",");
        }
        // The identity comparison works because both the constructor and the parser leave exactly
        // this shared instance in place when there are no definitions.
        if(attributeDefinitions != EMPTY_ATTRIBUTE_DEFINITIONS)
        {
            // Each definition is quoted and comma-joined, e.g. definitions S3 and S4 render as
            // AttributeDefintions=["S3","S4"],.
            sb.append("AttributeDefintions=[")
                .append(Arrays.stream(attributeDefinitions)
                .map(s -> '"' + s + '"').collect(Collectors.joining(",")))
                .append("],");
        }
        // State, category and the log flag are always appended; the log flag prints as True or
        // False.
        sb.append("\"State\"=")
            .append(getAlarmState().name())
            .append(",")
            .append("\"Category\"=\"")
            .append(getCategory().name())
            .append("\",")
            .append("\"Log\"=\"")
            .append(getLogToDb() ? "True" : "False")
            .append("\"}");
        return sb.toString();
    }
}
