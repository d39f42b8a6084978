package com.honeywell.trend.driver.comm.support;

/**
 * Enumeration of parsed list operation types
 */
public enum ListOperationType
{
  /**
   * The default case encodes no operation type encountered by the parser
   */
  NO_OPERATION,

  /**
   * Move to the first module in the list.
   */
  MOVE_FIRST,

  /**
   * Move to the next module in the list.
   */
  MOVE_NEXT,

  /**
   * Move to the previous module in the list.
   */
  MOVE_PREVIOUS,

  /**
   * Move to the last module in the list.
   */
  MOVE_LAST
}
