/*
 * Turns a parsed Trend alarm frame into a Niagara alarm record, or rejects it. `process` builds a
 * record with the configured default priority and alarm class. `extractBaseAlarmData` then fills
 * in state, timestamps, codes and device facets. Next, each cached child filter runs in order, and
 * any filter can stop the alarm. Last, the subclass hook `transformToNiagaraAlarmRecord` decides
 * whether the record is kept. The cached filter array is rebuilt whenever child slots are added,
 * removed or reordered, and on start. Start also makes sure exactly one state matcher exists and
 * sits last among the dynamic slots.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Iterator;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;

/**
 * A preliminary interceptor to process, transform and remap Trend alarm data.
 */
@NiagaraType
@NiagaraProperties({
        // Defines the default alarm priority to apply against unmapped, processed alarms
        @NiagaraProperty(
                name = "defaultPriority",
                type = "int",
                defaultValue = "255",
                flags = 8,
                facets = {
                        @Facet(name = "BFacets.MIN", value = "0"),
                        @Facet(name = "BFacets.MAX", value = "255"),
                        @Facet(name = "BFacets.PRECISION", value = "0")
                }
        ),
        // Defines the default alarm class name to apply against unmapped, processed alarms
        @NiagaraProperty(
                name = "defaultAlarmClass",
                type = "String",
                defaultValue = "defaultAlarmClass",
                flags = 8,
                facets = {
                        @Facet(name = "BFacets.FIELD_EDITOR",value = "BString.make(\"alarm:AlarmClassFE\")"),
                        @Facet(name = "BFacets.UX_FIELD_EDITOR",value = "BString.make(\"alarm:AlarmClassEditor\")")
                }
        ),
        // A core mapper for attributing an alarm source name from each alarm record coming in
        @NiagaraProperty(
                name = "trendSourceMapper",
                type = "BAlarmSourceMapper",
                defaultValue = "new BAlarmSourceMapper()",
                flags = 8
        ),
        // A core mapper for attributing an alarm priority remap from each alarm record coming in
        @NiagaraProperty(
                name = "trendPriorityRemapper",
                type = "BAlarmFilterAlarmPriorityMapper",
                defaultValue = "new BAlarmFilterAlarmPriorityMapper()",
                flags = 8
        ),
        // A core mapper for attributing an alarm timezone remap from each alarm record coming in
        @NiagaraProperty(
                name = "trendTimezoneRemapper",
                type = "BAlarmFilterAlarmTimezoneMapper",
                defaultValue = "new BAlarmFilterAlarmTimezoneMapper()",
                flags = 8
        )
})
public abstract class BAlarmPreProcessor extends BComponent
{

    ///////////////////////////////////////////////////////////////
    // Properties, in-built
    ///////////////////////////////////////////////////////////////

    //region Property "defaultPriority"

    /**
     * Slot for the {@code defaultPriority} property.
     * Defines the default alarm priority to apply against unmapped, processed alarms
     * @see #getDefaultPriority
     * @see #setDefaultPriority
     */
    public static final Property defaultPriority = newProperty(8, 255, BFacets.make(BFacets.make(BFacets.make("min", 0), BFacets.make("max", 255)), BFacets.make("precision", 0)));
    
    /**
     * Get the {@code defaultPriority} property.
     * Defines the default alarm priority to apply against unmapped, processed alarms
     * @see #defaultPriority
     */
    public int getDefaultPriority() { return getInt(defaultPriority); }
    
    /**
     * Set the {@code defaultPriority} property.
     * Defines the default alarm priority to apply against unmapped, processed alarms
     * @see #defaultPriority
     */
    public void setDefaultPriority(int v) { setInt(defaultPriority, v, null); }

    //endregion

    //region Property "defaultAlarmClass"

