// Stand-in for the host API interface javax.baja.driver.util.BIPollable: something a poll
// scheduler polls at its poll frequency's rate. A pollable may belong to a poll group, found by
// the group's type and a code; by default it is a group of its own.
package javax.baja.driver.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

public interface BIPollable extends BInterface
{
  BPollFrequency getPollFrequency();

  default Type getPollGroupType() { return null; }

  default Object getPollGroupCode() { return null; }
}
