/*
 * Resolves the Trend system selected in the job's configuration and finds virtual CNCs already
 * attached to it, as a base for wizard jobs. A subclass calls resolveTrendSystem first: it
 * resolves the configured system ord on the local host, caches the system and its VCnc connection
 * manager in the protected fields, and adds the system's logger prefix to the shared logger.
 * findExistingCncForTua reads the cached system, so it needs a successful resolve before it is
 * called.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.jobs.data.BDiscoveryWizardJobConfig;

import javax.baja.job.BJob;
import javax.baja.naming.BLocalHost;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemWizardJob is a generic job for adding a system to a Trend station. It gathers a 
 * tua (initial CNC connection information) and a BTrendSystem to work against.
 * 
 */
@NiagaraType
@NiagaraProperty ( 
  name = "configuration",
  type = "BDiscoveryWizardJobConfig",
  defaultValue = "new BDiscoveryWizardJobConfig()"
)
public abstract class BSystemWizardJob extends BJob 
{
  /*+ ------------------------------------------------------------ +*/ 
  /*+                    BEGIN BDEFAULT PROPERTIES                 +*/ 
  /*+ ------------------------------------------------------------ +*/    
  // @formatter:off
  
  /***
   * Returns the configuration. 
   * 
   * @return configuration
   */
  
  public BDiscoveryWizardJobConfig getConfiguration()
  {
    return (BDiscoveryWizardJobConfig)get(configuration);
  }
  
  /**
   * Sets the configuration. 
   * 
   * @param v new configuration
   */
  public void setConfiguration(BDiscoveryWizardJobConfig v)
  {
    set(configuration, v, null);
  }
  // Property slot for the wizard configuration; each job starts with a fresh default config
  // instance until one is set.
  public static final Property configuration = newProperty(0, new BDiscoveryWizardJobConfig(), null);

  
  // @formatter:on
  /*+ ------------------------------------------------------------ +*/
  /*+                    END BDEFAULT PROPERTIES                   +*/ 
  /*+ ------------------------------------------------------------ +*/  
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemWizardJob.class);
  
  /**
   * Resolves the system we will be testing VCnc connection against.
   * 
   * @return true on success.
   */
  protected boolean resolveTrendSystem() 
  {
    BDiscoveryWizardJobConfig config = getConfiguration();
    try
    {
      // Throws if the ord cannot be resolved or the target is not a BTrendSystem; either way the
      // catch below turns it into a false return.
      system = (BTrendSystem) config.getSystemOrd().resolve(BLocalHost.INSTANCE).get();
      cncManager = system.getVCncConnectionManager();
      // The logger prefix is only applied once the system is known, so messages logged before this
      // carry no system context.
      logger.setContextPrefix(system.getLoggerPrefix());
      return true;
    }
    catch (Exception err)
    {
      // On failure system and cncManager keep whatever values they already had, which is null for
      // a new job.
      return false;
    }
  }
  
  protected BTcpVirtualCnc2 findExistingCncForTua(String host, int port)
  {
    final BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
    
    for (BTcpVirtualCnc2 cnc : mgr.getChildren(BTcpVirtualCnc2.class))
    {
      if (cnc.getRemoteAddress().equals(host) && cnc.getRemoteBoundPort() == port)
      {
        return cnc;
      }
    }
    
    return null;
    
  }
  
  // Created without a prefix; resolveTrendSystem adds the system's prefix once a system is
  // resolved.
  protected final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(
      TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);
  
  /** The trend system we will be testing the VCnc connection with. */
  protected BTrendSystem system; 
  
  // Set together with system by resolveTrendSystem; null until that succeeds.
  protected BVirtualCncConnectionManager2 cncManager;
  
}
