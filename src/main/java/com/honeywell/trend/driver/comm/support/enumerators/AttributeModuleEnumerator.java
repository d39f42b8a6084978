/*
 * Enumerates the modules of one family on a device through a wildcard request whose data field
 * names the family and one attribute, leaving the request handling to the base class. The shorter
 * constructor passes "?*" as the attribute and its string argument as the additional attributes.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.system.module.ModuleFamily;

public class AttributeModuleEnumerator extends WildcardModuleEnumerator
{
        public AttributeModuleEnumerator(MessageCommunicator communicator, TrendDeviceAddress deviceAddress, ModuleFamily moduleFamily, String attribute, TrendContextualisedLogger logger, Object lockObj)
        {
                this(communicator, deviceAddress, moduleFamily, "?*", attribute, logger, lockObj);
        }

        public AttributeModuleEnumerator(MessageCommunicator communicator, TrendDeviceAddress deviceAddress, ModuleFamily moduleFamily, String attribute, String additionalAttributes, TrendContextualisedLogger logger, Object lockObj)
        {
                super(communicator, deviceAddress, moduleFamily, additionalAttributes, logger, lockObj);

                this.attribute = attribute;
        }

        @Override
        protected String getInitialRequestDatafield()
        {
                // The family's text-comms name and the attribute fill the two placeholders, so a
                // family name "F" and attribute "A" give "F/A(p),T(H)".
                return String.format("%s/%s(p),T(H)", moduleFamily.getFamilyTextCommsName(), attribute);
        }
        private final String attribute;
}
