// Stand-in for the host API class javax.baja.ui.table.BTable: a table of rows and columns with a
// selection of rows. Nothing is drawn here; the table is laid out as its content: columns of
// COLUMN_WIDTH, rows of getRowHeight(), scroll bars hidden. A mouse press on a cell selects its row
// and is handed to cellPressed.
package javax.baja.ui.table;

import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;

public abstract class BTable extends BWidget
{
  public static final double COLUMN_WIDTH = 100;

  private final BScrollBar hscrollBar = new BScrollBar();
  private final BScrollBar vscrollBar = new BScrollBar();
  private int[] selection = new int[0];
  private MouseCursor mouseCursor = MouseCursor.normal;

  public abstract int getRowCount();

  protected double getRowHeight() { return 20; }

  public BScrollBar getHscrollBar() { return hscrollBar; }

  public BScrollBar getVscrollBar() { return vscrollBar; }

  public RectGeom getCellBounds(int row, int column)
  {
    return new RectGeom(column * COLUMN_WIDTH, row * getRowHeight(), COLUMN_WIDTH, getRowHeight());
  }

  /** Sets the mouse pointer over the table and returns the one it replaces. */
  public MouseCursor setMouseCursor(MouseCursor cursor)
  {
    MouseCursor old = mouseCursor;
    mouseCursor = cursor;
    return old;
  }

  /** Selects the rows, as the user's clicks do. */
  public void select(int... rows)
  {
    selection = rows.clone();
    selectionChanged();
  }

  public int[] getSelectedRows() { return selection.clone(); }

  protected void selectionChanged() { }

  @Override
  public void mousePressed(BMouseEvent event)
  {
    int row = (int)(event.getY() / getRowHeight()) + vscrollBar.getPosition();
    int column = (int)((event.getX() + hscrollBar.getPosition()) / COLUMN_WIDTH);
    if (row >= getRowCount()) return;
    select(row);
    cellPressed(event, row, column);
  }

  protected void cellPressed(BMouseEvent event, int row, int column) { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTable.class);
}
