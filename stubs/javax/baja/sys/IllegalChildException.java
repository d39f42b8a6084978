// Stand-in for the host API class javax.baja.sys.IllegalChildException.
package javax.baja.sys;

public class IllegalChildException extends BajaRuntimeException
{
  public IllegalChildException(String name) { super(name); }
}
