// Stand-in for the host API annotation javax.baja.nre.annotations.NiagaraAction: declares a frozen action of a type (the slot itself is the static Action field).
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
@Repeatable(NiagaraActions.class)
public @interface NiagaraAction
{
  String name();

  int flags() default 0;

  String parameterType() default "";

  String defaultValue() default "";

  String returnType() default "";
}
