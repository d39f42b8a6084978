/*
 * Unchecked exception for an operation that is not valid in the object's current state, for
 * example a visitor used before its destination is set or a session used after it is closed.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Thrown when an operation cannot be carried out in the current state.
 */
public class InvalidOperationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public InvalidOperationException()
  {
    super();
  }

  public InvalidOperationException(String message)
  {
    super(message);
  }
}
