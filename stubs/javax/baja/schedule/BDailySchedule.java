// Stand-in for the host API class javax.baja.schedule.BDailySchedule: a special event, the periods
// of one day (day) applied on the days its day pattern (days) is in effect.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDailySchedule extends BAbstractSchedule
{
  public static final Property days = newProperty(0, new BDateSchedule(), null);
  public static final Property day = newProperty(0, new BDaySchedule(), null);

  public BAbstractSchedule getDays() { return (BAbstractSchedule)get(days); }

  public void setDays(BAbstractSchedule v) { set(days, v, null); }

  public BDaySchedule getDay() { return (BDaySchedule)get(day); }

  public void setDay(BDaySchedule v) { set(day, v, null); }

  @Override
  public BAbsTime next(boolean effective, BAbsTime after, BAbsTime until) { return getDays().next(effective, after, until); }

  @Override
  boolean includes(LocalDate d) { return getDays().includes(d); }

  @Override
  LocalDate firstDay() { return getDays().firstDay(); }

  @Override
  LocalDate lastDay() { return getDays().lastDay(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailySchedule.class);
}
