/*
 * Exposes one controller parameter as a virtual point whose dynamic "value" slot mirrors the value
 * held in the controller. Polled values enter through updateFromPollResponse, which merges a
 * response tree into this parameter's element tree. The merge visitor then calls readUpdatedValue
 * or readUnchangedValue on every tagged parameter, and those calls convert the value with
 * getSlotPropertyValue and store it with addOrUpdateValueSlot. A user edit of the value slot
 * travels the other way: changed, then writeValueSlotToController, then
 * getWriteValueFromValueSlot, then writeParameterValueToDevice. The last step sends a text comms
 * request asynchronously and sets status through ok or writeFault when the reply arrives. Reads
 * and writes share writeInProgress, lastWriteFaultMillis and lastValue under writeLock, and
 * setParamSpec must be called before the component starts or writes, because most methods
 * dereference paramSpec.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeMergeVisitor;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.BTrendBitString;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.ParameterArraySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;
import com.honeywell.trend.driver.specs.tsom.TsomTimedRefreshType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;

/**
 * Represents a controller parameter mapped to make a virtual point.
 */
@NiagaraType
@NiagaraProperties({
        // status is driven entirely by this class: ok() sets it to ok, fault() and writeFault()
        // set it to fault, readFailed sets a made status, and unsubscribed() returns it to stale.
        @NiagaraProperty(name = "status", type = "BStatus", defaultValue = "BStatus.stale", flags = 3),
        @NiagaraProperty(name = "description", type = "String", defaultValue = "BString.DEFAULT", flags = 3),
        @NiagaraProperty(name = "faultCause", type = "String", defaultValue = "BString.DEFAULT", flags = 3),
        @NiagaraProperty(name = "specId", type = "int", defaultValue = "-1", flags = 7)
})
@NiagaraActions({
        // forceValueWrite is intercepted in post() and run on the background thread pool instead
        // of going through the normal action dispatch.
        @NiagaraAction(name = "forceValueWrite", flags = 284),
        @NiagaraAction(name = "clearFault", flags = 268)
})
public class BTrendVirtualParameter extends BVirtualComponent implements BIStatus, SpecParameterResolver.ResolvedLeafParameter {

    // Stays null until setParamSpec is called; started, writes, toDebugString and spy all read it.
    private ParameterSpecification paramSpec;
    // Derived from the spec's data type ordinal in setParamSpec; it stays UNKNOWN until then and
    // is only reported through the getter and spy.
    private TsomDataType dataType = TsomDataType.UNKNOWN;
    // Copied from the spec in setParamSpec; this class does nothing with it beyond the getter.
    private TsomTimedRefreshType refreshType = TsomTimedRefreshType.TS_TIMED_NORMAL;
    // This parameter's node in the text comms tree. Its tree root is the destination of poll
    // merges, and a clone of it, with its ancestors, forms each write request.
    private ParameterElement parameterElement;
    // A non-null value marks the parameter as an array; it enables ARRAY conversion, and it
    // supplies the element type for string writes and the lower bound for element slot names.
    private ParameterArraySpecification arraySpec;
    // The last value that was read or successfully written. doClearFault restores it, and
    // writeChangeToAuditLog records it as the previous value.
    private BValue lastValue;
    // Wall-clock millis of the last read callback; 0 means no read has happened yet, and
    // toDebugString and spy show it in that sense.
    private long lastRefresh;
    // set while a write to the controller is outstanding, so that overlapping writes are skipped.
    private boolean writeInProgress;
    // Set by writeFault and reset to 0 by ok(); hasWriteFault checks it to hold back polled values
    // for a while after a failed write.
    private long lastWriteFaultMillis;
    // Guards writeInProgress, and makes each read callback's check and slot update atomic with
    // respect to writes and doClearFault.
    private final Object writeLock = new Object();

    // Compared by identity in changed(). Any slot set that uses this context is treated as coming
    // from a read and never triggers a controller write.
    public static final Context READ_UPDATED_VALUE_CX = new BasicContext();

    // The value slot is dynamic: addOrUpdateValueSlot adds it on the first successful read, so
    // get(VALUE_SLOT_NAME) can return null before that.
    public static final String VALUE_SLOT_NAME = "value";

    private static final Lexicon lexicon = Lexicon.make(BTrendVirtualParameter.class);

    public BTrendVirtualParameter() {
    }
    
    //region Property "status"
    
    public static final Property status = newProperty(3, BStatus.stale, null);
    
    /**
     * Get the {@code status} property.
     * Status of the parameter.
     * @see #status
     */
    public BStatus getStatus() { return (BStatus)get(status); }
    
    /**
     * Set the {@code status} property.
     * Status of the parameter.
     * @see #status
     */
    public void setStatus(BStatus v) { set(status, v, null); }
    
    //endregion Property "status"
    
    //region Property "description"
    
    public static final Property description = newProperty(3, BString.DEFAULT, null);
    
    /**
     * Get the {@code description} property.
     * A user-friendly description of the parameter.
     * @see #description
     */
    public String getDescription() { return getString(description); }
    
    /**
     * Set the {@code description} property.
     * A user-friendly description of the parameter.
     * @see #description
     */
    public void setDescription(String v) { setString(description, v, null); }
    
