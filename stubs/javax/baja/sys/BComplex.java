// Stand-in for the host API class javax.baja.sys.BComplex: a value made of slots. Each instance
// holds its own values, flags and facets for the frozen slots of its Type (collected from the
// static Property/Action fields) and for the dynamic slots added to it.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.SlotPath;

public abstract class BComplex extends BValue
{
  /** One slot of one instance. */
  static final class Entry
  {
    final Slot slot;
    volatile BValue value;
    volatile int flags;
    volatile BFacets facets;

    Entry(Slot slot, BValue value, int flags, BFacets facets)
    {
      this.slot = slot;
      this.value = value;
      this.flags = flags;
      this.facets = facets;
    }
  }

  private volatile List<Entry> entries;
  volatile BComplex parent;
  volatile Property propertyInParent;

////////////////////////////////////////////////////////////////
// Frozen slot factories
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue def, BFacets facets)
  {
    // the declaring class is the first caller outside BComplex (the other overloads call this one)
    Class<?> declaring = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass).filter(c -> c != BComplex.class).findFirst().get());
    return new FrozenProperty(flags, def, facets, declaring);
  }

  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }

  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }

  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }

  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(flags, parameterDefault, facets); }

  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets); }

  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, facets); }

  /** A frozen property names itself from its declaring class's fields when first asked. */
  static final class FrozenProperty extends Property
  {
    private final Class<?> declaringClass;

    FrozenProperty(int flags, BValue def, BFacets facets, Class<?> declaringClass)
    {
      super(null, flags, def, facets, false);
      this.declaringClass = declaringClass;
    }

    @Override
    public String getName()
    {
      if (name == null) Sys.loadType(declaringClass).getSlots();
      return name;
    }
  }

