// Stand-in for the host API class javax.baja.naming.BOrdList: an immutable list of ords, encoded
// as the ords' encodings joined by newlines.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList extends BSimple
{
  public static final BOrdList DEFAULT = new BOrdList(new BOrd[0]);

  private final BOrd[] ords;

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public static BOrdList make(BOrd ord) { return new BOrdList(new BOrd[] { ord }); }

  private static BOrdList make(BOrd[] ords) { return ords.length == 0 ? DEFAULT : new BOrdList(ords); }

  /** The list with the ord added at its end. */
  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] out = java.util.Arrays.copyOf(list.ords, list.ords.length + 1);
    out[list.ords.length] = ord;
    return new BOrdList(out);
  }

  public int size() { return ords.length; }

  public BOrd get(int index) { return ords[index]; }

  public BOrd[] toArray() { return ords.clone(); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BOrd o : ords)
    {
      if (sb.length() > 0) sb.append('\n');
      sb.append(o.encodeToString());
    }
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s)
  {
    List<BOrd> out = new ArrayList<>();
    for (String line : s.split("\n")) if (!line.isEmpty()) out.add(BOrd.make(line));
    return make(out.toArray(new BOrd[0]));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdList.class);
}
