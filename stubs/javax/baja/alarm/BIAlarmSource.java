// Stand-in for the host API interface javax.baja.alarm.BIAlarmSource: a component that raises alarms and is told when one of them is acknowledged.
package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;

public interface BIAlarmSource extends BInterface
{
  /** Called by the alarm service when a user acknowledges one of this source's records. */
  BBoolean ackAlarm(BAlarmRecord record);
}
