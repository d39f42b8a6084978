// Stand-in for the host API class javax.baja.util.BNameList: an immutable list of names, encoded
// separated by semicolons.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameList extends BSimple
{
  public static final BNameList NULL = new BNameList(new String[0]);
  public static final BNameList DEFAULT = NULL;

  private final String[] names;

  private BNameList(String[] names) { this.names = names; }

  public static BNameList make(String[] names) { return names.length == 0 ? NULL : new BNameList(names.clone()); }

  public String[] getNames() { return names.clone(); }

  @Override
  public String encodeToString() { return String.join(";", names); }

  @Override
  public BObject decodeFromString(String s) { return s.isEmpty() ? NULL : make(s.split(";")); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameList.class);
}
