/*
 * Hosts the alarm processor and pre-processor as child components and keeps a registry of alarm
 * source sessions keyed by session id. Incoming alarm frames are passed straight to the alarm
 * processor. Sessions are added, looked up and removed through methods that share one HashMap
 * guarded by alarmSourceSessionMeLock. spy() renders a snapshot of that registry as a table of
 * active TCP alarm sessions.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.FrameUtils;
import com.honeywell.trend.driver.comm.linklayer.IAlarmSourceInterface;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Manager of alarms. Alarms are received as frames and handed to the alarm
 * processor. It also keeps track of the alarm source sessions.
 */
@NiagaraType
@NiagaraProperties
({
 // The pre-processor defaults to BAlarmModifier, which leaves alarm records unchanged.
 @NiagaraProperty
 (
  name = "alarmProcessor",
  type = "BTrendAlarmProcessor",
  defaultValue = "new BTrendAlarmProcessor()",
  flags = 264
 ),
 @NiagaraProperty
 (
  name = "alarmPreProcessor",
  type = "BAlarmPreProcessor",
  defaultValue = "new BAlarmModifier()",
  flags = 264
 ),
 @NiagaraProperty
 (
  name = "triggerHistoryCollectionOnBBUF",
  type = "boolean",
  defaultValue = "true",
  flags = 8
 )
})
public final class BAlarmManager extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public final static Property alarmProcessor = newProperty(264, new BTrendAlarmProcessor(), null);
  public BTrendAlarmProcessor getAlarmProcessor(){return (BTrendAlarmProcessor)get(alarmProcessor);}
  public void setAlarmProcessor(BTrendAlarmProcessor v){set(alarmProcessor, v, null);}
  public final static Property alarmPreProcessor = newProperty(264, new BAlarmModifier(), null);
  public BAlarmPreProcessor getAlarmPreProcessor(){return (BAlarmPreProcessor)get(alarmPreProcessor);}
  public void setAlarmPreProcessor(BAlarmPreProcessor v){set(alarmPreProcessor, v, null);}
  public final static Property triggerHistoryCollectionOnBBUF = newProperty(8, true, null);
  public boolean getTriggerHistoryCollectionOnBBUF(){return getBoolean(triggerHistoryCollectionOnBBUF);}
  public void setTriggerHistoryCollectionOnBBUF(boolean v){setBoolean(triggerHistoryCollectionOnBBUF, v, null);}

	@Override
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BAlarmManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	/**
	 * Processes a new alarm.
	 */
	public final void processNewAlarmFrame(
		ResponseMessage alarmFrame,
		IAlarmSourceInterface sourceVCnc)
	{
		// Delegates to whatever processor the alarmProcessor property holds at the time, so
		// replacing that property changes how every later frame is handled.
		getAlarmProcessor().processNewAlarm(alarmFrame, sourceVCnc);
	}
	
	// Builds a fixed 10-byte reply to msg: the source and destination addresses are swapped, the
	// T1 to T3 and X1, X2 bytes are copied over unchanged, and parity is added last.
	private byte[] generateVCncAlarmAckFrame(
		ResponseMessage msg)
	{
		byte[] frameData = new byte[10];		
		frameData[0] = 2;
		//The destination is now the source. 
		frameData[1] = (byte)(msg.getSourceAddr() & 0xFF);		
		frameData[2] = (byte)(msg.getDestAddr() & 0xFF);		
		
		frameData[3] = msg.getT1();
		frameData[4] = msg.getT2();
		frameData[5] = msg.getT3();
		
		//Trans code.
		frameData[6] = 7;
		frameData[7] = msg.getX1();
		frameData[8] = msg.getX2();
		
		frameData[9] = 3;
		
		// Runs after every byte is set so that the parity covers the final values; the range
		// handed over starts at index 1.
		FrameUtils.addOddParity(
			frameData,
			1,
			frameData.length-1);
		
		return frameData;
	}
	
	public final boolean isParentLegal(BComponent parent)
	{
		// Restricts the manager to sitting directly under a BTrendNetwork.
		return parent instanceof BTrendNetwork;
	}
	
	@Override
	public final void spy(SpyWriter out) throws Exception
	{
		super.spy(out);
		
		// Clone the sessions
		HashMap<String, Object> sessionsCloned;
		synchronized(alarmSourceSessionMeLock)
		{
			sessionsCloned = new HashMap<>(alarmSourceSessions);
		}
			
		// Rows are built from the shallow copy taken above, so the live map isn't iterated while
		// writing; the TCP Connections property section is opened and closed at once and holds no
		// properties.
		out.startProps("TCP Connections");
		
		// End the properties
		out.endProps();
		
		out.startTable(true);
		
		// The title section of the table.
		out.trTitle("Active Sessions", 6);
		
		// The header of the table.
		out.tr("<b>Remote Endpoint</b>",
			"<b>Site GUID / MAC</b>",
			"<b>Lan</b>",
			"<b>Addr</b>",
			"<b>Op Mode</b>",
			"<b>Alarm Frame Count</b>");
			
		sessionsCloned.values().stream().forEach(o ->
		{
			// Only SiteTcpAlarmConnectionHandler sessions become rows; any other object stored in
			// the map is left out of the table.
			if(o instanceof SiteTcpAlarmConnectionHandler)
			{
				SiteTcpAlarmConnectionHandler handler =
					(SiteTcpAlarmConnectionHandler) o;
					
				// The site column joins GUID and MAC as GUID / MAC; with no GUID it shows just the
				// MAC, and with a GUID but no MAC it ends in " / ".
				out.tr(
					handler.getRemoteEpName() + " ["
						+ handler.getOperationalMode().name() + "]",
					(handler.getSiteGuid().isPresent() ?
						handler.getSiteGuid().get() :
						"") + (handler.getSiteGuid().isPresent() ? " / " : "")
						+
						(handler.getMacRoutingAddress().isPresent() ?
							handler.getMacRoutingAddress().get() :
							""),
					handler.getConnectedDeviceAddress().getLanAddress(),
					handler.getConnectedDeviceAddress().getDeviceAddress(),
					handler.getConnectionState().name(),
					handler.getRxAlarmCount());
			}
		});
		
		// End the table.
		out.endTable();
	}
	
	public final String getDebugName()
	{
		return TrendUtil.getDebugName(this, "Alarms");
	}
	
	protected TrendContextualisedLogger getLog()
	{
		return log;
	}
	
	private final TrendContextualisedLogger log =
		TrendLogUtil.getLogger(
			TrendLogUtil.LOGGER_NAMES.TREND_ALARMS,
			"[Alarm Manager]");
			
	// Maps session id to its connection object; the add, get and remove methods touch it only
	// while holding alarmSourceSessionMeLock, as HashMap itself isn't thread-safe.
	private final HashMap<String, Object> alarmSourceSessions =
		new HashMap<>();
	private final Object alarmSourceSessionMeLock = new Object();
	
	public Object removeSession(String sessionId)
	{
		if(log != null & log.isLoggable(Level.FINEST))
		{
			log.finest("Removing session id " + sessionId + '.');
		}
		
		synchronized(alarmSourceSessionMeLock)
		{
			// Returns the removed connection, or null when no session had that id.
			return alarmSourceSessions.remove(sessionId);
		}
	}
	
	public Object addSession(
		String sessionId,
		Object connection,
		boolean forceSessionReplacement)
	{
		if(log != null & log.isLoggable(Level.FINEST))
		{
			log.finest("Registering session id " + sessionId + '.');
		}
		
		synchronized(alarmSourceSessionMeLock)
		{
			// Replacement overwrites any existing entry and returns the connection it displaced,
			// or null if the id was new.
			if(forceSessionReplacement)
				return alarmSourceSessions.put(sessionId, connection);
				
			// Without replacement an existing entry is kept and returned, so a non-null result
			// tells the caller its new connection was not stored; null means it was added.
			return alarmSourceSessions.putIfAbsent(sessionId, connection);
		}
	}
	
	public Object getSession(String sessionId)
	{
		Object result = null;
		synchronized(alarmSourceSessionMeLock)
		{
			result = alarmSourceSessions.get(sessionId);
		}
		
		// Logging runs after the lock is released, so the slot path lookup for a BComponent result
		// doesn't hold up other session calls.
		if(log != null & log.isLoggable(Level.FINEST))
		{
			log.finest(
				String.format(
					"Looking up alarm session id %s. Result = %s.",
					sessionId,
					result instanceof BComponent ?
						((BComponent) result).getSlotPath().toDisplayString() :
						String.valueOf(result)));
		}
		return result;
	}
}
