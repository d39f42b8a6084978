// Stand-in for the host API class javax.baja.workbench.mgr.MgrColumn: a column of a manager's
// table, showing one property of each row's component.
package javax.baja.workbench.mgr;

public class MgrColumn
{
  private final String propertyName;

  public MgrColumn(String propertyName) { this.propertyName = propertyName; }

  public String getPropertyName() { return propertyName; }
}
