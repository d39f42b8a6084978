/*
 * Acts as the driver-side extension of a control point, mapping a Trend item reference onto reads,
 * writes, polling and alarm acknowledgement. When started, or when the reference changes, it
 * registers itself with the device's points extension under a module key derived from the
 * reference. It also joins a poll group keyed by system, LAN, device and poll frequency, and links
 * a matching history import. Polled values arrive through the update*Point methods, which coerce
 * raw Double, Long, Boolean or String data and route it to readOk or readFail. Writes are skipped
 * when the last read already matches; otherwise they run on a background thread that reports
 * writeOk when the transaction monitor completes.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.IContextualLoggable;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.write.ITrendPointWrite;
import com.honeywell.trend.driver.core.point.write.TrendPointWriteFactory;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.history.BArchiveFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * BTrendProxyExt is component for modeling Trend proxy point extension. It extends BProxyExt.
 */
@NiagaraType
@NiagaraProperty(
    name = "pollFrequency",
    type = "BPollFrequency",
    defaultValue = "BPollFrequency.normal"
)
@NiagaraProperty(
        name = "alarmInfo",
        type = "BAlarmSourceInfo",
        defaultValue = "BTrendAlarmSourceInfo.makeDefaultProxyExtProperty()",
        flags = 8
)
@NiagaraProperty(
    name = "trendItemReference",
    type = "String",
    defaultValue = "BString.DEFAULT")
@NiagaraProperty(
        name = "linkedTrendPlots",
        type = "String",
        defaultValue = "BString.DEFAULT")
@NiagaraProperty(
        name = "lastReadValue",
        type = "BStatusValue",
        defaultValue = "new BStatusString(\"\",BStatus.DEFAULT)",
        flags = 261
)

