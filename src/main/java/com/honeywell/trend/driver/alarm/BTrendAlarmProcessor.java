/*
 * Buffers incoming Trend alarm messages, turns them into alarm records on a worker thread pool,
 * and sends an acknowledgement back to the connection each alarm came from. processNewAlarm parses
 * each message into an AlarmProcessTask keyed by connection, source device and alarm item. It
 * either appends the alarm to a running task with that key or enqueues the task in
 * BufferedAlarmQueue. When the queue hands a task to a worker it records it in activeAlarmSources,
 * and the task's run drains its alarms through the alarm manager's pre-processor to the source
 * component. The pending counter, both queue-count properties, the active map and each task's
 * alarm list are all guarded by the one lock object. started() creates the queue, map and worker,
 * and only when the license check passes, so intake depends on it having run.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.BRxNotificationThread;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.IAlarmSourceInterface;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * Niagara component whose processAlarms property gates intake; the two queue counts are transient
 * read-only statistics written under the lock as alarms enter and leave the buffer.
 */
@NiagaraType
@NiagaraProperties(
{
    @NiagaraProperty(
        name = "processAlarms",
        type = "boolean",
        defaultValue = "true",
        flags = Flags.SUMMARY
    ),
    @NiagaraProperty(
        name = "currentQueueCount",
        type = "int",
        defaultValue = "0",
        flags = Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT
    ),
    @NiagaraProperty(
        name = "highestQueueCount",
        type = "int",
        defaultValue = "0",
        flags = Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT
    )
})
public class BTrendAlarmProcessor extends BComponent
{

  private static class BufferedAlarmQueue extends CoalesceQueue
  {
    BufferedAlarmQueue(BTrendAlarmProcessor processor)
    {
      this.processor = processor;
    }

    @Override
    public Runnable todo(int timeout) throws InterruptedException
    {
      AlarmProcessTask task = (AlarmProcessTask) super.todo(timeout);
      // Registration happens under the same lock processNewAlarm uses for its lookup, so from the
      // moment a task leaves the queue, later alarms with its key are appended to it instead of
      // starting a second task for the same source.
      synchronized (processor.lock)
      {
        if (task != null)
        {
          processor.activeAlarmSources.put(task.sourceKey, task);
          if (log.isLoggable(Level.FINER))
          {
            log.finer(String.format("Adding alarm processing task with key \"%s\" to active list.",
                task.getCoalesceKey()));
          }
        }
      }
      return task;
    }

    private final BTrendAlarmProcessor processor;
  }

  // Unit of work for one alarm source key; it is built holding exactly one alarm, and further
  // alarms with the same key are appended through coalesce, so they are processed in arrival order
  // by a single thread.
  private static class AlarmProcessTask implements Runnable, ICoalesceable
  {

    public AlarmProcessTask(
        BTrendAlarmProcessor alarmProcessor,
        BAlarmManager alarmManager,
        BufferedAlarmMessageV1 alarm)
    {
      this.alarmProcessor = alarmProcessor;
      this.alarmManager = alarmManager;
      // Parsing runs here, on the receiving thread, because the coalesce key needs the parsed
      // device address and item.
      AlarmFrame frame = toAlarmFrame(alarm);

      alarms.add(new PendingAlarm(frame, alarm.getSiteGuid(), alarm.getMacAddress(),
          alarm.getConnectionUid(),
          alarm.getUtcTimestampOfArrival()));

      // With connection "conn1", device friendly string "D" and an empty item, keyPart gives the
      // key "conn1/D/-".
      sourceKey = formatCoalesceKey(alarm.getConnectionUid(), frame);
    }

