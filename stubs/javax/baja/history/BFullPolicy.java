// Stand-in for the host API class javax.baja.history.BFullPolicy: what a full history does with a new record, roll (drop the oldest) or stop (refuse it).
package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFullPolicy extends BFrozenEnum
{
  public static final BFullPolicy roll = new BFullPolicy(0);
  public static final BFullPolicy stop = new BFullPolicy(1);

  public static final BFullPolicy DEFAULT = roll;

  private BFullPolicy(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFullPolicy.class);
}
