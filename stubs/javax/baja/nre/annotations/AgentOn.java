// Stand-in for the host API annotation javax.baja.nre.annotations.AgentOn: the types a view or editor is an agent on.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface AgentOn
{
  String[] types();
}
