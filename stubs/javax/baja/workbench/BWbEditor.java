// Stand-in for the host API class javax.baja.workbench.BWbEditor: a widget of the workbench that
// loads a value, lets the user edit it (which marks it modified) and saves it back. Its content is
// the widget it shows; the shell it is in is its nearest BWbShell ancestor.
package javax.baja.workbench;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public abstract class BWbEditor extends BWidget
{
  /** Marks the editor modified; links from its widgets' events invoke it. */
  public static final Action setModified = newAction(0, null);

  private BObject value;
  private boolean modified;

  public final void loadValue(BObject value, Context cx) throws Exception
  {
    this.value = value;
    doLoadValue(value, cx);
    modified = false;
  }

  /** Saves the edited value: it becomes the current value and the editor is no longer modified. */
  public final BObject saveValue(Context cx) throws Exception
  {
    value = doSaveValue(value, cx);
    modified = false;
    return value;
  }

  public final BObject saveValue() throws Exception { return saveValue(null); }

  protected void doLoadValue(BObject value, Context cx) throws Exception { }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception { return value; }

  /** The value last loaded or saved. */
  public BObject getCurrentValue() { return value; }

  public void setModified() { modified = true; }

  public void doSetModified() { setModified(); }

  public boolean isModified() { return modified; }

  public void setContent(BWidget content) { put("content", content); }

  public BWbShell getWbShell()
  {
    for (BComplex c = this; c != null; c = c.getParent()) if (c instanceof BWbShell) return (BWbShell)c;
    return null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbEditor.class);
}
