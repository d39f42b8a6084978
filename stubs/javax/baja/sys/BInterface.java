// Stand-in for the host API interface javax.baja.sys.BInterface: the base of B interfaces.
package javax.baja.sys;

public interface BInterface extends BIObject
{
}
