/*
 * Holds LAN numbers with special meaning: the local LAN, the lowest and highest possible LAN
 * numbers, and the internetwork LAN, which lies inside that range.
 */
package com.honeywell.trend.driver.comm.linklayer;

public interface ILanConstants
{
    public static final int LOCAL_LAN = 0;

    public static final int MIN_VALID_LAN = 0; // the lowest ever possible numbered LAN.

    public static final int MAX_VALID_LAN = 128; // the highest ever possible numbered LAN

    public static final int INTERNETWORK_LAN = 126; // the number used by the internetwork !HONEY or 'SYS0:' messaging.

}
