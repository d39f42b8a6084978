// Stand-in for the host API class javax.baja.sys.BComponentEvent: a change to a component's slot,
// told to its subscribers.
package javax.baja.sys;

public class BComponentEvent
{
  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;
  public static final int PROPERTY_RENAMED = 3;

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final BValue value;

  BComponentEvent(int id, BComponent source, Slot slot, BValue value)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.value = value;
  }

  public int getId() { return id; }

  public BComponent getSourceComponent() { return source; }

  public String getSlotName() { return slot.getName(); }

  public BValue getValue() { return value; }
}
