/*
 * Logger wrapper that puts a context prefix, such as a system, LAN or device name, in front of
 * every message and hands it to a java.util.logging logger. Levels, handlers and filters are
 * those of the wrapped logger, so the level set for a logger name applies to every wrapper of
 * it. The prefix can be changed later, for example once a component knows its place. Records
 * carry no source class or method (logp with nulls), so handlers show the logger name rather than
 * this wrapper as the source.
 */
package com.honeywell.trend.driver.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through a java.util.logging logger, prefixing each message with the context prefix.
 */
public class TrendContextualisedLogger
{
  public TrendContextualisedLogger(String contextPrefix, Logger delegate)
  {
    this.contextPrefix = contextPrefix;
    this.delegate = delegate;
  }

  public String getContextPrefix()
  {
    return contextPrefix;
  }

  /**
   * Applies to messages logged after the call.
   */
  public void setContextPrefix(String contextPrefix)
  {
    this.contextPrefix = contextPrefix;
  }

  public boolean isLoggable(Level level)
  {
    return delegate.isLoggable(level);
  }

  public void log(Level level, String msg)
  {
    delegate.logp(level, null, null, prefixed(msg));
  }

  public void log(Level level, String msg, Throwable thrown)
  {
    delegate.logp(level, null, null, prefixed(msg), thrown);
  }

  /**
   * The parameter fills the {0} placeholder of the message, as in java.util.logging.
   */
  public void log(Level level, String msg, Object param)
  {
    delegate.logp(level, null, null, prefixed(msg), param);
  }

  /**
   * The parameters fill the {0}, {1}, ... placeholders of the message, as in java.util.logging.
   */
  public void log(Level level, String msg, Object[] params)
  {
    delegate.logp(level, null, null, prefixed(msg), params);
  }

  public void severe(String msg)
  {
    log(Level.SEVERE, msg);
  }

  public void warning(String msg)
  {
    log(Level.WARNING, msg);
  }

  public void info(String msg)
  {
    log(Level.INFO, msg);
  }

  public void fine(String msg)
  {
    log(Level.FINE, msg);
  }

  public void finer(String msg)
  {
    log(Level.FINER, msg);
  }

  public void finest(String msg)
  {
    log(Level.FINEST, msg);
  }

  /**
   * A null or empty prefix leaves the message as it is; otherwise a space separates the two.
   */
  private String prefixed(String msg)
  {
    String prefix = contextPrefix;
    return (prefix == null || prefix.isEmpty()) ? msg : prefix + ' ' + msg;
  }

  /**
   * Volatile, because the prefix is set by one thread (e.g. in started()) while others log.
   */
  private volatile String contextPrefix;

  private final Logger delegate;
}
