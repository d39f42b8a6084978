// Stand-in for the host API class javax.baja.sys.BTime: an immutable time of day (hour, minute, second, millisecond).
package javax.baja.sys;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import javax.baja.data.BIDataValue;

public final class BTime extends BSimple implements BIDataValue
{
  public static final BTime MIDNIGHT = new BTime(0);
  public static final BTime DEFAULT = MIDNIGHT;

  /** Milliseconds since midnight, 0 to 86399999. */
  private final int millisOfDay;

  private BTime(int millisOfDay) { this.millisOfDay = millisOfDay; }

  public static BTime make(int hour, int minute, int second) { return make(hour, minute, second, 0); }

  public static BTime make(int hour, int minute, int second, int millis)
  {
    return make(LocalTime.of(hour, minute, second, millis * 1_000_000));
  }

  /** The time a relative time after midnight, wrapped to one day. */
  public static BTime make(BRelTime sinceMidnight) { return make(LocalTime.ofNanoOfDay(Math.floorMod(sinceMidnight.getMillis(), 86_400_000L) * 1_000_000L)); }

  static BTime make(LocalTime t)
  {
    int ms = (int)(t.toNanoOfDay() / 1_000_000L);
    return ms == 0 ? MIDNIGHT : new BTime(ms);
  }

  LocalTime toLocalTime() { return LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L); }

  public int getHour() { return millisOfDay / 3_600_000; }

  public int getMinute() { return millisOfDay / 60_000 % 60; }

  public int getSecond() { return millisOfDay / 1000 % 60; }

  public int getMillisecond() { return millisOfDay % 1000; }

  public long getTimeOfDayMillis() { return millisOfDay; }

  public boolean isBefore(BTime t) { return millisOfDay < t.millisOfDay; }

  public boolean isAfter(BTime t) { return millisOfDay > t.millisOfDay; }

  /** As HH:mm:ss.SSS. */
  @Override
  public String encodeToString() { return String.format("%02d:%02d:%02d.%03d", getHour(), getMinute(), getSecond(), getMillisecond()); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(LocalTime.parse(s.trim()));
    }
    catch (DateTimeParseException e)
    {
      throw new java.io.IOException("not a time: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BTime && ((BTime)o).millisOfDay == millisOfDay; }

  @Override
  public int hashCode() { return millisOfDay; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTime.class);
}
