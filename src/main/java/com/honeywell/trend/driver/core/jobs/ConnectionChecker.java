/*
 * Checks whether a remote host and port can be reached by connecting a vCNC to it and reporting
 * the outcome to a StateCallback. run picks either an existing vCNC or a newly added one, sets the
 * endpoint and any credentials, registers itself as a state listener and starts the connection
 * sequence. If the vCNC is already connected, run disconnects it first and waits for a normal
 * disconnection before starting. onVCncStateChange handles later state changes: a terminal state
 * calls the callback and then cleanup. cleanup deregisters the listener and either removes a
 * temporary vCNC or restores the alarm setting. setCallbackHandler and setExistingCnc must be
 * called before run to take effect.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionPriority;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.IVCncInterface;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.VcncStateListener;
import com.honeywell.trend.driver.comm.support.InvalidOperationException;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;

/**
 * Task which checks the connection to a remote end point by attempting to connect via a vCNC.
 */
final class ConnectionChecker
  implements Runnable, VcncStateListener {

  /**
   * Interface defining a callback handler for receiving the final state of a connection check.
   */
  interface StateCallback {
    /**
     * Indicates that the connection check attempt has completed.
     * <p>
     * The final connection state as well as indication of connection success are passed through to allow an implementing class to
     * react accordingly.
     *
     * @param success {@code True} if the final connection state was {@link ConnectionState#CONNECTED "Connected"}.
     * @param finalState The final connection state which indicates the reason the connection check completed.
     * @param vCnc The vCNC which performed the connection check attempt.
     */
    public void handleFinalConnectionState(boolean success, ConnectionState finalState, IVCncInterface vCnc);
  }

  /**
   * Reset to false at the start of each run and set to true only on CONNECTED; it is the success
   * value passed to the callback.
   */
  private boolean success;
  /**
   * True only while run's forced disconnect is still outstanding; it makes the next normal
   * disconnection restart the connection sequence instead of being ignored.
   */
  private boolean waitingForDisconnect;

  /**
   * Owns the vCNC slots; a temporary vCNC is added to it and later removed, and it also supplies
   * the logger, the Trend system and the connection profiles.
   */
  private final BVirtualCncConnectionManager2 cncConnectionManager;

  /**
   * The vCNC used as the basis for the connection check attempt.
   */
  private BTcpVirtualCnc2 cncForTest;

  /**
   * Tracks an existing vCNC which should be used instead of creating a temporary vCNC for a connection check attempt.
   */
  private BTcpVirtualCnc2 existingCnc;

  private final String hostname;
  private final int port;
  /**
   * A null user or password means run leaves the existing credentials untouched.
   */
  private final String usr;
  private final String pwd;
  /**
   * Selects the slot name, flags and priority of a newly created vCNC, and whether cleanup removes
   * the vCNC or only restores its alarm setting.
   */
  private final boolean createTemporaryCnc;
  private final String slotName;

  /**
   * May stay null; the final state then only triggers cleanup.
   */
  private StateCallback callback;
  private final TrendContextualisedLogger log;

  public ConnectionChecker(BVirtualCncConnectionManager2 connMgr, String remoteEpHost, int remoteEpPort, boolean temporary,
    String cncName) {
    // Delegates with null credentials, so the check uses whatever credentials the vCNC or the
    // manager already has.
    this(connMgr, remoteEpHost, remoteEpPort, null, null, temporary, cncName);
  }

  public ConnectionChecker(BVirtualCncConnectionManager2 connMgr, String remoteEpHost, int remoteEpPort, String username,
    String password, boolean temporary, String cncName) {
    cncConnectionManager = connMgr;
    hostname = remoteEpHost;
    port = remoteEpPort;
    this.usr = username;
    this.pwd = password;
    this.createTemporaryCnc = temporary;
    this.slotName = cncName;
    // Taken from the manager so that check diagnostics appear in the manager's log.
    this.log = connMgr.getLogger();
  }

  public void setCallbackHandler(StateCallback callbackHandler) {
    this.callback = callbackHandler;
  }

  /**
   * Sets an existing vCNC on which to perform test connection attempts.
   *
   * This allows an existing vCNC to be used rather than a temporary vCNC.
   * <p>
   * The vCNC must be mounted and running.
   *
   * @param existingCncComponent An existing vCNC component on which to perform test connection attempts.
   *
   * @exception InvalidOperationException Thrown if the vCNC component isn't mounted and running.
   */
  public void setExistingCnc(BTcpVirtualCnc2 existingCncComponent) {
    // Rejected before being stored, so a vCNC that is not mounted or not running never becomes
    // cncForTest.
    if (!(existingCncComponent.isMounted() && existingCncComponent.isRunning()))
      throw new InvalidOperationException("Existing CNC component must be mounted and running in the station");

    existingCnc = existingCncComponent;
  }

  @Override
  public void run() {
    // Reset here so a reused checker does not report success left over from an earlier CONNECTED.
    success = false;
    // Must run first; every later step in run works on the cncForTest it assigns.
    setupCncForTest();

    // The system type decides below whether credentials go to the manager or to the vCNC itself.
    BTrendSystemType systemType = TrendUtil.getTrendSystem(this.cncConnectionManager).getSystemType();

    // Set the remote address for the vCNC.
    cncForTest.setRemoteAddress(hostname);
    cncForTest.setRemoteBoundPort(port);
    // Only the remote end is fixed; the local side may bind to any port.
    cncForTest.setAnyLocallyBoundPort(true);

    if (usr != null) {
      // On IQ5 systems a vCNC that is not a transient check vCNC gets its user set on the manager
      // as the supervisor user; in every other case it is set on the vCNC.
      if (systemType.equals(BTrendSystemType.iq5) && !cncForTest.isTransientConnectionCheckCnc())
        cncConnectionManager.setSupervisorUser(usr);
      else
        cncForTest.setCncUser(usr);
    }

    // The password follows the same rule as the user, and is wrapped with BPassword.make wherever
    // it is stored.
    if (pwd != null) {
      if (systemType.equals(BTrendSystemType.iq5) && !cncForTest.isTransientConnectionCheckCnc())
        cncConnectionManager.setSupervisorCredentials(BPassword.make(pwd));
      else
        cncForTest.setCncPassword(BPassword.make(pwd));
    }

    // Connection alarms are off during the check; cleanup restores the configured value for a
    // permanent vCNC.
    cncForTest.setConnectionAlarmGenerationEnabled(false);
    // Registered before any disconnect or connection sequence starts, so no state change from this
    // attempt is missed.
    cncForTest.registerStateListener(this);

    // Start the connection check test using the run connection sequence mechanism.
    if (cncForTest.isConnected()) {
      // Disconnect the CNC first; the connection sequence is run once the
      // normal disconnection has been reported.
      waitingForDisconnect = true;
      cncForTest.disconnect();
    } else {
      // Connection sequence started immediately.
      cncForTest.runConnectionSequence(true);
    }
  }

  /**
   * Sets up the vCNC to be used for a connection check attempt.
   */
  private void setupCncForTest() {
    // A new vCNC is built only when no existing one was supplied; an existing one keeps its own
    // name, priority and profile.
    if (existingCnc == null) {
      cncForTest = new BTcpVirtualCnc2();

      // Slot flags differ for temporary and permanent vCNCs.
      int flags = this.createTemporaryCnc ? 10 : 8200;
      // The name is escaped so that a user-supplied slotName is valid as a slot path; temporary
      // checks always use the fixed name.
      String name = SlotPath.escape(this.createTemporaryCnc ? "_ConnectionCheck" : this.slotName);

      // If we're trying to create a vCNC that already exists then ensure
      // that a suitable name will be used so as to not clash with existing
      // vCNCs.
      if (this.cncConnectionManager.get(name) != null)
        name = name + '?';

      // Temporary connection check vCNCs are secondary, permanent ones primary.
      cncForTest.setPriority(this.createTemporaryCnc ? BVCncConnectionPriority.secondary : BVCncConnectionPriority.primary);
      // New vCNCs use the LAN-on-demand connection profile, stored as the ord of that profile's
      // slot path.
      cncForTest.setVCncCommunicationProfile(TrendUtil.getConnectionProfiles(this.cncConnectionManager)
        .getLanOnDemandConnection().getSlotPathOrd());

      // Add to the virtual CNC connection manager.
      this.cncConnectionManager.add(name, cncForTest, flags);
    } else {
      // The existing vCNC is used as it is here, but run still overwrites its remote address, port
      // and credentials.
      cncForTest = existingCnc;
    }
  }

  /**
   * Cleans up the connection checker code.
   */
  public void cleanup() {
    // cncForTest is cleared in the finally block even when cleanup throws, so a second call to
    // cleanup does nothing.
    try {
      if (cncForTest != null) {
        // Deregistered first so that the disconnect of a temporary vCNC, or later state changes,
        // no longer reach this checker.
        cncForTest.deregisterStateListener(this);

        if (this.createTemporaryCnc) {
          // Remove the temporary CNC from the collection of connections.
          cncConnectionManager.tryRemoveFromActiveConnections(cncForTest);

          // Remove the vCNC - a temporary vCNC is only added for a single connection check attempt.
          cncConnectionManager.remove(cncForTest);
        } else {
          // Reset the value of the connection alarm generation enabled property instead of disabling it permanently.
          cncForTest.setConnectionAlarmGenerationEnabled(cncForTest.connectionAlarmsEnabled());
        }
      }
    } catch (Exception ex) {
      // Cleanup errors are only logged at FINE and never reach the caller or the callback.
      if (log.isLoggable(Level.FINE))
        log.log(Level.FINE, "Error cleaning up connection checker.", ex);
    } finally {
      // Ensure that the temporary CNC reference is released.
      cncForTest = null;
    }
  }

  @Override
  public void onVCncStateChange(ConnectionState newState, IVCncInterface vCncInstance) {
    // Flag to indicate that we should read the final connection state and perform clean up.
    boolean readFinalState = false;

    switch (newState) {
      case CONNECTED:
        // A temporary vCNC is disconnected straight away because it only had to prove that a
        // connection can be made; a permanent one stays connected.
        success = true;

        if (this.createTemporaryCnc) {
          // A temporary connection check CNC is disconnected once the check has succeeded.
          cncForTest.disconnect();
        }

        readFinalState = true;
        break;
      // Each of these failure states ends the check with success still false.
      case DISCONNECTION_CONNECTION_ISSUE:
      case DISCONNECTION_SECURITY_REJECTED:
      case DISCONNECTION_COMMS_FAILURE:
        // These states end the connection check attempt.
        readFinalState = true;
        break;
      // A normal disconnection ends nothing: it only restarts the sequence after run's forced
      // disconnect, and is ignored otherwise.
      case DISCONNECTION_NORMAL:
        // A normal disconnection is expected when this connection check attempt
        // forced the CNC into a disconnected state before starting the
        // connection sequence.
        if (waitingForDisconnect) {
          waitingForDisconnect = false;
          cncForTest.runConnectionSequence(true);
        }

        break;
      // Any other state means the attempt is still in progress, so the checker keeps listening.
      default:
        break;
    }

    // The callback runs before cleanup, so a temporary vCNC has not yet been removed when the
    // callback receives it.
    if (readFinalState) {
      if (callback != null) {
        callback.handleFinalConnectionState(success, newState, vCncInstance);
      }

      // Perform clean up of the vCNC instance.
      cleanup();
    }
  }

}
