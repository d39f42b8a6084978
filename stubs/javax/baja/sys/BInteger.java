// Stand-in for the host API class javax.baja.sys.BInteger: an immutable 32-bit integer value.
package javax.baja.sys;

public final class BInteger extends BNumber
{
  public static final BInteger DEFAULT = new BInteger(0);

  private final int value;

  private BInteger(int value) { this.value = value; }

  public static BInteger make(int value) { return value == 0 ? DEFAULT : new BInteger(value); }

  @Override
  public int getInt() { return value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return Integer.toString(value); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Integer.parseInt(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not an integer: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BInteger && ((BInteger)o).value == value; }

  @Override
  public int hashCode() { return value; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);
}
