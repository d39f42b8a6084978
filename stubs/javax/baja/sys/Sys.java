// Stand-in for the host API class javax.baja.sys.Sys: the type registry and the way to the
// running station and its services.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sys
{
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static final BModule PROJECT = new BModule("TrendN4");
  private static final BModule HOST = new BModule("baja");

  private Sys() { }

  public static Type loadType(Class<?> cls) { return TYPES.computeIfAbsent(cls, Type::new); }

  /** The Type of a B class, loading the class (and so its TYPE) if needed. */
  static Type typeOf(Class<?> cls)
  {
    if (!BIObject.class.isAssignableFrom(cls)) return null;
    try
    {
      Class.forName(cls.getName(), true, cls.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
    return loadType(cls);
  }

  /** The running station, or null outside a station. */
  public static BStation getStation() { return BStation.current; }

  public static BModule getModuleForClass(Class<?> cls)
  {
    return cls.getName().startsWith("com.honeywell.trend.") ? PROJECT : HOST;
  }
}
