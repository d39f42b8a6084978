// Stand-in for the host API class javax.baja.naming.OrdTarget: what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BObject;

public class OrdTarget
{
  private final BOrd ord;
  private final BObject object;

  public OrdTarget(BOrd ord, BObject object)
  {
    this.ord = ord;
    this.object = object;
  }

  public BOrd getOrd() { return ord; }

  public BObject get() { return object; }
}
