/*
 * Learns what a Trend device is and what it holds by running a chain of request and response
 * transactions through a sequenced message task, and reports each finding to a
 * DeviceIdentityReaderCallback. An overview request comes first, and its reply selects a TSOM
 * device specification. That spec, together with the controller spec found from the address
 * module's version string, decides which further TextComms reads are queued: address and time,
 * network services, virtual CNCs, critical alarms and states categories. Each handler runs inside
 * the task and may enqueue more requests. When a reply leaves the queue empty, or any request
 * fails, updateDeviceDefinition reports completion with the specs and the facets gathered for
 * alarms and state categories.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.AbstractAsyncCommsTask;
import com.honeywell.trend.driver.comm.AbstractSequencedMessageTask;
import com.honeywell.trend.driver.comm.AsyncCommsTaskEventAdapter;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.util.Lexicon;

/**
 * The Class DeviceIdentityReader.
 */
public class DeviceIdentityReader 
{
  /** 
   * The message sequencing task handles communications like a state 
   * machine. The state of the task determines the expected response type.
   */
  private enum IdentificationState 
  {
    /** Reading the high level device overview.*/
    READING_DEVICE_OVERVIEW,

    /** Reading the address and time modules.*/
    READING_ADDRESS_AND_TIME_MODULE,

    /** Reading the network/network connection modules.*/
    READING_NETWORK_MODULE,

    /** Reading the virtual CNCs module.*/
    READING_VIRTUAL_CNC_MODULES,
    
    /** Reading the critical alarms module.*/
    READING_CRITICAL_ALARM_MODULES,
    
    /** Finding defined state categories.*/
    FINDING_STATES_CATEGORIES,
    
    /** Reading defined state categories.*/
    READING_STATES_CATEGORIES
  }

  /** Asynchronous task that runs message transactions to learn the device's identity.*/
  private final DeviceIdentificationTask task;
  
  /** TSOM Specs for checking for existence of parameters or categories and their properties.*/
  private TrendSystemModelSpecs specs;
  
  /** Retrieves resource text for status messages.*/
  private final Lexicon lexicon;
  
  /** Regex used to determine from its IP address whether a vCNC of an EINC device is an alarm vCNC.*/
  private static final Pattern EINC_ALARM_VCNC_IP_REGEX = Pattern.compile("^\\s*\\d+\\.\\s*\\d+\\.\\s*\\d+\\.\\s*\\d+$");
  
  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////
  
  /**
   * Instantiates a new device identity reader.
   *
   * @param communicator The underlying message communicator the reader uses to send requests/receive responses.
   * @param device The device being identified.
   * @param specs The TSOM specs for checking for existence of parameters or categories and their properties.
   * @param logger The contextualized logger for the task.
   */
  public DeviceIdentityReader(
    MessageCommunicator communicator,
    BTrendDeviceEntry device,
    BConstraintsDbService specs, 
    TrendContextualisedLogger logger)
  {
    // The device entry itself is passed as the callback, so learned values are published straight
    // back to it; the address and identity are read from the entry once, here, and are not re-read
    // later.
    this(communicator, device.getAddress(), device.getDeviceIdentity(), device, specs, logger);
  }
  
  /**
   * Instantiates a new device identity reader for a configured device.
   *
   * @param communicator The underlying message communicator the reader uses to send requests/receive responses.
   * @param deviceConfig The configuration of the device for which to learn its identity.
   * @param callback The callback to be notified as the device identity gets learned.
   * @param specs The TSOM specs for checking for existence of parameters or categories and their properties.
   * @param logger The contextualized logger for the task.
   */
  public DeviceIdentityReader(
    MessageCommunicator communicator,
    BTrendDeviceConfiguration deviceConfig,
    DeviceIdentityReaderCallback callback,
    BConstraintsDbService specs, 
    TrendContextualisedLogger logger)
  {
    // Same as the entry-based constructor but for a configured device, with a separate callback
    // receiving the results and the configuration's own identity object being updated.
    this(communicator, deviceConfig.getDeviceAddress(), deviceConfig.getIdentification(), callback, specs, logger);
  }
  
  /**
   * Instantiates a new device identity reader.
   *
   * @param communicator The underlying message communicator the reader uses to send requests/receive responses.
   * @param address The transport address of the device being identified.
   * @param identity The identity of the device to be updated.
   * @param callback The device identity reader callback for publishing identification data.
   * @param specs The TSOM specs for checking for existence of parameters or categories and their properties.
   * @param logger The contextualized logger for the task.
   */
  private DeviceIdentityReader(
    MessageCommunicator communicator, 
    TrendDeviceAddress address, 
    BTrendDeviceIdentity identity,
    DeviceIdentityReaderCallback callback, 
    BConstraintsDbService specs, 
    TrendContextualisedLogger logger)
  {
    // Only the TSOM specs are kept from the constraints service; every later device, controller,
    // module type and module family lookup goes through this object.
    this.specs = specs.getTsomSpecs();
    // The lexicon keyed on this class supplies both the status messages sent through log and the
    // default labels given to discovered vCNCs.
    this.lexicon = Lexicon.make(DeviceIdentityReader.class);
    
    // The task is built eagerly but sends nothing until identifyDeviceAsync calls start on it.
    task = new DeviceIdentificationTask(communicator, address, identity, callback, logger);
  }

  /////////////////////////////////////////////////////////////////
  // Public methods.
  /////////////////////////////////////////////////////////////////
  
  /**
   * Sets the logger context prefix for the underlying identification task.
   *
   * @param prefix the logger context prefix
   */
  public void setLoggerContextPrefix(String prefix) {
    // Delegates to the task's logger so every log line from this identification carries the
    // caller's context prefix.
    task.setLoggerContextPrefix(prefix);
  }
  
  /**
   * Identifies the device's model and capabilties.
   * @return A future for the completion of the task.
   */
  public CompletableFuture<Void> identifyDeviceAsync() {
    final CompletableFuture<Void> future = new CompletableFuture<>();
    // The listener is registered before start so a task that finishes quickly cannot complete
    // before anyone is observing it.
    task.addEventListener(new AsyncCommsTaskEventAdapter() {
      @Override
      public void taskCompleted(AbstractAsyncCommsTask.TaskCompletedEvent e) {
        // A completion that is not a success but carries no error still completes the future
        // normally; only an actual error makes it complete exceptionally.
        if (e.isSuccess() || e.getError() == null) {
          future.complete(null);
        } else {
          future.completeExceptionally(e.getError());
        }
      }
    });
    
    // Returns straight away; the transactions run asynchronously and the future is completed from
    // taskCompleted.
    task.start();
    
    return future;
  }
  
