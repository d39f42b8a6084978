/*
 * Groups the TEC/VCNC connection profiles that a Trend network uses. It holds one permanent alarm
 * profile and one LAN on-demand profile. Each default comes from a static factory that starts from
 * a plain BVCncCommunicationProfile and sets only the permanent-connection flag. The container may
 * sit only under a BTrendNetwork, and it accepts only profile children.
 */
package com.honeywell.trend.driver.comm.linklayer.profiles;

import com.honeywell.trend.driver.core.BTrendNetwork;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A set of settings relating to the use of the TEC/VCNC communications and protocol as appropriate to
 * all possible Envoy usages: alarm, WebUI and database.
 *
 */
@NiagaraType
@NiagaraProperties(
{
	// Both defaults are built by calling the static factories below when the Property fields are
	// initialised. All other settings therefore keep the profile's own defaults.
	@NiagaraProperty(
		name = "permanentAlarmConnection",
		type = "BVCncCommunicationProfile",
		defaultValue = "getDefaultAlarmReceptionProfile()",
		flags = 72
	),
	
	@NiagaraProperty(
		name = "lanOnDemandConnection",
		type = "BVCncCommunicationProfile",
		defaultValue = "getLanOnDemandConnectionProfile()",
		flags = 72
	)
})
public class BVCncCommunicationProfiles extends BComponent
{
	////////////////////////////////////////////////////////////////
	// Property "permanentAlarmConnection"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code permanentAlarmConnection} property.
	 *@see #getPermanentAlarmConnection
	 *@see #setPermanentAlarmConnection
	 */
	public static final Property permanentAlarmConnection = newProperty(72, getDefaultAlarmReceptionProfile(), null);
	
	/**
	 * Get the {@code permanentAlarmConnection} property.
	 *@see #permanentAlarmConnection
	 */
	public BVCncCommunicationProfile getPermanentAlarmConnection() { return (BVCncCommunicationProfile)get(permanentAlarmConnection); }
	
	/**
	 * Set the {@code permanentAlarmConnection} property.
	 *@see #permanentAlarmConnection
	 */
	public void setPermanentAlarmConnection(BVCncCommunicationProfile v) { set(permanentAlarmConnection, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "lanOnDemandConnection"
	////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code lanOnDemandConnection} property.
	 *@see #getLanOnDemandConnection
	 *@see #setLanOnDemandConnection
	 */
	public static final Property lanOnDemandConnection = newProperty(72, getLanOnDemandConnectionProfile(), null);
	
	/**
	 * Get the {@code lanOnDemandConnection} property. 
	 *@see #lanOnDemandConnection
	 */
	public BVCncCommunicationProfile getLanOnDemandConnection() { return (BVCncCommunicationProfile)get(lanOnDemandConnection); }
	
	/**
	 * Set the {@code lanOnDemandConnection} property.
	 *@see #lanOnDemandConnection
	 */
	public void setLanOnDemandConnection(BVCncCommunicationProfile v) { set(lanOnDemandConnection, v, null); }
	
	//region Type

	@Override
	public Type getType() { return TYPE; }
	
	/**
	 * The {@code Type} instance for this Niagara class.
	 * @see com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfiles.TYPE
	 */
	public static final Type TYPE = Sys.loadType(BVCncCommunicationProfiles.class);
	
	//	Default VCNC alarm profile
	public static final BVCncCommunicationProfile getDefaultAlarmReceptionProfile()
	{
		// Only permanentConnection differs from a new profile. The timeouts, the 2 concurrent
		// conversations and the idle time keep their defaults.
		BVCncCommunicationProfile alarmProfile = new BVCncCommunicationProfile();
		alarmProfile.setPermanentConnection(true);
		return alarmProfile;
	}
	
	public static final BVCncCommunicationProfile getLanOnDemandConnectionProfile()
	{
    // false is already the profile default. Setting it here just makes the on-demand profile
    // explicit.
    BVCncCommunicationProfile alarmProfile = new BVCncCommunicationProfile();
    alarmProfile.setPermanentConnection(false);
    return alarmProfile;
	}
	
	//region isParentLegal
	
  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // Only a BTrendNetwork may hold this container.
    return parent instanceof BTrendNetwork;
  }

  @Override
  public final boolean isChildLegal(BComponent child)
  {
    // Every child must be a BVCncCommunicationProfile, which matches the parent rule on the
    // profile side.
    return child instanceof BVCncCommunicationProfile;
  }
}
