/*
 * Runs a time-limited test of virtual CNC connections to the host of a configured TUA, trying its
 * ports one at a time until one connects. doRun validates the configuration, parses the TUA and
 * resolves the system, then schedules a two-minute timeout action and calls testConnection, which
 * queues every parsed port and has testNextPort submit a ConnectionChecker for the first one to a
 * comms thread pool. The checker's callback hands off to handleCompletedConnectionChecker on a
 * background pool, which records each outcome in results and then succeeds, tries the next port,
 * or fails once the queue is empty. The port queue, checker, future and timeout ticket are guarded
 * by lock, and cleanup releases them on every ending path.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.IVCncInterface;
import com.honeywell.trend.driver.comm.linklayer.VcncStateListener;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.jobs.data.BDiscoveryWizardJobConfig;
import com.honeywell.trend.driver.core.jobs.data.BTestConnectVCncResult;
import com.honeywell.trend.driver.core.util.TuaParser;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTestConnectVCncJob is a time bound job that tests a VCnc connection to each port of 
 * the configured TUA until one connects.
 * 
 */
@NiagaraType
@NiagaraProperty (
  name = "stateDescription",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
@NiagaraProperty (
  name = "testSuccessful",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty (
  name = "results",
  type = "BVector",
  defaultValue = "new BVector()" 
)
@NiagaraAction (
  name = "timeout",
  flags = 2309
)
public final class BTestConnectVCncJob extends BSystemWizardJob 
{
  /*+ ------------------------------------------------------------ +*/ 
  /*+                    BEGIN BDEFAULT PROPERTIES                 +*/ 
  /*+ ------------------------------------------------------------ +*/  
  // @formatter:off
  /**
   * A description of the state of the job's task that is shown to the user.
   *
  */

  public String getStateDescription() { return getString(stateDescription); }
  public void setStateDescription(String v) { setString(stateDescription, v, null); }
  // Rewritten on each port attempt and on each outcome, so it always shows the latest step.
  public static final Property stateDescription = newProperty(0, BString.DEFAULT, null);

  /**
   * The job has completed successfully.
   *
  */

  public boolean getTestSuccessful() { return getBoolean(testSuccessful); }
  public void setTestSuccessful(boolean v) { setBoolean(testSuccessful, v, null); }
  // Only set true after a port reached CONNECTED; set false when every port has failed.
  public static final Property testSuccessful = newProperty(0, false, null);

  /**
   * A history of each connection test's result outcome.
   *
  */

  public BVector getResults() { return (BVector)get(results); }
  public void setResults(BVector v) { set(results, v, null); }
  // One BTestConnectVCncResult is appended per port attempt, successful or not.
  public static final Property results = newProperty(0, new BVector(), null);

  //@formatter:on
  
  /**
   * timeout - Timeout action.
  */

  public void timeout() { invoke(timeout, null, null); }
  // Fired by the clock ticket that doRun schedules, and dispatched to doTimeout.
  public static final Action timeout = newAction(
      2309, null);

  /*+ ------------------------------------------------------------ +*/
  /*+                    END BDEFAULT PROPERTIES                   +*/ 
  /*+ ------------------------------------------------------------ +*/  
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestConnectVCncJob.class);

  @Override
  public void doRun(Context context) throws Exception
  {
    // quick configuration sanity check
    boolean failure = false;
    String message = null;
    
    try 
    {
      final BDiscoveryWizardJobConfig config = getConfiguration();
      
      String tua = config.getInitialConnectionTua();
      // Parsing also stores the hostname and port list in parser, which testConnection and
      // testNextPort read later.
      if (tua.isEmpty() || !parser.parse(tua))
      {
        failure = true;
        message = getLexicon().getText("DisAVCnc.log.badConfiguration", args("tua"));
      }
      else if (config.getSystemOrd().isNull())
      {
        failure = true;
        message = getLexicon().getText("DisAVCnc.log.badConfiguration", args("systemOrd"));
      }
      
      // Runs regardless of the checks above, and is what fills the inherited cncManager used by
      // the credential lookups.
      if (!resolveTrendSystem())
      {
        failure = true;
        message = getLexicon().getText("DisAVCnc.log.badConfiguration", args("systemOrd"));
      }
      
      if (!failure)
      {
        // Scheduled before the first test so the two-minute limit covers the whole scan; cleanup
        // cancels it on every ending path.
        timeoutTicket = Clock.schedule(this, JOB_TIMEOUT, timeout, null);
        testConnection();
      }
      else
      {   
        setStateDescription(message);
        log().message(message);
        // Ends the job as failed with no exception attached; no timeout or checker exists yet at
        // this point.
        failed(null);
      }
    }
    catch(Exception err)
    {
      // Any exception during setup, including one thrown by testConnection, stops the timeout and
      // pending work before failing the job.
      failWithError(err);
    }
  }

  @Override
  public void doCancel(Context context) throws Exception
  {
    // cleanup stops the timeout ticket and any in-flight checker so no late result can complete
    // the job after canceled().
    setJobState(BJobState.canceling);
    cleanup();
    canceled();
  }

  /**
   * Queues the ports of the TUA and starts testing the first one.
   */
  private void testConnection()
  {
    // Resolves the ord again into this class's own system field, which testNextPort and the
    // credential helpers read; an UnresolvedException here is caught by doRun.
    system = getTrendSystem();
    
    log().start(getLexicon().getText("DisAVCnc.log.discoveringVCncsFor",
        args(system.getDisplayName(null))));
    
    synchronized (lock)
    {
      // Drops any previous submission before the queue is refilled.
      cancelConnectionFuture();
      
      for (int port : parser.getPorts())
      {
        ports.offer(port);
      }
      // portCount stays fixed as the total used for progress, while ports shrinks as tests are
      // taken.
      portCount = ports.size();
      // testNextPort polls without checking, so the queue needs at least one port; an empty list
      // would make unboxing the null poll result throw, which doRun's catch turns into a failed
      // job.
      testNextPort();
    }
  } 
  
  /**
   * Takes the next port from the queue and starts a connection test against it.
   */
  private void testNextPort() 
  {
    synchronized (lock)
    {
      BDiscoveryWizardJobConfig config = getConfiguration();
      BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
      String host = parser.getHostname();
      int port = ports.poll();

      
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "Testing CNC connection to {0}, port {1}.", 
            new Object[] { host, port });
      
      setStateDescription(getLexicon().getText("DisAVCnc.log.tryingVCncPort", args(String.valueOf(port))));
      // Progress counts the port being tested: with 4 ports, the first poll leaves 3, giving
      // (4-3)/4*100 = 25, and the last gives 100.
      setProgress( (int) ((portCount - ports.size()) / (double) portCount * MAX_PROGRESS_PERCENTAGE));
      
      // Tells the checker whether to discard the CNC it uses once the test ends; CNCs that already
      // existed are kept.
      boolean removeAfterTest = true;
      BTcpVirtualCnc2 existingCnc = null;
      
      // A configured handle takes priority; if it cannot be resolved, existingCnc stays null and
      // the test CNC is still removed afterwards.
      if (config.hasExistingCncHandle())
      {
        try
        {
          // try and find an existing Cnc
          existingCnc = (BTcpVirtualCnc2)BOrd.make(
              "local:|station:|h:" + config.getExistingCncHandle()).resolve().get();
          removeAfterTest = false;
        }
        catch (UnresolvedException e)
        {
          if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "Failed to resolve an existing CNC", e);
        }
      }
      else
      {
        // Otherwise an existing CNC with the same host and port is reused and kept; with no match
        // a temporary one is tested and removed.
        existingCnc = findExistingCncForTua(host, port);
        removeAfterTest = existingCnc == null;
      }
      
      // Updated credentials are stored before they are read below, so this test and later use of
      // the CNC or manager see the same values.
      if (config.getPasswordUpdated() || config.getUsernameUpdated())
        updateExistingCncCredentialsFromConfig(existingCnc);
      
      String user = getAuthenticationUserName(existingCnc);
      String password = getAuthenticationPassword(existingCnc);
      
      // Explicit credentials are only passed when the configured username is non-empty; otherwise
      // the checker is built without them.
      checker = !config.getCncUsername().isEmpty() ?
          new ConnectionChecker(mgr, host, port, user, password, removeAfterTest, null) :
        new ConnectionChecker(mgr, host, port, removeAfterTest, null);
      
      if (existingCnc != null)
      {
        checker.setExistingCnc(existingCnc);
      }
      
      // The callback runs on the checker's side and only forwards the final state and CNC to
      // handleCompletedConnectionChecker.
      checker.setCallbackHandler(new ConnectionChecker.StateCallback() {
        @Override
        public void handleFinalConnectionState(boolean success, VcncStateListener.ConnectionState state,
            IVCncInterface cnc)
        {
          handleCompletedConnectionChecker(state, (BTcpVirtualCnc2) cnc);
        }
      });

      // The future is kept so cleanup and testConnection can cancel a submission that has not
      // finished.
      future = BackgroundCommsProcessors.instance().connectionTaskThdPool.submit(checker);
    }
  }
  
  // iq5 systems keep the username and password on the connection manager's supervisor settings, so
  // updates go there; other systems update only an existing CNC, and with none nothing is stored.
  // Passwords are copied with newCopy so the target does not hold the config's own instance.
  private void updateExistingCncCredentialsFromConfig(BTcpVirtualCnc2 existingCnc)
  {
    BDiscoveryWizardJobConfig config = getConfiguration();
    
    // iq5s use global cnc manager password, establish connection using that:
    if (system.getSystemType().equals(BTrendSystemType.iq5))
    {
      final BVirtualCncConnectionManager2 manager = system.getVCncConnectionManager();
      
      if (config.getUsernameUpdated())
        manager.setSupervisorUser(config.getCncUsername());
      
      if (config.getPasswordUpdated())
        manager.setSupervisorCredentials((BPassword)config.getCncPassword().newCopy());
    }
    else if (existingCnc != null)
    {
      if (config.getUsernameUpdated())
        existingCnc.setCncUser(config.getCncUsername());
      
      if (config.getPasswordUpdated())
        existingCnc.setCncPassword((BPassword)config.getCncPassword().newCopy());
    }
  }
  
  // Precedence: a username updated in the config, then the iq5 manager's supervisor user, then the
  // existing CNC's user, else an empty string.
  private String getAuthenticationUserName(BTcpVirtualCnc2 existingCnc)
  {
    BDiscoveryWizardJobConfig config = getConfiguration();
    
    if (config.getUsernameUpdated())
    {
      return config.getCncUsername();
    }
    else if (system.getSystemType().equals(BTrendSystemType.iq5))
    {
      return cncManager.getSupervisorUser();
    }
    else if (existingCnc != null)
    {
      return existingCnc.getCncUser();
    }
    
    return "";
        
  }
    
  // Same precedence as getAuthenticationUserName, applied to passwords.
  private String getAuthenticationPassword(BTcpVirtualCnc2 existingCnc)
  {
    BDiscoveryWizardJobConfig config = getConfiguration();
    
    if (config.getPasswordUpdated())
    {
      return getPasswordValue(config.getCncPassword());
    }
    else if (system.getSystemType().equals(BTrendSystemType.iq5))
    {
      return getPasswordValue(cncManager.getSupervisorCredentials());
    }
    else if (existingCnc != null)
    {
      return getPasswordValue(existingCnc.getCncPassword());
    }
    
    return "";
        
  }
  
  private static String getPasswordValue(BPassword password)
  {
    // A default password is sent as an empty string rather than its stored value.
    if (password.isDefault())
    {
      return "";
    }
    
    return password.getValue();
  }

  /**
   * Handles a completed connection event, after the VCnc has established a connection or 
   * failed to. We process the results here and start the next connection
   * attempt if we have more host ports to scan. 
   * 
   * @param state The state listener connection state.
   * @param cnc The instantiated vcnc object.  
   */
  private void handleCompletedConnectionChecker(VcncStateListener.ConnectionState state, BTcpVirtualCnc2 cnc)
  {
    // The work moves to the background pool so the checker's thread is not held while results are
    // recorded and the next port is started; lock serialises this with cleanup and testNextPort.
    BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(
        () -> 
      {
        try
        {
          synchronized (lock)
          {
            // The checker has finished, so the reference is cleared and cleanup will not clean it
            // up again.
            checker = null;
            // A result that arrives after the job has already ended, for example through timeout
            // or cancel, is dropped.
            if (getJobState().isComplete())
              return;
          
            int port = cnc.getRemoteBoundPort();
            
            final BTestConnectVCncResult result = new BTestConnectVCncResult();
            result.setHost(cnc.getRemoteAddress());
            result.setPort(port);
            // Only the ordinal of the connection state is stored in the result.
            result.setState(state.getOrdinal());
            
            if (state == VcncStateListener.ConnectionState.CONNECTED)
            {
              result.setSuccess(true);
              getResults().add("result?", result);

              log().success(getLexicon().get("DisAVCnc.log.completedScanningVCncs"));
              setStateDescription(getLexicon().getText("DisAVCnc.log.vCncConnTestSuccess", 
                  args(String.valueOf(port))));
              
              // Cleanup runs before complete so the pending timeout cannot cancel a job that has
              // already succeeded.
              cleanup();
              
              setTestSuccessful(true);
              complete(BJobState.success);  
            } 
            else 
            {
              String msg;
              if (state == VcncStateListener.ConnectionState.DISCONNECTION_SECURITY_REJECTED)
              {
                msg = getLexicon().getText("DisAVCnc.log.vCncConnTestFailedAuth", 
                    args(String.valueOf(port)));              
              }
              else
              {
                msg = getLexicon().getText("DisAVCnc.log.vCncConnTestFailedConnect", 
                    args(String.valueOf(port)));                            
              }
              
              // A failed attempt records the CNC's last disconnect cause for the user.
              result.setMessage(cnc.getLastDisconnectCause());
              result.setSuccess(false);
              getResults().add("result?", result); 
              
              log().message(msg);
              setStateDescription(msg);
              
              
              if (!ports.isEmpty())
              {
                // testNextPort takes lock again on this thread; Java monitors are reentrant, so
                // this does not block.
                testNextPort(); // test the next port
              }
              else
              {
                log().failed(getLexicon().get("DisAVCnc.log.failedScanningVCncs"));
                cleanup();
                
                setTestSuccessful(false);
                complete(BJobState.failed);  
              }
            }
          }
        }
        catch(Exception err)
        {
          // Errors are logged and, unless an earlier step already ended the job, the job is
          // failed here.
          log().message(getLexicon().getText("DisAVCnc.log.vCncConnTestError", 
              args(cnc.getRemoteBoundPort(), err.getMessage())));
          if (!getJobState().isComplete())
            failWithError(err);
        }
      }
    );
  }
  
  /**
   * Get the TrendSystem that user has selected to perform testing with. 
   * 
   * @return the TrendSystem
   * @throws UnresolvedException if no BTrendSystem could be resolved.
   */
  private BTrendSystem getTrendSystem()
  {
    return (BTrendSystem)getConfiguration().getSystemOrd().resolve().get();
  }
    
  /**
   * The scan timeout has expired. 
   */
  public void doTimeout()
  {
    // Cancelling the job goes through doCancel, which performs the cleanup.
    cancel();
  }
  
  private void failWithError(Throwable err)
  {
    cleanup();
    failed(err);
  }
  
  // Safe to call repeatedly: the ticket is cancelled only while still pending, and the future and
  // checker are nulled once handled.
  private void cleanup()
  {
    synchronized (lock)
    {
      if (timeoutTicket != null && !timeoutTicket.isExpired())
        timeoutTicket.cancel();
      
      cancelConnectionFuture();
      
      if (checker != null)
      {
        checker.cleanup();
        checker = null;
      }
    }
  }
  
  private void cancelConnectionFuture()
  {
    if (future != null)
    {
      // cancel(false) does not interrupt a checker that is already running; checker.cleanup below
      // handles the active checker.
      future.cancel(false);
      future = null;
    }
  }
  

  // Collects lexicon text arguments into the array that getText expects.
  private static Object[] args(Object ... args)
  {
    return args;
  }

  /** The JobTimeout is the max amount of time the job will be allowed to run. */
  private static final BRelTime JOB_TIMEOUT = BRelTime.makeMinutes(2);
  private static final double MAX_PROGRESS_PERCENTAGE = 100.0;

  private ConnectionChecker checker;
  private final TuaParser parser = new TuaParser();
  private final Queue<Integer> ports = new LinkedList<Integer>();  
  // volatile because it is written under lock but the field may be read from other threads.
  private volatile Future<?> future;
  private BTrendSystem system;
  private final Object lock = new Object();
  private Clock.Ticket timeoutTicket;
  
  // Total ports queued by testConnection, used as the progress denominator.
  private int portCount;
  
  private String username;
  private String password;
}
