/*
 * Runs one background job that discovers points, histories and schedules for a list of selected
 * Trend devices and writes every device's results into one zipped discovery document. doRun opens
 * the document, turns each resolved selection into a QueuedDeviceDiscovery and starts up to three
 * of them. Each device then runs its own point, history and schedule tasks one after another. The
 * tasks call back through the host interfaces, and results reach the owning device's discovery by
 * device handle under a shared lock. When a device's last task ends, or any of its tasks fails,
 * its results are written, the totals and progress are updated and the next queued device starts;
 * the document is ended once nothing is queued or running, while cancelling drops all results and
 * deletes the file.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.history.HistoryDiscoveryTaskHost;
import com.honeywell.trend.driver.core.jobs.data.BModuleWizardDeviceSummary;
import com.honeywell.trend.driver.core.jobs.data.BModuleWizardDiscoverySelection;
import com.honeywell.trend.driver.core.point.BDiscoverPointsJob;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.DisplayAndDirectoryDiscoveryTask;
import com.honeywell.trend.driver.core.point.PointDiscoveryTaskHost;
import com.honeywell.trend.driver.core.schedule.BDiscoverScheduleJob;
import com.honeywell.trend.driver.core.schedule.BDiscoveredCalendar;
import com.honeywell.trend.driver.core.schedule.BDiscoveredTimeSchedule;
import com.honeywell.trend.driver.core.schedule.ScheduleDiscoveryTaskHost;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

/**
 * The module discovery job is used to discover all the points, histories and 
 * schedules for each selected device. The discoveries are written to a zipped discovery file.
 */
