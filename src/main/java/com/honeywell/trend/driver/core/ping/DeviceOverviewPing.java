/*
 * Carries out one device's ping as an overview comms request and turns the outcome into device
 * status. AsyncPingQueue calls sendAsync, which sends only when the device's system has active or
 * on-demand CNC connections, using the preferred virtual CNC's communicator or else the system's.
 * On a reply, the completion callback marks the device up, copies the up state to the devices
 * whose LAN addresses are listed in its virtual CNC configuration, then checks the reported type
 * against the stored overview bytes and refreshes them. Timeouts are counted on this object, which
 * requeues itself on the system ping queue until the count reaches the failure limit; the device
 * and those same devices are then marked down.
 */
package com.honeywell.trend.driver.core.ping;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.ResponseTimeoutException;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.status.BStatus;

/**
 * This class is used to implement our custom ping behaviour for a single device.
 * It uses an {@link OverviewCommsRequest} message for pinging.
 * See {@link #doAsyncOverviewPing()} for details.
 * <p>
 * Objects of this type are enqueued (one per device) on the {@link AsyncPingQueue}.
 * <p>
 * These objects also serve as the async callback holder for the ping message.
 */
public class DeviceOverviewPing
{
    /**
     * The device to ping.
     */
    private final BTrendDevice device;
    
    /**
     * The logger to use for this class.
     */
    private final TrendContextualisedLogger logger;
    
    /**
     * The current number of times the ping has failed due to timeout.
     */
    private int currentFailureCount;
    
    /**
     * The maximum number of times to try and ping this device before marking it as down.
     */
    private final int maxFailureCount;
    
