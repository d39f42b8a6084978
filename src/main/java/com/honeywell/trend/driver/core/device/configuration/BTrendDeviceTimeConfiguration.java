/*
 * Holds a device's time settings: its timezone, a time master flag, and the controls for time
 * synchronisation. The active timezone is resolved in stages, from this component's own setting to
 * the LAN's setting to the local one. The enable flag controls whether the status, last sync time
 * and synchroniseClock action are shown, both at start and whenever the flag changes while
 * running. A posted synchroniseClock with sync enabled runs DeviceTimeSyncTask on the background
 * pool instead of the calling thread.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.time.DeviceTimeSyncTask;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;

/**
 * Time configuration of a Trend device: its timezone, whether it is time master,
 * and the optional time synchronisation with its status and last sync time.
 * <p>
 * The active timezone is the configured timezone, or else the one of the Trend LAN,
 * or else the local timezone.
 * </p>
 * <p>Refer to <code>DeviceTimeSyncTask</code> for how the device time is synchronised.</p>
 */
@NiagaraType
@NiagaraProperties
({
    // Timezone of this device
    @NiagaraProperty(name = "timezone",type = "BTimeZone", defaultValue = "BTimeZone.NULL", flags = 8),
    // Is this device the time master
    @NiagaraProperty(name = "timeMaster", type = "boolean", defaultValue = "false", flags = 8),
    // Enable Trend style time synchronisation
    @NiagaraProperty(name = "enableTimeSynchronisation", type = "boolean", defaultValue = "false"),
    // time sync result status
    @NiagaraProperty(name = "timeSyncStatus", type = "BStatusString",
            defaultValue = "new BStatusString(\"\", BStatus.nullStatus)",
            flags = 15),
    // The last sync time
    @NiagaraProperty(name = "lastSyncAt", type = "BAbsTime",
            defaultValue = "BAbsTime.NULL",
            flags = 12),
})
@NiagaraAction(name = "synchroniseClock", flags = 20)
public class BTrendDeviceTimeConfiguration extends BComponent implements IOperatingTimezone
{
    /**
     * Slot for the <code>timezone</code> property.
     * @see #getTimezone
     * @see #setTimezone
     */
    public static final Property timezone = newProperty(8, BTimeZone.NULL, null);

    /**
     * Get the <code>timezone</code> property.
     * @see #timezone
     */
    public BTimeZone getTimezone() { return (BTimeZone)get(timezone); }

    /**
     * Set the <code>timezone</code> property.
     * @see #timezone
     */
    public void setTimezone(BTimeZone v) { set(timezone, v, null); }

    /**
     * Slot for the <code>timeMaster</code> property.
     * @see #getTimeMaster
     * @see #setTimeMaster
     */
    public static final Property timeMaster = newProperty(8, false, null);

    /**
     * Get the <code>timeMaster</code> property.
     * @see #timeMaster
     */
    public boolean getTimeMaster() { return getBoolean(timeMaster); }

    /**
     * Set the <code>timeMaster</code> property.
     * @see #timeMaster
     */
    public void setTimeMaster(boolean v) { setBoolean(timeMaster, v, null); }

    /**
     * Slot for the <code>enableTimeSynchronisation</code> property.
     * @see #getEnableTimeSynchronisation
     * @see #setEnableTimeSynchronisation
     */
    public static final Property enableTimeSynchronisation = newProperty(0, false, null);

    /**
     * Get the <code>enableTimeSynchronisation</code> property.
     * @see #enableTimeSynchronisation
     */
    public boolean getEnableTimeSynchronisation() { return getBoolean(enableTimeSynchronisation); }

    /**
     * Set the <code>enableTimeSynchronisation</code> property.
     * @see #enableTimeSynchronisation
     */
    public void setEnableTimeSynchronisation(boolean v) { setBoolean(enableTimeSynchronisation, v, null); }

    /**
     * Slot for the <code>timeSyncStatus</code> property.
     * @see #getTimeSyncStatus
     * @see #setTimeSyncStatus
     */
    public static final Property timeSyncStatus = newProperty(
            15,
            new BStatusString("", BStatus.nullStatus), null);

    /**
     * Get the <code>timeSyncStatus</code> property.
     * @see #timeSyncStatus
     */
    public BStatusString getTimeSyncStatus() { return (BStatusString)get(timeSyncStatus); }

    /**
     * Set the <code>timeSyncStatus</code> property.
     * @see #timeSyncStatus
     */
    public void setTimeSyncStatus(BStatusString v) { set(timeSyncStatus, v, null); }

    /**
     * Slot for the <code>lastSyncAt</code> property.
     * @see #getLastSyncAt
     * @see #setLastSyncAt
     */
    public static final Property lastSyncAt = newProperty(
            12,
            BAbsTime.NULL, null);

