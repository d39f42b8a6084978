// Stand-in for the host API class javax.baja.sys.BModule: the module a class belongs to. Classes
// of this project form the module "TrendN4"; host classes form the module "baja".
package javax.baja.sys;

public final class BModule
{
  private final String name;

  BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }

  @Override
  public String toString() { return name; }
}
