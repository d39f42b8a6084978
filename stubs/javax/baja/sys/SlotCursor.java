// Stand-in for the host API class javax.baja.sys.SlotCursor: walks the slots of a complex; get()
// is the value of the current property.
package javax.baja.sys;

public class SlotCursor<T extends Slot> implements Cursor<BValue>
{
  private final BComplex owner;
  private final T[] slots;
  private int index = -1;

  SlotCursor(BComplex owner, T[] slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  @Override
  public boolean next() { return ++index < slots.length; }

  /** Moves to the next property whose value is a component. */
  public boolean nextComponent()
  {
    while (next())
    {
      if (slots[index] instanceof Property && get() instanceof BComponent) return true;
    }
    return false;
  }

  @Override
  public BValue get() { return owner.get((Property)slots[index]); }

  @Override
  public void close() { }
}
