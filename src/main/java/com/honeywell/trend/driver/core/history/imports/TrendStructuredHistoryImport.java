/*
 * Imports plot log records from a Trend device in two stages, chained through StageMonitor
 * completion callbacks. A count request first reports the maximum, available and total record
 * counts. A chain of windowed data requests then fetches records by index, one batch at a time,
 * each batch started by the previous batch's completion runnable. Parsed records build up in the
 * shared records list, and lastPolledIndex tracks the end of the last successful batch. When the
 * whole job finishes, that index is written back to the import as its last archived record count
 * and the caller's monitor is notified.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ElementType;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.timezone.BTimeZone;

public class TrendStructuredHistoryImport extends TrendHistoryOperations implements ITrendHistoryImport {
  private BTrendHistoryImport historyImport;
  private BTrendDevice trendDevice;
  private MessageCommunicator comm;
  /**
   * Each request waits up to one minute to start and 20 seconds for a reply, converted to the
   * millisecond ints that Timeouts takes.
   */
  private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1L);
  private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20L);
  private static final Timeouts timeouts = new Timeouts((int)transStartTimeout.getMillis(), (int)transReplyTimeout.getMillis());
  private static final ModuleFamily moduleFamily = ModuleFamily.PLOT;
  private static final int ONE_DAY_INTERVAL_IN_SECONDS = 86400;
  /**
   * Grows across every batch of a poll; getReceivedRecords hands out a copy of it.
   */
  private List<BTrendRecord> records;
  private static final int HOUR_IN_SECONDS = 3600;
  /**
   * Index of the last record whose batch came back as data, set in each batch callback and read
   * once by pollHistory's completion runnable.
   */
  private int lastPolledIndex = 0;
  private TrendContextualisedLogger log = null;
  /**
   * Stays BEnumRange.NULL unless the point facets carry an enum range; createTrendRecord uses it
   * to choose between enum and numeric records for types 3 and 4.
   */
  private BEnumRange enumRange = BEnumRange.NULL;
  /**
   * The batch and count callbacks use the literals 100 and 101, which match these two values.
   */
  private static final int UNEXPECTED_ERROR_CODE = 100;
  private static final int NAK_ERROR_CODE = 101;

  /**
   * Resolves the communicator from the device's Trend system and reads the enum range once, so
   * later facet changes are not seen by this instance.
   */
  public TrendStructuredHistoryImport(BTrendHistoryImport historyImport, BTrendDevice device) {
    this.historyImport = historyImport;
    this.trendDevice = device;
    this.records = new ArrayList<>();
    this.comm = TrendUtil.getTrendSystem(this.trendDevice).getCommunicator();
    this.log = historyImport.getContextLogger();
    BFacets facets = historyImport.getPointFacets();
    BObject rangeFacet = facets.get(BFacets.RANGE, BEnumRange.NULL);
    if (rangeFacet instanceof BEnumRange) {
      this.enumRange = (BEnumRange)rangeFacet;
    }

  }

  /**
   * The counts request and every batch chained after it report to commonMonitor; finalStateMonitor
   * gets one submitted task, finished only when commonMonitor completes, with commonMonitor's
   * error code if it has one.
   */
  @Override
  public void pollHistory(StageMonitor finalStateMonitor, TransactionPriority dispatchPriority) {
    StageMonitor commonMonitor = new StageMonitor("StructuredHistoryImport");
    commonMonitor.setCompletionRunnable(() -> {
      // Runs even after an error, so the count saved is the end of the last batch that came back;
      // if none did, the stored count is kept.
      if (this.lastPolledIndex > 0) {
        this.historyImport.setLastArchivedRecordCount(this.lastPolledIndex);
      }
      if (commonMonitor.hasErrorCode()) {
        finalStateMonitor.notifyTaskFinished(Thread.currentThread(), null, commonMonitor.getErrorCode());
      } else {
        finalStateMonitor.notifyTaskFinished(Thread.currentThread(), null);
      }
    });
    this.pollRecordCounts(commonMonitor, dispatchPriority);
    finalStateMonitor.notifyTaskSubmitted();
    // Called after the count request is registered, so commonMonitor cannot complete before the
    // counts task has been submitted.
    commonMonitor.notifyAllTasksSubmitted();
  }

  /**
   * Sends the family name plus plot number with (N,R,C) and, in the callback, either starts the
   * batch chain or records an error code on commonMonitor.
   */
  private void pollRecordCounts(StageMonitor commonMonitor, TransactionPriority dispatchPriority) {
    String recordCountsQuery = this.formRecordsCountQuery();
    if (this.log.isLoggable(Level.FINEST)) {
      this.log.log(Level.FINEST, "Requesting number of records available in log.");
    }
    AttributeCommsRequest request = TrendUtil.getAttributeCommsRequest(this.trendDevice, recordCountsQuery, true);
    commonMonitor.notifyTaskSubmitted();
    CompletableFuture<ResponseMessage> future = this.comm.requestMessage(dispatchPriority, request, timeouts);
    future.whenComplete((response, err) -> {
      // Integer.MIN_VALUE is passed when nothing went wrong, including the case where neither a
      // response nor an error arrives.
      int errCode = Integer.MIN_VALUE;

      try {
        if (response != null) {
          if (!response.isNAK() && !response.isSYN()) {
            AttributeCommsResponse logResponse;
            try {
              logResponse = (AttributeCommsResponse)response;
              int[] output = this.parseCountResponse(logResponse);
              if (this.log.isLoggable(Level.FINEST)) {
                this.log.log(Level.FINEST, String.format("Plot has %d records available out of a maximum %d, total record count is %d.", output[1], output[0], output[2]));
              }

              // With no records waiting, no data requests are made and only this counts task has
              // to finish.
              if (output[1] > 0) {
                this.pollRecordData(commonMonitor, dispatchPriority, output);
              }
            } catch (Exception e) {
              if (this.log.isLoggable(Level.FINEST)) {
                this.log.log(Level.FINEST, "An unexpected error occurred while finding the number of records waiting for collection.", e);
              }

              // A failed cast to AttributeCommsResponse or a count that is not an integer ends up
              // here.
              errCode = 100;
            }
          } else {
            if (this.log.isLoggable(Level.FINEST)) {
              this.log.log(Level.FINEST, "Received a NAK/SYN response when requesting plot record counts.");
            }

            errCode = 101;
          }
        } else if (err != null) {
          if (err instanceof CommsTransactionException) {
            // Comms failures keep their own error code; any other throwable is reported as the
            // general code 100.
            errCode = ((CommsTransactionException)err).getErrorCode();
          } else {
            errCode = 100;
          }

          if (this.log.isLoggable(Level.FINEST)) {
            this.log.log(
                Level.FINEST, String.format("The request for the plot record counts timed out (error = %s).", err));
          }
        }
      } finally {
        // Always reached, so commonMonitor still hears back from this task when parsing throws.
        commonMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
      }

    });
  }

  /**
   * Chooses the first index to fetch. The window is capped at N. If C has dropped below the last
   * archived count, the log is treated as restarted and the fetch begins at 1. Otherwise, indices
   * older than C minus R are skipped. Example: last archived 10, C 500, R 100 gives start 11, but
   * 500 - 100 = 400 > 11, so the fetch starts at 400.
   */
  private void pollRecordData(StageMonitor commonMonitor, TransactionPriority dispatchPriority, int[] output) {
    int startRecordIndex = this.historyImport.getLastArchivedRecordCount() + 1;
    int recordSizePerRequest = this.historyImport.getRecordWindowSize() > output[0] ? output[0] : this.historyImport.getRecordWindowSize();
    int totalRecordIndex = output[2];
    if (totalRecordIndex < this.historyImport.getLastArchivedRecordCount()) {
      this.historyImport.setLastArchivedRecordCount(0);
      startRecordIndex = 1;
    }

    int recordCount = output[1];
    if (totalRecordIndex - recordCount > startRecordIndex) {
      startRecordIndex = totalRecordIndex - recordCount;
    }

    // Registers one task for the whole batch chain; the chain's last completion runnable finishes
    // it, either with an error code or when the end index reaches C.
    commonMonitor.notifyTaskSubmitted();
    this.pollRecordData(commonMonitor, dispatchPriority, startRecordIndex, recordSizePerRequest, totalRecordIndex);
  }

  /**
   * Fetches one batch and, when it completes, either stops or recurses with the next start index.
   * The query bounds are exclusive, so they sit one below the start and one above the end.
   * Example: start 400, window 50, total 500 gives end 450 and a query for E>399 and E<451, which
   * returns 400 to 450. The next call starts at 451, asks for E>450 and E<501 (end capped at 500),
   * and then stops.
   */
  private void pollRecordData(StageMonitor commonMonitor, TransactionPriority dispatchPriority, int startRecordIndex, int recordSizePerRequest, int totalRecordIndex) {
    StageMonitor sequenceMonitor = new StageMonitor("StructuredHistoryImport");
    int endRecordIndex = startRecordIndex + recordSizePerRequest > totalRecordIndex ? totalRecordIndex : startRecordIndex + recordSizePerRequest;
    // Start 0 is left as 0 rather than -1, since no record index is below it.
    int tmpStartIndex = startRecordIndex == 0 ? startRecordIndex : startRecordIndex - 1;
    int tmpEndIndex = endRecordIndex + 1;
    // Each batch gets a fresh monitor, so an error in one batch ends the chain without sending
    // later requests.
    sequenceMonitor.setCompletionRunnable(() -> {
      if (sequenceMonitor.hasErrorCode()) {
        commonMonitor.notifyTaskFinished(Thread.currentThread(), null, sequenceMonitor.getErrorCode());
      } else if (endRecordIndex >= totalRecordIndex) {
        commonMonitor.notifyTaskFinished(Thread.currentThread(), null);
      } else {
        this.pollRecordData(commonMonitor, dispatchPriority, tmpEndIndex, recordSizePerRequest, totalRecordIndex);
      }

    });
    this.pollRecordDataOneByOne(sequenceMonitor, dispatchPriority, tmpStartIndex, tmpEndIndex);
    sequenceMonitor.notifyAllTasksSubmitted();
  }


  private void pollRecordDataOneByOne(StageMonitor sequenceMonitor, TransactionPriority dispatchPriority, int tmpStartIndex, int tmpEndIndex) {
    String recordDataQuery = this.formRecordsDataQuery(tmpStartIndex, tmpEndIndex);
    if (this.log.isLoggable(Level.FINEST)) {
      this.log.log(Level.FINEST, String.format("Sending the request for the next batch of log records between %d and %d.", tmpStartIndex, tmpEndIndex));
    }

    AttributeCommsRequest request = TrendUtil.getAttributeCommsRequest(this.trendDevice, recordDataQuery, true);
    sequenceMonitor.notifyTaskSubmitted();
    CompletableFuture<ResponseMessage> future = this.comm.requestMessage(dispatchPriority, request, timeouts);
    // Same outcome handling as the counts callback, but applied to sequenceMonitor for this one
    // batch.
    future.whenComplete((response, err) -> {
      int errCode = Integer.MIN_VALUE;

      try {
        if (response != null) {
          if (!response.isNAK() && !response.isSYN()) {
            AttributeCommsResponse logResponse;
            try {
              logResponse = (AttributeCommsResponse)response;
              this.processPolledData(logResponse);
              // Set only after processPolledData returns. That method catches its own parse
              // errors, so a batch that fails to parse still counts as polled.
              this.lastPolledIndex = tmpEndIndex - 1;
              if (this.log.isLoggable(Level.FINEST)) {
                this.log.log(Level.FINEST,
                             String.format("Got response for requested records. Number of records read so far = %d.", this.records.size()));
              }
            } catch (Exception e) {
              if (this.log.isLoggable(Level.FINEST)) {
                this.log.log(Level.FINEST, "An unexpected error occurred while requesting the next batch of records.",
                             e);
              }

              errCode = 100;
            }
          } else {
            if (this.log.isLoggable(Level.FINEST)) {
              this.log.log(Level.FINEST,
                           String.format("Got a NAK/SYN response when requesting the records between %d and %d.",
                                         tmpStartIndex, tmpEndIndex));
            }

            errCode = 101;
          }
        } else if (err != null) {
          if (err instanceof CommsTransactionException) {
            errCode = ((CommsTransactionException)err).getErrorCode();
          } else {
            errCode = 100;
          }

          if (this.log.isLoggable(Level.FINEST)) {
            this.log.log(Level.FINEST,
                         String.format("The request for the batch of records between %d and %d timed out (error = %s).",
                                       tmpStartIndex, tmpEndIndex, err));
          }
        }
      } finally {
        // Finishing this task lets sequenceMonitor run its completion runnable, which decides
        // whether the next batch is requested.
        sequenceMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
      }

    });
  }

  @Override
  public void saveHistory(List<BTrendRecord> records, BHistoryDatabase database, HistoryDatabaseConnection connection,
                          boolean structured) {
    // Passes this import's BTrendHistoryImport to the inherited save routine.
    saveHistory(records, database, connection, this.historyImport, structured);
  }

  /**
   * Example: with family name F and plot 3, the query is F3(N,R,C).
   */
  private String formRecordsCountQuery() {
    StringBuilder builder = new StringBuilder();
    builder.append(moduleFamily.getFamilyTextCommsName())
           .append(String.valueOf(this.historyImport.getPlotNumber()))
           .append("(N,R,C)");
    return builder.toString();
  }

  /**
   * Asks for the T and C parameters plus every B entry whose E index lies strictly between the two
   * bounds, each entry carrying V, S, O and Y.
   */
  private String formRecordsDataQuery(int startIndex, int endIndex) {
    StringBuilder builder = new StringBuilder();
    builder.append(moduleFamily.getFamilyTextCommsName())
           .append(String.valueOf(this.historyImport.getPlotNumber()))
           .append("(T,C,B{E>")
           .append(String.valueOf(startIndex))
           .append("&E<")
           .append(String.valueOf(endIndex))
           .append("}(V,S,O,Y))");
    return builder.toString();
  }

  /**
   * Any exception while walking the modules is logged and the rest of the batch is dropped;
   * records already added stay in the list.
   */
  private void processPolledData(AttributeCommsResponse response) {
    try {
      List<ModuleElement> respModules = response.getSETR().modules(moduleFamily.getFamilyTextCommsName());
      Iterator moduleIterator = respModules.iterator();

      while(moduleIterator.hasNext()) {
        ModuleElement moduleElement = (ModuleElement)moduleIterator.next();
        this.parseResponse(moduleElement);
      }
    } catch (Exception e) {
      if (this.log.isLoggable(Level.FINEST)) {
        this.log.log(Level.FINEST, "An unexpected error occurred when processing the structured log response.", e);
      }
    }

  }

  /**
   * Returns {N, R, C}. If several modules come back, the last one wins, and with none the result
   * is all zeros.
   */
  private int[] parseCountResponse(AttributeCommsResponse response) {
    List<ModuleElement> respModules = response.getSETR().modules(moduleFamily.getFamilyTextCommsName());
    int[] output = new int[3];
    Iterator moduleIterator = respModules.iterator();

    while(moduleIterator.hasNext()) {
      ModuleElement element = (ModuleElement)moduleIterator.next();
      output[0] = this.findParameterValue(element, "N");
      output[1] = this.findParameterValue(element, "R");
      output[2] = this.findParameterValue(element, "C");
    }

    return output;
  }

  /**
   * A missing parameter gives 0, but a value that is not an integer throws NumberFormatException
   * to the caller.
   */
  private int findParameterValue(ModuleElement moduleElement, String parameterType) {
    ArrayList<AbstractStrategyElement> element = moduleElement.elements(ElementType.PARAMETER, parameterType);
    if (!element.isEmpty()) {
      ParameterElement pElement = (ParameterElement)element.get(0);
      return Integer.parseInt(pElement.getParameterValue().getValue().toString());
    } else {
      return 0;
    }
  }

  /**
   * A module with no T parameter gives no records. For daily plots the timestamp is moved back one
   * day before the B entries are read.
   */
  private void parseResponse(ModuleElement moduleElement) {
    BAbsTime recordTime = this.findPlotRecordTime(moduleElement, "T");
    if (recordTime == null) {
      return;
    }

    if (this.historyImport.getPlotInterval().getSeconds() == 86400) {
      recordTime = recordTime.subtract(BRelTime.makeSeconds(86400L));
    }

    this.findPlotRecordValue(moduleElement, recordTime, "B");
  }

  private BAbsTime findPlotRecordTime(ModuleElement moduleElement, String parameterType) {
    ArrayList<AbstractStrategyElement> element = moduleElement.elements(ElementType.PARAMETER, parameterType);
    if (!element.isEmpty()) {
      ParameterElement pElement = (ParameterElement)element.get(0);
      // T is taken as a LocalDateTime in the device's active time zone and converted to an
      // absolute instant in that zone.
      ZonedDateTime dateTime =
          ((LocalDateTime)pElement.getParameterValue().getValue()).atZone(ZoneId.of(this.trendDevice.
              getActiveTimezone().
              getId()));
      return BAbsTime.make(dateTime.toInstant().toEpochMilli(), this.trendDevice.getActiveTimezone());
    } else {
      return null;
    }
  }

  /**
   * Each B entry becomes at most one record: entries marked invalid by S are skipped, and entries
   * whose value or type is not handled give null and are dropped in storeRecord.
   */
  private void findPlotRecordValue(ModuleElement moduleElement, BAbsTime recordTime, String parameterType) {
    ArrayList<AbstractStrategyElement> elements = moduleElement.elements(ElementType.PARAMETER, parameterType);
    if (!elements.isEmpty()) {
      Iterator elementIterator = elements.iterator();

      while(elementIterator.hasNext()) {
        AbstractStrategyElement element = (AbstractStrategyElement)elementIterator.next();
        if (this.isRecordValid(element)) {
          BAbsTime outputTime = this.adjustRecordTime(element, recordTime);
          int recordType = this.findRecordType(element);
          BTrendRecord record = this.createTrendRecord(element, recordType);
          this.storeRecord(record, outputTime);
        }
      }
    }

  }

  private void storeRecord(BTrendRecord record, BAbsTime outputTime) {
    if (record != null) {
      record.setTimestamp(outputTime);
      // Keeps the null status that createTrendRecord sets for a non-double real value; every other
      // record is marked ok.
      if (!record.getStatus().isNull()) {
        record.setStatus(BStatus.ok);
      }

      this.records.add(record);
    }

  }

  private boolean isBetween(int input, int lower, int upper) {
    return lower <= input && input <= upper;
  }

  /**
   * Y picks the record kind: 1 boolean, 2 numeric, 3 or 4 enum or numeric depending on the enum
   * range. A missing V, any other Y, or a type 3 or 4 value that is not a Long returns null.
   */
  private BTrendRecord createTrendRecord(AbstractStrategyElement element, int recordType) {
    int BOOLEAN_RECORD_TYPE = 1;
    int REAL_RECORD_TYPE = 2;
    int ENUM_RECORD_TYPE = 3;
    int UNSIGNED_RECORD_TYPE = 4;
    ParameterElement oParameter = element.parameter("V");
    Object trendRecord = null;
    if (oParameter != null) {
      Object bObj;
      if (this.isBetween(recordType, 1, 1)) {
        trendRecord = new BBooleanTrendRecord();
        // Booleans arrive either as a Long, where only 1 means true, or as a Boolean; any other
        // value type leaves the record's default value.
        bObj = oParameter.getParameterValue().getValue();
        if (bObj instanceof Long) {
          ((BBooleanTrendRecord)trendRecord).setValue(((Long)bObj).intValue() == 1);
        }

        if (bObj instanceof Boolean) {
          ((BBooleanTrendRecord)trendRecord).setValue((Boolean)bObj);
        }
      } else {
        Object nObj;
        if (this.isBetween(recordType, 2, 2)) {
          nObj = oParameter.getParameterValue().getValue();
          // The numeric record class comes from the import's configured type spec, not a fixed
          // class.
          trendRecord = ((BTrendRecord)this.historyImport.getNumericRecordTypeSpec().getInstance());
          if (nObj instanceof Double) {
            ((BNumericTrendRecord)trendRecord).setValue((Double)nObj);
          } else {
            ((BNumericTrendRecord)trendRecord).setValue(Double.NaN);
            ((BTrendRecord)trendRecord).setStatus(BStatus.nullStatus);
          }
        } else if (this.isBetween(recordType, 3, 4)) {
          nObj = oParameter.getParameterValue().getValue();
          if (nObj instanceof Long) {
            // With a range facet the integer becomes an enum ordinal; without one it is stored as
            // a plain number, for example 4 as 4.0.
            if (!this.enumRange.isNull()) {
              BDynamicEnum enumVal = BDynamicEnum.make(((Long)nObj).intValue(), this.enumRange);
              trendRecord = new BEnumTrendRecord();
              ((BEnumTrendRecord)trendRecord).setValue(enumVal);
            } else {
              trendRecord = ((BTrendRecord)this.historyImport.getNumericRecordTypeSpec().getInstance());
              ((BNumericTrendRecord)trendRecord).setValue(((Long)nObj).doubleValue());
            }
          }
        }
      }
    }

    return (BTrendRecord)trendRecord;
  }

  /**
   * A missing Y gives 0, which matches no type in createTrendRecord, so that entry is dropped.
   */
  private int findRecordType(AbstractStrategyElement element) {
    ParameterElement yParameter = element.parameter("Y");
    int output = 0;
    if (yParameter != null) {
      output = Integer.parseInt(yParameter.getParameterValue().getValue().toString());
    }

    return output;
  }

  /**
   * Applies the O offset, in seconds, in the device zone, where daylight time can be checked, then
   * returns the same instant in UTC. Without O only the zone changes. A non-Long O throws a
   * ClassCastException, which processPolledData catches.
   */
  private BAbsTime adjustRecordTime(AbstractStrategyElement element, BAbsTime inputTime) {
    ParameterElement oParameter = element.parameter("O");
    boolean isRecordInDST = this.checkDSTChange(element);
    BAbsTime outputTime = BAbsTime.make(inputTime.getMillis(), this.trendDevice.getActiveTimezone());
    if (oParameter != null) {
      int seconds = ((Long)oParameter.getParameterValue().getValue()).intValue();
      outputTime = this.adjustTimeStamp(outputTime, isRecordInDST, seconds);
    }

    return BAbsTime.make(outputTime.getMillis(), BTimeZone.UTC);
  }

  /**
   * An S value whose text-comms form has 'I' at index 4 is skipped. A missing S counts as valid,
   * and a form shorter than five characters throws into processPolledData's catch.
   */
  private boolean isRecordValid(AbstractStrategyElement element) {
    ParameterElement oParameter = element.parameter("S");
    if (oParameter != null) {
      ParameterValue parameterValue = oParameter.getParameterValue();
      if (parameterValue.toTextCommsString().charAt(4) == 'I') {
        return false;
      }
    }

    return true;
  }

  /**
   * A LONG_INT status is tested bit-wise through isInDST. Any other status type is tested by 'I'
   * at index 3 of its text form. A missing S means not in DST.
   */
  private boolean checkDSTChange(AbstractStrategyElement element) {
    ParameterElement oParameter = element.parameter("S");
    if (oParameter != null) {
      ParameterValue parameterValue = oParameter.getParameterValue();
      if (parameterValue.getType().equals(ParameterValueType.LONG_INT)) {
        return this.isInDST(parameterValue.getValue());
      }

      if (parameterValue.toTextCommsString().charAt(3) == 'I') {
        return true;
      }
    }

    return false;
  }

  // Reads the DST flag from the binary form of the record status value.
  private boolean isInDST(Object object) {
    // The flag is the character at index 3 of the binary string, counted from the most significant
    // end after short strings are zero-padded. Non-numeric input returns false.
    try {
      String bitString = Integer.toBinaryString(Integer.parseInt(object.toString()));
      if (bitString.length() < 8) {
        bitString = TextUtil.padZeros(bitString, 8 - bitString.length() + 1);
      }

      if (bitString.charAt(3) != '1') {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Shifts by the O seconds and corrects by one hour when the instant's own daylight state differs
   * from the record's DST flag. Example with 600 seconds: both agree, subtract 600; instant in
   * standard time but flagged DST, subtract 4200; instant in daylight time but not flagged, add
   * 3000.
   */
  private BAbsTime adjustTimeStamp(BAbsTime inputTime, boolean isInDST, int seconds) {
    if (!inputTime.inDaylightTime() && !isInDST) {
      return inputTime.subtract(BRelTime.makeSeconds((long)seconds));
    } else if (!inputTime.inDaylightTime() && isInDST) {
      return inputTime.subtract(BRelTime.makeSeconds((long)(seconds + 3600)));
    } else if (inputTime.inDaylightTime() && !isInDST) {
      return inputTime.add(BRelTime.makeSeconds((long)(3600 - seconds)));
    } else {
      return inputTime.inDaylightTime() && isInDST ? inputTime.subtract(BRelTime.makeSeconds((long)seconds)) :
             inputTime;
    }
  }

  /**
   * Logs the total and returns a shallow copy, so callers can hold the list while this instance
   * keeps adding to its own.
   */
  @Override
  public List<BTrendRecord> getReceivedRecords() {
    if (this.log.isLoggable(Level.FINEST)) {
      this.log.log(Level.FINEST, String.format("Structured log import is complete. Read %d records", this.records.size()));
    }

    return (List)((ArrayList)this.records).clone();
  }
}
