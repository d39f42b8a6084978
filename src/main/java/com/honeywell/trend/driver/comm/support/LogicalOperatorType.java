package com.honeywell.trend.driver.comm.support;

/**
 * Types of logical operators used by the parser to represent boolean logic and numeric logic statements in a message
 * request
 */
public enum LogicalOperatorType
{
  /**
   * No operator type has been encountered for the default state of this type.
   */
  NONE,

  /**
   * Represents the logical "and" operation.
   */
  LOGICAL_AND,

  /**
   * Represents the logical "or" operation.
   */
  LOGICAL_OR
}
