// Stand-in for the host API class javax.baja.xml.XElem: an XML element's name and attributes.
package javax.baja.xml;

import java.util.Map;

public class XElem
{
  private final String name;
  private final Map<String, String> attrs;

  XElem(String name, Map<String, String> attrs)
  {
    this.name = name;
    this.attrs = attrs;
  }

  public String name() { return name; }

  /** The value of attribute n; throws when the element has no such attribute. */
  public String get(String n)
  {
    String v = attrs.get(n);
    if (v == null) throw new IllegalArgumentException("missing attribute \"" + n + "\" in <" + name + ">");
    return v;
  }

  /** The value of attribute n, or def when the element has no such attribute. */
  public String get(String n, String def)
  {
    String v = attrs.get(n);
    return v == null ? def : v;
  }

  /** The integer value of attribute n, or def when the element has no such attribute. */
  public int geti(String n, int def)
  {
    String v = attrs.get(n);
    return v == null ? def : Integer.parseInt(v.trim());
  }

  @Override
  public String toString() { return "<" + name + " " + attrs + ">"; }
}
