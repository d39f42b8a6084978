// Stand-in for the host API class javax.baja.driver.ui.point.PointController: the controller of a
// point manager; rows dragged from its learn table and dropped on its main table are added.
package javax.baja.driver.ui.point;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

public class PointController extends MgrController
{
  public PointController(BPointManager manager) { super(manager); }

  /** A drop of the learn table's selection ("dragFromLearn:...") adds it. */
  public CommandArtifact drop(BMgrTable table, TransferContext cx) throws Exception
  {
    Object data = cx.getEnvelope().getData(TransferFormat.string);
    if (data == null || !data.toString().startsWith("dragFromLearn:")) return null;
    return doAdd(table.getManager().getLearn().getTable().getSelectedObjects(), null);
  }
}
