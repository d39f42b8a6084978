// Stand-in for the host API class javax.baja.driver.ui.schedule.ScheduleImportModel: the model of a
// schedule import manager: its rows are schedules, each with its import extension in its "ext"
// slot (made by the device's schedule extension); columns show the name, the import's place (id)
// and its execution time trigger.
package javax.baja.driver.ui.schedule;

import javax.baja.driver.schedule.BScheduleDeviceExt;
import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public abstract class ScheduleImportModel extends MgrModel
{
  public final MgrColumn idCol = new MgrColumn.Path(0);

  public ScheduleImportModel(BScheduleImportManager manager) { super(manager); }

  @Override
  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(), idCol, new Ext(BDescriptor.executionTime, MgrColumn.EDITABLE) }; }

  @Override
  public Type[] getIncludeTypes() { return new Type[] { BAbstractSchedule.TYPE }; }

  /** A new schedule of the type, with an import extension of the device's kind. */
  @Override
  public BComponent newInstance(MgrTypeInfo type) throws Exception
  {
    BComponent schedule = type.newInstance();
    schedule.add("ext", ((BScheduleDeviceExt)getManager().getTarget()).makeImportExt());
    return schedule;
  }

  /** A property of a schedule's import extension. */
  public static class Ext extends MgrColumn
  {
    public Ext(Property prop, int flags) { super(prop.getName(), prop.getName(), flags); }

    @Override
    public BValue get(Object row) { return ext(row).get(getPropertyName()); }

    @Override
    public void set(BComponent target, BValue value, Context cx)
    {
      BComplex ext = ext(target);
      ext.set(ext.getProperty(getPropertyName()), value, cx);
    }

    private static BComplex ext(Object row) { return (BComplex)((BComplex)row).get("ext"); }
  }
}
