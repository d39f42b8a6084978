/*
 * Per-controller rules for writes: whether a point is writable, whether override is supported, and
 * how its write query is built.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.core.point.BTrendProxyExt;

public interface ITrendPointWriteOperations {

  boolean  isWritablePoint(BTrendProxyExt proxyExt);

  boolean isControllerSupportsOverride(BTrendProxyExt proxyExt);

  String createQuery(BTrendProxyExt proxyExt, boolean isStructured);
}
