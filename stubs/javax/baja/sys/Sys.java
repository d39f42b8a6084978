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

  /** The loaded type named "module:Type", or null. */
  public static Type getType(String spec)
  {
    for (Type t : TYPES.values()) if (t.toString().equals(spec)) return t;
    return null;
  }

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

  /** The modules of this host, found by name. */
  public static final class Registry
  {
    public BModule getModule(String name, javax.baja.nre.platform.RuntimeProfile profile)
    {
      return name.equals(PROJECT.getModuleName()) ? PROJECT : HOST;
    }
  }

  public static Registry getRegistry() { return new Registry(); }

  public static javax.baja.util.Version getBajaVersion() { return HOST.getVendorVersion(); }

  /** The licence manager: no licence is installed here, so every feature is refused. */
  public static javax.baja.license.LicenseManager getLicenseManager() { return new javax.baja.license.LicenseManager(); }

  /** The auditor writes each audit event to the "audit" log. */
  public static javax.baja.security.Auditor getAuditor()
  {
    return event -> java.util.logging.Logger.getLogger("audit").info(event.toString());
  }

  /** The running station, or null outside a station. */
  public static BStation getStation() { return BStation.current; }

  /** The running service of a type, anywhere in the station. */
  public static BIService getService(Type type)
  {
    BIService s = BStation.current == null ? null : findService(BStation.current, type);
    if (s == null) throw new ServiceNotFoundException(type.toString());
    return s;
  }

  private static BIService findService(BComponent c, Type type)
  {
    if (c instanceof BIService && c.isRunning())
    {
      for (Type t : ((BIService)c).getServiceTypes()) if (t.is(type)) return (BIService)c;
    }
    for (BComponent child : c.getChildComponents())
    {
      BIService s = findService(child, type);
      if (s != null) return s;
    }
    return null;
  }

  public static BModule getModuleForClass(Class<?> cls)
  {
    return cls.getName().startsWith("com.honeywell.trend.") ? PROJECT : HOST;
  }
}
