/*
 * Builds read queries for IQ3/IQ4 devices, and for IQ5 per the spec check, and turns the replies
 * into point values with alarm, fault and override status. The constructor decides once, from the
 * device specification, whether driver modules might report boolean values for type 5. That flag
 * then drives both the extra parameters createCommsQuery asks for on drivers and the extra reply
 * handling in getDriverValue and findOverriddenValue. Replies pass through updatePointValue, which
 * picks the value source, derives alarm and fault from '!' and override from '^', then substitutes
 * the 'v' value when overridden. A learned driver subtype is written back into the parent point's
 * facets, so later queries for that point get shorter.
 */
package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.IPointConstants;
import com.honeywell.trend.driver.core.point.TrendPointUtil;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.List;
import java.util.logging.Level;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BFacets;

/**
 * Implementation for IQ3 and IQ4 point read operations
 */
public class IQ3AndIQ4PointReadOperations implements ITrendPointReadOperations, IPointConstants {

    /**
     * Value of the '!' reply parameter that the code reports as fault instead of alarm; every
     * other positive value counts as alarm.
     */
    private static final int FAULT_STATE_VALUE = 14;

    // Set when the device may report boolean values for type 5 drivers
    private boolean mightHaveBooleanValuedType5Driver = false;

    /**
     * The flag is fixed for the object's life and is set only when a spec is present and reports
     * any IQ5, or any IQ4 with firmware version 500 or higher. An IQ4 at 499, or a null spec,
     * leaves it false, so drivers are queried with the plain (V,^,v,!) list.
     */
    public IQ3AndIQ4PointReadOperations(DeviceSpecification spec) {
        if (spec != null &&
                (spec.getAnyIq5() ||
                        (spec.getAnyIq4()
                                && spec.getFirmwareVersion().intValue() >= 500))) {
            // Type 5 boolean drivers are supported. We need to check for
            // subType on get requests for drivers.
            this.mightHaveBooleanValuedType5Driver = true;
        }
    }

    /**
     * Drivers get a per-point list from getDriverRequestParams. I, S and w ask for the override
     * flag '^', the override value 'v' and the '!' value that updatePointValue reads back, while
     * W, K and k ask only for their value. An unlisted type returns the name unchanged.
     */
    @Override
    public String createCommsQuery(BTrendProxyExt proxyExt, String commsElementName) {

        // Depending upon the point type dynamically form the query at run time
        char type = proxyExt.getItemType();
        switch (type) {
            case 'D':
                // Set the request parameters for drivers e.g. D0(V,^,v,!)
                // with Y (subtype) and S added for possible type 5 drivers
                commsElementName = commsElementName.concat(getDriverRequestParams(proxyExt));
                break;
            case 'I':
                // Set the request parameters e.g. I0(S,^,v,!)
                commsElementName = commsElementName.concat("(S,^,v,!)");
                break;
            case 'S':
                // Set the request parameters e.g. S0(V,^,v,!)
                commsElementName = commsElementName.concat("(V,^,v,!)");
                break;
            case 'W':
                // Set the request parameters e.g. W0(S)
                commsElementName = commsElementName.concat("(S)");
                break;
            case 'K':
                // Set the request parameters e.g. K0(V)
                commsElementName = commsElementName.concat("(V)");
                break;
            case 'k':
                // Set the request parameters e.g. k0(V)
                commsElementName = commsElementName.concat("(V)");
                break;
            case 'w':
                // Set the request parameters e.g. w0(V,^,v,!)
                commsElementName = commsElementName.concat("(V,^,v,!)");
                break;
            default:
                break;
        }
        return commsElementName;
    }

