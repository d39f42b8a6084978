// Stand-in for the host API class javax.baja.ui.treetable.BTreeTable: a table whose rows are the
// nodes of a tree: the roots and, under each expanded node, its children. Presses on cells go to
// its controller.
package javax.baja.ui.treetable;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;

public class BTreeTable extends BTable
{
  private final TreeTableModel model;
  private final TreeTableController controller;
  private TreeTableCellRenderer cellRenderer;

  public BTreeTable(TreeTableModel model, TreeTableController controller)
  {
    this.model = model;
    this.controller = controller;
    model.setTable(this);
    controller.setTable(this);
    setCellRenderer(new TreeTableCellRenderer());
  }

  public TreeTableModel getTreeTableModel() { return model; }

  public TreeTableCellRenderer getCellRenderer() { return cellRenderer; }

  public void setCellRenderer(TreeTableCellRenderer renderer)
  {
    cellRenderer = renderer;
    renderer.setTable(this);
  }

  @Override
  public int getRowCount() { return model.getRowCount(); }

  @Override
  protected double getRowHeight() { return cellRenderer.getCellHeight(); }

  @Override
  protected void cellPressed(BMouseEvent event, int row, int column) { controller.cellPressed(event, row, column); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreeTable.class);
}
