// Stand-in for the host API class javax.baja.alarm.BAlarmSourceInfo: the alarm class, source name
// and per-transition message texts an alarm source puts on its alarm records.
package javax.baja.alarm;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BAlarmSourceInfo extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public static final Property toFaultText = newProperty(0, BFormat.make(""), null);
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), null);
  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);

  public String getAlarmClass() { return getString(alarmClass); }

  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  /**
   * The alarm data for a record going to this state: the formatted source name and, when this
   * state has a non-empty text, the formatted message text. Formats are evaluated against this
   * info, so %parent...% names the source component.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    Map<String, BIDataValue> data = new LinkedHashMap<>();
    String name = getSourceName().format(this);
    if (!name.isEmpty()) data.put("sourceName", BString.make(name));
    BFormat text = state == BSourceState.normal ? getToNormalText()
      : state == BSourceState.fault ? getToFaultText()
      : state == BSourceState.offnormal ? getToOffnormalText() : null;
    if (text != null && !text.getFormat().isEmpty()) data.put("msgText", BString.make(text.format(this)));
    return BFacets.make(data);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
}
