/*
 * Defines a virtual CNC connection. It covers the connection's priority, its connection and
 * transport state, activation and shutdown, the communicator and messaging manager that carry its
 * traffic, and listeners for state changes. Flags tell permanent, on-demand and transient-check
 * connections apart, and isDown reports whether the connection can be brought up. It extends
 * IUplinkNode, so any virtual CNC can be handled as an uplink node.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

/**
 * The interface for all virtual cncs
 */
public interface IVCncInterface extends IUplinkNode
{
    /**
     * The priority of the vCnc, higher priority vCnc's are attractive for LAN communications
     *
     * @return
     */
    BVCncConnectionPriority getPriority();

    boolean isConnected();

    boolean isConnecting();

    /**
     * Is the connection from the Host to Controller/ Gateway/ COM Server created/created)
     *
     * @return boolean
     */
    boolean isTransportReady();

    boolean activateConnection();

    void deactivateConnection();

    boolean isInRecoveryProcessor();

    boolean shutdownConnectionProcess(boolean bUserInitiated);

    MessageCommunicator getCommunicator();

    boolean writeRawBytes(byte[] msgBytes);

    boolean isSystemShutdown();

    String getUID();

    /**
     * This is redeclared from IUplinkNode with the same signature, so it adds no new contract.
     */
    @Override
    TrendDeviceAddress getConnectedDeviceAddress();

    /**
     * register a listener to be notified when the state of the communicator changes
     *
     * @param listener
     */
    void registerStateListener(VcncStateListener listener);

    void deregisterStateListener(VcncStateListener listener);

    VCncMessagingManager getMessagingMediator();

    boolean isTransientConnectionCheckCnc();

    boolean isPermanentConnection();

    boolean isOnDemandConnection();

    /**
     * Can this connection be brought online to support a new connection?
     * ie. not down due to a LAN network fault...
     *
     * @return
     */
    boolean isDown();

    BVCncCommunicationProfile getCommunicationsProfile();

    @Override
    CommMode getOperationalMode();

    TrendContextualisedLogger getLog();

    StringBuffer toDebugJSON(StringBuffer bf);

    /**
     * The mode of operation of this connection.
     *
     * Note: 8 bit comms is actually 7 bit + space parity, and 'checksum' is actually a CRC. For more details see the comms specification
     *
     */
    public enum CommMode
    {
        /**
         * Declaration order sets each constant's ordinal, so reordering these changes anything
         * that compares or stores the ordinal.
         */
        SevenBit,
        EightBitNoChkSum,
        EightBitChkSum
    }
}
