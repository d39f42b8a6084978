/*
 * Defines an observer for received raw frames, called with a reception state that says whether the
 * frame continues a multi-frame reply or completes it. Its helper names those states, and unknown
 * codes come back as "TS_RX_???:" followed by the number.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;

interface IRawFrameReceptionMonitor
{
    // The following are Reception States
    static final int TS_RX_FRAME_CONTINUATION = 10;
    static final int TS_RX_FRAME_COMPLETE = 20;

    void NewFrameReceived(int state, ResponseMessage response);

    static String toDebugString(int state)
    {
        switch (state)
        {
            case TS_RX_FRAME_CONTINUATION:
                return "TS_RX_FRAME_CONTINUATION";
            case TS_RX_FRAME_COMPLETE:
                return "TS_RX_FRAME_COMPLETE";
            default:
                return "TS_RX_???:" + state;
        }
    }
}
