// Stand-in for the host API interface javax.baja.collection.BITable: a table of rows (a BQL
// result): its columns and a cursor over its rows.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface BITable<T extends BIObject> extends BIObject
{
  ColumnList getColumns();

  TableCursor<T> cursor();
}
