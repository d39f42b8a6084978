// Stand-in for the host API class javax.baja.sys.BRelTime: an immutable relative time (a duration) in milliseconds.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BRelTime extends BSimple implements BIDataValue
{
  public static final BRelTime DEFAULT = new BRelTime(0L);
  public static final BRelTime SECOND = new BRelTime(1000L);
  public static final BRelTime MINUTE = new BRelTime(60_000L);

  private final long millis;

  private BRelTime(long millis) { this.millis = millis; }

  public static BRelTime make(long millis) { return millis == 0L ? DEFAULT : new BRelTime(millis); }

  public static BRelTime makeSeconds(long seconds) { return make(seconds * 1000L); }

  public static BRelTime makeMinutes(long minutes) { return make(minutes * 60_000L); }

  public static BRelTime makeHours(long hours) { return make(hours * 3_600_000L); }

  public long getMillis() { return millis; }

  public int getSeconds() { return (int)(millis / 1000L); }

  public int getMinutes() { return (int)(millis / 60_000L); }

  public int getDays() { return (int)(millis / 86_400_000L); }

  public BRelTime abs() { return millis < 0 ? make(-millis) : this; }

  public int compareTo(BRelTime t) { return Long.compare(millis, t.millis); }

  @Override
  public String encodeToString() { return Long.toString(millis); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Long.parseLong(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a relative time: " + s);
    }
  }

  /** As "1d 2h 3m 4s"; the facets showSeconds (default true) and showMilliseconds (default false) choose the last unit. */
  @Override
  public String toString(Context cx)
  {
    boolean showSeconds = cx == null || cx.getFacets().getb("showSeconds", true);
    boolean showMillis = cx != null && cx.getFacets().getb("showMilliseconds", false);
    long ms = Math.abs(millis);
    long days = ms / 86_400_000L;
    long hours = ms / 3_600_000L % 24;
    long minutes = ms / 60_000L % 60;
    StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
    if (days > 0) sb.append(days).append("d ");
    if (days > 0 || hours > 0) sb.append(hours).append("h ");
    if (!showSeconds && !showMillis) return sb.append(minutes).append('m').toString();
    if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
    sb.append(ms / 1000L % 60);
    if (showMillis) sb.append('.').append(String.format("%03d", ms % 1000L));
    sb.append('s');
    return sb.toString();
  }

  @Override
  public String toString() { return toString(null); }

  @Override
  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);
}
