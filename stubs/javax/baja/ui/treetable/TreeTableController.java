// Stand-in for the host API class javax.baja.ui.treetable.TreeTableController: handles the user's
// presses on a tree table: a press in the first (tree) column opens or closes the row's node.
package javax.baja.ui.treetable;

import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;

public class TreeTableController
{
  private BTreeTable treeTable;

  public BTable getTable() { return treeTable; }

  public BTreeTable getTreeTable() { return treeTable; }

  public TreeTableModel getTreeTableModel() { return treeTable.getTreeTableModel(); }

  public TreeTableCellRenderer getCellRenderer() { return treeTable.getCellRenderer(); }

  public void cellPressed(BMouseEvent event, int row, int column)
  {
    if (column != 0) return;
    TreeTableNode node = getTreeTableModel().rowToNode(row);
    if (node.hasChildren()) node.setExpanded(!node.isExpanded());
  }

  void setTable(BTreeTable table) { treeTable = table; }
}
