// Stand-in for the host API class javax.baja.sys.BLong: an immutable 64-bit integer value.
package javax.baja.sys;

public final class BLong extends BNumber
{
  public static final BLong DEFAULT = new BLong(0L);

  private final long value;

  private BLong(long value) { this.value = value; }

  public static BLong make(long value) { return value == 0L ? DEFAULT : new BLong(value); }

  @Override
  public int getInt() { return (int)value; }

  public long getLong() { return value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return Long.toString(value); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Long.parseLong(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a long: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BLong && ((BLong)o).value == value; }

  @Override
  public int hashCode() { return Long.hashCode(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);
}
