// Stand-in for the host API class javax.baja.agent.AgentList: the ordered agents of an object,
// the first being the default view.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AgentList
{
  private final List<AgentInfo> agents;

  public AgentList(AgentInfo... agents) { this.agents = new ArrayList<>(Arrays.asList(agents)); }

  public synchronized AgentInfo[] list() { return agents.toArray(new AgentInfo[0]); }

  public synchronized void remove(AgentInfo info) { agents.remove(info); }

  /** Moves the agent with this id to the top. */
  public synchronized void toTop(String agentId)
  {
    toTop(new AgentFilter()
    {
      @Override
      public boolean include(AgentInfo info) { return info.getAgentId().equals(agentId); }
    });
  }

  /** Moves the agents the filter includes to the top, keeping their order. */
  public synchronized void toTop(AgentFilter filter)
  {
    List<AgentInfo> top = new ArrayList<>();
    for (AgentInfo a : agents) if (filter.include(a)) top.add(a);
    agents.removeAll(top);
    agents.addAll(0, top);
  }
}
