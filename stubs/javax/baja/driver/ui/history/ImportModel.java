// Stand-in for the host API class javax.baja.driver.ui.history.ImportModel: the model of a history
// import manager: its rows are history imports.
package javax.baja.driver.ui.history;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.Type;

public abstract class ImportModel extends ArchiveModel
{
  public ImportModel(BHistoryImportManager manager) { super(manager); }

  @Override
  public Type[] getIncludeTypes() { return new Type[] { BHistoryImport.TYPE }; }
}
