// Stand-in for the host API class javax.baja.ui.BWidget: a part of a user interface. Widgets are
// components, and a widget's children are the widgets it holds. Nothing is drawn here: a widget
// keeps its state (enabled, visible, size) and takes the user's mouse presses.
package javax.baja.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;

public class BWidget extends BComponent
{
  private boolean enabled = true;
  private boolean visible = true;
  private double width;
  private double height;

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isEnabled() { return enabled; }

  public void setVisible(boolean visible) { this.visible = visible; }

  public boolean isVisible() { return visible; }

  public void setSize(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  /** Asks for the widget to be drawn again: nothing is drawn here. */
  public void repaint() { }

  /** The user pressed the mouse on this widget, at the event's position within it. */
  public void mousePressed(BMouseEvent event) { }

  /** Puts a child widget in a named place of this one, replacing what was there. */
  protected void put(String name, BWidget child)
  {
    if (get(name) == null) add(name, child);
    else set(name, child);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);
}
