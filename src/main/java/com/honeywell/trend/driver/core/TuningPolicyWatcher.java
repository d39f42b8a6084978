/*
 * Keeps one driver warning in step with whether the network's default tuning policy would write on
 * enable, on up or on start. start runs the check once and then subscribes to the policy map, so
 * later changes reach event. While the network's tuning policy warnings are enabled, event re-runs
 * the check for policy additions, removals and modifications. The check either adds or removes the
 * PROBLEMATIC_TUNING_POLICY warning. The started flag pairs start with stop and keeps both from
 * repeating their work.
 */
package com.honeywell.trend.driver.core;

import java.util.logging.Level;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.util.Lexicon;

class TuningPolicyWatcher extends Subscriber
{
    /**
     * True from a completed start until stop; repeated start calls are ignored and so never
     * subscribe twice.
     */
    private boolean started;
    private final BTrendNetwork network;
    /**
     * Depth handed to subscribe so that the policies under the map are watched along with the map;
     * the modified-policy branch of changeRequiresPolicyCheck depends on events raised by those
     * child policies.
     */
    private static final int SUBSCRIPTION_DEPTH = 2;

    /**
     * Default ctor requiring reference to parent network.
     * 
     * @param network the parent network
     */
    public TuningPolicyWatcher(BTrendNetwork network)
    {
        this.network = network;
    }
    
    /**
     * Start watching the tuning policy map.
     */
    public void start(BTuningPolicyMap policies)
    {
        // The first check here is not gated by getTuningPolicyWarningsEnabled, unlike the checks
        // made from event.
        if (!started)
        {
            // Make sure the default policy is configured properly
            checkDefaultPolicyConfiguration();
            
            // Subscribe to tuning policy list
            subscribe(policies, SUBSCRIPTION_DEPTH);
            
            started = true;
        }
    }
    
	public void stop()
    {
        if (started)
        {
            // Drops every subscription this watcher holds, so no further events arrive until start
            // is called again.
            unsubscribeAll();
            started = false;
        }
    }
    
    /**
     * Handle changes in the tuning policy list.
     * @param event the component event.
     */
    @Override
    public void event(BComponentEvent event)
    {
        // Any exception from the check is swallowed and logged only at FINE, so a failed check
        // leaves the previous warning state in place and nothing propagates to the event
        // dispatcher.
        try
        {
        	// With warnings disabled, events are ignored outright; an existing warning is not
        	// cleared here.
        	if (network.getTuningPolicyWarningsEnabled())
		    {
		        // Check default policy if the change affects the tuning policies
		        if (changeRequiresPolicyCheck(event))
	            {
	            	checkDefaultPolicyConfiguration();
	            } 
	        }
        }
        catch (Exception ex)
        {
            if (network.log.isLoggable(Level.FINE))
            {
                network.log.log(Level.FINE, 
                    "Unexpected error checking default tuning policy following change.", ex);
            }
        }
    }
    
    /**
     * Helper method to determine if a tuning policy changed in such a way
     * that the default policy needs to be checked.
     * 
     * @param event the component event
     * @return true if the default policy needs to be checked, false otherwise.
     */
    private boolean changeRequiresPolicyCheck(BComponentEvent event)
    {
        // Add and remove events count only when their source is the network's own policy map and
        // the slot value is a BTuningPolicy, so other slots on the map are ignored; a change event
        // counts for any property of any policy.
        boolean checkPolicies = false;
        
        // Is this a tuning policy being added to the list? (event id 1: property added)
        if (event.getId() == 1 && 
            event.getSourceComponent().equals(network.getTuningPolicies()) &&
            event.getValue() instanceof BTuningPolicy)
            
        {
            if (network.log.isLoggable(Level.FINE))
            {
                network.log.fine(String.format(
                    "New tuning policy named \"%s\" added to network.", event.getSlotName()));
            }
            
            checkPolicies = true;
        }
        // Is this a tuning policy being removed from the list? (event id 2: property removed)
        else if (event.getId() == 2 && 
            event.getSourceComponent().equals(network.getTuningPolicies()) &&
            event.getValue() instanceof BTuningPolicy)
            
        {
            if (network.log.isLoggable(Level.FINE))
            {
                network.log.fine(String.format("Tuning policy named \"%s\" removed from network.", event
                    .getSlotName()));
            }
            
            checkPolicies = true;
        }
        // Is this a tuning policy being modified? (event id 0: property changed)
        else if (event.getId() == 0 && 
            event.getSourceComponent() instanceof BTuningPolicy)
        {
        	if (network.log.isLoggable(Level.FINE))
            {
                network.log.fine(String.format("Tuning policy named \"%s\" modified.",
                    event.getSourceComponent().getName()));
            }
            
            checkPolicies = true;
        }

        return checkPolicies;
    }
    
    /**
     * Helper method to verify that the default tuning policy is not 
     * configured in a way that could unexpectedly create writes.
     */
    private void checkDefaultPolicyConfiguration()
    {
        // Reads the map from the network each time rather than keeping a reference, so it always
        // checks the network's current default policy.
        BTuningPolicyMap policies = network.getTuningPolicies();
        BTuningPolicy defaultPolicy = policies.getDefaultPolicy();
        
        // Any one of the three write flags is enough; for example, only writeOnUp set still raises
        // the warning.
        boolean shouldWarn = defaultPolicy.getWriteOnEnabled() || 
            defaultPolicy.getWriteOnUp() || defaultPolicy.getWriteOnStart();
            
        if (shouldWarn)
        {
            network.addDriverWarning(DriverWarningType.PROBLEMATIC_TUNING_POLICY, 
                lex.getText("TuningPolicy.WriteWarning",
                new Object[] { defaultPolicy.getName() }));
        }
        else
        {
            // Clearing on the negative case means the warning disappears as soon as all three
            // flags are turned off.
            network.removeDriverWarning(DriverWarningType.PROBLEMATIC_TUNING_POLICY);
        }
    }

    private static final Lexicon lex = Lexicon.make(TuningPolicyWatcher.class);

}