  public int getDeviceAdddress() {
    // Read from the task's final transport address, so the value cannot change during the life of
    // this reader.
    return task.address.getDeviceAddress();
  }
  
  public int getLanAddress() {
    // Also the LAN address reported with every discovered vCNC.
    return task.address.getLanAddress();
  }

  /**
   * The Class DeviceIdentificationTask.
   */
  private final class DeviceIdentificationTask extends AbstractSequencedMessageTask 
  {
    /** The callback publishes new learned data to implementors. */
    private final DeviceIdentityReaderCallback callback;

    /** The transport address of the device being identified. */
    private final TrendDeviceAddress address;

    /** The identity object reflecting the results of the learn process. */
    private final BTrendDeviceIdentity identity;

    /** Collected data about the device from the overview response.*/
    private OverviewCommsResponse overviewResponse;
    
    /** TSOM specification for the identified device. */
    private DeviceSpecification deviceSpec;

    /** TSOM specification for the identified controller (only applicable to devices with multiple modules).*/
    private ControllerSpecification controllerSpec;
    
    /** The facets defined on the folder of the device representing the critical alarms and states categories defined for the device.*/
    private BFacets deviceFacets = BFacets.NULL;

    private boolean definitionReported;
    
    /**
     * Instantiates a new device identification task.
     * @param communicator The underlying message communicator the task uses to send requests/receive responses.
     * @param address The transport address of the device to be identified.
     * @param identity The identity object to be updated in the learn process.
     * @param callback The callback to publish new leanred data to implementors.
     * @param logger The contextualized logger for the task.
     */
    public DeviceIdentificationTask(
        MessageCommunicator communicator, 
        TrendDeviceAddress address, 
        BTrendDeviceIdentity identity,
        DeviceIdentityReaderCallback callback, 
        TrendContextualisedLogger logger)
    {
      // The base class supplies the logger and the request queue used by enqueueRequest and
      // hasQueuedRequests.
      super(communicator, logger);
      this.address = address;
      this.identity = identity;
      this.callback = callback;
    }
    
    public void setLoggerContextPrefix(String prefix) {
      logger.setContextPrefix(prefix);
    }

    /**
     * Configure initial request messages.
     */
    @Override
    protected void configureInitialRequestMessages() {
      // Only the overview request is queued up front; every later request depends on what the
      // overview reply reveals about the device.
      configureInitialOverviewRequest();
    }

    /**
     * Handle the response from the device.  Parses the data
     * received and flags the device's identify update on the core
     * if the request queue is exhausted.
     * @param reply The response received from the device.
     * @param request The original request that the response completes the transaction for.
     * @param state The state of the process used to correctly interpret the response data (should be an IdentificationState).
     */
    @Override
    protected void handleResponseReceived(ResponseMessage reply, RequestMessage request, Object state) {
      // A NAK arrives as a reply of none of the types below; it fails the request as a timeout does.
      if (reply.isNAK()) { onRequestFailure(new Exception(lexicon.get("CommsError.NotAcknowledged")), reply); return; }
      // The state object is the IdentificationState given to enqueueRequest with the request, so
      // each reply is cast to the response type that state's request produces:
      // OverviewCommsResponse for the overview, TextCommsResponse for all others.
      switch((IdentificationState)state) {
        case READING_DEVICE_OVERVIEW:
          handleOverviewCommsResponse((OverviewCommsResponse)reply);
          break;
          
        case READING_ADDRESS_AND_TIME_MODULE:
          handleAddressAndTimeModuleResponse((TextCommsResponse)reply);
          break;
          
        case READING_NETWORK_MODULE:
          handleNetworkServiceModuleResponse((TextCommsResponse)reply);
          break;
        
        case READING_VIRTUAL_CNC_MODULES:
          handleVirtualCncResponse((TextCommsResponse)reply);
          break;
          
        case READING_CRITICAL_ALARM_MODULES:
          handleCriticalAlarmResponse((TextCommsResponse)reply);
          break;
          
        case FINDING_STATES_CATEGORIES:
          handleStateCategoryIdenticationResponse((TextCommsResponse)reply);
          break;
          
        case READING_STATES_CATEGORIES:
          handleStatesCategoriesResponse((TextCommsResponse)reply);
          break;

        default:
          // Do nothing.
      }
      
      // Handlers enqueue their follow-up requests before this check runs, so completion is
      // reported only after the last reply of the whole chain; after the address reply queues
      // network, CNC and alarm reads, completion waits for the last of those.
      if (!hasQueuedRequests()) {
        updateDeviceDefinition(true);
      }
    }

    /**
     * Handle request failure and log message.  Type of failure determined by the process state.
     * @param error The error received when executing the request.
     * @param request The request that failed.
     * @param state The state of the learn process.
     */
    @Override
    protected boolean handleRequestFailure(Throwable error, RequestMessage request, Object state) {
      // Failures are only turned into a state-specific status message here; both states-category
      // stages share a single message.
      switch((IdentificationState)state) {
        case READING_DEVICE_OVERVIEW:
          log("device.learn.started.individual.failedOverview", address.toFriendlyString());
          break;
          
        case READING_ADDRESS_AND_TIME_MODULE:
          log("device.learn.started.individual.failedAddress", address.toFriendlyString());
          break;
          
        case READING_NETWORK_MODULE:
          log("device.learn.started.individual.failedNetwork", address.toFriendlyString());
          break;
        
        case READING_VIRTUAL_CNC_MODULES:
          log("device.learn.started.individual.failedCncs", address.toFriendlyString());
          break;
        
        case READING_CRITICAL_ALARM_MODULES:
          log("device.learn.started.individual.failedCriticalAlarms", address.toFriendlyString());
          break;
          
        case FINDING_STATES_CATEGORIES:
        case READING_STATES_CATEGORIES:
          log("device.learn.started.individual.failedStatesCategories", address.toFriendlyString());
          break;
          
        default:
          // Do nothing.
      }
      
      // Any failure ends identification at once with success false, keeping whatever earlier
      // replies already filled into the identity and callback.
      updateDeviceDefinition(false);
      // Returns false for every state.
      return false;
    }
    
    
    /**
     * Configure first request message of process.
     */
    private void configureInitialOverviewRequest() {
      OverviewCommsRequest req = new OverviewCommsRequest(this.address, false); 
      // The state tag attached here is what handleResponseReceived and handleRequestFailure switch
      // on later; every request below follows the same pattern with its own state.
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_DEVICE_OVERVIEW);
    }
    
