/*
 * Collects history plot data from devices in batches, with one shared group for each poll-group
 * type and code. Imports are queued through registerPlot and drained when the history scheduler
 * calls poll. poll checks the station, device, network, history database and connection under a
 * lock, sets isActive, and hands the work to a background thread pool. startBatchPoll takes one
 * import off the queue and, through nested StageMonitors, calls itself again from the batch
 * completion runnable until the queue is empty; it then clears isActive and unsubscribes from the
 * scheduler. Failed imports are re-queued a limited number of times, with counts kept per import
 * name in failedPlotsMap.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.history.imports.ITrendHistoryImport;
import com.honeywell.trend.driver.core.history.imports.TrendHistoryImportFactory;
import com.honeywell.trend.driver.core.point.BTrendPointPollGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BHistoryService;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.BasicContext;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This is the group that will collect import plot data in the order of the specified managed type and code. The registered
 * queue will be maintained and will be looped through accordingly.
 */

@NiagaraType
public class BTrendPlotCollectionGroup extends BStruct implements BITrendPlotPollable{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendPlotCollectionGroup.class);
  
  //endregion Type
  
  /**
   * Default Constructor
   */
  public BTrendPlotCollectionGroup() {
      this.groupLogger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY, "[Collection Groups]");
  }
  
  /**
   * This will either return an existing Plot Collection Group of the same type and code of the history import
   * or it will create one and return it.
   *
   * @param historyImport the history import whose poll group type and code are used.
   *
   * @return the plot collection group.
   */
  public static BTrendPlotCollectionGroup getPlotCollectionGroup(BTrendHistoryImport historyImport) {
      
      // Both the group type and the code come from the import, so two imports with the same type
      // and code get back the same group object.
      Type type = historyImport.getPollGroupType();
      Object code = historyImport.getPollGroupCode();
      
      // Groups are cached in a static two-level map, keyed first by type id and then by code; the
      // inner map for a type is created the first time that type is seen.
      ConcurrentHashMap codesToGroups = typesToCodes.get(type.getId());
      if (codesToGroups == null) {
          codesToGroups = new ConcurrentHashMap<Object, BTrendPointPollGroup>();
          typesToCodes.put(type.getId(), codesToGroups);
      }
      BTrendPlotCollectionGroup group = (BTrendPlotCollectionGroup)codesToGroups.get(code);
      if (group == null) {
          // The new group is created from the type itself, so the type must be
          // BTrendPlotCollectionGroup or a subclass, otherwise this cast fails.
          group = (BTrendPlotCollectionGroup)type.getInstance();
          group.code = code;
          codesToGroups.put(code, group);
      }
      return group;
  }
  

  public Object getCode() {
      return code;
  }
  
  /**
   * This will determine the group's poll frequency, which is the fastest
   * poll frequency of the queued history imports.
   *
   * @return the poll frequency.
   */
  public BPollFrequency getPollFrequency() {
      
      // Starts from slow and keeps any frequency that compares lower. A queue holding one normal
      // and one fast import gives fast, and an empty queue gives slow.
      BPollFrequency pollFreq = BPollFrequency.slow;

      Iterator<BTrendHistoryImport> iterator = historyImportQueue.iterator();
      while(iterator.hasNext()) {
          BTrendHistoryImport historyExt = iterator.next();
          BPollFrequency fetchedPollFrequency = historyExt.getPollFrequency();
          if (fetchedPollFrequency.compareTo(pollFreq) < 0) {
              pollFreq = fetchedPollFrequency;
          }
      }

      return pollFreq;
  }
  
  // Scheduler method that will trigger the history poll for the 
  // registered plot imports. This will only execute when the there are plots in the queue.
  @Override
  public void poll() {
      // A poll that arrives while no station is running returns without touching the queue, so
      // queued imports wait for a later interval.
      if (Sys.getStation() == null) {
          if (groupLogger != null && groupLogger.isLoggable(Level.FINEST)) {
              groupLogger.log(Level.FINEST, "Aborting history poll as the station is not running.");
          }
          return;
      }
      
      // The lock serialises poll with the batch completion runnable, which also reads the queue
      // and resets isActive.
      synchronized (lock) {
      
          if (historyImportQueue.isEmpty()) {
              // No histories in the queue yet... poll will be executed on the next interval.
              return;
          }
                      
          // Get the first entry in the queue.
          BTrendHistoryImport historyExt = historyImportQueue.peek();
          BTrendDevice device =  historyExt.getTrendDevice();

          // isActive stays true from here until the queue drains or a resource check below fails,
          // so scheduler calls during a running batch return at once and never start a second
          // batch. Retry counts are cleared when a new batch starts, so every import gets its full
          // set of retries again.
          if (isActive) {
              // History Collection is currently happening...
              return;
          }

          // Starting import...
          isActive = true;

          // Clear previously failed plot histories.
          failedPlotsMap.clear();

          // Get all the required resources before polling
          BTrendDeviceHistoryExt historyNetworkExt = TrendUtil.getTrendDeviceHistoryExt(historyExt);
          // The network is kept in a field because the batch completion runnable later uses it to
          // unsubscribe the group from the history scheduler.
          trendNetwork = historyExt.getTrendNetwork();

          // A missing resource fails and removes every queued import, not only the first one, and
          // clears isActive so that a later poll can start again.
          if (historyNetworkExt == null || device == null || trendNetwork == null) {
              // Stop if unable to find important resources.
              failedAllPlots(lexicon.getText("PlotCollection.Device.NotAvailable"));
              isActive = false;
              return;
          }

          // getHistoryDatabase caches the database in this same field, so the service lookup is
          // repeated only until a database is found.
          historyDatabase = getHistoryDatabase();
          if (historyDatabase == null) {
              // Stop if there isn't a history database available.
              failedAllPlots(lexicon.getText("PlotCollection.HistoryDB.NotAvailable"));
              isActive = false;
              return;
          }

          // Run in its own context 
          connection = historyDatabase.getDbConnection(new BasicContext());

          // A missing connection also drains the whole queue with a failure reason and clears
          // isActive.
          if (connection == null) {
              // Stop if there isn't a connection available. 
              failedAllPlots(lexicon.getText("PlotCollection.Connection.NotAvailable"));
              isActive = false;
              return;
          }

          // Determine whether the device is structured.
          structured= TrendUtil.isDeviceStructured(device);

          // Start collecting the queued plots in the background.
          BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
              // The batch runs on a pool thread after the lock is released; from here on isActive,
              // not the lock, keeps another poll from starting a batch.
              if (groupLogger.isLoggable(Level.FINEST)) {
                  groupLogger.log(Level.FINEST, "Starting collection of next plot batch...");
              }
              startBatchPoll();
          });
      
      }
      
  }
  
  /**
   * Handles failed plot execution of plots in the queue.
   *
   * @param reason the reason reported to each failed plot.
   */
  private void failedAllPlots(String reason) {
      // Each import is taken off the queue before it is failed, so the queue is empty after this
      // call and none of these imports is retried.
      if (groupLogger.isLoggable(Level.FINEST)) {
          groupLogger.log(Level.FINEST, reason);
      }

      while(!historyImportQueue.isEmpty()) {
          BTrendHistoryImport historyExt = historyImportQueue.poll();
          historyExt.executeFail(reason);
      }
      
  }
  
  /**
   * This will take the next queued history import and poll its history. When it has
   * completed, the next queued import is polled until the queue is empty.
   */
  private void startBatchPoll() {

      // The batch monitor's debug name is the group code followed by PollPlotData; for example,
      // code 5 gives 5PollPlotData.
      final TransactionDispatcher.StageMonitor mainMonitor = new TransactionDispatcher.StageMonitor(""+code+"PollPlotData");
      BTrendHistoryImport historyExt = null;

      try {
          // The completion runnable is set before any task is submitted. It checks the queue again
          // under the lock, so imports re-queued for retry, or registered in the meantime, start
          // another batch and continue the chain one import at a time.
          mainMonitor.setCompletionRunnable(() -> {
                  
              synchronized (lock) {
                  if (!historyImportQueue.isEmpty()) {
                      startBatchPoll();
                  } else {
                      // The chain ends here, so the next scheduled poll may start a new batch; the
                      // group also leaves the scheduler until registerPlot subscribes it again.
                      isActive = false;
                      if (connection != null) {
                          connection.close();
                          connection = null;
                      }
                      // Determine if the poll group should be unsubscribed or just sleeps in the scheduler.
                      if (historyImportQueue.isEmpty()) {
                          trendNetwork.getHistoryScheduler().unsubscribe(this);
                          subscribed = false;
                      }
                      
                      if (groupLogger.isLoggable(Level.FINEST)){
                          groupLogger.log(Level.FINEST, "Completed collection for all queued plots.");
                      }
                  }
              }
          });
          
          // Every plot transaction in a batch is dispatched at normal priority.
          TransactionPriority dispatchPriority = TransactionPriority.NORMAL;

          // The logged size includes the import about to be taken. For example, 3 queued means one
          // is processed now and 2 are left for later batches.
          int queueSize = historyImportQueue.size();
          if (groupLogger.isLoggable(Level.FINEST)){
              groupLogger.log(Level.FINEST, String.format("%d plot(s) are queued for collection.", queueSize));
          }

          // Get the next entry in the Queue.
          historyExt = historyImportQueue.poll();

          // Ensure is valid
          if (historyExt != null) {
            
              // An import whose device is down or disabled is failed without polling and is not
              // re-queued, and no task is submitted to the batch monitor for it.
              if (TrendUtil.getTrendDevice(historyExt).isDown() || TrendUtil.getTrendDevice(historyExt).isDisabled()) { 
                  String msg = TrendUtil.lex.getText("historyEditing.status.taskNotPossible", new Object[] {historyExt.getStatus().toString(null)} );
                  // When the lexicon has no text for the key, a fallback message built from the
                  // import's status is used instead.
                  historyExt.executeFail(msg == null ? "Unable to run, as status is "+historyExt.getStatus().toString(null) : msg);
              } else {
                  collectPlotData(mainMonitor, dispatchPriority, historyExt);
              }
          }
          
          // Marks that no more tasks will join this batch; at most one has been submitted above.
          mainMonitor.notifyAllTasksSubmitted();
      } catch (Exception ex) {
          // The exception path still closes submission and reports a finished task carrying an
          // error code, like the notifications on the normal path. The exception itself is only
          // logged at FINEST.
          mainMonitor.notifyAllTasksSubmitted();
          mainMonitor.notifyTaskFinished(Thread.currentThread(), null, 141);
          if (historyExt != null) {
              historyExt.executeFail("Unable to run, as an unexpected error occurred");
          }
          if (groupLogger.isLoggable(Level.FINEST)) {
              groupLogger.log(Level.FINEST, "An unexpected error occurred while importing plot data.", ex);
          }
      }
      
  }
  
  /**
   * Collects plot data of a particular history.
   *
   * @param mainMonitor the monitor of the batch, notified when this plot has finished.
   *
   * @param dispatchPriority the priority used to dispatch the poll transactions.
   *
   * @param historyExt the history import to collect.
   */
  private void collectPlotData(final TransactionDispatcher.StageMonitor mainMonitor, final TransactionPriority dispatchPriority, final BTrendHistoryImport historyExt) {
      // The factory picks an import builder for this import and its device. The same builder later
      // supplies the received records and writes them to the database.
      ITrendHistoryImport deviceImportBuilder = TrendHistoryImportFactory.getHistoryImportInstance(historyExt, historyExt.getTrendDevice());

      // Each plot has its own monitor, so its completion can be judged by its own error code
      // before the batch monitor is told the task finished.
      final TransactionDispatcher.StageMonitor monitor = new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(historyExt, "PollPlotData"));

      final TrendContextualisedLogger importLogger = historyExt.getContextLogger();

      if (importLogger.isLoggable(Level.INFO)) {
          importLogger.log(Level.INFO, "History import starting.");
      }

      // a completion runnable, to be executed when all dispatched sub-tasks have finished.
      monitor.setCompletionRunnable(() -> {
          // On a network error the import is failed and re-queued while its count is at most 2.
          // The count goes from null to 1, 1 to 2 and 2 to 3 on the first three failures, each
          // re-queuing the import; the fourth failure finds 3 and drops it. Whatever the outcome,
          // the batch monitor is then told this task finished.
          if (monitor.hasErrorCode()) {
              historyExt.executeFail(lexicon.getText("PlotCollection.UnexpectedNWError"));
              if (importLogger.isLoggable(Level.INFO)) importLogger.log(Level.INFO, "History import failed. Retrying...");
              
              // Check if the plot has previously failed history collection..
              Integer fails = failedPlotsMap.get(historyExt.getName());
              if (fails == null || fails <= 2) {
                  // Re-add plot to the queue for retry...
                  historyExt.setState(BDescriptorState.pending);
                  // The import goes to the tail of the queue, so other queued imports are polled
                  // before its retry.
                  historyImportQueue.add(historyExt);
                  
                  fails = fails == null ? 1 : fails + 1;
                  failedPlotsMap.put(historyExt.getName(), fails);
                                  
              }
          } else {

              // Removed it from the failed list, just in case..
              if (failedPlotsMap.get(historyExt.getName()) != null) {
                  // A success clears the import's failure count, so any later failure starts
                  // counting from one again.
                  failedPlotsMap.remove(historyExt.getName());
              }

              List<BTrendRecord> records = deviceImportBuilder.getReceivedRecords();

              // Records are sorted by ascending timestamp before they are saved.
              records = sortRecords(records, historyExt);

              try {
                  // Saving uses the database and connection captured in poll, and passes the
                  // structured flag worked out there.
                  deviceImportBuilder.saveHistory(records, historyDatabase, connection, structured);


                  // We succeeded, so tell the device to wait a bit longer before sending its next ping.
                  historyExt.getTrendDevice().deferPingAfterDeviceResponse();

                  // status:
                  historyExt.executeOk();
                  
                  if (importLogger.isLoggable(Level.INFO)) importLogger.log(Level.INFO, "History import completed.");
              } catch (Exception ex) { 
                  // A save failure fails the import without re-queuing it, executeOk is skipped,
                  // and the batch carries on.
                  historyExt.executeFail("Unable to save the imported history records");
                  if (importLogger.isLoggable(Level.FINE)) {
                      importLogger.log(Level.FINE, "An unexpected error occurred while importing the history.", ex);
                  }
              }

          }

          // signal task finished
          mainMonitor.notifyTaskFinished(Thread.currentThread(), null);
      });

      // starting import

      historyExt.setState(BDescriptorState.inProgress);
      
      // The state is set to inProgress just before dispatch; a failed attempt sets it back to
      // pending when the import is re-queued. The task is registered with the batch monitor only
      // after pollHistory has returned.
      deviceImportBuilder.pollHistory(monitor, dispatchPriority);

      // signal the new task to the main monitor
      mainMonitor.notifyTaskSubmitted();

      // notify that all tasks were dispatched -- this may handle the case of all tasks failing immediately at run time
      monitor.notifyAllTasksSubmitted();

  }

  /**
   * This will sort the records of the history import.
   *
   * @param records the records to sort.
   *
   * @return the records, sorted by ascending timestamp.
   */
  private List<BTrendRecord> sortRecords(List<BTrendRecord> records, BTrendHistoryImport historyExt) {
      
      // Sort records by ascending timestamp.
      records.sort((
              BTrendRecord firstRecord, BTrendRecord secondRecord) -> firstRecord.getTimestamp().getMillis() < secondRecord.getTimestamp().getMillis() ? -1 
              : firstRecord.getTimestamp().getMillis() > secondRecord.getTimestamp().getMillis() ? 1 : 0);

      // The list is sorted in place and the same list is returned. For example, timestamps of 300,
      // 100 and 200 ms come back as 100, 200, 300, and equal timestamps compare as 0.
      return records;
  }

  /**
   * This will return the station's History Database.
   * @return the history database, or null if the history service is not found.
   */
  private BHistoryDatabase getHistoryDatabase() {
      // The lookup runs only while no database is cached; once found, the database is kept for the
      // life of the group.
      if(historyDatabase == null) {
          try {
              BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
              historyDatabase = historyService.getDatabase();
           // Must catch exception in case the station does not have a history service
          } catch (ServiceNotFoundException snfe) {
              if(groupLogger.isLoggable(Level.WARNING)) {
                groupLogger.log(Level.WARNING, "The history service was not found. Please check the station configuration.", snfe);
              } 
              // A null result makes poll fail all queued imports with the history-database reason.
              return null;
          }
      }
      return historyDatabase;
  }

  /**
   * This will register the history import to the queue.
   */
  public void registerPlot(BTrendHistoryImport historyExt) {
      // The contains check keeps an import from being queued twice, so registering the same import
      // twice leaves a single entry.
      if(!historyImportQueue.contains(historyExt)) {
          historyImportQueue.add(historyExt);
      }

      // The flag makes sure the group subscribes to this import's network history scheduler only
      // once; it is cleared again whenever the queue empties.
      synchronized (lock) {
          if(!subscribed) {
              historyExt.getTrendNetwork().getHistoryScheduler().subscribe(this);
              subscribed = true;
          }
      }

  }

  /**
   * This will unregister the history import from the queue.
   */
  public void unregisterPlot(BTrendHistoryImport historyExt) {

      // Removing the last queued import unsubscribes the group, using the network of the import
      // being removed.
      if(historyImportQueue.contains(historyExt)) {
          historyImportQueue.remove(historyExt);
      }
      
      if (historyImportQueue.isEmpty()) {
          historyExt.getTrendNetwork().getHistoryScheduler().unsubscribe(this);
          subscribed = false;
      }
  }
  
  /**
   * The code of the poll group.
   */
  private Object code= null;
  
  /**
   * Whether the device is structured or not structured.
   */
  private boolean structured = false;
  
  /**
   * Flag to determine if the this group has been subscribed to the scheduler.
   */
  private boolean subscribed = false;
  
  /**
   * The trend network.
   */
  private BTrendNetwork trendNetwork = null;

  /**
   * The history database
   */
  private BHistoryDatabase historyDatabase = null;

  /**
   * The connection to use for querying the history database.
   */
  private HistoryDatabaseConnection connection = null;

  /**
   * Keeps track of failed plots, which are retried up to 3 times before being discarded.
   * Note that a plot is removed when it has successfully been imported.
   */
  private Map<String, Integer>failedPlotsMap = new HashMap<String,Integer>();
  
  /**
   * The trend lexicon.
   */
  private static final Lexicon lexicon = Lexicon.make(BTrendPlotCollectionGroup.class);
  
  /**
   * The queue that will maintain the list of registered plots to poll.
   */
  private Queue<BTrendHistoryImport> historyImportQueue = new ConcurrentLinkedQueue<BTrendHistoryImport>();

  /**
   * Map of group type ids to the collection groups keyed by their code.
   */
  private static ConcurrentMap<Integer, ConcurrentHashMap<Object, BTrendPointPollGroup>> typesToCodes
          = new ConcurrentHashMap<Integer, ConcurrentHashMap<Object, BTrendPointPollGroup>>();

  private final TrendContextualisedLogger groupLogger;
  /**
   * Lock to be used for polling to ensure another group task is not submitted in parallel.
   */
  private final Object lock = new Object();

  /**
   * Determines whether this group is active
   */
  private boolean isActive;
}
