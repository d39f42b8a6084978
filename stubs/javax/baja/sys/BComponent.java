// Stand-in for the host API class javax.baja.sys.BComponent: a complex with dynamic slots, a
// handle in its station's component space, a lifecycle driven by the station (started,
// descendantsStarted, atSteadyState, stopped) and callbacks while running (changed, added,
// removed, renamed, childParented, childUnparented), and actions invoked as do<Action>.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

public class BComponent extends BComplex
{
  private volatile boolean running;
  private volatile BComponentSpace space;
  private volatile String handle;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  @Override
  public boolean isComponent() { return true; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception { }

  public void descendantsStarted() throws Exception { }

  public void atSteadyState() throws Exception { }

  public void stopped() throws Exception { }

  public void changed(Property property, Context context) { }

  public void added(Property property, Context context) { }

  public void removed(Property property, BValue oldValue, Context context) { }

  public void renamed(Property property, String oldName, Context context) { }

  public void flagsChanged(Slot slot, Context context) { }

  public void childParented(Property property, BValue newChild, Context context) { }

  public void childUnparented(Property property, BValue oldChild, Context context) { }

  public boolean isRunning() { return running; }

  public boolean isMounted() { return space != null; }

  public BComponentSpace getComponentSpace() { return space; }

  public Object getHandle() { return handle; }

  public boolean isParentLegal(BComponent parent) { return true; }

  public boolean isChildLegal(BComponent child) { return true; }

  /** Mounts this tree into a space, giving each component a handle. */
  void mount(BComponentSpace space)
  {
    this.space = space;
    if (handle == null) handle = space.register(this);
    for (BComponent c : getChildComponents()) c.mount(space);
  }

  void unmount()
  {
    for (BComponent c : getChildComponents()) c.unmount();
    if (space != null) space.unregister(this);
    space = null;
    handle = null;
  }

  /** Starts this tree: started on each component top down, then descendantsStarted bottom up. */
  void start()
  {
    if (running) return;
    running = true;
    call("started");
    for (BComponent c : getChildComponents()) c.start();
    call("descendantsStarted");
  }

  void steadyState()
  {
    call("atSteadyState");
    for (BComponent c : getChildComponents()) c.steadyState();
  }

  void stop()
  {
    if (!running) return;
    for (BComponent c : getChildComponents()) c.stop();
    running = false;
    call("stopped");
  }

  private void call(String callback)
  {
    try
    {
      switch (callback)
      {
        case "started": started(); break;
        case "descendantsStarted": descendantsStarted(); break;
        case "atSteadyState": atSteadyState(); break;
        default: stopped(); break;
      }
    }
    catch (Exception e)
    {
      System.err.println(callback + " failed on " + getSlotPath() + ": " + e);
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }

  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }

  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, null, cx); }

  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  /** Adds a dynamic property; a name ending in '?' (or none) is made unique. */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (name == null) name = value.getType().getTypeName() + "?";
    if (name.endsWith("?"))
    {
      String base = name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; getSlot(name) != null; i++) name = base + i;
    }
    else if (getSlot(name) != null)
    {
      throw new DuplicateSlotException(name);
    }
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent)value;
      if (child.getParent() != null) throw new IllegalStateException("already parented: " + name);
      if (!child.isParentLegal(this) || !isChildLegal(child)) throw new IllegalChildException(name);
    }
    Property p = addEntry(name, value, flags, facets);
    if (value instanceof BComponent && space != null) ((BComponent)value).mount(space);
    if (running)
    {
      added(p, cx);
      if (value instanceof BComplex) childParented(p, value, cx);
      if (value instanceof BComponent) ((BComponent)value).start();
    }
    return p;
  }

  public void remove(String name) { remove(getProperty(name), null); }

  public void remove(Property p) { remove(p, null); }

  public void remove(Property p, Context cx)
  {
    BValue old = get(p);
    if (old instanceof BComponent)
    {
      ((BComponent)old).stop();
      ((BComponent)old).unmount();
    }
    removeEntry(p);
    if (running)
    {
      removed(p, old, cx);
      if (old instanceof BComplex) childUnparented(p, old, cx);
    }
  }

  public void remove(BComplex child)
  {
    remove(child.getPropertyInParent(), null);
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }

  public void rename(Property p, String newName, Context cx)
  {
    if (getSlot(newName) != null) throw new DuplicateSlotException(newName);
    String old = p.getName();
    renameEntry(p, newName);
    if (running) renamed(p, old, cx);
  }

  @Override
  void propertyChanged(Property prop, Context cx)
  {
    if (running) changed(prop, cx);
    space().fireChanged(this, prop, cx);
  }

  @Override
  void valueReplaced(Property prop, BValue old, BValue value, Context cx)
  {
    if (old != value && old instanceof BComponent && ((BComponent)old).getParent() == this)
    {
      ((BComponent)old).stop();
      ((BComponent)old).unmount();
    }
    super.valueReplaced(prop, old, value, cx);
    if (old != value && value instanceof BComponent)
    {
      if (space != null) ((BComponent)value).mount(space);
      if (running) ((BComponent)value).start();
    }
  }

  @Override
  void onFlagsChanged(Slot slot, Context cx)
  {
    if (running) flagsChanged(slot, cx);
  }

  private BComponentSpace space()
  {
    BComponentSpace s = space;
    return s == null ? BComponentSpace.DETACHED : s;
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (cls.isInstance(v) && v instanceof BComplex && ((BComplex)v).getParent() == this) out.add((T)v);
    }
    return out.toArray((T[])java.lang.reflect.Array.newInstance(cls, out.size()));
  }

  /** The display name this component's displayNames map gives a child slot, or null. */
  String getDisplayNameFor(String slotName)
  {
    BValue map = get("displayNames");
    if (map instanceof BNameMap)
    {
      javax.baja.util.BFormat f = ((BNameMap)map).get(slotName);
      if (f != null) return f.format(this);
    }
    return null;
  }

  public BOrd getSlotPathOrd() { return BOrd.make(getSlotPath().toString()); }

  public BOrd getHandleOrd() { return handle == null ? BOrd.NULL : BOrd.make("h:" + handle); }

  public BOrd getNavOrd() { return BOrd.make("station:|" + getSlotPath()); }

  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  public Lexicon getLexicon() { return Lexicon.make(getType().getModule().getModuleName()); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Async actions are first offered to post(); a null answer runs them here and now. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (arg == null) arg = action.getParameterDefault();
    if ((getFlags(action) & Flags.ASYNC) != 0 && post(action, arg, cx) != null) return null;
    return doInvoke(action, arg, cx);
  }

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  public javax.baja.util.IFuture post(Action action, BValue arg, Context cx) { return null; }

  /** Calls do<Action>(arg?, cx?) on this component. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    String name = action.getName();
    String m = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
    {
      for (Method method : c.getDeclaredMethods())
      {
        if (!method.getName().equals(m)) continue;
        Class<?>[] ps = method.getParameterTypes();
        List<Object> args = new ArrayList<>();
        for (Class<?> p : ps) args.add(Context.class.isAssignableFrom(p) ? cx : arg);
        try
        {
          method.setAccessible(true);
          Object r = method.invoke(this, args.toArray());
          return r instanceof BValue ? (BValue)r : null;
        }
        catch (InvocationTargetException e)
        {
          Throwable t = e.getCause();
          if (t instanceof RuntimeException) throw (RuntimeException)t;
          throw new BajaRuntimeException(t);
        }
        catch (IllegalAccessException e)
        {
          throw new BajaRuntimeException(e);
        }
      }
    }
    throw new NoSuchSlotException(m);
  }
}
