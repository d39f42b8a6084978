// Part of the stand-in for the host API package javax.baja.driver: the config fault state that a
// network or device keeps, and the status it makes from it.
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

final class StatusState
{
  volatile boolean fatal;
  volatile boolean configFault;

  void fail(BComponent c, Property faultCause, String cause)
  {
    configFault = true;
    c.setString(faultCause, cause == null ? "" : cause, null);
  }

  void ok(BComponent c, Property faultCause)
  {
    if (fatal) return;
    configFault = false;
    c.setString(faultCause, "", null);
  }

  boolean unoperational(BStatus s) { return s.isDisabled() || s.isFault() || s.isDown(); }

  /** The status with its disabled and fault flags worked out, and its down flag as given (or kept). */
  BStatus make(BStatus old, boolean disabled, Boolean down)
  {
    BStatus s = BStatus.makeDisabled(old, disabled);
    s = BStatus.makeFault(s, fatal || configFault);
    return down == null ? s : BStatus.makeDown(s, down);
  }
}
