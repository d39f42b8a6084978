/*
 * Builds IQ L read queries that ask each module type for a single value parameter, and writes
 * reply values into proxy points with a status that never carries alarm, override or fault. The
 * class has no fields.
 */
package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import java.util.List;

/**
 * Implementation for IQ L point read operations
 */

public class IQLPointReadOperations implements ITrendPointReadOperations {

    @Override
    public String createCommsQuery(BTrendProxyExt proxyExt, String commsElementName) {

        // Depending upon the point type dynamically form the query at run time
        char type = proxyExt.getItemType();
        switch (type) {
            case 'D':
                commsElementName = commsElementName.concat("(V)"); // Set the request parameters e.g. D0(V)
                break;
            case 'I':
                commsElementName = commsElementName.concat("(S)"); // Set the request parameters e.g. I0(S)
                break;
            case 'S':
                commsElementName = commsElementName.concat("(V)"); // Set the request parameters e.g. S0(V)
                break;
            case 'W':
                // Example: "W1" becomes "W1(S)", the same form as I.
                commsElementName = commsElementName.concat("(S)");
                break;
            case 'K':
                // Set the request parameters e.g. K0(V)
                commsElementName = commsElementName.concat("(V)");
                break;
            default:
                break;
        }
        return commsElementName;
    }

    /**
     * Each reply module updates the first non-null proxy that yields a non-null value, then stops;
     * a null value tries the next proxy, and a module that no proxy accepts is ignored.
     */
    @Override
    public void updatePointValue(List<ModuleElement> elementsInQuery, List<BTrendProxyExt> proxyList) {

        for (ModuleElement element : elementsInQuery) {
            for (BTrendProxyExt proxyExt : proxyList) {
                if (null != proxyExt) {
                    Object value = TrendPointUtil.findCurrentValue(proxyExt, element);
                    if (null == value) {
                        continue;
                    }

                    // The status never has alarm, override or fault set, since the query asks for
                    // no status parameters.
                    TrendPointUtil.updatePointValue(proxyExt, value, TrendPointUtil.formStatus(false, false, false));
                    break;
                }
            }
        }
    }
}
