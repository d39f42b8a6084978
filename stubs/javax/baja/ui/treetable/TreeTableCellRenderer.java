// Stand-in for the host API class javax.baja.ui.treetable.TreeTableCellRenderer: paints the cells
// of a tree table, each row getCellHeight() tall. Nothing is drawn here.
package javax.baja.ui.treetable;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.table.TableCellRenderer;

public class TreeTableCellRenderer extends TableCellRenderer
{
  private BTreeTable treeTable;

  public TreeTableModel getTreeTableModel() { return treeTable.getTreeTableModel(); }

  public double getCellHeight() { return 20; }

  public BBrush getBackground(Cell cell) { return BBrush.makeSolid(BColor.white); }

  public void paintCell(Graphics g, Cell cell) { paintCellBackground(g, cell); }

  public void paintCellBackground(Graphics g, Cell cell) { }

  public void paintVerticalLine(Graphics g, Cell cell) { }

  void setTable(BTreeTable table) { treeTable = table; }
}
