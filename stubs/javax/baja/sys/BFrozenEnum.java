// Stand-in for the host API class javax.baja.sys.BFrozenEnum: an enum whose values are the public static final instances of its class, each tagged with its field name.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BFrozenEnum extends BEnum
{
  private static final Map<Class<?>, BEnumRange> RANGES = new ConcurrentHashMap<>();

  private final int ordinal;

  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  @Override
  public int getOrdinal() { return ordinal; }

  /** The range of this enum's class, made when first asked once all its instances exist. */
  @Override
  public BEnumRange getRange()
  {
    BEnumRange range = RANGES.get(getClass());
    if (range == null)
    {
      range = BEnumRange.makeFrozen(getClass());
      if (range.isComplete()) RANGES.put(getClass(), range);
    }
    return range;
  }

  @Override
  public String encodeToString() { return getTag(); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return getRange().get(s);
    }
    catch (InvalidEnumException e)
    {
      throw new java.io.IOException(e.getMessage());
    }
  }

  @Override
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }

  @Override
  public int hashCode() { return getClass().hashCode() * 31 + ordinal; }
}
