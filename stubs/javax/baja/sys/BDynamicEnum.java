// Stand-in for the host API class javax.baja.sys.BDynamicEnum: an immutable enum value made at run time, an ordinal with an optional range for its tag.
package javax.baja.sys;

public final class BDynamicEnum extends BEnum
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.NULL);

  private final int ordinal;
  private final BEnumRange range;

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range;
  }

  public static BDynamicEnum make(int ordinal) { return make(ordinal, BEnumRange.NULL); }

  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range == null ? BEnumRange.NULL : range); }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public BEnumRange getRange() { return range; }

  /** As the ordinal, then "@" and the range's encoding when it has one. */
  @Override
  public String encodeToString() { return range.isNull() ? Integer.toString(ordinal) : ordinal + "@" + range.encodeToString(); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    int i = s.indexOf('@');
    try
    {
      int ord = Integer.parseInt(i < 0 ? s : s.substring(0, i));
      return make(ord, i < 0 ? BEnumRange.NULL : (BEnumRange)BEnumRange.NULL.decodeFromString(s.substring(i + 1)));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a dynamic enum: " + s);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);
}
