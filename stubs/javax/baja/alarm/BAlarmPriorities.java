// Stand-in for the host API class javax.baja.alarm.BAlarmPriorities: the priority an alarm class gives each source state (0 highest, 255 lowest).
package javax.baja.alarm;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlarmPriorities extends BSimple
{
  public static final BAlarmPriorities DEFAULT = new BAlarmPriorities(new int[] { 255, 255, 255, 255 });

  /** Indexed by source state ordinal: normal, offnormal, fault, alert. */
  private final int[] priorities;

  private BAlarmPriorities(int[] priorities) { this.priorities = priorities; }

  public static BAlarmPriorities make(int toNormal, int toOffnormal, int toFault, int toAlert)
  {
    return new BAlarmPriorities(new int[] { toNormal, toOffnormal, toFault, toAlert });
  }

  public int getPriority(BSourceState state) { return priorities[state.getOrdinal()]; }

  @Override
  public String encodeToString()
  {
    return priorities[0] + ";" + priorities[1] + ";" + priorities[2] + ";" + priorities[3];
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    String[] p = s.split(";");
    if (p.length != 4) throw new java.io.IOException("bad priorities: " + s);
    return make(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPriorities.class);
}