    /**
     * Handle the response to the initial overview request.  Looks up the TSOM specs
     * for the device model type/version and subtype.
     * @param response The overview response.
     */
    private void handleOverviewCommsResponse(OverviewCommsResponse response) {
      // The reply is kept because later predicates such as hasNetworkConnectionModule read
      // firmware version fields from it.
      overviewResponse = response;
      // Data fields are extracted before the bytes and the device fields below are read from the
      // response.
      overviewResponse.extractDataFields();

      // The raw overview data field bytes are stored on the identity as a hex string whether or
      // not a spec is found.
      identity.setHexEncodedWComms(ByteArrayUtil.toHexString(overviewResponse.getDataFieldBytes()));
      // May return null when no TSOM spec matches; every is and has predicate below then answers
      // false, so only the overview is read and identification completes on this reply.
      deviceSpec = queryDeviceSpecFromOverview();
      
      // Internetwork type and network technology are only worked out when a spec exists and the
      // device sits at the internetwork device address.
      if (deviceSpec != null && isInternetworkDevice()) {
        BInternetworkDeviceType incType = BInternetworkDeviceType.getIncTypeFromOverviewResponse(overviewResponse);
        BNetworkTechnology tech = BNetworkTechnology.getTechnologyForInc(incType, deviceSpec);
        callback.onInternetworkDeviceIdentified(incType, tech);
      }
      
      // Spec lookups made while setting up the next request can throw; the catch reports the error
      // text and ends identification with success false.
      try {
        // Determine the next message transactions, depending on the device spec.
        if (hasAddressModule()) {
          configureAddressAndTimeModuleRequest();
        } else {
          // Without an address module there is no name to read, so an empty name is published and
          // nothing more is queued, which lets identification complete on this reply.
          callback.onDeviceNameIdentified("");
        }
      }
      catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpeceted error processing device overview response.", e);
        }
        
