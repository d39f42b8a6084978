// Stand-in for the host API class javax.baja.sys.BAbsTime: an immutable point in time (milliseconds since the epoch) seen in a time zone, which gives its date and time fields.
package javax.baja.sys;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.baja.data.BIDataValue;
import javax.baja.timezone.BTimeZone;

public final class BAbsTime extends BSimple implements BIDataValue, Comparable<BAbsTime>
{
  /** The epoch, which stands for "no time". */
  public static final BAbsTime NULL = new BAbsTime(0L, BTimeZone.UTC);
  public static final BAbsTime DEFAULT = NULL;
  public static final BAbsTime END_OF_TIME = new BAbsTime(Instant.parse("9999-12-31T23:59:59.999Z").toEpochMilli(), BTimeZone.UTC);

  private static final DateTimeFormatter ENCODING = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

  private final long millis;
  private final BTimeZone timeZone;
  private final ZonedDateTime fields;

  private BAbsTime(long millis, BTimeZone timeZone)
  {
    this.millis = millis;
    this.timeZone = timeZone;
    this.fields = Instant.ofEpochMilli(millis).atZone(zone(timeZone));
  }

  private static ZoneId zone(BTimeZone timeZone) { return timeZone.getJavaTimeZone().toZoneId(); }

  public static BAbsTime now() { return make(System.currentTimeMillis()); }

  /** The time in the local time zone. */
  public static BAbsTime make(long millis) { return make(millis, BTimeZone.getLocal()); }

  public static BAbsTime make(long millis, BTimeZone timeZone) { return new BAbsTime(millis, timeZone); }

  /** The same point in time seen in another time zone. */
  public static BAbsTime make(BAbsTime time, BTimeZone timeZone) { return make(time.millis, timeZone); }

  /** Midnight of a date in the local time zone. */
  public static BAbsTime make(int year, BMonth month, int day) { return make(year, month, day, 0, 0, 0, 0); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int minute, int second, int millis)
  {
    return make(year, month, day, hour, minute, second, millis, BTimeZone.getLocal());
  }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int minute, int second, int millis, BTimeZone timeZone)
  {
    ZonedDateTime t = ZonedDateTime.of(year, month.getOrdinal() + 1, day, hour, minute, second, millis * 1_000_000, zone(timeZone));
    return make(t.toInstant().toEpochMilli(), timeZone);
  }

  public static BAbsTime make(BDate date, BTime time, BTimeZone timeZone)
  {
    ZonedDateTime t = ZonedDateTime.of(date.toLocalDate(), time.toLocalTime(), zone(timeZone));
    return make(t.toInstant().toEpochMilli(), timeZone);
  }

  public long getMillis() { return millis; }

  public BTimeZone getTimeZone() { return timeZone; }

  public boolean isNull() { return millis == 0L; }

  public int getYear() { return fields.getYear(); }

  public BMonth getMonth() { return BMonth.make(fields.getMonthValue() - 1); }

  public int getDay() { return fields.getDayOfMonth(); }

  public int getHour() { return fields.getHour(); }

  public int getMinute() { return fields.getMinute(); }

  public int getSecond() { return fields.getSecond(); }

  public int getMillisecond() { return fields.getNano() / 1_000_000; }

  public BWeekday getWeekday() { return BWeekday.make(fields.getDayOfWeek().getValue() % 7); }

  public BDate getDate() { return BDate.make(fields.toLocalDate()); }

  public BTime getTime() { return BTime.make(fields.toLocalTime()); }

  public BAbsTime add(BRelTime t) { return make(millis + t.getMillis(), timeZone); }

  public BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis(), timeZone); }

  /** The time from this time to t (negative if t is earlier). */
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }

  /** The same time of day on the next calendar day in this time's zone (so across a clock change it is not 24 hours away). */
  public BAbsTime nextDay() { return make(fields.plusDays(1)); }

  public BAbsTime prevDay() { return make(fields.minusDays(1)); }

  public BAbsTime nextMonth() { return make(fields.plusMonths(1)); }

  public BAbsTime nextYear() { return make(fields.plusYears(1)); }

  public BAbsTime prevYear() { return make(fields.minusYears(1)); }

  /** The same time of day on the first later day that is the given weekday. */
  public BAbsTime next(BWeekday weekday)
  {
    ZonedDateTime t = fields.plusDays(1);
    while (t.getDayOfWeek().getValue() % 7 != weekday.getOrdinal()) t = t.plusDays(1);
    return make(t);
  }

  private BAbsTime make(ZonedDateTime t) { return make(t.toInstant().toEpochMilli(), timeZone); }

  /** The same point in time seen in UTC. */
  public BAbsTime toUtcTime() { return make(millis, BTimeZone.UTC); }

  /** The same point in time seen in the local time zone. */
  public BAbsTime toLocalTime() { return make(millis, BTimeZone.getLocal()); }

  /** Whether daylight saving time is in force at this time in its zone. */
  public boolean inDaylightTime() { return fields.getZone().getRules().isDaylightSavings(fields.toInstant()); }

  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  public boolean isAfter(BAbsTime t) { return millis > t.millis; }

  @Override
  public int compareTo(BAbsTime t) { return Long.compare(millis, t.millis); }

  /** As yyyy-MM-dd'T'HH:mm:ss.SSS+hh:mm[zone id], or "null". */
  @Override
  public String encodeToString()
  {
    return isNull() ? "null" : ENCODING.format(fields) + "[" + timeZone.getId() + "]";
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    if (s.equals("null")) return NULL;
    try
    {
      int i = s.indexOf('[');
      long ms = OffsetDateTime.parse(i < 0 ? s : s.substring(0, i), ENCODING).toInstant().toEpochMilli();
      return make(ms, i < 0 ? BTimeZone.UTC : BTimeZone.getTimeZone(s.substring(i + 1, s.length() - 1)));
    }
    catch (DateTimeParseException | BajaRuntimeException e)
    {
      throw new java.io.IOException("not an absolute time: " + s);
    }
  }

  /** As yyyy-MM-dd HH:mm:ss zone; the facets showSeconds (default true) and showMilliseconds (default false) choose the last field. */
  @Override
  public String toString(Context cx)
  {
    if (isNull()) return "null";
    boolean showSeconds = cx == null || cx.getFacets().getb("showSeconds", true);
    boolean showMillis = cx != null && cx.getFacets().getb("showMilliseconds", false);
    String pattern = showMillis ? "uuuu-MM-dd HH:mm:ss.SSS z" : showSeconds ? "uuuu-MM-dd HH:mm:ss z" : "uuuu-MM-dd HH:mm z";
    return DateTimeFormatter.ofPattern(pattern).format(fields);
  }

  /** The date alone, as yyyy-MM-dd. */
  public String toDateString(Context cx) { return getDate().encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);
}
