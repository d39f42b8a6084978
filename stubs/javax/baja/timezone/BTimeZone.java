// Stand-in for the host API class javax.baja.timezone.BTimeZone: an immutable time zone, named by its java.time zone id; NULL stands for "none set".
package javax.baja.timezone;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTimeZone extends BSimple implements BIDataValue
{
  public static final BTimeZone NULL = new BTimeZone("null", null);
  public static final BTimeZone UTC = new BTimeZone("UTC", ZoneOffset.UTC);
  public static final BTimeZone DEFAULT = NULL;

  private final String id;
  private final ZoneId zone;

  private BTimeZone(String id, ZoneId zone)
  {
    this.id = id;
    this.zone = zone;
  }

  /** The zone of this machine. */
  public static BTimeZone getLocal() { return make(ZoneId.systemDefault()); }

  /** The zone of an id such as "Europe/London" or "UTC"; "null" gives NULL. */
  public static BTimeZone getTimeZone(String id)
  {
    if (id == null) throw new TimeZoneException("null time zone id");
    if (id.equals(NULL.id)) return NULL;
    try
    {
      return make(ZoneId.of(id));
    }
    catch (DateTimeException e)
    {
      throw new TimeZoneException("unknown time zone id: " + id);
    }
  }

  private static BTimeZone make(ZoneId zone) { return zone.getId().equals(UTC.id) ? UTC : new BTimeZone(zone.getId(), zone); }

  public String getId() { return id; }

  public boolean isNull() { return zone == null; }

  /** The java.time zone; NULL computes as UTC. */
  private ZoneId getZoneId() { return zone == null ? ZoneOffset.UTC : zone; }

  /** Whether both are NULL, or both keep the same clock rules. */
  public boolean isEquivalent(BTimeZone z) { return isNull() == z.isNull() && getZoneId().getRules().equals(z.getZoneId().getRules()); }

  public TimeZone getJavaTimeZone() { return TimeZone.getTimeZone(getZoneId()); }

  @Override
  public String encodeToString() { return id; }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      return getTimeZone(s);
    }
    catch (TimeZoneException e)
    {
      throw new java.io.IOException(e.getMessage());
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZone.class);
}
