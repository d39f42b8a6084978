/*
 * Models one virtual CNC connection as a Niagara component: it tracks connection state, the
 * negotiated address and transfer mode, down/alarm status, and recovery after failures, while
 * concrete subclasses supply the physical transport. Outgoing requests go through a
 * VcncCommunicator, which builds VCncCommunicationTask objects and hands them to
 * TransactionDispatcher, optionally with a direct consumer that feeds vcncMsgMgr. Incoming frames
 * reach processUnsolicitedCncFrame or processUnsolicitedNonCncFrame, which either complete a task
 * looked up in txMatcher or answer polls and text requests. Connection outcomes flow through
 * connectionSuccess and connectionFailure, which update status, alarms, the recovery processor and
 * weakly held state listeners. started() must run before messaging, because it creates vcncMsgMgr
 * and txMatcher.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.alarm.BAlarmManager;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.backgroundtasks.VCncRecoveryProcessor;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsReply;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsReply;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmTimestamps;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An abstract representation of a virtual CNC.
 </p>
 This class is abstract and needs to be extended to provide an implementation to suite a particular network protocol.
 */
@NiagaraType
@NiagaraProperties({
        // Writing connectionState triggers changed(), which rebuilds the cached connected address
        // and, for TCP subclasses, the alarm session; the -1 defaults of deviceAddress and
        // lanAddress are turned into 0 when that address is built.
        @NiagaraProperty(name = "connectionState", type = "BVCncConnectionStateEnum", defaultValue = "BVCncConnectionStateEnum.disconnected", flags = 267),
        @NiagaraProperty(name = "connectionMode", type = "BConnectedMode", defaultValue = "BConnectedMode.NoSecurity7Bit", flags = 267),
        /* vCNC system 'host' address. */
        @NiagaraProperty(name = "deviceAddress", type = "int", defaultValue = "-1", flags = 265),
        /* The address of a given VDevice on a LAN where the Device address of the vCNC is '0' */
        @NiagaraProperty(name = "lanAddress", type = "int", defaultValue = "-1", flags = 265),
        @NiagaraProperty(name = "priority", type = "BVCncConnectionPriority", defaultValue = "BVCncConnectionPriority.primary", flags = 264),
        @NiagaraProperty(name = "vCncCommunicationProfile",
                type = "BOrd",
                defaultValue = "BOrd.NULL",
                flags = 264,
                facets = {
                       @Facet(name = "\"fieldEditor\"", value = "BString.make(\"TrendN4:VCncConnectionProfileFE\")"),
                       @Facet(name = "\"uxFieldEditor\"", value = "BString.make(\"TrendN4:VCncConnectionProfileEditor\")")
                }),
        @NiagaraProperty(name = "status", type = "BStatus", defaultValue = "BStatus.ok", flags = 75),
        @NiagaraProperty(name = "alarmTimes", type = "BAlarmTimestamps", defaultValue = "new BAlarmTimestamps()", flags = 5),
        @NiagaraProperty(name = "alarmClass", type = "String", defaultValue = "defaultAlarmClass", facets = @Facet(name = "\"fieldEditor\"", value = "BString.make(\"alarm:AlarmClassFE\")")),
})
@NiagaraAction(name = "ackAlarm",
        flags = 4,
        parameterType = "alarm:AlarmRecord",
        defaultValue = "new BAlarmRecord()",
        returnType = "baja:Boolean")

