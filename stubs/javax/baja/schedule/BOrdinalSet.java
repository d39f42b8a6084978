// Stand-in for the host API value that BDateFieldSchedule.getSet() gives: an immutable set of
// ordinals, encoded as a comma-separated list in ascending order.
package javax.baja.schedule;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdinalSet extends BSimple
{
  public static final BOrdinalSet EMPTY = new BOrdinalSet(new int[0]);
  public static final BOrdinalSet DEFAULT = EMPTY;

  private final int[] ordinals;

  private BOrdinalSet(int[] ordinals) { this.ordinals = ordinals; }

  public static BOrdinalSet make(int[] ordinals)
  {
    return new BOrdinalSet(Arrays.stream(ordinals).distinct().sorted().toArray());
  }

  public int[] getOrdinals() { return ordinals.clone(); }

  public boolean isEmpty() { return ordinals.length == 0; }

  @Override
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int o : ordinals) s.append(s.length() == 0 ? "" : ",").append(o);
    return s.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return s.trim().isEmpty() ? EMPTY : make(Arrays.stream(s.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray());
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not an ordinal set: " + s);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdinalSet.class);
}
