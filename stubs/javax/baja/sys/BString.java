// Stand-in for the host API class javax.baja.sys.BString: an immutable string value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString extends BSimple implements BIDataValue
{
  public static final BString DEFAULT = new BString("");

  private final String value;

  private BString(String value) { this.value = value; }

  /** null (as the discovery wizard's config passes an absent RPC key) makes the empty string. */
  public static BString make(String value) { return value == null || value.isEmpty() ? DEFAULT : new BString(value); }

  public String getString() { return value; }

  @Override
  public String encodeToString() { return value; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public boolean equals(Object o) { return o instanceof BString && ((BString)o).value.equals(value); }

  @Override
  public int hashCode() { return value.hashCode(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);
}
