// Stand-in for the host API class javax.baja.sys.DuplicateSlotException.
package javax.baja.sys;

public class DuplicateSlotException extends BajaRuntimeException
{
  public DuplicateSlotException(String name) { super(name); }
}
