// Stand-in for the host API class javax.baja.sys.BDouble: an immutable 64-bit floating point value.
package javax.baja.sys;

/**
 * Wraps a double; equality uses Double.compare, so NaN equals NaN but 0.0 differs from -0.0, and
 * getInt truncates toward zero.
 */
public final class BDouble extends BNumber
{
  public static final BDouble DEFAULT = new BDouble(0d);
  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);

  private final double value;

  private BDouble(double value) { this.value = value; }

  public static BDouble make(double value) { return new BDouble(value); }

  /** Parses a decimal, or Infinity, -Infinity or NaN. */
  public static BDouble make(String s) { return make(Double.parseDouble(s.trim())); }

  @Override
  public int getInt() { return (int)value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return Double.toString(value); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(s);
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a double: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BDouble && Double.compare(((BDouble)o).value, value) == 0; }

  @Override
  public int hashCode() { return Double.hashCode(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);
}
