// Stand-in for the host API annotation javax.baja.nre.annotations.NiagaraEnum: declares the range and default tag of a frozen enum.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NiagaraEnum
{
  Range[] range();

  String defaultValue() default "";
}
