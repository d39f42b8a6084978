// Stand-in for the host API class javax.baja.sys.BFacets: an immutable map of names to values that describes how to show or edit a value (units, limits, precision, editors...).
package javax.baja.sys;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;

public final class BFacets extends BSimple implements Context
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String PRECISION = "precision";
  public static final String UNITS = "units";
  public static final String RANGE = "range";
  public static final String FIELD_WIDTH = "fieldWidth";

  public static final BFacets NULL = new BFacets(Collections.emptyMap());
  public static final BFacets DEFAULT = NULL;

  private final Map<String, BObject> map;

  private BFacets(Map<String, BObject> map) { this.map = map; }

  private static BFacets of(Map<String, BObject> map) { return map.isEmpty() ? NULL : new BFacets(Collections.unmodifiableMap(map)); }

////////////////////////////////////////////////////////////////
// Making
////////////////////////////////////////////////////////////////

  public static BFacets make(String name, BIDataValue value) { return make(new String[] { name }, new BIDataValue[] { value }); }

  public static BFacets make(String name, int value) { return make(name, BInteger.make(value)); }

  public static BFacets make(String name, boolean value) { return make(name, BBoolean.make(value)); }

  public static BFacets make(String name, String value) { return make(name, BString.make(value)); }

  public static BFacets make(String name1, BIDataValue value1, String name2, BIDataValue value2)
  {
    return make(new String[] { name1, name2 }, new BIDataValue[] { value1, value2 });
  }

  public static BFacets make(String name1, BIDataValue value1, String name2, BIDataValue value2, String name3, BIDataValue value3)
  {
    return make(new String[] { name1, name2, name3 }, new BIDataValue[] { value1, value2, value3 });
  }

  public static BFacets make(String[] names, BIDataValue[] values)
  {
    if (names.length != values.length) throw new IllegalArgumentException("names and values differ in length");
    Map<String, BObject> map = new LinkedHashMap<>();
    for (int i = 0; i < names.length; i++) map.put(names[i], (BObject)values[i]);
    return of(map);
  }

  public static BFacets make(Map<String, BIDataValue> values)
  {
    return make(values.keySet().toArray(new String[0]), values.values().toArray(new BIDataValue[0]));
  }

  public static BFacets make(BFacets facets) { return facets == null ? NULL : facets; }

  /** The facets of a, with those of b added over them. */
  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null || a.map.isEmpty()) return b == null ? NULL : b;
    if (b == null || b.map.isEmpty()) return a;
    Map<String, BObject> map = new LinkedHashMap<>(a.map);
    map.putAll(b.map);
    return of(map);
  }

  /** The facets of base with one name set to a value. */
  public static BFacets make(BFacets base, String name, BIDataValue value) { return make(base, make(name, value)); }

  /** The facets of base without one name. */
  public static BFacets makeRemove(BFacets base, String name)
  {
    if (base == null || !base.map.containsKey(name)) return base == null ? NULL : base;
    Map<String, BObject> map = new LinkedHashMap<>(base.map);
    map.remove(name);
    return of(map);
  }

  /** The facets of a numeric value shown with a number of decimal places. */
  public static BFacets makeNumeric(int precision) { return make(PRECISION, precision); }

  /** The facets of a numeric value shown with one decimal place. */
  public static BFacets makeNumeric() { return makeNumeric(1); }

  /** The facets of an integer value: the int limits and no decimal places. */
  public static BFacets makeInt()
  {
    return make(new String[] { MIN, MAX, PRECISION },
      new BIDataValue[] { BInteger.make(Integer.MIN_VALUE), BInteger.make(Integer.MAX_VALUE), BInteger.make(0) });
  }

  /** The facets of a boolean value shown as the given texts. */
  public static BFacets makeBoolean(String trueText, String falseText)
  {
    return make("trueText", BString.make(trueText), "falseText", BString.make(falseText));
  }

  public static BFacets makeBoolean() { return makeBoolean("true", "false"); }

  /** The facets of an enum value of a range. */
  public static BFacets makeEnum(BEnumRange range) { return make(RANGE, range); }

////////////////////////////////////////////////////////////////
// Reading
////////////////////////////////////////////////////////////////

  /** The names, in the order they were set. */
  public String[] list() { return map.keySet().toArray(new String[0]); }

  /** The value of a name, or null. */
  public BObject get(String name) { return map.get(name); }

  /** Facets are a context carrying themselves. */
  @Override
  public BFacets getFacets() { return this; }


  public BObject getFacet(String name) { return map.get(name); }

  public BObject get(String name, BObject def)
  {
    BObject v = map.get(name);
    return v == null ? def : v;
  }

  /** The value of a name as a string (a string's text, or another value's encoding), or def. */
  public String gets(String name, String def)
  {
    BObject v = map.get(name);
    if (v instanceof BString) return ((BString)v).getString();
    return v == null ? def : v.toString();
  }

  public int geti(String name, int def)
  {
    BObject v = map.get(name);
    return v instanceof BNumber ? ((BNumber)v).getInt() : def;
  }

  public boolean getb(String name, boolean def)
  {
    BObject v = map.get(name);
    return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /** As "name=class:encoding" entries joined by "|", names and encodings URL-encoded. */
  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('|');
      try
      {
        sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(e.getValue().getClass().getName()).append(':')
          .append(URLEncoder.encode(((BSimple)e.getValue()).encodeToString(), StandardCharsets.UTF_8));
      }
      catch (IOException x)
      {
        throw new BajaRuntimeException(x);
      }
    }
    return sb.toString();
  }

  /** The facets of an encoding made by encodeToString. */
  public static BFacets make(String encoding)
  {
    try
    {
      return (BFacets)NULL.decodeFromString(encoding);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    if (s.isEmpty()) return NULL;
    Map<String, BObject> map = new LinkedHashMap<>();
    for (String entry : s.split("\\|"))
    {
      int eq = entry.indexOf('=');
      int colon = entry.indexOf(':', eq);
      if (eq < 0 || colon < 0) throw new IOException("not a facets entry: " + entry);
      try
      {
        Class<?> cls = Class.forName(entry.substring(eq + 1, colon));
        BSimple proto = (BSimple)Sys.loadType(cls).getInstance();
        map.put(URLDecoder.decode(entry.substring(0, eq), StandardCharsets.UTF_8),
          proto.decodeFromString(URLDecoder.decode(entry.substring(colon + 1), StandardCharsets.UTF_8)));
      }
      catch (ClassNotFoundException | ClassCastException e)
      {
        throw new IOException("not a simple value type in facets entry: " + entry);
      }
    }
    return of(map);
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets)o).map.equals(map); }

  @Override
  public int hashCode() { return map.hashCode(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);
}
