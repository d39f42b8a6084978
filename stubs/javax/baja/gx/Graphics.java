// Stand-in for the host API class javax.baja.gx.Graphics: what widgets paint on. Nothing is drawn
// here; it keeps the translation painting is done at, with push and pop of that state.
package javax.baja.gx;

import java.util.ArrayDeque;
import java.util.Deque;

public class Graphics
{
  private final Deque<double[]> saved = new ArrayDeque<>();
  private double x;
  private double y;

  public void push() { saved.push(new double[] { x, y }); }

  public void pop()
  {
    double[] s = saved.pop();
    x = s[0];
    y = s[1];
  }

  public void translate(double dx, double dy)
  {
    x += dx;
    y += dy;
  }
}
