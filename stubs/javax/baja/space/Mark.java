// Stand-in for the host API class javax.baja.space.Mark: values marked to be moved, each with the
// name it takes in its new place.
package javax.baja.space;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Mark
{
  private final BValue[] values;
  private final String[] names;

  public Mark(BValue[] values, String[] names)
  {
    this.values = values.clone();
    this.names = names.clone();
  }

  /** Moves the values under the container with their names, taking each from its parent first. */
  public void moveTo(BComponent container, Context cx)
  {
    for (int i = 0; i < values.length; i++)
    {
      BComplex parent = values[i] instanceof BComplex ? ((BComplex)values[i]).getParent() : null;
      if (parent instanceof BComponent) ((BComponent)parent).remove(((BComplex)values[i]).getPropertyInParent(), cx);
      container.add(names[i], values[i], 0, null, cx);
    }
  }
}
