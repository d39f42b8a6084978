/*
 * Lists driver warning kinds; PROBLEMATIC_TUNING_POLICY is its only constant.
 */
package com.honeywell.trend.driver.core;

public enum DriverWarningType
{
  PROBLEMATIC_TUNING_POLICY
}
