package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.IPointConstants;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import java.util.List;
import java.util.logging.Level;

/**
 * Implementation for IQ Eco point read operations
 */
public class IQEcoPointReadOperations implements ITrendPointReadOperations, IPointConstants {

    /**
     * Example: item type D with name "D2" gives "D2(V,^,v)"; an unlisted type returns the name
     * unchanged.
     */
    @Override
    public String createCommsQuery(BTrendProxyExt proxyExt, String commsElementName) {

        // Depending upon the point type dynamically form the query at run time
        char type = proxyExt.getItemType();
        switch (type) {
            case 'D':
                // Set the request parameters e.g. D0(V,^,v)
                commsElementName = commsElementName.concat("(V,^,v)");
                break;
            case 'I':
                // Set the request parameters e.g. I0(S,!)
                commsElementName = commsElementName.concat("(S,!)");
                break;
            case 'S':
                // Set the request parameters e.g. S0(V,!)
                commsElementName = commsElementName.concat("(V,!)");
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
     * Each reply module updates the first non-null proxy that yields a non-null value, then the
     * inner loop stops; a null value moves on to the next proxy. User-defined points skip the
     * alarm and override checks, so their status carries neither.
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
                    boolean isOverridden = false;
                    if (!proxyExt.isUserDefinedPoint()) {
                        isInAlarm = isInAlarm(element, proxyExt);
                        isOverridden = isOverridden(element);
                    }

                    if (isOverridden) {
                        Object overriddenValue = findOverriddenValue(element);
                        // If no overridden value is found, keep the current value.
                        if (overriddenValue != null) {
                            value = overriddenValue;
                        }
                    }

                    // Fault is always false here; only alarm and override reach formStatus.
                    TrendPointUtil.updatePointValue(proxyExt, value, TrendPointUtil.formStatus(isInAlarm, isOverridden, false));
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

        // Chosen from the reply element's name; other types, D included, are never in alarm.
        char alarmThreshold = element.getName().charAt(0);

        // Both module types carry their alarm state in the '!' parameter.
        switch (alarmThreshold) {
            case 'I':
                isInAlarm = isInAlarm(element.parameter("!").getParameterValue().getValue().toString(), proxyExt);
                break;
            case 'S':
                isInAlarm = isInAlarm(element.parameter("!").getParameterValue().getValue().toString(), proxyExt);
                break;
            default:
                break;
        }
        return isInAlarm;
    }

    /**
     * Any integer other than zero is an alarm, negative values included; e.g. "0" gives false and
     * "3" gives true. Text that does not parse, such as "inv" or a number beyond int range, is
     * logged at FINE when enabled and gives false.
     */
    public boolean isInAlarm(String alarmStateParam, BTrendProxyExt proxyExt) {
        boolean isInAlarm = false;

        try {
            int alarmStateValue = Integer.parseInt(alarmStateParam);
            if (alarmStateValue != 0) {
                isInAlarm = true;
            }
        } catch (NumberFormatException nfe) {
            if (proxyExt.getContextLogger().isLoggable(Level.FINE)) {
                proxyExt.getContextLogger().log(Level.FINE,
                        String.format("Point alarm state parameter was not in the expected format: alarm state = %s.", alarmStateParam),
                        nfe);
            }
        }
        return isInAlarm;
    }

    /**
     * Work out if the point is overridden.
     * @param element the Point description.
     * @return boolean, true is point is overridden.
     */
    private boolean isOverridden(ModuleElement element) {
        boolean isOverridden = false;
        // Only D modules carry an override flag in this family; I, S and all others are never
        // overridden.
        char manualThreshold = element.getName().charAt(0);
        // Retrieve Override state parameter
        if (manualThreshold == 'D') {
            ParameterElement overridenParametrName = element.parameter("^");
            String overriddenStateParamVal = overridenParametrName.getParameterValue().getValue().toString();
            isOverridden = isOverridden(overriddenStateParamVal);
        }
        return isOverridden;
    }

    /**
     * Helper method to check value corresponds to overridden state.
     * @param overriddenParam the overridden parameter string value.
     * @return boolean, true if value corresponds to an overridden 'on' state.
     */
    private boolean isOverridden(String overriddenParam) {
        // Only the exact texts "I" and "true" count; e.g. "false" does not.
        return ("I".equals(overriddenParam) ||
                        "true".equals(overriddenParam));
    }

    /**
     * Find overridden value.
     * @param element Point with value override parameter
     * @return The overridden value or null for module types without an override value.
     */
    public Object findOverriddenValue(ModuleElement element) {
        // Returns the raw 'v' value for D modules and null otherwise; the caller only calls this
        // after isOverridden returned true, which already limits it to D.
        char manualThreshold = element.getName().charAt(0);
        // Retrieve overridden value parameter
        return (manualThreshold == 'D')
                ? element.parameter("v").getParameterValue().getValue()
                : null;
    }
}
