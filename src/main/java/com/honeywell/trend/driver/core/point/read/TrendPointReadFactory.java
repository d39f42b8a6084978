/*
 * Builds the point poller for a device. It first tries to look up the device specification, then
 * picks the read strategy from the device group, and wraps both with the device and its proxy
 * extensions in a TrendPointReadImpl. The specification lookup may yield null, and only the
 * IQ3/IQ4 strategy uses it. Every call creates new objects; nothing is cached.
 */
package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import java.util.List;

/**
 * Factory class for retrieving the appropriate point read polling object.
 */
public class TrendPointReadFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private TrendPointReadFactory() {

    }

    /**
     * Static method to return the correct object.
     *
     * @param device         Trend device
     * @param pointExtension List of Proxy Extensions
     * @return Trend read polling  object.
     */
    public static ITrendPointRead getPointReadInstance(
            BTrendDevice device,
            List<BTrendProxyExt> pointExtension) {
        // Try retrieve device spec.
        DeviceSpecification deviceSpec = tryGetDeviceSpec(device);

        // Get instance of point read operations.
        ITrendPointReadOperations objPointOperations = getPointOperationsInstance(device, deviceSpec);

        // Get instance of point read/poll.
        return new TrendPointReadImpl(device, deviceSpec, pointExtension, objPointOperations);
    }

    /**
     * Static method to try retrieve device spec.
     *
     * @param device TrendDevice
     * @return DeviceSpecification or null if could not be retrieved.
     */
    private static DeviceSpecification tryGetDeviceSpec(BTrendDevice device) {
        // Any exception along the lookup chain, from finding the network to reading the spec from
        // the constraints database, gives null; with a null spec the IQ3/IQ4 strategy never turns
        // on its type 5 boolean handling.
        try {
            BTrendNetwork network =
                    TrendUtil.getTrendNetwork(device);
            BConstraintsDbService db = network.getConstraintsDbService();
            BTrendDeviceIdentity identity =
                    device.getConfiguration()
                            .getIdentification();
            return identity.getDeviceSpecification(db.getTsomSpecs());
        } catch (Exception e) {
            // Device spec is not available; callers handle null.
            return null;
        }
    }

    /**
     * Static method to return the correct object.
     *
     * @param device     Trend device
     * @param deviceSpec device specification
     * @return Trend read polling point operation object.
     */
    private static ITrendPointReadOperations getPointOperationsInstance(BTrendDevice device, DeviceSpecification deviceSpec) {
        ITrendPointReadOperations objPointOperations = null;
        BTrendDeviceConfiguration config = device.getConfiguration();
        BPrimaryDeviceClassEnum deviceGroup = config.getIdentification().getDeviceGroup();
        // Chosen by the enum's ordinal, so reordering the enum constants changes which strategy a
        // device gets. Ordinals 0 and 1 map to IQ1/IQ2, 4 to IQ Eco, 10 to IQ L, and every other
        // ordinal falls to IQ3/IQ4.
        switch (deviceGroup.getOrdinal()) {
            case 0:
            case 1:
                objPointOperations = new IQ1AndIQ2PointReadOperations(); // IQ1/IQ2 point operations
                break;
            case 10:
                objPointOperations = new IQLPointReadOperations(); // IQL point operations
                break;
            case 4:
                objPointOperations = new IQEcoPointReadOperations(); // IQEco point operations
                break;
            default:
                objPointOperations = new IQ3AndIQ4PointReadOperations(deviceSpec);
                break;
        }
        return objPointOperations;
    }
}
