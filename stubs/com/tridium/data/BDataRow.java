// Stand-in for the host class com.tridium.data.BDataRow: one row of a table whose columns are
// values picked from the rows (a BQL projection such as "select a, b from ...").
package com.tridium.data;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDataRow extends BObject implements Row
{
  private final ColumnList columns;
  private final BIObject[] cells;

  public BDataRow(ColumnList columns, BIObject[] cells)
  {
    this.columns = columns;
    this.cells = cells.clone();
  }

  /** The value of this row in the column. */
  @Override
  public BIObject cell(Column column)
  {
    int i = columns.indexOf(column);
    if (i < 0) throw new IllegalArgumentException("no column " + column);
    return cells[i];
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);
}
