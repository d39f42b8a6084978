/*
 * Value object for a device address made of a LAN number and a device number. Its equals and
 * hashCode are value-based, so equal addresses work as the same map key. It also offers a short
 * text form and a JSON-like debug form.
 */
package com.honeywell.trend.driver.comm;

import java.util.Objects;

public class TrendDeviceAddress 
{
	public TrendDeviceAddress( short lanAddress, short deviceAddress )
	{
		this._lanAddress = lanAddress;
		this._deviceAddress = deviceAddress;
	}
	
	public short getLanAddress()
	{
		return this._lanAddress;
	}
	
	public short getDeviceAddress()
	{
		return this._deviceAddress;
	}
	
	/**
	 * The short fields widen to int for the comparison, so an argument outside the short range,
	 * such as 70000, never matches.
	 */
	public boolean matches( int lanAddress, int deviceAddress )
	{
		return this._lanAddress == lanAddress &&
					this._deviceAddress == deviceAddress ;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		if( obj == null ) return false;
		// Subclass instances pass this check and are compared by their fields alone.
		if( !( obj instanceof TrendDeviceAddress ) ) return false;
		
		TrendDeviceAddress other = (TrendDeviceAddress)obj;
		return this.matches(
				other._lanAddress,
				other._deviceAddress );
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same two fields that equals compares, so equal addresses always hash
		// alike.
		return Objects.hash(
				this._lanAddress,
				this._deviceAddress );
	}

	/*******************************************************************************/
	
	@Override
	public String toString()
	{
		return this.toFriendlyString();
	}
	
	public String toFriendlyString()
	{
		// For example, LAN 3 and device 12 give "L3O12", and NULL gives "L-1O-1".
		return String.format(
				"L%dO%d",
				this._lanAddress,
				this._deviceAddress );
	}
	
	public StringBuffer toDebugJSON( StringBuffer strBldr )
	{
		// The DeviceAddress field holds the hash code rather than any stored id, so equal
		// addresses print the same value. The given buffer is appended to and returned for
		// chaining.
		strBldr.append( "{\"DeviceAddress\":" ).append( this.hashCode() ).append( "," );
		strBldr.append( "\"LAN\":" ).append( this.getLanAddress() ).append( "," );
		strBldr.append( "\"OS\":" ).append( this.getDeviceAddress() ).append( "}" );
		return strBldr;
	}
	
	/*******************************************************************************/
	
	private short _lanAddress = -1;
	/**
	 * The -1 initialisers are always overwritten by the only constructor.
	 */
	private short _deviceAddress = -1;

	/*******************************************************************************/
	
	/** 
	 * The all-zero device address.
	 */
	public static final TrendDeviceAddress ZERO_ADDRESS = new TrendDeviceAddress( (short)0, (short)0 );

	/**
	 * The device address of the local CNC.
	 */
	public static final TrendDeviceAddress LOCAL_CNC = new TrendDeviceAddress( (short)0, (short)0 );
	
	/**
	 * The device address modelling a null device.
	 */
	public static final TrendDeviceAddress NULL = new TrendDeviceAddress( (short)-1, (short)-1 );
}
