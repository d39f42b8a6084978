/*
 * Runtime exception raised with a message when a value cannot be converted to a required type.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Used when a cast to another type cannot be safely performed.
 */
public class InvalidCastException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

public InvalidCastException(String message)
{
   super(message);
}
}
