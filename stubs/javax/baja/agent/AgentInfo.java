// Stand-in for the host API class javax.baja.agent.AgentInfo: one agent (a view or editor) on a
// type: its id ("module:TypeName") and its Type when loaded.
package javax.baja.agent;

import javax.baja.sys.Type;

public final class AgentInfo
{
  private final String agentId;
  private final Type agentType;

  public AgentInfo(String agentId, Type agentType)
  {
    this.agentId = agentId;
    this.agentType = agentType;
  }

  public String getAgentId() { return agentId; }

  public Type getAgentType() { return agentType; }

  @Override
  public String toString() { return agentId; }
}
