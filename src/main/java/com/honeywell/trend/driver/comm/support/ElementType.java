package com.honeywell.trend.driver.comm.support;

/**
 * Enumeration of element types supported by the class hierarchy
 */
public enum ElementType
{
  /**
   * The default element does not encode any particular type information.
   */
  NO_ELEMENT,

  /**
   * This element is associated with a comms specifiction module
   */
  MODULE,

  /**
   * Identifies an element in the hierarchy as rerpresenting a communications parameter
   */
  PARAMETER

}
