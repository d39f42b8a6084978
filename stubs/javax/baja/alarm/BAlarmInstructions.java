// Stand-in for the host API class javax.baja.alarm.BAlarmInstructions: an immutable list of instruction texts shown with an alarm.
package javax.baja.alarm;

import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlarmInstructions extends BSimple
{
  public static final BAlarmInstructions DEFAULT = new BAlarmInstructions(new String[0]);

  private final String[] instructions;

  private BAlarmInstructions(String[] instructions) { this.instructions = instructions; }

  public static BAlarmInstructions make(String[] instructions) { return new BAlarmInstructions(instructions.clone()); }

  public boolean isNull() { return instructions.length == 0; }

  /** One instruction a line. */
  @Override
  public String encodeToString() throws IOException { return String.join("\n", instructions); }

  @Override
  public BObject decodeFromString(String s)
  {
    return s.isEmpty() ? DEFAULT : make(s.split("\n"));
  }

  @Override
  public boolean equals(Object o) { return o instanceof BAlarmInstructions && Arrays.equals(((BAlarmInstructions)o).instructions, instructions); }

  @Override
  public int hashCode() { return Arrays.hashCode(instructions); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInstructions.class);
}
