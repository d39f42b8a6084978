/*
 * Applies IQeco write rules. Writability comes from the parent control point, override support
 * only from references of type D, and query building from the shared comms creator.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import javax.baja.control.BControlPoint;

/**This class performs IQecoPlus specific point write operations like creating query to be queried to Device,
 * checking for writable points etc. */
public class IQEcoPointWriteOperations extends TrendPointWriteCommsCreator
                                        implements ITrendPointWriteOperations {
  @Override
  public boolean isWritablePoint (BTrendProxyExt proxyExt) {
    BControlPoint ctrlPoint = proxyExt.getParentPoint();
    return ctrlPoint.isWritablePoint();
  }

  @Override
  public boolean isControllerSupportsOverride (BTrendProxyExt proxyExt) {
    String pointReference = TrendPointUtil.findItemReferenceFromExt (proxyExt);
    boolean output = false;
    if(!isOverriddenSupported(proxyExt)) {
      return output;
    }
    // After trimming, the reference must have at least two characters and start with 'D'; "D12"
    // passes, while "D" and "S12" do not.
    if(null != pointReference && pointReference.trim().length() > 1 &&
        pointReference.trim().charAt (0) == 'D'){
      output = true;
    }
    return output;
  }
  @Override
  public String createQuery (BTrendProxyExt proxyExt, boolean isStructured) {
    return createCommsQuery(proxyExt, isStructured, this);
  }
}
