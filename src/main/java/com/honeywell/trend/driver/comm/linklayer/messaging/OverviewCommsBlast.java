/*
 * Sends one prebuilt overview frame whose body is the constant defined in OverviewCommsReply.
 * Unlike the request classes here, it defines no expected response and no transaction id sequence
 * of its own.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

/**
 * <pre>
 * Overview comms message (job byte 7) addressed to the zero address and
 * carrying the base supervisor definition. It is always sent through the
 * local CNC.
 * </pre>
 */
public class OverviewCommsBlast
  extends RequestMessage
{

  /* [Constructor] */
  /**
   * Creates an OverviewCommsBlast Message from the prebuilt 7bit Trend Frame
   * and assigns it to the base RequestMessage.
   */
  public OverviewCommsBlast()
  {
    //use global defined bytes
    
    super('7', PREBUILT_OVERVIEW_COMMS_BLAST_FRAM_7BIT, PREBUILT_OVERVIEW_COMMS_BLAST_FRAM_7BIT.length);

    // Every blast goes through the local CNC; RemoteLanMapRequest shows the opposite call,
    // cancelForceThroughLocalCnc, for frames that must not.
    super.forceTransactionThroughLocalCnc();
  }
  
  /**
   * This is the frame, built once and used to build the 
   * underlying RequestMessage object.
   */
  private final static byte[]
    PREBUILT_OVERVIEW_COMMS_BLAST_FRAM_7BIT = 
      CoreBuildingUtils.make7bitSingleFrame(
        TrendDeviceAddress.ZERO_ADDRESS, 
        'w',
        '0',
        '0',
        (byte) 7,
        OverviewCommsReply.BASE_SUPERVISOR_DEFINITION
        ); 

  
}
