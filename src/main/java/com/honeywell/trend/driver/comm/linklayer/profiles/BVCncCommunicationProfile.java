/*
 * Defines one named set of connection settings for TEC/VCNC communication. It is a Niagara
 * component with five persisted properties: whether the connection is permanent, the timeout for a
 * connection attempt, the delay before retrying a permanent connection, how many conversations may
 * run at once, and the minimum idle time before disconnecting. Each property has a typed getter
 * and setter built on the component's slot storage. A profile may be placed only inside a
 * BVCncCommunicationProfiles container, and that container builds the two standard instances.
 */
package com.honeywell.trend.driver.comm.linklayer.profiles;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings relating to the use of the TEC/VCNC communications and protocol as appropriate to a particular Envoy
 * usage.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  // Defaults and facet limits here are: permanentConnection false; connectionAttemptTimeout 2 s,
  // from 1 to 10 s; reattemptPermanentConnectionTimeout 10 s, from 1 s to 5 min;
  // concurrentConversations 2, from 1 to 50; minimumIdleTimePreDisconnect 2 min, from 1 min to 1
  // h. Every one has precision 0. The static newProperty declarations in the class body repeat the
  // same flags, defaults and facets, so a change made here must also be made there, or the two
  // will disagree.
  @NiagaraProperty(
	  name = "permanentConnection",
	  type = "boolean",
	  defaultValue = "false",
	  flags = 328
	),
  
  @NiagaraProperty(
	  name = "connectionAttemptTimeout",
	  type = "BRelTime",
	  defaultValue = "BRelTime.makeSeconds(2)",
	  flags = 328,
	  facets = 
	  {
	    @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(1)"),
	    @Facet(name = "BFacets.MAX", value = "BRelTime.makeSeconds(10)"),
	    @Facet(name = "BFacets.PRECISION", value = "0")
	  }
	),
  
  @NiagaraProperty(
	  name = "reattemptPermanentConnectionTimeout",
	  type = "BRelTime",
	  defaultValue = "BRelTime.makeSeconds(10)",
	  flags = 328,
	  facets = 
	  {
	    @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(1)"),
	    @Facet(name = "BFacets.MAX", value = "BRelTime.makeMinutes(5)"),
	    @Facet(name = "BFacets.PRECISION", value = "0")
	  }
	),
	
   @NiagaraProperty(
	  name = "concurrentConversations",
	  type = "int",
	  defaultValue = "2",
	  flags = 328,
	  facets = 
	  {
	    @Facet(name = "BFacets.MIN", value = "1"),
	    @Facet(name = "BFacets.MAX", value = "50"),
	    @Facet(name = "BFacets.PRECISION", value = "0")
	  }
	),
	
	@NiagaraProperty(
		name = "minimumIdleTimePreDisconnect",
		type = "BRelTime",
		defaultValue = "BRelTime.makeMinutes(2)",
		flags = 328,
		facets = 
		{
	    @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(1)"),
	    @Facet(name = "BFacets.MAX", value = "BRelTime.makeHours(1)"),
	    @Facet(name = "BFacets.PRECISION", value = "0")
		}	  
	)
})
public class BVCncCommunicationProfile extends BComponent
{
  ////////////////////////////////////////////////////////////////
	// Property "permanentConnection"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code permanentConnection} property.
	 *@see #getPermanentConnection
	 *@see #setPermanentConnection
	 */
	public static final Property permanentConnection = newProperty(328, false, null);
	
	/**
	 * Get the {@code permanentConnection} property.
	 *@see #permanentConnection
	 */
	public boolean getPermanentConnection() { return getBoolean(permanentConnection); }
	
