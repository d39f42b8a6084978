/*
 * Carries one batch of module elements from a module family enumerator to its listeners, together
 * with a progress percentage and the enumerator's attached argument. The constructor is
 * package-private, so only code in this package creates these events. Listeners read the batch
 * through an iterable, a stream or a count, all backed by one read-only view.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import com.honeywell.trend.driver.comm.support.ModuleElement;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.stream.Stream;

/**
 * Emitted for each batch of ModuleElements retrieved during enumeration.
 */
public class ModuleFamilyEnumeratorProgessEvent extends EventObject
{
  /**
   * A collection of all modules retrieved.
   */
  private final Collection<ModuleElement> modules;

  /**
   * The current progress as a percentage between 0 and 100.
   */
  private final int progress;

  /**
   * <p>
   * An arbitrary object attached to the enumerator.
   * </p>
   * <p>
   * It is "transient" as there is NO guarantee that a user-defined {@code arg} object will
   * be serializable.
   * </p>
   * <p>
   * Any logic dependant on this value so should not execute on the remote station.
   * </p>
   */
  private final transient Object arg;

  /**
   * Serialisation identifier.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param source a module family enumerator that provided the modules
   * @param modules a collection of {@link ModuleElement}s found
   * @param progress the current progress of enumeration as a percentage between 0 and 100
   * @param arg an arbitrary object attached to the enumerator
   */
  ModuleFamilyEnumeratorProgessEvent(ModuleFamilyEnumerator source,
                                     Collection<ModuleElement> modules,
                                     int progress, Object arg)
  {
    super(source);
    // Wrapped as a read-only view, not copied, so listeners cannot change the batch, but any later
    // change to the caller's collection would still show through.
    this.modules = Collections.unmodifiableCollection(modules);
    this.progress = progress;
    // Being transient, this is null on a deserialized copy of the event.
    this.arg = arg;
  }

  /**
   * Get the module elements.
   *
   * @return the modules.
   */
  public Iterable<ModuleElement> getModules()
  {
    // Exposed as Iterable only; the size is available through getModuleCount.
    return modules;
  }

  /**
   * Stream the module elements.
   *
   * @return the stream of modules.
   */
  public Stream<ModuleElement> streamModules()
  {
    return modules.stream();
  }

  /**
   * Get the count of retrieved modules.
   *
   * @return the module count.
   */
  public int getModuleCount()
  {
    return modules.size();
  }

  /**
   * Get the current enumeration progress event as a percentage between 0 and 100.
   *
   * @return the current progress event.
   */
  public int getProgress()
  {
    return progress;
  }

  /**
   * Get the arbitrary object attached to the enumerator.
   *
   * @return the arbitrary object attached to the enumerator.
   */
  public Object getArg()
  {
    return arg;
  }

}
