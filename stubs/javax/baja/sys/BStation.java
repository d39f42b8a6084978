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

  /** The station's services folder, its child "Services". */
  public BComponent getServices() { return (BComponent)get("Services"); }

  /** Mounts the tree, starts it, and brings it to steady state. */
  public void startStation()
  {
    current = this;
    mount(space);
    start();
    forEach(this, c -> c.stationStarted());
    forEach(this, c -> { if (c instanceof BIService) ((BIService)c).serviceStarted(); });
    steadyState();
  }

  public void stopStation()
  {
    forEach(this, c -> { if (c instanceof BIService) ((BIService)c).serviceStopped(); });
    stop();
    current = null;
  }

  private interface Visit
  {
    void on(BComponent c) throws Exception;
  }

  private static void forEach(BComponent c, Visit visit)
  {
    try
    {
      visit.on(c);
    }
    catch (Exception e)
    {
      System.err.println("station callback failed on " + c.getSlotPath() + ": " + e);
    }
    for (BComponent child : c.getChildComponents()) forEach(child, visit);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
