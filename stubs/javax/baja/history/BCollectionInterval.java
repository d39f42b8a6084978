// Stand-in for the host API class javax.baja.history.BCollectionInterval: the interval at which a history collects records (irregular when zero).
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCollectionInterval extends BSimple
{
  public static final BCollectionInterval IRREGULAR = new BCollectionInterval(BRelTime.make(0));
  public static final BCollectionInterval DEFAULT = IRREGULAR;

  private final BRelTime interval;

  private BCollectionInterval(BRelTime interval) { this.interval = interval; }

  public static BCollectionInterval make(BRelTime interval) { return new BCollectionInterval(interval); }

  @Override
  public String encodeToString() { return Long.toString(interval.getMillis()); }

  @Override
  public BObject decodeFromString(String s) { return make(BRelTime.make(Long.parseLong(s.trim()))); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionInterval.class);
}
