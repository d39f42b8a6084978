// Stand-in for the host API class com.tridium.history.BHistory: a history of the history
// database: its config, display name format, metadata slots and its records, oldest first, kept
// within the config's capacity by its full policy.
package com.tridium.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BHistory extends BComponent implements BIHistory
{
  public static final Property config = newProperty(0, new BHistoryConfig(), null);
  public static final Property displayNameFormat = newProperty(0, BFormat.DEFAULT, null);

  private final List<BTrendRecord> records = new ArrayList<>();

  public BHistory() { }

  public BHistory(BHistoryConfig config) { setConfig(config); }

  public BHistoryConfig getConfig() { return (BHistoryConfig)get(config); }
  public void setConfig(BHistoryConfig v) { set(config, v, null); }

  public static void setHistoryDisplayNameFormat(BIHistory history, BFormat format, Context cx)
  {
    ((BHistory)history).set(displayNameFormat, format, cx);
  }

  /** Adds a record at the end; a full history drops its oldest (roll) or refuses it (stop, false). */
  public synchronized boolean append(BTrendRecord record)
  {
    int max = getConfig().getCapacity().getMaxRecords();
    if (max > 0 && records.size() >= max)
    {
      if (getConfig().getFullPolicy() == BFullPolicy.stop) return false;
      records.remove(0);
    }
    records.add(record);
    return true;
  }

  /** Keeps only the newest records the capacity allows. */
  public synchronized void trim()
  {
    int max = getConfig().getCapacity().getMaxRecords();
    while (max > 0 && records.size() > max) records.remove(0);
  }

  /** The records timestamped from start to end, both included; a null bound is open. */
  public synchronized List<BTrendRecord> getRecords(BAbsTime start, BAbsTime end)
  {
    List<BTrendRecord> out = new ArrayList<>();
    for (BTrendRecord r : records)
    {
      BAbsTime t = r.getTimestamp();
      if ((start == null || !t.isBefore(start)) && (end == null || !t.isAfter(end))) out.add(r);
    }
    return out;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistory.class);
}
