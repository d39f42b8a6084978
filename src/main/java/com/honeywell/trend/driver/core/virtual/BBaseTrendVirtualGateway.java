/*
 * Provides the shared base for Trend virtual gateways. It resolves virtual modules, parameters and
 * default value slots on demand from the TSOM specs, and keeps the device's virtual parameters
 * polled in the background. started() caches the device, specs, logger and resolvers that nearly
 * every other method relies on, so it must run first. Registering or unregistering a parameter
 * updates per-frequency poll lists under pollLock and schedules a single configurePollGroups
 * action 500 ms later; post() sends that action to a background pool. The background job
 * unsubscribes the old poll groups, merges each parameter's text-comms element tree into one
 * request tree per frequency, cuts it into datafields, and subscribes one poll group per
 * datafield. Legacy OSS cooling parameters skip the merge and are sent in their own PIN-prefixed
 * requests.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeMergeVisitor;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.BTrendBitString;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.point.BTrendPollScheduler;
import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterArraySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * Base class for all Trend general-purpose (as well as modular) virtual
 * gateways.
 */
@NiagaraType
@NiagaraAction(
  name = "configurePollGroups",
  flags = 2068
)
public abstract class BBaseTrendVirtualGateway
  extends BVirtualGateway
{
  /**
   * Set in started() and read by almost every method here, so calls made before started() see
   * null.
   */
  protected BTrendDevice device;
  
  /**
   * Spec set loaded in started(); the lazy spec holder and both resolvers read it.
   */
  protected TrendSystemModelSpecs specs;
  /**
   * Starts as the station database resolver in started() and can be swapped only through
   * overrideModuleResolver.
   */
  protected BaseModuleResolver moduleResolver;
  protected SpecParameterResolver parameterResolver;
  /**
   * Created with the gateway but does no lookup until the first getDeviceSpec() or
   * getControllerSpec() call.
   */
  protected LazyDeviceSpecHolder lazyDeviceSpec = new LazyDeviceSpecHolder();
  
  /**
   * Starts at zero, so the first hasUnresolvedVirtualHandler() call always scans the agents; after
   * that it holds the time of the last scan.
   */
  protected long lastAgentCheck;
  /**
   * Cached result of the last agent scan, returned between scans.
   */
  protected boolean hasUnresolvedHandler;
  
  /**
   * Virtual parameters registered for polling, split by frequency; guarded by pollLock and read in
   * full each time the groups are regenerated.
   */
  private final ArrayList<BTrendVirtualParameter> fastPolls =
    new ArrayList<BTrendVirtualParameter>();
  private final ArrayList<BTrendVirtualParameter> normalPolls =
    new ArrayList<BTrendVirtualParameter>();
  private final ArrayList<BTrendVirtualParameter> slowPolls =
    new ArrayList<BTrendVirtualParameter>();
  
  /**
   * Poll groups currently subscribed to the scheduler for each frequency; rebuilt as a whole on
   * every regeneration.
   */
  private final ArrayList<BTrendVirtualParameterPollGroup> fastPollGroups =
    new ArrayList<BTrendVirtualParameterPollGroup>();
  private final ArrayList<BTrendVirtualParameterPollGroup> normalPollGroups =
    new ArrayList<BTrendVirtualParameterPollGroup>();
  private final ArrayList<BTrendVirtualParameterPollGroup> slowPollGroups =
    new ArrayList<BTrendVirtualParameterPollGroup>();
  
  /**
   * Non-null while a regeneration is scheduled but has not yet run; it is read and reset only
   * while pollLock is held.
   */
  private Clock.Ticket configurePollGroupsTicket;
  
  protected final Object loadLock = new Object();
  protected final Object pollLock = new Object();
  
  /**
   * Lets a burst of changes share one regeneration: registrations at 0 ms and 300 ms are both
   * picked up by the single run at 500 ms.
   */
  private static final long POLL_GROUP_REGENERATION_DELAY_MS = 500;
  
  /**
   * Unprefixed logger so logging works before started(); started() replaces it with one carrying
   * the device prefix.
   */
  protected TrendContextualisedLogger logger =
    TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM);
  
  
///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Action to regenerate all virtual parameter poll groups.
   */
  public static final Action configurePollGroups =
    newAction(2068, null);
  /**
   * Schedules regeneration through the action framework; when dispatched through post(), the
   * override below moves the work off the calling thread.
   */
  public void configurePollGroups() { invoke(configurePollGroups, null, null); }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType()
  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBaseTrendVirtualGateway.class);

