/*
 * Shared constants for secure VCNC authentication: anonymous credentials, the error codes a VCNC
 * may return, and the timeouts for SSH and the authentication messages.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

public interface ISecureVCncConstants
{
  static final String ANONYMOUS_USER             = "anonymous";
  static final String ANONYMOUS_PASSWORD         = "anonymous";
  
  /**
   * SecureVCncUtils compares error texts against these codes. UNEXPECTED_RESPONSE is also set
   * locally when a second response fails to parse.
   */
  static final String SVCNC_NOT_READY            = "NOT_READY";
  static final String NO_USERS_CONFIGURED        = "NO_USERS";
  static final String ILLEGAL_REQUEST            = "ILLEGAL_REQUEST";
  static final String NOT_AUTHORISED             = "NOT_AUTHORISED";
  static final String UNEXPECTED_RESPONSE        = "UNEXPECTED_RESPONSE";

  // the SSH connection default timeout (10 seconds)
  static final long SSH_CONNECTION_TIMEOUT_MS = 10000;
  
  // the TEC/VCNC Authentication message response timeout in milliseconds
  public final static int AUTHENTICATION_MSG_RESPONSE_TIMEOUT_MS = 10000;
  
  // the TEC/VCNC Authentication message time-out between dispatches
  public final static int AUTHENTICATION_MSG_DISPATCH_TIMEOUT_MS = 5000;
}
