/*
 * Is the callback set a point discovery task uses to report results, with discovered points
 * grouped between folder start and end calls.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTaskHost;

public interface PointDiscoveryTaskHost
    extends ModuleDiscoveryTaskHost
{
  void startPointFolder(BTrendDevice device, String label, int directoryInstance);

  void addResult(BTrendDevice device, BDiscoveredPoint pt);

  void endPointFolder(BTrendDevice device);
}