///////////////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////////////////
  
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Only this action is diverted; every other action goes to the base post().
    if(action.equals(configurePollGroups))
    {
      // Regeneration runs on the background comms pool and returns no future, so callers cannot
      // wait on it or see its result.
      BackgroundCommsProcessors.instance().backgroundTaskThdPool
        .submit((Runnable)this::doConfigurePollGroups);
      return null;
    }
    
    return super.post(action, argument, cx);
  }
  
  /**
   * Returns whether this virtual gateway should be enabled or not.
   * @return true if enabled, otherwise false
   */
  protected boolean isEnabled()
  { return TrendUtil.getTrendNetwork(device).getVirtualGatewaysEnabled(); }
  
  /**
   * Order matters here: the device is needed for the logger prefix and both resolvers, and the
   * specs must be loaded before the resolvers are built.
   */
  @Override
  public void started()
    throws Exception
  {
    // The owning Trend device is found from this component's place in the station.
    device = TrendUtil.getTrendDevice(this);
    specs = TrendUtil.getTrendDbConstraintsService(this).getTsomSpecs();
    logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM,
        device.getLoggerPrefix());
    
    /* default module resolver is the station database resolver */
    moduleResolver = new StationDatabaseModuleResolver();
    // The default resolver gets the same device, specs and logger that overrideModuleResolver
    // later passes to a replacement.
    moduleResolver.initialise(device, specs, logger);
    
    // The parameter resolver is fixed here; unlike the module resolver it has no override.
    parameterResolver = new SpecParameterResolver(device, specs, logger);
  }
  
  /**
   * Replaces the default module resolver with a custom one.
   * 
   * @param moduleResolver the module resolver to use.
   */
  public final void overrideModuleResolver(
    BaseModuleResolver moduleResolver)
  {
    try
    {
      // Both known resolver classes are loaded through this type's module, so the check below
      // compares against the classes of that module.
      Class<?>[] knownResolvers = new Class<?>[]
      {
          this.getType().getModule().loadClass(
              StationDatabaseModuleResolver.class.getName()),
          this.getType().getModule().loadClass(
              FullStrategyModuleResolver.class.getName())
      };
        
      // The class must match exactly; a subclass of a known resolver is rejected as unknown.
      if((moduleResolver.getClass() != knownResolvers[0]) && 
         (moduleResolver.getClass() != knownResolvers[1]))
      { throw new IllegalArgumentException("Unknown module resolver"); }
      
      // The new resolver is initialised before it replaces the field, so if initialisation throws,
      // the previous resolver stays in use.
      moduleResolver.initialise(device, specs, logger);
      this.moduleResolver = moduleResolver;
    }
    catch(Exception e)
    {
      // Every failure, including an unknown resolver, is only logged; the caller is not told and
      // the old resolver remains.
      if(logger.isLoggable(Level.WARNING))
      { logger.log(Level.WARNING,
          "Failed to set virtual gateway module resolver.", e); }
    }
  }
  
  /**
   * Checks if the virtual gateway is enabled. If disabled, it will not load.
   * 
   * @return true if the virtual gateway is enabled, otherwise false.
   */
  protected final boolean checkGatewayEnabled()
  {
    // The network flag is read on every call, so enabling or disabling virtual gateways takes
    // effect at the next load.
    if(!isEnabled())
    {
      if(logger.isLoggable(Level.INFO))
      { logger.info("Not loading slot(s) as the virtual gateway is disabled."); }
      
      return false;
    }
    
    return true;
  }
  
  /**
   * Checks if this gateway has an unresolved VirtualHandler association and if
   * so, the virtual gateway will not work. It is checked every 10 minutes, but
   * is dependent on this method being called for each read/write to the
   * gateway. It is for this reason that the access necessarily must be
   * synchronized!
   * 
   * @return true if there is an unresolved virtual handler agent otherwise,
   * false.
   */
  public final boolean hasUnresolvedVirtualHandler()
  {
    // 600_000 ms is ten minutes between agent scans.
    final long AGENT_CHECK_TIME_MS = 600_000L;
    
    // Locks on the gateway itself, the same monitor used by the synchronized spec getters.
    synchronized(this)
    {
      // With a scan at time t, a call at t + 300 000 ms returns the cached flag, and a call at t +
      // 600 001 ms rescans.
      if(System.currentTimeMillis() - lastAgentCheck > AGENT_CHECK_TIME_MS)
      {
        AgentList agents = this.getAgents();
        // Any agent whose type is this type or extends it counts as an unresolved handler.
        Type t = Sys.getType("baja:UnresolvedVirtualHandler");
        // Cleared before the scan so that removing the handler clears the flag at the next scan.
        hasUnresolvedHandler = false;
      
        for(AgentInfo info : agents.list())
        {
          if(info.getAgentType().is(t))
          { hasUnresolvedHandler = true; }
        }
        
        // The warning is logged only when a scan finds the handler, so at most once every ten
        // minutes.
        if(hasUnresolvedHandler)
        { logger.warning("Not reading/writing virtual points as gateway has an "
                                                  + "unresolved virtual handler "
                                                  + "(not supported)."); }
        
        // Stamped after the scan, so the next interval is measured from when this scan finished.
        lastAgentCheck = System.currentTimeMillis();
      }
      
      return hasUnresolvedHandler;
    }
  }
  
  /**
   * Loads the device's class.
   * 
   * @return the device class
   */
  protected BPrimaryDeviceClassEnum getDeviceClass()
  {
    // Looks the device up again instead of using the field, so it does not depend on started()
    // having run.
    final BTrendDevice device = TrendUtil.getTrendDevice(this);
    final BTrendDeviceIdentity identity =
        device.getConfiguration().getIdentification();
    
    return identity.getDeviceGroup();
  }
  
  /**
   * Lazy-loads the device spec if the controller has been discovered in the
   * time between the start() call and the first access to this method. If the
   * controller is still not in the station database this call will fail,
   * however.
   * 
   * @return the device specification for this device or null.
   */
  protected synchronized DeviceSpecification getDeviceSpec()
  { return lazyDeviceSpec.getDeviceSpec(); }
  
  /**
   * Lazy-loads the controller spec if the controller has been discovered in the
   * time between the start() call and the first access to this method. If the
   * controller is still not in the station database this call will fail,
   * however.
   * 
   * @return the controller specification for this device or null.
   */
  protected synchronized ControllerSpecification getControllerSpec()
  { return lazyDeviceSpec.getControllerSpec(); }
  
  /**
   * Gets the text-comms conformance mode for a device. All structured devices
   * will be strict, all non-structured devices will be lenient.
   * 
   * @return the text comms conformance mode
   */
  protected TextCommsSpecConformanceMode getTextCommsMode()
  {
    // Structured devices use STRICT text-comms conformance and all others use LENIENT.
    return TrendUtil.isDeviceStructured(device) ?
        TextCommsSpecConformanceMode.STRICT :
          TextCommsSpecConformanceMode.LENIENT;
  }
  
  /**
   * Gets the module resolver for this virtual gateway.
   * @return the module resolver.
   */
  protected BaseModuleResolver getModuleResolver()
  { return moduleResolver; }
  
  /**
   * Loads a module used for accessing station addresses.
   * 
   * @param parent the parent module, or the root for top-level modules.
   * @param virtualPathName the TSOM module name
   * @return the virtual slot representing the module, or null if it is not
   * resolvable.
   */
  protected Property loadNamedModule(BTrendVirtualModuleFamily parent,
                           String virtualPathName)
  { return getModuleResolver().loadNamedModule(parent, virtualPathName); }
  
  /**
   * Loads a parameter used for accessing station addresses.
   * 
   * @param parent the parent module
   * @param virtualPathName virtual path name
   * @return the parameter
   */
  protected Property loadNamedParameter(
    BTrendVirtualCompositeComponent parent, String virtualPathName)
  {
    // The virtual path name is turned into a slot path name and then unescaped, so the resolver
    // gets the plain TSOM parameter name.
    final String paramName =
        SlotPath.unescape(VirtualPath.toSlotPathName(virtualPathName));
    
    return parameterResolver.loadNamedParameter(parent, paramName);
  }
  
  /**
   * Loads the parameter's slots (actual slots are implementation-specific).
   * 
   * @param parent the parameter we're lazily loading
   */
  protected void loadParameterSlots(BTrendVirtualParameter parent)
  { addDefaultParameterValueSlot(parent); }
  
  /**
   * Loads a named parameter slot for a parameter, if the slot name is known.
   * The default implementation is to get the value slot, such as "Current.value"
   * parameter slot.
   * 
   * @param parent the parent parameter used to add a child parameter slot.
   * @param virtualPathName the name of the slot we're trying to load
   * @return the slot if it was loaded, or null if it is not known.
   */
  protected Property loadNamedParameterSlot(
    BTrendVirtualParameter parent, String virtualPathName)
  {
    // Only "value" is recognised; any other name returns null, which tells the caller the slot is
    // unknown.
    if(virtualPathName.equals("value"))
    { return addDefaultParameterValueSlot(parent); }
    
    return null;
  }
  
  /**
   * Adds the default value slot for a virtual parameter.
   * 
   * @param parent the parent parameter
   * @return the dynamically added slot
   */
  private static Property addDefaultParameterValueSlot(
    BTrendVirtualParameter parent)
  {
    // If a value slot already exists, nothing is added and null is returned rather than the
    // existing slot.
    if(parent.get("value") == null)
    {
      // An array parameter gets one BTrendParameterArray holding a default element for each array
      // entry.
      if(parent.getDataType() == TsomDataType.ARRAY)
      {
        ParameterArraySpecification arraySpec = parent.getArraySpec();
        // The array spec stores its element type as an ordinal, which is converted back to a
        // TsomDataType here.
        TsomDataType elementType = TsomDataType.fromOrdinalValue(
            arraySpec.getElementType());
        
        /* array of parameters */
        BTrendParameterArray paramArray = new BTrendParameterArray();
        paramArray.setLowerBound(arraySpec.getLowerBound());
        paramArray.setLength(arraySpec.getCount());
        paramArray.setElementPrefix(parent.getParamSpec().getTextName());
        
        /* add all known array elements */
        for(int i = 0; i < arraySpec.getCount(); i++)
        {
          BValue value =
              makeDefaultBValueForDataType(elementType, parent.getSpecId());
          
          // Element names are the parameter text name plus the index counted from the lower bound;
          // for example, name "Out", lower bound 1 and count 3 give Out1, Out2 and Out3.
          paramArray.add(String.format("%s%d",
              parent.getParamSpec().getTextName(),
              arraySpec.getLowerBound() + i), value);
        }
        
        /* add parameter array to parent parameter */
        return parent.addOrUpdateValueSlot(paramArray, Context.NULL);
      }
      else if(parent.getDataType() != TsomDataType.UNKNOWN)
      {
        // Scalar parameters of a known type get one default value; UNKNOWN types get no slot at
        // all.
        BValue value = makeDefaultBValueForDataType(
          parent.getDataType(), parent.getSpecId());
        
        // Types with no default value (the default branch below) leave the parameter without a
        // value slot.
        return value == null ? null :
          parent.addOrUpdateValueSlot(value, Context.NULL);
      }
    }
    
    return null;
  }
  
  /**
   * Makes a default value B-value for a TSOM data type.
   * 
   * @param dataType the data type
   * @param paramSpecId the parameter spec ID (only required for bit strings).
   * @return the default B value based on the TSOM data type
   */
  private static BValue makeDefaultBValueForDataType(
    TsomDataType dataType, int paramSpecId)
  {
    /* get the value type to instantiate for the parameter */
    switch(dataType)
    {
      // Defaults by type: every string kind maps to BString, a one-bit bit string maps to
      // BBoolean, and longer bit strings map to BTrendBitString.
      case DOUBLE:            return BDouble.DEFAULT;
      case QUOTED_STRING:
      case UNQUOTED_STRING:
      case CONNECTION_STRING: return BString.DEFAULT;
      case TIME_OF_DAY:       return BTime.DEFAULT;
      case LONG_INT:          return BLong.DEFAULT;
      case BIT_STRING_1_BIT:  return BBoolean.DEFAULT;
      // Bit strings of 2 to 8 bits start at 0 with that bit count and carry the spec ID, which is
      // why the caller passes it.
      case BIT_STRING_2_BITS: return BTrendBitString.make(0, 2, paramSpecId);
      case BIT_STRING_3_BITS: return BTrendBitString.make(0, 3, paramSpecId);
      case BIT_STRING_4_BITS: return BTrendBitString.make(0, 4, paramSpecId);
      case BIT_STRING_5_BITS: return BTrendBitString.make(0, 5, paramSpecId);
      case BIT_STRING_6_BITS: return BTrendBitString.make(0, 6, paramSpecId);
      case BIT_STRING_7_BITS: return BTrendBitString.make(0, 7, paramSpecId);
      case BIT_STRING_8_BITS: return BTrendBitString.make(0, 8, paramSpecId);
      // ARRAY, UNKNOWN and any other type have no single default value and return null.
      default:                return null;
    }
  }
  
  /**
   * Registers the specified parameter to be polled by an internal poll group,
   * or does nothing if the parameter is already registered.
   * 
   * @param param the parameter
   */
  void registerParameterForPoll(BTrendVirtualParameter param)
  {
    // Holding pollLock keeps the lists from changing while doConfigurePollGroups is rebuilding
    // groups from them.
    synchronized(this.pollLock)
    {
      final List<BTrendVirtualParameter> pollList =
          getPollListForParameter(param);
      
      // A parameter already in the list is ignored and no regeneration is scheduled; membership
      // uses equals().
      if(!pollList.contains(param))
      {
        pollList.add(param);
        // Regeneration is scheduled only when the list actually changed.
        scheduleConfigurePollGroups();
      }
    }
  }
  
  /**
   * Unregisters the specified parameter to be polled by an internal poll group,
   * or does nothing if the parameter is not currently being polled.
   * 
   * @param param the parameter
   */
  void unregisterParameterForPoll(BTrendVirtualParameter param)
  {
    synchronized(this.pollLock)
    {
      final List<BTrendVirtualParameter> pollList =
          getPollListForParameter(param);
      
      // Removing a parameter that is not in the list does nothing and schedules nothing.
      if(pollList.contains(param))
      {
        pollList.remove(param);
        scheduleConfigurePollGroups();
      }
    }
  }
  
  /**
   * Gets the poll frequency for the specified parameter, based on the poll
   * list its refresh type maps to. Normal poll frequency is the default.
   * 
   * @param param the parameter
   * @return the poll frequency
   */
  BPollFrequency getPollFrequencyForParameter(BTrendVirtualParameter param)
  {
    // Chooses by comparing list identity with the fields, so the result always matches the list
    // that registerParameterForPoll would use.
    final List<BTrendVirtualParameter> list = getPollListForParameter(param);

    if(list == fastPolls)
    { return BPollFrequency.fast; }
    
    if(list == slowPolls)
    { return BPollFrequency.slow; }
    
    return BPollFrequency.normal;
  }
  
  /**
   * Gets internal poll list for a parameter based on its refresh type.
   * 
   * @param param the parameter
   * @return the list of parameters as a collection
   */
  private List<BTrendVirtualParameter> getPollListForParameter(
    BTrendVirtualParameter param)
  {
    // TS_TIMED_REALTIME parameters go to the normal list and every other refresh type goes to the
    // slow list.
    switch(param.getRefreshType())
    {
      case TS_TIMED_REALTIME: return normalPolls;
      default:                return slowPolls;
    }
  }
  
  /**
   * Schedules a poll group reconfiguration job, unless one is already pending.
   */
  private void scheduleConfigurePollGroups()
  {
    // While a ticket is pending, further changes schedule nothing; the pending run reads the lists
    // at run time, so it still includes them.
    if(configurePollGroupsTicket == null)
    {
      configurePollGroupsTicket = Clock.schedule(this,
        BRelTime.make(POLL_GROUP_REGENERATION_DELAY_MS), configurePollGroups,
        null);
    }
  }
  
  /**
   * Regenerates all poll groups.
   */
  public void doConfigurePollGroups()
  {
    try
    {
      // A registration arriving during regeneration blocks on pollLock, then finds the ticket
      // cleared and schedules a fresh run; the ticket is cleared first, so a failed run does not
      // stop later ones.
      synchronized(this.pollLock)
      {
        configurePollGroupsTicket = null;
        regeneratePollGroups();
      }
    }
    catch(Exception e)
    {
      // Failures are logged only at FINE and are not rethrown out of the background task.
      if(logger.isLoggable(Level.FINE))
      { logger.log(Level.FINE,
          "Error reconfiguring poll groups for virtual parameters.", e); }
    }
  }
  
  /**
   * Regenerates the query trees for polling virtual parameters internally.
   */
  private void regeneratePollGroups()
  {
    // Looked up from the network on every regeneration instead of being cached.
    final BTrendPollScheduler pollScheduler =
      TrendUtil.getTrendNetwork(device).getPollScheduler();
    
    /* unsubscribe from scheduler */
    slowPollGroups.forEach(pollScheduler::unsubscribe);
    // Old groups are unsubscribed before the lists are cleared, because these lists are the only
    // references to them kept here.
    normalPollGroups.forEach(pollScheduler::unsubscribe);
    fastPollGroups.forEach(pollScheduler::unsubscribe);
    
    /* clear old lists */
    slowPollGroups.clear();
    normalPollGroups.clear();
    fastPollGroups.clear();
    
    /* generate and subscribe to new poll groups */
    regeneratePollGroupAndSubscribe(pollScheduler, slowPolls,
      slowPollGroups, BPollFrequency.slow);
    
    // Normal-rate groups are rebuilt the same way as the slow-rate groups above.
    regeneratePollGroupAndSubscribe(pollScheduler, normalPolls,
        normalPollGroups, BPollFrequency.normal);
    
    // The fast list gets the same rebuild, so all three frequencies are always replaced together.
    regeneratePollGroupAndSubscribe(
      pollScheduler, fastPolls, fastPollGroups, BPollFrequency.fast);
  }
  
  /**
   * Regenerate a poll group and subscribe it to a scheduler.
   * 
   * @param pollScheduler the poll scheduler
   * @param pollList the poll list to regenerate from
   * @param pollGroups the poll group collection
   * @param pollFrequency the poll frequency for the poll group
   */
  private void regeneratePollGroupAndSubscribe(
    BTrendPollScheduler pollScheduler,
    List<BTrendVirtualParameter> pollList,
    ArrayList<BTrendVirtualParameterPollGroup> pollGroups,
    BPollFrequency pollFrequency)
  {
    // A fresh request tree per frequency; the merger folds each parameter's tree into it, so
    // shared modules and parameters appear only once.
    StrategyElementTreeRoot requestTreeRoot = new StrategyElementTreeRoot();
    StrategyElementTreeMergeVisitor merger =
      new PollGroupElementTreeMergeVisitor(requestTreeRoot);
    
    List<ParameterElement> legacyOssParams = new ArrayList<ParameterElement>();
    
    pollList.forEach(virtualParam ->
    {
      // The element's tag holds the list of virtual parameters it serves, as the merge visitor and
      // generator casts below require.
      ParameterElement parameterElement =
        (ParameterElement)virtualParam.getTextCommsTreeElement();
      
      final ParameterSpecification spec = virtualParam.getParamSpec();
      
      // Parameters with no text-comms element, or not communicated to the OS, are left out and
      // never polled.
      if((parameterElement != null) && spec.isCommunicatedToOs())
      {
        // Legacy OSS cooling parameters are kept out of the merged tree and sent as separate
        // requests below.
        if(!spec.isLegacyOssCoolingParameter())
        {
          StrategyElementTreeRoot paramRoot =
              parameterElement.getElementTreeRoot();
          
          paramRoot.accept(merger);
        }
        else
        { legacyOssParams.add(parameterElement); }
      }
    });
    
    // Each finished datafield becomes a poll group appended to pollGroups, with 90 as the maximum
    // frame length.
    NonContinuationTextCommsGenerator defaultGenerator =
      new PollGroupTextCommsGenerator(
          pollGroups, pollFrequency, 90);
    
    // Generating the shared tree fills pollGroups before the legacy groups are added after them.
    requestTreeRoot.accept(defaultGenerator);
    
    /* 
     * Here we need to handle legacy strategies and create their communication
     * requests with a specific format taking into account their need for 
     * preceding parameters in order to function and respond.
     */
    if(!legacyOssParams.isEmpty())
    {
      generatePollsForLegacyOssCoolingParameters(
        legacyOssParams, pollGroups, pollFrequency);
    }
    
    // Every group is subscribed, including the legacy groups appended after the merged tree was
    // generated.
    pollGroups.forEach(pollScheduler::subscribe);
  }
  
  /**
   * Generate polls requests for the legacy OSS cooling parameters. We're pooling
   * these parameters together with prepended parameters required to include
   * data from connected and compatible legacy strategies.
   * 
   * @param ossParams legacy OSS cooling parameters from enabled virtual IO
   * aliases.
   * @param pollGroups poll group collection to place the newly generated request
   * on.
   * @param pollFrequency the poll frequency for the request
   */
  private void generatePollsForLegacyOssCoolingParameters(
    List<ParameterElement> ossParams,
    ArrayList<BTrendVirtualParameterPollGroup> pollGroups,
    BPollFrequency pollFrequency)
  {
    // Keyed by module full name and item index, so all legacy parameters from the same module
    // share one request tree.
    Map<String, ModuleElement> builtOssModuleTrees =
        new HashMap<String, ModuleElement>();
    
    for (ParameterElement param : ossParams)
    {
      /* 
       * In order to avoid duplicated request and parameter needing to be
       * prepended for each new parameter added we need to make a list of 
       * legacy OSS modules mapped with the compatible parameters required
       * to be read beforehand.
       */
      ModuleElement oss = param.getRootModule();
      
      // Only the first parameter seen for a module builds its tree; later ones are just appended
      // to it.
      if(!builtOssModuleTrees.containsKey(oss.getFullNameAndItemIndex()))
      {
        StrategyElementTreeRoot root = new StrategyElementTreeRoot();
        // The module element is cloned so the request tree can be built without changing the
        // parameter's own tree.
        ModuleElement combinedOssElem = (ModuleElement)oss.cloneSelf();
        root.addElement(combinedOssElem);

        // The read copy is cloned before the value is set, so only the first element carries a
        // value; both are added before any requested parameter, so they come first in the request.
        ParameterElement coolingModeAssignment =
          new ParameterElement("M", -1, -1, ParameterType.DEFAULT);
        
        AbstractStrategyElement coolingModeRead = coolingModeAssignment.cloneSelf();
        coolingModeAssignment.setParameterValue(ParameterValue.makeUnquotedString("M"));
        
        combinedOssElem.addElement(coolingModeAssignment);
        combinedOssElem.addElement(coolingModeRead);
        
        builtOssModuleTrees.put(
          combinedOssElem.getFullNameAndItemIndex(), combinedOssElem);
      }
      
      // The parameter is cloned with its tag, so the generator can still find its virtual
      // parameters, and with no value, so it is sent as a read.
      ParameterElement clonedParam = (ParameterElement)param.cloneSelf();
      clonedParam.setTag(param.getTag());
      clonedParam.setParameterValue(null);
      
      builtOssModuleTrees.get(
        oss.getFullNameAndItemIndex()).addElement(clonedParam);
    }
    
    // One generator per module, so each module's request starts in its own poll group.
    for(ModuleElement oss : builtOssModuleTrees.values())
    {
      /* 
       * Now that we have a list of the legacy OSS parameters grouped by their
       * source strategy we can properly build each request. We're using a 
       * special text comms generator for legacy cooling parameters which
       * prepends the device PIN to the request.
       */
      NonContinuationTextCommsGenerator ossGenerator =
        new LegacyOssTextCommsGenerator(pollGroups, pollFrequency);
      
      // Visits the tree rooted at the root built for this module above.
      oss.getElementTreeRoot().accept(ossGenerator);
    }
  }
  
  /**
   * Merges an element tree of virtual parameters.
   */
  private static class PollGroupElementTreeMergeVisitor
    extends StrategyElementTreeMergeVisitor
  {
    /**
     * Constructor.
     * 
     * @param destRoot the root element of a tree to merge into
     */
    public PollGroupElementTreeMergeVisitor(StrategyElementTreeRoot destRoot)
    { super(destRoot, 1); }
    
    /**
     * When the same parameter is already in the merged tree, the new element's virtual parameters
     * are added to the existing tag list, so one polled value serves all of them.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onEqualParameterAlreadyInDestinationTree(
      ParameterElement src, ParameterElement dest)
    {
      List<BTrendVirtualParameter> srcTag =
        (List<BTrendVirtualParameter>)src.getTag();
      
      List<BTrendVirtualParameter> destTag =
          (List<BTrendVirtualParameter>)dest.getTag();
      
      destTag.addAll(srcTag);
    }
    
    /**
     * A newly merged parameter takes the source's tag list and loses its value, so the request
     * reads it instead of writing it.
     */
    @Override
    protected void onParametersMerged(
      ParameterElement src, ParameterElement dest)
    {
      dest.setTag(src.getTag());
      dest.setParameterValue(null);
    }
  }
  
  /**
   * Differs from the base class by holding a reference to a subscription group.
   */
  private class PollGroupTextCommsGenerator
    extends NonContinuationTextCommsGenerator
  {
    /**
     * The group being filled right now; replaced with a new one each time a datafield is finished.
     */
    private BTrendVirtualParameterPollGroup group;
    private final ArrayList<BTrendVirtualParameterPollGroup> pollGroups;
    private final BPollFrequency pollFrequency;
    
    /**
     * Constructor.
     * 
     * @param pollGroups list of poll groups generated
     * @param pollFrequency the poll frequency the groups will subscribe to
     * @param maxFrameLength the maximum frame length in which we can generate
     * within.
     */
    public PollGroupTextCommsGenerator(
      ArrayList<BTrendVirtualParameterPollGroup> pollGroups,
      BPollFrequency pollFrequency,
      int maxFrameLength)
    {
      super(maxFrameLength);
      this.pollGroups = pollGroups;
      this.pollFrequency = pollFrequency;
    }

    @Override
    public void beginVisitTree()
    {
      // A group is ready before the first parameter is visited.
      super.beginVisitTree();
      initNextGroup();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void endVisitParameter(ParameterElement parameter)
    {
      // After the base generator emits the parameter, the virtual parameters from its tag join
      // whichever group is current.
      super.endVisitParameter(parameter);
      
      // Untagged elements, such as the helper parameters added for legacy modules, contribute no
      // virtual parameters.
      if(parameter.getTag() != null)
      {
        List<BTrendVirtualParameter> virtualParameters =
          (List<BTrendVirtualParameter>)parameter.getTag();
      
       for(BTrendVirtualParameter virtualParam : virtualParameters)
       { group.addVirtualParameter(virtualParam); }
      }
    }
    
    @Override
    protected void onDatafieldGenerated(String datafield, int maxDepth)
    {
      // Only groups that receive a datafield are finished and appended to pollGroups; a group
      // still open when the tree ends is dropped.
      group.setDatafield(datafield);
      group.setStructured(TrendUtil.isDeviceStructured(device));
      
      pollGroups.add(group);
      // A fresh group is started right away so the next parameters are not added to the finished
      // one.
      initNextGroup();
    }

    /**
     * Initialises the next group in sequence.
     */
    private void initNextGroup()
    {
      // Each group is bound to the device address, the Trend system communicator and this
      // gateway's logger.
      group = new BTrendVirtualParameterPollGroup();
      group.setPollFrequency(pollFrequency);
      group.initialise(
        device.getConfiguration().getDeviceAddress(),
        TrendUtil.getTrendSystem(device).getCommunicator(),
        logger);
    }
  }
  
  /**
   * Used when generating polls for legacy OSS cooling parameters.
   */
  private class LegacyOssTextCommsGenerator
    extends PollGroupTextCommsGenerator
  {
    /**
     * Constructor.
     * 
     * @param pollGroups list of poll groups generated.
     * @param pollFrequency the poll frequency the groups will subscribe to.
     */
    public LegacyOssTextCommsGenerator(
      ArrayList<BTrendVirtualParameterPollGroup> pollGroups,
      BPollFrequency pollFrequency)
    { super(pollGroups, pollFrequency, 80); }

    /**
     * Legacy requests have the device's encrypted PIN put in front of the datafield before the
     * group stores it; this generator is built with a maximum frame length of 80 instead of 90.
     */
    @Override
    protected void onDatafieldGenerated(String datafield, int maxDepth)
    {
      /* Prepend PIN to datafield for legacy strategies */
      datafield = device.getEncryptedPin() + datafield;
      super.onDatafieldGenerated(datafield, maxDepth);
    }
  }
  
  /**
   * Lazy-loads (and caches) the device spec.
   */
  private class LazyDeviceSpecHolder
  {
    /**
     * Cached results, null when the lookup failed or found nothing.
     */
    private DeviceSpecification deviceSpec;
    private ControllerSpecification controllerSpec;
    /**
     * Set after the first attempt whether or not it succeeded, so a failed lookup is never retried
     * and later calls get the same null.
     */
    private boolean loaded;

    /**
     * Gets the device spec.
     * 
     * @return the device spec or null if can not be loaded
     */
    public synchronized DeviceSpecification getDeviceSpec()
    {
      // Both getters share one attempt, so whichever is called first also loads the other spec.
      if(!loaded)
      {
        tryLoadDeviceAndControllerSpec();
        loaded = true;
      }

      return this.deviceSpec;
    }
    
    /**
     * Gets the controller spec.
     * 
     * @return the controller spec or null if can not be loaded
     */
    public synchronized ControllerSpecification getControllerSpec()
    {
      if(!loaded)
      {
        tryLoadDeviceAndControllerSpec();
        loaded = true;
      }

      return this.controllerSpec;
    }

    private void tryLoadDeviceAndControllerSpec()
    {
      try
      {
        // The version string picks which controller spec matches the device's spec index.
        final String version =
            BBaseTrendVirtualGateway.this.device.getConfiguration()
                .getIdentification().getVersionString();

        deviceSpec = device.getConfiguration().getIdentification()
            .getDeviceSpecification(specs);
        
        // With no device spec, the controller spec stays null.
        if(deviceSpec == null) return;
        
        // The Optional lookup is turned into null when no controller spec matches.
        controllerSpec = (ControllerSpecification)
            specs.getControllerSpec(deviceSpec.getSpecIndex(), version)
                 .orElse(null);
      }
      catch(Exception e)
      {
        // A failure is only logged; the caller still marks the holder loaded.
        if(logger.isLoggable(Level.WARNING))
        { logger.log(Level.WARNING,
            "Failed to load device/controller specification.", e); }
      }
    }
  }
}
