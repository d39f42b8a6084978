// Stand-in for the host API class javax.baja.sys.BBoolean: the immutable values true and false.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

/**
 * Keeps two shared instances that make returns; decoding accepts exactly "true" or "false", and
 * any other text throws IOException.
 */
public final class BBoolean extends BSimple implements BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  private final boolean value;

  private BBoolean(boolean value) { this.value = value; }

  public static BBoolean make(boolean value) { return value ? TRUE : FALSE; }

  public boolean getBoolean() { return value; }

  @Override
  public String encodeToString() { return Boolean.toString(value); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    if (s.equals("true")) return TRUE;
    if (s.equals("false")) return FALSE;
    throw new java.io.IOException("not a boolean: " + s);
  }

  @Override
  public boolean equals(Object o) { return o instanceof BBoolean && ((BBoolean)o).value == value; }

  @Override
  public int hashCode() { return Boolean.hashCode(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);
}
