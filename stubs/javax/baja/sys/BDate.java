// Stand-in for the host API class javax.baja.sys.BDate: an immutable calendar date (year, month, day).
package javax.baja.sys;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.baja.data.BIDataValue;

/**
 * Wraps a LocalDate, with month ordinal 0 taken as January; text is ISO yyyy-MM-dd, trimmed before
 * parsing, and bad text throws IOException.
 */
public final class BDate extends BSimple implements BIDataValue
{
  public static final BDate DEFAULT = new BDate(LocalDate.of(1970, 1, 1));

  private final LocalDate date;

  private BDate(LocalDate date) { this.date = date; }

  public static BDate make(int year, BMonth month, int day) { return new BDate(LocalDate.of(year, month.getOrdinal() + 1, day)); }

  static BDate make(LocalDate date) { return new BDate(date); }

  LocalDate toLocalDate() { return date; }

  /** As yyyy-MM-dd. */
  @Override
  public String encodeToString() { return date.toString(); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return new BDate(LocalDate.parse(s.trim()));
    }
    catch (DateTimeParseException e)
    {
      throw new java.io.IOException("not a date: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BDate && ((BDate)o).date.equals(date); }

  @Override
  public int hashCode() { return date.hashCode(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDate.class);
}
