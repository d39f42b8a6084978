// Stand-in for the host API class javax.baja.naming.SyntaxException: an ord whose text does not parse.
package javax.baja.naming;

public class SyntaxException extends javax.baja.sys.BajaRuntimeException
{
  public SyntaxException(String msg) { super(msg); }
}
