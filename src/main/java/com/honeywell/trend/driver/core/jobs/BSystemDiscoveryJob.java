/*
 * Runs a background discovery job that maps a Trend system: it reads a host and port from the job
 * configuration, reuses or opens a vCNC, requests the local LAN map and, when address 126 answers,
 * maps the internetwork and probes each other LAN's address 126 to find the LANs worth mapping.
 * Every network request is chained so only one is in flight: each completion callback starts the
 * next step. Shared state is the LAN and device queues, the progress counters guarded by lock, the
 * cancelled flag and the heartbeat ticket. A Clock ticket checks the heartbeat every 30 seconds
 * and cancels the job once progress has stalled for more than two minutes. When the last LAN
 * finishes, LAN technologies are filled in and the job succeeds.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BRxNotificationThread;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.InternetworkMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.InternetworkMapResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.RemoteLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.RemoteLanMapResponse;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.data.BDiscoveryWizardJobConfig;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;
import com.honeywell.trend.driver.core.util.TuaParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This class discovers the Trend devices in the target system in the background. The 
 * job requires a CNC connection in order to access the device. The discovered LANs
 * are assigned as a BVector to the 'results' property. The values in 'results' 
 * are BTrendLanEntry, each holding the BTrendDeviceEntry of the devices on that LAN. 
 */
