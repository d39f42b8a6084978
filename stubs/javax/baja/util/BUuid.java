// Stand-in for the host API class javax.baja.util.BUuid: an immutable universally unique id, made
// at random.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid extends BSimple
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0L, 0L));

  private final UUID uuid;

  private BUuid(UUID uuid) { this.uuid = uuid; }

  /** A new random id. */
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  /** The 32 hex digits without dashes. */
  public String toCompactString() { return uuid.toString().replace("-", ""); }

  @Override
  public String encodeToString() { return uuid.toString(); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return new BUuid(UUID.fromString(s.trim()));
    }
    catch (IllegalArgumentException e)
    {
      throw new java.io.IOException("not a uuid: " + s);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BUuid && ((BUuid)o).uuid.equals(uuid); }

  @Override
  public int hashCode() { return uuid.hashCode(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);
}
