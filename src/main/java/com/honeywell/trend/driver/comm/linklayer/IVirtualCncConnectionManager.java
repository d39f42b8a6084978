/*
 * Keeps the registry of virtual CNC connections. Connections register and deregister, and profile
 * changes are reported here. Callers can list the connections as permanent or on-demand groups,
 * find the LAN manager for a LAN address, and wake on-demand connections.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public interface IVirtualCncConnectionManager
{
    void registerVCnc(IVCncInterface vCnc);

    void deregisterVCnc(IVCncInterface vCnc);

    void cncProfileChanged(IVCncInterface cncInterface);

    CopyOnWriteArraySet<IVCncInterface> getVCncMediators();

    LanMessagingManager getLmmForLanAddress(short deviceLanAddress);

    ArrayList<IVCncInterface> getAllPermanentConnections();

    ArrayList<IVCncInterface> getAllOnDemandConnections();

    boolean hasActiveConnections();

    boolean hasOnDemandConnections();

    void tryWakeOnDemandCncs();

}
