// Stand-in for the host API class javax.baja.history.BHistoryGroup: a grouping of histories by the values of the named history (metadata) properties.
package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;

public class BHistoryGroup extends BComponent
{
  public static final Property historyPropertiesToGroupBy = newProperty(0, BNameList.make(new String[0]), null);

  public BNameList getHistoryPropertiesToGroupBy() { return (BNameList)get(historyPropertiesToGroupBy); }
  public void setHistoryPropertiesToGroupBy(BNameList v) { set(historyPropertiesToGroupBy, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryGroup.class);
}
