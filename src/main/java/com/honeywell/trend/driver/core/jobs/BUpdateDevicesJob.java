/*
 * Updates a chosen set of Trend devices one at a time by reading each device's identity from the
 * network and writing the results back into the station. doRun resolves the selected ords into a
 * queue, and updateNextDevice then takes one device per background task. For that device it clears
 * the connectivity entries and starts a DeviceIdentityReader, which reports its findings through
 * this object's callback methods. Those callbacks write into the shared currentDevice and
 * currentLan fields. When the reader's future completes, a StageMonitor completion runnable
 * updates progress and schedules the next device, and an empty queue marks the job as succeeded.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BEthernetModuleType;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendNetworkEthernet;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * Job component whose selectedDevices property holds the ords of the devices to update; it also
 * acts as the identity reader's callback for whichever device is current.
 */
@NiagaraType

@NiagaraProperty(
  name = "selectedDevices",
  type = "BOrdList",
  defaultValue = "BOrdList.DEFAULT",
  flags = 333
)
public class BUpdateDevicesJob
  extends BJob
  implements DeviceIdentityReaderCallback {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "selectedDevices"

  /**
   * Slot for the {@code selectedDevices} property.
   * @see #getSelectedDevices
   * @see #setSelectedDevices
   */
  public static final Property selectedDevices = newProperty(333, BOrdList.DEFAULT, null);

  /**
   * Get the {@code selectedDevices} property.
   * @see #selectedDevices
   */
  public BOrdList getSelectedDevices() { return (BOrdList)get(selectedDevices); }

  /**
   * Set the {@code selectedDevices} property.
   * @see #selectedDevices
   */
  public void setSelectedDevices(BOrdList v) { set(selectedDevices, v, null); }

  //endregion Property "selectedDevices"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateDevicesJob.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

//region Fields

  private static final Lexicon lexicon = Lexicon.make(BUpdateDevicesJob.class);
  /**
   * Diagnostic logger used for FINE/FINEST detail and handed to each DeviceIdentityReader;
   * user-facing progress text goes to the job log through this.log() instead.
   */
  private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);

  /**
   * Filled once in doRun and drained by updateNextDevice, one poll per device; doCancel clears it
   * so that no further device is started.
   */
  private final Queue<BTrendDevice> queuedDevices = new ConcurrentLinkedQueue<>();

  /**
   * Device whose identity is being read; it is replaced on each poll, and the callbacks write
   * their results into it.
   */
  private BTrendDevice currentDevice;
  /**
   * Parent LAN of currentDevice; it is null until the first device is polled, so the LAN-related
   * callbacks check it before doing anything.
   */
  private BTrendLan currentLan;
  /**
   * Number of devices resolved at start; it stays fixed and is the denominator of the progress
   * percentage.
   */
  private int totalDevices;
  /**
   * Set by doCancel; it stops the completion runnable from chaining to the next device and
   * suppresses messages from log(String).
   */
  private volatile boolean cancelled;

//endregion

