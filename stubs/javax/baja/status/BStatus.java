// Stand-in for the host API class javax.baja.status.BStatus: the immutable status flags of a
// value (disabled, fault, down, alarm, stale, overridden, null, unackedAlarm).
package javax.baja.status;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unlike the host API class, this stub has no isAlarm or isStale test. The alarm and stale bits
 * can still be set and read through make, getBits and the encoded text.
 */
public final class BStatus extends BSimple implements BIStatus
{
  public static final int DISABLED = 0x01;
  public static final int FAULT = 0x02;
  public static final int DOWN = 0x04;
  public static final int ALARM = 0x08;
  public static final int STALE = 0x10;
  public static final int OVERRIDDEN = 0x20;
  public static final int NULL = 0x40;
  public static final int UNACKED_ALARM = 0x80;

  private static final String[] NAMES = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };

  public static final BStatus ok = new BStatus(0);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus nullStatus = new BStatus(NULL);
  public static final BStatus DEFAULT = ok;

  private final int bits;

  private BStatus(int bits) { this.bits = bits; }

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  private static BStatus make(BStatus status, int bit, boolean set) { return make(set ? status.bits | bit : status.bits & ~bit); }

  public static BStatus makeDisabled(BStatus status, boolean set) { return make(status, DISABLED, set); }

  public static BStatus makeFault(BStatus status, boolean set) { return make(status, FAULT, set); }

  public static BStatus makeDown(BStatus status, boolean set) { return make(status, DOWN, set); }

  public static BStatus makeAlarm(BStatus status, boolean set) { return make(status, ALARM, set); }

  public static BStatus makeOverridden(BStatus status, boolean set) { return make(status, OVERRIDDEN, set); }

  public static BStatus makeUnackedAlarm(BStatus status, boolean set) { return make(status, UNACKED_ALARM, set); }

  public int getBits() { return bits; }

  /** A status is its own status. */
  @Override
  public BStatus getStatus() { return this; }

  public boolean isOk() { return bits == 0; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }

  public boolean isFault() { return (bits & FAULT) != 0; }

  public boolean isDown() { return (bits & DOWN) != 0; }

  public boolean isOverridden() { return (bits & OVERRIDDEN) != 0; }

  public boolean isNull() { return (bits & NULL) != 0; }

  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  /** A value is valid unless disabled, in fault, down, stale or null. */
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }

  /** As "ok", or the set flags' names in braces, e.g. "{down,stale}". */
  @Override
  public String encodeToString()
  {
    if (bits == 0) return "ok";
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < NAMES.length; i++)
    {
      if ((bits & (1 << i)) == 0) continue;
      if (sb.length() > 1) sb.append(',');
      sb.append(NAMES[i]);
    }
    return sb.append('}').toString();
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    if (s.equals("ok") || s.equals("{}")) return ok;
    if (!s.startsWith("{") || !s.endsWith("}")) throw new java.io.IOException("not a status: " + s);
    int b = 0;
    for (String name : s.substring(1, s.length() - 1).split(","))
    {
      int i = java.util.Arrays.asList(NAMES).indexOf(name.trim());
      if (i < 0) throw new java.io.IOException("not a status flag: " + name);
      b |= 1 << i;
    }
    return make(b);
  }

  @Override
  public String toString(Context cx) { return encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);
}
