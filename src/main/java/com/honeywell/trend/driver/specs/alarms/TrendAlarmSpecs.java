package com.honeywell.trend.driver.specs.alarms;

import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.Optional;

/**
 * Supported Alarm Specification queries.
 */
public interface TrendAlarmSpecs
{
    /**
     * Return the Alarm Specification for the supplied code, or an empty {@link Optional} if there
     * is no matching code in the Alarm Specification.
     *
     * @param alarmCode Four-character code of the alarm for which the specification is required.
     * @return The Alarm Specification for the supplied code, or an empty {@link Optional} if there
     * is no matching code in the Alarm Specification.
     *
     * @throws TsomSpecificationException Error encountered when trying to resolve and parse the spec file.
     */
    Optional<AlarmSpecification> getAlarmSpecificationForCode(final String alarmCode) throws TsomSpecificationException;

    /**
     * Return the TREND alarm code corresponding to this attribute which has entered the specified alarm state.
     *
     * @param moduleLetter Module letter.
     * @param alarmTypeEnum Trend Alarm Type enum.
     * @param state Alarm state.
     * @return The TREND alarm code corresponding to this attribute which has entered the specified alarm state.
     */
    String getAttributeAlarmCode(String moduleLetter, int alarmTypeEnum, AlarmSpecification.AlarmStates state);

    /**
     * Return the resource bundle key for the description corresponding to this alarm.
     *
     * @param alarmCode Four-character TREND alarm code.
     * @return The resource bundle key for the description corresponding to this alarm.
     */
    String getAlarmDescriptionResourceKey(String alarmCode);

    /**
     * Get the alarm state corresponding with the supplied four-character alarm code.
     * <p>
     * Return {@code AlarmStates.Unknown} if not found.
     *
     * @param alarmCode Four-character alarm code to check for the alarm state.
     * @return The alarm state corresponding with the supplied alarm code.
     */
    AlarmSpecification.AlarmStates getAlarmStateFromAlarmCode(String alarmCode);

    /**
     * Get the normalised {@link AlarmSpecification.AlarmEventCategory} corresponding with the supplied four-character alarm code.
     * <p>
     * Return {@link AlarmSpecification.AlarmEventCategory#Unknown} if not found.
     *
     * @param alarmCode Four-character alarm code to check for the alarm category.
     * @return The normalised category corresponding with the supplied alarm code.
     */
    AlarmSpecification.AlarmEventCategory getNormalisedCategoryFromAlarmCode(String alarmCode);
}