    /**
     * Creates a new device whose ping will be handled using the
     * overview get comms (aka OverviewCommsRequest) message.
     *
     * @param device The device to create the ping for.
     * @param maxFailureCount The maximum number of times to try pinging the device before declaring it unreachable.
     */
    public DeviceOverviewPing(BTrendDevice device, int maxFailureCount)
    {
        this.device = device;
        // The limit is compared with the timeout count after each increment. A limit of 0 or 1
        // therefore marks the device down on the first timeout, and 2 allows one retry.
        this.maxFailureCount = maxFailureCount;
        this.logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM, device.getLoggerPrefix());
    }
    
    /**
     * Returns this object's device.
     *
     * @return The device whose status is handled by this object.
     */
    public BTrendDevice getDevice()
    {
        return device;
    }
    
    /**
     * Finds the devices on the LAN whose addresses match the virtual CNCs
     * listed in this device's connectivity configuration.
     *
     * @return An array list of devices that are listed on the CNC's.
     */
    private ArrayList<BTrendDevice> findChildCncDevices()
    {
        ArrayList<BTrendDevice> children = new ArrayList<>();
        BTrendLan lan = TrendUtil.getTrendLan(device);
        
        BTrendDeviceConfiguration config = device.getConfiguration();
        // Each BTrendVcncTcpIp entry under the device's connectivity configuration names a LAN
        // address. Entries whose address has no device on this device's LAN are skipped.
        for (BTrendVcncTcpIp cnc : config.getConnectivity().getChildren(BTrendVcncTcpIp.class))
        {
            BTrendDevice child = lan.getDeviceByAddress((short) cnc.getAddress());
            if (child != null)
                children.add(child);
        }
        return children;
    }
    
    /**
     * Starts an async ping for this object's ping. After it is called,
     * an error callback will be invoked on error, or a completion callback
     * will be invoked if ping is successful. This method will take care of
     * DB checks and updating the status icon with the appropriate callback
     * handler after calling {@link BTrendDevice#pingOk()} or {@link BTrendDevice#pingFail(String)}.
     *
     * @return A future that will complete once the ping callback for this object executes.
     */
    public CompletableFuture<Void> sendAsync()
    {
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
        BPrimaryDeviceClassEnum deviceClass = identity.getDeviceGroup();
        
        // Both connection checks ask the system's virtual CNC connection manager at send time, not
        // at enqueue time, so a system that has dropped its connections since the device was
        // queued is skipped.
        boolean activeConnections = hasActiveCncConnections();
        
        if (activeConnections || hasOnDemandConnections())
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("Starting async device ping. Expected device type = %s.", deviceClass.getTag()));
            
            return doAsyncOverviewPing();
        }
        else
        {
            if (!hasOnDemandConnections() && logger.isLoggable(Level.FINE))
                logger.fine("Skipping device ping for disconnected system.");
            // The already completed future lets the queue move straight on. The device's status,
            // its failure count and the child devices are left untouched.
            return CompletableFuture.completedFuture(null);
        }
    }
    
    /**
     * Returns true if this object's device's CNC connection has on-demand connections,
     * or false otherwise.
     *
     * @return True if the device has on-demand connections, false otherwise.
     */
    protected boolean hasOnDemandConnections()
    {
        BTrendSystem system = TrendUtil.getTrendSystem(device);
        return system.getVCncConnectionManager().hasOnDemandConnections();
    }
    
    /**
     * Returns true if this object's device's CNC connection has an active connection,
     * or false otherwise.
     *
     * @return True if an active connection exists, false otherwise.
     */
    protected boolean hasActiveCncConnections()
    {
        BTrendSystem system = TrendUtil.getTrendSystem(device);
        return system.getVCncConnectionManager().hasActiveConnections();
    }
    
    /**
     * Sends an overview ping to our device address, and returns a future
     * that can handle the callback for our pending request.
     * <p>
     * An {@link OverviewCommsRequest} message will be used to ping the device.
     * The callback will inspect the device's response. If the resulting message has
     * different basic information to what is in the database, the callback will
     * update the database appropriately.
     *
     * @return A {@link CompletableFuture} that will handle the request callback.
     */
    private CompletableFuture<Void> doAsyncOverviewPing()
    {
        TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
        
        OverviewCommsRequest req = new OverviewCommsRequest(address, true);
        MessageCommunicator communicator = getCommunicator();
        // One transport attempt per send. Further attempts come from handleFailedResponse
        // requeuing this object, which lets other devices' pings run in between.
        int maxAttempts = 1; // We handle number of replys attempts separately.
        // Timeouts.DEFAULT_REQ bounds how long one attempt waits. handleFailedResponse counts only
        // errors that are ResponseTimeoutException instances.
        CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.HIGH, req, Timeouts.DEFAULT_REQ, maxAttempts);
        // whenComplete runs the status handling before the returned stage completes.
        // AsyncPingQueue attaches to that returned future, so it always sees the device already
        // updated. thenApply discards the response; if the request failed, the returned future
        // fails with the same error, and the queue's handler still runs.
        return future.whenComplete(this::pingCompletionCallback).thenApply(resp -> null);
    }
    
    /**
     * This method will take care of checking the returned response for the ping message.
     * If it is successful, the device will be marked as up and will check the basic
     * information returned in the message against the database.
     * If the message times out, it will be queued again, and once it has timed out
     * the maximum number of times the device will be marked as down.
     * Any other error is only logged.
     *
     * @param resp The ping response to handle. Will be null if err is populated.
     * @param err An exception that occurred while sending the ping message if applicable, null otherwise.
     */
    private void pingCompletionCallback(ResponseMessage resp, Throwable err)
    {
        try
        {
            // If both the response and the error are null, nothing is changed.
            if (err == null && resp != null)
            {
                // Parse response, it should be the ping response message - if it's not, get out as soon as possible.
                if (resp instanceof OverviewCommsResponse)
                {
                    OverviewCommsResponse wCommsResponse = (OverviewCommsResponse) resp;
                    // The data fields are extracted here, before handleSuccessfulResponse reads
                    // the device type, subtype and data field bytes from this response.
                    wCommsResponse.extractDataFields();
                    handleSuccessfulResponse(wCommsResponse);
                }
                else
                {
                    // A reply of another type changes no status and does not count as a failure,
                    // and this object is not requeued.
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Unexpected response to w comms ping.");
                }
            }
            else if (err != null)
            {
                handleFailedResponse(err);
            }
        }
        catch (Exception e)
        {
            // Catching here keeps handler exceptions out of the future chain. Without it,
            // whenComplete would fail the returned future with the handler's exception even when
            // the request itself succeeded.
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "Unexpected error handling ping message response.", e);
        }
    }
    
    /**
     * Called when the ping message gets a successful response back from the device.
     *
     * @param resp The response message from the device.
     */
    private void handleSuccessfulResponse(OverviewCommsResponse resp)
    {
        // The device is marked up before the configuration check, so a type mismatch still counts
        // as a successful ping.
        device.pingOk();
        
        // Update children (if applicable) before we return.
        updateChildrensStatus(/* down */ false);
        // The force-clear action is refreshed only after the device's and the children's status
        // have been set.
        PingSupport.updateForceClearActionVisibility(device);
        
        // Devices whose group is Unknown, or not significant to PingSupport, only get the up
        // status; their stored overview is neither checked nor updated.
        if (shouldCheckExpectedDeviceType())
        {
            // The type check reads the stored overview before updateOverviewPropertyIfDifferent
            // can overwrite it. Swapping the two steps would compare the response with itself.
            if (isExpectedDeviceType(resp))
            {
                // It got all the way here, and the returned type is what we expected.
                updateOverviewPropertyIfDifferent(resp);
                device.configOk();
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Ping message response received successfully.");
            }
            else
            {
                // On a mismatch the stored overview is kept, and updateStatus follows configFail
                // to refresh the device's status.
                device.configFail("Actual device type does not match the previously discovered type.");
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Received ping response, but device type does not match station database. Please rediscover device.");
                device.updateStatus();
            }
        }
    }
    
    /**
     * Returns true if the device type should be checked to be sure it matches
     * the database, or false if ping doesn't return enough data to do that.
     *
     * @return True of the device type should be checked, false if no type data is returned.
     */
    private boolean shouldCheckExpectedDeviceType()
    {
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
        
        // An Unknown group is ruled out before PingSupport is asked.
        if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Unknown))
        {
            return false;
        }
        
        return PingSupport.isSignificantDeviceType(identity.getDeviceGroup());
    }
    
    /**
     * Checks if the overview property from our database related to this device's
     * type matches the previously discovered one. This check is primarily done
     * to catch cases where the firmware version has changed, or in cases where
     * the user manually made changes to the database without using the DB manager tool.
     * <p>
     * If the hex values don't match, this method will modify the database
     * appropriately. If they do match, no action will be taken.
     *
     * @param resp The response message received from the ping to our device.
     */
    private void updateOverviewPropertyIfDifferent(OverviewCommsResponse resp)
    {
        // The response's data field bytes are hex-encoded here so they can be compared with the
        // stored hex string.
        String hexEncoded = ByteArrayUtil.toHexString(resp.getDataFieldBytes());
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
        // String.equals is used, so any character difference, including letter case, counts as a
        // change.
        if (!identity.getHexEncodedWComms().equals(hexEncoded))
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.info(String.format(
                        "Device firmware version appears to have changed; updating database. Was %s, now %s.",
                        identity.getHexEncodedWComms(),
                        hexEncoded));
            }
            
            // The new hex string is what isExpectedDeviceType decodes as the expected type on the
            // next ping.
            identity.setHexEncodedWComms(hexEncoded);
        }
    }
    
    /**
     * Handles a response which failed. In the event of a timeout, the ping
     * will be queued again. Once the message has timed out the maximum number
     * of times, the device is considered to be in failure. Other errors are only logged.
     *
     * @param err The throwable that was received back from the ping callback.
     */
    private void handleFailedResponse(Throwable err)
    {
        // Only timeouts are counted. Any other error is just logged, and this object is dropped
        // with no retry and no status change.
        if (err instanceof ResponseTimeoutException)
        {
            currentFailureCount++;
            // For example, with a limit of 3, the first and second timeouts requeue the ping, and
            // the third reaches 3 and marks the device down. The count is never reset, which holds
            // because a successful ping does not requeue this object.
            if (currentFailureCount >= maxFailureCount)
                deviceDown();
            else
                retry();
        }
        else if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("Ping message failed, reason is %s.", err.getMessage()));
        
    }
    
    /**
     * Marks the device as being down and updates its status accordingly.
     */
    private void deviceDown()
    {
        // The down state is set on the device first, then pushed to its child devices, and the
        // force-clear action is refreshed last.
        device.pingFail("Ping message timed out, device may be offline.");
        
        // Update children (if applicable) before we return.
        updateChildrensStatus(/* down */ true);
        PingSupport.updateForceClearActionVisibility(device);
        
        if (logger.isLoggable(Level.FINE))
            logger.fine("Ping message timed out, device may be offline. Please check device connectivity.");
    }
    
    /**
     * This method can be called by subclasses to attempt re-pinging the
     * device in the event that it failed to send successfully, and still
     * has re-attempts left.
     */
    protected void retry()
    {
        // We'll get another shot. Jam it back on the queue.
        BTrendSystem system = TrendUtil.getTrendSystem(device);
        // getSystemPingQueue supplies the system's queue. If that is the queue that sent this
        // ping, its busy flag is still set while this callback runs, so enqueuePing only appends
        // and the queue's own completion handler starts the next send.
        AsyncPingQueue queue = system.getSystemPingQueue();
        // The retry joins the tail, behind every device already waiting, and keeps its current
        // failure count.
        queue.enqueuePing(this);
        
        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("Ping message timed out. Failed %d out of %d attempts, will try again...", currentFailureCount, maxFailureCount));
    }
    
    /**
     * Returns the communicator that should be used by this object: the preferred
     * virtual CNC's communicator if there is one, otherwise the system's communicator.
     *
     * @return The communicator to use to send this object's ping message.
     */
    protected MessageCommunicator getCommunicator()
    {
        BTrendSystem system = TrendUtil.getTrendSystem(device);
        TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
        BVirtualCncConnectionManager2 manager = system.getVCncConnectionManager();
        // The lookup uses the device's LAN address. A null result means there is no preferred CNC,
        // and the system-wide communicator is used instead.
        BVirtualCnc2 cnc = manager.tryGetPreferredCncForDevicePing(address.getLanAddress());
        
        if (cnc != null)
            return cnc.getCommunicator();
        else
            return system.getCommunicator();
    }
    
    /**
     * Checks the response to the ping message to be sure the device type
     * matches what is in the database.
     *
     * @param resp The response message to the ping message.
     *
     * @return True if the returned response matches what we have in the DB, false otherwise.
     */
    private boolean isExpectedDeviceType(OverviewCommsResponse resp)
    {
        Character actualType = resp.getDeviceType();
        Character actualSubType = resp.getDeviceSubType();
        
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
        // The stored hex is turned back into bytes and read as UTF-8 text, so the same static
        // parsers that handle responses can extract the expected type and subtype.
        String overview = new String(ByteArrayUtil.hexStringToBytes(identity.getHexEncodedWComms()), StandardCharsets.UTF_8);
        Character expectedType = OverviewCommsResponse.getDeviceType(overview);
        Character expectedSubType = OverviewCommsResponse.getDeviceSubType(overview);
        
        // Objects.equals treats two nulls as equal, so a response and a stored overview that both
        // yield no type still match.
        return Objects.equals(actualType, expectedType) && Objects.equals(actualSubType, expectedSubType);
    }
    
    /**
     * Updates the status of our devices children. The children are derived from
     * the base connectivity set of our device's configuration.
     *
     * @param down     True if the device has failed to ping, false otherwise.
     */
    private void updateChildrensStatus(boolean down)
    {
        // Children are worked out again from the configuration on every call, so configuration
        // edits take effect on the next ping.
        for (BTrendDevice child : findChildCncDevices())
        {
            BTrendDeviceIdentity identity = child.getConfiguration().getIdentification();
            // Children of a type that PingSupport does not ping are left unchanged.
            if (PingSupport.shouldPingDeviceType(identity.getDeviceGroup()))
            {
                // Set the child's down bit to match this device's ping result.
                BStatus status = BStatus.makeDown(child.getStatus(), down);
                // Each child gets the same sequence as the device itself: new status, then
                // updateStatus, then a refresh of the force-clear action.
                child.setStatus(status);
                child.updateStatus();
                PingSupport.updateForceClearActionVisibility(child);
            }
        }
    }
}