    private AlarmFrame toAlarmFrame(BufferedAlarmMessageV1 alarm)
    {
      ResponseMessage msg = alarm.asResponseMessage();
      int sourceLan = msg.getLanAddr();
      // For a TCP vCnc session, a zero LAN address in the message is replaced by that vCnc's own
      // LAN address before parsing.
      Object alarmSourceEndPoint = alarmManager.getSession(alarm.getConnectionUid());
      if (alarmSourceEndPoint instanceof BTcpVirtualCnc2)
      {
        final BTcpVirtualCnc2 cnc = (BTcpVirtualCnc2) alarmSourceEndPoint;
        if (sourceLan == 0)
        {
          sourceLan = cnc.getLanAddress();
        }
      }
      // The format chosen from T1 to T3 decides how the frame is parsed, using the network's alarm
      // specs and the arrival time.
      final AlarmFrame.TcAlarmFormats format = AlarmFrame.TcAlarmFormats.getTcAlarmFormat(
          msg.getT1(),
          msg.getT2(),
          msg.getT3());

      final AlarmFrame alarmFrame = AlarmStandardFrame.parseAlarmMessage(
          format, "TUA", (short) sourceLan, (short) msg.getSourceAddr(),
          msg, TrendUtil.getTrendNetwork(alarmManager).getConstraintsDbService().getAlarmSpecs(),
          alarm.getUtcTimestampOfArrival());
      SourceDeviceAlarmCounterMap.adjustAlarmTimestamp(alarm.getConnectionUid(), alarmFrame);
      return alarmFrame;
    }

    private static String formatCoalesceKey(String connectionId,
        AlarmFrame alarm)
    {
      // Critical alarms are keyed by their text rather than the item number, so each distinct
      // critical text from one device gets its own task.
      String item = alarm.getItemNumChar();
      if (alarm.getAlarmFormat() == AlarmFrame.TcAlarmFormats.Critical)
      {
        item = alarm.getAlarmText();
      }

      return String.format("%s/%s/%s",
          keyPart(connectionId),
          keyPart(alarm.getSourceTrendDeviceAddress().toFriendlyString()),
          keyPart(item));
    }

    @Override
    public Object getCoalesceKey()
    {
      return sourceKey;
    }

    @Override
    public synchronized ICoalesceable coalesce(ICoalesceable other)
    {
      if (!finished)
      {
        this.alarms.addAll(((AlarmProcessTask) other).alarms);
        return this;
      }
      else
      {
        return other;
      }
    }

    @Override
    public void run()
    {
      // Each pass takes one alarm under the processor lock, so alarms appended meanwhile by
      // processNewAlarm are picked up. For example, a task holding 3 alarms lowers numPending by 3
      // over three passes. The empty test and setting finished happen in one critical section.
      while (true)
      {
        PendingAlarm alarm;
        synchronized (alarmProcessor.lock)
        {
          if (alarms.isEmpty())
          {
            alarm = null;
            finished = true;
          }
          else
          {
            alarm = alarms.poll();
            alarmProcessor.numPending--;
            alarmProcessor.setCurrentQueueCount(alarmProcessor.numPending);
            if (log.isLoggable(Level.FINEST))
            {
              log.finest(
                  String.format("Alarm processor removing alarm(s) for processing, queue size is %d out of %d.",
                      alarmProcessor.numPending, MAX_PENDING_ALARM_COUNT));
            }
          }
        }
        if (alarm != null)
        {
          // Processing runs outside the lock, so a slow record does not block intake or other
          // tasks.
          processNextAlarm(alarm);
        }
        else
        {
          break;
        }
      }

      // Dropping the key lets the next alarm from this source enqueue a fresh task.
      synchronized (alarmProcessor.lock)
      {
        if (finished)
        {
          if (log.isLoggable(Level.FINER))
          {
            log.finer(String.format("No more alarms for task with key \"%s\", removing from active list.",
                getCoalesceKey()));
          }
          alarmProcessor.activeAlarmSources.remove(getCoalesceKey(), this);
        }
      }
    }

    /**
     * Synchronized on the task monitor, the same one coalesce uses.
     */
    public synchronized int size()
    {
      return alarms.size();
    }

