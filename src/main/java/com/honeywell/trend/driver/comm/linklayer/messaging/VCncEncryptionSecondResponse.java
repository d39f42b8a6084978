/*
 * Holds the second authentication reply from a VCNC and gives back the SSH user, SSH port and
 * forwarding port it carries. The constructor decides success or error once: a NAK keeps the frame
 * text as the error, and any other frame is parsed into fields by a parameter visitor. A reply
 * counts as a success only if the parsed fields are complete. The server proof is checked later
 * with matchesServerProof, against the matching second request.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.security.ISecureVCncConstants;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementVisitor;

import java.util.Base64;

/**
 * Message to notify the client about a successful authentication and the configuration of the forwarded ports for
 * the SSH channel. 
 *
 */
public class VCncEncryptionSecondResponse extends AuthenticationResponse
{
  public VCncEncryptionSecondResponse(ResponseMessage respMsg)
  {
    super(respMsg);
    
    // For a NAK the raw frame text becomes the error, so SecureVCncUtils can map it to a message.
    if (!respMsg.isNAK())
    {
      if (parseResponseParameters(respMsg.getFrameAsString()))
      {
        setSuccess();
      }
      else
      {
        setError(ISecureVCncConstants.UNEXPECTED_RESPONSE);
      }
    }
    else
    {
      setError(respMsg.getFrameAsString());
    }
  }
  
  private boolean parseResponseParameters(String datafield)
  {
    // Only a frame that begins with the Y parameter is parsed; anything else leaves every field at
    // its default and reports failure.
    if (datafield.startsWith("Y="))
    {
      parseResponseAsTextComms(datafield, new ResponseVisitor());
      // Type and server proof are not required here; the proof is checked separately by
      // matchesServerProof.
      return (sshSessionUser != null && !sshSessionUser.isEmpty() && 
              sshPort > 0 && forwardingPort > 0);
    }
    return false;
  }
  
  public int getType()
  {
    return type;
  }
  
  public String getSshUserName()
  {
    return sshSessionUser;
  }
  
  public int getSshPort()
  {
    return sshPort;
  }
  
  public int getSshForwardingPort()
  {
    return forwardingPort;
  }
  
  public boolean matchesServerProof(VCncEncryptionSecondRequest request)
      throws Exception
  {
    String datafield = getFrameAsString();
    
    // pos must be above 0, so an S parameter at the very start, or a missing one, yields false.
    int pos = datafield.indexOf(",S=\"");
    if (pos > 0)
    {
      // The signed text is the client auth message, a comma, then the frame before the S
      // parameter; for frame Y=1,S="q" this is clientMsg + ",Y=1".
      String serverAuthMsg = request.getClientAuthMessage() + ',' + datafield.substring(0, pos);
      byte[] proof = request.createServerProof(serverAuthMsg);
      String expectedProof = Base64.getEncoder().encodeToString(proof);
      // If no S parameter was parsed, serverProof is null and equals returns false.
      return expectedProof.equals(serverProof);
    }
    return false;
  }
  
  private class ResponseVisitor implements StrategyElementVisitor
  {
    public void beginVisitTree()
    {
      // EMPTY
    }
    
    public void endVisitTree()
    {
      // EMPTY
    }
    
    public void beginVisitModule(ModuleElement module)
    {
      // EMPTY
    }
    
    public void beginVisitStructuredElements()
    {
      // EMPTY
    }
    
    public void endVisitStructuredElements()
    {
      // EMPTY
    }
    
    public void endVisitModule(ModuleElement module)
    {
      // EMPTY
    }
    
    /**
     * Names other than Y, P, F, U and S are ignored, and a repeated name overwrites the earlier
     * value.
     */
    public void beginVisitParameter(ParameterElement parameter)
    {
      ParameterValue val = parameter.getParameterValue();
      switch (parameter.getName())
      {
        case "Y":
          type = ParameterValue.toInt(val);
          break;
          
        case "P":
          sshPort = ParameterValue.toInt(val);
          break;
          
        case "F":
          forwardingPort = ParameterValue.toInt(val);
          break;
          
        case "U":
          sshSessionUser = ParameterValue.toString(val);
          break;
          
        case "S":
          serverProof = ParameterValue.toString(val);
          break;
      }
    }
    
    public void endVisitParameter(ParameterElement parameter)
    {
      // EMPTY
    }
  }
  
  /**
   * These stay 0 or null until the visitor sets them, which is what the completeness check in
   * parseResponseParameters relies on.
   */
  private int type;
  private int sshPort;
  private int forwardingPort;
  private String serverProof;
  private String sshSessionUser;
}