@NiagaraType
@NiagaraProperties({
    // Each declaration here must agree with its static Property slot, getter and setter further
    // down: same name, type, default and flags. The job writes the counters and the two device
    // containers while it runs, and reads the remaining slots as discovery proceeds.
    @NiagaraProperty(
        name = "targets",
        type = "BVector",
        defaultValue = "new BVector()"
    ),
    @NiagaraProperty(
        name = "discoverPoints",
        type = "boolean",
        defaultValue = "true"
    ),
    @NiagaraProperty(
        name = "pointOption",
        type = "BPointDiscoveryOption",
        defaultValue = "BPointDiscoveryOption.DEFAULT"
    ),
    @NiagaraProperty(
        name = "discoverHistories",
        type = "boolean",
        defaultValue = "true"
    ),
    @NiagaraProperty(
        name = "discoverSchedules",
        type = "boolean",
        defaultValue = "true"
    ),
    @NiagaraProperty(
        name = "directoryLabelPatterns",
        type = "String",
        defaultValue = "\"\""
    ),
    @NiagaraProperty(
        name = "remainingDevices",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalDevicesComplete",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalPointsFound",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalHistoriesFound",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalSchedulesFound",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalNewPointCount",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalNewHistoryCount",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "totalNewScheduleCount",
        type = "int",
        defaultValue = "0",
        flags = 264
    ),
    @NiagaraProperty(
        name = "inProgressDevices",
        type = "BComponent",
        defaultValue = "new BComponent()"
    ),
    @NiagaraProperty(
        name = "failedDevices",
        type = "BComponent",
        defaultValue = "new BComponent()"
    ),
    @NiagaraProperty(
        name = "stripDirectoryLabels",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "allowDuplicateDisplayItems",
        type = "boolean",
        defaultValue = "false"
    )
})
public class BModuleWizardDiscoveryJob extends BJob implements PointDiscoveryTaskHost, HistoryDiscoveryTaskHost, 
    ScheduleDiscoveryTaskHost
{

////////////////////////////////////////////////////////////////
//Properties
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@link #getTargets() targets} property.
     * List of {@link BModuleWizardDiscoverySelection BModuleWizardDiscoverySelections} for the devices 
     * to be discovered.
     * @see #getTargets
     * @see #setTargets
     */
    public static final Property targets = newProperty(0, new BVector(), null);
    
    /**
     * Gets the {@link #targets}
     * @see #targets
     */
    public BVector getTargets() { return (BVector)get(targets); }
    
    /**
     * Sets the {@link #targets}
     * @see #targets
     */
    public void setTargets(BVector value) { set(targets, value, null); }
    
    /**
     * Slot for the {@link #getDiscoverPoints() discoverPoints} property.
     * Whether to discover points.
     * @see #getDiscoverPoints
     * @see #setDiscoverPoints
     */
    public static final Property discoverPoints = newProperty(0, true, null);
    
    /**
     * Gets the {@link #discoverPoints}
     * @see #discoverPoints
     */
    public boolean getDiscoverPoints() { return getBoolean(discoverPoints); }
    
    /**
     * Sets the {@link #discoverPoints}
     * @see #discoverPoints
     */
    public void setDiscoverPoints(boolean value) { setBoolean(discoverPoints, value, null); }
    
    /**
     * Slot for the {@link #getPointOption() pointOption} property.
     * Which method of point discovery to use on the device.
     * @see #getPointOption
     * @see #setPointOption
     */
    public static final Property pointOption = newProperty(
        0, 
        BPointDiscoveryOption.DEFAULT, 
        null);
    
    /**
     * Gets the {@link #pointOption}
     * @see #pointOption
     */
    public BPointDiscoveryOption getPointOption() { 
        // The cast assumes the slot holds a BPointDiscoveryOption. useDndPointDiscoveryTask,
        // makePointDiscoveryTask and shouldAddHistory each read it again on every call rather than
        // caching it.
        return (BPointDiscoveryOption)get(pointOption); 
    }
    
    /**
     * Sets the {@link #pointOption}
     * @see #pointOption
     */
    public void setPointOption(BPointDiscoveryOption value) { 
        set(pointOption, value, null); 
    }
    
    /**
     * Slot for the {@link #getDiscoverHistories() discoverHistories} property.
     * Whether to discover histories.
     * @see #getDiscoverHistories
     * @see #setDiscoverHistories
     */
    public static final Property discoverHistories = newProperty(0, true, null);
    
    /**
     * Gets the {@link #discoverHistories}
     * @see #discoverHistories
     */
    public boolean getDiscoverHistories() { return getBoolean(discoverHistories); }
    
    /**
     * Sets the {@link #discoverHistories}
     * @see #discoverHistories
     */
    public void setDiscoverHistories(boolean value) { 
        // Read when each device discovery is built, to decide whether a history task is queued,
        // and again in updateTotals, to decide whether that device's new history count is added.
        setBoolean(discoverHistories, value, null); 
    }
    
    /**
     * Slot for the {@link #getDiscoverSchedules() discoverSchedules} property.
     * Whether to discover schedules.
     * @see #getDiscoverSchedules
     * @see #setDiscoverSchedules
     */
    public static final Property discoverSchedules = newProperty(0, true, null);
    
    /**
     * Gets the {@link #discoverSchedules}
     * @see #discoverSchedules
     */
    public boolean getDiscoverSchedules() { 
        return getBoolean(discoverSchedules); 
    }
    
    /**
     * Sets the {@link #discoverSchedules}
     * @see #discoverSchedules
     */
    public void setDiscoverSchedules(boolean value) { 
        // Read together with deviceSupportSchedules when each device's task list is built, and
        // again in updateTotals when new schedule counts are summed.
        setBoolean(discoverSchedules, value, null); 
    }
    
    /**
     * Slot for the {@link #getDirectoryLabelPatterns() directoryLabelPatterns} property.
     * A comma separated list of glob style patterns. Used with the 
     * {@link BPointDiscoveryOption#dndsMatchingLabels DNDs matching labels} discovery option 
     */
    public static final Property directoryLabelPatterns = newProperty(0, "", null);
    
    /**
     * Gets the {@link BModuleWizardDiscoveryJob#directoryLabelPatterns directoryLabelPatterns}.
     * @see #directoryLabelPatterns
     */
    public String getDirectoryLabelPatterns() {
        // Read only by splitDirectoryPatterns at the start of doRun, so a change made while the
        // job runs does not reach the point discovery tasks.
        return getString(directoryLabelPatterns);
    }
    
    /**
     * Sets the {@link BModuleWizardDiscoveryJob#directoryLabelPatterns directoryLabelPatterns}
     * @see #directoryLabelPatterns
     */
    public void setDirectoryLabelPatterns(String val) {
        setString(directoryLabelPatterns, val, null);
    }
    
    /**
     * Slot for the {@link #getRemainingDevices() remainingDevices} property.
     * Amount of devices left in the discovery queue.
     * @see #getRemainingDevices
     * @see #setRemainingDevices
     */
    public static final Property remainingDevices = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #remainingDevices}
     * @see #remainingDevices
     */
    public int getRemainingDevices() { return getInt(remainingDevices); }
    
    /**
     * Sets the {@link #remainingDevices}
     * @see #remainingDevices
     */
    public void setRemainingDevices(int value) { 
        // doRun sets this to the number of queued devices before any device starts. After that,
        // updateTotals recomputes it as active plus queued once the finished device has left the
        // active map. With 5 devices and 3 running, the first finish leaves 2 active and 2 queued,
        // so the value becomes 4.
        setInt(remainingDevices, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalDevicesComplete() totalDevicesComplete} property.
     * Amount of devices that have finished discovery.
     * @see #getTotalDevicesComplete
     * @see #setTotalDevicesComplete
     */
    public static final Property totalDevicesComplete = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalDevicesComplete}
     * @see #totalDevicesComplete
     */
    public int getTotalDevicesComplete() { 
        // Numerator of the job-level progress in updateProgress. updateTotals adds one for each
        // finished device, whether it succeeded or failed.
        return getInt(totalDevicesComplete); 
    }
    
    /**
     * Sets the {@link #totalDevicesComplete}
     * @see #totalDevicesComplete
     */
    public void setTotalDevicesComplete(int value) { 
        setInt(totalDevicesComplete, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalPointsFound() totalPointsFound} property.
     * Combined number of points found for all discovered devices.
     * @see #getTotalPointsFound
     * @see #setTotalPointsFound
     */
    public static final Property totalPointsFound = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalPointsFound}
     * @see #totalPointsFound
     */
    public int getTotalPointsFound() { return getInt(totalPointsFound); }
    
    /**
     * Sets the {@link #totalPointsFound}
     * @see #totalPointsFound
     */
    public void setTotalPointsFound(int value) { 
        // Summed from each device summary in updateTotals, so it grows only when a device
        // finishes, not as each point arrives.
        setInt(totalPointsFound, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalHistoriesFound() totalHistoriesFound} property.
     * Combined number of histories found for all discovered devices.
     * @see #getTotalHistoriesFound
     * @see #setTotalHistoriesFound
     */
    public static final Property totalHistoriesFound = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalHistoriesFound}
     * @see #totalHistoriesFound
     */
    public int getTotalHistoriesFound() { return getInt(totalHistoriesFound); }
    
    /**
     * Sets the {@link #totalHistoriesFound}
     * @see #totalHistoriesFound
     */
    public void setTotalHistoriesFound(int value) { 
        setInt(totalHistoriesFound, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalSchedulesFound() totalSchedulesFound} property.
     * Combined number of schedules found for all discovered devices.
     * @see #getTotalSchedulesFound
     * @see #setTotalSchedulesFound
     */
    public static final Property totalSchedulesFound = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalSchedulesFound}
     * @see #totalSchedulesFound
     */
    public int getTotalSchedulesFound() { 
        return getInt(totalSchedulesFound); 
    }
    
    /**
     * Sets the {@link #totalSchedulesFound}
     * @see #totalSchedulesFound
     */
    public void setTotalSchedulesFound(int value) { 
        setInt(totalSchedulesFound, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalNewPointCount() totalNewPointCount} property.
     * How many points will be created. Incremented after each device's discovery 
     * finishes.
     * @see #getTotalNewPointCount
     * @see #setTotalNewPointCount
     */
    public static final Property totalNewPointCount = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalNewPointCount}
     * @see #totalNewPointCount
     */
    public int getTotalNewPointCount() { 
        // Adds each finished device summary's new point count, but only while discoverPoints is
        // true at the moment that device finishes.
        return getInt(totalNewPointCount); 
    }
    
    /**
     * Sets the {@link #totalNewPointCount}
     * @see #totalNewPointCount
     */
    public void setTotalNewPointCount(int value) { 
        setInt(totalNewPointCount, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalNewHistoryCount() totalNewHistoryCount} property.
     * How many histories will be created.
     * @see #getTotalNewHistoryCount
     * @see #setTotalNewHistoryCount
     */
    public static final Property totalNewHistoryCount = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalNewHistoryCount}
     * @see #totalNewHistoryCount
     */
    public int getTotalNewHistoryCount() { 
        return getInt(totalNewHistoryCount); 
    }
    
    /**
     * Sets the {@link #totalNewHistoryCount}
     * @see #totalNewHistoryCount
     */
    public void setTotalNewHistoryCount(int value) { 
        setInt(totalNewHistoryCount, value, null); 
    }
    
    /**
     * Slot for the {@link #getTotalNewScheduleCount() totalNewScheduleCount} property.
     * How many schedules will be created.
     * @see #getTotalNewScheduleCount
     * @see #setTotalNewScheduleCount
     */
    public static final Property totalNewScheduleCount = newProperty(
        264, 0, null);
    
    /**
     * Gets the {@link #totalNewScheduleCount}
     * @see #totalNewScheduleCount
     */
    public int getTotalNewScheduleCount() { 
        return getInt(totalNewScheduleCount); 
    }
    
    /**
     * Sets the {@link #totalNewScheduleCount}
     * @see #totalNewScheduleCount
     */
    public void setTotalNewScheduleCount(int value) { 
        setInt(totalNewScheduleCount, value, null); 
    }
    
    /**
     * Slot for the {@link #getInProgressDevices() inProgressDevices} property.
     * Holds a {@link BModuleWizardDeviceSummary} for all devices currently undergoing discovery.
     * @see #getInProgressDevices
     * @see #setInProgressDevices
     */
    public static final Property inProgressDevices = newProperty(0, new BComponent(), null);
    
    /**
     * Gets the {@link #inProgressDevices}
     * @see #inProgressDevices
     */
    public BComponent getInProgressDevices() { 
        // Children are BModuleWizardDeviceSummary values named by the device handle after
        // SlotPath.escape. continueNextDevice adds them and taskFinished removes them using the
        // same naming.
        return (BComponent)get(inProgressDevices); 
    }
    
    /**
     * Sets the {@link #inProgressDevices}
     * @see #inProgressDevices
     */
    public void setInProgressDevices(BComponent value) { 
        set(inProgressDevices, value, null); 
    }
    
    /**
     * Slot for the {@link #getFailedDevices() failedDevices} property.
     * Holds a {@link BModuleWizardDeviceSummary} for all devices which have failed discovery.
     * @see #getFailedDevices
     * @see #setFailedDevices
     */
    public static final Property failedDevices = newProperty(0, new BComponent(), null);
    
    /**
     * Gets the {@link #failedDevices}
     * @see #failedDevices
     */
    public BComponent getFailedDevices() { 
        // A summary lands here only when its device's discovery ended on a failed task. The same
        // summary object removed from inProgressDevices is added here under the same escaped
        // handle name.
        return (BComponent)get(failedDevices); 
    }
    
    /**
     * Sets the {@link #failedDevices}
     * @see #failedDevices
     */
    public void setFailedDevices(BComponent value) { 
        set(failedDevices, value, null); 
    }
    
    /**
     * Slot for the {@link #getStripDirectoryLabels() stripDirectoryLabels} 
     * property. Whether to strip out directory labels during discovery.
     * @see #getStripDirectoryLabels
     * @see #setStripDirectoryLabels
     */
    public static final Property stripDirectoryLabels = newProperty(0, false, null);
    
    /**
     * Gets the {@link BModuleWizardDiscoveryJob#stripDirectoryLabels stripDirectoryLabels}.
     * @see #stripDirectoryLabels
     */
    public boolean getStripDirectoryLabels() {
        // Read for every discovery in addDiscovery, so it affects points, histories, time
        // schedules and calendars alike.
        return getBoolean(stripDirectoryLabels);
    }
    
    /**
     * Sets the {@link BModuleWizardDiscoveryJob#stripDirectoryLabels stripDirectoryLabels}.
     * @see #stripDirectoryLabels
     */
    public void setStripDirectoryLabels(boolean val) {
        setBoolean(stripDirectoryLabels, val, null);
    }
    
    /**
     * Slot for the {@link #getAllowDuplicateDisplayItems() allowDuplicateDisplayItems} 
     * property. Whether to allow creating multiple display items for the 
     * same point.
     * @see #getAllowDuplicateDisplayItems
     * @see #setAllowDuplicateDisplayItems
     */
    public static final Property allowDuplicateDisplayItems = newProperty(0, false, null);
    
    /**
     * Gets the {@link BModuleWizardDiscoveryJob#allowDuplicateDisplayItems allowDuplicateDisplayItems}.
     * @see #allowDuplicateDisplayItems
     */
    public boolean getAllowDuplicateDisplayItems() {
        // Passed unchanged to whichever point discovery task makePointDiscoveryTask builds.
        return getBoolean(allowDuplicateDisplayItems);
    }
    
    /**
     * Sets the {@link BModuleWizardDiscoveryJob#allowDuplicateDisplayItems allowDuplicateDisplayItems}.
     * @see #allowDuplicateDisplayItems
     */
    public void setAllowDuplicateDisplayItems(boolean val) {
        setBoolean(allowDuplicateDisplayItems, val, null);
    }

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////
    
    /** @see #getType() */
    @Override
    public Type getType() { return TYPE; }
    
    /**
     * The type identifier for this component class.
     */
    public static final Type TYPE = Sys.loadType(BModuleWizardDiscoveryJob.class);

////////////////////////////////////////////////////////////////
//Runnable
////////////////////////////////////////////////////////////////
    
    /** @see javax.baja.job.BJob */
    @Override
    public void doRun(Context cx) throws Exception {
        
        // The discovery file is created and its document start written before any device work
        // begins, so every device section written later follows the document start.
        OutputStream os = getDocumentOutputStream();
        docEncoder = new ModuleWizardFileEncoder(os);
        docEncoder.setZipped(true);
        docEncoder.encodeDocumentStart();

        // Must run before the selections are queued below, because the QueuedDeviceDiscovery
        // constructor calls makePointDiscoveryTask, which reads directoryPatterns.
        splitDirectoryPatterns();
        
        // Unresolved selections are returned as well; the isResolved check below keeps them out of
        // the queue.
        BModuleWizardDiscoverySelection[] selections = resolveSelections();
        
        for (BModuleWizardDiscoverySelection selection : selections) {
            if (selection.isResolved()) {
                // Building the discovery already creates the device's task list and counts its
                // existing points, histories and schedules, so this work happens up front for
                // every resolved device.
                QueuedDeviceDiscovery dd = new QueuedDeviceDiscovery(
                    selection.getResolvedDevice(), selection.getDndDiscovery());
                queuedDiscoveries.add(dd);
            }
        }
        
        if (queuedDiscoveries.isEmpty()) {
            // On this path no device section and no document end are encoded; the encoder is only
            // closed later in complete.
            success(); // nothing to do, no devices to discover
        } else {
            // Fixed here as the denominator for job progress and never changed afterwards, even
            // when devices fail.
            maxQueuedDeviceCount = queuedDiscoveries.size();
            
            setRemainingDevices(maxQueuedDeviceCount);
            
            // Starts at most MAX_CONCURRENT_DEVICE_DISCOVERIES devices now. Every later device is
            // started from deviceFinished when another one ends, one for one, so the number
            // running stays within that limit. With two devices, the loop breaks after starting
            // both.
            for (int i = 0; i < MAX_CONCURRENT_DEVICE_DISCOVERIES; ++i) {
                if (queuedDiscoveries.isEmpty()) {
                    break;
                }
                continueNextDevice();
            }
            
        }

    }
    
    // Splits the comma separated directoryLabelPatterns into trimmed entries and stores them in
    // directoryPatterns. A blank property leaves the field null, and makePointDiscoveryTask treats
    // null as having no patterns. For example, " *AHU* , Plant?" gives the two entries "*AHU*" and
    // "Plant?".
    private void splitDirectoryPatterns() {
        if (!getDirectoryLabelPatterns().trim().isEmpty()) {
            directoryPatterns = getDirectoryLabelPatterns().split(",");
            
            for (int i = 0; i < directoryPatterns.length; ++i) {
                directoryPatterns[i] = directoryPatterns[i].trim();
            }
        }
    }
    
    /** @see javax.baja.job.BJob */
    @Override
    public void doCancel(Context cx) throws Exception {
        // The state changes to canceling first, so the running-state check in taskFinished ignores
        // any task that finishes from this point on.
        setJobState(BJobState.canceling);
        // Deletes whatever the encoder has written so far; any failure is only logged at FINE and
        // cancellation continues.
        clearResults();
        
        synchronized (lock) {
            // Only each device's current task is cancelled; its queued tasks go with it when the
            // maps are cleared. After the clear, lookupDiscovery returns null, so late results
            // from the stopped tasks are dropped.
            activeDiscoveries.forEach((h, d) -> d.cancel());
            activeDiscoveries.clear();
            queuedDiscoveries.clear();
        }
        
        canceled();
    }
    
    /** @see javax.baja.job.BJob */
    @Override
    public void complete(BJobState status) {
        // The base class completes first. The encoder is then closed if finishAndCloseDocument has
        // not already closed it and cleared the field, which is the case when the job ends before
        // every device has finished.
        super.complete(status);
        
        try {
            if (docEncoder != null) {
                docEncoder.close();
                docEncoder = null;
            }
            // Runs after the close, so anything the close flushes into the file is removed
            // together with it.
            if (BJobState.canceled.equals(status)) {
                BModuleWizardSupport.tryClearDiscoveryFile();
            }
        } catch (Exception e) {
            //ignore
        }
    }
    
    // Deletes the discovery file if it exists. A missing file is not an error, and any exception
    // is logged at FINE and otherwise ignored so cancellation carries on.
    private void clearResults() {
        try {
            BFileSystem fs = BFileSystem.INSTANCE;
            BIFile file = fs.findFile(BModuleWizardSupport.getDiscoveryFilePath());
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "An unexpcected error occurred trying to delete the discovery file.", e);
            }
        }
    }
    
    /**
     * Resolves the device ords of all the selections for this job.
     */
    protected BModuleWizardDiscoverySelection[] resolveSelections() {
        // Only children of the targets vector that are BModuleWizardDiscoverySelection instances
        // are taken; values of any other type are left out.
        BModuleWizardDiscoverySelection[] selections = 
            getTargets().getChildren(BModuleWizardDiscoverySelection.class);
        
        for (int i = 0; i < selections.length; ++i) {
            try {
                // Resolution is stored on the selection itself. A failure is logged, and the
                // selection is still returned unresolved for doRun to skip.
                selections[i].resolveDeviceOrd();
            } catch (UnresolvedException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(String.format("Failed to resolve device with ord " 
                        +"\"%s\" for module discovery.", selections[i].getDeviceOrd()));
                }
            }
        }
        
        return selections;
    }

    /**
     * Gets a buffered {@link OutputStream outputStream} to the discovery file.
     */
    protected OutputStream getDocumentOutputStream() throws IOException {
        // makeFile gets the file at the discovery path. The stream is buffered, so bytes reach the
        // file only on flush or close, which finishAndCloseDocument and complete perform.
        BFileSystem fs = BFileSystem.INSTANCE;
        BIFile file = fs.makeFile(BModuleWizardSupport.getDiscoveryFilePath());
        return new BufferedOutputStream(file.getOutputStream());
    }