	/**
	 * Set the {@code permanentConnection} property.
	 *@see #permanentConnection
	 */
	public void setPermanentConnection(boolean v) { setBoolean(permanentConnection, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "connectionAttemptTimeout"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code connectionAttemptTimeout} property.
	 *@see #getConnectionAttemptTimeout
	 *@see #setConnectionAttemptTimeout
	 */
	public static final Property connectionAttemptTimeout = newProperty(328, BRelTime.makeSeconds(2), BFacets.make(BFacets.make(BFacets.make("min", BRelTime.makeSeconds(1)), BFacets.make("max", BRelTime.makeSeconds(10))), BFacets.make("precision", 0)));
	
	/**
	 * Get the {@code connectionAttemptTimeout} property.
	 *@see #connectionAttemptTimeout
	 */
	public BRelTime getConnectionAttemptTimeout() { return (BRelTime)get(connectionAttemptTimeout); }
	
	/**
	 * Set the {@code connectionAttemptTimeout} property.
	 *@see #connectionAttemptTimeout
	 */
	public void setConnectionAttemptTimeout(BRelTime v) { set(connectionAttemptTimeout, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "reattemptPermanentConnectionTimeout"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code reattemptPermanentConnectionTimeout} property.
	 *@see #getReattemptPermanentConnectionTimeout
	 *@see #setReattemptPermanentConnectionTimeout
	 */
	public static final Property reattemptPermanentConnectionTimeout = newProperty(328, BRelTime.makeSeconds(10), BFacets.make(BFacets.make(BFacets.make("min", BRelTime.makeSeconds(1)), BFacets.make("max", BRelTime.makeMinutes(5))), BFacets.make("precision", 0)));
	
	/**
	 * Get the {@code reattemptPermanentConnectionTimeout} property.
	 *@see #reattemptPermanentConnectionTimeout
	 */
	public BRelTime getReattemptPermanentConnectionTimeout() { return (BRelTime)get(reattemptPermanentConnectionTimeout); }
	
	/**
	 * Set the {@code reattemptPermanentConnectionTimeout} property.
	 *@see #reattemptPermanentConnectionTimeout
	 */
	public void setReattemptPermanentConnectionTimeout(BRelTime v) { set(reattemptPermanentConnectionTimeout, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "concurrentConversations"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code concurrentConversations} property.
	 *@see #getConcurrentConversations
	 *@see #setConcurrentConversations
	 */
	public static final Property concurrentConversations = newProperty(328, 2, BFacets.make(BFacets.make(BFacets.make("min", 1), BFacets.make("max", 50)), BFacets.make("precision", 0)));
	
	/**
	 * Get the {@code concurrentConversations} property.
	 *@see #concurrentConversations
	 */
	public int getConcurrentConversations() { return getInt(concurrentConversations); }
	
	/**
	 * Set the {@code concurrentConversations} property.
	 *@see #concurrentConversations
	 */
	public void setConcurrentConversations(int v) { setInt(concurrentConversations, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "minimumIdleTimePreDisconnect"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code minimumIdleTimePreDisconnect} property.
	 *@see #getMinimumIdleTimePreDisconnect
	 *@see #setMinimumIdleTimePreDisconnect
	 */
	public static final Property minimumIdleTimePreDisconnect = newProperty(328, BRelTime.makeMinutes(2), BFacets.make(BFacets.make(BFacets.make("min", BRelTime.makeMinutes(1)), BFacets.make("max", BRelTime.makeHours(1))), BFacets.make("precision", 0)));
	
	/**
	 * Get the {@code minimumIdleTimePreDisconnect} property.
	 *@see #minimumIdleTimePreDisconnect
	 */
	public BRelTime getMinimumIdleTimePreDisconnect() { return (BRelTime)get(minimumIdleTimePreDisconnect); }
	
	/**
	 * Set the {@code minimumIdleTimePreDisconnect} property.
	 *@see #minimumIdleTimePreDisconnect
	 */
	public void setMinimumIdleTimePreDisconnect(BRelTime v) { set(minimumIdleTimePreDisconnect, v, null); }
	
	//region Type

	@Override
	public Type getType() { return TYPE; }
	
	/**
	 * The {@code Type} instance for this Niagara class.
	 * @see com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile.TYPE
	 */
	public static final Type TYPE = Sys.loadType(BVCncCommunicationProfile.class);
	
	//region isParentLegal
	
  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // Returns true only for a BVCncCommunicationProfiles parent, so a profile cannot be added
    // under any other component. The method is final, so a subclass cannot widen where a profile
    // may go.
    return parent instanceof BVCncCommunicationProfiles;
  }
}
