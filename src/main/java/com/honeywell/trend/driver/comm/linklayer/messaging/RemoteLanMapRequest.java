/*
 * Builds a LAN map request aimed at a remote LAN by filling the addressing bytes of a fixed frame
 * template with the given destination. It maps the reply to RemoteLanMapResponse, so the reply is
 * validated and parsed like a local map reply. Behaviour not defined here is inherited from
 * LocalCncDetailsRequest.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

/**
 * RemoteLanMapRequest( field code => "NS" )
 *
 * Asks for the network address map of a remote LAN. The reply is wrapped
 * as a RemoteLanMapResponse.
 */
public class RemoteLanMapRequest
  extends LocalCncDetailsRequest
{

  /* [Constructors] */
  /**
   * Creates a RemoteLanMapRequest Message by setting the addressing data of the
   * 7bit Trend Frame for the given remote LAN and assigning it to the base
   * RequestMessage. The transaction is not forced through the local CNC.
   * 
   * @param destVN the remote LAN to interrogate
   */
  public RemoteLanMapRequest(byte destVN)
  {
    // The template's length is passed as the frame length, so the addressing update must keep the
    // frame the same size.
    super('7', 
        CoreBuildingUtils.updateFramesAddressingData(
          INTERNETWORK_MAP_FRAME_7BIT, 
          (byte) 0, 
          (byte) 126,
          (byte) 126,
          destVN
          ),
        INTERNETWORK_MAP_FRAME_7BIT.length);

    super.cancelForceThroughLocalCnc();
  }

/* [Internal] */
  /**
   * The request frame bytes (7-bit), from STX to ETX.
   */
  private static final byte[] INTERNETWORK_MAP_FRAME_7BIT =
    new byte[]
    {
        2, //STX
        126, 0,
        110, //'n'
        48, 53, //"05"
        5,
        126, 126,
        78, 83, //"NS"
        3 //ETX
    };

  /* [Overridden Methods] */
  /**
   * Wraps the received response as a RemoteLanMapResponse.
   */
  @Override
  public final ResponseMessage getExpectedResponse(ResponseMessage rspFrame)
  {
    return new RemoteLanMapResponse(rspFrame);
  }
}
