/*
 * Collects one trend plot from a Trend device into a station history and keeps the matching point
 * linked to that history. Executing the import runs doExecute, which checks the status and then
 * submits a background task that marks the import pending and registers it with a
 * BTrendPlotCollectionGroup. The group is chosen by getPollGroupCode, and stopped removes the
 * import from it again. While running, a change to plotSource relinks the BTrendProxyExt whose
 * trend item reference matches that source, and a change to plotNumber refreshes the logger
 * prefix. Alarm acknowledgement goes through a TrendAlarmSupport bound to this import, and the
 * timezone comes from the parent device.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.IContextualLoggable;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.tridium.history.BNumeric64BitTrendRecord;

import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.point.BPointFolder;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFuture;

/**
 * THx History import class.
 *
 */
@NiagaraType
/*
 This property defines the schedule to use when collecting data into trend plots.
 */
@NiagaraProperty(name = "executionTime", type = "BTimeTrigger", defaultValue = "makeDefaultExecutionTime()", flags = 8)
/*
 Interval at which samples are collected into the plot.
 */
@NiagaraProperty(name = "plotInterval", type = "BRelTime", defaultValue = "BRelTime.make(0)")
/*
 Plot number associated with the point.
 */
@NiagaraProperty(name = "plotNumber", type = "int", defaultValue = "1")
/*
 Point source.
 */
@NiagaraProperty(name = "plotSource", type = "String", defaultValue = "BString.DEFAULT")
/*
 Record window size used in the underlying history storage.
 */
@NiagaraProperty(name = "recordWindowSize", type = "int", defaultValue = "20", flags = 4)
/*
 Count of records last archived to the Niagara 4 database.
 */
@NiagaraProperty(name = "lastArchivedRecordCount", type = "int", defaultValue = "0", flags = 5)
/*
 Date/Time of the last record archived.
 */
@NiagaraProperty(name = "lastRecordTimestamp", type = "BAbsTime", defaultValue = "BAbsTime.NULL", flags = 5)
/*
 The point facets component.
 */
@NiagaraProperty(name = "pointFacets", type = "BFacets", defaultValue = "BFacets.makeNumeric()", flags = 5)
/*
 THx plot capacity (number of samples collected into each trend plot).
 */
@NiagaraProperty(name = "plotCapacity", type = "int", defaultValue = "96")
/*
 Alarm source information for this history import.
 */
@NiagaraProperty(name = "alarmInfo", type = "BAlarmSourceInfo", defaultValue = "BTrendAlarmSourceInfo.makeDefaultHistoryExtProperty()", flags = 8)
/*
 Precision (number of bits)
 */
@NiagaraProperty(name = "precision", type = "int", defaultValue = "32",
        facets = {
                @Facet(name = "BFacets.FIELD_EDITOR", value = "\"history:PrecisionFE\""),
                @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "\"history:PrecisionEditor\"")
        })
/*
 History import that collects the data of a trend plot held by a Trend device.
 */
