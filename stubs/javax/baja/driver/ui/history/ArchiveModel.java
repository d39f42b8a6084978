// Stand-in for the host API class javax.baja.driver.ui.history.ArchiveModel: the model of a history
// archive manager: each row's name, its history id and its execution time trigger.
package javax.baja.driver.ui.history;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.Property;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;

public abstract class ArchiveModel extends MgrModel
{
  public final MgrColumn idCol = new MgrColumn.Prop(BHistoryImport.historyId, MgrColumn.EDITABLE);
  public final MgrColumn timeCol = new MgrColumn.PropPath(new Property[] { BDescriptor.executionTime, BTimeTrigger.triggerMode }, MgrColumn.EDITABLE);

  public ArchiveModel(BAbstractManager manager) { super(manager); }

  @Override
  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(), idCol, timeCol }; }
}
