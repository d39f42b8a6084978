/*
 * Holds shared string constants for points: Java boolean text, the Trend "I"/"O" and "1"/"0"
 * forms, parenthesis markers, and key prefixes found in point text values, such as value,
 * overridden value, overridden flag and status.
 */
package com.honeywell.trend.driver.core.point;

/**
 * All constants related to points.
 */
public interface IPointConstants
{
  /** The {@link String} representation for a <code>true</code> value */
  public static final String BOOLEAN_TRUE_STRING = "true";

  /** The {@link String} representation for a <code>false</code> value */
  public static final String BOOLEAN_FALSE_STRING = "false";

  /** The TREND representation for a <code>true</code> value */
  public static final String BOOLEAN_TRUE = "I";

  /** The TREND representation for a <code>false</code> value */
  public static final String BOOLEAN_FALSE = "O";

  /** The TREND representation for a <code>true</code> value using integer representation */
  public static final String BOOLEAN_TRUE_INT = "1";

  /** The TREND representation for a <code>false</code> value using integer representation */
  public static final String BOOLEAN_FALSE_INT = "0";

  /** The text for identifying an open parenthesis within a point text value */
  public static final String OPEN_PARENTHESES = "(";

  /** The text for identifying a closed parenthesis within a point text value */
  public static final String CLOSED_PARENTHESES = ")";

  /** Key for presentation value text */
  public static final String VALUE_KEY = "V=";

  /** Key for presentation overridden value text */
  public static final String OVERRIDDEN_VALUE_KEY = "v=";

  /** Key for the overridden flag */
  public static final String OVERRIDDEN_KEY = "^=";

  /** Key for state value */
  public static final String STATUS_VALUE_KEY = "S=";

  /**
   * Holds the same text as BOOLEAN_TRUE_STRING.
   */
  public static final String TRUE_TEXT = "true";
}
