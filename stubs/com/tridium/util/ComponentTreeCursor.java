// Stand-in for the host class com.tridium.util.ComponentTreeCursor: walks the components below a
// root, depth first.
package com.tridium.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class ComponentTreeCursor implements AutoCloseable
{
  private final Deque<BComponent> toVisit = new ArrayDeque<>();
  private BComponent current;

  public ComponentTreeCursor(BComponent root, Context cx)
  {
    for (BComponent c : root.getChildComponents()) toVisit.addLast(c);
  }

  /** Moves to the next component below the root that is of the class; false when there is none. */
  public boolean next(Class<?> cls)
  {
    while (!toVisit.isEmpty())
    {
      BComponent c = toVisit.removeFirst();
      BComponent[] children = c.getChildComponents();
      for (int i = children.length - 1; i >= 0; i--) toVisit.addFirst(children[i]);
      if (cls.isInstance(c))
      {
        current = c;
        return true;
      }
    }
    current = null;
    return false;
  }

  public BComponent get() { return current; }

  @Override
  public void close() { toVisit.clear(); }
}