//region Job Logic

  @Override
  public void doRun(Context cx) throws Exception {
    // Without a running station the job fails at once with the lexicon failure text, and nothing
    // is queued.
    if (Sys.getStation() == null) {
      failed(new Exception(lexicon.getText("device.learn.failed")));
      return;
    }

    try {
      // The ords are copied to an array so that each index lines up with a slot in devices; a slot
      // stays null when its ord does not resolve.
      BOrd[] ords = getSelectedDevices().toArray();
      BTrendDevice[] devices = new BTrendDevice[ords.length];

      for (int i = 0; i < ords.length; i++) {
        try {
          // An ord that fails to resolve, or that resolves to something that is not a BTrendDevice
          // (ClassCastException), is caught here, and the device is skipped without failing the
          // job.
          devices[i] = (BTrendDevice)ords[i].resolve(this).get();
        } catch (Exception ex) {
          // Skipped ords are logged only at FINEST, so at normal levels a device can drop out of
          // the job without any visible message.
          if (log.isLoggable(Level.FINEST))
            log.log(Level.FINEST, String.format("Failed to resolve device ord (\"%s\") for device update job.", ords[i].toString()), ex);
        }
      }

      // Null slots are dropped and the selection order is kept, so devices are updated in the
      // order they were selected.
      for (BTrendDevice dev : devices) {
        if (dev != null)
          queuedDevices.offer(dev);
      }

      // Only resolved devices are counted; if none resolved the count is 0, and updateNextDevice
      // goes straight to success without running the progress division.
      totalDevices = queuedDevices.size();

      this.log().message(lexicon.getText("device.learn.started", new Object[] { totalDevices }));
      // Returns as soon as the first task is submitted, so doRun ends long before the devices are
      // processed; the job finishes later through success(), failed() or canceled().
      updateNextDevice();
    } catch (Exception ex) {
      failed(new Exception(lexicon.getText("device.learn.failed")));
    }
  }

  private void updateNextDevice() {
    // The next device is only submitted from the completion runnable of the previous one, so at
    // most one device is identified at any time, even on a shared pool.
    BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
      BTrendDevice nextDevice = queuedDevices.poll();
      if (nextDevice == null) {
        if (!cancelled)
          allDevicesUpdated();
      } else {
        // Created before the try so that the catch block can still complete it and keep the job
        // moving after an error.
        final TransactionDispatcher.StageMonitor finalCompletionMonitor =
            new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(this, "DeviceLearnFinalMonitor"));
        try {
          currentDevice = nextDevice;

          // Disabled devices are enabled before identification, and they stay enabled after the
          // job ends.
          if (!currentDevice.getEnabled())
            currentDevice.setEnabled(true);

          // Relies on the tree being system > LAN > device; any other parent causes a
          // ClassCastException, which lands in the catch and fails the job.
          currentLan = (BTrendLan)currentDevice.getParent();
          BTrendSystem system = (BTrendSystem)currentLan.getParent();
          BTrendNetwork network = TrendUtil.getTrendNetwork(system);
          BTrendDeviceConfiguration deviceConfig = currentDevice.getConfiguration();
          // Old connectivity entries are removed so that the module and vCNC callbacks rebuild the
          // list from what the device reports now, rather than adding to entries from an earlier
          // learn.
          deviceConfig.getConnectivity().removeAll();

          // Registered before any task is submitted so that it is already in place when the
          // monitor sees its single task finish.
          finalCompletionMonitor.setCompletionRunnable(() -> {
            if (!cancelled) {
              // Update the progress bar with the percentage of devices processed so far.
              double progressValue = (totalDevices - queuedDevices.size()) / (double)totalDevices * 100.0D;
              setProgress((int)progressValue);
              updateNextDevice();
            }
          });

          // Passing this as the callback routes every identity event for the device into the
          // handlers below, which rely on currentDevice and currentLan having been set above.
          DeviceIdentityReader reader =
              new DeviceIdentityReader(system.getCommunicator(), deviceConfig, this, network.getConstraintsDbService(), log);

          // Add a task to the final completion monitor - we'll remove it once
          // the CompletableFuture is done.
          finalCompletionMonitor.notifyTaskSubmitted();
          // Signal ready to request completion for the transactional context.
          finalCompletionMonitor.notifyAllTasksSubmitted();

          // Callbacks such as onDeviceNameIdentified arrive while this future is in progress; the
          // future completes after the device has been read.
          CompletableFuture<Void> future = reader.identifyDeviceAsync();
          // The result and any error are both ignored, so a device whose identification fails
          // still finishes its task and the job moves on to the next device.
          future.whenComplete(
              (res, err) -> finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null));
        } catch (Exception ex) {
          // The job is marked failed, but the monitor is still completed below, so its completion
          // runnable can run unless the job has been cancelled.
          failed(new Exception(lexicon.getText("device.learn.failed")));

          // Notify the completion monitor that we're done - we'll still be invoked since
          // we have a task that will complete (in this case, we're completing it now).
          finalCompletionMonitor.notifyAllTasksSubmitted();
          finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, -1);

          if (log.isLoggable(Level.FINE))
            log.log(Level.FINE, "An unexpected error occurred during the device update job.", ex);
        }
      }
    });
  }

  /**
   * Reached only when the queue is found empty, either because no ords resolved or because the
   * last device has finished.
   */
  private void allDevicesUpdated() {
    this.log().message(lexicon.getText("device.learn.completed"));
    success();
  }

  @Override
  public void doCancel(Context cx) throws Exception {
    // Cancel only acts on a running job; the device that is already being identified runs to
    // completion, but setting the flag and clearing the queue keep the next device from starting.
    if (getJobState().isRunning()) {
      cancelled = true;
      queuedDevices.clear();
      setJobState(BJobState.canceling);
      canceled();
    }
  }

