/*
 * Selects strict or lenient parsing of module and parameter text.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * TextCommsSpecConformanceMode indicates how strict the logic should be when
 * parsing text strings.
 */
public enum TextCommsSpecConformanceMode
{
    STRICT,
    LENIENT
}
