// Stand-in for the host API class javax.baja.security.BPassword: a password value. The stand-in
// keeps the text as given, whatever encoding type it was asked for.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  private final String value;

  private BPassword(String value) { this.value = value; }

  public static BPassword make(String value) { return make(value, null); }

  public static BPassword make(String value, String encodingType)
  {
    return value == null || value.isEmpty() ? DEFAULT : new BPassword(value);
  }

  public String getValue() { return value; }

  public boolean isDefault() { return value.isEmpty(); }

  @Override
  public String encodeToString() { return value; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);
}
