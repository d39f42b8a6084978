/*
 * Holds the credentials for one Trend device as component properties: a PIN and a password stored
 * as BPassword, and a user name stored as a plain string. Each property has a getter and setter
 * over the component's slot storage. hasPinSet reports whether a usable PIN has been entered.
 */
package com.honeywell.trend.driver.core.device.configuration;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trend Device Authentication
 *
 */
@NiagaraType
@NiagaraProperties
(
{
  // Every property here uses flags 264, and so does each matching newProperty call below; when
  // editing, keep the annotation and the static fields in step.
  @NiagaraProperty
  (
    name = "Pin",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "userName",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 264
  ),
  @NiagaraProperty
  (
    name = "password",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT",
    flags = 264
  )
}
)
public class BTrendDeviceAuthentication extends BComponent {

  /*
   * Property "Pin"
   */
  public static final Property Pin = newProperty( 264, BPassword.DEFAULT, null );  
  public BPassword getPin()
  {
    return (BPassword)get( Pin );
  }

  public void setPin( BPassword v )
  {
    set( Pin, v, null );
  }

  // Returns true only when the PIN is not the default and its value is not an empty string. The
  // check runs inside AccessController.doPrivileged, so reading the password value uses this
  // class's permissions rather than the caller's.
  public boolean hasPinSet()
  {
    return AccessController.doPrivileged( (PrivilegedAction<Boolean>) () -> (!getPin().isDefault() && !getPin().getValue().isEmpty()) );
  }

  /*
   * Property "userName"
   */
  public static final Property userName = newProperty( 264, BString.DEFAULT, null );
  public String getUserName()
  {
    return getString( userName );
  }
  
  public void setUserName( String v )
  {
    setString( userName, v, null );
  }

  /*
   * Property "password"
   */
  public static final Property password = newProperty( 264, BPassword.DEFAULT, null );  
  public BPassword getPassword()
  {
    return (BPassword)get( password );
  }

  public void setPassword( BPassword v )
  {
    set( password, v, null );
  }

 
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BTrendDeviceAuthentication.class );
}
