/*
 * Holds the time-value periods of one day profile, kept sorted by start time as they are added.
 * copyAndMarkChanges reconciles these periods with a source profile by pairing them in index
 * order. It reuses indices and marks each period NEW, MODIFIED, UNCHANGED or DELETED.
 * updateTreeForChangeState then emits one profile element per state, containing only the matching
 * periods.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class StructuredDayProfile
{

  public StructuredDayProfile(final int index)
  {
    this.index = index;
  }

  public int getIndex()
  {
    return index;
  }

  public void addPeriod(final StructuredTimeValuePair timeValuePair)
  {
    periods.add(timeValuePair);
    // Re-sorting after every add keeps periodAt and getTimeValuePairs in time order no matter what
    // order periods arrive in.
    periods.sort(StructuredDayProfile::comparePeriodsByStartTime);
  }

  public int size()
  {
    return periods.size();
  }

  public StructuredTimeValuePair periodAt(final int index)
  {
    return periods.get(index);
  }

  public List<StructuredTimeValuePair> getTimeValuePairs()
  {
    // Read-only view that reflects later changes to the list.
    return Collections.unmodifiableList(periods);
  }

  /**
   * Sort by start time, but secondary by index.
   */
  private static int comparePeriodsByStartTime(final StructuredTimeValuePair p1, final StructuredTimeValuePair p2)
  {
    final int cmp = p1.getTime().compareTo(p2.getTime());
    if (cmp != 0)
    {
      return cmp;
    }
    // Ties on start time order by index. Two periods at 08:00 with indices 3 and 1 sort as 1 then
    // 3.
    return p1.getIndex() - p2.getIndex();
  }

  public boolean anyPeriodsWithChangeState(ScheduleElementChangeState changeState)
  {
    return periods.stream().anyMatch(x -> x.getChangeState() == changeState);
  }

  /**
   * Deep-copies the source periods in their current order, leaving each source period independent
   * of this profile.
   */
  public void copy(StructuredDayProfile source)
  {
    periods.clear();
    for (StructuredTimeValuePair period : source.periods)
    {
      periods.add(new StructuredTimeValuePair(period));
    }
  }

  public void copyAndMarkChanges(StructuredDayProfile source)
  {
    // Existing periods are paired with source periods by position in index order. Example:
    // existing indices 1, 2, 3 against two source periods reuses 1 and 2 and marks 3 DELETED.
    // Existing 1 and 2 against four source periods adds new periods 3 and 4.
    periods.sort(Comparator.comparingInt(StructuredTimeValuePair::getIndex));
    Queue<StructuredTimeValuePair> existingPeriods = new ArrayDeque<>(periods);
    periods.clear();
    int nextIndex = 0;
    for (StructuredTimeValuePair sourcePeriod : source.periods)
    {
      if (!existingPeriods.isEmpty())
      {
        StructuredTimeValuePair existingPeriod = existingPeriods.poll();
        // A reused slot counts as MODIFIED only if its time or value differs. Otherwise it stays
        // UNCHANGED and produces no message.
        if (!existingPeriod.equivalent(sourcePeriod.getTime(), sourcePeriod.getValue()))
        {
          existingPeriod.setTime(sourcePeriod.getTime());
          existingPeriod.setValue(sourcePeriod.getValue());
          existingPeriod.setChangeState(ScheduleElementChangeState.MODIFIED);
        }
        else
        {
          existingPeriod.setChangeState(ScheduleElementChangeState.UNCHANGED);
        }
        periods.add(existingPeriod);
        // Tracking the last reused index makes new periods continue numbering after it.
        nextIndex = existingPeriod.getIndex();
      }
      else
      {
        StructuredTimeValuePair newPeriod = new StructuredTimeValuePair();
        newPeriod.setIndex(++nextIndex);
        newPeriod.setTime(sourcePeriod.getTime());
        newPeriod.setValue(sourcePeriod.getValue());
        newPeriod.setChangeState(ScheduleElementChangeState.NEW);
        periods.add(newPeriod);
      }

    }

    // Leftover periods stay in the list so a DELETED tree can still name their indices. After
    // this, the list is ordered as paired, then new, then deleted rather than by time.
    while (!existingPeriods.isEmpty())
    {
      StructuredTimeValuePair existingPeriod = existingPeriods.poll();
      existingPeriod.setChangeState(ScheduleElementChangeState.DELETED);
      periods.add(existingPeriod);
    }
  }


  @Override public int hashCode()
  {
    return Objects.hash((Object[])periods.toArray());
  }

  @Override public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }

    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof StructuredDayProfile))
    {
      return false;
    }

    return periodsAreEqual((StructuredDayProfile)obj);
  }

  private boolean periodsAreEqual(StructuredDayProfile other)
  {
    if (this.periods.size() != other.periods.size())
    {
      return false;
    }
    for (int i = 0; i < this.periods.size(); i++)
    {
      StructuredTimeValuePair p1 = this.periods.get(i);
      StructuredTimeValuePair p2 = other.periods.get(i);
      // Equality is positional and compares only time and value, ignoring index and change state.
      if (!p1.getTime().equals(p2.getTime()) || !p1.getValue().equals(p2.getValue()))
      {
        return false;
      }
    }
    return true;
  }

  void updateTreeForChangeState(final AbstractStrategyElement parentElement, final String profileElementName,
                                final int profileElementIndex, final ScheduleElementChangeState changeState)
  {
    // When no period has this state, nothing is added to the parent, so it can stay empty and send
    // no message.
    if (!anyPeriodsWithChangeState(changeState))
    {
      return;
    }

    ParameterElement profileElement = new ParameterElement(profileElementName, profileElementIndex, -1,
                                                           ParameterType.STRUCTURED);
    for (StructuredTimeValuePair period : periods)
    {
      if (period.getChangeState() != changeState)
      {
        continue;
      }
      if (changeState != ScheduleElementChangeState.DELETED)
      {
        profileElement.addElement(period.toStrategyElementChangeTree());
      }
      else
      {
        // A deleted period needs only its bare indexed "P" element, without time or value.
        profileElement.addElement(new ParameterElement("P", period.getIndex(), -1, ParameterType.STRUCTURED));
      }
    }

    parentElement.addElement(profileElement);

  }

  private final List<StructuredTimeValuePair> periods = new ArrayList<>();
  private final int index;
}
