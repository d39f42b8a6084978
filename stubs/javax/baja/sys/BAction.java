// Stand-in for the host API class javax.baja.sys.BAction: an action held as a property value,
// which computes its parameter and runs itself on the component that holds it.
package javax.baja.sys;

public abstract class BAction extends BStruct
{
  public abstract Type getParameterType();

  public abstract BValue getParameterDefault();

  public abstract BValue invoke(BComponent target, BValue arg) throws Exception;
}
