// Stand-in for the host API class javax.baja.driver.schedule.BScheduleImportExt: a descriptor kept
// under a station schedule (its subordinate) that reads a device's schedule when executed and
// copies what it read (the supervisor) into that schedule.
package javax.baja.driver.schedule;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleImportExt extends BDescriptor
{
  /** The schedule this extension imports into: its parent. */
  public BAbstractSchedule getSubordinate()
  {
    return getParent() instanceof BAbstractSchedule ? (BAbstractSchedule)getParent() : null;
  }

  /** Makes the subordinate schedule's content a copy of the schedule read from the device. */
  public void importSupervisor(BAbstractSchedule supervisor)
  {
    BAbstractSchedule subordinate = getSubordinate();
    if (!(subordinate instanceof BControlSchedule) || !(supervisor instanceof BControlSchedule))
    {
      throw new IllegalStateException("cannot import " + supervisor.getType() + " into " + (subordinate == null ? "no schedule" : subordinate.getType()));
    }
    ((BControlSchedule)subordinate).copyFrom((BControlSchedule)supervisor, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportExt.class);
}
