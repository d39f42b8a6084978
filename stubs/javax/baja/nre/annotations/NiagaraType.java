// Stand-in for the host API annotation javax.baja.nre.annotations.NiagaraType: marks a class as a host type, with the agents it is an agent on and the ord scheme it serves.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NiagaraType
{
  AgentOn[] agent() default {};

  String ordScheme() default "";
}
