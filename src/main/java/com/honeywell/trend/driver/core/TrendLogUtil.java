/*
 * Static factory for Trend loggers. Each LOGGER_NAMES constant maps to a java.util.logging logger
 * name, and the resolved logger is wrapped in a TrendContextualisedLogger with a context prefix.
 * Each call makes a new wrapper, but java.util.logging returns the same underlying logger for the
 * same name, so levels and handlers are shared by every wrapper of that name.
 */
package com.honeywell.trend.driver.core;

import java.util.logging.Logger;

final public class TrendLogUtil
{
  /**
   * The private constructor means the class is used only through its static methods.
   */
  private TrendLogUtil()
  { }
  
  /**
   * The wrapper keeps the prefix and delegates to the named java.util.logging logger.
   */
  public static TrendContextualisedLogger getLogger(LOGGER_NAMES loggerName, String contextPrefix)
  {
    Logger delegate = Logger.getLogger(loggerName.getLoggerName());

    return new TrendContextualisedLogger(contextPrefix, delegate);
  }

  /**
   * For callers with no LAN or system context, this uses the fixed "[-]" prefix through getLogger.
   */
  public static TrendContextualisedLogger getUnprefixedLogger(LOGGER_NAMES loggerName)
  {
    return TrendLogUtil.getLogger(loggerName, "[-]"); // placeholder prefix
  }
  
  /**
   * Fixes the set of logger names, so logging levels are set per name; the names are dot-separated
   * strings under "trend".
   */
  public enum LOGGER_NAMES
  {
    TREND_HISTORY_DISCOVERY("trend.discovery.history"),
    TREND_ALARMS("trend.alarms"),
    TREND_MIGRATION("trend.migration"),
    TREND_LAN_MANAGER("trend.manager.lan"),
    TREND_DEVICE_MANAGER("trend.manager.device"),
    TREND_COMMS_IO("trend.comms.io"),
    TREND_V_CNC("trend.vcnc.connections"),
    TREND_HISTORY("trend.history"),
    TREND_TIME_SCHEDULES("trend.schedules"),
    TREND_SYSTEM_DISCOVERY("trend.discovery.system"),
    TREND_POINT_READ_WRITE("trend.points"),
    TREND_POINT_DISCOVERY("trend.discovery.points"),
    TREND_SCHEDULE_DISCOVERY("trend.discovery.schedules"),
    TREND_TSOM("trend.tsom"),
    TREND_TIME_SYNC("trend.timesync"),
    TREND_SYSTEM("trend.system");

    private final String loggerName;
    
    private LOGGER_NAMES(String loggerName)
    {
      this.loggerName = loggerName;
    }

    public String getLoggerName()
    {
      return loggerName;
    }
  }

}
