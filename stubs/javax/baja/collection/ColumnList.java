// Stand-in for the host API class javax.baja.collection.ColumnList: the ordered columns of a table.
package javax.baja.collection;

public final class ColumnList
{
  private final Column[] columns;

  public ColumnList(Column... columns) { this.columns = columns.clone(); }

  public int size() { return columns.length; }

  public Column get(int index) { return columns[index]; }

  /** The column's position in this list, or -1. */
  public int indexOf(Column column)
  {
    for (int i = 0; i < columns.length; i++) if (columns[i] == column) return i;
    return -1;
  }
}
