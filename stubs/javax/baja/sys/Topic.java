// Stand-in for the host API class javax.baja.sys.Topic: a slot on which a component fires events;
// the links from it (BComponent.linkTo) invoke actions with the event.
package javax.baja.sys;

public class Topic extends Slot
{
  Topic(int flags, BFacets facets) { super(null, flags, facets, false); }
}
