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

  /** The type named "module:Type", loading its class if needed, or null. */
  public static Type getType(String spec)
  {
    for (Type t : TYPES.values()) if (t.toString().equals(spec)) return t;
    String cls = classIndex().get(spec);
    if (cls == null) return null;
    try
    {
      return typeOf(Class.forName(cls));
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  private static Map<String, String> classIndex;

  /** "module:Type" to class name, for the B classes in the class path's folders and jars. */
  private static synchronized Map<String, String> classIndex()
  {
    if (classIndex != null) return classIndex;
    Map<String, String> index = new java.util.HashMap<>();
    for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
    {
      java.io.File f = new java.io.File(entry);
      java.util.List<String> names = new java.util.ArrayList<>();
      try
      {
        if (f.isDirectory())
        {
          try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(f.toPath()))
          {
            s.forEach(p -> names.add(f.toPath().relativize(p).toString().replace(java.io.File.separatorChar, '/')));
          }
        }
        else if (f.isFile() && entry.endsWith(".jar"))
        {
          try (java.util.jar.JarFile jar = new java.util.jar.JarFile(f))
          {
            jar.stream().forEach(e -> names.add(e.getName()));
          }
        }
      }
      catch (java.io.IOException e)
      {
        continue;
      }
      for (String n : names)
      {
        if (!n.endsWith(".class") || n.contains("$")) continue;
        String cn = n.substring(0, n.length() - 6).replace('/', '.');
        String simple = cn.substring(cn.lastIndexOf('.') + 1);
        if (simple.length() < 2 || simple.charAt(0) != 'B' || !Character.isUpperCase(simple.charAt(1))) continue;
        BModule m = cn.startsWith("com.honeywell.trend.") ? PROJECT : cn.startsWith("javax.baja.") ? HOST : null;
        if (m != null) index.putIfAbsent(m.getModuleName() + ":" + simple.substring(1), cn);
      }
    }
    return classIndex = index;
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