        log("device.learn.started.individual.error", address.toFriendlyString(), e.getLocalizedMessage());
        updateDeviceDefinition(false);
      }
    }
    
    /**
     * Query device spec from overview.
     *
     * @return any device spec that matched the overview response
     */
    private DeviceSpecification queryDeviceSpecFromOverview() {
      // Matches on device type, the firmware version in its spec-query form, device dependent
      // information and subtype, all taken from the extracted overview fields.
      return specs.getDeviceSpec(
        overviewResponse.getDeviceType(), 
        overviewResponse.getFirmwareVersionForSpecQuery(), 
        overviewResponse.getDeviceDependantInformation(), 
        overviewResponse.getDeviceSubType());
    }

    /**
     * Checks for address module.
     *
     * @return true if the device has an address module
     */
    private boolean hasAddressModule() {
      // We have a spec and either the spec says we have an address module or the device is a TComSrv.
      return deviceSpec != null && (deviceSpec.getHasAddressModule() || isTcomsrv());
    }
    
    /**
     * Checks for time module.
     *
     * @return true if the device has a time module
     */
    private boolean hasTimeModule() {
      // A time module spec index of -1 means the spec lists no time module; the address module
      // index uses the same -1 convention below.
      return this.deviceSpec != null && deviceSpec.getTimeModuleSpecIndex() > -1;
    }
    
    private boolean supportsCriticalAlarms() {
      // Critical alarm modules are read only for IQ1 and IQ2 devices, judged from the device spec
      // alone.
      return isIq1orIq2();
    }
    
    private boolean supportsStatesCategories() {
      // Any IQ5 qualifies, while an IQ4 needs firmware version 350 or above, so an IQ4 at 349
      // gives false and one at 350 gives true.
      return deviceSpec != null && (deviceSpec.getAnyIq5() || (deviceSpec.getAnyIq4() && deviceSpec.getFirmwareVersion().intValue() >= 350));
    }
    
    /**
     * Configures the next transaction to read the Address and Time modules of the device.
     */
    private void configureAddressAndTimeModuleRequest() {
      String datafield;
      
      // A TComSrv reads only parameter D of the address module; other devices read the full list
      // that handleAddressModuleResponse handles.
      if (isTcomsrv()) {
        datafield = "R(D)";
      } else {
        datafield = "R(D,C,s,O,F,G,H,I,J,K)";
      }
      
      if (hasTimeModule()) {
        // The time module read rides in the same transaction, so a non-TComSrv device with a time
        // module sends "R(D,C,s,O,F,G,H,I,J,K),T(G,A,Z)" as one request.
        datafield += ",T(G,A,Z)";
      }

      // Every TextComms read in this class is built with the same request character 7 and byte 5,
      // differing only in the data field.
      TextCommsRequest req = new TextCommsRequest('7', this.address, (byte) 5, datafield);
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_ADDRESS_AND_TIME_MODULE);
    }

    /**
     * Handles the response to the address and Time modules read request.
     *
     * @param response The response returned by the device.
     */
    private void handleAddressAndTimeModuleResponse(TextCommsResponse response) {
      try {
        // Order matters: the address module handler sets controllerSpec from parameter C, and the
        // network and CNC decisions below depend on it.
        handleAddressModuleResponse(response);
        handleTimeModuleResponse(response);
        
        boolean hasNetworkModules = false;        
        // 3XTEND and EINC devices always get the network read; other devices get it only when
        // their controller spec defines the NETWORK module family, and never when no controller
        // spec was found.
        if (is3xtend() || isEinc()) {
          hasNetworkModules = true;           
        } else if (this.controllerSpec != null) {
            ModuleFamilySpecification networkSpec = specs.getModuleFamilySpec(controllerSpec, ModuleFamily.NETWORK).orElse(null);
            hasNetworkModules = (networkSpec != null);            
        }
        if (hasNetworkModules) {
          // Each read below only enqueues a request; the replies arrive later and are dispatched
          // by state in handleResponseReceived.
          readNetworkServiceModules();
        } 
        
        boolean supportsVirtualCncModules = false;
        // Same rule as the network read, but checking the CNC module family in the controller
        // spec.
        if (is3xtend() || isEinc()) {
          supportsVirtualCncModules = true;           
        } else if (this.controllerSpec != null) {
            ModuleFamilySpecification vcncSpec = specs.getModuleFamilySpec(controllerSpec, ModuleFamily.CNC).orElse(null);
            supportsVirtualCncModules = (vcncSpec != null);            
        } 
        
        if (supportsVirtualCncModules) {
          readVirtualCncModules();          
        }
        
        // Critical alarms and states categories are decided from deviceSpec alone, not the
        // controller spec.
        if (supportsCriticalAlarms()) {
          readCriticalAlarmModules();          
        }
        
        if (supportsStatesCategories()) {
          identifyStatesCategories();
        }
      }
      catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpected error handling address/time module response.", e);
        }
        
        // An exception here ends identification with success false; any requests enqueued before
        // the exception stay in the queue.
        updateDeviceDefinition(false);        
      }
    }

    /**
     * Handles the address module response, updating the identity object with any parameters found.  Each
     * parameter value is evaluated for invalidity to protect against inconsistencies in TextComms responses
     * from device firmware.
     *
     * @param resp The text comms response containing the address module.
     */
    @SuppressWarnings("unchecked")
    private void handleAddressModuleResponse(TextCommsResponse resp) {
      // The address module is looked up by its TextComms family name; when the reply holds none,
      // nothing is updated.
      ModuleElement addressModule = resp.getSETR().module(ModuleFamily.ADDRESS.getFamilyTextCommsName());

      if (addressModule != null) {
        
        ModuleSpecification addressModuleSpec = null;
        
        try {
          // deviceSpec is non-null here because the address request is queued only when
          // hasAddressModule held; a lookup failure is logged but leaves addressModuleSpec null,
          // which then drops the spec-gated parameters s (outside EINC and 3XTEND) and O.
          if (deviceSpec.getAddressModuleSpecIndex() != -1) {
             addressModuleSpec = specs.getModuleTypeSpecById((short)deviceSpec.getAddressModuleSpecIndex());   
          }
        }
        catch(Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Unexpected error finding TSOM address module spec.", e);
          }
          
          log("device.learn.started.individual.failedSpecs", address.toFriendlyString());
        }
        
        for (ParameterElement param : addressModule.parameters()) {
          ParameterValue val = param.getParameterValue();
          
          // Invalid or missing values are skipped for every parameter, so a device reporting an
          // invalid D leaves the name unpublished rather than sending an empty one.
          if (val == null || val.isInvalid()) {
            continue;
          }
          
          switch (param.getName()) {
            case "D":
              callback.onDeviceNameIdentified(ParameterValue.toString(val));
              
              if (isInternetworkDevice()) {
                // For lan devices, we also want to load the device name into the lan name as well. Lan does not contain a module so
                // this is done here for convenience.
                callback.onLanNameIdentified(ParameterValue.toString(val));
              }
              break;
             
            case "C": 
              // Store off the version string for later, also attempt to load the controller specific spec.
              identity.setVersionString(ParameterValue.toString(val));
              
              try {
                // The lookup uses the device spec index together with the version string stored
                // just above; no match leaves controllerSpec null, and an exception is logged
                // without stopping the parameter loop.
                controllerSpec = (ControllerSpecification)specs.getControllerSpec(deviceSpec.getSpecIndex(), identity.getVersionString()).orElse(null);
              }
              catch(Exception e) {
                log("device.learn.started.individual.error", address.toFriendlyString(), e.getLocalizedMessage());
                
                if (logger.isLoggable(Level.FINE)) {
                  logger.log(Level.FINE, "Exception getting TSOM controller spec for device.", e);
                }
              }
              break;

            case "s":
              // For devices other than EINC and 3XTEND, the MAC is accepted only when an address
              // module spec exists and lists parameter spec 625; otherwise continue moves on to
              // the next parameter.
              final short ETHERNET_MAC_PARAM_SPEC_ID = 625;
              if (isEinc() || is3xtend()) {
                //We just always accept the device reported value since we have no better way to tell if the device supports this or not.
              }
              else if (addressModuleSpec == null || !addressModuleSpec.hasParameterSpec(ETHERNET_MAC_PARAM_SPEC_ID)) {
                continue;
              }

              String mac = "";
              if (!val.isInvalid()) {
                mac = ParameterValue.toString(val);
              }
              // An empty MAC string never overwrites a value already held by the identity.
              if (!mac.isEmpty()) {
                identity.setMacAddress(mac);
              }
              break;
            
            case "O":
              final short SITE_GUID_PARAM_SPEC_ID = 732;
              // The site GUID is kept only when the address module spec lists parameter spec 732,
              // so without a spec it is always dropped.
              if (addressModuleSpec != null && addressModuleSpec.hasParameterSpec(SITE_GUID_PARAM_SPEC_ID)) {
                identity.setSiteGUID(ParameterValue.toString(val));
              }
              
              break;

            case "F":
              // F and G are stored for every device type, while H through K below are stored only
              // for IQ devices.
              identity.setAttribute2(ParameterValue.toString(val));
              break;
              
            case "G":
              identity.setAttribute3(ParameterValue.toString(val));
              break;
              
            case "H":
              if (isAnyIq()) {
                identity.setAttribute4(ParameterValue.toString(val));
              }
              break;
              
            case "I":
              if (isAnyIq()) {
                identity.setAttribute5(ParameterValue.toString(val));
              }
              break;
              
            case "J":
              if (isAnyIq()) {
                identity.setAttribute6(ParameterValue.toString(val));
              }
              break;
              
            case "K":
              if (isAnyIq()) {
                identity.setAttribute7(ParameterValue.toString(val));
              }
              break;
          }
        }
      }
    }
    
    private void handleTimeModuleResponse(TextCommsResponse resp) {
      // Same lookup pattern as the address module, and deviceSpec is likewise non-null because
      // this reply comes from a request queued only after a spec was found.
      ModuleElement timeModule = resp.getSETR().module(ModuleFamily.TIME.getFamilyTextCommsName());
      
      if (timeModule != null) {
        ModuleSpecification timeModuleSpec = null;
        
        try {
          if (deviceSpec.getTimeModuleSpecIndex() != -1) {
            // A lookup failure is logged and leaves timeModuleSpec null, after which neither A nor
            // G can mark the device as time master.
            timeModuleSpec = specs.getModuleTypeSpecById((short)deviceSpec.getTimeModuleSpecIndex());
          }
        }
        catch(Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Unexpected error getting TSOM spec for time module.", e);
          }
          
          log("device.learn.started.individual.failedSpecs", address.toFriendlyString());
        }
        
        // Whether the time module spec lists parameter spec 535 picks which parameter decides time
        // mastership: A when it is listed, G when it is not, so the callback fires from at most
        // one of them.
        final short TIME_MASTER_PARAM_SPEC_ID = 535;
        
        for (ParameterElement param : timeModule.parameters()) {
          ParameterValue val = param.getParameterValue();
          
          if (val == null || val.isInvalid()) {
            continue;
          }
          
          switch(param.getName()) {
            case "A":
              if (timeModuleSpec != null && timeModuleSpec.hasParameterSpec(TIME_MASTER_PARAM_SPEC_ID))
              {
                // The time master flag is reported as a BIT_STRING_1_BIT.
                if (val.getType() == ParameterValueType.BIT_STRING_1_BIT && ParameterValue.toBoolean(val)) {
                  callback.onIdentifiedAsTimeMaster();
                }
              }
              break;
              
            case "G":
              // Used only as the fallback when the spec lacks 535: a LONG_INT G of 3 marks the
              // device as time master, 0 does not, and a value of another type is ignored.
              if (timeModuleSpec != null && !timeModuleSpec.hasParameterSpec(TIME_MASTER_PARAM_SPEC_ID)) {
                // Without the time master parameter, a non-zero value means we are the time master.
                if (val.getType() == ParameterValueType.LONG_INT && ParameterValue.toInt(val) != 0) {
                  callback.onIdentifiedAsTimeMaster();
                }
              }
              break;
              
            case "Z":
              final short GLOBAL_TIME_ZONE_PARAM_SPEC_ID = 1203;
              if (timeModuleSpec != null && timeModuleSpec.hasParameterSpec(GLOBAL_TIME_ZONE_PARAM_SPEC_ID)) {
              }
              break;
          }
        }
      }
    }
    
    /**
     * Reads the network services modules of the device.
     */
    private void readNetworkServiceModules() {
      String datafield;
      
      // With a network connection module, each n module's v reference is read as well, along with
      // M from the a modules filtered on Y=1, so updateMacFromNetworkConn can match them.
      if (hasNetworkConnectionModule()) {
        // Also read the MAC address from the network connections module.
        datafield = "n(Y,H,v),a{Y=1}(M)";
      } else {
        datafield = "n(Y,H)";
      }

      TextCommsRequest req = new TextCommsRequest('7', this.address, (byte) 5, datafield);
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_NETWORK_MODULE);
    }
    
    /**
     * Handles the response to the network services modules read request.  The response is ignored for EINC devices.
     *
     * @param response The response returned by the device.
     */
    private void handleNetworkServiceModuleResponse(TextCommsResponse response) {
      // The request is still sent for EINC devices, but their IP details come from the vCNC reply
      // instead, so this reply is dropped.
      if (isEinc()) {
        return;
      }
      
      StrategyElementTreeRoot root = response.getSETR();
      final int LEGACY_ETHERNET_IP_NETWORK_TYPE = 4;
      final int NW_CONN_ETHERNET_IP_NETWORK_TYPE = 26;
      final int TREND_LAN_NETWORK_TYPE = 1;
      final int MSTP_NETWORK_TYPE = 12;
      
      // Each network module is dispatched on its type parameter Y; a missing or invalid type or an
      // unlisted value skips the module, and a device with several networks may report several LAN
      // technologies.
      for (ModuleElement module : root.modules("n")) {
        ParameterElement typeParam = module.parameter("Y");
        ParameterValue typeValue = typeParam != null ? typeParam.getParameterValue() : null;
        
        if (typeValue == null || typeValue.isInvalid()) {
          continue;
        }
        
        ParameterElement addressParam = module.parameter("H");
        
        // For example type 12 reports mstp with the H address; types 4 and 26 both report
        // ethernet, but only type 26 also looks up a MAC through its network connection.
        switch(ParameterValue.toInt(typeValue)) {
          case TREND_LAN_NETWORK_TYPE:
            updateLanFromNetworkModule(BNetworkTechnology.trendLan, addressParam);
            break;
            
          case LEGACY_ETHERNET_IP_NETWORK_TYPE:
            updateLanFromNetworkModule(BNetworkTechnology.ethernet, addressParam);
            break;
          
          case MSTP_NETWORK_TYPE:
            updateLanFromNetworkModule(BNetworkTechnology.mstp, addressParam);
            break;
            
          case NW_CONN_ETHERNET_IP_NETWORK_TYPE:
            updateLanFromNetworkModule(BNetworkTechnology.ethernet, addressParam);
            // The MAC address is taken from the network connection referenced by this network module.
            updateMacFromNetworkConn(module, root.modules("a"));
            break;
            
          default:
            break;
        }
      }
    }
    
    private void updateMacFromNetworkConn(ModuleElement networkModule, ArrayList<ModuleElement> networkConnections) {
      ParameterElement connectionParam = networkModule.parameter("v");
      // The v value is the element index of the a module to read; an invalid v, no matching
      // module, or an invalid or empty M leaves the MAC unchanged.
      if (connectionParam != null && !connectionParam.getParameterValue().isInvalid()) {
        final int connectionNumber = ParameterValue.toInt(connectionParam.getParameterValue());
        Optional<ModuleElement> connection = networkConnections.stream()
          .filter(x -> x.getElementIndex() == connectionNumber)
          .findFirst();
        connection.ifPresent(a -> {
          ParameterElement macParam = a.parameter("M");
          if (macParam != null && !macParam.getParameterValue().isInvalid()) {
            String mac = ParameterValue.toString(macParam.getParameterValue());
            if (!mac.isEmpty()) {
              identity.setMacAddress(mac);
            }
          }
        });
      }
    }
    
    private void updateLanFromNetworkModule(BNetworkTechnology tech, ParameterElement addressParam) {
      if (addressParam != null)
      {
        ParameterValue val = addressParam.getParameterValue();

        // Only LONG_INT values count: an H of 5 publishes address 5 with the given technology,
        // while 0, a negative value or another type publishes nothing.
        if (val != null && val.getType() == ParameterValueType.LONG_INT)
        {
          int address = ParameterValue.toInt(val);

          // Only positive addresses are valid.
          if (address > 0) {
            callback.onLanTechnologyIdentified(address, tech);
          }
        }
      }
    }
    
    /**
     * Reads the virtual CNC module of the device.  This query is used differently depending on the device type (e.g. IQ vs 3XTEND vs IQ5)
     */
    private void readVirtualCncModules() {
      String query;

      // The query is chosen per device type: 3XTEND, EINC, IQ5 with a network connection module
      // (firmware 1.40 or later), IQ5 without one, and other devices.
      if (is3xtend()) {
        query = "n2($,I,P),C(A,P,S),T(H)";
      } else if (isEinc()) {
        query = "R(I),C(A,P,I)";
      } else if (isIq5()) {
        if (hasNetworkConnectionModule()) {
          query = "R(m),a{Y=1}($,I,P),C(S,P,A,v,$),T(H)";
        } else {
          query = "R(m),n{Y=4}(I,P),C(I,S,P,A,$,T),T(H)";
        }
      } else {
        query = "n{Y=4}($,I,P),C(I,S,P,A,M,$,T),T(H)";
      }
      
      TextCommsRequest req = new TextCommsRequest('7', this.address, (byte) 5, query);
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_VIRTUAL_CNC_MODULES);
    }
    
    /**
     * Handles the response for the virtual CNC modules.
     *
     * @param response The response from the device.
     */
    private void handleVirtualCncResponse(TextCommsResponse response) {
      try {
        StrategyElementTreeRoot root = response.getSETR();
        // The stream is created once and consumed by exactly one of the processors below, since a
        // Java stream cannot be traversed twice.
        Stream<ModuleElement> cncModules = root.modules("C").stream();

        // Non-EINC devices report their IP network details first and then their vCNCs; EINC
        // devices go through handleEINCVCnc for both.
        if (!isEinc()) {
          if (hasNetworkConnectionModule()) {
            handleNetworkConnections(root);
          } else {
            handleNetworkModule(root);
          }
          
          if (is3xtend()) {
            process3xtendVirtualCncResponse(cncModules);
          } else {
            processIQVirtualCncResponse(cncModules);
          }
        } else {
          handleEINCVCnc(root, cncModules);
        }
      } catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpected error handling CNC module response.", e);
        }
      }
    }

    /**
     * Invokes a callback passing the a network (module 'n') module response from an old-ethernet device.
     * We do NOT pass a MAC or connection ID as these values are not valid with these types of networks.
     * @param root The root of the response.
     */
    private void handleNetworkModule(StrategyElementTreeRoot root) {
      // Only the first n module in the reply is used.
      ModuleElement ipNetwork = root.modules("n").stream().findFirst().orElse(null);
      if (ipNetwork != null) {
        boolean dhcp = ParameterValue.toInt(ipNetwork.parameter("P").getParameterValue()) == 1;
        String ip = ParameterValue.toString(ipNetwork.parameter("I").getParameterValue());
        String host = "";
        if (isIq5()) {
          // We need to query the device name parameter from the address module. The
          // 'n' module should not have a host name parameter.
          ModuleElement addr = root.module(ModuleFamily.ADDRESS.getFamilyTextCommsName());
          if (addr != null) {
            host = ParameterValue.toString(addr.parameter("m").getParameterValue());
          }
        } else {
          // Other devices report the host name in the 'n' module.
          host = ParameterValue.toString(ipNetwork.parameter("$").getParameterValue());
        }
        callback.onIpNetworkModuleIdentified(ipNetwork.getElementIndex(), ip, host, dhcp);
      }
    }
    /**
     * Iterates all network connections calling a callback for onNetworkConnectionModuleIdentified().
     * We avoid including the entire network connection object as we only want the IP and index.
     * @param root The root of the response.
     */
    private void handleNetworkConnections(StrategyElementTreeRoot root) {
      // IQ5 and higher may have a network connection module.
      ModuleElement addr = root.module(ModuleFamily.ADDRESS.getFamilyTextCommsName());
      String host;
      if (addr != null)
      {
        // The host name comes from the address module's m parameter and is shared by every
        // connection; it is empty when the reply has no address module.
        host = ParameterValue.toString(addr.parameter("m").getParameterValue());
      }
      else
      {
        host = "";
      }
      
      final int DHCP_FOR_IP_AND_SNTP = 0;
      final int DCHP_FOR_IP_ONLY = 1;
      
      root.modules("a").forEach( (conn) ->
      {
        int addressingMode = ParameterValue.toInt(conn.parameter("P").getParameterValue());
        // Addressing modes 0 and 1 both count as DHCP, so for example mode 2 reports dhcp false.
        boolean dhcp = (addressingMode == DHCP_FOR_IP_AND_SNTP || addressingMode == DCHP_FOR_IP_ONLY);
        String ip = ParameterValue.toString(conn.parameter("I").getParameterValue());
        // One callback per a module in the reply, keyed by that module's element index.
        callback.onNetworkConnectionModuleIdentified(conn.getElementIndex(), ip, host, dhcp);
     });
    }
    /**
     * Invokes a callback passing the IP address of the EINC driver for which we receive responses
     * Additionally processes the vCNC modules found.
     * @param root The response root.
     * @param cncModules The vCNC modules found in the response.
     */
    private void handleEINCVCnc(StrategyElementTreeRoot root, Stream<ModuleElement> cncModules){
      // The IP comes from the first R module; when the reply has none, neither the IP nor any vCNC
      // is reported.
      ModuleElement address = root.modules("R").stream().findFirst().orElse(null);
      if (address != null) {
        String ip = ParameterValue.toString(address.parameter("I").getParameterValue());
        // Spaces are removed so a padded IP value is reported without them.
        ip = ip.replace(" ", "");
        // Reported with a fixed index of 2, an empty host name and dhcp false.
        callback.onIpNetworkModuleIdentified(2, ip, "", false);
        processEincVirtualCncResponse(cncModules);
      }
    }

    /**
     * Process3xtend virtual CNC response.
     * @param cncs The cncs identified in the response.
     */
    private void process3xtendVirtualCncResponse(Stream<ModuleElement> cncs) {
      final int MIN_VALID_SOCKET_STATUS = 11;
      final int SOCKET_CAN_CONNECT = 11;
      final int SOCKET_WAITING_TO_CONNECT = 12;
      final int SOCKET_IS_LISTENING = 13;
      // Each CNC is handled inside its own try, so one malformed module does not stop the others
      // from being reported.
      cncs.forEach(cnc -> {
        try {
          ParameterValue s = cnc.parameter("S").getParameterValue();
          ParameterValue a = cnc.parameter("A").getParameterValue();
          ParameterValue p = cnc.parameter("P").getParameterValue();

          int instance = cnc.getElementIndex();
          // Invalid values map to -1, which excludes the CNC below, and the status must also be 11
          // or above.
          int status = !s.isInvalid() ? ParameterValue.toInt(s) : -1;
          int cncAddress = !a.isInvalid() ? ParameterValue.toInt(a) : -1;
          int port = !p.isInvalid() ? ParameterValue.toInt(p) : -1;
          
          if (cncAddress > -1 && port > -1 && status >= MIN_VALID_SOCKET_STATUS) {
            String label = lexicon.get("VirtualCncInXtend");
            // Status 11 or 12 gives an alarm vCNC that is not available, 13 gives an available
            // one, and 14 or above is still reported but as neither; 3XTEND vCNCs are never
            // secure.
            boolean alarmCnc = status == SOCKET_CAN_CONNECT || status == SOCKET_WAITING_TO_CONNECT;
            boolean available = status == SOCKET_IS_LISTENING;
            boolean secure = false;

            callback.onVirtualCncIdentified(
                instance,
                DeviceIdentityReader.this.getLanAddress(),
                cncAddress, 
                available,
                alarmCnc,
                secure,
                label,
                port,
                this.address.getDeviceAddress(),
                -1);
          }
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Error notifying discovery of XTEND vCNC module.", e);
          }
        }
      });
    }
    
    private void processEincVirtualCncResponse(Stream<ModuleElement> cncs) {
      cncs.forEach(cnc -> {
        try {
          ParameterValue i = cnc.parameter("I").getParameterValue();
          ParameterValue a = cnc.parameter("A").getParameterValue();
          ParameterValue p = cnc.parameter("P").getParameterValue();
          
          int instance = cnc.getElementIndex();
          int cncAddress = !a.isInvalid() ? ParameterValue.toInt(a) : -1;
          int port = !p.isInvalid() ? ParameterValue.toInt(p) : -1;
          
          boolean alarmCnc = !i.isInvalid() && EINC_ALARM_VCNC_IP_REGEX.matcher(ParameterValue.toString(i).trim()).matches();
          boolean available = !alarmCnc;
          boolean secure = false;
          String label = lexicon.get("EINC_Virtucal_CNC_ECNC");
          
          // Unlike the 3XTEND and IQ paths, every EINC CNC is reported, including those whose
          // address or port was invalid and mapped to -1.
          callback.onVirtualCncIdentified(
              instance,
              DeviceIdentityReader.this.getLanAddress(),
              cncAddress, 
              available,
              alarmCnc,
              secure,
              label,
              port,
              this.address.getDeviceAddress(),
              -1);
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Error notifying discovery of vCNC module.", e);
          }
        }
      });
    }

    /**
     * Process iq virtual CNC response.
     * @param cncs The cncs identified in the response.
     */
    private void processIQVirtualCncResponse(Stream<ModuleElement> cncs) {
      final int NOT_USED = 0;
      final int NOT_CONNECTED = 1;
      final int ALARM_NOT_CONNECTED = 3;
      final int ALARM_CONNECTED = 5;
      
      cncs.forEach(cnc -> {
        try {
          ParameterValue l = cnc.parameter("$").getParameterValue();
          ParameterValue s = cnc.parameter("S").getParameterValue();
          ParameterValue a = cnc.parameter("A").getParameterValue();
          ParameterValue p = cnc.parameter("P").getParameterValue();
          
          int instance = cnc.getElementIndex();
          // An invalid status defaults to 1, NOT_CONNECTED, so such a vCNC is reported as
          // available when its address and port are valid.
          int status = !s.isInvalid() ? ParameterValue.toInt(s) : 1;
          int cncAddress = !a.isInvalid() ? ParameterValue.toInt(a) : -1;
          int port = !p.isInvalid() ? ParameterValue.toInt(p) : -1;
          boolean secure = false;

          // IQ5 vCNCs are always secure; for other devices secure requires a valid M equal to 1,
          // and a missing M module parameter leaves it false.
          if (isIq5()) {
            // vCNCs of IQ5 devices are always treated as secure.
            secure = true;
          } else {
            final ParameterElement modeParam = cnc.parameter("M");
            if (modeParam != null) {
              ParameterValue m = modeParam.getParameterValue();
              secure = !m.isInvalid() && ParameterValue.toInt(m) == 1;
            }
          }
          
          int networkConnection = -1;
          // v is only requested in the network connection module query; otherwise the connection
          // stays -1.
          if (hasNetworkConnectionModule()) {
            // IQ5 and higher may have a network connection module.
            ParameterValue v = cnc.parameter("v").getParameterValue();
            if (!v.isInvalid()) {
              networkConnection = ParameterValue.toInt(v);
            }
          }
          
          // Status 0 is skipped; status 1 is available and not alarm, 3 to 5 are alarm vCNCs, and
          // 2 is reported as neither.
          if (cncAddress > -1 && port > -1 && status != NOT_USED) {
            // This is a valid virtual CNC, so add it.
            String label = !l.isInvalid() ? ParameterValue.toString(l) : "";
            
            // An invalid or empty label is replaced by the lexicon's default label.
            if (label.isEmpty()) {
              label = lexicon.get("CncInIqController");
            }
            
            boolean available = status == NOT_CONNECTED;
            boolean alarmCnc = (status >= ALARM_NOT_CONNECTED && status <= ALARM_CONNECTED);

            callback.onVirtualCncIdentified(
              instance,
              DeviceIdentityReader.this.getLanAddress(),
              cncAddress, 
              available,
              alarmCnc,
              secure,
              label,
              port,
              this.address.getDeviceAddress(),
              networkConnection);
          }
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Error notifying discovery of vCNC module.", e);
          }
        }
      });
    }
    
    private void readCriticalAlarmModules() {
      // Reads the T text of every M module in one request.
      TextCommsRequest req = new TextCommsRequest('7', address, (byte) 5, "M(T),T(H)");
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_CRITICAL_ALARM_MODULES);
    }
    
    private void handleCriticalAlarmResponse(TextCommsResponse response) {
      try {
        StrategyElementTreeRoot root = response.getSETR();
        ArrayList<ModuleElement> criticalAlarms = root.modules("M");

        for (ModuleElement alarm : criticalAlarms) {
          String text = ParameterValue.toString(alarm.parameter("T").getParameterValue());
          // Each alarm merges one facet keyed by its element index into deviceFacets, so index 3
          // yields key criticalAlarm3; the facets accumulate until they are handed to the callback
          // at completion.
          deviceFacets = BFacets.make(deviceFacets, BFacets.make(String.format("criticalAlarm%d", alarm.getElementIndex()), text));
        }
      }
      catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpected error parsing response for critical alarm modules.", e);
        }
      }
    }
    
    private void identifyStatesCategories() {
      // The filter returns only the y modules whose N is above 0; their T texts are then read in
      // batches by the next handler.
      TextCommsRequest req = new TextCommsRequest('7', address, (byte) 5, "y{N>0}(N),T(H)");      
      enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.FINDING_STATES_CATEGORIES);
    }
    
    private void handleStateCategoryIdenticationResponse(TextCommsResponse response) {
      try {
        StrategyElementTreeRoot root = response.getSETR();
        ArrayList<ModuleElement> stateCategories = root.modules("y");
        Queue<String> instances = new ArrayDeque<>();
        
        for (ModuleElement stateCategory : stateCategories) {
          // Queues each category's full name and item index for batching into follow-up requests.
          instances.offer(stateCategory.getFullNameAndItemIndex());
        }
        
        final int INSTANCES_PER_REQUEST = 5;
        StringBuilder sb = new StringBuilder();
        
        // Batches of five: 12 categories give three requests of 5, 5 and 2 entries, each like
        // "A(T),B(T),C(T),D(T),E(T)"; all carry READING_STATES_CATEGORIES, so completion waits for
        // every batch, and with no categories nothing is queued.
        while (!instances.isEmpty()) {
          for (int i = 0; i < INSTANCES_PER_REQUEST; i++) {
            if (instances.peek() != null) {
              // Commas go only between entries of one batch; peek returns null only once the queue
              // is empty, so the final batch simply ends early.
              if (i > 0) {
                sb.append(',');
              }
              
              sb.append(instances.poll()).append("(T)");
            }
          }
          
          TextCommsRequest req = new TextCommsRequest('7', address, (byte) 5, sb.toString());
          enqueueRequest(TransactionPriority.NORMAL, req, Timeouts.DEFAULT_REQ, IdentificationState.READING_STATES_CATEGORIES);
          // The builder is cleared so each request carries only its own batch.
          sb.setLength(0);
        }
      }
      catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpected error parsing response for state category modules.", e);
        }
      }
    }
    
    private void handleStatesCategoriesResponse(TextCommsResponse response) {
      try {
        StrategyElementTreeRoot root = response.getSETR();
        ArrayList<ModuleElement> stateCategories = root.modules("y");

        for (ModuleElement stateCategory : stateCategories) {
          ParameterValue textParamValue = stateCategory.parameter("T").getParameterValue();
          
          // Only an array-valued T is turned into an enum range; any other value form is ignored.
          if (textParamValue.getValue() instanceof ParameterValue[]) {
            int count = 0;
            int ordinal = 1;
            ParameterValue[] textArray = (ParameterValue[])textParamValue.getValue();
            String[] tags = new String[textArray.length];
            int[] ordinals = new int[textArray.length];
            
            for (ParameterValue val : textArray) {
              String text = ((String)val.getValue()).trim();
              
              // Blank entries are dropped but still use up an ordinal, so ordinals follow array
              // positions from 1: ["Off", "", "On"] yields tags Off and On with ordinals 1 and 3.
              if (!text.isEmpty()) {
                // Tags are escaped with SlotPath so they are valid as enum tag names.
                tags[count] = SlotPath.escape(text);
                ordinals[count] = ordinal;
                count++;
              }
              
              ordinal++;
            }
            
            // The arrays are trimmed to count so BEnumRange receives matching lengths with no
            // trailing null tags.
            if (count < textArray.length) {
              tags = Arrays.copyOf(tags, count);
              ordinals = Arrays.copyOf(ordinals, count);
            }
            
            BEnumRange range = BEnumRange.make(ordinals, tags);    
            // The facet key is the escaped full name and index of the category, and its value is
            // the enum range built above.
            deviceFacets = BFacets.make(deviceFacets, BFacets.make(SlotPath.escape(stateCategory.getFullNameAndItemIndex()), range));
          }
        }
      }
      catch(Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Unexpected error parsing response for state category modules.", e);
        }
      }
    }
    
    private void log(String key, Object... args) {
      // The message is formatted once, logged only at FINE, and always passed to the callback
      // regardless of log level.
      String msg = lexicon.getText(key, args);
      
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, msg);
      }

      callback.log(msg);
    }

    private void updateDeviceDefinition(boolean success) {
      // Reported once: a failure from a catch path is not followed by a success when the queue empties.
      if (definitionReported) return;
      definitionReported = true;
      // The device group is only updated when a spec has been identified.
      if (deviceSpec != null) {
        // When no spec was found the group is left as it was, and that existing group is what the
        // completion message below reports.
        identity.setDeviceGroup(deviceSpec.getDeviceClassEnum());
      }

      // The callback receives null specs when no match was found, and BFacets.NULL when no alarm
      // or category facets were gathered.
      callback.onDeviceTypeIdentificationComplete(
          success,
          deviceSpec,
          controllerSpec,
          deviceFacets);
      
      log(
          "device.learn.started.individual.completed", 
          address.toFriendlyString(), 
          identity.getDeviceGroup().toString());
    }

    /**
     * Checks if this device is the internetwork device of its lan.
     *
     * @return true if the device is at the internetwork device address
     */
    private boolean isInternetworkDevice() {
      final int NETWORK_DEVICE_ADDRESS = 0x7E;
      // 0x7E is device address 126.
      return address.getDeviceAddress() == NETWORK_DEVICE_ADDRESS;
    }

    /**
     * Is3xtend.
     *
     * @return true if this device is a 3XTEND
     */
    private boolean is3xtend() {
      return deviceSpec != null && deviceSpec.getExtend();
    }

    /**
     * IsEinc.
     *
     * @return true if this device is an EINC
     */
    private boolean isEinc() {
      // Excluding 3XTEND here means isEinc and is3xtend never both hold.
      return deviceSpec != null && deviceSpec.getEinc() && !deviceSpec.getExtend();
    }

    /**
     * IsTcomsrv.
     *
     * @return true if this device is a TComSrv
     */
    private boolean isTcomsrv() {
      return deviceSpec != null && deviceSpec.getTCommSrv();
    }

    /**
     * IsIq1orIq2.
     *
     * @return true if the device is an IQ or IQ2 device
     */
    private boolean isIq1orIq2() {
      return deviceSpec != null && (deviceSpec.getIq1() || deviceSpec.getIq2());
    }

    private boolean isIq5() {
      return  deviceSpec != null && deviceSpec.getAnyIq5();
    }
    
    private boolean hasNetworkConnectionModule() {
      if (isIq5()) {
        // overviewResponse is always set before this runs, because isIq5 needs deviceSpec, which
        // is found from that response.
        int major = overviewResponse.getFirmwareVersionMajor();
        int minor = overviewResponse.getFirmwareVersionMinor();
        
        // For example IQ5 firmware 1.40 gives true, 1.39 false and 2.0 true; non-IQ5 devices
        // always give false.
        if (major >= 2 || (major == 1 && minor >= 40)) {
          return true;
        }
      }
      
      return false;
    }
    
    private boolean isAnyIq() {
      // Gates address module parameters H through K.
      return deviceSpec != null && deviceSpec.getAnyIq();
    }
  }
}
