// Stand-in for the host API class javax.baja.alarm.AlarmException: an unchecked failure to route or store an alarm.
package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

public class AlarmException extends BajaRuntimeException
{
  public AlarmException(String msg) { super(msg); }
  public AlarmException(String msg, Throwable cause) { super(msg, cause); }
}
