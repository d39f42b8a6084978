/*
 * Declares one accessor that returns the implementer's TrendContextualisedLogger.
 */
package com.honeywell.trend.driver.core;

/**
 * Implemented by objects that provide a logger prefixed with their own context.
 */
public interface IContextualLoggable
{
  TrendContextualisedLogger getContextLogger();
}