public class BTrendProxyExt extends BProxyExt implements
        BITrendPollable, BIAlarmSource,
        ITrendAlarmSupportProvider, IOperatingTimezone, IContextualLoggable {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@formatter:off*/

    /** Slot for the {@code pollFrequency} property. */
    public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
    
    /** Get the {@code pollFrequency} property. */
    public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
    
    /** Set the {@code pollFrequency} property. */
    public void setPollFrequency(BPollFrequency v) {
        set(pollFrequency, v, null);
    }
    
    /** Slot for the {@code alarmInfo} property. */
    public static final Property alarmInfo = newProperty(8, BTrendAlarmSourceInfo.makeDefaultProxyExtProperty(), null);
    
    /** Get the {@code alarmInfo} property. */
    public BAlarmSourceInfo getAlarmInfo() { return (BAlarmSourceInfo)get(alarmInfo); }
    
    /** Set the {@code alarmInfo} property. */
    public void setAlarmInfo(BAlarmSourceInfo v) {
        set(alarmInfo, v, null);
    }
    
    /** 
     * Slot for the {@code trendItemReference} property.
     * <p>
     *   This property stores the actual module reference of Trend LAN point.
     */
    public static final Property trendItemReference = newProperty(0, BString.DEFAULT, null);
    
    /** 
     * Get the {@code trendItemReference} property.
     * @see #trendItemReference
     */
    public String getTrendItemReference() { return getString(trendItemReference); }
    
    /** 
     * Set the {@code trendItemReference} property.
     * @see #trendItemReference
     */
    public void setTrendItemReference(String v) { setString(trendItemReference, v, null); }
    
    /**
     * Slot for the {@code linkedTrendPlots} property.
     * <p>
     *   This property stores the history ord of the plot linked to this point.
     */
    public static final Property linkedTrendPlots = newProperty(0, BString.DEFAULT, null);
    
    /**
     * Get the {@code linkedTrendPlots} property.
     * @see #linkedTrendPlots
     */
    public String getLinkedTrendPlots() { return getString(linkedTrendPlots); }
    
    /**
     * Set the {@code linkedTrendPlots} property.
     * @see #linkedTrendPlots
     */
    public void setLinkedTrendPlots(String v) { setString(linkedTrendPlots, v, null); }
    
    /** Slot for the {@code lastReadValue} property. */
    public static final Property lastReadValue = newProperty(261, new BStatusString("",BStatus.DEFAULT), null);
    
    /** Get the {@code lastReadValue} property. */
    public BStatusValue getLastReadValue() { return (BStatusValue)get(lastReadValue); }
    
    /** Set the {@code lastReadValue} property. */
    public void setLastReadValue(BStatusValue v) {
        set(lastReadValue, v, null);
    }
    
    //region Type
    
    @Override
    public Type getType() { return TYPE; }

  /** Instance of {@link Type}. */
  public static final Type TYPE = Sys.loadType(BTrendProxyExt.class);
//endregion Type
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*@formatter:on*/

    /**
     * Field log
     */
    private final TrendContextualisedLogger log =
            TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE);

    /**
     * Field lastReadData
     */
    private String lastReadData = null;

    /**
     * Field HISTORY_ORD_SCHEME
     */
    public static final String HISTORY_ORD_SCHEME = "history:";

    /**
     * Field INVALID_DATA
     */
    private static final String INVALID_DATA = "point.read.invalid.data";

    /**
     * Field ANALYTICS_HISTORY_SLOT_NAME
     */
    public static final String ANALYTICS_HISTORY_SLOT_NAME = SlotPath.escape("n:history");

    // region Properties

    @Override
    public void changed(Property property, Context context) {
        // Acts only inside a running station and only once mounted. A change to trendItemReference
        // re-registers the point under its new module key, refreshes the history link and rebuilds
        // the log prefix. Removal under the old key is done by the property validator before the
        // value is stored, so only the add happens here.
        if(Sys.getStation()!=null) {
            if (isMounted()) {

                if (property.equals(trendItemReference)) {
                    //
                    // This property represent a module referenced by proxy point.
                    //
                    updateItemReferenced(true);
                    updateLinkedTrendPlots();
                    updateContextLogger();
                }
            }
        }
    }

    /**
     * Does its work only once running and mounted, because every step walks up to the device, LAN
     * or system. It joins the poll group, registers the module key and links history. stopped
     * undoes the first two.
     */
    @Override
    public void started() throws Exception {
        super.started();
        if (isRunning()) {
            if (isMounted()) {
                updateContextLogger();
                TrendPointUtil.hideEmergencyActions(this);

                // getPollGroupCode returns a built string rather than null, so this registers
                // whenever the name lookups succeed.
                if (getPollGroupCode() != null) {
                    BTrendPointPollGroup.getPollGroup(this).registerProxy(this);
                }
                updateItemReferenced(true);
                updateLinkedTrendPlots();
            }
        }
    }

    /**
     * Sets the log prefix to the device's prefix followed by the reference in brackets. For
     * example, device prefix P and reference S12 give "P [S12]". It does nothing unless running.
     */
    private void updateContextLogger() {
        if(isRunning()) {
            String pref = ((BTrendDevice) getDevice()).getLoggerPrefix();
            log.setContextPrefix(pref
                    + " ["
                    + getTrendItemReference()
                    + ']');
        }
    }

    /**
     * Leaves the poll group and removes the module-key registration before the inherited stop
     * handling runs.
     */
    @Override
    public void stopped() throws Exception {
        if (getPollGroupCode() != null) {
            BTrendPointPollGroup.getPollGroup(this).unregisterProxy(this);
        }
        updateItemReferenced(false);
        super.stopped();
    }

    // endregion Properties

    private TrendAlarmSupport as = new TrendAlarmSupport(this);

    // region ITrendAlarmSupportProvider implementation
    @Override
    public TrendAlarmSupport getAs() {
        // Returns the one TrendAlarmSupport built with this extension, which ackAlarm also
        // delegates to.
        return as;
    }

    // endregion ITrendAlarmSupportProvider implementation

    private BTrendPointDeviceExt lastUsedPointsDeviceExt = null;

    /**
     * Derives a module key from the trimmed reference and then adds this point to, or removes it
     * from, the device's points extension under that key. A reference containing a parenthesis is
     * parsed as attribute text comms in strict mode, and its key becomes "USR_" plus the first
     * module's full name and item index. When parsing fails or yields no module, the key falls
     * back to the letters-plus-digits form from getCleanedVersion.
     */
    private void updateItemReferenced(boolean isAdd) {

        String itemRefString = getTrendItemReference().toString().trim();

        String moduleReferenced = "";
        String parameterRead = "";

        if (itemRefString.contains("(")) {
            try {
                StrategyElementParser parser = new StrategyElementParser();
                StrategyElementTreeRoot setr = parser.parseElementTree(itemRefString,
                        TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,
                        TextCommsSpecConformanceMode.STRICT);

                ArrayList<ModuleElement> modules = setr.modules();
                if (!modules.isEmpty()) {
                    // Only the first module is used, even when the reference names several.
                    moduleReferenced = "USR_".concat(modules.get(0).getFullNameAndItemIndex());

                    ArrayList<ParameterElement> params = modules.get(0).parameters();
                    // A parameter name is taken only when exactly one parameter follows the module.
                    if (params.size() == 1) {
                        parameterRead = params.get(0).getElementName();
                    }
                }

            } catch (Exception ex) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "Failed to parse item reference \"" + itemRefString + "\".", ex);
                }
            }
        }

        if (moduleReferenced.length() == 0 && itemRefString.contains("(")) {
            moduleReferenced = getCleanedVersion(itemRefString);
        } else if (!itemRefString.contains("(")) {
            // Without a parenthesis, the trimmed reference itself is the key, so "S12" registers
            // under "S12".
            moduleReferenced = itemRefString;
        }

        BTrendPointDeviceExt pointsExt = TrendUtil.getDeviceExtForPoints(this);
        // Adding also requires the component to be mounted, while removal only needs the points
        // extension to exist, so stopped removes whatever the mount state.
        if (isAdd) {
            if (pointsExt != null && isMounted()) {
                pointsExt.addPointForModuleInstance(moduleReferenced, this);
            }
        } else {
            if (pointsExt != null) {
                pointsExt.removePointForModuleInstance(moduleReferenced, this);
            }
        }
    }

    /**
     * For trendItemReference, returns a validator that runs before a new value is stored. It reads
     * the existing reference and derives its module key as updateItemReferenced does. When
     * the component is running, it removes this point from the points extension under that key.
     * Every other property falls back to the inherited validator.
     */
    @Override
    public IPropertyValidator getPropertyValidator(Property property, Context cx) {
        if (property.equals(trendItemReference)) {
            return new IPropertyValidator() {
                @Override
                public void validateSet(Validatable validatable, Context context) {
                    String currentObj = validatable.getExistingValue(trendItemReference).toString();
                    // Remove the module reference
                    String existingModuleKey = getModuleKey(currentObj);

                    if (validatable.isRunning()) {
                        TrendUtil.getDeviceExtForPoints(validatable.getExistingComplex())
                                .removePointForModuleInstance(
                                        existingModuleKey,
                                        (BTrendProxyExt) validatable.getExistingComplex());
                        System.out.println(
                                "Would remove : " + currentObj + " against the key " + existingModuleKey);
                    } else {
                        System.out.println("WE have to clean up using cached references");
                    }
                }
            };

        }
        return super.getPropertyValidator(property, cx);
    }

    /**
     * Derives the module key for the given reference the same way updateItemReferenced does.
     */
    private String getModuleKey(String reference) {
        String itemRefString = reference.trim();
        if (!itemRefString.contains("(")) {
            return itemRefString;
        }
        try {
            ArrayList<ModuleElement> modules = new StrategyElementParser().parseElementTree(itemRefString,
                    TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,
                    TextCommsSpecConformanceMode.STRICT).modules();
            if (!modules.isEmpty()) {
                return "USR_".concat(modules.get(0).getFullNameAndItemIndex());
            }
        } catch (Exception ex) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Failed to parse item reference \"" + itemRefString + "\".", ex);
            }
        }
        return getCleanedVersion(itemRefString);
    }

    /**
     * Returns the leading letters joined to the digits right after them, dropping any tail. For
     * example, "S12(x)" gives "S12". A string that does not start with letters then digits gives
     * "".
     */
    private String getCleanedVersion(String string) {
        final String cleanedOnly;
        Matcher matcher = MODULE_PATTERN.matcher(string);
        if (matcher.matches()) {
            cleanedOnly = matcher.group(1) + matcher.group(2);
        } else {
            cleanedOnly = "";
        }
        return cleanedOnly;
    }

    /**
     * Returns only the leading letters, for example "S" from "S12(x)", or "" when the pattern does
     * not match.
     */
    private String extractFirstLettersOnly(String string) {
        final String capitalsOnly;
        Matcher matcher = MODULE_PATTERN.matcher(string);
        if (matcher.matches()) {
            capitalsOnly = matcher.group(1);
        } else {
            capitalsOnly = "";
        }
        return capitalsOnly;
    }

    /**
     * True only when the whole string is letters followed by digits with nothing after. For
     * example, "S12" is true, while "S12(x)" and "12" are false.
     */
    private boolean isOnlyModuleReference(String string) {
        final boolean onlyModuleRef;
        Matcher matcher = MODULE_PATTERN.matcher(string);
        if (matcher.matches()) {
            onlyModuleRef = matcher.group(3).isEmpty();
        } else {
            onlyModuleRef = false;
        }
        return onlyModuleRef;
    }

    /**
     * Group 1 is a run of ASCII letters, group 2 the digits directly after it and group 3 any
     * remainder. Because matches() anchors at the start and the letter run admits no underscore,
     * "USR_S12" does not match.
     */
    private static final Pattern MODULE_PATTERN = Pattern.compile("([A-Za-z]+)(\\d+)(.*)");

    @Override
    public final Type getDeviceExtType() {
        // Tells the framework that this proxy belongs under the Trend points device extension.
        return BTrendPointDeviceExt.TYPE;
    }

    public BTrendDevice getTrendDevice() {
        return (BTrendDevice) getDevice();
    }

    public BTrendNetwork getTrendNetwork() {
        return (BTrendNetwork) getNetwork();
    }

    // region BProxyExt overrides

    @Override
    public final void readSubscribed(Context cx) throws Exception {
        // Subscribing for reads starts polling through the poll group. The matching unsubscribe
        // below stops it.
        startPolling();
    }

    @Override
    public final void readUnsubscribed(Context cx) throws Exception {
        stopPolling();
    }

    /**
     * Failure to find or join the poll group is swallowed and logged only at FINEST, so a
     * subscription never raises from here.
     */
    private void startPolling() {
        try {
            BTrendPointPollGroup pollGroup = BTrendPointPollGroup.getPollGroup(this);
            pollGroup.readSubscribed(this);
        } catch (Exception e) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Error while registering point with poll group.", e);
            }
        }
    }

    /**
     * Mirrors startPolling. An exception while leaving the group is logged only at FINEST and
     * never rethrown.
     */
    private void stopPolling() {
        try {
            BTrendPointPollGroup pollGroup = BTrendPointPollGroup.getPollGroup(this);
            pollGroup.readUnSubscribed(this);
        } catch (Exception e) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Error while un registering point from poll group.", e);
            }
        }
    }
    // endregion BProxyExt overrides

    public void updateNumericPoint(Object value, BStatus status) {
        // Double and Long pass straight through, and Boolean becomes 1 or 0. A String is parsed as
        // a double, so "21.5" gives 21.5, while "abc" fails with the localized conversion message
        // followed by the raw text. Any other type fails with the invalid-data text plus its
        // string form.
        if (value instanceof Double) {
            readOk(new BStatusNumeric((Double) value, status));
        } else if (value instanceof Long) {
            readOk(new BStatusNumeric((Long) value, status));
        } else if (value instanceof Boolean) {
            Boolean newVal = (Boolean) value;
            readOk(new BStatusNumeric(newVal ? 1 : 0, status));
        } else if (value instanceof String) {
            try {
                readOk(new BStatusNumeric(Double.parseDouble(value.toString()), status));
            } catch (NumberFormatException ignore) {
                readFail(lexicon.getText("point.read.cannot.convert.StringToNumeric").concat(value.toString()));
            }
        } else {
            readFail(lexicon.getText(INVALID_DATA).concat(value.toString()));
        }
    }

    /**
     * A Double is true only when strictly above 0.0, so 0.0 and -1.0 are false. A String is true
     * only when it equals "I" exactly, so "i" or "1" read as false. Other types, Long included,
     * fail with the invalid-data text.
     */
    public void updateBooleanPoint(Object value, BStatus status) {
        if (value instanceof Boolean) {
            readOk(new BStatusBoolean((Boolean) value, status));
        } else if (value instanceof Double) {
            readOk(new BStatusBoolean(((Double) value)>0.0,
                                      status));
        } else if (value instanceof String) {
            readOk(new BStatusBoolean("I".equals(value.toString()), status));
        } else {
            readFail(lexicon.getText(INVALID_DATA).concat(value.toString()));
        }
    }

    /**
     * Double and Long are truncated to an int ordinal, so 2.7 gives ordinal 2. Boolean gives 1 or
     * 0. A String must parse as an integer, so "2.0" fails with the conversion message.
     */
    public void updateEnumPoint(Object value, BStatus status) {
        if (value instanceof Double) {
            readOk(new BStatusEnum(BDynamicEnum.make(((Double) value).intValue()), status));
        } else if (value instanceof Long) {
            readOk(new BStatusEnum(BDynamicEnum.make(((Long) value).intValue()), status));
        } else if (value instanceof Boolean) {
            readOk(new BStatusEnum(BDynamicEnum.make(((Boolean) value) ? 1 : 0), status));
        } else if (value instanceof String) {
            try {
                readOk(new BStatusEnum(BDynamicEnum.make(Integer.parseInt(value.toString())), status));
            } catch (NumberFormatException ignore) {
                readFail(lexicon.getText("point.read.cannot.convert.EnumToString").concat(value.toString()));
            }
        } else {
            readFail(lexicon.getText(INVALID_DATA).concat(value.toString()));
        }
    }

    /**
     * Never fails. Double and Boolean go through String.valueOf, so 3.0 becomes "3.0", and any
     * other object uses its toString.
     */
    public void updateStringPoint(Object value, BStatus status) {
        if (value instanceof Double) {
            readOk(new BStatusString(String.valueOf((Double) value), status));
        } else if (value instanceof Boolean) {
            readOk(new BStatusString(String.valueOf((Boolean) value), status));
        } else {
            readOk(new BStatusString(value.toString(), status));
        }
    }

    /**
     * Scans from the second character, passing over the item-type letter that getItemType returns,
     * and skips non-digits until a digit run starts. It then collects that run and stops at the
     * next non-digit. For example, "S12(V)" gives 12 and "A1" gives 1. An empty reference, one
     * with no digits after the first character, or a run too long for an int returns -1; in the
     * last case parseInt throws and the exception is only logged.
     */
    public int getItemNumber() {
        int output = -1;
        boolean sawDigit = false;
        try {
            String sourceStr = getTrendItemReference();
            StringBuilder builder = new StringBuilder(4);

            for (int i = 1; i < sourceStr.length(); i++) {
                if (Character.isDigit(sourceStr.charAt(i))) {
                    sawDigit = true;
                    builder.append(sourceStr.charAt(i));
                } else {
                    //
                    // Stop at the first non-digit that follows a run of digits.
                    //
                    if (sawDigit) {
                        break;
                    }
                }
            }
            if (builder.length() > 0) {
                output = Integer.parseInt(builder.toString());
            }
        } catch (Exception ex) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Failed to get the module instance number from \""
                                + getTrendItemReference()
                                + "\". Please check configuration of Trend proxy etxn.",
                        ex);
            }
        }
        return output;
    }

    /**
     * Every successful read, including those from the update*Point methods, is passed to
     * TrendPointUtil.adjustOverride after the inherited handling.
     */
    @Override
    public final void readOk(BStatusValue newValue) {
        super.readOk(newValue);
        TrendPointUtil.adjustOverride(this, newValue);
    }

    /**
     * Returns the first character of the reference, or '?' when the reference is empty so callers
     * never index an empty string.
     */
    public char getItemType() {
        String itemRef = getTrendItemReference();
        if (itemRef.isEmpty()) {
            return '?';
        } else {
            return itemRef.charAt(0);
        }
    }

    /**
     * A point counts as user defined when its parent slot name starts with "USR_" or its reference
     * contains a parenthesis, the form updateItemReferenced turns into a "USR_" key.
     */
    public boolean isUserDefinedPoint() {
        String slotName = getParentPoint().getName();
        return slotName.startsWith("USR_") || getTrendItemReference().contains("(");
    }

    //region BITrendPollable

    @Override
    public void poll() {
        // Polls the whole poll group this point belongs to, not just this point.
        BTrendPointPollGroup pollGroup = BTrendPointPollGroup.getPollGroup(this);
        pollGroup.poll();
    }

    @Override
    public Type getPollGroupType() {
        return BTrendPointPollGroup.TYPE;
    }

    /**
     * Builds the key that groups proxies: system, LAN and device names plus the poll frequency's
     * string form, joined by underscores. For example, system Sys, LAN L1 and device D5 give
     * "Sys_L1_D5_" followed by the frequency text. Points on one device with one frequency
     * therefore share a group.
     */
    @Override
    public Object getPollGroupCode() {
        BTrendSystem trendSystem = TrendUtil.getTrendSystem(this);
        BTrendLan trendLan = TrendUtil.getTrendLan(this);
        BTrendDevice trendDevice = getTrendDevice();
        StringBuilder builder = new StringBuilder();
        builder.append(trendSystem.getName())
                .append("_")
                .append(trendLan.getName())
                .append("_")
                .append(trendDevice.getName())
                .append("_")
                .append(getPollFrequency().toString());
        return builder.toString();
    }

    // endregion BITrendPollable

    //region Alarm
    public BBoolean ackAlarm(BAlarmRecord ackRequest) {
        // Delegates to the alarm support and answers FALSE if it throws, so a failing
        // acknowledgement never propagates to the caller.
        BBoolean result = BBoolean.FALSE;
        try {
            result = BBoolean.make(getAs().ackAlarm(ackRequest));
        } catch (Exception ignore) {
        }
        return result;
    }
    //endregion Alarm

    public void pointFacetsChanged() {

    }

    @Override
    public final BReadWriteMode getMode() {
        // Always read-write, whatever the parent point's type.
        return BReadWriteMode.readWrite;
    }

    @Override
    public final void readReset() {
        super.readReset();
    }

    /**
     * Reached from the update*Point conversion failures, with a localized message followed by the
     * raw value.
     */
    @Override
    public final void readFail(String cause) {
        super.readFail(cause);
    }

    /**
     * Returns false in every case; the result of the write arrives later. After the guards, the
     * work runs on the shared background pool. A stage monitor is created whose completion
     * runnable calls writeOk when no error code is set, or only logs the code otherwise. The
     * factory-chosen writer then submits its transactions at HIGH priority. If setup throws,
     * writeFail is reported, and the monitor is told that all tasks are submitted and one has
     * finished, so it can complete.
     */
    @Override
    public final boolean write(Context cx) throws Exception {
        if (isUnoperational()) {
            return false;
        }

        BTrendDevice device = getTrendDevice();
        if (device == null) {
            return false;
        }

        // Skips the write when the device already reports this value and override state, avoiding
        // a redundant transaction.
        if(isLastReadValueIsSame()) {
            return false;
        }

        BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
            TransactionDispatcher.StageMonitor mainWriteMonitor =
                    new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(device,
                                                                                    "Trend.PointReadWrite"));

            try {
                // getWriteValue is read when the runnable fires, so writeOk reports the value
                // current at completion, not at submission.
                mainWriteMonitor.setCompletionRunnable(() -> {
                    if (mainWriteMonitor.hasErrorCode()) {
                        log.log(Level.FINEST, "Error while writing point data: "+mainWriteMonitor.getErrorCode());
                    } else {
                        //
                        // Write completed successfully.
                        //
                        writeOk(getWriteValue());
                    }
                });

                ITrendPointWrite objPointWrite = TrendPointWriteFactory.getTrendPointWrite(device, this);
                objPointWrite.writeValue(mainWriteMonitor, TransactionPriority.HIGH);
                mainWriteMonitor.notifyAllTasksSubmitted();
            } catch (Exception e) {
                writeFail(lexicon.getText("point.write.system.failed"));
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "Unexpected error while writing point data.", e);
                }
                mainWriteMonitor.notifyAllTasksSubmitted();
                mainWriteMonitor.notifyTaskFinished(
                        Thread.currentThread(),
                        null,
                        141);
            }

        });
        return false;
    }

    /**
     * Returns true only when a write can be skipped: the status is not stale, the read and write
     * values have the same string form, and they agree on being overridden. For example, a read of
     * 21.0 and a write of 21.0, both overridden, returns true. A write of 22.0, or the same 21.0
     * with only the write overridden, returns false and the write proceeds.
     */
    private boolean isLastReadValueIsSame() {
        BStatusValue lastReadValue = getReadValue();

        if(getStatus().equals(BStatus.stale)) {
            //
            // Don't trust the last read value as read has failed!
            //
            if(log.isLoggable(Level.INFO)) {
                log.log(Level.INFO,
                        String.format("Write new value to point triggered as current value is stale %s.",
                                      getTrendItemReference()));
            }
            return false;
        }

        BStatusValue writeValue = getWriteValue();

        // Values are compared by their string form, which lets one check serve numeric, boolean,
        // enum and string points alike.
        if (!lastReadValue.getValueValue().toString().equals(writeValue.getValueValue().toString())) {
            //
            // Triggered a write as write value is different to last read.
            //
            if(log.isLoggable(Level.INFO)) {
                log.log(Level.INFO,
                        String.format("Write new value to point triggered as current read value differs %s.",
                                      getTrendItemReference()));
            }
            return false;
        }

        //
        // Triggered a write as override state is not same.
        //
        if ((lastReadValue.getStatus().isOverridden() && !writeValue.getStatus().isOverridden()) ||
            (!lastReadValue.getStatus().isOverridden() && writeValue.getStatus().isOverridden())) {
            if(log.isLoggable(Level.INFO)) {
                log.log(Level.INFO,
                        String.format("Write new value to point triggered as override states differ %s.",
                                      getTrendItemReference()));
            }
            return false;
        }

        if(log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST,
                    String.format("Write new value to point NOT triggered as there is no change to make.",
                                  getTrendItemReference()));
        }

        return true;
    }

    /**
     * Besides the inherited handling, calls deferPingAfterDeviceResponse on the device after each
     * successful write, including the one from write's completion runnable.
     */
    @Override
    public final void writeOk(BStatusValue writeValue) {
        super.writeOk(writeValue);
        getTrendDevice().deferPingAfterDeviceResponse();
    }

    @Override
    public final void writeReset() {
        super.writeReset();
    }

    @Override
    public final void writeFail(String cause) {
        super.writeFail(cause);
    }

    /**
     * Skipped for "USR_" points. Otherwise it acts only when the linked plot string is blank or
     * the parent point lacks the analytics history slot. It looks up the history import whose plot
     * source equals this reference and fills whichever item is missing: linkedTrendPlots becomes
     * "history:" plus the encoded id, and the slot gets the bare id. Existing values are never
     * overwritten.
     */
    protected void updateLinkedTrendPlots() {
        final BControlPoint point = getParentPoint();
        final String slotName = point.getName();
        if ((!slotName.startsWith("USR_")) &&
            ((getLinkedTrendPlots().trim().isEmpty()) ||
             (point.get(ANALYTICS_HISTORY_SLOT_NAME))==null)) {

           BTrendHistoryImport historyImport = findHistoryImportForProxy();
           if(historyImport!=null) {
               // An import without an encodable id leaves both the plot link and the slot
               // untouched.
               String historyId = historyImport.getHistoryId().encodeToString();
                if (historyId != null && (!historyId.isEmpty())) {

                    //
                    // update linkedTrendPlots
                    //
                    if (getLinkedTrendPlots().trim().isEmpty()) {
                        String historyOrd = HISTORY_ORD_SCHEME + historyId;
                        setLinkedTrendPlots(historyOrd);
                    }

                    if ((point.get(ANALYTICS_HISTORY_SLOT_NAME)) == null) {
                        updateAnalyticHistorySlot(historyId);
                    }
                }
            }
        }
    }

    public BTrendHistoryImport findHistoryImportForProxy() {
        // Searches the device's histories folder, using the current reference as the plot source
        // to match.
        return findHistoryImportForProxy(getTrendDevice().getHistories(), getTrendItemReference());
    }

    /**
     * Depth-first search that tests each child as an import and descends into archive folders. The
     * first import whose plot source equals the given string wins. Any exception during the walk
     * is logged at FINEST and yields null, the same as no match.
     */
    private BTrendHistoryImport findHistoryImportForProxy(BComponent parent, String source) {
        try {
            for (BComponent comp : parent.getChildComponents()) {
                if (comp instanceof BTrendHistoryImport) {
                    if (((BTrendHistoryImport) comp).getPlotSource().equals(source)) {
                        return (BTrendHistoryImport) comp;
                    }
                }
                if (comp instanceof BArchiveFolder) {
                    BTrendHistoryImport historyImport = findHistoryImportForProxy(comp, source);
                    if (historyImport != null) {
                        return historyImport;
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Unexpected exception when searching for history import for proxy ext.", ex);
            }
            return null;
        }
    }

    /**
     * Adds the string slot with the given flags only when absent, so repeated calls keep the first
     * value. updateLinkedTrendPlots passes the bare history id here, not the "history:" form.
     */
    public void updateAnalyticHistorySlot(final String historyOrd) {
        BControlPoint point = getParentPoint();

        if ((point.get(ANALYTICS_HISTORY_SLOT_NAME)) == null) {
            point.add(ANALYTICS_HISTORY_SLOT_NAME,
                      BString.make(historyOrd),
                      16640);
        }
    }

    //region overrides
    public BIDataValue toDataValue() {
        // Not Required
        return null;
    }

    @Override
    public String toString(Context cx) {
        // Not Required
        return null;
    }

    @Override
    public boolean equivalent(Object obj) {
        // Not Required
        return false;
    }

    // region IOperatingTimezone implementation
    @Override
    public BTimeZone getActiveTimezone() {
        // The timezone comes from the owning device; this extension keeps none of its own.
        return getTrendDevice().getActiveTimezone();
    }
    //endregion

    public void setLastReadData(String lastReadData) {
        // Held in a plain field rather than a slot, so it is neither persisted with the component
        // nor shown as a property.
        this.lastReadData = lastReadData;
    }

    public String getLastReadData() {
        return lastReadData;
    }

    @Override
    public TrendContextualisedLogger getContextLogger() {
        // Returns the logger whose prefix updateContextLogger maintains, so callers' messages
        // carry this point's device and reference.
        return log;
    }

    //endregion overrides
    /**
     * Field lexicon
     */
    private static final Lexicon lexicon = Lexicon.make(BTrendProxyExt.class);

    /**
     * Field UNQUOTED_STRING_FACET
     */
    public static final String UNQUOTED_STRING_FACET = "unquoted";
}
