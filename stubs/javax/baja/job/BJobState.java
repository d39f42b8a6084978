// Stand-in for the host API class javax.baja.job.BJobState: the state of a job; canceled, success and failed are complete.
package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BJobState extends BFrozenEnum
{
  public static final BJobState unknown = new BJobState(0);
  public static final BJobState running = new BJobState(1);
  public static final BJobState canceling = new BJobState(2);
  public static final BJobState canceled = new BJobState(3);
  public static final BJobState success = new BJobState(4);
  public static final BJobState failed = new BJobState(5);

  public static final BJobState DEFAULT = unknown;

  private BJobState(int ordinal) { super(ordinal); }

  public boolean isRunning() { return this == running; }

  public boolean isComplete() { return this == canceled || this == success || this == failed; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);
}
