// Stand-in for the host API class javax.baja.sys.BValue: a value that a property can hold.
package javax.baja.sys;

public abstract class BValue extends BObject
{
  /** Simple values are immutable and return themselves; complex values copy their tree. */
  public BValue newCopy() { return newCopy(false); }

  public BValue newCopy(boolean exact) { return this; }
}
