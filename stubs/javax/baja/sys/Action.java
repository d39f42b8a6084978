// Stand-in for the host API class javax.baja.sys.Action: a slot invoked as "do<Name>" on its
// component.
package javax.baja.sys;

public class Action extends Slot
{
  final BValue parameterDefault;

  Action(int flags, BValue parameterDefault, BFacets facets)
  {
    super(null, flags, facets, false);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }
}