//endregion

//region DeviceIdentityReaderCallback Implementation

  @Override
  public void onDeviceNameIdentified(String name) {
    if (currentLan != null) {
      // Before the first device has been polled, currentLan is null and the name is dropped.
      BTrendDeviceConfiguration config = currentDevice.getConfiguration();
      config.getIdentification().setDeviceIdentifier(name);
    }
  }

  @Override
  public void onLanNameIdentified(String name) {
    if (currentLan != null) {
      BTrendSystem system = (BTrendSystem)currentLan.getParent();
      currentLan.setLanLabel(name);

      // The LAN address is zero-padded to three digits, so LAN 7 named "Plant" is shown as "(007)
      // Plant".
      BFormat displayName = BFormat.make(String.format("(%03d) %s", currentLan.getLanAddress(), name));
      // The display name is set on the system, against the LAN's slot, because display names
      // belong to the parent of the slot.
      system.setDisplayName(currentLan.getPropertyInParent(), displayName, null);
    }
  }

  @Override
  public void onInternetworkDeviceIdentified(BInternetworkDeviceType incType, BNetworkTechnology tech) {
    if (currentLan != null) {
      // Unknown and unspecified values are ignored, so a reply that gives no details does not
      // overwrite values already stored on the LAN.
      if (!incType.equals(BInternetworkDeviceType.unknown))
        currentLan.setIncType(incType);

      if (!tech.equals(BNetworkTechnology.unspecified))
        currentLan.setNetworkTechnology(tech);
    }
  }

  @Override
  public void onLanTechnologyIdentified(int address, BNetworkTechnology tech) {
    // The reported LAN may differ from currentLan, so all LANs under the current system are
    // searched by address; an address that matches none is ignored.
    BTrendLan lan = findLanByAddress(address);

    if (lan != null)
      lan.setNetworkTechnology(tech);
  }

  @Override
  public void onDeviceTypeIdentificationComplete(boolean success, DeviceSpecification deviceSpec, ControllerSpecification controllerSpec, BFacets deviceFacets) {
    BTrendDeviceConfiguration config = currentDevice.getConfiguration();
    BTrendDeviceIdentity identity = config.getIdentification();
    // The learn status is always written, whatever the outcome, so each device records the result
    // of the latest attempt.
    config.setLearnStatus(success ? BDeviceLearnStatus.Success : BDeviceLearnStatus.Failed);

    if (success) {
      updateDeviceDisplayName(deviceSpec, config, identity);
      config.setDeviceFacets(deviceFacets);
    } else {
      // On failure only the device group is reset to Unknown; the existing display name and facets
      // are left as they were.
      identity.setDeviceGroup(BPrimaryDeviceClassEnum.Unknown);
    }
  }

  private void updateDeviceDisplayName(DeviceSpecification deviceSpec, BTrendDeviceConfiguration config, BTrendDeviceIdentity identity) {
    String name = identity.getDeviceIdentifier();

    // An empty identifier falls back to the default name built from the device address, with the
    // spec's long description and a space in front when a spec is known.
    if (name.isEmpty()) {
      name = BTrendDeviceEntry.formatDefaultDeviceName(config.getDeviceAddress().getDeviceAddress());

      if (deviceSpec != null)
        name = deviceSpec.getLongDescription() + ' ' + name;
    }

    int address = config.getDeviceAddress().getDeviceAddress();
    BFormat displayName = BFormat.make(String.format("(%03d) %s", address, name));
    // Set on the LAN against the device's slot, using the same "(%03d) name" pattern as the LAN
    // itself, for example "(012) name" for device 12.
    currentLan.setDisplayName(currentDevice.getPropertyInParent(), displayName, null);
  }

  @Override
  public void onIpNetworkModuleIdentified(int instance, String ip, String host, boolean dhcp) {
    BTrendNetworkEthernet network = new BTrendNetworkEthernet();
    network.setInstance(instance);
    network.setIpAddress(ip);
    network.setHostname(host);
    network.setDynamicHostConfigurationProtocol(dhcp);
    network.setModuleType(BEthernetModuleType.ipNetwork);

    // Connectivity entries are named by a prefix and the instance number: "n" for IP network
    // modules, "a" for network connection modules and "C" for vCNCs.
    currentDevice.getConfiguration().getConnectivity().add("n" + instance + '?', network);
  }

  @Override
  public void onNetworkConnectionModuleIdentified(int instance, String ip, String host, boolean dhcp) {
    BTrendNetworkEthernet conn = new BTrendNetworkEthernet();
    conn.setInstance(instance);
    conn.setIpAddress(ip);
    conn.setHostname(host);
    conn.setDynamicHostConfigurationProtocol(dhcp);
    conn.setModuleType(BEthernetModuleType.networkConnection);

    currentDevice.getConfiguration().getConnectivity().add("a" + instance + '?', conn);
  }

  @Override
  public void onVirtualCncIdentified(int instance, int lanAddress, int deviceAddress, boolean available,
    boolean alarmVcnc, boolean secure, String label, int port, int parentAddress, int networkConnection) {
    BTrendVcncTcpIp cnc = new BTrendVcncTcpIp();
    cnc.setInstance(instance);
    cnc.setAddress(deviceAddress);
    cnc.setPortNumber(port);
    // The boolean secure flag is stored as security mode 1 when true and 0 when false.
    cnc.setSecurityMode(secure ? 1 : 0);
    cnc.setNetworkConnection(networkConnection);

    currentDevice.getConfiguration().getConnectivity().add("C" + instance + '?', cnc);

    // The label is copied onto the sibling device at the vCNC's target address, searching only the
    // current LAN.
    BTrendDevice dev = findSiblingDeviceByAddress(deviceAddress);
    if (dev != null) {
      BTrendDeviceIdentity identity = dev.getConfiguration().getIdentification();
      // The label is applied only while that device's group is Cnc or Unknown, so a device already
      // classified as another group keeps its identifier.
      if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Cnc) ||
        identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Unknown))
        identity.setDeviceIdentifier(label);
    }
  }

  @Override
  public void onIdentifiedAsTimeMaster() {
    currentDevice.getConfiguration().getTimeManagement().setTimeMaster(true);
  }

  /**
   * Returns the first LAN under currentLan's system with the given address, or null when there is
   * no current LAN, no system or no match.
   */
  private BTrendLan findLanByAddress(int address) {
    if (currentLan != null) {
      BTrendSystem system = (BTrendSystem)currentLan.getParent();

      if (system != null) {
        for (BTrendLan lan : system.getChildren(BTrendLan.class)) {
          if (lan.getLanAddress() == address)
            return lan;
        }
      }
    }

    return null;
  }

  private BTrendDevice findSiblingDeviceByAddress(int address) {
    if (currentLan != null) {
      // Matches on the identification's device address and returns the first hit; null when there
      // is no current LAN or no match.
      for (BTrendDevice device : currentLan.getChildren(BTrendDevice.class)) {
        BTrendDeviceConfiguration config = device.getConfiguration();

        if (config.getIdentification().getDeviceAddress() == address)
          return device;
      }
    }

    return null;
  }

  @Override
  public void log(String message) {
    // After cancellation, reader messages are dropped so the job log ends with the cancellation.
    if (!cancelled)
      this.log().message(message);
  }

//endregion
}
