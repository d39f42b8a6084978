/*
 * Checked exception that carries a message describing an export fault.
 */
package com.honeywell.trend.driver.core.schedule;

public class ExportFaultException extends Exception
{
  private static final long serialVersionUID = 4035524469873493287L;

  public ExportFaultException(String message)
  {
    super(message);
  }
}
