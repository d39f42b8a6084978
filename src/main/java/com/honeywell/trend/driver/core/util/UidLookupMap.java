/*
 * Maps a UID string to the single object carrying it, and keeps a separate list for every UID
 * claimed by more than one object. A key is in at most one of the two maps. addKeyMapping moves a
 * key to the collision map when a second, different object claims it, and removeKeyMapping moves
 * it back once only one claimant remains. Both maps are concurrent, and each collision list is
 * guarded by synchronizing on the list itself.
 */
package com.honeywell.trend.driver.core.util;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/**
 * UidLookupMap maps a UID (SiteRef for eg) to a Niagara Object (Proxy point etc).
 * Several objects can share the same UID; such keys are kept as collisions and not resolved by the lookup.
 */
public final class UidLookupMap<T extends BObject>
{
	  /**
	   * Internal Map of values.
	   */
	  private final ConcurrentHashMap<String, T> siteRefMap = new ConcurrentHashMap<>();
	    
	  /**
	   * Internal Array of Collissions.
	   */
	private final ConcurrentHashMap<String, LinkedList<T>> siteRefCollissions = new ConcurrentHashMap<>();
	    
	  /**
	   * Returns a valid instance if a mapping has been added via the key.
	   * If no values currently exist for the associated key, the method returns null.
	   */
	public final T getFromKey( String key )
	{
	    // Returns null for unknown keys and also for keys currently in collision.
	    return(T) siteRefMap.get( key );
	}
	    
	/**
	 * Associates a key to an object (in this case it would be a managed object for example). 
	 * If a different object is already mapped to the key, both are moved to the collisions and the key is unmapped.
	 * @param key The unique values to key it against when retrieving.
	 * @param managedObject Niagara Object to attempt to map the key against
	 * @return  true if the key maps to this object. false if the value is a collission with an existing value
	 */
	public final synchronized boolean addKeyMapping( String key, T managedObject )
	{      
	    LinkedList<T> existingCollissions = siteRefCollissions.get( key );
	    if ( existingCollissions == null )
	    {
	        T replacedKey = siteRefMap.put( key, managedObject );
	        // Re-adding the same object is checked by identity and keeps the mapping. Trace for
	        // key k: adding A gives k->A and true; adding B moves [A, B] to the collisions, unmaps
	        // k and returns false.
	        if((replacedKey != null)&&( replacedKey != managedObject ))
	        {
	            existingCollissions = new LinkedList<>();
	            siteRefCollissions.put( key, existingCollissions );
	            synchronized(existingCollissions) 
	            {
	                existingCollissions.add( replacedKey );
	                existingCollissions.add( managedObject );
	            }
	            siteRefMap.remove( key );
	            return false;
	        }
	        return true;
	    }

	    synchronized(existingCollissions) 
	    {
	        // A further claimant joins the list once; LinkedList.contains compares by equals, so a
	        // repeat add does not duplicate it.
	        if(!existingCollissions.contains( managedObject ))
	        {
	            existingCollissions.add( managedObject );
	        }
	    }
	    return false;
	}
	    
	/**
	 * Removes a key mapping from the map or the collisions.
	 * If only one colliding object remains, it is mapped to the key again.
	 */
	public final synchronized void removeKeyMapping( String key, T managedObject )
	{
	    T itemFound = siteRefMap.get( key );
	    // The mapped value is compared by identity, while removal from a collision list below uses
	    // equals.
	    if (itemFound == managedObject)
	    {
	        siteRefMap.remove( key );
	        return;
	    }
	    
	    LinkedList<T> collissions = siteRefCollissions.get( key );
	    if(collissions != null)
	    {
	        int remainingCount = 0;
	        synchronized(collissions) 
	        {
	            collissions.remove( managedObject );
	            remainingCount = collissions.size();
	        }
	        // An emptied list is dropped. A list of one, e.g. [A, B] after removing B, is
	        // dissolved and A is mapped to the key again through addKeyMapping, which finds no
	        // collision entry after the removal.
	        if(remainingCount == 0)
	        {
	              siteRefCollissions.remove( key );
	          }
	          else if(remainingCount==1)
	          {
	              T item = (T)collissions.getFirst();
	              siteRefCollissions.remove( key );
	              addKeyMapping( key, item );
	          }
	      }
	}
	    
	/**
	 * SpyData for any instances that stores the UID's
	 * @param out The SpyWriter
	 * @param uidName Name used in the spy property titles
	 */
	public final void spyData(SpyWriter out, String uidName)
	{
	    out.startProps("UID " + uidName);
	    for (Map.Entry<String, T> e : siteRefMap.entrySet())
	    {
	        out.prop((String)e.getKey(), generateDataSpyString((T)e.getValue()));
	    }
	    
	    out.endProps();
	    out.startProps( "UID " + uidName + " Collissions" );
	    for (Map.Entry<String, LinkedList<T>> e : siteRefCollissions.entrySet())
	    {
	    	// Each collision key lists all its claimants joined by commas.
	    	synchronized(e.getValue())
	    	{
	    		out.prop(e.getKey(), e.getValue().stream().map(x -> generateDataSpyString(x)).collect(Collectors.joining(",")));
	    	}
	    }
	    out.endProps();
	}
	
	/**
	 * helper to increase spyWriter clarity for spy data
	 * if possible, will show what slot the entry referenced to, otherwise its hash code
	 */
	private final String generateDataSpyString(T entry)
	{
	    StringBuilder bldr = new StringBuilder();
	    if ( entry instanceof BComponent )
	    {
	        BComponent compValue = (BComponent)entry;
	        // Unmounted components and non-component objects fall through to their hash code,
	        // since they have no name, handle or slot path to show.
	        if(compValue.isMounted())
	        {
	            bldr.append( compValue.getName() ).append( " = [" ).append( compValue.getHandleOrd() ).append("] ").append( compValue.getSlotPath() );
	        }
	    }
	    if(bldr.length()==0)
	    {
	        bldr.append( entry.hashCode() );
	    }
	    return bldr.toString();
	}
}
