package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.IPointConstants;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import java.util.List;
import java.util.logging.Level;

/**
 * Implementation for IQ1 and IQ2 point read operations
 */
public class IQ1AndIQ2PointReadOperations implements ITrendPointReadOperations, IPointConstants {

    /**
     * The letters appended here must stay in step with the ones isInAlarm reads back; a D query
     * must carry M and E because the D alarm check reads exactly those. An unlisted type returns
     * the name unchanged, e.g. "X3" stays "X3".
     */
    @Override
    public String createCommsQuery(BTrendProxyExt proxyExt, String commsElementName) {

        // Depending upon the point type dynamically form the query at run time
        char type = proxyExt.getItemType();
        switch (type) {
            case 'D':
                // Set the request parameters e.g. D0(V,M,E)
                commsElementName = commsElementName.concat("(V,M,E)");
                break;
            case 'I':
                // Set the request parameters e.g. I0(S,R,E)
                commsElementName = commsElementName.concat("(S,R,E)");
                break;
            case 'S':
                // Set the request parameters e.g. S0(V,M,N)
                commsElementName = commsElementName.concat("(V,M,N)");
                break;
            case 'W':
                // Set the request parameters e.g. W0(S)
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
     * Each reply module is offered to the proxies in list order. The first non-null proxy for
     * which findCurrentValue yields a value receives it, and the inner loop stops, so a module
     * updates at most one proxy; a null value moves on to the next proxy. Override and fault are
     * always false for this family.
     */
    @Override
    public void updatePointValue(List<ModuleElement> elementsInQuery, List<BTrendProxyExt> proxyList) {

        // Set the point value and alarm status based on reply.
        for (ModuleElement element : elementsInQuery) {
            for (BTrendProxyExt proxyExt : proxyList) {
                if (null != proxyExt) {
                    Object value = TrendPointUtil.findCurrentValue(proxyExt, element);
                    if (null == value) {
                        continue;
                    }

                    boolean isInAlarm = false;

                    if (!proxyExt.isUserDefinedPoint()) {
                        isInAlarm = isInAlarm(element, proxyExt);
                    }

                    TrendPointUtil.updatePointValue(proxyExt, value, TrendPointUtil.formStatus(isInAlarm, false, false));
                    break;
                }
            }
        }
    }

    /**
     * Work out alarm status
     * @param element Point with alarm state parameter
     * @param proxyExt Delegating proxy extension
     * @return boolean return if point is in alarm.
     */
    public boolean isInAlarm(ModuleElement element, BTrendProxyExt proxyExt) {
        boolean isInAlarm = false;

        // Chosen from the reply element's own name rather than the proxy's item type; the name
        // must be non-empty or charAt throws.
        char alarmThreshold = element.getName().charAt(0);

        switch (alarmThreshold) {
            case 'D':
                isInAlarm = validateAlarmStateAndEnabled(
                        element,
                        proxyExt,
                        "M",
                        "E");
                break;
            case 'I':
                isInAlarm = validateAlarmStateAndEnabled(
                        element,
                        "S",
                        "R",
                        "E");
                break;
            case 'S':
                isInAlarm = validateAlarmStateAndEnabled(
                        element,
                        proxyExt,
                        "M",
                        "N");
                break;
            default:
                break;
        }
        return isInAlarm;
    }

    /**
     * The text "inv" in either parameter means no alarm. Both values must parse as int; anything
     * else, including a number beyond int range, is caught, logged at FINE when enabled, and
     * reported as not in alarm.
     */
    public boolean validateAlarmStateAndEnabled(
            ModuleElement element,
            BTrendProxyExt proxyExt,
            String alarmStateParam,
            String alarmEnabledParam) {
        String alarmStateParamValue = element.parameter(alarmStateParam).getParameterValue().getValue().toString();
        String alarmEnabledParamValue = element.parameter(alarmEnabledParam).getParameterValue().getValue().toString();

        if (alarmStateParamValue == null || "inv".equals(alarmStateParamValue)) {
            return false;
        }

        if (alarmEnabledParamValue == null || "inv".equals(alarmEnabledParamValue)) {
            return false;
        }

        try {
            // Both parameters are bit fields: one bit per alarm type.
            int alarmStateValue = Integer.parseInt(alarmStateParamValue);
            // Example: state 6 (binary 110) with enabled 2 (010) gives 2, so the point is in
            // alarm; state 4 with enabled 2 gives 0, so it is not.
            int alarmEnabledValue = Integer.parseInt(alarmEnabledParamValue);

            // The point is in alarm if any active alarm bit is also enabled
            if ((alarmStateValue & alarmEnabledValue) != 0) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            if (proxyExt.getContextLogger().isLoggable(Level.FINE)) {
                proxyExt.getContextLogger().log(Level.FINE,
                        String.format("Point alarm state parameters were not in the expected format: alarm state = %s, alarm enabled = %s.", alarmStateParamValue, alarmEnabledParamValue),
                        nfe);
            }
        }

        return false;
    }

    /**
     * In alarm only when the current value text differs from the alarm value text and the enable
     * flag reads exactly "I" or "true"; e.g. S "1", R "0", E "I" gives true, while equal S and R
     * give false whatever E holds. Comparison is plain string equality, so "1" and "1.0" count as
     * different.
     */
    public boolean validateAlarmStateAndEnabled(
            ModuleElement element,
            String currentValueParam,
            String alarmValueParam,
            String alarmEnabledParam) {
        String currentValueParamValue = element.parameter(currentValueParam).getParameterValue().getValue().toString();
        String alarmValueValue = element.parameter(alarmValueParam).getParameterValue().getValue().toString();
        String alarmEnabledParamValue = element.parameter(alarmEnabledParam).getParameterValue().getValue().toString();

        if (!(currentValueParamValue.equals(alarmValueValue))) {
            if ("I".equals(alarmEnabledParamValue)
                    || "true".equals(alarmEnabledParamValue)) {
                return true;
            }
        }

        return false;
    }
}
