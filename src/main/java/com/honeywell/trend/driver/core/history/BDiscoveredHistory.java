/*
 * Describes one plot module found on a Trend device during history discovery. It adds the plot's
 * source, capacity, interval, timing type, name and precision to BDiscoveredModule. The is method
 * matches it against an existing BTrendHistoryImport by comparing plot number with module number.
 * The plotSource string is parsed by one regex into a module letter, a module index and a trailing
 * parameter, yielding either a plain module name or a PlotSourceConnection. Plot interval and
 * capacity are passed with the network extension's collection threshold to HistoryUtil, which
 * sizes a suggested collection trigger.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>
 * A descriptor class for a history.
 * </p>
 */
@NiagaraType
@NiagaraProperties({
        // With the defaults, 96 samples at 900 s each span 86400 s, or one day of plot data.
        @NiagaraProperty(
                name = "plotSource",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "plotCapacity",
                type = "int",
                defaultValue = "96"
        ),
        @NiagaraProperty(
                name = "plotInterval",
                type = "BRelTime",
                defaultValue = "BRelTime.makeSeconds(900)"
        ),
        @NiagaraProperty(
                name = "timingType",
                type = "BTimingType",
                defaultValue = "BTimingType.synchronised"
        ),
        @NiagaraProperty(
                name = "plotName",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "precision",
                type = "int",
                defaultValue = "32",
                facets = {
                        @Facet(
                                name = "BFacets.FIELD_EDITOR",
                                value = "\"history:PrecisionFE\""
                        ),
                        @Facet(
                                name = "BFacets.UX_FIELD_EDITOR",
                                value = "\"history:PrecisionEditor\""
                        )
                }
        )
})
public class BDiscoveredHistory extends BDiscoveredModule {
    // A null descriptor or any type other than BTrendHistoryImport gives false, because instanceof
    // fails.
    public boolean is(BComponent descriptor) {
        if (descriptor instanceof BTrendHistoryImport) {
            BTrendHistoryImport model = (BTrendHistoryImport) descriptor;
            // A match is by number only: plot number of the import against this module's number.
            return model.getPlotNumber() == getModuleNumber();
        }
        return false;
    }
    /**
     * Returns the names of the device's grandparent, its parent and the device
     * itself, joined by underscores.
     */
    public static String formatDeviceNameForHistoryId(BTrendDevice device) {
        // Example: device "D1" in "Lan1" in "Net" gives "Net_Lan1_D1". The device must sit at
        // least two levels below another component for both getParent calls to succeed.
        return String.format("%s_%s_%s", device.getParent().getParent().getName(), device.getParent().getName(), device.getName());
    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Property "plotSource"

    /**
     * Slot for the <code>plotSource</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getPlotSource
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setPlotSource
     */
    public static final Property plotSource = newProperty(0, "", null);

    /**
     * Get the <code>plotSource</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotSource
     */
    public String getPlotSource() { return getString(plotSource); }

    /**
     * Set the <code>plotSource</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotSource
     */
    public void setPlotSource(String v) { setString(plotSource, v, null); }

    //endregion Property "plotSource"

    //region Property "plotCapacity"

    /**
     * Slot for the <code>plotCapacity</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getPlotCapacity
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setPlotCapacity
     */
    public static final Property plotCapacity = newProperty(0, 96, null);

    /**
     * Get the <code>plotCapacity</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotCapacity
     */
    public int getPlotCapacity() { return getInt(plotCapacity); }

    /**
     * Set the <code>plotCapacity</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotCapacity
     */
    public void setPlotCapacity(int v) { setInt(plotCapacity, v, null); }

    //endregion Property "plotCapacity"

    //region Property "plotInterval"

    /**
     * Slot for the <code>plotInterval</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getPlotInterval
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setPlotInterval
     */
    public static final Property plotInterval = newProperty(0, BRelTime.makeSeconds(900), null);

    /**
     * Get the <code>plotInterval</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotInterval
     */
    public BRelTime getPlotInterval() { return (BRelTime)get(plotInterval); }

    /**
     * Set the <code>plotInterval</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotInterval
     */
    public void setPlotInterval(BRelTime v) { set(plotInterval, v, null); }

    //endregion Property "plotInterval"

    //region Property "timingType"

    /**
     * Slot for the <code>timingType</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getTimingType
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setTimingType
     */
    public static final Property timingType = newProperty(0, BTimingType.synchronised, null);

    /**
     * Get the <code>timingType</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#timingType
     */
    public BTimingType getTimingType() { return (BTimingType)get(timingType); }

    /**
     * Set the <code>timingType</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#timingType
     */
    public void setTimingType(BTimingType v) { set(timingType, v, null); }

    //endregion Property "timingType"

    //region Property "plotName"

    /**
     * Slot for the <code>plotName</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getPlotName
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setPlotName
     */
    public static final Property plotName = newProperty(0, "", null);

    /**
     * Get the <code>plotName</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotName
     */
    public String getPlotName() { return getString(plotName); }

    /**
     * Set the <code>plotName</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#plotName
     */
    public void setPlotName(String v) { setString(plotName, v, null); }

    //endregion Property "plotName"

    //region Property "precision"

    /**
     * Slot for the <code>precision</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#getPrecision
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#setPrecision
     */
    public static final Property precision = newProperty(0, 32, BFacets.make(BFacets.make("fieldEditor", "history:PrecisionFE"), BFacets.make("uxFieldEditor", "history:PrecisionEditor")));

    /**
     * Get the <code>precision</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#precision
     */
    public int getPrecision() { return getInt(precision); }

    /**
     * Set the <code>precision</code> property.
     * @see com.honeywell.trend.driver.core.history.BDiscoveredHistory#precision
     */
    public void setPrecision(int v) { setInt(precision, v, null); }

    //endregion Property "precision"

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDiscoveredHistory.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public boolean shouldConfigureTriggerInterval() {
        // Only periodic and synchronised plots get an interval trigger; triggered and COV return
        // false.
        return getTimingType() == BTimingType.periodic ||
               getTimingType() == BTimingType.synchronised;
    }

    // Asks HistoryUtil for a collection interval from the plot interval, the plot capacity and the
    // extension's import collection threshold, then wraps that interval in an interval trigger
    // mode.
    public BTriggerMode getSuggestedIntervalTrigger(BTrendHistoryNetworkExt networkExt) {
        // The BRelTime interval is converted to a Duration in whole seconds.
        Duration duration = HistoryUtil.getIntervalForCollection(
                Duration.ofSeconds(getPlotInterval().getSeconds()),
                getPlotCapacity(),
                networkExt.getHistoryImportCollectionThreshold());
        // Duration.get(SECONDS) returns only the seconds field, so any fraction of a second is
        // dropped before the int cast.
        return BIntervalTriggerMode.make(BRelTime.makeSeconds((int)duration.get(ChronoUnit.SECONDS)));
    }

    // Returns the module letter plus digits from the start of plotSource. For example, "S12V"
    // gives "S12", "S012" keeps its leading zero as "S012", and an empty source gives "".
    public String getSourceModule() {
        String src = getPlotSource();

        if (src == null || src.isEmpty()) {
            return "";
        }
        Matcher matcher = PLOT_SOURCE_MODULE_REGEX.matcher(src);
        if (matcher.matches()) {
            return matcher.group(1) + matcher.group(2);
        }
        // A source that does not match the pattern is returned unchanged as the module name.
        return src;
    }

    // Splits plotSource into type, index and parameter. For example, "S12V" gives type "S", index
    // 12 and parameter "V". A null, empty or non-matching source gives null. A digit run beyond
    // int range makes Integer.parseInt throw NumberFormatException.
    public PlotSourceConnection getSourceConnection() {
        String src = getPlotSource();

        if (src == null || src.isEmpty()) {
            return null;
        }
        Matcher matcher = PLOT_SOURCE_MODULE_REGEX.matcher(src);
        if (matcher.matches()) {
            return new PlotSourceConnection(
                    matcher.group(1),
                    Integer.parseInt(matcher.group(2)),
                    matcher.group(3)
            );
        }
        return null;
    }
    /**
     * The module type, module index and parameter parsed from a plot source.
     */
    public static final class PlotSourceConnection {
        /**
         * All fields are final and set once by the constructor.
         */
        private final String moduleType;
        private final int moduleIndex;
        private final String parameter;

        public PlotSourceConnection(String moduleType, int moduleIndex, String parameter) {
            this.moduleType = moduleType;
            this.moduleIndex = moduleIndex;
            this.parameter = parameter;
        }

        public String getModuleType() { return moduleType; }

        public int getModuleIndex() { return moduleIndex; }

        /**
         * Rebuilt from the parsed index, so leading zeros are lost. For example, "S012" gives
         * "S12", unlike getSourceModule.
         */
        public String getModuleName() { return moduleType + moduleIndex; }

        public String getParameter() { return parameter; }
    }
    // One word character, then greedy digits, then the rest. matches() must cover the whole
    // string, and since .* stops at line terminators, a source with a newline after the digits
    // does not match.
    private static final Pattern PLOT_SOURCE_MODULE_REGEX =
            Pattern.compile("^(\\w)(\\d+)(.*)"); // <- Match module name at string start and module parameters.
}
