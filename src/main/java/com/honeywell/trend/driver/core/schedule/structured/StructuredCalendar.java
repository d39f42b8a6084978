/*
 * Holds calendar entries in insertion order. For one change state at a time, it asks every entry
 * to attach its own element under the given calendar module element.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.ModuleElement;

import java.util.ArrayList;
import java.util.List;

public class StructuredCalendar
{

  public Iterable<StructuredCalendarEntry> getEntries()
  {

    // Returns a snapshot, so later addEntry calls do not affect an iteration already in progress.
    return new ArrayList<>(entries);
  }

  public void addEntry(StructuredCalendarEntry entry)
  {
    entries.add(entry);
  }

  public void updateTreeForChangeState(ModuleElement calendarElement, ScheduleElementChangeState state)
  {
    for (StructuredCalendarEntry event : getEntries())
    {
      event.updateTreeForChangeState(calendarElement, state);
    }

  }


  private final List<StructuredCalendarEntry> entries = new ArrayList<>();
}
