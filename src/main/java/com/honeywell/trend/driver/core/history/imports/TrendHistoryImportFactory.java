/*
 * Picks the history import implementation for a device from its device group, its firmware issue
 * number and whether it is structured. IqEco uses the high precision compact log from issue 2.0
 * and the plain compact log below it, and Iql always uses the compact log. Other devices use the
 * full precision log when not structured, and also when they are structured Iq3 devices below
 * issue 2.1. All remaining structured devices use the structured import.
 */
package com.honeywell.trend.driver.core.history.imports;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * This class represents history import factory which is used to get the instance
 * of {@link ITrendHistoryImport} history import object based on given parameters. User could use
 * this object to get the history records of the Trend device.
 *
 */
public class TrendHistoryImportFactory
{
    /**
     * Private constructor.
     */
    private TrendHistoryImportFactory()
    {
        // no code.
    }

    /**
     * Method to return instance of the history import
     *
     * @param historyImport - History import from station
     * @param trendDevice - Trend device received from which history is imported.
     * @return Instance of {@link ITrendHistoryImport} history import object based on given parameters.
     */
    public static ITrendHistoryImport getHistoryImportInstance( BTrendHistoryImport historyImport, BTrendDevice
            trendDevice )
    {
        // The device group read from the configuration's identification drives every branch below.
        BPrimaryDeviceClassEnum deviceGroup = trendDevice.getConfiguration().getIdentification().getDeviceGroup();

        if( deviceGroup.equals( BPrimaryDeviceClassEnum.IqEco ) )
        {
            // Compared as a double; for example, an IqEco reporting 2.0 gets the high precision
            // import and one reporting 1.9 gets the compact log import.
            if( getFirmwareVersion( trendDevice ) >= 2.0 )
            {
                return new HighPrecisionCompactLogHistoryImport( historyImport, trendDevice );
            }
            else
            {
                return new CompactLogHistoryImport( historyImport, trendDevice );
            }
        }
        else if( deviceGroup.equals( BPrimaryDeviceClassEnum.Iql ) )
        {
            return new CompactLogHistoryImport( historyImport, trendDevice );
        }

        // Only reached for device groups other than IqEco and Iql.
        boolean isStructured = TrendUtil.isDeviceStructured( trendDevice );

        if( isStructured )
        {
            // Iq3 devices with firmware older than 2.1 use the full precision log import.
            if( deviceGroup.equals( BPrimaryDeviceClassEnum.Iq3 ) )
            {
                // For example, a structured Iq3 at issue 2.0 gets the full precision import, while
                // at 2.1 or above it falls through to the structured import.
                if( getFirmwareVersion( trendDevice ) < 2.1 )
                {
                    return new FullPrecisionLogHistoryImport( historyImport, trendDevice );
                }
            }
            return new TrendStructuredHistoryImport( historyImport, trendDevice );
        }
        else
        {
            return new FullPrecisionLogHistoryImport( historyImport, trendDevice );
        }
    }

    /**
     * Gets WComms firmware version from device.
     *
     * @param device - target device
     * @return firmware number.
     */
    private static double getFirmwareVersion( BTrendDevice device )
    {
        // The identification stores the WComms text as hex; it is turned back into bytes and read
        // as US-ASCII before the issue number is parsed from it.
        String wcomms = new String( ByteArrayUtil.hexStringToBytes(
                device.getConfiguration().getIdentification().
                        getHexEncodedWComms() ), StandardCharsets.US_ASCII );

        // The text is decoded and parsed again on every call; nothing is cached between the two
        // checks in the method above.
        return OverviewCommsResponse.getSoftwareIssueNumber( wcomms );
    }
}
