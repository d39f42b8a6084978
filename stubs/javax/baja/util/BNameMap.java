// Stand-in for the host API class javax.baja.util.BNameMap: an immutable map of slot names to
// display name formats.
package javax.baja.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameMap extends BSimple
{
  public static final BNameMap NULL = new BNameMap(Collections.emptyMap());
  public static final BNameMap DEFAULT = NULL;

  private final Map<String, BFormat> map;

  private BNameMap(Map<String, BFormat> map) { this.map = map; }

  /** A copy of a map with one name set to a format. */
  public static BNameMap make(BNameMap base, String name, String format)
  {
    Map<String, BFormat> m = new LinkedHashMap<>(base.map);
    m.put(name, BFormat.make(format));
    return new BNameMap(Collections.unmodifiableMap(m));
  }

  /** A copy of a map without one name. */
  public static BNameMap remove(BNameMap base, String name)
  {
    Map<String, BFormat> m = new LinkedHashMap<>(base.map);
    m.remove(name);
    return new BNameMap(Collections.unmodifiableMap(m));
  }

  public BFormat get(String name) { return map.get(name); }

  public boolean isNull() { return map.isEmpty(); }

  public String[] list() { return map.keySet().toArray(new String[0]); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, BFormat> e : map.entrySet())
    {
      if (sb.length() > 1) sb.append(' ');
      sb.append(e.getKey()).append('=').append(e.getValue().encodeToString());
    }
    return sb.append('}').toString();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameMap.class);
}
