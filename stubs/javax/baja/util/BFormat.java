// Stand-in for the host API class javax.baja.util.BFormat: text with %script% parts evaluated
// against an object: a chain of names separated by '.', each a slot, "parent", "displayName" or a
// get<Name>() method; %lexicon(module:key)% is a lexicon text; %% is a '%'.
package javax.baja.util;

import java.lang.reflect.Method;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");

  private final String pattern;

  private BFormat(String pattern) { this.pattern = pattern; }

  public static BFormat make(String pattern) { return new BFormat(pattern == null ? "" : pattern); }

  public String getFormat() { return pattern; }

  public String format(Object target) { return format(target, null); }

  public String format(Object target, Context cx)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int a = pattern.indexOf('%', i);
      int b = a < 0 ? -1 : pattern.indexOf('%', a + 1);
      if (b < 0)
      {
        sb.append(pattern.substring(i));
        break;
      }
      sb.append(pattern, i, a);
      String script = pattern.substring(a + 1, b);
      sb.append(script.isEmpty() ? "%" : eval(script, target, cx));
      i = b + 1;
    }
    return sb.toString();
  }

  private static String eval(String script, Object target, Context cx)
  {
    if (script.startsWith("lexicon(") && script.endsWith(")"))
    {
      String ref = script.substring(8, script.length() - 1);
      int c = ref.indexOf(':');
      return Lexicon.make(ref.substring(0, c)).getText(ref.substring(c + 1));
    }
    Object obj = target;
    for (String name : script.split("\\."))
    {
      if (obj == null) return "null";
      obj = step(obj, name, cx);
    }
    return obj instanceof BObject ? ((BObject)obj).toString(cx) : String.valueOf(obj);
  }

  private static Object step(Object obj, String name, Context cx)
  {
    if (obj instanceof BComplex)
    {
      BComplex c = (BComplex)obj;
      if (name.equals("parent")) return c.getParent();
      if (name.equals("displayName")) return c.getDisplayName(cx);
      if (c.getSlot(name) != null) return c.get(name);
    }
    try
    {
      Method m = obj.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
      return m.invoke(obj);
    }
    catch (ReflectiveOperationException e)
    {
      return null;
    }
  }

  @Override
  public String encodeToString() { return pattern; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);
}
