// Stand-in for the host API class javax.baja.timezone.TimeZoneException: thrown for an unknown time zone id.
package javax.baja.timezone;

import javax.baja.sys.BajaRuntimeException;

public class TimeZoneException extends BajaRuntimeException
{
  public TimeZoneException(String msg) { super(msg); }
}
