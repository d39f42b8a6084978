/*
 * Builds the job byte 12 overview frame once, when the class loads, and gives each instance its
 * own clone of it. BASE_SUPERVISOR_DEFINITION is also the body of OverviewCommsBlast, so changing
 * it changes both frames. Static fields initialise in textual order, so the definition must stay
 * above the prebuilt frame; otherwise make7bitSingleFrame would receive null.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.ITrendFrameConstants;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * <pre>
 * OverviewCommsReply
 * 
 * Overview comms reply (job byte 12) addressed to the zero address and
 * carrying the base supervisor definition. It is always sent through the
 * local CNC.
 * </pre>
 */
public class OverviewCommsReply
  extends RequestMessage
  implements ITrendFrameConstants
{

  /* [Constructor] */
  /**
   * Creates an OverviewCommsReply Message by cloning the series of bytes that
   * form this message as a 7bit Trend Frame - and assigning it to the
   * base RequestMessage.
   */
  public OverviewCommsReply()
  {
    //use global defined bytes
    
    super('7', ByteArrayUtil.clone(PREBUILT_OVERVIEW_COMMS_REPLY), PREBUILT_OVERVIEW_COMMS_REPLY.length);

    // Like the blast, the reply is always routed through the local CNC, so the two overview frames
    // share their routing as well as their body.
    super.forceTransactionThroughLocalCnc();
  }
  
  //the base supervisor definition Constant: "!000C270011B@2" followed by two NUL bytes
  protected final static byte[] BASE_SUPERVISOR_DEFINITION =
         new byte[]
           {
             33, //'!'
             48, 48, 48, 67, 50, //"000C2"
             55, 48, //"70"
             48, 49, 49, //"011"
             66, 64, //"B@"
             50, //'2'
             0, 0
           };

  /**
   * This is the frame, built once and used to build the 
   * underlying RequestMessage object.
   */
  private final static byte[]
    PREBUILT_OVERVIEW_COMMS_REPLY = 
      CoreBuildingUtils.make7bitSingleFrame(
        TrendDeviceAddress.ZERO_ADDRESS, 
        'w',
        '0',
        '0',
        (byte) 12,
        BASE_SUPERVISOR_DEFINITION
        ); 

  
}