public abstract class BVirtualCnc2 extends BComponent implements IVCncInterface, ITrendFrameConstants, IAlarmSourceInterface, BIAlarmSource
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.honeywell.trend.driver.comm.linklayer.BVirtualCnc2(3940698727)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "connectionState"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code connectionState} property.
   * @see #getConnectionState
   * @see #setConnectionState
   */
  public static final Property connectionState = newProperty(267, BVCncConnectionStateEnum.disconnected, null);
  
  /**
   * Get the {@code connectionState} property.
   * @see #connectionState
   */
  public BVCncConnectionStateEnum getConnectionState() { return (BVCncConnectionStateEnum)get(connectionState); }
  
  /**
   * Set the {@code connectionState} property.
   * @see #connectionState
   */
  public void setConnectionState(BVCncConnectionStateEnum v) { set(connectionState, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectionMode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code connectionMode} property.
   * @see #getConnectionMode
   * @see #setConnectionMode
   */
  public static final Property connectionMode = newProperty(267, BConnectedMode.NoSecurity7Bit, null);
  
  /**
   * Get the {@code connectionMode} property.
   * @see #connectionMode
   */
  public BConnectedMode getConnectionMode() { return (BConnectedMode)get(connectionMode); }
  
  /**
   * Set the {@code connectionMode} property.
   * @see #connectionMode
   */
  public void setConnectionMode(BConnectedMode v) { set(connectionMode, v, null); }

////////////////////////////////////////////////////////////////
// Property "deviceAddress"
////////////////////////////////////////////////////////////////
  
  /**
   * vCNC system 'host' address.
   * @see #getDeviceAddress
   * @see #setDeviceAddress
   */
  public static final Property deviceAddress = newProperty(265, -1, null);
  
  /**
   * Get the {@code deviceAddress} property.
   * vCNC system 'host' address.
   * @see #deviceAddress
   */
  public int getDeviceAddress() { return getInt(deviceAddress); }
  
  /**
   * Set the {@code deviceAddress} property.
   * vCNC system 'host' address.
   * @see #deviceAddress
   */
  public void setDeviceAddress(int v) { setInt(deviceAddress, v, null); }

////////////////////////////////////////////////////////////////
// Property "lanAddress"
////////////////////////////////////////////////////////////////
  
  /**
   * The address of a given VDevice on a LAN where the Device 
   * address of the vCNC is '0'
   * @see #getLanAddress
   * @see #setLanAddress
   */
  public static final Property lanAddress = newProperty(265, -1, null);
  
  /**
   * Get the {@code lanAddress} property.
   * The address of a given VDevice on a LAN where the Device 
   * address of the vCNC is '0'
   * @see #lanAddress
   */
  public int getLanAddress() { return getInt(lanAddress); }
  
  /**
   * Set the {@code lanAddress} property.
   * The address of a given VDevice on a LAN where the Device 
   * address of the vCNC is '0'
   * @see #lanAddress
   */
  public void setLanAddress(int v) { setInt(lanAddress, v, null); }

////////////////////////////////////////////////////////////////
// Property "priority"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code priority} property.
   * @see #getPriority
   * @see #setPriority
   */
  public static final Property priority = newProperty(264, BVCncConnectionPriority.primary, null);
  
  /**
   * Get the {@code priority} property.
   * @see #priority
   */
  @Override
  public BVCncConnectionPriority getPriority() { return (BVCncConnectionPriority)get(priority); }
  
  /**
   * Set the {@code priority} property.
   * @see #priority
   */
  public void setPriority(BVCncConnectionPriority v) { set(priority, v, null); }

////////////////////////////////////////////////////////////////
// Property "vCncCommunicationProfile"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code vCncCommunicationProfile} property.
   * @see #getVCncCommunicationProfile
   * @see #setVCncCommunicationProfile
   */
  public static final Property vCncCommunicationProfile = newProperty(264, BOrd.NULL, BFacets.make(BFacets.make("fieldEditor", BString.make("TrendN4:VCncConnectionProfileFE")),BFacets.make("uxFieldEditor", BString.make("TrendN4:VCncConnectionProfileEditor"))));
  
  /**
   * Get the {@code vCncCommunicationProfile} property.
   * @see #vCncCommunicationProfile
   */
  public BOrd getVCncCommunicationProfile() { return (BOrd)get(vCncCommunicationProfile); }
  
  /**
   * Set the {@code vCncCommunicationProfile} property.
   * @see #vCncCommunicationProfile
   */
  public void setVCncCommunicationProfile(BOrd v) { set(vCncCommunicationProfile, v, null); }

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmTimes"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmTimes} property.
   * @see #getAlarmTimes
   * @see #setAlarmTimes
   */
  public static final Property alarmTimes = newProperty(5, new BAlarmTimestamps(), null);
  
  /**
   * Get the {@code alarmTimes} property.
   * @see #alarmTimes
   */
  public BAlarmTimestamps getAlarmTimes() { return (BAlarmTimestamps)get(alarmTimes); }
  
  /**
   * Set the {@code alarmTimes} property.
   * @see #alarmTimes
   */
  public void setAlarmTimes(BAlarmTimestamps v) { set(alarmTimes, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmClass"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmClass} property.
   * @see #getAlarmClass
   * @see #setAlarmClass
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")));
  
  /**
   * Get the {@code alarmClass} property.
   * @see #alarmClass
   */
  public String getAlarmClass() { return getString(alarmClass); }
  
  /**
   * Set the {@code alarmClass} property.
   * @see #alarmClass
   */
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

////////////////////////////////////////////////////////////////
// Action "ackAlarm"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ackAlarm} action.
   * @see #ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code ackAlarm} action.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualCnc2.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   final class VcncCommunicator extends BaseMessageCommunicator{
        /**
         * Null until setImmediateDispatch() is called; while it stays null, startTransaction uses
         * the dispatcher's default route and not this consumer.
         */
        private VCncDirectDispatcher directDispatcher;
        /**
         * Resolved once from the owning component tree when the communicator is built, so it is
         * fixed for the communicator's lifetime.
         */
        private final BTrendNetwork network;
        private VcncCommunicator(){
            network = TrendUtil.getTrendNetwork(BVirtualCnc2.this);
        }
        @Override
        protected CompletableMessagingManagerTask makeCommsTask(RequestMessage fr, int dispatchTo, int responseTo){
            // Every task made here is a VCncCommunicationTask bound to the network's notification
            // manager and to this vCNC, which is what lets startTransaction cast it safely.
            return new VCncCommunicationTask(network.getNotificationManager(),
                    fr,
                    dispatchTo,
                    responseTo,
                    BVirtualCnc2.this);
        }

        @Override
        protected void startTransaction(TransactionPriority p, CompletableMessagingManagerTask commsTask) {
            // Choosing between the two overloads decides who consumes the queued task: with a
            // direct dispatcher it goes to this vCNC's messaging manager through consume().
            if(directDispatcher!=null){
                TransactionDispatcher.startTransaction(p,BVirtualCnc2.this,directDispatcher,(VCncCommunicationTask) commsTask);
            }else{
                TransactionDispatcher.startTransaction(p,BVirtualCnc2.this,(VCncCommunicationTask) commsTask);
            }

        }
        /**
         * Only affects this communicator instance; getCommunicator() returns a new communicator on
         * each call, so another caller keeps the default dispatch.
         */
        void setImmediateDispatch(){
           directDispatcher = new VCncDirectDispatcher(BVirtualCnc2.this);
        }
    }

    // Consumer that sends queued tasks straight to the owning vCNC's messaging manager; it holds a
    // strong reference to the vCNC it was built for.
    static final class VCncDirectDispatcher implements ICommsTaskConsumer{
        private final BVirtualCnc2 cnc;
        VCncDirectDispatcher(BVirtualCnc2 cnc){
            this.cnc = cnc;
        }
        /**
         * Called by network or vCNC to process the qued task.
         *
         * @param task The task to consume.
         */
        @Override
        public void consume(MessagingManagerTask task) {
            // The cast requires every task passed in to be a PrimaryCommunicationTask, and
            // vcncMsgMgr must already exist, which holds only after started().
            cnc.vcncMsgMgr.dispatchTask((PrimaryCommunicationTask) task);
        }
    }


    /**
     * Default constructor for a BVirtualCnc2 object.
     */
    protected BVirtualCnc2()
    {
        // The system property is read once per instance here; setConnectionAlarmGenerationEnabled
        // can override the cached value later.
        generateConnectionAlarms = connectionAlarmsEnabled();
    }

    /**
     * Enable/disble the automatic generation of vCNC connection alarms.  These alarms are enabled by default and can be disabled using a station system property.
     */
    public boolean connectionAlarmsEnabled(){
        // Read inside doPrivileged so that the property lookup runs with this code's own
        // permissions when a security manager is active.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                // Defaults to enabled; Boolean.parseBoolean accepts only a case-insensitive
                // "true", so any other value such as "yes" or "1" turns the alarms off.
                return Boolean.parseBoolean( System.getProperty("trend.vcnc.connectionAlarmsEnabled", "true"));
            }
        });
    }

    /**
     * @return The icon for this BVirtualCnc2 instance.
     */
    public BIcon getIcon()
    {
        return ICON;
    }

    @Override
    public TrendDeviceAddress getConnectedDeviceAddress() {
        // Null until the first transition to the connected state or until determindVCncAddress
        // sets it.
        return cncAddress;
    }

    private TrendDeviceAddress cncAddress = null;

    // Returns null in two cases: an unset ord, or an ord that cannot be resolved; the second case
    // is only logged at FINEST.
    @Override
    public BVCncCommunicationProfile getCommunicationsProfile(){
        if(getVCncCommunicationProfile().isNull()){
            return null;
        }
        try {
            return (BVCncCommunicationProfile) getVCncCommunicationProfile().resolve(this).get();
        } catch (UnresolvedException e) {
            if(log.isLoggable(Level.FINEST)){
                log.log(Level.FINEST,"Unable to resolve vCNC communicatio profile from ord.",e);
            }
        }
        return null;
    }

    @Override
    public boolean isPermanentConnection() {
        // With no resolvable profile the connection counts as not permanent, so
        // isOnDemandConnection() then reports true.
        BVCncCommunicationProfile profile = getCommunicationsProfile();
        if(profile!=null){
            return profile.getPermanentConnection();
        }
        return false;
    }

    @Override
    public boolean isOnDemandConnection() {
        return !isPermanentConnection();
    }

    @Override
    public boolean isTransientConnectionCheckCnc() {
        // A vCNC that is not both running and mounted always counts as transient. Otherwise the
        // result comes from bit 2 of the flags on this vCNC's slot in its parent; when it is set,
        // connectionFailure does not place the vCNC into recovery.
        if(isRunning()&&isMounted()){
            final Property property = getPropertyInParent();
            final BComplex parent = getParent();
            return (parent.getFlags(property) & 2) > 0;
        }
        return true;
    }

    /**
     * Gets a reference to the owning BVCncConnectionManager.
     */
    public final BVirtualCncConnectionManager2 getVCncManager() {
        // Starts the search at the parent and walks upward; it returns null when no
        // BVirtualCncConnectionManager2 is an ancestor.
        BComplex parent = getParent();
        while ((parent != null) && !(parent instanceof BVirtualCncConnectionManager2)) {
            parent = parent.getParent();
        }
        return (BVirtualCncConnectionManager2) parent;
    }

    @Override
    public MessageCommunicator getCommunicator(){
        // A fresh communicator per call, each with its own network lookup and no direct dispatcher
        // until setImmediateDispatch is called.
        return new VcncCommunicator();
    }
    /**
     * Enumeration listing all possible vCNC disconnection scenarios.
     */
    protected enum DisconnectionReason{
        /**
         * Disconnection appears to be the result of normal operation
         */
        NORMAL_DISCONNECTION,
        /**
         * General connection failure
         */
        GENERAL_CONNECTION_FAILURE,
        /**
         * Reject by supervisory CNC
         */
        SVCNC_AUTHENTICATION_FAILURE
    }

    // Acts only on the connected state; other states leave the cached address and the alarm
    // session untouched.
    private void newConnectionState(BVCncConnectionStateEnum newState){
        if(newState== BVCncConnectionStateEnum.connected) {
            short lanAddress = (short) getLanAddress();
            short deviceAddress = (short) getDeviceAddress();
            // Casts to short and clamps values below 1 to 0: lanAddress -1 with deviceAddress 12
            // gives address (0, 12), and both at their -1 defaults give (0, 0).
            cncAddress = new TrendDeviceAddress(lanAddress < 1 ? (short) 0 : lanAddress,
                    deviceAddress < 1 ? (short) 0 : deviceAddress);
        }

        // Only TCP subclasses register an alarm-manager session, keyed by the system handle, the
        // remote address and the remote bound port joined with ';'.
        if(newState == BVCncConnectionStateEnum.connected && this instanceof BTcpVirtualCnc2){
            BTcpVirtualCnc2 tcpVCnc = ((BTcpVirtualCnc2) this);
            BTrendNetwork trendNetwork = TrendUtil.getTrendNetwork(this);
            BAlarmManager alMan = trendNetwork.getAlarmManager();
            alarmSessionId = Optional.of(TrendUtil.getTrendSystem(this).getHandle() + ";" + tcpVCnc.getRemoteAddress() + ";" + tcpVCnc.getRemoteBoundPort());
            alMan.addSession(alarmSessionId.get(),tcpVCnc,true);
        }
    }

    // Empty until a TCP vCNC connects; stopped() removes the session and resets it to empty.
    private Optional<String> alarmSessionId = Optional.empty();

    private String cncPollResponseHex;
    // Stores the bytes as hex text so spy and debug output can show them; null clears the stored
    // value.
    public void setCncWPollResponse(byte[] wcomms){
        if(wcomms==null){
            cncPollResponseHex=null;
        }else{
            cncPollResponseHex=ByteArrayUtil.toHexString(wcomms);
        }
    }
    public String getCncWPollResponseHex() {
        return cncPollResponseHex;
    }

    // Caches the address and also writes both properties, then tells listeners on a background
    // thread; the property writes do not reach the connectionState branch of changed().
    protected void determindVCncAddress(TrendDeviceAddress vcncAddress) {
        cncAddress = vcncAddress;
        setLanAddress(vcncAddress.getLanAddress());
        setDeviceAddress(vcncAddress.getDeviceAddress());
        notifyListenersOfNewState(VcncStateListener.ConnectionState.READ_CNC_NET_ADDR);
    }
    protected void updateOperationalMode(boolean eightBit,boolean useEncryption){
        // Encryption takes priority over the eight-bit flag: (eightBit=false, useEncryption=true)
        // still selects EightBitNoChkSum together with the security mode.
        if(useEncryption){
            operationTransferMode = CommMode.EightBitNoChkSum;
            setConnectionMode(BConnectedMode.SecurityVersion1Active);
        }else if(eightBit){
            setConnectionMode(BConnectedMode.NoSecurity8Bit);
            operationTransferMode = CommMode.EightBitNoChkSum;
        }else{
            setConnectionMode(BConnectedMode.NoSecurity7Bit);
            // The only branch that keeps seven-bit transfer, which is also the field's initial
            // value.
            operationTransferMode = CommMode.SevenBit;
        }
    }
    @Override
    public CommMode getOperationalMode() {
        return operationTransferMode;
    }
    /* ************************************************************
     * This method is called when the connection process has succeeded.
        Implementation specific actions can be defined here.
     */
    protected abstract void connectionSequenceHasSucceeded();

    /* ************************************************************
        This method is called when the connection process has failed during setup.
        Sub-classes should clean up during the disconnection.
     */
    protected abstract void connectionSequenceHasFailed(BVCncConnectionStateEnum connectionState,DisconnectionReason reason,String descOnFail);

    /*
    Defines the overall mode of operation for this vCNC.
     */
    protected CommMode operationTransferMode = CommMode.SevenBit;

    protected void notifyListenersOfNewState(VcncStateListener.ConnectionState state){
        // Listeners run on the shared background pool, so the caller never blocks on them.
        // Iteration works on a snapshot of the copy-on-write list, and an exception from one
        // listener is logged at FINEST without stopping the rest.
        BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
            for (WeakReference<VcncStateListener> vcncStateListener : vcncStateListeners) {
                VcncStateListener listener = vcncStateListener.get();
                if(listener!=null){
                    try{
                        listener.onVCncStateChange(state,this);
                    }catch(Exception e){
                        if(log.isLoggable(Level.FINEST)){
                            log.log(Level.FINEST,"Unexpected error notifiying listener of vCNC state change.",e);
                        }
                    }
                }
            }
        });
    }

    // Listeners are held weakly, so registration does not keep them alive; collected entries are
    // skipped during notification and pruned by deregisterStateListener.
    private final CopyOnWriteArrayList<WeakReference<VcncStateListener>> vcncStateListeners = new CopyOnWriteArrayList<>();
    // Created in started(); it is null before that, so dispatch paths that use it need the
    // component to have started.
    protected VCncMessagingManager vcncMsgMgr;

    /**
     * The number of sequential connection failures.
     */
    protected int sequentialConnectionFailures;

    /**
     * Method to register for connection state changes.
     * @param listener Listener instance
     */
    @Override
    public void registerStateListener(VcncStateListener listener) {
        // Registration is refused until the component is mounted. Registering the same listener
        // twice adds two entries, and it is then notified twice.
        if(!isMounted()){
            throw new IllegalStateException("Cannot attach a listener to an unmounted vcnc");
        }
        vcncStateListeners.add(new WeakReference<VcncStateListener>(listener));
    }
    /**
     * Method to de-register for connection state changes.
     * @param listener Listener instance
     */
    @Override
    public void deregisterStateListener(VcncStateListener listener) {
        // Removes every entry for this listener, duplicates included, and in the same pass drops
        // any entries whose referent has been collected.
        vcncStateListeners.removeIf(x -> x.get() == listener||x.get()==null);
    }

    // Restricts placement so that this vCNC can only be added under a
    // BVirtualCncConnectionManager2.
    public final boolean isParentLegal(BComponent parent)
    {
        return parent instanceof BVirtualCncConnectionManager2;
    }

    @Override
    public void changed(Property p, Context cx)
    {
        // Property changes are ignored entirely whenever no station is present.
        if(Sys.getStation() == null){
            return;
        }
        if(p.equals(connectionState))
        {
            // Ordinals 0, 1 and 1000 each call newConnectionState, which only does work for the
            // connected state; any other ordinal is ignored here.
            switch(getConnectionState().getOrdinal()){
                case 0:
                    newConnectionState(getConnectionState());
                    break;
                case 1:
                    newConnectionState(getConnectionState());
                    break;
                // Besides rebuilding state, this ordinal clears the sequential failure counter
                // that connectionFailure increments.
                case 1000:
                    sequentialConnectionFailures = 0;
                    newConnectionState(getConnectionState());
                    break;
                default:
                    break;
            }
        }else if(p == vCncCommunicationProfile){
            // A null context or the decoding context skips the reaction, so loading a saved
            // profile ord does not start a connection.
            if(cx!=null&&!cx.equals(Context.decoding)){
                onCommunicationProfileChanged();
            }
        }else if(p == alarmClass){
            // Keeps the alarm support's class in step with the property; started() does the same
            // once at startup.
            alarmSupport.setAlarmClass(getAlarmClass());
        }
    }

    // Ignored unless running. A switch to permanent starts a connection only when none is
    // connected, connecting or waiting in recovery, which avoids overlapping attempts. In every
    // running case the manager is told, so it can react to on-demand profiles too.
    protected void onCommunicationProfileChanged(){
        if(!isRunning()){
            return;
        }
        if(isPermanentConnection()){
            if(log.isLoggable(Level.FINE)){
                log.fine("CNC profile changed to a permanent connection.");
            }
            if(!isConnected()&&!isConnecting()&&!isInRecoveryProcessor()){
                activateConnection();
            }
        }else {
            if(log.isLoggable(Level.FINE)){
                log.fine("CNC profile changed to an on-demand connection.");
            }
        }
        final BVirtualCncConnectionManager2 manager = getVCncManager();
        if(manager!=null){
            manager.cncProfileChanged(this);
        }
    }

    @Override
    public void started() throws Exception{
        super.started();

        // Prefix pattern "<system prefix> [CNC <display name>]" is shared by the logger and the
        // transaction matcher, so their log lines can be correlated.
        String loggerPrefix = String.format("%s [CNC %s]",TrendUtil.getTrendSystem(this).getLoggerPrefix(),getDisplayName(null));
        log.setContextPrefix(loggerPrefix);
        alarmSupport.setAlarmClass(getAlarmClass());

        txMatcher = new TransactionMatcher(loggerPrefix);

        // Both txMatcher and vcncMsgMgr are created on every start and exist before the manager is
        // notified below.
        vcncMsgMgr = new VCncMessagingManager(this);
        // Clears bit 4 from the alarmClass slot flags and keeps the other bits as they are.
        final int flag = getFlags(alarmClass);
        setFlags(alarmClass,flag&~4);

        final BVirtualCncConnectionManager2 mgr = getVCncManager();
        if(mgr!=null)
            mgr.onChildCncStarted(this);
    }

    @Override
    public void stopped() throws Exception {
        // The manager is told synchronously, but teardown goes to the connection pool so that
        // stopped() returns without waiting on it.
        super.stopped();
        final BVirtualCncConnectionManager2 mgr = getVCncManager();
        if(mgr!=null)
            mgr.onChildCncStopped(this);

        BackgroundCommsProcessors.instance().connectionTaskThdPool.submit(() -> {
            // The order matters: leave recovery first so that no recovery attempt reconnects
            // during shutdown, then shut the connection down, then drop the alarm-manager session
            // if one was registered.
            if(isInRecoveryProcessor()){
                removeFromRecoveryProcessor();
            }
            shutdownConnectionProcess(true);
            BAlarmManager alarmManager = getNetworkRef().getAlarmManager();
            if(alarmManager!=null&&alarmSessionId.isPresent()){
                alarmManager.removeSession(alarmSessionId.get());
                alarmSessionId = Optional.empty();
            }
        });
    }

    @Override
    public Optional<String> getAlarmManagerSessionId() {
        return alarmSessionId;
    }

    /*
----------------------- Public methods ---------------------------
 */

    /**
     * Returns the naming conventions for objects of this type , overridden here to provide a more user friendly name in spy.
     *
     * @return The name for the instance.
     */
    public final String getDebugName()

    {
        // Supplies the "VirtualCnc2" label to the shared debug-name helper used for spy output.
        return TrendUtil.getDebugName(this, "VirtualCnc2");
    }

    /**
     * Requests activation of the connection through the owning connection manager.
     *
     * @return true if a connection manager was found and the connection request
     * was passed to it, otherwise false.
     */
    @Override
    public final boolean activateConnection() {
        // Unlike getVCncManager, the search starts at this component itself; false means no
        // manager was found and no request was made.
        final BVirtualCncConnectionManager2 mgr = getConnectionMgr();
        if(mgr!=null){
            mgr.kickoffConnection(this);
            return true;
        }
        return false;
    }

    @Override
    public VCncMessagingManager getMessagingMediator() {
        return vcncMsgMgr;
    }
    /*
    ---------------------------- Sub-Class Details And Requirements
    -------------------------------
     */

    /**
     * This method is used to setup all lower level connections be it say TCP or
     * serial.
     * <p>
     * <p>
     * For example this method may attempt to open a socket connection based on
     * the details stored in the BTcpVCnc to establish a physical connection.
     * <p>
     * <p>
     * When this method has returned a connection state callback will be issued
     * for success or failure.
     *
     * @return A boolean to indicate if any physical setup of the connection was
     * successful. A false return value will indicate that a failed status (TRUE)
     * will be returned in a connection state change.
     */
    protected abstract boolean activateConnectionProcess();

    /**
     * This method is used to execute the so called connection sequence on the vCNC.
     * @param isReconnect Pass true if this is a reconnection attempt (i.e it's not the first connection attempt).
     */
    public abstract void runConnectionSequence(boolean isReconnect);

    @Override
    public abstract void deactivateConnection();

    /**
     * This method is used by passing the physical connection process and passing
     * back to the next frame processing layer an idea of whether or not the
     * underlying connection is up and working or not.
     *
     * @return A boolean value indicating whether or not the underlying layer can
     * send or the connection is really connected (if this returns true the
     * system
     * will have access to all comms levels
     */
    @Override
    public abstract boolean isConnected();


    /**
     * Determins if shutdown is possible at this time.
     *
     * @return TRUE if shutdown is allowed to proceed.
     */
    public abstract boolean shutdownPossible();

    // // Physical Transport
    // Interface APIs   // //

    /**
     * This method is called during setup of a new, or restored connection, to
     * determine if the physical connection itself is setup and ready to send
     * and receive data.
     *
     * @return A boolean value indicating whether or not the physical
     * connection is connected and ready.
     */
    public abstract boolean isReady();

    /**
     * Retrieves the current down status of this BVCnc.
     *
     * @return The alarm 'down', or not, state of this bit.
     */
    @Override
    public boolean isDown() {
        return getStatus().isDown();
    }


    /**
     * This method is called to determine if the underlying connection, this be serial or TCP
     * have been setup enough to send ANY traffic to a connected device.
     *
     * @return A boolean value indicating whether or not the system and IP stack
     * can support receiving data (does not mean the far connected device is truly
     * connected) if this returns true
     */
    public abstract boolean isSetup();


    /**
     * This method is called to declare that on this connection a failure of the
     * communications has occurred.
     * <p>
     * Calling this method on say a serial link or TCP connection after this point
     * subsequent calls will be ignored to the receiving upper layer frame
     * processing system , until such time as a new physical connection has
     * been successfully realised.
     *
     * @param reason The reason for the disconnection.
     */
    protected void connectionFailure(DisconnectionReason reason) {

        //Audit the number of sequential failures to re-connect up to a specific limit
        if (sequentialConnectionFailures != Integer.MAX_VALUE) {
            // The counter stops at Integer.MAX_VALUE and never wraps to a negative value; listener
            // notification below still happens at that cap.
            sequentialConnectionFailures++;
            TrendContextualisedLogger log = getLog();
            if(log.isLoggable(Level.FINE)){
                log.fine(String.format("The number of sequential connection failures for this vCNC is now %d.",sequentialConnectionFailures));
            }
            // Checking membership and then adding or reporting happens under
            // recoveryProcessorLock, so a concurrent success or stop cannot interleave between the
            // two steps.
            synchronized(recoveryProcessorLock) {
                getPropertyInParent();
                if (!isTransientConnectionCheckCnc()) {
                    //If the CNC is our 'main' CNC i.e a child connection begin the connection
                    //recovery process.
                    if (!isInRecoveryProcessor()) {
                        // The first failure registers the vCNC for recovery; later failures while
                        // it is registered are reported to the existing scheduled recovery.
                        addToRecoveryProcessor();
                    }else{
                        connectionRecovery.connectionFailed();
                    }
                }
            }
        }
        // NORMAL_DISCONNECTION produces no listener notification; only the two failure reasons map
        // to listener states.
        if(reason == DisconnectionReason.GENERAL_CONNECTION_FAILURE){
                notifyListenersOfNewState(VcncStateListener.ConnectionState.DISCONNECTION_CONNECTION_ISSUE);
        }else if(reason == DisconnectionReason.SVCNC_AUTHENTICATION_FAILURE){
                notifyListenersOfNewState(VcncStateListener.ConnectionState.DISCONNECTION_SECURITY_REJECTED);
        }
    }

    public void addToRecoveryProcessor(){
        synchronized(recoveryProcessorLock) {
            // Idempotent: when the vCNC is already registered, the existing scheduled recovery is
            // kept and no second one is created.
            if (connectionRecovery == null) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Setting up vCNC for automatic connection recovery.");
                }
                connectionRecovery = BVirtualCncConnectionManager2.getRecoveryProcessor().addCnc(this);
            }
        }
    }

    public void removeFromRecoveryProcessor(){
        synchronized (recoveryProcessorLock){
            if(connectionRecovery!=null){
                if(log.isLoggable(Level.FINEST)){
                    log.finest("Removing vCNC from automatic connection recovery.");
                }
                // Cancels the scheduled recovery before clearing the reference, so
                // isInRecoveryProcessor() turns false only after cancellation.
                connectionRecovery.cancel();
                connectionRecovery = null;
            }
        }
    }
    /**
     * This method is called to declare that on this connection a successful
     * connection has been made.
     * <p>
     * Calling this method declaring connections (say a serial or TCP connection)
     * after this point subsequent calls will be ignored to the receiving upper
     * layer frame processing system , until such time as a new physical
     * connection has been successfully established/reestablished.
     * e.g RTS lines being active in a serial connection.
     */
    protected void connectionSuccess() {
        if(log.isLoggable(Level.INFO)){
            log.info("Connection succeeded.");
        }
        // Success resets the failure counter and puts the status back to ok, which may also raise
        // a to-normal alarm, before recovery is touched.
        sequentialConnectionFailures = 0;
        toOkStatus();
        // Java monitors are reentrant, so removeFromRecoveryProcessor can take the same lock again
        // here. The recovery is told about the success first and then cancelled.
        synchronized (recoveryProcessorLock){
            if (isInRecoveryProcessor()) {
                connectionRecovery.connectionSucceeded();
                removeFromRecoveryProcessor();
            }
        }
        notifyListenersOfNewState(VcncStateListener.ConnectionState.CONNECTED);
        // Once connected, a message that was queued while the link was down is dispatched right
        // away, without waiting for another trigger.
        if(vcncMsgMgr.canOfferTask()){
            vcncMsgMgr.tryDispatchNextMessage();
        }
    }

    /*
    Returns true if this CNC is currently in the connection recovery processor.
     */
    @Override
    public boolean isInRecoveryProcessor(){
        // Read under the same lock as the writes, so it sees the current registration.
        synchronized (recoveryProcessorLock){
            return connectionRecovery != null;
        }
    }
    /**
     * Method to get if this vCNC type requires automatic connection recovery if
     * it fails to connect after a configured number of attempts.
     */
    public boolean getRequiresConnectionRecovery() {
        // Always true here; subclasses can override it to opt out.
        return true;
    }

    /**
     * Getter for the number of sequential connection failures.
     * @return The number of sequential connection failures.
     */
    public final int getSequentialConnectionFailures() {
        return sequentialConnectionFailures;
    }


    /*
     * Object used to access the recovery state of the vCNC
     */
    private final Object recoveryProcessorLock = new Object();


    /**
     * Holds a reference to the scheduled connection recovery (if active).
     */
    private VCncRecoveryProcessor.ScheduledVCncRecovery connectionRecovery;

    /**
     * Retrieves the contextualised (for a vCNC instance) logger for this BVCnc.
     */
    @Override
    public final TrendContextualisedLogger getLog() {
        return log;
    }

    /**
     * A contextualised logger.
     **/
    protected final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC);
    @Override
    public void spy(SpyWriter out) throws Exception
    {
            // The plain spy form always includes the full diagnostic sections.
            spy(out,true);
    }

    public void spy(SpyWriter out,boolean includeAllSpyData) throws Exception
    {
        // The reduced form skips the component's default spy data and reports only message
        // management.
        if(includeAllSpyData){
            super.spy(out);
        }
        // A stopped vCNC shows only the base component data, because vcncMsgMgr may be missing.
        if(!isRunning()){
            return;
        }
        try{
            if(includeAllSpyData){
                out.startProps("Connection Times");
                // Ticks are milliseconds: with Clock.ticks()=20000 and connectedTime=15000, the
                // time shown is now minus 5 s; -1 prints "NA".
                out.prop("Last connected at", connectedTime == -1 ? "NA" : BAbsTime.now().subtract(BRelTime.make(Clock.ticks() - connectedTime)).toString(TrendUtil.showSecMsContext));

                out.prop("Last disconnected at",disconnectTime==-1?"NA":BAbsTime.now().subtract(BRelTime.make(Clock.ticks()-disconnectTime)).toString(TrendUtil.showSecMsContext));
                // With connectedTime=9000 and disconnectTime=5000 the "Reconnected" branch is
                // chosen; with the values swapped the "Disconnected" branch shows a connected
                // duration of 4 s. Equal times print neither.
                if(connectedTime!=-1&&disconnectTime!=-1){
                    if(connectedTime>disconnectTime){
                        BRelTime timeSince = BRelTime.make(Clock.ticks()-connectedTime);
                        out.prop("Reconnected",timeSince+" ago at "+BAbsTime.now().subtract(timeSince));
                    }else if(disconnectTime>connectedTime){
                        out.prop("Disconnected",BRelTime.make(Clock.ticks()-disconnectTime)+" ago after connected duration of "+BRelTime.make(disconnectTime-connectedTime));
                    }
                }
                out.endProps();
                out.startProps("Heartbeat Monitoring");
                // A -1 tick value means no event yet; it maps to BRelTime.DEFAULT, which the lines
                // below print as "N/A".
                BRelTime lastHBTicksTimeElapsed = lastRTHeartbeatTicks != -1 ? BRelTime.make(Clock.ticks()-lastRTHeartbeatTicks) : BRelTime.DEFAULT;
                BRelTime lastHBTicksRespTimeElapsed = lastRTHeartbeatResponseTicks != -1 ? BRelTime.make(Clock.ticks()-lastRTHeartbeatResponseTicks) : BRelTime.DEFAULT;
                BRelTime lastFrameRxTimeElapsed = getLastFrameReceivedTicks() != -1 ? BRelTime.make(Clock.ticks()-getLastFrameReceivedTicks()) : BRelTime.DEFAULT;
                out.prop("Last heartbeat received ",lastHBTicksTimeElapsed!=BRelTime.DEFAULT?(lastHBTicksTimeElapsed+" ago"):"N/A");
                out.prop("Last heartbeat response ",lastHBTicksRespTimeElapsed!=BRelTime.DEFAULT?(lastHBTicksRespTimeElapsed+" ago"):"N/A");
                out.prop("Last frame received ",lastFrameRxTimeElapsed!=BRelTime.DEFAULT?(lastFrameRxTimeElapsed+" ago"): "N/A");
                out.endProps();
                out.startProps("7-bit Frame Handling");
                    out.prop("Total frames with removed 8-bit data",totalFrames8BitDataRemoved);
                out.endProps();
                out.startProps("Message Management");
                    vcncMsgMgr.spy(out,includeAllSpyData);
                out.endProps();
            }else{
                vcncMsgMgr.spy(out,includeAllSpyData);
            }

        }catch(Exception e) {
        }
    }
    public final String getDebugCncId(){
        // Falls back to the identity hash while unmounted, because there is no slot path then.
        return isMounted()?getSlotPath().toString():"#"+hashCode();
    }

    public abstract void onNewFrameReceived(MessageFrame frame);

    public abstract long getLastFrameReceivedTicks();

    /**
     * Returns the station tick count for when a non-CNC poll message
     * was last received.
     * @return The ticks count or -1 of one has not occurred.
     */
    public abstract long getLastNonCncPollFrameReceivedTicks();

    /*
    The current connected time in station ticks (-1 = never connected)
    */
   protected long connectedTime = -1;

   /*
   The tick time of the most recent disconnection (-1 = never disconnected).
    */
   protected long disconnectTime = -1;

    /**
     * Returns the station tick count for when the most recent vCNC disconnection
     * occured.
     * @return The most recent disconnection time (station ticks) or -1 if one has never occured.
     */
   public long getLastDisconnectionTimeTicks(){
       // Set by subclasses; -1 means the vCNC has never disconnected.
       return disconnectTime;
   }

    /* ************************************************************
        Methods to transmit raw message frames
     */

    /**
     * This method is used by drivers that inherit from {@link BVirtualCnc2} that support
     * sending frames.
     * <p/>
     * This method can be overriden if any kind of blocking behaviour occurs to the caller.
     */
    @Override
    public abstract boolean writeRawBytes(byte[] data);


    // Only logs the frame at FINE; subclasses can override it to act on bad frames.
    protected void processRxBadFrame(ResponseMessage respMsg){
        if(log.isLoggable(Level.FINE)){
            log.fine("Received bad frame: "+respMsg.toDebugString());
        }
    }

    private BTrendNetwork network = null;


    // Resolved lazily on the first call and then reused; the communicator resolves its own network
    // separately.
    private BTrendNetwork getNetworkRef(){
        if(network==null){
            network=TrendUtil.getTrendNetwork(this);
        }
        return network;
    }

    protected boolean processUnsolicitedNonCncFrame(ResponseMessage respMsg){
        if(log.isLoggable(Level.FINEST)){
            log.finest(String.format("Unsolicited incoming frame received, msg = %s.",respMsg.toDebugString()));
        }
        if(respMsg.isContinuationFrame()){
            // A continuation frame looks up its task without removing it, so later frames of the
            // same transaction still match.
            PrimaryCommunicationTask pct = txMatcher.RetrievePctForTransactionId(respMsg.getTransactionId());
            if(pct!=null){
                pct.notifyOfNewRawFrameRx(10,respMsg);
                return true;
            }
            // An unmatched continuation frame is not handled here; the poll and text branches
            // below apply only to final frames.
            return false;
        }
            // A final frame removes its task from the matcher, so a duplicate response with the
            // same id goes on to the class-code checks.
            PrimaryCommunicationTask pct = txMatcher.RetrieveAndRemovePctForTransactionId(respMsg.getTransactionId());
            if(pct!=null){
                if(log.isLoggable(Level.FINEST)){
                    log.finest(String.format("Response complete for message %s, elapsed rountrip time ms = %d.",
                            TransactionId.toDebugString(respMsg.getTransactionId()),
                            pct.getTicksSinceGeneration()));
                }
                // The task is first given the frame and then moved to the new state; this is the
                // same sequence used in processUnsolicitedCncFrame.
                pct.notifyOfNewRawFrameRx(20,respMsg);
                pct.notifyOfNewState(3,false);
                return true;
            }
            //Class code 5: overview or text comms request addressed to this vCNC.
            if(respMsg.getClsCode() == 5) {
                /*
                Received overview comms request, reply with an overview response.
                 */
                if (respMsg.getT1() == 'w') {
                    if(log.isLoggable(Level.FINEST)){
                        log.finest(String.format("Received overview ('w') comms request. Sending response to %s.",respMsg.getSourceTrendDeviceAddress()));
                    }
                    // Any 'w' request that did not match a transaction is answered, and the reply
                    // is addressed back to the sender's LAN and device.
                    sendOverviewReply(respMsg);
                    return true;
                } else if (respMsg.getT1() == 'v' || respMsg.getT1() == 't') {
                    if(log.isLoggable(Level.FINEST)){
                        log.finest(String.format("Received text comms request ('%c'). Sending response to %s.",((char)respMsg.getT1()),respMsg.getSourceTrendDeviceAddress()));
                    }
                    // 'v' and 't' requests share one reply path; other class-5 codes fall through
                    // and the method returns false.
                    sendTextCommsReply(respMsg);
                    return true;
                }
            }

        return false;
    }

    private void sendTextCommsReply(ResponseMessage respMsg){
        // The reply is built from the incoming request and addressed back to its source.
        final AttributeCommsReply replyMsg = AttributeCommsReply.makeTextCommsReply(new AttributeCommsResponse(respMsg));
        replyMsg.setDestinationTo(respMsg.getLanAddr(),respMsg.getSourceAddr());

        final VCncCommunicationTask textCommsRespTask = new VCncCommunicationTask(
                getNetworkRef().getRxFrameManager(),
                replyMsg,
                60000,
                this);

        // Both callbacks only log; a failed text reply is neither retried nor reported elsewhere.
        textCommsRespTask.addTaskCompletedCallback((state)->{
            if(log.isLoggable(Level.FINEST)){
                log.finest(String.format("Text comms response successfully sent to %s.",replyMsg.getDestTrendDeviceAddress()));
            }

        });
        textCommsRespTask.addTaskCancelledCallback((err,state)->{
            if(log.isLoggable(Level.FINEST)){
                log.finest(String.format("Failed to send text comms response to %s. Error code = %d.",replyMsg.getDestTrendDeviceAddress(),err));
            }
        });
        // Text replies use NORMAL priority, while overview replies and poll responses use URGENT.
        TransactionDispatcher.startTransaction(TransactionPriority.NORMAL,this,textCommsRespTask);
    }
    protected boolean processUnsolicitedCncFrame(ResponseMessage respMsg){
            // Same continuation handling as the non-CNC path; an unmatched continuation falls
            // through to return false.
            if (respMsg.isContinuationFrame()){
                PrimaryCommunicationTask pct = txMatcher.RetrievePctForTransactionId(respMsg.getTransactionId());
                if(pct!=null){
                    pct.notifyOfNewRawFrameRx(10,respMsg);
                    return true;
                }
            }else {
                if(respMsg.getClsCode() == 5) {
                    /*
                    Incoming CNC poll ('w','0','0'): reply with an overview response.
                     */
                    if (respMsg.getT1() == 'w' && respMsg.getT2() == '0' && respMsg.getT3() == '0') {
                        if(log.isLoggable(Level.FINEST)){
                            log.finest("Incoming CNC poll received.");
                        }
                        // A poll is consumed (true) but not answered until the current connection
                        // state's transport layer is ready, so the caller does not pass it on for
                        // other handling.
                        if(!getConnectionState().getTransportLayerIsReady()) {
                            if (log.isLoggable(Level.FINEST)) {
                                log.finest("Ignoring CNC poll received before the connection is ready.");
                            }
                            return true;
                        }
                        final BTrendNetwork network = TrendUtil.getTrendNetwork(this);
                        final OverviewCommsReply replyMsg = new OverviewCommsReply();
                        // Unlike sendOverviewReply, this reply gets no explicit destination; it is
                        // forced through the local CNC.
                        replyMsg.forceTransactionThroughLocalCnc();

                        final VCncCommunicationTask whoAreYouRespTask = new VCncCommunicationTask(
                                getNetworkRef().getRxFrameManager(),
                                replyMsg,
                                60000,
                                this);

                        whoAreYouRespTask.addTaskCompletedCallback((state)->{
                            if(log.isLoggable(Level.FINEST)){
                                log.finest("CNC poll response sent successfully.");
                            }
                            // Records when the poll response actually finished sending, which spy
                            // shows as the last heartbeat response.
                            lastRTHeartbeatResponseTicks=Clock.ticks();
                        });
                        whoAreYouRespTask.addTaskCancelledCallback((err,state)->{
                            if(log.isLoggable(Level.FINEST)){
                                log.finest(String.format("Failed to send CNC poll response. Error code = %d.",err));
                            }
                            StringBuffer sBldr = new StringBuffer();
                            network.getSites()[0].getVCncConnectionManager().toDebugJSON(sBldr);
                            System.out.println(sBldr.toString());

                        });
                        // Uses the tick at which the frame started being read, not the time of
                        // processing, for the last-heartbeat-received figure.
                        lastRTHeartbeatTicks = respMsg.getFrameStartReadTicks();
                        TransactionDispatcher.startTransaction(TransactionPriority.URGENT,this,whoAreYouRespTask);
                        return true;
                    }
                }
                /*
                See if the message is for a specific pct currently registered with the
                vCNC. if so process it
                 */
                PrimaryCommunicationTask pct = txMatcher.RetrieveAndRemovePctForTransactionId(respMsg.getTransactionId());
                // Only non-poll final frames get here, and matching removes the task so that it
                // completes once.
                if(pct!=null){
                    if(log.isLoggable(Level.FINEST)){
                        log.finest(String.format("Comms transaction complete for message with id %s.",TransactionId.toDebugString(respMsg.getTransactionId())));
                    }
                    pct.notifyOfNewRawFrameRx(20,respMsg);
                    pct.notifyOfNewState(3,false);
                    return true;
                }
            }
        // Unmatched continuation frames, non-poll frames with no pending task, and other class
        // codes all end here as unhandled.
        return false;
    }

    // Both are volatile because task callbacks write them and spy reads them; -1 means no event
    // yet.
    private volatile long lastRTHeartbeatTicks = -1;
    private volatile long lastRTHeartbeatResponseTicks = -1;
    public static final String PRIMARY_CNC_SLOT_NAME = "PrimarySetupVCnc";
    private void sendOverviewReply(ResponseMessage respMsg){
        final OverviewCommsReply replyMsg = new OverviewCommsReply();
        // Addressed back to the requester's LAN and source address; compare the poll reply, which
        // is routed through the local CNC instead.
        replyMsg.setDestinationTo(respMsg.getLanAddr(),respMsg.getSourceAddr());

        final VCncCommunicationTask whoAreYouRespTask = new VCncCommunicationTask(
                getNetworkRef().getRxFrameManager(),
                replyMsg,
                60000,
                this);

        whoAreYouRespTask.addTaskCompletedCallback((state)->{
            if(log.isLoggable(Level.FINEST)){
                log.finest(String.format("Overview ('w') comms response successfully sent to %s.",replyMsg.getDestTrendDeviceAddress()));
            }
        });
        whoAreYouRespTask.addTaskCancelledCallback((err,state)->{
            if(log.isLoggable(Level.FINEST)){
                log.finest(String.format("Failed to send overview ('w') comms response to %s. Error code = %d.",replyMsg.getDestTrendDeviceAddress(),err));
            }

        });
        // URGENT priority, so overview replies are queued ahead of normal traffic.
        TransactionDispatcher.startTransaction(TransactionPriority.URGENT,this,whoAreYouRespTask);

    }

    public int getSiteLocalId() {
        // Delegates to the owning system's id, so every vCNC in one system reports the same value.
        return TrendUtil.getTrendSystem(this).getTrendSystemId();
    }

    public BVirtualCncConnectionManager2 getConnectionMgr()
    {
        // Includes this component in the search, then climbs the parent chain; null means no
        // ancestor manager.
        BComplex currentItem = this;
        while ((currentItem != null) && !(currentItem instanceof BVirtualCncConnectionManager2)) {
            currentItem = currentItem.getParent();
        }
        return (BVirtualCncConnectionManager2) currentItem;
    }



    /* ************************************************************
                            ALARMING AND DOWN STATUS METHODS
     */

    /**
     * Sets the status of this BVCnc to okay if it is not already.
     */
    protected void toOkStatus() {
        // The down bit is always cleared, even when alarm handling is off or throws, because
        // setStatus runs after the try block.
        BStatus status = BStatus.makeDown(getStatus(), false);
        BAlarmTimestamps timestamps;

        try {

            // A to-normal alarm is raised only when an alarm time is recorded, so this runs once
            // per recovery and not on every success.
            if (isConnectionAlarmGenerationEnabled()) {
                timestamps = getAlarmTimes();

                if (!getAlarmTimes().getAlarmTime().isNull()) {
                    status = BStatus.makeAlarm(status, false);
                    timestamps.setAlarmTime(BAbsTime.NULL);
                    timestamps.setNormalTime(BAbsTime.now());
                    /*
                     * Raise to normal alarm back (and reset to time) for this vcnc.
                     */
                    if (this.alarmSupport != null) {
                        // The message text comes from the lexicon key "vcnc.restoredConnection".
                        BFacets facets = BFacets.make("msgText", getLexicon().get("vcnc.restoredConnection"));
                        this.alarmSupport.toNormal(facets, Context.NULL);
                    }
                }
            }

        } catch (Exception e) {
            if (getLog().isLoggable(Level.FINEST)) {
                getLog().log(Level.FINEST,
                        "An error occurred when trying to raise vCNC connection 'to normal' alarm for vCNC.", e);
            }
        }
        // Written last, so a failure in alarm handling still leaves the status correct.
        setStatus(status);
    }

    /**
     * Sets the status of this BVCnc to down if it is not already. Optionally, raises an alarm.
     *
     * @param cause An optional cause for the down.
     */
    protected void toDownStatus(String cause) {
        // The down bit is always set; alarm bits are added only when alarm generation is on and
        // alarmSupport exists.
        BStatus status = BStatus.makeDown(getStatus(), true);
        BAlarmTimestamps timestamps;

        try {
            if (isConnectionAlarmGenerationEnabled() && alarmSupport != null) {
                timestamps = getAlarmTimes();

                // A null alarm time means no outage alarm is open, so repeated failures during one
                // outage raise only one alarm.
                if (timestamps.getAlarmTime().isNull()) {
                    status = BStatus.makeAlarm(status, true);

                    // The unacked bit is added only when the alarm class requires acknowledgement
                    // for offnormal transitions.
                    if (alarmSupport.isAckRequired(BSourceState.offnormal)) {
                        status = BStatus.makeUnackedAlarm(status, true);
                    }

                    // The cause string is used both as the message text and as the alarm cause;
                    // the source name comes from the subclass.
                    Map<String, BIDataValue> facetMap = new HashMap<>();
                    facetMap.put("msgText", BString.make(cause));
                    facetMap.put("sourceName", BString.make(formatAlarmSourceName()));
                    facetMap.put("alarmCause", BString.make(cause));
                    // Kept so that doAckAlarm can tell whether an acknowledgement refers to this
                    // latest alarm.
                    lastAlarm = this.alarmSupport.newOffnormalAlarm(BFacets.make(facetMap));

                    // Counts raised outage alarms and resets the normal and ack times, so they
                    // belong to the new alarm only.
                    timestamps.setCount(timestamps.getCount() + 1);
                    timestamps.setAlarmTime(BAbsTime.now());
                    timestamps.setNormalTime(BAbsTime.NULL);
                    timestamps.setAckTime(BAbsTime.NULL);
                }
            }
        } catch (Exception e) {
            if (getLog().isLoggable(Level.FINEST)) {
                getLog().log(Level.FINEST,
                        "An error occurred when trying to raise vCNC connection 'off normal' alarm for vCNC.", e);
            }
        }
        // The down status is written even when alarm creation throws.
        setStatus(status);
    }

    /**
     * Format the alarm 'sourceName' for this BVCnc.
     */
    protected abstract String formatAlarmSourceName();

    public BBoolean doAckAlarm(BAlarmRecord alarmRecord) {
        // A stopped vCNC returns false without touching alarmSupport.
        if (!isRunning()) {
            return BBoolean.FALSE;
        }
        boolean acked = false;
        try {
            if (alarmSupport != null) {
                acked = alarmSupport.ackAlarm(alarmRecord);
            }

            // The unacked bit is cleared only when the acked record's UUID matches lastAlarm; the
            // ack time is stamped for any successful ack while the status is unacked.
            if (acked && getStatus().isUnackedAlarm()) {
                if (lastAlarm != null && lastAlarm.getUuid().equals(alarmRecord.getUuid())) {
                    setStatus(BStatus.makeUnackedAlarm(getStatus(), false));
                }
                getAlarmTimes().setAckTime(BAbsTime.now());

            }
        } catch (Exception e) {
            if (this.getLog().isLoggable(Level.FINE)) {
                this.getLog().log(Level.FINE, "An unexpected error occurred when tyring to ack alarm.", e);
            }
        }
        // Reports whether alarmSupport accepted the ack; an exception during the ack is logged at
        // FINE and gives false.
        return BBoolean.make(acked);
    }

    protected boolean isConnectionAlarmGenerationEnabled() {
        return generateConnectionAlarms;
    }
    public void setConnectionAlarmGenerationEnabled(boolean enabled){
        generateConnectionAlarms = enabled;
    }

    // Created during construction with the default class; started() and changes to the alarmClass
    // property update it afterwards.
    private final AlarmSupport alarmSupport = new AlarmSupport(this, getAlarmClass());
    // Null until the first offnormal alarm; doAckAlarm compares UUIDs against it.
    private BAlarmRecord lastAlarm;

    /* ************************************************************
                DEBUG TRANSACTION TRACKING
     */

    public static final TrendDeviceAddress LocalCncAddr = new TrendDeviceAddress((short)0,(short)0);
    /**
     * An object that retains items till they are either auto expired or complete
     * through use.
     */
    protected TransactionMatcher txMatcher;

    /**
     * For 7 bit VCNCs the total number of frames received with stripped 8-bit data.
     */
    protected volatile long totalFrames8BitDataRemoved=0;
    // Set in the constructor from the system property and changed afterwards only through
    // setConnectionAlarmGenerationEnabled.
    private boolean generateConnectionAlarms;
    public void setActiveInterface(boolean newState) {
        // Only stored here; the field is volatile so readers on other threads see the latest
        // selection.
        isSelectedActiveInterface=newState;
    }
    public boolean getIsActiveInterface(){
        return isSelectedActiveInterface;
    }
    private volatile boolean isSelectedActiveInterface = false;
    // Shared by all instances and returned by getIcon().
    private static final BIcon ICON = BIcon.std("connection.png");

}
