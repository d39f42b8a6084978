// Stand-in for the host API class javax.baja.workbench.fieldeditor.BWbFieldEditor: an editor of one
// value (a property's) inside a view.
package javax.baja.workbench.fieldeditor;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;

public abstract class BWbFieldEditor extends BWbEditor
{
  /** Makes the editor read-only or editable. */
  protected void doSetReadonly(boolean readonly) { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);
}
