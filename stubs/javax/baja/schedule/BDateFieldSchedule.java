// Stand-in for the host API schedule that BDateSchedule.getDaySchedule()/getMonthSchedule()/
// getYearSchedule() and BWeekAndDaySchedule.getWeeksOfMonth() give: one field of a date (day of
// month, month, year, weekday or week of month) and the set of codes it may take; an empty set
// takes any value. BDateSchedule and BWeekAndDaySchedule give the codes their meaning.
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDateFieldSchedule extends BComponent
{
  public static final Property set = newProperty(0, BOrdinalSet.EMPTY, null);
  public static final Property singleSelection = newProperty(0, false, null);

  public BOrdinalSet getSet() { return (BOrdinalSet)get(set); }

  public void setSet(BOrdinalSet v) { set(set, v, null); }

  public void setSingleSelection(boolean v) { setBoolean(singleSelection, v, null); }

  /** Whether the field takes any value. */
  public boolean getAlwaysEffective() { return getSet().isEmpty(); }

  /** The code, or -1 for any value. */
  int getCode()
  {
    int[] ordinals = getSet().getOrdinals();
    return ordinals.length == 0 ? -1 : ordinals[0];
  }

  /** Sets one code, or any value for -1. */
  void setCode(int code)
  {
    setSet(code == -1 ? BOrdinalSet.EMPTY : BOrdinalSet.make(new int[] { code }));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateFieldSchedule.class);
}
