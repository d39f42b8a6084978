// Stand-in for the host API class javax.baja.ui.MouseCursor: the shape of the mouse pointer over a
// widget.
package javax.baja.ui;

public final class MouseCursor
{
  public static final MouseCursor normal = new MouseCursor("normal");
  public static final MouseCursor wait = new MouseCursor("wait");

  private final String name;

  private MouseCursor(String name) { this.name = name; }

  @Override
  public String toString() { return name; }
}
