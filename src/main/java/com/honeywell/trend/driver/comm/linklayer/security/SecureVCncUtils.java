/*
 * Static helpers for the secure VCNC handshake. They check the server's nonce, check that
 * authentication with SSH is offered, and check the server proof. They also turn an authentication
 * error into a lexicon message. Only static methods are provided.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.AuthenticationResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionFirstRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionFirstResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionSecondRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionSecondResponse;

import javax.baja.util.Lexicon;

/**
 * Miscellaneous utility methods for the secure VCNC protocol.
 *
 */
public final class SecureVCncUtils
{
  /** Indicates that the Authentication message also relates to an SSH connection. */
  public static final int AUTHENTICATION_AND_SSH  = 1;
  /** Indicates that the Authentication message is only for user authentication. */
  public static final int AUTHENTICATION_ONLY     = 2;
  
  /**
   * The private constructor stops instances from being made.
   */
  private SecureVCncUtils() {}
  
  public static boolean hasValidNonce(VCncEncryptionFirstRequest firstRequest, VCncEncryptionFirstResponse firstResponse)
  {
    // The server's full nonce must begin with the client's nonce. For example, client "ab" and
    // full "abXY" passes, while "xYab" fails.
    return firstResponse.getFullNonce().startsWith(firstRequest.getClientNonce());
  }
  
  public static boolean serverSupportsAuthenticationAndSsh(VCncEncryptionFirstResponse response)
  {
    // Returns true if any advertised type equals AUTHENTICATION_AND_SSH (1). AUTHENTICATION_ONLY
    // alone returns false.
    for (int type : response.getAuthenticationTypes())
    {
      if (type == AUTHENTICATION_AND_SSH)
      {
        return true;
      }
    }
    return false;
  }
  
  public static boolean hasValidServerProof(VCncEncryptionSecondRequest secondRequest, VCncEncryptionSecondResponse secondResponse)
      throws Exception
  {
    return secondResponse.matchesServerProof(secondRequest);
  }
  
  public static String getAuthenticationFailureMessage(ResponseMessage response)
  {
    // The error comes from getError for authentication responses, and from the raw frame text
    // otherwise.
    String key = null;
    String error;
    if (response instanceof AuthenticationResponse)
    {
      error = ((AuthenticationResponse)response).getError();
    }
    else
    {
      error = response.getFrameAsString();
    }
    
    // A switch on a null String throws NullPointerException, so a null error skips straight to the
    // fallback key.
    if (error != null)
    {
      switch (error)
      {
        case ISecureVCncConstants.SVCNC_NOT_READY:
          key = "vcnc.errorAuthNotReady";
          break;
          
        case ISecureVCncConstants.UNEXPECTED_RESPONSE:
        case ISecureVCncConstants.ILLEGAL_REQUEST:
          key = "vcnc.errorInvalidAuthentication";
          break;
          
        case ISecureVCncConstants.NO_USERS_CONFIGURED:
          key = "vcnc.errorNoUsers";
          break;
          
        case ISecureVCncConstants.NOT_AUTHORISED:
          key = "vcnc.errorUnauthorised";
          break;
          
        default:
          // EMPTY
          break;
      }
    }
    
    // Any code not listed, for example an unknown frame text, maps to vcnc.errorAuthOther.
    if (key == null || key.isEmpty())
    {
      key = "vcnc.errorAuthOther";
    }
    
    // The key picks the lexicon entry, and the original error text is passed along with it.
    return LEX.get(key, error);
  }
  
  private static final Lexicon LEX = Lexicon.make(SecureVCncUtils.class);
}