public final class BTrendHistoryImport extends BHistoryImport
        implements BITrendPlotPollable, BIAlarmSource, ITrendAlarmSupportProvider, IOperatingTimezone, IContextualLoggable {

    //region Properties
    // region: executionTime
    @SuppressWarnings({"ConstantConditions", "SuspiciousNameCombination"})
    public static final Property executionTime = newProperty(8, makeDefaultExecutionTime(), null);

    public BTimeTrigger getExecutionTime() {
        return (BTimeTrigger) get(executionTime);
    }

    public void setExecutionTime(BTimeTrigger v) {
        set(executionTime, v, null);
    }
    // endregion: executionTime

    // region: plotInterval
    public static final Property plotInterval = newProperty(0, BRelTime.make(0), null);

    public BRelTime getPlotInterval() {
        return (BRelTime) get(plotInterval);
    }

    public void setPlotInterval(final BRelTime v) {
        set(plotInterval, v, null);
    }
    // endregion: plotInterval

    // region: plotNumber
    public static final Property plotNumber = newProperty(0, 1, null);

    public int getPlotNumber() {
        return getInt(plotNumber);
    }

    public void setPlotNumber(final int v) {
        setInt(plotNumber, v, null);
    }
    // endregion: plotNumber

    // region: plotSource
    public static final Property plotSource = newProperty(0, BString.DEFAULT, null);

    public String getPlotSource() {
        return getString(plotSource);
    }

    public void setPlotSource(final String v) {
        setString(plotSource, v, null);
    }
    // endregion: plotSource

    // region: recordWindowSize
    public static final Property recordWindowSize = newProperty(4, 20, null);

    public int getRecordWindowSize() {
        return getInt(recordWindowSize);
    }

    public void setRecordWindowSize(final int v) {
        setInt(recordWindowSize, v, null);
    }
    // endregion: recordWindowSize

    // region: lastArchivedRecordCount
    public static final Property lastArchivedRecordCount = newProperty(5, 0, null);

    public int getLastArchivedRecordCount() {
        return getInt(lastArchivedRecordCount);
    }

    public void setLastArchivedRecordCount(final int v) {
        setInt(lastArchivedRecordCount, v, null);
    }
    // endregion: lastArchivedRecordCount

    // region: lastRecordTimestamp
    public static final Property lastRecordTimestamp = newProperty(5, BAbsTime.NULL, null);

    public BAbsTime getLastRecordTimestamp() {
        return (BAbsTime) get(lastRecordTimestamp);
    }

    public void setLastRecordTimestamp(final BAbsTime v) {
        set(lastRecordTimestamp, v, null);
    }
    // endregion: lastRecordTimestamp

    // region: pointFacets
    public static final Property pointFacets = newProperty(5, BFacets.makeNumeric(), null);

    public BFacets getPointFacets() {
        return (BFacets) get(pointFacets);
    }

    public void setPointFacets(final BFacets v) {
        set(pointFacets, v, null);
    }
    // endregion: pointFacets

    // region: plotCapacity
    public static final Property plotCapacity = newProperty(0, 96, null);

    public int getPlotCapacity() {
        return getInt(plotCapacity);
    }

    public void setPlotCapacity(final int v) {
        setInt(plotCapacity, v, null);
    }
    // endregion: plotCapacity

    // region: alarmInfo
    public static final Property alarmInfo = newProperty(8, BTrendAlarmSourceInfo.makeDefaultHistoryExtProperty(), null);

    public BAlarmSourceInfo getAlarmInfo() {
        return (BAlarmSourceInfo) get(alarmInfo);
    }

    public void setAlarmInfo(final BAlarmSourceInfo v) {
        set(alarmInfo, v, null);
    }
    // endregion: alarmInfo

    // region: precision
    public static final Property precision = newProperty(
            0,
            32,
            BFacets.make(BFacets.make("fieldEditor", "history:PrecisionFE"),
                    BFacets.make("uxFieldEditor", "history:PrecisionEditor")
            )
    );

    // getNumericRecordTypeSpec treats only the value 64 as 64-bit; any other value, including the
    // default 32, selects the 32-bit numeric trend record type.
    public int getPrecision() {
        return getInt(precision);
    }

    public void setPrecision(final int v) {
        setInt(precision, v, null);
    }
    // endregion: precision
    //endregion Properties

    //region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BTrendHistoryImport.class);
    //endregion Type

    //region Action use
    @Override
    @SuppressWarnings("unused")
    public final IFuture post(final Action action, final BValue arg, final Context cx) {
        // The future stays null when super.post throws, and the exception is logged only at FINE,
        // so callers must accept a null result instead of an exception.
        IFuture future = null;
        try {
            future = super.post(action, arg, cx);
        } catch (Exception e) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "An unexpected error occurred when trying to initiate the action \"" + SlotPath.unescape(action.getName()) + "\".", e);
            }
        }
        return future;
    }

    protected IFuture postExecute(final Action action, final BValue arg, final Context cx) {
        // This runs doExecute on the posting thread only while the component is running. It
        // returns null because doExecute only queues the real work and gives nothing back to wait
        // on.
        if (this.isRunning()) {
            this.doExecute();
        }
        return null;
    }

    @Override
    @SuppressWarnings("unused")
    public BBoolean ackAlarm(final BAlarmRecord ackRequest) {
        // Delegates to the shared TrendAlarmSupport. Any exception from it is reported as FALSE
        // rather than passed to the alarm service, and the request's UUID is logged at FINEST.
        BBoolean result;
        try {
            result = BBoolean.make(getAs().ackAlarm(ackRequest));
        } catch (Exception e) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, String.format("An unexpected error occurred while acknowledging a BBUF alarm (id %s).", ackRequest.getUuid()), e);
            }
            result = BBoolean.FALSE;
        }
        return result;
    }
    //endregion Action use

    //region Property use
    public static final BTimeTrigger makeDefaultExecutionTime() {
        // Builds a new trigger on every call, so each import gets its own instance. It fires daily
        // at 02:00:00 on all days of the week; the third argument is a one-hour relative time.
        BTimeTrigger newTrig = new BTimeTrigger();

        newTrig.setTriggerMode(BDailyTriggerMode.make(BTime.make(2, 0, 0),
                BDaysOfWeekBits.ALL,
                BRelTime.makeHours(1)));
        return newTrig;
    }

    @Override
    public void changed(final Property prop, final Context cx) {
        // changed is also called while the component is loading or stopped. Returning early stops
        // a relink or logger update from touching a device tree that is not started yet.
        if (Sys.getStation() == null || !this.isRunning()) {
            return;
        }

        // A new source can match a different point, so the proxy-ext link is refreshed. A new plot
        // number only alters the " [Pn]" logger prefix.
        if (prop.equals(plotSource)) {
            this.updateLinkedTrendPlots();
        } else if (prop.equals(plotNumber)) {
            this.updateContextLogger();
        }
    }
    //endregion Property use

    //region Clock use
    // region: BITrendPlotPollable interface
    @Override
    public Type getPollGroupType() {
        return BTrendPlotCollectionGroup.TYPE;
    }

    @Override
    public Object getPollGroupCode() {
        // Both lookups are used without a null check, so this assumes the import sits under a
        // Trend system and LAN.
        BTrendSystem trendSystem = TrendUtil.getTrendSystem(this);
        BTrendLan trendLan = TrendUtil.getTrendLan(this);

        StringBuilder builder = new StringBuilder();
        // Example: system "S1", LAN "L2" and device "D3" give "S1_L2_D3". If the LAN queues
        // history collections by LAN, the device is left off and the result is "S1_L2", so every
        // plot on that LAN shares one collection group.
        builder.append(trendSystem.getName()).append('_').append(trendLan.getName());

        if (!trendLan.getQueueHistoryCollectionsByLan()) {
            BTrendDevice device = TrendUtil.getTrendDevice(this);
            builder.append('_').append(device.getName());
        }

        return builder.toString();
    }

    @Override
    public void doExecute() {
        if (this.isRunning()) {
            // An unoperational import is failed at once with the localized message. If the lexicon
            // has no text, a built-in English message quoting the current status is used.
            if (isUnoperational()) {
                String msg = TrendUtil.lex.getText("historyEditing.status.taskNotPossible", new Object[]{this.getStatus().toString(null)});
                this.executeFail(msg == null ? "Unable to run, as status is " + this.getStatus().toString(null) : msg);
                return;
            }

            // Setting the pending state and registering both happen in the background task, not on
            // the calling thread, so the state can stay unchanged until the pool runs the task.
            Runnable task = () -> {
                // Set to 'pending' and register with the plot collection group.
                this.setState(BDescriptorState.pending);

                BTrendPlotCollectionGroup objGroup = BTrendPlotCollectionGroup.getPlotCollectionGroup(this);
                objGroup.registerPlot(this);
            };

            // Runs in the background thread pool, so it may be delayed in execution.
            BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(task);
        }
    }
    // endregion: BITrendPlotPollable interface
    //endregion Clock use

    //region Accessors & identifiers
    public boolean isDeviceStructured() {
        return TrendUtil.isDeviceStructured(this);
    }

    public static final String HISTORY_ORD_SCHEME = "history:";

    public static final String getHistoryImportName(final int historyId) {
        // Only ids 0 to 999 inclusive are accepted and become a slot name with prefix "P". For
        // example, -1 or 1000 throws a RuntimeException rather than returning a name.
        if (historyId > -1 && historyId < 1_000) {
            return TrendUtil.formSlotName("P", historyId, 4);
        }
        throw new RuntimeException("History Id " + historyId + " is outside of permissable range that can be modelled!");
    }
    //endregion

    public int getSensorNumber() {
        // The sensor number is built from every digit after the first character, joined together
        // even when other characters sit between them. "S12" gives 12 and "X1a2" gives 12, while
        // "S" or an empty source gives -1. A run of digits too long for an int makes parseInt
        // throw, and the catch turns that into -1 as well.
        int output = -1;
        try {
            String sourceStr = getPlotSource();
            StringBuilder builder = new StringBuilder(4);
            // Collect the digits after the first character of the source.
            for (int i = 1; i < sourceStr.length(); i++) {
                if (Character.isDigit((sourceStr.charAt(i)))) {
                    builder.append(sourceStr.charAt(i));
                }
            }
            if (builder.length() > 0) {
                output = Integer.parseInt(builder.toString());
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, String.format("An unexpected error occurred when obtaining the sensor number from the source value \"%s\". Please check the configuration of the history import.", getPlotSource()), e);
            }
        }
        return output;
    }

    //region Lifecycle points & special slots
    @Override
    public void started() throws Exception {
        // Order matters here: super.started must run first so that isRunning is true for
        // updateContextLogger, then the state is reset to idle, then the link to the proxy ext is
        // made.
        super.started();

        // only set when running.
        updateContextLogger();

        this.setState(BDescriptorState.idle);

        // Ensure linked trend plots property is populated if necessary.
        this.updateLinkedTrendPlots();
    }

    @Override
    public void stationStarted() throws Exception {
        // Refreshes cached history metadata once the whole station is up, after started has
        // already run for this component.
        super.stationStarted();

        // Ensure cached history metadata is updated with the latest configuration..
        HistoryGroupingHelper.addOrUpdateHistoryMetadata(this);
    }

    private void updateContextLogger() {
        if (isRunning()) {
            // Example: a device prefix of "[Dev 4]" with plot number 7 gives "[Dev 4] [P7]". The
            // isRunning check keeps getTrendDevice from being called before the component is
            // mounted under its device.
            log.setContextPrefix(getTrendDevice().getLoggerPrefix() + " [P" + getPlotNumber() + ']');
        }
    }

    @Override
    public void stopped() throws Exception {
        // Nothing is done unless the import is running. Unregistering afterwards stops the
        // collection group from polling an import that is no longer active.
        if (this.isRunning()) {
            super.stopped();

            // Ensure is removed from collection group so it is not polled.
            BTrendPlotCollectionGroup.getPlotCollectionGroup(this).unregisterPlot(this);
        }
    }
    //endregion

    //region Network & device helpers
    protected BTrendNetwork getTrendNetwork() {
        return (BTrendNetwork) getNetwork();
    }

    protected BTrendDevice getTrendDevice() {
        return (BTrendDevice) getDevice();
    }
    //endregion

    //region History API helpers
    protected void updateLinkedTrendPlots() {
        getTrendDevice();
        // find associated proxy ext in the chosen device in order to update its linked trend plots property.
        BTrendProxyExt proxyExt = findProxyExtForHistory();
        if (proxyExt != null) {
            // The link is made only when the encoded history id is not empty, so the ORD is never
            // written as a bare "history:".
            String historyId = getHistoryId().encodeToString();

            if (historyId != null && !historyId.isEmpty()) {
                // Populate linked trend plots with this history, if not already set.
                if (proxyExt.getLinkedTrendPlots().trim().isEmpty()) {
                    proxyExt.setLinkedTrendPlots(HISTORY_ORD_SCHEME + historyId);
                }
                // Add the 'analyticsHistory' dynamic slot if the parent point does not have it yet.
                if (proxyExt.getParentPoint().get(BTrendProxyExt.ANALYTICS_HISTORY_SLOT_NAME) == null) {
                    proxyExt.updateAnalyticHistorySlot(historyId);
                }
            }
        }
    }

    /**
     * Find an associated trend proxy ext object. if found, it is returned otherwise null is returned.
     *
     * @return Trend proxy ext, if found.
     */
    public BTrendProxyExt findProxyExtForHistory() {
        // find the driver device and get the associated points.
        BTrendDevice device = getTrendDevice();
        // Searches the device's points container, starting at its top level.
        return findProxyExtForHistory(device.getPoints(), getPlotSource());
    }

    protected BTrendProxyExt findProxyExtForHistory(final BComponent parent, final String source) {
        // Depth-first search: control points are checked in child order and point folders are
        // searched recursively. The first proxy ext whose trend item reference equals the source
        // wins. Children of any other type are skipped, and any exception ends the search with
        // null.
        try {
            BComponent[] cmps = parent.getChildComponents();
            for (BComponent comp : cmps) {
                if (comp instanceof BControlPoint && ((BControlPoint) comp).getProxyExt() instanceof BTrendProxyExt) {
                    BTrendProxyExt proxyExt = (BTrendProxyExt) ((BControlPoint) comp).getProxyExt();
                    if (proxyExt.getTrendItemReference().equals(source)) {
                        return proxyExt;
                    }
                } else if (comp instanceof BPointFolder) {
                    BTrendProxyExt proxyExt = findProxyExtForHistory(comp, source);
                    if (proxyExt != null) {
                        return proxyExt;
                    }
                }
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Unexpected exception when searching for proxy ext for history import.", e);
            }
        }
        return null;
    }
    //endregion

    /**
     * Update the history config overrides with suitable settings specific for Trend Plot active collection:
     * a record count capacity and a rolling full policy.
     */
    public void updateConfigOverrides() {
        // Any existing capacity or full-policy slot is removed before the new one is added,
        // because adding a slot name that already exists on a component fails. The result is
        // always a capacity of 100,000 records with the roll policy, whatever was set before.
        BComponent overrides = this.getConfigOverrides();
        String capacity = BHistoryConfig.capacity.getName();
        if (overrides.get(capacity) != null) {
            overrides.remove(capacity);
        }
        overrides.add(capacity, BCapacity.makeByRecordCount(DEFAULT_RECORD_CAPACITY), NO_FLAGS);
        String fullPolicy = BHistoryConfig.fullPolicy.getName();
        if (overrides.get(fullPolicy) != null) {
            overrides.remove(fullPolicy);
        }
        overrides.add(fullPolicy, BFullPolicy.roll, NO_FLAGS);
    }

    /**
     * Get the active timezone for the device.
     *
     * @return The active timezone for the device.
     */
    @Override
    public BTimeZone getActiveTimezone() {
        // The device decides the timezone, so every import under one device reports the same zone.
        return getTrendDevice().getActiveTimezone();
    }

    @Override
    public TrendContextualisedLogger getContextLogger() {
        return log;
    }

    //region Class members
    private static final BTypeSpec NUMERIC_TYPE_SPEC_64_BIT = BTypeSpec.make(BNumeric64BitTrendRecord.TYPE);
    private static final BTypeSpec NUMERIC_TYPE_SPEC_32_BIT = BTypeSpec.make(BNumericTrendRecord.TYPE);
    private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);
    // The alarm support is created with this import as its owner when the instance is built, and
    // getAs hands out that same object.
    private TrendAlarmSupport as = new TrendAlarmSupport(this);

    private static final int NO_FLAGS = 0;
    private static final int DEFAULT_RECORD_CAPACITY = 100_000;
    private static final int PRECISION_64_BIT = 64;
    //endregion

    @Override
    public TrendAlarmSupport getAs() {
        return this.as;
    }

    public BTypeSpec getNumericRecordTypeSpec() {
        // 64 selects BNumeric64BitTrendRecord and anything else selects BNumericTrendRecord; both
        // type specs are built once and shared by all instances.
        return getPrecision() == PRECISION_64_BIT ? NUMERIC_TYPE_SPEC_64_BIT : NUMERIC_TYPE_SPEC_32_BIT;
    }
}
