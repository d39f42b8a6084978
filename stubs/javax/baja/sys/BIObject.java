// Stand-in for the host API interface javax.baja.sys.BIObject: anything that has a Type.
package javax.baja.sys;

public interface BIObject
{
  Type getType();
}