    /**
     * The pre-processor returns an optional record and fills results. A dumped alarm is only
     * logged. Otherwise the record's first source ord is resolved against the alarm manager. If
     * the component has an alarmSourceInfo slot whose useAlarmSourceInfo is set, its alarm data is
     * merged into the record and its alarm class replaces the record's. The record is then passed
     * to an ITrendAlarmSupportProvider component. Any exception is logged at FINE and swallowed,
     * so the run loop continues with the next alarm.
     */
    private void processNextAlarm(PendingAlarm alarm)
    {
      try
      {
        ProcessedAlarmResults results = new ProcessedAlarmResults();
        Optional<BAlarmRecord> almRecord = alarmManager.getAlarmPreProcessor()
            .process(alarm.frame,
                alarm.siteGuid,
                alarm.mac, alarm.connectionId,
                alarm.utcTimestampOfArrival, results);

        if (results.isDumpAlarm())
        {
          if (log.isLoggable(Level.FINE))
          {
            log.log(Level.FINE, String.format("Dumping alarm %s", alarm.toString()));
          }
        }
        else
        {
          if (almRecord.isPresent())
          {
            BOrd ord = almRecord.get().getSource().get(0);
            if (ord != null)
            {
              BObject targetComp = almRecord.get().getSource().get(0).resolve(alarmManager).get();
              //need the below info from targetObject;
              if (targetComp instanceof BComponent)
              {
                BValue val = ((BComponent) targetComp).get("alarmSourceInfo");
                if (val instanceof BTrendAlarmSourceInfo)
                {
                  //alarm source info object found, so use for alarm details
                  //create alarm data from info object
                  BTrendAlarmSourceInfo alarmSourceInfo = (BTrendAlarmSourceInfo) val;
                  if (alarmSourceInfo.getUseAlarmSourceInfo())
                  {
                    BFacets alData = alarmSourceInfo.makeAlarmData(almRecord.get().getSourceState());
                    almRecord.get().setAlarmData(BFacets.make(almRecord.get().getAlarmData(), alData));
                    almRecord.get().setAlarmClass(alarmSourceInfo.getAlarmClass());
                  }
                }
              }
              if (targetComp instanceof ITrendAlarmSupportProvider)
              {
                ((ITrendAlarmSupportProvider) targetComp).getAs().newAlarm(almRecord.get());
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.FINE, "Unexpected error in alarm processing task.", e);
        }
      }
    }

    /**
     * Null or empty parts become "-", so a key always has three non-empty segments.
     */
    private static String keyPart(String s)
    {
      return (s == null || s.isEmpty()) ? "-" : s;
    }

    /**
     * FIFO of alarms still to process; run reads it under the processor lock, while coalesce and
     * size use the task monitor.
     */
    private final LinkedList<PendingAlarm> alarms = new LinkedList<>();
    private final BTrendAlarmProcessor alarmProcessor;
    private final BAlarmManager alarmManager;
    private final String sourceKey;
    /**
     * Set once run finds the list empty; from then on coalesce stops accepting alarms.
     */
    private boolean finished;

  }

  // Holds the parsed frame with the routing details the pre-processor needs.
  private static final class PendingAlarm
  {

    PendingAlarm(AlarmFrame frame,
        Optional<String> siteGuid,
        Optional<String> mac,
        String connectionId,
        long utcTimestampOfArrival)
    {
      this.frame = frame;
      this.siteGuid = siteGuid;
      this.mac = mac;
      this.connectionId = connectionId;
      this.utcTimestampOfArrival = utcTimestampOfArrival;
    }

    /**
     * Used when a dumped alarm is logged.
     */
    @Override
    public String toString()
    {
      return String.format("(%s) %s: %s", frame.getAlarmFormat(), connectionId, frame.toDebugString());
    }

    private final AlarmFrame frame;
    private final Optional<String> siteGuid;
    private final Optional<String> mac;
    private final String connectionId;
    private final long utcTimestampOfArrival;
  }
  //////////////////////////////////////////////////////////////////////////
  // Property "processAlarms"
  //////////////////////////////////////////////////////////////////////////

  /*
   * Property "processAlarms"
   */
  public static final Property processAlarms = newProperty(Flags.SUMMARY, true, null);

  /*
   * Get the "processAlarms" property.
   */
  public boolean getProcessAlarms()
  {
    return getBoolean(processAlarms);
  }

  /*
   * Set the "processAlarms" property.
   */
  public void setProcessAlarms(boolean v)
  {
    setBoolean(processAlarms, v, null);
  }
  //////////////////////////////////////////////////////////////////////////
  // Property "currentQueueCount"
  //////////////////////////////////////////////////////////////////////////

  /*
   * Property "currentQueueCount"
   */
  public static final Property currentQueueCount = newProperty(Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT, 0,
      null);

  /*
   * Get the "currentQueueCount" property.
   */
  public int getCurrentQueueCount()
  {
    return getInt(currentQueueCount);
  }

  /*
   * Set the "currentQueueCount" property.
   */
  public void setCurrentQueueCount(int v)
  {
    // Mirrors numPending and is written only inside the lock.
    setInt(currentQueueCount, v, null);
  }
  //////////////////////////////////////////////////////////////////////////
  // Property "highestQueueCount"
  //////////////////////////////////////////////////////////////////////////

  /*
   * Property "highestQueueCount"
   */
  public static final Property highestQueueCount = newProperty(Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT, 0,
      null);

  /*
   * Get the "highestQueueCount" property.
   */
  public int getHighestQueueCount()
  {
    return getInt(highestQueueCount);
  }

  /*
   * Set the "highestQueueCount" property.
   */
  public void setHighestQueueCount(int v)
  {
    // High-water mark of numPending, raised in processNewAlarm via Math.max.
    setInt(highestQueueCount, v, null);
  }
  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////  

  /*
   * Get the type for this component.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * The type for this component.
   */
  public static final Type TYPE = Sys.loadType(BTrendAlarmProcessor.class);

  // Cached on the first getNotificationThread call.
  private BRxNotificationThread notificationThread;

  // Drops the alarm without an ack when processing is disabled or when 3000 alarms are already
  // pending. Otherwise it wraps the raw bytes with the arrival time, site, MAC and session id
  // ("UNKNOWN" if absent), builds the task, updates the counters, routes the task and finally
  // acks. Any exception is logged at FINEST only, and if it happens before the ack step, no ack is
  // sent.
  public final void processNewAlarm(ResponseMessage respMsg, IAlarmSourceInterface vCnc)
  {
    if (!getProcessAlarms())
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine(String.format("BTrendAlarmProcessor not processing alarm from %s/%s as it is not enabled.",
            vCnc.getAlarmManagerSessionId().orElse("-"), respMsg.getSourceTrendDeviceAddress()));
      }
      return;
    }

