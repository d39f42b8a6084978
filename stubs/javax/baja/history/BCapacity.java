// Stand-in for the host API class javax.baja.history.BCapacity: how many records a history keeps (unlimited when zero).
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCapacity extends BSimple
{
  public static final BCapacity UNLIMITED = new BCapacity(0);
  public static final BCapacity DEFAULT = UNLIMITED;

  private final int maxRecords;

  private BCapacity(int maxRecords) { this.maxRecords = maxRecords; }

  public static BCapacity makeByRecordCount(int maxRecords) { return maxRecords <= 0 ? UNLIMITED : new BCapacity(maxRecords); }

  public boolean isUnlimited() { return maxRecords == 0; }

  public int getMaxRecords() { return maxRecords; }

  @Override
  public String encodeToString() { return isUnlimited() ? "unlimited" : Integer.toString(maxRecords); }

  @Override
  public BObject decodeFromString(String s) { return s.equals("unlimited") ? UNLIMITED : makeByRecordCount(Integer.parseInt(s.trim())); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacity.class);
}
