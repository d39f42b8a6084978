// Stand-in for the host API class javax.baja.sys.InvalidEnumException: thrown for an ordinal or tag that is not in an enum range.
package javax.baja.sys;

public class InvalidEnumException extends BajaRuntimeException
{
  public InvalidEnumException(String msg) { super(msg); }
}
