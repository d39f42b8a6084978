package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTaskHost;

/**
 * A task host used for history discoveries.
 */
public interface HistoryDiscoveryTaskHost extends ModuleDiscoveryTaskHost {

    /**
     * Add a result to the host.
     * @param target device against which the driver-history scan task was performed
     * @param result the discovered history
     */
    public void addResult(BTrendDevice target, BDiscoveredHistory result);

}
