/*
 * Adds nothing to LocalLanMapResponse: a remote map reply is checked and parsed with the same NS,
 * NG and NB rules. Only its type differs, and that type is what RemoteLanMapRequest returns from
 * getExpectedResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * This provides the indirection for the frame data received from the trend exchange.
 * 
 */
public class RemoteLanMapResponse
  extends LocalLanMapResponse
  implements IValidatableResponse
{

  /* [Constructors] */
  /**
   * Wraps the actual underlying frame data.
   */
  public RemoteLanMapResponse(long receptionStartTime, char frameType, byte[] rawData, int rawDataLength)
  {
    super(receptionStartTime, frameType, rawData, rawDataLength);
  }

  /**
   * Wraps the actual underlying frame data.
   */
  public RemoteLanMapResponse(long receptionStartTime, char frameType, byte[] rawData)
  {
    super(receptionStartTime, frameType, rawData);
  }

  /**
   * Wraps an already received response message.
   */
  public RemoteLanMapResponse(ResponseMessage prePopulated)
  {
    super(prePopulated);
  }
}
