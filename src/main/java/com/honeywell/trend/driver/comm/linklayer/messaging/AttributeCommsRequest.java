/*
 * Base for attribute comms requests whose frames need a unique transaction id and a matching
 * response type. The subclass supplies the T1 character, which picks the id sequence, and every
 * reply is wrapped as an AttributeCommsResponse.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

public abstract class AttributeCommsRequest extends RequestMessage
  implements IUniqueTransactionSequence, IResponseMapped{
  
  public static final char U_TYPE = 'u';
  
  public static final char V_TYPE = 'v';
  
  public static final char T_TYPE = 't';

  public abstract char getT1Field();
  
  public AttributeCommsRequest(char frameType, byte[] frameData, int dataLength)
  {
    super(frameType, frameData, dataLength);
  }
  

  public AttributeCommsRequest(char frameType, byte[] frameData){
    super(frameType, frameData);
  }

  public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg){
    // Each T1 type has its own id sequence; any character other than t, u or v throws at runtime.
    switch (getT1Field()){
      case 't': 
        return puidg.AttributeTComms;
      case 'u': 
        return puidg.AttributeUComms;
      case 'v': 
        return puidg.AttributeVComms;
    }
    throw new RuntimeException("Unexpected T1 field for AttributeCommsRequest '" + getT1Field() + "'");
  }

  public boolean getRequiresUidSequence()
  {
    return true; }
  
  public ResponseMessage getExpectedResponse(ResponseMessage respMsg) {
    // Wraps the given response without checking its type.
    return new AttributeCommsResponse(respMsg);
  }
}
