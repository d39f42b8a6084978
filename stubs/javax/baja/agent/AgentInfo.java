// Stand-in for the host API type javax.baja.agent.AgentInfo: one agent (a view or editor) on a
// type: its id ("module:TypeName") and its Type when loaded. Nothing here makes one: the agent
// lists of this host are empty.
package javax.baja.agent;

import javax.baja.sys.Type;

public interface AgentInfo
{
  String getAgentId();

  Type getAgentType();
}