    /**
     * Slot for the {@code defaultAlarmClass} property.
     * Defines the default alarm class name to apply against unmapped, processed alarms
     * @see #getDefaultAlarmClass
     * @see #setDefaultAlarmClass
     */
    public static final Property defaultAlarmClass = newProperty(8, "defaultAlarmClass", BFacets.make(BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")), BFacets.make("uxFieldEditor", BString.make("alarm:AlarmClassEditor"))));
    
    /**
     * Get the {@code defaultAlarmClass} property.
     * Defines the default alarm class name to apply against unmapped, processed alarms
     * @see #defaultAlarmClass
     */
    public String getDefaultAlarmClass() { return getString(defaultAlarmClass); }
    
    /**
     * Set the {@code defaultAlarmClass} property.
     * Defines the default alarm class name to apply against unmapped, processed alarms
     * @see #defaultAlarmClass
     */
    public void setDefaultAlarmClass(String v) { setString(defaultAlarmClass, v, null); }

    //endregion

    //region Property "trendSourceMapper"

    /**
     * Slot for the {@code trendSourceMapper} property.
     * A core mapper for attributing an alarm source name from each alarm record coming in
     * @see #getTrendSourceMapper
     * @see #setTrendSourceMapper
     */
    public static final Property trendSourceMapper = newProperty(8, new BAlarmSourceMapper(), null);
    
    /**
     * Get the {@code trendSourceMapper} property.
     * A core mapper for attributing an alarm source name from each alarm record coming in
     * @see #trendSourceMapper
     */
    public BAlarmSourceMapper getTrendSourceMapper() { return (BAlarmSourceMapper)get(trendSourceMapper); }
    
    /**
     * Set the {@code trendSourceMapper} property.
     * A core mapper for attributing an alarm source name from each alarm record coming in
     * @see #trendSourceMapper
     */
    public void setTrendSourceMapper(BAlarmSourceMapper v) { set(trendSourceMapper, v, null); }

    //endregion

    //region Property "trendPriorityRemapper"

    /**
     * Slot for the {@code trendPriorityRemapper} property.
     * A core mapper for attributing an alarm priority remap from each alarm record coming in
     * @see #getTrendPriorityRemapper
     * @see #setTrendPriorityRemapper
     */
    public static final Property trendPriorityRemapper = newProperty(8, new BAlarmFilterAlarmPriorityMapper(), null);

    /**
     * Get the {@code trendPriorityRemapper} property.
     * A core mapper for attributing an alarm priority remap from each alarm record coming in
     * @see #trendPriorityRemapper
     */
    public BAlarmFilterAlarmPriorityMapper getTrendPriorityRemapper()
    {
        return (BAlarmFilterAlarmPriorityMapper)get(trendPriorityRemapper);
    }

    /**
     * Set the {@code trendPriorityRemapper} property.
     * A core mapper for attributing an alarm priority remap from each alarm record coming in
     * @see #trendPriorityRemapper
     */
    public void setTrendPriorityRemapper(BAlarmFilterAlarmPriorityMapper v)
    {
        set(trendPriorityRemapper, v, null);
    }

    //endregion

    //region Property "trendTimezoneRemapper"

    /**
     * Slot for the {@code trendTimezoneRemapper} property.
     * A core mapper for attributing an alarm timezone remap from each alarm record coming in
     * @see #getTrendTimezoneRemapper
     * @see #setTrendTimezoneRemapper
     */
    public static final Property trendTimezoneRemapper = newProperty(8, new BAlarmFilterAlarmTimezoneMapper(), null);
    
    /**
     * Get the {@code trendTimezoneRemapper} property.
     * A core mapper for attributing an alarm timezone remap from each alarm record coming in
     * @see #trendTimezoneRemapper
     */
    public BAlarmFilterAlarmTimezoneMapper getTrendTimezoneRemapper() { return (BAlarmFilterAlarmTimezoneMapper)get(trendTimezoneRemapper); }
    
    /**
     * Set the {@code trendTimezoneRemapper} property.
     * A core mapper for attributing an alarm timezone remap from each alarm record coming in
     * @see #trendTimezoneRemapper
     */
    public void setTrendTimezoneRemapper(BAlarmFilterAlarmTimezoneMapper v) { set(trendTimezoneRemapper, v, null); }

    //endregion

    ///////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////
    
    @Override
    public Type getType() { return TYPE; }

    /**
     * {@code BAlarmPreProcessor}'s type.
     * The Type associated with this instance of {@link com.honeywell.trend.driver.alarm.BAlarmPreProcessor}. 
     */
    public static final Type TYPE = Sys.loadType(BAlarmPreProcessor.class);

    ///////////////////////////////////////////////////////////////
    // Life cycle
    ///////////////////////////////////////////////////////////////////////

    /**
     * Only alarm filters may be added as children of this pre-processor.
     *
     * @param child The child to check.
     * @return true if the child is a {@link BAlarmFilter}
     */
    @Override
    public final boolean isChildLegal(BComponent child) {
        // Only `BAlarmFilter` instances can be added as children, so every child slot
        // `getChildren(BAlarmFilter.class)` returns can be a step in the `process` pipeline.
        return (child instanceof BAlarmFilter);
    }

    ///////////////////////////////////////////////////////////////
    // Events & dynamic tracking
    ///////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public void added(Property property, Context context)
    {
        // Rebuilds the filter cache on any slot addition, not only filter additions. The array
        // follows child order, and `process` runs the filters in that order.
        this.filtersToApply = getChildren(BAlarmFilter.class);
    }

    /**
     * {@inheritDoc}
     */
    public void removed(Property property, BValue oldValue, Context context)
    {
        // Rebuilds the cache on removal, so a removed filter stops running on later frames. A call
        // already in progress keeps its own snapshot.
        this.filtersToApply = getChildren(BAlarmFilter.class);
    }
    
    /**
     * {@inheritDoc}
     */
    public void reordered(Context context) {
        // A reorder changes the order in which filters run, so the cache must be rebuilt to match
        // the new child order.
        this.filtersToApply = getChildren(BAlarmFilter.class);
    }

    ///////////////////////////////////////////////////////////////
    // Start & stop
    ///////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void started() throws Exception {

        // Runs before the cache is built, so the cache already includes any state matcher added,
        // removed or moved here.
        ensureStateMatcherCorrectlySet();
        this.filtersToApply = getChildren(BAlarmFilter.class);
    }

    /**
     * Enforce exactly one of these special "final filters" under this pre-processor.
     * This ensures that alarms "not matched" by anything, has a mode by which you can catch "allow" or "reject".
     */
    private void ensureStateMatcherCorrectlySet() {

        // Gathers every state matcher child to decide whether to repair: more than one, none, or
        // one that is not last.
        BAlarmStateMatcher[] alarmStateMatchers = getChildren(BAlarmStateMatcher.class);
        // Records whether the structure changed, so the filter cache is only rebuilt when
        // something actually moved.
        boolean changesApplied = false;

        // With duplicates, all of them are removed instead of keeping one. The zero-count branch
        // below then adds a single new one, so the result is always exactly one.
        if (alarmStateMatchers.length > 1)
        {
            // Remove all of them; a single fresh one is added below
            for (BAlarmStateMatcher asm : alarmStateMatchers) {
                remove(asm.getName(), null);
            }
            // Re-reads the children after removal so the zero-count check below sees an empty
            // array and inserts the replacement.
            alarmStateMatchers = getChildren(BAlarmStateMatcher.class);
            changesApplied = true;
        }
        // Also reached straight after removing duplicates. The new matcher is added under the
        // fixed name "TrendStateMatcher".
        if (alarmStateMatchers.length == 0) {
            // Insert one
            add("TrendStateMatcher", new BAlarmStateMatcher(), 5);
            // Re-reads the children so the placement check below works on the newly added
            // component.
            alarmStateMatchers = getChildren(BAlarmStateMatcher.class);
            changesApplied = true;
        }

        // Ensure the state matcher is at the bottom of all the dynamically added properties
        Property[] dynProps = getDynamicPropertiesArray();
        // Moves the matcher only when it is not already the last dynamic property. Example: with
        // dynamic slots [A, TrendStateMatcher, B], the last name is B, so the matcher moves to the
        // bottom, giving [A, B, TrendStateMatcher].
        if (alarmStateMatchers.length == 1 && dynProps.length > 0 && !dynProps[dynProps.length-1].getName().equals(alarmStateMatchers[0].getName())) {
            // After this move, the matcher comes after every other dynamic child in child order.
            reorderToBottom(getProperty(alarmStateMatchers[0].getName()));
            changesApplied = true;
        }

        // Rebuilds the cache only after a change, so its order matches the repaired child layout.
        if (changesApplied) {
            this.filtersToApply = getChildren(BAlarmFilter.class);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////

    /**
     * The cached format of which alarm filters are currently active.
     */
    private volatile BAlarmFilter[] filtersToApply = new BAlarmFilter[0];


    /**
     * Convenience method for not repeating the base common parts into the component-specific implementations.
     * Will add facets such as the following to the record alarm data for reactivity elsewhere (see {@link BAlarmModifier} for
     * all implementations).
     * <ol>
     *     <li>trendPriority</li>
     *     <li>category</li>
     *     <li>deviceId</li>
     *     <li>deviceAddress</li>
     *     <li>lanAddress</li>
     *     <li>moduleRef</li>
     *     <li>trendSiteGuid</li>
     *     <li>trendAlarmRouter</li>
     *     <li>trendEncodingFormat</li>
     * </ol>
     * @param af the alarm frame currently being processed (must be valid, non-null)
     * @param record the existing, system-native alarm record (must be valid, non-null)
     * @param receivedTime the time of when the alarm frame was received
     * @param siteGuid the calculated site GUID
     * @param srcMacAddr the MAC address of the Trend alarm router, if known
     * @return always true
     */
    protected boolean extractBaseAlarmData(AlarmFrame af, BAlarmRecord record, long receivedTime, String siteGuid, String srcMacAddr) {

        // Checks the log level first, so the debug string and format call are only built when
        // FINEST output is enabled.
        if (getLog().isLoggable(Level.FINEST)) {
            getLog().finest(String.format("Looking up alarm record data for alarm with id %s (alarm msg seq %s).", record.getUuid(), af.getTFieldsDebugString()));
        }

        /**
         * Configure the default alarm record data
         */
        BAbsTime rxTimestamp = BAbsTime.make(receivedTime);
        // Stays empty for any frame that is not a standard alarm frame. In that case, none of the
        // state, category or clear-prefix logic below applies.
        Optional<AlarmSpecification> alSpec = Optional.empty();

        // Only standard alarm frames get state, priority and device facets. Every other format
        // only gets the encoding facet added at the end of the method.
        if (af instanceof AlarmStandardFrame) {

            String alarmCode = af.getAlarmCode();
            // The alarm code is resolved to a specification through the priority remapper. That
            // specification drives the category, the source state and the paired-code handling
            // below.
            alSpec = getTrendPriorityRemapper().getAlarmSpec(alarmCode);

            // -------------- Add the priorities -----------------------
            Optional<Integer> alarmPriority = ((AlarmStandardFrame)af).getPriority();
            // The raw Trend priority is optional on the frame. When it is absent, the record keeps
            // the priority it already had.
            if (alarmPriority.isPresent()) {
                // The raw priority is applied only when the record still holds the default
                // priority of the alarm manager's pre-processor. Example: default 255, record
                // still 255, frame priority 3 gives a record priority of 3. A record priority
                // already changed away from that default is kept.
                if (record.getPriority() == TrendUtil.getTrendAlarmManager(this).getAlarmPreProcessor().getDefaultPriority()) {
                    // We didn't get a mapping, so set the priority as the raw one we get back
                    record.setPriority(alarmPriority.get());
                }
                // Replaces the record's alarm data with a set holding only `trendPriority`. The
                // `alData` read below starts from this set and builds on it.
                record.setAlarmData(BFacets.make(TREND_PRIORITY_FACET, alarmPriority.get()));
            }
            // ---------------------------------------------------------

            BFacets alData = record.getAlarmData();

            // Any exception in the state block is logged at FINEST only. Facets already added to
            // `alData` before the failure are kept, and the later steps still run.
            try {
                // -------------------- Add the alarm state, if we can
                if (alSpec.isPresent()) {

                    // Always set to "fault" initially, but may be changed with below info depending on alarm spec
                    record.setSourceState(BSourceState.fault);

                    // -----------------------------------------------------------
                    // Retrieve and create the virtual state information
                    // -----------------------------------------------------------

                    // Use the category the alarm specification gave back
                    alData = BFacets.make(alData, CATEGORY_FACET, BString.make(alSpec.get().getCategory().name()));

                    // Add the driver type
                    alData = BFacets.make(alData, NIAGARA_DRIVER_TYPE_FACET, BString.make(TREND_DRIVER_TYPE));

                    // -----------------------------------------------------------
                    // Start working with the data from the alarm frame itself
                    // -----------------------------------------------------------
                    alData = BFacets.make(alData, FORMATTED_ALARM_CLASS_FACET, BString.make(TextUtil.toFriendly(record.getAlarmClass())));

                    // The trimmed code is used both as the stored facet value and as the fallback
                    // text when the lexicon has no matching entry.
                    String acTrimmed = af.getAlarmCode().trim();
                    // Builds the lexicon key with every "=" replaced by "equals". Example: trimmed
                    // code "X=" looks up "alarmLookup.Xequals". If that key is missing, `lex.get`
                    // returns the trimmed code itself.
                    String lexAcCode = "alarmLookup." + acTrimmed.replace("=", "equals");

                    // Set the source state of the alarm record based on the outcome
                    switch (alSpec.get().getAlarmState())
                    {
                        // A clear records the device time, the clearing code and its description
                        // under the clear-specific facet names. Both the record timestamp and the
                        // normal time come from the frame's device time.
                        case Clear:

                            alData = BFacets.make(alData, CLEARED_DEVICE_TIME_FACET, af.getTimeStamp());
                            alData = BFacets.make(alData, CLEARED_ALARM_CODE_FACET, BString.make(acTrimmed));
                            alData = BFacets.make(alData, CLEARED_ALARM_CODE_DESCRIPTION_FACET, BString.make(lex.get(lexAcCode, acTrimmed)));
                            alData = BFacets.make(alData, "msgText", BString.make(lex.get(lexAcCode, acTrimmed)));
                            alData = BFacets.make(alData, CLEAR_RECEIVED_TIMESTAMP_FACET, rxTimestamp);
                            record.setTimestamp(af.getTimeStamp());
                            record.setNormalTime(af.getTimeStamp());
                            record.setAlarmTransition(BSourceState.fault); // must be fault prior to return to normal
                            record.setSourceState(BSourceState.normal);
                            break;

                        // Event falls through to InAlarm and then Fault, so all three share the
                        // occurred-facet logic. Events are later told apart only when the source
                        // state is picked.
                        case Event:

                            // Pass through with no real modifications, just add as normal alarm
                        case InAlarm:

                        // Writes the occurred-side facets and sets the record timestamp from the
                        // device time, not from the received time. The received time goes into its
                        // own facet.
                        case Fault:
                            alData = BFacets.make(alData, OCCURRED_DEVICE_TIME_FACET, af.getTimeStamp());
                            alData = BFacets.make(alData, OCCURRED_ALARM_CODE_FACET, BString.make(acTrimmed));
                            alData = BFacets.make(alData, OCCURRED_ALARM_CODE_DESCRIPTION_FACET, BString.make(lex.get(lexAcCode, acTrimmed)));
                            alData = BFacets.make(alData, "msgText", BString.make(lex.get(lexAcCode, acTrimmed)));
                            alData = BFacets.make(alData, OCCURRED_RECEIVED_TIMESTAMP_FACET, rxTimestamp);
                            record.setTimestamp(af.getTimeStamp());

                            // A state is taken from `BAlarmFilter.getSourceStateForAlarm` only for
                            // non-Event specifications that have a non-empty paired code. Events,
                            // and alarms with no pairing, become alert.
                            if (alSpec.get().getAlarmState() != AlarmSpecification.AlarmStates.Event &&
                                alSpec.get().getPairedAlarmCode() != null && !alSpec.get().getPairedAlarmCode().isEmpty()) {
                                record.setSourceState(BAlarmFilter.getSourceStateForAlarm(alSpec));
                            } else {
                                record.setSourceState(BSourceState.alert);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Failures here are logged only at FINEST and are otherwise swallowed, so a bad
                // specification never stops the frame from being processed.
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "An unexpected error occurred while setting up the alarm record data for " + record.getUuid(), e);
                }
            }

            // Item facets have their own try block, so a failure here does not undo the state
            // facets built above. Any item facets added before the failure are kept.
            try {
                // ---------------------------
                if (af.getItemNum().isPresent()) {
                    alData = BFacets.make(alData, ITEM_NUMBER_FACET, BInteger.make(af.getItemNum().get()));
                }
                // An empty label counts as absent, so the `itemLabel` facet is never an empty
                // string.
                if (((AlarmStandardFrame)af).getItemLabel() != null && ((AlarmStandardFrame) af).getItemLabel().length() > 0) {
                    alData = BFacets.make(alData, ITEM_LABEL_FACET, BString.make(((AlarmStandardFrame) af).getItemLabel()));
                }
                // `getItemTypeString` is called only when an item character exists, because it
                // dereferences that character. Any exception it throws is caught just below.
                if (af.getItemChar() != null) {
                    alData = BFacets.make(alData, ITEM_TYPE_FACET, BString.make(getItemTypeString((AlarmStandardFrame)af)));
                }
            } catch (Exception e) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "An unexpected error occurred while setting up the alarm item/label information for " + record.getUuid(), e);
                }
            }
            // ---------------------------

            if (af.getItemNumChar() != null) {
                // The module reference is taken unchanged from the frame's item number characters,
                // and only when they are present.
                alData = BFacets.make(alData, MODULE_REFERENCE_FACET, BString.make(af.getItemNumChar()));
            }
            // Copies the frame's extra dictionary into facets. Entries are handled in the map's
            // key order, and each later write replaces any earlier facet with the same key.
            NavigableMap<String, Object> additionalData = af.getExtraAlarmDataDictionaryRef();
            Iterator<String> additionalDataItor = additionalData.keySet().iterator();
            while (additionalDataItor.hasNext()) {
                String key = additionalDataItor.next();
                Object value = additionalData.get(key);

                // Since we're adding "normal" and "clear" versions of the values, in the case of clear, let's
                // prefix them with the word clear and upper case the first letter
                if (alData.get(key) != null && alSpec.isPresent() && alSpec.get().getAlarmState() == AlarmSpecification.AlarmStates.Clear) {
                    // Expects a non-empty key, because the first character is read directly to
                    // build the capitalised suffix.
                    key = "clear" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                }

                // Trend-specific keys can be coming through extraAlarmData, and we need to sanitise them for Niagara
                key = getCleanAlarmDataKey(key);

                // Integer values map to `BInteger`, other Number types to `BDouble` (a Long 5
                // becomes 5.0), and String and Boolean to their Baja types. Values of any other
                // type, including null, are not copied.
                if (value instanceof String) {
                    alData = BFacets.make(alData, key, BString.make((String)value));
                } else if (value instanceof Integer) {
                    alData = BFacets.make(alData, key, BInteger.make((Integer)value));
                } else if (value instanceof Number) {
                    alData = BFacets.make(alData, key, BDouble.make(((Number)value).doubleValue()));
                } else if (value instanceof Boolean) {
                    alData = BFacets.make(alData, key, BBoolean.make((Boolean)value));
                }
            }
            // ---------------------------

            if (((AlarmStandardFrame)af).getDeviceIdentifier()!= null) {
                // The device identifier facet is written only when the frame has one. The device
                // and LAN addresses below are always written as integers.
                alData = BFacets.make(alData, DEVICE_ID_FACET, BString.make(((AlarmStandardFrame)af).getDeviceIdentifier()));
            }

            // Addresses are written after the extra data, so they replace any extra entry that
            // escapes to the same key.
            alData = BFacets.make(alData, DEVICE_ADDRESS_FACET, BInteger.make(af.getDeviceAddress()));
            alData = BFacets.make(alData, LAN_ADDRESS_FACET, BInteger.make(af.getLanAddress()));

            // Add the site GUID, if known
            if (siteGuid != null && siteGuid.length() > 0) {
                // An empty GUID is treated the same as a missing one, so `trendSiteGuid` is
                // present only with a real value.
                alData = BFacets.make(alData, TREND_SITE_GUID_FACET, BString.make(siteGuid));
            }

            // Add the MAC address of the Trend alarm router, if known
            if (srcMacAddr != null && srcMacAddr.length() > 0) {
                // An empty MAC string is skipped as well, so `trendAlarmRouter` is present only
                // with a real value.
                alData = BFacets.make(alData, TREND_MAC_ADDRESS_FACET, BString.make(srcMacAddr));
            }

            // Writes the accumulated facets back in one step. The encoding step below then reads
            // them from the record.
            record.setAlarmData(alData);
        }

        // Runs for every frame format. It reads the record's current data, so it adds to the
        // facets set above instead of replacing them.
        record.setAlarmData(BFacets.make(record.getAlarmData(), TREND_ALARM_ENCODING_FACET, BString.make(af.getAlarmFormat().name())));

        return true;
    }


    /**
     * Calculates the item type string to place into the type facet of the record.
     * For more information, see {@link ModuleFamily}
     * @param af the alarm frame that was used to calculate the record.
     * @return the item type as a string
     */
    public static final String getItemTypeString(AlarmStandardFrame af)
    {
        // Expects a non-null item character. In this class it is only called after a null check on
        // `getItemChar`.
        Character itemChar = af.getItemChar();
        // Looks up the module family from the character and appends the raw character after a
        // spaced dash, giving "<localised family name> - <character>".
        return ModuleFamily.moduleFamilyFromModuleName(itemChar.toString()).getLocalisedName() + " - " + itemChar;
    }


    // Quick utility to transform a Trend key that may have special characters into a workable,
    // sanitised Niagara key that can be respected by systems downstream
    private String getCleanAlarmDataKey(String sourceKey) {
        // Trims first, so leading spaces cannot hide an uppercase first letter or end up in the
        // escaped slot name.
        StringBuilder sb = new StringBuilder(sourceKey.trim());

        // Make the first character lower case IF it is "uppercase"
        if (Character.isUpperCase(sb.charAt(0))) {
            // Only the first character is lowered. Example: "SetPoint" becomes "setPoint", and the
            // remaining characters keep their case.
            sb.replace(0, 1, String.valueOf(Character.toLowerCase(sb.charAt(0))));
        }

        // Escapes characters that are not allowed in a Niagara slot name, so the key can be used
        // as a facet name downstream.
        return SlotPath.escape(sb.toString());
    }

    /**
     * API for generic processing of a pre-parsed {@link AlarmFrame}, and the process of turning it into a {@link BAlarmRecord}
     * for integration with the system.
     * @param af the alarm frame
     * @param siteGuid the calculated site GUID
     * @param srcMacAddr the MAC address of the Trend alarm router
     * @param srcSessionId the session id used to get the frame
     * @param utcArrivalMs the time the alarm frame was received in utc ms
     * @param results an optional container for processing results, which can be used to gather more info back
     * @return the alarm record if successfully constructed, or empty if it was rejected
     */
    public final Optional<BAlarmRecord> process(AlarmFrame af, Optional<String> siteGuid, Optional<String> srcMacAddr, String srcSessionId, long utcArrivalMs, ProcessedAlarmResults results)
    {
        // The FINEST check avoids building the frame debug string when it would not be logged.
        if (getLog().isLoggable(Level.FINEST)) {
            getLog().finest(String.format("Starting to process alarm frame. Site GUID = %s. Frame = %s", siteGuid.orElse("n/a"), af.toDebugString()));
        }

        // Construct a hydrated, basic alarm record with details
        BAlarmRecord newRecord = new BAlarmRecord(BUuid.make());
        // Sets the default priority and class before any extraction. `extractBaseAlarmData`
        // compares against this default to decide whether to apply the frame's raw priority.
        newRecord.setPriority(getDefaultPriority());
        newRecord.setAlarmClass(getDefaultAlarmClass());

        // Converts the optionals to nullable strings, because `extractBaseAlarmData` and the
        // filters treat null or empty as unknown.
        String siteGuidToUse = (siteGuid.isPresent() ? siteGuid.get() : null);
        String macAddressToUse = (srcMacAddr.isPresent() ? srcMacAddr.get() : null);

        // Overarching defaults and interpretations for all alarms
        extractBaseAlarmData(af, newRecord, utcArrivalMs, siteGuidToUse, macAddressToUse);

        // Copy internally to keep a consistent set of filters for this call
        BAlarmFilter[] filtersToRun = filtersToApply;

        // Looks up the owning network once per frame and passes the same instance to every
        // filter's match and transform calls.
        BTrendNetwork srcNetwork = TrendUtil.getTrendNetwork(this);

        // Run each matching filter against the internal alarm frame model
        for (int f = 0; f < filtersToRun.length; f++) {

            // Reads from the local snapshot, so filters added or removed during this loop do not
            // change which filters run for this frame.
            BAlarmFilter currentFilter = filtersToRun[f];

            // Each filter has its own try block, so an exception in one filter is logged and the
            // remaining filters still run on the same record.
            try {

                // A filter transforms the record only if its criteria match. Non-matching filters
                // leave the record untouched and the loop moves on.
                if (currentFilter.alarmMatchesCriteria(af, newRecord, srcNetwork)) {

                    // The transform can change `newRecord` in place, so later filters see the
                    // changes made by earlier ones.
                    boolean result = currentFilter.applyAlarmTransformation(af, newRecord, srcNetwork, siteGuidToUse, macAddressToUse, srcSessionId, results);

                    // A false result rejects the alarm at once. The remaining filters and the
                    // subclass transform are skipped, and the caller receives an empty result.
                    if (result == false) {
                        // Short circuit the rest of the filters, this one has instructed to skip ALL
                        return Optional.empty();
                    }
                }
            } catch (Exception e) {
                // Only log failures of filters that are still mounted
                if (currentFilter.isMounted() && getLog().isLoggable(Level.FINEST)) {
                    // The filter's slot name is unescaped so the log shows the name as it appears
                    // in the station, not its escaped form.
                    getLog().log(Level.FINEST, String.format("Error processing alarm filters for alarm with sequence %s. Please check configuration of '%s'.", af.getTFieldsDebugString(), SlotPath.unescape(currentFilter.getName())), e);
                }
            }
        }

        // Runs only after every filter has let the alarm through. The subclass can still reject it
        // here by returning false.
        boolean continueProcessingRecord = transformToNiagaraAlarmRecord(af, newRecord);
        if (getLog().isLoggable(Level.FINE)) {
            getLog().fine(String.format("Converted Trend alarm frame to BAlarmRecord. Created record [%s] from frame %s. ", newRecord, af.toDebugString()));
        }

        // An empty result means the frame was rejected. A present result holds the fully processed
        // record.
        return continueProcessingRecord ? Optional.of(newRecord) : Optional.empty();
    }

    /**
     * Transforms the properties from the internal Trend alarm message codified into the system-native {@link BAlarmRecord} and
     * modifies it, accordingly.
     * @param af the source alarm frame, which contains the information we pull as the alarm data
     * @param newRecord the already-defaulted record, to be modified
     * @return true if the processing should continue, false if it should cancel (this is different to alarm filter transformations)
     */
    protected abstract boolean transformToNiagaraAlarmRecord(AlarmFrame af, BAlarmRecord newRecord);

    // Adds an "Alarm Filters active" section to spy output, listing each cached filter's name and
    // slot path. The section is left out when the cache is empty.
    @Override
    public final void spy(SpyWriter out) throws Exception
    {
        // The base component's spy output comes first, and the filter list is appended after it.
        super.spy(out);

        // Reads the volatile field once, so the null and length checks and the loop all use the
        // same array.
        BAlarmFilter[] filtersActive = this.filtersToApply;

        if (filtersActive != null && filtersActive.length > 0) {

            out.startProps("Alarm Filters active");
            for (BAlarmFilter af : filtersActive) {
                out.prop( af.getName(), af.getSlotPath());
            }
            out.endProps();
        }
    }

    ///////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////

    protected TrendContextualisedLogger getLog() { return log; }

    // A single logger is shared by every method here. `getLog` returns it, and subclasses can
    // override `getLog` to supply another.
    protected final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[Pre-Processor]");

    // Alarm code descriptions come from the `BAlarmModifier` lexicon under the "alarmLookup."
    // prefix. When a key is missing, the trimmed code is used as the text.
    private static Lexicon lex = Lexicon.make(BAlarmModifier.class);

    /** A facet on an alarm indicating unique provenance of the device in the system */
    private static final String DEVICE_ID_FACET = "deviceId";

    /** A facet on an alarm indicating the device address */
    private static final String DEVICE_ADDRESS_FACET = "deviceAddress";

    /** A facet on an alarm indicating the lan address */
    private static final String LAN_ADDRESS_FACET = "lanAddress";

    /** The facet on an alarm indicating the item number */
    private static final String ITEM_NUMBER_FACET = "itemNumber";

    /** The facet on an alarm indicating the item label */
    private static final String ITEM_LABEL_FACET = "itemLabel";

    /** The facet on an alarm indicating the point type */
    private static final String ITEM_TYPE_FACET = "itemType";

    /** A facet on an alarm indicating the category */
    private static final String CATEGORY_FACET = "category";

    /** A facet on an alarm indicating the time on the device clock the alarm was cleared */
    private static final String CLEARED_DEVICE_TIME_FACET = "deviceDateTimeCleared";

    /** A facet on an alarm indicating the alarm code upon which the alarm was cleared */
    private static final String CLEARED_ALARM_CODE_FACET = "clearedByCode";

    /** A facet on an alarm holding the description of the alarm code upon which the alarm was cleared */
    protected static final String CLEARED_ALARM_CODE_DESCRIPTION_FACET = "clearCodeDescription";

    /** A facet on an alarm indicating the time our Trend Driver received the clearing alarm frame */
    protected static final String CLEAR_RECEIVED_TIMESTAMP_FACET = "clearReceivedTime";

    /** A facet on an alarm indicating the time on the device clock the alarm occurred */
    private static final String OCCURRED_DEVICE_TIME_FACET = "deviceDateTime";

    /** A facet on the alarm indicating the alarm code that was sent to trigger it */
    protected static final String OCCURRED_ALARM_CODE_FACET = "alarmCode";

    /** A facet on an alarm holding the description of the alarm code that triggered it */
    private static final String OCCURRED_ALARM_CODE_DESCRIPTION_FACET = "alarmCodeDescription";

    /** A facet on an alarm indicating the time our Trend Driver received the alarm frame */
    protected static final String OCCURRED_RECEIVED_TIMESTAMP_FACET = "alarmReceivedTime";

    /** The facet that holds the raw priority from a Trend alarm */
    private static final String TREND_PRIORITY_FACET = "trendPriority";

    /** The facet holding the site GUID the alarm came from */
    protected static final String TREND_SITE_GUID_FACET = "trendSiteGuid";

    /** The MAC address of the Trend alarm router */
    protected static final String TREND_MAC_ADDRESS_FACET = "trendAlarmRouter";

    private static final String RECEIVED_TIMESTAMP_FACET = "alarmReceived";

    /** Tracks the encoding format of the alarm as it was transmitted by Trend */
    private static final String TREND_ALARM_ENCODING_FACET = "trendEncodingFormat";

    // This facet is only written when an alarm specification was found for the frame's alarm code.
    private static final String NIAGARA_DRIVER_TYPE_FACET = "niagaraDriverType";
    // The constant value stored under `niagaraDriverType` for alarms that have a specification.
    private static final String TREND_DRIVER_TYPE = "TREND";

    /** A human-readable version of the record's alarm class */
    private static final String FORMATTED_ALARM_CLASS_FACET = "formattedAlarmClass";

    /** The facet on an alarm indicating the normalized module reference */
    private static final String MODULE_REFERENCE_FACET = "moduleRef";

}
