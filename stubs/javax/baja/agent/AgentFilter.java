// Stand-in for the host API class javax.baja.agent.AgentFilter: selects agents of a list.
package javax.baja.agent;

import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo info);

  /** The agents whose type is the named type ("module:TypeName") or extends it. */
  public static AgentFilter is(String typeSpec)
  {
    return new AgentFilter()
    {
      @Override
      public boolean include(AgentInfo info)
      {
        for (Type t = info.getAgentType(); t != null; t = t.getSuperType())
        {
          if (t.toString().equals(typeSpec)) return true;
        }
        return false;
      }
    };
  }
}
