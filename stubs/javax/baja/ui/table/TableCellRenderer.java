// Stand-in for the host API class javax.baja.ui.table.TableCellRenderer: paints the cells of a
// table; nothing is drawn here.
package javax.baja.ui.table;

public class TableCellRenderer
{
  /** One cell being painted: its row and column and its size. */
  public static class Cell
  {
    public int row;
    public int column;
    public double width;
    public double height;
  }
}
