// Stand-in for the host API class javax.baja.io.ValueDocDecoder: reads back a value document, the
// XML written for a tree of values (zipped as the one entry "file.xml", or plain). Each <p>
// element is one value: n its slot name, t its type ("prefix:TypeName", the prefix declared by an
// m="prefix=module" attribute on this or an earlier element), v the encoding of a simple value;
// the <p> elements inside one without v are its slots. Without t, the type is that of the
// parent's frozen property of that name.
package javax.baja.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ValueDocDecoder
{
  private final XParser parser;
  private final Map<String, String> modules = new HashMap<>();

  public ValueDocDecoder(InputStream in) throws IOException
  {
    InputStream s = in.markSupported() ? in : new BufferedInputStream(in);
    s.mark(2);
    boolean zipped = s.read() == 'P' && s.read() == 'K';
    s.reset();
    if (zipped)
    {
      ZipInputStream zip = new ZipInputStream(s);
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null && !e.getName().equals("file.xml")) { }
      if (e == null) throw new IOException("no file.xml in the zipped document");
      s = zip;
    }
    parser = XParser.make(s);
  }

  /** Decodes the document's top value (the first <p> inside the document element). */
  public BValue decodeDocument() throws Exception
  {
    try
    {
      if (parser.next() != 1) throw new IOException("empty document");
      if (parser.next() != 1 || !parser.elem().name().equals("p")) throw new IOException("no value in the document");
      return decode(null, parser.elem());
    }
    finally
    {
      parser.close();
    }
  }

  /** Decodes the value of the <p> element just started, up to and with its end, into parent. */
  private BValue decode(BComplex parent, XElem elem) throws Exception
  {
    String m = elem.get("m", null);
    if (m != null)
    {
      for (String decl : m.trim().split("\\s+"))
      {
        int eq = decl.indexOf('=');
        if (eq < 0) throw new IOException("bad module declaration: " + decl);
        modules.put(decl.substring(0, eq), decl.substring(eq + 1));
      }
    }
    String name = elem.get("n", null);
    String t = elem.get("t", null);
    String v = elem.get("v", null);
    Property frozen = parent == null || name == null ? null : parent.getProperty(name);
    if (frozen != null && frozen.isDynamic()) frozen = null;

    BValue value;
    if (t == null && frozen == null) throw new IOException("no type for " + elem);
    if (v != null)
    {
      BValue proto = t != null ? (BValue)type(t).getInstance() : frozen.getDefaultValue();
      if (!(proto instanceof BSimple)) throw new IOException("v of a value that is not simple: " + elem);
      value = (BValue)((BSimple)proto).decodeFromString(v);
    }
    else if (t != null)
    {
      value = (BValue)type(t).getInstance();
    }
    else
    {
      value = parent.get(frozen);
    }

    if (value instanceof BComplex)
    {
      int k;
      while ((k = parser.next()) == 1) decode((BComplex)value, parser.elem());
      if (k != 2) throw new IOException("document ends inside " + elem);
    }
    else if (parser.next() != 2)
    {
      throw new IOException("slots inside a simple value: " + elem);
    }

    if (parent != null)
    {
      if (frozen != null)
      {
        if (parent.get(frozen) != value) parent.set(frozen, value);
      }
      else if (parent instanceof BComponent)
      {
        ((BComponent)parent).add(name, value);
      }
      else
      {
        throw new IOException("no slot " + name + " in " + parent.getType());
      }
    }
    return value;
  }

  /** The Type of "prefix:TypeName", the prefix standing for the module declared for it. */
  private Type type(String t) throws IOException
  {
    int c = t.indexOf(':');
    String module = c < 0 ? null : modules.get(t.substring(0, c));
    if (module == null) throw new IOException("undeclared type prefix: " + t);
    return Sys.getType(module + ":" + t.substring(c + 1));
  }
}
