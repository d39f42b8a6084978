package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.util.List;

/**
 * Strategy Pattern for Point read operation
 */
public interface ITrendPointReadOperations {

    /**
     * Create comms query based on point type.
     */
    public String createCommsQuery(BTrendProxyExt proxyExt, String commsElementName);


    /**
     * Update point value and status
     */
    public void updatePointValue(List<ModuleElement> elementsInQuery, List<BTrendProxyExt> proxyList);


}
