// Stand-in for the host API interface javax.baja.collection.TableCursor: walks the rows of a
// table, giving the current row and its cells.
package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.Cursor;

public interface TableCursor<T extends BIObject> extends Cursor<T>
{
  /** The current row's value in the column. */
  BIObject cell(Column column);
}
