// Stand-in for the host API interface javax.baja.sys.Context: the context a call is made in.
package javax.baja.sys;

public interface Context
{
  Context NULL = new BasicContext();
  /** The context of values being decoded (loading a saved station). */
  Context decoding = new BasicContext();

  BFacets getFacets();

  default javax.baja.user.BUser getUser() { return null; }
}
