// Stand-in for the host API interface javax.baja.naming.BISession: a session with a station,
// through which its components are reached.
package javax.baja.naming;

import javax.baja.sys.BIObject;

public interface BISession extends BIObject
{
}
