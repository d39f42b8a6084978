/*
 * Spreads LAN traffic across virtual CNC connections. It is told when connections become ready,
 * fail or close, hands out one messaging manager per LAN, and picks connections for discovery and
 * device pings. The nested link lets a LAN manager report that it has queued work.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.BTrendSystem;

import javax.baja.spy.SpyWriter;

public interface ILoadBalancer
{
    boolean hasActiveConnections();

    void connectionFailed(IVCncInterface vCnc);

    void connectionReady(IVCncInterface vCnc);

    void connectionClosed(IVCncInterface vCnc, boolean online);

    void rebalanceConnections();

    LanMessagingManager getOrMakeLanMessagingManager(BTrendSystem system, int deviceLanAddress);

    IVCncInterface getBestVCncForDiscovery(int deviceLanAddress);

    IVCncInterface getPreferredVCncForDevicePing(int deviceLanAddress);

    void spy(SpyWriter out) throws Exception;

    interface ILanToCncLink
    {
        void notifyQueuedLanTransactions();
    }
}
