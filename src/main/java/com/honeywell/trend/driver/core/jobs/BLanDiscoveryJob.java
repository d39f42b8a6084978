/*
 * Discovers the devices on one Trend LAN as a Niagara job and records each one as a device entry
 * under the job's results. doRun resolves the LAN, system and network from trendLanRef and picks a
 * discovery vCNC connection, then hands the work to a background pool thread. There an on-demand
 * connection is woken if needed, the LAN map is requested (a local or remote map request,
 * depending on whether the connection sits on the target LAN) and every returned address is
 * queued. Queued devices are then identified one at a time, each step started from the completion
 * runnable of the step before. A final StageMonitor calls success() once the chain ends, and the
 * cancelled flag stops the chain between devices.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalCncDetailsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.RemoteLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.RemoteLanMapResponse;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  // trendLanRef must resolve to a component from which TrendUtil can reach both the LAN and its
  // system, because doRun resolves it twice for those lookups.
  @NiagaraProperty(
    name = "trendLanRef",
    type = "BOrd",
    flags = 264,
    defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
    name = "results",
    type = "BTrendLanEntry",
    defaultValue = "new BTrendLanEntry()"
  )
})
public class BLanDiscoveryJob extends BJob {
  public BOrd getTrendLanRef() { return (BOrd)get(trendLanRef); }
  public void setTrendLanRef(BOrd v) { set(trendLanRef,v,null); }
  public static final Property trendLanRef = newProperty(264, BOrd.NULL, null);

  public BTrendLanEntry getResults() { return (BTrendLanEntry)get(results); }
  public void setResults(BTrendLanEntry v) { set(results,v,null); }
  // Holds one BTrendDeviceEntry per address in the LAN map, added as soon as the map arrives and
  // before any identification. doCancel empties it again.
  public static final Property results = newProperty(0, new BTrendLanEntry(), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLanDiscoveryJob.class);

  private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
  private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(25);
  // Built from the two BRelTime values in milliseconds: 60000 ms to start a transaction and 25000
  // ms for a reply. It is shared by every request this job sends.
  private static final Timeouts timeouts = new Timeouts((int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());
  private static final Lexicon lexicon = Lexicon.make(BLanDiscoveryJob.class);
  // The context prefix is applied in doRun once the LAN is known, so messages logged before that
  // carry no LAN prefix.
  private final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);

  private BTrendNetwork trendNetwork = null;
  private BTrendSystem trendSystem = null;
  private BTrendLan trendLan = null;
  private MessageCommunicator comm;
  private BTcpVirtualCnc2 connection;
  // Filled by enqueueDevicesForIdentification and drained one entry per step by
  // discoverNextDevice. Only one identification is in flight at a time, because the next remove
  // happens only from the previous step's completion runnable.
  private final Queue<BTrendDeviceEntry> queuedDevices = new LinkedList<>();
  // Denominator for job progress; it is set to the queue length right after the map's addresses
  // are queued.
  private int totalDevices;
  // Set only by doCancel. discoverNextDevice and the map callbacks check it so that no
  // further work starts after a cancel.
  private volatile boolean cancelled;

  // Passed to the LAN-map StageMonitor as its error code: 100 when the map request fails with an
  // exception that is not a CommsTransactionException, and 101 when the reply is a SYN or NAK.
  private static final int UNEXPECTED_ERROR_CODE = 100;
  private static final int NAK_ERROR_CODE = 101;

  @Override
  public void doRun(Context context) throws Exception
  {
    // Both lookups go through the same resolved component; the network is then derived from the
    // system rather than from the LAN.
    trendSystem = TrendUtil.getTrendSystem((BComplex)getTrendLanRef().resolve(this).get());
    trendLan = TrendUtil.getTrendLan((BComplex)getTrendLanRef().resolve(this).get());
    trendNetwork = TrendUtil.getTrendNetwork(trendSystem);
    logger.setContextPrefix(trendLan.getLoggerPrefix());
    getResults().setLanAddress(trendLan.getLanAddress());
    // May return null, which is handled next. The cast assumes that any connection returned for
    // discovery is a BTcpVirtualCnc2.
    connection = (BTcpVirtualCnc2) BVirtualCncConnectionManager2.getConnectionForDiscovery(trendSystem, trendLan.getLanAddress());

    // Abort the discovery with a log message if no connection is available
    if (connection == null)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.info("Aborting LAN discovery as there are no working vCNC connections available.");
      }
      // Fails the job and returns before any background work is scheduled, so no monitors or
      // requests are created in this case.
      failed(new Exception(lexicon.getText("lan.discovery.working.connections.notavailable")));
      return;
    }

    comm = connection.getCommunicator();
    log().message(lexicon.getText("lan.discovery.primary.connection", new Object[]{String.valueOf(connection.getDeviceAddress()), String.valueOf(connection.getLanAddress()), connection.getRemoteAddress(), String.valueOf(connection.getRemoteBoundPort())}));
    // doRun returns straight after this call. The job stays running until a monitor callback calls
    // success() or failed(), or the user cancels.
    startOnBackgroundThread();
  }

  @Override
  public void doCancel(Context context)  throws Exception
  {
    // Only a running job is cancelled. For any other state this method has no effect, including on
    // the results.
    if (getJobState().isRunning())
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "LAN discovery was cancelled by the user.");
      }

      setJobState(BJobState.canceling);
      cancelled = true;
      // Results are cleared before canceled() is called, so a cancelled job ends with an empty
      // results entry.
      clearDiscoveries();
      canceled();
    }
  }

  private void startOnBackgroundThread()
  {
    // Everything below runs on the shared background task pool, not on the job's own thread.
    BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
      TransactionDispatcher.StageMonitor finalCompletionMonitor = new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(this, "DiscoverDevices"));
      try
      {
        // Runs when the final monitor sees all its tasks finished. It checks that the job is still
        // running so that a cancel or an earlier failed() call is not overwritten by success().
        finalCompletionMonitor.setCompletionRunnable(() -> {
          if (getJobState().isRunning())
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, "LAN discovery finished.");
            }
            success();
          }
        });

        // We're discovering an "on-demand" LAN and need to turn on the connection if not already on
        if (connection.isOnDemandConnection() && !connection.isConnected())
        {
          // In this branch notifyAllTasksSubmitted on the final monitor is deferred to
          // startConnection's callback, so the final stage cannot complete before device discovery
          // has been set up.
          startConnection(finalCompletionMonitor, trendLan, TransactionPriority.NORMAL);
        }
        else
        {
          startDeviceDiscovery(finalCompletionMonitor, trendLan, TransactionPriority.NORMAL);
          finalCompletionMonitor.notifyAllTasksSubmitted();
        }
      }
      catch (Exception e)
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, "An unexpected error occurred starting the discovery of the LAN.", e);
        }

        failed(e);
        finalCompletionMonitor.notifyAllTasksSubmitted();
        // Finishes a task on the final monitor right after the all-submitted signal, with a fixed
        // error code, so that the monitor can complete even though no discovery stage registered a
        // task.
        finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, 141);
      }
    });
  }

  private void startConnection(TransactionDispatcher.StageMonitor finalMonitor, BTrendLan trendLan, TransactionPriority dispatchPriority)
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Starting connection for on-demand vCNC");
    }
    var request = new LocalCncDetailsRequest();
    // The local CNC details request serves only to bring the on-demand connection up; its reply
    // content is not read, and only whether a reply arrived matters.
    var future = comm.requestMessage(dispatchPriority, request, timeouts);

    future.whenComplete((r, e) -> {
      // A non-null reply means the connection answered. Discovery then starts from the callback
      // thread, followed by the deferred all-submitted signal for the final monitor.
      if (r != null)
      {
        startDeviceDiscovery(finalMonitor, trendLan, dispatchPriority);
        finalMonitor.notifyAllTasksSubmitted();
      }
      else
      {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Failed to start connection for on-demand vCNC.");
        }
        // When no reply arrives the job fails with no exception, and the final monitor receives no
        // further signals.
        failed(null);
      }
    });
  }

  private void startDeviceDiscovery(TransactionDispatcher.StageMonitor finalMonitor, BTrendLan trendLan, TransactionPriority dispatchPriority)
  {
    // Obtain all the addresses of the devices connected to this LAN
    final TransactionDispatcher.StageMonitor deviceDiscoverMonitor = new TransactionDispatcher.StageMonitor("LanMap");
    // Runs once the single LAN-map task below has finished, whether it succeeded or not. An error
    // code is only logged. If the map queued no devices, for example after a NAK, the final
    // monitor's task finishes at once and the job succeeds with an empty result.
    deviceDiscoverMonitor.setCompletionRunnable(() -> {
      if (deviceDiscoverMonitor.hasErrorCode() && logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, String.format("An error occurred during the discovery of the LAN. Error code = %d.", deviceDiscoverMonitor.getErrorCode()));
      }

      if (!queuedDevices.isEmpty())
      {
        // Identify the first device in this list, and only then move on to the next one
        discoverNextDevice(finalMonitor);
      }
      else
      {
        finalMonitor.notifyTaskFinished(Thread.currentThread(), null);
      }
    });

    // The integer LAN addresses are compared directly. For example, a connection on LAN 1
    // discovering LAN 1 sends a local map request, while discovering LAN 5 over the same
    // connection sends a remote map request naming LAN 5.
    if (connection.getLanAddress() == trendLan.getLanAddress())
      discoverLocalLanDevices(deviceDiscoverMonitor, connection, dispatchPriority);
    else
      discoverRemoteLanDevices(deviceDiscoverMonitor, connection, trendLan, dispatchPriority);

    // Registers the one final-monitor task that the LAN-map completion runnable or the last device
    // step will finish. It is registered before the LAN-map stage is declared fully submitted, so
    // the final monitor cannot complete early.
    finalMonitor.notifyTaskSubmitted();
    deviceDiscoverMonitor.notifyAllTasksSubmitted();
  }

  private void discoverNextDevice(TransactionDispatcher.StageMonitor finalMonitor)
  {
    // Stops the chain on cancel, which leaves the final monitor's task unfinished, so success() is
    // never reached.
    if (cancelled)
    {
      return;
    }

    TransactionDispatcher.StageMonitor deviceDiscoverMonitor = new TransactionDispatcher.StageMonitor("LanMap");
    // Callers check that the queue is not empty first, so remove() always has an element here.
    final BTrendDeviceEntry nextDevice = queuedDevices.remove();
    final BConstraintsDbService specs = TrendUtil.getTrendDbConstraintsService(trendLan);

    deviceDiscoverMonitor.setCompletionRunnable(() -> {
      if (cancelled)
      {
        return;
      }

      // Counts the devices already taken from the queue. For example, with 4 queued devices, after
      // the first identification the queue holds 3, giving (4 - 3) / 4 * 100 = 25 percent. An
      // empty map never reaches this division, because discoverNextDevice is then never called.
      double devicesCompleted = (double) totalDevices - queuedDevices.size();
      setProgress((int) ((devicesCompleted / totalDevices) * 100));

      if (!queuedDevices.isEmpty())
      {
        discoverNextDevice(finalMonitor);
      }
      else
      {
        finalMonitor.notifyTaskFinished(Thread.currentThread(), null);
      }
    });

    // The single task is registered and the stage is closed before the asynchronous identification
    // starts, so a fast completion still finds a consistent task count.
    deviceDiscoverMonitor.notifyTaskSubmitted();
    deviceDiscoverMonitor.notifyAllTasksSubmitted();

    final DeviceIdentityReader reader = new DeviceIdentityReader(trendSystem.getCommunicator(), nextDevice, specs, logger);
    reader.setLoggerContextPrefix(trendLan.getLoggerPrefix());
    CompletableFuture<Void> future = reader.identifyDeviceAsync();
    // The monitor is notified whether identification succeeded or threw, so one failed device does
    // not stall the chain; its entry stays in the results as first created.
    future.whenComplete((res, err) -> deviceDiscoverMonitor.notifyTaskFinished(Thread.currentThread(), null));
  }

  private void discoverRemoteLanDevices(TransactionDispatcher.StageMonitor deviceDiscoverMonitor, BTcpVirtualCnc2 connection, BTrendLan trendLan, TransactionPriority dispatchPriority)
  {
    // The LAN address is narrowed to a byte for the request; addresses above 127 become negative
    // byte values.
    RemoteLanMapRequest lanMapRequest = new RemoteLanMapRequest((byte) trendLan.getLanAddress());

    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, String.format("Attempting to map remote LAN %d.", trendLan.getLanAddress()));
    }

    // Registered before the request is sent, so the callback's notifyTaskFinished always has a
    // matching submitted task.
    deviceDiscoverMonitor.notifyTaskSubmitted();

    CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, lanMapRequest, timeouts);

    future.whenComplete((r, e) -> {
      // Stays at Integer.MIN_VALUE unless an error case below sets it, and this value is what the
      // monitor receives for a successful map.
      int errCode = Integer.MIN_VALUE;

      try
      {
        if (r != null)
        {
          if (cancelled)
          {
            return;
          }

          // A SYN or NAK is treated as a failed map: nothing is queued, and error code 101 is
          // reported.
          if (r.isSYN() || r.isNAK())
          {
            log().message(lexicon.getText("device.discovery.syn.nak"));

            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, String.format("Received an unexpected NAK or SYN response when trying to map remote LAN %d.", trendLan.getLanAddress()));
            }

            errCode = NAK_ERROR_CODE;
          }
          else
          {
            // Any reply that is not a SYN or NAK is assumed to be a RemoteLanMapResponse, and its
            // fields must be extracted before the addresses can be read.
            RemoteLanMapResponse lanMapResponse = (RemoteLanMapResponse) r;
            lanMapResponse.extractDataFields();
            Collection<Short> networkAddresses = lanMapResponse.getAvailableAddressesCollection();
            enqueueDevicesForIdentification(networkAddresses);

            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, String.format("Successfully mapped remote LAN %d, found %d addresses.", trendLan.getLanAddress(), networkAddresses.size()));
            }
          }
        }
        else if (e != null)
        {
          log().message(lexicon.getText("device.discovery.cancelled"));

          if (e instanceof CommsTransactionException)
          {
            // A transport failure keeps the code carried by CommsTransactionException; any other
            // throwable is reported as 100.
            errCode = ((CommsTransactionException)e).getErrorCode();
          }
          else
          {
            errCode = UNEXPECTED_ERROR_CODE;
          }

          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, String.format("The request to obtain a map of the remote LAN %d timed out.", trendLan.getLanAddress()));
          }
        }
      }
      finally
      {
        // In the finally block so that the LAN-map stage always completes, even if extraction or
        // the cast throws, and the chain never waits on a lost reply.
        deviceDiscoverMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
      }
    });
  }

  private void discoverLocalLanDevices(TransactionDispatcher.StageMonitor deviceDiscoverMonitor, BTcpVirtualCnc2 connection, TransactionPriority dispatchPriority)
  {
    final LocalLanMapRequest localLanRequest = new LocalLanMapRequest();

    deviceDiscoverMonitor.notifyTaskSubmitted();

    CompletableFuture<ResponseMessage> future = comm.requestMessage(dispatchPriority, localLanRequest, timeouts);

    future.whenComplete((r, e) -> {
      int errCode = Integer.MIN_VALUE;

      try
      {
        if (r != null)
        {
          // Returning here still runs the finally block, so the stage finishes with no error code
          // and no addresses are queued after a cancel.
          if (cancelled)
          {
            return;
          }

          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, String.format("Attempting to map local LAN %d.", trendLan.getLanAddress()));
          }

          if (r.isSYN() || r.isNAK())
          {
            log().message(lexicon.getText("device.discovery.syn.nak"));

            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, String.format("Received an unexpected NAK or SYN response when trying to map local LAN %d.", trendLan.getLanAddress()));
            }

            errCode = NAK_ERROR_CODE;
          }
          else
          {
            LocalLanMapResponse mapResponse = (LocalLanMapResponse)r;
            mapResponse.extractDataFields();
            Collection<Short> networkAddresses = mapResponse.getAvailableAddressesCollection();
            enqueueDevicesForIdentification(networkAddresses);

            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, String.format("Successfully mapped local LAN %d, found %d addresses.", trendLan.getLanAddress(), networkAddresses.size()));
            }
          }
        }
        else if (e != null)
        {
          log().message(lexicon.getText("device.discovery.cancelled"));

          if (e instanceof CommsTransactionException)
          {
            errCode = ((CommsTransactionException)e).getErrorCode();
          }
          else
          {
            errCode = UNEXPECTED_ERROR_CODE;
          }
          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, String.format("The request to obtain a map of the local LAN %d timed out.", trendLan.getLanAddress()));
          }
        }
      }
      finally
      {
        deviceDiscoverMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
      }
    });
  }

  private void enqueueDevicesForIdentification(Iterable<Short> addresses)
  {
    for (var addr : addresses)
    {
      // Unboxes the Short; a null element in the collection would throw here.
      int address = addr;
      log().message(lexicon.getText("device.discovery.found.device", new Object[]{String.valueOf(address)}));
      BTrendDeviceEntry device = new BTrendDeviceEntry();
      device.setLanAddress(trendLan.getLanAddress());
      device.getDeviceIdentity().setDeviceAddress(address);
      // Each entry is named "O" followed by the device address it reports, for example "O12" for
      // address 12, and is added to results at once so that it appears before identification.
      getResults().add("O" + device.getAddress().getDeviceAddress(), device);
      queuedDevices.offer(device);
    }

    // Set from the queue length, which at this point equals the number of addresses just queued,
    // because the queue is empty before the map arrives.
    totalDevices = queuedDevices.size();
  }

  private void clearDiscoveries()
  {
    getResults().removeAll();
  }
}
