// Stand-in for the host API annotation javax.baja.nre.annotations.NiagaraActions: holds the NiagaraAction declarations of a type.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NiagaraActions
{
  NiagaraAction[] value();
}