////////////////////////////////////////////////////////////////
//DiscoveryTaskHost
////////////////////////////////////////////////////////////////
    

    /**
     * Writes the message to {@link #log()} and the configured logger.
     */
    @Override
    public void logmsg(String msg) {
        // Goes to the job log every time; the driver logger gets it only when INFO is enabled.
        log().message(msg);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResult(BTrendDevice device, BDiscoveredPoint point) {
        // Null when the device is not active, for example after cancellation cleared the map; in
        // that case the point is dropped.
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            BModuleWizardDeviceSummary summary = deviceDiscovery.summary;
            // The point is stored under the innermost open folder. The found count rises only when
            // addDiscovery reports the item was kept, which for points is every time.
            if (deviceDiscovery.addDiscovery(point)) {
                summary.setTotalPointsFound(summary.getTotalPointsFound() + 1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPointFolder(BTrendDevice device, String name, int instance) {
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            // Escaped here so pushPointFolder can use it as a slot name; writePoints unescapes the
            // slot name again when it writes the folder.
            name = DisplayNameUtils.getEscapedDisplayName(name, false);
            deviceDiscovery.pushPointFolder(name, instance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPointFolder(BTrendDevice device) {
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            // Closes the innermost open folder; popPointFolder ignores an end call when no folder
            // is open.
            deviceDiscovery.popPointFolder();
        }
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResult(BTrendDevice device, BDiscoveredHistory history) {
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            BModuleWizardDeviceSummary summary = deviceDiscovery.summary;
            // shouldAddHistory may reject histories, so this count can be lower than the number of
            // histories the task reported.
            if (deviceDiscovery.addDiscovery(history)) {
                summary.setTotalHistoriesFound(summary.getTotalHistoriesFound() + 1);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addResult(BTrendDevice device, BDiscoveredTimeSchedule schedule) {
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            BModuleWizardDeviceSummary summary = deviceDiscovery.summary;
            if (deviceDiscovery.addDiscovery(schedule)) {
                summary.setTotalSchedulesFound(summary.getTotalSchedulesFound() + 1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResult(BTrendDevice device, BDiscoveredCalendar calendar) {
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(device);
        if (deviceDiscovery != null) {
            BModuleWizardDeviceSummary summary = deviceDiscovery.summary;
            if (deviceDiscovery.addDiscovery(calendar)) {
                // Calendars add to the same schedules-found counter as time schedules.
                summary.setTotalSchedulesFound(summary.getTotalSchedulesFound() + 1);
            }
        }
    }
    
    // Finds a device's active discovery by handle, holding the lock only for the map read. It
    // returns null for devices that are queued, finished or dropped by cancellation, and every
    // caller treats null as nothing to do.
    private QueuedDeviceDiscovery lookupDiscovery(BTrendDevice device) {
        QueuedDeviceDiscovery discovery;
        synchronized (lock) {
            discovery = activeDiscoveries.get(device.getHandle());
        }
        return discovery;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProgress(ModuleDiscoveryTask task, int percent) {
        // The device's own summary progress is updated first, then the whole job's progress is
        // recomputed from all active summaries.
        QueuedDeviceDiscovery deviceDiscovery = lookupDiscovery(task.getDevice());
        if (deviceDiscovery != null) {
            deviceDiscovery.taskProgressed(percent);
        }
        
        synchronized (lock) {
            // Each finished device counts as a full share; with 4 devices and 1 finished, this is
            // 25.
            int percentDevicesComplete = (int)(getTotalDevicesComplete() 
                / (double)maxQueuedDeviceCount * MAX_PERCENTAGE);
            
            int percentInProgress = 0;
            // Each active device adds its summary progress divided by the device count, cut to an
            // int separately for each device. With 4 devices at 50 and 20 percent this adds 12 and
            // 5, so together with the 25 above the job shows 42.
            for (QueuedDeviceDiscovery active : activeDiscoveries.values()) {
                BModuleWizardDeviceSummary summary = active.summary;
                percentInProgress += (int)(summary.getProgress() 
                    / (double)maxQueuedDeviceCount);
            }
            
            setProgress(percentDevicesComplete + percentInProgress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskSucceeded(ModuleDiscoveryTask task) {
        taskFinished(task.getDevice(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskFailed(ModuleDiscoveryTask task, Exception e) {
        // The exception is not logged here; a failure only moves the device to failedDevices and
        // skips its remaining tasks.
        taskFinished(task.getDevice(), false);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskFailed(ModuleDiscoveryTask task) {
        taskFinished(task.getDevice(), false);
    }
    

    /**
     * Starts the next discovery task or schedules the next device
     */
    private void taskFinished(BTrendDevice device, boolean success) {
        // Callbacks that arrive after cancellation or completion are ignored, so they never touch
        // the cleared maps or the closed encoder.
        if (!getJobState().equals(BJobState.running)) {
            return;
        }
        
        Object handle = device.getHandle();
        
        synchronized (lock) {
            QueuedDeviceDiscovery deviceDiscovery = activeDiscoveries.get(handle);
            
            if (deviceDiscovery != null) {
                // currentTask is null when the device had no tasks and continueNextDevice called
                // this method directly.
                if (logger.isLoggable(Level.FINE) && deviceDiscovery.currentTask != null) {
                    logger.fine(String.format("Finished discovery task \"%s\" for device \"%s\".", 
                        deviceDiscovery.currentTask.getClass().getName(), device.getDisplayName(null)));
                }
                
                // A failed task ends the device at once; any tasks still queued for it are never
                // started.
                if (success && deviceDiscovery.hasMoreTasks()) {
                    deviceDiscovery.startNextTask();
                } else {
                    // Uses the same escaped handle name that continueNextDevice used when it added
                    // the summary.
                    String prop = SlotPath.escape(handle.toString());
                    BModuleWizardDeviceSummary summary;
                    
                    if ((summary = (BModuleWizardDeviceSummary)
                        getInProgressDevices().get(prop)) != null)
                    {
                        // Summaries of successful devices simply leave inProgressDevices; only the
                        // job totals keep their numbers.
                        getInProgressDevices().remove(summary);
                        
                        if (!success) {
                            getFailedDevices().add(prop, summary);
                        }
                    }
                    // Removed from the active map before deviceFinished runs, so updateTotals
                    // counts the remaining devices without it and the completion check can see an
                    // empty map.
                    activeDiscoveries.remove(handle);
                    deviceFinished(deviceDiscovery);
                }
            }
        }
    }
    
    /**
     * Starts the next device if more exist or completes the job.
     */
    private void deviceFinished(QueuedDeviceDiscovery deviceDiscovery)  {
        // Runs with the lock held, because its only caller is taskFinished inside its synchronized
        // block; continueNextDevice below enters the same lock again, which Java monitors allow.
        updateTotals(deviceDiscovery);
        
        try {
            // Failed devices are written too, with whatever their finished tasks collected. A
            // write error is only logged and does not fail the job.
            deviceDiscovery.writeDiscoveries();
        } catch (IOException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "An unexpected error occurred writing a "
                    +"device's discoveries to disk.", e);
            }
        }
        
        // A queued device takes this one's place while any remain. The document is finished only
        // when nothing is queued and nothing is still running.
        if (!queuedDiscoveries.isEmpty()) {
            continueNextDevice();
        } else if (activeDiscoveries.isEmpty()) {
            finishAndCloseDocument();
            success();
        }
    }
    
    /**
     * Writes the document end, flushes the stream and clears the reference.
     */
    private void finishAndCloseDocument() {
        // Ends, flushes and closes the encoder in that order. Setting the field to null stops
        // complete from closing it a second time.
        try {
            docEncoder.encodeDocumentEnd();
            docEncoder.flush();
            docEncoder.close();
            docEncoder = null;
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "An unexpected error occurred writing the "
                    +"discovery document to disk.", e);
            }
        }
    }
    
    // Adds one finished device's summary into the job-wide counters and recomputes
    // remainingDevices from the current map and queue sizes, so it must run after the device has
    // left activeDiscoveries. New-item counts are added only for the discovery kinds that are
    // switched on. Found counts and the finished-device count are always added.
    private void updateTotals(QueuedDeviceDiscovery deviceDiscovery) {
        BModuleWizardDeviceSummary summary = deviceDiscovery.summary;
        
        setRemainingDevices(activeDiscoveries.size() + queuedDiscoveries.size());
        
        if (getDiscoverPoints()) {
            setTotalNewPointCount(getTotalNewPointCount() 
                + summary.getTotalNewPointCount());
        }
        
        if (getDiscoverHistories()) {
            setTotalNewHistoryCount(getTotalNewHistoryCount() 
                + summary.getTotalNewHistoryCount());
        }
        
        if (getDiscoverSchedules()) {
            setTotalNewScheduleCount(getTotalNewScheduleCount() 
                + summary.getTotalNewScheduleCount());
        }
        
        setTotalDevicesComplete(getTotalDevicesComplete() + 1);
        setTotalPointsFound(getTotalPointsFound() + summary.getTotalPointsFound());
        setTotalHistoriesFound(getTotalHistoriesFound() + summary.getTotalHistoriesFound());
        setTotalSchedulesFound(getTotalSchedulesFound() + summary.getTotalSchedulesFound());
    }
    
    /**
     * Starts the next enqueued device discovery if possible.
     */
    private void continueNextDevice() {
        
        // Callers from doRun take the lock fresh here; callers reached through deviceFinished
        // already hold it.
        synchronized (lock) {
            if (!queuedDiscoveries.isEmpty()) {
                
                QueuedDeviceDiscovery deviceDiscovery = queuedDiscoveries.poll();
                // Registered as active before its first task starts, so callbacks from that task
                // can find it through lookupDiscovery.
                activeDiscoveries.put(deviceDiscovery.device.getHandle(), 
                    deviceDiscovery);
                
                // The summary is published under the escaped device handle so its progress is
                // visible while discovery runs.
                getInProgressDevices().add(SlotPath.escape(
                    deviceDiscovery.device.getHandle().toString()), 
                    deviceDiscovery.summary);
                
                if (deviceDiscovery.hasMoreTasks()) {
                    deviceDiscovery.startNextTask();
                } else {
                    // This occurs when no tasks were created for a selected device.
                    taskFinished(deviceDiscovery.device, true);
                }
            }
        }
    }
    
    /**
     * Constructs the point discovery task. If a DND point option is selected and 
     * dndDiscovery is set, the {@link DisplayAndDirectoryDiscoveryTask} is used. Otherwise the 
     * {@link BDiscoverPointsJob#makeFullPointDiscoveryTask standard point discovery task} is used.
     * @param device the {@link BTrendDevice} to create the task for.
     * @param dndDiscovery whether to only discover points with a correlating DND.
     * @return a new ModuleDiscoveryTask for the device.
     */
    protected ModuleDiscoveryTask makePointDiscoveryTask(BTrendDevice device,
        boolean dndDiscovery) {
        ModuleDiscoveryTask task;
        
        // Both conditions must hold. A device selected without DND discovery gets the full task
        // even when a DND option is chosen, and false is then passed on as dndDiscovery.
        if (useDndPointDiscoveryTask() && dndDiscovery) {
            // The constraints database of the device's network supplies the TSOM specs passed to
            // the DND task.
            BConstraintsDbService db = 
                TrendUtil.getTrendNetwork(device).getConstraintsDbService();
            
            task = new DisplayAndDirectoryDiscoveryTask(device, db.getTsomSpecs(), 
                getAllowDuplicateDisplayItems(), this);
            // Patterns are added only for the matching-labels option and only when
            // splitDirectoryPatterns found a non-blank property; otherwise the DND task gets no
            // directory patterns.
            if (BPointDiscoveryOption.dndsMatchingLabels.equals(getPointOption()) &&
                directoryPatterns != null) 
            {
                for (String pattern : directoryPatterns) {
                    ((DisplayAndDirectoryDiscoveryTask)task)
                        .addGlobStyleDirectoryPattern(pattern);
                }
            }
        } else {
            task = BDiscoverPointsJob.makeFullPointDiscoveryTask(device, 
                dndDiscovery, getAllowDuplicateDisplayItems(), this);
        }
        
        return task;
    }
    
    // Chooses between the two kinds of point task by option ordinal. The two listed ordinals
    // select the DND task, and any other option makes makePointDiscoveryTask build the full task.
    private boolean useDndPointDiscoveryTask() {
        // ordinals of the DND point discovery options
        switch (getPointOption().getOrdinal()) {
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Delegates to {@link BDiscoverHistoryImportsJob}.
     */
    protected ModuleDiscoveryTask makeHistoryDiscoveryTask(BTrendDevice device) {
        // The job passes itself as host, so history results come back through addResult and the
        // task callbacks above.
        return BDiscoverHistoryImportsJob.makeHistoryDiscoveryTask(device, this);
    }
    
    /**
     * Delegates to {@link BDiscoverScheduleJob}.
     */
    protected ModuleDiscoveryTask makeScheduleDiscoveryTask(BTrendDevice device) {
        return BDiscoverScheduleJob.makeScheduleDiscoveryTask(device, this);
    }
    
    /**
     * Maintains the state and holds all the discoveries found from the device.
     */
    private class QueuedDeviceDiscovery {

////////////////////////////////////////////////////////////////
//Member Variables
////////////////////////////////////////////////////////////////
        
        private final Queue<ModuleDiscoveryTask> tasks = 
            new LinkedList<ModuleDiscoveryTask>();
        
        /**
         * Root for discovered points. Folders opened by pushPointFolder sit below it as
         * BTrendPointFolder children, nested in the order the task opens them.
         */
        private final BComponent discoveredPoints = new BComponent();
        /**
         * Holds only the histories that passed shouldAddHistory.
         */
        private final BComponent discoveredHistories = new BComponent();
        /**
         * Time schedules and calendars share this container; writeSchedules separates them by type
         * when writing.
         */
        private final BComponent discoveredSchedules = new BComponent();
        
        /**
         * Used as a stack: push and peek both work on the head, so peek returns the innermost open
         * folder.
         */
        private final Deque<BFolder> pointFolderStack = new LinkedList<BFolder>();
        
        /**
         * Null until the first task starts; cancel and the FINE log in taskFinished both check for
         * that.
         */
        private ModuleDiscoveryTask currentTask;

        /**
         * Number of tasks already finished when the current one started; it is used only for
         * progress.
         */
        private int tasksComplete;
        /**
         * Fixed at construction. It is zero when every discovery kind is switched off or
         * unsupported for this device.
         */
        private final int totalTasks;
        
        private final BTrendDevice device;
        private final boolean dndDiscovery;
        /**
         * Once the device starts, the job's inProgressDevices container holds this same object,
         * and the failedDevices container holds it if the device later fails.
         */
        private final BModuleWizardDeviceSummary summary;
        
////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////
        
        QueuedDeviceDiscovery(BTrendDevice device, boolean dndDiscovery) {
            this.device = device;
            this.dndDiscovery = dndDiscovery;
            
            // Existing counts are taken when doRun builds the discovery, before any device starts,
            // and are not set again later.
            summary = new BModuleWizardDeviceSummary();
            summary.setLabel(device.getDisplayName(null));
            summary.setIdentifierFromDevice(device);
            summary.setExistingPointCount(
                BModuleWizardSupport.countExistingPoints(device));
            summary.setExistingHistoryCount(
                BModuleWizardSupport.countExistingHistories(device));
            summary.setExistingScheduleCount(
                BModuleWizardSupport.countExistingSchedules(device));
            
            // Task order matters: points run before histories because shouldAddHistory searches
            // the points this device has already collected.
            if (getDiscoverPoints()) {
                ModuleDiscoveryTask t = makePointDiscoveryTask(device, dndDiscovery);
                tasks.add(t);
            }
            
            if (getDiscoverHistories()) {
                ModuleDiscoveryTask t = makeHistoryDiscoveryTask(device);
                tasks.add(t);
            }

            // Schedules are skipped for device groups without schedule support. That also lowers
            // totalTasks and so raises each remaining task's share of progress.
            if (getDiscoverSchedules() && deviceSupportSchedules(device)) {
                ModuleDiscoveryTask t = makeScheduleDiscoveryTask(device);
                tasks.add(t);
            }
            
            totalTasks = tasks.size();
        }
        
////////////////////////////////////////////////////////////////
//Public
////////////////////////////////////////////////////////////////

        boolean deviceSupportSchedules(BTrendDevice device) {
            // Reads the device group from the configured identity; this runs only once, while the
            // task list is built.
            BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
            
            // ordinals of the device groups without schedule support
            switch (identity.getDeviceGroup().getOrdinal()) {
                case 4:
                case 10:
                case 22:
                    return false;
                default:
                    return true;
            }
        }
        
        boolean hasMoreTasks() {
            return !tasks.isEmpty();
        }
        
        /**
         * Records how many tasks are done, takes the next task from the queue, starts it and shows
         * its name as the summary stage. tasksComplete is the total minus the tasks still queued
         * before the poll, so with three tasks it is 0, 1 and 2 at the first, second and third
         * start. Callers check hasMoreTasks first, because an empty queue would give a null task.
         */
        void startNextTask() {
            tasksComplete = totalTasks - tasks.size();
            
            currentTask = tasks.poll();
            currentTask.discover();
            
            summary.setStage(currentTask.getName());
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("Starting discovery task \"%s\" for "
                    +"device \"%s\".", currentTask.getClass().getName(), 
                        device.getDisplayName(null)));
            }
        }
        
        /**
         * Drops everything collected for the device and cancels the running task if one has
         * started. The queued tasks are not cancelled here; doCancel clears the job's maps right
         * after, so nothing starts them.
         */
        void cancel() {
            discoveredPoints.removeAll();
            discoveredHistories.removeAll();
            discoveredSchedules.removeAll();
            pointFolderStack.clear();
            
            if (currentTask != null) {
                currentTask.cancel();
            }
        }
        
        /**
         * Applies label stripping, then files the discovery by type and reports whether it was
         * kept. Points go under the innermost open folder or the root, schedules and calendars go
         * into discoveredSchedules, and histories go through shouldAddHistory, the only path that
         * can return false. The trailing '?' on each slot name lets the container make the name
         * unique, so two discoveries with the same formatted name are both kept.
         */
        boolean addDiscovery(BDiscoveredModule discovery) {
            boolean result = true;

            if (getStripDirectoryLabels()) {
                discovery.setLabel(stripPointFolderNames(discovery.getLabel()));
            }
            
            if (discovery instanceof BDiscoveredPoint) {
                BComponent parent;
                
                if (!pointFolderStack.isEmpty()) {
                    parent = pointFolderStack.peek();
                } else {
                    parent = discoveredPoints;
                }
                
                parent.add(discovery.getFormatedName()+'?', discovery);
            } else if (discovery instanceof BDiscoveredHistory) {
                result = shouldAddHistory((BDiscoveredHistory)discovery);
            } else if (discovery instanceof BDiscoveredTimeSchedule ||
                discovery instanceof BDiscoveredCalendar) 
            {
                discoveredSchedules.add(discovery.getFormatedName()+'?', discovery);
            }
            
            return result;
        }
        
        /**
         * Adds the history unless {@link #dndDiscovery} is true and the {@link 
         * BModuleWizardDiscoveryJob#getPointOption() pointOption} is not {@link 
         * BPointDiscoveryOption#allPointsAndDnds allPointsAndDnds}. In that case the history 
         * is only added if a discovered point references its plot source.
         * 
         * @param history the discovered history
         * @return whether the history was added
         */
        private boolean shouldAddHistory(BDiscoveredHistory history) {
            boolean add = true;
            
            if (dndDiscovery && !getPointOption()
                .equals(BPointDiscoveryOption.allPointsAndDnds)) 
            {
                Matcher matcher = 
                    PLOT_SOURCE_PATTERN.matcher(history.getPlotSource());
                
                // The plot source must start with one or two characters that are neither
                // whitespace nor digits, followed by digits. For "AB7 x" the groups are "AB" and
                // "7", so the point reference searched for is "AB7". Sources such as "ABC7" or
                // "7AB" do not match, and the history is rejected.
                if (matcher.matches()) {
                    String source = matcher.group(1) + matcher.group(2);
                    // Searches the whole point tree collected so far for this device, so it finds
                    // a point only if the point task has already run.
                    add = hasDisplayItemForHistorySource(source, discoveredPoints);
                } else {
                    add = false;
                }
            }
            
            if (add) {
                discoveredHistories.add(history.getFormatedName()+'?', history);
            }
            
            return add;
        }
        
        /**
         * Removes every occurrence of each open folder's display name from the label, collapses
         * runs of two or more spaces into one and trims the result. With open folders "Floor" and
         * "AHU", the label "AHU Floor Temp" becomes "Temp". With no folder open, only the trim is
         * applied.
         */
        private String stripPointFolderNames(String label) {
            if (!pointFolderStack.isEmpty()) {
                
                for (BFolder f : pointFolderStack) {
                    label = label.replace(f.getDisplayName(null), "");
                }
                
                Matcher matcher = CONSECUTIVE_WHITESPACE_PATTERN.matcher(label);
                label = matcher.replaceAll(" ");
            }
            
            return label.trim();
        }
        
        /**
         * Searches the discovered points and their folders for a point whose 
         * point reference matches the source.
         * @param source the history source reference
         * @param container the component to search
         * @return whether a matching point was found
         */
        private boolean hasDisplayItemForHistorySource(String source, 
            BComponent container) 
        {
            // Direct points are checked before the search goes into folders, depth first. The
            // first exact, case-sensitive match ends the search.
            for (BDiscoveredPoint p : container
                .getChildren(BDiscoveredPoint.class)) 
            {
                String pointRef = p.getPointReference();
                if (source.equals(pointRef)) {
                    return true;
                }
            }
            
            for (BFolder f : container.getChildren(BFolder.class)) {
                if (hasDisplayItemForHistorySource(source, f)) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Creates a BTrendPointFolder that records the directory instance, places it under the
         * innermost open folder or under the root when none is open, gives it the name as its
         * display name and makes it the new innermost folder. Each call must be matched by
         * popPointFolder, otherwise later points are filed inside this folder.
         */
        void pushPointFolder(String name, int instance) {
            BComponent parent = pointFolderStack.isEmpty() 
                ? discoveredPoints 
                : pointFolderStack.peek();
            
            BTrendPointFolder folder = new BTrendPointFolder();
            folder.setDirectoryNumber(instance);
            parent.add(name+'?', folder);
            parent.setDisplayName(folder.getPropertyInParent(), BFormat.make(name), null);
            
            pointFolderStack.push(folder);
        }
        
        /**
         * Closes the innermost folder. With no folder open the call does nothing, so an unmatched
         * end cannot throw.
         */
        void popPointFolder() {
            if (!pointFolderStack.isEmpty()) {
                pointFolderStack.pop();
            }
        }
        
        /**
         * Writes one device section: the device start with the summary's new-item counts, then the
         * point tree, the histories and the schedules, then the device end. It runs once per
         * device from deviceFinished with the job lock held, so sections from devices running at
         * the same time never interleave in the document.
         */
        void writeDiscoveries() throws IOException {
            docEncoder.encodeDeviceStart(
                device,
                summary.getTotalNewPointCount(),
                summary.getTotalNewHistoryCount(),
                summary.getTotalNewScheduleCount());
            
            writePoints(discoveredPoints);
            writeHistories();
            writeSchedules();
            
            docEncoder.finishEncodeDevice();
        }
        
        /**
         * Walks the point tree depth first, in slot order. Each BTrendPointFolder is wrapped in
         * folder start and end records that carry its unescaped slot name and directory number.
         * The root container writes no folder record of its own, and any other BFolder is
         * descended into without a record.
         */
        private void writePoints(BComponent parent) throws IOException {
            boolean directory = parent instanceof BTrendPointFolder;
            
            if (directory) {
                String name = SlotPath.unescape(parent.getName());
                docEncoder.startPointFolder(name, 
                    ((BTrendPointFolder)parent).getDirectoryNumber());
            }
            
            for (Property p : parent.getDynamicPropertiesArray()) {
                BValue child = parent.get(p);
                
                if (child instanceof BFolder) {
                    writePoints((BComponent)child);
                } else if (child instanceof BDiscoveredPoint) {
                    docEncoder.encodePoint((BDiscoveredPoint)child);
                }
            }
            
            if (directory) {
                docEncoder.endPointFolder();
            }
        }
        
        /**
         * Writes the kept histories in child order.
         */
        private void writeHistories() throws IOException {
            for (BDiscoveredHistory history :
                discoveredHistories.getChildren(BDiscoveredHistory.class))
            {
                docEncoder.encodeHistory(history);
            }
        }
        
        /**
         * Every time schedule is written before any calendar, whatever order they were found in.
         */
        private void writeSchedules() throws IOException {
            for (BDiscoveredTimeSchedule schedule :
                discoveredSchedules.getChildren(BDiscoveredTimeSchedule.class)) 
            {
                docEncoder.encodeTimeSchedule(schedule);
            }
            
            for (BDiscoveredCalendar calendar :
                discoveredSchedules.getChildren(BDiscoveredCalendar.class)) 
            {
                docEncoder.encodeCalendar(calendar);
            }
        }
        
        /**
         * Updates the progress of the device discovery summary using the 
         * percentage of tasks completed and the progresses percentage of
         * the current task. This puts each tasks percentage on equal grounds.
         * For example, with two tasks, 25% progress for points can only contribute 12.5% 
         * progress to the summary.
         * @param taskProgress percentage of the current task's progress.
         */
        private void taskProgressed(int taskProgress) {
            // With three tasks, one finished and the current one at 60 percent, the finished tasks
            // give 33 and the current task adds 20, so the summary shows 53.
            int percentTasksComplete = (int)(tasksComplete 
                / (double)totalTasks * MAX_PERCENTAGE);
            
            summary.setProgress(percentTasksComplete + (int)(taskProgress / (double)totalTasks));
        }
        
    }

////////////////////////////////////////////////////////////////
//Private Data
////////////////////////////////////////////////////////////////
    
    private final Queue<QueuedDeviceDiscovery> queuedDiscoveries = 
        new LinkedList<QueuedDeviceDiscovery>();
    
    // Devices wait in queuedDiscoveries in target order until continueNextDevice moves them into
    // this map, keyed by device handle. Entries leave the map one by one in taskFinished, or all
    // at once on cancel. Task callbacks also reach both collections, which is why they are used
    // under lock.
    private final 
        Map<Object, QueuedDeviceDiscovery> activeDiscoveries = 
            new HashMap<Object, QueuedDeviceDiscovery>();
    
    // Number of devices queued at the start; it serves as the fixed denominator for job progress.
    private int maxQueuedDeviceCount;
    // Trimmed glob patterns, or null when the property was blank.
    private String[] directoryPatterns;
    
    // Guards both discovery collections, the in-progress and failed containers, and the per-device
    // writes to the document.
    private final Object lock = new Object();
    
    // Open from doRun until finishAndCloseDocument or complete sets it to null; writeDiscoveries
    // uses it directly.
    private ModuleWizardFileEncoder docEncoder;
    
    // Captures one or two leading characters that are neither digits nor whitespace, then the
    // digits that follow; shouldAddHistory ignores anything after the digits.
    private static final Pattern PLOT_SOURCE_PATTERN = 
        Pattern.compile("([^\\s\\d]{1,2})(\\d+).*");
    // Matches runs of two or more plain spaces only; tabs and other whitespace are left alone.
    private static final Pattern CONSECUTIVE_WHITESPACE_PATTERN = 
        Pattern.compile(" {2,}");
    
    // Upper limit on devices discovered at the same time; the rest wait in queuedDiscoveries.
    private static final int MAX_CONCURRENT_DEVICE_DISCOVERIES = 3;
    // Kept as a double so the progress arithmetic divides in floating point before the result is
    // cut to an int.
    private static final double MAX_PERCENTAGE = 100.0;

    // Shared by the job and its inner device discoveries, and bound to the TREND_SYSTEM_DISCOVERY
    // logger name.
    private final TrendContextualisedLogger logger = TrendLogUtil
        .getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);

}
