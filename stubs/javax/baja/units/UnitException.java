// Stand-in for the host API class javax.baja.units.UnitException: a unit name the unit database
// does not hold.
package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

public class UnitException extends BajaRuntimeException
{
  public UnitException(String msg) { super(msg); }
}
