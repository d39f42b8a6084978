// Stand-in for the host API class javax.baja.sync.Transaction: a context that groups the changes
// made to one component's tree from start to end. This stand-in has no remote clients to send a
// batch to, so each change applies as it is made and end has nothing left to send.
package javax.baja.sync;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public final class Transaction extends BasicContext
{
  private Transaction(Context base) { super(base, BFacets.NULL); }

  /** Starts a transaction on the component; changes made with the returned context belong to it. */
  public static Context start(BComponent component, Context base) { return new Transaction(base); }

  /** Ends the transaction that start returned for this component. */
  public static void end(BComponent component, Context tx) { }
}