@NiagaraType
@NiagaraProperty( name = "results", type = "BVector", defaultValue = "new BVector()" )
@NiagaraAction( name = "checkTimeout", flags = 2309)
public class BSystemDiscoveryJob
  extends BSystemWizardJob
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "results"
  
  /**
  * Slot for the {@code results} property.
  * @see #getResults
  * @see #setResults
  */
  public static final Property results = newProperty(0, new BVector(), null);
  
  /**
  * Get the {@code results} property.
  * @see #results
  */
  public BVector getResults() { return (BVector)get(results); }
  
  /**
  * Set the {@code results} property.
  * @see #results
  */
  public void setResults(BVector v) { set(results, v, null); }

  //endregion Property "results"

  //region Action "checkTimeout"
  
  /**
  * Slot for the {@code checkTimeout} action.
  * @see #checkTimeout()
  */
  public static final Action checkTimeout = newAction(2309, null);
  
  /**
  * Invoke the {@code checkTimeout} action.
  * @see #checkTimeout
  */
  public void checkTimeout() { invoke(checkTimeout, null, null); }

  //endregion Action "checkTimeout"

  //region Type

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BSystemDiscoveryJob.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private static final int DEFAULT_START_TIMEOUT_MS = 60_000;
  private static final int DEFAULT_RESP_TIMEOUT_MS = 25_000;
  /**
   * Every request the job sends uses these limits; the values are passed to Timeouts in this
   * order, start then response, in milliseconds.
   */
  private static final Timeouts timeouts = new Timeouts(DEFAULT_START_TIMEOUT_MS, DEFAULT_RESP_TIMEOUT_MS);
  private static final int HEARTBEAT_TIMEOUT_CHECK_SECS = 30;
  /**
   * Each callback that makes progress calls heartbeat(); with checks every 30 seconds, a stalled
   * job is cancelled between two minutes and about two and a half minutes after its last
   * heartbeat.
   */
  private static final BRelTime MAX_HEARTBEAT_DELTA = BRelTime.makeMinutes(2);
  /**
   * Guards queuedDevices and the per-LAN device counters, which are touched both from
   * identifyDevicesOnLan and from device completion callbacks on other threads.
   */
  private final Object lock = new Object();
  /**
   * Volatile because doCancel sets it on one thread while completion runnables on comms threads
   * read it to stop chaining further work.
   */
  private volatile boolean cancelled;
  private String host;
  private int port;
  /**
   * The one pending checkTimeout schedule; it is replaced on every reschedule and cleared by
   * cancelTimeout.
   */
  private Clock.Ticket ticket;
  private BVirtualCnc2 vcnc;
  private MessageCommunicator comm;
  private final Lexicon lexicon = Lexicon.make(BSystemDiscoveryJob.class);
  /**
   * Starts at 1 for the local LAN and grows by one for each internetwork probe that reports device
   * type 'I'; used as the divisor for progress.
   */
  private int totalLans;
  /**
   * Counts LANs whose device reading finished or whose remote map failed, so progress and the end
   * condition both advance.
   */
  private int lansCompleted;
  private int totalDevicesOnLan;
  private int devicesCompletedOnLan;
  /**
   * Looked up lazily by notificationThread() and then cached.
   */
  private volatile BRxNotificationThread notificationThread;
  private final List<Future<?>> futures = new ArrayList<>();
  /**
   * Remote LANs waiting to be mapped; one is taken each time the previous LAN finishes, so LANs
   * are processed strictly one after another.
   */
  private final Queue<PendingLanDiscovery> queuedLans = new LinkedList<>();
  /**
   * Device readers for the current LAN only, drained one at a time by identifyNextDevice.
   */
  private final Queue<DeviceIdentityReader> queuedDevices = new LinkedList<>();

  /**
   * Validation must come first because startDiscovery relies on host, port and system; an
   * exception here fails the job and cancels the timeout ticket, but the later work runs in
   * callbacks outside this try.
   */
  public void doRun(Context cx) throws Exception {
    try {
      if (!parseConnectionTua()) {
        failWithError("Invalid tua");
        return;
      }

      if (!resolveTrendSystem()) {
        failWithError("Invalid system ord");
        return;
      }

      startDiscovery();
    } catch (Exception e) {
      failWithException(e);
    }
  }

  /**
   * Setting cancelled makes pending completion runnables and mapNextRemoteLan stop chaining new
   * requests, and the partial results are cleared so a cancelled job reports nothing.
   */
  public void doCancel(Context cx) throws Exception {
    setJobState(BJobState.canceling);
    cancelled = true;
    getResults().removeAll();
    cleanup();
    canceled();
  }

  /**
   * Example: if the last heartbeat was 2 minutes 10 seconds ago the delta exceeds
   * MAX_HEARTBEAT_DELTA and the job is cancelled; otherwise the check schedules itself again so
   * exactly one ticket stays pending.
   */
  public void doCheckTimeout() {
    BRelTime delta = getHeartbeatTime().delta(BAbsTime.now());
    if (delta.compareTo(MAX_HEARTBEAT_DELTA) > 0) {
      cancel();
    } else {
      ticket = Clock.schedule(this,
        BRelTime.makeSeconds(HEARTBEAT_TIMEOUT_CHECK_SECS), 
        checkTimeout, 
        null);
    }
  }
  
  /**
   * Succeeds only when the TUA parses, yields a non-empty host name and at least one port; only
   * the first port is used, and host and port are written only on success.
   */
  private boolean parseConnectionTua() {
    BDiscoveryWizardJobConfig config = getConfiguration();
    TuaParser parser = new TuaParser();
    if (parser.parse(config.getInitialConnectionTua()) 
    && !parser.getHostname().isEmpty() && parser.getPorts().length != 0) {
      
      this.host = parser.getHostname();
      this.port = parser.getPorts()[0];
      return true;
    }
    return false;
  }
  
  private void startDiscovery() {
    // Refreshing the heartbeat before scheduling keeps the first check from comparing against a
    // stale time.
    heartbeat();
    ticket = Clock.schedule(
      this,
      BRelTime.makeSeconds(HEARTBEAT_TIMEOUT_CHECK_SECS),
      checkTimeout,
      null);
    
    system.setSystemType(getConfiguration().getSystemType());
    
    // A vCNC already set up for the same host and port is reused, and its current connection state
    // decides whether discovery can start.
    BTcpVirtualCnc2 existing = findExistingCncForTua(host, port);
    if (existing == null) {
      
      // The new connection is created under the name PrimarySetupVCnc, so an older one with that
      // name is removed first.
      if (removeExistingPrimaryVCnc()) {
        logger.fine("Removed the existing primary CNC as the host and/or port number has changed.");
      }
      
      connectToTua();
    } else {
      vcnc = existing;
      comm = existing.getCommunicator();
      kickoffDiscovery(vcnc.isConnected());
    }
  }
  
  private boolean removeExistingPrimaryVCnc() {
    BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
    BVirtualCnc2 existingCnc = (BVirtualCnc2)mgr.get("PrimarySetupVCnc");
    if (existingCnc != null) {
      cncManager.remove(existingCnc);
      return true;
    }
    return false;
  }
  
  /**
   * Credentials are passed only when a username is configured; the connection attempt runs on the
   * connection thread pool and discovery continues from its callback.
   */
  private void connectToTua() {
    ConnectionChecker connection;
    BDiscoveryWizardJobConfig config = getConfiguration();
    if (!config.getCncUsername().isEmpty()) {
      connection = new ConnectionChecker(cncManager, this.host, this.port,
        config.getCncUsername(), config.getCncPassword().getValue(), false,
        "PrimarySetupVCnc");

    } else {
      connection = new ConnectionChecker(cncManager, this.host, this.port, false,
          "PrimarySetupVCnc");
    }

    connection.setCallbackHandler((connected, state, vcnc) -> {
      // A connection that completes after the job was cancelled or failed is ignored.
      if (getJobState().isRunning()) {
        log().message(String.format("Connected to vCNC: %s:%d.", this.host, this.port));

        this.vcnc = (BVirtualCnc2)vcnc;
        comm = this.vcnc.getCommunicator();
        this.vcnc.setVCncCommunicationProfile(TrendUtil.getConnectionProfiles(cncManager)
          .getPermanentAlarmConnection().getSlotPathOrd());
          
        kickoffDiscovery(connected);
      }
    });
    futures.add(BackgroundCommsProcessors.instance().connectionTaskThdPool.submit(connection));
  }
  
  /**
   * Proceeds when the vCNC is connected or uses an on-demand connection; any other state fails the
   * job.
   */
  private void kickoffDiscovery(boolean connected) {
    if (!connected && !vcnc.isOnDemandConnection()) {
      failWithError("Could not connect to vCNC");
    } else {
      mapLocalLan();
    }
  }
  
  /**
   * A null response means the request ended with an error and fails the job, but only while it is
   * still running; a real response is handed to the background pool so the comms callback thread
   * is released.
   */
  private void mapLocalLan() {
    LocalLanMapRequest request = new LocalLanMapRequest();
    CompletableFuture<ResponseMessage> future = comm.requestMessage(
      TransactionPriority.NORMAL,
      request, 
      timeouts);
    
    future.whenComplete((response, err) -> {
      if (response != null) {
        if (getJobState().isRunning()) {
          heartbeat();
          inBackground(() -> {
            if (response.isSYN() || response.isNAK()) {
              failWithError(lexicon.get("device.discovery.syn.nak"));
            } else {
              processLocalLanMapResponse((LocalLanMapResponse)response);
            }
          });
        }
      } else {
        if (getJobState().isRunning()) {
          failWithError("Failed to read local LAN map.");
        }
      }
    });
  }
  
  /**
   * Builds the local LAN entry keyed "L" plus its address with one child per answering device.
   * Example: local LAN 5 with addresses 10 and 126 gives L5 holding O10 and O126, and internetwork
   * mapping then runs before any device is identified.
   */
  private void processLocalLanMapResponse(LocalLanMapResponse response) {
    response.extractDataFields();
    boolean hasInternetwork = false;
    
    try {
      BTrendLanEntry lan = new BTrendLanEntry();
      lan.setLanAddress(vcnc.getLanAddress());
      
      for (short address : response.getAvailableAddressesCollection()) {
        log().message(String.format("Found device at address %d on local LAN.", address));
  
        addDeviceEntryToLan(lan, address);
        // address 126 on a LAN is the internetwork controller
        if (address == 126) {
          hasInternetwork = true;
        }
      }
      getResults().add("L" + lan.getLanAddress(), lan);
      totalLans = 1;
      
      if (hasInternetwork) {
        mapInternetwork(lan);
      } else {
        identifyDevicesOnLan(lan);
      }
    } catch (Exception e) {
      // Any failure while building the local LAN is fatal, since every later step depends on it.
      failWithError(e.getMessage());
    }
  }
  
  /**
   * Unlike the other requests, this response is processed on the callback thread instead of being
   * moved to the background pool.
   */
  private void mapInternetwork(BTrendLanEntry localLan) {
    InternetworkMapRequest request = new InternetworkMapRequest();
    CompletableFuture<ResponseMessage> future = comm.requestMessage(
      TransactionPriority.NORMAL, 
      request,
      timeouts);
  
    future.whenComplete((response, err) -> {
      if (response != null) {
        if (getJobState().isRunning()) {
          if (response.isSYN() || response.isNAK()) {
            failWithError("Failed to map system internetwork.");
          } else {
            processInternetworkMapResponse((InternetworkMapResponse)response, localLan);
          }
        }
      } else {
        if (getJobState().isRunning()) {
          failWithError("Failed to map system internetwork.");
        }
      }
    });
  }
  
  /**
   * Builds one overview request to address 126 on every other LAN; the vCNC's own LAN is skipped
   * because the local map already covered it. The stage monitor's completion runnable starts
   * device identification on the local LAN once every probe has reported.
   */
  private void processInternetworkMapResponse(InternetworkMapResponse response,
    BTrendLanEntry localLan)
  {
    if (getJobState().isRunning()) {
      heartbeat();
      response.extractDataFields();
    
      system.setInternetworkControllerPresent(true);
    
      Queue<OverviewCommsRequest> wcommsQ = new LinkedList<>();
      TransactionDispatcher.StageMonitor monitor = new TransactionDispatcher.StageMonitor("IncDeviceIdentification");
      monitor.setCompletionRunnable(() -> identifyDevicesOnLan(localLan));

      for (short address : response.getAvailableAddressesCollection()) {
        if (address == vcnc.getLanAddress()) {
          continue;
        }
        log().message(String.format("Found address LAN %d on internetwork.", address));
        
        wcommsQ.offer(new OverviewCommsRequest( 
          new TrendDeviceAddress(address, (short) 126), true));
        monitor.notifyTaskSubmitted();
      }
      
      // With no probes queued the monitor would never see a task, so the local LAN devices are
      // identified directly.
      if (!wcommsQ.isEmpty()) {
        monitor.notifyAllTasksSubmitted();
        identifyNextInternetworkDevice(wcommsQ, monitor);
      } else {
        identifyDevicesOnLan(localLan);
      }
    }
  }
  
  /**
   * Expects a non-empty queue. Probes are sent one at a time: each completion sends the next one
   * before reporting to the monitor. A probe that fails or answers SYN/NAK is only logged, so one
   * silent LAN does not stop discovery.
   */
  private void identifyNextInternetworkDevice(
    Queue<OverviewCommsRequest> wcommsQ, 
    TransactionDispatcher.StageMonitor monitor)
  {
    OverviewCommsRequest request = wcommsQ.poll();
    short address = (short) request.getDestLanAddr();
    CompletableFuture<ResponseMessage> future = comm.requestMessage(
      TransactionPriority.NORMAL, 
      request, 
      timeouts);
    
    future.whenComplete((response, err) -> {
      if (response != null) {
        if (getJobState().isRunning()) {
          heartbeat();
          inBackground(() -> {
            if (response.isNAK() || response.isSYN()) {
              log().message(String.format("Failed to identify INC device at address %d.", 
                address));
            } else {
              OverviewCommsResponse overviewCommsResponse = (OverviewCommsResponse) response;
              overviewCommsResponse.extractDataFields();
  
              // Only a reply whose device type is 'I' marks a LAN to map; that LAN is queued and
              // counted in totalLans for progress.
              if (overviewCommsResponse.getDeviceType() != null
               && overviewCommsResponse.getDeviceType().charValue() == 'I') {
                totalLans++;
                enqueueRemoteLanDiscoveryTask(address);
              } else {
                log().message(String.format("Ignoring non-INC device at address %d.", 
                  address));
              }
            }
            if (!wcommsQ.isEmpty()) {
              identifyNextInternetworkDevice(wcommsQ, monitor);
            }
            monitor.notifyTaskFinished(Thread.currentThread(), null);
          });
        }
      } else {
        if (getJobState().isRunning()) {
          heartbeat();
          log().message(String.format("Failed to identify INC device at address %d.", 
            address));
          if (!wcommsQ.isEmpty()) {
            identifyNextInternetworkDevice(wcommsQ, monitor);
          }
          monitor.notifyTaskFinished(Thread.currentThread(), null);
        }
      }
    });
  }
  
  /**
   * Pairs a remote map request with the LAN entry that will receive its results.
   */
  private static final class PendingLanDiscovery {
    private RemoteLanMapRequest request;
    private BTrendLanEntry lan;
  }
  
  private void enqueueRemoteLanDiscoveryTask(short lanAddress) {
    // The LAN address is narrowed to a byte for the request.
    RemoteLanMapRequest request = new RemoteLanMapRequest((byte)lanAddress);
    BTrendLanEntry lan = new BTrendLanEntry();
    lan.setLanAddress(lanAddress);
    
    PendingLanDiscovery discovery = new PendingLanDiscovery();
    discovery.lan = lan;
    discovery.request = request;
    
    queuedLans.offer(discovery);
  }
  
  /**
   * Callers must make sure queuedLans is non-empty; both callers check this. A successful map
   * leads to device identification on that LAN, whose completion comes back here for the next LAN.
   */
  private void mapNextRemoteLan() {
    if (cancelled) {
      return;
    }
    PendingLanDiscovery pending = queuedLans.poll();
    RemoteLanMapRequest request = pending.request;
    BTrendLanEntry lan = pending.lan;
    CompletableFuture<ResponseMessage> future = comm.requestMessage(
      TransactionPriority.NORMAL,
      request,
      timeouts);
    
    future.whenComplete((response, err) -> {
      if (response != null) {
        if (getJobState().isRunning()) {
          heartbeat();
          inBackground(() -> {
            if (response.isNAK() || response.isSYN()) {
              log().message(String.format("Failed to map LAN %d.", request.getLanAddr()));
              remoteLanMappingFailed();
            } else {
              processRemoteLanMapResponse(lan, (RemoteLanMapResponse) response);
              identifyDevicesOnLan(lan);
            }
          });
        }
      } else {
        if (getJobState().isRunning()) {
          heartbeat();
          log().message(String.format("Failed to map LAN %d.", request.getLanAddr()));
          remoteLanMappingFailed();
        }
      }
    });
  }
  
  /**
   * A LAN that cannot be mapped still counts as completed, so the job ends normally once no LANs
   * remain.
   */
  private void remoteLanMappingFailed() {
    ++lansCompleted;
    if (queuedLans.isEmpty()) {
      checkDiscoveredLans();
      cleanup();
      success();
    } else {
      mapNextRemoteLan();
    }
  }
  
  private void processRemoteLanMapResponse(BTrendLanEntry lan, 
    RemoteLanMapResponse response)
  {
    // The LAN is added to results before its devices, and an exception is only logged, so
    // identification still runs over whatever devices were added.
    try {
      response.extractDataFields();
      getResults().add("L" + lan.getLanAddress(), lan);
      for (short address : response.getAvailableAddressesCollection()) {
        log().message(String.format("Found device at address %d on remote LAN %d.", 
          address, lan.getLanAddress()));
        
        addDeviceEntryToLan(lan, address);
      }
    } catch (Exception e) {
      log().message(String.format("Failed to handle map response for remote LAN %d - %s.",
        lan.getLanAddress(), e.getMessage()));
    }
  }
  
  /**
   * Example: address 12 becomes child O12 carrying the LAN address, and the job log is attached so
   * the entry can write to this job's log.
   */
  private void addDeviceEntryToLan(BTrendLanEntry lan, short address) {
    BTrendDeviceEntry device = new BTrendDeviceEntry();
    device.setLanAddress(lan.getLanAddress());
    device.getDeviceIdentity().setDeviceAddress(address);
    device.setJobLog(log());
    lan.add("O" + address, device);
  }
  
  /**
   * Resets the per-LAN counters, queues one reader per device entry and starts the first one under
   * the lock, so a completion callback on another thread cannot interleave with the setup. The LAN
   * monitor's completion either maps the next queued LAN or finishes the whole job.
   */
  private void identifyDevicesOnLan(BTrendLanEntry lan) {
    BTrendNetwork network = TrendUtil.getTrendNetwork(vcnc);
    BConstraintsDbService specs = network.getConstraintsDbService();
    
    synchronized (lock) {
      totalDevicesOnLan = 0;
      devicesCompletedOnLan = 0;
      TransactionDispatcher.StageMonitor lanMonitor = new TransactionDispatcher.StageMonitor(
        String.format("LAN %d", lan.getLanAddress()));
      lanMonitor.setCompletionRunnable(() -> {
        if (!cancelled) {
          log().message(String.format("Finished reading devices on LAN %d.", lan.getLanAddress()));
          ++lansCompleted;
          if (queuedLans.isEmpty()) {
            checkDiscoveredLans();
            cleanup();
            success();
          } else {
            mapNextRemoteLan();
          }
        }
      });
      
      for (BTrendDeviceEntry device : lan.getChildren(BTrendDeviceEntry.class)) {
        queuedDevices.add(new DeviceIdentityReader(
          vcnc.getCommunicator(), 
          device, 
          specs, 
          logger));
        ++totalDevicesOnLan;
        lanMonitor.notifyTaskSubmitted();
      }
      lanMonitor.notifyAllTasksSubmitted();
      
      if (!queuedDevices.isEmpty()) {
        identifyNextDevice(lan, lanMonitor);
      }
    }
  }
  
  /**
   * Keeps one device read in flight. Each reader gets a one-task monitor whose completion counts
   * the device, updates progress, starts the next reader and then reports to the LAN monitor.
   */
  private void identifyNextDevice(BTrendLanEntry lan, TransactionDispatcher.StageMonitor lanMonitor) {
    synchronized(lock) {
      if (!getJobState().isRunning()) {
        return;
      }
      
      DeviceIdentityReader reader = queuedDevices.poll();
      TransactionDispatcher.StageMonitor deviceMonitor = new TransactionDispatcher.StageMonitor(
        String.format("Device Reader L%dO%d", 
          lan.getLanAddress(), 
          reader.getDeviceAdddress()));
      
      deviceMonitor.setCompletionRunnable(() -> {
        synchronized (lock) {
          if (getJobState().isRunning()) {
            heartbeat();
            ++devicesCompletedOnLan;
            updateProgressOnDeviceCompletion();
            
            if (!queuedDevices.isEmpty()) {
              identifyNextDevice(lan, lanMonitor);
            }
            lanMonitor.notifyTaskFinished(Thread.currentThread(), null);
          }
        }
      });
      
      deviceMonitor.notifyTaskSubmitted();
      deviceMonitor.notifyAllTasksSubmitted();
      CompletableFuture<Void> future = reader.identifyDeviceAsync();
      // The device task finishes whether the read succeeds or fails, so one failing device does
      // not stall the chain.
      future.whenComplete((res, err) -> 
        deviceMonitor.notifyTaskFinished(Thread.currentThread(), null));
    }
  }
  
  /**
   * Gives every LAN a label if it has none and, for LANs with unspecified technology, scans
   * devices by group ordinal: the default case continues to the next device, the break after the
   * switch ends the scan, and a LAN with no matching device stays unspecified.
   */
  private void checkDiscoveredLans() {
    for (BTrendLanEntry lan : getResults().getChildren(BTrendLanEntry.class)) {
      lan.setLabelIfEmpty();
      if (lan.getNetworkTechnology().equals(BNetworkTechnology.unspecified)) {
        // the first device with a known device group decides the LAN's network technology
        for (BTrendDeviceEntry dev : lan.getChildren(BTrendDeviceEntry.class)) {
          BTrendDeviceIdentity identity = dev.getDeviceIdentity();
          BPrimaryDeviceClassEnum cls = identity.getDeviceGroup();
          switch (cls.getOrdinal()) {
            case 0:
            case 1:
            case 13:
            case 22:
            case 23:
              lan.setNetworkTechnology(BNetworkTechnology.trendLan);
              break;
            case 4:
              lan.setNetworkTechnology(BNetworkTechnology.mstp);
              break;
            case 10:
            case 21:
              lan.setNetworkTechnology(BNetworkTechnology.lon);
              break;
            default:
              continue;
          }
          break;
        }
      }
    }
  } 
  
  /**
   * Example: with totalLans 4 each LAN is worth 25; with 1 LAN done and 3 of 6 devices read on the
   * current one, progress is 25 + 12.5 = 37.5, stored as 37.
   */
  private void updateProgressOnDeviceCompletion() {
    double percentagePerLan =  100 / (double)totalLans;
    double percentageOfCurrentLan = ((double) devicesCompletedOnLan / (double)totalDevicesOnLan)
                                    * percentagePerLan;
    double percentComplete = (lansCompleted * percentagePerLan) + percentageOfCurrentLan;
    setProgress((int) percentComplete);
  }
  
  /**
   * Looks the notification manager up once through the network and caches it in the volatile
   * field.
   */
  private BRxNotificationThread notificationThread() {
    if (notificationThread == null) {
      notificationThread = TrendUtil.getTrendNetwork(cncManager).getNotificationManager();
    }
    return notificationThread;
  }
  
  private void failWithException(Throwable err) {
    cleanup();
    failed(err);
  }
  
  /**
   * The message goes to the job log before the job is marked failed without an exception.
   */
  private void failWithError(String error) {
    log().failed(error);
    cleanup();
    failed(null);
  }
  
  /**
   * Only the timeout ticket is cancelled here; the vCNC and its connection are left in place.
   */
  private void cleanup() {
    cancelTimeout();
  }
  
  private void cancelTimeout() {
    // A ticket that has already fired is neither cancelled nor cleared.
    if (ticket != null && !ticket.isExpired()) {
      ticket.cancel();
      ticket = null;
    }
  }
  
  /**
   * A failed submission fails the whole job, since the chain of requests would otherwise stop
   * without ending it.
   */
  private void inBackground(Runnable runnable) {
    try {
      BackgroundCommsProcessors.instance().connectionTaskThdPool.submit(runnable);
    } catch (Exception e) {
      failWithException(e);
    }
  }
}