    /**
     * Appends Y while the point's subtype facet is still unknown (-1), and S for numeric points
     * whose subtype is 5 or unknown, both only when the flag is set. With the flag set: numeric
     * point, unknown subtype gives "(V,^,v,!,Y,S)"; numeric point, subtype 5 gives "(V,^,v,!,S)";
     * boolean point, unknown subtype gives "(V,^,v,!,Y)". Any exception while reading the point or
     * its facets falls back to the base list.
     */
    private String getDriverRequestParams(BTrendProxyExt proxyExt) {

        try {
            String params = "(V,^,v,!";
            BControlPoint bPoint = proxyExt.getParentPoint();
            BFacets facets = proxyExt.getPointFacets();

            int subType = facets.geti("subType", -1); // default -1 = unknown

            if (mightHaveBooleanValuedType5Driver) {
                // We're probably on an IQ5, or IQ4 controller firmware 500 or later
                if (subType == -1) {
                    // Include Y parameter in the read request if we do not
                    // hold a definite subType yet.
                    params += ",Y";
                }

                if (bPoint instanceof BNumericPoint) {
                    if (subType == 5 || subType == -1) {
                        // driver/5 might be returning a boolean,
                        // so also request the numeric S parameter
                        params += ",S";
                    }
                }
            }

            params += ")"; // terminate the parameter list
            return params;
        } catch (Exception e) {
            // fall back to the default parameter list
        }

        // default implementation
        return "(V,^,v,!)";
    }

