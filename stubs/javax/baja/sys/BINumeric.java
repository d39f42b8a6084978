// Stand-in for the host API interface javax.baja.sys.BINumeric: anything that reads as a number.
package javax.baja.sys;

public interface BINumeric extends BInterface
{
  double getNumeric();
}
