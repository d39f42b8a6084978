// Stand-in for the host API class javax.baja.driver.alarm.BAlarmDeviceExt: a device's alarm
// extension, which routes the device's alarm records to the alarm service and takes their
// acknowledgements.
package javax.baja.driver.alarm;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmDeviceExt extends BDeviceExt implements BIAlarmSource
{
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);

  @Override
  public BBoolean ackAlarm(BAlarmRecord record) { return (BBoolean)invoke(ackAlarm, record, null); }

  public void doRouteAlarm(BAlarmRecord record) throws Exception
  {
    ((BAlarmService)Sys.getService(BAlarmService.TYPE)).routeAlarm(record);
  }

  public BBoolean doAckAlarm(BAlarmRecord record) throws Exception
  {
    record.setAckState(BAckState.acked);
    doRouteAlarm(record);
    return BBoolean.TRUE;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDeviceExt.class);
}
