// Stand-in for the host API interface javax.baja.collection.Row: one row of a table, with its cells.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface Row
{
  BIObject cell(Column column);
}
