/*
 * Chooses how a proxy point is written from its device. Non-structured devices get
 * NonStructuredPointWriteOperations. Structured devices get IQEcoPointWriteOperations when the
 * device group is IqEco and IQ3AndIQ4PointWriteOperations otherwise, each wrapped with the point
 * in a new TrendPointWrite.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

public class TrendPointWriteFactory
{
  /***
   * This method contains the logic to instantiate ITrendPointWrite
   * object,which is used to write trend proxy point.
   * @param device currently which is writing the point value
   * @param writePoint the point to be written
   * @return the object of ITrendPointWrite 
   * 
   */
  public static ITrendPointWrite getTrendPointWrite(BTrendDevice device,BTrendProxyExt writePoint)
  {
    boolean isStructured = TrendUtil.isDeviceStructured(device);
    ITrendPointWrite objPointWrite = null;
    if (isStructured)
    {
      // The device group is read only for structured devices, and a fresh operations object is
      // created on every call, so nothing is shared between writes.
      BPrimaryDeviceClassEnum deviceGroup = device.getConfiguration().getIdentification()
          .getDeviceGroup();
      if (deviceGroup.equals(BPrimaryDeviceClassEnum.IqEco))
      {
        objPointWrite = new TrendPointWrite(writePoint, new IQEcoPointWriteOperations());
      }
      else
      {
        objPointWrite = new TrendPointWrite(writePoint, new IQ3AndIQ4PointWriteOperations());
      }
    }
    else
    {
      objPointWrite = new TrendPointWrite(writePoint, new NonStructuredPointWriteOperations());
    }
      
    return objPointWrite;
  }
}
