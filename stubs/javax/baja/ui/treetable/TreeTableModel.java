// Stand-in for the host API class javax.baja.ui.treetable.TreeTableModel: the roots and columns of
// a tree table. Its rows are worked out from the nodes when asked: the roots and, under each
// expanded node, its children, depth first.
package javax.baja.ui.treetable;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeTableModel
{
  private BTreeTable table;

  public abstract int getRootCount();

  public abstract TreeTableNode getRoot(int index);

  public abstract int getColumnCount();

  public abstract String getColumnName(int column);

  /** The node shown in a row. */
  public TreeTableNode rowToNode(int row) { return rows().get(row); }

  public int getRowCount() { return rows().size(); }

  /** Tells the table that nodes changed: rows are worked out when asked, so it is only repainted. */
  public void updateTreeTable(boolean keepExpansion)
  {
    if (table != null) table.repaint();
  }

  void setTable(BTreeTable table) { this.table = table; }

  private List<TreeTableNode> rows()
  {
    List<TreeTableNode> rows = new ArrayList<>();
    for (int i = 0; i < getRootCount(); i++) addRows(getRoot(i), rows);
    return rows;
  }

  private static void addRows(TreeTableNode node, List<TreeTableNode> rows)
  {
    rows.add(node);
    if (node.isExpanded()) for (int i = 0; i < node.getChildCount(); i++) addRows(node.getChild(i), rows);
  }
}
