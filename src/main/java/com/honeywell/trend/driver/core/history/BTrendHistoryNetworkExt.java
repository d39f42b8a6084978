/*
 * Extends the Trend network's history support with a collection threshold percentage and
 * debounced, per-device refreshes of history metadata. Display-name changes come in through
 * handleDisplayNameChange, which walks the affected components down to Trend devices. Each device
 * gets an updateHistoryMetadata action scheduled ten seconds ahead, and a newer request for the
 * same device cancels the older one. When the action fires, doUpdateHistoryMetadata removes the
 * pending ticket and refreshes metadata for every BTrendHistoryImport of that device.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendDeviceFolder;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BNameMap;

/**
 * Supervisory object for the THx history import model.
 */
@NiagaraType
@NiagaraProperty(
        name = "historyImportCollectionThreshold",
        type = "int",
        defaultValue = "DEFAULT_COLLECTION_THRESHOLD",
        flags = 8,
        facets = {
                @Facet(name = "BFacets.MIN", value = "MIN_COLLECTION_THRESHOLD"),
                @Facet(name = "BFacets.MAX", value = "MAX_COLLECTION_THRESHOLD"),
                @Facet(name = "BFacets.PRECISION", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"percent\")")
        }
)
@NiagaraAction(
        name = "updateHistoryMetadata",
        parameterType = "BTrendDevice",
        defaultValue = "new BTrendDevice()",
        flags = 2052
)
public class BTrendHistoryNetworkExt extends BHistoryNetworkExt {

    // region: historyImportCollectionThreshold
    private static final int DEFAULT_COLLECTION_THRESHOLD = 50;
    // The threshold is a percentage limited to 5–100 through the MIN and MAX facets, with a
    // default of 50 and no decimal places.
    private static final int MIN_COLLECTION_THRESHOLD = 5;
    private static final int MAX_COLLECTION_THRESHOLD = 100;

