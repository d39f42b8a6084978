// Stand-in for the host API annotation javax.baja.rpc.NiagaraRpc: marks a static method as callable by remote procedure call, with its permissions and transports.
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  String permissions();

  boolean isSecure() default false;

  Transport[] transports();
}
