/*
 * Groups a Trend device's configuration: its learn status, nested identity, authentication,
 * connectivity and time components, its facets, and a switch that enables ping. Whenever a
 * property changes while the component is running, it shows or hides the parent device's ping slot
 * to match enablePing. getDeviceAddress combines the LAN address of the enclosing LAN with the
 * device address from identification. It caches the result and rebuilds it only when either
 * address changes.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trend Device Configuration
 *
 */
@NiagaraType
@NiagaraProperties
(
{
  // The annotation mirrors the static Property fields below. enablePing has flags 8 while the
  // others have 264, so keep both places in step when changing either.
  @NiagaraProperty
  (
    name = "learnStatus",
    type = "BDeviceLearnStatus",
    defaultValue = "BDeviceLearnStatus.Unknown",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "identification",
    type = "BTrendDeviceIdentity",
    defaultValue = "new BTrendDeviceIdentity()",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "authentication",
    type = "BTrendDeviceAuthentication",
    defaultValue = "new BTrendDeviceAuthentication()",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "connectivity",
    type = "BTrendDeviceConnectivity",
    defaultValue = "new BTrendDeviceConnectivity()",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "timeManagement",
    type = "BTrendDeviceTimeConfiguration",
    defaultValue = "new BTrendDeviceTimeConfiguration()",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "deviceFacets",
    type = "BFacets",
    defaultValue = "BFacets.DEFAULT",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "enablePing",
    type = "boolean",
    defaultValue = "true",
    flags = 8
  )
}
)
public class BTrendDeviceConfiguration extends BComponent {

  /*
   * Property "Learn status"
   */
  public static final Property learnStatus = newProperty( 264, BDeviceLearnStatus.Unknown, null );
  public BDeviceLearnStatus getLearnStatus()
  {
    return (BDeviceLearnStatus)get(learnStatus);
  }

  public void setLearnStatus( BDeviceLearnStatus v )
  {
    set( learnStatus, v, null );
  }

  /*
   * Property "Identification parameters"
   */
  public static final Property identification = newProperty( 264, new BTrendDeviceIdentity(), null );
  // getDeviceAddress reads the device number through this nested identity component.
  public BTrendDeviceIdentity getIdentification()
  {
    return (BTrendDeviceIdentity)get( identification );
  }

  public void setIdentification( BTrendDeviceIdentity v )
  {
    set( identification, v, null );
  }

  /*
   * Property "Authentication parameters"
   */
  public static final Property authentication = newProperty( 264, new BTrendDeviceAuthentication(), null );
  public BTrendDeviceAuthentication getAuthentication()
  {
    return (BTrendDeviceAuthentication)get( authentication );
  }

  public void setAuthentication( BTrendDeviceAuthentication v )
  {
    set( authentication, v, null );
  }

  /*
   * Property "Connectivity parameters"
   */
  public static final Property connectivity = newProperty( 264, new BTrendDeviceConnectivity(), null );
  public BTrendDeviceConnectivity getConnectivity()
  {
    return (BTrendDeviceConnectivity)get( connectivity );
  }

  public void setConnectivity( BTrendDeviceConnectivity v )
  {
    set( connectivity, v, null );
  }

  /*
   * Property "Time management parameters"
   */
  public static final Property timeManagement = newProperty( 264, new BTrendDeviceTimeConfiguration(), null );
  public BTrendDeviceTimeConfiguration getTimeManagement()
  {
    return (BTrendDeviceTimeConfiguration)get( timeManagement );
  }

  public void setTimeManagement( BTrendDeviceTimeConfiguration v )
  {
    set( timeManagement, v, null );
  }

  /*
   * Property "Device facets"
   */
  public static final Property deviceFacets = newProperty( 264, BFacets.DEFAULT, null );
  public BFacets getDeviceFacets()
  {
    return (BFacets)get( deviceFacets );    
  }

  public void setDeviceFacets( BFacets v )
  {
    set( deviceFacets, v, null );
  }

  /*
   * Property "Flag to turn on/off ping"
   */
  public static final Property enablePing = newProperty( 8, true, null );
  public boolean getEnablePing()
  {
    return getBoolean( enablePing );
  }

  public void setEnablePing( boolean v )
  {
    setBoolean( enablePing, v, null );
  }
  
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BTrendDeviceConfiguration.class );

  /**
   * @see javax.baja.sys.BComponent#changed(javax.baja.sys.Property, javax.baja.sys.Context)
   */
  @Override
  public void changed( Property property, Context context )
  {
    // The base handling runs first, before the device's slot flags are adjusted.
    super.changed( property, context );
    
    // Nothing happens while the component is not running, so the ping flag follows only those
    // changes made after start.
    if( isRunning() )
    {
      // The cast assumes the parent is a BTrendDevice; any other parent throws ClassCastException.
      BTrendDevice device = (BTrendDevice)getParent();
      // This runs on any property change, not only on enablePing, and recomputes the flag each
      // time from the current value, so repeated calls give the same result.
      int flags = device.getFlags( BDevice.ping );
      
      // Only bit 4 changes and the other bits are kept: with flags 12, enabling gives 12 & ~4 = 8,
      // and disabling 8 gives 8 | 4 = 12.
      if( getEnablePing() )
      {
        flags &= ~4; // remove hidden flag
      }
      else
      {
        flags |= 4; // add hidden flag
      }
      // The whole flag word is written back, so the bits read above survive.
      device.setFlags( BDevice.ping, flags );
    }
  }
  
  /**
   * Returns a {@link TrendDeviceAddress} to use when communicating with this device
   */
  public TrendDeviceAddress getDeviceAddress()
  {
    // The LAN is found from this component's position in the tree; without one no address can be
    // built, so the method throws rather than returning null.
    BTrendLan lan = TrendUtil.getTrendLan( this );
    if( lan == null )
    {
      throw new RuntimeException( "Cannot determine LAN address when configuration is not directly under a LAN" );
    }
    // The cached address is reused until matches fails. For example, a cache for LAN 3, device 10
    // is kept until identification changes the device to 11, and then a new one is built.
    if( cachedTda == null || (!cachedTda.matches( lan.getLanAddress(), getIdentification().getDeviceAddress() )) )
    {
      // Both addresses are narrowed to short for the constructor.
      cachedTda = new TrendDeviceAddress( (short)lan.getLanAddress(), (short)getIdentification().getDeviceAddress() );
    }
    return cachedTda;
  }
  
  /* cached device address, recreated only when the LAN or device address changes */
  private TrendDeviceAddress cachedTda = null;
}
