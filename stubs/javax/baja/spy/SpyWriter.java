// Stand-in for the host API class javax.baja.spy.SpyWriter: writes a spy page as plain HTML to a
// Writer: property sections (a title and name/value rows) and tables of rows and cells.
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;

public class SpyWriter extends PrintWriter
{
  public SpyWriter(Writer out) { super(out, true); }

  /** Starts a section of name/value rows under a title. */
  public SpyWriter startProps(String title)
  {
    print("<h3>" + esc(title) + "</h3>\n<table>\n");
    return this;
  }

  public SpyWriter prop(Object name, Object value)
  {
    print("<tr><td>" + esc(name) + "</td><td>" + esc(value) + "</td></tr>\n");
    return this;
  }

  public SpyWriter endProps()
  {
    print("</table>\n");
    return this;
  }

  public SpyWriter startTable(boolean border)
  {
    print(border ? "<table border=\"1\">\n" : "<table>\n");
    return this;
  }

  public SpyWriter endTable()
  {
    print("</table>\n");
    return this;
  }

  /** A title row spanning the given number of columns. */
  public SpyWriter trTitle(Object title, int span)
  {
    print("<tr><th colspan=\"" + span + "\">" + esc(title) + "</th></tr>\n");
    return this;
  }

  /** Starts a row. */
  public SpyWriter tr()
  {
    print("<tr>");
    return this;
  }

  /** A whole row of cells; the cells are written as given (they may hold markup). */
  public SpyWriter tr(Object... cells)
  {
    print("<tr>");
    for (Object c : cells) print("<td>" + c + "</td>");
    print("</tr>\n");
    return this;
  }

  public SpyWriter endTr()
  {
    print("</tr>\n");
    return this;
  }

  /** Starts a header cell with its title (HTML lets the cell's end tag be left out). */
  public SpyWriter thTitle(Object title)
  {
    print("<th>" + esc(title));
    return this;
  }

  public SpyWriter endTh()
  {
    print("</th>");
    return this;
  }

  public SpyWriter td(Object value)
  {
    print("<td>" + esc(value) + "</td>");
    return this;
  }

  private static String esc(Object o)
  {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
