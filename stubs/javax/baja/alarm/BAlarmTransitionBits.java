// Stand-in for the host API class javax.baja.alarm.BAlarmTransitionBits: a set of source states (the transitions an alarm class asks to be acknowledged).
package javax.baja.alarm;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlarmTransitionBits extends BSimple
{
  public static final BAlarmTransitionBits DEFAULT = new BAlarmTransitionBits(0xF);

  /** One bit a source state, by ordinal. */
  private final int bits;

  private BAlarmTransitionBits(int bits) { this.bits = bits; }

  public boolean includes(BSourceState state) { return (bits & (1 << state.getOrdinal())) != 0; }

  @Override
  public String encodeToString() { return Integer.toString(bits); }

  @Override
  public BObject decodeFromString(String s) { return new BAlarmTransitionBits(Integer.parseInt(s.trim()) & 0xF); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBits.class);
}
