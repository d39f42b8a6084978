// Stand-in for the host API class javax.baja.xml.XWriter: writes XML text as UTF-8 to a stream,
// optionally as the one entry of a zip archive; attribute values are escaped.
package javax.baja.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XWriter
{
  private final OutputStream out;
  private boolean zipped;
  private Writer w;

  public XWriter(OutputStream out) { this.out = out; }

  /**
   * Whether the document goes into a zip archive (as its one entry, "file.xml"); to be set before
   * anything is written.
   */
  public void setZipped(boolean zipped)
  {
    if (w != null) throw new IllegalStateException("already writing");
    this.zipped = zipped;
  }

  /** Writes the XML declaration and a newline. */
  public XWriter prolog() { return w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").nl(); }

  /** Writes s as it is. */
  public XWriter w(String s)
  {
    try
    {
      writer().write(s);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  public XWriter w(char c) { return w(String.valueOf(c)); }

  /** Writes name="value", with the value escaped. */
  public XWriter attr(String name, String value)
  {
    StringBuilder sb = new StringBuilder(name.length() + value.length() + 3).append(name).append("=\"");
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        case '\n': sb.append("&#x0a;"); break;
        case '\r': sb.append("&#x0d;"); break;
        case '\t': sb.append("&#x09;"); break;
        default: sb.append(c);
      }
    }
    return w(sb.append('"').toString());
  }

  public XWriter nl() { return w("\n"); }

  /** Writes n spaces. */
  public XWriter indent(int n) { return w(" ".repeat(Math.max(n, 0))); }

  public void flush()
  {
    try
    {
      writer().flush();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** Flushes, ends the zip archive if zipped, and closes the stream. */
  public void close()
  {
    try
    {
      writer().close();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private Writer writer() throws IOException
  {
    if (w == null)
    {
      OutputStream os = out;
      if (zipped)
      {
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("file.xml"));
        os = zip;
      }
      w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    }
    return w;
  }
}
