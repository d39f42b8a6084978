// Stand-in for the host API class javax.baja.gx.RectGeom: a rectangle.
package javax.baja.gx;

public class RectGeom
{
  public double x;
  public double y;
  public double width;
  public double height;

  public RectGeom(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public boolean contains(double px, double py) { return px >= x && px < x + width && py >= y && py < y + height; }
}
