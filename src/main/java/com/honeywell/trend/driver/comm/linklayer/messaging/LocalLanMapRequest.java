/*
 * Builds a fixed 7-bit request for the local network address map and always routes it through the
 * local CNC. Its transaction id comes from the network map sequence. The reply it receives is
 * wrapped as a LocalLanMapResponse, which the caller then validates and parses.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * <pre>
 * LocalLanMapRequest( field code => "NS" )
 *
 * Asks the local CNC for its network address map. The reply is wrapped
 * as a LocalLanMapResponse.
 * </pre>
 */
public class LocalLanMapRequest
  extends RequestMessage
  implements IResponseMapped, IUniqueTransactionSequence
     
{

/* [Constructor] */
  /**
   * Creates a LocalLanMapRequest Message by cloning 
   * the series of bytes that form this request message as a 7bit Trend Frame - and assigning
   * it to the base RequestMessage. The transaction is always forced through the local CNC.
   */
  public LocalLanMapRequest()
  {
    
    // Each instance gets its own copy of the static frame, so writes to this instance's frame
    // bytes cannot change the shared template used by later requests.
    super('7', ByteArrayUtil.clone(LOCAL_LAN_MAP_FRAME_7BIT), LOCAL_LAN_MAP_FRAME_7BIT.length);

    this.forceTransactionThroughLocalCnc();
  }

  /* [Internal] */
  /**
   * The request frame bytes (7-bit), from STX to ETX.
   */
  private static final byte[] LOCAL_LAN_MAP_FRAME_7BIT = 
    new byte[]
    {  
       2, //STX
       0, 0,
       110, //'n'
       48, 51, //"03"
       5,
       48, 48, //"00"
       78, 83, //"NS"
       3 //ETX
       };  

  /* [Overridden Methods] */
  /**
   * From interface {@link IResponseMapped} - wraps the received response
   * as a LocalLanMapResponse.
   */
  @Override
  public final ResponseMessage getExpectedResponse(ResponseMessage received) 
  {
    return new LocalLanMapResponse(received);
  }

  @Override
  public boolean getRequiresUidSequence()
  {
    // Always true, so every local map request asks for a unique transaction id sequence.
    return true;
  }

  @Override
  public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg)
  {
    // Map requests that return this field share one sequence, kept apart from the general purpose
    // and attribute groups.
    return puidg.NetworkMapComms;
  }
}
