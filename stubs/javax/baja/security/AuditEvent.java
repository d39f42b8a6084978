// Stand-in for the host API class javax.baja.security.AuditEvent: one change to record in the
// audit log: the operation, its target and slot, the old and new values and the user.
package javax.baja.security;

import javax.baja.sys.BAbsTime;

public final class AuditEvent
{
  private final BAbsTime timestamp = BAbsTime.now();
  private final String operation;
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String value;
  private final String userName;

  public AuditEvent(String operation, String target, String slotName, String oldValue, String value, String userName)
  {
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.value = value;
    this.userName = userName;
  }

  @Override
  public String toString()
  {
    return timestamp + " " + userName + " " + operation + " " + target + "." + slotName + ": " + oldValue + " -> " + value;
  }
}
