// Stand-in for the host API class javax.baja.driver.util.BPollFrequency: how often a pollable is
// polled, fast, normal or slow; they compare in that order.
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPollFrequency extends BFrozenEnum implements Comparable<BPollFrequency>
{
  public static final BPollFrequency fast = new BPollFrequency(0);
  public static final BPollFrequency normal = new BPollFrequency(1);
  public static final BPollFrequency slow = new BPollFrequency(2);

  public static final BPollFrequency DEFAULT = normal;

  private BPollFrequency(int ordinal) { super(ordinal); }

  @Override
  public int compareTo(BPollFrequency o) { return Integer.compare(getOrdinal(), o.getOrdinal()); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollFrequency.class);
}
