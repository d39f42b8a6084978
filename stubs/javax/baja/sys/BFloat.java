// Stand-in for the host API class javax.baja.sys.BFloat: an immutable 32-bit floating point value.
package javax.baja.sys;

public final class BFloat extends BNumber
{
  public static final BFloat DEFAULT = new BFloat(0f);

  private final float value;

  private BFloat(float value) { this.value = value; }

  public static BFloat make(float value) { return new BFloat(value); }

  @Override
  public int getInt() { return (int)value; }

  @Override
  public double getDouble() { return value; }

  /**
   * Writes Java's Infinity and NaN forms, while the host's BFloat encodes these as +inf, -inf and
   * nan.
   */
  @Override
  public String encodeToString() { return Float.toString(value); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Float.parseFloat(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a float: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFloat && Float.compare(((BFloat)o).value, value) == 0; }

  @Override
  public int hashCode() { return Float.hashCode(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);
}
