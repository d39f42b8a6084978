// Stand-in for the host API class javax.baja.xml.XParser: a pull parser over an XML stream that
// steps from element start to element end (text, comments and the like are skipped), built on
// the JDK's StAX reader.
package javax.baja.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XParser
{
  private final InputStream in;
  private final XMLStreamReader reader;
  private final Deque<XElem> open = new ArrayDeque<>();
  private int type;
  private XElem elem;

  private XParser(InputStream in) throws IOException
  {
    this.in = in;
    XMLInputFactory f = XMLInputFactory.newFactory();
    f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try
    {
      reader = f.createXMLStreamReader(in);
    }
    catch (XMLStreamException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  public static XParser make(InputStream in) throws IOException { return new XParser(in); }

  /**
   * Moves to the next element start (returns 1) or element end (returns 2); returns -1 at the end
   * of the document.
   */
  public int next() throws IOException
  {
    try
    {
      while (reader.hasNext())
      {
        int e = reader.next();
        if (e == XMLStreamConstants.START_ELEMENT)
        {
          Map<String, String> attrs = new LinkedHashMap<>();
          for (int i = 0; i < reader.getAttributeCount(); i++)
          {
            String prefix = reader.getAttributePrefix(i);
            String n = reader.getAttributeLocalName(i);
            attrs.put(prefix == null || prefix.isEmpty() ? n : prefix + ":" + n, reader.getAttributeValue(i));
          }
          elem = new XElem(reader.getLocalName(), attrs);
          open.push(elem);
          return type = 1;
        }
        if (e == XMLStreamConstants.END_ELEMENT)
        {
          elem = open.pop();
          return type = 2;
        }
      }
      elem = null;
      return type = -1;
    }
    catch (XMLStreamException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** The kind of the current position, as last returned by next(). */
  public int type() { return type; }

  /** The element started or ended at the current position. */
  public XElem elem() { return elem; }

  /** Closes the parser and its stream. */
  public void close() throws IOException
  {
    try
    {
      reader.close();
    }
    catch (XMLStreamException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    finally
    {
      in.close();
    }
  }
}
