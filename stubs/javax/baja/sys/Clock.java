// Stand-in for the host API class javax.baja.sys.Clock: the station's clocks.
package javax.baja.sys;

public final class Clock
{
  private Clock() { }

  /** A monotonic count of milliseconds, for measuring intervals. */
  public static long ticks() { return System.nanoTime() / 1_000_000L; }

  /** The current time. */
  public static BAbsTime time() { return BAbsTime.now(); }
}
