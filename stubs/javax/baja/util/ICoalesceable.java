// Stand-in for the host API interface javax.baja.util.ICoalesceable: queued work with a key, which a
// CoalesceQueue merges with further work of the same key while it waits.
package javax.baja.util;

public interface ICoalesceable
{
  Object getCoalesceKey();

  /** The work that stands for this and the other work of the same key. */
  ICoalesceable coalesce(ICoalesceable other);
}
