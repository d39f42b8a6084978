/*
 * One calendar entry, written as a structured "D" parameter at its index. It adds itself to a
 * change tree only when its change state matches the state being built. It also defines equality
 * as same index plus equivalent parameters.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;

import java.util.Objects;

public class StructuredCalendarEntry extends StructuredEvent
{

  @Override
  protected String getStructuredParameterName()
  {
    return "D";
  }

  void updateTreeForChangeState(ModuleElement parentElement, ScheduleElementChangeState changeState)
  {
    // Entries in any other state add nothing, so one pass per state builds only that state's part
    // of the tree.
    if (getChangeState() != changeState)
    {
      return;
    }
    if (changeState != ScheduleElementChangeState.DELETED)
    {
      // Non-deleted entries carry their parameters as children of the indexed "D" element, so the
      // controller receives the new values.
      ParameterElement structuredElement = new ParameterElement(getStructuredParameterName(), getIndex(), -1,
                                                                ParameterType.STRUCTURED);
      updateStrategyElementChangeTree(structuredElement, true);
      parentElement.addElement(structuredElement);
    }
    else
    {
      // A deleted entry needs only its bare indexed element, with no parameter children.
      parentElement.addElement(new ParameterElement(getStructuredParameterName(), index, -1, ParameterType.STRUCTURED));
    }


  }

  public void copyParameters(StructuredCalendarEntry source)
  {
    copyEventParameters(source);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    StructuredCalendarEntry other = (StructuredCalendarEntry)obj;
    // Both the index and the parameters must match. Export matching calls equivalent alone, so an
    // identical event at another index still counts as a match there.
    return index == other.index && equivalent(other);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(index, label, dateOption, startDay, startMonth, startYear, endDay, endMonth, endYear, dayOfWeek,
                        weekOfMonth);
  }

}
