// Stand-in for the host API class javax.baja.collection.AbstractReverseCursor: a cursor that can
// also walk its rows from the last to the first.
package javax.baja.collection;

import javax.baja.sys.Cursor;

public abstract class AbstractReverseCursor<T> implements Cursor<T>
{
  /** A cursor over the same rows in reverse order. */
  public abstract Cursor<T> getReverseCursor();
}