    /**
     * Each reply module updates the first non-null proxy that yields a non-null value, then the
     * inner loop stops. Driver modules on points that are not user-defined go through
     * getDriverValue, which also checks point identity and may learn the subtype; everything else
     * uses findCurrentValue.
     */
    @Override
    public void updatePointValue(List<ModuleElement> elementsInQuery, List<BTrendProxyExt> proxyList) {

        // Set the point value and alarm status based on reply.
        for (ModuleElement element : elementsInQuery) {
            for (BTrendProxyExt proxyExt : proxyList) {
                if (null != proxyExt) {
                    Object value = null;

                    if (element.getElementName().charAt(0) == 'D' &&
                            !proxyExt.isUserDefinedPoint()) {
                        // This a driver module
                        value = getDriverValue(proxyExt, element);
                    } else { // not a driver
                        value = TrendPointUtil.findCurrentValue(proxyExt, element);
                    }

                    if (null == value) {
                        continue;
                    }

                    boolean isInAlarm = false;
                    boolean isFault = false;
                    boolean isOverridden = false;
                    if (!proxyExt.isUserDefinedPoint()) {
                        // Work out alarm stats and fault.
                        int alarmOrFaultValue = getAlarmOrFaultStateValue(element, proxyExt);
                        // Zero means no usable '!' value and leaves both flags false; e.g. 14 sets
                        // fault only, and 3 sets alarm only.
                        if (alarmOrFaultValue > 0) {
                            isInAlarm = isInAlarm(alarmOrFaultValue);
                            isFault = isInFault(alarmOrFaultValue);
                        }
                        // Work out override status.
                        isOverridden = isOverridden(element);
                    }

                    if (isOverridden) {
                        Object overriddenValue = findOverriddenValue(proxyExt, element, value);
                        // If no overridden value is found, keep the current value.
                        if (overriddenValue != null) {
                            value = overriddenValue;
                        }
                    }
                    // All three flags are combined by formStatus; user-defined points always get a
                    // status with none of them set.
                    TrendPointUtil.updatePointValue(proxyExt, value, TrendPointUtil.formStatus(isInAlarm, isOverridden, isFault));
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the proxy's item type or number differs from the module's, so the caller
     * moves on to the next proxy.
     */
    private Object getDriverValue(BTrendProxyExt proxyExt, ModuleElement module) {
        // We need to check Type 5 subtype.
        if ((proxyExt.getItemType() != module.getElementName().charAt(0)) ||
                (proxyExt.getItemNumber() != module.getElementIndex())) {
            // point ID mismatch -> bail out
            return null;
        }

        try {
            BControlPoint bPoint = proxyExt.getParentPoint();
            Object unmodifiedValue = module.parameter("V").getParameterValue().getValue();

            BFacets facets = proxyExt.getPointFacets();

            int subType = facets.geti("subType", -1); // default -1 = unknown

            if (mightHaveBooleanValuedType5Driver) {
                // We're probably on an IQ5, or IQ4 controller firmware 500 or later
                if (subType == -1) {
                    // The point does not yet know its subtype -> Update from
                    // controller response data (if it contains it)
                    ParameterElement param = module.parameter("Y");

                    // A valid Y reply is cast to Long. The learned subtype is merged into the
                    // point's facets, so later getDriverRequestParams calls stop asking for Y. A
                    // value of another type throws ClassCastException, which the catch below turns
                    // into a null result.
                    if (null != param && !param.getParameterValue().isInvalid()) {
                        subType = ((Long) param.getParameterValue().getValue()).intValue();

                        // Update the point facet for future reference.
                        facets = BFacets.make(facets, BFacets.make("subType", subType));
                        bPoint.setFacets(facets);
                    }
                }

                // Handle type 5 specific parsing
                if (subType == 5 && bPoint instanceof BNumericPoint) {
                    // The subtype learned just above is already used here, so the first reply that
                    // carries Y is converted too. Example: V true with no valid double S stores
                    // 1.0 and V false stores 0.0, while a valid double S such as 21.5 is used as
                    // is.
                    if (unmodifiedValue instanceof Boolean) {
                        // A numeric point cannot hold a boolean value, so
                        // try reading the numeric value from the S parameter
                        ParameterElement param = module.parameter("S");
                        if (null != param && !param.getParameterValue().isInvalid()
                                && param.getParameterValue().getType() == ParameterValueType.DOUBLE) {
                            // We got a numeric value from the device
                            unmodifiedValue = param.getParameterValue().getValue();
                        } else {
                            // No numeric value from controller. Use boolean
                            // value, and cast to double.
                            unmodifiedValue = (Boolean) unmodifiedValue ? 1.0 : 0.0;
                        }
                    }
                }
            } // if (mightHaveBooleanValuedType5Driver)
            return unmodifiedValue;
        } catch (Exception e) {
            // Any exception, such as a failed cast, is logged at FINE when enabled and yields
            // null, so the caller tries the next proxy for this module.
            if (proxyExt.getContextLogger().isLoggable(Level.FINE)) {
                // smaller problem -> FINE
                proxyExt.getContextLogger().log(Level.FINE,
                        "Error handling driver module reply in IQ3/4/5 device.", e);
            }
            return null;
        }
    }

    /**
     * Work out alarm status
     *
     * @param alarmStateValue The alarm state value.
     * @return boolean return if point is in alarm.
     */
    private static boolean isInAlarm(int alarmStateValue) {

        // when reply parameter = 14 then we consider the point in fault and not in alarm
        if ((alarmStateValue > 0) && (alarmStateValue != FAULT_STATE_VALUE)) {
            return true;
        }
        return false;
    }

    /**
     * Work out the point's fault status
     *
     * @param alarmStateValue The alarm state value.
     * @return boolean return if point is in fault.
     */
    private static boolean isInFault(int alarmStateValue) {
        return alarmStateValue == FAULT_STATE_VALUE;
    }

    /**
     * Helper method to get the alarm or fault state value
     *
     * @param element  Point with alarm state parameter
     * @param proxyExt Delegating proxy extension
     * @return The alarm state value or zero by default.
     */
    private static int getAlarmOrFaultStateValue(ModuleElement element, BTrendProxyExt proxyExt) {
        ParameterElement param = element.parameter("!");
        int value = 0;
        ModuleFamily family = ModuleFamily.moduleFamilyFromTextCommsName(element.getElementName());
        // Only the sensor, driver, digital input and multi-state input families are read. Other
        // families, a missing or invalid '!' parameter, or a value that is not a Long all give 0.
        if (family == ModuleFamily.SENSOR
                || family == ModuleFamily.DRIVER
                || family == ModuleFamily.DIGITAL_INPUT
                || family == ModuleFamily.MULTI_STATE_INPUT) {
            try {
                if (param != null && !param.getParameterValue().isInvalid()) {
                    Object valueObj = param.getParameterValue().getValue();
                    if (valueObj instanceof Long) {
                        value = ((Long) valueObj).intValue();
                    }
                }
            } catch (Exception e) {
                // The failure leaves the result at 0, which the caller treats as neither alarm nor
                // fault.
                if (proxyExt.getContextLogger().isLoggable(Level.FINE)) {
                    proxyExt.getContextLogger().log(Level.FINE,
                            String.format("Point alarm state parameter was not in the expected format: = %s.", (param != null) ? param.toString() : "null"),
                            e);
                }
            }
        }
        return value;
    }

    /**
     * Work out if the point is overridden.
     *
     * @param element the Point description.
     * @return boolean, true is point is overridden.
     */
    private boolean isOverridden(ModuleElement element) {
        boolean isOverridden = false;
        // D, I, S and w are the types whose queries request '^'; every other type is never
        // reported as overridden.
        char manualThreshold = element.getName().charAt(0);
        // Retrieve Override state parameter
        switch (manualThreshold) {
            case 'D':
            case 'I':
            case 'S':
            case 'w':
                ParameterElement overridenParametrName = element.parameter("^");
                String overriddenStateParamVal = overridenParametrName.getParameterValue().getValue().toString();
                isOverridden = isOverridden(overriddenStateParamVal);
                break;
            default:
                break;
        }
        return isOverridden;
    }

    /**
     * Helper method to check value corresponds to overridden state.
     *
     * @param overriddenParam the overridden parameter string value.
     * @return boolean, true if value corresponds to an overridden 'on' state.
     */
    private boolean isOverridden(String overriddenParam) {
        // Only the exact texts "I" and "true" count as overridden; e.g. "false" or "O" do not.
        return ("I".equals(overriddenParam) || "true".equals(overriddenParam));
    }

    /**
     * Find overridden value.
     *
     * @param proxyExt     Delegating proxy extension
     * @param element      Point with value override parameter
     * @param currentValue a value that a point was presented with on input to this method,
     *                     this is used here only for "special cases" - for boolean special
     *                     case on type 5 drivers.
     * @return The overridden value or null for module types without an override value.
     */
    public Object findOverriddenValue(BTrendProxyExt proxyExt, ModuleElement element, Object currentValue) {
        // For a type 5 driver on a boolean point whose reply value is already Boolean, the current
        // value is returned as is and 'v' is not read. Every other driver, and I, S and w modules,
        // take the raw 'v' value. Other types return null, so the caller keeps the current value.
        Object overriddenVal = null;
        char manualThreshold = element.getElementName().charAt(0);
        // Retrieve Override state parameter
        switch (manualThreshold) {
            case 'D':

                // Handle type 5 specific parsing

                BFacets facets = proxyExt.getPointFacets();

                int subType = facets.geti("subType", -1); // default -1 = unknown

                if (mightHaveBooleanValuedType5Driver) {
                    // We're probably on an IQ5, or IQ4 controller firmware 500 or later
                    if (subType == 5 && currentValue instanceof Boolean) {
                        BControlPoint bPoint = proxyExt.getParentPoint();
                        if (bPoint instanceof BBooleanPoint) {
                            // Best case, we have a boolean value already.
                            return currentValue;
                        }
                    }
                }

                // If override on driver modules is on, the current value
                // goes to lower case v, while it's usual position is upper case V
                overriddenVal = element.parameter("v").getParameterValue().getValue();
                break;
            case 'I':
            case 'S':
            case 'w':
                overriddenVal = element.parameter("v").getParameterValue().getValue();
                break;
            default:
                break;
        }
        return overriddenVal;
    }
}
