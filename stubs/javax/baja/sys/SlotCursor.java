// Stand-in for the host API class javax.baja.sys.SlotCursor: walks the slots of a complex.
package javax.baja.sys;

public class SlotCursor<T extends Slot> implements Cursor<T>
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

  @Override
  public T get() { return slots[index]; }

  public T slot() { return slots[index]; }

  public BValue value() { return owner.get((Property)slots[index]); }

  @Override
  public void close() { }
}
