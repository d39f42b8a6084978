/*
 * Builds an overview query with job byte 5 and an empty body for any target, defaulting to the
 * local CNC, and maps the reply to OverviewCommsResponse. Whether a unique transaction id is
 * needed is fixed for each instance when it is constructed. When one is needed, it comes from the
 * general purpose sequence.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

/**
 * <pre>
 * OverviewCommsRequest
 *
 * Asks a device for its overview details (job byte 5, empty body).
 * The reply is wrapped as an OverviewCommsResponse.
 * </pre>
 */
public class OverviewCommsRequest
  extends RequestMessage
  implements IResponseMapped, IUniqueTransactionSequence
{

  /* [Constructor] */
  /**
   * Creates an OverviewCommsRequest Message addressed to the local CNC.
   */
  public OverviewCommsRequest()
  {
    // Defaults to needing no transaction id sequence.
    this (TrendDeviceAddress.LOCAL_CNC, false);
  }

  public OverviewCommsRequest(boolean requiresUid)
  {
    this (TrendDeviceAddress.LOCAL_CNC, requiresUid);
  }

  /**
   * Builds the 7bit Trend Frame for the given target address.
   */
  public OverviewCommsRequest(TrendDeviceAddress target, boolean requiresUid)
  {
    // The frame is built for each instance from the given target, and no length argument is
    // passed, unlike the fixed-frame map requests.
    super('7', CoreBuildingUtils.make7bitSingleFrame(
        target, 
        'w',
        '0',
        '0',
        (byte) 5,
        new byte[0] //empty query field set for 7bit 
        ));

    // Stored in a final field, so getRequiresUidSequence gives the same answer for the whole life
    // of the request.
    requiresUidSequence = requiresUid;
  }

  /* [Overridden Methods] */
  /**
   * From interface {@link IResponseMapped} - wraps the received response
   * as an OverviewCommsResponse.
   */
  @Override
  public final ResponseMessage getExpectedResponse(ResponseMessage received) 
  {
    return new OverviewCommsResponse(received);
  }

  @Override
  public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg)
  {
    return puidg.GeneralPurposeComms;
  }

  @ Override
  public boolean getRequiresUidSequence()
  {
    return requiresUidSequence;
  }

  /* [Internal] */
  private final boolean requiresUidSequence;
}
