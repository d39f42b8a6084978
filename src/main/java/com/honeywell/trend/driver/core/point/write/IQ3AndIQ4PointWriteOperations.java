/*
 * Applies IQ3/IQ4 write rules. A point can be written when its parent control point is writable.
 * Override support needs both general support and a qualifying item reference. Query building is
 * left to the shared comms creator.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import javax.baja.control.BControlPoint;

/**This class performs IQ3/IQ4 specific point write operations like creating query to be queried to Device,
 * checking for writable points etc. */
public class IQ3AndIQ4PointWriteOperations extends TrendPointWriteCommsCreator
                                           implements ITrendPointWriteOperations {

  @Override
  public boolean isWritablePoint (BTrendProxyExt proxyExt) {
    BControlPoint ctrlPoint = proxyExt.getParentPoint();
    return ctrlPoint.isWritablePoint();
  }

  @Override
  public boolean isControllerSupportsOverride (BTrendProxyExt proxyExt) {
    boolean output = false;
    if(!isOverriddenSupported(proxyExt)) {
      return output;
    }
    String pointReference = TrendPointUtil.findItemReferenceFromExt (proxyExt);
    // After trimming, the reference must be non-null and at least two characters long, and it must
    // start with w, S, D or I; "S5" passes, while "S" and "K3" do not.
    if(null != pointReference && pointReference.trim().length() > 1) {
      switch (pointReference.trim().charAt (0)) {
        case 'w':
        case 'S':
        case 'D':
        case 'I':
          output = true;
          break;
        default:
          output = false;
          break;
      }
    }
    return output;
  }

  @Override
  public String createQuery (BTrendProxyExt proxyExt, boolean isStructured) {
    return createCommsQuery(proxyExt, isStructured, this);
  }
}