////////////////////////////////////////////////////////////////
// Slots of this instance
////////////////////////////////////////////////////////////////

  final List<Entry> entries()
  {
    List<Entry> list = entries;
    if (list == null)
    {
      synchronized (this)
      {
        if (entries == null)
        {
          List<Entry> made = new ArrayList<>();
          for (Slot s : getType().getSlots())
          {
            BValue v = null;
            if (s instanceof Property)
            {
              v = ((Property)s).defaultValue;
              if (v instanceof BComplex) v = v.newCopy();
            }
            made.add(new Entry(s, v, s.flags, s.facets));
          }
          entries = new CopyOnWriteArrayList<>(made);
          for (Entry e : made)
          {
            if (e.value instanceof BComplex) ((BComplex)e.value).setParent(this, (Property)e.slot);
          }
        }
        list = entries;
      }
    }
    return list;
  }

  final Entry entry(Slot slot)
  {
    for (Entry e : entries()) if (e.slot == slot) return e;
    if (slot != null) return entry(slot.getName());
    return null;
  }

  final Entry entry(String name)
  {
    for (Entry e : entries()) if (e.slot.getName().equals(name)) return e;
    return null;
  }

  private Entry need(Slot slot)
  {
    Entry e = entry(slot);
    if (e == null) throw new NoSuchSlotException(slot == null ? "null" : slot.getName());
    return e;
  }

  void setParent(BComplex parent, Property prop)
  {
    this.parent = parent;
    this.propertyInParent = prop;
  }

  public Slot getSlot(String name)
  {
    Entry e = entry(name);
    return e == null ? null : e.slot;
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Action ? (Action)s : null;
  }

  public Property[] getPropertiesArray()
  {
    List<Property> out = new ArrayList<>();
    for (Entry e : entries()) if (e.slot instanceof Property) out.add((Property)e.slot);
    return out.toArray(new Property[0]);
  }

  public Property[] getFrozenPropertiesArray()
  {
    List<Property> out = new ArrayList<>();
    for (Property p : getPropertiesArray()) if (p.isFrozen()) out.add(p);
    return out.toArray(new Property[0]);
  }

  public Property[] getDynamicPropertiesArray()
  {
    List<Property> out = new ArrayList<>();
    for (Property p : getPropertiesArray()) if (p.isDynamic()) out.add(p);
    return out.toArray(new Property[0]);
  }

  public Slot[] getSlotsArray()
  {
    List<Slot> out = new ArrayList<>();
    for (Entry e : entries()) out.add(e.slot);
    return out.toArray(new Slot[0]);
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  /** The values of this complex's properties that are of a class and are parented here. */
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

  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, getPropertiesArray()); }

  public int getFlags(Slot slot)
  {
    Entry e = entry(slot);
    return e == null ? 0 : e.flags;
  }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }

  public void setFlags(Slot slot, int flags, Context cx)
  {
    Entry e = need(slot);
    if (e.flags == flags) return;
    e.flags = flags;
    onFlagsChanged(slot, cx);
  }

  public BFacets getSlotFacets(Slot slot)
  {
    Entry e = entry(slot);
    return e == null ? BFacets.NULL : e.facets;
  }

  void onFlagsChanged(Slot slot, Context cx) { }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(Property prop) { return need(prop).value; }

  public BValue get(String name)
  {
    Entry e = entry(name);
    return e == null || !(e.slot instanceof Property) ? null : e.value;
  }

  public void set(Property prop, BValue value) { set(prop, value, null); }

  public void set(String name, BValue value) { set(getProperty(name), value, null); }

  public void set(String name, BValue value, Context cx) { set(getProperty(name), value, cx); }

  /** The validator asked before a property is set, or null. */
  public IPropertyValidator getPropertyValidator(Property property, Context cx) { return null; }

  public void set(Property prop, BValue value, Context cx)
  {
    Entry e = need(prop);
    BValue old = e.value;
    IPropertyValidator validator = getPropertyValidator(prop, cx);
    if (validator != null) validator.validateSet(new Validatable(this, prop, value), cx);
    if (value instanceof BComplex && value != old)
    {
      BComplex c = (BComplex)value;
      if (c.parent != null && c.parent != this) value = c = (BComplex)c.newCopy();
      c.setParent(this, prop);
    }
    e.value = value;
    valueReplaced(prop, old, value, cx);
  }

  /** Tells the owning component of a change to one of its slots or one of its structs' slots. */
  void valueReplaced(Property prop, BValue old, BValue value, Context cx)
  {
    if (old instanceof BComplex && old != value && ((BComplex)old).parent == this) ((BComplex)old).setParent(null, null);
    propertyChanged(prop, cx);
  }

  /** A struct's change is its own (while running) and its parent's. */
  void propertyChanged(Property prop, Context cx)
  {
    if (isRunning()) changed(prop, cx);
    BComplex p = parent;
    if (p != null && propertyInParent != null) p.propertyChanged(propertyInParent, cx);
  }

  /** A complex runs while the component it belongs to runs. */
  public boolean isRunning()
  {
    BComplex p = parent;
    return p != null && p.isRunning();
  }

  public void changed(Property property, Context context) { }

  public void added(Property property, Context context) { }

  public void removed(Property property, BValue oldValue, Context context) { }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BNumber)get(p)).getInt(); }
  public double getDouble(Property p) { return ((BNumber)get(p)).getDouble(); }
  public String getString(Property p) { return ((BString)get(p)).getString(); }

  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  public void setInt(Property p, int v) { setInt(p, v, null); }
  public void setString(Property p, String v) { setString(p, v, null); }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }

  public Property getPropertyInParent() { return propertyInParent; }

  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public String getDisplayName(Context cx)
  {
    String name = getName();
    if (name == null) return null;
    BComplex p = parent;
    if (p instanceof BComponent)
    {
      String dn = ((BComponent)p).getDisplayNameFor(name);
      if (dn != null) return dn;
    }
    return SlotPath.unescape(name);
  }

  /**
   * The context is ignored in this stub, and a slot's display name comes only from its child
   * complex or from the unescaped slot name. The host API class also looks the names of frozen
   * slots up in the module lexicon.
   */
  public String getDisplayName(Slot slot, Context cx)
  {
    if (slot instanceof Property)
    {
      BValue v = get((Property)slot);
      if (v instanceof BComplex && ((BComplex)v).parent == this) return ((BComplex)v).getDisplayName(cx);
    }
    return SlotPath.unescape(slot.getName());
  }

  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    BComplex c = this;
    while (c != null && c.propertyInParent != null)
    {
      names.add(0, c.propertyInParent.getName());
      c = c.parent;
    }
    return new SlotPath("slot", names.toArray(new String[0]));
  }

  @Override
  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    for (Entry e : entries())
    {
      if (!(e.slot instanceof Property)) continue;
      BValue v = e.value == null ? null : e.value.newCopy(exact);
      if (e.slot.isDynamic())
      {
        if (copy instanceof BComponent) ((BComponent)copy).add(e.slot.getName(), v, e.flags, e.facets, null);
      }
      else
      {
        Entry ce = copy.entry(e.slot);
        if (v instanceof BComplex) ((BComplex)v).setParent(copy, (Property)e.slot);
        ce.value = v;
        ce.flags = e.flags;
      }
    }
    return copy;
  }

  /** The same type with the same properties in order, holding equivalent values. */
  @Override
  public boolean equivalent(Object o)
  {
    if (!(o instanceof BComplex) || ((BComplex)o).getType() != getType()) return false;
    Property[] mine = getPropertiesArray();
    Property[] theirs = ((BComplex)o).getPropertiesArray();
    if (mine.length != theirs.length) return false;
    for (int i = 0; i < mine.length; i++)
    {
      BValue a = get(mine[i]);
      BValue b = ((BComplex)o).get(theirs[i]);
      if (!mine[i].getName().equals(theirs[i].getName()) || (a == null ? b != null : !a.equivalent(b))) return false;
    }
    return true;
  }

  /** Adds a dynamic property; a name ending in '?' (or none) is made unique. */
  Property doAdd(String name, BValue value, int flags, BFacets facets, Context cx)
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
    Property p = addEntry(name, value, flags, facets);
    if (isRunning()) added(p, cx);
    return p;
  }

  BValue doRemove(Property p, Context cx)
  {
    BValue old = removeEntry(p);
    if (isRunning()) removed(p, old, cx);
    return old;
  }

  Property addEntry(String name, BValue value, int flags, BFacets facets)
  {
    Property p = new Property(name, flags, value, facets, true);
    if (value instanceof BComplex) ((BComplex)value).setParent(this, p);
    entries().add(new Entry(p, value, flags, facets == null ? BFacets.NULL : facets));
    return p;
  }

  BValue removeEntry(Property p)
  {
    Entry e = need(p);
    entries().remove(e);
    if (e.value instanceof BComplex && ((BComplex)e.value).parent == this) ((BComplex)e.value).setParent(null, null);
    return e.value;
  }

  /** Puts the dynamic properties in the order given, after the frozen ones. */
  void reorderEntries(List<Property> order)
  {
    List<Entry> list = entries();
    List<Entry> dynamic = new ArrayList<>();
    for (Property p : order) dynamic.add(need(p));
    for (Entry e : list) if (e.slot.isDynamic() && !dynamic.contains(e)) dynamic.add(e);
    list.removeAll(dynamic);
    list.addAll(dynamic);
  }

  void renameEntry(Property p, String newName) { need(p).slot.name = newName; }
}
