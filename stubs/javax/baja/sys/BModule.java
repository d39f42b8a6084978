// Stand-in for the host API class javax.baja.sys.BModule: the module a class belongs to. Classes
// of this project form the module "TrendN4"; host classes form the module "baja". A module's
// vendor version is read from the resource "module/<name>.properties".
package javax.baja.sys;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

public final class BModule
{
  private final String name;

  BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }

  public Version getVendorVersion()
  {
    Properties p = new Properties();
    try (InputStream in = BModule.class.getClassLoader().getResourceAsStream("module/" + name + ".properties"))
    {
      if (in != null) p.load(in);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
    return new Version(p.getProperty("vendorVersion", "0"));
  }

  public Version getVendorVersion(RuntimeProfile profile) { return getVendorVersion(); }

  public Class<?> loadClass(String className) throws ClassNotFoundException
  {
    return Class.forName(className, true, BModule.class.getClassLoader());
  }

  @Override
  public String toString() { return name; }
}
