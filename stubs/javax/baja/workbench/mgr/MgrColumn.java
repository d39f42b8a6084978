// Stand-in for the host API class javax.baja.workbench.mgr.MgrColumn: a column of a manager's
// table, showing one value of each row: a row's component, or a discovery object in a learn table.
// Its flags say whether the column is shown in the edit dialog (EDITABLE) and, there, whether it
// can be changed (READONLY). A column writes its value into a row's component on commit.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class MgrColumn
{
  public static final int EDITABLE = 1;
  public static final int READONLY = 4;

  private final String propertyName;
  private final String header;
  private int flags;

  protected MgrColumn(String header, String propertyName, int flags)
  {
    this.header = header;
    this.propertyName = propertyName;
    this.flags = flags;
  }

  public String getPropertyName() { return propertyName; }

  public void setFlags(int flags) { this.flags = flags; }

  public void setReadOnly() { flags |= READONLY; }

  public boolean isEditable() { return (flags & EDITABLE) != 0; }

  /** The column's value of a row (a component or a discovery object), or null. */
  public BValue get(Object row) { return row instanceof BComplex ? ((BComplex)row).get(propertyName) : null; }

  /** Writes a value of this column into a row's component. */
  public void set(BComponent target, BValue value, Context cx) { target.set(target.getProperty(propertyName), value, cx); }

  /** The text a cell of this column shows. */
  public String toDisplayString(Object row, Object cell, Context cx) { return cell == null ? "" : cell.toString(); }

  @Override
  public String toString() { return header; }

  /** The component's slot name. */
  public static class Name extends MgrColumn
  {
    public Name() { super("Name", null, EDITABLE); }

    @Override
    public BValue get(Object row) { return BString.make(((BComponent)row).getName()); }
  }

  /** The component's type; in the edit dialog, where a new row's type is chosen. */
  public static class Type extends MgrColumn
  {
    public Type() { super("Type", null, EDITABLE); }

    @Override
    public BValue get(Object row) { return BString.make(((BComplex)row).getType().toString()); }

    @Override
    public void set(BComponent target, BValue value, Context cx) { }
  }

  /** The component's slot path; shown only. */
  public static class Path extends MgrColumn
  {
    public Path(int flags) { super("Path", null, flags); }

    @Override
    public BValue get(Object row) { return BString.make(String.valueOf(((BComponent)row).getSlotPath())); }

    @Override
    public void set(BComponent target, BValue value, Context cx) { }
  }

  /** The row's text; shown only. */
  public static class ToString extends MgrColumn
  {
    public ToString(String header, int flags) { super(header, null, flags); }

    @Override
    public BValue get(Object row) { return BString.make(((BComplex)row).toString(null)); }

    @Override
    public void set(BComponent target, BValue value, Context cx) { }
  }

  /** A property of the row. */
  public static class Prop extends MgrColumn
  {
    public Prop(Property prop) { this(prop, 0); }

    public Prop(Property prop, int flags) { this(prop.getName(), prop, flags); }

    public Prop(String header, Property prop, int flags) { super(header, prop.getName(), flags); }
  }

  /** A property reached from the row through properties of its properties. */
  public static class PropPath extends MgrColumn
  {
    private final Property[] path;

    public PropPath(Property[] path) { this(path, 0); }

    public PropPath(Property[] path, int flags) { this(path[path.length - 1].getName(), path, flags); }

    public PropPath(String header, Property[] path, int flags)
    {
      super(header, path[path.length - 1].getName(), flags);
      this.path = path.clone();
    }

    @Override
    public BValue get(Object row)
    {
      BComplex c = parentOf(row);
      return c == null ? null : c.get(getPropertyName());
    }

    @Override
    public void set(BComponent target, BValue value, Context cx)
    {
      BComplex c = parentOf(target);
      c.set(c.getProperty(getPropertyName()), value, cx);
    }

    private BComplex parentOf(Object row)
    {
      Object v = row;
      for (int i = 0; i < path.length - 1 && v instanceof BComplex; i++) v = ((BComplex)v).get(path[i].getName());
      return v instanceof BComplex ? (BComplex)v : null;
    }
  }
}