    public static final Property historyImportCollectionThreshold = newProperty(
            8,
            DEFAULT_COLLECTION_THRESHOLD,
            BFacets.make(
                    BFacets.make(
                            BFacets.make(
                                    BFacets.make(BFacets.MIN, MIN_COLLECTION_THRESHOLD),
                                    BFacets.make(BFacets.MAX, MAX_COLLECTION_THRESHOLD)),
                            BFacets.make(BFacets.PRECISION, 0)),
                    BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("percent"))));

    public int getHistoryImportCollectionThreshold() {
        return getInt(historyImportCollectionThreshold);
    }

    public void setHistoryImportCollectionThreshold(int v) {
        setInt(historyImportCollectionThreshold, v, null);
    }
    // endregion: historyImportCollectionThreshold

    // region: updateHistoryMetadata
    public static final Action updateHistoryMetadata = newAction(2052, new BTrendDevice(), null);


    // Invoking the action routes to doUpdateHistoryMetadata, which is also the action that
    // Clock.schedule fires after the delay.
    public void updateHistoryMetadata(BTrendDevice parameter) {
        invoke(updateHistoryMetadata, parameter, null);
    }
    // endregion: updateHistoryMetadata

    //region Type & logging
    public static final Type TYPE = Sys.loadType(BTrendHistoryNetworkExt.class);

    @Override
    public Type getType() {
        return TYPE;
    }

    TrendContextualisedLogger getLogger() {
        return logger;
    }

    private static final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);
    //endregion

    //region Obtaining a handle to the model
    public static synchronized void handleDisplayNameChange(final BComponent component, final Class<? extends BComponent> childClass, final BNameMap current, final BNameMap prev) {
        // This method is static and synchronized, so display-name changes from every network are
        // handled one at a time.
        BTrendNetwork network = TrendUtil.getTrendNetwork(component);
        BTrendHistoryNetworkExt ext = (BTrendHistoryNetworkExt) network.getHistoryNetworkExt();
        // With previous names present, only slots whose display name changed are updated, and a
        // slot missing from the previous map counts as "". For example, a device slot that goes
        // from "Boiler" to "Boiler A" is scheduled, while unchanged slots and values that are not
        // of childClass are skipped. A slot missing from the current map also counts as "".
        if(!prev.isNull()) {
            HashMap<String,String> c = new HashMap<>();
            HashMap<String, String> p = new HashMap<>();
            DisplayNameUtils.populateMapWithDisplayNames(current, c);
            DisplayNameUtils.populateMapWithDisplayNames(prev, p);
            p.keySet().forEach(slotName -> c.putIfAbsent(slotName, ""));
            for(Map.Entry<String, String> names: c.entrySet()) {
                String slotName = names.getKey();
                String displayName = names.getValue();
                if(!displayName.equals(p.getOrDefault(slotName, ""))) {
                    BValue value = component.get(slotName);
                    if(childClass.isInstance(value)) {
                        ext.updateHistoryMetadataForAllDevices((BComponent)value);
                    }
                }
            }
        } else {
            // No previous display names: update all devices below the component.
            ext.updateHistoryMetadataForAllDevices(component);
        }
    }

    private void updateHistoryMetadataForAllDevices(final BComponent parent) {
        // Recursion only goes into LANs and device folders, so devices found under other component
        // types are not updated.
        if(parent instanceof BTrendDevice) {
            scheduleHistoryMetadataUpdate((BTrendDevice)parent);
        } else {
            for(final BComponent child: parent.getChildComponents()) {
                if(child instanceof BTrendDevice) {
                    scheduleHistoryMetadataUpdate((BTrendDevice)child);
                } else if(child instanceof BTrendLan || child instanceof BTrendDeviceFolder) {
                    updateHistoryMetadataForAllDevices(child);
                }
            }
        }
    }
    //endregion

    //region Device metadata updates
    private static final BRelTime DEFERRED_METADATA_UPDATE_DELAY = BRelTime.makeSeconds(10);

    private final HashMap<Object, Clock.Ticket> pendingMetadataUpdateTickets = new HashMap<>();

    /**
     * Schedule a delayed call to the doUpdateHistoryMetadata method for this device.
     * A device 'handle' is used to keep an map of single unique scheduled metadata updates for the device.
     */
    public void scheduleHistoryMetadataUpdate(final BTrendDevice device) {
        try {
            // The device handle is the map key, so requests for the same device collapse into one
            // pending ticket.
            Object deviceHandle = device.getHandle();
            // schedule a new update.
            Clock.Ticket ticket = Clock.schedule(this, DEFERRED_METADATA_UPDATE_DELAY, updateHistoryMetadata, device);
            synchronized (pendingMetadataUpdateTickets) {
                // If a previous one is pending then cancel it and register the new ticket.
                // Otherwise, if no pending metadata update, then register a new ticket.
                Clock.Ticket existing = pendingMetadataUpdateTickets.getOrDefault(deviceHandle, null);
                if (existing != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(String.format("%s Cancelling existing scheduled history metadata update.", device.getLoggerPrefix()));
                    }
                    existing.cancel();
                    pendingMetadataUpdateTickets.replace(deviceHandle, ticket);
                } else {
                    pendingMetadataUpdateTickets.put(deviceHandle, ticket);
                }
            }
            if(logger.isLoggable(Level.FINE))
                logger.fine(String.format("%s Scheduling update of history metadata for %d seconds time.", device.getLoggerPrefix(), DEFERRED_METADATA_UPDATE_DELAY.getSeconds()));
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Unexpected error scheduling history metadata update.", e);
            }
        }
    }

    public void doUpdateHistoryMetadata(final BTrendDevice device) {
        try {
            Object deviceHandle = device.getHandle();
            // before triggering the update, clear it out of the pending updates map.
            synchronized(pendingMetadataUpdateTickets) {
                // The ticket is removed before the work starts, so a request that arrives during
                // the update schedules a fresh run instead of cancelling a ticket that has already
                // fired.
                pendingMetadataUpdateTickets.remove(deviceHandle);
            }

            // Each import logs through its own contextual logger and is refreshed in child order.
            // One failing import ends the loop for the remaining imports of that device, because
            // the catch surrounds the whole loop.
            for(BTrendHistoryImport historyImport: (BTrendHistoryImport[]) device.getHistories().getChildren(BTrendHistoryImport.class)) {
                TrendContextualisedLogger importLogger = historyImport.getContextLogger();
                if(importLogger.isLoggable(Level.FINE)) {
                    importLogger.fine("Updating metadata for history import.");
                }
                HistoryGroupingHelper.addOrUpdateHistoryMetadata(historyImport);
            }
        } catch (Exception e) {
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Unexpected error performing history metadata update for device.", e);
            }
        }
    }
    //endregion
}
