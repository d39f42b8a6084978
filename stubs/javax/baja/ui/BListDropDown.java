// Stand-in for the host API class javax.baja.ui.BListDropDown: a drop-down list of items, one of
// them selected.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BListDropDown extends BWidget
{
  private final ItemList list = new ItemList();
  private int selectedIndex = -1;

  public ItemList getList() { return list; }

  public void setSelectedIndex(int index) { selectedIndex = index; }

  /** The selected item, or null when none is. */
  public Object getSelectedItem() { return selectedIndex < 0 ? null : list.items.get(selectedIndex); }

  /** The items of a drop-down, each shown with an image. */
  public static final class ItemList
  {
    private final List<Object> items = new ArrayList<>();

    public void addItem(BImage image, Object item) { items.add(item); }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListDropDown.class);
}
