/*
 * Watches component events and, when the history grouping names include a device attribute, has
 * the network's history extension rebuild metadata for every device that has a trend history
 * import. event takes the grouping names either from a changed historyPropertiesToGroupBy slot or
 * from an added BHistoryGroup. handleHistoryGroupChange decides whether any of those names is a
 * device attribute, and rebuildMetadataForHistories finds the devices and schedules one update for
 * each.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryGroup;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.util.BNameList;

/**
 * Listens for changes to the historyPropertiesToGroupBy slot on the BHistoryGroup
 * and rebuilds history metadata when device attributes are used for grouping.
 */
public class HistoryGroupSubscriber extends Subscriber {
    /**
     * The network given here is both the base for the import search and the owner of the history
     * extension that schedules the updates.
     */
    HistoryGroupSubscriber(BTrendNetwork network)
    {
        this.network = network;
    }

    /* (non-Javadoc)
     * @see javax.baja.sys.Subscriber#event(javax.baja.sys.BComponentEvent)
     */
    public void event(BComponentEvent event)
    {
        // A change of the grouping slot carries the new names; an added history
        // group carries its own grouping names.
        if (event.getId() == 0) // property changed
        {
            if("historyPropertiesToGroupBy".equals(event.getSlotName())) { 
            	// The slot's new value is read as a BNameList; changes to any other slot are
            	// ignored.
            	BNameList groups = (BNameList)event.getValue();
            	handleHistoryGroupChange(groups);
            }
        }
        else if (event.getId() == 1) // property added
        {
            // Only an added BHistoryGroup triggers a check; other added properties are ignored.
            if (event.getValue() instanceof BHistoryGroup) {
                BHistoryGroup historyGroup = (BHistoryGroup) event.getValue();
                BNameList groups = historyGroup.getHistoryPropertiesToGroupBy();
                handleHistoryGroupChange(groups);
            }
        }
    }

    private void handleHistoryGroupChange(BNameList groups) {
        // The loop stops at the first device attribute name, so one rebuild runs however many such
        // names there are. Names a, deviceX and deviceY give one rebuild, and no matching name
        // gives none.
        for (String group : groups.getNames())
        {
            if (!HistoryGroupingHelper.isDeviceAttributeMetadataName(group)) {
        		continue;
        	}
            rebuildMetadataForHistories();
        	break;
        }
    }

    /**
     * Walk the history imports on the network and rebuild the metadata for the histories on the associated devices.
     */
    private void rebuildMetadataForHistories() 
    {
        // The cast requires the network's history extension to be a BTrendHistoryNetworkExt. It is
        // made before the try, so the catch below does not cover it.
        BTrendHistoryNetworkExt historyNetworkExt = (BTrendHistoryNetworkExt)network.getHistoryNetworkExt();
        try {
			HashSet<Object> handles = new HashSet<Object>();
        	ArrayList<BTrendDevice> devices = new ArrayList<BTrendDevice>();
        	// scan imports for devices
			BOrd ord = BOrd.make( "bql:select from TrendN4:TrendHistoryImport" );
			// The BQL query is resolved against the network, so it finds the trend history imports
			// beneath it.
			Cursor<BTrendHistoryImport> cursor = ((BITable)ord.resolve(network).get()).cursor();
			try {
			while (cursor.next()) {
				BTrendHistoryImport import_ = (BTrendHistoryImport)cursor.get();
				BTrendDevice device = TrendUtil.getTrendDevice(import_);
				Object handle = device.getHandle();
				// Devices are deduplicated by handle, so a device with several imports is
				// scheduled only once.
				if (!handles.contains(handle)) {
					devices.add(device);
					handles.add(handle);
				}
			}
			} finally {
				cursor.close();
			}
			// rebuild history metadata for each device
			Iterator<BTrendDevice> it = devices.iterator();
			while( it.hasNext() ) {
				BTrendDevice device = it.next();
				// Scheduling starts only after the scan has finished, so an exception while
				// scanning schedules no device at all.
				historyNetworkExt.scheduleHistoryMetadataUpdate(device);
			}
		} catch (Exception ex) {
			 // Errors are logged only at FINEST, through the extension's logger, and are not
			 // rethrown.
			 TrendContextualisedLogger logger = historyNetworkExt.getLogger();
			 if(logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "Unexpected error rebuilding history metadata on group change.", ex);
		}
    }

    private final BTrendNetwork network;
}