    //endregion Property "description"
    
    //region Property "faultCause"
    
    public static final Property faultCause = newProperty(3, BString.DEFAULT, null);
    
    /**
     * Get the {@code faultCause} property.
     * Cause of the current fault, if any.
     * @see #faultCause
     */
    public String getFaultCause() { return getString(faultCause); }
    
    /**
     * Set the {@code faultCause} property.
     * Cause of the current fault, if any.
     * @see #faultCause
     */
    public void setFaultCause(String v) { setString(faultCause, v, null); }
    
    //endregion Property "faultCause"
    
    //region Property "specId"
    
    public static final Property specId = newProperty(7, -1, null);
    
    /**
     * Get the {@code specId} property.
     * Index of the parameter specification.
     * @see #specId
     */
    public int getSpecId() { return getInt(specId); }
    
    /**
     * Set the {@code specId} property.
     * Index of the parameter specification.
     * @see #specId
     */
    public void setSpecId(int v) { setInt(specId, v, null); }
    
    //endregion Property "specId"
    
    //region Action "forceValueWrite"
    
    public static final Action forceValueWrite = newAction(284, null);
    
    /**
     * Invoke the {@code forceValueWrite} action.
     * Force the current value to be written to the controller.
     * @see #forceValueWrite
     */
    public void forceValueWrite() { invoke(forceValueWrite, null, null); }
    
    //endregion Action "forceValueWrite"
    
    //region Action "clearFault"
    
    public static final Action clearFault = newAction(268, null);
    
    /**
     * Invoke the {@code clearFault} action.
     * Clear the current fault and restore the last known value.
     * @see #clearFault
     */
    public void clearFault() { invoke(clearFault, null, null); }
    //endregion Action "clearFault"
    
    //region Type
    
    @Override
    public Type getType() { return TYPE; }
    
    public static final Type TYPE = Sys.loadType(BTrendVirtualParameter.class);
    
    //endregion Type

    @Override
    public BComponent getComponent() {
        // The resolver works with the component, and here the component is this parameter itself.
        return this;
    }

    @Override
    public boolean isArray() {
        // Array status comes only from whether an array spec has been set, not from the data type.
        return arraySpec != null;
    }

