// Stand-in for the host API class javax.baja.fox.BFoxProxySession: a workbench's fox session with a
// station, whose components it shows. The views here run in the station's own process, so an RPC
// over the session calls the station's RPC method directly: the public static method of that name
// of the type the ord names ("type:module:Name"), with the arguments and no user context.
package javax.baja.fox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxProxySession extends BObject implements BISession
{
  public Optional<Object> rpc(BOrd typeOrd, String method, Object[] args) throws Exception
  {
    String ord = typeOrd.toString();
    Type type = ord.startsWith("type:") ? Sys.getType(ord.substring(5)) : null;
    if (type == null) throw new UnresolvedException(ord);
    for (Method m : type.getTypeClass().getMethods())
    {
      if (!m.getName().equals(method) || m.getParameterCount() != args.length + 1 || m.getParameterTypes()[args.length] != Context.class) continue;
      Object[] params = java.util.Arrays.copyOf(args, args.length + 1);
      try
      {
        return Optional.ofNullable(m.invoke(null, params));
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
      }
    }
    throw new NoSuchMethodException(type + "." + method);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
