// Stand-in for the host API class javax.baja.util.BDaysOfWeekBits: an immutable set of the days of
// the week, one bit per weekday (bit 0 Sunday to bit 6 Saturday), encoded as that number.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDaysOfWeekBits extends BSimple
{
  public static final BDaysOfWeekBits ALL = new BDaysOfWeekBits(0x7f);
  public static final BDaysOfWeekBits DEFAULT = ALL;

  private final int bits;

  private BDaysOfWeekBits(int bits) { this.bits = bits; }

  public static BDaysOfWeekBits make(int bits) { return new BDaysOfWeekBits(bits & 0x7f); }

  public boolean includes(BWeekday day) { return (bits & (1 << day.getOrdinal())) != 0; }

  @Override
  public String encodeToString() { return Integer.toString(bits); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Integer.parseInt(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not days of the week: " + s);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);
}