    @Override
    public IFuture post(Action action, BValue argument, Context cx) {
        // The action's own handler is bypassed. The write runs on a background pool thread and
        // null is returned, so the caller gets no future to wait on.
        if (action.equals(forceValueWrite)) {
            BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
                doForceValueWrite(cx);
            });
            return null;
        }
        // Every other action, clearFault included, takes the normal dispatch path.
        return super.post(action, argument, cx);
    }

    @Override
    public ParameterSpecification getParamSpec() {
        return paramSpec;
    }

    @Override
    public void setParamSpec(ParameterSpecification paramSpec) {
        this.paramSpec = paramSpec;
        // Converts the spec's numeric data type into the enum that spy reports.
        this.dataType = TsomDataType.fromOrdinalValue(paramSpec.getDataType());
        this.refreshType = paramSpec.getRefreshType();
        // Storing the index in specId lets isValueParameter compare it with the parent module's
        // value spec id.
        this.setSpecId(paramSpec.getParamIndex());
    }

    @Override
    public ParameterArraySpecification getArraySpec() {
        return arraySpec;
    }

    @Override
    public void setArraySpec(ParameterArraySpecification arraySpec) {
        this.arraySpec = arraySpec;
    }

    public TsomDataType getDataType() {
        return dataType;
    }

    public TsomTimedRefreshType getRefreshType() {
        return refreshType;
    }

    @Override
    public AbstractStrategyElement getTextCommsTreeElement() {
        return parameterElement;
    }

    @Override
    public void setTextCommsTreeElement(AbstractStrategyElement strategyElement) {
        // Only a ParameterElement is accepted. Anything else, null included, fails the instanceof
        // test and throws.
        if (!(strategyElement instanceof ParameterElement)) {
            throw new IllegalArgumentException();
        }
        this.parameterElement = (ParameterElement) strategyElement;
    }

    @Override
    public void started() throws Exception {
        super.started();

        if (paramSpec != null) {
            // A read-only parameter gets no setValue action, and its fault cause is hidden.
            if (paramSpec.isReadOnly()) {
                // if read only then hide the fault cause as there will be no write error.
                int flags = getFlags(faultCause);
                // This is the same flag bit that hide() sets and unhide() clears.
                flags |= 4;
                setFlags(faultCause, flags);
            }
            else {
                // Writable parameters get a setValue action slot whose display name comes from the
                // lexicon.
                Property prop = add("setValue", new BSetParameterValueAction());
                setDisplayName(prop, BFormat.make(lexicon.get("VirtualParameter.setValue")), null);
            }
            
            // The description is looked up under a key built from the parameter index, with the
            // spec's own description as the fallback; for index 12 the key is
            // "VirtualParameter.desc.12".
            String desc = lexicon.get(String.format("VirtualParameter.desc.%d", paramSpec.getParamIndex()), paramSpec.getDescription());
            setDescription(desc);
        }
    }

    @Override
    public void subscribed() {
        // The virtual gateway must be a BBaseTrendVirtualGateway, or this cast throws.
        BBaseTrendVirtualGateway gateway = (BBaseTrendVirtualGateway) getVirtualGateway();
        // don't register parameter for poll until we have fully resolved the model
        if (!gateway.hasUnresolvedVirtualHandler()) {
            // Once registered, the gateway polls this parameter; the responses come back through
            // updateFromPollResponse.
            gateway.registerParameterForPoll(this);
        }
    }

    @Override
    public void unsubscribed() {
        BBaseTrendVirtualGateway gateway = (BBaseTrendVirtualGateway) getVirtualGateway();
        // don't unregister parameter from poll until we have fully resolved the model
        if (!gateway.hasUnresolvedVirtualHandler()) {
            // Once the parameter is out of the poll, its value is no longer refreshed, so the
            // status returns to stale.
            setStatus(BStatus.stale);
            gateway.unregisterParameterForPoll(this);
        }
    }

    @Override
    public void changed(Property property, Context context) {
        super.changed(property, context);
        // don't do anything if the property change is from the read or polling operations.
        // only writes will come from the user and be accompanied with a change command.
        if (isRunning() && context != READ_UPDATED_VALUE_CX) {
            // Only changes to the value slot are written to the controller; changes to status,
            // faultCause and the other properties are ignored here.
            if (property.getName().equals("value")) {
                writeValueSlotToController(context);
            }
        }
    }

    // Sends the current slot value again even when it has not changed. Errors are only logged,
    // because this runs on a pool thread with no caller waiting.
    public void doForceValueWrite(Context cx) {
        TrendContextualisedLogger logger = getLogger();
        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("Forcing parameter value write to %s.", getSlotPath()));
        }
        try {
            // With no value slot, no value has been read yet, so there is nothing to send.
            if (get(VALUE_SLOT_NAME) != null) {
                writeValueSlotToController(cx);
            }
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, String.format("Unexpected error forcing a value write to %s.", getSlotPath()), e);
            }
        }
    }

    // ok() clears the fault, hides both fault actions and resets lastWriteFaultMillis, so polled
    // values are accepted again at once. The restore uses READ_UPDATED_VALUE_CX so that it is not
    // written back to the controller.
    public void doClearFault() {
        synchronized (writeLock) {
            ok();
            // The restore is skipped when no value has been recorded yet, or when the slot already
            // holds that value.
            if (lastValue != null && !lastValue.equals(get(VALUE_SLOT_NAME))) {
                set(VALUE_SLOT_NAME, lastValue, READ_UPDATED_VALUE_CX);
            }
        }
    }

    private void writeValueSlotToController(Context cx) {
        // don't run write until we have fully resolved the model
        BBaseTrendVirtualGateway gateway = (BBaseTrendVirtualGateway) getVirtualGateway();
        // Writes are dropped while the gateway is still resolving the model; with no gateway at
        // all, the write goes ahead.
        if (gateway != null && gateway.hasUnresolvedVirtualHandler()) {
            return;
        }

        // A read-only parameter never sends anything. writeFault below also holds back polled
        // values for the fault window.
        if (!paramSpec.isReadOnly()) {
            try {
                BValue slotValue = get(VALUE_SLOT_NAME);
                ParameterValue toWrite = getWriteValueFromValueSlot(slotValue);
                // A null result means the slot type has no write mapping, for example a string
                // slot on a parameter whose spec type is not a string type; in that case nothing
                // is sent and no fault is set.
                if (toWrite != null) {
                    // An element index of -1 means the whole parameter is written rather than one
                    // array element.
                    writeParameterValueToDevice(toWrite, slotValue, -1, cx);
                }
            }
            catch (Exception e) {
                TrendContextualisedLogger logger = getLogger();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Unexpected error writing virtual parameter value to controller.", e);
                }
            }
        }
        else {
            TrendContextualisedLogger logger = getLogger();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, String.format("Can't write to read only virtual parameter %s.", getSlotPath()));
            }
            writeFault(lexicon.get("VirtualParameter.readOnly"));
        }
    }

    // Writes one array element, using the element's own value and its index, through the same
    // write path. Unlike writeValueSlotToController, it does not check whether the gateway has
    // unresolved handlers.
    public void writeArrayElement(int elementIndex, BValue value, Context cx) {
        if (!paramSpec.isReadOnly()) {
            try {
                ParameterValue toWrite = getWriteValueFromValueSlot(value);
                if (toWrite != null) {
                    // elementIndex is set on the cloned request element in
                    // makeTextCommsWriteRequest.
                    writeParameterValueToDevice(toWrite, value, elementIndex, cx);
                }
            }
            catch (Exception e) {
                TrendContextualisedLogger logger = getLogger();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Unexpected error writing virtual parameter array element value to controller.", e);
                }
            }
        }
        else {
            writeFault(lexicon.get("VirtualParameter.readOnly"));
        }
    }

    @Override
    public BFacets getSlotFacets(Slot slot) {
        BComplex parent = this.getParent();

        // The value slot of the module's designated value parameter takes the module's facets;
        // every other slot keeps its own.
        if (slot.getName().equals(VALUE_SLOT_NAME) && parent instanceof BTrendVirtualModule && isValueParameter()) {
            return ((BTrendVirtualModule) parent).getFacets();
        }

        return slot.getFacets();
    }

    // True only when this parameter sits directly under a module and its specId equals that
    // module's value spec id.
    private boolean isValueParameter() {
        BComplex parent = this.getParent();
        if (parent instanceof BTrendVirtualModule) {
            BTrendVirtualModule moduleComponent = (BTrendVirtualModule) parent;
            return this.getSpecId() == moduleComponent.getValueSpecId();
        }
        return false;
    }

    // The merge destination is the whole tree that this parameter's element belongs to. The
    // visitor therefore updates every virtual parameter tagged on a merged element, not just this
    // one.
    void updateFromPollResponse(StrategyElementTreeRoot responseRoot) {
        // merge the response into this parameter's element tree.
        // any subscribers will be notified as a result of onParametersMerged so nothing more to do on the common thread.
        ParameterUpdatingMergeVisitor merger = new ParameterUpdatingMergeVisitor(parameterElement.getElementTreeRoot());
        responseRoot.accept(merger);
    }

    void readUpdatedValue(ParameterValue value) {
        synchronized (writeLock) {
            // skip read values while a write is in progress or after a recent write fault, as the controller
            // value may lag behind the slot value.
            if (!writeInProgress && !hasWriteFault()) {
                // A missing or invalid value gives a plain fault. That does not set
                // lastWriteFaultMillis, so the next valid read clears it.
                if (value != null && !value.isInvalid()) {
                    updateSlotsFromParameterValue(value, READ_UPDATED_VALUE_CX);
                    ok();
                }
                else {
                    fault(lexicon.get("VirtualParameter.invalid"));
                }
            }
        }

        // The refresh time is updated even when the value was held back because of a write.
        lastRefresh = System.currentTimeMillis();
    }

    // Called when the merged value equals what is already in the destination tree. It re-reads
    // this parameter's own element and rewrites the slot only when the converted value differs, so
    // the slot can fall back in line with the controller.
    void readUnchangedValue() {
        ParameterValue val = parameterElement.getParameterValue();
        synchronized (writeLock) {
            // see comments in readUpdatedValue()
            if (!writeInProgress && !hasWriteFault()) {
                if (val != null && !val.isInvalid()) {
                    BValue currentValue = getSlotPropertyValue(val);
                    BValue slotValue = get(VALUE_SLOT_NAME);
                    // equivalent compares by value, so an unchanged read does not fire a slot
                    // change.
                    if (currentValue == null || !currentValue.equivalent(slotValue)) {
                        updateSlotsFromParameterValue(val, READ_UPDATED_VALUE_CX);
                    }
                    else {
                        ok();
                    }
                }
                else {
                    fault(lexicon.get("VirtualParameter.invalid"));
                }
            }
        }

        lastRefresh = System.currentTimeMillis();
    }

    // Write faults suppress reads for 15 minutes (900000 ms). A fault recorded at t holds back
    // polled values until t + 900000 ms. A value of 0 never counts, because 0 + 900000 is always
    // in the past.
    private boolean hasWriteFault() {
        final long WRITE_FAULT_THRESHOLD_MS = 1000L * 60L * 15L;
        return lastWriteFaultMillis + WRITE_FAULT_THRESHOLD_MS > System.currentTimeMillis();
    }

    void readFailed(Throwable err) {
        // The error message may be null, which leaves the fault cause empty.
        setStatus(BStatus.make(18));
        setFaultCause(err.getMessage());
    }

    @Override
    public String toString(Context context) {
        BComplex parent = this.getParent();
        // Makes sure the dynamic value slot is loaded before it is read.
        loadSlots();
        StringBuilder sb = new StringBuilder();
        // The output is the value, a space, then the status; with no value slot it is " - "
        // followed by the status.
        if (get(VALUE_SLOT_NAME) != null) {
            if (parent instanceof BTrendVirtualModule && isValueParameter()) {
                // format the value with the module's facets.
                sb.append(get(VALUE_SLOT_NAME).toString(((BTrendVirtualModule) parent).getFacets()));
            }
            else {
                sb.append(get(VALUE_SLOT_NAME).toString(context));
            }
            sb.append(' ');
        }
        else {
            sb.append(" - ");
        }
        sb.append(((BStatus) get(status)).toString(null));
        return sb.toString();
    }

    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        // Assumes the tree element and the spec have both been set.
        sb.append("Virtual Parameter ").append(parameterElement.getFullNameAndItemIndex());
        sb.append(", param spec = ").append(paramSpec.getParamIndex());
        ParameterValue value = parameterElement.getParameterValue();
        if (value != null) {
            sb.append(", value = ").append(value.toTextCommsString(2));
        }
        // The refresh time is shown only once a read has happened.
        if (lastRefresh > 0) {
            sb.append(", last refreshed at " + BAbsTime.make(lastRefresh).toString(null));
        }
        return sb.toString();
    }

    // Stores a converted controller value in the value slot and sets the status. Callers pass
    // READ_UPDATED_VALUE_CX so that the stored value is not written back.
    void updateSlotsFromParameterValue(ParameterValue paramValue, Context cx) {
        if (paramValue.isNull()) {
            // a null parameter value means the value is unknown.
            addOrUpdateValueSlot(BString.make("null"), cx);
            ok();
        }
        else {
            BValue propertyValue = getSlotPropertyValue(paramValue);
            // lastValue is replaced before the null check, so an unsupported value also sets
            // lastValue to null.
            lastValue = propertyValue;
            if (propertyValue != null) {
                addOrUpdateValueSlot(propertyValue, cx);
                ok();
            }
            else {
                // This message is fixed text rather than a lexicon entry.
                fault("Unsupported property value.");
            }
        }
    }

    // Maps a controller value type to a slot value; getWriteValueFromValueSlot performs the
    // reverse mapping. It returns null for unmapped types and for arrays that have no array spec.
    private BValue getSlotPropertyValue(ParameterValue value) {
        switch (value.getType()) {
            case DOUBLE:
                return BDouble.make(ParameterValue.toDouble(value));

            case QUOTED_STRING:
            case UNQUOTED_STRING:
            case CONNECTION_STRING:
                return BString.make(ParameterValue.toString(value));

            case LONG_INT:
                return BLong.make(ParameterValue.toLong(value));

            case BIT_STRING_1_BIT:
                return BBoolean.make(ParameterValue.toBoolean(value));

            case BIT_STRING_2_BITS:
            case BIT_STRING_3_BITS:
            case BIT_STRING_4_BITS:
            case BIT_STRING_5_BITS:
            case BIT_STRING_6_BITS:
            case BIT_STRING_7_BITS:
            case BIT_STRING_8_BITS:
                // The bit length is the type ordinal minus 100; an ordinal of 103 would give a
                // length of 3.
                int length = value.getType().getOrdinal() - 100;
                // The parameter index is passed through together with the raw bits and the length.
                return BTrendBitString.make(ParameterValue.toInt(value), length, paramSpec.getParamIndex());

            case TIME_OF_DAY:
                // BRelTime.makeSeconds turns the integer into the offset that BTime.make uses.
                int ssm = ParameterValue.toInt(value);
                if (VirtualPointHelpers.isEndOfDayTwentyFourHundred(ssm)) {
                    // 24:00 is not a valid time of day, so remove 1 sec to put it at 23:59:59
                    ssm--;
                }
                return BTime.make(BRelTime.makeSeconds(ssm));

            case DATE_TIME:
                if (value.getValue() == null) {
                    // A null date/time becomes BAbsTime.NULL. On the write side,
                    // getWriteValueFromValueSlot turns it back into makeDateTime(null).
                    return BAbsTime.NULL;
                }

                // interpret the controller's local date/time in the device's active timezone.
                BTimeZone tz = getDevice().getActiveTimezone();
                // The device's time zone is resolved through its Java ID, so the controller's
                // wall-clock reading becomes an absolute instant; 08:00 read in a zone at UTC+1
                // becomes 07:00 UTC.
                ZoneId zoneId = ZoneId.of(tz.getJavaTimeZone().getID());
                LocalDateTime local = ParameterValue.toLocalDateTime(value);
                ZonedDateTime zoned = local.atZone(zoneId);

                return BAbsTime.make(zoned.toInstant().toEpochMilli(), tz);

            // Each element becomes a child slot named prefix plus (lowerBound + i), escaped. With
            // prefix "S", a lower bound of 1 and three values, the slots are S1, S2 and S3. Null
            // elements get no slot, but they still count towards the length.
            case ARRAY:
                if (arraySpec != null) {
                    String prefix = getParamSpec().getTextName();
                    ParameterValue[] values = (ParameterValue[]) value.getValue();
                    BTrendParameterArray array = new BTrendParameterArray();
                    array.setLength(values.length);
                    array.setLowerBound(arraySpec.getLowerBound());
                    array.setElementPrefix(prefix);
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] != null) {
                            BValue elementValue = getSlotPropertyValue(values[i]);
                            Property p = array.add(SlotPath.escape(String.format("%s%d", prefix, arraySpec.getLowerBound() + i)), elementValue);
                            // Elements of a read-only parameter get the same extra flag bit that
                            // addOrUpdateValueSlot adds to a read-only value slot.
                            if (paramSpec.isReadOnly()) {
                                array.setFlags(p, array.getFlags(p) | 1);
                            }
                        }
                    }
                    return array;
                }
                else {
                    // An ARRAY value without an array spec cannot be named, so the caller's fault
                    // path handles it.
                    return null;
                }

            default:
                return null;
        }
    }

    // Converts a slot value back into a controller value, choosing the form from the slot's
    // runtime type. It returns null for a type it cannot map.
    private ParameterValue getWriteValueFromValueSlot(BValue value) {
        if (value instanceof BTrendParameterArray) {
            BTrendParameterArray array = (BTrendParameterArray) value;
            ParameterValue[] converted = new ParameterValue[array.getLength()];
            String prefix = getParamSpec().getTextName();
            // Element slots are looked up with the same naming used on read. A missing element
            // slot gives null from array.get, which matches no instanceof test here, so that array
            // entry is null.
            for (int i = 0; i < converted.length; i++) {
                converted[i] = getWriteValueFromValueSlot(array.get(SlotPath.escape(String.format("%s%d", prefix, array.getLowerBound() + i))));
            }
            return ParameterValue.makeParameterArray(converted);
        }
        if (value instanceof BBoolean) {
            return ParameterValue.makeBoolean(((BBoolean) value).getBoolean());
        }
        else if (value instanceof BString) {
            // connection strings are written unquoted, the same as unquoted strings.
            TsomDataType type = TsomDataType.fromOrdinalValue(paramSpec.getDataType());
            if (type == TsomDataType.ARRAY && arraySpec != null) {
                type = TsomDataType.fromOrdinalValue(arraySpec.getElementType());
            }
            if (type == TsomDataType.QUOTED_STRING) {
                return ParameterValue.makeQuotedString(((BString) value).getString());
            }
            else if (type == TsomDataType.UNQUOTED_STRING || type == TsomDataType.CONNECTION_STRING) {
                return ParameterValue.makeUnquotedString(((BString) value).getString());
            }
        }
        else if (value instanceof BTrendBitString) {
            // The bit string converts itself back into a parameter value.
            return ((BTrendBitString) value).toParameterValue();
        }
        else if (value instanceof BDouble) {
            return ParameterValue.makeDouble(((BDouble) value).getDouble());
        }
        else if (value instanceof BLong) {
            return ParameterValue.makeLong(((BLong) value).getLong());
        }
        else if (value instanceof BAbsTime) {
            if (BAbsTime.NULL.equals(value)) {
                return ParameterValue.makeDateTime(null);
            }
            
            // write date/time values to the controller as local time in the device's active timezone.
            BAbsTime abs = (BAbsTime) value;
            BTimeZone tz = getDevice().getActiveTimezone();
            ZoneId zoneId = ZoneId.of(tz.getJavaTimeZone().getID());
            // The reverse of the read conversion: the instant is expressed as wall-clock time in
            // the device's active zone, so 07:00 UTC is written as 08:00 in a zone at UTC+1.
            LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(abs.getMillis()), zoneId);

            return ParameterValue.makeDateTime(local);
        }
        else if (value instanceof BTime) {
            BTime time = (BTime) value;
            // The time-of-day conversion is left to the helper.
            return VirtualPointHelpers.convertBTimeToParamValue(time);
        }

        return null;
    }

    // The first call creates the slot. It uses the base flags, plus one extra bit for read-only
    // parameters, then sets a lexicon display name and moves the slot to the top. Later calls only
    // set the value and pass on the caller's context.
    public Property addOrUpdateValueSlot(BValue value, Context cx) {
        Property prop;
        if (get(VALUE_SLOT_NAME) == null) {
            int flags = 2050;
            if (paramSpec.isReadOnly()) {
                flags |= 1;
            }
            prop = add(VALUE_SLOT_NAME, value, flags, cx);
            setDisplayName(prop, BFormat.make(lexicon.get("VirtualParameter.value")), cx);
            reorderToTop(prop, cx);
        }
        else {
            prop = getProperty(VALUE_SLOT_NAME);
            set(VALUE_SLOT_NAME, value, cx);
        }
        return prop;
    }

    // ok() clears the fault and hides the recovery actions. Because it resets
    // lastWriteFaultMillis, hasWriteFault returns false straight away.
    private void ok() {
        setStatus(BStatus.ok);
        setFaultCause("");
        hide(forceValueWrite);
        hide(clearFault);
        lastWriteFaultMillis = 0;
    }

    // The time is recorded first, so reads are held back before the fault shows. The recovery
    // actions are then shown so that a user can retry the write or restore the last value.
    private void writeFault(String message) {
        lastWriteFaultMillis = System.currentTimeMillis();
        fault(message);
        unhide(forceValueWrite);
        unhide(clearFault);
    }

    // Unlike writeFault, fault() leaves the action flags and lastWriteFaultMillis alone, so a read
    // fault does not hold back later reads.
    private void fault(String cause) {
        setStatus(BStatus.fault);
        setFaultCause(cause);
    }

    // Clears the same flag bit that hide() sets.
    private void unhide(Slot slot) {
        int flags = getFlags(slot);
        flags &= ~4;
        setFlags(slot, flags);
    }

    private void hide(Slot slot) {
        int flags = getFlags(slot);
        flags |= 4;
        setFlags(slot, flags);
    }

    // Starts an asynchronous write and returns at once. writeInProgress is set under writeLock
    // before the send and cleared when the reply is handled, and that reply handling updates the
    // status, the audit log and lastValue.
    private void writeParameterValueToDevice(ParameterValue toWrite, BValue slotValue, int elementIndex, Context cx) {
        BTrendDevice device = getDevice();

        TrendContextualisedLogger logger = getLogger();
        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("Starting write of value %s to %s", toWrite.toTextCommsString(), getSlotPath()));
        }

        synchronized (writeLock) {
            // don't write if a write is already in progress.
            if (writeInProgress) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(String.format("Not writing value %s to %s, as a write is already in progress.", slotValue, getSlotPath()));
                }
                return;
            }

            // The element is given the new value before sending, and reads are held back while
            // writeInProgress is true.
            parameterElement.setParameterValue(toWrite);
            writeInProgress = true;
            try {
                AttributeCommsRequest request = makeTextCommsWriteRequest(device, toWrite, elementIndex);
                if (request != null) {
                    MessageCommunicator communicator = TrendUtil.getTrendSystem(device).getCommunicator();
                    // Writes are sent at high priority with the default request timeout.
                    CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.HIGH, request, Timeouts.DEFAULT_REQ);

                    // The handler runs on whatever thread completes the future, after the outer
                    // writeLock block has been left. It takes the lock again only to clear
                    // writeInProgress.
                    future.whenComplete((resp, err) -> {
                        try {
                            if (err == null) {
                                if (!resp.isNAK()) {
                                    if (logger.isLoggable(Level.INFO)) {
                                        logger.info(String.format("Successfully wrote value %s to %s", toWrite.toTextCommsString(), getSlotPath()));
                                    }
                                    ok();
                                    // The audit entry is written before lastValue is replaced, so
                                    // it records the previous value as the old value.
                                    writeChangeToAuditLog(cx, slotValue);
                                    lastValue = slotValue;
                                }
                                else {
                                    // A NAK is treated as a write fault with a lexicon message,
                                    // which holds back polled values for the fault window.
                                    writeFault(lexicon.get("CommsError.NotAcknowledged"));
                                    if (logger.isLoggable(Level.INFO)) {
                                        logger.info(String.format("Failed to write value %s to %s - NAK. Check controller PIN.", toWrite.toTextCommsString(), getSlotPath()));
                                    }
                                }
                            }
                            else {
                                // A failed or timed-out request takes its fault cause from the
                                // error message.
                                writeFault(err.getMessage());
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.info(String.format("Failed to write value %s to %s, error = %s.", toWrite.toTextCommsString(), getSlotPath(), err.getMessage()));
                                }
                            }
                        }
                        catch (Exception ex) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Unexpected error handling virtual parameter write response from controller.", ex);
                            }
                        }
                        finally {
                            // The flag is cleared in every outcome, including exceptions thrown by
                            // the handling above, so later writes are not blocked.
                            synchronized (writeLock) {
                                writeInProgress = false;
                            }
                        }

                    });
                }
                else {
                    writeInProgress = false;
                }
            }
            catch (Exception e) {
                // If the request fails before the future is set up, no handler will ever clear the
                // flag, so it is cleared here.
                synchronized (writeLock) {
                    writeInProgress = false;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, String.format("Unexpected error starting virtual parameter write to %s", getSlotPath()), e);
                }
            }
        }
    }

    // Builds the write request by cloning this parameter's element, with the new value and its
    // ancestors, and running the clone through a text comms generator. Only the first datafield
    // the generator produces is used.
    private AttributeCommsRequest makeTextCommsWriteRequest(BTrendDevice device, ParameterValue toWrite, int elementIndex) {
        TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();

        // Set again here so the clone taken next carries the value that is being written.
        parameterElement.setParameterValue(toWrite);

        // clone the parameter together with its ancestors to build the write request tree.
        ParameterElement param = (ParameterElement) parameterElement.cloneSelfAndAncestors();
        if (elementIndex > -1) { // writing a single array element
            // A non-negative index narrows the write to that single array element.
            param.setElementIndex(elementIndex);
        }

        // deal with OSS as a special case: the M parameter is written ahead of the cooling parameter.
        if (getParamSpec().isLegacyOssCoolingParameter()) {
            ModuleElement oss = param.getRootModule();
            // Removing the parameter and adding it back after the new "M" element puts the M
            // assignment first in the generated text.
            oss.removeElement(param);
            ParameterElement coolingModeAssignment = new ParameterElement("M", -1, -1, ParameterType.DEFAULT);
            coolingModeAssignment.setParameterValue(ParameterValue.makeUnquotedString("M"));
            oss.addElement(coolingModeAssignment);
            oss.addElement(param);
        }

        // only the first generated request is used.
        LinkedList<AttributeCommsRequest> requests = new LinkedList<>();

        param.getElementTreeRoot().accept(new NonContinuationTextCommsGenerator(80) {
            @Override
            protected void onDatafieldGenerated(String datafield, int maxDepth) {
                // The device's encrypted PIN is put in front of every generated datafield.
                datafield = device.getEncryptedPin() + datafield;
                // Datafields with a depth of 2 or more use a structured request; shallower ones
                // use a plain text request.
                AttributeCommsRequest request = maxDepth >= 2 ?
                        new StructuredTCommsRequest('7', address, (byte) 4, datafield) :
                        new TextCommsRequest('7', address, (byte) 4, datafield);
                requests.add(request);
            }
        });
        // poll() returns the first request, or null if none was generated.
        return requests.poll();
    }

    private void writeChangeToAuditLog(Context cx, BValue updatedValue) {
        // With no context or no user, the audit event carries an empty user name.
        BUser user = (cx != null) ? cx.getUser() : null;

        try {
            Auditor auditor = Sys.getAuditor();
            AuditEvent event = new AuditEvent(
                    "Changed",
                    getTargetPathForAudit(),
                    VALUE_SLOT_NAME,
                    lastValue != null ? lastValue.toString(cx) : "",
                    updatedValue.toString(cx),
                    user != null ? user.getUsername() : "");
            auditor.audit(event);
        }
        catch (ServiceNotFoundException e) {
            TrendContextualisedLogger logger = getLogger();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Unable to audit virtual point write as the AuditHistoryService is not available.");
            }
        }
        catch (Exception e) {
            TrendContextualisedLogger logger = getLogger();
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Failed to add virtual parameter change to audit log.", e);
            }
        }
    }

    // The audit target is built from the slot name upward. The name of each enclosing composite
    // component is put in front, and then the gateway's slot path body. A parameter "p" in
    // composite "m" under a gateway whose body is "/g" gives "/g/m/p".
    private String getTargetPathForAudit() {
        StringBuilder path = new StringBuilder(this.getPropertyInParent().getName());

        BComplex comp = this.getParent();
        while (comp instanceof BTrendVirtualCompositeComponent) {
            path.insert(0, comp.getName() + '/');
            comp = comp.getParent();
        }

        if (comp != null) {
            // The first parent that is not a composite is assumed to be a virtual component from
            // which the gateway can be reached.
            BVirtualGateway gateway = ((BVirtualComponent) comp).getVirtualGateway();
            path.insert(0, gateway.getSlotPath().getBody() + '/');
        }

        return path.toString();
    }

    // Walks up from the virtual gateway to the first BTrendDevice ancestor, and returns null if
    // there is none.
    private BTrendDevice getDevice() {
        BComplex comp = this.getVirtualGateway();
        while (comp != null) {
            if (comp instanceof BTrendDevice) {
                return (BTrendDevice) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }

    private TrendContextualisedLogger getLogger() {
        // Log messages carry the owning device's logger prefix.
        return TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM, getDevice().getLoggerPrefix());
    }

    @Override
    public void spy(SpyWriter out) throws Exception {
        out.startProps("Trend Virtual Parameter");
        out.prop("Parameter Type", paramSpec.getTypeName());
        out.prop("Text Name", paramSpec.getTextName());
        out.prop("Description", paramSpec.getDescription());
        out.prop("Data Type", dataType.toString());
        out.prop("Read Only", paramSpec.isReadOnly() ? "Yes" : "No");
        out.prop("Name Lexicon key", String.format("VirtualParameter.name.%d", paramSpec.getParamIndex()));
        out.prop("Description Lexicon key", String.format("VirtualParameter.desc.%d", paramSpec.getParamIndex()));
        // The poll frequency is reported by the gateway, not stored here.
        out.prop("Poll Frequency", ((BBaseTrendVirtualGateway) this.getVirtualGateway()).getPollFrequencyForParameter(this));
        // A value of 0 means the parameter has never been refreshed, and "never" is shown.
        out.prop("Last Refresh Time", lastRefresh != 0 ? BAbsTime.make(lastRefresh).toString(new BasicContext(Context.NULL, BFacets.make("showSeconds", true)))
                : "never");
        // Shows when the last write fault was recorded; ok() resets it to 0, and 0 shows as "-".
        out.prop("Write Failed At", lastWriteFaultMillis != 0 ? BAbsTime.make(lastWriteFaultMillis).toString(new BasicContext(Context.NULL, BFacets.make("showSeconds", true)))
                : "-");
        out.endProps();

        super.spy(out);
    }

    /**
     * Merge visitor that notifies the virtual parameters tagged on merged parameters of new or unchanged values.
     */
    private class ParameterUpdatingMergeVisitor extends StrategyElementTreeMergeVisitor {

        ParameterUpdatingMergeVisitor(StrategyElementTreeRoot dest) {
            super(dest, 0);
        }

        @Override
        protected void onParametersMerged(ParameterElement src, ParameterElement dest) {
            // subscribers take the new value from the destination tree.
            try {
                // The element's tag holds the virtual parameters mapped to that element. Each one
                // is given the merged destination value.
                if (dest.getTag() != null) {
                    // must unchecked type cast.
                    @SuppressWarnings("unchecked")
                    List<BTrendVirtualParameter> virtualParameters = (List<BTrendVirtualParameter>) dest.getTag();
                    // A single failing parameter stops the rest of this list, and the exception is
                    // logged below.
                    virtualParameters.forEach(p -> p.readUpdatedValue(dest.getParameterValue()));
                }
            }
            catch (Exception e) {
                TrendContextualisedLogger logger = BTrendVirtualParameter.this.getLogger();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, String.format("Error updating new value for parameter %s.", BTrendVirtualParameter.this.getSlotPath()), e);
                }
            }
        }

        @Override
        protected void onEqualParameterAlreadyInDestinationTree(ParameterElement src, ParameterElement dest) {
            // if the value in destination in this merge operation already matches the incoming (src) value then manually notify subscribers.
            try {
                // The destination already held the incoming value, so no merge notification
                // happens; each tagged parameter re-checks its own slot instead.
                if (dest.getTag() != null) {
                    // must unchecked type cast.
                    @SuppressWarnings("unchecked")
                    List<BTrendVirtualParameter> virtualParameters = (List<BTrendVirtualParameter>) dest.getTag();
                    virtualParameters.forEach(p -> p.readUnchangedValue());
                }
            }
            catch (Exception e) {
                TrendContextualisedLogger logger = BTrendVirtualParameter.this.getLogger();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, String.format("Error updating unchaged value for parameter %s.", BTrendVirtualParameter.this.getSlotPath()), e);
                }
            }
        }
    }
}
