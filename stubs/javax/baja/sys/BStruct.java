// Stand-in for the host API class javax.baja.sys.BStruct: a complex value of frozen properties.
package javax.baja.sys;

public abstract class BStruct extends BComplex
{
}
