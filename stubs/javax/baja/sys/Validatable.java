// Stand-in for the host API class javax.baja.sys.Validatable: a complex about to have a property
// set, as an IPropertyValidator sees it before the change.
package javax.baja.sys;

public class Validatable
{
  private final BComplex complex;

  Validatable(BComplex complex, Property property, BValue proposed)
  {
    this.complex = complex;
  }

  public BComplex getExistingComplex() { return complex; }

  public BValue getExistingValue(Property p) { return complex.get(p); }

  public boolean isRunning() { return complex.isRunning(); }
}
