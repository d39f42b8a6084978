// Stand-in for the host API class javax.baja.history.BTrendRecord: one timestamped sample of a history, with its status.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTrendRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property status = newProperty(0, BStatus.ok, null);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  @Override
  public String toString(javax.baja.sys.Context cx)
  {
    StringBuilder sb = new StringBuilder(getTimestamp().toString(cx));
    for (Property p : getPropertiesArray()) if (p != timestamp) sb.append(' ').append(p.getName()).append('=').append(get(p));
    return sb.toString();
  }

  @Override
  public String toString() { return toString(null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendRecord.class);
}
