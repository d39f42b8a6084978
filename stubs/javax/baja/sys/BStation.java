// Stand-in for the host's station component: the root of the component tree, its component space
// and its name. The example station console creates one and drives its lifecycle.
package javax.baja.sys;

public class BStation extends BComponent
{
  static volatile BStation current;

  private final String name;
  private final BComponentSpace space = new BComponentSpace();

  public BStation(String name) { this.name = name; }

  public String getStationName() { return name; }

  /** Mounts the tree, starts it, and brings it to steady state. */
  public void startStation()
  {
    current = this;
    mount(space);
    start();
    steadyState();
  }

  public void stopStation()
  {
    stop();
    current = null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
