// Stand-in for the host API interface javax.baja.control.BIWritablePoint: a point whose out value
// comes from 16 priority inputs (in1 highest) and a fallback.
package javax.baja.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWritablePoint extends BInterface
{
  Type TYPE = Sys.loadType(BIWritablePoint.class);
}