    /**
     * Get the <code>lastSyncAt</code> property.
     * @see #lastSyncAt
     */
    public BAbsTime getLastSyncAt() { return (BAbsTime)get(lastSyncAt); }

    /**
     * Set the <code>lastSyncAt</code> property.
     * @see #lastSyncAt
     */
    public void setLastSyncAt(BAbsTime v) { set(lastSyncAt, v, null); }

    /**
     * Slot for the <code>synchroniseClock</code> action.
     * @see #synchroniseClock()
     */
    public static final Action synchroniseClock = newAction(20,null);

    /**
     * Invoke the <code>synchroniseClock</code> action.
     * @see #synchroniseClock
     */
    public void synchroniseClock() { invoke(synchroniseClock, null, null); }

    //region Type

    @Override
    public Type getType() { return TYPE; }
    // getType returns this single instance, which is loaded once when the class initialises.
    public static final Type TYPE = Sys.loadType(BTrendDeviceTimeConfiguration.class);

    //endregion

    //region Lifecycle

    @Override
    public void started() throws Exception
    {
        super.started();
        // changed() only reacts while the component is running, so the slot visibility for a saved
        // enable value has to be applied here at start.
        updateTimeSyncSlots();
    }

    //endregion

    //region IOperatingTimezone

    /**
     * Get active TimeZone of this device. We start by the timezone property and work upwards.
     * This allows for 'timezone' to be set in the BTrendLan object
     * @return active {@link BTimeZone}
     */
    @Override
    public final BTimeZone getActiveTimezone()
    {
        BTimeZone result = getTimezone();
        try
        {
            // A configured, non-null timezone wins at once, and the LAN is not consulted.
            if (!result.isNull())
            {
                return result;
            }
            // Any exception raised while finding the LAN or asking it for its timezone is caught
            // below, and the local timezone is used instead.
            result = TrendUtil.getTrendLan(this).getActiveTimezone();
        }
        catch (Exception e)
        {
            result = BTimeZone.getLocal() ;
        }
        // The LAN can itself report a null timezone. For example, if the device and the LAN both
        // hold BTimeZone.NULL, the result is the local timezone, so this method never returns a
        // null zone.
        if (result.isNull())
        {
            result = BTimeZone.getLocal() ;
        }

        return result;
    }

    //endregion

    @Override
    public void changed(Property property, Context context)
    {
        super.changed(property, context);
        // The running check skips changes made while the component is loading; started() applies
        // the flag at that point instead.
        if (isRunning() && (property == enableTimeSynchronisation))
        {
            updateTimeSyncSlots();
        }
    }

    /**
     * Runs the time sync task for the owning device.
     */
    public final void doSynchroniseClock()
    {
        BTrendDevice device = TrendUtil.getTrendDevice(this);
        DeviceTimeSyncTask task = new DeviceTimeSyncTask(device) ;
        // The task runs on whichever thread calls this method; when the action is posted with sync
        // enabled, that is a thread from the background pool.
        task.run() ;
    }

    @Override
    public IFuture post(Action action, BValue value, Context cx)
    {
        if (action == synchroniseClock)
        {
            // When sync is disabled, the action is not queued here; it falls through to the
            // inherited post handling.
            if (getEnableTimeSynchronisation())
            {
                // run the time sync on the background task pool
                BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(this::doSynchroniseClock);
                // Returning null gives the caller no IFuture, so the caller cannot wait for the
                // sync to finish.
                return null ;
            }
        }
        return super.post(action, value, cx);
    }

    //region Private methods

    /**
     * Updates TimeSyncSlots visibility.
     */
    private void updateTimeSyncSlots()
    {
        // The three sync slots are always shown or hidden together, so the action and its status
        // never get out of step with each other.
        boolean enabled = getEnableTimeSynchronisation();
        if(enabled)
        {
            showTimeSyncSlots();
        }
        else
        {
            hideTimeSyncSlots();
        }
    }

    /**
     * Shows TimeSynchronisation Slots.
     */
    private void showTimeSyncSlots()
    {
        showSlot(timeSyncStatus);
        showSlot(synchroniseClock);
        showSlot(lastSyncAt);
    }

    /**
     * Hides TimeSynchronisation Slots.
     */
    private void hideTimeSyncSlots()
    {
        hideSlot(timeSyncStatus);
        hideSlot(synchroniseClock);
        hideSlot(lastSyncAt);
    }

    /**
     * Hides specified Slot.
     */
    private void hideSlot(Slot slot)
    {
        // OR-ing in HIDDEN keeps every other flag the slot already has.
        setFlags(slot,getFlags(slot) | Flags.HIDDEN );
    }

    /**
     * Makes specified Slot visible.
     */
    private void showSlot(Slot slot)
    {
        // The mask clears only the HIDDEN bit and leaves the slot's other flags unchanged.
        setFlags(slot,getFlags(slot) & ~Flags.HIDDEN);
    }

    //endregion
}