    synchronized (lock)
    {
      // The cap counts individual alarms, not tasks.
      if (numPending >= MAX_PENDING_ALARM_COUNT)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine(String.format("BTrendAlarmProcessor not acking alarm as we already have the maximum buffered queue size of %d.",
              MAX_PENDING_ALARM_COUNT));
        }
        return;
      }
    }

    try
    {
      // Arrival time is captured here and carried through parsing and pre-processing.
      long recvUtcTime = BAbsTime.now().getMillis();
      BufferedAlarmMessageV1 msg = new BufferedAlarmMessageV1(
          recvUtcTime,
          true,
          vCnc.getSiteGuid(),
          vCnc.getMacRoutingAddress(),
          vCnc.getAlarmManagerSessionId().isPresent() ? vCnc.getAlarmManagerSessionId().get() : "UNKNOWN",
          respMsg.getRawReadLength(),
          respMsg.getRawDataRef()
      );
      // The task is built, and its message parsed, before the lock is taken.
      AlarmProcessTask task = new AlarmProcessTask(this, alarmManager, msg);
      synchronized (lock)
      {
        numPending++;
        setCurrentQueueCount(numPending);
        setHighestQueueCount(Math.max(numPending, getHighestQueueCount()));
        // A task that a worker already holds takes the alarm directly; otherwise the alarm goes
        // into the queue.
        AlarmProcessTask activeTask = activeAlarmSources.get(task.sourceKey);
        if (activeTask != null && activeTask.coalesce(task) == activeTask)
        {
          // We add those alarms to the currently processing task for this connection
          // and device address

          if (log.isLoggable(Level.FINEST))
          {
            log.finest(String.format("Alarm processor adding to currently processing task, pending size is now %d out of %d.",
                numPending, MAX_PENDING_ALARM_COUNT));
          }
        }
        else
        {
          // We add those new alarms to a new buffered alarm group for this connection
          // and device address
          alarmQueue.enqueue(task);

          if (log.isLoggable(Level.FINEST))
          {
            log.finest(String.format("Alarm processor buffered an alarm, pending size is now %d out of %d.",
                numPending, MAX_PENDING_ALARM_COUNT));
          }
        }
      }
      // acknowledge the alarm back through the connection it arrived on
      if (vCnc instanceof BVirtualCnc2)
      {
        BVirtualCnc2 cncIf = (BVirtualCnc2) vCnc;
        processNewAlarmOk(cncIf, respMsg);
      }
      else if (vCnc instanceof SiteTcpAlarmConnectionHandler)
      {
        processNewAlarmOk((SiteTcpAlarmConnectionHandler) vCnc, respMsg);
      }
    }
    catch (Exception e)
    {
      if (log.isLoggable(Level.FINEST))
      {
        log.log(Level.FINEST, "Unexpected error processing incoming alarm.", e);
      }
    }
  }

  /**
   * Returns an ack payload with the sequence number set from the given message.
   */
  private byte[] getAckPayload(ResponseMessage originalAlarm)
  {
    byte[] testResp;
    switch (originalAlarm.getFrameType())
    {
      default:
        if (this.getLog().isLoggable(Level.WARNING))
        {
          this.getLog().warning("Unknown frame type to dispatch alarm acknowledgement to " + originalAlarm.toDebugString());
        }
        throw new RuntimeException("Unknown frame type to dispatch alarm acknowledgement to");

      case '8':
      case 'C':
        testResp = new byte[10];
        testResp[0] = (byte) 0x82; //STX, reverse acknowledgement of alarm
        testResp[1] = originalAlarm.getSrc();
        testResp[2] = originalAlarm.getDest();
        testResp[3] = originalAlarm.getT1();
        testResp[4] = originalAlarm.getT2();
        testResp[5] = originalAlarm.getT3();
        testResp[6] = (byte) 0x06;

        testResp[7] = originalAlarm.getX1(); //SEQ number of original alarm
        testResp[8] = originalAlarm.getX2(); //SEQ number of original alarm
        testResp[9] = (byte) 0x83; //ETX
        break;

      case '7':
        testResp = new byte[10];
        testResp[0] = (byte) 0x02; //STX, reverse acknowledgement of alarm
        testResp[1] = originalAlarm.getSrc();
        testResp[2] = originalAlarm.getDest();
        testResp[3] = originalAlarm.getT1();
        testResp[4] = originalAlarm.getT2();
        testResp[5] = originalAlarm.getT3();
        testResp[6] = 0x06;
        testResp[7] = originalAlarm.getX1(); //SEQ number of original alarm
        testResp[8] = originalAlarm.getX2(); //SEQ number of original alarm
        testResp[9] = 0x03; //ETX
        break;
    }
    return testResp;
  }

  /**
   * Logs a message to FINE if alarm does not require ack; return true if ack required, false
   * otherwise
   */
  private boolean ackRequiredForAlarm(ResponseMessage originalAlarm)
  {
    // Only class code 4 is acknowledged; every other class returns false and no ack is built.
    if (originalAlarm.getClsCode() != 4)
    {
      if (this.getLog().isLoggable(Level.FINE))
      {
        this.getLog().fine("No ACK required for " + originalAlarm.toDebugString());
      }
      return false;
    }
    else
    {
      return true;
    }
  }

  // The ack expects no reply and is forced through the local CNC.
  private RequestMessage getAckResponse(ResponseMessage originalAlarm)
  {
    byte[] testResp = getAckPayload(originalAlarm);
    RequestMessage ackMsg = new RequestMessage(originalAlarm.getFrameType(), testResp);
    ackMsg.setReplyExpected(false);
    ackMsg.forceTransactionThroughLocalCnc();
    return ackMsg;
  }

  // The site TCP handler dispatches the ack itself.
  public final void processNewAlarmOk(SiteTcpAlarmConnectionHandler stch, ResponseMessage originalAlarm)
  {
    if (!ackRequiredForAlarm(originalAlarm))
    {
      return;
    }
    RequestMessage ackMsg = getAckResponse(originalAlarm);
    stch.dispatchRequest(ackMsg, true);
  }

  // Chooses the communicator: the forced-local flag or a zero destination LAN address selects the
  // vCnc's own communicator, and otherwise the Trend system's communicator is used.
  public final void processNewAlarmOk(BVirtualCnc2 vCnc, ResponseMessage originalAlarm)
  {
    if (!ackRequiredForAlarm(originalAlarm))
    {
      return;
    }
    RequestMessage ackMsg = getAckResponse(originalAlarm);

    BVirtualCncConnectionManager2 connMgr = vCnc.getConnectionMgr();
    final MessageCommunicator comm;

    if (ackMsg.getForceTransactionThroughLocalCnc() || (ackMsg.getDestLanAddr() == 0))
    {
      comm = vCnc.getCommunicator();
    }
    else
    {
      comm = TrendUtil.getTrendSystem(connMgr).getCommunicator();
    }

    CompletableFuture<Void> future;
    // The ack is sent at URGENT priority with the shared ackTimeouts; the outcome is only logged,
    // and a failed ack is not retried.
    future = comm.sendMessage(TransactionPriority.URGENT, ackMsg, ackTimeouts);
    future.whenComplete((res, err) ->
    {
      if (err == null)
      {
        if (this.getLog().isLoggable(Level.FINE))
        {
          BTrendSystem system = TrendUtil.getTrendSystem(connMgr);
          this.getLog().fine(String.format(
              "Acknowledged alarm %s from source %s/%s.",
              originalAlarm.getTFieldsDebugString(),
              SlotPath.unescape(system.getName()),
              originalAlarm.getSourceTrendDeviceAddress()));
        }
      }
      else
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine(String.format(
              "The request to acknowledge an alarm with sequence number %s timed out (error = %s)",
              originalAlarm.getTFieldsDebugString(), err));
        }
      }
    });
  }

  public final BRxNotificationThread getNotificationThread()
  {
    if (this.notificationThread == null)
    {
      notificationThread = TrendUtil.getTrendNetwork(this).getNotificationManager();
    }
    return this.notificationThread;
  }

  protected TrendContextualisedLogger getLog()
  {
    return log;
  }

  private static final TrendContextualisedLogger log
      = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[Alarm Processor]");

  /**
   * The Trend alarm manager this processor works for.
   */
  private BAlarmManager alarmManager;
  private BufferedAlarmQueue alarmQueue;
  private HashMap<String, AlarmProcessTask> activeAlarmSources;
  private Worker alarmWorker;
  private int numPending;
  private final Object lock = new Object();

  /**
   * Feature level license.
   */
  public static Feature getLicenseFeature()
  {
    // Looked up by started(); a null feature counts as licensed there.
    return Sys.getLicenseManager().getFeature("Tridium", "trendIq");
  }

  @Override
  public void started() throws Exception
  {
    // Without a license none of the processing state is created, and stopped() copes with that. On
    // an embedded platform the pool is capped at 2 threads, otherwise 4. If detecting the platform
    // throws, setMaxThreads is skipped and the worker keeps its own default.
    boolean licensed = true;
    try
    {
      Feature feature = getLicenseFeature();
      if (feature != null)
      {
        feature.check();   // throw FeatureNotLicensedException
      }
    }
    catch (FeatureNotLicensedException e)
    {
      if (log.isLoggable(Level.WARNING))
      {
        log.warning(
            "Trend IQ system driver not licensed. Alarm processor will not run.");
      }
      licensed = false;
    }

    if (licensed)
    {
      alarmManager = TrendUtil.getTrendAlarmManager(this);
      this.alarmQueue = new BufferedAlarmQueue(this);
      this.activeAlarmSources = new HashMap<>();
      this.alarmWorker = new ThreadPoolWorker(alarmQueue);
      this.alarmWorker.setTimeout(WORKER_QUEUE_TIMEOUT_MS);
      try
      {
        int maxPoolThreads = WORKER_MAX_POOL_THREADS_DEFAULT;
        if (TrendUtil.isEmbeddedHardwarePlatform())
        {
          maxPoolThreads = WORKER_MAX_POOL_THREADS_EMBEDDED_PLATFORM;
        }

        if (log.isLoggable(Level.FINE))
        {
          log.fine(String.format("Setting alarm worker maximum threads to %d.", maxPoolThreads));
        }
        ((ThreadPoolWorker) this.alarmWorker).setMaxThreads(maxPoolThreads);
      }
      catch (Exception e)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.FINE, "Failed to query platform OS to set alarm worker thread pool maximum size.", e);
        }
      }
      this.alarmWorker.start("BTrendAlarmProcessorWorker");
    }
  }

  @Override
  public void stopped() throws Exception
  {
    // the worker is never created when the feature is not licensed
    if (alarmWorker != null)
    {
      alarmWorker.stop();
    }
  }

  // One timeout object shared by every ack send.
  private static final Timeouts ackTimeouts = new Timeouts(20_000);

  // Timeout given to the worker for its queue waits.
  private final static int WORKER_QUEUE_TIMEOUT_MS = 5_000;

  // Checked in processNewAlarm against numPending, which counts alarms across all tasks.
  private final static int MAX_PENDING_ALARM_COUNT = 3000;

  private final static int WORKER_MAX_POOL_THREADS_EMBEDDED_PLATFORM = 2;

  private final static int WORKER_MAX_POOL_THREADS_DEFAULT = 4;
}
