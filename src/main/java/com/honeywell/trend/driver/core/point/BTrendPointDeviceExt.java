/*
 * Acts as a device's points extension: it fixes the device, proxy and folder types used for proxy
 * points, submits point discovery jobs through an action, and logs control points added or removed
 * while running. It also keeps a lock-guarded index from a module instance key to the proxy
 * extensions registered under it. Proxies join and leave the index through
 * addPointForModuleInstance and removePointForModuleInstance, and lookups return either a copy of
 * a list or its first entry. The logger's device prefix is applied only when started runs.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * TrendPointDeviceExt is the container of the learn folder for Trend device
 * driver.  The learn folder contains intellegent proxy points corresponding to
 * points on the device.  
 */
@NiagaraType
@NiagaraAction(
  name = "submitPointsDiscoveryJob",
  parameterType = "BDiscoverPointsJob",
  defaultValue = "new BDiscoverPointsJob()",
  returnType = "BOrd",
  flags = 4

)
public final class BTrendPointDeviceExt    
    extends BPointDeviceExt
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //
  // Actions
  //
  /**
   * Slot for the {@code submitPointsDiscoveryJob} action.
   *
   * @see   #submitPointsDiscoveryJob(BDiscoverPointsJob parameter)
   */
  public static final Action submitPointsDiscoveryJob =
    newAction(4,new BDiscoverPointsJob(), null);
  /**
   * Invoke the {@code submitPointsDiscoveryJob} action.
   *
   * @see   #submitPointsDiscoveryJob
   */
  public BOrd submitPointsDiscoveryJob(BDiscoverPointsJob parameter)
  { return (BOrd)invoke(submitPointsDiscoveryJob, parameter, null); }


  /**
   * Type for {@link BTrendPointDeviceExt}.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendPointDeviceExt.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // ******************* Private Members

  private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE);

  private static final Lexicon lex = Lexicon.make(BTrendNetwork.class);

  /**
   * Keyed by module instance string. Each list keeps registration order without duplicates, and
   * the add and remove methods never leave an empty list stored, so a present key always has at
   * least one proxy.
   */
  private HashMap<String,LinkedList<BTrendProxyExt>> primaryAlarmPoints = new HashMap<String,LinkedList<BTrendProxyExt>>();
  private Object primaryAlarmPointsLock = new Object();

  // ******************* Public Methods

  public LinkedList<BTrendProxyExt> getPointsForModuleInstance(String parameter) {
    // Returns a shallow copy taken under the lock, so the caller can iterate it while other
    // threads add or remove proxies; a key with no proxies gives an empty list.
    synchronized(primaryAlarmPointsLock) {
      LinkedList<BTrendProxyExt> list = primaryAlarmPoints.get(parameter);
      return list == null ? new LinkedList<BTrendProxyExt>() : (LinkedList<BTrendProxyExt>)list.clone();
    }
  }

  /**
   * Registering the same proxy twice under one key has no effect; the contains check compares with
   * equals.
   */
  public void addPointForModuleInstance(String parameter,BTrendProxyExt point) {
    LinkedList<BTrendProxyExt> list;
    synchronized(primaryAlarmPointsLock) {
      list = (LinkedList<BTrendProxyExt>)primaryAlarmPoints.get(parameter);
      if (list == null) {
        list = new LinkedList<BTrendProxyExt>();
        list.add(point);
        primaryAlarmPoints.put(parameter, list);
      } else {
        if (!list.contains(point)) {
          list.add(point);
        }
      }
    }
  }

  /**
   * Returns the first point for the module instance, falling back to the user defined ("USR_") entry.
   */
  public BTrendProxyExt getProxyForModuleInstance(String parameter) {
    // When the key has no proxies, retries with the key prefixed by USR_; for example a lookup of
    // X falls back to USR_X. The first registered proxy is returned, or null when neither key has
    // one. The lock keeps the lists from changing while they are read.
    synchronized(primaryAlarmPointsLock) {
      LinkedList<BTrendProxyExt> points = (LinkedList<BTrendProxyExt>)primaryAlarmPoints.get(parameter);
      if (points == null || points.isEmpty()) {
        parameter = "USR_".concat(parameter);
        points = (LinkedList<BTrendProxyExt>)primaryAlarmPoints.get(parameter);
        if (points != null && !points.isEmpty()) {
          return points.getFirst();
        }
        return null;
      }
      return points.getFirst();
    }
  }

  /**
   * Removing from an unknown key does nothing; removing the last proxy drops the key.
   */
  public void removePointForModuleInstance(String parameter,BTrendProxyExt point) {
    LinkedList<BTrendProxyExt> list;
    synchronized(primaryAlarmPointsLock) {
      list = (LinkedList<BTrendProxyExt>)primaryAlarmPoints.get(parameter);
      if (list == null) return;
      list.remove(point);
      if (list.isEmpty()) {
        primaryAlarmPoints.remove(parameter);
      }
    }
  }

  /**
   * Prints one line per key to standard output, such as key = {path1,path2} built from each
   * proxy's slot path. The lock is held so the map cannot change during printing.
   */
  public void dumpStructure() {
    synchronized(primaryAlarmPointsLock) {
      for (Map.Entry<String, LinkedList<BTrendProxyExt>> entry : primaryAlarmPoints.entrySet()) {
        StringBuilder sb = new StringBuilder();
        sb.append(entry.getKey()).append(" = {")
        .append(entry.getValue().stream().map(x -> x.getSlotPath().toString()).collect(Collectors.joining(","))).append("}");
        System.out.println(sb.toString());
      }
    }
  }

  @Override
  public void added(Property property,Context context)
  {
    super.added(property, context);
    BValue value = get(property);
    // Nothing is logged while stopped, while the station is being decoded from storage, or for
    // children that are not control points, such as folders.
    if (!isRunning() ||
         context == Context.decoding ||
        !(value instanceof BControlPoint) )
      return;

    // A point whose proxy is not a BTrendProxyExt, or has none, throws here and is simply not
    // logged.
    try {
      if (log.isLoggable(Level.INFO)) {
        BControlPoint p = (BControlPoint) value;
        log.info(String.format("New control point for module \"%s\" added to the station.", ((BTrendProxyExt)p.getProxyExt()).getTrendItemReference()));
      }
    } catch (Exception ignored) {
      //This is only informational
    }
  }

  @Override
  public void removed(Property property, BValue value, Context context) {
    super.removed(property, value, context);
    // Unlike added, removal is also logged during decoding; it only needs the extension to be
    // running and the value to be a control point.
    if (!isRunning() ||
         !(value instanceof BControlPoint) )
      return;

    try {
      if (log.isLoggable(Level.INFO)) {
        BControlPoint p = (BControlPoint) value;
        log.info(String.format("Control point for module \"%s\" removed from the station.", ((BTrendProxyExt)p.getProxyExt()).getTrendItemReference()));
      }
    } catch (Exception ignored) {
      //This is only informational
    }

  }
  
  /**
   * Return the type of device to put the point device extension under.
   */
  public final Type getDeviceType()    
  { 
    // Ties this extension to BTrendDevice.
    return BTrendDevice.TYPE; 
  }
  
    /**
   * Return the type of device points to use.
   */
  @Override
  public final Type getProxyExtType()
  {
    // Proxy points created under this extension use BTrendProxyExt.
    return BTrendProxyExt.TYPE; 
  }
  
  /**
   * Return the icon to use for the learn folder.
   */
  private static final BIcon icon = BIcon.make( "module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/Pointfolder.png" );
  public BIcon getIcon() { return icon; }
    
  /**
   * Will not return null
   */
  @Override
  public final Type getPointFolderType() {
    // New point folders under this extension are created as BTrendPointFolder.
    return BTrendPointFolder.TYPE;
  }
  
  @Override
  public void started()
    throws Exception
  {
    super.started();
    
    // Assumes the parent device is a BTrendDevice; the prefix is read from it once, each time the
    // extension starts.
    log.setContextPrefix(((BTrendDevice)this.getDevice()).getLoggerPrefix());
  }
  
  // ******************* Public Methods
  
  /**
   * Submit the job.
   */
  public BOrd doSubmitPointsDiscoveryJob(BDiscoverPointsJob job, Context cx)
  {
    // Runs when the submitPointsDiscoveryJob action is invoked, and returns the ord that the job's
    // submit gives back.
    return job.submit(cx);  
  }
}
