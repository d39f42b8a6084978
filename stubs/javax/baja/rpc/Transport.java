// Stand-in for the host API annotation javax.baja.rpc.Transport: one transport an RPC method may be called over.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Transport
{
  TransportType type();
}
