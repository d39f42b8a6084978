// Stand-in for the host API class javax.baja.history.BHistoryId: the id of a history, "/device/history".
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId("", "");
  public static final BHistoryId DEFAULT = NULL;

  private final String deviceName;
  private final String historyName;

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  public static BHistoryId make(String deviceName, String historyName) { return new BHistoryId(deviceName, historyName); }

  /** Parses "/device/history", or the shorthand "^history" (device left to fromShorthand). */
  public static BHistoryId make(String id)
  {
    if (id.isEmpty()) return NULL;
    if (id.startsWith("^")) return new BHistoryId("^", id.substring(1));
    String[] p = id.split("/");
    if (p.length != 3 || !p[0].isEmpty()) throw new IllegalArgumentException("bad history id: " + id);
    return new BHistoryId(p[1], p[2]);
  }

  public String getDeviceName() { return deviceName; }

  public String getHistoryName() { return historyName; }

  public boolean isNull() { return historyName.isEmpty(); }

  /** This id with a shorthand ("^") device replaced by the given device name. */
  public BHistoryId fromShorthand(String deviceName)
  {
    return this.deviceName.equals("^") ? make(deviceName, historyName) : this;
  }

  @Override
  public String encodeToString()
  {
    if (isNull()) return "";
    return deviceName.equals("^") ? "^" + historyName : "/" + deviceName + "/" + historyName;
  }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);
}
