/*
 * Extends the framework ping monitor for Trend systems by splitting Trend devices into two groups,
 * according to whether their system's virtual CNC connection manager has on-demand connections.
 * The base monitor's own cycle, fed by getPingables, only sees devices on permanently connected
 * systems, and run delays that cycle at startup. Devices on on-demand systems are pinged only when
 * the schedule trigger fires; started links that trigger to the pingOnDemandSystems action, which
 * runs doPingOnDemandSystems. onSystemConnected is a hook that re-pings devices that went into
 * failure while their system was offline. Every path goes through filterPingables, which also
 * drops disabled devices, devices with ping turned off and device types that PingSupport rejects.
 */
package com.honeywell.trend.driver.core.ping;

import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A ping monitor implementation that provides additional functionality
 * (and configuration options) on top of the default ping monitor.
 * 
 * This monitor uses a different ping message than what the default monitor
 * provides, can limit pings to devices on virtual CNC connections, and can
 * be configured to ping on-demand systems on a schedule (if/when they're online).
 */
@NiagaraType
@SuppressWarnings("unused")
@NiagaraProperties({
        // failuresBeforeDown becomes each DeviceOverviewPing's limit on timed-out attempts. With
        // the default of 2, the first timeout requeues the ping and the second marks the device
        // down. A value of 0 or 1 marks the device down on the first timeout.
        @NiagaraProperty(
                name = "failuresBeforeDown",
                type = "int",
                defaultValue = "2"
        ),
        @NiagaraProperty(
                name = "onDemandConnectedSystemPingSchedule",
                type = "BTimeTrigger",
                defaultValue = "new BTimeTrigger(BDailyTriggerMode.make(BTime.make(22, 0, 0)))"
        )
})
@NiagaraAction(
        name = "pingOnDemandSystems",
        flags = 4
)
public class BTrendPingMonitor extends BPingMonitor
{
    /*-
     ============================================================
     NCCB Property and Action Declarations
     ============================================================
     -*/
    
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.honeywell.trend.driver.core.ping.BTrendPingMonitor(2349974187)1.0$ @*/

  //region Property "failuresBeforeDown"

  /**
   * Slot for the {@code failuresBeforeDown} property.
   * @see #getFailuresBeforeDown
   * @see #setFailuresBeforeDown
   */
  public static final Property failuresBeforeDown = newProperty(0, 2, null);

  /**
   * Get the {@code failuresBeforeDown} property.
   * @see #failuresBeforeDown
   */
  public int getFailuresBeforeDown() { return getInt(failuresBeforeDown); }

  /**
   * Set the {@code failuresBeforeDown} property.
   * @see #failuresBeforeDown
   */
  public void setFailuresBeforeDown(int v) { setInt(failuresBeforeDown, v, null); }

  //endregion Property "failuresBeforeDown"

  //region Property "onDemandConnectedSystemPingSchedule"

  /**
   * Slot for the {@code onDemandConnectedSystemPingSchedule} property.
   * @see #getOnDemandConnectedSystemPingSchedule
   * @see #setOnDemandConnectedSystemPingSchedule
   */
  public static final Property onDemandConnectedSystemPingSchedule = newProperty(0, new BTimeTrigger(BDailyTriggerMode.make(BTime.make(22, 0, 0))), null);

  /**
   * Get the {@code onDemandConnectedSystemPingSchedule} property.
   * @see #onDemandConnectedSystemPingSchedule
   */
  public BTimeTrigger getOnDemandConnectedSystemPingSchedule() { return (BTimeTrigger)get(onDemandConnectedSystemPingSchedule); }

  /**
   * Set the {@code onDemandConnectedSystemPingSchedule} property.
   * @see #onDemandConnectedSystemPingSchedule
   */
  public void setOnDemandConnectedSystemPingSchedule(BTimeTrigger v) { set(onDemandConnectedSystemPingSchedule, v, null); }

  //endregion Property "onDemandConnectedSystemPingSchedule"

  //region Action "pingOnDemandSystems"

  /**
   * Slot for the {@code pingOnDemandSystems} action.
   * @see #pingOnDemandSystems()
   */
  public static final Action pingOnDemandSystems = newAction(4, null);

  /**
   * Invoke the {@code pingOnDemandSystems} action.
   * @see #pingOnDemandSystems
   */
  public void pingOnDemandSystems() { invoke(pingOnDemandSystems, null, null); }

  //endregion Action "pingOnDemandSystems"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendPingMonitor.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
    /*-
     ============================================================
     Member Variables
     ============================================================
     -*/
    
    private static final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM);
    
    // Default initial delay between device ping checks, in millis.
    // When the monitor starts, it will wait this long before trying to ping devices.
    private static final long DEFAULT_INITIAL_MONITOR_DELAY_MS = 60000;
    
    /*-
     ============================================================
     Lifecycle
     ============================================================
     -*/
    
    @Override
    public void started() throws Exception
    {
        // The base start-up runs before the schedule link is made below.
        super.started();
        
        // This link makes each firing of the schedule trigger invoke the pingOnDemandSystems
        // action, and so doPingOnDemandSystems. With the default trigger that happens daily at
        // 22:00. The link is made each time started runs.
        linkTo(getOnDemandConnectedSystemPingSchedule(), BTimeTrigger.fireTrigger, pingOnDemandSystems);
    }
    
    @Override
    public void run()
    {
        try
        {
            // The delay holds back the whole base monitor loop, because super.run is only reached
            // after the sleep.
            long delay = getInitialMonitorThreadDelay();
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format( "Ping monitor starting. Waiting %d ms for connections to begin.", delay));
            // Math.max turns a negative configured delay into zero, because Thread.sleep throws
            // IllegalArgumentException for negative values.
            Thread.sleep(Math.max(0L, delay));
            
            if (logger.isLoggable(Level.FINE))
                logger.fine("Ping monitor startup delay complete. Waiting for devices to ping...");
            
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early. The interrupt flag is set again so the thread
            // keeps that state, and super.run still runs.
            Thread.currentThread().interrupt();
        }
        super.run();
    }
    
    private static long getInitialMonitorThreadDelay()
    {
        // The default is 60000 ms, which is one minute.
        long delay = DEFAULT_INITIAL_MONITOR_DELAY_MS;
        try
        {
            // The property is read inside doPrivileged, so under a security manager the lookup is
            // checked against this code's own permissions rather than those of its callers.
            String str = AccessController.doPrivileged((PrivilegedAction<String>) () ->
                    System.getProperty("trend.ping.monitor.delay"));
            if (str != null)
            {
                // A value that is not a whole number makes Long.valueOf throw. That exception is
                // caught below and the default is kept. For example, "5000" gives 5000 ms, while
                // "5s" gives 60000 ms.
                delay = Long.valueOf(str);
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "Failed to check initial delay system property for device pings.", e);
        }
        return delay;
    }
    
    /*-
     ============================================================
     BPingMonitor Implementation Methods
     ============================================================
     -*/
    
    @Override
    public BIPingable[] getPingables()
    {
        // By default, only get pingables for permanently connected systems.
        Collection<BIPingable> pingables = filterPermanentPingables();
        // PingSupport.filterOutControllerCncs is handed this same collection, and the count logged
        // next is whatever the collection holds after that call.
        PingSupport.filterOutControllerCncs(pingables);
        
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("Returning pingables. Count after on-demand filter is %d.", pingables.size()));
        
        // Non-Trend pingables pass filterPingables unchanged, so they are returned here too.
        return pingables.toArray(new BIPingable[0]);
    }
    
    /*-
     ============================================================
     Monitor Callbacks
     ============================================================
     -*/
    
    /**
     * A hook method for when a system connection comes online.
     * <p>
     * Any devices under the given system that went into failure after the
     * last disconnect time will be pinged again.
     *
     * @param system The system that has come online.
     */
    public void onSystemConnected(BTrendSystem system)
    {
        try
        {
            BVirtualCncConnectionManager2 manager = system.getVCncConnectionManager();
            // lastDisconnect is the cut-off: a device whose last failure is later than this failed
            // while the system was offline.
            BAbsTime lastDisconnect = manager.getLastDisconnectTime();
            
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("[%s] System \"%s\" now online. Checking for ping failures while offline.", system.getLoggerPrefix(), system.getDisplayName(null)));
            
            // Get devices that are currently down which occurred after our last disconnect time.
            Predicate<BTrendDevice> pred = dev -> dev.getHealth().inFailure() &&
                                                  dev.getHealth().getLastFailTime().isAfter(lastDisconnect);
            
            // findDevicesOnSystem returns BTrendDevice[], which Java's array covariance lets
            // filterPingables accept as BIPingable[]. The enabled, ping-enabled and device-type
            // checks apply on top of pred. For example, with the last disconnect at 10:00, a
            // device in failure since 10:05 is pinged again, while one that failed at 09:50 and is
            // still down is skipped.
            for (BIPingable pingable : filterPingables(findDevicesOnSystem(system), pred))
            {
                if (logger.isLoggable(Level.FINE))
                {
                    BTrendDevice device = (BTrendDevice) pingable;
                    logger.fine(String.format("[%s] Queueing \"down\" device \"%s\" for ping.", device.getLoggerPrefix(), device.getDisplayName(null)));
                }
                pingable.ping();
            }
        }
        catch (Exception e)
        {
            // Any exception during this scan is swallowed and only logged at FINE, so a connection
            // event never throws out of this hook. Devices already pinged before the error stay
            // pinged, and the rest are skipped.
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "Unexpected error when notifying ping monitor of system connection.", e);
        }
    }
    
    /**
     * Action handler for the {@link #pingOnDemandSystems} action.
     * This action is invoked by link when the on-demand system ping schedule
     * is set off by its time trigger.
     */
    public void doPingOnDemandSystems()
    {
        // getPingEnabled is the base monitor's on/off setting. When it is off, scheduled firings
        // do nothing.
        if (getPingEnabled())
        {
            // This selects the other half of the Trend devices from getPingables: only those on
            // systems that currently have on-demand connections. Non-Trend pingables pass
            // filterPingables as well, so they are pinged here too.
            Collection<BIPingable> pingables = filterOnDemandPingables();
            
            for (BIPingable pingable : pingables)
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine(String.format("Selected on-demand connected component for scheduled ping - %s.", ((BComponent) pingable).getSlotPath()));
                
                // Every selected device is pinged on each firing, regardless of the base monitor's
                // own timing.
                pingable.ping();
            }
        }
    }
    
    /*-
     ============================================================
     Private Static Methods
     ============================================================
     -*/
    
    /**
     * Returns a collection of our pingables that are allowable for the ping monitor
     * to select. If the device's CNC connection manager has on-demand connections,
     * the device is considered invalid. Otherwise, the device is considered OK
     * for ping selection. This method is recommended when using the ping monitor
     * with permanently connected systems.
     *
     * @return A collection of pingables, excluding Trend devices on systems that
     * have on-demand connections.
     */
    private Collection<BIPingable> filterPermanentPingables()
    {
        // The selection is recomputed on every call, so a system that gains or loses on-demand
        // connections moves its devices between the permanent and on-demand groups.
        BIPingable[] unfiltered = super.getPingables();
        
        return filterPingables(unfiltered, (device) -> {
            BTrendSystem system = TrendUtil.getTrendSystem(device);
            return !system.getVCncConnectionManager().hasOnDemandConnections();
        });
    }
    
    /**
     * Returns a collection of our pingables that are allowable for the ping monitor
     * to select. If the device's CNC connection manager has on-demand connections,
     * the device is considered valid. Otherwise, the device is considered invalid
     * for ping selection. This method is recommended when using the ping monitor
     * with on-demand connected systems.
     *
     * @return A collection of pingables, excluding Trend devices on systems that
     * do not have on-demand connections.
     */
    private Collection<BIPingable> filterOnDemandPingables()
    {
        BIPingable[] unfiltered = super.getPingables();
        
        return filterPingables(unfiltered, (device) -> {
            BTrendSystem system = TrendUtil.getTrendSystem(device);
            return system.getVCncConnectionManager().hasOnDemandConnections();
        });
    }
    
    /**
     * Filters the given array of pingables to remove any who are not allowable
     * as a ping item.
     * <p>
     * The device predicate is used as an additional criteria to determine if a
     * {@link BTrendDevice} is allowable for the ping monitor.
     *
     * @param unfiltered The array of pingables to filter out unwanted devices for ping.
     * @param devicePredicate A predicate for additional filtering of individual devices.
     *
     * @return A collection of filtered pingable objects.
     */
    private static Collection<BIPingable> filterPingables(
            BIPingable[] unfiltered,
            Predicate<BTrendDevice> devicePredicate
    )
    {
        // A Trend device is kept only when four tests all pass: its enabled flag, its
        // configuration's enablePing flag, PingSupport accepting its device group, and the
        // caller's predicate.
        ArrayList<BIPingable> filtered = new ArrayList<>();
        for (BIPingable pingable : unfiltered)
        {
            // Pingables that are not Trend devices are kept without any check.
            if (pingable instanceof BTrendDevice)
            {
                BTrendDevice device = (BTrendDevice) pingable;
                
                // The type and predicate tests run only after both flags are true, so the caller's
                // predicate never sees a disabled device.
                if (device.getEnabled() && device.getConfiguration().getEnablePing())
                {
                    BTrendDeviceConfiguration config = device.getConfiguration();
                    BPrimaryDeviceClassEnum cls = config.getIdentification().getDeviceGroup();
                    
                    // If the device is one we allow for ping, test if it's wanted according to the device predicate.
                    if (PingSupport.shouldPingDeviceType(cls) && devicePredicate.test(device))
                        filtered.add(pingable);
                }
            }
            else
                filtered.add(pingable);
        }
        // Input order is kept, and an empty input gives an empty list.
        return filtered;
    }
    
    /**
     * Finds all devices that belong to the given system, and returns them in an array.
     *
     * @param system The system to get devices for.
     *
     * @return An array of devices who belong to this system.
     */
    private static BTrendDevice[] findDevicesOnSystem(BTrendSystem system)
    {
        // Search the nested device folders iteratively, using a stack of folders still to visit.
        
        Deque<BDeviceFolder> folderStack = new LinkedList<>();
        ArrayList<BTrendDevice> devices = new ArrayList<>();
        
        // Only the system's BDeviceFolder children seed the search, so a Trend device placed
        // directly under the system is not collected.
        for (BDeviceFolder folder : system.getChildren(BDeviceFolder.class))
            folderStack.push(folder);
        
        while (!folderStack.isEmpty())
        {
            // Folders are popped last-in-first-out, so the search is depth-first and the result
            // follows that visiting order.
            BDeviceFolder folder = folderStack.pop();
            for (BComponent c : folder.getChildComponents())
            {
                // Components that are neither devices nor folders are ignored, and a device's own
                // children are not searched.
                if (c instanceof BTrendDevice)
                    devices.add((BTrendDevice) c);
                // Slot this folder into the stack to search next.
                else if (c instanceof BDeviceFolder)
                    folderStack.push((BDeviceFolder) c);
            }
        }
        
        // A system with no device folders gives an empty array.
        return devices.toArray(new BTrendDevice[0]);
    }
}
