// Stand-in for the host API class javax.baja.security.BPermissions: an immutable set of permission
// bits.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions extends BSimple
{
  public static final BPermissions DEFAULT = new BPermissions(0);

  private final int mask;

  private BPermissions(int mask) { this.mask = mask; }

  public static BPermissions make(int mask) { return mask == 0 ? DEFAULT : new BPermissions(mask); }

  /**
   * The mask is encoded and decoded here as hexadecimal, so "3" stands for bits 0x1 and 0x2. The
   * host API class instead writes permissions as letters such as "rwi".
   */
  @Override
  public String encodeToString() { return Integer.toHexString(mask); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return make(Integer.parseInt(s.trim(), 16));
    }
    catch (NumberFormatException e)
    {
      throw new java.io.IOException("not a permissions mask: " + s);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissions.class);
}
