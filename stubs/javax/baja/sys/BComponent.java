// Stand-in for the host API class javax.baja.sys.BComponent: a complex with dynamic slots, a
// handle in its station's component space, a lifecycle driven by the station (started,
// descendantsStarted, atSteadyState, stopped) and callbacks while running (changed, added,
// removed, renamed, childParented, childUnparented), and actions invoked as do<Action> (a
// property holding a BAction is a dynamic action, which runs that BAction).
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

  public void renamed(Property property, String oldName, Context context) { }

  public void flagsChanged(Slot slot, Context context) { }

  public void childParented(Property property, BValue newChild, Context context) { }

  public void childUnparented(Property property, BValue oldChild, Context context) { }

  @Override
  public boolean isRunning() { return running; }

  public boolean isMounted() { return space != null; }

  public BComponentSpace getComponentSpace() { return space; }

  /** The session through which this component's space is reached, or null when not mounted. */
  public javax.baja.naming.BISession getSession() { return space == null ? null : space.getSession(); }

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
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent)value;
      if (child.getParent() != null) throw new IllegalStateException("already parented: " + name);
      if (!child.isParentLegal(this) || !isChildLegal(child)) throw new IllegalChildException(name);
    }
    Property p = doAdd(name, value, flags, facets, cx);
    if (value instanceof BComponent && space != null) ((BComponent)value).mount(space);
    fire(new BComponentEvent(BComponentEvent.PROPERTY_ADDED, this, p, value));
    if (running)
    {
      if (value instanceof BComplex) childParented(p, value, cx);
      if (value instanceof BComponent) ((BComponent)value).start();
    }
    return p;
  }

  public void remove(String name) { remove(getProperty(name), null); }

  public void remove(String name, Context cx) { remove(getProperty(name), cx); }

  /** Moves a dynamic property after all the others. */
  public void reorderToBottom(Property p)
  {
    List<Property> order = new ArrayList<>(java.util.Arrays.asList(getDynamicPropertiesArray()));
    order.remove(p);
    order.add(p);
    reorderEntries(order);
  }

  public void remove(Property p, Context cx)
  {
    BValue old = get(p);
    if (old instanceof BComponent)
    {
      ((BComponent)old).stop();
      ((BComponent)old).unmount();
    }
    doRemove(p, cx);
    fire(new BComponentEvent(BComponentEvent.PROPERTY_REMOVED, this, p, old));
    if (running && old instanceof BComplex) childUnparented(p, old, cx);
  }

  /** Removes every dynamic property. */
  public void removeAll()
  {
    for (Property p : getDynamicPropertiesArray()) remove(p, null);
  }

  /** Puts the dynamic properties in the order given, after the frozen ones. */
  public void reorder(Property[] order)
  {
    reorderEntries(java.util.Arrays.asList(order));
  }

  public void reorderToTop(Property p, Context cx)
  {
    List<Property> order = new ArrayList<>(java.util.Arrays.asList(getDynamicPropertiesArray()));
    order.remove(p);
    order.add(0, p);
    reorderEntries(order);
  }

  /** Called on every component of the station once the whole station has started. */
  public void stationStarted() throws Exception { }

  public BOrd getOrdInSession() { return getSlotPathOrd(); }

  public BOrd getOrdInHost() { return getNavOrd(); }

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
    fire(new BComponentEvent(BComponentEvent.PROPERTY_RENAMED, this, p, get(p)));
  }

  @Override
  void propertyChanged(Property prop, Context cx)
  {
    if (running) changed(prop, cx);
    fire(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, prop, get(prop)));
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /** The links from this component's topics: topic, target component, target action. */
  private final List<Object[]> links = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Links a source component's topic to an action of this one (once): firing it invokes the action here. */
  /** Links as linkTo(source, sourceSlot, targetSlot); the name is the link's. */
  public void linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot) { linkTo(source, sourceSlot, targetSlot); }

  public void linkTo(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    for (Object[] l : source.links) if (l[0] == sourceSlot && l[1] == this && l[2] == targetSlot) return;
    source.links.add(new Object[] { sourceSlot, this, targetSlot });
  }

  /** Fires a topic: invokes each action linked to it with the event. */
  public void fire(Topic topic, BValue event, Context cx)
  {
    for (Object[] l : links) if (l[0] == topic) ((BComponent)l[1]).invoke((Action)l[2], event, cx);
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  private final java.util.Map<Subscriber, Integer> subscribers = new java.util.concurrent.ConcurrentHashMap<>();
  private volatile long leaseExpiry;

  public boolean isSubscribed() { return !subscribers.isEmpty() || System.currentTimeMillis() < leaseExpiry; }

  public void subscribed() { }

  public void unsubscribed() { }

  void subscribe(Subscriber s, int depth)
  {
    boolean first = !isSubscribed();
    subscribers.put(s, depth);
    if (first) subscribed();
  }

  void unsubscribe(Subscriber s)
  {
    if (subscribers.remove(s) != null && !isSubscribed()) unsubscribed();
  }

  /** Subscribes this component for a minute, as a user's view of it would. */
  public void lease() { lease(0, 60000); }

  public void lease(int depth) { lease(depth, 60000); }

  /** Subscribes this component, and its descendants to the depth given, for a time. */
  public void lease(int depth, long millis)
  {
    boolean first = !isSubscribed();
    leaseExpiry = System.currentTimeMillis() + millis;
    if (first) subscribed();
    Clock.TIMER.schedule(() -> { if (!isSubscribed()) unsubscribed(); }, millis + 1, java.util.concurrent.TimeUnit.MILLISECONDS);
    if (depth > 0) for (BComponent c : getChildComponents()) c.lease(depth - 1, millis);
  }

  public static void lease(Object[] components, int depth, long millis)
  {
    for (Object c : components) if (c instanceof BComponent) ((BComponent)c).lease(depth, millis);
  }

  /** Tells the subscribers of this component and of its ancestors within their depth. */
  void fire(BComponentEvent e)
  {
    int depth = 0;
    for (BComplex c = this; c != null; c = c.getParent())
    {
      if (c instanceof BComponent)
      {
        for (java.util.Map.Entry<Subscriber, Integer> s : ((BComponent)c).subscribers.entrySet())
        {
          if (s.getValue() >= depth) s.getKey().event(e);
        }
        depth++;
      }
    }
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

  /** Sets (null clears) the display name format of a child slot in this component's displayNames map. */
  public void setDisplayName(Property slot, javax.baja.util.BFormat format, Context cx)
  {
    BValue map = get("displayNames");
    BNameMap names = map instanceof BNameMap ? (BNameMap)map : BNameMap.NULL;
    names = format == null ? BNameMap.remove(names, slot.getName()) : BNameMap.make(names, slot.getName(), format.getFormat());
    if (map == null) add("displayNames", names, Flags.HIDDEN, cx);
    else set(getProperty("displayNames"), names, cx);
  }

  public BOrd getSlotPathOrd() { return BOrd.make(getSlotPath().toString()); }

  public BOrd getHandleOrd() { return handle == null ? BOrd.NULL : BOrd.make("h:" + handle); }

  public BOrd getNavOrd() { return BOrd.make("station:|" + getSlotPath()); }

  public Lexicon getLexicon() { return Lexicon.make(getType().getModule().getModuleName()); }

  /** Makes sure the slots are there (a virtual component loads them when first asked). */
  public BComponent loadSlots() { return this; }

  /** The agents (views) on this component; none are registered in a station without a workbench. */
  public javax.baja.agent.AgentList getAgents(Context cx) { return new javax.baja.agent.AgentList(); }

  public javax.baja.agent.AgentList getAgents() { return getAgents(null); }

  /** Writes this component's spy page: its properties and their values. */
  public void spy(javax.baja.spy.SpyWriter out) throws Exception
  {
    out.startProps(getType() + " " + getSlotPath());
    for (Property p : getPropertiesArray()) out.prop(p.getName(), get(p));
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Async actions are first offered to post(); a null answer runs them here and now. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (arg == null) arg = action.getParameterDefault();
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Runs an async action; the default runs it here and now. */
  public javax.baja.util.IFuture post(Action action, BValue arg, Context cx)
  {
    doInvoke(action, arg, cx);
    return null;
  }

  /** An action slot, or a property holding a BAction: a dynamic action, which runs that BAction. */
  @Override
  public Action getAction(String name)
  {
    BValue v = get(name);
    return v instanceof BAction ? new ValueAction(name, (BAction)v) : super.getAction(name);
  }

  /** A property holding a BAction, seen as the action it stands for. */
  static final class ValueAction extends Action
  {
    final BAction action;

    ValueAction(String name, BAction action)
    {
      super(0, null, null);
      this.name = name;
      this.action = action;
    }

    @Override
    public BValue getParameterDefault() { return action.getParameterDefault(); }
  }

  /** Calls do<Action>(arg?, cx?) on this component, or runs a dynamic action's BAction. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    if (action instanceof ValueAction)
    {
      try
      {
        return ((ValueAction)action).action.invoke(this, arg);
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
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
