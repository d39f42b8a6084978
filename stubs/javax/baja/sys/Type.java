// Stand-in for the host API class javax.baja.sys.Type: the runtime type of a B class, with its
// frozen slots collected from the static Property and Action fields of the class and its supers.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Type
{
  private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

  private final int id = NEXT_ID.incrementAndGet();
  private final Class<?> cls;
  private final BModule module;
  private List<Slot> slots;

  Type(Class<?> cls)
  {
    this.cls = cls;
    this.module = Sys.getModuleForClass(cls);
  }

  public Class<?> getTypeClass() { return cls; }

  /** A number unique to this type in this station. */
  public int getId() { return id; }

  public String getTypeName()
  {
    String n = cls.getSimpleName();
    return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  public BModule getModule() { return module; }



  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }

  public Type[] getInterfaces()
  {
    List<Type> out = new ArrayList<>();
    for (Class<?> i : cls.getInterfaces())
    {
      Type t = Sys.typeOf(i);
      if (t != null) out.add(t);
    }
    return out.toArray(new Type[0]);
  }

  public Type getSuperType()
  {
    return cls.getSuperclass() == null ? null : Sys.typeOf(cls.getSuperclass());
  }

  /** A new instance made with the public no-arg constructor, or the DEFAULT of a simple. */
  public BObject getInstance()
  {
    try
    {
      if (BSimple.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers()))
      {
        Field f = cls.getField("DEFAULT");
        return (BObject)f.get(null);
      }
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException("cannot make instance of " + this, e);
    }
  }

  /** The frozen slots: those of the super class first, then the class's own in declaration order. */
  synchronized List<Slot> getSlots()
  {
    if (slots == null)
    {
      List<Slot> list = new ArrayList<>();
      Type sup = getSuperType();
      if (sup != null) list.addAll(sup.getSlots());
      for (Field f : cls.getDeclaredFields())
      {
        int m = f.getModifiers();
        if (!Modifier.isStatic(m) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try
        {
          f.setAccessible(true);
          Slot s = (Slot)f.get(null);
          if (s == null || s.isDynamic() || list.contains(s)) continue;
          if (s.name == null) s.name = f.getName();
          // a slot of the same name as a super's overrides it (its default and flags) in place
          int at = -1;
          for (int i = 0; i < list.size(); i++) if (list.get(i).name.equals(s.name)) at = i;
          if (at >= 0) list.set(at, s);
          else list.add(s);
        }
        catch (ReflectiveOperationException e)
        {
          throw new BajaRuntimeException(e);
        }
      }
      slots = list;
    }
    return slots;
  }

  @Override
  public String toString() { return module.getModuleName() + ":" + getTypeName(); }
}
