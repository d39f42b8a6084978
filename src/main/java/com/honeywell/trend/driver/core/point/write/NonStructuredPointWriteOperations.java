/*
 * Write rules for non-structured controllers: writability comes from the parent control point,
 * override is never supported, and query building comes from the shared comms creator.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import javax.baja.control.BControlPoint;

/**This class performs Non-IQ controllers specific point write operations like creating query to be queried to Device,
 * checking for writable points etc. */
public class NonStructuredPointWriteOperations extends TrendPointWriteCommsCreator
                                               implements ITrendPointWriteOperations {
  @Override
  public boolean isWritablePoint (BTrendProxyExt proxyExt) {
    BControlPoint ctrlPoint = proxyExt.getParentPoint();
    return ctrlPoint.isWritablePoint();
  }

  /**
   * Always false, so TrendPointWrite's fallback update always checks these points.
   */
  @Override
  public boolean isControllerSupportsOverride (BTrendProxyExt proxyExt) {
    //For non-structured devices, not required method
    return false;
  }


  @Override
  public String createQuery (BTrendProxyExt proxyExt, boolean isStructured) {
    return createCommsQuery(proxyExt, isStructured, this);
  }
}
