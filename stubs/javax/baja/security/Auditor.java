// Stand-in for the host API interface javax.baja.security.Auditor: records audit events.
package javax.baja.security;

public interface Auditor
{
  void audit(AuditEvent event);
}
