// Stand-in for the host API class javax.baja.nre.util.Array: a growable list of items of one
// class that gives back a typed Java array.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Array<T>
{
  private final Class<T> cls;
  private final List<T> items = new ArrayList<>();

  public Array(Class<T> cls) { this.cls = cls; }

  public void add(T item) { items.add(item); }

  public void addAll(T[] a) { Collections.addAll(items, a); }

  /** Removes the first item equal to o; false when there is none. */
  public boolean remove(Object o) { return items.remove(o); }

  /** The items, in order, in a new array of the item class sized to their number. */
  @SuppressWarnings("unchecked")
  public T[] trim()
  {
    return items.toArray((T[])java.lang.reflect.Array.newInstance(cls, items.size()));
  }
}
